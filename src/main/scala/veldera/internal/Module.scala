package veldera.internal

import scala.collection.JavaConverters._
import veldera.internal.io.Utils

/**
 * A module found on the classpath by its descriptor, a properties file with an optional `name` and
 * `activator` (the class name of its veldera.Activator).
 */
case class Module(name: String, activator: Option[String]) {
  override def toString: String = name
}

object Module {
  val descriptor = "META-INF/veldera-module.properties"

  lazy val modules: List[Module] = classOf[Module].getClassLoader.getResources(descriptor).asScala.map { url =>
    val properties = Utils.properties(url.openStream())
    Module(properties.getProperty("name", url.toString), Option(properties.getProperty("activator")))
  }.toList
}
