/*
 * Gathers a gateway's directory contents over an open-access connection, one data set per
 * requested item type, and condenses them into a DirectoryData value. processGateway creates a
 * DirectoryInterrogatorFutures helper, which turns each type into a gateway xpath, tracks that
 * data set until its first callback and wraps each outcome in a Try. The caller blocks on the
 * combined future for at most the timeout, then folds the results in the order of types. A failed
 * lookup for one type is logged and skipped, while a timeout or an unknown type makes the whole
 * call return Failure.
 */
package com.belritia.diagnostics.interrogate

import com.belritia.openaccess.Connection
import com.belritia.openaccess.ScalaConnection.toScalaConnection
import com.belritia.openaccess.xpath.XPathBuilder
import com.belritia.openaccess.dataset.{DataSet, DataSetItem}
import com.belritia.openaccess.dataset.DataSetItem.Type
import com.belritia.openaccess.dataset.DataSetItem.Type._
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.util.Try
import scala.util.Success
import scala.util.Failure
import com.belritia.diagnostics.data.DirectoryData
import scala.concurrent.Await
import com.belritia.diagnostics.encode.Encoder
import com.belritia.diagnostics.encode.TransparentEncoder
import com.belritia.logging.Loggable

/**
 * With recordItems false only the item counts are kept; encoder converts each kept data set into
 * its stored form.
 */
class DirectoryInterrogator(conn:Connection, timeout:Duration, types:Seq[Type], recordItems:Boolean = true, encoder:Encoder = TransparentEncoder()) extends Loggable {
    def processGateway(gatewayName:String)( implicit execcontext:ExecutionContext):Try[DirectoryData] = {
      log.info(s"Getting gateway ${gatewayName} directory information...")
      // The await sits inside the Try, so a TimeoutException, or an exception thrown while
      // building the futures, becomes a Failure instead of escaping.
      Try {
        val diFutures = new DirectoryInterrogatorFutures(conn, types)
        val data:Seq[Try[(Type, DataSet)]] = Await.result(diFutures.getTypesToDataSet(gatewayName), timeout)
        getDirectoryData(data)
      } 
    }
    
    private def getDirectoryData(dataSetByTypeSeq:Seq[Try[(Type, DataSet)]]):DirectoryData = {
      // Starts from an empty DirectoryData, and each successful type replaces its own count and
      // encoded field, so a type listed twice keeps the later result. Example: PROBE with 3 items
      // and SAMPLER failing gives a probe count of 3, with sampler left at its default.
      dataSetByTypeSeq.foldLeft(DirectoryData()) { (dirData, tryDataSet) => {
          
        tryDataSet match {
          case Success((dataSetType, dataSet)) => {
              dataSetType match {
                
                case PROBE => {
                  dirData.copy(summary = dirData.summary.copy(probe = dataSet.getItems.size()),
                                probe = if(recordItems) Some(encoder.encode(dataSet)) else None)
                }
  
                case ENTITY => {
                  dirData.copy(summary = dirData.summary.copy(entity = dataSet.getItems.size()),
                                entity = if(recordItems) Some(encoder.encode(dataSet)) else None)
                }
  
                case SAMPLER => {
                  dirData.copy(summary = dirData.summary.copy(sampler = dataSet.getItems.size()),
                                sampler = if(recordItems)  Some(encoder.encode(dataSet)) else None)
                }
  
                case DATAVIEW ⇒ {
                  dirData.copy(summary = dirData.summary.copy(dataview = dataSet.getItems.size()),
                                dataview =  if(recordItems)  Some(encoder.encode(dataSet)) else None)
                }

                // Types other than the four handled ones leave the data unchanged.
                case _ => dirData
              }
            }
  
          // failed lookups leave the accumulated data unchanged
          case Failure(x) => {
            log.error("Failed to get directory data", x)
            dirData
          }
        }
        
      }
      }
    }

  }
  
  private class DirectoryInterrogatorFutures(conn:Connection, types:Seq[Type])(implicit execcontext:ExecutionContext) {
    
    def getTypesToDataSet(gatewayName:String):Future[Seq[Try[(Type, DataSet)]]] = {
      // dataSetFutureTry runs synchronously while mapping, so an unknown type throws here before
      // any future exists.
      val futureTypeToDataSet:Seq[Future[Try[(Type, DataSet)]]] = types map  { dataSetType => 
        dataSetFutureTry(gatewayName, dataSetType) map { tryDataSet =>
          tryDataSet map { dataSet =>
            (dataSetType, dataSet)
          }
        }
      }
      
      // Every inner future already holds a Try, so the sequence completes once all types have
      // answered, and one failed lookup does not fail the others.
      Future.sequence(futureTypeToDataSet)
    }
    
    
    private def dataSetFutureTry(gatewayName:String, dataItemType:DataSetItem.Type):Future[Try[DataSet]] = {
        val scalaConnection = toScalaConnection(conn)
        futureToFutureTry(scalaConnection.trackDataSetUntilFirstCallback(toGatewayXpath(gatewayName, dataItemType)))
    }
  
    /**
     * A failed future becomes a successful one holding Failure, which keeps Future.sequence from
     * failing as a whole.
     */
    private def futureToFutureTry[T](f:Future[T]):Future[Try[T]] = {
      f map {
        Success(_)
      } recover { case x => Failure(x) } 
    }
    
    
    private def toGatewayXpath(gatewayName:String, dataItemType:DataSetItem.Type):String = {
      val xpathBuilder = XPathBuilder.xpath().gateway(gatewayName)
      
      (dataItemType match {
        case PROBE    => xpathBuilder.probe
        case ENTITY   => xpathBuilder.entity
        case SAMPLER  => xpathBuilder.sampler
        case DATAVIEW => xpathBuilder.view
        // This exception reaches the Try in processGateway and fails the whole gateway.
        case unknownType => throw new IllegalArgumentException(s"Could not create xpath for unknown type $unknownType")
      }).build().toString()
    }
    
  }
