package com.belritia.html.snippets

import com.belritia.html.templates.Html.escape
import com.belritia.html.templates.Template
import com.typesafe.config.{Config, ConfigRenderOptions}
import play.api.libs.json._

sealed abstract class SortOrder(val name: String)
case object Desc extends SortOrder("desc")

/** render is a JavaScript expression over the cell's data and its row (an array, in column order). */
case class ColumnOption(name: String, sort: Option[SortOrder] = None, render: Option[String] = None, visible: Boolean = true)

object ColumnOption {
  def sortColDesc(column: String) = ColumnOption(column, sort = Some(Desc))
  def hide(column: String) = ColumnOption(column, visible = false)
}

case class DataTableOptions(sortable: Boolean, columns: ColumnOption*)

object DataTableOptions {
  val default = DataTableOptions(true)
  val noSort = DataTableOptions(false)
  def sortDesc(column: String) = DataTableOptions(true, ColumnOption.sortColDesc(column))
}

/** A link to a file relative to the report directory. */
case class DownLoadFile(label: String, fileName: String)

case class TableData(title: String, data: JsArray, options: DataTableOptions = DataTableOptions.default, download: Option[DownLoadFile] = None)

/**
 * Tables drawn by DataTables from their rows. A table's columns are the union of its rows' fields in first-seen
 * order; a missing value shows empty, and options naming a column that the table lacks are ignored.
 */
case class DataTableSnippet(tables: TableData*) extends Template {

  def render: String = tables.zipWithIndex.map { case (table, index) =>
    val rows = table.data.value.collect { case row: JsObject => row }
    val names = rows.flatMap(_.fields.map(_._1)).distinct
    val options = names.map(name => table.options.columns.filter(_.name == name))
    val columns = names.zip(options).map { case (name, opts) =>
      Json.obj("title" -> escape(name), "visible" -> opts.forall(_.visible), "defaultContent" -> "")
    }
    val data = rows.map(row => JsArray(names.map(name => (row \ name) match {
      case value @ (_: JsString | _: JsNumber | _: JsBoolean) => value
      case _: JsUndefined | JsNull => JsNull
      case value => JsString(Json.stringify(value))
    })))
    val renders = options.map(_.flatMap(_.render).headOption
      .fold("$.fn.dataTable.render.text()")(expression => s"function(data, type, row) { return $expression; }"))
    val order = options.zipWithIndex.flatMap { case (opts, column) => opts.flatMap(_.sort).map(sort => Json.arr(column, sort.name)) }
    val settings = Json.obj("data" -> data, "columns" -> columns, "ordering" -> table.options.sortable, "order" -> order)
    s"""<h2 class="sub-header">${escape(table.title)}</h2>
       |<table id="table-$index" class="table table-striped table-condensed" style="width:100%"></table>
       |${table.download.fold("")(file => s"""<p><a href="${escape(file.fileName)}">${escape(file.label)}</a></p>""")}
       |<script>
       |$$(function() {
       |  var settings = ${Json.stringify(settings).replace("</", "<\\/")};
       |  var renders = [${renders.mkString(", ")}];
       |  settings.columns.forEach(function(column, i) { column.render = renders[i]; });
       |  $$('#table-$index').DataTable(settings);
       |});
       |</script>""".stripMargin
  }.mkString("\n")
}

/** The config shown as HOCON text. */
case class ConfigSnippet(title: String, config: Config) extends Template {
  def render: String =
    s"""<h2 class="sub-header">${escape(title)}</h2>
       |<pre>${escape(config.root.render(ConfigRenderOptions.defaults.setOriginComments(false).setJson(false)))}</pre>""".stripMargin
}

/** An empty body. */
class HtmlSnippet() extends Template {
  def render: String = ""
}
