package veldera.entity

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import com.sleepycat.je._
import veldera.Index

/**
 * The persisted registry of class and attribute ids, so that the ids Serial writes name the same
 * class and field after a restart. It also holds the entity id sequence, and closes every database
 * opened in the index environment.
 */
object ClassIndex {
  private var handles = List[Closeable]()
  private lazy val database = open("classes")
  private lazy val ids = {
    val ids = collection.mutable.Map[String, Int]()
    val cursor = database.openCursor(null, null)
    val key, data = new DatabaseEntry
    while (cursor.getNext(key, data, null) == OperationStatus.SUCCESS)
      ids(new String(key.getData, UTF_8)) = ByteBuffer.wrap(data.getData).getInt
    cursor.close()
    ids
  }
  private lazy val sequence = {
    val config = new SequenceConfig
    config.setAllowCreate(true)
    config.setInitialValue(1)
    config.setCacheSize(100)
    opened(open("sequences").openSequence(null, new DatabaseEntry("entity".getBytes(UTF_8)), config))
  }

  private[veldera] def opened[C <: Closeable](closeable: C): C = synchronized {
    handles ::= closeable
    closeable
  }

  private[veldera] def open(name: String): Database = {
    val config = new DatabaseConfig
    config.setAllowCreate(true)
    config.setTransactional(true)
    opened(Index.environment.openDatabase(null, name, config))
  }

  def nextId(): Long = sequence.get(null, 1)

  /**
   * The id of a class or attribute name, given on first use.
   */
  def id(name: String): Int = synchronized {
    ids.getOrElseUpdate(name, {
      val id = ids.size + 1
      database.put(null, new DatabaseEntry(name.getBytes(UTF_8)), new DatabaseEntry(ByteBuffer.allocate(4).putInt(id).array))
      id
    })
  }

  def name(id: Int): Option[String] = synchronized {
    ids.collectFirst { case (name, `id`) => name }
  }

  def close(): Unit = synchronized {
    handles.foreach(_.close())
    handles = Nil
  }
}
