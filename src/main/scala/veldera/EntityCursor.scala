package veldera

import java.io.Closeable

/**
 * The entity cursor is an iterator over entities.
 *
 * {{{
 * val cursor = ...
 * var entity: Option[Entity] = None
 * while ({ entity = cursor.next; entity.isDefined }) {
 *   println(entity.get)
 * }
 * cursor.close
 * }}}
 */
trait EntityCursor[E <: Entity] extends Closeable {
  /**
   * Returns the next entity.
   */
  def next(): Option[E]
}
