package veldera

import veldera.http.Event
import veldera.internal.io.Utils

/**
 * A signed-in user.
 */
class User(val name: String)

object User {
  val user_uri = "/~me"

  /**
   * The accounts, name=password.
   */
  private lazy val accounts = Utils.properties(getClass.getResourceAsStream("accounts.properties"))

  /**
   * Signs the user in when the password is the account's.
   */
  def logIn(event: Event[_], name: String, password: String): Option[User] =
    if (password != accounts.getProperty(name)) None
    else {
      event.user = Some(new User(name))
      event.user
    }

  def logOut(event: Event[_]): Unit = event.user = None
}
