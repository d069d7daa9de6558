/*
 * Lets a consumer start and stop a stream by handing it a sink.
 */
package events

/**
 * A source of events: [onListen] starts sending to the sink, [onCancel] stops.
 */
interface StreamHandler {
    fun onListen(sink: EventSink?)

    fun onCancel()
}
