/*
 * Gives byte-offset access to one message's fixed-length records, where the data file holds the
 * first part and an in-memory list continues the sequence after the file's end. Offsets whose
 * whole record fits in the file are read and parsed from disk; larger offsets are mapped to a list
 * index by subtracting the file length and dividing by the record length. The static search
 * helpers assume timestamps ascend across this combined space and return byte offsets that callers
 * hand back to getRecord. Each record is a header of timestamp, count and value length, followed
 * by the payload.
 */
package org.melnolin.sn.io.record;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Fixed-length message records, stored in a data file and followed by
 * records that are still held in memory.
 */
final class RecordBuffer
{
  /**
   * Header size in bytes: an 8-byte timestamp, a 4-byte count and a 1-byte value length; the
   * payload fills the rest of each record.
   */
  private static final int STATIC_LENGTH = 13;

  private RandomAccessFile      dataFile;
  private List<MessageRecord>   recordsCache;
  private int                   messageNumber;
  private int                   recordLength;
  private long                  fullSize;


  RecordBuffer(RandomAccessFile dataFile, List<MessageRecord> recordsCache, int messageNumber, int recordLength) throws IOException
  {
    this.dataFile = dataFile;
    this.recordsCache = recordsCache;
    this.messageNumber = messageNumber;
    this.recordLength = recordLength;

    // Computed once, so later growth of the file or list is not seen; e.g. a 260-byte file plus 3
    // cached records of 26 bytes gives 338 bytes, i.e. 13 records.
    this.fullSize = dataFile.length() + (long) recordsCache.size() * recordLength;
  }


  long getFullSize()
  {
    return fullSize;
  }


  int getRecordLength()
  {
    return recordLength;
  }


  int getMessageNumber()
  {
    return messageNumber;
  }


  /**
   * The index is a byte offset, not a record number; file records are parsed fresh, while cached
   * ones come back as a new record object built by cloneRecord.
   */
  MessageRecord getRecord(long index, boolean loadAttachment) throws IOException, IllegalStateException
  {
    MessageRecord record = null;
    // A record is read from the file only if it ends at or before the file end: with a 260-byte
    // file and 26-byte records, offset 234 qualifies and 235 does not.
    if (index <= dataFile.length() - recordLength)
    {
      byte[] data = new byte[recordLength];
      dataFile.seek(index);
      dataFile.readFully(data, 0, recordLength);
      record = parseRecord(messageNumber, data, 0, recordLength, loadAttachment);
    }
    else  // return cached record
    {
      // Example: file 260 bytes, record 26, offset 286 gives (286 - 260) / 26 = 1, the second
      // cached record; unaligned offsets round down.
      int cacheIndex = (int) ((index - dataFile.length()) /recordLength);
      if (recordsCache.size() > cacheIndex)
      {
        record = cloneRecord(recordsCache.get(cacheIndex), loadAttachment);
      }
      else
      {
        // An offset past the last cached record throws rather than returning null.
        throw new IllegalStateException("index too large: " + index);
      }
    }
    return record;
  }


  MessageRecord getLatestRecord() throws IOException
  {
    return getRecord(getFullSize()-recordLength, false);
  }


  /**
   * Start and length are byte counts. The file part is read in one block and is not trimmed by
   * limit; limit only stops the cached part once the total reaches it. Cached records are added as
   * the list's own instances, not cloned as in getRecord.
   */
  ArrayList<MessageRecord> getRecords(long indexStart, long length, int limit) throws IOException
  {
    long fileLength = length;
    // Clips the file read at the file end: start 208, length 104, file 260 gives fileLength 52,
    // two file records, and two more from the cache.
    if (length + indexStart > dataFile.length()) fileLength = dataFile.length() - indexStart;
    ArrayList<MessageRecord> records = new ArrayList<>();
    int index = 0, cacheStart = 0;
    if (fileLength > 0)
    {
      // read file records
      byte[] data = new byte[(int) fileLength];
      dataFile.seek(indexStart);
      dataFile.readFully(data, 0, data.length);

      for (int idx = 0; idx < data.length; idx += recordLength)
      {
        records.add(parseRecord(messageNumber, data, idx, recordLength, false));
        index++;
      }
    }
    // If the start lies past the file end, fileLength is negative and its magnitude gives the
    // first cache slot: start 312, file 260, record 26 gives -52, so cacheStart 2. If the read
    // began inside the file, the cache is read from slot 0.
    if (fileLength < length && index < limit)
    {
      // the rest comes from the in-memory cache
      if (fileLength <= 0) cacheStart = (int) Math.abs(fileLength / recordLength);
      int cacheLength = (int) (length / recordLength - index);
      // Stops at the list end, so a short cache yields fewer records than requested.
      for (int idx = cacheStart; idx < cacheStart + cacheLength && idx < recordsCache.size(); idx++)
      {
        records.add(recordsCache.get(idx));
        index++;
        if (index >= limit)
          break;
      }
    }
    return records;
  }


  /**
   * Returns the byte offset of a record for ts, or -1. Mode >= 0 looks for a record at or after
   * ts, mode < 0 for one at or before it; an exact timestamp match wins at once. Exceptions are
   * caught and reported as a warning, giving -1.
   */
  static long binarySearch(RecordBuffer buffer, int recordLength, long ts, int mode)
  {
    long match = -1;

    try
    {
      long fullSize = buffer.getFullSize();
      long recordCount = fullSize / recordLength;
      long low = 0;
      long high = recordCount-1;

      // A buffer holding less than one record has nothing to search.
      if (fullSize < recordLength)
        return -1;
      // A negative ts means the earliest time (1) for modes >= 0 and the current time otherwise.
      if (ts < 0)
        ts = mode >= 0 ? 1 : System.currentTimeMillis();

      // check first record
      MessageRecord firstEntry = buffer.getRecord(mode >= 0 ? 0 : high*recordLength, false);
      // Early exit when the whole buffer is on the far side of ts: for mode >= 0 the first record
      // is already later, for mode < 0 the last record is already earlier; modes 0 and -1 also
      // return here on an exact match.
      if ((mode >= 0 && firstEntry.getTimestamp() > ts) || (mode < 0 && firstEntry.getTimestamp() < ts) || ((mode == 0 || mode == -1) && firstEntry.getTimestamp() == ts))
        return mode >= 0 ? 0 : high*recordLength;

      long mid = -1;
      MessageRecord midEntry = null;

      while (low <= high)
      {
        // Picks the lower of two middles: low 0, high 1 gives round(0.5) = 1, so mid 0.
        mid = high - Math.round((high - low) * 0.5);    // slightly prefer older records

        midEntry = buffer.getRecord(mid*recordLength, false);
        long timestamp = midEntry.getTimestamp();

        // With duplicate timestamps, whichever duplicate the search lands on is returned, not
        // necessarily the first or last.
        if (timestamp == ts)
        {
          match = mid * recordLength;
          return match;
        }
        if (timestamp < ts)
          low = mid + 1;
        else
          high = mid - 1;
      }

      // try +- 4 in both directions
      long correction = indexCorrection(buffer, recordLength, ts, mode, mid, midEntry);
      // indexCorrection returns a record number, converted here to a byte offset; -1 passes
      // through unchanged.
      if (correction >= 0)
        match = correction * recordLength;
      else
        match = correction;
    }
    catch (Exception ex)
    {
      Notification.report("FileMessageStore", Severity.WARNING, "Unable to calculate record position: " + ex.getMessage());
    }
    return match;
  }


  /**
   * Reads only file records. Searches between the two offsets for a record within raster of ts; if
   * found, returns it with its timestamp set to ts and no reference, followed by neighbours taken
   * alternately before and after it whose timestamps lie within limit / 2 of its own timestamp,
   * each referencing it. Returns an empty array otherwise or on error.
   */
  static ReferenceRecord[] binarySearchAverage(RecordBuffer buffer, BufferIndex indexFrom, BufferIndex indexTo, int recordLength, long ts, long raster, long limit)
  {
    ArrayList<ReferenceRecord> list = new ArrayList<>();

    try
    {
      long fullSize = buffer.getFullSize();
      long recordCount = fullSize / recordLength;
      long low = indexFrom.getIndex() / recordLength;
      long high = indexTo.getIndex() / recordLength;

      if (fullSize < recordLength)
        return new ReferenceRecord[0];

      long timestamp = 0;
      long mid = -1;
      ReferenceRecord midEntry = null;

      while (low <= high)
      {
        // Picks the upper of two middles: low 0, high 1 gives mid 1.
        mid = high - (high - low)/2;

        midEntry = buffer.getReferenceRecord(mid*recordLength);
        timestamp = midEntry.getTimestamp();

        if (timestamp == ts)
          break;

        if (timestamp < ts)
          low = mid + 1;
        else
          high = mid - 1;
      }

      // With no exact hit, timestamp is the last probed record's: raster 500, ts 10000 accepts
      // 10300 but not 10600.
      if (Math.abs(timestamp - ts) < raster)
      {
        midEntry.setReference(null);
        midEntry.setTimestamp(ts);
        list.add(midEntry);

        ReferenceRecord referenceRecord;
        long pos = mid * recordLength;
        int seek = 1;
        boolean negative = false;
        // The window centres on the found record's timestamp, not ts: 10300 with limit 1000 gives
        // 9800 to 10800.
        long min = timestamp - (long) (limit * 0.5);
        long max = timestamp + (long) (limit * 0.5);
        long maxStamp = timestamp;
        long minStamp = timestamp;
        boolean indexBefore = false, indexAfter = false;

        // collect neighbours alternately before and after the middle entry
        while ((minStamp >= min || maxStamp <= max) && seek < 200)
        {
          // Probes run -1, +1, -2, +2 and so on, in records; seek grows after each after-side
          // probe. After the flip below, negative is true when this probe lies before the centre.
          long currentPos = pos + recordLength * seek * (negative ? 1L : -1L);
          if (negative)
            seek++;
          negative = !negative;

          // Running off the start ends the before side.
          if (currentPos < 0)
          {
            indexBefore = true;
            continue;
          }
          // Running past the last record ends the after side.
          if (currentPos >= recordCount * recordLength)
          {
            indexAfter = true;
            continue;
          }
          // Checked only for in-range positions, so the walk ends on the next such probe after
          // both sides are exhausted, or after 199 steps per side.
          if (indexBefore && indexAfter)
            break;

          // Skips after-side probes once indexAfter is set and before-side probes once indexBefore
          // is set.
          if (negative || !indexAfter)
          {
            if (negative && indexBefore)
              continue;

            referenceRecord = buffer.getReferenceRecord(currentPos);
            // Null means the position is in the cached part, which getReferenceRecord does not
            // read; the walk goes on.
            if (referenceRecord != null)
            {
              if (!negative)
              {
                maxStamp = referenceRecord.getTimestamp();
                if (maxStamp > max)
                {
                  indexAfter = true;
                  continue;
                }
              }
              if (negative)
              {
                minStamp = referenceRecord.getTimestamp();
                if (minStamp < min)
                {
                  indexBefore = true;
                  continue;
                }
              }
              // Neighbours keep their own timestamps and point at the centre record.
              referenceRecord.setReference(midEntry);
              list.add(referenceRecord);
            }
          }
        }
        return list.toArray(new ReferenceRecord[list.size()]);
      }
    }
    catch (Exception ex)
    {
      Notification.report("FileMessageStore", Severity.WARNING, "Unable to calculate average record position: " + ex.getMessage());
    }
    return new ReferenceRecord[0];
  }


  /**
   * Builds the kind of record that loadAttachment asks for from the cached one's fields, carrying
   * over its valid and sync flags.
   */
  private MessageRecord cloneRecord(MessageRecord original, boolean loadAttachment)
  {
    MessageRecord record = loadAttachment ? new MessageScaleRecord(original.getMsg(), original.getArgs(), original.getLength(), original.getTimestamp(), original.getCount()) :
      new MessageRecord(original.getMsg(), original.getArgs(), original.getLength(), original.getTimestamp(), original.getCount());
    record.setValid(original.isValid());
    record.setSync(original.isSync());
    return record;
  }


  /**
   * Returns null for any offset whose record does not fit wholly inside the file.
   */
  private ReferenceRecord getReferenceRecord(long index) throws IOException
  {
    ReferenceRecord record = null;

    if (index <= dataFile.length() - recordLength)
    {
      byte[] data = new byte[recordLength];
      dataFile.seek(index);
      dataFile.readFully(data, 0, recordLength);
      record = parseReferenceRecord(messageNumber, data, 0, recordLength);
    }

    return record;
  }


  /**
   * match is the record number of the search's last mid. match0 is true when mid lies on the wrong
   * side of ts for the mode; then the first neighbour on the allowed side is taken whatever its
   * distance, and after that only a closer one replaces it. Example, mode 1, ts 1000, mid 990,
   * neighbours 1010 and 1030: mid + 1 wins. Returns -1 if mid was on the wrong side and no
   * neighbour qualified.
   */
  private static long indexCorrection(RecordBuffer buffer, int recordLength, long ts, int mode, long match, MessageRecord midEntry) throws IOException
  {
    long fullSize = buffer.getFullSize();
    long recordCount = fullSize / recordLength;

    long timestamp = midEntry.getTimestamp();
    long difference = Math.abs(ts - timestamp);
    boolean match0 = (mode >= 0 && timestamp < ts) || (mode < 0 && timestamp > ts);

    for (int i = -4; i <= 4; i++)
    {
      long idx = (match + i);
      if (i == 0 || idx < 0 || idx > recordCount-1)
        continue;
      MessageRecord record = buffer.getRecord(idx * recordLength, false);
      timestamp = record.getTimestamp();
      // Modes >= 0 accept timestamps >= ts; modes < 0 accept timestamps <= ts.
      if ((mode < 0 || timestamp >= ts) && (mode >= 0 || timestamp <= ts))
      {
        long diff = ts - timestamp;
        if (Math.abs(diff) < difference || match0)
        {
          difference = Math.abs(diff);
          match = idx;
          match0 = false;
        }
      }
    }
    return match0 ? -1 : match;
  }


  /**
   * Records shorter than the header throw IllegalArgumentException. The payload is length minus 13
   * bytes, e.g. 13 bytes for a 26-byte record, and the stored value length is passed along
   * separately from it.
   */
  private MessageRecord parseRecord(int id, byte[] message, int offset, int length, boolean loadAttachment)
  {
    if (length < STATIC_LENGTH)
      throw new IllegalArgumentException(String.format("length too low: %d < %d", length, STATIC_LENGTH));
    int position  = offset;
    long timestamp = ByteUtil.toLong(message, position);
    position  += 8;
    int count = ByteUtil.toInt(message, position);
    position  += 4;
    byte valueLength = message[position];
    position  += 1;
    byte[] value = new byte[length - STATIC_LENGTH];
    System.arraycopy(message, position, value, 0, value.length);
    MessageRecord record = loadAttachment ? new MessageScaleRecord(id, value, valueLength, timestamp, count) :
        new MessageRecord(id, value, valueLength, timestamp, count);

    return record;
  }


  /**
   * Same layout as parseRecord, but a too-short length yields null instead of an exception.
   */
  private ReferenceRecord parseReferenceRecord(int id, byte[] message, int offset, int length)
  {
    ReferenceRecord record = null;
    if (length >= STATIC_LENGTH)
    {
      int position  = offset;
      long timestamp = ByteUtil.toLong(message, position);
      position  += 8;
      int count = ByteUtil.toInt(message, position);
      position  += 4;
      byte valueLength = message[position];
      position  += 1;
      byte[] value = new byte[length - STATIC_LENGTH];
      System.arraycopy(message, position, value, 0, value.length);
      record = new ReferenceRecord(id, value, valueLength, timestamp, count);
    }
    return record;
  }

}
