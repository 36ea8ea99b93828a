/*
 * Holds the results of interrogating gateways. An InterrogationData run wraps its metadata, an
 * optional Config and one GatewayData per gateway, which carries directory datasets and
 * per-dataview statistics. DirectoryCounts and SeverityCount combine through + and through
 * Option-aware addOpt helpers, so totals from many gateways or cells can be folded together. In
 * those helpers None means no data, not zero.
 */
package com.belritia.diagnostics.data

import com.typesafe.config.Config
import com.belritia.oanode.common.HostPort
import com.belritia.openaccess.dataset.{DataSet, DataSetItem}
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.Duration
import com.belritia.openaccess.common.Severity
import com.belritia.openaccess.dataview.DataViewCell

object DataFormat {
  val version: Double = 0.3 
}

case class InterrogationData(
  metaData: InterrogationMetaData,
  config: Option[Config],
  gateways: Seq[GatewayData]
)

case class InterrogationMetaData(
  version: Double,
  name: String,
  start: DateTime,
  finish: DateTime,
  notes: Option[String]
)

case class GatewayInterrogationMetaData(
  start: DateTime,
  connect: DateTime,
  interrogate: DateTime
)

/** All the interrogated data for a gateway */
case class GatewayData(
  version: Double,
  metadata: GatewayInterrogationMetaData,
  address: HostPort,
  gateway: DataSetItem,
  directory: Option[DirectoryData],
  dataview: Option[List[DataViewStatistics]]
)

case class GatewayCounts(
  hostPort: HostPort,
  name: String,
  directory: Option[DirectoryCounts] = None,
  severities: Option[SeverityCount] = None
)

/** All the interrogated directory data for a gateway */
case class DirectoryData(
  summary: DirectoryCounts = DirectoryCounts(),
  probe: Option[DataSet] = None,
  entity: Option[DataSet] = None,
  sampler: Option[DataSet] = None,
  dataview: Option[DataSet] = None
)

/** The calculated counts of each type */
case class DirectoryCounts(
  probe: Int = 0,
  entity: Int = 0,
  sampler: Int = 0,
  dataview: Int = 0,
  cell: Option[Int] = None,
  character: Option[Int] = None
) {
  import DirectoryCounts._
  def +(other: DirectoryCounts): DirectoryCounts = {
    // Every field is overwritten, so the result is the same whichever side is copied.
    other.copy(
      probe = this.probe + other.probe,
      entity = this.entity + other.entity,
      sampler = this.sampler + other.sampler,
      dataview = this.dataview + other.dataview,
      cell = addOptInt(this.cell, other.cell),
      character = addOptInt(this.character, other.character)
    )
  }
}
object DirectoryCounts {
  /** Helper function to handle optional Int additions */
  def addOptInt(a: Option[Int], b: Option[Int]): Option[Int] = {
    (a,b) match {
      case (None, None) => None
      case (Some(a), None) => Some(a)
      case (None, Some(b)) => Some(b)
      case (Some(a), Some(b)) => Some(a+b)
    }
  }
  /**
   * Applies the same rule to whole counts, so a gateway with no directory counts leaves the other
   * total unchanged.
   */
  def addOpt(count1: Option[DirectoryCounts], count2: Option[DirectoryCounts]): Option[DirectoryCounts] = {
    (count1, count2) match {
      case (None, None) => None
      case (Some(a), None) => Some(a)
      case (None, Some(b)) => Some(b)
      case (Some(a), Some(b)) => Some(a+b)
    }
  }
}

case class DataViewDimensions(headline: Int, column: Int, row: Int) {
  /**
   * Adds the headline count to the size of the grid. For example, 2 headlines and 3 columns by 4
   * rows give 2 + 12 = 14.
   */
  def total = headline + (column * row)
}
case class DataViewSampleInfo(interval: Int, status: String, info: String)
case class DataViewUpdateRate(count: Int, duration: Duration) {
  def rate(timeUnit: TimeUnit = TimeUnit.NANOSECONDS): Double =
    // Divides the count by the duration expressed in timeUnit, which defaults to nanoseconds. For
    // example, 120 updates over 60 seconds with SECONDS give 2.0. A zero duration makes this a
    // floating-point division by zero.
    count.toDouble / duration.toUnit(timeUnit)
}
case class DataViewLengths(headline: Int, cell: Int) {
  def total = headline + cell  
}
case class SeverityCount(
  critical: Int = 0, warning: Int = 0, ok: Int = 0
) {
  def +(cell: DataViewCell): SeverityCount =
    // UNDEFINED cells return this unchanged, so they never reach any counter or total.
    cell.getSeverity() match {
      case Severity.OK =>       this.copy(ok = ok+1)
      case Severity.WARNING =>  this.copy(warning = warning+1)
      case Severity.CRITICAL => this.copy(critical = critical+1)
      case Severity.UNDEFINED => this
    }
  /**
   * Adds field by field, so folding per-cell counts and then adding them gives the same result as
   * counting all cells directly.
   */
  def +(other: SeverityCount): SeverityCount = {
    this.copy(
      critical = this.critical + other.critical,
      warning = this.warning + other.warning,
      ok = this.ok + other.ok
    )
  }
  def total = critical + warning + ok
  /**
   * Counts cells that are not OK, leaving out ok and any undefined cells.
   */
  def criticalAndWarning = critical + warning
}
object SeverityCount {
  def addOpt(count1: Option[SeverityCount], count2: Option[SeverityCount]): Option[SeverityCount] = {
    (count1, count2) match {
      case (None, None) => None
      case (Some(a), None) => Some(a)
      case (None, Some(b)) => Some(b)
      case (Some(a), Some(b)) => Some(a+b)
    }
  }
  def addAllOpt(maybeSeverities: Iterable[Option[SeverityCount]]): Option[SeverityCount] =
    // The fold starts from None, so an empty input or all-None input gives None. For example,
    // Some(critical 1) with None and Some(warning 2) gives Some(critical 1, warning 2, ok 0).
    maybeSeverities.foldLeft[Option[SeverityCount]](None) {
      (count1: Option[SeverityCount], count2: Option[SeverityCount])  => {
        SeverityCount.addOpt(count1, count2)
      }
    }
}
case class DataViewStatistics(
  id: String,
  size: Option[DataViewDimensions] = None,
  length: Option[DataViewLengths] = None,
  sample: Option[DataViewSampleInfo] = None,
  rate: Option[DataViewUpdateRate] = None,
  severities: Option[SeverityCount] = None
)
