package com.belritia.terminal

import com.belritia.diagnostics.presenter.Presenter
import com.belritia.logging.Loggable
import org.joda.time.{DateTime, Period}

/**
 * Console messages for the user. Each message also goes to the log; stack traces go to the log only.
 */
trait Terminal extends Loggable {

  def title(text: String): Unit = {
    println(s"\n== $text ==")
    log.info(s"== $text ==")
  }

  def info(message: String): Unit = {
    println(message)
    log.info(message)
  }

  def warn(message: String): Unit = {
    println(s"WARNING: $message")
    log.warn(message)
  }

  def error(message: String, e: Throwable): Unit = {
    println(s"ERROR: $message")
    log.error(message, e)
  }

  def error(e: Throwable): Unit = error(e.getMessage, e)

  /** Rewrites the current console line with the fraction shown as a percentage. */
  def progress(fraction: Float, message: String): Unit =
    print(f"\r${fraction * 100}%5.1f%% $message%-70s")

  /** Ends the line that progress rewrites. */
  def endProgress: Unit = println()

  def time(prefix: String, start: DateTime, end: DateTime): Unit =
    info(prefix + new Period(start, end).withMillis(0).toString(Presenter.periodFormatter))
}
