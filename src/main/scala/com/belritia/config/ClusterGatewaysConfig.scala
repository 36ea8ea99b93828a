package com.belritia.config

import scala.collection.JavaConverters._

import net.ceedubs.ficus.Ficus._
import net.ceedubs.ficus.readers.ValueReader
import com.typesafe.config._
import com.belritia.oanode.common.HostPort
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.oanode.gateway.GatewayCredentials
import com.belritia.config.ClusterGatewaysConfig._

/**
 * Companion object for the ClusterGatewaysConfig class that provides the
 * implementation of an implicit ValueReader to create an instance of
 * GatewayConnectionDetails from config, along with an implicit conversion.
 */
object ClusterGatewaysConfig
{
    /** Create a HostPort object from a Config that contains host and port paths. */
    def toHostPort(conf: Config) =
        // A missing host or port, or a port that is not an integer, makes this throw.
        HostPort(conf.as[String]("host"),
                conf.as[Int]("port"))

    /**
     * Create a GatewayCredentials object from a Config that contains user and
     * password paths and an optional obfuscated_password path.
     */
    def toGatewayCredentials(conf: Config) =
        GatewayCredentials(conf.as[String]("user"),
                conf.as[String]("password"),
                conf.getAs[Boolean]("obfuscated_password").getOrElse(false))

    /**
     * relative passes the reader the sub-config at the requested path, so "host" and "port"
     * resolve inside it.
     */
    implicit val hostPortReader: ValueReader[HostPort] = ValueReader.relative(toHostPort)

    /** Value reader to construct a GatewayConnectionDetails from config. */
    implicit val connAddrConfigReader: ValueReader[GatewayConnectionDetails] = ValueReader.relative { conf =>
        // Without a "primary" block, host and port are read directly under the gateway key.
        val primaryHostPort = if(conf.hasPath("primary"))
            conf.as[HostPort]("primary")
        else
            toHostPort(conf)

        val secondaryHostPort = if(conf.hasPath("secondary"))
            Some(conf.as[HostPort]("secondary"))
        else
            None

        // Credentials are read only when "user" exists. Once they are, "password" is required and
        // its absence makes the read throw.
        val credentials = if(conf.hasPath("user"))
            Some(toGatewayCredentials(conf))
        else
            None

        GatewayConnectionDetails(primaryHostPort, secondaryHostPort, credentials)
    }

    /** Implicitly convert a Config to a ClusterGatewaysConfig. */
    implicit def toClusterGatewaysConfig(config: Config): ClusterGatewaysConfig =
        // This conversion is what lets withGateways chain these builder calls on a plain Config.
        new ClusterGatewaysConfig(config)
}

/**
 * Provides a type safe way to manage an application configuration that contains
 * a list of OpenAccess Gateways that an OANode will connect OA clients to.
 * <p>
 * Each gateway is stored under a config key built from its primary hostname,
 * with dots replaced by underscores, and its primary port. These config keys
 * contain the configuration of the address and credentials for each Gateway
 * an OANode can connect to.
 * A gateway primary or secondary address can be defined via keys "primary" and
 * "secondary" respectively. Each of these keys contain a "host" key and a "port"
 * key.
 * The credentials to use to authenticate to this gateway are in the "user" and
 * "password" keys. Alongside these there may also be an "obfuscated_password" key
 * that specifies whether the password key's value is obfuscated.
 * <p>
 * There is also a "version" key that can be used to version the config.
 * <p>
 * As an example, a configuration for two Gateway HA pairs, with all the details
 * under the key "oa_node_gateways" may look like:
 * <pre>
 * <code>
 * oa_node_gateways {
 *     version = 0.0.1
 *     gateway-primary-1_example_7238 {
 *         primary {
 *             host = gateway-primary-1.example
 *             port = 7238
 *         }
 *         secondary {
 *             host = gateway-secondary-1.example
 *             port = 7238
 *         }
 *         user = sampleuser
 *         password = samplepassword
 *         obfuscated_password = true
 *     }
 *     gateway-primary-2_example_7238 {
 *         primary {
 *             host = gateway-primary-2.example
 *             port = 7238
 *         }
 *         secondary {
 *             host = gateway-secondary-2.example
 *             port = 7238
 *         }
 *         user = sampleuser
 *         password = samplepassword
 *     }
 * }
 * </code>
 * </pre>
 */
class ClusterGatewaysConfig(config: Config)
{
    /**
     * Get the version string of this configuration from the "version" key.
     */
    def version: String = config.as[String]("version")

    /**
     * Create a new configuration with the version key/value added/updated.
     */
    def withVersion(version: String): Config =
        config.withValue("version", ConfigValueFactory.fromAnyRef(version))

    /**
     * Create a new configuration containing only the version of this
     * configuration and the supplied GatewayConnectionDetails.
     */
    def withGateway(connAddr: GatewayConnectionDetails): Config =
        withGateways(List(connAddr))

    /**
     * Create a new configuration containing only the version of this
     * configuration and the supplied GatewayConnectionDetails.
     */
    def withGateways(connAddrs: Iterable[GatewayConnectionDetails]): Config =
    {
        // The fold starts from only the version, so gateways already in this config are dropped,
        // not merged.
        connAddrs.foldLeft(config.withOnlyPath("version")) { (conf, connAddr) =>
            val key = addrToConfKey(connAddr)

            // Each call works on the Config returned by the previous one, through the implicit
            // conversion. A None secondary or None credentials adds nothing.
            conf.withHostPort(s"${key}.primary", Some(connAddr.primary))
                .withHostPort(s"${key}.secondary", connAddr.secondary)
                .withCredentials(s"${key}", connAddr.credentials)
        }
    }

    /**
     * Create a new configuration with the supplied GatewayCredentials added
     * at the specified key.
     */
    def withCredentials(key: String, maybeCredentials: Option[GatewayCredentials]): Config =
    {
        maybeCredentials match {
            case Some(credentials) => {
                // The flag is written only when true, because the reader treats a missing flag as
                // false.
                val configWithObfuscated = if(credentials.obfuscated)
                    config.withValue(s"${key}.obfuscated_password", ConfigValueFactory.fromAnyRef(true))
                else
                    config

                configWithObfuscated.withValue(s"${key}.user", ConfigValueFactory.fromAnyRef(credentials.user))
                .withValue(s"${key}.password", ConfigValueFactory.fromAnyRef(credentials.password))
            }
            case None => config
        }
    }

    /**
     * Create a new configuration with the supplied HostPort added
     * at the specified key.
     */
    def withHostPort(key: String, maybeHostPort: Option[HostPort]): Config =
    {
        maybeHostPort match {
            case Some(hostPort) => {
                config.withValue(s"${key}.host", ConfigValueFactory.fromAnyRef(hostPort.host))
                .withValue(s"${key}.port", ConfigValueFactory.fromAnyRef(hostPort.port))
            }
            case None => config
        }
    }

    /**
     * Return an Iterable of GatewayConnectionDetails from all keys present in this
     * configuration, not including the "version" key.
     */
    def asConnectionAddrList(): Iterable[GatewayConnectionDetails] =
            // Every top-level key except "version" is read as a gateway, so any other top-level
            // entry makes the read fail. The result is built from a key set, so it does not follow
            // file order.
            config.withoutPath("version")
                    .root
                    .keySet
                    .asScala
                    .map { key =>
                        config.as[GatewayConnectionDetails](key)
            }

    /** Return a config key made of the primary host, with dots replaced by underscores, and the primary port. */
    private def addrToConfKey(connAddr: GatewayConnectionDetails): String =
            // HOCON paths split on dots, so dots in the host are replaced to keep the key a single
            // level. For example, host "gateway-primary-1.example" and port 7238 give
            // "gateway-primary-1_example_7238". Two gateways with the same primary host and port
            // share a key, and the later one overwrites the earlier in withGateways.
            s"${connAddr.primary.host.replace('.', '_')}_${connAddr.primary.port}"
}
