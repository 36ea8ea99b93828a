// Stand-in for the OpenAccess client library: reads and writes of a cluster config section.
package com.belritia.openaccess.config

import com.belritia.openaccess.Query
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import play.api.libs.json.{JsValue, Json}

class ConfigQuery private (section: String, config: Option[Config]) extends Query[OAConfig] {
  private[openaccess] def toJson =
    Json.obj("type" -> "config", "section" -> section) ++
      config.fold(Json.obj())(c => Json.obj("config" -> Json.parse(c.root.render(ConfigRenderOptions.concise))))

  private[openaccess] def read(data: JsValue) = new OAConfig(ConfigFactory.parseString(Json.stringify(data)))
}

object ConfigQuery {
  /** Reads the section. */
  def create(section: String): ConfigQuery = new ConfigQuery(section, None)

  /** Writes the section; the cluster refuses it unless it carries the stored version. */
  def create(section: String, config: Config): ConfigQuery = new ConfigQuery(section, Some(config))
}

class OAConfig(config: Config) {
  def getConfig(): Config = config
}
