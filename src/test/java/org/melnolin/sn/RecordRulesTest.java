package org.melnolin.sn;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.melnolin.sn.io.record.MessageRecord;

/** Records as the record store sorts and searches them: by timestamp only. */
public class RecordRulesTest {

    private static MessageRecord record(int arg, long timestamp) {
        return new MessageRecord(1, new byte[]{(byte) arg}, (byte) 1, timestamp);
    }

    @Test
    public void recordsSortAndMatchByTimestampOnly() {
        MessageRecord[] records = {record(3, 300), record(1, 100), record(2, 200)};
        Arrays.sort(records);
        assertArrayEquals(new byte[]{1}, records[0].getArgs());
        assertArrayEquals(new byte[]{3}, records[2].getArgs());

        // a master record of another message finds the record of its timestamp
        assertEquals(1, Arrays.binarySearch(records, new MessageRecord(7, null, (byte) 0, 200)));
        // between two records: -(insertion point) - 1, the store then takes the earlier one
        assertEquals(-3, Arrays.binarySearch(records, record(9, 250)));
        assertEquals(record(9, 200), records[1]);
        assertEquals(record(9, 200).hashCode(), records[1].hashCode());
        assertNotEquals(record(2, 201), records[1]);
    }
}
