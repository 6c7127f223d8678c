/*
 * Builds the SMS diagnostics screen. A fixed list of five SMSCommand objects, each turning
 * optional user input into a short message string, is handed to an SMSSenderTableView that fills
 * the screen above a toolbar. The toolbar's only button replaces this fragment with
 * SMSSearchFragment. onCreateView must set the base activity before calling elementsForSettings,
 * because every command name is read from that activity's string resources.
 */
package com.valvirex.iidcontrolbase.sms;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.util.ArrayList;

public class SMSDiagFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must come first, because elementsForSettings on the next line and every GlobalFunctions
		// helper below read getBaseActivity().
		this.setBaseActivity((BaseActivity) this.getActivity());
		// The table receives the commands in the order elementsForSettings adds them.
		SMSSenderTableView tv = new SMSSenderTableView(this.getBaseActivity(), this.elementsForSettings());
		tv.setOwner(this);
		tv.setGravity(Gravity.TOP);
		// Height 0 with weight 1 lets the table take all the vertical space left over once the
		// 44dp toolbar is measured.
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ToolBarView toolbar = GlobalFunctions.createToolBarView(this.getBaseActivity());
		Button searchButton = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.fault_search_placeholder), ButtonStyle.TEXT);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
		toolbar.setGravity(Gravity.END);
		toolbar.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the fault-code search screen with the same LEFT/FORWARD transition pair
				// that the SMS main screen uses for its navigation buttons.
				SMSDiagFragment.this.getBaseActivity().switchFragment(
						new SMSSearchFragment(), BaseDestination.LEFT,
						BaseDirection.FORWARD);
			}
		});
		// The table is added before the toolbar so that the toolbar ends up at the bottom of the
		// vertical layout.
		layout.addView(tv);
		layout.addView(toolbar);
		toolbar.addButton(searchButton);
		
		return this.finalizeFragment(layout);
	}
	
	/**
	 * Returns a fresh list on each call. Commands that take no parameter return null from input()
	 * and a fixed output string. Parameterized commands append the entered text after a two-letter
	 * prefix and a space.
	 */
	private ArrayList<SMSCommand> elementsForSettings() {
        ArrayList<SMSCommand> commands = new ArrayList<SMSCommand>();
        
        // Fixed message: output ignores userEnteredData, so any value passed in still yields "CF".
        SMSCommand clearFaults = new SMSCommand() {
        	/**
        	 * NO INPUT REQUIRED TO CREATE THIS SMS MESSAGE
        	 */
        	
        	@Override
            public ArrayList<String> input() {
                return null;
            }

            @Override
            public String output(final String userEnteredData) {
                return "CF";
            }
        };
        
        clearFaults.name = this.getBaseActivity().getString(R.string.setting_sms_clear_faults);
        commands.add(clearFaults);
        
        // Parameterized command: with userEnteredData "30", output returns "CO 30". The text is
        // appended exactly as given and is not checked against the bounds set below.
        SMSCommand combustionFan = new SMSCommand() {
        	
        	@Override
            public ArrayList<String> input() {
                return createDefaultInput();
            }

            @Override
            public String output(final String userEnteredData) {
                return "CO " + userEnteredData;
            }
        };
        
        // A step of 1 and bounds of 1 to 60 are stored on the command itself for whatever reads
        // these fields; output does not consult them.
        combustionFan.interval = 1;
        combustionFan.minValue = 1;
        combustionFan.maxValue = 60;
        combustionFan.name = this.getBaseActivity().getString(R.string.setting_sms_combustion_fan);
        commands.add(combustionFan);
        
        // Same shape as the fan command but with prefix "CP", so "15" becomes "CP 15".
        SMSCommand combustionPump = new SMSCommand() {
        	
        	@Override
            public ArrayList<String> input() {
                return createDefaultInput();
            }

            @Override
            public String output(final String userEnteredData) {
                return "CP " + userEnteredData;
            }
        };
        
        combustionPump.interval = 1;
        combustionPump.minValue = 1;
        combustionPump.maxValue = 60;
        combustionPump.name = this.getBaseActivity().getString(R.string.setting_sms_combustion_pump);
        commands.add(combustionPump);
        
        // No-input command whose output is "FP" regardless of userEnteredData.
        SMSCommand fuelPrime = new SMSCommand() {
        	/**
        	 * NO INPUT REQUIRED TO CREATE THIS SMS MESSAGE
        	 */
        	
        	@Override
            public ArrayList<String> input() {
                return null;
            }

            @Override
            public String output(final String userEnteredData) {
                return "FP";
            }
        };
        
        fuelPrime.name = this.getBaseActivity().getString(R.string.setting_sms_fuel_prime);
        commands.add(fuelPrime);
        
        // No-input command whose output is "FS" regardless of userEnteredData.
        SMSCommand fuelPrimeStart = new SMSCommand() {
        	/**
        	 * NO INPUT REQUIRED TO CREATE THIS SMS MESSAGE
        	 */
        	
        	@Override
            public ArrayList<String> input() {
                return null;
            }

            @Override
            public String output(final String userEnteredData) {
                return "FS";
            }
        };
        
        fuelPrimeStart.name = this.getBaseActivity().getString(R.string.setting_sms_fuel_prime_start);
        commands.add(fuelPrimeStart);
		
        return commands;
    }

}
