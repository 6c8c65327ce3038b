/*
 * Logs the current user out through User.logOut and then redirects the browser to the site root.
 */
package veldera.internal.secure

import veldera.User
import veldera.http.HttpAction
import veldera.http.Type
import veldera.http.Event

object LogoutAction extends HttpAction[Type[User]] {

  override val name = "logout"
  
  def doGet(event: Event[Type[User]]) = {
    User.logOut(event)
    event.httpResponse.sendRedirect("/")
  }  
}
