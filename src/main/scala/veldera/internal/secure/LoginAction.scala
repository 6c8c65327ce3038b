/*
 * Serves the name-and-password login form and checks what it posts. doPost reads both fields, asks
 * User.logIn for a user and redirects to the user page on success; on any failure it falls back to
 * doGet, which renders the form through write, keeping the name from the failed attempt.
 */
package veldera.internal.secure

import veldera.html.HtmlAction
import veldera.User
import veldera.http.Type
import veldera.http.ClasspathResource
import veldera.http.Controller
import veldera.http.Event

object LoginAction extends HtmlAction[Type[User]] {

  override val name = "log-in"

  val css = ClasspathResource(this, "login.css")

  val js = None

  /**
   * Form target: the encoded path of this action, so the post comes back to doPost.
   */
  private val url = Controller.encode(this)

  private val nameId = "name"
  private val passwordId = "password"

  override def doPost(event: Event[Type[User]]): Unit = {
    var user: User = null;
    event.parameter(nameId) match {
      case Some(name) => {
        // Stored so write can put the name back into the form after a failed attempt.
        event.attribute(nameId, name)
        event.parameter(passwordId) match {
          // A missing password or a None from User.logIn leaves user null, so the form is shown
          // again.
          case Some(password) => user = User.logIn(event, name, password).orNull
          case None =>
        }
      }
      case None =>
    }
    if(null != user) event.httpResponse.sendRedirect(User.user_uri)
    else doGet(event)
  }

  def write(event: Event[Type[User]]): Unit = {
    event.write("<div class=\"login\">\n<table class=\"panel\">\n<form action=\"")
    event.write(url)
    event.write("\" method=\"post\">\n  <div style=\"display:none\">\n  <input type=\"hidden\" name=\"csrfmiddlewaretoken\" value=\"\"></div>\n  <tr><td></td></tr>" +
                "\n  <tr><td class=\"label\"><label for=\"name\">Name</label></td></tr>\n  <tr><td><input type=\"text\" id=\"name\" name=\"")
    event.write(nameId)
    // Filled from the name doPost stored; with no stored name the value attribute is left out.
    event.attribute(nameId) match {
      case Some(value) => {
        event.write("\" value=\"")
        // the submitted name is echoed back, so it is escaped for the attribute
        event.write(String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"))
      }
      case None =>
    }
    event.write("\" autofocus=\"autofocus\"/></tr></td>")
    event.write("\n  <tr><td class=\"label\"><label for=\"password\">Password</label></td></tr>\n  <tr><td><input type=\"password\" id=\"password\" name=\"")
    event.write(passwordId)
    event.write("\"/></tr></td>")
    event.write("\n  <tr><td><input type=\"submit\" value=\"Log in\" name=\"submit\"/></tr></td>")
    event.write("\n</form>\n</table>\n <!--p class=\"reset\"><a href=\"/account/password/reset/\" tabindex=\"-1\">Reset password</a></p-->        \n<!--br/>" +
                "<p>Need an account? <a href=\"\">Sign up</a> now!</p-->\n</div>")
  }
}
