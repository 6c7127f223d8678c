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
 * Shows the SMS commands for the heater's auxiliary output in a table: switching it on ("AUX ON")
 * and off ("AUX OFF"). A tap sends the command at once.
 */
public class SMSAuxiliaryControlFragment extends BaseFragment {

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
	 * Builds the commands in the order they are listed. Neither takes input, so both are sent as
	 * fixed text.
	 */
	private ArrayList<SMSCommand> elementsForSettings() {
		ArrayList<SMSCommand> commands = new ArrayList<SMSCommand>();

		SMSCommand auxOn = new SMSCommand() {
			@Override
			public ArrayList<String> input() {
				return null;
			}

			@Override
			public String output(final String userEnteredData) {
				return "AUX ON";
			}
		};
		auxOn.name = this.getBaseActivity().getString(R.string.sms_aux_on);
		commands.add(auxOn);

		SMSCommand auxOff = new SMSCommand() {
			@Override
			public ArrayList<String> input() {
				return null;
			}

			@Override
			public String output(final String userEnteredData) {
				return "AUX OFF";
			}
		};
		auxOff.name = this.getBaseActivity().getString(R.string.sms_aux_off);
		commands.add(auxOff);

		return commands;
	}
}
