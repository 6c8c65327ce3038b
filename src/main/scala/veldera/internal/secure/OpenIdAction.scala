/*
 * Starts sign-in with an external provider. A GET carrying a provider parameter builds a
 * SocialAuthManager, stores it in the session under AuthAction's key and redirects to the
 * provider, whose reply comes back to AuthAction. Without the parameter, the page lists the
 * configured providers plus a local sign-in link, or redirects to LoginAction when OpenID is off.
 */
package veldera.internal.secure

import veldera.html.HtmlAction
import veldera.html.Icon
import veldera.secure.AuthConfig
import veldera.secure.OAuthProvider
import veldera.http.Type
import org.brickred.socialauth.SocialAuthManager
import org.brickred.socialauth.SocialAuthConfig
import veldera.User
import veldera.http.ClasspathResource
import veldera.http.Controller
import veldera.http.Event

object OpenIdAction extends HtmlAction[Type[User]] {

  override val name = "open-id"

  val css = ClasspathResource(this, "open-id.css")
  
  val js = None
  
  private val uri = Controller.encode(this)
  
  private val _provider = "provider"
  
  private val _auth_manager = AuthAction.session_name

  /**
   * Where the provider's reply goes: AuthAction on this request's own host.
   */
  private def success_url(event: Event[Type[User]]) = {
    val request = event.httpRequest
    request.getScheme + "://" + request.getServerName + ":" + request.getServerPort + Controller.encode(AuthAction)
  }

  /**
   * Extra entry always rendered last, pointing at the local name-and-password form.
   */
  private val signIn = new OAuthProvider("Sign In", Icon(this, "sign-in.png"), Controller.encode(LoginAction))

  override def doGet(event: Event[Type[User]]) = {
    event.parameter(_provider) match {
      case Some(provider) => auth(event, provider)
      case None =>
        if(AuthConfig.openId) super.doGet(event)
        else event.redirect(LoginAction)
    }
  }

  def write(event: Event[Type[User]]) = {
    event.write("<div class=\"login-panel\">\n")
    AuthConfig.providers.foreach(write(event, _))
    write(event, signIn)
    event.write("</div>\n")  
  }
  
  private def write(event: Event[Type[User]], provider: OAuthProvider) = {
    event.write("<div class=\"provider\"><a href=\"")
    event.write(provider.uri)
    event.write("\">")
    ClasspathResource.write(event,  provider.icon)
    event.write("</a><p>")
    event.write(provider.name)
    event.write("</p></div>\n")
  }

  private def auth(event: Event[Type[User]], provider: String) = {
    val manager = new SocialAuthManager()
    manager.setSocialAuthConfig(authConfig)
    val authenticationUrl = manager.getAuthenticationUrl(provider, success_url(event))
    // Stored before redirecting, because AuthAction needs this same manager instance to read the
    // provider's reply.
    event.httpRequest.getSession().setAttribute(_auth_manager, manager)
    event.httpResponse.sendRedirect(authenticationUrl);
  }

  /**
   * Lazy, so the default SocialAuth configuration is loaded once, on the first provider request,
   * and shared by every manager.
   */
  private lazy val authConfig = {
    val config = SocialAuthConfig.getDefault
    config.load
    config
  }

}
