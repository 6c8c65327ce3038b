/*
 * Registers the sign-in actions at their default paths and UserAction at User.user_uri, then adds
 * three controls to HtmlAction's list.
 */
package veldera.internal.secure

import veldera.User
import veldera.html.HtmlAction
import veldera.http.Controller

/**
 * Registers the sign-in actions and controls.
 */
class Activator extends veldera.Activator {
  def start(): Unit = {
    List(LoginAction, LogoutAction, OpenIdAction, AuthAction).foreach(Controller.register(_))
    Controller.register(UserAction, User.user_uri)
    HtmlAction.controls ++= List(LoginControl, MeControl, LogoutControl)
  }
}
