/*
 * Base for USB-to-serial adapters on Android: a subclass's connect fills in the connection,
 * interface and bulk endpoints, then init starts a thread that runs the receive loop. The loop
 * polls the IN endpoint, hands each nonempty chunk to the subclass's receivedData, and parks while
 * mPauseRead is set so setting changes can run without reads. disconnect clears mKeepRunning to
 * end the loop. Serial settings default to 9600 baud, 8 data bits, no parity and one stop bit.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

abstract class CustomUsbDevice implements Runnable {
	private final static String TAG = "CustomUsbDevice";

	public static final int MAX_PAYLOAD = 4096;
	protected AdapterConnectionListener mListener;
	/**
	 * Volatile because the reader thread reads it while other threads clear it through disconnect.
	 */
	protected volatile boolean mKeepRunning = true;
	protected UsbDevice mDevice;
	protected UsbManager mManager;
	protected UsbDeviceConnection mDeviceConnection;
	protected UsbInterface mInterface;
	protected UsbEndpoint mEndpointIn;
	protected UsbEndpoint mEndpointOut;
	protected USB2SerialAdapter mAdapter;
	protected UsbRequest mReceiveRequest;
	protected ByteBuffer mReceiveBuffer;
	protected ByteBuffer mSendBuffer;
	protected SlickUSB2Serial.BaudRate mBaudRate = SlickUSB2Serial.BaudRate.BAUD_9600;
	protected SlickUSB2Serial.DataBits mDataBit = SlickUSB2Serial.DataBits.DATA_8_BIT;
	protected SlickUSB2Serial.ParityOption mParityOption = SlickUSB2Serial.ParityOption.PARITY_NONE;
	protected SlickUSB2Serial.StopBits mStopBit = SlickUSB2Serial.StopBits.STOP_1_BIT;
	/**
	 * Shared with the reader thread, which sleeps in 100 ms steps while it is true.
	 */
	protected volatile boolean mPauseRead = false;
	/**
	 * Milliseconds the reader sleeps after each nonempty transfer.
	 */
	protected int mPollInterval;

	CustomUsbDevice(AdapterConnectionListener listener, UsbManager usbManager, int pollIntervalMS) {
		mListener = listener;
		mManager = usbManager;
		mPollInterval = pollIntervalMS;
		// Backing array reused by every bulk transfer, sized to MAX_PAYLOAD.
		mReceiveBuffer = ByteBuffer.allocate(MAX_PAYLOAD);
		mReceiveBuffer.clear();
	}

	/**
	 * Returns -1 when no device is connected; getProductId does the same.
	 */
	int getVendorId() {
		if (mDevice != null)
			return mDevice.getVendorId();
		return -1;
	}

	int getProductId() {
		if (mDevice != null)
			return mDevice.getProductId();
		return -1;
	}

	SlickUSB2Serial.BaudRate getBaudRate() {
		return mBaudRate;
	}

	SlickUSB2Serial.DataBits getDataBit() {
		return mDataBit;
	}

	SlickUSB2Serial.ParityOption getParityOption() {
		return mParityOption;
	}

	SlickUSB2Serial.StopBits getStopBit() {
		return mStopBit;
	}

	/**
	 * mDeviceConnection and mEndpointIn must be set first, since the new thread uses them at once.
	 */
	protected void init() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		int bytesRx;
		while (mKeepRunning) {
			// Any exception is printed and the loop goes on, so only mKeepRunning ends it.
			try {
				// Blocks for up to 1000 ms; a timeout or error yields a non-positive count and no
				// data is delivered.
				bytesRx = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				if (bytesRx > 0) {
					// Copies only the received bytes so the shared buffer can be overwritten by
					// the next transfer.
					receivedData(Arrays.copyOf(mReceiveBuffer.array(), bytesRx));
					try {
						Thread.sleep(mPollInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				while (mPauseRead) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The loop notices the flag only after the current transfer returns, which can take up to 1000
	 * ms.
	 */
	void disconnect() {
		mKeepRunning = false;
	}

	abstract boolean connect(UsbDevice device);

	abstract void setCommSettings(BaudRate baudRate, DataBits dataBits, ParityOption parityOption, StopBits stopBits,
			boolean forceUpdate);

	abstract void sendBreak(int milliseconds);

	abstract void sendData(byte[] data);

	abstract void receivedData(byte[] data);
}
