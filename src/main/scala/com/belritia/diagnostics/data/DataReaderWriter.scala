/*
 * Reads and writes a data directory on disk that holds an interrogation metadata JSON file, an
 * optional settings config file and one JSON file per gateway. DataReader parses each JSON file,
 * runs it through the Transformer and then decodes it with Play JSON, reporting errors as Try
 * failures. DataWriter renders the same structures back to files under its directory.
 */
package com.belritia.diagnostics.data

import java.io.File

import scala.collection.JavaConverters._
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.apache.commons.io.FileUtils

import com.belritia.diagnostics.data.DataJson._
import com.belritia.diagnostics.transform.Transformer
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions

import play.api.libs.json.JsError
import play.api.libs.json.JsResult
import play.api.libs.json.JsSuccess
import play.api.libs.json.JsValue
import play.api.libs.json.Json

object DataReaderWriter {

  val interrogationFileName = "interrogation.json"
  val settingsFileName = "settings.conf"
  def gatewayFileName(data: GatewayData) =
    s"gateway-${data.address.host}-${data.address.port}.json"

  private[data] def readTextFile(file: File): String =
    // Lines are joined with "\n", so a trailing newline is dropped.
    FileUtils.readLines(file, "UTF-8").asScala.mkString("\n")

  private[data] def writeTextFile(
    data: String,
    file: File
  ): Unit = {
    // Missing parent directories are created first, so writing into a new data directory works.
    FileUtils.forceMkdir(file.getParentFile)
    FileUtils.write(file, data, "UTF-8")
  }

  def getDataDirectory(
    rootDir: File,
    name: String
  ): File =
    // The canonical root path resolves relative segments, and data and report directories sit side
    // by side under it.
    new File(rootDir.getCanonicalPath + "/data/" + name)

  def getReportDirectory(
    rootDir: File,
    name: String
  ): File =
    new File(rootDir.getCanonicalPath + "/report/" + name)

}

class DataReader(transformer: Transformer = Transformer()) {

  def readInterrogationData(dataDirs: Seq[File]): Try[Seq[InterrogationData]] =
    Try {
      // get rethrows the first directory's failure, so the whole result fails instead of returning
      // part of the list.
      dataDirs.map(dataDir =>
        readInterrogationData(dataDir).get
      )
    }

  def readInterrogationData(dataDir: File): Try[InterrogationData] =
    Try {

      InterrogationData(
        readInterrogationMetaData(dataDir).get,
        readSettings(dataDir).toOption,
        readDataDirectory(dataDir).get
      )

    }

  def readSettings(dataDir: File): Try[Config] =
    Try {

      val file = new File(s"${dataDir.getAbsolutePath}/${DataReaderWriter.settingsFileName}")

      // A data directory without settings gives a Failure, not an empty config.
      ConfigFactory.parseFile(file, ConfigParseOptions.defaults.setAllowMissing(false))
    }

  def readInterrogationMetaData(dataDir: File): Try[InterrogationMetaData] = {

    val file = new File(s"${dataDir.getAbsolutePath}/${DataReaderWriter.interrogationFileName}")
    readInterrogationMetaData(Json.parse(DataReaderWriter.readTextFile(file)))
  }
  def readInterrogationMetaData(sourceJson: JsValue): Try[InterrogationMetaData] =
    // A transformer failure stops the chain before decoding.
    transformer
      .transformInterrogationMetaData(sourceJson)
      .flatMap(json => jsResultToTry(Json.fromJson[InterrogationMetaData](json)))

  def readDataDirectory(dataDir: File): Try[Seq[GatewayData]] =
    Try {
      // Only gateway JSON files in the directory are read
      dataDir
        .listFiles()
        .filter(file => file.getName().startsWith("gateway") && file.getName().endsWith(".json"))
        .map(file => readGatewayFile(file).get)
    }

  def readGatewayFile(file: File): Try[GatewayData] =
    readGateway(Json.parse(DataReaderWriter.readTextFile(file)))

  def readGateway(sourceJson: JsValue): Try[GatewayData] =
    transformer
      .transformGateway(sourceJson)
      .flatMap(json => jsResultToTry(Json.fromJson[GatewayData](json)))

  def jsResultToTry[T](result: JsResult[T]): Try[T] = {

    result match {
      case JsSuccess(result, _) => Success(result)
      case error: JsError =>
        // The flattened error lists the messages for each JSON path.
        Failure(new RuntimeException(s"Error parsing data: ${JsError.toFlatJson(error).toString()}"))
    }
  }

}

class DataWriter(dataDir: File) {

  def writeInterrogationMetaData(data: InterrogationMetaData) =
    writeTextFile(Json.prettyPrint(Json.toJson(data)), DataReaderWriter.interrogationFileName)

  def writeConfig(data: Config) =
    writeTextFile(data.root.render, DataReaderWriter.settingsFileName)

  def writeGatewayFile(data: GatewayData) =
    writeTextFile(Json.prettyPrint(Json.toJson(data)), DataReaderWriter.gatewayFileName(data))

  private def writeTextFile(
    data: String,
    fileName: String
  ): Unit =
    // The file goes directly under dataDir and replaces any existing file with the same name.
    DataReaderWriter.writeTextFile(data, new File(s"${dataDir.getAbsolutePath()}/$fileName"))
}
