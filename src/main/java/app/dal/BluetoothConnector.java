/*
 * Opens an RFCOMM connection to a Bluetooth device and turns the incoming byte stream into
 * terminated messages that update a field. connect tries the UUIDs in list order. If a plain
 * socket fails, it retries the same device through a socket created by reflection, and it throws
 * once every UUID is used up or the thread is interrupted. startReading then starts a thread that
 * collects bytes until the terminator appears. Each message is stored in received and, when a
 * receiver is set, copied into that field and sent as a request. write goes through that thread,
 * so it needs startReading first; close stops the thread and closes the socket.
 */
package app.dal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects to a bluetooth device, trying each given protocol with a reflection based fallback socket.
 */
public class BluetoothConnector {

    private BluetoothDevice device;
    private BluetoothAdapter adapter;
    private int attempt;
    private SocketWrapper socket;
    public final String terminator;
    private List<UUID> uuids;
    private ConnectionThread readThread;
    private PICmobileApp app;
    private PicField receiver;
    private String received = "";

    public BluetoothConnector(PICmobileApp app, BluetoothDevice device, BluetoothAdapter adapter, String terminator, List<UUID> uuids) {
        this.device = device;
        this.adapter = adapter;
        this.terminator = terminator;
        this.uuids = uuids;
        this.app = app;
        // A null or empty list is replaced by a new one-element list holding a fixed UUID, so
        // connect always has a protocol to try and the caller's list is untouched.
        if (this.uuids == null || this.uuids.isEmpty()) {
            this.uuids = new ArrayList<UUID>();
            this.uuids.add(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
    }

    /**
     * attempt advances on every call and is never reset. Each UUID is tried once per connector,
     * and after the last one further connect calls throw straight away.
     */
    private boolean connectNext() throws IOException {
        if (this.attempt >= this.uuids.size()) return false;
        UUID protocol = this.uuids.get(this.attempt++);
        Log.i("BluetoothConnector", "Attempting to connect to Protocol: " + protocol);
        this.socket = new PlainSocketWrapper(device.createRfcommSocketToServiceRecord(protocol));
        return true;
    }

    /**
     * If connect never ran, socket is null; the resulting exception is caught and printed.
     */
    public void close() {
        Log.d("BluetoothConnector", "Closing socket");
        if (readThread != null) readThread.cancel();
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public SocketWrapper connect() throws IOException {
        boolean connected = true;
        while (true) {
            if (!this.connectNext()) {
                connected = false;
                break;
            }

            // Discovery is cancelled before every connection attempt, not just the first.
            this.adapter.cancelDiscovery();

            try {
                this.socket.connect();
                break;
            } catch (IOException e) {
                try {
                    Log.d("BluetoothConnector", "do Bluetooth socket fallback");
                    // The fallback socket comes from the plain socket's remote device. If building
                    // it fails, this.socket stays the plain wrapper. Any failure here is logged
                    // and the loop moves on to the next UUID, or stops when interrupted.
                    this.socket = new FallbackSocketWrapper(this.socket.getSocket());
                    Thread.sleep(500L); // half a sec
                    this.socket.connect();
                    break;
                } catch (FallbackException e1) {
                    Log.w("BluetoothConnector", "Could not initialize FallbackBluetoothSocket classes.", e1);
                } catch (InterruptedException e1) {
                    Log.w("BluetoothConnector", e1.getMessage(), e1);
                    // An interrupted connect stops here and keeps the thread's interrupt status.
                    Thread.currentThread().interrupt();
                    connected = false;
                    break;
                } catch (IOException e1) {
                    Log.w("BluetoothConnector", "Fallback failed. Cancelling.", e1);
                }

                // The failed sockets are closed before the next UUID is tried.
                this.close();
            }
        }

        // With two UUIDs that each fail both the plain and the fallback connect, four attempts are
        // made before this exception names the device address.
        if (!connected) throw new IOException("Could not connect to device: " + this.device.getAddress());

        return socket;
    }

    public void setReceiver(PicField receiver) {
        this.receiver = receiver;
    }

    public void startReading() {
        readThread = new ConnectionThread(this.socket);
        readThread.start();
    }

    /**
     * Delegates to the reader thread's output stream, so startReading must already have run. A
     * failed write, such as on a dropped link, throws.
     */
    public void write(byte[] bytes) throws IOException {
        readThread.write(bytes);
    }

    public static class FallbackException extends Exception {
        public FallbackException(Exception e) {
            super(e);
        }
    }

    public interface SocketWrapper {
        OutputStream getOutputStream() throws IOException;

        InputStream getInputStream() throws IOException;

        BluetoothSocket getSocket();

        void close() throws IOException;

        void connect() throws IOException;
    }

    /**
     * Passes every call straight to the wrapped socket; connect and the reader use it through
     * SocketWrapper without knowing which kind they hold.
     */
    private static class PlainSocketWrapper implements SocketWrapper {

        private BluetoothSocket socket;

        public PlainSocketWrapper(BluetoothSocket socket) {
            this.socket = socket;
        }

        public OutputStream getOutputStream() throws IOException {
            return this.socket.getOutputStream();
        }

        public InputStream getInputStream() throws IOException {
            return this.socket.getInputStream();
        }

        @Override
        public BluetoothSocket getSocket() {
            return this.socket;
        }

        public void close() throws IOException {
            this.socket.close();
        }

        public void connect() throws IOException {
            this.socket.connect();
        }

    }

    /**
     * Sends streams and connect to the reflected socket, while getSocket still returns the
     * original socket given to super. close closes both.
     */
    private class FallbackSocketWrapper extends PlainSocketWrapper {

        private BluetoothSocket fallbackSocket;

        public FallbackSocketWrapper(BluetoothSocket socket) throws FallbackException {
            super(socket);
            try {
                Class<?> clazz = socket.getRemoteDevice().getClass();
                Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE};
                // Looks up createRfcommSocket(int) on the device's class and invokes it with 1;
                // any reflection failure becomes a FallbackException.
                Method method = clazz.getMethod("createRfcommSocket", parameterTypes);
                Object[] parameters = new Object[]{1};
                this.fallbackSocket = (BluetoothSocket) method.invoke(socket.getRemoteDevice(), parameters);
            } catch (Exception e) {
                throw new FallbackException(e);
            }
        }

        public OutputStream getOutputStream() throws IOException {
            return this.fallbackSocket.getOutputStream();
        }

        public InputStream getInputStream() throws IOException {
            return this.fallbackSocket.getInputStream();
        }

        public void close() throws IOException {
            this.fallbackSocket.close();
            super.close();
        }

        public void connect() throws IOException {
            this.fallbackSocket.connect();
        }

    }

    /**
     * Streams are taken once here. If getting them fails they stay null, the first read in run
     * throws, and the thread ends.
     */
    private class ConnectionThread extends Thread {
        private final SocketWrapper socket;
        private final InputStream input;
        private final OutputStream output;
        private boolean alive = true;

        public ConnectionThread(SocketWrapper socket) {
            this.socket = socket;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
            this.input = inputStream;
            this.output = outputStream;
        }

        /**
         * Closing the socket makes a blocked read throw, which ends run through its catch even
         * before alive is checked again.
         */
        public void cancel() {
            try {
                alive = false;
                this.socket.close();
            } catch (Exception e) {
            }
        }

        public void write(byte[] bytes) throws IOException {
            Log.d("BT", "Writing bytes to stream");
            this.output.write(bytes);
            this.output.flush();
        }

        @Override
        public void run() {
            int c;
            String buf = "";

            while (alive) {
                try {
                    if ((c = input.read()) > -1) {
                        buf += (char) c;
                        // Each byte becomes one char. The match is made against the lowercased
                        // buffer, so only a lowercase terminator can match. With terminator "end",
                        // bytes "ABCEND" give received "ABCEND", keeping its case and the
                        // terminator.
                        if (buf.toLowerCase().endsWith(terminator)) {
                            received = buf;
                            Log.d("BT", "Received something:" + buf);
                            if (receiver != null) {
                                receiver.setValue(received);
                                // The field value is always set; the request is only sent when the
                                // current activity is a PICmobileActivity.
                                if (app.getCurrentActivity() instanceof PICmobileActivity)
                                    ((PICmobileActivity) app.getCurrentActivity()).sendRequest(DrawerActivity.currentInstance.buildRequestXml(receiver, receiver.getBlock(), receiver.getEventId()));
                            }
                            // The buffer is cleared after each message, so messages never overlap.
                            buf = "";
                        }
                    } else {
                        // The device closed the stream, so nothing more can arrive.
                        break;
                    }
                } catch (Exception e) {
                    // Any error, including reading from a socket closed by cancel, stops the
                    // reader thread for good.
                    if (AppUtils.debugMode) e.printStackTrace();
                    break;
                }
            }
        }
    }
}
