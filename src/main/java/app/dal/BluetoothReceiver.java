/*
 * Turns Bluetooth broadcasts into "stop" commands for BluetoothService, sent through the
 * application context. When the adapter turns off, or any exception occurs while handling a
 * broadcast, the stop carries an empty MAC address. An ACL disconnect sends the remote device's
 * address instead.
 */
package app.dal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.services.BluetoothService;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Sends the stop intent only when BluetoothService reports the address as connected or the
     * address is empty. A disconnect from an unrelated device therefore makes no service call.
     * isConnected is evaluated first, but an empty address is sent even if it returns false.
     */
    private void stopBluetoothService(String macAddress) {
        if (BluetoothService.isConnected(macAddress) || macAddress.isEmpty()) {
            Intent intent = new Intent(PICmobileApp.appContext, BluetoothService.class);
            intent.putExtra("MAC_ADDRESS", macAddress);
            intent.putExtra("MODE", "stop");
            intent.putExtra("DELIMITER", "\n");
            // startService can throw IllegalStateException, for example while the app is in the
            // background on newer Android versions. The exception is logged and swallowed, so the
            // broadcast finishes normally.
            try {
                PICmobileApp.appContext.startService(intent);
            } catch (IllegalStateException e) {
                Log.e("PICReceiver", "Unable to call BluetoothService");
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent it) {

        if (it == null) {
            return;
        }
        String action = it.getAction();
        if (action == null) {
            return;
        }
        try {
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 is the fallback when the extra is missing. It matches no adapter state,
                    // so nothing is stopped.
                    final int state = it.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Close Connections when BT is turned off
                    if (state == BluetoothAdapter.STATE_OFF) {
                        stopBluetoothService("");
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    final BluetoothDevice disconnectedDev = it.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Stops BT connection when remote device has disconnected
                    if (disconnectedDev != null) {
                        stopBluetoothService(disconnectedDev.getAddress());
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any failure while reading the action or extras falls back to a stop with an empty
            // address.
            Log.d("PICReceiver", "Something went wrong");
            ex.printStackTrace();
            stopBluetoothService("");
        }
    }
}
