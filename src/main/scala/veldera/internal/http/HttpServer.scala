/*
 * Starts a Jetty server that routes each request target three ways: paths under Resource.path go
 * to Resource.doGet, paths registered with ClasspathResource are streamed from the classpath with
 * a MIME type from their extension, and all other paths go to Controller.handle. The
 * SessionHandler wraps the router so that Event.user can read the session.
 */
package veldera.internal.http

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.eclipse.jetty.http.MimeTypes
import org.eclipse.jetty.server.{Request, Server}
import org.eclipse.jetty.server.handler.AbstractHandler
import org.eclipse.jetty.server.session.SessionHandler
import veldera.Resource
import veldera.http.{ClasspathResource, Controller}
import veldera.internal.io.Utils

/**
 * The HTTP server, on the port of the system property veldera.port (8080 when unset).
 */
object HttpServer {
  private val mimeTypes = new MimeTypes

  def start(): Unit = {
    val server = new Server(Integer.getInteger("veldera.port", 8080))
    val sessionHandler = new SessionHandler
    sessionHandler.setHandler(new AbstractHandler {
      def handle(target: String, baseRequest: Request, request: HttpServletRequest, response: HttpServletResponse): Unit = {
        // The request is marked handled up front, so Jetty stops at this handler whichever branch
        // answers.
        baseRequest.setHandled(true)
        if (target.startsWith(Resource.path)) Resource.doGet(request, response)
        else if (ClasspathResource.paths(target)) {
          response.setContentType(mimeTypes.getMimeByExtension(target))
          val inputStream = getClass.getResourceAsStream(target)
          // The finally block closes the stream even when the transfer fails.
          try inputStream.transferTo(response.getOutputStream) finally Utils.close(inputStream)
        }
        else Controller.handle(request, response)
      }
    })
    server.setHandler(sessionHandler)
    server.start()
  }
}
