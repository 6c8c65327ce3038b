/*
 * Keeps, for each key, a set of entity ids in a Berkeley DB JE database and hands back the
 * matching entities. Every database opens in one shared, transactional environment that is created
 * lazily. Ids are stored as 8-byte big-endian longs in a database that allows sorted duplicates,
 * so one key holds many ids. Reads walk a cursor over a key's duplicates, resolve each id through
 * Get.get, and delete any entry whose id no longer resolves. get(key) caches whole results in an
 * immutable map, which add and delete then patch.
 */
package veldera

import veldera.internal.entity.{Get, MetaEntity, Attribute}
import entity.ClassIndex
import collection.immutable.Map
import collection.IndexedSeq
import com.sleepycat.je._

object Index {
  val indexDir = Veldera.path\\"index"
  /**
   * Evaluated on first access, which also creates the index directory.
   */
  lazy val environment: Environment = {
    indexDir.make()
    val envConfig = new EnvironmentConfig()
    envConfig.setAllowCreate(true)
    envConfig.setTransactional(true)
    try {
      new Environment(indexDir.jFile, envConfig)
    } catch {
      case e: EnvironmentLockedException =>
        throw e
    }
  }

  /**
   * Sorted duplicates let one key hold many id records, and they let delete find an exact key and
   * id pair with getSearchBoth.
   */
  lazy private val config = {
    val databaseConfig = new DatabaseConfig()
    databaseConfig.setAllowCreate(true)
    databaseConfig.setSortedDuplicates(true)
    databaseConfig.setTransactional(true)
    databaseConfig
  }

  /**
   * Starts a top-level transaction with default settings, which the caller must commit or abort.
   */
  def transaction = environment.beginTransaction(null, null)

  /**
   * Looks the attribute up by name on E's erased class and fails with an exception if it is
   * missing or not indexed; both casts are unchecked.
   */
  def getIndex[K, E <: Entity](attribute: String)(implicit manifest: Manifest[E]): Index[K, E] = {
    val metaAttribute: Attribute[K, E] = MetaEntity.getByClass[E](manifest.erasure).findAttribute(attribute) match {
      case None => throw new Exception("Not found: " + manifest.erasure.getSimpleName + "." + attribute)
      case Some(a) => a.asInstanceOf[Attribute[K, E]]
    }
    metaAttribute.index match {
      case None => throw new Exception("Not indexed: " + manifest.erasure.getSimpleName + "." + metaAttribute)
      case Some(index) => index.asInstanceOf[Index[K, E]]
    }
  }

  /**
   * Closes ClassIndex before the environment; touching environment here creates it if it was never
   * used.
   */
  def stop() {
    ClassIndex.close()
    if (environment != null) environment.close()
  }
}

abstract class Index[K, E <: Entity](val id: String)(implicit manifest: Manifest[E]) {

  import Index.environment

  /**
   * Opened on first use under the name id, through ClassIndex.opened.
   */
  lazy private val database = ClassIndex.opened(environment.openDatabase(null, id, Index.config))

  /**
   * Only keys read through get(key) are cached, and add and delete patch only keys already
   * present; the map is replaced whole, so the unlocked read in get(key) always sees a complete
   * snapshot.
   */
  private var map = Map[K, IndexedSeq[E]]()

  /**
   * Guards each change of map; unlike this, it is never held while the database is read.
   */
  private val mapLock = new Object

  /**
   * Equal keys must encode to equal bytes, since next ends a run by comparing the raw key entry.
   */
  protected def encode(key: K): DatabaseEntry

  /**
   * The stream is lazy and the cursor closes in finally, so f must force all it needs before
   * returning; stale entries are deleted while f forces the stream, and the commit runs even if f
   * throws.
   */
  def get(key: K, f: Stream[E] => Unit) {
    val transaction = environment.beginTransaction(null, null)
    val cursor: Cursor = database.openCursor(transaction, null)
    try {
      val keyEntry: DatabaseEntry = encode(key)
      val foundData = new DatabaseEntry
      if (cursor.getSearchKey(keyEntry, foundData, null) == OperationStatus.SUCCESS) {
        Get.get[E](toLong(foundData)) match {
          case Some(data) => f(data #:: next(cursor, keyEntry))
          case _ => {
            // The first id did not resolve, so its entry is deleted and the rest of the key's run
            // is read.
            cursor.delete()
            f(next(cursor, keyEntry))
          }
        }
      } else f(Stream.empty)
    } finally {
      if (cursor != null) cursor.close()
      if (transaction != null) transaction.commit()
    }
  }

  /**
   * Double-checked: two threads missing the same key both take this lock, the first loads it and
   * the second finds it on the recheck.
   */
  def get(key: K): IndexedSeq[E] = {
    map.get(key) match {
      case Some(seq) => seq
      case None => this.synchronized {
        map.get(key) match {
          case Some(seq) => seq
          case None => {
            val seq = getSeq(key)
            // Written under mapLock because add and delete change map without holding this.
            mapLock.synchronized(map = map + (key -> seq))
            seq
          }
        }
      }
    }
  }

  /**
   * Forces the entire stream inside the callback, so all reads happen while the cursor is open.
   */
  private def getSeq(key: K): IndexedSeq[E] = {
    var seq = IndexedSeq[E]()

    def apply(stream: Stream[E]) {
      stream match {
        case head #:: tail => {
          seq = seq :+ head
          apply(tail)
        }
        case Stream.Empty =>
      }
    }
    get(key, apply _)
    seq
  }

  /**
   * Uses the caller's transaction; the cached sequence is extended only when the key is already
   * cached.
   */
  def add(transaction: Transaction, key: K, entity: E) {
    database.put(transaction, encode(key), encodeEntity(entity))
    mapLock.synchronized {
      map.get(key) match {
        case Some(seq) => map = map + (key -> (seq :+ entity))
        case None =>
      }
    }
  }

  /**
   * Forgets the cached keys.
   */
  private[veldera] def clear(): Unit = this.synchronized {
    // Taking this first makes clear wait for any load in progress in get(key), so that result is
    // wiped too.
    mapLock.synchronized(map = Map())
  }

  def update(key: K, entity: E) {
  }

  /**
   * The database record goes only if the exact key and id pair exists, but any cached sequence for
   * the key always loses that id.
   */
  def delete(transaction: Transaction, key: K, entity: E) {
    val cursor: Cursor = database.openCursor(transaction, null)
    try {
      if (cursor.getSearchBoth(encode(key), encodeEntity(entity), null) == OperationStatus.SUCCESS)
        cursor.delete()
      mapLock.synchronized {
        map.get(key).foreach(seq => map = map + (key -> seq.filterNot(_.id == entity.id)))
      }
    } finally {
      if (cursor != null) cursor.close()
    }
  }

  private def close() {
    database.close()
  }

  /**
   * getNext runs on past the key, so the first record with a different key ends the run; the
   * recursive tail after #:: is evaluated only as the stream is forced.
   */
  private def next(cursor: Cursor, key: DatabaseEntry): Stream[E] = {
    val foundKey = new DatabaseEntry()
    val foundData = new DatabaseEntry()
    if (cursor.getNext(foundKey, foundData, null) == OperationStatus.SUCCESS && foundKey.equals(key)) {
      Get.get[E](toLong(foundData)) match {
        case Some(data) => data #:: next(cursor, key)
        case None => {
          // the referenced entity no longer exists, so drop the stale index entry and go on
          cursor.delete()
          next(cursor, key)
        }
      }
    } else Stream.Empty
  }

  /**
   * Reads every record without a transaction, decoding keys as longs.
   */
  def print() {
    val cursor: Cursor = database.openCursor(null, null)
    try {
      val key: DatabaseEntry = new DatabaseEntry
      val data: DatabaseEntry = new DatabaseEntry
      while (cursor.getNext(key, data, null) == OperationStatus.SUCCESS) {
        println(toLong(key) + " -> " + toLong(data))
      }
    } finally {
      if (cursor != null) cursor.close
    }
  }

  protected[veldera] def encodeEntity(entity: Entity): DatabaseEntry = {
    encodeLong(entity.id)
  }

  /**
   * Big-endian: 258 (0x102) becomes 0,0,0,0,0,0,1,2, so byte order matches numeric order for
   * non-negative values.
   */
  protected def encodeLong(value: Long): DatabaseEntry = {
    val bytes = new Array[Byte](8)
    bytes(0) = (value >>> 56).asInstanceOf[Byte]
    bytes(1) = (value >>> 48).asInstanceOf[Byte]
    bytes(2) = (value >>> 40).asInstanceOf[Byte]
    bytes(3) = (value >>> 32).asInstanceOf[Byte]
    bytes(4) = (value >>> 24).asInstanceOf[Byte]
    bytes(5) = (value >>> 16).asInstanceOf[Byte]
    bytes(6) = (value >>> 8).asInstanceOf[Byte]
    bytes(7) = value.asInstanceOf[Byte]
    new DatabaseEntry(bytes)
  }

  /**
   * The & 0xff stops sign extension, so byte -1 contributes 255; it reads the first eight bytes.
   */
  private[veldera] def toLong(data: DatabaseEntry) = {
    val bytes = data.getData
    (bytes(0) & 0xff).asInstanceOf[Long] << 56 | (bytes(1) & 0xff).asInstanceOf[Long] << 48 |
      (bytes(2) & 0xff).asInstanceOf[Long] << 40 | (bytes(3) & 0xff).asInstanceOf[Long] << 32 |
      (bytes(4) & 0xff).asInstanceOf[Long] << 24 | (bytes(5) & 0xff).asInstanceOf[Long] << 16 |
      (bytes(6) & 0xff).asInstanceOf[Long] << 8 | (bytes(7) & 0xff)
  }
}
