/*
 * Builds a multi-page HTML diagnostics report from a list of interrogation results, plus JSON
 * download files written next to it. generateReport wraps all the data in one DataAggregator, asks
 * five builders (main, gateways, config, errors, top hits) for page groups, joins them in that
 * order and passes them to a PageRenderer rooted at reportDir. Each builder turns aggregator or
 * Presenter results into play-json arrays, wraps them in TableData and DataTableSnippet templates,
 * and calls createGroup, which adds the shared report title and topLinks. Download files are
 * written through writeFile while the groups are being built, so they are on disk before toDisk
 * runs. Flags under interrogators.system decide which configuration pages exist.
 */
package com.belritia

import java.io.File

import com.belritia.config.ClusterGatewaysConfig
import com.belritia.diagnostics.aggregate.DataAggregator
import com.belritia.diagnostics.data.DataJson._
import com.belritia.diagnostics.data.{GatewayData, InterrogationData}
import com.belritia.diagnostics.presenter.{InterrogationSummary, Presenter}
import com.belritia.diagnostics.presenter.PresentationDataJson._
import com.belritia.html.render.PageRenderer
import com.belritia.html.snippets._
import com.belritia.html.templates._
import com.belritia.json.JsonUtils
import com.belritia.json.JsonUtils._
import com.belritia.terminal.Terminal
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import net.ceedubs.ficus.Ficus._
import org.apache.commons.io.FileUtils
import play.api.libs.json._

/**
 * This class is responsible for generating the Diagnostics report. It uses the aggregator and presenter
 * classes to generate the data for the report.
 */
class ReportPrototypeRenderer(config: Config, reportDir: File, name: String, dataList: Seq[InterrogationData]) extends Terminal {

  /**
   * Filter lists passed to JsonUtils.prune when download files are written; this one is used only
   * for the per-gateway DataView summary download.
   */
  val xpathFilter = List("gateway", "probe", "entity", "sampler", "dataview")
  /**
   * Filter used for every top-X DataView download in topHitsGroup.
   */
  val gatewayEntDvFilter = List("gateway", "entity", "dataview")
  /**
   * Filter used for the gateway-level downloads: the top-hit counts, the top-X gateway rankings
   * and the gateway size summary.
   */
  val nameHostPortFilter = List("name", "host", "port")
  // The last link opens the first page that configGroup writes, if it writes any.
  val topLinks = List(Address("Gateways", "gateways_index.html"),
                      Address("Top Hits", "top_hits.html"),
                      Address("Errors", "fail_cons.html")) ++
                 List("config" -> "success_cons_config.html", "sysprops" -> "sysprops.html", "environment" -> "env.html")
                   .find { case (flag, _) => config.as[Boolean](s"interrogators.system.$flag") }
                   .map { case (_, file) => Address("System and Configuration", file) }

  /**
   * Shared options for every DataView table (top-X, failed and per-gateway): a descending sort on
   * sortCol, with the id, info, probe, sampler and status columns hidden.
   */
  def dvSummaryColumnOptions(sortCol: String) = DataTableOptions(
          true,
          ColumnOption.sortColDesc(sortCol),
          ColumnOption.hide("id"),
          ColumnOption.hide("info"),
          ColumnOption.hide("probe"),
          ColumnOption.hide("sampler"),
          ColumnOption.hide("status")
  )

  def generateReport(): Unit = {
    // Left fold that counts gateways across all sources; for example, sources holding 3 and 5
    // gateways give 8, and an empty dataList gives 0.
    val fileCount = (0 /: dataList) (_ + _.gateways.size)
    info(s"Aggregating data from ${dataList.size} data source(s) with a total of ${fileCount} file(s)...")
    info(s"Generating report...")

    // One aggregator over every source serves all the group builders; per-gateway pages build
    // narrower aggregators of their own in getGwAddressContent.
    val aggregator = new DataAggregator(dataList)

    val pages =
        mainGroup(aggregator) ++
        gatewaysGroup(aggregator) ++
        configGroup(aggregator) ++
        errorGroup(aggregator) ++
        topHitsGroup(aggregator)


    // Templates are only assembled above; the pages themselves are produced here, after every
    // download file has already been written.
    new PageRenderer(reportDir,pages.toSeq).toDisk()
  }

  /**
   * Each of the three flags is read with Ficus, which throws if the key is missing, so all three
   * must be present even when this group ends up empty.
   */
  def configGroup(aggregator: DataAggregator) = {

    val sysConfig = config.as[Config]("interrogators.system")
    val tryGetSysProps = sysConfig.as[Boolean]("sysprops")
    val tryGetEnv = sysConfig.as[Boolean]("environment")
    val tryGetConfig = sysConfig.as[Boolean]("config")
    // getSysProps and getEnv always return Some, so these values are None only when the matching
    // flag is off.
    val sysProps = if (tryGetSysProps) getSysProps else None
    val env = if (tryGetEnv) getEnv else None

    // Both connection configurations start from an empty Config and differ only in the gateway
    // list the aggregator supplies.
    val maybeSuccessCons =  if (tryGetConfig) {
      Some(ClusterGatewaysConfig.toClusterGatewaysConfig(ConfigFactory.empty()).withGateways(aggregator.successfulConnections))
    } else None
    val maybeFailedCons  =  if (tryGetConfig) {
      Some(ClusterGatewaysConfig.toClusterGatewaysConfig(ConfigFactory.empty()).withGateways(aggregator.failedConnections))
    } else None

    // Sources whose config is None add nothing here; file names come from metaData.name, so two
    // sources with the same name get the same file name.
    val configsContent = if (tryGetConfig) {
      dataList.flatMap { data =>
        {
          data.config.map(config => {
            (Address(s"Configuration - ${data.metaData.name}", s"config-${data.metaData.name}.html"),
                    ConfigSnippet(s"Configuration - ${data.metaData.name}", config))
          })
        }
      }
    } else Nil

    // Page order is successful-connections config, failed-connections config, system properties,
    // environment, then per-source configs; this matches the search order topLinks uses to pick
    // its System and Configuration target.
    val contentList =
      maybeSuccessCons.map { config =>
        val title = "Successful Connections Configuration"
        (Address(title, "success_cons_config.html"), ConfigSnippet(title, config))
      } ++
      maybeFailedCons.map { config =>
        val title = "Failed Connections Configuration"
        (Address(title, "failed_cons_config.html"), ConfigSnippet(title, config))
      } ++
      sysProps.map { jsarray =>
        val title = "System properties"
        (Address(title, "sysprops.html"), DataTableSnippet(TableData(title, jsarray)))
      } ++
      env.map { jsarray =>
        val title = "Environment"
        (Address(title, "env.html"), DataTableSnippet(TableData(title, jsarray)))
      } ++
      configsContent

    // If every flag is off, contentList is empty and the group is created with no pages.
    createGroup(contentList.toSeq: _*)
  }

  def topHitsGroup(aggregator: DataAggregator ) = {

    // Every ranking is cut to 20 entries, including the tables held in the topX values.
    val top = 20

    // Each group builder makes its own Presenter over the shared aggregator.
    val presenter = new Presenter(aggregator)
    val gwByProbe = presenter.topGatewaysByProbe( top )
    val gwByDataView = presenter.topGatewaysByDataView( top )
    val gwByCell = presenter.topGatewaysByCell( top )
    val gwByCharacter = presenter.topGatewaysByCharacter( top )
    val dvByCell = presenter.topDataViewsByCell( top )
    val dvByChar = presenter.topDataViewsByCharacter( top )
    val dvByRate = presenter.topDataViewsByUpdateRate( top )
    val dvByMaxRate = presenter.topDataViewsMaxRate( top )
    val dvByCritWarn = presenter.topDataViewsByCriticalOrWarning( top )

    // Only the gateway rankings go through flattenAll before becoming tables; the DataView
    // rankings below are used as serialized.
    val topXGwByProbe = flattenAll(Json.toJson(gwByProbe).as[JsArray])
    val topXGwByView =  flattenAll(Json.toJson(gwByDataView).as[JsArray])
    val topXGwByCell =  flattenAll(Json.toJson(gwByCell).as[JsArray])
    val topXGwByChar =  flattenAll(Json.toJson(gwByCharacter).as[JsArray])
    val topXDvByCell =  Json.toJson(dvByCell).as[JsArray]
    val topXDvByChar =  Json.toJson(dvByChar).as[JsArray]
    val topXDvByRate =  Json.toJson(dvByRate).as[JsArray]
    val topXDvByMaxRate =  Json.toJson(dvByMaxRate).as[JsArray]
    val topXDvByCritWarn =  Json.toJson(dvByCritWarn).as[JsArray]

    // The count tables take no limit, so they are not cut to top.
    val topGwByCountJson = Json.toJson(presenter.topGatewayByCounts).as[JsArray]
    val topDvByCountJson = Json.toJson(presenter.topDataViewsByCounts).as[JsArray]

    // These downloads are written at once; the returned download handle goes into the table so the
    // page can offer the file.
    val topGwByCountJsonDownload = writeAndPruneJson("top-gw-counts.json", topGwByCountJson,nameHostPortFilter)
    val topDvByCountJsonDownload = writeAndPruneJson("top-dv-counts.json", topDvByCountJson,nameHostPortFilter)

    val topHitsContent =
      DataTableSnippet(
        TableData("Top Hits By Gateway", topGwByCountJson, DataTableOptions.noSort, topGwByCountJsonDownload),
        TableData("Top Hits By DataView", topDvByCountJson, DataTableOptions.noSort, topDvByCountJsonDownload)
      )

    // Each table sorts on the column its ranking is based on, and each ranking gets its own pruned
    // download file.
    val topXGateways =
      DataTableSnippet(
        TableData("Probe Count", topXGwByProbe,
                  DataTableOptions.sortDesc("probe"),
                  writeAndPruneJson("top-x-gw-by-probe.json", topXGwByProbe,nameHostPortFilter)),
        TableData("Data View Count", topXGwByView,
          DataTableOptions.sortDesc("dataview"),
          writeAndPruneJson("top-x-gw-by-dv.json", topXGwByView,nameHostPortFilter)),
        TableData("Cell Count", topXGwByCell,
          DataTableOptions.sortDesc("cell"),
          writeAndPruneJson("top-x-gw-by-cell.json", topXGwByCell,nameHostPortFilter)),
        TableData("Character Count", topXGwByChar,
          DataTableOptions.sortDesc("character"),
          writeAndPruneJson("top-x-gw-by-char.json", topXGwByChar,nameHostPortFilter))
      )

    val topXDataViews =
      DataTableSnippet(
        TableData("By Cell Count", topXDvByCell,
          dvSummaryColumnOptions("cell"),
          writeAndPruneJson("top-x-dv-by-cell.json", topXDvByCell,gatewayEntDvFilter)),
        TableData("By Character Count", topXDvByChar,
          dvSummaryColumnOptions("char"),
          writeAndPruneJson("top-x-dv-by-char.json", topXDvByChar,gatewayEntDvFilter)),
        TableData("By Rate", topXDvByRate,
          dvSummaryColumnOptions("rate"),
          writeAndPruneJson("top-x-dv-by-rate.json", topXDvByRate,gatewayEntDvFilter)),
        TableData("By Max Rate", topXDvByMaxRate,
          dvSummaryColumnOptions("maxRate"),
          writeAndPruneJson("top-x-dv-by-maxrate.json", topXDvByMaxRate,gatewayEntDvFilter)),
        TableData("By Critical and Warning count", topXDvByCritWarn,
          dvSummaryColumnOptions("critical"),
          writeAndPruneJson("top-x-dv-by-critwarn.json", topXDvByCritWarn,gatewayEntDvFilter))
      )

    // top_hits.html must stay in step with the Top Hits entry in topLinks.
    createGroup(
      Address("Top Hits", "top_hits.html") -> topHitsContent,
      Address("Top Hits By Gateway", "top_hits_gw.html") -> topXGateways,
      Address("Top Hits By DataView", "top_hits_dv.html") -> topXDataViews
    )
  }

  def mainGroup(aggregator: DataAggregator) = {
    val presenter = new Presenter(aggregator)

    val successfulConnectionSummary = Json.toJson(presenter.successfulConnectionsSummary).as[JsArray]
    val connectionByHost = Json.toJson(presenter.connectionByHost).as[JsArray]


    val estateStats =      Json.toJson(presenter.estateStats).as[JsArray]
    // Unlike the other downloads, estate stats are written without pruning, straight to
    // json/estateStats_data.json.
    val estateStatsDownloadFile = writeFile("Anonymous data",
                                            "json/estateStats_data.json", estateStats)

    // Each interrogation summary becomes its own unsorted table, with its JSON run through pivot
    // to get the JsArray a table needs.
    val summaryTables = presenter.interrogationSummaries.map(
      (interrogationSummary: InterrogationSummary) => {
        val summary: JsArray = pivot(Json.toJson(interrogationSummary))
        TableData(interrogationSummary.name, summary, DataTableOptions.noSort)
      })

    val summaryContent = DataTableSnippet( summaryTables: _* )

    val estateSummaryContent = DataTableSnippet(TableData("Estate Summary", estateStats, DataTableOptions.noSort, estateStatsDownloadFile))
    val connectionContent = DataTableSnippet(TableData("Successful Connections", successfulConnectionSummary, DataTableOptions.default),
                                             TableData("By Host",                connectionByHost, DataTableOptions.sortDesc("count")))
    // index.html is the Report Summary page.
    createGroup(Address("Report Summary", "index.html")    -> summaryContent,
                Address("Estate Summary", "estate.html")   -> estateSummaryContent,
                Address("Connections", "cons.html")        -> connectionContent)
  }

  /**
   * Every group shares the title "Report - " plus name and the same topLinks bar.
   */
  def createGroup(addressAndContent: (Address, Template)*)  = {
    BootstrapDashboardGroup.create( "Report - " + name,topLinks, addressAndContent)
  }

  /**
   * fail_cons.html is the target of the Errors entry in topLinks.
   */
  def errorGroup(aggregator: DataAggregator)  = {

    val presenter = new Presenter(aggregator)

    val failedConnectionSummary = Json.toJson(presenter.failedConnectionsSummary).as[JsArray]
    val failedDataviewsSummary = Json.toJson(presenter.failedDataViews).as[JsArray]

    createGroup(
      Address("Failed Connections","fail_cons.html") -> DataTableSnippet(TableData("Failed Connections", failedConnectionSummary)),
      Address("Failed DataViews", "failed_dataviews.html") -> DataTableSnippet(TableData("Failed DataViews", failedDataviewsSummary, dvSummaryColumnOptions("cell")))
    )

  }

  def gatewaysGroup(aggregator: DataAggregator) = {

    val gatewaySummary = JsonUtils.flattenAll(Json.toJson(aggregator.gatewayCounts).as[JsArray])
    val summaryDownloadFile = writeAndPruneJson( "gateway_size_data.json", gatewaySummary,nameHostPortFilter)

    // the name column links to the gateway page, named after host and port
    val options =
      // The render expression builds the link from row[0] and row[1], for example host srv1 and
      // port 7039 give srv1-7039.html. This matches the host-port file names in
      // getGwAddressContent only while those two columns come first, in that order.
      new ColumnOption("character", Some(Desc)) :: new ColumnOption("name",
                                                           render = Some("'<a href=' + row[0] + '-' + row[1] + '.html>' + data + '</a>'")) :: Nil
    val tableOpts = DataTableOptions(true, options: _*)
    val gwIndex = Address("Gateways Summary", "gateways_index.html") -> DataTableSnippet(TableData("Gateways Summary", gatewaySummary, tableOpts, summaryDownloadFile))


    // Each gateway is paired with its source so the per-gateway aggregator keeps that source's
    // other fields.
    val allGwData = dataList.flatMap { data =>
      data.gateways.map { gatewayData => {
        (data, gatewayData)
      }
      }
    }

    // Orders gateways by data view count, largest first. Gateways with no directory count as -1,
    // so they come last.
    val sortedByDvCount = allGwData.sortWith {
      // sortWith is a stable sort, so gateways with equal counts stay in source order.
      case ((_, gatewayData1), (_, gatewayData2)) =>
        gatewayData1.directory.map(_.summary.dataview).getOrElse(-1) >
          gatewayData2.directory.map(_.summary.dataview).getOrElse(-1)
    }

    val gwsContent =
    // One page per gateway, in sorted order; the summary index is placed ahead of them.
    for ((data, gatewayData) <- sortedByDvCount) yield {
      getGwAddressContent(data, gatewayData)
    }

    createGroup( (gwIndex :: gwsContent.toList ) : _* )
  }

  def getGwAddressContent(data: InterrogationData, gatewayData: GatewayData): (Address, Template) = {
    // copy keeps the source's other fields but narrows gateways to this single gateway, so every
    // count below is for this gateway only.
    val gwAggregator = new DataAggregator(List(data.copy(gateways = List(gatewayData))))
    val gwPresenter = new Presenter(gwAggregator)
    val gwname = gatewayData.gateway.getName
    val connaddr = gatewayData.address
    // File names come from the connection address, so two entries with the same host and port map
    // to the same page file.
    val name = s"${connaddr.host}-${connaddr.port}"
    // The nav label shows the successful DataView count, for example "gw1 (12)".
    val label = s"${gwname} (${gwPresenter.successfulDataViews.size})"
    val address = Address(label, s"${name}.html")
    // A gateway with no successful connection still gets a page, with an empty snippet, so the
    // index link to it resolves.
    if ( gwAggregator.successfulConnections.isEmpty ) {
      (address, new HtmlSnippet())
    }
    else {
      // With a single gateway in the aggregator, the first row of its flattened counts is taken
      // and pivoted for display.
      val gatewaySummary = JsonUtils.pivot(flattenAll(Json.toJson(gwAggregator.gatewayCounts).as[JsArray]).apply(0))
      val successfulDVSummary = Json.toJson(gwPresenter.successfulDataViews).as[JsArray]
      val failedDVSummary = Json.toJson(gwPresenter.failedDataViews).as[JsArray]
      // The download is named after host-port, the same as the page.
      val dvSummaryDownloadFile = writeAndPruneJson(s"$name-dv-summary.json", successfulDVSummary, xpathFilter)

      (address,
          DataTableSnippet(
              TableData("Gateway Summary",   gatewaySummary, DataTableOptions.noSort),
              TableData("DataView Summary",  successfulDVSummary, dvSummaryColumnOptions("cell"), dvSummaryDownloadFile),
              TableData("Failed DataViews",  failedDVSummary, dvSummaryColumnOptions("cell"))))
    }
  }

  /**
   * Every pruned download is labelled "Anonymous data" and stored under the json subdirectory of
   * reportDir.
   */
  def writeAndPruneJson(fileName : String, json: JsValue,  filter: List[String] ) = {
      writeFile("Anonymous data", s"json/$fileName", JsonUtils.prune(json, filter))
  }

  /**
   * Builds one page with the same title and topLinks as createGroup, plus side navigation links
   * made from links.
   */
  def createPage(address: Address, content: Template, links: Seq[Address]): Page = {
    BootstrapDashboardPage("Report - " + name, address, content,
                            topLinks, links.map(NavLink(_)))
  }

  /**
   * Writes pretty-printed JSON and always returns Some, so every table given this result gets a
   * download link.
   */
  def writeFile(name: String, fileName: String,json: JsValue): Option[DownLoadFile] = {
    writeFile(fileName, Json.prettyPrint(json))
    Some(DownLoadFile(name, fileName))
  }

  def writeFile(fileName: String, content: String): Unit = {
    // The path is relative to reportDir; forceMkdir creates missing parents such as the json
    // directory, and FileUtils.write replaces any existing file.
    val file = new File(s"$reportDir/$fileName")
    FileUtils.forceMkdir(file.getParentFile)

    FileUtils.write(file, content, "UTF-8")
  }

  def getSysProps: scala.Option[JsArray] = {
    // Each property becomes a name/value object; row order follows map iteration and is not
    // sorted.
    Some(JsArray(sys.props.toMap.map { case (k, v) => Json.obj("name" -> k, "value" -> v) }.toSeq))
  }

  def getEnv: scala.Option[JsArray] = {
    // Built the same way as the system properties, one name/value row per environment variable.
    Some(JsArray(sys.env.toMap.map { case (k, v) => Json.obj("name" -> k, "value" -> v) }.toSeq))
  }
}
