package com.belritia.diagnostics.encode

import com.belritia.StandIn
import com.belritia.diagnostics.data.{DataViewStatistics, DirectoryData}
import com.belritia.diagnostics.data.DataJson._
import com.belritia.diagnostics.interrogate.DirectoryInterrogator
import com.belritia.diagnostics.presenter.Presenter
import com.belritia.openaccess.dataset.DataSetItem.Type._
import com.belritia.openaccess.xpath.{XPathBuilder, XPathParser}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class ObfuscationTest {

  private def hash(text: String) = Obfuscator.obfuscate(text, "pepper")

  @Test def recordedDirectoryItemsAreHashed(): Unit = StandIn { standIn =>
    // The connection is closed in the finally block, so a failed assertion still releases it.
    val conn = StandIn.connect(standIn)
    try {
      // ALPHA is listed from the start; its probe is web-probe on web01.example
      val directory = new DirectoryInterrogator(conn, 2.seconds, Seq(PROBE), true, ObfuscatingEncoder("pepper"))
        .processGateway("ALPHA").get
      // Takes the first item of the probe data set, which the assertion below limits to exactly
      // one probe.
      val probe = directory.probe.get.getItems.asScala.head
      assertEquals(1, directory.summary.probe)
      // The map must equal these two entries exactly, so both values are hashed and no unhashed
      // property is left alongside them.
      assertEquals(Map("name" -> hash("web-probe"), "hostName" -> hash("web01.example")), probe.getProperties.asScala.toMap)
      // The gateway step of the item's path must hold the hashed name as well, so the path is
      // rebuilt and not just the properties.
      assertEquals(hash("ALPHA"), XPathParser.parse(probe.getPath).gateway.name)
      // the hashes hold newlines, and read back from the gateway file's JSON as they were
      val read = Json.fromJson[DirectoryData](Json.toJson(directory)).get
      // Compares the Java maps themselves, so any newline in a hash that is lost in the JSON text
      // makes this fail.
      assertEquals(probe.getProperties, read.probe.get.getItems.get(0).getProperties)
    } finally conn.close()
  }

  @Test def hashedDataViewIdsSurviveTextAndParsing(): Unit = {
    val id = XPathBuilder.xpath().gateway("G").probe("P").entity("E").sampler("S", "T").view("V").build().toString
    val hashed = ObfuscatingEncoder("pepper").encode(DataViewStatistics(id)).id
    // Confirms that this hash holds a newline, so the parse and present steps below really deal
    // with one.
    assertTrue(hash("V").contains("\n"))
    // Parsing and printing the hashed id again must give the same text.
    assertEquals(hashed, XPathParser.parse(hashed).toString)
    val summary = Presenter.present(DataViewStatistics(hashed))
    // The sampler type T is not among the checked fields; the five hashes line up with the
    // summary's fields in order.
    assertEquals(Seq("G", "P", "E", "S", "V").map(hash), Seq(summary.gateway, summary.probe, summary.entity, summary.sampler, summary.dataview))
  }
}
