/*
 * Checks that DiagnosticsAppConfig.load merges the gateway files named in the gws system property
 * with the gateway set inline through system properties.
 */
package com.belritia.diagnostics

import java.io.File

import com.belritia.StandIn.tempDir
import com.belritia.config.ClusterGatewaysConfig._
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

class DiagnosticsAppConfigTest {

  /**
   * System properties that load sets in this order: the comma-separated gateway files, then the
   * inline gateway's host and port.
   */
  private val properties = Seq("gws", "geneos.diagnostics.gateways.inline.host", "geneos.diagnostics.gateways.inline.port")

  private def load(values: String*) = {
    // zip sets only as many properties as values are given; invalidateCaches makes ConfigFactory
    // read them afresh.
    properties.zip(values).foreach { case (key, value) => System.setProperty(key, value) }
    ConfigFactory.invalidateCaches()
    DiagnosticsAppConfig.load
  }

  @After def clear(): Unit = {
    properties.foreach(System.clearProperty)
    ConfigFactory.invalidateCaches()
  }

  @Test def gatewayFilesMergeWithTheInlineGateways(): Unit = {
    val dir = tempDir()
    val one = new File(dir, "one.conf")
    val two = new File(dir, "two.conf")
    FileUtils.write(one, "a { host = one, port = 1 }\nb { primary { host = shared, port = 2 } }", "UTF-8")
    FileUtils.write(two, "version = 7\nc { primary { host = shared, port = 2 } }\nd { host = two, port = 3 }", "UTF-8")

    // shared:2 appears under keys b and c but counts once, and version = 7 yields no gateway,
    // leaving four.
    val settings = load(s"$one,$two", "inline", "9").get
    assertEquals(Set(GatewayConnectionDetails("inline", 9), GatewayConnectionDetails("one", 1),
      GatewayConnectionDetails("shared", 2), GatewayConnectionDetails("two", 3)),
      settings.getConfig("gateways").asConnectionAddrList.toSet)
    assertFalse(settings.hasPath("gatewaysFiles"))

    val missing = new File(dir, "missing.conf")
    // A file that does not exist fails load with its canonical path.
    assertEquals(s"requirement failed: The gateway file ${missing.getCanonicalPath} does not exist",
      load(s"$one,$missing").failed.get.getMessage)
  }
}
