package veldera.http

import veldera.html.Icon

/**
 * Files of the classpath that the server hands out, each at its path, such as the css of a page.
 */
object ClasspathResource {
  @volatile private[veldera] var paths = Set[String]()

  /**
   * The path of the file name next to the class, from then on served.
   */
  private[veldera] def path(clazz: Class[_], name: String): String = synchronized {
    val path = "/" + clazz.getPackage.getName.replace('.', '/') + "/" + name
    paths += path
    path
  }

  def apply(obj: AnyRef, name: String): Option[String] = Some(path(obj.getClass, name))

  def write(event: Event[_], icon: Icon): Unit = event.write("<img src=\"" + icon.uri + "\" alt=\"\"/>")
}
