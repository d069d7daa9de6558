/*
 * Exercises SensorStream with a magnetometer added through Robolectric's SensorManager shadow,
 * calling onAccuracyChanged directly as the sensor service would. The sent strings are read from a
 * RecordingSink. Listening must register the stream for the magnetometer and first send the stored
 * accuracy. Cancelling must unregister it, and with no magnetometer nothing happens.
 */
package device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorStreamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sink = RecordingSink()

    private fun addMagnetometer() =
            ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { shadowOf(sensorManager).addSensor(it) }

    @Test
    fun sendsTheStoredAccuracyThenEachChangeUntilCancelled() {
        val magnetometer = addMagnetometer()
        val stream = SensorStream(app)
        stream.onListen(sink)
        assertTrue(shadowOf(sensorManager).hasListener(stream, magnetometer))
        stream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        stream.onCancel()
        assertFalse(shadowOf(sensorManager).hasListener(stream))
        // The first event, unreliable, comes from onListen before any callback, so the stored
        // accuracy starts out unreliable.
        assertEquals(listOf("unreliable", "accuracy_high"), sink.events)
    }

    @Test
    fun sendsOnlyChangesOfTheMagnetometersAccuracy() {
        val magnetometer = addMagnetometer()
        val stream = SensorStream(app)
        stream.onListen(sink)
        // Unreliable is already the stored value, so this call must add nothing beyond the initial
        // event.
        stream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE)
        // Callbacks for another sensor type, or with a null sensor, are expected to send nothing.
        stream.onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        stream.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        stream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        // Repeating the current accuracy is expected to send nothing.
        stream.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        // Seven matches none of SensorManager's named statuses and is expected to be sent as
        // unknown.
        stream.onAccuracyChanged(magnetometer, 7)
        assertEquals(listOf("unreliable", "accuracy_medium", "unknown"), sink.events)
    }

    @Test
    fun withoutAMagnetometerNothingIsRegisteredOrSent() {
        val stream = SensorStream(app)
        stream.onListen(sink)
        assertFalse(shadowOf(sensorManager).hasListener(stream))
        assertEquals(emptyList<Any?>(), sink.events)
    }
}
