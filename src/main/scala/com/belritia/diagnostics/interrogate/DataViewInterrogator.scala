package com.belritia.diagnostics.interrogate

import com.belritia.diagnostics.data.{SeverityCount, DataViewDimensions, DataViewLengths, DataViewSampleInfo, DataViewUpdateRate, DataViewStatistics}
import com.belritia.openaccess.{ScalaConnection, Connection}
import com.belritia.openaccess.ScalaConnection._
import com.belritia.openaccess.dataset.DataSetItem
import com.belritia.openaccess.xpath.XPathBuilder
import java.util.concurrent.atomic.AtomicInteger
import com.belritia.openaccess.dataview.{DataViewTracker, DataViewQuery, DataViewCell, DataViewChange, DataView}
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}
import com.belritia.logging.Loggable
import scala.concurrent.{ExecutionContext, Promise, Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import java.util.concurrent.Executors
import scala.concurrent.duration._
import java.util.concurrent.ExecutorService
import com.belritia.diagnostics.encode.{TransparentEncoder, Encoder}

trait SampleType
/**
 * Sample for a fixed period of time
 * @param duration The period of time to track for
 */
case class FixedSample(duration: Duration) extends SampleType
/**
 * Sample for a multiple of the dataview's sample interval
 * Experimental
 * @param factor The factor to multiply the dataview's sampleInterval by
 * @param max The maximum time to sample for
 */
case class IntervalFactor(factor: Double, max: Duration = 10.seconds) extends SampleType

object DataViewInterrogator {
    val defaultThreadPoolSize = 100
}

/**
 * @todo This class '''must be tested'''.
 *       [[SampleType]] s other than [[FixedSample]] should be considered experimental until proved otherwise.
 * @param conn an open connection to Geneos
 * @param timeout how long to wait for the list of all dataviews and for each dataview's statistics
 * @param dataviewTimeout how long to wait for a dataview to retrieve the initial snapshot and, if required, a sample
 * @param maybeSampleType specify if you wish to sample data or not
 */
class DataViewInterrogator(conn: Connection, timeout: Duration, dataviewTimeout: Duration, maybeSampleType: Option[SampleType] = None,
                           threadPoolSize: Int = DataViewInterrogator.defaultThreadPoolSize, encoder: Encoder = TransparentEncoder()) extends Loggable {

    /**
     * The pool is created when the instance is built. Only processGateway shuts it down; calling
     * getStats or getStatsForDataViews directly leaves it running.
     */
    val fixedThreadPool: ExecutorService = Executors.newFixedThreadPool(threadPoolSize)
    
    /**
     * Gets all the metadata of all the dataviews on gatewayName, if you close the connection before this is complete this will cause this function to fail.
     * @param gatewayName the gateway to get metadata from
     */
    def processGateway(gatewayName: String): Try[List[DataViewStatistics]] = {
        log.info(s"Getting gateway $gatewayName stats...")
        Try {
            val stats = getStats(gatewayName)
            // Shutdown lets already queued stat tasks finish but rejects new ones, so this
            // instance can process only one gateway. Any later call that submits work to the pool
            // fails.
            fixedThreadPool.shutdown()
            
            stats
        }
    }

    /**
     * Get some statistics about the dataviews of a particular gateway
     * @param gatewayName the name of the gateway
     */
    def getStats(gatewayName: String): List[DataViewStatistics] = {
        val dataViews = getAllDataViews(gatewayName)
        log.info(s"Got ${dataViews.size} dataview(s)")

        getStatsForDataViews(dataViews)
    }

    def getStatsForDataViews(dataViews: List[DataSetItem]): List[DataViewStatistics] = {
        log.info(s"Thread pool size is $threadPoolSize")

        // List.map is strict, so every future is submitted before the first await and up to
        // threadPoolSize dataviews are tracked at once. The awaits then run one after another,
        // each with its own timeout.
        dataViews map getStats flatMap { f =>
            Try(Await.result(f, timeout)) match {
                case Success(stat) => Some(encoder.encode(stat))
                // Dataviews that time out here are dropped, so the result can be shorter than the
                // input. Tracking errors do not land here, because getStats turns them into an
                // id-only result.
                case Failure(_) => None
            }
        }
    }

    /**
     * Finds all dataviews within the gateway gatewayName.
     * @param gatewayName the name of the gateway to get all the dataviews from.
     * @return a list of all the dataviews in gatewayName.
     */
    private def getAllDataViews(gatewayName: String): List[DataSetItem] = {
        val allDataViewsXpath = XPathBuilder.xpath.gateway(gatewayName).view.build().toString

        val dataViewsListFuture = conn.trackDataSetUntilFirstCallback(allDataViewsXpath)

        //this might throw an exception which either means there was a timeout or a problem with the subscription, either way the exception should not be caught but allowed to propagate
        Await.result(dataViewsListFuture, timeout).getItems.asScala.toList
    }

    /**
     * For a given dataviewDataItem, find out various bits of metadata about it.
     * @param dataviewDataItem the dataview who's metadata is required
     * @return a [[DataViewStatistics]] object for dataviewDataItem
     */
    private def getStats(dataviewDataItem: DataSetItem): Future[DataViewStatistics] =  {

        log.trace(s"Getting stats of dataview ${dataviewDataItem.getPath}")
        // Running on the fixed pool, not the global context, bounds how many dataviews block on
        // tracking at once.
        Future[DataViewStatistics] {
            val tryStats = maybeSampleType match {
                case None => conn.trackDataViewAndWaitUntilFirstCallback(dataviewDataItem.getPath, dataviewTimeout).map { dataViews =>
                    DataViewStatistics(id = dataviewDataItem.getPath,
                                       size = Some(dataViewToDimensions(dataViews.head)),
                                       length = Some(dataViewToLengths(dataViews.head)),
                                       sample = getSampleInfo(dataViews.head),
                                       rate = None,
                                       severities = Some(dataViewToSeverities(dataViews.head)))
                }
                case Some(sampleType) => // Try sampling the dataview for a period of time and count updates
                    this.trackCountAndWaitFor(dataviewDataItem.getPath, sampleType).map {case (count, dataview, actualDuration) =>
                        DataViewStatistics(id = dataviewDataItem.getPath,
                                           size = Some(dataViewToDimensions(dataview)),
                                           length = Some(dataViewToLengths(dataview)),
                                           sample = getSampleInfo(dataview),
                                           rate = Some(DataViewUpdateRate(count, actualDuration)),
                                           severities = Some(dataViewToSeverities(dataview)))
                    }
            }

            tryStats match {
                case Success(stats) =>
                    log.trace(s"Successfully got dataview stats for ${dataviewDataItem.getPath}")
                    stats
                case Failure(e) =>
                    log.error(s"Failed to get dataview stats for ${dataviewDataItem.getPath}", e)
                    // Completing with a bare, id-only statistics object keeps the future
                    // successful, so a failed dataview still shows up in the output.
                    DataViewStatistics(dataviewDataItem.getPath)
            }

        }(ExecutionContext.fromExecutor(fixedThreadPool))
    }

    /**
     * Track the number of updates a dataview receives in a given period of time
     * @param dvQuery The query string to specify the dataview
     * @param sampleType The type of sampling to perform
     */
    private def trackCountAndWaitFor(dvQuery: String, sampleType: SampleType)(implicit ec: ExecutionContext): Try[(Int, DataView, Duration)] = {
        val promise = Promise[(Int, DataView, Duration)]()
        val count = new AtomicInteger()

        val tracker = new DataViewTracker

        val query = DataViewQuery.create(dvQuery)

        val execution = conn.executeQuery(query, { data: DataViewChange =>
            // The first change counted is the initial snapshot, so the reported rate includes it.
            // The atomic counter makes sure exactly one callback sees 1 and schedules the sample
            // end.
            val updateNumber = count.incrementAndGet()

            tracker.update(data)
            
            // If it's the first update then schedule a callback
            if (updateNumber == 1) {
                val duration = getSampleDuration(tracker.getDataViews.asScala.head, sampleType)
                
                if (duration >= dataviewTimeout) {
                    log.warn(s"Sampling time of ${duration.toSeconds} second(s) is more than or equal to the timeout (${dataviewTimeout.toSeconds} second(s)), this will likely fail!")
                }
                
                log.info(s"Sampling for ${duration.toSeconds} second(s)")
                ScalaConnection.scheduleFor(duration) { realDuration =>
                    // The guard avoids completing the promise a second time when the error
                    // callback has already failed it.
                    if (!promise.isCompleted) promise.success((count.get(), tracker.getDataViews.asScala.head, realDuration))
                }
            }

        }, { err: Exception =>
            if (!promise.isCompleted) promise.failure(err)
        })
        // When the promise completes, close the execution
        promise.future.onComplete({ _ =>
            execution.close()
        })
        // The timeout starts now, so it covers both the wait for the first update and the whole
        // sample. A sample as long as dataviewTimeout therefore fails. A timed-out wait fails the
        // promise, so the execution is closed then too.
        Try(Await.result(promise.future, dataviewTimeout)).recoverWith { case e =>
            promise.tryFailure(e)
            Failure(e)
        }
    }

    /**
     * From a dataview, find out its dimensions. Most of the work is actually done in [[DataViewDimensions]].
     * @param dataView the dataview in question
     * @return the dimensions of the dataview, see [[DataViewDimensions]] for details.
     */
    private def dataViewToDimensions(dataView: DataView): DataViewDimensions =
        DataViewDimensions(headline = dataView.getHeadlines.size,
                           column = dataView.getColumnHeaders.size,
                           row = dataView.getRows.size)

    /**
     * From a dataview, find out the total size of its headlines and cells.
     * @param dataView the dataview in question.
     * @return the total headlines and cell size of the dataview.
     */
    private def dataViewToLengths(dataView: DataView): DataViewLengths = {
        // These are String lengths (UTF-16 units), not byte sizes.
        val headlinesLen = dataView.getHeadlines.asScala.foldLeft(0)((x, y) =>
            x + y.getValue.length
        )
        val cellsLen = dataView.getRows.asScala.foldLeft(0)((dvTotal, row) =>
            dvTotal +
                row.getCells.asScala.foldLeft(0)((x, y) =>
                    x + y.getValue.length
                )
        )

        DataViewLengths(headlinesLen, cellsLen)
    }

    /**
     * Visits all the cells of a dataview and totals their severities.
     * @param dataView the dataview to visit.
     */
    private def dataViewToSeverities(dataView: DataView): SeverityCount = {
        // The severity totals include headlines as well as table cells.
        allCells(dataView).foldLeft(SeverityCount()) { (x, y) => x + y }
    }

    /**
     * Computes all the cells in the dataview.
     * @param dataView the dataview to visit.
     */
    private def allCells(dataView: DataView): Iterable[DataViewCell] = {
        dataView.getHeadlines.asScala ++ dataView.getRows.asScala.flatMap { _.getCells.asScala }
    }

    /**
     * Scrapes sampling info from the headlines of a dataview as strings, if they exist, and then converts them to the appropriate type.
     * Really this stuff should be included in the API as proper properties.
     * @param dataView the dataview to scrape.
     * @return [[com.belritia.diagnostics.data.DataViewSampleInfo]] if the dataview was being sampled, otherwise None.
     */
    private def getSampleInfo(dataView: DataView): Option[DataViewSampleInfo] = {
        val props = dataView.getProperties.asScala
        for {
            // A missing or non-integer sampleInterval makes the whole result None. A missing
            // samplingStatus only becomes an empty string.
            interval <- props.get("sampleInterval") // Make or break
            sampleInterval <- Try(interval.toInt).toOption // Check it's an int
            status = dataView.getHeadlines.asScala.find(_.getName == "samplingStatus").fold("")(_.getValue) // If no status, use empty string
            info = props.getOrElse("sampleInfo", "")
        } yield(DataViewSampleInfo(sampleInterval, status, info))
    }
    
    /**
     * Get the sample duration appropriate for the sampling type
     * @param dataView The dataview being processed
     * @param sampleType The type of sampling to perform
     */
    private def getSampleDuration(dataView: DataView, sampleType: SampleType): Duration = {
        val sampleDuration = sampleType match {
            // Fixed samples are clamped to dataviewTimeout, so the warning above can fire on
            // equality.
            case FixedSample(duration) => Some(duration.min(dataviewTimeout))
            case IntervalFactor(factor, max) => this.getSampleInfo(dataView).map { sampleInfo =>
                // A zero or negative interval falls back to max instead of giving a zero-length
                // sample.
                if (sampleInfo.interval <= 0) // If the sampleInterval is zero then use the max
                    max
                else {
                    // For example, factor 1.5 with an interval of 20 gives 30 seconds, which the
                    // default max then caps to 10 seconds.
                    val reqDuration = (factor * sampleInfo.interval).seconds
                    if (reqDuration > max) max else reqDuration
                }
            }
            // SampleType is not sealed, so other subclasses reach this branch and get the default.
            case custom => log.warn(s"Unknown SampleType: ${custom.getClass}"); None
        }
        
        // This fallback also applies when IntervalFactor finds no usable sampleInterval property.
        val default = 5.seconds
        sampleDuration.getOrElse { log.warn(s"Could not determine the sample duration, defaulting to $default"); default}
    }
}
