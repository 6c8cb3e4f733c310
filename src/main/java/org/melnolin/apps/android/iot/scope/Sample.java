/*
 * One plotted point with x and y values, a time t, and p_y and a_y values whose maxima
 * calculatePasses collects.
 */
package org.melnolin.apps.android.iot.scope;

public class Sample {
  public Number x, y;
  public long t;
  public double p_y;
  public double a_y;

  public Sample(Number x, Number y, long t) {
    this(x, y, t, 0, 0);
  }

  public Sample(Number x, Number y, long t, float p_y, float a_y) {
    this.x = x;
    this.y = y;
    this.t = t;
    this.p_y = p_y;
    this.a_y = a_y;
  }

}
