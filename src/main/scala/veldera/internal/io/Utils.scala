/*
 * Closes streams quietly, skipping null and swallowing any Throwable, and loads properties from a
 * stream.
 */
package veldera.internal.io

import java.io.{Closeable, InputStream}
import java.util.Properties

object Utils {
  def close(closeable: Closeable): Unit = if (closeable ne null) try { closeable.close() } catch { case _: Throwable => }

  /**
   * Reads properties from the stream and closes it.
   */
  def properties(inputStream: InputStream): Properties = {
    val properties = new Properties
    // The finally block closes the stream even when load throws, and that exception still
    // propagates.
    try properties.load(inputStream) finally close(inputStream)
    properties
  }
}
