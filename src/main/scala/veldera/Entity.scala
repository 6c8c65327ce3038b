package veldera

import scala.annotation.StaticAnnotation
import veldera.entity.ClassIndex

/**
 * A stored object; its id is unique from creation on, also across restarts.
 */
abstract class Entity {
  val id: Long = ClassIndex.nextId()
}

/**
 * The element type of a collection field.
 */
class PType(clazz: Class[_]) extends StaticAnnotation

/**
 * A field that an index, declared in the entity's companion, is built on.
 */
class Indexed extends StaticAnnotation
