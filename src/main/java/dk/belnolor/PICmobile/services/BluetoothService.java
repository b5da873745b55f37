/*
 * Keeps Bluetooth links to devices open in the background, keyed by MAC address in one static map
 * shared by the service and its static helpers. A start command with MODE "start" builds a
 * BluetoothConnector and calls connect, which stores a null placeholder until a background connect
 * succeeds and then swaps in the connector. MODE "stop" removes and closes one link and stops the
 * service once the map is empty. sendMessage, disconnect and disconnectWhenReady act on the same
 * map from AsyncTasks, waiting while a key still maps to the placeholder, and onDestroy closes the
 * stored connectors and empties the map.
 */
package dk.belnolor.PICmobile.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import dk.belnolor.PICmobile.PICmobileApp;

import app.dal.BluetoothConnector;
import app.dal.BluetoothReceiver;
import app.dal.PicField;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BluetoothService extends Service {

    private static BluetoothAdapter    adapter = null;
    /**
     * Created and registered at most once, by onStartCommand, and unregistered in onDestroy. It
     * listens for adapter state changes and ACL disconnect events.
     */
    private static BluetoothReceiver   receiver = null;
    /**
     * Static so the static send and disconnect methods can reach the map without a service
     * instance; synchronized because their tasks and the connect task use it from worker threads.
     */
    private static Map<String, BluetoothConnector> connections = Collections.synchronizedMap(new HashMap<String, BluetoothConnector>());

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BTService", "Destroying BluetoothService");
        if (receiver!=null) { unregisterReceiver(receiver); receiver = null; }
        // An exception from any close ends the loop and is dropped. The map is cleared either way,
        // so a later start begins with no keys.
        try {
            for (BluetoothConnector connection : connections.values()) { connection.close(); }
        } catch (Exception ignored) {}
        connections.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleCommand runs first. Even if it calls stopSelf, the receiver is still registered
        // below, and onDestroy unregisters it.
        handleCommand(intent, startId);
        if (receiver==null) {
            receiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(receiver, filter);
        }
        // Not sticky: if the process is killed the service is not recreated, and links come back
        // only through new start commands.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent, int startID) {
        Log.d("BTService", "Bluetooth Service Called " + startID);
        try {
            // Fetch adapter
            if (adapter==null) { adapter = BluetoothAdapter.getDefaultAdapter(); }
            // With no adapter, or with Bluetooth switched off, the service stops itself and the
            // command is ignored.
            if (adapter==null || !adapter.isEnabled()) { stopSelf(); return; }

            // A null intent or a missing MODE throws here or in the comparisons below. The catch
            // at the end logs it, and the command has no effect.
            final String SERVICE_MODE = intent.getStringExtra("MODE");      // Stop, Start
            final String MAC_ADDRESS  = intent.getStringExtra("MAC_ADDRESS");
            final String DELIMITER    = intent.getStringExtra("DELIMITER");

            Log.d("BTService", "Mode      : " + SERVICE_MODE);
            Log.d("BTService", "MAC-adress: " + MAC_ADDRESS);
            Log.d("BTService", "Delimiter : " + DELIMITER);

            if (adapter != null) {
                if (SERVICE_MODE.equalsIgnoreCase("stop")) {
                    // Close connection
                    final BluetoothConnector connection = connections.remove(MAC_ADDRESS);
                    if (connection!=null) {
                        connection.close();
                        Log.d("BTService", "Bluetooth socket closed: " + MAC_ADDRESS);
                    }
                    // This also runs when the MAC had no entry, so a stop for an unknown device
                    // still stops an otherwise idle service.
                    if (connections.isEmpty()) { stopSelf(); }
                } else if (SERVICE_MODE.equalsIgnoreCase("start")) {
                    // Open connection
                    if (!connections.containsKey(MAC_ADDRESS)) {
                        BluetoothDevice device = adapter.getRemoteDevice(MAC_ADDRESS);
                        BluetoothConnector connection = new BluetoothConnector((PICmobileApp)getApplicationContext(), device, adapter, DELIMITER, null);
                        connect(MAC_ADDRESS, connection);
                    }
                }

            } else { Log.e("BTService", "Bluetooth Adapter is null"); }
        } catch (Exception e) { Log.e("BTService", "Bluetooth error --- "); }
    }


    // Properties


    public static boolean isConnected(final String MAC_ADDRESS) { return connections.containsKey(MAC_ADDRESS); }


    // Public instruction methods


    /*
     * Method will disconnect connection to device if it exists
     */
    public static void disconnect(final PicField field) {
        if (field==null) { return; }
        // Passing null as the field detaches any receiver from an open connector; the connector
        // itself stays in the map.
        closeConnection(field.getId(), null);
    }

    /*
     * Method will disconnect all connection to device if it exists.
     * It will wait until the connection is open before disconnecting
     */
    public static void disconnectWhenReady(final PicField field) {
        if (field==null) { return; }
        new AsyncTask<Void,Void,Void>(){
            @Override protected Void doInBackground(Void... voids) {
                // Polls every 500 ms while the key maps to the placeholder. The loop ends once the
                // connect succeeds, fails or the key is removed; an interrupt ends the task early.
                while (connections.containsKey(field.getId()) && connections.get(field.getId())==null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) { return null; }
                }
                // For an open connector, this hands the field to it as receiver. If the key is
                // gone by now, nothing happens.
                closeConnection(field.getId(), field);
                return null;
            }
        }.execute();
    }

    /*
     * Method will send message for deviceID if connected, otherwise nothing happens
     */
    public static void sendMessage(final String ID, final String message) {
        new AsyncTask<Void,Void,Void>(){
            @Override protected Void doInBackground(Void... voids) {
                // Uses the same placeholder wait as disconnectWhenReady. If the connect fails, the
                // key disappears and the check below skips the send.
                while (connections.containsKey(ID) && connections.get(ID)==null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) { return null; }
                }
                if (connections.containsKey(ID)) {
                    String msg = message;
                    BluetoothConnector connection = connections.get(ID);
                    if (connection!=null) {
                        // Example: with terminator "\n", "ABC" is sent as "ABC\n", while "ABC\n"
                        // is sent unchanged.
                        if (!msg.endsWith(connection.terminator)) { msg += connection.terminator; }
                        try {
                            // getBytes encodes with the platform default charset.
                            connection.write(msg.getBytes());
                        } catch (IOException e) {
                            // The link has dropped: it is closed and removed, so a later start
                            // connects again.
                            connections.remove(ID);
                            connection.close();
                            Log.e("BTService", "Bluetooth write failed: " + ID);
                        }
                    }

                }
                return null;
            }}.execute();
    }


    // Private routines


    private static void closeConnection(final String ID, final PicField field) {
        if (!connections.containsKey(ID)) { return; }
        BluetoothConnector connection = connections.get(ID);
        // A placeholder key is simply removed. A live connector is kept and only its receiver is
        // replaced.
        if (connection==null) {
            connections.remove(ID);
        } else {
            connection.setReceiver(field);
        }
    }

    public static void connect(final String MAC_ADDRESS, final BluetoothConnector connection) {
        // The null placeholder goes in before the task starts so concurrent starts are ignored
        // and senders wait.
        connections.put(MAC_ADDRESS, null);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                try {
                    // Runs on the AsyncTask worker thread. On any failure the placeholder is
                    // removed, so a later start can try again.
                    connection.connect();
                    Log.d("BTService", "Bluetooth socket connected: " + MAC_ADDRESS);
                    return "OK";
                } catch (Exception e) {
                    connections.remove(MAC_ADDRESS);
                    connection.close();
                    Log.e("BTService", "Bluetooth failed: " + MAC_ADDRESS);
                    e.printStackTrace(System.err);
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String status) {
                if (status.equalsIgnoreCase("OK")) {
                    // onPostExecute runs on the main thread. The connector replaces the
                    // placeholder only after reading has started, so waiting senders and
                    // disconnectWhenReady go on against a link that is already reading.
                    connection.startReading();
                    Log.d("BTService", "Bluetooth socket thread started: " + MAC_ADDRESS);
                    connections.put(MAC_ADDRESS, connection);
                }
            }
        }.execute();
    }



}
