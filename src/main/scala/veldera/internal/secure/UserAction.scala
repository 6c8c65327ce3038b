/*
 * Renders the user page body as a heading holding the event entity's name, HTML-escaped; no
 * stylesheet or script is attached.
 */
package veldera.internal.secure

import veldera.html.HtmlAction
import veldera.User
import veldera.http.Event

object UserAction extends HtmlAction[User] {
 
  val css = None
  
  val js = None
  
  def write(event: Event[User]) = {
    val user = event.entity
    event.write("<h2>")
    event.write(String.valueOf(user.name).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"))
    event.write("</h2>")
  }
}
