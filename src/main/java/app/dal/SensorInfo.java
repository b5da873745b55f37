/*
 * Pairs an Android Sensor with an int mode; both getters require sensor to be set.
 */
package app.dal;

import android.hardware.Sensor;

public class SensorInfo {
    public Sensor sensor;
    public int mode = 0;

    public String getSensorName() {
        return sensor.getName();
    }

    public Integer getSensorType() {
        return sensor.getType();
    }
}
