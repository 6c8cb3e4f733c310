/*
 * Draws an oscilloscope-style square grid with axis labels for the samples held by a ScopeSampler,
 * and lets touch gestures move and rescale the vertical axis. A ScopePlotThread is created with
 * the view, started when the surface exists, and stopped and joined when it goes away. A
 * one-finger vertical drag shifts the centre value y_mid by one division. A pinch steps the
 * division size y_div through Y_INTERVALS. PlotPoints reads both fields on each frame, so a
 * gesture shows up on the next drawn frame.
 */
package org.melnolin.apps.android.iot.scope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class ScopeRenderView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Ten greens running from brightest to darkest; initPaints builds one Paint per entry, in the
	 * same order.
	 */
	private final int rgb[] = { Color.rgb(127, 253, 94), Color.rgb(65, 177, 39),
			Color.rgb(53, 154, 31), Color.rgb(45, 138, 26),
			Color.rgb(35, 119, 19), Color.rgb(35, 119, 19),
			Color.rgb(25, 99, 13), Color.rgb(25, 99, 13),
			Color.rgb(15, 80, 6), Color.rgb(6, 61, 0) };
	private final Paint default_paint = new Paint();
	private Paint[] paints;
	private int width = 320;
	private int height = 240;
	private ScopePlotThread plot_thread;
	private boolean stop_mode = false;
	private Paint ch1_color = new Paint();
	private Paint grid_paint = new Paint();
	private Paint cross_paint = new Paint();
	private Paint outline_paint = new Paint();
	private Paint label_paint = new Paint();
	/**
	 * Value covered by one vertical grid division; adjustYRange can only step it while it equals
	 * an entry of Y_INTERVALS exactly.
	 */
	private float y_div = 10f;
	/**
	 * Value shown at the horizontal centre line; drag gestures move it in steps of y_div.
	 */
	private float y_mid = 0f;
	private boolean yAutoAdjust = true;

	/**
	 * Division sizes ordered from largest to smallest, so a lower index means a coarser scale; the
	 * first entry also bounds y_mid in both directions.
	 */
	static final float[] Y_INTERVALS = { 2e9f, 1e9f, 8e8f, 6e8f, 5e8f, 4e8f,
			2e8f, 1e8f, 8e7f, 6e7f, 5e7f, 4e7f, 2e7f, 1e7f, 8e6f, 6e6f, 5e6f,
			4e6f, 2e6f, 1e6f, 800000f, 600000f, 500000f, 400000f, 200000f,
			100000f, 80000f, 60000f, 50000f, 40000f, 20000f, 10000f, 8000f,
			6000f, 5000f, 4000f, 2000f, 1000f, 800f, 600f, 500f, 400f, 200f,
			100f, 80f, 60f, 50f, 40f, 20f, 10f, 8f, 6f, 5f, 4f, 2f, 1f, 0.8f,
			0.6f, 0.5f, 0.4f, 0.2f, 0.1f, 0.08f, 0.06f, 0.05f, 0.04f, 0.02f,
			0.01f, 0.008f, 0.006f, 0.005f, 0.004f, 0.002f, 0.001f, 0.0008f,
			0.0006f, 0.0005f, 0.0004f, 0.0002f, 0.0001f, 0.00008f, 0.00006f,
			0.00005f, 0.00004f, 0.00002f, 0.00001f };

	private ScaleGestureDetector detector;
	private float scaleFactor = 1.f;
	/**
	 * Time in milliseconds of the last pinch step that took effect, used to allow at most one step
	 * per 250 ms.
	 */
	private long last_pinch = 0;

	private ScopeSampler sampler;

	public ScopeRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The surface callbacks drive the plot thread's start and stop.
		getHolder().addCallback(this);
		detector = new ScaleGestureDetector(getContext(),
				new ScaleListener());
		initPaints();
		// The thread is only created here; surfaceCreated starts it.
		plot_thread = new ScopePlotThread(getHolder(), this);
		ch1_color.setColor(Color.rgb(127, 253, 94));
		ch1_color.setStrokeWidth(2);
		grid_paint.setColor(Color.GRAY);
		grid_paint.setStyle(Paint.Style.STROKE);
		grid_paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		cross_paint.setColor(Color.GRAY);
		outline_paint.setColor(Color.GRAY);
		outline_paint.setStrokeWidth(2);
		label_paint.setColor(Color.GRAY);
		label_paint.setTextSize(12.f);
	}
	
	private static float getLineWidth(double rise, double angle, float limit) {
		if (rise != 0) {
			double width = rise / limit;
			double width2 = width * Math.abs(Math.cos(angle));
			if(width2 < 0) width2 = 0;
			else if(width2 > 6) width2 = 6;
			return Math.round(width2);
		}
		return 2;
	}
	
	private static double getAngle(float x1, float y1, float x2, float y2) {

		double rad = Math.atan2(y2 - y1, x2 - x1);
		double deg = Math.toDegrees(rad);

		return deg;
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	private float startX = 0;
	private float startY = 0;
	private float translateX = 0;
	private float translateY = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so second-finger down and up events match the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // first finger down only
			mode = DRAG;

			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;

		// Lifting one of several fingers returns to dragging, so the remaining finger can keep
		// panning.
		case MotionEvent.ACTION_POINTER_UP:
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			translateX = event.getX();
			translateY = event.getY();

			if (mode == DRAG) {
				// Each 100 px of downward movement raises y_mid by one division; resetting startY
				// means a 250 px drag gives two steps, not one.
				if (translateY - startY >= 100) {
					yAutoAdjust = false;
					startY = translateY;
					y_mid += y_div;
					// Clamp so y_mid stays within plus or minus Y_INTERVALS[0].
					if (y_mid > Y_INTERVALS[0])
						y_mid = Y_INTERVALS[0];
				} else if (translateY - startY <= -100) {
					yAutoAdjust = false;
					startY = translateY;
					y_mid -= y_div;
					if (y_mid < Y_INTERVALS[0] * -1)
						y_mid = Y_INTERVALS[0] * -1;
				}
			}
			break;
		}

		// The detector sees every event, but onScale only acts while mode is ZOOM.
		detector.onTouchEvent(event);

		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A finished Thread cannot be started again, so after surfaceDestroyed has joined it a new
		// one is built and given the saved stop_mode.
		if (plot_thread.getState() == Thread.State.TERMINATED) {
			plot_thread = new ScopePlotThread(getHolder(), this);
			plot_thread.setStop(stop_mode);
		}
		plot_thread.setRunning(true);
		plot_thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		plot_thread.setRunning(false);
		// join is retried after an interrupt so the method only returns once the plot thread has
		// ended.
		while (retry) {
			try {
				plot_thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		PlotPoints(canvas);
	}

	public void setStopMode(boolean stop) {
		// Kept in a field as well so a thread recreated in surfaceCreated starts in the same mode.
		stop_mode = stop;
		plot_thread.setStop(stop);		
	}
		
	public void setSampler(ScopeSampler sampler) {
		this.sampler = sampler;
	}

	public void PlotPoints(Canvas canvas) {
		try {

			canvas.drawColor(Color.rgb(0, 0, 0));
			// The plot is a square fitted to the shorter side with a 3 px margin: a 246 px short
			// side gives width 240 and offset 3.
			int min = Math.min(canvas.getHeight(), canvas.getWidth());
			int width = min - 6;
			int offset = (min - width) / 2;

			this.width = width;
			this.height = width;

		if(sampler != null) {
			Sample[] samples = sampler.getSamples();
			int total_size = sampler.getTotalSize();
			
			calculateRange(samples, 0, samples.length);
			
			int i = 1;
			// With total_size 100 the step is 10, so the line at i = 1 is labelled 100 - 9 * 10 =
			// 10 and the one at i = 9 is labelled 90.
			int step = total_size / 10;
			while (i < 10) {
				canvas.drawLine(this.width / 10 * i + offset + 1, 1,
						this.width / 10 * i + offset + 1, this.height + 1,
						(i == 5 ? cross_paint : grid_paint));
				canvas.drawText(""
						+ (total_size - ((10 - i) * step)), this.width / 10 * i + offset
						+ 2, this.height - 2, label_paint);
				i++;
			}
			i = 1;
			// With y_mid 0 and y_div 10, y_max is 40 and the labels run 30, 20, 10, 0 (on the
			// centre cross line at i = 4) down to -30.
			float y_max = y_mid + 4 * y_div;
			while (i < 8) {
				canvas.drawLine(offset + 1, this.height / 8 * i + 1, this.width
						+ offset + 1, this.height / 8 * i + 1, (i == 4 ? cross_paint
						: grid_paint));
				canvas.drawText(""
						+ ((y_max) - (i * y_div)), offset + 2, this.height / 8
						* i + 2, label_paint);
				
				
				i++;
			}
			// Frame around the grid, drawn last so it lies over the grid lines.
			canvas.drawLine(offset -1 , 0, this.width + offset + 1, 0, outline_paint);
			canvas.drawLine(this.width + offset + 1, 0, this.width + offset + 1, this.height + 1, outline_paint);
			canvas.drawLine(offset + 1, this.height + 1, offset + this.width + 1, this.height + 1, outline_paint);
			canvas.drawLine(offset -1, 0, offset -1, this.height +1, outline_paint);
		}
		} catch (Exception e) {
			// A failure while drawing is reported as a warning instead of leaving the draw call
			// with an exception.
			Notification.report(toString(), Severity.WARNING,
					"PlotPoints Exception " + e.getMessage());
		}
	}

	private class ScaleListener extends
	ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			long now_time = System.currentTimeMillis();

			// Ignores scale events within 250 ms of the last step, so one pinch changes the scale
			// gradually.
			if (now_time - last_pinch > 250 && mode == ZOOM) {
				float new_scale = scaleFactor * detector.getScaleFactor();
				// A shrinking scale factor, with fingers moving together, selects a larger
				// division and so shows a wider value range.
				if (scaleFactor > new_scale) {
					adjustYRange(true);
				} else if (scaleFactor < new_scale) {
					adjustYRange(false);
				}
				scaleFactor = new_scale;
				last_pinch = now_time;
			}
			return true;
		}
	}

	public void setYAutoAdjust(boolean yAutoAdjust) {
		this.yAutoAdjust = yAutoAdjust;
	}

	public void adjustYRange(boolean up) {
		yAutoAdjust = false;

		// Matches y_div by exact float equality; if no entry matches, or the end of the table is
		// reached, y_div stays as it is while auto adjust is still turned off.
		for (int i = 0; i < Y_INTERVALS.length; i++) {
			if (y_div == Y_INTERVALS[i]) {
				if (up && i > 0) {
					y_div = Y_INTERVALS[i - 1];
					break;
				} else if (!up && i < Y_INTERVALS.length - 1) {
					y_div = Y_INTERVALS[i + 1];
					break;
				}
			}
		}
	}

	private Paint getPaint(int paint_inx) {
		if (paint_inx >= paints.length)
			paint_inx = paints.length - 1;
		if (paint_inx < paints.length)
			return paints[paint_inx];
		else
			return this.default_paint;
	}

	private void initPaints() {
		this.default_paint.setColor(Color.rgb(19, 82, 30));
		this.default_paint.setStrokeWidth(2);
		this.default_paint.setAntiAlias(true);
		paints = new Paint[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			Paint paint = new Paint();
			paint.setColor(rgb[i]);
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);
			paints[i] = paint;
		}
	}

	private boolean calculateRange(Sample[] samples, int start_inx, int end_inx) {
		if (samples == null)
			return false;

		return false;
	}
}
