/*
 * Defines the two ways a stream reports: a value, or an error code.
 */
package events

/**
 * Receives the events of a stream; handed in by whoever listens to a [StreamHandler].
 */
interface EventSink {
    fun success(event: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
}
