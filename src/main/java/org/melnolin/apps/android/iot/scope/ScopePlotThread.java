/*
 * Drawing loop that, while running, locks the surface canvas, draws through the renderer or the
 * view, posts the result, and then sleeps 100 ms.
 */
package org.melnolin.apps.android.iot.scope;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class ScopePlotThread extends Thread {
  private ScopeRenderer plot_area;
  private ScopeRenderView view;
  private SurfaceHolder holder;
  /**
   * Volatile because other threads toggle these; stop_mode pauses drawing without ending the loop.
   */
  private volatile boolean _run = false, stop_mode = false;

  public ScopePlotThread(SurfaceHolder holder, ScopeRenderer plot_area) {
    this.holder = holder;
    this.plot_area = plot_area;
  }

  public void setRunning(boolean run) {
    _run = run;
  }

  public boolean isRunning() {
    return _run;
  }

  public void setStop(boolean stopR) {
    this.stop_mode = stopR;
  }

  @Override
  public void run() {
    while (_run) {
      if (!stop_mode) {
        Canvas canvas = null;
        try {
          canvas = holder.lockCanvas(null);
          synchronized (holder) {
            // Each constructor sets only one of plot_area and view, and the other stays null.
            if (plot_area != null)
              plot_area.PlotPoints(canvas);
            else
              view.PlotPoints(canvas);
          }
        } finally {
          // lockCanvas can return null, so unlocking happens only for a canvas actually obtained.
          if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
          }
        }
      }

      try {
        // The sleep also runs while paused, so a stopped loop does not spin.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  public ScopePlotThread(SurfaceHolder holder, ScopeRenderView view) {
    this.holder = holder;
    this.view = view;
  }
}
