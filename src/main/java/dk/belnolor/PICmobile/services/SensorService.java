/*
 * Android service that turns sensors on and off as start intents ask, counting how many requests
 * each sensor type has. It smooths each reading with a low-pass filter and keeps it in static
 * maps, so static getters such as the azimuth work without binding to the service. toggleSensor
 * registers a sensor on its first request, only counts repeat requests, and unregisters it when
 * the count falls below one. When no sensors remain, the service stops itself. onDestroy clears
 * the shared state.
 */
package dk.belnolor.PICmobile.services;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import app.dal.SensorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background service that keeps track of sensor values.
 *
 */
public class SensorService extends Service implements SensorEventListener
{
	/**
	 * Keyed by sensor type; the SensorInfo mode field holds how many outstanding start requests
	 * that type has.
	 */
	static Map<Integer, SensorInfo> registrations = new HashMap<Integer, SensorInfo>();
	/**
	 * Holds the filtered reading per sensor type; the stored arrays are changed in place by
	 * lowPassFilter, so arrays already returned to callers keep changing.
	 */
	static Map<Integer, float[]> sensorValues = new HashMap<Integer, float[]>();
	static SensorManager sensorManager;
	
	/**
	 * Returns the angle between magnetic north and the y-axis of the mobile device
	 */
	public static Float getAzimuth() {
		
		// Needs both readings, as the rotation matrix is built from gravity and the magnetic
		// field; returns null when either is missing or getRotationMatrix fails.
		if (SensorService.sensorValues.containsKey(Sensor.TYPE_MAGNETIC_FIELD) && SensorService.sensorValues.containsKey(Sensor.TYPE_ACCELEROMETER)) {
			float R[] = new float[9];
			float I[] = new float[9];
			
			if (SensorManager.getRotationMatrix(R, I, SensorService.sensorValues.get(Sensor.TYPE_ACCELEROMETER), SensorService.sensorValues.get(Sensor.TYPE_MAGNETIC_FIELD))) {
				float orientValues[] = new float[3];
				SensorManager.getOrientation(R, orientValues);
				// Element 0 of the orientation array is azimuth in radians, so the degrees lie
				// between -180 and 180.
				return (float)(Math.toDegrees(orientValues[0]));
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the latest filtered values of a specific sensor.
	 */
	public static float[] getSensorValues(int type) {
		return SensorService.sensorValues.get(type);
	}
	
	public static List<Pair<Integer, float[]>> getAllSensorValues() {
		List<Pair<Integer, float[]>> values = new ArrayList<Pair<Integer, float[]>>();
		
		for (SensorInfo info : SensorService.registrations.values()) {
			// Any exception for one entry is swallowed, so that sensor is skipped rather than
			// failing the whole list.
			try {
				Integer sensorType = info.getSensorType();
				float[] sensorValues = SensorService.sensorValues.get(info.getSensorType());
				
				// A sensor registered but with no event yet has no stored values and is left out.
				if (sensorType != null && sensorValues != null)
					values.add(new Pair<Integer, float[]>(sensorType, sensorValues));
				
			} catch (Exception e) { }
		}
		
		return values;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		if (SensorService.sensorManager == null) {
			SensorService.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		}
	}

	public void onDestroy() {
		Log.v("SensorService", "Destroying SensorService");
		super.onDestroy();
		
		// Unregisters every sensor and empties both static maps so a later instance starts with no
		// counts or stale readings.
		for (SensorInfo info : SensorService.registrations.values()) {
			SensorService.sensorManager.unregisterListener(this, info.sensor);
		}
		
		SensorService.registrations.clear();
		SensorService.sensorValues.clear();
	}
	
	public void onSensorChanged(SensorEvent event) {
		// The event array is cloned so the stored first reading is not the event's own buffer.
		SensorService.sensorValues.put(event.sensor.getType(), 
				lowPassFilter(event.values.clone(), SensorService.sensorValues.get(event.sensor.getType())));
	}
	
	/**
	 * Toggles the supplied sensor, so that it is either registered or unregistered
	 */
	private void toggleSensor(int sensorType, boolean stopSensor) {
		
		if (SensorService.registrations.containsKey(sensorType)) {
			/* Handle unregister */
			SensorInfo info = SensorService.registrations.get(sensorType);
			
			if (stopSensor) {
				// A stop request only decrements the count; for example, with two starts, the
				// first stop leaves mode at 1 and the sensor keeps running.
				info.mode--;
				if (info.mode < 1) {
					
					/* No one else needs this sensor so we can go ahead and unregister it. */
					SensorInfo removedInfo = SensorService.registrations.remove(sensorType);
					SensorService.sensorManager.unregisterListener(this, removedInfo.sensor);
					Log.d("SensorService", "UnRegister Listener for sensor: " + removedInfo.getSensorName());
					
					if (!SensorService.registrations.isEmpty()) {
						/* Only stop if none else is listening to any sensors */
						return;
					}
				} else {
					return;
				}
			} else {
				info.mode++;
				return;
			}
			
		} else if (!SensorService.registrations.containsKey(sensorType)){
			
			// A stop for an unregistered type looks up no sensor, so it falls through to the empty
			// check.
			Sensor s = stopSensor ? null : SensorService.sensorManager.getDefaultSensor(sensorType);

			// A null sensor also occurs when the device lacks that type; the service then stops
			// only if nothing else is registered.
			if (s != null) {
				SensorInfo info = new SensorInfo();
				info.sensor = s;
				info.mode = 1;
				Log.d("SensorService", "Register Listener for sensor: " + info.getSensorName());
				
				SensorService.sensorManager.registerListener(this, info.sensor, SensorManager.SENSOR_DELAY_NORMAL);
				SensorService.registrations.put(sensorType, info);
				return;
			} else if (!SensorService.registrations.isEmpty()) {
				return;
			}
		} else {
			return;
		}
		
		// Reached only when the registrations map is empty after an unregister or a failed lookup.
		stopSelf();
	}
	
	/**
	 * Handles the initialization and shutdown of the sensors
	 */
	private void handleIntent(Intent intent, int startId) {
		
		// -1 marks an absent single type; an array and a single type in one intent are both
		// handled, with the same stop flag.
		int sensorType = intent.getIntExtra("SensorType", -1);
		int[] sensorTypes = intent.getIntArrayExtra("SensorTypes");
		boolean stopSensor = intent.getBooleanExtra("StopSensor", false);
		
		if (sensorTypes != null) {
			for (int s : sensorTypes)
				toggleSensor(s, stopSensor);
		}
		
		if (sensorType != -1) {
			toggleSensor(sensorType, stopSensor);
		}
	}
	
	public static boolean hasActiveSensors() {
		return !SensorService.registrations.isEmpty();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent, startId);
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so the
		// caller must send start intents again.
		return START_NOT_STICKY;
	}

	protected float[] lowPassFilter( float[] input, float[] output ) {
	    // The first reading is stored unfiltered. Later each value moves 15% toward the new input:
	    // a previous value of 10 and an input of 20 give 10 + 10 × 0.15 = 11.5.
	    if ( output == null ) return input;  
	    float ALPHA = 0.15f;
	    for ( int i=0; i<input.length; i++ ) {
	        output[i] = output[i] + (input[i] - output[i]) * ALPHA;
	    }
	    
	    return output;
	}
	
}
