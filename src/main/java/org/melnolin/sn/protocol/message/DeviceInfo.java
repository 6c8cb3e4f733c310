/*
 * Builds JSON status reports for devices known to a DeviceManager and applies JSON setting
 * requests to them, using Jackson. getStatus(Device) gathers counts, recording and loading state
 * and the physical port into an ObjectNode. The name-based variants look the device up and return
 * the serialized text, or null when no device has that name. handleSettingRequest walks the
 * request fields, clearing pending requests or switching message recording on or off.
 */
package org.melnolin.sn.protocol.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.NumUtil;

public class DeviceInfo {

    private final static String CLEAR_PENDING = "clear_pending";
    private final static String RECORDING = "recording";

    private final DeviceManager manager;

    DeviceInfo( final DeviceManager deviceManager ) {
        this.manager = deviceManager;
    }

    public ObjectNode getStatus( final Device dev ) {
        final ObjectNode status = new ObjectMapper().createObjectNode();
        status.put( "name", dev.getLabel() );
        status.put( "loaded_messages", dev.getLoadedMessageCount() );
        status.put( "pending_requests", dev.getPendingRequestCount() );
        status.put( "recording",  dev.getMessageStore() != null );
        // The state is inactive without a message handler; otherwise it is active once loading has
        // finished, and loading before that.
        String devState="inactive";
        if( dev.getMessageHandler() != null ) {
            devState = dev.isFinishedLoading() ? "active" : "loading";
            status.put( "msg_layer", dev.getMessageHandler().toString() );
        }
        final SNPhysicalProtocol adapter = manager.getProtocolManager().getPhysicalAdapter( dev );
        if( adapter != null ) {
            status.put( "port", adapter.getID() );
        }
        status.put( "state", devState );
        // Seconds since the epoch, so 1500 ms becomes 1.5, passed to NumUtil.formatNumber with 3
        // as its precision argument.
        status.put( "time", NumUtil.formatNumber( System.currentTimeMillis() / 1000d, 3, false ) );

        return status;
    }

    public String getStatus( final String deviceName ) {
        return getStatus( deviceName, -1 );
    }

    public String getStatus( final String deviceName, final int proxyPort ) {
        final Device dev = manager.getDevice( deviceName );
        String ret = null;
        if( dev != null ) {
            final ObjectNode root = getStatus( dev );
            root.put( "root", manager.getDeviceName( dev ) );
            // Only a positive proxy port is added; the one-argument overload passes -1 and so
            // leaves it out.
            if( proxyPort > 0 ) root.put( "proxyPort", proxyPort );
            ret = root.toString();
        }
        return ret;
    }

    public String handleSettingRequest( final String deviceName, final String content ) throws IOException {
        final Device dev = manager.getDevice( deviceName );
        String ret = null;
        if( dev != null ) {
            boolean success=false;
            final ObjectMapper mapper = new ObjectMapper();
            // Throws IOException when content is not valid JSON; only the top-level fields are
            // visited.
            final Iterator<Map.Entry<String,JsonNode>> iter = mapper.readValue(content, JsonNode.class).fields();
            while(iter.hasNext()) {
                final Map.Entry<String,JsonNode> entry = iter.next();
                final String field = entry.getKey();
                final String value = entry.getValue().asText();
                // clear_pending acts only when its value parses as true, and it does not on its
                // own make the request count as successful.
                if( field.equals( CLEAR_PENDING ) && Boolean.parseBoolean( value ) ) {
                    dev.clearPendingRequests();
                } else if( field.equals( RECORDING ) ) {
                    // Turning recording on attaches the shared FileMessageStore only when no store
                    // is set; turning it off clears the existing store.
                    boolean stateBefore = Boolean.parseBoolean( value );
                    if( stateBefore ) {
                        if( dev.getMessageStore() == null ) {
                            dev.setMessageStore( FileMessageStore.getInstance(), true );
                        }
                    } else if( dev.getMessageStore() != null ) {
                        dev.clearMessageStore( false );
                    }
                    // Success means the store's presence now matches the requested state.
                    if( (dev.getMessageStore() != null) == stateBefore ) {
                        success=true;
                    }
                }
            }
            // Without a successful recording field the result is null, the same as for an unknown
            // device.
            if( success ) {
                final ObjectNode result = mapper.createObjectNode();
                result.put( "result", "OK" );
                ret = result.toString();
            }
        }
        return ret;
    }
}
