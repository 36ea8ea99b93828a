// Stand-in for the OpenAccess client library: a connection that runs queries against the cluster,
// sending each as a line of JSON and handing the answers for it to its callback.
package com.belritia.openaccess

import java.net.Socket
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
  private val lines = new JsonLines(socket)
  private val ids = new AtomicLong
  private val handlers = new ConcurrentHashMap[Long, JsValue => Unit]

  lines.receive("openaccess-connection") { message =>
    Option(handlers.get((message \ "id").as[Long])).foreach(_(message))
  } {
    val closed = Json.obj("error" -> "Connection closed")
    handlers.values.asScala.foreach(_(closed))
    handlers.clear()
  }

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
    lines.send(Json.obj("id" -> id, "query" -> query.toJson))
    new Closable {
      def close(): Unit = if (handlers.remove(id) != null) lines.send(Json.obj("id" -> id, "close" -> true))
    }
  }

  def close(): Unit = socket.close()
}
