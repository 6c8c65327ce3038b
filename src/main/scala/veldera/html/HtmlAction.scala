package veldera.html

import veldera.http.{ClasspathResource, Event, HttpAction}

/**
 * A page: the head with its css and js, the controls that contribute, then write.
 */
abstract class HtmlAction[T] extends HttpAction[T] {
  def css: Option[String]

  def js: Option[String]

  def write(event: Event[T]): Unit

  def doGet(event: Event[T]): Unit = {
    event.httpResponse.setContentType("text/html; charset=utf-8")
    event.write("<!DOCTYPE html>\n<html>\n<head>\n<title>" + name + "</title>\n")
    css.foreach(uri => event.write("<link rel=\"stylesheet\" href=\"" + uri + "\"/>\n"))
    js.foreach(uri => event.write("<script src=\"" + uri + "\"></script>\n"))
    event.write("</head>\n<body>\n<div class=\"controls\">\n")
    HtmlAction.controls.filter(_.contribute(event)).foreach { control =>
      event.write("<a href=\"" + control.url(event) + "\">")
      ClasspathResource.write(event, control.icon)
      event.write(control.name + "</a>\n")
    }
    event.write("</div>\n")
    write(event)
    event.write("\n</body>\n</html>\n")
  }
}

object HtmlAction {
  /**
   * Registered by the modules' activators.
   */
  @volatile var controls = List[Control]()
}

/**
 * A link shown on every page to whom it contributes.
 */
trait Control {
  def name: String

  def icon: Icon

  def contribute(event: Event[_]): Boolean

  def url(event: Event[_]): String
}

class Icon(val uri: String)

object Icon {
  /**
   * The named picture next to the object's class.
   */
  def apply(obj: AnyRef, name: String): Icon = new Icon(ClasspathResource.path(obj.getClass, name))

  /**
   * The named picture next to the class T.
   */
  def apply[T](name: String)(implicit manifest: Manifest[T]): Icon = new Icon(ClasspathResource.path(manifest.runtimeClass, name))
}
