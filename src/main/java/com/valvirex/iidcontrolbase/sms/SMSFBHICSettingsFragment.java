package com.valvirex.iidcontrolbase.sms;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

/**
 * Shows the heater settings that can be changed by SMS in a table: the default run time in
 * minutes ("RT" and the value) and the default target temperature ("TT" and the value). A tap
 * opens a wheel with the allowed values and sends the picked one.
 */
public class SMSFBHICSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run first: the helpers below read getBaseActivity().
		this.setBaseActivity((BaseActivity) this.getActivity());
		SMSSenderTableView tv = new SMSSenderTableView(this.getBaseActivity(), this.elementsForSettings());
		tv.setOwner(this);
		tv.setGravity(Gravity.TOP);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(tv);

		return this.finalizeFragment(layout);
	}

	/**
	 * Builds the settings in the order they are listed. The ranges are those of the advanced start
	 * screen: 5 to 120 minutes and 20 to 85 degrees, both in steps of 5.
	 */
	private ArrayList<SMSCommand> elementsForSettings() {
		ArrayList<SMSCommand> commands = new ArrayList<SMSCommand>();

		SMSCommand runTime = new SMSCommand() {
			@Override
			public ArrayList<String> input() {
				return createDefaultInput();
			}

			@Override
			public String output(final String userEnteredData) {
				// The picked value follows a single space, e.g. 30 gives "RT 30".
				return "RT " + userEnteredData;
			}
		};
		runTime.interval = 5;
		runTime.minValue = 5;
		runTime.maxValue = 120;
		runTime.name = this.getBaseActivity().getString(R.string.sms_setting_run_time);
		commands.add(runTime);

		SMSCommand targetTemperature = new SMSCommand() {
			@Override
			public ArrayList<String> input() {
				return createDefaultInput();
			}

			@Override
			public String output(final String userEnteredData) {
				return "TT " + userEnteredData;
			}
		};
		targetTemperature.interval = 5;
		targetTemperature.minValue = 20;
		targetTemperature.maxValue = 85;
		targetTemperature.name = this.getBaseActivity().getString(R.string.sms_setting_target_temp);
		commands.add(targetTemperature);

		return commands;
	}
}
