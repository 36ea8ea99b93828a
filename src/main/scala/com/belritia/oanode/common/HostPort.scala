/*
 * A host name and port pair, equal when both fields match.
 */
package com.belritia.oanode.common

case class HostPort(host: String, port: Int)
