/*
 * Connects to a Bluetooth device over an RFCOMM socket and carries bytes between that socket and
 * the PhysicalHandler protocol layer. connect() registers a broadcast receiver, marks the handler
 * pending and starts adapter discovery. When the discovery-finished broadcast arrives while still
 * pending, a ConnectThread opens the socket off the calling thread and passes it to connected(),
 * which starts a polling ConnectedThread and the heartbeat thread. Two states are kept side by
 * side: mState, which uses the local STATE_* constants, and the protocol state set through
 * setState. write() sends only while mState is STATE_CONNECTED, and close() and closeOnError()
 * stop the heartbeat and tear down the connected thread.
 */
package org.melnolin.apps.android.iot.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.melnolin.apps.android.iot.service.HeartbeatUtil;
import org.melnolin.apps.android.iot.service.PhysicalCallable;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.OutputCallable;

public class BluetoothSerialHandler extends PhysicalHandler implements PhysicalCallable {


    // Debugging
    private static final String TAG = "BluetoothClient";
    private static final boolean DEBUG = true;

    // Member fields
    private Handler mHandler;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord, which selects the remote service
     * the socket attaches to.
     */
    private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Target device; doDiscovery may replace it with the bonded instance that has the same name
     * and address, and the receiver reads it when it builds the ConnectThread.
     */
    BluetoothDevice device = null;
    String subscriberID = null;
    Timer timer = new Timer();

    /**
     * Starts at construction time, so getLastTxTimestamp has a value before the first write; only
     * a write made while connected updates it.
     */
    private long lastTxTimestamp = System.currentTimeMillis();

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device
    public static final int STATE_PENDING = 3;    // waiting to establish connection
    /**
     * Written only through the synchronized setMState; write() reads it under the same lock before
     * it picks up mConnectedThread.
     */
    private int mState = STATE_NONE;

    PowerManager.WakeLock wakeLock;

    @Override
    public AdapterType getAdapterType() {
        return  AdapterType.BLUETOOTH;
    }

    /**
     * Returns 0 only when isConnected() is true and the teardown completes, and -1 otherwise; the
     * heartbeat thread is stopped in every case, even when nothing is connected.
     */
    @Override
    protected int close() {
        heartbeatUtil.stopHeartbeatPingThread();
        if (isConnected()) {
            try {
                setState(SNPhysicalProtocol.State.INACTIVE);
                setMState(STATE_NONE);
                cancelConnectedThread();

                return 0;

            } catch (Exception e) {
                setState(SNPhysicalProtocol.State.ERROR);
                return -1;
            }
        }

        return -1;
    }
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;
        private String subscriberID;
        private String deviceID;

        /**
         * Creates the socket but does not connect it. The secure flag only changes the thread
         * label, since the socket is always built with createRfcommSocketToServiceRecord. If
         * creation throws, mmSocket stays null, and connect() in run() then throws a
         * NullPointerException that the generic catch turns into connectionFailed().
         */
        public ConnectThread(BluetoothDevice device, String subscriberID, String deviceID, boolean secure) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";

            this.subscriberID = subscriberID;
            this.deviceID = deviceID;


            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                tmp = device.createRfcommSocketToServiceRecord(
                        SPP_UUID);

            } catch (IOException e) {
                sendOutput(OutputCallable.OutputType.WARNING, "IOException in ConnectThread "+e.getMessage());
            }
            mmSocket = tmp;

        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
            setName("ConnectThread" + mSocketType);

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();


            } catch (Exception e) {
                sendOutput(OutputCallable.OutputType.WARNING, "Exception while initiazing connection: "+e.getMessage());


                // Close the socket
                try {


                    if (mmSocket != null) mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType +
                            " socket during connection failure", e2);
                }

                // A failed attempt reports a warning and sets the error state. Nothing here
                // retries.
                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothSerialHandler.this) {
                mConnectThread = null;
            }

            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        /**
         * Closing the socket makes a blocking connect() in run() throw, which sends the thread
         * down its failure path.
         */
        public void cancel() {
            try {

                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
            }
        }
    }

    private boolean auto_retry = false;
    private long last_received_time = 0L;
    private final static int MAX_TIMEOUT = 10000;

    private final static int MAX_RETRY_INTERVAL = 1800000;
    private static final int DEFAULT_RETRY_INTERVAL = 10000;
    private int retry_interval = DEFAULT_RETRY_INTERVAL;

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        private boolean connected = false;

        /**
         * If getting either stream fails, that field stays null; run() then throws at available(),
         * and the loop ends at once.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {

            Log.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {

                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();

            } catch (IOException e ) {
                sendOutput(OutputCallable.OutputType.WARNING, "IOEXception in ConnectedThread init"+e.getMessage());

                Log.e(TAG, "temp sockets not created", e);
            }



            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls every 100 ms instead of blocking in read. When bytes are waiting, the inherited
         * processInput consumes them, and the receive time and heartbeat count are reset only
         * after that. Any exception, including an interrupt during the sleep or a closed socket,
         * ends the loop.
         */
        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            connected = true;


            while (connected) {
                try {

                    if (mmInStream.available() > 0) {
                        processInput(mmInStream);

                        last_received_time = System.currentTimeMillis();
                        heartbeatUtil.resetHeartbeatCount();


                    }

                    Thread.sleep(100);

                } catch (Exception e) {

                    connected = false;
                }
            }
        }

        /**
         * IOExceptions are only logged, so the caller is not told the write failed, and the outer
         * write still updates lastTxTimestamp.
         */
        public void write(byte[] buffer, int num_bytes) {
            try {



                mmOutStream.write(buffer,0, num_bytes);


            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }


        /**
         * connected is cleared only when close() succeeds; if close throws, run() keeps polling
         * until the stream itself raises an exception.
         */
        public void cancel() {
            try {

                mmSocket.close();
                connected = false;
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public boolean isConnected() {
            return connected;
        }
    }

    /**
     * Takes this handler as its PhysicalCallable; it is started in connected(), stopped by close()
     * and closeOnError(), and reset on each chunk of received input.
     */
    private HeartbeatUtil heartbeatUtil = new HeartbeatUtil(this);

    private BluetoothAdapter mAdapter;

    public BluetoothSerialHandler() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    /**
     * Unlike close(), this always tears down and returns 0, without checking isConnected() and
     * without changing the protocol state.
     */
    @Override
    protected int closeOnError() {
        heartbeatUtil.stopHeartbeatPingThread();
        setMState(STATE_NONE);
        cancelConnectedThread();
        return 0;
    }

    /**
     * Synchronized with connected(), so the thread reference cannot be replaced while it is being
     * cancelled.
     */
    private synchronized void cancelConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * The thread reference is copied under the lock, and the write runs outside it so that a slow
     * stream does not hold the handler lock. When mState is not STATE_CONNECTED, the bytes are
     * dropped silently and the timestamp is left as it was.
     */
    @Override
    protected void write(byte[] writeBuf, int num_bytes) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }

        // Perform the write unsynchronized
        r.write(writeBuf, num_bytes);

        this.lastTxTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns 0 at once, and the real connection continues asynchronously once discovery finishes.
     * The receiver is registered on the given context for ACTION_DISCOVERY_FINISHED and
     * unregisters itself when that broadcast arrives.
     */
    public int connect(Context context, BluetoothDevice device, boolean secure) {

        setState(SNPhysicalProtocol.State.CONNECTING);
        serialError = false;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);

        this.device = device;

        setIdentifiers(device.getName(), null);


        Log.d(TAG, "connect to: " + this.device);

        // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING) {
            // Stops an earlier attempt that is still connecting, so two ConnectThreads do not race
            // for the same device.
            if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        }


        sendOutput(OutputCallable.OutputType.INFO, "Connection discovery: "+mAdapter);

        // The connection is started once discovery has finished
        setMState(STATE_PENDING);
        doDiscovery();

        // A carriage return is the line delimiter, and byteLineBreak holds it as bytes in the
        // platform default charset.
        lineBreak = "\r";
        byteLineBreak = lineBreak.getBytes();

        return 0;
    }

    private synchronized void setMState(int newState) {
        Log.d(TAG, "setMState() " + mState + " -> " + newState);
        mState = newState;


    }




    /**
     * The ConnectedThread is started before mState becomes STATE_CONNECTED, so any write() that
     * passes the state check finds a running thread. The protocol state, the heartbeat and
     * notifyConnect follow in that order.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        Log.d(TAG, "connected, Socket Type:" + socketType);

        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }



        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();


        setMState(STATE_CONNECTED);
        setState(SNPhysicalProtocol.State.CONNECTED);
        heartbeatUtil.startHeartbeatPingThread();
        notifyConnect(this);

    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {

        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

        for (BluetoothDevice btdevice : pairedDevices) {
            if (device != null && btdevice.getName().equals(device.getName())) {
                if (btdevice.getAddress().equals(device.getAddress())) this.device = btdevice;
            }
        }

        // If we're already discovering, stop it
        if (mAdapter != null && mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mAdapter.startDiscovery();
    }

    /**
     * For ACTION_FOUND, it adopts a found device that is not bonded and matches the target by name
     * and address. For ACTION_DISCOVERY_FINISHED, it unregisters itself and, only if still
     * pending, starts an insecure ConnectThread and moves to STATE_CONNECTING.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (BluetoothSerialHandler.this.device.getBondState() != BluetoothDevice.BOND_BONDED && BluetoothSerialHandler.this.device != null &&
                        device.getName().equals(BluetoothSerialHandler.this.device.getName())) {
                    if (device.getAddress().equals(BluetoothSerialHandler.this.device.getAddress())) {

                        sendOutput(OutputCallable.OutputType.INFO, "Setting new device "+device.getAddress());

                        BluetoothSerialHandler.this.device = device;

                    }
                }
            }


            // When discovery is finished, connect to the pending device
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                context.unregisterReceiver(this);
                sendOutput(OutputCallable.OutputType.INFO, "Finished device discovery, state: "+mState);

                if (mState == STATE_PENDING) {
                    // Here device is the handler field, because the local variable declared in the
                    // found branch is out of scope; its address is passed as the deviceID.
                    mConnectThread = new ConnectThread(device, subscriberID, device.getAddress(), false);

                    mConnectThread.start();

                    setMState(STATE_CONNECTING);

                }
            }
        }

    };



    private void connectionFailed() {
        sendOutput(OutputCallable.OutputType.WARNING, "Unable to connect to Bluetooth Device");
        // Resetting to STATE_NONE means a later connect() finds no attempt in progress.
        setMState(STATE_NONE);
        setState(SNPhysicalProtocol.State.ERROR);
    }


    /**
     * Sends the whole array by passing its length as the byte count.
     */
    @Override
    public void write(byte[] b) {

        write(b, b.length);

    }

    @Override
    public long getLastTxTimestamp() {
        return lastTxTimestamp;
    }

    /**
     * Returns a fixed value that does not depend on retry_interval.
     */
    @Override
    public int getRetryTimeout() {
        return 200;
    }
}
