package veldera.internal

import java.io.{ByteArrayInputStream, DataInputStream, DataOutputStream, OutputStream}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Writes values in the forms that ByteDecoder reads back. The var forms take 7 bits a byte, low
 * bits first, the high bit set on every byte but the last; the inverted forms write ~value so that
 * small negative values stay short.
 */
class ByteEncoder(outputStream: OutputStream) {
  private val out = new DataOutputStream(outputStream)

  def write(byte: Int): Unit = out.write(byte)
  def writeInt(i: Int): Unit = out.writeInt(i)
  def writeLong(l: Long): Unit = out.writeLong(l)
  def writeFloat(f: Float): Unit = out.writeFloat(f)
  def writeDouble(d: Double): Unit = out.writeDouble(d)
  def writeBoolean(b: Boolean): Unit = out.writeBoolean(b)

  def writeVarLong(l: Long): Unit = {
    var value = l
    while ((value & ~0x7fL) != 0) {
      out.write((value & 0x7f | 0x80).toInt)
      value >>>= 7
    }
    out.write(value.toInt)
  }
  def writeVarInt(i: Int): Unit = writeVarLong(i & 0xffffffffL)
  def writeInvVarLong(l: Long): Unit = writeVarLong(~l)
  def writeInvVarInt(i: Int): Unit = writeVarInt(~i)

  def writeString(s: String): Unit = {
    val bytes = s.getBytes(UTF_8)
    writeVarInt(bytes.length)
    out.write(bytes)
  }
}

class ByteDecoder(bytes: Array[Byte]) {
  private val in = new DataInputStream(new ByteArrayInputStream(bytes))

  def hasNext: Boolean = in.available > 0

  def read(): Int = in.readUnsignedByte()
  def readInt(): Int = in.readInt()
  def readLong(): Long = in.readLong()
  def readFloat(): Float = in.readFloat()
  def readDouble(): Double = in.readDouble()
  def readBoolean(): Boolean = in.readBoolean()

  def readVarLong(): Long = {
    var value, shift = 0L
    var byte = 0x80
    while ((byte & 0x80) != 0) {
      byte = read()
      value |= (byte & 0x7fL) << shift
      shift += 7
    }
    value
  }
  def readVarInt(): Int = readVarLong().toInt
  def readInvVarLong(): Long = ~readVarLong()
  def readInvVarInt(): Int = ~readVarInt()

  def readString(): String = {
    val bytes = new Array[Byte](readVarInt())
    in.readFully(bytes)
    new String(bytes, UTF_8)
  }
}
