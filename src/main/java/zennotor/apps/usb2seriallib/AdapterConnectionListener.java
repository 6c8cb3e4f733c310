package zennotor.apps.usb2seriallib;

/**
 * Receives the outcome of a connect request. The adapter arrives once the USB permission is
 * granted and its endpoints are set up.
 */
public interface AdapterConnectionListener {

	/**
	 * The adapter is open and ready for setCommSettings and data.
	 */
	public void onAdapterConnected(USB2SerialAdapter adapter);

	/**
	 * errno 0: nothing plugged in or no device available, 1: no USB interface, 3: endpoints
	 * missing, 4: no known device (autoConnect only).
	 */
	public void onAdapterConnectionError(int errno, String errdesc);
}
