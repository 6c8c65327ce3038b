/*
 * Stand-in for an OAuth/OpenID sign-in provider, which is not rebuilt here. socialauth loads it as
 * `socialauth.stub` from oauth_consumer.properties: its login URL leads straight back to the
 * success URL, and the reply's `name` parameter becomes the profile's display name.
 */
package stubs

import java.util
import org.brickred.socialauth.{AuthProvider, Permission, Profile}
import org.brickred.socialauth.util.{AccessGrant, OAuthConfig}

class SignInProvider(config: OAuthConfig) extends AuthProvider {
  private var profile: Profile = _

  def getLoginRedirectURL(successUrl: String): String = successUrl

  def verifyResponse(reply: util.Map[String, String]): Profile = {
    profile = new Profile
    profile.setProviderId(getProviderId)
    profile.setDisplayName(reply.get("name"))
    profile
  }

  def getUserProfile: Profile = profile
  def getProviderId: String = config.getId
  def setPermission(permission: Permission): Unit = ()
  def registerPlugins(): Unit = ()

  def updateStatus(status: String) = ???
  def getContactList = ???
  def logout(): Unit = ???
  def api(url: String, method: String, params: util.Map[String, String], headers: util.Map[String, String], body: String) = ???
  def getAccessGrant = ???
  def setAccessGrant(grant: AccessGrant): Unit = ???
  def uploadImage(message: String, fileName: String, in: java.io.InputStream) = ???
  def isSupportedPlugin(plugin: Class[_ <: org.brickred.socialauth.plugin.Plugin]) = false
  def getPlugin[T](clazz: Class[T]): T = ???
  def refreshToken(grant: AccessGrant): Unit = ???
}
