package veldera

import java.io.Closeable

/**
 * Records may stay buffered until close is called.
 */
trait Writer[D <: Data] extends Closeable {
  /**
   * Appends the data in the file.
   */
  def <(data: D)

  /**
   * Closes the writer.
   */
  override def close()
}
