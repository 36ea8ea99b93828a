/*
 * Builds Play JSON converters for presentation records. Each record gets a macro-generated OWrites
 * and a hand-built Reads. The Reads joins per-field JsPath readers with the functional builder and
 * passes the results, by position, to the companion's apply. Nested DirectoryCounts and
 * SeverityCount values rely on the implicit formats imported from DataJson.
 */
package com.belritia.diagnostics.presenter
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import com.belritia.diagnostics.data.{DirectoryCounts, SeverityCount}
import com.belritia.diagnostics.data.DataJson._

object PresentationDataJson {

  /**
   * Json.writes names each JSON field after its case class parameter, and it leaves out Option
   * fields that are None.
   */
  implicit val interrogationSummaryWrites: OWrites[InterrogationSummary] = Json.writes[InterrogationSummary]
  /**
   * The joined readers feed apply by position, so their order must match the case class
   * parameters. A missing or mistyped required field produces a JsError rather than an exception.
   */
  implicit val interrogationSummaryReads = (
    (JsPath \ "startTime").read[String] and
    (JsPath \ "finishTime").read[String] and
    (JsPath \ "duration").read[String] and
    (JsPath \ "name").read[String] and
    (JsPath \ "configuredConnections").read[Int] and
    (JsPath \ "successfulConnections").read[Int] and
    (JsPath \ "failedConnections").read[Int]) (InterrogationSummary.apply _)
    
  implicit val estateSummaryWrites: OWrites[EstateSummary] = Json.writes[EstateSummary]
  /**
   * readNullable gives None when "directory" or "severities" is absent or null. A present value is
   * parsed with the implicit Reads imported from DataJson.
   */
  implicit val estateSummaryReads = (
    (JsPath \ "gateway").read[Int] and
    (JsPath \ "directory").readNullable[DirectoryCounts] and
    (JsPath \ "severities").readNullable[SeverityCount]
  )(EstateSummary.apply _)
  
  implicit val estateStatWrites: OWrites[EstateStatistic] = Json.writes[EstateStatistic]
  implicit val estateStatReads = (
    (JsPath \ "name").read[String] and
    (JsPath \ "count").read[Int] and
    (JsPath \ "high").readNullable[Int] and
    (JsPath \ "low").readNullable[Int] and
    (JsPath \ "avg").readNullable[Double]
  )(EstateStatistic.apply _)

  implicit val dataViewSummaryWrites: OWrites[DataViewSummary] = Json.writes[DataViewSummary]
  /**
   * Only the five identifying strings are required. A record holding just those parses, with every
   * metric set to None.
   */
  implicit val dataViewSummaryReads = (
    (JsPath \ "gateway").read[String] and 
    (JsPath \ "probe").read[String] and 
    (JsPath \ "entity").read[String] and 
    (JsPath \ "sampler").read[String] and 
    (JsPath \ "dataview").read[String] and 
    (JsPath \ "cell").readNullable[Int] and 
    (JsPath \ "char").readNullable[Int] and 
    (JsPath \ "sample").readNullable[Int] and 
    (JsPath \ "rate").readNullable[Double] and 
    (JsPath \ "maxRate").readNullable[Double] and 
    (JsPath \ "critical").readNullable[Int] and 
    (JsPath \ "warn").readNullable[Int] and 
    (JsPath \ "ok").readNullable[Int] and 
    (JsPath \ "undef").readNullable[Int]
  )(DataViewSummary.apply _)
  
  implicit val gatewayByCountWrites: OWrites[GatewayByCount] = Json.writes[GatewayByCount]
  implicit val gatewayByCountReads = (
    (JsPath \ "key").read[String] and 
    (JsPath \ "name").read[String] and 
    (JsPath \ "host").read[String] and 
    (JsPath \ "port").read[Int] and 
    (JsPath \ "count").read[Int]
  )(GatewayByCount.apply _)

  implicit val dataviewByCountWrites: OWrites[DataViewByCount] = Json.writes[DataViewByCount]
  /**
   * Here "count" is read as a Double, unlike the Int counts elsewhere, so a JSON 3 becomes 3.0.
   */
  implicit val dataviewByCountReads = (
    (JsPath \ "key").read[String] and 
    (JsPath \ "gateway").read[String] and 
    (JsPath \ "entity").read[String] and 
    (JsPath \ "dataview").read[String] and 
    (JsPath \ "count").read[Double]
  )(DataViewByCount.apply _)

  implicit val hostCountWrites: OWrites[HostCount] = Json.writes[HostCount]
  /**
   * Int reading rejects a non-integral number, so a count of 2.5 yields a JsError.
   */
  implicit val hostCountReads = (
    (JsPath \ "host").read[String] and 
    (JsPath \ "count").read[Int]
  )(HostCount.apply _)
}
