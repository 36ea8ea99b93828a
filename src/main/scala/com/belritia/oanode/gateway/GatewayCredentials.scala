/*
 * Immutable user name, password and boolean flag that a gateway connection's details may carry.
 */
package com.belritia.oanode.gateway

case class GatewayCredentials(user: String, password: String, obfuscated: Boolean)
