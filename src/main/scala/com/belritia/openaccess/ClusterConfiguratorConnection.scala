/*
 * Wraps a Connection so that a named configuration section can be read or written. Each call sends
 * a ConfigQuery and blocks on the future from its first callback for at most the given timeout.
 * Any failure, including a timeout, comes back as a Failure instead of being thrown. safeWrite
 * runs a read and then a write, and the companion's implicit conversion lets a plain Connection
 * call these methods directly.
 */
package com.belritia.openaccess

import com.belritia.openaccess.config.{ConfigQuery, OAConfig}
import com.belritia.openaccess.ScalaConnection._

import scala.concurrent.{ExecutionContext, Await}
import scala.concurrent.duration.Duration
import scala.util.Try

class ClusterConfiguratorConnection(conn: Connection) {

  def read(section: String, timeout: Duration)(implicit execcontext:ExecutionContext): Try[OAConfig] = {
    val future = conn.executeUntilFirstCallback(ConfigQuery.create(section))
    Try(Await.result(future, timeout))
  }

  def write(section: String, config: com.typesafe.config.Config, timeout: Duration)(implicit execcontext:ExecutionContext): Try[OAConfig] = {
    val future = conn.executeUntilFirstCallback(ConfigQuery.create(section, config))
    Try(Await.result(future, timeout))
  }

  // Writes the config carrying over the "version" value currently stored for the section
  def safeWrite(section: String, config: com.typesafe.config.Config, timeout: Duration)(implicit execcontext:ExecutionContext): Try[OAConfig] = {
    // If the read fails, flatMap skips the write and returns that Failure; an exception while
    // copying "version" into the new config also becomes a Failure.
    read(section, timeout).flatMap{
      conf => write(section, config.withValue("version", conf.getConfig.getValue("version")), timeout)
    }
  }
}

object ClusterConfiguratorConnection {
  implicit def toClusterConfiguratorConnection(connection: Connection): ClusterConfiguratorConnection = new ClusterConfiguratorConnection(connection)
}
