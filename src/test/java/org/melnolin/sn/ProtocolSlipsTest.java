package org.melnolin.sn;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.melnolin.sn.io.record.AggregateCalculation;
import org.melnolin.sn.io.record.AggregateFunction;
import org.melnolin.sn.io.record.AggregateRecord;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.frame.ShortFrameHandler;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.transport.LongTransportHandler;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.DescriptionParser;

/** Slips mended in place whose paths the job tests do not take. */
public class ProtocolSlipsTest {

    /** A long transport packet handed up behind a frame byte is read from its own offset. */
    @Test
    public void longTransportReadsPacketAtOffset() throws Exception {
        ShortFrameHandler frame = new ShortFrameHandler();
        LongTransportHandler transport = new LongTransportHandler();
        SNProtocol.bind(frame, transport);
        try {
            byte[] framed = {(byte) 0xC4, LongTransportHandler.ID, 4, 0, 0, 0x7F};
            transport.receiveData(framed, 1, 5, frame);
            Stack.await("message layer on channel 4", 2000, () -> Arrays.stream(transport.getUpperBinds())
                    .anyMatch(p -> p instanceof CompactMessageHandler && p.getChannel() == 4));
        } finally {
            SNProtocol.releaseAll(frame);
        }
    }

    /** A message layer without a device binds the one it is given. */
    @Test
    public void bindDeviceBindsFreeHandler() {
        CompactMessageHandler handler = new CompactMessageHandler();
        DefaultDevice device = new DefaultDevice(false);
        handler.bindDevice(device);
        assertTrue(handler.containsDevice(device));
    }

    /** A virtual device gets its descriptions under the given message numbers. */
    @Test
    public void virtualDeviceKeepsMessageNumbers() throws Exception {
        DefaultDevice device = new DefaultDevice(false);
        assertTrue(DescriptionParser.loadVirtualDevice(device, new String[]{"%T0{Virtual}\n", "{:x}={%hu}\n"}, new int[]{0, 5}, false));
        Message five = device.get(5, null);
        assertNotNull(five);
        assertEquals("{:x}={%hu}\n", new String(five.getDescription()));
    }

    /** A labelled device's removal is heard under the name it was added with; a loading error after it is passed over. */
    @Test
    public void deviceRemovalNamedAsAdded() throws Exception {
        DeviceManager manager = new DeviceManager(null);
        List<String> heard = new ArrayList<>();
        manager.addDeviceListener(new DeviceListener() {
            public void onAddDevice(String name, boolean proxied) { heard.add("+" + name); }
            public void onRemoveDevice(String name, boolean proxied) { heard.add("-" + name); }
            public void onChangeDevice(String name, boolean proxied) { }
        });
        DefaultDevice device = new DefaultDevice(false);
        assertTrue(DescriptionParser.loadVirtualDevice(device, new String[]{"%T0{Bench}\n"}, new int[]{0}, false));
        manager.addDevice("device0", device, null, true);
        assertTrue(manager.removeAndCloseDevice("device0"));
        assertEquals(List.of("+device0", "-device0"), heard);
        manager.onLoadingError(device);
    }

    /** COUNT and MEDIAN over records give a result. */
    @Test
    public void aggregateCountAndMedian() {
        VariableRecord[] records = {record(4.0, 1), record(1.0, 2), record(9.0, 1)};
        AggregateRecord count = AggregateCalculation.resolveRFunction(records, AggregateFunction.COUNT);
        assertEquals(3, ((Number) count.getValue().getUserObject().getRawValue()).intValue());
        AggregateRecord median = AggregateCalculation.resolveRFunction(records, AggregateFunction.MEDIAN);
        assertEquals(4.0, ((Number) median.getValue().getUserObject().getRawValue()).doubleValue(), 1e-9);
    }

    /** An aggregate over structure samples counts each sample once. */
    @Test
    public void aggregateOverStructureSamples() {
        SNTreeNode sum = AggregateCalculation.resolveFunction(List.of(structure(1.0), structure(3.0)), AggregateFunction.SUM, false);
        assertEquals(4.0, ((Number) sum.getChildAt(0).getUserObject().getRawValue()).doubleValue(), 1e-9);
    }

    /** A device still waiting for message 0 takes a label. */
    @Test
    public void labelBeforeMessageZero() {
        DefaultDevice device = new DefaultDevice(false);
        device.setLabel("bench");
        assertEquals("bench", device.getLabel());
    }

    /** Hex text of any length is decoded, and no bytes print as empty text. */
    @Test
    public void hexOfAnyLength() {
        byte[] bytes = ByteUtil.hexStringToByte("0a".repeat(300));
        assertEquals(300, bytes.length);
        assertEquals(0x0A, bytes[299]);
        assertEquals("", ByteUtil.bytesToHex(new byte[0], 0));
    }

    private static SNTreeNode structure(double value) {
        SNTreeNode node = new SNTreeNode(new Variable("s", null, null, Variable.Type.STRUCTURE));
        node.add(new SNTreeNode(new Variable("t", value, "V", 1000L, Variable.Type.PARAMETER)));
        return node;
    }

    private static VariableRecord record(double value, int count) {
        Variable v = new Variable("t", value, "V", 1000L, Variable.Type.PARAMETER);
        return new VariableRecord("t", new SNTreeNode(v), 1000L, count);
    }
}
