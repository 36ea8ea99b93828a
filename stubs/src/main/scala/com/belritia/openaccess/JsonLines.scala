// Stand-in for the OpenAccess client library: the framing that it and the stand-in cluster share,
// one JSON message a line over a socket.
package com.belritia.openaccess

import java.io.{BufferedReader, IOException, InputStreamReader, OutputStreamWriter, PrintWriter}
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8

import play.api.libs.json.{JsObject, JsValue, Json}

private[openaccess] class JsonLines(val socket: Socket) {
  private val out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream, UTF_8), true)

  def send(message: JsObject): Unit = out.synchronized {
    out.println(Json.stringify(message))
  }

  /** Hands each message received to handle, on a daemon thread, until the socket closes; then runs closed. */
  def receive(name: String)(handle: JsValue => Unit)(closed: => Unit): Unit = JsonLines.daemon(name) {
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, UTF_8))
    try Iterator.continually(in.readLine()).takeWhile(_ != null).foreach(line => handle(Json.parse(line)))
    catch { case _: IOException => } // closed
    closed
  }
}

private[openaccess] object JsonLines {
  def daemon(name: String)(body: => Unit): Thread = {
    val thread = new Thread(new Runnable { def run(): Unit = body }, name)
    thread.setDaemon(true)
    thread.start()
    thread
  }
}
