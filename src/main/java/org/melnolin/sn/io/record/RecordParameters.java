/*
 * Mutable holder for record query options; loaders resolve the default from and to of -2, and
 * loadScaleSamples overwrites these fields in place.
 */
package org.melnolin.sn.io.record;

/**
 * Parameters for loading records.
 */
public class RecordParameters
{
  public boolean scale;
  public int interpolate;
  public boolean average;        // average mode on scale
  public long from = -2L;
  public long to = -2L;
  public int limit = 100;
  public long average_limit;
  public boolean calculateTimestamps = false;
  public String calculationFunction;


  public RecordParameters()
  {
  }

  public RecordParameters(long from, long to, int limit)
  {
    this.from = from;
    this.to = to;
    this.limit = limit;
  }
}
