/*
 * Five point-drawing styles with display labels; getNext cycles LINE, CIRCLE, CIRCLE_BIG,
 * CIRCLE_BIGGER, CIRCLE_HUGE and back to LINE.
 */
package org.melnolin.apps.android.iot.scope;

public enum ScopeRenderMode {
  LINE, CIRCLE, CIRCLE_BIG, CIRCLE_BIGGER, CIRCLE_HUGE;

  @Override
  public String toString() {
    if (this == ScopeRenderMode.LINE) {
      return "Line";
    } else if (this == ScopeRenderMode.CIRCLE) {
      return "Circle";
    } else if (this == ScopeRenderMode.CIRCLE_BIG) {
      return "Big Circle (x2)";
    } else if (this == ScopeRenderMode.CIRCLE_BIGGER) {
      return "Bigger Circle (x4)";
    } else if (this == ScopeRenderMode.CIRCLE_HUGE) {
      return "Huge Circle (x10)";
    } else {
      return "Line";
    }
  }

  /**
   * CIRCLE_HUGE, or any value not matched, including null, wraps around to LINE.
   */
  public static ScopeRenderMode getNext(ScopeRenderMode mode) {
    if (mode == ScopeRenderMode.LINE) {
      return ScopeRenderMode.CIRCLE;
    } else if (mode == ScopeRenderMode.CIRCLE) {
      return ScopeRenderMode.CIRCLE_BIG;
    } else if (mode == ScopeRenderMode.CIRCLE_BIG) {
      return ScopeRenderMode.CIRCLE_BIGGER;
    } else if (mode == ScopeRenderMode.CIRCLE_BIGGER) {
      return ScopeRenderMode.CIRCLE_HUGE;
    } else {
      return ScopeRenderMode.LINE;
    }
  }
}
