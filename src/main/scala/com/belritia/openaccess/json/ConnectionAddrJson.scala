/*
 * Play JSON converters for GatewayConnectionDetails. Writing emits only the primary address's host
 * and port as a flat object, and reading builds the details from those same two fields.
 */
package com.belritia.openaccess.json

import com.belritia.oanode.gateway.GatewayConnectionDetails
import play.api.libs.json.{JsSuccess, JsValue, Reads, JsObject, Writes, Json}

object ConnectionAddrJson {
  implicit val connAddrWrites = new Writes[GatewayConnectionDetails] {
    def writes(connAddr: GatewayConnectionDetails): JsObject = Json.obj(
      "host" -> connAddr.primary.host,
      "port" -> connAddr.primary.port
    )
  }

  implicit val connAddrReads = new Reads[GatewayConnectionDetails] {
    def reads(json: JsValue) = JsSuccess(GatewayConnectionDetails(
        (json \ "host").as[String],
        (json \ "port").as[Int])
    )
  }
}
