// Stand-in for the OpenAccess client library: a connection that runs queries against the cluster,
// sending each as a line of JSON and handing the answers for it to its callback.
package com.belritia.openaccess

import java.io.{BufferedReader, InputStreamReader, OutputStreamWriter, PrintWriter}
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import play.api.libs.json.{JsObject, JsValue, Json}

import scala.collection.JavaConverters._

/** A query whose answers are of type T. */
trait Query[T] {
  private[openaccess] def toJson: JsObject
  private[openaccess] def read(data: JsValue): T
}

trait Callback[T] {
  def callback(data: T): Unit
  def error(e: Exception): Unit
}

/** A running query; closing it stops its answers. */
trait Closable {
  def close(): Unit
}

class Connection private[openaccess] (socket: Socket) {
  private val out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream, UTF_8), true)
  private val ids = new AtomicLong
  private val handlers = new ConcurrentHashMap[Long, JsValue => Unit]

  private val reader = new Thread(new Runnable {
    def run(): Unit = {
      val in = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))
      try {
        Iterator.continually(in.readLine()).takeWhile(_ != null).foreach { line =>
          val message = Json.parse(line)
          Option(handlers.get((message \ "id").as[Long])).foreach(_(message))
        }
      } catch {
        case _: java.io.IOException => // closed
      }
      val closed = Json.obj("error" -> "Connection closed")
      handlers.values.asScala.foreach(_(closed))
      handlers.clear()
    }
  }, "openaccess-connection")
  reader.setDaemon(true)
  reader.start()

  /** Starts the query; its answers go to the callback until the returned execution is closed. */
  def execute[T](query: Query[T], callback: Callback[T]): Closable = {
    val id = ids.incrementAndGet()
    handlers.put(id, { message =>
      (message \ "error").asOpt[String] match {
        case Some(error) => callback.error(new RuntimeException(error))
        case None =>
          val data = try Right(query.read(message \ "data")) catch { case e: Exception => Left(e) }
          data.fold(callback.error, callback.callback)
      }
    })
    send(Json.obj("id" -> id, "query" -> query.toJson))
    new Closable {
      def close(): Unit = if (handlers.remove(id) != null) send(Json.obj("id" -> id, "close" -> true))
    }
  }

  def close(): Unit = socket.close()

  private def send(message: JsObject): Unit = out.synchronized {
    out.println(Json.stringify(message))
  }
}
