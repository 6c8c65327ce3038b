/*
 * Checks that the started server serves the log-in form and that the secure module's descriptor
 * was found.
 */
package veldera

import org.junit.Assert._
import org.junit.Test
import veldera.internal.Module

class ServerTest {
  @Test def startsModulesAndServesPages(): Unit = {
    assertTrue(new Browser().page("/log-in").contains("<form action=\"/log-in\""))
    assertTrue(Module.modules.exists(_.activator.contains("veldera.internal.secure.Activator")))
  }
}
