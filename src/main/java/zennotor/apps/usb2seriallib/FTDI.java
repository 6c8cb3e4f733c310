/*
 * Drives an FTDI adapter over the Android USB host API. connect picks the first interface that can
 * be claimed and has both bulk IN and OUT endpoints, then init starts the reader thread, sends
 * setup control requests and pushes the current serial settings. Settings and breaks are written
 * as vendor control transfers built from getBaudValue and getDataValue, while mPauseRead holds the
 * reader loop idle. Received chunks lose their two leading bytes before receivedData forwards them
 * to the USB2SerialAdapter, which exists only after a successful connect.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

final class FTDI extends CustomUsbDevice {

	private final static String TAG = "FTDI";

	FTDI(AdapterConnectionListener listener, UsbManager usbManager, int pollIntervalMS) {
		super(listener, usbManager, pollIntervalMS);
	}

	@Override
	protected void init() {
		super.init();
		mDeviceConnection.controlTransfer(0x40, 0x00, 0x0000, 0, null, 0x00, 100);

		mDeviceConnection.controlTransfer(0x40, 0x09, 0x0010, 0, null, 0, 100);
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, true);
	}

	/**
	 * Maps each BaudRate to the value sent with request 0x03; any rate without a case falls back
	 * to the same value as BAUD_9600.
	 */
	private int getBaudValue(BaudRate baudRate) {
		int baudValue;
		switch (baudRate) {
		case BAUD_300:
			baudValue = 0x2710;
			break;
		case BAUD_600:
			baudValue = 0x1388;
			break;
		case BAUD_1200:
			baudValue = 0x09C4;
			break;
		case BAUD_2400:
			baudValue = 0x04E2;
			break;
		case BAUD_4800:
			baudValue = 0x0271;
			break;
		case BAUD_9600:
			baudValue = 0x4138;
			break;
		case BAUD_14400:
			baudValue = 0x80D0;
			break;
		case BAUD_19200:
			baudValue = 0x809C;
			break;
		case BAUD_38400:
			baudValue = 0xC04E;
			break;
		case BAUD_57600:
			baudValue = 52;
			break;
		case BAUD_115200:
			baudValue = 26;
			break;
		case BAUD_230400:
			baudValue = 13;
			break;
		case BAUD_460800:
			baudValue = 0x4006;
			break;
		default:
			baudValue = 0x4138;
			break;
		}
		return baudValue;
	}

	/**
	 * The low byte is 0x08 for DATA_8_BIT and 0x07 otherwise. Parity adds 0x000 for PARITY_NONE,
	 * 0x100 for PARITY_ODD and 0x200 for any other option. Any stop setting other than STOP_1_BIT
	 * adds 0x1000. For example, 7 data bits, odd parity and one stop bit give 0x0107, and 0x1107
	 * with any other stop setting.
	 */
	private int getDataValue(DataBits dataBits, ParityOption parityOption, StopBits stopBits) {
		if (stopBits == StopBits.STOP_1_BIT) {
			if (dataBits == DataBits.DATA_8_BIT) {
				if (parityOption == ParityOption.PARITY_NONE) {
					return 0x0008;
				} else if (parityOption == ParityOption.PARITY_ODD) {
					return 0x0108;
				} else {
					return 0x0208;
				}
			} else {
				if (parityOption == ParityOption.PARITY_NONE) {
					return 0x0007;
				} else if (parityOption == ParityOption.PARITY_ODD) {
					return 0x0107;
				} else {
					return 0x0207;
				}
			}
		} else {
			if (dataBits == DataBits.DATA_8_BIT) {
				if (parityOption == ParityOption.PARITY_NONE) {
					return 0x1008;
				} else if (parityOption == ParityOption.PARITY_ODD) {
					return 0x1108;
				} else {
					return 0x1208;
				}
			} else {
				if (parityOption == ParityOption.PARITY_NONE) {
					return 0x1007;
				} else if (parityOption == ParityOption.PARITY_ODD) {
					return 0x1107;
				} else {
					return 0x1207;
				}
			}
		}
	}

	@Override
	boolean connect(UsbDevice device) {

		int totalEndpoint;
		UsbInterface iface;
		UsbEndpoint endPoint;
		UsbDeviceConnection usbConnection;

		// Holds the interface count; with zero, the listener gets error code 1 and nothing is
		// opened.
		totalEndpoint = device.getInterfaceCount();

		if (totalEndpoint == 0) {
			if (mListener != null)
				mListener.onAdapterConnectionError(1,
						"No Usb Interfaces Found!");
			return false;
		}
		// Releases and closes any earlier connection before trying the new device, so at most one
		// connection is held.
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
		}
		for (int i = 0; i < totalEndpoint; i++) {
			iface = device.getInterface(i);
			// A fresh connection is opened for each interface tried and closed again if the claim
			// or the endpoint search fails.
			usbConnection = mManager.openDevice(device);
			if (usbConnection != null) {
				Log.d(TAG, "open succeeded");
				// The true argument forces the claim, detaching a kernel driver that holds the
				// interface.
				if (usbConnection.claimInterface(iface, true)) {
					mDevice = device;
					mDeviceConnection = usbConnection;
					mInterface = iface;

					mEndpointIn = null;
					mEndpointOut = null;

					int usbEndpointCount = mInterface.getEndpointCount();
					for (int j = 0; j < usbEndpointCount; j++) {
						endPoint = mInterface.getEndpoint(j);
						// Only bulk endpoints count; if several share a direction, the last one
						// found wins.
						if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (endPoint.getDirection() == UsbConstants.USB_DIR_IN)
								mEndpointIn = endPoint;
							else if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
								mEndpointOut = endPoint;
						}
					}
					// Without both directions this interface is unusable, so the state is reset
					// and the next interface is tried.
					if ((mEndpointIn == null) || (mEndpointOut == null)) {
						usbConnection.releaseInterface(iface);
						usbConnection.close();
						mDevice = null;
						mDeviceConnection = null;
						mInterface = null;
						continue;
					}

					// The reader thread starts before mAdapter is assigned; receivedData drops
					// anything read in that gap.
					init();
					mAdapter = new USB2SerialAdapter(this);
					if (mListener != null) {
						mListener.onAdapterConnected(mAdapter);
					}
					return true;
				} else {
					Log.d(TAG, "claim interface failed");
					usbConnection.close();
				}
			}
		}
		// Reached when no interface could be opened, claimed and given both endpoints; the
		// listener gets error code 3.
		if (mListener != null)
			mListener.onAdapterConnectionError(3,
					"Could not find all necessary endpoints!");
		return false;
	}

	/**
	 * synchronized lets only one send run at a time on this instance, which also keeps the shared
	 * mSendBuffer from being replaced mid-send.
	 */
	@Override
	protected synchronized void sendData(byte[] data) {
		// The whole array is queued as one request; completion is awaited before it is closed.
		mSendBuffer = ByteBuffer.wrap(data);
		UsbRequest usbRequest = new UsbRequest();
		usbRequest.initialize(mDeviceConnection, mEndpointOut);
		usbRequest.setClientData("Send Request");
		// If queueing fails the wait is skipped, but the request is still closed.
		if (usbRequest.queue(mSendBuffer, mSendBuffer.capacity())) {
			mDeviceConnection.requestWait();
		}
		usbRequest.close();
	}

	@Override
	void setCommSettings(BaudRate baudRate, DataBits dataBits, ParityOption parityOption, StopBits stopBits,
			boolean forceUpdate) {
		// Skips all transfers when nothing changed, unless forceUpdate is set.
		if (forceUpdate || mBaudRate != baudRate || mDataBit != dataBits || mParityOption != parityOption || mStopBit != stopBits) {
			// Holds the reader loop, which checks mPauseRead after each bulk transfer, then waits
			// one poll interval before reconfiguring.
			mPauseRead = true;
			try {
				Thread.sleep(mPollInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int value = getBaudValue(baudRate);
			int index = 0;
			mDeviceConnection.controlTransfer(0x40, 0x03, value, index, null, 0, 100);

			mDeviceConnection.controlTransfer(0x40, 0x01, 0x0202, 00, null, 0, 100);

			mDeviceConnection.controlTransfer(0x40, 0x01, 0x0101, 00, null, 0, 100);
			// The combined value from getDataValue goes out with request 0x04; sendBreak reuses
			// the same encoding.
			value = getDataValue(dataBits, parityOption, stopBits);
			mDeviceConnection.controlTransfer(0x40, 0x04, value, 00, null, 0, 100);

			mDeviceConnection.controlTransfer(0x40, 0x02, 0x0000, 00, null, 0, 100);

			mDeviceConnection.controlTransfer(0x40, 0x06, 0x0000, 00, null, 0, 100);
			mDeviceConnection.controlTransfer(0x40, 0x06, 0x0000, 00, null, 0, 100);

			// Stored only after the transfers, so the change check compares against the settings
			// last written.
			mBaudRate = baudRate;
			mDataBit = dataBits;
			mParityOption = parityOption;
			mStopBit = stopBits;
			mPauseRead = false;
		}
	}

	@Override
	void sendBreak(int milliseconds) {
		// Holds reads for 100 ms, then writes the line value with 0x4000 added for the given
		// milliseconds and writes it back without it.
		mPauseRead = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int value = getDataValue(mDataBit, mParityOption, mStopBit);
		// Uses a 2 ms timeout, unlike the 100 ms of the other transfers.
		mDeviceConnection.controlTransfer(0x40, 0x04, value | 0x4000, 0, null, 0, 2);
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mDeviceConnection.controlTransfer(0x40, 0x04, value, 0, null, 0, 100);
		mPauseRead = false;
	}

	/**
	 * Combines the bytes at offset and offset + 1 into an unsigned 16-bit value; negative bytes
	 * get 256 added, so 0xFF counts as 255. For {0x34, 0x12} it returns 0x1234, or 0x3412 with
	 * bigEndian true. The array must hold offset + 2 bytes.
	 */
	static int byte2int2(byte[] b, int offset, boolean bigEndian) {
		int i1, i2;
		if (b[0 + offset] < 0)
			i1 = b[0 + offset] + 256;
		else
			i1 = (int) (b[0 + offset]);
		if (b[1 + offset] < 0)
			i2 = b[1 + offset] + 256;
		else
			i2 = (int) (b[1 + offset]);
		return (bigEndian ? i2 + i1 * 256 : i1 + i2 * 256);
	}

	@Override
	void receivedData(byte[] data) {
		
		// The debug print runs only when SlickUSB2Serial.DEBUG is set.
		if ( mAdapter != null ) {
			if (SlickUSB2Serial.DEBUG) System.err.println("FTDI data length: " + data.length + " received data: " +  SlickUSB2Serial.convertByte2String(data));
			mAdapter.receivedData(data);
		}
	}

	/**
	 * Overrides the base loop to skip the leading bytes and to sleep only when mPollInterval is
	 * positive.
	 */
	@Override
	public void run() {
		int bytesRx;
		while (mKeepRunning) {
			try {
				bytesRx = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				// the first two bytes of each transfer are the FTDI modem status
				if (bytesRx > 2) {
					// A transfer of two bytes or fewer is ignored; 10 bytes received yield an
					// 8-byte array.
					receivedData(Arrays.copyOfRange(mReceiveBuffer.array(), 2, bytesRx));
					
					if ( mPollInterval > 0 ) {
						try {
							Thread.sleep(mPollInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Parks in 100 ms steps while setCommSettings or sendBreak holds the reader.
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
}
