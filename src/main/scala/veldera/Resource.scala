/*
 * Stores uploaded content under a resource directory and serves it over HTTP. apply copies a
 * stream to a temporary file and lets a Builder accept or reject it; an accepted resource moves to
 * its computed path. doGet maps the URI after /resource/ to a file, serves it only inside the
 * directory, and marks it to expire a year ahead.
 */
package veldera

import java.io.InputStream
import javax.servlet.http.{HttpServletResponse, HttpServletRequest}
import java.util.Date
import veldera.io.File
import veldera.io.io._

object Resource {
  val path = "/resource/"
  /**
   * 365.25 days in milliseconds.
   */
  private val ONE_YEAR = 31557600000L
  private val dir = Veldera.path \\ "resource"

  trait Builder[T <: Resource] {
    def make(file: File): Option[T]
  }

  /**
   * Rejected uploads have their temporary file deleted; the result is an Option.
   */
  def apply[T <: Resource](inputStream: InputStream, builder: Builder[T]) = {
    val tmpFile = Veldera.tmpPath.tmp
    inputStream.copyTo(tmpFile)

    builder.make(tmpFile) match {
      case Some(resource) => {
        val dstFile = dir \ resource.file
        tmpFile.moveTo(dstFile)
        Some(resource)
      }
      case None => {
        tmpFile.delete()
        None
      }
    }
  }

  def doGet(request: HttpServletRequest, response: HttpServletResponse) {
    // "/resource/1a/1ab.png" becomes "1a/1ab.png".
    val fileName = request.getRequestURI.substring(path.length)
    val file = dir \ fileName
    if (isInsideDir(file) && file.exists) {
      response.setDateHeader("Expires", (new Date).getTime + ONE_YEAR)
      val out = response.getOutputStream
      file.copyTo(out)
    } else {
      response.sendError(404)
    }
  }

  /**
   * Canonical paths resolve ".." and links, and requiring the separator rejects the directory
   * itself and siblings such as "resource2".
   */
  private def isInsideDir(file: File): Boolean = {
    val base = dir.jFile.getCanonicalFile.getPath
    val target = file.jFile.getCanonicalFile.getPath
    target.startsWith(base + java.io.File.separator)
  }

  private[veldera] def clear() {
    dir.delete()
  }
}

abstract class Resource extends Entity {
  def format: String

  lazy val uri: String = Resource.path + file

  /**
   * Id 0x1ab with format "png" gives "1a/1ab.png", while id 0x1f gives "-/1f.png".
   */
  lazy val file: String = {
    val hex: String = id.toHexString
    (if (hex.length < 3) "-" else hex.take(2)) + "/" + hex + "." + format
  }
}
