package veldera.http

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import veldera.User

/**
 * A page or command at Controller.encode(this); T is the entity it shows, or Type[E] for an action
 * on the type E.
 */
abstract class HttpAction[T] {
  /**
   * By default the object's name less "Action", in lower case.
   */
  def name: String = getClass.getSimpleName.stripSuffix("$").stripSuffix("Action").toLowerCase

  def doGet(event: Event[T]): Unit

  def doPost(event: Event[T]): Unit = event.httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED)
}

/**
 * Stands for the entity type E itself.
 */
final class Type[E]

/**
 * One request to an action.
 */
class Event[T](val httpRequest: HttpServletRequest, val httpResponse: HttpServletResponse) {
  var entity: T = _

  /**
   * The signed-in user, kept in the session.
   */
  def user: Option[User] = Option(httpRequest.getSession(false)).flatMap(session => Option(session.getAttribute(Event.userKey).asInstanceOf[User]))

  def user_=(user: Option[User]): Unit = httpRequest.getSession.setAttribute(Event.userKey, user.orNull)

  def parameter(name: String): Option[String] = Option(httpRequest.getParameter(name))

  def attribute(name: String): Option[Any] = Option(httpRequest.getAttribute(name))

  def attribute(name: String, value: Any): Unit = httpRequest.setAttribute(name, value)

  def write(text: String): Unit = httpResponse.getWriter.write(text)

  def redirect(action: HttpAction[_]): Unit = httpResponse.sendRedirect(Controller.encode(action))
}

object Event {
  private val userKey = "user"
}
