package veldera.io

import java.io.{FileInputStream, InputStream, OutputStream}
import java.nio.file.{Files, StandardCopyOption}

/**
 * A file of the local file system.
 */
class File(val jFile: java.io.File) {
  def exists: Boolean = jFile.exists

  /**
   * Deletes the file; a directory goes with all its contents.
   */
  def delete(): Unit = {
    Option(jFile.listFiles).foreach(_.foreach(new File(_).delete()))
    jFile.delete()
  }

  /**
   * Moves the file, making the target's folder first.
   */
  def moveTo(file: File): Unit = {
    file.jFile.getParentFile.mkdirs()
    Files.move(jFile.toPath, file.jFile.toPath, StandardCopyOption.REPLACE_EXISTING)
  }

  def copyTo(outputStream: OutputStream): Unit = Files.copy(jFile.toPath, outputStream)

  def toInputStream: InputStream = new FileInputStream(jFile)
}

class Directory(jFile: java.io.File) extends File(jFile) {
  def \(name: String): File = new File(new java.io.File(jFile, name))

  def \\(name: String): Directory = new Directory(new java.io.File(jFile, name))

  def make(): Unit = jFile.mkdirs()

  /**
   * A new empty file in this directory.
   */
  def tmp: File = {
    make()
    new File(Files.createTempFile(jFile.toPath, "", ".tmp").toFile)
  }
}

object io {
  def \\(name: String): Directory = new Directory(new java.io.File(name))

  implicit class InputStreamCopy(val inputStream: InputStream) extends AnyVal {
    def copyTo(file: File): Unit = {
      file.jFile.getParentFile.mkdirs()
      Files.copy(inputStream, file.jFile.toPath, StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
