/*
 * Runs interrogation against the cluster that StandIn starts on stubs/estate.conf and checks what
 * it leaves behind. The interrogator writes one file per connected gateway beside the run's
 * metadata and settings. The tests check those files, the cluster's stored gateway list
 * afterwards, the version check on writes, dataview sampling rates, and the failures for no
 * gateways or a closed port. Each test opens its own connection and closes it in finally, and
 * StandIn closes the cluster after the body.
 */
package com.belritia

import java.net.{ConnectException, ServerSocket}
import java.util.concurrent.TimeUnit.SECONDS

import com.belritia.StandIn._
import com.belritia.config.ClusterGatewaysConfig._
import com.belritia.diagnostics.data._
import com.belritia.diagnostics.encode.TransparentEncoder
import com.belritia.diagnostics.interrogate.{DataViewInterrogator, FixedSample}
import com.belritia.oanode.common.HostPort
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.openaccess.ClusterConfiguratorConnection._
import com.belritia.openaccess.standin.ClusterStandIn
import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class InterrogationTest {

  /**
   * Reads the cluster's stored gateways config within two seconds and answers the primary
   * addresses it lists, as a set so order is ignored; get throws if the read fails, and the
   * connection closes either way.
   */
  private def listed(standIn: ClusterStandIn) = {
    val conn = connect(standIn)
    try conn.read("gateways", 2.seconds).get.getConfig.asConnectionAddrList.map(_.primary).toSet finally conn.close()
  }

  @Test def interrogationRecordsEachConnectedGatewayAndRestoresTheClusterList(): Unit = StandIn { standIn =>
    val settings = StandIn.settings(standIn.port)
    // Removes the entry at path missing from the gateways config, so the run writes gateway files
    // for ports 7101 and 7102 only.
    val reachable = settings.withValue("gateways", settings.getConfig("gateways").withoutPath("missing").root)
    val dataDir = new InterrogatorPrototype(reachable, tempDir(), "first").run().get

    // The two gateway files are named after host and port and sit beside the run's metadata and
    // settings.
    assertEquals(Set("interrogation.json", "settings.conf", "gateway-localhost-7101.json", "gateway-localhost-7102.json"),
      dataDir.list.toSet)
    assertEquals("first", new DataReader().readInterrogationMetaData(dataDir).get.name)
    val gateways = new DataReader().readDataDirectory(dataDir).get.map(g => g.gateway.getName -> g).toMap
    assertEquals(DirectoryCounts(probe = 2, entity = 1, sampler = 1, dataview = 1), gateways("BETA").directory.get.summary)
    val cpu = gateways("ALPHA").dataview.get.find(_.id.endsWith("[(@name=\"cpu\")]")).get
    // The expected record reuses cpu.id, so only the dimensions, lengths, sample info and severity
    // counts are checked against fixed values.
    assertEquals(DataViewStatistics(cpu.id, Some(DataViewDimensions(2, 3, 2)), Some(DataViewLengths(3, 24)),
      Some(DataViewSampleInfo(20, "OK", "")), None, Some(SeverityCount(critical = 1, warning = 1, ok = 3))), cpu)
    // The run connected 7102 as well, yet afterwards the cluster lists only 7101 again.
    assertEquals(Set(HostPort("localhost", 7101)), listed(standIn))
  }

  @Test def writesMustCarryTheStoredVersion(): Unit = StandIn { standIn =>
    val settings = StandIn.settings(standIn.port)
    val conn = connect(standIn)
    try {
      val stored = conn.read("gateways", 2.seconds).get.getConfig.version
      val written = conn.safeWrite("gateways", ConfigFactory.empty, 2.seconds).get.getConfig
      // safeWrite raises the stored version by one: a stored "1" is written back as "2".
      assertEquals((stored.toInt + 1).toString, written.version)
      assertTrue(written.asConnectionAddrList.isEmpty)
      val interrogator = new GatewaysInterrogator(conn, settings, TransparentEncoder(), new DataWriter(tempDir()))
      // stored is now one version behind the cluster, so process must fail.
      assertTrue(interrogator.process(List(GatewayConnectionDetails("localhost", 7101)), stored).isFailure)
      // a failed write before the last gateway ends the pass with that failure too
      assertTrue(interrogator.process(List(GatewayConnectionDetails("localhost", 7101), GatewayConnectionDetails("localhost", 7102)), stored).isFailure)
    } finally conn.close()
  }

  @Test def aGatewayThatNeverConnectsWritesNoFile(): Unit = StandIn { standIn =>
    val settings = StandIn.settings(standIn.port)
    val dataDir = tempDir()
    val conn = connect(standIn)
    try {
      val interrogator = new GatewaysInterrogator(conn, settings, TransparentEncoder(), new DataWriter(dataDir))
      val missing = GatewayConnectionDetails("localhost", 7199)
      // process answers the config it wrote, one version above the "1" it was given.
      assertEquals("2", interrogator.process(List(missing), "1").get.version)
      assertEquals(0, dataDir.list.length)
    } finally conn.close()
    // The cluster keeps the list that process wrote, holding only the gateway that never
    // connected.
    assertEquals(Set(HostPort("localhost", 7199)), listed(standIn))
  }

  @Test def samplingCountsTheUpdatesOverTheSampledTime(): Unit = StandIn { standIn =>
    val conn = connect(standIn)
    try {
      // ALPHA is listed from the start; its cpu dataview changes 4 times a second
      val stats = new DataViewInterrogator(conn, 10.seconds, 10.seconds, Some(FixedSample(2.seconds))).processGateway("ALPHA").get
      val rate = stats.find(_.id.endsWith("[(@name=\"cpu\")]")).get.rate.get
      assertEquals(2.0, rate.duration.toUnit(SECONDS), 0.3)
      // count - 1 drops the first answer, since n answers span n - 1 intervals: 9 answers over 2 s
      // give 4 updates a second.
      assertEquals(4.0, (rate.count - 1) / rate.duration.toUnit(SECONDS), 1.0)
    } finally conn.close()
  }

  @Test def noGatewaysOrNoClusterFailTheRun(): Unit = StandIn { standIn =>
    val settings = StandIn.settings(standIn.port)
    val none = new InterrogatorPrototype(settings.withValue("gateways", ConfigFactory.empty.root), tempDir(), "none").run()
    assertEquals("requirement failed: There are no gateways configured", none.failed.get.getMessage)
    // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
    // there, so connecting must throw ConnectException.
    val closed = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val unreachable = settings.withValue("openaccess", ConfigValueFactory.fromAnyRef(s"geneos.cluster://localhost:$closed"))
    assertTrue(new InterrogatorPrototype(unreachable, tempDir(), "unreachable").run().failed.get.isInstanceOf[ConnectException])
  }
}
