/*
 * Lists the link kinds an adapter can use, each with a lowercase name. toString returns that name,
 * and parseType matches it exactly and case-sensitively, returning null when nothing matches.
 * isPhysical and isVirtualOrUndefined split the constants into hardware links and network or
 * undefined ones.
 */
package org.melnolin.sn.protocol.phy;

public enum AdapterType {
    UNDEFINED("undefined"),
    UART("uart"),
    USB("usb"),
    UDP_CLIENT("udp_client"),
    /**
     * Parsed from and printed as "udp_server", not from the constant's own name.
     */
    UDP_SESSION("udp_server"),
    TCP_CLIENT("tcp_client"),
    BLUETOOTH("bluetooth");

    private final String name;

    AdapterType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static AdapterType parseType(final String adapterName) {
        for (final AdapterType type : AdapterType.values()) {
            if (adapterName.equals(type.toString())) {
                return type;
            }
        }
        return null;
    }

    public static boolean isPhysical(final AdapterType adapterType) {
        return adapterType == UART || adapterType == USB || adapterType == BLUETOOTH;
    }

    public static boolean isVirtualOrUndefined(final AdapterType adapterType) {
        return adapterType == UDP_CLIENT || adapterType == UDP_SESSION || adapterType == TCP_CLIENT || adapterType == UNDEFINED;
    }
}
