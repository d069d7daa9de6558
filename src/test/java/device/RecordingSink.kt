/*
 * Records a stream's output in one list, so a single assertion can compare successes and error
 * codes together.
 */
package device

import events.EventSink

/** Keeps each event, and each error's code, in the order they arrive. */
class RecordingSink : EventSink {
    val events = mutableListOf<Any?>()

    override fun success(event: Any?) {
        events += event
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        events += errorCode
    }
}
