/*
 * Runs a ReportPrototype over the given data sources and logs the report directory or the error.
 * It returns the report name as an Option.
 */
package com.belritia.diagnostics

import java.io.File

import com.belritia.ReportPrototype
import com.belritia.terminal.Terminal
import com.belritia.diagnostics.data.DataReaderWriter._
import com.typesafe.config._
import scala.util.Failure
import scala.util.Success

class DiagnosticsAppReporter(config: Config, rootDir: File, name: String) extends Terminal {

  def report(dataSources: Seq[String]): Option[String] = {
    val run = new ReportPrototype(config, rootDir, name, dataSources).run
    run match {
      case Success(name) =>
        info(s"Success, report wrote to ${getReportDirectory(rootDir, name).getCanonicalPath}")
      case Failure(e) =>
        error(s"Report failed with error '${e.getMessage}'. See log for more details",e)
    }
    // A failure yields None, after the error has already been logged above.
    run.toOption
  }

}
