package com.belritia

import java.io.File
import java.nio.file.Files

import com.belritia.openaccess.{Connection, OpenAccess}
import com.belritia.openaccess.standin.ClusterStandIn
import com.typesafe.config.{Config, ConfigFactory}

/** Runs a test against the stand-in cluster on the example estate, on a free loopback port. */
object StandIn {
  def apply[T](test: ClusterStandIn => T): T = {
    val standIn = new ClusterStandIn(ConfigFactory.parseFile(new File("stubs/estate.conf")), 0)
    try test(standIn) finally standIn.close()
  }

  /** The default settings, pointed at the port, with a short timeout and the gateways of stubs/gateways.conf. */
  def settings(port: Int): Config = ConfigFactory.parseString(s"""openaccess = "geneos.cluster://localhost:$port", timeout = 2s""")
    .withFallback(ConfigFactory.load().getConfig("geneos.diagnostics"))
    .withValue("gateways", ConfigFactory.parseFile(new File("stubs/gateways.conf")).root)

  def connect(standIn: ClusterStandIn): Connection = OpenAccess.connect(s"geneos.cluster://localhost:${standIn.port}")

  def tempDir(): File = Files.createTempDirectory("diagnostics").toFile
}
