// Stand-in for the OpenAccess client library, which no registry serves: opens a connection to a cluster.
package com.belritia.openaccess

import java.net.Socket

object OpenAccess {
  private val scheme = "geneos.cluster://"

  /** Connects to the cluster at geneos.cluster://host:port; throws when nothing answers there. */
  def connect(url: String): Connection = {
    require(url.startsWith(scheme), s"Not an OpenAccess cluster URL: $url")
    val address = url.stripPrefix(scheme)
    val colon = address.lastIndexOf(':')
    new Connection(new Socket(address.substring(0, colon), address.substring(colon + 1).toInt))
  }
}
