// Stand-in for the OpenAccess client library: dataview queries, their changes and a tracker that applies them.
package com.belritia.openaccess.dataview

import com.belritia.openaccess.Query
import com.belritia.openaccess.common.Severity
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._

class DataViewCell private[dataview] (name: String, @volatile private[dataview] var value: String, severity: Severity) {
  def getName(): String = name
  def getValue(): String = value
  def getSeverity(): Severity = severity
}

class DataViewRow private[dataview] (cells: java.util.List[DataViewCell]) {
  def getCells(): java.util.List[DataViewCell] = cells
}

class DataView private[dataview] (
    headlines: java.util.List[DataViewCell],
    columnHeaders: java.util.List[String],
    rows: java.util.List[DataViewRow],
    properties: java.util.Map[String, String]) {
  def getHeadlines(): java.util.List[DataViewCell] = headlines
  def getColumnHeaders(): java.util.List[String] = columnHeaders
  def getRows(): java.util.List[DataViewRow] = rows
  def getProperties(): java.util.Map[String, String] = properties

  /** Headlines first, then the table's cells row by row: the order in which a change names a cell. */
  private[dataview] def cells: Seq[DataViewCell] = headlines.asScala ++ rows.asScala.flatMap(_.getCells.asScala)
}

/**
 * The first change of a query holds the whole dataview: its properties, headlines as [name, value, severity],
 * column headers, and rows of cells as [value, severity]. Each later one gives a cell's index and new value.
 */
class DataViewChange private[dataview] (json: JsValue) {
  private[dataview] def path = (json \ "path").as[String]

  private[dataview] def applyTo(views: Map[String, DataView]): Map[String, DataView] =
    (json \ "headlines").asOpt[Seq[Seq[String]]] match {
      case Some(headlines) =>
        val columns = (json \ "columns").as[Seq[String]]
        val cell = (name: String, value: String, severity: String) => new DataViewCell(name, value, Severity.valueOf(severity))
        views + (path -> new DataView(
          headlines.map { case Seq(name, value, severity) => cell(name, value, severity) }.asJava,
          columns.asJava,
          (json \ "rows").as[Seq[Seq[Seq[String]]]].map { row =>
            new DataViewRow(row.zip(columns).map { case (Seq(value, severity), column) => cell(column, value, severity) }.asJava)
          }.asJava,
          (json \ "properties").as[Map[String, String]].asJava))
      case None =>
        views(path).cells((json \ "cell").as[Int]).value = (json \ "value").as[String]
        views
    }
}

class DataViewQuery private (path: String) extends Query[DataViewChange] {
  private[openaccess] def toJson = Json.obj("type" -> "dataview", "xpath" -> path)
  private[openaccess] def read(data: JsValue) = new DataViewChange(data)
}

object DataViewQuery {
  def create(path: String): DataViewQuery = new DataViewQuery(path)
}

/** Keeps the dataviews as the changes of a query leave them. */
class DataViewTracker {
  @volatile private var views = Map[String, DataView]()

  def update(change: DataViewChange): Unit = synchronized { views = change.applyTo(views) }

  def getDataViews(): java.util.List[DataView] = views.values.toList.asJava
}
