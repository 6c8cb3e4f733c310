package zennotor.apps.usb2seriallib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * SlickUSB2Serial - USB to serial conversion library for Android
 * 
 *
 */
public final class SlickUSB2Serial {

	public static final String VERSION = "1.7";

	private static final String TAG = "SlickUSB2Serial";
	/**
	 * Only the cleanup message in initialize checks this; other log calls always print.
	 */
	public static boolean DEBUG = true;

	/**
	 * Private action shared by the PendingIntent and the receiver filter; both must use this
	 * string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Adapters whose connect returned true. Detach removes entries and initialize clears the list.
	 */
	private static ArrayList<CustomUsbDevice> mConnectedDevices = new ArrayList<CustomUsbDevice>();	

	private static UsbManager mManager;

	private static PendingIntent mPermissionIntent;
	/**
	 * 0 = any supported adapter, 1 = force Prolific, 2 = force FTDI. connectAdapter reads it when
	 * permission arrives, and -1 ids mean no filter.
	 */
	private static int mConnectionType = 0;
	private static int mConnectionVendorId = -1;
	private static int mConnectionProductId = -1;
	private static int mPollInterval = 100;	
	/**
	 * Listener waiting for the permission result. Only one request can be pending: a second
	 * connect call before the broadcast replaces it. It is cleared once the result arrives.
	 */
	private static AdapterConnectionListener mTempListener;

	private final static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every attach asks for permission at once. A grant then connects using whatever
			// mConnectionType and mTempListener hold at that moment.
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				mManager.requestPermission(usbDevice, mPermissionIntent);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String uName = usbDevice.getDeviceName();

				int numConnectedDevices = mConnectedDevices.size();
				CustomUsbDevice cDevice = null;
				String savedName = null;
				// Matched by device name. Only the first match is disconnected and removed, and
				// the break keeps the removal from shifting the loop.
				for(int i =0;i<numConnectedDevices;i++) {
					cDevice = mConnectedDevices.get(i);
					savedName = cDevice.mDevice.getDeviceName();
					if(uName.equals(savedName)) {
						cDevice.disconnect();
						mConnectedDevices.remove(i);
						break;
					}
				}
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usb = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A missing extra counts as denied.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usb != null) {

							connectAdapter(usb, mTempListener);
							mTempListener = null;
						}
					} 
					else {
						Log.d(TAG, "permission denied for device " + usb);
						if (mTempListener != null)
							mTempListener.onAdapterConnectionError(0, "USB permission denied");
						mTempListener = null;
					}
				}
			}
		}


	};

	SlickUSB2Serial() {
		// do nothing
	}

	/**
	 * You need to call this first before any other operations!
	 * @param context
	 */
	public static final void initialize(Context context) {
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

		// no matter what, we try to clean up before any pending
		// resources are cleared
		int numDevices = mConnectedDevices.size();

		if(numDevices > 0) {
			if(DEBUG) Log.d(TAG, "cleaning old devices");
			for(int j=0;j<numDevices;j++) {
				// Each disconnect is caught on its own so one failure does not stop the rest.
				try{
					CustomUsbDevice cDevice = mConnectedDevices.get(j);
					cDevice.disconnect();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			mConnectedDevices.clear();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// mManager is null until this method runs, and every connect path uses it.
		context.registerReceiver(mUsbReceiver, filter);
	}

	/**
	 * Clean up all resources, disconnect all adapters!
	 * @param context
	 */
	public static final void cleanup(Context context) {
		// unregisterReceiver throws if the receiver is not registered, for example on a second
		// cleanup.
		try {
			context.unregisterReceiver(mUsbReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The list is not cleared here. A later initialize disconnects the same entries again and
		// then clears it.
		int numDevices = mConnectedDevices.size();
		for(int j=0;j<numDevices;j++) {
			CustomUsbDevice cDevice = mConnectedDevices.get(j);
			cDevice.disconnect();
		}
	}

	/**
	 * Automatically connect to the first supported device
	 */
	public static final void autoConnect(AdapterConnectionListener l) {
		mConnectionType = 0;
		mConnectionVendorId = -1;
		mConnectionProductId = -1;

		// HashMap order is unspecified, so "first" means first in iteration order.
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		int size = deviceList.size();
		if (size == 0) {
			Log.d(TAG, "No adapters are plugged in!");
			// Error 0 means nothing is plugged in; error 4 means no supported adapter is left
			// unconnected.
			l.onAdapterConnectionError(0, "No adapters are plugged in!");
			return;
		}

		String[] keys = new String[size];
		deviceList.keySet().toArray(keys);
		UsbDevice pDevice = null;
		UsbDevice tempDevice = null;
		for (int i = 0; i < size; i++) {

			tempDevice = deviceList.get(keys[i]);

			// are we a known device?
			if(isSupportedAdapter(tempDevice)) {
				boolean deviceFound = false;
				//OK, we're a match, but is it already connected?
				int numAlreadyConnected = mConnectedDevices.size();
				for(int j=0;j<numAlreadyConnected;j++) {
					CustomUsbDevice cDevice = mConnectedDevices.get(j);
					// Adapters count as already connected by matching device id.
					if(cDevice.mDevice.getDeviceId() == tempDevice.getDeviceId()) {
						deviceFound = true;

						break;
					}
				}

				// if the device wasn't found, use this device
				if(!deviceFound) {
					pDevice = tempDevice;
					break;
				}
			}
		}

		if (pDevice != null) {


			mTempListener = l;

			mManager.requestPermission(pDevice, mPermissionIntent);    

		} else {
			Log.d(TAG, "No known devices found!");
			l.onAdapterConnectionError(4, "No known devices found!");
		}
	}

	public static final void setPollingInterval(int millis) {
		mPollInterval = millis;
	}

	/**
	 * Attempt to connect to a Prolific chipset that is possibly 
	 * connected to the device.
	 * param l
	 */
	public static final void connectProlific(AdapterConnectionListener l) {
		connectProlific(l, -1, -1);
	}

	/** 
	 * Attempt to connect to a specific Prolific device given by pVid (vendor id)
	 * and pPid (product id)
	 * @param pVid "Vendor ID"
	 * @param pPid "Product ID"
	 */
	public static final void connectProlific(AdapterConnectionListener l, int pVid, int pPid) {

		mConnectionType = 1;
		mConnectionVendorId = pVid;
		mConnectionProductId = pPid;

		connectSpecific(l);
	}

	/**
	 * Attempt to connect to a FTDI chipset that is possibly 
	 * connected to the device. You must conect with FTDI for non-standard VID & PID
	 */
	public static final void connectFTDI(AdapterConnectionListener l) {
		connectFTDI(l, -1, -1);
	}

	/**
	 * Attempt to connect to a FTDI chipset that is possibly
	 * connected to the device. You must conect with FTDI for non-standard VID & PID
	 * @param pVid
	 * @param pPid
	 */
	public static final void connectFTDI(AdapterConnectionListener l, int pVid, int pPid) {

		mConnectionType = 2;
		mConnectionVendorId = pVid;
		mConnectionProductId = pPid;

		connectSpecific(l);
	}

	// connect to a specific adapter, to force a certain type of adapter
	private static final void connectSpecific(AdapterConnectionListener l) {
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		int size = deviceList.size();
		if (size == 0) {
			Log.d(TAG, "No adapters are plugged in!");
			l.onAdapterConnectionError(0, "No adapters are plugged in!");
			return;
		}

		String[] keys = new String[size];
		deviceList.keySet().toArray(keys);
		UsbDevice pDevice = null;
		UsbDevice tempDevice = null;
		for (int i = 0; i < size; i++) {

			tempDevice = deviceList.get(keys[i]);

			// are we at least of the same type of device that the user wants to connect to?
			if(mConnectionVendorId == -1 || mConnectionProductId == -1 ||
					(tempDevice.getVendorId() == mConnectionVendorId && tempDevice.getProductId() == mConnectionProductId)) {
				boolean deviceFound = false;
				//OK, we're a match, but is it already connected?
				int numAlreadyConnected = mConnectedDevices.size();
				for(int j=0;j<numAlreadyConnected;j++) {
					CustomUsbDevice cDevice = mConnectedDevices.get(j);
					if(cDevice.mDevice.getDeviceId() == tempDevice.getDeviceId()) {
						deviceFound = true;

						break;
					}
				}

				// if the device wasn't found, use this device
				if(!deviceFound) {
					pDevice = tempDevice;
					break;
				}
			}
		}

		if (pDevice != null) {

			mTempListener = l;
			mManager.requestPermission(pDevice, mPermissionIntent);    

		} else {
			Log.d(TAG, "No available devices!");
			l.onAdapterConnectionError(0, "No available devices!");
		}
	}

	// check if the device is supported or not
	private static final boolean isSupportedAdapter(UsbDevice device) {
		int vendorId = device.getVendorId();
		int productId = device.getProductId();

		// first check Prolific chipsets
		if((vendorId == 1659 && productId == 8963) || (vendorId == 1453 && productId == 4026)) {
			return true;
		}

		// next try FTDI chipsets
		if(vendorId == 1027 && productId == 24577) {
			return true;
		}

		// unknown device, sorry
		return false;
	}

	// called after getting permission
	private static final void connectAdapter(UsbDevice pDevice, AdapterConnectionListener l) {
		CustomUsbDevice cDevice = null;

		// For type 0, an unknown device leaves cDevice null. Nothing connects and the listener is
		// not called.
		switch(mConnectionType) {
		case 0:
			int vendorId = pDevice.getVendorId();
			int productId = pDevice.getProductId();

			// first check Prolific chipsets
			if((vendorId == 1659 && productId == 8963) || (vendorId == 1453 && productId == 4026)) {

				cDevice = new Prolific(l, mManager, mPollInterval);
				break;
			}

			// next try FTDI chipsets
			if(vendorId == 1027 && productId == 24577) {
				cDevice = new FTDI(l, mManager, mPollInterval);
				break;
			}
			break;

		case 1:
			cDevice = new Prolific(l, mManager, mPollInterval);
			break;

		case 2:
			cDevice = new FTDI(l, mManager, mPollInterval);
			break;

		}

		if(cDevice != null) {
			if(cDevice.connect(pDevice)) {
				// Only successful connections are tracked.
				mConnectedDevices.add(cDevice);
			}
		}
	}

	public final static String convertByte2String(byte[] bytes){
		return byteBuf2String(bytes, 0, bytes.length);
	}

	/**
	 * offset + len must stay within bytes. An empty range gives "".
	 */
	private final static String byteBuf2String(byte[] bytes,int offset,int  len){
		StringBuffer b =  new StringBuffer();
		int val;

		for (int i =0 + offset; i < len + offset; i++){
			// Maps a signed byte to 0..255, e.g. (byte)0xFF = -1 becomes 255 and gives "ff ", so
			// {0x0A, 0xFF} gives "0a ff ".
			val = (bytes[i] < 0) ? (int)bytes[i] + 256 : (int)bytes[i];
			b.append(convertTable[val]);

		}
		return b.toString();

	}


	static final int DEFAULT_TABLELENGTH = 256;

	/**
	 * Each entry is two lowercase hex digits and a space; 0..15 get a leading zero.
	 */
	private static final String[] convertTable = new String[DEFAULT_TABLELENGTH];

	// initialize
	static {
		for (int i =0; i < 16; i++){
			convertTable[i] = "0" + Integer.toHexString(i) + " ";

		}
		for (int i =16; i < DEFAULT_TABLELENGTH; i++){
			convertTable[i] = Integer.toHexString(i) + " ";
		}
	}

	/**
	 * Constant order must match BAUD_RATES so that BAUD_RATES[ordinal()] gives the label. The same
	 * holds for the other enums and their arrays.
	 */
	public enum BaudRate {
		BAUD_300, BAUD_600, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600, BAUD_14400, BAUD_19200, BAUD_38400, BAUD_57600, 
		BAUD_115200, BAUD_230400, BAUD_460800
	}

	public enum DataBits {
		DATA_7_BIT, DATA_8_BIT
	}

	public enum ParityOption {
		PARITY_NONE, PARITY_ODD, PARITY_EVEN
	}

	public enum StopBits {
		STOP_1_BIT, STOP_2_BIT
	}

	// 300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200, 230400, 460800
	public static final String[] BAUD_RATES = {"300", "600", "1200", "2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "460800"};

	// 7b, 8b
	public static final String[] DATA_BITS = {"7 bit", "8 bit"};

	// None, Odd, Even
	public static final String[] PARITY_OPTIONS = {"None", "Odd", "Even"};

	// 1b, 2b
	public static final String[] STOP_BITS = {"1 bit", "2 bit"};
}
