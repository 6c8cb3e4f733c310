package zennotor.apps.usb2seriallib;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

/**
 * Only code in this package can construct it, and each instance wraps one CustomUsbDevice.
 */
public final class USB2SerialAdapter {

	//////////////////////////////////////////////////////
	///////////////////// INTERFACE /////////////////////
	////////////////////////////////////////////////////
	
	/**
	 * Data Listner
	 */
	public interface DataListener {
		/**
		 * deviceId is the same value getDeviceId returns, so one listener can serve several
		 * adapters.
		 */
		public void onDataReceived(int deviceId, byte[] data);
	}
	
	
	
	
	/////////////////////////////////////////////
	///////////// MEMBER VARS //////////////////
	///////////////////////////////////////////
	
	//the link to serial adapter
	private CustomUsbDevice mDevice;
	
	/** DataListener on this device for receiving stuff */
	private DataListener mListener;
	
	/** device id */
	private int mDeviceId;
	
	
	
	/////////////////////////////////////////
	/////// CONSTRUCTOR ///////////////////
	///////////////////////////////////////
	
	/**
	 * constrctor
	 * @param device info about this device
	 */
	USB2SerialAdapter(CustomUsbDevice device) {
		//save
		mDevice = device;
		//get deviceid
		mDeviceId = device.mDevice.getDeviceId();
	}
	
	////////////////////////////////////////////////
	//////////// Protected methods /////////////////
	///////////////////////////////////////////////
	
	/**
	 * Data has been read from the device.
	 * Lets pass it up to anyone who is listening
	 * @param data
	 */
	final void receivedData(byte[] data) {
		if(SlickUSB2Serial.DEBUG) {
			// This reads data.length, so data must not be null while debugging is on.
			System.err.println("length: "+data.length+" receivedData: "+SlickUSB2Serial.convertByte2String(data));
		}
		// With no listener set, received data is dropped without error. Only one listener is held
		// at a time.
		if(mListener != null) mListener.onDataReceived(mDeviceId, data);
	}
	
	
	////////////////////////////////////////////////////
	//////////// PUBLIC METHODS /////////////////////
	//////////////////////////////////////////////////
	
	public final void setDataListener(DataListener listener) {
		// Replaces any earlier listener; passing null stops delivery.
		this.mListener = listener;
	}
	
	
	/**
	 * Send data to this serial USB OTG device
	 * @param data - byte array to send
	 */
	public final void sendData(byte[] data) {
		mDevice.sendData(data);
	}
	
	
	/**
	 * send break
	 * @param ms - ms to send break for
	 */
	public final void sendBreak(int ms) {
		mDevice.sendBreak(ms);
	}
	
	
	/**
	 * get the device id of this connection
	 */
	public final int getDeviceId() {
		// This id is read once in the constructor and cached, not re-read from the device.
		return mDeviceId;
	}
	
	
	/**
	 * Return the vendor id for this adapter 
	 */
	public final int getVendorId() {
		return mDevice.getVendorId();
	}
	
	/**
	 * Return the produt id for this adapter 
	 */
	public final int getProductId() {
		return mDevice.getProductId();
	}
	
	
	/**
	 * get the baudrate of the port
	 */
	public final BaudRate getBaudRate() {
		return mDevice.getBaudRate();
	}
	
	/**
	 * get the number of data bits for the port
	 */
	public final DataBits getDataBit() {
		return mDevice.getDataBit();
	}
	
	/**
	 * get the parity settings of the port
	 */
	public final ParityOption getParityOption() {
		return mDevice.getParityOption();
	}
	
	/**
	 * get the number of stop bits 
	 */
	public final StopBits getStopBit() {
		return mDevice.getStopBit();
	}
	
	
	
	/**
	 * set the comm settings for the port
	 * @param bdrate - baudrate (i.e. 9600, 115200 etc)
	 * @param dbits - databits
	 * @param pbit - ParityOption
	 * @param sbits - Stop bits
	 */
	public void setCommSettings(BaudRate bdrate, 
								DataBits dbits,
							    ParityOption pbit,
							    StopBits sbits) {
		// The last argument is always false here, so callers of this class cannot choose that
		// option.
		mDevice.setCommSettings(bdrate, dbits, pbit, sbits, false);
	}
	
	
	
	
}
