/*
 * Builds a speed-gearing calibration form with five pick lists, whose options are generated from
 * inclusive constant ranges plus three fixed pitch values, and places a validate toolbar below it.
 * The finished view is cached, so repeated onCreateView calls return the same form instead of
 * building a new one. Validating, pressing back, or any attempt to go back all switch to
 * MainMenuFragment. The web callback has an empty body.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.util.ArrayList;

public class CCFSpeedSensorCalibrationFragment extends BaseFragment implements WebDataListener {
	/**
	 * Set once at the end of onCreateView and returned on every later call, so the form and the
	 * choices made in it survive the view being requested again.
	 */
	private View myView = null;

	/**
	 * Ranges are inclusive at both ends: 18..28 gives 11 top options and 37..51 gives 15 bottom
	 * options.
	 */
	private final int TOP_CHAIN_MIN = 18;
	private final int TOP_CHAIN_MAX = 28;
	private final int BOTTOM_CHAIN_MIN = 37;
	private final int BOTTOM_CHAIN_MAX = 51;

	/**
	 * Listed as strings through String.valueOf, so PITCH3 appears as "3.0" rather than "3.00".
	 */
	private final double PITCH1 = 2.52;
    private final double PITCH2 = 2.86;
    private final double PITCH3 = 3.00;

	/**
	 * Inclusive range 7..11, giving 5 tooth counts.
	 */
	private final int BOTTOM_DRIVE_SHAFT_TEETH_MIN = 7;
	private final int BOTTOM_DRIVE_SHAFT_TEETH_MAX = 11;

	/**
	 * Inclusive range -15..15, giving 31 options labelled from "-15 %" through "0 %" to "15 %".
	 */
	private final int SPEEDOMETER_OFFSET_MIN = -15;
	private final int SPEEDOMETER_OFFSET_MAX = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		if (this.myView != null) {
			return this.myView;
		}

		this.setBaseActivity((BaseActivity) this.getActivity());
		this.setViewName(this.getResources().getString(R.string.speed_gearing_calibration));

		final FormScrollView form = new FormScrollView(this.getBaseActivity());
		form.startNewSectionWithName("OPTIONS");

		ArrayList<String> topChainCaseSprocket = new ArrayList<String>();
		for (int i=this.TOP_CHAIN_MIN; i<=this.TOP_CHAIN_MAX; i++)
			topChainCaseSprocket.add(String.valueOf(i));

		ArrayList<String> bottomChainCaseSprocket = new ArrayList<String>();
		for (int i=this.BOTTOM_CHAIN_MIN; i<=this.BOTTOM_CHAIN_MAX; i++)
			bottomChainCaseSprocket.add(String.valueOf(i));

		// Double-brace initialization builds an anonymous ArrayList subclass holding the three
		// pitches in the order 2.52, 2.86, 3.0.
		ArrayList<String> driveShaftSprocketPitch = new ArrayList<String>() {{
			add(String.valueOf(PITCH1));
            add(String.valueOf(PITCH2));
            add(String.valueOf(PITCH3));
		}};

		ArrayList<String> driveShaftSprocketTeeth = new ArrayList<String>();
		for (int i=this.BOTTOM_DRIVE_SHAFT_TEETH_MIN; i<=this.BOTTOM_DRIVE_SHAFT_TEETH_MAX; i++)
			driveShaftSprocketTeeth.add(String.valueOf(i));

		final ArrayList<String> speedometerOffsetTeeth = new ArrayList<>();
        for (int i=this.SPEEDOMETER_OFFSET_MIN; i<=this.SPEEDOMETER_OFFSET_MAX; i++)
            speedometerOffsetTeeth.add(i + " %");

		FormCellView topChaincaseSprocketCV = new FormCellView(
				this.getResources().getString(R.string.top_chain_case_sprocket),
				this.getResources().getString(R.string.select_number_teeth),
				3, this.getBaseActivity());
		topChaincaseSprocketCV.setCellData(topChainCaseSprocket);
		topChaincaseSprocketCV.setOthersShown(false);

		FormCellView bottomChaincaseSprocketCV = new FormCellView(
				this.getResources().getString(R.string.bottom_chain_case_sprocket),
				this.getResources().getString(R.string.select_number_teeth),
				3, this.getBaseActivity());
		bottomChaincaseSprocketCV.setCellData(bottomChainCaseSprocket);
		bottomChaincaseSprocketCV.setOthersShown(false);

		FormCellView driveShaftSprocketPitchCV = new FormCellView(
                this.getResources().getString(R.string.drive_shaft_sprocket_pitch),
                this.getResources().getString(R.string.select_number_pitch),
                3, this.getBaseActivity());
        driveShaftSprocketPitchCV.setCellData(driveShaftSprocketPitch);
        driveShaftSprocketPitchCV.setOthersShown(false);

		FormCellView driveShaftSprocketTeethCV = new FormCellView(
				this.getResources().getString(R.string.drive_shaft_sprocket_teeth),
				this.getResources().getString(R.string.select_number_teeth),
				3, this.getBaseActivity());
		driveShaftSprocketTeethCV.setCellData(driveShaftSprocketTeeth);
		driveShaftSprocketTeethCV.setOthersShown(false);

		FormCellView speedometerOffsetCV = new FormCellView(
				this.getResources().getString(R.string.speedometer_offset),
				"%",
				3, this.getBaseActivity());
		speedometerOffsetCV.setCellData(speedometerOffsetTeeth);
		speedometerOffsetCV.setOthersShown(false);


		// Add to form
		form.addRow(topChaincaseSprocketCV, "topChaincaseSprocket");
		form.addRow(bottomChaincaseSprocketCV, "bottomChaincaseSprocket");
        form.addRow(driveShaftSprocketPitchCV, "driveShaftSprocketPitch");
		form.addRow(driveShaftSprocketTeethCV, "driveShaftSprocketTeeth");
		form.addRow(speedometerOffsetCV, "speedometerOffsetTeeth");
		// Ready!
		form.setOwnerCopy(this);
		form.finalizeForm();

		Button validate = GlobalFunctions.createButton(this.getBaseActivity(),
		        this.getResources().getString(R.string.validate_string),
                ButtonStyle.TEXT);
		// The click switches straight to MainMenuFragment, the same destination that onBackPressed
		// uses.
		validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CCFSpeedSensorCalibrationFragment.this.getBaseActivity().switchFragment(
                        new MainMenuFragment(),
                        BaseDestination.LEFT,
                        BaseDirection.BACK);
            }
        });

		ToolBarView toolbar = GlobalFunctions.createToolBarView(this.getBaseActivity());
        toolbar.addButton(validate);


		final LinearLayout content = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		content.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
		// Zero height with weight 1 lets the form fill the space above the fixed 44dp toolbar.
		content.addView(form, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f)); // Add the form
        content.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(this.getBaseActivity(), 44)));

		this.myView = this.finalizeFragment(content);
		return this.myView;
	}
	@Override
	public BaseBackAction onBackPressed() {
		// Navigates to the main menu itself and then returns SWITCH_EMPTY to the base framework.
		this.getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		return BaseBackAction.SWITCH_EMPTY;
	}

	@Override
	public boolean backAllowed() {
		// Performs the main-menu switch itself and returns false, so the caller's own back
		// handling is not used on this screen.
		this.onBackPressed();
		return false;
	}

	@Override
	public void notifyWeb(WebRequestData req) {}
}
