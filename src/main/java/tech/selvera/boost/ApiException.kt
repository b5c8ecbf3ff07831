/*
 * Exception that carries a string code and an integer status next to its message.
 */
package tech.selvera.boost

class ApiException(message: String, val code: String, val status: Int) : Exception(message)
