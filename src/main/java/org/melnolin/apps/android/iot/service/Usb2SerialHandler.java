/*
 * Drives a USB-to-serial adapter through the SlickUSB2Serial library as a UART physical link. open
 * stores the serial settings and asks the library to connect a Prolific or FTDI adapter; the
 * library then calls onAdapterConnected, which registers this object for incoming data, maps the
 * settings onto library enums, marks the link CONNECTED and starts the heartbeat. Incoming bytes
 * go to processInput and reset the heartbeat count, while writes go to the adapter and record
 * their time. close and closeOnError set INACTIVE or ERROR and stop the heartbeat, and only close
 * drops the adapter.
 */
package org.melnolin.apps.android.iot.service;

import android.util.Log;

import java.io.ByteArrayInputStream;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.protocol.phy.UARTSerialHandler;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

import zennotor.apps.usb2seriallib.AdapterConnectionListener;
import zennotor.apps.usb2seriallib.SlickUSB2Serial;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;
import zennotor.apps.usb2seriallib.USB2SerialAdapter;

/**
 * Serves at once as the library's connection and data listener and as the PhysicalCallable handed
 * to HeartbeatUtil.
 */
public class Usb2SerialHandler extends UARTSerialHandler implements AdapterConnectionListener, USB2SerialAdapter.DataListener, PhysicalCallable {

    /**
     * Set in onAdapterConnected and cleared by close; while it is null, writes return without
     * sending.
     */
    private USB2SerialAdapter mSelectedAdapter;

    private static final String TAG = "myLab_serial_usb_driver";

    /**
     * Chooses the library connect call used by open and by the unknown-ID retry; false, the
     * default, means FTDI, so it must be set before open.
     */
    private boolean prolific = false;

    /**
     * Stored by open and read by onAdapterConnected, so open must run before the adapter connects.
     */
    private SerialDriverSettings settings = null;

    private HeartbeatUtil heartbeatUtil;

    /**
     * Starts at construction time and is refreshed after each send that does not throw.
     */
    private long lastTxTimestamp;

    public Usb2SerialHandler() {
        super();
        lastTxTimestamp = System.currentTimeMillis();
        heartbeatUtil = new HeartbeatUtil(this);
    }

    @Override
    protected int close() {
        setState(SNPhysicalProtocol.State.INACTIVE);
        heartbeatUtil.stopHeartbeatPingThread();
        // The library releases the adapter itself; later writes are dropped.
        mSelectedAdapter = null;
        // Always reports 0, whatever the state before closing.
        return 0;
    }

    @Override
    protected int open(SerialDriverSettings settings) {
        this.settings = settings;
        Notification.report(toString(), Severity.INFO, "Connecting serial device: " + ((prolific) ? "prolific" : "FTDI"));
        Log.d(TAG,"Usb2SerialHandler Open Adapter: " + prolific);
        if ( prolific )
            SlickUSB2Serial.connectProlific ( this );
        else
            SlickUSB2Serial.connectFTDI(this);
        // Returns 1 right after asking the library to connect; the outcome arrives through
        // onAdapterConnected or onAdapterConnectionError.
        return 1;
    }

    @Override
    protected int closeOnError() {
        // Unlike close, this keeps mSelectedAdapter, so writes can still reach the adapter while
        // in the ERROR state.
        setState(SNPhysicalProtocol.State.ERROR);
        heartbeatUtil.stopHeartbeatPingThread();
        return 0;
    }

    @Override
    public void write(byte[] data) {
        // The two-argument write always sends the whole array, so nbBytes does not limit what is
        // sent.
        write(data, data.length);
    }

    @Override
    public long getLastTxTimestamp() {
        return lastTxTimestamp;
    }

    @Override
    protected void write(byte[] data, int nbBytes) {
        if ( mSelectedAdapter == null )
            return;
        try {
            // txCount grows before sending, so a send that throws is still counted while
            // lastTxTimestamp keeps its old value.
            txCount += data.length;
            mSelectedAdapter.sendData(data);
            lastTxTimestamp = System.currentTimeMillis();
        }
        catch (Exception e) {
            // Ignore on transient error like bad connecion
        }
    }

    @Override
    public void onDataReceived(int channelId, byte[] optionalChannelParameters) {
        // The received bytes arrive in the second argument and are wrapped as a stream for the
        // inherited processInput.
        processInput(new ByteArrayInputStream(optionalChannelParameters));
        // Any received data resets the heartbeat count, whatever its content.
        heartbeatUtil.resetHeartbeatCount();
    }

    @Override
    public void onAdapterConnected(USB2SerialAdapter mSelectedAdapter) {
        // The data listener is registered before the adapter is stored and before the comm
        // settings are applied.
        mSelectedAdapter.setDataListener(this);
        this.mSelectedAdapter = mSelectedAdapter;

        Notification.report(toString(), Severity.INFO, "Adapter " + mSelectedAdapter.getDeviceId() + " Connected!");
        Log.d(TAG,"Usb2SerialHandler Adapter Connected: " + mSelectedAdapter);
        int baudRate = settings.baudRate.getValue();
        // Baud rates outside the listed values, for example 1200, fall back to 57600.
        BaudRate serialDriverBaud = BaudRate.BAUD_57600;
        if (baudRate == 2400) {
            serialDriverBaud = BaudRate.BAUD_2400;
        } else if (baudRate == 4800) {
            serialDriverBaud = BaudRate.BAUD_4800;
        } else if (baudRate == 9600) {
            serialDriverBaud = BaudRate.BAUD_9600;
        } else if (baudRate == 14400) {
            serialDriverBaud = BaudRate.BAUD_14400;
        } else if (baudRate == 19200) {
            serialDriverBaud = BaudRate.BAUD_19200;
        } else if (baudRate == 38400) {
            serialDriverBaud = BaudRate.BAUD_38400;
        } else if (baudRate == 57600) {
            serialDriverBaud = BaudRate.BAUD_57600;
        } else if (baudRate == 115200) {
            serialDriverBaud = BaudRate.BAUD_115200;
        }
        int dataBits = settings.dataBits.getValue();
        // Only 7 selects seven data bits; any other value, for example 6, gives eight.
        DataBits serialDriverDataBits = DataBits.DATA_8_BIT;
        if (dataBits == 7) {
            serialDriverDataBits = DataBits.DATA_7_BIT;
        }
        // Parity is matched on its toString text, so any text other than "Even" or "Odd" gives no
        // parity.
        String p = settings.parity.toString();
        ParityOption serialDriverParityBits = ParityOption.PARITY_NONE; // Defaults!
        if (p.equals("Even")) {
            serialDriverParityBits = ParityOption.PARITY_EVEN;
        } else if (p.equals("Odd")) {
            serialDriverParityBits = ParityOption.PARITY_ODD;
        }
        int stopBits = settings.stopBits.getValue();
        StopBits serialDriverStopBits = StopBits.STOP_1_BIT; // Defaults!
        // Only 2 selects two stop bits; any other value gives one.
        if (stopBits == 2) {
            serialDriverStopBits = StopBits.STOP_2_BIT;
        }
        mSelectedAdapter.setCommSettings(serialDriverBaud, serialDriverDataBits, serialDriverParityBits, serialDriverStopBits);

        // The state turns CONNECTED only after the comm settings have been applied to the adapter.
        setState(SNPhysicalProtocol.State.CONNECTED);

        // The heartbeat starts only once the adapter is connected and configured.
        heartbeatUtil.startHeartbeatPingThread();
    }

    @Override
    public void onAdapterConnectionError(int errno, String errdesc) {
        // 4: adapter with unknown ids, retry the connection
        if (errno == 4) {
            Notification.report(toString(), Severity.ERROR, "ERROR_UNKNOWN_IDS: " + errdesc);
            // The retry uses the same adapter type and keeps no count, so repeated errors with
            // this code keep reconnecting.
            if (prolific)
                SlickUSB2Serial.connectProlific ( this );
            else
                SlickUSB2Serial.connectFTDI(this);
        } else {
            // Other errors are only reported, and the link state is left as it was.
            Notification.report(toString(), Severity.ERROR, "Adapter Connection Error: " + errdesc);
        }
    }

    public boolean isProlific() {
        return prolific;
    }

    public void setProlific(boolean prolific) {
        // Takes effect on the next open or unknown-ID retry, not on an adapter already connected.
        this.prolific = prolific;
    }

    @Override
    public int getRetryTimeout() {
        // A fixed 200, independent of settings or adapter type.
        return 200;
    }
}
