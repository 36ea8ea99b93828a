/*
 * Packs a diagnostics data folder, a report folder or both, found under rootDir by source name,
 * into one zip file written in rootDir. The zip's name depends on which sources are given, and
 * with neither nothing is written. Unless overwrite is set, the requested path goes through
 * FileUtil.ensureFileIsNew and any rename is warned about. Any failure while zipping is caught and
 * reported through error rather than thrown.
 */
package com.belritia.diagnostics

import com.belritia.diagnostics.data.DataReaderWriter
import com.belritia.terminal.Terminal
import com.belritia.file.FileUtil
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.util.Zip4jConstants
import java.io.File

import scala.util.Try
import scala.util.Success
import scala.util.Failure

class DiagnosticsAppZipper(rootDir: File, overwrite: Boolean) extends Terminal {

  /**
   * Data is added before the report, so each folder's contents end up under "data" or "report"
   * inside the same archive.
   */
  def zip(maybeReportSource: Option[String], maybeDataSource: Option[String]) {
    getName(maybeReportSource, maybeDataSource) map { name =>
      Try {
        title("Zipping")
        val zipFile = getZipFile(name)

        maybeDataSource map { source =>
          val sourceFolder = DataReaderWriter.getDataDirectory(rootDir, source)
          info(s"Adding contents of ${sourceFolder.getCanonicalPath()} to ${zipFile.getFile.getName}")
          zipFile.addFolder(sourceFolder, getZipParams("data"))
        }

        maybeReportSource map { source =>
          val sourceFolder = DataReaderWriter.getReportDirectory(rootDir, source)
          info(s"Adding contents of ${sourceFolder.getCanonicalPath()} to ${zipFile.getFile.getName}")
          zipFile.addFolder(sourceFolder, getZipParams("report"))
        }

        zipFile
      } match {
        case Success(zipFile) => info(s"Successfully created zip file ${zipFile.getFile.getCanonicalPath}")
        case Failure(e)       => error(e)
      }
    }
  }

  /**
   * The zip file is not created here, only the path for it; zip4j writes it when the first folder
   * is added.
   */
  private def getZipFile(name: String): ZipFile = {
    val requestedFile = new File(s"${rootDir.getAbsolutePath}/$name.zip")

    val actualFile = if (overwrite) {
      warn("overwrite is set to 'yes', data may be overwritten")
      requestedFile
    } else {
      val newFile = FileUtil.ensureFileIsNew(requestedFile)

      // Only the names are compared, so a changed name means the requested file already existed.
      if (requestedFile.getName != newFile.getName) {
        warn(s"'${requestedFile.getName}' already exists, renaming to '${newFile.getName}'")
      }

      newFile
    }

    new ZipFile(actualFile)
  }

  private def getName(maybeReportSource: Option[String], maybeDataSource: Option[String]): Option[String] = {
    (maybeReportSource, maybeDataSource) match {
      // When both sources are given only the report name is used, so report "run1" with data "x"
      // gives "run1-reportWithData".
      case (Some(reportName), Some(dataName)) => Some(reportName + "-reportWithData")
      case (Some(reportName), None          ) => Some(reportName + "-report")
      case (None,             Some(dataName)) => Some(dataName + "-data")
      case (None,             None          ) => None
    }
  }

  private def getZipParams(rootFolder: String): ZipParameters = {
    val parameters = new ZipParameters()
    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM)
    parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE)
    parameters.setRootFolderInZip(rootFolder)
    // The source folder's own name is left out, so its entries sit directly under the rootFolder
    // set above.
    parameters.setIncludeRootFolder(false)

    parameters
  }
}
