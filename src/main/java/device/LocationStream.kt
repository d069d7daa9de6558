/*
 * Streams device location fixes to an event sink as maps of coordinates, accuracy, altitude and
 * send time. onListen stores the sink, checks fine-location permission, sends the better of the
 * last known GPS and network fixes, then registers for updates from both providers; onCancel
 * removes those updates and drops the sink.
 */
package device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import events.EventSink
import events.StreamHandler

class LocationStream(private val context: Context) : StreamHandler {
    private lateinit var locationManager: LocationManager
    private var eventSink: EventSink? = null

    private val listener = LocationListener(this)

    fun sendLocation(location: Location) {
        val timestamp = System.currentTimeMillis()

        val map = mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "accuracy" to location.accuracy.toDouble(),
                "altitude" to location.altitude,
                "timestamp" to timestamp
        )

        Log.d("GPS", "New location: ${map}");
        // Shows how stale the fix is by comparing the send time with the time the fix was taken.
        Log.d("GPS", "Delay from GPS fix: ${timestamp - location.time} ms")
        eventSink?.success(map)
    }

    override fun onListen(sink: EventSink?) {
        eventSink = sink

        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val state = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission an error is sent and no updates are requested.
        if(state != PackageManager.PERMISSION_GRANTED) {
            eventSink?.error("PERMISSION_DENIED", "Permission denied", null);
            return
        }

        val gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        var best = network
        // A lower accuracy value is a tighter fix, so with GPS at 5 and network at 20 the GPS fix
        // wins; a tie also goes to GPS.
        if (gps != null && network != null) {
            if (gps.accuracy <= network.accuracy) {
                best = gps
            }
        } else {
            best = gps ?: network
        }

        if (best != null) {
            sendLocation(best)
        }

        // Minimum intervals are 100 ms for GPS and 1000 ms for network, with zero minimum
        // distance, so updates arrive even when the device is still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0f, listener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, listener);
    }

    override fun onCancel() {
        locationManager.removeUpdates(listener)
        eventSink = null
    }
}
