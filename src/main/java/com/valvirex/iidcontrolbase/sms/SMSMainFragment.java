/*
 * Builds the SMS home screen and, as a WebDataListener, fills a weather strip from web replies.
 * onCreateView stacks a weather row, a flexible spacer, a RelativeLayout holding four command
 * buttons and a two-button toolbar. The start button sends an SMS through the shared SMSModel, and
 * the other buttons switch to other fragments. notifyWeb is a small state machine driven by the
 * mode field: a JSON reply fills the text labels and requests the icon image, and the next valid
 * file reply is decoded as that image.
 */
package com.valvirex.iidcontrolbase.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.UserSettingsFragment;
import com.valvirex.iidcontrolbase.model.SMSModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMSMainFragment extends BaseFragment implements WebDataListener {
	
	// member variables
	private ImageView weatherImage;
	private TextView weatherError;
	private TextView temperatureLabel;
	private TextView currentLabel;
	/**
	 * 0 waits for the JSON observation and 1 waits for the icon bytes. 2, set after the image
	 * arrives, makes notifyWeb ignore any further file replies.
	 */
	private int mode = 0; // mode: 0 is looking for weather, 1 is loading image
	private final boolean didUpdateWeather = false;
	private static final int PERMISSION_REQUEST_CODE_SMS = 1;
	private static final int PERMISSION_REQUEST_CODE_GPS = 2;
	
	public SMSMainFragment() {
		super();
	}
	
	//=================================================
	// Fragment Specific Code
	//=================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before any view is created, since every helper below is given
		// getBaseActivity().
		this.setBaseActivity((BaseActivity) this.getActivity());
		// LAYOUT ALL VIEWS
		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LinearLayout weather = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
		ToolBarView toolbar = GlobalFunctions.createToolBarView(this.getBaseActivity());
		// create all views
		this.weatherImage = new ImageView(this.getBaseActivity());
		// Created hidden (see below) and sized to fill the whole row; it only appears if something
		// sets it VISIBLE.
		this.weatherError = GlobalFunctions.createLabel(this.getBaseActivity(), this.getBaseActivity().getString(R.string.activate_gps_for_weather), LabelStyle.STANDARD_CENTERED);
		this.temperatureLabel = GlobalFunctions.createLabel(this.getBaseActivity(), this.getBaseActivity().getString(R.string.NA_string), LabelStyle.STANDARD_CENTERED);
		this.currentLabel = GlobalFunctions.createLabel(this.getBaseActivity(), this.getBaseActivity().getString(R.string.NA_string), LabelStyle.STANDARD);
		// The icon is a fixed 88dp wide, and the temperature and condition labels share the rest
		// equally through weight 1 each. On a 360dp-wide row, each label gets (360 - 88) / 2 =
		// 136dp.
		weather.addView(this.weatherImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 88), LayoutParams.MATCH_PARENT));
		weather.addView(this.temperatureLabel, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		weather.addView(this.currentLabel, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		weather.addView(this.weatherError, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// GONE, unlike INVISIBLE, takes no space, so the MATCH_PARENT error label does not push
		// the other views out of the row.
		this.weatherError.setVisibility(View.GONE);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
		toolbar.setGravity(Gravity.END);
		// layout buttons
		RelativeLayout buttons = new RelativeLayout(this.getBaseActivity());
		// Each of these RelativeLayout params gets its positioning rules further down and replaces
		// the LinearLayout params passed to addView.
		RelativeLayout.LayoutParams start_layout = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 300), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
		RelativeLayout.LayoutParams adv_layout = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
		RelativeLayout.LayoutParams diag_layout = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
		RelativeLayout.LayoutParams aux_layout = new RelativeLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 140), GlobalFunctions.getDIP(this.getBaseActivity(), 70));
		Button start = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.start_string), ButtonStyle.TEXT);
		start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SMS body is whatever R.string.on_string resolves to for the current
				// configuration, sent through the shared SMSModel.
				SMSModel.getSharedInstance().sendCommand(getBaseActivity(), SMSMainFragment.this.getThis().getBaseActivity().getString(R.string.on_string));
			}
			
		});
		Button adv = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.sms_advanced_button), ButtonStyle.TEXT);
		adv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SMSMainFragment.this.getBaseActivity().switchFragment(
						new AdvancedSMSStartFragment(), BaseDestination.LEFT,
						BaseDirection.FORWARD);
			}
			
		});
		// These LinearLayout params only hold until setLayoutParams below swaps in the
		// RelativeLayout params. The sizes that take effect are therefore 300x70dp for start and
		// 140x70dp for the other three buttons.
		buttons.addView(start, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 300), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
		buttons.addView(adv, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
		Button diag = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.sms_diag_button), ButtonStyle.TEXT);
		diag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SMSMainFragment.this.getBaseActivity().switchFragment(
						new SMSDiagFragment(), BaseDestination.LEFT,
						BaseDirection.FORWARD);
			}
			
		});
		Button aux = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.aux_button_string), ButtonStyle.TEXT);
		aux.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SMSMainFragment.this.getBaseActivity().switchFragment(
						new SMSAuxiliaryControlFragment(), BaseDestination.LEFT,
						BaseDirection.FORWARD);
			}
			
		});
		buttons.addView(diag, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
		buttons.addView(aux, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 150), GlobalFunctions.getDIP(this.getBaseActivity(), 70)));
		// Resulting arrangement: start at top centre, advanced at left middle, diagnostics at
		// right middle and auxiliary at bottom centre. With no vertical rule, start stays at the
		// top; with no horizontal rule, advanced stays at the left edge.
		start_layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		start.setLayoutParams(start_layout);
		adv_layout.addRule(RelativeLayout.CENTER_VERTICAL);
		diag.setLayoutParams(diag_layout);
		// These rules are added to the same object already set on diag, so they still apply at the
		// next layout pass.
		diag_layout.addRule(RelativeLayout.CENTER_VERTICAL);
		diag_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		adv.setLayoutParams(adv_layout);
		aux_layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        aux_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        aux.setLayoutParams(aux_layout);
		
		Button userSettings = GlobalFunctions.createButton(this.getBaseActivity(),
												this.getResources().getString(R.string.sms_fbh_settings),
												ButtonStyle.TEXT);
		userSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SMSMainFragment.this.getBaseActivity().switchFragment(
						new SMSFBHICSettingsFragment(), BaseDestination.LEFT,
						BaseDirection.FORWARD);
			}
			
		});
		
		Button appSettings = GlobalFunctions.createButton(this.getBaseActivity(), this.getString(R.string.sms_app_settings), ButtonStyle.TEXT);
		appSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSettingsFragment appSettings = new UserSettingsFragment();
				// The settings screen is configured only by the arguments Bundle built in
				// createSettingBundle.
				appSettings.setArguments(createSettingBundle());
				SMSMainFragment.this.getBaseActivity().switchFragment(
						appSettings, BaseDestination.LEFT,
						BaseDirection.FORWARD);
				
			}
		});
		
		toolbar.addButton(userSettings);
		toolbar.addButton(appSettings);
		
		// Vertical split: the weather row is 88dp and the toolbar keeps its 44dp params. The
		// spacer and the button area each have weight 1, so they halve what is left; for example,
		// 600dp left gives 300dp each, which puts the buttons in the lower half.
		layout.addView(weather, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 88)));
		layout.addView(new View(this.getBaseActivity()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(toolbar);
		
		return this.finalizeFragment(layout);
	}
	
	/**
	 * Only delegates to the base class; no weather refresh happens here.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the Bundle layout that the settings screen reads: "keys" lists the entry names in
	 * order, and each name maps to a serialized SettingItem. Here the only entry, "item1", is
	 * built from the default_sms title and explanation strings. To add another entry, store it
	 * under a new name and append that name to the list.
	 */
	private Bundle createSettingBundle() {
		Bundle b = new Bundle();
		ArrayList<String> names = new ArrayList<String>();
		names.add("item1");
		SettingItem item = new SettingItem(1,
									this.getString(R.string.default_sms),
									this.getString(R.string.default_sms_explanation),
									"phone",
									"sms_number");
		b.putSerializable("item1", item);
		b.putStringArrayList("keys", names);
		return b;
	}

	//=================================================
	// Get Weather Code
	//=================================================
	@Override
	public void notifyWeb(final WebRequestData reqData) {
		// Replies that are not valid, or that are not WEB_GOT_FILE, are dropped without changing
		// mode.
		if (reqData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
			if (reqData.getCommand() == WebEvent.WEB_GOT_FILE) {
				if (this.mode == 0) {
					try {
						// Expects an object with a "current_observation" object holding "weather",
						// "temp_c" and "icon_url". A missing key throws JSONException, which is
						// printed; labels already set keep their new text, and mode stays 0, so
						// the next file reply is parsed as JSON again.
						final String jsonString = reqData.getCurrentFile().getUTF8();
						final JSONTokener tokener = new JSONTokener(jsonString);
						JSONObject js1 = ((JSONObject) tokener.nextValue());
						JSONObject js2 = (JSONObject) js1.get("current_observation");
						this.currentLabel.setText(js2.getString("weather"));
						// For a temp_c of "21", the label reads "21°C".
						this.temperatureLabel.setText(js2.getString("temp_c") + "°C");
						// Set before requesting the icon so that its reply, which arrives through
						// this same listener, is routed to the image branch.
						this.mode = 1;
						WebDataModel.getSharedInstance().requestFile(new ExtraFileData("temp.png"), js2.getString("icon_url"), this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (this.mode == 1) {
					// Decodes the whole backing array of the received buffer. decodeByteArray
					// returns null for data it cannot decode, and that null clears the image view.
					Bitmap bitmap = BitmapFactory.decodeByteArray(reqData.getReceivedData().array(), 0, reqData.getReceivedData().array().length);
					this.weatherImage.setImageBitmap(bitmap);
					this.mode = 2;
				}
			}
		}
	}
}
