package com.belritia.diagnostics.aggregate

import com.belritia.diagnostics.aggregate.DataAggregator._
import com.belritia.diagnostics.data._
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.typesafe.config.Config
import net.ceedubs.ficus.Ficus._
import com.belritia.config.ClusterGatewaysConfig._

class DataAggregator(val dataList: Seq[InterrogationData]) {

  lazy val configConnAddresses : Seq[GatewayConnectionDetails] = { //This retrieves the configured connection addresses for each of the gateways
      dataList.foldLeft(Nil: List[GatewayConnectionDetails]){ (list, data) =>
        list ++ configConnAddresses(data)
      }
  }

  lazy val failedConnections : Seq[GatewayConnectionDetails] = {
    // Every configured address lands in exactly one of failedConnections or successfulConnections,
    // and duplicates are kept in both.
    configConnAddresses.filter( connAddr => !contains(connAddr) ).toSeq  //list of only those connections that failed (weren't contained in the set of successful connections)
  }

  lazy val successfulConnections : Seq[GatewayConnectionDetails] = {
    configConnAddresses.filter( connAddr => contains(connAddr) ).toSeq
  }

  def configConnAddresses(data :InterrogationData) : Seq[GatewayConnectionDetails] = {
    val optSeqCons = for {//gets list of connections from a config
      config <- data.config
    } yield {
      // Ficus as throws when the config lacks a gateways entry.
      config.as[Config]("gateways").asConnectionAddrList().toSeq
    }
    // Interrogation data without a config contributes no addresses.
    optSeqCons.getOrElse(Nil).toSeq//config option pulled out (could be none)
  }

  def failedConnections(data :InterrogationData) : Seq[GatewayConnectionDetails] = {
    configConnAddresses(data).filter( connAddr => !contains(connAddr) ).toSeq
  }

  def successfulConnections(data :InterrogationData) : Seq[GatewayConnectionDetails] = {
    configConnAddresses(data).filter( connAddr => contains(connAddr) ).toSeq
  }

  lazy val allDataViews : Seq[DataViewStatistics] = {
    dataList.flatMap{_.gateways.flatMap{_.dataview}}.flatten
  }

  lazy val failedDataViews : Seq[DataViewStatistics] = {
    allDataViews.filter{ dvStats =>
      failed(dvStats)
    }
  }

  lazy val successfulDataViews : Seq[DataViewStatistics] = {
    allDataViews.filter{ dvStats =>
      !failed(dvStats)
    }
  }

  /**
   * A configured connection counts as successful when any gateway in any interrogation reports its
   * primary address; only the primary address is compared.
   */
  private def contains (connAddr :GatewayConnectionDetails) : Boolean = { //Helper function that checks if a connection address can be found in the list of successful connections
    dataList.exists{_.gateways.exists( _.address == connAddr.primary )} // ** TEST BACKUP CONNECTION **
  }

  lazy val severityTotals : Option[SeverityCount] = {
    SeverityCount.addAllOpt(
      gatewayCounts.map{_.severities}
    )
  }

  lazy val directoryTotals : Option[DirectoryCounts] = {
    gatewayCounts.foldLeft(None: Option[DirectoryCounts]){ (dirCount, gwSummary) =>
      DirectoryCounts.addOpt(dirCount, gwSummary.directory)
    }
  }

  lazy val gatewayCounts : Seq[GatewayCounts] = {
    dataList.flatMap { data =>
      data.gateways.map { gatewayData =>
        getGatewayCounts(gatewayData)
      }
    }
  }

  private def getGatewayCounts(gatewayData :GatewayData) : GatewayCounts = {
    val counts = for {
      dirdata <- gatewayData.directory
    } yield {
      val dvtotals = getDataViewSizes(gatewayData)
      // The directory summary's cell and character counts are replaced with the dataview totals; a
      // gateway without directory data gets no counts.
      dirdata.summary.copy(cell = dvtotals.size, character = dvtotals.length)
    }
    val severities =  gatewayData.dataview.map { maybeDV =>
      maybeDV.map(_.severities)
    }.flatMap { maybeSeverities =>
      SeverityCount.addAllOpt(maybeSeverities)
    }
    GatewayCounts(gatewayData.address, gatewayData.gateway.getName, counts, severities)
  }
}

object DataAggregator {

  /**
   * A dataview counts as failed only when all five statistics are undefined; any single defined
   * one makes it successful.
   */
  private def failed(dvStats: DataViewStatistics) = //helper function that returns boolean depending on whether datastats not defined
    !dvStats.size.isDefined &&
    !dvStats.rate.isDefined &&
    !dvStats.sample.isDefined &&
    !dvStats.length.isDefined &&
    !dvStats.severities.isDefined

  case class DataViewTotals(
      size: Option[Int] = None,
      length: Option[Int] = None
  )

  /**
   * Sums the size and length totals of the gateway's dataviews, e.g. size totals 4 and 6 give
   * Some(10). Fields stay None only when there is nothing to fold over.
   */
  private def getDataViewSizes (gwData: GatewayData): DataViewTotals = {
    gwData.dataview.foldLeft(DataViewTotals()){ (dvtotals, mdv) =>

      val sizeCounts = mdv.map(_.size.map(_.total)).flatten  //total dimensions of each dataview (that have been defined)

      val newSize = dvtotals.size match { //either add to the existing total or start a new one
        case Some(cnt) if sizeCounts.nonEmpty => Some(cnt + sizeCounts.sum)
        case _ => Some(sizeCounts.sum)
      }

      val lengthCounts = mdv.map(_.length.map(_.total)).flatten

      val newLength = dvtotals.length match {
        case Some(cnt) if lengthCounts.nonEmpty => Some(cnt + lengthCounts.sum)
        case _ => Some(lengthCounts.sum)
      }

      DataViewTotals(newSize, newLength)
    }
  }

}
