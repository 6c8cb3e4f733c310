/*
 * Holds the vertical scale of one plotted channel, a division size and a midpoint, for data from a
 * ScopeSampler, optionally paired with a second wrapper whose scale serves as the x axis. Scale
 * changes come from the user or arrive automatically. After autoFit, the next six automatic
 * midpoints and divisions are taken as given; after that, setYMid ignores automatic midpoints, and
 * automatic division changes can only widen through Y_INTERVALS. calculatePasses walks the
 * sampler's ring buffer, records pass boundaries and stores the data extents that setYMid and
 * setYDiv consult. is_updated, together with the sampler's own flag, signals that a redraw is due.
 */
package org.melnolin.apps.android.iot.scope;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;

public class ParameterWrapper {
    private ScopeSampler ySampler;
    private ParameterWrapper xWrapper = null;

    /**
     * Starts at the last and smallest table entry. The fractional entries are float literals
     * widened to double, so they carry float rounding.
     */
    private double y_div = Y_INTERVALS[Y_INTERVALS.length-1];
    private double y_mid = 0;

    /**
     * Each flag records whether the last change came from the user; while set,
     * setCalculatedParameters and automatic adjustYMid calls leave the value alone.
     */
    private boolean y_div_custom = false;
    private boolean y_mid_custom = false;

    /**
     * While on, automatic values are accepted without checks; each mode switches itself off once
     * AUTO_SAMPLES + 1 values have been accepted.
     */
    private boolean div_auto_fit_mode = true;
    private boolean mid_auto_fit_mode = true;

    private int div_auto_fit_count = 0;
    private int mid_auto_fit_count = 0;

    private boolean wrap = true;
    protected boolean is_updated = true;

    private boolean is_writeable = true;
    /**
     * Data extents written by calculatePasses; until it runs, each max holds the smallest interval
     * and each min holds 0.
     */
    private double xmax = Y_INTERVALS[Y_INTERVALS.length-1];
    private double xmin = 0;

    private double ymax = Y_INTERVALS[Y_INTERVALS.length-1];
    private double ymin = 0;
    private double max_precision = 0;
    private double max_accuracy = 0;

    private static final int AUTO_SAMPLES = 5;
    /**
     * Candidate division sizes in descending order, mostly 8, 6, 5, 4, 2 and 1 times each power of
     * ten; adjustYDiv moves y_div to a neighbouring entry.
     */
    static final double[] Y_INTERVALS = {
            2000000000,
            1000000000,
            800000000,
            600000000,
            500000000,
            400000000,
            200000000,
            100000000,
            80000000,
            60000000,
            50000000,
            40000000,
            20000000,
            10000000,
            8000000,
            6000000,
            5000000,
            4000000,
            2000000,
            1000000,
            800000,
            600000,
            500000,
            400000,
            200000,
            100000,
            80000,
            60000,
            50000,
            40000,
            20000,
            10000,
            8000,
            6000,
            5000,
            4000,
            2000,
            1000,
            800,
            600,
            500,
            400,
            200,
            100,
            80,
            60,
            50,
            40,
            20,
            10,
            8,
            6,
            5,
            4,
            2,
            1,
            0.8f,
            0.6f,
            0.5f,
            0.4f,
            0.2f,
            0.1f,
            0.08f,
            0.06f,
            0.05f,
            0.04f,
            0.02f,
            0.01f,
            0.008f,
            0.006f,
            0.005f,
            0.004f,
            0.002f,
            0.001f,
            0.0008f,
            0.0006f,
            0.0005f,
            0.0004f,
            0.0002f,
            0.0001f,
            0.00008f,
            0.00006f,
            0.00005f,
            0.00004f,
            0.00002f,
            0.00001f
    };

    public ParameterWrapper(ScopeSampler sampler) {
        this(sampler, null);
    }

    public ParameterWrapper(ScopeSampler sampler, ParameterWrapper x_wrapper) {
        ySampler = sampler;
        xWrapper = x_wrapper;
    }

    public void setXWrapper(ParameterWrapper xWrapper) {
        this.xWrapper = xWrapper;
    }

    public double getMultiplier() {
        return 1.0;
    }

    public ScopeSampler getSampler() {
        // Side effect: clears this wrapper's own update flag.
        is_updated = false;
        return ySampler;
    }

    public ParameterWrapper getXWrapper() {
        return xWrapper;
    }

    /**
     * With no x wrapper, or one named "Time", the sample is stored alone; otherwise it is paired
     * with the x sampler's newest value.
     */
    public void addSample(Variable var) {
        if (xWrapper == null || xWrapper.getName().equals("Time")) {
            ySampler.addSample(var);
        } else {
            ySampler.addSample(var, xWrapper.ySampler.getLatestValue());
        }
    }

    public String getName() {
        return ySampler.getName();
    }

    public String getUnit() {
        return ySampler.getUnit();
    }

    public double getYMid() {
        return y_mid;
    }

    /**
     * Outside auto-fit, an automatic midpoint is dropped; instead, when wrapping is off and the
     * data extents leave the visible window, the division grows one step.
     */
    public void setYMid(double y, boolean user_mode, boolean radio_mode) {
        y_mid_custom = user_mode;

        if (y_mid_custom || mid_auto_fit_mode) {
            y_mid = y;
            is_updated = true;
            if (mid_auto_fit_mode) {
                // The count runs 0 to 5 on accepted calls, and the sixth call ends auto-fit, so
                // six automatic midpoints get through.
                if (mid_auto_fit_count >= AUTO_SAMPLES) {
                    mid_auto_fit_mode = false;
                    mid_auto_fit_count = 0;
                } else {
                    mid_auto_fit_count++;
                }
            }
        } else {
            // The window spans 5 divisions each side in radio mode and 4 otherwise; for example,
            // mid 0 and div 2 give -8..8.
            double y_min = y_mid - (radio_mode ? 5 * y_div : 4 * y_div);
            double y_max = y_mid + (radio_mode ? 5 * y_div : 4 * y_div);
            if (!wrap && (ymax > y_max || ymin < y_min)) {
                adjustYDiv(true, false);
            }
        }
    }

    public void adjustYMid(boolean rise, boolean user_mode) {
        // Non-user calls move the midpoint only while it is not user-set; a user call sets the
        // custom flag, which then blocks later automatic shifts.
        if (user_mode || !y_mid_custom) {
            if (rise) {
                // Shifts by one division from the value NumUtil.getRoundedDecimal derives from the
                // midpoint and division.
                y_mid = NumUtil.getRoundedDecimal(y_mid, y_div) + y_div;
            } else {
                y_mid = NumUtil.getRoundedDecimal(y_mid, y_div) - y_div;
            }

            y_mid_custom = user_mode;
            is_updated = true;
        }
    }

    public boolean isYMidCustom() {
        return y_mid_custom;
    }

    public double getYDiv() {
        return y_div;
    }

    public void setYDiv(double y, boolean user_mode) {
        y_div_custom = user_mode;

        // Accepted if it comes from the user, is larger, or arrives during auto-fit, but an
        // automatic enlargement is refused while isContained holds. For example, with auto-fit
        // over and y_div 5, an automatic 8 applies only when the 4.4-division band around the
        // midpoint is not inside ymin..ymax, and an automatic 4 never applies.
        if ((y_div_custom || y > y_div || div_auto_fit_mode)
                && !(!user_mode && y > y_div && isContained())) {
            // Stored as a magnitude, although the comparison above used the signed value.
            y_div = Math.abs(y);

            is_updated = true;

            if (div_auto_fit_mode) {
                if (div_auto_fit_count >= AUTO_SAMPLES) {
                    div_auto_fit_mode = false;
                    div_auto_fit_count = 0;
                } else {
                    div_auto_fit_count++;
                }
            }
        }
    }
    public synchronized void autoFit() {
        // Counters reset to 0 here, so a fresh run of six automatic values follows.
        y_div_custom = y_mid_custom = false;
        div_auto_fit_count = mid_auto_fit_count = 0;
        div_auto_fit_mode = mid_auto_fit_mode = true;
        is_updated = true;
    }
    /**
     * Steps y_div to the next table entry above or below its current value, which need not be a
     * table entry itself.
     */
    public void adjustYDiv(boolean increase, boolean user_mode) {
        double[] intervals = getIntervals();
        y_div_custom = user_mode;

        // Automatic shrinking happens only during auto-fit; this early return also skips setting
        // is_updated.
        if (!y_div_custom && (!increase) && !div_auto_fit_mode) {
            return;
        } else {
            for (int i = 0; i < intervals.length; ++i) {
                // The scan runs from the second-smallest entry upward and picks the first entry
                // larger than y_div, so 5 becomes 6 and 7 becomes 8; at or above 2e9 nothing
                // changes.
                if (increase && i > 0 && this.y_div < intervals[intervals.length - i - 1]) {
                    this.y_div = intervals[intervals.length - i - 1];
                    break;
                } else if (!increase && this.y_div > intervals[i]) {
                    this.y_div = intervals[i];
                    break;
                }
            }
        }

        is_updated = true;
    }

    public double[] getIntervals() {
        return Y_INTERVALS;
    }

    public boolean isYDivCustom() {
        return y_div_custom;
    }

    public boolean isWrapped() {
        return wrap;
    }

    /**
     * The span is 10 divisions in light mode and 8 otherwise, so y_div 2 gives 20 or 16.
     */
    public double getWrapRange(boolean is_light_mode) {
        return y_div * (is_light_mode ? 10 : 8);
    }

    public void setWrapped(boolean wrap) {
        this.wrap = wrap;
        is_updated = true;
    }

    public boolean isUpdated() {
        // True when either the sampler has new data or a scale or display setting here has changed
        // since getSampler was last called.
        return ySampler.isUpdated() || is_updated;
    }

    public boolean isWriteable() {
        return is_writeable;
    }

    public void setWriteable(boolean writeable) {
        is_writeable = writeable;
    }

    // Walks the sample ring buffer backwards from the newest sample, recording pass
    // boundaries into the array and tracking the min/max values seen so far.
    public int calculatePasses(int[][] array, int size, boolean is_light_mode) {
        // The x wrapper must be set, since its scale is read first. Slots of array are filled from
        // index size-1 downward, each holding a pass's start index and a running sample count. The
        // return value is the index of the slot last being filled, or 0 once at least size-1
        // boundaries are found; for example, size 4 with one boundary returns 2.
        int ret_code = 0;
        double y, x, tol;
        // Left edge of the x window, five divisions below its midpoint; x_div is the full
        // ten-division width.
        double x_mid = xWrapper.getYMid() - (5.0 * xWrapper.getYDiv());
        double x_div = 10.0 * xWrapper.getYDiv();

        // In light mode positions are folded modulo the window width; otherwise Long.MAX_VALUE
        // makes the fold have no practical effect.
        double x_mod = is_light_mode ? x_div : Long.MAX_VALUE;
        int passes = 0, x_tot = 0;
        Sample[] samples = ySampler.getSamples();
        // Newest sample is one slot before the write index, wrapping to the last slot when the
        // index is 0.
        int idx = (ySampler.getSampleIndex() == 0 ? samples.length : ySampler.getSampleIndex()) - 1;

        // Window phase of the newest sample; passes are cut where the walk crosses this phase
        // again.
        tol = (samples[idx].x.doubleValue() - x_mid) % x_mod;
        // The extremes start at opposite sentinels so the first valid sample replaces them; y_pub
        // starts NaN, which makes every boundary test false for the newest sample.
        double x_pub = 0, y_pub = Double.NaN, y_max = Long.MIN_VALUE, y_min = Long.MAX_VALUE, x0 = Long.MAX_VALUE, p_y = 0, a_y = 0;
        double x_max = Long.MIN_VALUE;

        for (int i = 0; i < ySampler.getTotalSize(); ++i) {
            y = (samples[idx].y.doubleValue());
            x = samples[idx].x.doubleValue();

            x_pub = (x - x_mid) % x_mod;

            // A y value counts toward the y range only when its x is a number, and likewise x
            // toward the x range only with a numeric y.
            if ((y > y_max) && !Double.isNaN(x)) {
                y_max = y;
            }

            if ((y < y_min) && !Double.isNaN(x)) {
                y_min = y;
            }

            if ((x > x_max) && !Double.isNaN(y)) {
                x_max = x;
            }

            if ((x < x0) && !Double.isNaN(y)) {
                x0 = x;
            }

            if (samples[idx].p_y > p_y) {
                p_y = samples[idx].p_y;
            }

            if (samples[idx].a_y > a_y) {
                a_y = samples[idx].a_y;
            }

            if (is_light_mode) {
                ++x_tot;

                // Walking backwards, a boundary falls where the phase drops to tol or below from
                // above it, where phase plus its distance from the newer phase reaches the window
                // width, or where both lie above tol and the phase rises, meaning it wrapped.
                if (((x_pub <= tol) && (y_pub > tol)) || ((x_pub <= tol) && ((Math.abs(x_pub + Math.abs(x_pub - y_pub))) % x_mod < Math.abs(x_pub + Math.abs(x_pub - y_pub))))
                        || ((x_pub > tol) && (y_pub > tol) && (x_pub > y_pub))) {
                    // The current slot gets this sample's index and the running count, then
                    // filling moves one slot down; when the slots run out the walk stops.
                    array[size - passes - 1][0] = idx;
                    array[size - passes - 1][1] = x_tot;
                    ++passes;
                    if (passes >= size) {
                        break;
                    }
                } else {
                    // Between boundaries only the count of the slot in progress is refreshed.
                    array[size - passes - 1][1] = x_tot;
                }

                idx = (idx == 0 ? samples.length - 1 : idx - 1);
                y_pub = x_pub;
            } else {
                ++x_tot;

                // Outside light mode, a pass ends at a NaN x that follows a numeric x, so NaN gaps
                // separate passes.
                if (Double.isNaN(samples[idx].x.doubleValue()) && !Double.isNaN(y_pub)) {
                    array[size - passes - 1][0] = idx;
                    array[size - passes - 1][1] = x_tot;
                    ++passes;
                    if (passes >= size) {
                        break;
                    }
                } else {
                    array[size - passes - 1][1] = x_tot;
                }

                idx = (idx == 0 ? samples.length - 1 : idx - 1);
                y_pub = x;
            }

            // The extents are published on every iteration, so an early break still leaves the
            // ranges of the samples walked so far.
            setXmax(x_max);
            setXmin(x0);

            setYmax(y_max);
            setYmin(y_min);

            if (xWrapper != null) {
                xWrapper.setYmax(x_max);
                xWrapper.setYmin(x0);
            }

            setMaxPrecision(p_y);
            setMaxAccuracy(a_y);
        }

        if (passes < size - 1) {
            ret_code = size - passes - 1;
        }

        return ret_code;
    }

    /**
     * Each axis is updated only when neither its division nor its midpoint is user-set. The y
     * midpoint is set before its division and checked against a 4-division window. The x division
     * is set first, so the x midpoint check, using a 5-division window, sees the new division.
     */
    public void setCalculatedParameters(double y_div, double y_midpoint, double x_div, double x_midpoint) {
        if (!isYDivCustom() && !isYMidCustom()) {
            setYMid(y_midpoint, false, false);
            setYDiv(y_div, false);
        }

        if (xWrapper != null) {
            if (!xWrapper.isYDivCustom() && !xWrapper.isYMidCustom()) {
                xWrapper.setYDiv(x_div, false);
                xWrapper.setYMid(x_midpoint, false, true);
            }
        }
    }

    public double getXmax() {
        return xmax;
    }

    public double getXmin() {
        return xmin;
    }

    public double getYmax() {
        return ymax;
    }

    public double getYmin() {
        return ymin;
    }

    public double getMaxPrecision() {
        return max_precision;
    }

    public double getMaxAccuracy() {
        return max_accuracy;
    }

    public void setXmax(double xmax) {
        this.xmax = xmax;
    }

    public void setXmin(double xmin) {
        this.xmin = xmin;
    }

    public void setYmax(double ymax) {
        this.ymax = ymax;
    }

    public void setYmin(double ymin) {
        this.ymin = ymin;
    }

    public void setMaxPrecision(double p_y) {
        this.max_precision = p_y;
    }

    public void setMaxAccuracy(double a_y) {
        this.max_accuracy = a_y;
    }

    /**
     * True when the band of 4 divisions plus 10 percent, that is 4.4 divisions, on each side of
     * the midpoint lies inside ymin..ymax; for example, mid 0 and div 1 need ymax at least 4.4 and
     * ymin at most -4.4.
     */
    private boolean isContained() {
        double div = y_div, center = y_mid;
        return !(center + (4 * div + (0.1 * 4 * div)) > ymax) &&
                !(center - (4 * div + (0.1 * 4 * div)) < ymin);
    }
}
