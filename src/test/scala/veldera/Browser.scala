package veldera

import java.net.{CookieManager, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Starts the server once, as main does, and talks to it with a cookie jar of its own.
 */
class Browser {
  private val client = HttpClient.newBuilder.cookieHandler(new CookieManager).build

  /**
   * GET the path, or POST the form to it.
   */
  def send(path: String, form: String = null): HttpResponse[Array[Byte]] = {
    val builder = HttpRequest.newBuilder(URI.create("http://localhost:" + Browser.port + path))
    if (form != null) builder.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
    client.send(builder.build, HttpResponse.BodyHandlers.ofByteArray)
  }

  def page(path: String, form: String = null): String = new String(send(path, form).body, UTF_8)

  def location(path: String, form: String = null): String = send(path, form).headers.firstValue("Location").orElse(null)
}

object Browser {
  lazy val port: Int = {
    Veldera.main(Array())
    Integer.getInteger("veldera.port", 8080)
  }
}
