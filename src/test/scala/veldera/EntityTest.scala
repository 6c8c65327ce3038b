/*
 * Tests EntityStore, the Document indexes, Serial and uploaded images, and starts each test from
 * an empty store through Veldera.clear. Documents are stored with EntityStore.put and found again
 * through Get.get, Document.tags and parents. The image test also reaches the server through
 * Browser.
 */
package veldera

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import javax.imageio.ImageIO
import org.junit.Assert._
import org.junit.{Before, Test}
import veldera.internal.Serial
import veldera.internal.entity.{EntityStore, Get}

/**
 * An entity with one Int field and one Long field, both types that Serial writes, for the
 * round-trip test.
 */
class Numbers(var int: Int, var long: Long) extends Entity

class EntityTest {
  /**
   * Runs before each test, so no entity or index entry from an earlier test is found.
   */
  @Before def clear(): Unit = Veldera.clear()

  private def document(name: String, tags: String*): Document = {
    val document = new Document(name)
    document.tags = tags.toList
    document
  }

  @Test def storedEntityReadsBackById(): Unit = {
    val stored = document("report")
    stored.text = "text"
    EntityStore.put(stored)
    val read = Get.get[Document](stored.id).get
    assertEquals((stored.id, "report", "text"), (read.id, read.name, read.text))
  }

  @Test def indexesFindTagsAndParents(): Unit = {
    val section, other = document("section")
    val parent = document("parent", "news", "sport")
    parent.sections = IndexedSeq(section)
    EntityStore.put(parent)
    EntityStore.put(document("else", "sport"))
    assertEquals(List("parent"), Document.tags.get("news").map(_.name).toList)
    assertEquals(List("parent"), section.parents().map(_.name).toList)
    // other was never put in any document's sections, so no parent holds it.
    assertTrue(other.parents().isEmpty)
    assertSame(Document.tags, Index.getIndex[String, Document]("tags"))
  }

  @Test def staleIndexEntryIsDroppedAndLaterOnesFound(): Unit = {
    EntityStore.put(document("gone", "kept"))
    // clear leaves the index entry from gone behind; the read must drop it and still find stays.
    EntityStore.clear()
    EntityStore.put(document("stays", "kept"))
    assertEquals(List("stays"), Document.tags.get("kept").map(_.name).toList)
  }

  @Test def deletedIndexEntryLeavesCachedKey(): Unit = {
    val deleted = document("deleted", "kept")
    EntityStore.put(deleted)
    assertEquals(1, Document.tags.get("kept").size)
    val transaction = Index.transaction
    // Deletes the only entry under kept and commits, then checks that get finds none.
    Document.tags.delete(transaction, "kept", deleted)
    transaction.commit()
    assertTrue(Document.tags.get("kept").isEmpty)
  }

  @Test def serialIntAndLongFormsRoundTrip(): Unit = {
    // Covers the limits, zero, -1 and neighbouring pairs of each sign, so both short and long
    // encodings must read back.
    val ints = List(Int.MinValue, -65535, -65534, -1, 0, 65534, 65535, Int.MaxValue)
    val longs = List(Long.MinValue, -281474976710655L, -281474976710654L, -1L, 0L, 281474976710654L, 281474976710655L, Long.MaxValue)
    for ((int, long) <- ints.zip(longs)) {
      val read = Serial.instance(Serial.bytes(new Numbers(int, long))).asInstanceOf[Numbers]
      assertEquals((int, long), (read.int, read.long))
    }
  }

  @Test def uploadedImageIsServedAndOthersRefused(): Unit = {
    val png = new ByteArrayOutputStream
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
    val image = Image(new ByteArrayInputStream(png.toByteArray)).get
    assertEquals((3, 2), (image.width, image.height))
    // Two uploads of the same bytes must get distinct uris.
    assertNotEquals(image.uri, Image(new ByteArrayInputStream(png.toByteArray)).get.uri)
    val browser = new Browser
    assertArrayEquals(png.toByteArray, browser.send(image.uri).body)

    // Bytes that are not an image give None and must leave the tmp folder empty.
    assertEquals(None, Image(new ByteArrayInputStream("not an image".getBytes)))
    assertTrue(Veldera.tmpPath.jFile.list.isEmpty)
    assertEquals(404, browser.send(Resource.path + "no/file.jpeg").statusCode)

    // Fifty uploads may add fewer than 25 open descriptors, so each upload must close its files;
    // the cast needs a Unix JVM.
    val system = java.lang.management.ManagementFactory.getOperatingSystemMXBean.asInstanceOf[com.sun.management.UnixOperatingSystemMXBean]
    val openFiles = system.getOpenFileDescriptorCount
    for (_ <- 1 to 50) Image(new ByteArrayInputStream(png.toByteArray))
    assertTrue(system.getOpenFileDescriptorCount - openFiles < 25)
  }

  @Test def clearEmptiesTmpResourcesAndStore(): Unit = {
    val stored = document("doomed")
    EntityStore.put(stored)
    assertTrue(Image(getClass.getResourceAsStream("/veldera/User.png")).isDefined)
    // Clearing must drop the stored document and delete the resource and tmp folders.
    Veldera.clear()
    assertEquals(None, Get.get[Document](stored.id))
    assertFalse((Veldera.path \ "resource").exists || Veldera.tmpPath.exists)
  }
}
