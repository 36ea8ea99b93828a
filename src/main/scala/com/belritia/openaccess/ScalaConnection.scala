package com.belritia.openaccess

import com.belritia.openaccess.dataset.{DataSet, DataSetQuery}
import com.belritia.openaccess.dataview.{DataView, DataViewChange, DataViewQuery, DataViewTracker}

import scala.collection.JavaConverters._
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration._
import scala.util.Try

class ScalaConnection(conn: Connection) {

  /**
   * Starts the query and returns its execution; the query's answers go to onData and its errors to onError until
   * the execution is closed.
   */
  def executeQuery[T](query: Query[T], onData: T => Unit, onError: Exception => Unit): Closable =
    conn.execute(query, new Callback[T] {
      def callback(data: T): Unit = onData(data)
      def error(e: Exception): Unit = onError(e)
    })

  /**
   * The query's first answer, or its error; the execution is closed once either arrives.
   */
  def executeUntilFirstCallback[T](query: Query[T])(implicit execcontext: ExecutionContext): Future[T] = {
    val promise = Promise[T]()
    val execution = executeQuery(query, { data: T => promise.trySuccess(data) }, { e: Exception => promise.tryFailure(e) })
    promise.future.onComplete(_ => execution.close())
    promise.future
  }

  def trackDataSetUntilFirstCallback(xpath: String)(implicit execcontext: ExecutionContext): Future[DataSet] =
    executeUntilFirstCallback(DataSetQuery.create(xpath))

  /**
   * The dataview as first received; Failure after the timeout.
   */
  def trackDataViewAndWaitUntilFirstCallback(path: String, timeout: Duration): Try[Seq[DataView]] = {
    val tracker = new DataViewTracker
    executeUntilAnswer(DataViewQuery.create(path), timeout) { change: DataViewChange =>
      tracker.update(change)
      Some(tracker.getDataViews.asScala.toList)
    }
  }

  /**
   * The first answer that the query's data gives, or the query's error; Failure after the timeout. The execution
   * is closed either way.
   */
  private[openaccess] def executeUntilAnswer[T, A](query: Query[T], timeout: Duration)(answer: T => Option[A]): Try[A] = {
    val promise = Promise[A]()
    val execution = executeQuery(query, { data: T => answer(data).foreach(promise.trySuccess) },
      { e: Exception => promise.tryFailure(e) })
    try Try(Await.result(promise.future, timeout)) finally execution.close()
  }
}

object ScalaConnection {
  implicit def toScalaConnection(conn: Connection): ScalaConnection = new ScalaConnection(conn)

  /**
   * Runs f once, on a daemon thread, after the duration; f gets the time that really passed.
   */
  def scheduleFor(duration: Duration)(f: Duration => Unit): Unit = {
    val start = System.nanoTime
    val thread = new Thread(new Runnable {
      def run(): Unit = {
        Thread.sleep(duration.toMillis)
        f((System.nanoTime - start).nanos)
      }
    }, "scheduleFor")
    thread.setDaemon(true)
    thread.start()
  }
}
