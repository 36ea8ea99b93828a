/*
 * Converts the diagnostics data types to and from Play JSON. Duration, Joda DateTime and XPath get
 * hand-written converters. Every case class gets a Reads and an OWrites built from JsPath
 * combinators that map each constructor field to a named JSON key. Nested types are handled by
 * these same implicits: GatewayData pulls in HostPort, DirectoryData and DataViewStatistics, which
 * in turn pull in the count, severity and dimension converters. DataSet and DataSetItem come from
 * the imported DataSetItemJson.
 */
package com.belritia.diagnostics.data

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

import scala.concurrent.duration._
import play.api.libs.json._
import play.api.libs.functional.syntax._

import com.belritia.oanode.common.HostPort
import com.belritia.openaccess.json.DataSetItemJson._
import com.belritia.openaccess.dataset.{DataSet, DataSetItem}

/**
 * Each composite converter is declared below the converters it uses, because the combinators
 * capture those implicits when the object initialises. Moving a composite above one of its parts
 * would make it capture a still-null val.
 */
object DataJson {

  //---------------------------------------------------------------------------
  // OBJECT conversions NOT AVAILABLE in Play
  //---------------------------------------------------------------------------

  implicit val durationWrites: Writes[Duration] = new Writes[Duration] {
    // Writes the duration as a whole number of nanoseconds, so 2.seconds becomes 2000000000.
    def writes(duration: Duration) = JsNumber(duration.toNanos)
  }
  implicit val durationReads: Reads[Duration] = new Reads[Duration] {
    // Reads a whole number as nanoseconds and always returns JsSuccess. as[Long] throws
    // JsResultException on anything that is not a whole number, instead of returning a JsError.
    def reads(jsVal: JsValue) = JsSuccess(jsVal.as[Long] nanos)
  }

  implicit val dateTimeWrites: Writes[DateTime] = new Writes[DateTime] {
    // Uses the ISO-8601 full date-time form with milliseconds and zone offset, which is the same
    // formatter the reader expects.
    def writes(dateTime: DateTime) = JsString(dateTime.toString(ISODateTimeFormat.dateTime()))
  }
  implicit val dateTimeReads: Reads[DateTime] = new Reads[DateTime] {
    // parseDateTime throws IllegalArgumentException on text that does not match the ISO form, and
    // as[String] throws on a non-string. Neither case is turned into a JsError.
    def reads(jsVal: JsValue) = JsSuccess(ISODateTimeFormat.dateTime().parseDateTime(jsVal.as[String]))
  }

  implicit val xpathWrites: Writes[com.belritia.openaccess.xpath.XPath] = new Writes[com.belritia.openaccess.xpath.XPath] {
    // Writes an XPath as its string form. The reader parses that string back into an XPath.
    def writes(xpath: com.belritia.openaccess.xpath.XPath) = JsString(xpath.toString)
  }
  implicit val xpathReads: Reads[com.belritia.openaccess.xpath.XPath] = new Reads[com.belritia.openaccess.xpath.XPath] {
    // Parses the JSON string with XPathParser and wraps whatever it returns in JsSuccess.
    def reads(jsVal: JsValue) = JsSuccess(com.belritia.openaccess.xpath.XPathParser.parse(jsVal.as[String]))
  }

  //---------------------------------------------------------------------------
  // OBJECT conversions 'simple' Play
  //---------------------------------------------------------------------------

  implicit val updateRateWrites: OWrites[DataViewUpdateRate] = (
    (JsPath \ "count").write[Int] and
    (JsPath \ "duration").write[Duration]
  )(unlift(DataViewUpdateRate.unapply))
  /**
   * Expects an object holding count and duration, where duration is in nanoseconds as read by
   * durationReads.
   */
  implicit val updateRateReads: Reads[DataViewUpdateRate] = (
    (JsPath \ "count").read[Int] and
    (JsPath \ "duration").read[Duration]
  )(DataViewUpdateRate.apply _)

  /**
   * The Writes here are typed OWrites, so each one yields a JsObject that an enclosing converter
   * can nest.
   */
  implicit val dimensionWrites: OWrites[DataViewDimensions] = (
    (JsPath \ "headline").write[Int] and
    (JsPath \ "column").write[Int] and
    (JsPath \ "row").write[Int]
  )(unlift(DataViewDimensions.unapply))
  implicit val dimensionReads: Reads[DataViewDimensions] = (
    (JsPath \ "headline").read[Int] and
    (JsPath \ "column").read[Int] and
    (JsPath \ "row").read[Int]
  )(DataViewDimensions.apply _)

  /**
   * Both lengths are plain integers under the keys headline and cell.
   */
  implicit val lengthsWrites: OWrites[DataViewLengths] = (
    (JsPath \ "headline").write[Int] and
    (JsPath \ "cell").write[Int]
  )(unlift(DataViewLengths.unapply))
  implicit val lengthsReads: Reads[DataViewLengths] = (
    (JsPath \ "headline").read[Int] and
    (JsPath \ "cell").read[Int]
  )(DataViewLengths.apply _)

  /**
   * All three fields are required when writing and when reading.
   */
  implicit val sampleInfoWrites: OWrites[DataViewSampleInfo] = (
    (JsPath \ "interval").write[Int] and
    (JsPath \ "status").write[String] and
    (JsPath \ "info").write[String]
  )(unlift(DataViewSampleInfo.unapply))
  implicit val sampleInfoReads: Reads[DataViewSampleInfo] = (
    (JsPath \ "interval").read[Int] and
    (JsPath \ "status").read[String] and
    (JsPath \ "info").read[String]
  )(DataViewSampleInfo.apply _)

  /**
   * Serialises severity tallies under the keys critical, warning and ok.
   */
  implicit val severitiesWrites: OWrites[SeverityCount] = (
    (JsPath \ "critical").write[Int] and
    (JsPath \ "warning").write[Int] and
    (JsPath \ "ok").write[Int]
  )(unlift(SeverityCount.unapply))
  implicit val severitiesReads: Reads[SeverityCount] = (
    (JsPath \ "critical").read[Int] and
    (JsPath \ "warning").read[Int] and
    (JsPath \ "ok").read[Int]
  )(SeverityCount.apply _)

  /**
   * cell and character are Options. writeNullable leaves the key out when the value is None.
   */
  implicit val directoryCountsWrites: OWrites[DirectoryCounts] = (
    (JsPath \ "probe").write[Int] and
    (JsPath \ "entity").write[Int] and
    (JsPath \ "sampler").write[Int] and
    (JsPath \ "dataview").write[Int] and
    (JsPath \ "cell").writeNullable[Int] and
    (JsPath \ "character").writeNullable[Int]
  )(unlift(DirectoryCounts.unapply))
  /**
   * readNullable turns a missing or null cell or character into None, while the four other counts
   * must be present.
   */
  implicit val directoryCountsReads: Reads[DirectoryCounts] = (
    (JsPath \ "probe").read[Int] and
    (JsPath \ "entity").read[Int] and
    (JsPath \ "sampler").read[Int] and
    (JsPath \ "dataview").read[Int] and
    (JsPath \ "cell").readNullable[Int] and
    (JsPath \ "character").readNullable[Int]
  )(DirectoryCounts.apply _)

  /**
   * summary is always written. Each of the four DataSet keys is written only when its Option is
   * defined.
   */
  implicit val directoryDataWrites: OWrites[DirectoryData] = (
    (JsPath \ "summary").write[DirectoryCounts] and
    (JsPath \ "probe").writeNullable[DataSet] and
    (JsPath \ "entity").writeNullable[DataSet] and
    (JsPath \ "sampler").writeNullable[DataSet] and
    (JsPath \ "dataview").writeNullable[DataSet]
  )(unlift(DirectoryData.unapply))
  implicit val directoryDataReads: Reads[DirectoryData] = (
    (JsPath \ "summary").read[DirectoryCounts] and
    (JsPath \ "probe").readNullable[DataSet] and
    (JsPath \ "entity").readNullable[DataSet] and
    (JsPath \ "sampler").readNullable[DataSet] and
    (JsPath \ "dataview").readNullable[DataSet]
  )(DirectoryData.apply _)

  /**
   * Writes a HostPort as an object with host and port keys, never as a "host:port" string.
   */
  implicit val hostPortWrites: OWrites[HostPort] = (
    (JsPath \ "host").write[String] and
    (JsPath \ "port").write[Int]
  )(unlift(HostPort.unapply))
  implicit val hostPortReads: Reads[HostPort] = (
    (JsPath \ "host").read[String] and
    (JsPath \ "port").read[Int]
  )(HostPort.apply _)

  /**
   * hostPort is nested as a full object using hostPortWrites. directory and severities are left
   * out when they are None.
   */
  implicit val gatewaySummaryWrites: OWrites[GatewayCounts] = (
    (JsPath \ "hostPort").write[HostPort] and
    (JsPath \ "name").write[String] and
    (JsPath \ "directory").writeNullable[DirectoryCounts] and
    (JsPath \ "severities").writeNullable[SeverityCount]
  )(unlift(GatewayCounts.unapply))
  implicit val gatewaySummaryReads: Reads[GatewayCounts] = (
    (JsPath \ "hostPort").read[HostPort] and
    (JsPath \ "name").read[String] and
    (JsPath \ "directory").readNullable[DirectoryCounts] and
    (JsPath \ "severities").readNullable[SeverityCount]
  )(GatewayCounts.apply _)

  /**
   * id is required. The other five parts are optional, and each one is encoded by its own
   * converter declared above.
   */
  implicit val statsWrites: OWrites[DataViewStatistics] = (
    (JsPath \ "id").write[String] and
    (JsPath \ "size").writeNullable[DataViewDimensions] and
    (JsPath \ "length").writeNullable[DataViewLengths] and
    (JsPath \ "sample").writeNullable[DataViewSampleInfo] and
    (JsPath \ "rate").writeNullable[DataViewUpdateRate] and
    (JsPath \ "severities").writeNullable[SeverityCount]
  )(unlift(DataViewStatistics.unapply))
  /**
   * When reading, any missing or null optional key becomes None rather than a failure.
   */
  implicit val statsReads: Reads[DataViewStatistics] = (
    (JsPath \ "id").read[String] and
    (JsPath \ "size").readNullable[DataViewDimensions] and
    (JsPath \ "length").readNullable[DataViewLengths] and
    (JsPath \ "sample").readNullable[DataViewSampleInfo] and
    (JsPath \ "rate").readNullable[DataViewUpdateRate] and
    (JsPath \ "severities").readNullable[SeverityCount]
  )(DataViewStatistics.apply _)

  /**
   * start and finish pass through dateTimeWrites, and version is written as a JSON number.
   */
  implicit val interrogationMetaDataWrites: OWrites[InterrogationMetaData] = (
    (JsPath \ "version").write[Double] and
    (JsPath \ "name").write[String] and
    (JsPath \ "start").write[DateTime] and
    (JsPath \ "finish").write[DateTime] and
    (JsPath \ "notes").writeNullable[String]
  )(unlift(InterrogationMetaData.unapply))
  /**
   * notes may be absent, but start and finish must be ISO date-time strings.
   */
  implicit val interrogationMetaDataReads: Reads[InterrogationMetaData] = (
    (JsPath \ "version").read[Double] and
    (JsPath \ "name").read[String] and
    (JsPath \ "start").read[DateTime] and
    (JsPath \ "finish").read[DateTime] and
    (JsPath \ "notes").readNullable[String]
  )(InterrogationMetaData.apply _)

  /**
   * Writes the three time points of a gateway interrogation as ISO date-time strings.
   */
  implicit val gatewayInterrogationMetaDataWrites: OWrites[GatewayInterrogationMetaData] = (
    (JsPath \ "start").write[DateTime] and
    (JsPath \ "connect").write[DateTime] and
    (JsPath \ "interrogate").write[DateTime]
  )(unlift(GatewayInterrogationMetaData.unapply))
  implicit val gatewayInterrogationMetaDataReads: Reads[GatewayInterrogationMetaData] = (
    (JsPath \ "start").read[DateTime] and
    (JsPath \ "connect").read[DateTime] and
    (JsPath \ "interrogate").read[DateTime]
  )(GatewayInterrogationMetaData.apply _)

  /**
   * The top-level gateway record. It uses the metadata, HostPort, directory and statistics
   * converters declared above, plus the DataSetItem writer from DataSetItemJson.
   */
  implicit val gatewayDataWrites: OWrites[GatewayData] = (
    (JsPath \ "version").write[Double] and
    (JsPath \ "metadata").write[GatewayInterrogationMetaData] and
    (JsPath \ "address").write[HostPort] and
    (JsPath \ "gateway").write[DataSetItem] and
    (JsPath \ "directory").writeNullable[DirectoryData] and
    (JsPath \ "dataview").writeNullable[Seq[DataViewStatistics]]
  )(unlift(GatewayData.unapply))
  /**
   * dataview is read into a List of statistics, while the writer accepts any Seq.
   */
  implicit val gatewayDataReads: Reads[GatewayData] = (
    (JsPath \ "version").read[Double] and
    (JsPath \ "metadata").read[GatewayInterrogationMetaData] and
    (JsPath \ "address").read[HostPort] and
    (JsPath \ "gateway").read[DataSetItem] and
    (JsPath \ "directory").readNullable[DirectoryData] and
    (JsPath \ "dataview").readNullable[List[DataViewStatistics]]
  )(GatewayData.apply _)

}
