/*
 * Reports the magnetic field sensor's accuracy to an event sink as strings. onListen registers
 * this object as the listener and sends the stored accuracy at once; onAccuracyChanged forwards
 * only values that differ from the last one seen, and onCancel unregisters and drops the sink.
 * Sensor readings themselves are ignored.
 */
package device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import events.EventSink
import events.StreamHandler

class SensorStream(context: Context) : StreamHandler, SensorEventListener {

    private val sensorManager =
            context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without a magnetic field sensor, in which case onListen registers nothing
     * and sends nothing.
     */
    private val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * Starts as SENSOR_STATUS_UNRELIABLE, so the first report is "unreliable", and a later change
     * to it is not forwarded.
     */
    private var lastAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE

    private var eventSink: EventSink? = null

    fun sendAccuracy(value: Int) {
        // Any value other than the four SensorManager status constants maps to "unknown".
        val str = when (value) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable";
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "accuracy_low";
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "accuracy_medium";
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "accuracy_high";
            else -> "unknown"
        }
        eventSink?.success(str)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Not used
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor != null) {
            if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                // Comparing against lastAccuracy keeps the same level from being sent twice in a
                // row.
                if (accuracy != lastAccuracy) {
                    lastAccuracy = accuracy
                    sendAccuracy(accuracy)
                }
            }
        }
    }

    override fun onListen(sink: EventSink?) {
        eventSink = sink
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            // Gives a new listener a value before any change arrives.
            sendAccuracy(lastAccuracy)
        }
    }

    override fun onCancel() {
        sensorManager.unregisterListener(this)

        eventSink = null
    }
}
