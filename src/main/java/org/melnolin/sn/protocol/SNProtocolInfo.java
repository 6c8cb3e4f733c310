/*
 * Builds a JSON status tree for one physical layer and applies JSON setting requests to its frame
 * or message layers, with both entry points finding the physical handler through the manager by
 * identifier. getProtocolDump roots the tree at the physical layer's ID, and traverseLayer
 * recurses up through upper binds, writing each layer's status and nesting its children.
 * handleSettingRequest flattens the JSON params to text settings and applies reset, timeout and
 * retry count to the handlers of the chosen level.
 */
package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.melnolin.sn.protocol.SNProtocol.Layer;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

public class SNProtocolInfo
{
	private static final String RESET = "reset";
	private static final String RETRY_COUNT = "retry_count";
	private static final String TIMEOUT = "timeout";

	private final SNProtocolManager manager;
	
	/**
	 * Matches a layer name case-insensitively against either its short id or its long name, so
	 * "Msg" and "MESSAGE" both give MESSAGE.
	 */
	private enum Level
	{
		PHYSICAL("phy", "physical"),
		FRAME("frame", "frame"),
		TRANSPORT("trans", "transport"),
		MESSAGE("msg", "message"),
		CUSTOM("custom", "custom"),
		ALL("all", "full");
		
		public final String id;
		public final String alt;
		
		private Level(String id, String alt)
		{
			this.id = id;
			this.alt = alt;
		}
		public static Level parseLevel(String str)
		{
			for(Level level : values())
				if(str.equalsIgnoreCase(level.id) || str.equalsIgnoreCase(level.alt))
					return level;
			// Unknown names give null, which makes handleSettingRequest return null before reading
			// params.
			return null;
		}
	}
	
	SNProtocolInfo(SNProtocolManager manager)
	{
		this.manager = manager;
	}
	
	public synchronized String getProtocolDump(String identifier)
	{
		SNPhysicalProtocol phy = manager.getPhysicalHandler(identifier);
		if(phy != null)
		{
			ObjectMapper jackson = new ObjectMapper();
			ObjectNode root = jackson.createObjectNode();
			// Output shape is {"<phy id>": {"status": {...}, "<upper id>": {...}}}.
			ObjectNode statNode = root.putObject(phy.getID());
			
			traverseLayer(phy, statNode);
			return root.toString();
		}
		return null;
	}
	
	private void traverseLayer(SNProtocol protocol, ObjectNode node)
	{
		SNProtocol statProtocol = protocol;
		statProtocol.getJsonStatus(node.putObject("status"));
		
		SNProtocol[] subLayers = protocol.getUpperBinds();
		// suffix counter for sub layers sharing the same ID
		int duplicates = 0;
		for(int i = 0; i < subLayers.length; i++)
		{
			SNProtocol sub = subLayers[i];
			ObjectNode subNode;
			
			// Upper binds of a transport layer are grouped under their channel number, reusing an
			// existing channel node, so two layers on channel 3 both sit under "3", each keyed by
			// its own ID.
			if(protocol.getLayer() == Layer.TRANSPORT)
			{
				String channel = Integer.toString(sub.getChannel());
				JsonNode channelNode = node.get(channel);
				subNode = channelNode instanceof ObjectNode ? (ObjectNode) channelNode : node.putObject(channel);
				subNode = subNode.putObject(sub.getID());
			}
			else
			{
				String id;
				// A repeated ID gets a suffix from one counter per level: children "msg", "msg",
				// "msg" become "msg", "msg_0", "msg_1".
				if(subLayers.length > 1 && node.has(sub.getID()))
					id = String.format("%s_%d", sub.getID(), duplicates++);
				else
					id = sub.getID();
				
				subNode = node.putObject(id);
			}
			
			traverseLayer(sub, subNode);
		}
	}
	
	public String handleSettingRequest(String target, String layer, String params) throws IOException
	{
		SNPhysicalProtocol phy = manager.getPhysicalHandler(target);
		Level level = layer == null ? null : Level.parseLevel(layer);
		if(level == null)
			return null;
		
		if(phy != null)
		{
			// user wants to change settings
			ObjectMapper jackson = new ObjectMapper();
			// Malformed JSON throws here and propagates to the caller.
			JsonNode rootNode = jackson.readValue(params, JsonNode.class);
			
			Iterator<Map.Entry<String, JsonNode>> fields = rootNode.fields();
			
			Map<String, String> settings = new HashMap<String, String>();
			// pre-process so don't need to deal with json objects
			while (fields.hasNext())
			{
				Map.Entry<String, JsonNode> entry = fields.next();
				// Each value is reduced to text, e.g. 500 becomes "500" and true becomes "true",
				// for parsing below.
				settings.put(entry.getKey(), entry.getValue().asText());
			}
			
			// iterate settings on the appropriate handlers
			boolean hasChanges = false;
			if(level == Level.FRAME)
			{
				SNFrameProtocol[] handlers = manager.getFrameHandlers(phy);
				for(SNFrameProtocol frame : handlers)
				{
					// Only text that parses as true triggers a reset; "false" or "yes" change
					// nothing.
					if(settings.containsKey(RESET) && Boolean.parseBoolean(settings.get(RESET)))
					{
						frame.resetParameters(true);
						hasChanges = true;
					}
				}
			}
			else if(level == Level.MESSAGE)
			{
				SNMessageProtocol[] handlers = manager.getMessageHandlers(phy);
				for(SNMessageProtocol message : handlers)
				{
					if(settings.containsKey(RESET) && Boolean.parseBoolean(settings.get(RESET)))
					{
						message.resetParameters(true);
						hasChanges = true;
					}
					if(settings.containsKey(TIMEOUT))
					{
						// Non-numeric text throws NumberFormatException out of this method,
						// possibly after earlier handlers were already changed.
						message.setTimeout(Integer.parseInt(settings.get(TIMEOUT)));
						hasChanges = true;
					}
					if(settings.containsKey(RETRY_COUNT))
					{
						message.setMaxRetryCount(Integer.parseInt(settings.get(RETRY_COUNT)));
						hasChanges = true;
					}
				}
			}
			
			// Null results when no handler matched a known key, including every level other than
			// FRAME and MESSAGE.
			if(hasChanges)
			{
				ObjectNode root = jackson.createObjectNode();
				root.put("result", "OK");
				return root.toString();
			}
		}
		return null;
	}

}
