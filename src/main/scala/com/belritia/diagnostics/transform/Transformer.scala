package com.belritia.diagnostics.transform

import scala.util.Try
import play.api.libs.json.JsValue
import com.belritia.logging.Loggable
import play.api.libs.json.Json
import com.belritia.diagnostics.data.DataJson._
import play.api.libs.json.JsArray
import play.api.libs.json.JsObject
import play.api.libs.json.__
import com.belritia.diagnostics.data.DataFormat
import com.belritia.diagnostics.data.DataViewLengths
import com.belritia.diagnostics.data.DataViewDimensions
import org.joda.time.DateTime

/**
 * Defines an interface for transforming JSON data to the current version.
 */
trait Transformer {

  /**
   * Transform the gateway JSON data to the current version.
   * @param source the JSON data to transform
   */
  def transformGateway(source: JsValue): Try[JsValue]

  /**
   * Transform the interrogation meta-data json to the current version.
   * @param source the JSON to transform.
   */
  def transformInterrogationMetaData(source: JsValue): Try[JsValue]

}

/**
 * Construct instances of Transformer.
 */
object Transformer {

  /**
   * Create a default `Transformer` instance.
   */
  def apply() = new DefaultTransformer
}

/**
 * Default `Transformer` class to perform the various version
 * transformations of the diag data.
 */
class DefaultTransformer extends Transformer with Loggable {

  override def transformInterrogationMetaData(source: JsValue): Try[JsValue] = Try{
    val sourceVersion = (source \ "version").asOpt[Double].getOrElse(0.2)

    // The right operand of ++ wins on duplicate keys, so the source's own version is kept and the
    // current one is only added when missing.
    Json.obj("version" -> DataFormat.version) ++ source.as[JsObject]
  }

  /**
   * Transform the gateway JSON data to the current version.
   * @param source the JSON data to transform
   */
  override def transformGateway(source: JsValue) = Try{

    // A missing version is treated as 0.1, the oldest format, so it gets the full upgrade chain.
    val sourceVersion = (source \ "version").asOpt[Double].getOrElse(0.1)

    if (0.1 == sourceVersion) {

      log.debug("Transforming 0.1 data to 0.2")

      // Order matters: the 0.2-to-0.3 step expects the 0.2 shape, so 0.1 data is upgraded to 0.2
      // first.
      transform02to03(transform01to02(source))

    } else if (0.2 == sourceVersion) {

      log.debug("Transforming 0.1 data to 0.2")

      transform02to03(source)

    } else if (DataFormat.version == sourceVersion) {

      source

    } else {

      // Any other version, including a newer one, fails; Try turns the throw into a Failure.
      val errMsg = s"Don't know how to convert from $sourceVersion"
      log.error(errMsg)
      throw new IllegalArgumentException(errMsg)
    }
  }

  private def transform02to03(source: JsValue): JsValue = {

    val stats = source \ "statistics"
    // All three metadata timestamps are set to epoch millisecond 0.
    val dummyTime = new DateTime(0)

    // Strip statistics and set the new version
    source.transform((__ \ 'statistics).json.prune).get ++ Json.obj("version" -> 0.3) ++
      Json.obj("metadata" -> Json.obj(
        "start" -> dummyTime,
        "connect" -> dummyTime,
        "interrogate" -> dummyTime)) ++
      Json.obj("dataview" -> stats)
  }

  private def transform01to02(source: JsValue): JsValue = {

    val stats = (source \ "statistics").as[JsArray]
    // Only the first field's value is kept below; an empty object throws and fails the transform.
    val gateway = (source \ "gateway").as[JsObject]

    val dirJsonValue = {
      val summaryJson = Json.obj("summary" -> (source \ "directory" \ "summary").as[JsObject])

      // Each present directory object becomes an array of its values in field order, dropping the
      // keys. For example, {"a":{...},"b":{...}} becomes [{...},{...}].
      List("probe", "entity", "sampler", "dataview")
        .foldLeft(summaryJson)((json, dataType) => (source \ "directory" \ dataType).asOpt[JsObject] match {
          case Some(obj) => json + (dataType -> Json.toJson(obj.fields map { _._2 }))
          case None => json
        })
    }

    val seqJson = {
      stats.value map {
        stat =>
          // The right operands override, so size and length are rewritten only when present.
          stat.as[JsObject] ++ transform01SizeTo02(stat) ++ transform01LengthsTo02(stat)
      }
    }

    // Replace gateway, statistics and directory, and set the version
    source.as[JsObject] ++ Json.obj("version" -> 0.2) ++ Json.obj("gateway" -> gateway.fields(0)._2.as[JsObject]) ++
      Json.obj("directory" -> dirJsonValue) ++ Json.obj("statistics" -> Json.toJson(seqJson))
  }

  private def transform01SizeTo02(stat: JsValue): JsObject = {
    (stat \ "size").asOpt[JsObject] match {
      case Some(js) =>
        Json.obj("size" -> Json.toJson(
          DataViewDimensions((js \ "headlines").as[Int],
            (js \ "columns").as[Int],
            (js \ "rows").as[Int])))
      // An empty object makes the ++ a no-op, leaving the stat unchanged.
      case None => Json.obj()
    }
  }

  private def transform01LengthsTo02(stat: JsValue): JsObject = {
    (stat \ "length").asOpt[JsObject] match {
      case Some(js) =>
        Json.obj("length" -> Json.toJson(
          DataViewLengths((js \ "headlines").as[Int],
            (js \ "cells").as[Int])))
      case None => Json.obj()
    }
  }
}
