package veldera.entity

import java.nio.charset.StandardCharsets.UTF_8
import com.sleepycat.je.DatabaseEntry
import veldera.{Entity, Index}
import veldera.internal.entity.MetaEntity

/**
 * An index on an attribute of E, keyed by the elements of its value; it registers itself with the
 * attribute, so that storing an E adds the entity to it.
 */
abstract class AttributeIndex[K, E <: Entity](attribute: String)(implicit manifest: Manifest[E])
  extends Index[K, E](manifest.runtimeClass.getName + "." + attribute) {
  MetaEntity.getByClass[E](manifest.runtimeClass).findAttribute(attribute)
    .getOrElse(throw new Exception("Not found: " + manifest.runtimeClass.getSimpleName + "." + attribute)).index = Some(this)
}

/**
 * Keyed by entities, such as the elements of Document.sections.
 */
class EntityIndex[K <: Entity, E <: Entity](attribute: String)(implicit manifest: Manifest[E]) extends AttributeIndex[K, E](attribute) {
  protected def encode(key: K): DatabaseEntry = encodeLong(key.id)
}

object EntityIndex {
  def apply[K <: Entity, E <: Entity](attribute: String)(implicit manifest: Manifest[E]) = new EntityIndex[K, E](attribute)
}

class StringIndex[E <: Entity](attribute: String)(implicit manifest: Manifest[E]) extends AttributeIndex[String, E](attribute) {
  protected def encode(key: String): DatabaseEntry = new DatabaseEntry(key.getBytes(UTF_8))
}

object StringIndex {
  def apply[E <: Entity](attribute: String)(implicit manifest: Manifest[E]) = new StringIndex[E](attribute)
}
