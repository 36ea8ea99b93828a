package com.belritia

import java.io.File

import com.belritia.diagnostics.data.{DataReader, DataReaderWriter, InterrogationData}
import com.belritia.file.FileUtil
import com.belritia.terminal.Terminal
import com.typesafe.config.{Config, ConfigFactory}
import net.ceedubs.ficus.Ficus._
import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Generate a report on data already read into the local 'datastore'
 * @param config Application configuration
 * @param rootDir Directory holding all reports
 * @param name name of the report to generate
 * @param dataSources Names of data directories to use in report
 */
class ReportPrototype(
    config: Config,
    rootDir: File,
    name: String,
    dataSources: Seq[String]) extends Terminal {

  /**
   * A missing key means an existing report directory is never reused.
   */
  val overwrite = config.getAs[Boolean]("overwrite").getOrElse(false);

  def run: Try[String] = Try {

    // The IllegalArgumentException from require is caught by the surrounding Try, so run returns
    // Failure.
    require(dataSources.nonEmpty, "No data sources specified")

    val startTime = DateTime.now()
    title("Reporting")
    val reportDir: File = getReportDir(name)
    val dataList: Seq[InterrogationData] = getData
    // Runs before the renderer so duplicate addresses stop the report before rendering starts.
    checkForDuplicateGateways(dataList)

    val renderer: ReportPrototypeRenderer = new ReportPrototypeRenderer(config, reportDir, name, dataList)
    renderer.generateReport()

    val endTime = DateTime.now()
    time("Reporting took ", startTime, endTime)

    // May differ from the requested name when an existing directory forced a rename.
    reportDir.getName
  }

  /**
   * Combine all requested data sources and read their data
   */
  def getData: Seq[InterrogationData] = {
    val dataDirs: Seq[File] =
      dataSources.map(dataSource => DataReaderWriter.getDataDirectory(rootDir, dataSource))

    info(s"Creating Report using data from ${dataSources.size} data source(s)...")
    for {
      file <- dataDirs
    } info(s"${file.getCanonicalPath}")

    val dataTry: Try[Seq[InterrogationData]] = new DataReader().readInterrogationData(dataDirs)
    // Rethrows any read failure; inside run's Try this turns into a Failure rather than escaping.
    dataTry.get
  }

  /**
   * Checks if there are any gateway collectors in the data list that have exactly the same host (and port)
   * @param dataList collection of collector data
   */
  def checkForDuplicateGateways(dataList: Seq[InterrogationData]): Unit = {
    // Pairs from every data source are pooled before grouping, so the same address twice within
    // one source also counts as a duplicate.
    val groupedByHost = dataList.flatMap(data => data.gateways.map(gw => (data, gw))).groupBy { case (_, gwdata) => gwdata.address }
    val duplicateHosts = groupedByHost.map(pair => pair._2.size match {
      case s if s > 1 => Some(pair._1)
      case _ => None
    }).flatten

    // If we have any duplicate gateways, abort the report
    if (duplicateHosts.nonEmpty) {
      val hostPortsString: String = duplicateHosts.map(hp => s"${hp.host}:${hp.port}").mkString(",")
      throw new IllegalStateException(s"Duplicate gateway addresses detected: $hostPortsString, giving up")
    }
  }

  def getReportDir(name: String): File = {
    val requestedDir = DataReaderWriter.getReportDirectory(rootDir, name)
    overwrite match {
      case true => {
        warn("overwrite is set to 'yes', data may be overwritten")
        requestedDir
      }
      case false => {
        // The returned directory, not requestedDir, must be used from here on.
        val reportDir = FileUtil.ensureDirectoryIsNew(requestedDir)
        if (reportDir.getName != name) warn(s"Report directory '$name' already exists, renaming to '${reportDir.getName}'")
        reportDir
      }
    }

  }

  def getConfig(dataDir: File): Try[Config] = Try {

    val configFile = new File(s"${dataDir.getAbsolutePath}/${DataReaderWriter.settingsFileName}")
    ConfigFactory.parseFile(configFile)
  }

  def getMetaDataJson(dataDir: File): Try[JsValue] = Try {

    val file = new File(s"${dataDir.getAbsolutePath}/${DataReaderWriter.interrogationFileName}")
    Json.parse(FileUtils.readLines(file, "UTF-8").asScala.mkString("\n"))
  }
}
