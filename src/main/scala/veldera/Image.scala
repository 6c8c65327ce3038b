/*
 * Image is a resource holding its name, its width and height, and indexed string data. Its
 * companion builds images from a stream through Resource, using a builder that probes the file
 * with ImageIO.
 */
package veldera

import java.io.InputStream
import javax.imageio.ImageIO

import veldera.io.File

class Image(var name: String, val width: Int, val height: Int) extends Resource {
  def format: String = "jpeg"

  @PType(classOf[String]) @Indexed var data: List[String] = Nil
}

object Image {
  def apply(inputStream: InputStream) = Resource(inputStream, builder)
  private val builder = new ImageBuilder
  private class ImageBuilder extends Resource.Builder[Image] {
    def make(file: File): Option[Image] = {
      val inputStream = file.toInputStream
      // The finally block closes the stream whether or not decoding succeeds or throws.
      val bufferedImage = try ImageIO.read(inputStream) finally inputStream.close()
      // ImageIO.read returns null when no installed reader recognises the bytes, so such files
      // yield None instead of an Image.
      if (bufferedImage == null)
        None
      else
        Some(new Image("", bufferedImage.getWidth(), bufferedImage.getHeight()))
    }
  }
}
