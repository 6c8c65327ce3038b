package veldera.secure

import veldera.html.Icon
import veldera.http.Controller
import veldera.internal.io.Utils
import veldera.internal.secure.OpenIdAction

/**
 * The OpenID settings of auth.properties: `openid` (true or false) and `providers`, the socialauth
 * ids of the providers listed, each with its `ID.name` and `ID.icon` (a picture next to the file).
 */
object AuthConfig {
  private val settings = Utils.properties(getClass.getResourceAsStream("auth.properties"))

  @volatile var openId: Boolean = settings.getProperty("openid", "false").trim.toBoolean

  lazy val providers: Seq[OAuthProvider] = settings.getProperty("providers", "").split(",").map(_.trim).filter(_.nonEmpty).map { id =>
    new OAuthProvider(settings.getProperty(id + ".name", id), Icon(this, settings.getProperty(id + ".icon")),
      Controller.encode(OpenIdAction) + "?provider=" + id)
  }
}

class OAuthProvider(val name: String, val icon: Icon, val uri: String)
