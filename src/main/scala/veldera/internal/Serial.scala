/*
 * Converts an entity to a byte array and back. `bytes` writes a header flag byte, the class id
 * from `MetaEntity`, optionally the entity id, then one record per non-null attribute: attribute
 * id, a one-byte type tag and the value. `instance` reads that layout in the same order and fills
 * a fresh `newInstance()` through `MetaEntity`. Both directions share the tag and header
 * constants, so writer and reader must agree on them.
 */
package veldera.internal

import java.io.ByteArrayOutputStream

import veldera.Entity
import veldera.internal.entity.MetaEntity

object Serial {
  private val HEADER_ID = 1

  private val REF = 0
  private val INT = 1
  private val VAR_INT = 2
  private val INV_VAR_INT = 3
  private val LONG = 4
  private val VAR_LONG = 5
  private val INV_VAR_LONG = 6
  private val FLOAT = 7
  private val DOUBLE = 10
  private val BOOLEAN = 14
  private val STRING = 15

  final def bytes(entity: Entity, writeId: Boolean = false): Array[Byte] = {
    val metaEntity = MetaEntity.getByEntity(entity)
    val byteArrayOS = new ByteArrayOutputStream()
    val encoder = new ByteEncoder(byteArrayOS)

    var header = 0
    // Header bit `HEADER_ID` tells `instance` whether a var-long entity id follows the class id.
    if (writeId) header |= HEADER_ID
    encoder.write(header)

    encoder.writeInt(metaEntity.id)
    if (writeId) encoder.writeVarLong(entity.id)

    metaEntity.attributes.foreach{attribute =>
      val value = attribute.get(entity)
      // Null attributes write nothing, not even their id, so on decode they keep whatever
      // `newInstance` left.
      if(value != null) {
        encoder.writeInt(attribute.id)
        // A value of any other type matches no case and throws `MatchError`.
        value match {
          case i: Int =>
            // Ints strictly inside ±65535 use a variable-length form, with the tag recording the
            // sign: -5 gets `INV_VAR_INT`, 70000 falls through to fixed `INT`.
            if(i < 0 && i > -65535) {
              encoder.write(INV_VAR_INT)
              encoder.writeInvVarInt(i)
            } else if(i >= 0 && i < 65535) {
              encoder.write(VAR_INT)
              encoder.writeVarInt(i)
            } else {
              encoder.write(INT)
              encoder.writeInt(i)
            }
          case l: Long =>
            // Same scheme for longs, bounded by ±281474976710655.
            if(l < 0l && l > -281474976710655l) {
              encoder.write(INV_VAR_LONG)
              encoder.writeInvVarLong(l)
            } else if(l >= 0l && l < 281474976710655l) {
              encoder.write(VAR_LONG)
              encoder.writeVarLong(l)
            } else {
              encoder.write(LONG)
              encoder.writeLong(l)
            }
          case f: Float =>
            encoder.write(FLOAT)
            encoder.writeFloat(f)
          case d: Double =>
            encoder.write(DOUBLE)
            encoder.writeDouble(d)
          case b: Boolean =>
            encoder.write(BOOLEAN)
            encoder.writeBoolean(b)
          case s: String =>
            encoder.write(STRING)
            encoder.writeString(s)
        }
      }
    }
    byteArrayOS.toByteArray
  }
  def instance(bytes: Array[Byte]): Entity = {
    val decoder = new ByteDecoder(bytes)
    val header = decoder.read()
    val entityClassId = decoder.readInt()
    val metaEntity = MetaEntity.getById(entityClassId).getOrElse(throw new RuntimeException("Entity class not found: " + entityClassId))
    val entity = metaEntity.newInstance()
    // Must follow the class id and precede attributes, mirroring the write order in `bytes`.
    if((header & HEADER_ID) != 0) {
      MetaEntity.id.set(entity, decoder.readVarLong())
    }
    // Attribute records run to the end of input; an unlisted tag throws `MatchError`.
    while(decoder.hasNext) {
      val attributeId = decoder.readInt()
      val value = decoder.read() match {
        case INT => decoder.readInt()
        case VAR_INT => decoder.readVarInt()
        case INV_VAR_INT => decoder.readInvVarInt()
        case LONG => decoder.readLong()
        case VAR_LONG => decoder.readVarLong()
        case INV_VAR_LONG => decoder.readInvVarLong()
        case FLOAT => decoder.readFloat()
        case DOUBLE => decoder.readDouble()
        case BOOLEAN => decoder.readBoolean()
        case STRING => decoder.readString()
      }
      metaEntity.attribute(attributeId) match {
        case Some(attribute) =>
          attribute.set(entity, value)
        case None =>
          // unknown attribute: only reported
          println(attributeId + "? " + value)
      }
    }
    entity
  }
}
