package veldera

import internal.MetaObject
import java.io.File

trait Data

/**
 * Data node factory.
 */
object Data {
  private val dataDirectory = new File(Veldera.path, "data")
  
  def node[D <: Data](path: String*)(implicit manifest: Manifest[D]): DataNode[D] = {
    val metaObject = MetaObject.getByClass(manifest.erasure)
    // Files are laid out as data/<meta object id>/<path segments>.
    val file = new File(dataDirectory + "/" + metaObject.id + "/" + path.mkString("/"))
    new DataNode[D](file, metaObject)
  }
  
  def tmpNode[D <: Data](implicit manifest: Manifest[D]): DataNode[D] =
    // The random part keeps two calls within one millisecond apart.
    node("tmp", System.currentTimeMillis + "-" + java.util.UUID.randomUUID)
}
