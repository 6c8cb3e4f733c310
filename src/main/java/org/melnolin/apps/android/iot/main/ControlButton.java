/*
 * Shows one Variable as a button whose text lists name, value, optional accuracy and unit, and
 * whose background color reflects the variable's status and access. setVariableData rebuilds the
 * text in the shared builder and stores the resting color in currentColor. The touch listener,
 * installed by every constructor, turns the button blue while pressed and restores that resting
 * color on release or cancel. On release it fires a long click or a normal click depending on how
 * long the press lasted. The query flag is set while a write or read is pending, and click
 * handlers read it to decide whether to act.
 */
package org.melnolin.apps.android.iot.main;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;

class ControlButton extends AppCompatButton {

    /**
     * Reused for every label; it is emptied at the start of setVariableData, which is synchronized
     * so two updates cannot interleave their text.
     */
    private final StringBuilder sb = new StringBuilder();
    private Variable variable = null;

    private boolean query = false;
    /**
     * The resting background that the touch listener restores after a press, so it must be updated
     * whenever setVariableData picks a new color.
     */
    private int currentColor = Color.GRAY;
    /**
     * A value of -1 means no press is being tracked; the release check needs a positive value
     * before it can treat a press as long.
     */
    private long downTime = -1;

    public ControlButton(Context context) {
        super(context);
        setupFeedbackListener(this);
    }

    public ControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFeedbackListener(this);
    }

    public ControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupFeedbackListener(this);
    }

    /**
     * Null input leaves the button unchanged. Example with noNewline false: name "temp.set_point",
     * value "21.5", accuracy 0.1, unit "C" gives "temp set point", a newline, then "21.5", two
     * spaces, "±" with NumUtil's formatting of 0.1, a space and "C".
     */
    public synchronized void setVariableData(Variable v, boolean noNewline) {
        if (v == null) return;
        sb.delete(0, sb.length());

        this.variable = v;

        String n = this.variable.getName();
        String val = this.variable.getFormattedValueWithPush();
        String unit = this.variable.getUnit();
        double accuracy = this.variable.getAccuracy();

        sb.append(replaceDotUnderscore(n));
        if (noNewline)
            sb.append(": ");
        else
            sb.append("\n");


        sb.append(val == null ? "?" : val);
        sb.append(" ");

        // The accuracy suffix is left out when accuracy is 0 or NaN, or when the variable has list
        // values.
        sb.append(((accuracy != 0 && !Double.isNaN(accuracy)) && (this.variable.getListValues() == null)) ? " ±" + NumUtil.getFormattedPrecision(accuracy) + " " : "");

        sb.append(unit == null ? "" : unit);

        this.setText(sb.toString());

        String[] values = v.getListValues();

        MessageStatus status = v.getStatus();
        // While a request is unanswered or was refused, the button shows blue and is marked as
        // querying, so clicks on it are ignored.
        boolean forceStatus = (status == MessageStatus.WAITING ||
                               status == MessageStatus.WAITING_FEEDBACK ||
                               status == MessageStatus.NACK);
        if (forceStatus) {
            currentColor = Color.BLUE;
            setQuery(true);
        } else {
            setQuery(false);

            // Read-only variables are dark gray. A masked variable with exactly one list value is
            // purple, in a lighter shade when its formatted value counts as NaN. Everything else
            // is gray.
            if (this.variable.getAccess() == Variable.Access.READ_ONLY)
                currentColor = Color.DKGRAY;
            else if (values != null && v.isMasked() && values.length == 1)
                if (Variable.isNaNValue(this.variable.getFormattedValueString()))
                    currentColor = Color.rgb(182, 107, 186); // grayed out purple dt color
                else
                    currentColor = Color.rgb(116, 72, 118); //default purple dt color
            else
                currentColor = Color.GRAY;
        }

        this.setBackgroundColor(currentColor);
    }

    public void setQuery(boolean query) {
        this.query = query;
    }

    public boolean isQueryInProgress() {
        return query;
    }

    public Variable getVariableData() {
        return variable;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Replaces every '.' and '_' with a space, so "a.b_c" becomes "a b c"; null is returned
     * unchanged.
     */
    private String replaceDotUnderscore(String string) {
        if (string != null) {
            char[] ca = string.toCharArray();

            for (int i = 0; i < ca.length; i++)
                if (ca[i] == '.' || ca[i] == '_')
                    ca[i] = ' ';

            return new String(ca);
        }
        return string;
    }

    private void setupFeedbackListener(final ControlButton controlButton) {
        controlButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                controlButton.setBackgroundColor(Color.BLUE);
                downTime = System.currentTimeMillis();
                // Consuming the down event is what makes ACTION_UP arrive here. Because the
                // listener consumes the events, clicks are dispatched by hand below.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                controlButton.setBackgroundColor(currentColor);
                // A press lasting at least the system long-press timeout becomes a long click. A
                // release with no recorded press, where downTime is -1, is treated as a normal
                // click.
                if (downTime > 0 && System.currentTimeMillis() - downTime >= ViewConfiguration.getLongPressTimeout())
                    v.performLongClick();
                else
                    v.performClick();
                downTime = -1;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture restores the color and forgets the press without firing any
                // click.
                controlButton.setBackgroundColor(currentColor);
                downTime = -1;
            }

            return false;
        });
    }

}
