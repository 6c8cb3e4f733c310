/*
 * Callbacks for a device being added, removed or changed, given by name and proxied flag.
 */
package org.melnolin.sn.protocol.message;

public interface DeviceListener {

    void onRemoveDevice( final String name, boolean isProxied );

    void onAddDevice( final String name, boolean isProxied );

    void onChangeDevice( final String name, boolean isProxied );
}
