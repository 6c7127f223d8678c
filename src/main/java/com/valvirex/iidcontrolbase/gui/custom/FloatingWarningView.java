/*
 * A clickable warning banner holding an auto-fit label, with two timers run by Handler
 * postDelayed. setDismissTimer schedules killSelfPressed after a number of seconds.
 * flickerForDuration switches the background colour every 100 ms for a number of ticks, kept in
 * flickersLeft. killSelfPressed either removes the view through its owner, calling the closure
 * first, or, once extendWarning has been called, adds four flicker ticks and re-arms a 200 ms
 * dismiss, clearing the flag so the next dismissal removes it. The owner must be set before any
 * dismissal that removes the view.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

import java.util.Locale;

public class FloatingWarningView extends LinearLayout implements Checkable {
    /**
     * The type constants are only stored and returned by this class.
     */
    public static final int FLOATING_TYPE_BOTTOM = 0;
    public static final int FLOATING_TYPE_FULLSCREEN_FLASH = 1;
    public static final int FLOATING_TYPE_FULLSCREEN_LONG = 2;
    public static final int FLOATING_TYPE_FULLSCREEN_TITLE_ONLY = 3;
    private Handler dismissTimer = null;
    private BaseActivity owner;
    private FloatingWarningClosure closure;
    private AutoFitTextView warningLabel;
    private int type;
    private boolean warningExtended, checked;
    private Handler flickerTimer = null;
    /**
     * Flicker ticks still to run; its parity decides the colour of each tick.
     */
    private int flickersLeft;

    private int colorBackground, colorBackgroundFlicker;

    public void setOwner(BaseActivity owner) {
        this.owner = owner;
    }

    public void setClosure(FloatingWarningClosure closure) {
        this.closure = closure;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public FloatingWarningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FloatingWarningView(Context context) {
        this(context, null, 0);
    }

    public FloatingWarningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void killSelfPressed() {
        // Any pending dismiss is cancelled, so a manual press and the timer do not both dismiss
        // the view.
        if (dismissTimer != null) {
            dismissTimer.removeCallbacks(dismissRunnable);
            dismissTimer = null;
        }
        if (warningExtended) {
            // A flicker already running is not restarted; the four ticks below are added to its
            // remaining count.
            if (flickerTimer == null) {
                flickersLeft = 0;
                flickerTimer = new Handler();
                flickerTimer.postDelayed(flickerRunnable, 100);
            }
            // Starting from 0, the four ticks leave 3, 2, 1 and 0: flicker, base, flicker, base. A
            // fifth run stops the timer and leaves base. The 200 ms dismiss calls this method
            // again with warningExtended cleared, which removes the view.
            flickersLeft += 4;
            dismissTimer = new Handler();
            dismissTimer.postDelayed(dismissRunnable, 200);
            warningExtended = false;
        } else {
            if (closure != null) {
                closure.finishedDisplay();
            }
            // owner must be non-null here; it takes the view off screen.
            owner.removeFloatingWarning(this);
        }
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogging.log(AppLogging.LOG_GUI, 1, "STOP flash");
            // A timed dismissal goes through the same path as a press, so an extended warning
            // still gets its extra flicker.
            getThis().killSelfPressed();
        }
    };

    private final Runnable flickerRunnable = new Runnable() {
        @Override
        public void run() {
            // At zero the timer is not reposted and is cleared. This last tick still decrements to
            // -1, which sets the base colour.
            if (flickersLeft == 0) {
                flickerTimer = null;
            } else {
                flickerTimer.postDelayed(flickerRunnable, 100);
            }
            flickersLeft--;
            // An odd remaining count shows the flicker colour. A negative count, after the final
            // tick, shows the base colour.
            getThis().setBackgroundColor(flickersLeft > 0 && flickersLeft % 2 != 0 ? colorBackgroundFlicker : colorBackground);
            getThis().invalidate();
            AppLogging.log(AppLogging.LOG_GUI, 1, "COLOR SWITCH");
        }
    };

    private void init() {
        warningLabel = GlobalFunctions.createAutoFitLabel(getContext(), "", LabelStyle.STANDARD_CENTERED);
        this.setClickable(true);
        // Create + Set Background
        colorBackground = GlobalFunctions.colorForAttribute(getContext(), R.attr.color_background);
        colorBackgroundFlicker = GlobalFunctions.colorForAttribute(getContext(), R.attr.color_background_flicker);
        this.setBackgroundColor(colorBackground);
        this.addView(warningLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTextSize(int newTextSize) {
        warningLabel.setTextSize(newTextSize);
    }

    public void setWarning(String warning) {
        warningLabel.setText(warning);
    }

    public Handler getDismissTimer() {
        return dismissTimer;
    }

    public void setDismissTimer(float timeToLive) {
        if (dismissTimer != null) {
            dismissTimer.removeCallbacks(dismissRunnable);
            dismissTimer = null;
        }
        // Seconds become milliseconds: 2.5 gives 2500.
        long timeoutTime = (long) (timeToLive * 1000);
        // The locale only fixes how the number is formatted in the log line.
        AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Start flash %d", timeoutTime));
        dismissTimer = new Handler();
        dismissTimer.postDelayed(dismissRunnable, timeoutTime);
    }

    public void flickerForDuration(float timeToLive) {
        // Restarting replaces any running flicker instead of adding a second timer.
        if (flickerTimer != null) {
            flickerTimer.removeCallbacks(flickerRunnable);
            flickerTimer = null;
        }
        setBackgroundColor(colorBackground);
        // One tick per 100 ms, truncated: 0.25 s gives 2 ticks, flicker then base.
        flickersLeft = (int) (timeToLive / 0.1f);
        flickerTimer = new Handler();
        flickerTimer.postDelayed(flickerRunnable, 100);
    }

    /* On the next dismissal, the view is kept a little longer (with a few more flickers)
     * instead of being removed.
     */
    public void extendWarning() {
        // Only a flag is set; killSelfPressed reads it and clears it on the next dismissal.
        warningExtended = true;
    }

    @Override
    public void setChecked(boolean b) {
        this.checked = b;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
    }

    /**
     * Inside the anonymous Runnables "this" is the runnable, so this helper gives them the view.
     */
    private FloatingWarningView getThis() {
        return this;
    }
}
