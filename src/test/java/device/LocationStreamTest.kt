/*
 * Drives LocationStream through Robolectric's LocationManager shadow and reads what it sends from
 * a RecordingSink. Each fix is simulated and the main looper is idled at once, so updates arrive
 * in call order. Fixes given before onListen count only as last known fixes.
 */
package device

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationStreamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sink = RecordingSink()

    private fun fix(provider: String, radius: Float) = Location(provider).apply {
        latitude = 48.0
        longitude = 2.0
        accuracy = radius
        time = System.currentTimeMillis()
    }

    private fun simulate(location: Location) {
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pulls the accuracy from each map event. The expected lists hold doubles, so the stream must
     * send the radius as a Double.
     */
    private fun radii() = sink.events.map { (it as Map<*, *>)["accuracy"] }

    @Test
    fun sendsTheBetterLastFixThenEachNewFixUntilCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulate(fix(GPS_PROVIDER, 30f))
        // The network fix has the smaller radius, 10 against 30, so it is the last fix the stream
        // is expected to send first.
        simulate(fix(NETWORK_PROVIDER, 10f))
        val stream = LocationStream(app)
        stream.onListen(sink)
        simulate(fix(GPS_PROVIDER, 3f))
        stream.onCancel()
        // An empty listener list after cancelling shows that onCancel unregisters the update
        // listener.
        assertEquals(emptyList<Any>(), shadowOf(locationManager).locationUpdateListeners)
        assertEquals(listOf(10.0, 3.0), radii())
        assertEquals(48.0, (sink.events[0] as Map<*, *>)["latitude"])
    }

    @Test
    fun sendsTheOnlyLastFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulate(fix(GPS_PROVIDER, 30f))
        LocationStream(app).onListen(sink)
        assertEquals(listOf(30.0), radii())
    }

    @Test
    fun deniedPermissionSendsAnErrorAndRegistersNothing() {
        // No permission is granted here, so although a last fix exists, only the error code is
        // expected.
        simulate(fix(GPS_PROVIDER, 30f))
        LocationStream(app).onListen(sink)
        assertEquals(emptyList<Any>(), shadowOf(locationManager).locationUpdateListeners)
        assertEquals(listOf<Any?>("PERMISSION_DENIED"), sink.events)
    }
}
