/*
 * Turns the aggregated diagnostics held by DataAggregator into rows for display: per-interrogation
 * summaries, estate-wide totals and per-metric statistics, connection lists, per-host counts, and
 * top-N rankings of gateways and data views. Presenter keeps no state of its own and reads the
 * aggregator again on every call. The companion object converts each DataViewStatistics into a
 * DataViewSummary by parsing its id as an xpath, and holds the Joda formatters used for
 * interrogation times. Ranking methods sort in descending order and take the first n. The ByCounts
 * methods keep only the leader of each metric and drop any metric that has no value.
 */
package com.belritia.diagnostics.presenter

import java.util.concurrent.TimeUnit.SECONDS

import com.belritia.diagnostics.aggregate.DataAggregator
import com.belritia.diagnostics.data.{DataViewStatistics, GatewayCounts}
import org.joda.time.Period
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder
import org.joda.time.format.PeriodFormatterBuilder
import org.joda.time.format.PeriodFormatter
import scala.collection.mutable
import com.belritia.openaccess.xpath.XPathParser

class Presenter(aggregator : DataAggregator) {
	
	/**
	 * Builds one summary per aggregated data entry. The duration comes from periodFormatter, so a
	 * run of one and a half hours prints as "1 hour 30 minutes". The three counts are the sizes of
	 * the configured, successful and failed connection collections for that entry.
	 */
	def interrogationSummaries : Seq[InterrogationSummary] = aggregator.dataList.map {
		data =>
			val metaData = data.metaData
			val name = data.metaData.name
			val start = metaData.start.toString(Presenter.dateTimeFormatter)
			val finish = metaData.finish.toString(Presenter.dateTimeFormatter)
			val period = new Period(metaData.start, metaData.finish).toString(Presenter.periodFormatter)
			val configured = aggregator.configConnAddresses(data).size
			val successful = aggregator.successfulConnections(data).size
			val failed = aggregator.failedConnections(data).size	
			
			InterrogationSummary(start, finish, period, name, configured, successful, failed)		
	}

	def estateSummary = EstateSummary(aggregator.gatewayCounts.size, 
																		aggregator.directoryTotals, 
																		aggregator.severityTotals)

	/**
	 * The Gateway row is always present. Any other row is None when no gateway supplies that
	 * count, and flatten drops it.
	 */
	def estateStats : Seq[EstateStatistic] = {
		val stats = Seq(
			Some(EstateStatistic("Gateway", aggregator.gatewayCounts.size)),
			getEstateStats("Probe")(_.directory)(dc => Some(dc.probe)),
			getEstateStats("Entity")(_.directory)(dc => Some(dc.entity)),
			getEstateStats("Sampler")(_.directory)(dc => Some(dc.sampler)),
			getEstateStats("DataView")(_.directory)(dc => Some(dc.dataview)),
			getEstateStats("Cell")(_.directory)(_.cell),
			getEstateStats("Character")(_.directory)(_.character),
			getEstateStats("Critical")(_.severities)(sc => Some(sc.critical)),
			getEstateStats("Warning")(_.severities)(sc => Some(sc.warning)),
			getEstateStats("Ok")(_.severities)(sc => Some(sc.ok))
		)
		stats.flatten
	}

	/**
	 * Folds over every gateway. A gateway whose count group or individual count is None is passed
	 * over and the accumulated stat is kept. The result is None only when no gateway contributes a
	 * value.
	 */
	private def getEstateStats[T](name: String)(getCounts: GatewayCounts => Option[T])(getCount: T => Option[Int]) =
		aggregator.gatewayCounts.foldLeft[Option[EstateStatistic]](None) {
			(maybeStat, gwCounts) =>
				getCounts(gwCounts).flatMap{
					counts => getCount(counts).map(count => add(name, maybeStat, count))
				} orElse maybeStat
		}

	/**
	 * Keeps a running total, high and low. The average divides by all gateways, including those
	 * that contributed nothing. For three gateways with cell counts 10, 20 and missing: the first
	 * add gives count 10 and avg 10/3, the second gives count 30, high 20, low 10 and avg 10.0.
	 */
	private def add(name: String, maybeStat: Option[EstateStatistic], count: Int) = maybeStat match {
		case Some(stat) =>
			stat.copy(count = stat.count + count,
				high = Some(math.max(count, stat.high.getOrElse(count))),
				low = Some(math.min(count, stat.low.getOrElse(count))),
				avg = Some((stat.count + count).toDouble / aggregator.gatewayCounts.size))
		case None => 
			EstateStatistic(name, count, Some(count), Some(count), Some(count.toDouble / aggregator.gatewayCounts.size))
	}
	
	def successfulConnectionsSummary = aggregator.successfulConnections.map(_.primary)
	
	def failedConnectionsSummary = aggregator.failedConnections.map(_.primary)
	
	/**
	 * Each configured address adds one to its primary host, so an address listed twice counts
	 * twice. The order of the result follows the mutable map's iteration order.
	 */
	def connectionByHost : Seq[HostCount] = {
		val hostCountMap = mutable.Map[String, Int]()
		
		aggregator.configConnAddresses.foreach {
			connaddr => {
    		val currCount : Int = hostCountMap.getOrElse(connaddr.primary.host, 0)
    		hostCountMap(connaddr.primary.host) = currCount+1
    	}
		}		
		hostCountMap.map {
			case (host, count) =>
				HostCount(host, count)
		}.toSeq
	}
	
	def successfulDataViews : Seq[DataViewSummary] = Presenter.present(aggregator.successfulDataViews)
	def failedDataViews : Seq[DataViewSummary] = Presenter.present(aggregator.failedDataViews)
	
	/**
	 * Takes the single leader for each of four metrics. A metric row is omitted when there are no
	 * gateways or the leader has no value for that metric.
	 */
	def topGatewayByCounts : Seq[GatewayByCount] = {
		val byProbe	= topGatewaysByProbe(1).headOption
		val byDataView = topGatewaysByDataView(1).headOption
		val byCell = topGatewaysByCell(1).headOption
		val byChar = topGatewaysByCharacter(1).headOption

		def toGatewayByCount(key: String)(gwCounts: Option[GatewayCounts])(getCount: GatewayCounts => Option[Int]) = gwCounts.flatMap {
			gwc => getCount(gwc).map(count => GatewayByCount(key, gwc.name, gwc.hostPort.host, gwc.hostPort.port, count))
		}

		Seq(
			toGatewayByCount("Probe")(byProbe)(_.directory.map(_.probe)),
			toGatewayByCount("DataView")(byDataView)(_.directory.map(_.dataview)),
			toGatewayByCount("Cell")(byCell)(_.directory.flatMap(_.cell)),
			toGatewayByCount("Character")(byChar)(_.directory.flatMap(_.character))
		).flatten
	}	

	/**
	 * A gateway without directory counts sorts as -1, which puts it last. sortWith is stable, so
	 * ties keep the aggregator's order. A top of 0 yields an empty result.
	 */
	def topGatewaysByProbe(top: Int) : Seq[GatewayCounts] = {
		aggregator.gatewayCounts.sortWith {
			(x,y) => x.directory.map(_.probe).getOrElse(-1) > y.directory.map(_.probe).getOrElse(-1)
		}.take(top)	
	}

	def topGatewaysByDataView(top: Int) : Seq[GatewayCounts] = {
		aggregator.gatewayCounts.sortWith {
			(x,y) => x.directory.map(_.dataview).getOrElse(-1) > y.directory.map(_.dataview).getOrElse(-1)
		}.take(top)	
	}
	
	/**
	 * Gateways without a cell count are filtered out first, so, unlike the probe and dataview
	 * rankings, the result can be shorter than top.
	 */
	def topGatewaysByCell(top: Int) : Seq[GatewayCounts] = {
		aggregator.gatewayCounts.filter{
				gwsum => gwsum.directory.isDefined && gwsum.directory.get.cell.isDefined 
			}.sortWith {
				(x,y) => x.directory.map(_.cell.getOrElse(-1)).getOrElse(-1) > y.directory.map(_.cell.getOrElse(-1)).getOrElse(-1)
			}.take(top)		
	}

	def topGatewaysByCharacter(top: Int) : Seq[GatewayCounts] = {
		aggregator.gatewayCounts.filter{
				gwsum => gwsum.directory.isDefined && gwsum.directory.get.character.isDefined 
			}.sortWith {
				(x,y) => x.directory.map(_.character.getOrElse(-1)).getOrElse(-1) > y.directory.map(_.character.getOrElse(-1)).getOrElse(-1)
			}.take(top)		
	}
	
	/**
	 * The leader of each ranking becomes a single row keyed by metric name, and each value is
	 * widened to Double so that all rows share one type.
	 */
	def topDataViewsByCounts : Seq[DataViewByCount] = {
		val topByCell = topDataViewsByCell(1).headOption
		val topByChar = topDataViewsByCharacter(1).headOption
		val topByRate = topDataViewsByUpdateRate(1).headOption
		val topByMaxRate = topDataViewsMaxRate(1).headOption
		val topByCritWarn = topDataViewsByCriticalOrWarning(1).headOption
				
		def toDataViewByCount(key: String)(dvSummary: Option[DataViewSummary])(getCount: DataViewSummary => Option[Double]) = dvSummary.flatMap {
			dvSumm => getCount(dvSumm).map { count => DataViewByCount(key, dvSumm.gateway, dvSumm.entity, dvSumm.dataview, count)}
		}
		
		Seq (
			toDataViewByCount("Cell")(topByCell)(_.cell.map(_.toDouble)),
			toDataViewByCount("Character")(topByChar)(_.char.map(_.toDouble)),
			toDataViewByCount("Rate")(topByRate)(_.rate),
			toDataViewByCount("Max Rate")(topByMaxRate)(_.maxRate),
			toDataViewByCount("Critical and Warning")(topByCritWarn) { dvs => 
				// The value is defined only when both critical and warning are present. For
				// example, 3 critical plus 4 warning gives 7.0.
				dvs.critical.flatMap(crit => dvs.warn.map(warn => (crit+warn).toDouble))
			}
		).flatten
			
	}	

	/**
	 * Ranks the raw statistics by total cell count before presenting them. Because of the filter,
	 * the -1 default never decides the order.
	 */
	def topDataViewsByCell(top: Int) : Seq[DataViewSummary] = {
		Presenter.present(aggregator.successfulDataViews.filter{
				stat => stat.size.isDefined
			}.sortWith {
				(x,y) => x.size.map(_.total).getOrElse(-1) > y.size.map(_.total).getOrElse(-1)
			}.take(top))	
	}
	
	def topDataViewsByCharacter(top: Int) : Seq[DataViewSummary]  = {
		Presenter.present(aggregator.successfulDataViews.filter{
			stat => stat.length.isDefined
		}.sortWith {
			(x,y) => x.length.map(_.total).getOrElse(-1) > y.length.map(_.total).getOrElse(-1)
		}.take(top))	
	}
	
	/**
	 * Sorts on rate() of the raw statistic. The displayed value is produced later by present,
	 * which uses rate(SECONDS) rounded to two places.
	 */
	def topDataViewsByUpdateRate(top: Int) : Seq[DataViewSummary]  = {
		Presenter.present(aggregator.successfulDataViews.filter{
			stat => stat.rate.isDefined
		}.sortWith {
			(x,y) => x.rate.map(_.rate()).getOrElse(-0.1) > y.rate.map(_.rate()).getOrElse(-0.1)
		}.take(top))	
		
	}				
	
	
	def topDataViewsByCriticalOrWarning(top: Int) : Seq[DataViewSummary]  = {
		Presenter.present(aggregator.successfulDataViews.filter{
			stat => stat.severities.isDefined
		}.sortWith {
			(x,y) => x.severities.map(_.criticalAndWarning).getOrElse(-1) > y.severities.map(_.criticalAndWarning).getOrElse(-1)
		}.take(top))	
		
	}				
	
	/**
	 * Unlike the other data view rankings, this one presents first and then ranks on the computed
	 * maxRate, which is defined exactly when the size count exists.
	 */
	def topDataViewsMaxRate(top: Int) : Seq[DataViewSummary]  = {
		Presenter.present(aggregator.successfulDataViews).filter{
			summary => summary.maxRate.isDefined
		}.sortWith {
			(x,y) => x.maxRate.getOrElse(-0.1) > y.maxRate.getOrElse(-0.1)
		}.take(top)	
		
	}				
	
	
}
object Presenter {
	def apply(aggregator : DataAggregator) = new Presenter(aggregator)
	
	/**
	 * Prints the weekday name, then the day of month without padding, the month name, a four-digit
	 * year, a two-digit 24-hour time and the short zone name. The text parts follow the default
	 * locale.
	 */
	val dateTimeFormatter: DateTimeFormatter = new DateTimeFormatterBuilder()
		.appendDayOfWeekText()
		.appendLiteral(", ")
		.appendDayOfMonth(1)
		.appendLiteral(" ")
		.appendMonthOfYearText()
		.appendLiteral(" ")
		.appendYear(4,4)
		.appendLiteral(" ")
		.appendHourOfDay(2)
		.appendLiteral(":")
		.appendMinuteOfHour(2)
		.appendLiteral(":")
		.appendSecondOfMinute(2)
		.appendLiteral(" ")
		.appendTimeZoneShortName()
		.toFormatter()
		
	/**
	 * Prints only hours, minutes and seconds, each with a singular or plural suffix and separated
	 * by spaces.
	 */
	val periodFormatter: PeriodFormatter = new PeriodFormatterBuilder()
		.appendHours().appendSuffix(" hour", " hours").appendSeparator(" ")
		.appendMinutes().appendSuffix(" minute", " minutes").appendSeparator(" ")
		.appendSeconds().appendSuffix(" second", " seconds").appendSeparator(" ")
		.toFormatter()
	
	def present(dvStats : DataViewStatistics) : DataViewSummary = {
		// The gateway, probe, entity, sampler and view names are all read from the id parsed as an
		// xpath. Every count below stays an Option and is None when the statistic lacks it.
		val xpath = XPathParser.parse(dvStats.id)
		val gateway = xpath.gateway.name
		val probe = xpath.probe.name
		val entity = xpath.entity.name
		val sampler = xpath.sampler.name
		val view = xpath.view.name
		val size = dvStats.size.map(_.total)
		val sample = dvStats.sample.map(_.interval)
		val rate = dvStats.rate.map(stat => roundAt(2)(stat.rate(SECONDS)))
		val maxRate = toMaxRate(dvStats)
		val critical = dvStats.severities.map(_.critical)
		val warning = dvStats.severities.map(_.warning)
		val ok = dvStats.severities.map(_.ok)
		// cells without any severity
		val undef = 
			for {
				sevCounts <- dvStats.severities
				dirCounts <- dvStats.size
			} yield {
			  // For example, a total of 50 cells with 45 of them carrying a severity gives 5. The
			  // value is None when either the severities or the size is missing.
			  dirCounts.total - sevCounts.total  
			}		
		val length = dvStats.length.map(_.total)
		DataViewSummary(gateway = gateway, 
										probe = probe, 
										entity = entity, 
										sampler = sampler, 
										dataview = view, 
										cell = size, 
										char = length, 
										sample = sample, 
										rate = rate, 
										maxRate = maxRate,
										critical = critical, 
										warn = warning, 
										ok = ok, 
										undef = undef)
	}	

	def present(dvStats : Seq[DataViewStatistics]) : Seq[DataViewSummary] = dvStats.map { stat => present(stat) }		

	// cells per sample interval, the interval taken as at least 1
	private def toMaxRate(dvStats : DataViewStatistics) : Option[Double] =
		// Size 120 with a sample interval of 30 gives 4.0. An interval of 0 or no sample at all
		// gives 120.0. There is no value without a size.
		for {
			size <- dvStats.size
		} yield {
			val interval = 
			(for {
				samp <- dvStats.sample
			} yield {
				math.max(1, samp.interval)
			}) getOrElse 1				
			
			roundAt(2)(size.total.toDouble / interval.toDouble)
		}

	/**
	 * Scales by 10^p, rounds to the nearest whole number with math.round and scales back. For
	 * example, roundAt(2)(3.14159) becomes 314.159, then 314, then 3.14.
	 */
	private def roundAt(p: Int)(n: Double): Double = { val s = math pow (10, p); (math round n * s) / s }
	
}
