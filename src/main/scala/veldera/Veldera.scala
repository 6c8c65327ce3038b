/*
 * Veldera starts the application by starting each module's activator and then the HTTP server.
 * Stopping, through stop() or the shutdown hook, stops the Index. Under JUnit, file paths move
 * beneath target, and clear() wipes temporary files and stores.
 */
package veldera

import veldera.engine.Application
import veldera.internal.Module
import veldera.internal.entity.EntityStore
import veldera.internal.http.HttpServer
import veldera.io.Directory
import veldera.io.io.\\

object Veldera extends Application {
  // The hook runs at JVM exit, so the Index is stopped even without an explicit stop() call.
  Runtime.getRuntime.addShutdownHook(new Thread {
    override def run(): Unit = {
      // Veldera's, not Thread.stop
      Veldera.stop()
    }
  })
  
  // True when running inside a JUnit test runner
  lazy val test = Thread.currentThread().getStackTrace.exists(_.getClassName.startsWith("org.junit.runners."))
  /**
   * Under a test runner the base directory is target/veldera rather than veldera.
   */
  lazy val path: Directory = if (test) \\("target") \\ "veldera" else \\("veldera")
  lazy val tmpPath: Directory = path \\ "tmp"
  lazy val trashDir: Directory = path \\ "trash"

  override def start(): Unit = {
    val classLoader = classOf[Module].getClassLoader
    Module.modules foreach {module =>
      val optActivator = module.activator
      if (optActivator.isEmpty) {
        System.err.println("No activator: " + module)
      } else {
        val activator = optActivator.get
        try {
          // The activator class name is loaded through Module's class loader, then instantiated
          // and started. Only ClassNotFoundException is caught, so any other failure escapes and
          // ends the loop.
          classLoader.loadClass(activator).newInstance().asInstanceOf[Activator].start()
        } catch {
          case e: ClassNotFoundException => System.err.println("Class not found: " + activator)
        }
      }
    }

    HttpServer.start()
  }

  override def stop(): Unit = {
    Index.stop()
  }

  def clear(): Unit = {
    // Outside tests clear() does nothing.
    if (test) {
      tmpPath.delete()
      Resource.clear()
      EntityStore.clear()
    }
  }
  
  def main(args: Array[String]) {
    start()
  }
}
