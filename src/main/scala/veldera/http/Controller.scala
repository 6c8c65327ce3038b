package veldera.http

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

/**
 * Hands each request to the action registered at its path.
 */
object Controller {
  private var actions = Map[String, HttpAction[Any]]()

  def encode(action: HttpAction[_]): String = "/" + action.name

  def register(action: HttpAction[_], uri: String = null): Unit = synchronized {
    actions += Option(uri).getOrElse(encode(action)) -> action.asInstanceOf[HttpAction[Any]]
  }

  private[veldera] def handle(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val uri = request.getRequestURI
    val event = new Event[Any](request, response)
    actions.get(uri) match {
      // a "~" page shows the signed-in user, and has none for visitors
      case Some(action) if !uri.startsWith("/~") || event.user.isDefined =>
        if (uri.startsWith("/~")) event.entity = event.user.get
        if (request.getMethod == "POST") action.doPost(event) else action.doGet(event)
      case _ => response.sendError(HttpServletResponse.SC_NOT_FOUND)
    }
  }
}
