// Stand-in for the OpenAccess cluster and the gateways it connects to, servers that are not rebuilt here.
// It keeps the cluster's "gateways" config section, "connects" to the simulated gateways of an estate file
// that the section lists, and answers the client of stubs/ with their directories and dataviews.
// Run: java -cp target/diagnostics.jar com.belritia.openaccess.standin.ClusterStandIn ESTATE_FILE PORT
package com.belritia.openaccess.standin

import java.io.{Closeable, File}
import java.net.{InetAddress, ServerSocket, Socket}
import java.util.concurrent.{ConcurrentHashMap, Executors, Future, ThreadFactory, TimeUnit}

import com.belritia.openaccess.JsonLines
import com.belritia.openaccess.xpath.{XPath, XPathBuilder, XPathParser}
import com.typesafe.config.{Config, ConfigFactory, ConfigObject, ConfigRenderOptions, ConfigValueFactory}
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.collection.JavaConverters._

object ClusterStandIn {
  def main(args: Array[String]): Unit = {
    require(args.length == 2, "Usage: ClusterStandIn ESTATE_FILE PORT")
    val standIn = new ClusterStandIn(ConfigFactory.parseFile(new File(args(0))).resolve(), args(1).toInt)
    println(s"OpenAccess stand-in cluster listening on localhost:${standIn.port}")
    standIn.awaitClose()
  }
}

/** An item of a connected gateway's directory; dataviews carry their estate entry and sample interval. */
private case class Item(path: XPath, properties: Map[String, String], dataview: Option[Config] = None, interval: Int = 0)

class ClusterStandIn(estate: Config, requestedPort: Int) extends Closeable {
  import JsonLines.daemon

  private val server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress)
  val port: Int = server.getLocalPort

  private val gateways = estate.getConfigList("gateways").asScala
  @volatile private var section: Config =
    (if (estate.hasPath("cluster")) estate.getConfig("cluster") else ConfigFactory.empty)
      .withValue("version", ConfigValueFactory.fromAnyRef("1"))
  @volatile private var connected = connectedGateways
  private val clients = ConcurrentHashMap.newKeySet[Client]()
  private val updates = Executors.newScheduledThreadPool(4, new ThreadFactory {
    def newThread(r: Runnable): Thread = { val t = new Thread(r, "stand-in-updates"); t.setDaemon(true); t }
  })

  private val acceptor = daemon("stand-in-acceptor") {
    try while (true) clients.add(new Client(server.accept()))
    catch { case _: java.io.IOException => } // closed
  }

  def awaitClose(): Unit = acceptor.join()

  def close(): Unit = {
    server.close()
    clients.asScala.foreach(_.socket.close())
    updates.shutdownNow()
  }

  /** The estate's gateways whose primary host and port the section lists. */
  private def connectedGateways: Seq[Config] = {
    val listed = section.root.asScala.collect { case (key, value: ConfigObject) if key != "version" =>
      val gateway = value.toConfig
      val address = if (gateway.hasPath("primary")) gateway.getConfig("primary") else gateway
      (address.getString("host"), address.getInt("port"))
    }.toSet
    gateways.filter(g => listed((g.getString("host"), g.getInt("port"))))
  }

  private def items: Seq[Item] = connected.flatMap { gateway =>
    val name = gateway.getString("name")
    def path = XPathBuilder.xpath().gateway(name)
    Item(path.build(), Map("name" -> name, "hostName" -> gateway.getString("host"), "port" -> gateway.getString("port"))) +:
      gateway.getConfigList("probes").asScala.flatMap { probe =>
        val p = probe.getString("name")
        Item(path.probe(p).build(), Map("name" -> p, "hostName" -> probe.getString("hostName"))) +:
          probe.getConfigList("entities").asScala.flatMap { entity =>
            val e = entity.getString("name")
            Item(path.probe(p).entity(e).build(), Map("name" -> e)) +:
              entity.getConfigList("samplers").asScala.flatMap { sampler =>
                val (s, t) = (sampler.getString("name"), sampler.getString("type"))
                Item(path.probe(p).entity(e).sampler(s, t).build(), Map("name" -> s)) +:
                  sampler.getConfigList("dataviews").asScala.map { view =>
                    Item(path.probe(p).entity(e).sampler(s, t).view(view.getString("name")).build(),
                      Map("name" -> view.getString("name")), Some(view), sampler.getInt("interval"))
                  }
              }
          }
      }
  }

  /** The items at the xpath's deepest level whose names (and types) match those that it gives. */
  private def matching(xpath: String): Seq[Item] = {
    val query = XPathParser.parse(xpath)
    val depth = XPath.levels.lastIndexWhere(query.step(_) != null)
    items.filter { item =>
      XPath.levels.lastIndexWhere(item.path.step(_) != null) == depth && XPath.levels.take(depth + 1).forall { level =>
        val (wanted, actual) = (query.step(level), item.path.step(level))
        (wanted.name == null || wanted.name == actual.name) && (wanted.`type` == null || wanted.`type` == actual.`type`)
      }
    }
  }

  private def itemsJson(xpath: String): JsValue = Json.toJson(matching(xpath).map { item =>
    Json.obj("path" -> item.path.toString, "properties" -> item.properties)
  })

  private def sectionJson = Json.parse(section.root.render(ConfigRenderOptions.concise))

  /** A write must carry the stored version; it is stored with the version increased. */
  private def write(written: Config): Unit = synchronized {
    val stored = section.getString("version")
    require(written.hasPath("version") && written.getString("version") == stored,
      s"Config version mismatch: the stored version is $stored")
    section = written.withValue("version", ConfigValueFactory.fromAnyRef((stored.toInt + 1).toString))
    println(s"gateways section is now ${section.root.render(ConfigRenderOptions.concise)}")
    val before = connected
    connected = connectedGateways
    if (connected != before) clients.asScala.foreach(_.resendDataSets())
  }

  private class Client(socket: Socket) extends JsonLines(socket) {
    private val dataSets = new ConcurrentHashMap[Long, String]
    private val running = new ConcurrentHashMap[Long, Future[_]]

    receive("stand-in-client")(handle) {
      running.values.asScala.foreach(_.cancel(false))
      clients.remove(this)
    }

    def send(id: Long, message: JsObject): Unit = send(Json.obj("id" -> id) ++ message)

    def resendDataSets(): Unit = dataSets.asScala.foreach { case (id, xpath) => send(id, Json.obj("data" -> itemsJson(xpath))) }

    private def handle(message: JsValue): Unit = {
      val id = (message \ "id").as[Long]
      if ((message \ "close").asOpt[Boolean].getOrElse(false)) {
        dataSets.remove(id)
        Option(running.remove(id)).foreach(_.cancel(false))
      } else try {
        val query = message \ "query"
        val xpath = (query \ "xpath").asOpt[String].orNull
        (query \ "type").as[String] match {
          case "config" =>
            require((query \ "section").as[String] == "gateways", "Only the gateways section is held")
            (query \ "config").asOpt[JsValue].foreach(c => write(ConfigFactory.parseString(Json.stringify(c))))
            send(id, Json.obj("data" -> sectionJson))
          case "dataset" =>
            dataSets.put(id, xpath)
            send(id, Json.obj("data" -> itemsJson(xpath)))
          case "dataview" =>
            val item = matching(xpath).find(_.dataview.isDefined)
              .getOrElse(throw new IllegalArgumentException(s"No dataview at $xpath"))
            track(id, item.path.toString, item.dataview.get, item.interval)
        }
      } catch {
        case e: Exception => send(id, Json.obj("error" -> e.getMessage))
      }
    }

    /** Sends the dataview as it stands, then one change per update, each altering a cell, at the dataview's rate. */
    private def track(id: Long, path: String, view: Config, interval: Int): Unit = {
      val json = Json.parse(view.root.render(ConfigRenderOptions.concise))
      send(id, Json.obj("data" -> (Json.obj("path" -> path, "properties" -> Map("sampleInterval" -> interval.toString),
        "headlines" -> (json \ "headlines"), "columns" -> (json \ "columns"), "rows" -> (json \ "rows")))))
      val values = (json \ "headlines").as[Seq[Seq[String]]].map(_(1)) ++
        (json \ "rows").as[Seq[Seq[Seq[String]]]].flatMap(_.map(_.head))
      val rate = view.getDouble("updatesPerSecond")
      if (rate > 0 && values.nonEmpty) {
        var update = 0
        running.put(id, updates.scheduleAtFixedRate(new Runnable {
          def run(): Unit = {
            val cell = update % values.size
            update += 1
            // rotating the value alters the cell and keeps its length
            val value = values(cell)
            val shift = if (value.isEmpty) 0 else ((update - 1) / values.size + 1) % value.length
            send(id, Json.obj("data" -> Json.obj("path" -> path, "cell" -> cell, "value" -> (value.drop(shift) + value.take(shift)))))
          }
        }, (1e9 / rate).toLong, (1e9 / rate).toLong, TimeUnit.NANOSECONDS))
      }
    }
  }
}
