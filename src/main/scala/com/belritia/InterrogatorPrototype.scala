/*
 * Runs a diagnostic pass over the configured gateways through an Open Access connection and writes
 * the results into a data directory. InterrogatorPrototype reads its settings, chooses the data
 * directory and encoder, and reads the cluster's current gateway configuration. It then has
 * GatewaysInterrogator add the gateways one at a time and write per-gateway data through the
 * shared DataWriter. Each pass's resulting config version feeds the next pass. Afterwards the
 * original gateway list is written back and run metadata is recorded.
 */
package com.belritia

import java.io.File

import com.belritia.config.ClusterGatewaysConfig._
import com.belritia.diagnostics.data._
import com.belritia.diagnostics.encode.{Encoder, ObfuscatingEncoder, TransparentEncoder}
import com.belritia.diagnostics.interrogate._
import com.belritia.diagnostics.presenter.Presenter
import com.belritia.file.FileUtil
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.openaccess._
import com.belritia.openaccess.ClusterConfiguratorConnection._
import com.belritia.openaccess.ClusterGatewayWaiterConnection._
import com.belritia.openaccess.dataset.DataSetItem
import com.belritia.terminal.Terminal
import com.typesafe.config.{ConfigFactory, Config}
import net.ceedubs.ficus.Ficus._
import org.joda.time.DateTime
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Try, Failure, Success}

class InterrogatorPrototype(config: Config, rootDir: File, name: String) extends Terminal {
  /**
   * Everything runs inside Try, so a failed require or a failed OpenAccess.connect comes back as a
   * Failure. A failed configuration read only logs an error, and run still returns Success with
   * the directory.
   */
  def run(): Try[File] = Try {
    require(gateways.nonEmpty, "There are no gateways configured")
    val startTime = DateTime.now
    title("Interrogating")
    info(s"Start time is ${startTime.toString(Presenter.dateTimeFormatter)}")
    val dataDir = getDataDir
    // This shadows the constructor's name with the directory's actual name, which differs when
    // getDataDir had to rename, and it is the name stored in the metadata.
    val name = dataDir.getName
    val writer = new DataWriter(dataDir)
    if (storeConfig) {
      writer.writeConfig(config)
    }

    info(s"Connecting to Open Access @ $oaUrl...")
    val conn = OpenAccess.connect(oaUrl)

    info(s"${gateways.size} gateway(s) configured. Reading cluster configuration...")
    // The connection is closed whether or not the configuration read succeeded, and on any error.
    try conn.read("gateways", timeout) match {
      case Success(clusterConfig) =>
        val connAddrList = clusterConfig.getConfig.asConnectionAddrList
        info(s"Got configurations, saved ${connAddrList.size} gateway(s)")
        val interrogator = new GatewaysInterrogator(conn, config, encoder, writer)
        // A pass that fails to write leaves version as None, which ends the loop early. For
        // example, with iterations = 3 and a failure on the second pass, only two passes run.
        var version: Option[String] = Some(clusterConfig.getConfig.version)
        var iteration = 0
        while (iteration < iterations && version.isDefined) {
          iteration += 1
          val cfg = interrogator.process(gateways, version.get)
          cfg.failed.foreach(e => error("Failed to write configuration", e))
          version = cfg.toOption.map(_.version)
        }
        info("Restoring original configuration...")
        // The gateway list captured before any pass is written back as a fresh config, even after
        // failed passes. A failed restore is only logged and does not fail run.
        conn.safeWrite("gateways", ConfigFactory.empty.withGateways(connAddrList), timeout) match {
          case Success(c)  => info("Restored original configuration")
          case Failure(e) => error("Failed to restore configuration", e)
        }

      case Failure(e) =>
        error("Failed to read configuration", e)
    } finally conn.close()

    // Metadata is written even when the configuration read failed, so the directory always gets
    // its metadata file once run gets this far.
    val endTime = DateTime.now
    writer.writeInterrogationMetaData(InterrogationMetaData(
      DataFormat.version, name, startTime, endTime, notes))
    time("Interrogation took ", startTime, endTime)
    dataDir
  }

  /**
   * These vals use Ficus: as throws when a key is missing, so construction fails outright and
   * never reaches run's Try. getAs keys fall back to the defaults shown.
   */
  val encoder = getEncoder
  val gateways = config.as[Config]("gateways").asConnectionAddrList
  val timeout = config.as[FiniteDuration]("timeout")
  val oaUrl = config.as[String]("openaccess")
  val storeConfig = config.as[Boolean]("interrogators.system.config")
  val notes = config.getAs[String]("notes")
  val overwrite = config.getAs[Boolean]("overwrite").getOrElse(false)
  val iterations = config.getAs[Int]("debug.iterations").getOrElse(1)

  def getEncoder: Encoder = {
    config.getAs[String]("obfuscate.salt") match {
      case Some(salt) =>
        ObfuscatingEncoder(salt)
      case None =>
        TransparentEncoder()
    }
  }

  /**
   * Without overwrite, ensureDirectoryIsNew may return a differently named directory. The inner
   * name is compared with the constructor's name only to warn about that rename.
   */
  def getDataDir = {
    val requestedDir = DataReaderWriter.getDataDirectory(rootDir, name)
    if (!overwrite) {
      val dataDir = FileUtil.ensureDirectoryIsNew(requestedDir)
      val name = dataDir.getName
      if (name != this.name) {
        warn(s"Data directory '${this.name}' already exists, renaming to '${dataDir.getName}'")
      }
      dataDir
    } else {
      warn("overwrite is set to 'yes', data may be overwritten")
      requestedDir
    }
  }
}

class GatewaysInterrogator(conn: Connection, settings: Config, encoder: Encoder, writer: DataWriter) extends Terminal {
  val timeout = settings.as[FiniteDuration]("timeout")

  def process(gateways: Iterable[GatewayConnectionDetails], configVersion: String): Try[Config] = {
    info(s"Processing ${gateways.size} gateway(s)...")
    progress(0f, "Initialising...")
    val blankConfig = Try(ConfigFactory.empty.withVersion(configVersion))
    var count = 0
    var failCount = 0
    // Adds each gateway to the cluster config in turn, then interrogates it once it is connected
    val config = gateways.foldLeft[Try[Config]](blankConfig) { case (currTryConf, connAddr) =>
      count += 1
      // failCount only covers gateways already processed, so the message shows failures before the
      // current one.
      val failuresMsg = if (failCount > 0) s" $failCount failure(s)" else ""
      val progMsg = s"$count of ${gateways.size} (${connAddr.primary.host}:${connAddr.primary.port})$failuresMsg"
      // Progress is the share of gateways reached; the second of three reports about 0.67.
      progress(count.toFloat / gateways.size, progMsg)
      log.info(progMsg)
      val startTime = DateTime.now
      // Each write extends the config returned by the previous write, so the cluster config gains
      // one gateway per step and carries the latest version forward. After a failed write the
      // remaining steps write nothing and the fold yields that failure.
      currTryConf.flatMap(currConf => conn.write("gateways", currConf.withGateway(connAddr), timeout)).map { newConfig =>
        // A gateway that never connects only raises failCount. The new config is still returned,
        // so later gateways are processed, unlike after a failed write.
        val waitFor = conn.waitForGateway(connAddr.primary, timeout)
        val connectFinishTime = DateTime.now
        waitFor match {
          // Try.map turns an exception thrown here, such as one from writing the file, into a
          // Failure. That stops the rest of the fold.
          case Success(dataSetItem) =>
            val directoryData = processDirectory(dataSetItem)
            val dataViewData = processDataViews(dataSetItem)
            val interrogateFinishTime = DateTime.now
            val data = GatewayData(DataFormat.version,
              GatewayInterrogationMetaData(startTime, connectFinishTime, interrogateFinishTime),
              connAddr.primary, dataSetItem, directoryData, dataViewData)
            writer.writeGatewayFile(data)
          case Failure(e) =>
            log.error(s"Failed to connect to gateway $connAddr, ${e.getMessage}")
            failCount += 1
        }
        // The config returned by this write becomes the accumulator for the next gateway.
        newConfig.getConfig
      }
    }
    endProgress
    if (failCount > 0) {
      info(s"There were $failCount failure(s)")
    }
    config
  }

  def processDataViews(gateway: DataSetItem) = {
    // Data view interrogation is off unless enabled, and its timeout defaults to 45 seconds. A
    // failed result becomes None and its error is dropped.
    if (settings.getAs[Boolean]("interrogators.dataview.enabled").getOrElse(false)) {
      val dataViewTimeout: FiniteDuration = settings.getAs[FiniteDuration]("interrogators.dataview.timeout").getOrElse(FiniteDuration(45, SECONDS))
      val threads = settings.getAs[Int]("interrogators.dataview.threads").getOrElse(DataViewInterrogator.defaultThreadPoolSize)
      val sampleFixed: Option[FixedSample] = settings.getAs[FiniteDuration]("interrogators.dataview.sample.time").map(s => FixedSample(s))
      // When both a factor and a fixed time are set, the factor wins but carries the fixed
      // duration. For example, factor 2.0 with time 10s gives IntervalFactor(2.0, 10s).
      val sampleFactor: Option[IntervalFactor] = settings.getAs[Double]("interrogators.dataview.sample.factor").map { factor =>
        sampleFixed match {
          case Some(fixedSample) => new IntervalFactor(factor, fixedSample.duration)
          case None => new IntervalFactor(factor)
        }
      }
      val sample: Option[SampleType] = sampleFactor.orElse(sampleFixed)
      log.info(s"Using sample time $sample")
      val statsInterrogator = new DataViewInterrogator(conn, timeout, dataViewTimeout, sample, threads, encoder)
      val result = statsInterrogator.processGateway(gateway.getName)
      result.toOption
    } else {
      None
    }
  }

  def processDirectory(gateway: DataSetItem): Option[DirectoryData] = {
    if (settings.getAs[Boolean]("interrogators.directory.enabled").getOrElse(false)) {
      val dirConf = settings.as[Config]("interrogators.directory")
      val defaultDirectoryTypes: List[DataSetItem.Type] = List(DataSetItem.Type.PROBE, DataSetItem.Type.ENTITY, DataSetItem.Type.SAMPLER, DataSetItem.Type.DATAVIEW)
      // Configured type names are mapped through DataSetItem.Type.valueOf. Without a list, the
      // four default types are used.
      val types = dirConf.getAs[List[String]]("types").fold(defaultDirectoryTypes)(l => l.map(i => DataSetItem.Type.valueOf(i)))
      val recordItems: Boolean = dirConf.getAs[Boolean]("recordItems").getOrElse(false)
      val dirInterrogator = new DirectoryInterrogator(conn, timeout, types, recordItems, encoder)
      val result = dirInterrogator.processGateway(gateway.getName)
      result.toOption
    } else {
      None
    }
  }

}
