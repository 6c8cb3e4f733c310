/*
 * Finds USB devices and describes them for the handlers. listDevices walks the hub tree from the
 * root hub, collecting either the devices whose vendor and product IDs equal a given pair or the
 * devices that match any of three filter lists. getUsbPath returns a JSON array that starts with
 * the given device and climbs through its parent hubs. Each hub in it gets a bus id from the
 * static hubs map, which is filled depth-first from the root hub on first use and extended when an
 * unseen hub turns up. The string helpers read from a device and fall back to a fixed unknown
 * marker when a read throws.
 */
package org.melnolin.sn.protocol.phy.usb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.NumUtil;

public class USBUtils {

	public static final String USB_FILTER_ID_LIST_KEY = "usb_filter_id_list";
	public static final String USB_FILTER_VENDOR_LIST_KEY = "usb_filter_vendor_list";
	public static final String USB_FILTER_PRODUCT_LIST_KEY = "usb_filter_product_list";
	public static final String USB_UNKNOWN_PROPERTY = "<Unknown>";

	private static final Logger logger = LogManager.getLogger(USBUtils.class);
	/**
	 * Maps each hub to a bus id, assigned in discovery order by initHub from currentHubId.
	 */
	private static final Map<UsbHub, Integer> hubs = new ConcurrentHashMap<>();
	private static int currentHubId = 0;
	/**
	 * Set after the first walk of the tree, even when reaching the root hub failed, so the walk is
	 * not repeated.
	 */
	private static boolean hubInit = false;

	public static List<UsbDevice> listDevices(String[] idFilters, String[] vendorFilters, String[] productFilters) throws UsbException {
		return listDevices(UsbHostManager.getUsbServices().getRootUsbHub(), idFilters, vendorFilters, productFilters);
	}

	public static List<UsbDevice> listDevices(short vid, short pid) throws UsbException {
		return listDevices(UsbHostManager.getUsbServices().getRootUsbHub(), vid, pid);
	}

	public static ArrayNode getUsbPath(UsbDevice device) {
		// initHubInfo numbers the whole hub tree once, before the first path is built.
		if (!hubInit)
			initHubInfo();

		ObjectMapper mapper = new ObjectMapper();
		ArrayNode usbpaths = mapper.createArrayNode();
		processUsbInfo(device, usbpaths);
		return usbpaths;
	}

	private static void initHubInfo() {
		try {
			initHub(UsbHostManager.getUsbServices().getRootUsbHub());
		} catch (UsbException e) {
			logger.warn(e);
		}
		hubInit = true;
	}

	private static void processUsbInfo(UsbDevice device, ArrayNode usbpaths) {
		// The entry is added before recursing, so the array runs from the device itself at index 0
		// up to the root hub.
		ObjectNode usbinfo = usbpaths.addObject();
		getUsbInfo(device, usbinfo);

		if (device.isUsbHub()) {
			UsbHub hub = (UsbHub) device;
			usbinfo.put("portCount", (short) hub.getNumberOfPorts());
			// A hub attached after the first walk is numbered here, together with any hubs below
			// it.
			if (!hubs.containsKey(hub)) {
				initHub(hub);
			}

			usbinfo.put("bus", hubs.get(hub));

			// The root hub ends the chain; any other hub continues to its own parent like a plain
			// device.
			if (hub.isRootUsbHub()) {
				return; //we're at the top of the hub chain
			}
		}

		UsbPort usbPort = device.getParentUsbPort();
		if (usbPort != null) {
			processUsbInfo(usbPort.getUsbHub(), usbpaths);
		}
	}

	private static void getUsbInfo(UsbDevice device, ObjectNode usbinfo) {
		UsbPort usbport = device.getParentUsbPort();
		if (usbport != null)
			usbinfo.put("usbPort", (short) usbport.getPortNumber());

		// A failing read skips the remaining fields; those already put stay in the entry.
		try {
			usbinfo.put("vendor", device.getManufacturerString());
			usbinfo.put("product", device.getProductString());
			usbinfo.put("serial", getSerial(device));
			UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
			usbinfo.put("bcdDevice", desc.bcdDevice());
			usbinfo.put("bcdUSB", desc.bcdUSB());
			usbinfo.put("deviceClass", (short) desc.bDeviceClass());
			usbinfo.put("deviceProtocol", (short) desc.bDeviceProtocol());
		} catch (Exception e) {
			logger.trace(e.getMessage());
		}
	}

	public static String getSerial(UsbDevice device) {
		String serial = USB_UNKNOWN_PROPERTY;
		try {
			// The fallback applies only when the read throws; any other return value, null
			// included, is passed through.
			serial = device.getSerialNumberString();
		} catch (UsbException | UnsupportedEncodingException e) {
			// ignore
		}
		return serial;
	}

	public static String getDescription(UsbDevice device) {
		try {
			String manufacturer = device.getManufacturerString();
			String product = device.getProductString();
			// Both strings must be present; for example, product "Sensor" from manufacturer
			// "Maker" gives "Sensor (Maker)".
			if ((product != null) && (manufacturer != null)) {
				return product + " (" + manufacturer + ")";
			}
		} catch (UsbException | UnsupportedEncodingException e) {
			// ignore
		}
		return USB_UNKNOWN_PROPERTY;
	}

	public static String getFormattedIDString(UsbDevice device) {
		// %04X pads to four hex digits and prints a negative short as its unsigned value, so
		// vendor 0x8001, product 0x00AB and serial "X" give "8001:00AB:X".
		return String.format("%04X:%04X:%s", device.getUsbDeviceDescriptor().idVendor(), device.getUsbDeviceDescriptor().idProduct(), getSerial(device));
	}

	public static String getFormattedIDString(short vendorID, short productID, String serial) {
		if (serial == null) {
			serial = USB_UNKNOWN_PROPERTY;
		}
		return String.format("%04X:%04X:%s", vendorID, productID, serial);
	}

	@SuppressWarnings("unchecked")
	private static List<UsbDevice> listDevices(UsbHub hub, short vid, short pid) {
		List<UsbDevice> found = new ArrayList<>();
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			UsbDeviceDescriptor descriptor = device.getUsbDeviceDescriptor();
			// Hubs are matched like any other device and also searched, so a hub with the wanted
			// IDs is returned along with any matches below it.
			if (descriptor.idVendor() == vid && descriptor.idProduct() == pid) {
				found.add(device);
			}
			if (device.isUsbHub()) {
				found.addAll(listDevices((UsbHub) device, vid, pid));
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static void initHub(UsbHub hub) {
		if (!hubs.containsKey(hub)) {
			// Depth-first numbering in the order getAttachedUsbDevices lists hubs: the root hub
			// gets 0, its first child hub 1, a hub under that 2, and the root's next child hub 3.
			hubs.put(hub, currentHubId++);
		}
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			if (device.isUsbHub()) {
				initHub((UsbHub) device);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<UsbDevice> listDevices(UsbHub hub, String[] idFilters, String[] vendorFilters, String[] productFilters) {
		List<UsbDevice> found = new ArrayList<>();
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			// Unlike the ID-pair search, hubs here are only searched and never matched against the
			// filters themselves.
			if (device.isUsbHub()) {
				found.addAll(listDevices((UsbHub) device, idFilters, vendorFilters, productFilters));
			} else if (matchesFilters(device, idFilters, vendorFilters, productFilters)) {
				found.add(device);
			}
		}
		return found;
	}

	private static boolean matchesFilters(@Nonnull UsbDevice device, @Nullable String[] idFilters, @Nullable String[] vendorFilters, @Nullable String[] productFilters) {
		// A device matches if any one list matches; a null list never matches, so with all three
		// lists null nothing is found.
		return matchesID(device, idFilters) || matchesVendor(device, vendorFilters) || matchesProduct(device, productFilters);
	}

	private static boolean matchesID(UsbDevice device, String[] idFilters) {
		if (idFilters == null)
			return false;
		UsbDeviceDescriptor descriptor = device.getUsbDeviceDescriptor();
		short found_vid = descriptor.idVendor();
		short found_pid = descriptor.idProduct();
		for (String idpairs : idFilters) {
			try {
				// A filter without ':' compares only the vendor ID; otherwise the part before the
				// first ':' must equal the vendor ID and the rest the product ID.
				int columnIndex = idpairs.indexOf(':');
				if (columnIndex < 0) {
					if (NumUtil.parseShortID(idpairs) == found_vid) { // VID-only filter
						return true;
					}
				} else {
					if (NumUtil.parseShortID(idpairs.substring(0, columnIndex).toLowerCase()) == found_vid) {
						columnIndex = columnIndex + 1;
						if (NumUtil.parseShortID(idpairs.substring(columnIndex, idpairs.length()).toLowerCase()) == found_pid) {
							return true;
						}
					}
				}
			} catch (NumberFormatException e) {
				// A malformed filter is logged and skipped, and the remaining filters are still
				// tried.
				logger.warn("Unable to parse USB VID:PID filter: " + e.getMessage());
			}
		}
		return false;
	}

	private static boolean matchesVendor(UsbDevice device, String[] vendorFilters) {
		if (vendorFilters == null)
			return false;
		try {
			String vendor = device.getManufacturerString();
			if (vendor == null)
				return false;
			for (String vendorPair : vendorFilters) {
				// Vendor names must match in full, ignoring case; a device that fails to report
				// one does not match.
				if (vendorPair.equalsIgnoreCase(vendor))
					return true;
			}
		} catch (Exception e) {
			logger.trace("Vendor check exception: " + e.getMessage());
		}
		return false;
	}

	private static boolean matchesProduct(UsbDevice device, String[] productFilters) {
		if (productFilters == null)
			return false;
		try {
			String product = device.getProductString();
			if (product == null)
				return false;
			for (String productPair : productFilters) {
				if (productPair.equalsIgnoreCase(product))
					return true;
			}
		} catch (Exception e) {
			logger.trace("Product check exception: " + e.getMessage());
		}
		return false;
	}

	private USBUtils() {
		//static utilities only
	}
}
