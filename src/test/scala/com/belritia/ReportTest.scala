/*
 * Builds interrogation data in memory, writes it with DataWriter under a temp root, and checks
 * what the reporting code makes of it. The gateway and data helpers choose counts small enough to
 * add up by hand. write must run before ReportPrototype, which reads the data directory by name.
 * Other tests cover page order, duplicate and empty sources, zipping, DataAggregator's connection
 * split, Presenter's statistics and DataReader's older format.
 */
package com.belritia

import java.io.File
import java.util.zip.ZipFile

import com.belritia.StandIn.tempDir
import com.belritia.config.ClusterGatewaysConfig._
import com.belritia.diagnostics.DiagnosticsAppZipper
import com.belritia.diagnostics.aggregate.DataAggregator
import com.belritia.diagnostics.data._
import com.belritia.diagnostics.presenter.{EstateStatistic, Presenter}
import com.belritia.oanode.common.HostPort
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.openaccess.dataset.DataSetItemBuilder
import com.belritia.openaccess.xpath.XPathBuilder
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import scala.collection.JavaConverters._

class ReportTest {

  /**
   * Default diagnostics settings from the classpath config; data replaces their gateways with
   * alpha, beta and missing.
   */
  private val settings = ConfigFactory.load().getConfig("geneos.diagnostics")
  private val alpha = GatewayConnectionDetails("localhost", 7101)
  private val beta = GatewayConnectionDetails("localhost", 7102)
  private val missing = GatewayConnectionDetails("localhost", 7199)

  /** A gateway with a dataview of each given cell count, holding that many characters and one critical cell. */
  private def gateway(address: GatewayConnectionDetails, name: String, probes: Int, cells: Int*) = {
    val time = new DateTime(0)
    val views = cells.zipWithIndex.map { case (count, i) =>
      // Each view is named v0, v1... under the same probe, entity and sampler, so a gateway's
      // dataviews differ only by index and cell count.
      DataViewStatistics(XPathBuilder.xpath().gateway(name).probe("p").entity("e").sampler("s", "").view(s"v$i").build().toString,
        Some(DataViewDimensions(0, 1, count)), Some(DataViewLengths(0, count)), None, None, Some(SeverityCount(critical = 1)))
    }
    // The directory holds the given probe count, one entity, one sampler and one dataview per cell
    // count; with no cell counts the view list is Some(Nil).
    GatewayData(DataFormat.version, GatewayInterrogationMetaData(time, time, time), address.primary,
      DataSetItemBuilder.builder().name(name).path(XPathBuilder.xpath().gateway(name).build().toString).build(),
      Some(DirectoryData(DirectoryCounts(probes, 1, 1, cells.size))), Some(views.toList))
  }

  /**
   * The run spans 0 to 65000 ms, and its settings always list all three configured gateways.
   */
  private def data(name: String, gateways: GatewayData*) = InterrogationData(
    InterrogationMetaData(DataFormat.version, name, new DateTime(0), new DateTime(65000), None),
    Some(settings.withValue("gateways", ConfigFactory.empty.withGateways(Seq(alpha, beta, missing)).root)), gateways)

  /**
   * Writes metadata, then settings if present, then one file per gateway into the data directory
   * named after the run.
   */
  private def write(root: File, data: InterrogationData): Unit = {
    val writer = new DataWriter(DataReaderWriter.getDataDirectory(root, data.metaData.name))
    writer.writeInterrogationMetaData(data.metaData)
    data.config.foreach(writer.writeConfig)
    data.gateways.foreach(writer.writeGatewayFile)
  }

  /**
   * ALPHA has 3 probes and dataviews of 10 and 40 cells, BETA 1 probe and one 20-cell dataview;
   * the checks below add these up.
   */
  private val estate = data("first", gateway(alpha, "ALPHA", 3, 10, 40), gateway(beta, "BETA", 1, 20))

  @Test def reportWritesThePagesAndPrunedDownloads(): Unit = {
    val root = tempDir()
    write(root, estate)
    assertEquals("rep", new ReportPrototype(settings, root, "rep", Seq("first")).run.get)

    val dir = DataReaderWriter.getReportDirectory(root, "rep")
    val page = (file: String) => FileUtils.readFileToString(new File(dir, file), "UTF-8")
    Seq("index.html", "estate.html", "cons.html", "gateways_index.html", "localhost-7101.html", "localhost-7102.html",
      "top_hits.html", "top_hits_gw.html", "top_hits_dv.html", "failed_dataviews.html", "success_cons_config.html",
      "failed_cons_config.html", "sysprops.html", "env.html", "config-first.html", "lib/jquery.dataTables.min.js")
      .foreach(file => assertTrue(file, new File(dir, file).exists))
    assertTrue(page("fail_cons.html").contains("""["localhost",7199]"""))
    // the gateways index's link reads host and port from the first two columns
    assertTrue(page("gateways_index.html").contains("""[["localhost",7101,"ALPHA",3,1,1,2,50,50,2,0,0]"""))
    assertTrue(page("gateways_index.html").contains("""<a href="localhost-7101.html">ALPHA (2)</a>"""))

    // The downloadable JSON keeps ALPHA before BETA, so probe counts read 3 then 1, and drops the
    // name, host and port fields.
    val download = Json.parse(page("json/gateway_size_data.json")).as[JsArray].value
    assertEquals(Seq(3, 1), download.map(row => (row \ "probe").as[Int]))
    assertTrue(download.forall(row => Seq("name", "host", "port").forall(field => (row \ field).isInstanceOf[JsUndefined])))
  }

  @Test def dataWithoutSettingsIsReported(): Unit = {
    val root = tempDir()
    write(root, estate.copy(config = None))
    assertEquals("rep", new ReportPrototype(settings, root, "rep", Seq("first")).run.get)
  }

  @Test def gatewayPagesFollowTheDataViewCountWithoutDirectoryLast(): Unit = {
    // GAMMA has no directory and no dataviews, and the data lists BETA, GAMMA, ALPHA out of the
    // expected order.
    val gamma = gateway(GatewayConnectionDetails("localhost", 7103), "GAMMA", 1).copy(directory = None)
    val order = data("order", gateway(beta, "BETA", 1, 20), gamma, gateway(alpha, "ALPHA", 3, 10, 40))
    val renderer = new ReportPrototypeRenderer(settings, tempDir(), "rep", Seq(order))
    // Pages sort by dataview count, ALPHA's 2 before BETA's 1, and GAMMA comes last for lacking a
    // directory; the index page comes first.
    assertEquals(Seq("gateways_index.html", "localhost-7101.html", "localhost-7102.html", "localhost-7103.html"),
      renderer.gatewaysGroup(new DataAggregator(Seq(order))).map(_.address.file))
  }

  @Test def reportRefusesDuplicateGatewaysAndNoSources(): Unit = {
    val root = tempDir()
    write(root, estate)
    // The copy run holds BETA again at localhost:7102, so reading both runs together must fail.
    write(root, data("copy", gateway(beta, "BETA", 1, 20)))
    assertEquals("Duplicate gateway addresses detected: localhost:7102, giving up",
      new ReportPrototype(settings, root, "rep", Seq("first", "copy")).run.failed.get.getMessage)
    assertEquals("requirement failed: No data sources specified", new ReportPrototype(settings, root, "rep", Nil).run.failed.get.getMessage)
  }

  @Test def zipHoldsReportAndDataAndNeverOverwrites(): Unit = {
    val root = tempDir()
    FileUtils.write(new File(DataReaderWriter.getDataDirectory(root, "first"), "a.json"), "{}", "UTF-8")
    FileUtils.write(new File(DataReaderWriter.getReportDirectory(root, "rep"), "index.html"), "", "UTF-8")
    val zipper = new DiagnosticsAppZipper(root, false)
    // The second zip takes the next free name, rep-reportWithData-1.zip, while the first archive
    // keeps its entries.
    zipper.zip(Some("rep"), Some("first"))
    zipper.zip(Some("rep"), Some("first"))

    val zip = new ZipFile(new File(root, "rep-reportWithData.zip"))
    // Directory entries, ending in /, are dropped, so only the two files count, under data/ and
    // report/.
    try assertEquals(Set("data/a.json", "report/index.html"), zip.entries.asScala.map(_.getName).filterNot(_.endsWith("/")).toSet)
    finally zip.close()
    assertTrue(new File(root, "rep-reportWithData-1.zip").exists)
  }

  @Test def aggregatorSplitsTheConfiguredConnections(): Unit = {
    val aggregator = new DataAggregator(Seq(estate))
    // missing is configured but has no gateway data, so it alone is a failed connection.
    assertEquals(Seq(missing), aggregator.failedConnections)
    assertEquals(Set(alpha, beta), aggregator.successfulConnections.toSet)
    assertEquals(Seq(alpha, beta), aggregator.successfulConnections(estate).sortBy(_.primary.port))
  }

  @Test def presenterGivesEstateStatisticsAndTopLists(): Unit = {
    val presenter = new Presenter(new DataAggregator(Seq(estate)))
    val stats = presenter.estateStats.map(stat => stat.name -> stat).toMap
    // Probes sum to 4 = 3 + 1, with ALPHA's 3, BETA's 1 and a mean of 2.0.
    assertEquals(EstateStatistic("Probe", 4, Some(3), Some(1), Some(2.0)), stats("Probe"))
    // Cells sum to 70 = 10 + 40 + 20: ALPHA has 50, BETA 20, mean 35.0.
    assertEquals(EstateStatistic("Cell", 70, Some(50), Some(20), Some(35.0)), stats("Cell"))
    assertEquals(Seq("ALPHA", "BETA"), presenter.topGatewaysByProbe(2).map(_.name))
    // The largest dataviews are ALPHA's v1 with 40 cells, then BETA's v0 with 20; ALPHA's v0, with
    // 10, falls outside the top two.
    assertEquals(Seq("ALPHA/v1", "BETA/v0"), presenter.topDataViewsByCell(2).map(view => s"${view.gateway}/${view.dataview}"))
  }

  @Test def transformerReadsFormat01AndRefusesUnknownVersions(): Unit = {
    // A gateway record with no version field, in the layout the test name calls format 01.
    val v01 = Json.parse(
      """{"address": {"host": "old", "port": 1}, "gateway": {"old_1": {"name": "OLD", "port": 1}},
        | "directory": {"summary": {"probe": 1, "entity": 0, "sampler": 0, "dataview": 1}, "probe": {"p": {"name": "p"}}},
        | "statistics": [{"id": "/geneos/gateway[(@name=\"OLD\")]", "size": {"headlines": 1, "columns": 2, "rows": 3},
        |   "length": {"headlines": 4, "cells": 5}}]}""".stripMargin)
    val gateway = new DataReader().readGateway(v01).get
    assertEquals(("OLD", "1"), (gateway.gateway.getName, gateway.gateway.getProperties.get("port")))
    assertEquals(HostPort("old", 1), gateway.address)
    assertEquals(1, gateway.directory.get.probe.get.getItems.size)
    assertEquals(Some(DataViewDimensions(1, 2, 3)), gateway.dataview.get.head.size)
    assertEquals(Some(DataViewLengths(4, 5)), gateway.dataview.get.head.length)
    // An unknown version 9.9 is refused with a message naming it.
    assertEquals("Don't know how to convert from 9.9", new DataReader().readGateway(Json.obj("version" -> 9.9)).failed.get.getMessage)
  }
}
