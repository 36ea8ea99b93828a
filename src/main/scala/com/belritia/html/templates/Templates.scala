package com.belritia.html.templates

/** A page's label and its file, relative to the report directory. */
case class Address(label: String, file: String)

/** An entry of a page's side navigation. */
case class NavLink(address: Address)

/** HTML that makes a page's body. */
trait Template {
  def render: String
}

/** A whole HTML page, written to its address's file. */
trait Page {
  def address: Address
  def render: String
}

object Html {
  def escape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}

/**
 * A Bootstrap dashboard: the title and top links in a bar across the top, the navigation down the side with this
 * page marked, and the content under the page's label.
 */
case class BootstrapDashboardPage(
    title: String,
    address: Address,
    content: Template,
    topLinks: Seq[Address],
    navLinks: Seq[NavLink]) extends Page {

  import Html.escape

  private def link(target: Address, active: Boolean) =
    s"""<li${if (active) " class=\"active\"" else ""}><a href="${escape(target.file)}">${escape(target.label)}</a></li>"""

  def render: String =
    s"""<!DOCTYPE html>
       |<html lang="en">
       |<head>
       |<meta charset="utf-8">
       |<title>${escape(title)} - ${escape(address.label)}</title>
       |${BootstrapDashboardPage.assets.map(_._1).filter(_.endsWith(".css")).map(css => s"""<link rel="stylesheet" href="$css">""").mkString("\n")}
       |${BootstrapDashboardPage.assets.map(_._1).filter(_.endsWith(".js")).map(js => s"""<script src="$js"></script>""").mkString("\n")}
       |<style>
       |body { padding-top: 60px; }
       |.sidebar { position: fixed; top: 51px; bottom: 0; left: 0; padding: 20px 0; overflow-y: auto; background-color: #f5f5f5; border-right: 1px solid #eee; }
       |.sidebar .nav > li > a { padding: 6px 20px; word-break: break-all; }
       |.sidebar .nav > .active > a { color: #fff; background-color: #428bca; }
       |.main { padding: 0 20px; }
       |</style>
       |</head>
       |<body>
       |<nav class="navbar navbar-inverse navbar-fixed-top">
       |<div class="container-fluid">
       |<a class="navbar-brand" href="index.html">${escape(title)}</a>
       |<ul class="nav navbar-nav navbar-right">
       |${topLinks.map(top => link(top, top.file == address.file)).mkString("\n")}
       |</ul>
       |</div>
       |</nav>
       |<div class="container-fluid">
       |<div class="row">
       |<div class="col-sm-3 col-md-2 sidebar">
       |<ul class="nav nav-sidebar">
       |${navLinks.map(nav => link(nav.address, nav.address.file == address.file)).mkString("\n")}
       |</ul>
       |</div>
       |<div class="col-sm-9 col-sm-offset-3 col-md-10 col-md-offset-2 main">
       |<h1 class="page-header">${escape(address.label)}</h1>
       |${content.render}
       |</div>
       |</div>
       |</div>
       |</body>
       |</html>
       |""".stripMargin
}

object BootstrapDashboardPage {
  /**
   * The CSS and JavaScript that the pages load, in load order: each file relative to the report directory, with
   * the WebJar resource that PageRenderer copies there.
   */
  val assets = Seq(
    "lib/bootstrap.min.css" -> "bootstrap/3.4.1/css/bootstrap.min.css",
    "lib/dataTables.bootstrap.min.css" -> "datatables/1.13.5/css/dataTables.bootstrap.min.css",
    "lib/jquery.min.js" -> "jquery/3.7.1/jquery.min.js",
    "lib/jquery.dataTables.min.js" -> "datatables/1.13.5/js/jquery.dataTables.min.js",
    "lib/dataTables.bootstrap.min.js" -> "datatables/1.13.5/js/dataTables.bootstrap.min.js")
}

object BootstrapDashboardGroup {
  /** One page per address and content, each listing every page of the group in its navigation. */
  def create(title: String, topLinks: Seq[Address], addressAndContent: Seq[(Address, Template)]): Seq[Page] = {
    val navLinks = addressAndContent.map { case (address, _) => NavLink(address) }
    addressAndContent.map { case (address, content) => BootstrapDashboardPage(title, address, content, topLinks, navLinks) }
  }
}
