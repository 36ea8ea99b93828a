/*
 * Immutable case classes with no behaviour, carrying summary counts and statistics for
 * presentation; most Option fields default to None, so callers pass only the values they have.
 */
package com.belritia.diagnostics
package presenter

import data._

//TODO Replace Option[Int] with Int wherever possible

case class InterrogationSummary(
        startTime: String,
        finishTime: String,
        duration: String,
        name: String,
        configuredConnections: Int,
        successfulConnections: Int,
        failedConnections: Int)

/**
 * directory has no default and must always be given, even as None; severities may be left out.
 */
case class EstateSummary(
      gateway: Int,
      directory: Option[DirectoryCounts],
      severities: Option[SeverityCount] = None)

/**
 * For example, EstateStatistic("x", 5) leaves high, low and avg as None.
 */
case class EstateStatistic(
      name: String,
      count: Int,
      high: Option[Int] = None,
      low: Option[Int] = None,
      avg: Option[Double] = None)

/**
 * Only the five String fields are required; every numeric field defaults to None.
 */
case class DataViewSummary (
      gateway: String,
      probe: String,
      entity: String,
      sampler: String,
      dataview: String,
      cell: Option[Int] = None,
      char: Option[Int] = None,
      sample: Option[Int] = None,
      rate: Option[Double] = None,
      maxRate: Option[Double] = None,
      critical: Option[Int] = None,
      warn: Option[Int] = None,
      ok: Option[Int] = None,
      undef: Option[Int] = None)

case class GatewayByCount (
      key: String,
      name: String,
      host: String,
      port: Int,
      count: Int)

/**
 * count is a Double here, unlike the Int count in GatewayByCount and HostCount.
 */
case class DataViewByCount (
      key: String,
      gateway: String,
      entity: String,
      dataview: String,
      count: Double)

case class HostCount(host: String, count: Int)
