/*
 * Play JSON converters that map a data set item to a flat JSON object of its properties and a data
 * set to a JSON array of such objects. The set converters delegate each element to the item
 * converters.
 */
package com.belritia.openaccess.json

import com.belritia.openaccess.dataset.DataSetItem;
import com.belritia.openaccess.dataset.DataSet;
import com.belritia.openaccess.dataset.DataSetBuilder;
import com.belritia.openaccess.dataset.DataSetItemBuilder;
import play.api.libs.json._
import scala.collection.JavaConverters._

object DataSetItemJson {

  private def unquote(s:String):String = {
    return s.stripPrefix("\"").stripSuffix("\"")
  }

  implicit val dataSetItemWrites = new Writes[DataSetItem]{
    def writes(dataSetItem:DataSetItem):JsValue = {
      // A null path stops conversion with an IllegalArgumentException from require.
      require(Option(dataSetItem.getPath()).isDefined, "Data item with no path cannot be converted to JSON")
      return Json.toJson(dataSetItem.getProperties().asScala.toMap)
    }
  }

  implicit val dataSetItemReads = new Reads[DataSetItem]{
    def reads(json:JsValue) = {
      // Strings are kept as they are; any other value is kept as its JSON text, so numbers and
      // booleans turn into strings.
      val propsTuples = json.as[JsObject].fields.map {
        case (k, JsString(s)) => (k, s)
        // For example, 5 becomes "5", null becomes "null", and a nested object keeps its JSON
        // text; unquote removes at most one quote from each end.
        case (k,v) => (k, unquote(v.toString()))
      }
      JsSuccess(DataSetItemBuilder.builder
        .properties(propsTuples.toMap.asJava)
        .build())
    }
  }

  implicit val dataSetWrites = new Writes[DataSet]{
    def writes(dataSet:DataSet):JsValue = {
      // Each item goes through dataSetItemWrites, so one item without a path fails the whole set.
      return Json.toJson(dataSet.getItems().asScala)
    }
  }

  implicit val dataSetReads = new Reads[DataSet]{
    def reads(json:JsValue) = {
      // Input that is not an array, or an element that is not an object, throws from as rather
      // than yielding a JsError.
      val items = json.as[JsArray].value.map(Json.fromJson[DataSetItem](_).get)
      JsSuccess(DataSetBuilder.builder
        .items(items.toList.asJava)
        .build())
    }
  }

}
