package com.belritia.json

import play.api.libs.json._

object JsonUtils {

  /**
   * Each object with the fields of its nested objects lifted to the top level under their own names, in order:
   * {"hostPort": {"host": h, "port": p}, "name": n} becomes {"host": h, "port": p, "name": n}.
   */
  def flattenAll(array: JsArray): JsArray = JsArray(array.value.map {
    case obj: JsObject => flatten(obj)
    case other => other
  })

  private def flatten(obj: JsObject): JsObject = JsObject(obj.fields.flatMap {
    case (_, nested: JsObject) => flatten(nested).fields
    case field => Seq(field)
  })

  /** One row per field of an object: {"name": field, "value": value}. */
  def pivot(json: JsValue): JsArray = JsArray(json.as[JsObject].fields.map {
    case (name, value) => Json.obj("name" -> name, "value" -> value)
  })

  /** The same JSON without the fields named, in every object, however deep. */
  def prune(json: JsValue, fields: List[String]): JsValue = json match {
    case JsArray(values) => JsArray(values.map(prune(_, fields)))
    case JsObject(objectFields) => JsObject(objectFields.collect {
      case (name, value) if !fields.contains(name) => (name, prune(value, fields))
    })
    case other => other
  }
}
