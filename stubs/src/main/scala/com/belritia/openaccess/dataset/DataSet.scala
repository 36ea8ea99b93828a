// Stand-in for the OpenAccess client library: data sets, the directory items matching an xpath.
package com.belritia.openaccess.dataset

import com.belritia.openaccess.Query
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._

/** An item; its name is kept among its properties, under "name". */
class DataSetItem private[dataset] (path: String, properties: java.util.Map[String, String]) {
  def getName(): String = properties.get("name")
  def getPath(): String = path
  def getProperties(): java.util.Map[String, String] = properties
}

object DataSetItem {
  sealed abstract class Type

  object Type {
    case object PROBE extends Type
    case object ENTITY extends Type
    case object SAMPLER extends Type
    case object DATAVIEW extends Type

    def valueOf(name: String): Type = Seq(PROBE, ENTITY, SAMPLER, DATAVIEW).find(_.toString == name)
      .getOrElse(throw new IllegalArgumentException(s"No data set item type $name"))
  }
}

class DataSetItemBuilder private () {
  private var itemName: String = null
  private var itemPath: String = null
  private var itemProperties: Map[String, String] = Map()

  def item(item: DataSetItem): DataSetItemBuilder =
    name(item.getName).path(item.getPath).properties(item.getProperties)
  def name(name: String): DataSetItemBuilder = { itemName = name; this }
  def path(path: String): DataSetItemBuilder = { itemPath = path; this }
  /** Replaces the properties; a name given to the builder is kept. */
  def properties(properties: java.util.Map[String, String]): DataSetItemBuilder = { itemProperties = properties.asScala.toMap; this }

  def build(): DataSetItem =
    new DataSetItem(itemPath, (itemProperties ++ Option(itemName).map("name" -> _)).asJava)
}

object DataSetItemBuilder {
  def builder(): DataSetItemBuilder = new DataSetItemBuilder
}

class DataSet private[dataset] (items: java.util.List[DataSetItem]) {
  def getItems(): java.util.List[DataSetItem] = items
}

class DataSetBuilder private () {
  private var dataSetItems: java.util.List[DataSetItem] = new java.util.ArrayList

  def items(items: java.util.List[DataSetItem]): DataSetBuilder = { dataSetItems = items; this }
  def build(): DataSet = new DataSet(dataSetItems)
}

object DataSetBuilder {
  def builder(): DataSetBuilder = new DataSetBuilder
}

/** Tracks the items matching the xpath; the answer comes again when they change. */
class DataSetQuery private (xpath: String) extends Query[DataSet] {
  private[openaccess] def toJson = Json.obj("type" -> "dataset", "xpath" -> xpath)

  private[openaccess] def read(data: JsValue) = DataSetBuilder.builder().items(data.as[Seq[JsValue]].map { item =>
    DataSetItemBuilder.builder().path((item \ "path").as[String]).properties((item \ "properties").as[Map[String, String]].asJava).build()
  }.asJava).build()
}

object DataSetQuery {
  def create(xpath: String): DataSetQuery = new DataSetQuery(xpath)
}
