/*
 * Shows a ribbon of three equal-width labels: voltage on the left, connection state in the middle,
 * ignition on the right. A runnable on a Handler refreshes them every 100 ms from the shared
 * BluetoothControlModel and GapProtocolModel. It shows one of three states: connecting, connected
 * (a current device that reports connected), or not connected. Polling starts in init, is
 * restarted on attach after pending posts are removed, and is stopped on detach.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.Locale;

public class ToolInfoRibbonView extends LinearLayout {

    private TextView currentVoltage;
    private TextView currentIgnition;
    private TextView connectionState;

    /**
     * Every branch posts itself again after 100 ms, so the loop only ends through removeCallbacks.
     */
    private final Runnable updateDisplay = new Runnable() {
        @Override
        public void run() {

            // Connecting is checked first, so it wins even if the current device already reports
            // connected; the voltage and ignition labels are blanked meanwhile.
            if (BluetoothControlModel.getSharedInstance().isConnecting()) {
                connectionState.setText(R.string.device_connection_connecting);
                currentVoltage.setText("");
                currentIgnition.setText("");

                GlobalFunctions.setLabelColor(connectionState, LabelColor.WARNING);
                updateHandler.postDelayed(this, 100);
            } else if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected()) {
                connectionState.setText(R.string.connected_string);
                GlobalFunctions.setLabelColor(connectionState, LabelColor.POSITIVE);

                if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                    // Appends " - Demo" to the connected text, e.g. giving the connected string
                    // followed by " - Demo".
                    connectionState.setText(String.format(Locale.CANADA, "%s%s", connectionState.getText(), " - Demo"));
                }

                currentVoltage.setText(GapProtocolModel.mainInterface().getCurrentStatusLeftLine());
                currentIgnition.setText(GapProtocolModel.mainInterface().getCurrentStatusRightLine());

                // Strictly above 12.0 counts as positive; exactly 12.0 is shown as negative.
                if (GapProtocolModel.mainInterface().getVoltageValue() > 12.0f) {
                    GlobalFunctions.setLabelColor(currentVoltage, LabelColor.POSITIVE);
                } else {
                    GlobalFunctions.setLabelColor(currentVoltage, LabelColor.NEGATIVE);
                }

                // Ignition colour: any value of 0 or more, or exactly -4, is positive; -2 is a
                // warning; every other negative value, e.g. -1 or -3, is negative.
                if (GapProtocolModel.mainInterface().getIgnitionValue() >= 0 || GapProtocolModel.mainInterface().getIgnitionValue() == -4) {
                    GlobalFunctions.setLabelColor(currentIgnition, LabelColor.POSITIVE);
                } else {
                    if (GapProtocolModel.mainInterface().getIgnitionValue() == -2) {
                        GlobalFunctions.setLabelColor(currentIgnition, LabelColor.WARNING);
                    } else {
                        GlobalFunctions.setLabelColor(currentIgnition, LabelColor.NEGATIVE);
                    }
                }

                updateHandler.postDelayed(this, 100);
            } else {

                // Covers both no current device and a device that reports not connected.
                connectionState.setText(R.string.not_connected_string);
                currentVoltage.setText("");
                currentIgnition.setText("");
                GlobalFunctions.setLabelColor(connectionState, LabelColor.NEGATIVE);
                updateHandler.postDelayed(this, 100);
            }
        }
    };

    private Handler updateHandler;

    public ToolInfoRibbonView(Context context) {
        this(context, null);
    }

    public ToolInfoRibbonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolInfoRibbonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_ribbon_background));

        this.currentVoltage = GlobalFunctions.createLabel(getContext(), "", LabelStyle.SMALL_CENTERED);

        addView(this.currentVoltage, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        this.connectionState = GlobalFunctions.createLabel(getContext(), "Not connected", LabelStyle.SMALL_CENTERED);

        addView(this.connectionState, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));

        this.currentIgnition = GlobalFunctions.createLabel(getContext(), "", LabelStyle.SMALL_CENTERED);

        addView(this.currentIgnition, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        // The no-argument Handler uses the looper of the thread that builds the view, so each
        // refresh runs on that thread.
        this.updateHandler = new Handler();

        // The first refresh is posted here, before the view is attached.
        this.updateHandler.post(this.updateDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing pending posts first keeps one loop running instead of a second one next to the
        // one started in init.
        this.updateHandler.removeCallbacks(this.updateDisplay);
        this.updateHandler.post(this.updateDisplay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh loop so the labels are not updated while the view is detached.
        this.updateHandler.removeCallbacks(this.updateDisplay);
        super.onDetachedFromWindow();
    }
}
