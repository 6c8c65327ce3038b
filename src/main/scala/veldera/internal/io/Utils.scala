package veldera.internal.io

import java.io.Closeable

object Utils {
  /**
   * A null argument is ignored, and anything close() throws is swallowed.
   */
  def close(closeable: Closeable): Unit = if (closeable ne null) try { closeable.close() } catch { case _: Throwable => }
}
