/*
 * Completes an external sign-in started by OpenIdAction: the SocialAuthManager it left in the
 * session reads the provider's reply, and the profile's display name becomes the event's user.
 */
package veldera.internal.secure

import veldera.User
import veldera.http.HttpAction
import veldera.http.Type
import veldera.http.Event
import org.brickred.socialauth.SocialAuthManager
import org.brickred.socialauth.util.SocialAuthUtil

object AuthAction extends HttpAction[Type[User]] {

  override val name = "auth"

  val session_name = getClass.getName

  def doGet(event: Event[Type[User]]): Unit = {
    val socialAuthManager = event.httpRequest.getSession().getAttribute(session_name).asInstanceOf[SocialAuthManager]
    // Without a stored manager no sign-in is pending, so the provider choice page is served
    // instead.
    if(null == socialAuthManager)
      OpenIdAction.doGet(event)
    else {
      val provider = socialAuthManager.connect(SocialAuthUtil.getRequestParametersMap(event.httpRequest))
      val profile = provider.getUserProfile()
      event.httpRequest.getSession().removeAttribute(session_name)
      event.user = Some(new User(profile.getDisplayName))
      event.httpResponse.sendRedirect(User.user_uri)
    }
  }
}
