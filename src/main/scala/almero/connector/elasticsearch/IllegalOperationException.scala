/*
 * Exception subclass that carries only a message string, without a cause.
 */
package almero.connector.elasticsearch

class IllegalOperationException(msg: String) extends Exception(msg)
