// Stand-in for the OpenAccess client library: the severity of a dataview cell.
package com.belritia.openaccess.common

sealed abstract class Severity

object Severity {
  case object UNDEFINED extends Severity
  case object OK extends Severity
  case object WARNING extends Severity
  case object CRITICAL extends Severity

  def valueOf(name: String): Severity = Seq(UNDEFINED, OK, WARNING, CRITICAL).find(_.toString == name)
    .getOrElse(throw new IllegalArgumentException(s"No severity $name"))
}
