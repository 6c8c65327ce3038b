/*
 * Menu control shown only while a user is set on the event, linking to the user page
 * User.user_uri.
 */
package veldera.internal.secure

import veldera.html.Control
import veldera.html.Icon
import veldera.User
import veldera.http.Event

object MeControl extends Control {
  
  val name = "Me"
  
  override def icon = Icon[User]("User.png")
  
  def contribute(event: Event[_]) = event.user.isDefined
  
  def url(event: Event[_]) = User.user_uri

}
