/*
 * Drives the sign-in pages over HTTP through Browser. Each test gets its own cookie jar and so its
 * own session. The demo account, the stub provider and the openid setting come from the resource
 * files.
 */
package veldera

import org.junit.Assert._
import org.junit.Test
import veldera.secure.AuthConfig

class SecureTest {
  /**
   * Every /veldera/ path that a page names in href or src must answer 200, so its css and icons
   * were registered with ClasspathResource.
   */
  private def assertLoads(browser: Browser, page: String): Unit =
    """(?:href|src)="(/veldera/[^"]+)"""".r.findAllMatchIn(page).foreach(path => assertEquals(path.group(1), 200, browser.send(path.group(1)).statusCode))

  @Test def logInPageHasCssControlsAndForm(): Unit = {
    val browser = new Browser
    val page = browser.page("/log-in")
    assertTrue(page.contains("login.css") && page.contains(">Login</a>") && page.contains("type=\"password\""))
    assertLoads(browser, page)
  }

  @Test def failedLogInShowsFormWithEscapedName(): Unit = {
    val browser = new Browser
    // The name <demo" is sent URL-encoded and must come back HTML-escaped in the form; an empty
    // password also fails.
    assertTrue(browser.page("/log-in", "name=%3Cdemo%22&password=demo").contains("value=\"&lt;demo&quot;\""))
    assertTrue(browser.page("/log-in", "name=demo&password=").contains("value=\"demo\""))
    // No one is signed in, so the ~ page answers 404.
    assertEquals(404, browser.send(User.user_uri).statusCode)
  }

  @Test def logInShowsUserPageThenLogOut(): Unit = {
    val browser = new Browser
    assertTrue(browser.location("/log-in", "name=demo&password=demo").endsWith(User.user_uri))
    val page = browser.page(User.user_uri)
    assertTrue(page.contains("<h2>demo</h2>") && page.contains(">Me</a>") && page.contains(">Logout</a>") && !page.contains(">Login</a>"))
    assertLoads(browser, page)
    assertTrue(browser.location("/logout").endsWith("/"))
    assertEquals(404, browser.send(User.user_uri).statusCode)
  }

  @Test def openIdListsProvidersOrRedirectsWhenOff(): Unit = {
    val browser = new Browser
    val page = browser.page("/open-id")
    assertTrue(page.contains("href=\"/open-id?provider=stub\"") && page.indexOf("<p>Stub</p>") < page.indexOf("<p>Sign In</p>"))
    assertLoads(browser, page)
    AuthConfig.openId = false
    // With openId off, /open-id redirects to log-in; the finally block sets it back to true.
    try assertTrue(browser.location("/open-id").endsWith("/log-in")) finally AuthConfig.openId = true
  }

  @Test def providerReplySignsIn(): Unit = {
    val browser = new Browser
    assertTrue(browser.page("/auth").contains("provider=stub"))
    // The stub's login URL is the success URL, so the redirect leads straight to /auth.
    assertEquals("http://localhost:" + Browser.port + "/auth", browser.location("/open-id?provider=stub"))
    assertTrue(browser.location("/auth?name=Ann").endsWith(User.user_uri))
    assertTrue(browser.page(User.user_uri).contains("<h2>Ann</h2>"))
  }
}
