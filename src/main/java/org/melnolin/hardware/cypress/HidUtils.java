/*
 * Finds attached HID devices by hex id filters and builds readable device descriptions.
 * listDevices starts the shared hid4java services, scans, keeps each device that any of three
 * filter kinds matches, and stops the services even when scanning fails. Every filter entry is a
 * hex string of at most four digits read by parseShortID, and malformed entries are skipped
 * instead of raising an error.
 */
package org.melnolin.hardware.cypress;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

public class HidUtils {

    /**
     * A device is kept if it matches a "vid:pid" pair, a vendor id or a product id. A null array
     * matches nothing, so with all three filters null the list is empty.
     */
    public static List<HidDevice> listDevices(
            @Nullable String[] idFilters,
            @Nullable String[] vendorFilters,
            @Nullable String[] productFilters) {
        List<HidDevice> list = new ArrayList<>();
        try {
            HidServices services = HidManager.getHidServices();
            services.start();
            services.scan();
            for (HidDevice dev : services.getAttachedHidDevices()) {
                if (matchIdFilter(dev.getVendorId(), dev.getProductId(), idFilters) ||
                        matchSimpleFilter(dev.getVendorId(), vendorFilters) ||
                        matchSimpleFilter(dev.getProductId(), productFilters)) {
                    list.add(dev);
                }
            }
        } finally {
            HidManager.getHidServices().stop();
        }
        return list;
    }

    /**
     * Gives "<Unknown>" when either string is missing, never a half-filled description.
     */
    public static String getDescription(HidDevice dev) {
        final String manufacturer = dev.getManufacturer();
        final String product = dev.getProduct();
        if (product == null || manufacturer == null) {
            return "<Unknown>";
        } else {
            return product + " (" + manufacturer + ")";
        }
    }

    private HidUtils() {

    }

    /**
     * Accepts up to four hex digits and keeps the low 16 bits, so values above 7FFF wrap to
     * negative: "ffff" parses to 65535 and becomes -1, which can equal the signed short ids
     * compared against it. An empty string makes parseInt throw NumberFormatException.
     */
    public static short parseShortID(String value) {
        if (value.length() > 4) {
            throw new NumberFormatException("Invalid input size: " + value.length()
                    + " : " + value);
        }
        return Integer.valueOf(Integer.parseInt(value, 16)).shortValue();
    }

    /**
     * Each entry must split into exactly two hex parts, as in "5726:1500", and both parts must
     * match for the device to count.
     */
    private static boolean matchIdFilter(short vendorId, short productId,
                                         @Nullable String[] ids) {
        if (ids == null) {
            return false;
        }
        for (String id : ids) {
            String[] vp = id.split(":");
            try {
                if (vp.length == 2 &&
                        vendorId == parseShortID(vp[0]) &&
                        productId == parseShortID(vp[1])) {
                    return true;
                }
            } catch (NumberFormatException ignore) {}
        }
        return false;
    }

    /**
     * Matches one id against a list of single hex ids; as in the pair filter, entries that fail to
     * parse are skipped.
     */
    private static boolean matchSimpleFilter(short id, @Nullable String[] ids) {
        if (ids == null) {
            return false;
        }
        for (String i : ids) {
            try {
                if (id == parseShortID(i)) {
                    return true;
                }
            } catch (NumberFormatException ignore) {}
        }
        return false;
    }


}
