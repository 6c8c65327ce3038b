/*
 * Declares a start and a stop call for something that runs.
 */
package veldera.engine

trait Application {
  def start(): Unit

  def stop(): Unit
}
