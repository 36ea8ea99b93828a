package com.belritia.file

import java.io.File

object FileUtil {

  /** The requested directory when nothing exists there, else the first free sibling: first, first-1, first-2... */
  def ensureDirectoryIsNew(dir: File): File = firstFree(dir, n => s"${dir.getName}-$n")

  /**
   * The requested file when nothing exists there, else the first free sibling with the number before its extension:
   * rep-report.zip, rep-report-1.zip... The file itself is not created.
   */
  def ensureFileIsNew(file: File): File = {
    val name = file.getName
    val dot = name.lastIndexOf('.')
    val (base, extension) = if (dot > 0) name.splitAt(dot) else (name, "")
    firstFree(file, n => s"$base-$n$extension")
  }

  private def firstFree(file: File, numbered: Int => String): File =
    if (!file.exists) file
    else Iterator.from(1).map(n => new File(file.getAbsoluteFile.getParentFile, numbered(n))).find(!_.exists).get
}
