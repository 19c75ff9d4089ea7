/*
 * A plain Exception subclass whose only data is its message.
 */
package pro.jalvalin.resman.domain.model

class ZipPasswordRequiredException(message: String) : Exception(message)
