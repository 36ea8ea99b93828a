package com.belritia.logging

import org.slf4j.{Logger, LoggerFactory}

/**
 * Gives the class a logger named after it; logback.xml sends the log to a file.
 */
trait Loggable {
  @transient lazy val log: Logger = LoggerFactory.getLogger(getClass)
}
