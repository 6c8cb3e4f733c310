/*
 * Builds sampled and averaged views over a RecordBuffer. loadSamples copies the raw records
 * between two timestamps, capped at a limit. loadScaleSamples produces a fixed number of time
 * slots across a range and, per slot, either the nearest records or, in average mode, a group from
 * binarySearchAverage, filling gaps with invalid placeholders. processAverageRecords collapses
 * groups into one record carrying a count-weighted mean and sample standard deviation per numeric
 * parameter, using three tree walks that share maps keyed by parameter name.
 */
package org.melnolin.sn.io.record;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

/**
 * Helpers for loading and averaging records.
 */
class RecordCalculationUtils
{
  private RecordCalculationUtils()
  {
  }


  /**
   * A valid record without a reference record closes the current group and starts a new one, valid
   * records with one join it, and an invalid record closes the group and is passed through
   * unchanged. Example: [H1, R, R, X invalid, H2, R] gives [avg(H1, R, R), X, avg(H2, R)]. Groups
   * with no head yield null and are dropped.
   */
  static VariableRecord[] processAverageRecords(List<VariableRecord> records, long timeSpan)
  {
    ArrayList<VariableRecord> group = new ArrayList<>();
    ArrayList<VariableRecord> list = new ArrayList<>();

    for (int idx = 0; idx < records.size(); idx++)
    {
      VariableRecord record = records.get(idx);
      if (record.isValid())
      {
        if (record.getReferenceRecord() == null)
        {
          // At the first head the group is empty, so calculateAverage returns null and nothing is
          // added.
          VariableRecord variableRecord = calculateAverage(group, timeSpan);
          if (variableRecord != null)
            list.add(variableRecord);
          group.clear();
        }
        group.add(record);
      }
      else
      {
        if (!group.isEmpty())
        {
          VariableRecord variableRecord = calculateAverage(group, timeSpan);
          if (variableRecord != null)
            list.add(variableRecord);
          group.clear();
        }
        list.add(record);
      }
      // Flushes the last open group after the final element.
      if (idx >= records.size()-1 && !group.isEmpty())
      {
        VariableRecord variableRecord = calculateAverage(group, timeSpan);
        if (variableRecord != null)
          list.add(variableRecord);
        group.clear();
      }
    }

    return list.toArray(new VariableRecord[list.size()]);
  }


  /**
   * Returns the group's head record, changed in place, with its count set to the total; null when
   * there is no head or the total count is zero. Example, values 10 (count 1) and 20 (count 3):
   * sum 70, count 4, mean 17.5; squared deviations 56.25 + 3 × 6.25 = 75, divided by 3 gives 25,
   * std dev 5.
   */
  private static VariableRecord calculateAverage(List<VariableRecord> group, long timeSpan)
  {
    HashMap<String, Double> averageValues = new HashMap<>();
    HashMap<String, Double> stdDevValues = new HashMap<>();
    int count = 0;
    VariableRecord firstRecord = null;

    // calculate average first, std dev later
    for (VariableRecord record : group)
    {
      if (record.getReferenceRecord() == null)
        firstRecord = record;
      if (!record.isValid())
        continue;
      count += record.getCount();
      traverse(record.getValue(), averageValues, record.getCount());
    }

    if (firstRecord != null && count > 0)
    {
      // correct summed values to real average
      for (Map.Entry<String, Double> entry : averageValues.entrySet())
      {
        entry.setValue(entry.getValue()/count);
      }

      // std dev
      for (VariableRecord record : group)
      {
        if (!record.isValid())
          continue;
        traverseDeviation(record.getValue(), stdDevValues, averageValues, record.getCount());
      }

      for (Map.Entry<String, Double> entry : stdDevValues.entrySet())
      {
        double value = entry.getValue();
        double stdDev = 0;
        // A total count of 1 gives std dev 0 instead of dividing by zero.
        if (count > 1)
          stdDev = Math.sqrt(1.0/(count-1.0) * value);
        entry.setValue(stdDev);
      }


      // Results are written only into the head's tree; values are keyed by parameter name alone,
      // so equal names anywhere in the trees share one entry.
      traverseFinalize(firstRecord.getValue(), averageValues, stdDevValues, count);

      firstRecord.setCount(count);
      return firstRecord;
    }
    return null;
  }


  /**
   * Each node must hold a Variable. Numeric parameters add value × count to the running sum;
   * parameters with other values are ignored.
   */
  private static void traverse(SNTreeNode node, Map<String, Double> averageValues, int count)
  {
    if (node == null)
      return;

    Object userObject = node.getUserObject();
    Variable variable = (Variable) userObject;

    if (variable.getType() == Variable.Type.PARAMETER)
    {
      String id = variable.getName();
      Serializable value = variable.getRawValue();
      if (value instanceof Number)
      {
        if (!averageValues.containsKey(id))
          averageValues.put(id, 0d);

        double sum = averageValues.get(id);
        sum += ((Number) value).doubleValue() * count;

        averageValues.put(id, sum);
      }
    }
    else if (variable.getType() == Variable.Type.STRUCTURE && node.getChildCount() > 0)
    {
      for (int idx = 0; idx < node.getChildCount(); idx++)
      {
        traverse(node.getChildAt(idx), averageValues, count);
      }
    }
  }


  /**
   * Adds count × (x - mean)²; every key it reads was already placed in averageValues by traverse
   * over the same records.
   */
  private static void traverseDeviation(SNTreeNode node, Map<String, Double> stdDevValues, Map<String, Double> averageValues, int count)
  {
    if (node == null)
      return;

    Object userObject = node.getUserObject();
    Variable variable = (Variable) userObject;

    if (variable.getType() == Variable.Type.PARAMETER)
    {
      String id = variable.getName();
      Serializable value = variable.getRawValue();
      if (value instanceof Number)
      {
        if (!stdDevValues.containsKey(id))
          stdDevValues.put(id, 0d);

        Double stdDev = stdDevValues.get(id);
        double x_i = ((Number) value).doubleValue();
        double average = averageValues.get(id);
        stdDev += count * ((x_i - average)*(x_i - average));

        stdDevValues.put(id, stdDev);
      }
    }
    else if (variable.getType() == Variable.Type.STRUCTURE && node.getChildCount() > 0)
    {
      for (int idx = 0; idx < node.getChildCount(); idx++)
      {
        traverseDeviation(node.getChildAt(idx), stdDevValues, averageValues, count);
      }
    }
  }


  /**
   * Sets the mean and std dev on matching parameters, keeping each variable's own timestamp.
   */
  private static void traverseFinalize(SNTreeNode node, Map<String, Double> averageValues, Map<String, Double> stdDevValues, int count)
  {
    if (node == null)
      return;

    Object userObject = node.getUserObject();
    Variable variable = (Variable) userObject;

    if (variable.getType() == Variable.Type.PARAMETER)
    {
      String id = variable.getName();
      if (averageValues.containsKey(id))
      {
        variable.setValue(averageValues.get(id), variable.getTimestamp());
        variable.setStandardDeviation(stdDevValues.get(id));
      }
    }
    else if (variable.getType() == Variable.Type.STRUCTURE && node.getChildCount() > 0)
    {
      for (int idx = 0; idx < node.getChildCount(); idx++)
      {
        traverseFinalize(node.getChildAt(idx), averageValues, stdDevValues, count);
      }
    }
  }


  private static void processEquidistantSamples(List<MessageRecord> recordList, MessageRecord firstRecord, MessageRecord secondRecord)
  {
    if (secondRecord.getCount() > 1)
      firstRecord.getCount();
  }


  /**
   * Changes parameters in place. It resolves from < 0 to the first record, to == -1 to the latest
   * and to < -1 to now, then splits the range into limit slots raster apart: from 0, to 9900,
   * limit 100 gives raster 100, halfRaster 50. limit must be at least 2, as the raster divides by
   * limit - 1.
   */
  static List<MessageRecord> loadScaleSamples(RecordBuffer buffer, RecordParameters parameters, List<MessageRecord> records) throws IOException
  {
    int recordLength = buffer.getRecordLength();
    int interpolate = parameters.interpolate;

    MessageRecord firstRecord = buffer.getRecord(0L, true);
    MessageRecord lastRecord = buffer.getLatestRecord();
    long firstValidTimeStamp = firstRecord.getTimestamp();

    if (parameters.from < 0)
      parameters.from = firstRecord.getTimestamp();
    if (parameters.to == -1)
      parameters.to = lastRecord.getTimestamp();
    if (parameters.to < -1)
      parameters.to = System.currentTimeMillis();

    long raster = ((parameters.to - parameters.from) / (parameters.limit-1));
    long halfRaster = raster / 2;
    // Slots later than one raster past the current time count as missing.
    long now = System.currentTimeMillis() + raster;
    long startTs = parameters.from;

    // index1 is found at or after from when averaging, otherwise at or before it; a negative
    // index2 means no record exists at or before to, so every slot becomes a placeholder.
    long index1 = RecordBuffer.binarySearch(buffer, recordLength, parameters.from, parameters.average ? 0 : -1);
    long index2 = RecordBuffer.binarySearch(buffer, recordLength, parameters.to, -1);

    long usefulIndex = index1 < 0 ? 0 : index1;
    BufferIndex bufferIndex1 = new BufferIndex(usefulIndex);
    BufferIndex bufferIndex2 = new BufferIndex(index2);

    for (int i = 0; i < parameters.limit; i++)
    {
      int loopCount = 0;
      if (index2 >= 0 && startTs >= firstValidTimeStamp && startTs <= now)
      {
        if (parameters.average)
        {
          // Average mode never moves bufferIndex1 or bufferIndex2, so each slot searches the same
          // offset range with halfRaster as tolerance.
          ReferenceRecord[] records1 = RecordBuffer.binarySearchAverage(buffer, bufferIndex1, bufferIndex2, recordLength, startTs, halfRaster, parameters.average_limit);
          if (records1.length > 0)
          {
            Collections.addAll(records, records1);
          }
          else
            loopCount++;
        }
        else
        {
          long dataIdx = RecordBuffer.binarySearch(buffer, recordLength, startTs, -1);
          MessageScaleRecord scaleRecord = (MessageScaleRecord) buffer.getRecord(dataIdx, true);
          if (scaleRecord != null)
          {
            // Records advanced since the previous slot's record: previous offset 260, current 338,
            // record 26 gives 3.
            int index = (int) ((dataIdx - bufferIndex1.getIndex())/recordLength);
            if (i == 0)
            {
              if (startTs - scaleRecord.getTimestamp() < raster)
                index++;
            }
            // Index 0 means the same record as the previous slot, or a first slot whose record is
            // at least one raster older; then the following record, if any, is attached as the
            // next record.
            if (index == 0)
            {
              try
              {
                scaleRecord.setNextRecord(buffer.getRecord(dataIdx + recordLength, true));
              }
              catch (IOException|IllegalStateException ex)
              {
                // no next record available
              }
            }
            // The stored count moves to repeatCount, and count is reused for the record distance.
            scaleRecord.setRepeatCount(scaleRecord.getCount());
            scaleRecord.setCount(index);
            bufferIndex1.setIndex(dataIdx);

            scaleRecord.setScaleTimestamp(startTs);
            records.add(scaleRecord);

            // With interpolation the slot also gets the record at or after startTs, giving two
            // entries; otherwise the single record's timestamp is replaced by the slot time.
            if (interpolate > 0)
            {
              MessageScaleRecord scaleRecord2 = (MessageScaleRecord) buffer.getRecord(RecordBuffer.binarySearch(buffer, recordLength, startTs, 0), true);
              if (scaleRecord2 != null)
              {
                scaleRecord2.setScaleTimestamp(startTs);
                records.add(scaleRecord2);
              }
              else
                loopCount++;
            }
            else
              scaleRecord.setTimestamp(startTs);
          }
          else
          {
            // Two placeholders in interpolation mode keep each slot at two entries.
            loopCount += (interpolate > 0 ? 2 : 1);
          }
        }
      }
      else
      {
        loopCount++;
      }

      // fill missing samples with invalid records
      for (int j = 0; j < loopCount; j++)
      {
        // Invalid placeholder with a null payload and the slot's timestamp, so every slot still
        // contributes its entries.
        MessageScaleRecord scaleRecord = new MessageScaleRecord(buffer.getMessageNumber(), null, (byte) recordLength, startTs, 0);
        scaleRecord.setValid(false);
        scaleRecord.setScaleTimestamp(startTs);
        records.add(scaleRecord);
      }

      startTs += raster;
    }

    return records;
  }


  /**
   * index1 is the first record at or after from, index2 the last at or before to.
   */
  static List<MessageRecord> loadSamples(RecordBuffer buffer, RecordParameters parameters, List<MessageRecord> records) throws IOException
  {
    int recordLength = buffer.getRecordLength();
    long index1 = RecordBuffer.binarySearch(buffer, recordLength, parameters.from, 1);
    long index2 = RecordBuffer.binarySearch(buffer, recordLength, parameters.to, -2);

    // check for non-existing records
    if (index1 < 0 || index2 < 0)
      return records;

    long fullSize = buffer.getFullSize();
    // Moves index2 one record on so it becomes an exclusive end offset.
    if (index2 <= fullSize - recordLength)
      index2 = index2 + recordLength;

    long length = (long) parameters.limit * recordLength;
    // When more than limit records fall in range: a negative from other than -1 (such as the
    // default -2) keeps the newest records, otherwise the oldest. Example: limit 100, record 26,
    // range 5200 bytes, from -2 gives index1 = index2 - 2600.
    if (length < (index2 - index1))
    {
      if (parameters.from != -1 && parameters.from < 0)
        index1 = index2 - length;
      index2 = index1 + length;
    }

    length = index2 - index1;
    records.addAll(buffer.getRecords(index1, length, parameters.limit));

    return records;
  }

}
