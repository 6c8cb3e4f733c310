/*
 * Adds a drawing Paint to the scale wrapper, so a channel carries its own colour.
 */
package org.melnolin.apps.android.iot.scope;

import android.graphics.Paint;

public class ScopeParameterWrapper extends ParameterWrapper {

  private Paint paint = null;

  public ScopeParameterWrapper(ScopeSampler sampler) {
    this(sampler, null);
  }

  public ScopeParameterWrapper(ScopeSampler sampler, ParameterWrapper x_wrapper) {
    super(sampler, x_wrapper);
    paint = new Paint();
    // Default colour is opaque green in ARGB form.
    paint.setColor(0xFF00FF00);
  }

  public Paint getColor() {
    return paint;
  }

  public void setColor(Paint paint) {
    // A null Paint is ignored; a new one sets is_updated so isUpdated reports that a redraw is
    // due.
    if (paint != null) {
      this.paint = paint;
      is_updated = true;
    }
  }
}
