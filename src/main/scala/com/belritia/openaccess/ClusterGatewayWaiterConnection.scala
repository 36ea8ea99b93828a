package com.belritia.openaccess

import com.belritia.oanode.common.HostPort
import com.belritia.openaccess.ScalaConnection._
import com.belritia.openaccess.dataset.{DataSet, DataSetItem, DataSetQuery}
import com.belritia.openaccess.xpath.XPathBuilder

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import scala.util.Try

class ClusterGatewayWaiterConnection(conn: Connection) {

  /**
   * Tracks the cluster's data set of gateways until the gateway at the address is connected, and answers its item;
   * Failure after the timeout.
   */
  def waitForGateway(address: HostPort, timeout: Duration): Try[DataSetItem] =
    conn.executeUntilAnswer(DataSetQuery.create(XPathBuilder.xpath().gateway.build().toString), timeout) { gateways: DataSet =>
      gateways.getItems.asScala.find { item =>
        item.getProperties.get("hostName") == address.host && item.getProperties.get("port") == address.port.toString
      }
    }
}

object ClusterGatewayWaiterConnection {
  /**
   * Importing this lets waitForGateway be called directly on a Connection.
   */
  implicit def toClusterGatewayWaiterConnection(connection: Connection): ClusterGatewayWaiterConnection =
    new ClusterGatewayWaiterConnection(connection)
}
