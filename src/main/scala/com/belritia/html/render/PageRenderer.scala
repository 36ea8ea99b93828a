package com.belritia.html.render

import java.io.File

import com.belritia.html.templates.{BootstrapDashboardPage, Page}
import org.apache.commons.io.FileUtils

/**
 * Writes each page to its file in the report directory, and beside them the CSS and JavaScript that the pages use,
 * copied out of the WebJars on the classpath, so that the report opens from disk with no network.
 */
class PageRenderer(reportDir: File, pages: Seq[Page]) {

  def toDisk(): Unit = {
    pages.foreach(page => FileUtils.write(new File(reportDir, page.address.file), page.render, "UTF-8"))
    BootstrapDashboardPage.assets.foreach { case (file, webJar) =>
      val resource = s"META-INF/resources/webjars/$webJar"
      val in = Option(getClass.getClassLoader.getResourceAsStream(resource))
        .getOrElse(throw new IllegalStateException(s"Missing resource $resource"))
      try FileUtils.copyInputStreamToFile(in, new File(reportDir, file)) finally in.close()
    }
  }
}
