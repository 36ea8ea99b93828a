/*
 * Loads configuration at startup and, on success, runs up to three stages in order: interrogation,
 * reporting and zipping. Each stage runs unless its config key is set to false. Interrogation's
 * result replaces the configured report sources, and both stage results go to the zipper.
 */
package com.belritia.diagnostics

import java.io.File

import com.typesafe.config.Config

import scala.util.{Failure, Success}
import net.ceedubs.ficus.Ficus._

object DiagnosticsApp extends App with com.belritia.terminal.Terminal {

  val defaultName = "diagnostics"

  /**
    * Sub-program entry point
    *
    * @param config Configuration for the specific program
    */
  def run(config: Config): Unit = {
    val root = new File(config.getAs[String]("root").getOrElse("./out"))

    val name: String = config.getAs[String]("name") match {
      case Some(value) => value
      case None =>
        warn(s"No name specified, defaulting to '$defaultName'")
        defaultName
    }

    val maybeDataSource =
      if (should ("interrogate", config))
        new DiagnosticsAppInterrogator (config, root, name).interrogate()
      else
        None

    val maybeReportSource =
      if (should ("report", config)) {
        // Interrogated data takes precedence over reporting.sources; with neither, reporting
        // receives an empty list.
        val dataSources = maybeDataSource match {
          case Some(dataName) => Seq(dataName)
          case None => config.getAs[Seq[String]]("reporting.sources").getOrElse(Seq())
        }

        new DiagnosticsAppReporter (config, root, name).report(dataSources)
      } else
        None

    // EOP zipping
    if (should ("zip", config))
      new DiagnosticsAppZipper(root, should ("overwrite", config)).zip (maybeReportSource, maybeDataSource)
  }

  /**
   * A missing key counts as true, so every stage runs by default.
   */
  private def should(key: String, config: Config): Boolean =
    config.getAs[Boolean](key).getOrElse(true)

  // Runs in the App body, so loading and run happen at program start.
  DiagnosticsAppConfig.load match {
    case Success(config) =>
      run(config)
    case Failure(e) =>
      error(s"""Failed to load configuration with error '${e.getMessage}'. See log for more details""", e)
  }
}
