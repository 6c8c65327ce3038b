package veldera

import internal.data.{DataDecoder, DataEncoder}
import internal.{ByteDecoder, ByteEncoder}
import internal.MetaObject
import java.io.{BufferedInputStream, BufferedOutputStream, File, FileInputStream, FileOutputStream, RandomAccessFile}
import resource.managed
import internal.data.Field

/**
 * Represents a data node.
 */
class DataNode[D <: Data](private val file: File, private val metaObject: MetaObject) {
  /**
   * First byte of a sealed file; unsealed files start with 0, written before the first record.
   */
  private val SEAL = 255

  /**
   * Cached seal state; None until the file is read or sealed.
   */
  private var _sealed: Option[Boolean] = None

  /**
   * Returns true if file exist.
   */
  def exists(): Boolean = file.exists

  /**
   * Returns true if the file is sealed.
   */
  def isSealed(): Boolean = {
    _sealed match {
      case Some(value) => value
      case None => {
        if (file.exists) {
          for (inputStream <- managed(new FileInputStream(file))) {
            // An empty file reads -1 here, which counts as unsealed.
            _sealed = Some(inputStream.read == SEAL)
          }
          _sealed.get
        } else {
          false
        }
      }
    }
  }
  
  /**
   * Returns an array of file available fields.
   */
  def fields(): Array[Field] = {
    var fields = Array[Field]()
    for (inputStream <- managed(new BufferedInputStream(new FileInputStream(file)))) {
      val byteDecoder = new ByteDecoder(inputStream)
      _sealed = Some(byteDecoder.read == SEAL)
      fields = Field.read(byteDecoder)
    }
    fields
  }
  
  /**
   * Returns a data writer.
   * @param append true will appending data; a false erases the file.
   */
  def write(append: Boolean = true): Writer[D] = {
    // isSealed reads the seal byte when no earlier call has cached it.
    if (isSealed()) throw new IllegalStateException("Node is sealed")
    new WriterImpl(append)
  }

  private class WriterImpl(append: Boolean) extends Writer[D] {
    var empty = true

    // create directory and file if necessary

    {
      val directory: File = file.getParentFile
      if (!directory.exists) directory.mkdirs
    }
    if (append) {
      if (file.length != 0) {
        // A non-empty file holds the header already.
        empty = false
      } else {
        file.createNewFile
      }
    } else {
      if (file.exists) file.delete
      file.createNewFile
    }

    // create output
    val outputStream = new BufferedOutputStream(new FileOutputStream(file, append))
    val byteEncoder = new ByteEncoder(outputStream)

    override def <(data: D) {
      // Header, written once: seal byte 0, then the field layout.
      if (empty) {
        byteEncoder.write(0)
        Field.write(byteEncoder, metaObject)
        empty = false
      }
      DataEncoder.write(byteEncoder, data, metaObject.attributes)
    }

    override def close() {
      if (outputStream ne null) outputStream.close
    }
  }

  /**
   * Reads the nodes passing the data to the handler.
   */
  def read(handler: (D) => Unit) {
    // A zero-length file has no seal byte or header to read.
    if (file.length != 0) {
      for (inputStream <- managed(new BufferedInputStream(new FileInputStream(file)))) {
        val byteDecoder = new ByteDecoder(inputStream)
        _sealed = Some(byteDecoder.read == SEAL)
        // Skips the field layout that the writer puts after the seal byte.
        Field.read(byteDecoder)
        while (byteDecoder.hasNext) handler(DataDecoder.instance(byteDecoder, metaObject).asInstanceOf[D])
      }
    }
  }

  /**
   * Seals the file preventing future appending or rewriting.
   */
  def seal() {
    for (raf <- managed(new RandomAccessFile(file, "rw"))) {
      // Overwrites byte 0 in place; the file is not truncated, so records stay readable.
      raf.write(SEAL)
    }
    _sealed = Some(true)
  }
  
  override def toString(): String = {
    new StringBuilder()
      .append("(").append(metaObject.clazz.getSimpleName).append(") ")
      .append("... ...")
      .toString
  }
}
