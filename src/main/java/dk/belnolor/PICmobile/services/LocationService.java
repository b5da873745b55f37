package dk.belnolor.PICmobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import dk.belnolor.PICmobile.PICmobileActivity;

import app.dal.AppUtils;
import app.dal.ServerClient;

import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service {
    private static final int[] sensorTypes = new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD};

    private LocationManager locationManager   = null;
    private Map<String,LocationListener> listeners    = new HashMap<>();

    private void stopIfIdle(){
        if (listeners.isEmpty() || !AppUtils.useGps) {
            stopSelf();
        }
    }

    /**
     * Method called when starting and when stop/destroying
     *
     * @param stopping - If the sensors are supposed to stop or not
     */
    private void startSensorService(boolean stopping) {
        Intent sensIntent = new Intent(LocationService.this, SensorService.class);
        sensIntent.putExtra("SensorTypes", sensorTypes);
        if (stopping) { sensIntent.putExtra("StopSensor", true); }
        try {
            startService(sensIntent);
        } catch (IllegalStateException e) { Log.d("PICLocationService", "Unable to call sensor service"); }
    }


    private void handleRequest(Intent intent, int startId) {

        Log.v("PICLocationService","Requested LocationService [" + startId + "]");

        if (ContextCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            Log.v("PICLocationService","Missing permissions aborting...");
            return;
        }

        if (locationManager==null) {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }

        String mode      = intent.getStringExtra("IntentMode");
        String data      = intent.getStringExtra("IntentData");
        String android_Id= intent.getStringExtra("android_id");
        String systemId  = intent.getStringExtra("systemId");
        String userId    = intent.getStringExtra("userid");

        if(mode==null) { return; }  // Nothing to start

        switch(mode) {
            case "SingleGPSTracking":
                // Start the gps with a single update connection
                if (!listeners.containsKey("SingleGPSTracking")) {
                    ContinuousLocationListener listener = new ContinuousLocationListener();
                    listener.trackingName = "SingleGPSTracking";
                    listeners.put("SingleGPSTracking", listener);
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, getMainLooper());
                }
                break;
            case "FullStopOfTracking":
                // Stop the tracking service. This is meant for killing the whole service
                Log.d("LocationService", "Total Stop");
                stopSelf();
                break;
            case "ContinuousGPSTracking":
                if (userId == null) { return; }
                AppUtils.continuousGps = true;
                if (AppUtils.useGps) {
                    ContinuousLocationListener listener = null;

                    if (listeners.containsKey("ContinuousGPSTracking")) {
                        Log.v("PICLocationService", "Updating continuous tracking details");
                        listener = (ContinuousLocationListener) listeners.get("ContinuousGPSTracking");
                        if (listener==null) { listeners.remove("ContinuousGPSTracking"); }
                    }

                    if (listener==null) {
                        listener = new ContinuousLocationListener();
                        listener.trackingName = "ContinuousGPSTracking";
                    }

                    listener.setUserId(userId);
                    listener.setSystemId(systemId);
                    listener.setDeviceId(android_Id);

                    if (!listeners.containsKey("ContinuousGPSTracking")) {
                        listeners.put("ContinuousGPSTracking", listener);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,listener);
                        // Start the sensor service
                        startSensorService(false);
                    }
                }
                break;
            case "StopContinuousGPSTracking":
                // Stop the continuous tracking, but do not kill the service
                Log.d("LocationService", "Normal Stop");
                LocationListener listener = listeners.get("ContinuousGPSTracking");
                if (listener!=null) {
                    stopListening(listener);
                    listeners.remove("ContinuousGPSTracking");
                }
                AppUtils.continuousGps = false;
                stopIfIdle();
                break;
            default:
                if(userId == null || data == null) { return; }
                String locationID = data.split(",")[1];
                if (listeners.containsKey(locationID)) {
                    Log.v("PICLocationService","GeoFence already started for location/distance aborting...");
                    break;
                }
                GeofenceLocationListener geofenceListener = new GeofenceLocationListener();
                geofenceListener.fenceId = locationID;
                geofenceListener.setDeviceId(android_Id);
                geofenceListener.setSystemId(systemId);
                geofenceListener.setUserId(userId);
                geofenceListener.parseTarget();
                listeners.put(locationID, geofenceListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, geofenceListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, geofenceListener);
                break;
        }
    }

    private boolean isBetterLocation(Location locationA,Location locationB) {
        if (locationB==null) {return true;}

        // Check whether the new location fix is newer or older
        long timeDelta = locationA.getTime() - locationB.getTime();
        final int TWO_MINUTES = 1000 * 60 * 2;
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer              = timeDelta > 0;

        if(isSignificantlyNewer) { return true; } // If it's been more than two minutes, use new location
        else if(isSignificantlyOlder) { return false; } // If the new location is older

        // Check for better accuracy
        int deltaAccuracy              = (int) (locationA.getAccuracy() - locationB.getAccuracy());
        final boolean isLessAccurate   = (deltaAccuracy > 0);
        final boolean isMoreAccurate   = (deltaAccuracy < 0);
        final boolean isSignificantlyLessAccurate = deltaAccuracy > 200;
        final boolean isFromSameProvider = stringsEqual(locationA.getProvider(), locationB.getProvider());

        if(isMoreAccurate) { return true;}  // If update is more accurate
        else if(isNewer && !isLessAccurate) { return true; } // If it's newer and accuracy not reduced
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { return true; } // Newer but not drastically less accurate & is the same provider

        return false;
    }

    public static boolean isProviderEnabled(Context context, String provider) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return null != lm && lm.isProviderEnabled(provider);
    }

    private boolean stringsEqual(String a, String b) {
        if (a==null) { return b==null; }
        return (a.equals(b));
    }

    private void stopListening(LocationListener listener) {
        if (ContextCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(listener);
    }

    // Override Methods

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("PICLocationService","Destroying LocationService");

        // Stop sensors
        startSensorService(true);

        for (LocationListener listener : listeners.values()) { stopListening(listener); }
        listeners.clear();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) { handleRequest(intent, startId); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        handleRequest(intent, startID);
        return START_NOT_STICKY;
    }


    // Inner classes

    private class GeofenceLocationListener implements LocationListener{
        private String systemId = "";
        private String deviceId = "";
        private String userId = "";
        private String eventCode    = "";
        private Location targetLocation = null;
        private int radius = -1;
        String fenceId;
        private Location lastLocation = null;

        public GeofenceLocationListener() {}

        void setDeviceId(String deviceId) { if (deviceId!=null) { this.deviceId = deviceId; } }

        void setSystemId(String systemId) { if (systemId!=null) { this.systemId = systemId; } }

        void setUserId(String userId) { if (userId!=null) { this.userId = userId; } }

        void parseTarget() {
            /* fenceId:
             * lat, long, distance, eventcode
             */
            String[] parts = fenceId.split("\u0002");
            Log.v("PICLocationService","Setting wanted info: Lat:"+parts[0]+" Long:"+parts[1]+" Dist:"+parts[2]);
            try { eventCode = parts[3]; } catch (Exception e) { eventCode = "UnknownEventCode"; }
            targetLocation =  new Location(LocationManager.GPS_PROVIDER);
            targetLocation.setLatitude(Double.parseDouble(parts[0]));
            targetLocation.setLongitude(Double.parseDouble(parts[1]));
            radius = Integer.parseInt(parts[2]);
        }

        @Override
        public void onLocationChanged(Location location) {

            if(!isBetterLocation(location,lastLocation)) { return; }
            lastLocation = location;

            float distance = location.distanceTo(targetLocation);

            if (distance<=radius) {
                Log.v("PICLocationService","Within Distance of Location stopping listener");
                stopListening(this);
                // Make call to server
                new SendDataTask().execute("$PICGeoFence",deviceId,userId,systemId,eventCode,fenceId);
                listeners.remove(fenceId);
                if (listeners.isEmpty()) {
                    stopIfIdle();
                } else{
                    Log.v("PICLocationService","Remaining Geofences: "+listeners.size());
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }

    private class ContinuousLocationListener implements LocationListener{
        String  trackingName;
        private String systemId = "";
        private String deviceId = "";
        private String userId   = "";
        private boolean firstFix = true;

        public ContinuousLocationListener() {}

        void setDeviceId(String deviceId) { if (deviceId!=null) { this.deviceId = deviceId; } }

        void setSystemId(String systemId) { if (systemId!=null) { this.systemId = systemId; } }

        void setUserId(String userId)     { if (userId!=null)   { this.userId   = userId; } }

        @Override
        public void onLocationChanged(Location location) {
            if (firstFix || isBetterLocation(location, PICmobileActivity.lastLocation)) {
                firstFix = false;
                PICmobileActivity.lastLocation = location;

                if (AppUtils.continuousGps && trackingName.equals("ContinuousGPSTracking")) {
                    if (!userId.equalsIgnoreCase("demo_1")) {
                        Float azimuth = SensorService.getAzimuth();
                        String heading = (azimuth!=null) ? String.valueOf(azimuth) : "";
                        new SendDataTask().execute("$PIC",
                                deviceId,
                                userId,
                                systemId,
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                String.valueOf(location.getAltitude()),
                                String.valueOf(location.getSpeed()),
                                String.valueOf(location.getBearing()),
                                String.valueOf(location.getAccuracy()),
                                heading);
                    }
                } else {
                    listeners.remove(trackingName);
                    if(listeners.isEmpty()) { stopIfIdle(); }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && trackingName.equals("SingleGPSTracking")) {
                stopListening(this);
                listeners.remove(trackingName);
            }
        }

        @Override
        public void onProviderEnabled(String provider) { }
    }

    static class SendDataTask extends AsyncTask<String, Void, Void>{
        @Override protected Void doInBackground(String... parts) {
            String data = (parts.length>3) ? parts[3] : "";
            ServerClient.sendGps(TextUtils.join(",", parts), data);
            return null;
        }
    }
}
