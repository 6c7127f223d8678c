/*
 * Shows the current time as "HH:mm" in an auto-fitting label. A Runnable refreshes it and posts
 * itself again once a second on a Handler. initialize creates the handler and starts the loop.
 * Attaching to a window restarts the loop and detaching stops it.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.os.Handler;

import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTimeData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Specifics about the time boxes.
 *
 */
public class GaugeTimeView extends GaugeVisualView {

	private final GaugeTimeData timeData;
	private final AutoFitTextView timeView;

	private Handler timerHandler;
	private Runnable timer;

	public GaugeTimeView(Context context, GaugeView gaugeView, GaugeTimeData gaugeData) {
		super(context, gaugeView, gaugeData);
		this.timeData = gaugeData;

		this.timeView = GlobalFunctions.createAutoFitLabel(context, "", LabelStyle.STANDARD_CENTERED);
		this.timeView.setTag(gaugeData.getId());
		this.view = this.timeView;
		this.addView(this.timeView);
	}

	@Override
	public void initialize() {
		if (this.timeData.getFont() != null) {
			this.timeView.setTypeface(this.timeData.getFont());
		}

		// Removing the previous callbacks first keeps repeated initialize calls from running two
		// loops at once.
		if (this.timerHandler != null) {
			this.timerHandler.removeCallbacks(this.timer);
		}
		// The no-argument Handler uses the looper of the thread that calls initialize.
		this.timerHandler = new Handler();
		this.timer = new Runnable() {
			@Override
			public void run() {
				Date currentDate = Calendar.getInstance().getTime();
				SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CANADA);
	            String formatted = format.format(currentDate.getTime());
				GaugeTimeView.this.timeView.setText(formatted);
				delayTimer();
			}
		};
		// The first run draws the time at once and schedules the next tick through delayTimer.
		this.timer.run();
	}

	@Override
	public void updateValues() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.timerHandler != null) {
			// Pending posts are removed before the immediate run, so a reattach does not start a
			// second loop.
			this.timerHandler.removeCallbacks(this.timer);
			this.timer.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (this.timerHandler != null) {
			// Removing the pending post ends the loop, since each tick schedules the next one only
			// from inside run.
			this.timerHandler.removeCallbacks(this.timer);
		}
		super.onDetachedFromWindow();
	}

	private void delayTimer() {
		this.timerHandler.postDelayed(this.timer, 1000);
	}
}
