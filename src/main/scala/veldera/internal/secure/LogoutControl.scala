/*
 * Logout menu control shown only while the event has a user; it links to LogoutAction's encoded
 * URL, computed on each call.
 */
package veldera.internal.secure

import veldera.html.Control
import veldera.html.Icon
import veldera.http.Controller
import veldera.http.Event

object LogoutControl extends Control {

  val name = "Logout"

  override val icon = Icon(this, "logout.png")
  
  override def contribute(event: Event[_]) = event.user.isDefined
  
  override def url(event: Event[_]) = Controller.encode(LogoutAction)
}
