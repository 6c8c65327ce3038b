package veldera.internal.entity

import java.nio.ByteBuffer
import com.sleepycat.je.{DatabaseEntry, OperationStatus}
import veldera.{Entity, Index}
import veldera.entity.ClassIndex
import veldera.internal.Serial

/**
 * Keeps each entity as Serial's bytes under its id.
 */
object EntityStore {
  private lazy val database = ClassIndex.open("entities")

  /**
   * Stores the entity and adds it to the index of each indexed attribute, under each key its value
   * holds.
   */
  def put(entity: Entity): Unit = {
    val transaction = Index.transaction
    try {
      database.put(transaction, key(entity.id), new DatabaseEntry(Serial.bytes(entity, writeId = true)))
      for (attribute <- MetaEntity.getByEntity(entity).indexed; index <- attribute.index) {
        val keys = attribute.get(entity) match {
          case values: Iterable[_] => values
          case null => Nil
          case value => List(value)
        }
        keys.foreach(index.asInstanceOf[Index[Any, Entity]].add(transaction, _, entity))
      }
      transaction.commit()
    } catch {
      case e: Throwable =>
        transaction.abort()
        throw e
    }
  }

  private[entity] def get(id: Long): Option[Array[Byte]] = {
    val data = new DatabaseEntry
    if (database.get(null, key(id), data, null) == OperationStatus.SUCCESS) Some(data.getData) else None
  }

  /**
   * Deletes every entity; index entries left behind are dropped when next read.
   */
  def clear(): Unit = {
    val transaction = Index.transaction
    val cursor = database.openCursor(transaction, null)
    try {
      val key, data = new DatabaseEntry
      while (cursor.getNext(key, data, null) == OperationStatus.SUCCESS) cursor.delete()
    } finally {
      cursor.close()
      transaction.commit()
    }
    MetaEntity.all.foreach(_.indexed.foreach(_.index.get.clear()))
  }

  private def key(id: Long) = new DatabaseEntry(ByteBuffer.allocate(8).putLong(id).array)
}

object Get {
  def get[E](id: Long): Option[E] = EntityStore.get(id).map(Serial.instance(_).asInstanceOf[E])
}
