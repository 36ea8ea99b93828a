/*
 * Runs an InterrogatorPrototype and turns its Try into an Option. It logs the output directory
 * path and returns the directory's name, or logs the error and returns None.
 */
package com.belritia.diagnostics

import java.io.File

import com.belritia.InterrogatorPrototype
import com.belritia.terminal.Terminal
import com.typesafe.config._
import scala.util.Failure
import scala.util.Success

class DiagnosticsAppInterrogator(config: Config, rootDir: File, name: String) extends Terminal {
  def interrogate(): Option[String] = new InterrogatorPrototype(config, rootDir, name).run() match {
    case Success(dir) =>
      info(s"Success, Data wrote to ${dir.getCanonicalPath}")
      Some(dir.getName)
    case Failure(e) =>
      error(s"Interrogation failed with error '${e.getMessage}'. See log for more details",e)
      None
  }
}
