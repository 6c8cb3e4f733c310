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

import java.util.ArrayList;

import org.melnolin.utilities.MathUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * This custom view class paints a user customized oscilloscope display
 */
public class ScopeRenderer extends SurfaceView implements SurfaceHolder.Callback {
	
	/* Touch interaction constants */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int X_ZOOM = 3;
	private static final int Y_ZOOM = 4;
	private static final int N_ZOOM = 5;
	
	/* Division sizes ordered from largest to smallest */
	static final float[] Y_INTERVALS = new float[] {
		2E9f, 1E9f, 8E8f, 6E8f, 5E8f, 4E8f, 2E08f, 1E08f, 8E07f, 6E07f, 5E07f, 4E07f, 2E07f, 1E07f, 8E06f, 6E06f, 
	    5E06f, 4E6f, 2E6f, 1E6f, 8E5f, 6E5f, 5E5f, 4E5f, 2E5f, 1E5f, 8E4f, 6E4f, 5E4f, 4E4f, 2E4f, 1E4f, 8E3f, 6E3f, 
	    5E3f, 4E3f, 2E3f, 1E3f, 800f, 600f, 500f, 400f, 200f, 100, 80, 60, 50, 40,
	    20, 10, 8, 6, 5, 4, 2, 1,
	    0.8f, 0.6f, 0.5f, 0.4f, 0.2f, 0.1f, 0.08f, 0.06f, 0.05f, 0.04f, 0.02f, 0.01f, 0.008f,
	    0.006f, 0.005f, 0.004f, 0.002f, 0.001f, 0.0008f, 0.0006f, 0.0005f, 0.0004f, 0.0002f, 0.0001f, 8E-05f,
	    6E-05f, 5E-05f, 4E-05f, 2E-05f, 1E-05f
	};
	/* Width of the oscilloscope graphics area */
	private int width = 320;
	/* Height of the oscilloscope graphics area */
	private int height = 240;
	/* Enables display of previous traces (DPO) */
	private boolean dpoEnabled = false;
	private final Paint default_paint = new Paint();
	private ScopePlotThread plot_thread = null;
	private boolean customYSetting = false;
	private boolean customXSetting = false;
	/* Paints for plotting the oscilloscope display */
	private Paint grid_paint = new Paint();
	private Paint cross_paint = new Paint();
	/* Paint to paint oscilliscope outline */
	private Paint outline_paint = new Paint();
	/* Paint for painting labels */
	private Paint label_paint = new Paint();
	/* Variables used to scale the oscilloscope on pinch zoom */
	private float scaleFactor = 1.f;
	private long last_pinch = 0;
	/* Touch interaction variables */
	private int mode = NONE;
	private int zoom_mode = N_ZOOM;
	private int zoom_count_x = 0;
	private int zoom_count_y = 0;
	private float startX = 0f;
	private float startY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	/* Displayed scope parameters */
	private final ArrayList<ScopeParameterWrapper> parameterList = new ArrayList<ScopeParameterWrapper>();
	/* Detector for horizontal/vertical pinch zoom detection */
	private ScaleGestureDetector detector;

	
	/**
	 * Default constructor
	 * 
	 * @param context
	 *                  The view context
	 * @param attrs
	 *                  The view attributes
	 */
	public ScopeRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		/* register our interest in hearing about changes to our surface */
		getHolder().addCallback(this);
        // Create our ScaleGestureDetector
        detector = new ScaleGestureDetector( getContext(), new ScaleListener() );
        /* Initialize paints to draw grid and axis */
        grid_paint.setColor(Color.GRAY);
		grid_paint.setStyle(Paint.Style.STROKE);
		grid_paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0)); 
		cross_paint.setColor(Color.GRAY);
		outline_paint.setColor(Color.GRAY);
		outline_paint.setStrokeWidth(2);
		label_paint.setColor(Color.GRAY);
		label_paint.setTextSize(16);
		paints = new Paint[max_passes];
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	mode = DRAG;
        	startX = ev.getX();
        	startY = ev.getY();
        	break;
        case MotionEvent.ACTION_MOVE:
        	translateX = ev.getX();
        	translateY = ev.getY();
        	if (mode == DRAG) {
        		// Each 100 px of drag moves the first parameter by one step. Resetting the start
        		// point lets a long drag step repeatedly.
        		if ((translateY - startY) >= 100) {
        			startY = translateY;
        			if (parameterList.size() > 0)
        				parameterList.get(0).adjustYMid(true, true);
        		} else if ((translateY - startY) <= -100) {
        			startY = translateY;
        			if (parameterList.size() > 0)
        				parameterList.get(0).adjustYMid(false, true);
        		}
        		// Horizontal drag moves the X axis opposite to the vertical case.
        		if ((translateX - startX) >= 100) {
        			startX = translateX;
        			if (parameterList.size() > 0)
        				parameterList.get(0).getXWrapper().adjustYMid(false, true);
        		} else if ((translateX - startX) <= -100) {
        			startX = translateX;
        			if (parameterList.size() > 0)
        				parameterList.get(0).getXWrapper().adjustYMid(true, true);
        		}
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	mode = NONE;
        	break;
        // A second finger starts a zoom whose axis is not yet decided.
        case MotionEvent.ACTION_POINTER_DOWN:
        	mode = ZOOM;
        	zoom_mode = N_ZOOM;
        	zoom_count_x = 0;
        	zoom_count_y = 0;
        	break;
        case MotionEvent.ACTION_POINTER_UP:
        	mode = DRAG;
        	break;
        }
        // The detector runs after the mode update, so onScale already sees ZOOM.
        detector.onTouchEvent( ev );
        return true;
    }

	/**
	 * implementation of SurfaceHolder.Callback.surfaceCreated. Stops a plot
	 * thread that is still running and starts a new one.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		/* Stop thread if already running */
		if (plot_thread != null && plot_thread.isAlive()) {
			// The old thread is stopped and joined first so two threads never draw to the same
			// holder.
			plot_thread.setRunning(false);
			try {
				plot_thread.join();
			} catch(InterruptedException e){}
		}
		/* start rendering thread */
		plot_thread = new ScopePlotThread(getHolder(), this);
		plot_thread.setRunning(true);
		plot_thread.start();
	}

	/**
	 * Implementation of surfaceChanged
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * Implementation of SurfaceHolder.Callback.surfaceDestroyed. Stop rendering
	 * thread.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Joining makes sure drawing has ended before the surface goes away.
		plot_thread.setRunning(false);
		try {
			plot_thread.join();
		} catch(InterruptedException e){}
	}

	/**
	 * Overrides the base class method to call the PlotPoints method
	 */
	@Override
	public void onDraw (Canvas canvas) {
		PlotPoints(canvas);
	}

	/* Number of parameter passes to reduce legacy trace visible on screen */
	private int max_passes = 5;
	/* Array of paints for each pass */
	private Paint[] paints;
	/* 1/20 th of the wrap range masked ahead of the newest sample in wrapped signals, also the limit of vertical wrap iterations */
	static final int MAX_WRAP = 20;
	/* Horizontal offset of the oscilloscope graphics area */
	private int x_off = 3;
	
	/**
	 * Adds a parameter to the list of sampled parameters, replacing a
	 * parameter with the same name. The sampler of the parameter is cleared
	 * and both axes are fitted automatically unless custom divisions or mid
	 * values are set.
	 * 
	 * @param param_wrapper
	 *                  The parameter wrapper to add
	 */
	public synchronized void addParameter( ScopeParameterWrapper param_wrapper) {
		if (param_wrapper != null && param_wrapper.getSampler() != null ) {
			int idx = wrapperIndex(param_wrapper.getName());
			// Replacing a parameter moves it to the end of the list; the first entry drives labels
			// and gestures.
			if ( idx > -1)	parameterList.remove(idx);
			// The sampler is cleared so samples taken before the parameter was added are not
			// shown.
			param_wrapper.getSampler().clear();
			ParameterWrapper x_param_wrapper = param_wrapper.getXWrapper();
			// Autofit runs only when neither the division nor the mid value is custom.
			if (!param_wrapper.isYDivCustom() && !param_wrapper.isYMidCustom() ) param_wrapper.autoFit();
			if (!x_param_wrapper.isYDivCustom() && !x_param_wrapper.isYMidCustom() ) x_param_wrapper.autoFit();
			parameterList.add(param_wrapper);
			updated = true;
		}
	}
	
	/**
	 * Removes a parameter from the list of sampled parameters.
	 * 
	 * @param id
	 *                  The parameter name
	 */
	public synchronized void removeParameter(String id) {
		if ( id == null) return;
		int idx = wrapperIndex( id);
		if ( idx > -1) parameterList.remove(idx);
		updated = true;
	}
	
	/**
	 * Removes all sampled parameters from display.
	 */
	public synchronized void removeAllParameters() {
		parameterList.clear();
	}
	
	/**
	 * Set the maximum number of passes used for display of previous traces
	 * 
	 * @param max
	 * 				The maximum number of passes
	 */
	public void setMaxPasses( int max) {
		max_passes = max;
		// The paint array is resized to match the new pass count.
		paints = new Paint[max_passes];
		updated = true;
	}
	
	/**
	 * Return the maximum number of passes for trace display
	 * 
	 * @return The maximum number of passes for trace display
	 */
	public int getMaxPases() {
		return max_passes;
	}
	
	/**
	 * Enable or disable DPO 
	 * 
	 * @param dpo
	 * 				True to enable DPO false to disable
	 */
	public void setDPO(boolean dpo) {
		dpoEnabled = dpo;
		updated = true;
	}
	
	/* Set when parameters or display settings change */
	private boolean updated = false;
	/**
	 * Draws the grid, the axis labels and units, the outline and the traces
	 * of all sampled parameters.
	 */
	public void PlotPoints(Canvas canvas) {
		try {
			// Two pixels are kept for the outline.
			width = getWidth() - 2;
			height = getHeight()-2;
			canvas.drawColor(Color.rgb(0, 0, 0));
			calculateRange( true);
			/* Initialize x parameter and wrapper values if existant */
			String x_id = null;
			ParameterWrapper x_param_wrapper = null;
			if(parameterList.size() > 0) {
				x_param_wrapper = parameterList.get(0).getXWrapper();
			}
			if(parameterList.size() > 0)
				x_id = x_param_wrapper.getName();
			double x_multiplier = 1.0;
			if(parameterList.size() > 0)
				x_multiplier = x_param_wrapper.getMultiplier();
			// Without a wrapped time axis, the modulo on the labels leaves them unchanged.
			double wrap = Long.MAX_VALUE;
			if ( x_id != null) {
				if ( x_id.equals("Time")) {
					if(x_param_wrapper.isWrapped()) {
						wrap = x_param_wrapper.getWrapRange(true);
					}
				}
			}
			/* Draw center cross and display grid */
			for (int i=1; i<10; i++) {
				canvas.drawLine(x_off+(int) Math.round((width / 10.0) * i), 1f, x_off+(int) Math.round((width / 10.0) * i), height+1, i==5?cross_paint:grid_paint);
				/* If a single parameter is plotted get x [units] and embed */
				if ( (customXSetting && parameterList.size() != 1 ) || parameterList.size() == 0) continue;
				/* Display X values */
				double divX = x_param_wrapper.getYDiv();
				double p_y_mid = x_param_wrapper.getYMid();
				// Label for vertical line i: mid 50, division 10 gives 10 at i=1 and 50 at the
				// center line.
				double p_y = p_y_mid - (5.0 * divX) +  ((double)i * divX);
				p_y = p_y % wrap;
				/* Position X values */
				canvas.drawText(NumUtil.getFormattedValue(p_y * x_multiplier, 0.1*divX*x_multiplier, 0), x_off+i * (width / 10) + 4, height - 2, label_paint);
			}
			/* Display X units */
			if ( (parameterList.size() != 0) && (x_param_wrapper.getUnit() != null) && (!customXSetting || parameterList.size() == 1) ) {
				canvas.drawText("["+x_param_wrapper.getUnit()+"]", width - 28, height - 2, label_paint);
			}
			for (int i=1; i<8; i++) {
				canvas.drawLine(x_off+1, (int) Math.round((height / 8.0) * i) + 1, x_off+width + 1, (int) Math.round((height / 8.0) * i) + 1, i==4?cross_paint:grid_paint);
				/* Display Y values */
				if ( (customYSetting && parameterList.size() != 1 ) || parameterList.size() == 0) continue;
				// Start at the middle value plus 4 divisions and step down
				// one division per grid line
				double divY = parameterList.get(0).getYDiv();
				// Mid 0 and division 2 give 6 at the top line, 0 at the center and -6 at the
				// bottom line.
				double p_y = parameterList.get(0).getYMid() + (4.0 * divY) -  ((double)i * divY);
				/* Position and display Y values */
				canvas.drawText(NumUtil.getFormattedValue(p_y, 0.1*divY, 0), x_off+2, i * (height / 8), label_paint);
			}
			/* Display Y units */
			if ( (parameterList.size() == 1) && (parameterList.get(0).getUnit() != null) ) {
				canvas.drawText("["+parameterList.get(0).getUnit()+"]", x_off+2, 20, label_paint);
			}
			/* Display outline */
			canvas.drawLine(x_off-1, 0f, x_off+width + 1, 0f, grid_paint);
			canvas.drawLine(x_off+width - 2, 0f, x_off+width - 2, height + 1, grid_paint);
			canvas.drawLine(x_off+1, height + 1, x_off+width + 1, height + 1, grid_paint);
			canvas.drawLine(x_off-1, 0f, x_off-1, height + 1, grid_paint);
			for (int i=0; i<parameterList.size(); i++) {
				ScopeParameterWrapper wrapper = parameterList.get(i);
				ScopeSampler sampler = wrapper.getSampler();
				/* Get properties of X parameter */
				ParameterWrapper x_wrapper = wrapper.getXWrapper();
				boolean y_wrapped = wrapper.isWrapped();
				boolean x_wrapped = x_wrapper.isWrapped();
				double divY = wrapper.getYDiv();
				double p_y_mid = wrapper.getYMid();
				// Value at the bottom edge; y_scale is pixels per unit, so height 240 and a
				// division of 0.5 give 60.
				double p_y = p_y_mid - (4 * divY);
				double y_scale = height / (8.0 * divY);
				double sunitY = 1.0/y_scale;
				double sunitY_LW = 1.0/(divY/10.0);
				double divX = x_wrapper.getYDiv();
				double p_x_mid = x_wrapper.getYMid();
				// Value at the left edge; x_scale is pixels per unit across 10 divisions.
				double p_x = p_x_mid - (5 * divX);
				double x_scale = (width * 1.0f) / (10 * divX);
				new Paint().setColor(Color.GREEN);
				double wrap_max = Long.MAX_VALUE;
				if (x_wrapped) {
					// The wrap range is the full width of the display, 10 X divisions.
					wrap_max = 10*(x_wrapper.getYDiv());
				}
				/* Length masked ahead of the newest sample in wrapped traces */
				double mask = wrap_max / MAX_WRAP;
				double sunitX_LW = 1.0f/(x_wrapper.getYDiv()/10.0);
				Sample[] sample_set = sampler.getSamples();
				// A sample index of 0 takes the newest sample from the last slot of the array, so
				// newest-1 always points at the newest sample.
				int newest = sampler.getSampleIndex() == 0?sample_set.length:sampler.getSampleIndex();
				/* Position of the newest sample inside the wrap range */
				double newest_x = (sample_set[newest-1].x.doubleValue() - p_x) % wrap_max;
				double diff = mask;
				/* Part of the mask that wraps past the end of the range */
				double overlap = (newest_x + diff) % wrap_max;
				if (overlap < newest_x) diff = diff - overlap;
				else overlap = 0;
				int pass_start = 1;
				if(dpoEnabled)
					pass_start = max_passes;
				int[][] pass_points = new int[pass_start][2];
				Paint default_paint = new Paint();
				default_paint.setColor(Color.GREEN);
				initPaints( default_paint, pass_start);
				// calculatePasses returns the first pass that holds points; pass and pass_start
				// then advance together.
				pass_start = wrapper.calculatePasses(pass_points, pass_start, x_wrapped);
				int first_point = pass_points[pass_start][0];
				for (int pass=pass_start; pass<pass_points.length; pass++) {
					int first = pass_points[pass_start][0];
					int count = pass_points[pass_start][1];
					Paint paint = paints[pass_start];
					for (int m=0; m<(count-1); m++) {
						int idx1,idx2;
						idx1 = (first + m) % sample_set.length;
						idx2 = (first + m + 1)  % sample_set.length;
						if (pass_start >= pass_points.length) break;
						// The newest sample is not joined to the slot after it, which holds older
						// data.
						if(idx1 == newest-1) continue;
						double x1 = sample_set[idx1].x.doubleValue();
						double x2 = sample_set[idx2].x.doubleValue();
						double dx1 = x1 - p_x;
						double pos_x1 = dx1 % wrap_max;
						double dx2 = x2 - p_x;
						double pos_x2 = dx2 % wrap_max;
						// A NaN x on a wrapped X axis clears the sampler and ends the whole frame,
						// so parameters after this one are not drawn until the next frame.
						if ( x_wrapped && Double.isNaN(sample_set[idx1].x.doubleValue())) {
							wrapper.getSampler().clear();
							return;
						}
						// Masking applies only to the last pass, which holds the newest trace.
						if (x_wrapped && pass == pass_points.length-1) {
							/* Mask the trace just ahead of the newest sample */
							if (pos_x2 > newest_x) {
								if (pos_x1 <= (newest_x + diff) || pos_x2 <= (newest_x + diff)) continue;
							}
							if (pos_x1 <= overlap) continue;
							if (pos_x2 <= overlap) continue;
						}
						double p_x1 = x_off+ (pos_x1 * x_scale);
						double p_x2 = x_off+ (pos_x2 * x_scale);
						double p_y1 = sample_set[idx1].y.doubleValue();
						double p_y2 = sample_set[idx2].y.doubleValue();
						if ( Double.isNaN(p_y1) || Double.isInfinite(p_y1) || Double.isNaN(p_y2) || Double.isInfinite(p_y2)) {
							continue;
						}
						if ( Double.isNaN(pos_x1) || Double.isNaN(pos_x2) ) {
							continue;
						}
						// Line width is computed in division units, ten per division, so it does
						// not depend on screen size.
						double tangent = MathUtil.getAngle( pos_x1*sunitX_LW, p_y1*sunitY_LW, pos_x2*sunitX_LW, p_y2*sunitY_LW);
						paint.setStrokeWidth((float)MathUtil.getLineWidth( sample_set[idx1].p_y, tangent, sunitY));
						// Screen Y is flipped: with height 240, a bottom value of 0 and a y_scale
						// of 60, a value of 1 lands at 180.
						double lastY1 = height - y_scale*(p_y1 - p_y);
						double lastY2 = height - y_scale*(p_y2 - p_y);
						// A segment wraps horizontally only when x grows while its screen position
						// falls. Every other segment is drawn here, split at the top and bottom
						// edges as needed.
						if ( !(x2 > x1) || !(p_x2 < p_x1) ) {
							/* Line does not wrap horizontally, wrap it vertically where needed */
							double screen_angle = MathUtil.getAngle(p_x1, lastY1, p_x2, lastY2);
							int wr = 0;
							do {
								// Rows 2 through height-1 count as inside the display.
								boolean inside1 = !(lastY1 < 2) && !(lastY1 > (height-1));
								boolean inside2 = !(lastY2 < 2) && !(lastY2 > (height-1));
								wr++;
								/* If entire trace is off screen do not draw */
								if (!y_wrapped && !inside1 && !inside2 && ((lastY1 < 2 && lastY2 < 2) || (lastY1 > (height-1) && lastY2 > (height-1)))) {
									break;
								}
								/* Shift an entirely off screen wrapped trace by the display height */
								if (y_wrapped && !inside1 && !inside2 && (lastY1 < 2 && lastY2 < 2)) {
									lastY1 += height;
									lastY2 += height;
									continue;
								}
								if (y_wrapped && !inside1 && !inside2 && (lastY1 > (height-1) && lastY2 > (height-1))) {
									lastY1 -= height;
									lastY2 -= height;
									continue;
								}
								double start_x, start_y, end_y, next_x2, next_y2;
								// The first point is outside, so the part from the border to the
								// second point is drawn, and the rest is carried to the next
								// iteration one height away.
								if (!inside1) {
									if (lastY1 < 2) {
										lastY1 += height;
										start_x = p_x2 - lastY2 / Math.tan(screen_angle);
										next_y2 = height - 1;
										next_x2 = start_x;
										end_y = lastY2;
										start_y = 2.0;
									} else {
										start_y = height - 1;
										lastY1 -= height;
										next_x2 = p_x2 + (height - lastY2) / Math.tan(screen_angle);
										end_y = lastY2;
										start_x = next_x2;
										next_y2 = 2.0;
									}
								} else {
									next_y2 = lastY2;
									end_y = next_y2;
									start_x = p_x1;
									next_x2 = p_x2;
									start_y = lastY1;
								}
								// The second point is outside, so the line is cut at the border
								// and the remainder continues from the opposite border.
								if (!inside2) {
									if (lastY2 < 2) {
										p_x2 = start_x - lastY1 / Math.tan(screen_angle);
										lastY1 = height - 1;
										p_x1 = p_x2;
										end_y = 2.0;
										next_y2 += height;
									} else {
										end_y = height - 1;
										p_x2 = start_x + (height - lastY1) / Math.tan(screen_angle);
										lastY1 = 2.0;
										next_y2 -= height;
										p_x1 = p_x2;
									}
								}
								canvas.drawLine((float)start_x, (float)start_y, (float)p_x2, (float)end_y, paint);
								if (inside1 && inside2) {
									break;
								}
								lastY2 = next_y2;
								p_x2 = next_x2;
							} while (y_wrapped && (wr < MAX_WRAP));
							continue;
						}
						/* Line wraps from the right edge to the left edge of the display */
						if ( !(pos_x1 > newest_x) || !(pos_x1 <= (newest_x + diff)) ) {
							// The angle uses the unfolded x distances, so both halves of a wrapped
							// line keep the same slope.
							double wrap_angle = MathUtil.getAngle( x_off+ (dx1 * x_scale), lastY1, x_off+ (dx2 * x_scale), lastY2);
							int right_edge = width - 2;
							// Y value where the line meets the right edge; both halves join there.
							float mid = (float)((width - p_x1)*Math.tan(wrap_angle) + lastY1);
							canvas.drawLine((float)p_x1, (float)lastY1, (float) right_edge, mid, paint);
							canvas.drawLine((float)x_off, mid, (float)p_x2, (float)lastY2, paint);
						}
					}
					pass_start++;
				}
			}
		} catch  (Exception e) {
			// An exception leaves this frame partly drawn and is reported as a warning.
			Notification.report(toString(), Severity.WARNING, "PlotPoints Exception " + e.getMessage());
		}
	}
	
	/**
	 * Calculates the center values (mean) and the divisions [units/div] for
	 * plot axis based on the maximum and minimum values, maximum accuracy and
	 * maximum precision of all parameters without custom settings. The Y
	 * division is at least the maximum accuracy and ten times the maximum
	 * precision. The results are passed to every parameter wrapper.
	 */
	private boolean calculateRange(boolean force) {
		boolean custom_set = false;
		double p_max;
		double p_min_y = 0.0;
		double p_max_y = 0.0;
		double p_max_x = 0.0;
		double p_min_x = 0.0;
		double selected_x_div = 0.1;
		double selected_y_div = 0.1;
		double selected_y_mid = 0.0;
		double selected_x_mid = 0.0;
		double min_precision = 0.0;
		double min_accuracy = 0.0;
		boolean custom_y = false;
		boolean custom_x = false;
		// Extremes start at opposite limits, so the first parameter with automatic settings
		// replaces them.
		p_max_y = -Long.MAX_VALUE;
		p_min_y = Long.MAX_VALUE;
		p_max_x = -Long.MAX_VALUE;
		p_min_x = Long.MAX_VALUE;
		for (int i = 0; i < parameterList.size(); i++) {
			ScopeParameterWrapper wrapper = parameterList.get(i);
			ParameterWrapper x_param_wrapper = wrapper.getXWrapper();
			if(!wrapper.isYDivCustom() && !wrapper.isYMidCustom()) {
				if ( wrapper.getYmax() > p_max_y) p_max_y = wrapper.getYmax();
				if ( wrapper.getYmin() < p_min_y) p_min_y = wrapper.getYmin();
				if (wrapper.getMaxPrecision() > min_precision){
					min_precision = wrapper.getMaxPrecision();
				}
				if (wrapper.getMaxAccuracy() > min_accuracy) {
					min_accuracy = wrapper.getMaxAccuracy();
				}
			} else {
				custom_y = true;
			}
			if(!x_param_wrapper.isYDivCustom() && !x_param_wrapper.isYMidCustom()) {
				if ( wrapper.getXmax()> p_max_x) p_max_x = wrapper.getXmax();
				if ( wrapper.getXmin() < p_min_x) p_min_x = wrapper.getXmin();
			} else {
				custom_x = true;
			}
		}
		// These flags hide axis labels whenever more than one parameter is shown and any of them
		// has custom settings.
		customYSetting = custom_y;
		customXSetting = custom_x;
		/* Calculate Y division and mid */
		p_max = p_max_y + p_min_y * -1;
		// Ten percent of the span is added on each side. Min 0 and max 100 give -10 to 110, a mid
		// of 50 and a Y division of 120/8 = 15.
		double minY = p_min_y - 0.1 * Math.abs(p_max);
		double maxY = p_max_y + 0.1 * Math.abs(p_max);
		double mid = (minY + maxY) / 2;	
		maxY = Math.abs(minY * -1 + maxY);
		double divInt = maxY * 0.125;
		// The Y division never falls below the largest accuracy, nor below ten times the largest
		// precision.
		if (divInt < min_accuracy)
			divInt = min_accuracy;
		double pr_div = min_precision * 10;
		if (divInt < pr_div)
			divInt = pr_div;
		/* Calculate X division and mid */
		p_max = p_max_x + p_min_x * -1;
		double minX = p_min_x - 0.1 * Math.abs(p_max);
		double maxX = p_max_x + 0.1 * Math.abs(p_max);
		double midX = (minX + maxX) / 2;	
		maxX = Math.abs(minX * -1 + maxX);
		// The X axis has 10 divisions, against 8 for Y.
		double divIntX = maxX * 0.1;
		boolean found_Y_Div = false;
		boolean found_X_Div = false;
		double selected_div_y = 0.00001f;
		double selected_div_x = 0.00001f;
		// Picks the smallest table entry not below the wanted division. A divInt of 15 selects 20,
		// and 10 selects 10. Values above 1E9 are capped at 2E9, and values at or below 1E-5 keep
		// the default 0.00001.
		for(int i = 1; i < Y_INTERVALS.length; i++) {
			if (found_Y_Div == false && divInt > Y_INTERVALS[i]) {
				found_Y_Div = true;
				selected_div_y = Y_INTERVALS[i-1];
			}
			if (found_X_Div == false && divIntX > Y_INTERVALS[i]) {
				found_X_Div = true;
				selected_div_x = Y_INTERVALS[i-1];
			}
			if (found_Y_Div == true && found_X_Div == true) break;
		}
		selected_y_div = selected_div_y;
		selected_x_div = selected_div_x;
		selected_y_mid = mid;
		selected_x_mid = midX;
		/* Round mid values to a multiple of the division */
		selected_y_mid = NumUtil.getRoundedDecimal(selected_y_mid, selected_y_div);
		selected_x_mid = NumUtil.getRoundedDecimal(selected_x_mid, selected_x_div);
		for ( ScopeParameterWrapper single_wrapper:parameterList ) {
			// Every parameter receives the same calculated values.
			single_wrapper.setCalculatedParameters( selected_y_div, selected_y_mid, selected_x_div, selected_x_mid);
		}
		return custom_set;
	}
	
	/**
	 * get list order index for a sampled parameter.
	 * 
	 * @param param_id
	 *                  The parameter name
	 * @return -1 parameter not in list positive integer the position of the
	 *         parameter in list
	 */
	private int wrapperIndex(String param_id) {
		for (int i = 0; i < parameterList.size(); i++) {
			if( parameterList.get(i).getName().equals(param_id))
				return i;
		}
		return -1;
	}
	
	/**
	 * Initializes paints to use for passes of different intensity
	 * 
	 * @param default_paint
	 * 				Base paint to be used
	 * @param passes
	 * 				Number of passes to initiate
	 */
	private void initPaints(Paint default_paint, int passes) {
		// The newest pass, in the last slot, keeps the base color and each older pass is darker.
		// Green 255 becomes about 178, then 139.
		float opacity = 0.3f;
		for (int i = 0; i < passes; i++) {
			if (i > 0) {
				default_paint = darken( default_paint, opacity);
				opacity = opacity / 1.4f;
			}
			default_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paints[passes - i - 1] = default_paint;
		}
	}
	
	/**
	 * Creates a new color by darkening the base color defined by the paint
	 * color towards black
	 * 
	 * @param pt
	 * 				The paint to use as base color for color transformation
	 * @param opacity
	 * 				The opacity to use for color transformation
	 * @return The new paint to use in display
	 */
	public static Paint darken(Paint pt, float opacity) {
		int old_c = pt.getColor();
		Paint nPt = new Paint();
		// Only the darkened color is kept; flags and stroke settings of the base paint are not
		// copied.
		int nc = Color.rgb((int) (Color.red(old_c) * (1 - opacity) / 255f * 255),
				(int) (Color.green(old_c) * (1 - opacity) / 255f * 255),
				(int) (Color.blue(old_c) * (1 - opacity) / 255f * 255));	

		nPt.setColor(nc);
		return nPt;
	}

    /**
     * Pinch zoom for horizontal and vertical zoom.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
			long msec = System.currentTimeMillis();
			/* Begin zoom operation, reset repeat counters */
			if ( (msec - last_pinch) <= 250 || parameterList.size() <= 0 || mode!=ZOOM) return true;
            float last = scaleFactor;
   			scaleFactor *= detector.getScaleFactor();
   			float spanX = detector.getCurrentSpanX();
   			float spanY = detector.getCurrentSpanY();
   			float spanPX = detector.getPreviousSpanX();
   			float spanPY = detector.getPreviousSpanY();
   			double distX = Math.abs(spanX - spanPX);
   			double distY = Math.abs(spanY - spanPY);
			if(last > scaleFactor || last < scaleFactor) {
				if(zoom_mode == N_ZOOM) {
					// An axis is locked once a second scale event moves more than twice as much
					// along it as along the other.
					if(distY > (distX*2)) {
						if ( zoom_count_y > 0) zoom_mode = Y_ZOOM;
						else zoom_count_y++;
					} else if (distX > (distY*2)) {
						if ( zoom_count_x > 0) zoom_mode = X_ZOOM;
						else zoom_count_x++;
					}
				}
			}
            // Only the first parameter is zoomed, and only after an axis is locked.
            if (last > scaleFactor) {
            	/* Scale out */
            	if ( zoom_mode == Y_ZOOM ) {
            		parameterList.get(0).adjustYDiv( true, true);
            	} else if ( zoom_mode == X_ZOOM ) {
            		parameterList.get(0).getXWrapper().adjustYDiv( true, true);
            	}
            } else if ( last < scaleFactor ) {
            	/* Scale in */
            	if ( zoom_mode == Y_ZOOM ) {
            		parameterList.get(0).adjustYDiv( false, true);
            	} else if ( zoom_mode == X_ZOOM ) {
            		parameterList.get(0).getXWrapper().adjustYDiv( false, true);
            	}
            }
			last_pinch = msec;
            return true;
        }
    }	
}
