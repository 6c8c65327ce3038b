package veldera

/**
 * Started by Veldera.start for each module whose descriptor names it.
 */
trait Activator {
  def start(): Unit
}
