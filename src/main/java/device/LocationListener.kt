/*
 * Adapts Android's location callback to the stream, forwarding each reported fix to it unchanged.
 */
package device

import android.location.Location

/**
 * Hands each new fix to the [LocationStream], which sends it to its sink.
 */
class LocationListener(private val stream: LocationStream) : android.location.LocationListener {
    override fun onLocationChanged(location: Location) {
        stream.sendLocation(location)
    }
}
