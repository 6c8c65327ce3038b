/*
 * Menu control linking to the login form; it contributes only while the event has no user, using
 * the precomputed LoginAction URL.
 */
package veldera.internal.secure

import veldera.html.Control
import veldera.html.Icon
import veldera.http.Event
import veldera.http.Controller

object LoginControl extends Control {

  val name = "Login"

  override def icon = Icon(this, "login.png")
  
  override def contribute(event: Event[_]) = event.user.isEmpty
  
  override def url(event: Event[_]) = loginUri

  private val loginUri = Controller.encode(LoginAction)
}
