/*
 * Implementations receive a request's outcome through one of these two callbacks.
 */
package handler

/** Takes the outcome of a request: its result, or an error code with a message and details. */
interface ResultHandler {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
