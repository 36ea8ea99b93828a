/*
 * Builds the diagnostics settings by loading the "geneos.diagnostics" section and letting system
 * properties override name, notes, openaccess, gateway files and reporting sources. It then folds
 * gateways read from the listed files into a single "gateways" entry. Each with* step returns a
 * new Config, and the implicit wrapper inside load lets these steps chain. Because load runs
 * inside Try, a missing section or a missing gateway file becomes a Failure.
 */
package com.belritia.diagnostics

import java.io.File

import com.belritia.config.ClusterGatewaysConfig
import com.typesafe.config.{Config, ConfigFactory, ConfigValueFactory}

import scala.collection.JavaConverters._
import scala.util.Try

object DiagnosticsAppConfig {

  import net.ceedubs.ficus.Ficus._

  def load: Try[Config] = Try {
    // lets system properties override the loaded settings
    implicit def toSysPropConfig(config: Config): DiagnosticsAppConfig = new DiagnosticsAppConfig(config)

    // The merge runs last so that files named through the "gws" property are included.
    mergeGatewayConnections(
      ConfigFactory
        .load()
        .as[Config]("geneos.diagnostics")
        .withSysProp("name")
        .withSysProp("notes")
        .withOpenAccess
        .withGwFiles
        .withReportSources)
  }

  def mergeGatewayConnections(settings: Config): Config = {

    val gateways = ClusterGatewaysConfig
      .toClusterGatewaysConfig(settings.as[Config]("gateways"))
      .asConnectionAddrList
      .toSet

    // Gateways from each file are unioned into the set, so an address that appears both inline and
    // in a file ends up as a single entry.
    val allGateways = settings.getAs[List[String]]("gatewaysFiles") match {
      case Some(files) =>
        files.foldLeft(gateways) {
          (set, filePath) =>
            val file = new File(filePath)
            // A missing file aborts the whole merge with an IllegalArgumentException.
            require(file.exists(), s"The gateway file ${file.getCanonicalPath} does not exist")
            set ++ ClusterGatewaysConfig.toClusterGatewaysConfig(ConfigFactory.parseFile(file)).asConnectionAddrList
        }
      case None => gateways
    }

    // "gatewaysFiles" is dropped once it has been merged, and "gateways" is rebuilt from the
    // combined set.
    settings
      .withoutPath("gatewaysFiles")
      .withValue(
        "gateways",
        ClusterGatewaysConfig.toClusterGatewaysConfig(ConfigFactory.empty).withGateways(allGateways).root())
  }

}

private[diagnostics] class DiagnosticsAppConfig(config: Config) {

  /**
   * The system property and the config key share one name, and the default identity conversion
   * keeps the value as a string.
   */
  def withSysProp(sysProp: String)(implicit convert: String => Any = identity): Config =
    withMappedSysProp(sysProp, sysProp)(convert)

  def withMappedSysProp(sysProp: String, configProp: String)(implicit convert: String => Any = identity): Config =
    sys.props
      .get(sysProp)
      .map(value => config.withValue(configProp, ConfigValueFactory.fromAnyRef(convert(value))))
      .getOrElse(config)

  def withOpenAccess(): Config =
    withMappedSysProp("oa", "openaccess")(value => s"geneos.cluster://$value")

  def withGwFiles(): Config =
    // Values are split on commas and trimmed, so "a, b" gives "a" and "b".
    withMappedSysProp("gws", "gatewaysFiles")(_.split(",").map(_.trim).toList.asJava)

  /**
   * Besides storing the comma-split, trimmed list under reporting.sources, this also sets
   * interrogate to false.
   */
  def withReportSources(): Config =
    sys.props
      .get("report")
      .map(
        value =>
          config
            .withValue("interrogate", ConfigValueFactory.fromAnyRef(false))
            .withValue("reporting.sources", ConfigValueFactory.fromAnyRef(value.split(",").map(_.trim).toList.asJava)))
      .getOrElse(config)

}
