/*
 * Runs each piece once under Robolectric and prints its output, as a walk-through rather than a
 * check. It feeds the magnetometer stream two accuracy changes by hand, gives the location stream
 * fixes before and after it listens, pops a two-slot pool three times, and adds a dispatcher to a
 * combined coroutine context. Nothing is asserted, so the output is only read by eye.
 */
import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import context.CombinedContext
import device.LocationStream
import device.SensorStream
import events.EventSink
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import pool.ObjectPool

/** The host's part: Robolectric plays Android and the device, and a sink prints what the streams send. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val sink = object : EventSink {
        override fun success(event: Any?) = println("event: $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("error: $errorCode ($errorMessage)")
    }

    private fun fix(provider: String, radius: Float, latitude: Double) = Location(provider).apply {
        this.latitude = latitude
        longitude = 2.35
        accuracy = radius
        time = System.currentTimeMillis()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // The sensor is added before the stream listens, because a stream that finds no
        // magnetometer registers nothing and sends nothing.
        shadowOf(sensorManager).addSensor(magnetometer)
        val sensorStream = SensorStream(app)
        sensorStream.onListen(sink)
        // Robolectric delivers no accuracy callbacks: call them as the sensor service would.
        sensorStream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        sensorStream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)

        // Granted before the location stream listens, because without it onListen sends a
        // PERMISSION_DENIED error instead of fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val device = shadowOf(locationManager)
        // These two fixes arrive before the stream exists, so at most one of them reaches the
        // sink, as a last known fix. LocationStreamTest expects the one with the smaller radius,
        // so here it is the 25 m GPS fix rather than the 80 m network fix.
        device.simulateLocation(fix(LocationManager.GPS_PROVIDER, 25f, 48.85))
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 80f, 48.80))
        val locationStream = LocationStream(app)
        locationStream.onListen(sink)
        device.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5f, 48.86))
        device.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40f, 48.87))
        // Runs pending main-looper work so the fixes simulated after onListen reach the sink
        // before both streams are cancelled.
        shadowOf(Looper.getMainLooper()).idle()

        sensorStream.onCancel()
        locationStream.onCancel()

        val pool = ObjectPool<StringBuilder>(2)
        pool.push(StringBuilder("first"))
        pool.push(StringBuilder("second"))
        // The pool holds two, so pops return the newest first and the third finds the pool empty
        // and prints null.
        println("popped: ${pool.pop()}, ${pool.pop()}, ${pool.pop()}")

        println("context: ${CombinedContext(CoroutineName("example"), Job()) + Dispatchers.Unconfined}")
    }
}
