/*
 * Declares a throwable type whose message stays readable as a public field.
 */
package veldera.store

/**
 * It extends Error, not Exception, so handlers that catch Exception miss it.
 */
class StoreError(val message: String) extends Error(message)
