package org.melnolin.sn.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol.Layer;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.MessageProtocolListener;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.transport.SNTransportProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Handles SN messaging layers.
 * 
 * This object is responsible for maintaining the stack of driver layers. It
 * will detect when layers disconnect.
 */
public class SNProtocolManager implements PhysicalProtocolListener, MessageProtocolListener, SNProtocolListener
{
	private static final Logger logger = LogManager.getLogger(SNProtocolManager.class);

	/**
	 * One copy-on-write list per layer type, so iteration works on a snapshot while bind callbacks
	 * add or remove layers from other threads.
	 */
	private final List<SNPhysicalProtocol> phy_handlers = new CopyOnWriteArrayList<>();
	private final List<SNFrameProtocol> frame_handlers = new CopyOnWriteArrayList<>();
	private final List<SNMessageProtocol> msg_handlers = new CopyOnWriteArrayList<>();
	private final List<SNTransportProtocol> transport_handlers = new CopyOnWriteArrayList<>();
	private final List<SNProtocol> custom_handlers = new CopyOnWriteArrayList<>();

	private final List<SNProtocolManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final SNProtocolInfo protocolInfo;

	/**
	 * 5 * 60 * 1000 = 300000 ms; a phy silent for longer than this is disconnected by the stalled
	 * layer check.
	 */
	private static final int MAX_TIMEOUT = 5 * 60 * 1000;
	
	/**
	 * Registering with the static registries means binds, releases, connects and disconnects of
	 * every layer reach this manager.
	 */
	public SNProtocolManager()
	{
		SNProtocol.addProtocolListener(this);
		SNPhysicalProtocol.addPhysicalProtocolListener(this);
		SNMessageProtocol.addMessageProtocolListener(this);
		
		protocolInfo = new SNProtocolInfo(this);
	}

	/**
	 * This function will attempt to auto-remove a layer from the cache. A
	 * layer can only be removed if it has no binds left.
	 * 
	 * @param protocol
	 *            the layer to remove
	 */
	public void releaseLayer(SNProtocol protocol)
	{
		// A layer that still has any bind stays cached; listeners hear of the removal only when it
		// is actually dropped.
		if(protocol.getTotalBindCount() == 0)
		{
			Layer layer = protocol.getLayer();
			if(layer == Layer.PHYSICAL)
				removeLayerFrom(protocol, phy_handlers);
			else if(layer == Layer.FRAME)
				removeLayerFrom(protocol, frame_handlers);
			else if(layer == Layer.MESSAGE)
				removeLayerFrom(protocol, msg_handlers);
			else if(layer == Layer.TRANSPORT)
				removeLayerFrom(protocol, transport_handlers);
			else if (layer == Layer.CUSTOM)
			{
				removeLayerFrom(protocol, custom_handlers);
			}
		}
	}

	/**
	 * Gets all physical protocol handlers that are present
	 * 
	 * @return an array of physical protocol handlers
	 */
	public SNPhysicalProtocol[] getPhysicalHandlers()
	{
		SNPhysicalProtocol[] arr = new SNPhysicalProtocol[phy_handlers.size()];
		return phy_handlers.toArray(arr);
	}

	/**
	 * Automatically disconnects all active physical connections for this
	 * manager
	 * 
	 * @return count of connections disconnected
	 */
	public int closeAllConnections()
	{
		// Iterates a snapshot, so disconnect callbacks that remove handlers do not disturb the
		// loop. The count is the snapshot size, not how many disconnects succeeded.
		SNPhysicalProtocol[] phy_handlers = getPhysicalHandlers();
		for(SNPhysicalProtocol phy : phy_handlers)
		{
			phy.disconnect();
		}
		return phy_handlers.length;
	}

	/**
	 * Adds a PHY layer to the cache.
	 * 
	 * @param handler
	 *            layer to add
	 */
	public void addProtocolHandler(SNPhysicalProtocol handler)
	{
		// Duplicate adds are ignored, so listeners are told about each layer once.
		addLayerTo(handler, phy_handlers);
	}

	/**
	 * Checks if the protocol layer exists in the cache.
	 * 
	 * @param protocol
	 *            the layer to check
	 * @return does the cache contain the specified layer
	 */
	public boolean contains(SNProtocol protocol)
	{
		return protocol != null && (phy_handlers.contains(protocol) || frame_handlers.contains(protocol)
				|| msg_handlers.contains(protocol) || transport_handlers.contains(protocol) || custom_handlers.contains(protocol));
	}

	/**
	 * Fetches the physical protocol that is managing the specific device
	 * 
	 * @param device
	 *            to lookup
	 * @return null if no connections or physical layer can't be bound
	 */
	public SNPhysicalProtocol getPhysicalAdapter(Device device)
	{
		// Walks down from the device's message layer; null also when the device is bound to no
		// message layer.
		SNProtocol[] all = getProtocolStack(device);

		for(SNProtocol proto : all)
		{
			if(proto.getLayer() == Layer.PHYSICAL)
				return (SNPhysicalProtocol) proto;
		}

		return null;
	}

	/**
	 * Searches down the stack and return all children devices connected to this
	 * physical connection.
	 * 
	 * @param phy
	 *            physical layer
	 * @return array of all devices underneath the physical layer (all devices).
	 */
	public Device[] getConnectedDevices(SNPhysicalProtocol phy)
	{
		// Walks upward from the phy, collecting devices of every message layer stacked on it.
		SNProtocol[] all = getProtocolStack(phy);

		List<Device> devices = new ArrayList<Device>();
		for(SNProtocol proto : all)
		{
			if(proto.getLayer() == Layer.MESSAGE)
			{
				for(Device device : ((SNMessageProtocol) proto).getDevices())
				{
					devices.add(device);
				}
			}
		}

		return devices.toArray(new Device[devices.size()]);
	}

	/**
	 * Searches down the stack and return all layers belonging to the TRANSPORT
	 * Level.
	 * 
	 * @param phy
	 *            the physical layer to search
	 * @return array of layers owned by this physical layer
	 */
	public SNTransportProtocol[] getTransportHandlers(SNPhysicalProtocol phy)
	{
		SNProtocol[] protos = getProtocolStack(phy, Layer.TRANSPORT);

		SNTransportProtocol[] rval = new SNTransportProtocol[protos.length];
		for(int index = 0; index < protos.length; index++)
			rval[index] = (SNTransportProtocol) protos[index];

		return rval;
	}

	/**
	 * Searches down the stack and return all layers belonging to the CUSTOM
	 * Level.
	 * 
	 * @param phy
	 *            the physical layer to search
	 * @return array of custom layers connected below this physical layer
	 */
	public SNProtocol[] getCustomHandlers(SNPhysicalProtocol phy)
	{
		return getProtocolStack(phy, Layer.CUSTOM);
	}

	/**
	 * Searches down the stack and return all layers belonging to the FRAME
	 * Level.
	 * 
	 * @param phy
	 *            the physical layer to search
	 * @return array of layers owned by this physical layer
	 */
	public SNFrameProtocol[] getFrameHandlers(SNPhysicalProtocol phy)
	{
		SNProtocol[] protos = getProtocolStack(phy, Layer.FRAME);

		SNFrameProtocol[] rval = new SNFrameProtocol[protos.length];
		for(int index = 0; index < protos.length; index++)
			rval[index] = (SNFrameProtocol) protos[index];

		return rval;
	}

	/**
	 * Searches down the stack and return all layers belonging to the MESSAGE
	 * Level.
	 * 
	 * @param phy
	 *            the physical layer to search
	 * @return array of layers owned by this physical layer
	 */
	public SNMessageProtocol[] getMessageHandlers(SNPhysicalProtocol phy)
	{
		SNProtocol[] protos = getProtocolStack(phy, Layer.MESSAGE);

		SNMessageProtocol[] rval = new SNMessageProtocol[protos.length];
		for(int index = 0; index < protos.length; index++)
			rval[index] = (SNMessageProtocol) protos[index];

		return rval;
	}

	/**
	 * Gets the message handling layer that a device is bound to
	 * 
	 * @param dev
	 *            to get bound to the layer (null safe)
	 * @return the layer that owns this device, or null if no binding occurred
	 */
	public SNMessageProtocol getMessageHandler(Device dev)
	{
		if(dev != null)
		{
			for(SNMessageProtocol msg : msg_handlers)
			{
				if(msg.containsDevice(dev))
					return msg;
			}
		}
		return null;
	}

	/**
	 * "phy" attributes are answered by the device's physical layer, all others by its message
	 * layer, which falls back to its first lower bind for "ec" attributes it does not define
	 * itself. Null when no layer defines the attribute.
	 */
	public Map<String, String> getAttributeValues(Device dev, String base_attr, int flags)
	{
		if(base_attr.startsWith("phy"))
		{
			SNPhysicalProtocol phy = getPhysicalAdapter(dev);
			if(phy != null)
			{
				if(phy.hasDefinedAttribute(base_attr))
				{
					return phy.getAttributeValues(base_attr, flags);
				}
			}
		}
		else
		{
			SNMessageProtocol msg = getMessageHandler(dev);
			if(msg != null)
			{
				if(msg.hasDefinedAttribute(base_attr))
				{
					return msg.getAttributeValues(base_attr, flags);
				}
				else if(base_attr.startsWith("ec"))
				{
					SNProtocol[] below = msg.getLowerBinds();
					if(below.length > 0 && below[0].hasDefinedAttribute(base_attr))
						return below[0].getAttributeValues(base_attr, flags);
				}
			}
		}
		return null;
	}

	/**
	 * Searches for a physical handler with the matching identifier provided.
	 * Note that invalid inputs will return "null".
	 * 
	 * @param identifier
	 *            identifier, ID or preset of the physical handler
	 * @return the matching physical handler or null
	 */
	public SNPhysicalProtocol getPhysicalHandler(String identifier)
	{
		// First handler in list order matching the identifier, the formatted ID or the preset
		// wins. Exceptions from the lookups are printed and give null.
		try
		{
			if(identifier != null)
			{
				for(SNPhysicalProtocol phy : phy_handlers)
				{
					String id = phy.getID();
					String preset = phy.getPreset();

					boolean match = phy.getIdentifier().equals(identifier)
							|| id != null && id.equals(SNProtocol.formatID(identifier));

					if(match || preset != null && preset.equals(identifier))
						return phy;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Gets the physical protocol below this protocol
	 * 
	 * @param protocol
	 *            the layer to start from
	 * @return the physical layer below, or null if none is found
	 */
	public SNPhysicalProtocol getPhysicalHandler(SNProtocol protocol)
	{
		// Depth-first over lower binds; the first physical layer found is returned.
		if(protocol.getLayer() == Layer.PHYSICAL)
			return (SNPhysicalProtocol) protocol;

		for(SNProtocol sub : protocol.getLowerBinds())
		{
			SNPhysicalProtocol phy = getPhysicalHandler(sub);
			if(phy != null)
				return phy;
		}
		return null;
	}

	/**
	 * Adds a protocol listener to the cache
	 * 
	 * @param listener
	 *            object to be notified
	 */
	public void addProtocolListener(SNProtocolManagerListener listener)
	{
		if(listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a protocol listener from the cache
	 * 
	 * @param listener
	 *            object to no longer be notified
	 */
	public synchronized void removeProtocolListener(SNProtocolManagerListener listener)
	{
		if(listener != null && listeners.contains(listener))
			listeners.remove(listener);
	}

	public SNProtocolInfo getProtocolInfo()
	{
		return protocolInfo;
	}

	/*
	 * Utility methods
	 */
	/**
	 * Summarizes down a protocol stack of all layers.
	 * 
	 * @param phy
	 *            the physical layer to start from
	 * @param layer
	 *            layer type to filter for, or null for all layers
	 * @return All protocols below this layer, filtered for layers of type "layer"
	 */
	public static SNProtocol[] getProtocolStack(SNPhysicalProtocol phy, SNProtocol.Layer layer)
	{
		List<SNProtocol> rval = new ArrayList<SNProtocol>();
		traverseBinds(phy, rval, layer, true);

		SNProtocol[] arr = new SNProtocol[rval.size()];
		return rval.toArray(arr);
	}

	/**
	 * Gets the total number of errors that have occurred along the entire
	 * protocol stack
	 * 
	 * @param id
	 *            identifier of the physical handler
	 * @return total error count, 0 if no handler matches
	 */
	public long getProtocolStackErrorCount(String id)
	{
		return getProtocolStackErrorCount(getPhysicalHandler(id));
	}

	/**
	 * Gets the total number of errors that have occurred along the entire
	 * protocol stack
	 * 
	 * @param phy
	 *            the physical layer (null safe)
	 * @return total error count
	 */
	public static long getProtocolStackErrorCount(SNPhysicalProtocol phy)
	{
		long total = 0;
		if(phy != null)
		{
			SNProtocol[] handlers = getProtocolStack(phy);
			for(SNProtocol handler : handlers)
			{
				total += handler.getErrorCountSum();
			}
		}
		return total;
	}

	/**
	 * Summarizes the protocol stacks of all physical handlers.
	 * 
	 * @return All protocol layers under this driver
	 */
	public List<SNProtocol> getAllProtocolLayers()
	{
		List<SNProtocol> list = new ArrayList<SNProtocol>();

		SNPhysicalProtocol[] handlers = getPhysicalHandlers();
		for(int index = 0, size = handlers.length; index < size; ++index)
		{
			SNProtocol[] protocols = getProtocolStack(handlers[index], null);
			for(SNProtocol sub : protocols)
			{
				// A layer shared by several phy stacks is listed once.
				if(!list.contains(sub))
					list.add(sub);
			}
		}
		return list;
	}

	/**
	 * Summarizes down a protocol stack of all layers.
	 * 
	 * @param phy
	 *            the physical layer to start from
	 * @return All protocols below this layer
	 */
	public static SNProtocol[] getProtocolStack(SNPhysicalProtocol phy)
	{
		return getProtocolStack(phy, null);
	}

	/**
	 * Summarizes down a protocol stack of all layers.
	 * 
	 * @param device
	 * @return All protocols below this device
	 */
	private SNProtocol[] getProtocolStack(Device device)
	{
		return getProtocolStack(device, null);
	}

	/**
	 * Searches the stack and recovers all protocol layers connected below
	 * the message layer of this device.
	 * 
	 * @param device
	 * @param layer
	 * @return An empty array if no layers are connected
	 */
	private SNProtocol[] getProtocolStack(Device device, SNProtocol.Layer layer)
	{
		List<SNProtocol> rval = new ArrayList<SNProtocol>();

		SNMessageProtocol proto = getMessageHandler(device);
		if(proto != null)
		{
			// iterate down from message protocol to grab all objects
			traverseBinds(proto, rval, layer, false);
		}

		SNProtocol[] arr = new SNProtocol[rval.size()];
		return rval.toArray(arr);
	}

	/*
	 * Event notifications
	 */
	@Override
	public void onBind(SNProtocol a, SNProtocol b, int channel)
	{
		// Both ends are cached; layers already known are ignored by the add methods.
		addNewLayer(a);
		addNewLayer(b);
	}

	@Override
	public void onRelease(SNProtocol a, SNProtocol b, int channel)
	{
		// Each end is dropped only if it has no binds left.
		releaseLayer(a);
		releaseLayer(b);
	}

	/**
	 * Adds a new layer based on its type
	 * 
	 * @param proto
	 */
	private void addNewLayer(SNProtocol proto)
	{
		Layer layer = proto.getLayer();
		if(layer == Layer.PHYSICAL)
			addProtocolHandler((SNPhysicalProtocol) proto);
		else if(layer == Layer.FRAME)
			addProtocolHandler((SNFrameProtocol) proto);
		else if(layer == Layer.MESSAGE)
			addProtocolHandler((SNMessageProtocol) proto);
		else if(layer == Layer.TRANSPORT)
			addProtocolHandler((SNTransportProtocol) proto);
		else if(layer == Layer.CUSTOM)
		{
			addCustomProtocolHandler(proto);
		}

	}

	/**
	 * The check and the add are one step, so a layer reported by two threads at once is cached
	 * and announced once.
	 */
	private void addLayerTo(SNProtocol protocol, List layerList)
	{
		boolean added;
		synchronized(layerList)
		{
			added = !layerList.contains(protocol) && layerList.add(protocol);
		}
		if(added)
			notifyListeners(protocol, true);
	}

	/**
	 * Untyped list so one helper serves every layer list. Returns false when the layer was not
	 * cached, and listeners are notified only on an actual removal.
	 */
	private boolean removeLayerFrom(SNProtocol protocol, List layerList)
	{
		if(layerList.contains(protocol))
		{
			layerList.remove(protocol);
			notifyListeners(protocol, false);
			return true;
		}
		return false;
	}

	@Override
	public void onConnect(SNPhysicalProtocol protocol)
	{
		performStalledLayerCheck();
	}

	@Override
	public void onDisconnect(SNPhysicalProtocol protocol)
	{
		Notification.report(SNPhysicalProtocol.class.getSimpleName(), Severity.INFO, "Disconnecting physical layer: " + protocol.getIdentifier());
		// Unlike releaseLayer, this drops the phy regardless of remaining binds.
		boolean success = removeLayerFrom(protocol, phy_handlers);

		if(!success)
			logger.trace("unable to remove phy {}", protocol);

		// interfaces may stay open. do a stalled protocol check
		performStalledLayerCheck();
	}

	@Override
	public void onStartDisconnect(SNPhysicalProtocol protocol)
	{
	}

	@Override
	public void onBindDevice(SNMessageProtocol msg, Device device)
	{
		for(SNProtocolManagerListener listener : listeners)
		{
			listener.onBindDevice(msg, device);
		}
	}

	@Override
	public void onReleaseDevice(SNMessageProtocol msg, Device device)
	{
		for(SNProtocolManagerListener listener : listeners)
		{
			listener.onReleaseDevice(msg, device);
		}
	}

	/**
	 * Adds proto and every layer reachable in one direction. The layer filter only limits what is
	 * collected, not the walk, so matching layers beyond non-matching ones are still found.
	 */
	private static void traverseBinds(SNProtocol proto, List<SNProtocol> proto_cache, SNProtocol.Layer layer,
			boolean traverse_upward)
	{
		if(!proto_cache.contains(proto) && (layer == null || proto.getLayer() == layer))
			proto_cache.add(proto);

		for(SNProtocol sub : (traverse_upward ? proto.getUpperBinds() : proto.getLowerBinds()))
		{
			if(sub != null)
			{
				traverseBinds(sub, proto_cache, layer, traverse_upward);
			}

		}
	}

	/*
	 * Private API
	 */
	private void addProtocolHandler(SNFrameProtocol handler)
	{
		addLayerTo(handler, frame_handlers);
	}

	private void addProtocolHandler(SNMessageProtocol handler)
	{
		addLayerTo(handler, msg_handlers);
	}

	private void addProtocolHandler(SNTransportProtocol handler)
	{
		addLayerTo(handler, transport_handlers);
	}

	private void addCustomProtocolHandler(SNProtocol handler)
	{
		addLayerTo(handler, custom_handlers);
	}

	/**
	 * The manager always passes 0 as the second argument.
	 */
	private void notifyListeners(SNProtocol protocol, boolean adding)
	{
		// notify listeners of changes
		for(SNProtocolManagerListener listener : listeners)
		{
			if(adding)
				listener.onAddProtocolInstance(protocol, 0);
			else
				listener.onRemoveProtocolInstance(protocol, 0);
		}
	}
	
	/**
	 * Hacky method to remove old layers that have lost connection but haven't been detected
	 */
	private void performStalledLayerCheck()
	{
		long now = System.currentTimeMillis();
		
		ArrayList<SNPhysicalProtocol> timedOutPhys = new ArrayList<>();
		ArrayList<SNProtocol> pending = new ArrayList<>();
		
		// detect phy layers that have timed out
		for(SNPhysicalProtocol phy : phy_handlers)
		{
			if(phy.getLastRxTimestamp() > 0)
			{
				long diff = now - phy.getLastRxTimestamp();
				if(diff > MAX_TIMEOUT)
					timedOutPhys.add(phy);
			}
		}
		
		// custom handlers should always have a lower bind. if not then it is suspended
		for(SNProtocol handler : custom_handlers)
			if(handler.getFirstLowerBind() == null)
				pending.add(handler);
		
		// Frame layers without a lower bind are released the same way as custom ones.
		for(SNProtocol handler : frame_handlers)
			if(handler.getFirstLowerBind() == null)
				pending.add(handler);
		
		// remove all handlers that aren't tied to phy
		for(SNProtocol proto : pending)
		{
			// Releasing triggers onRelease, which removes the layer from the cache once it has no
			// binds.
			SNProtocol.releaseAll(proto);
		}
		
		// disconnect connections
		for(final SNPhysicalProtocol phy : timedOutPhys)
		{
			// Each disconnect runs on its own thread, so a slow disconnect does not block the
			// connect or disconnect callback that started this check. The phy is then dropped only
			// if no binds remain.
			Runnable run = new Runnable() {
				
				@Override
				public void run()
				{
					if(phy.getState() != SNPhysicalProtocol.State.INACTIVE)
						phy.disconnect();
					releaseLayer(phy);
				}
			};
			Thread thread = new Thread(run);
			thread.start();
		}
	}
}
