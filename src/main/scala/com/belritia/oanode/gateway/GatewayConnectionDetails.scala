package com.belritia.oanode.gateway

import com.belritia.oanode.common.HostPort

case class GatewayConnectionDetails(primary: HostPort, secondary: Option[HostPort], credentials: Option[GatewayCredentials])

object GatewayConnectionDetails {
  /** Details of a gateway known only by its primary address. */
  def apply(host: String, port: Int): GatewayConnectionDetails = GatewayConnectionDetails(HostPort(host, port), None, None)
}
