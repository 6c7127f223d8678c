/*
 * Shows the chosen license group and the add-ons waiting for validation, and offers one toolbar
 * button that starts activation. The button calls tryActivateLicense, which may first ask for a
 * vehicle name and then run again, and then asks for a yes/no confirmation before calling
 * activateLicense. activateLicense merges choiceStack with the license's own options into
 * finalChoices, builds the request parameters and sends "appActivateLicense" with this fragment as
 * the listener. notifyWeb receives the reply, sets selectedLicense.hasBeenValidated, shows a
 * success, pending or error dialog and hides the progress indicator that activateLicense showed.
 * selectedLicense and choiceStack are public and must be set before the view is created and before
 * activation runs.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class ReflashOnlineLicenseValidationFragment extends BaseFragment implements WebDataListener {

	private ToolBarView tab;
	/**
	 * Rebuilt by each activateLicense call and read only by buildLicenseOptionsString while the
	 * request parameters are being built.
	 */
	private ArrayList<LicenseOptionObject> finalChoices;
	/**
	 * Options chosen on earlier screens. It is copied first into finalChoices, so it must be
	 * non-null before the user confirms activation.
	 */
	public ArrayList<LicenseOptionObject> choiceStack;
	/**
	 * Must be set before onCreateView, which reads its selectedGroup and unvalidatedAddOns.
	 * notifyWeb writes its hasBeenValidated flag.
	 */
	public LicenseObject selectedLicense;
	
	public ReflashOnlineLicenseValidationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setBaseActivity((BaseActivity) getActivity());
		
		setViewName(getResources().getString(R.string.validation_string));
		
		LinearLayout topLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
    	topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
    	// Starts empty; activateLicense replaces the list before anything reads it.
    	finalChoices = new ArrayList<LicenseOptionObject>();
    	
    	CheckedTextView introLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getResources().getString(R.string.tune_intro_string), LabelStyle.STANDARD);
    	CheckedTextView optionLabel = GlobalFunctions.createLabel(getBaseActivity(), selectedLicense.selectedGroup.getLanguageName(), LabelStyle.STANDARD_CENTERED);
    	CheckedTextView addOnLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getResources().getString(R.string.addon_title), LabelStyle.STANDARD);
    	// Lists one unvalidated add-on per line, or shows the no-add-ons text when there are none.
    	CheckedTextView addOnListLabel = GlobalFunctions.createLabel(getBaseActivity(), generateAddOnList(), LabelStyle.STANDARD_CENTERED);
    	
    	tab = GlobalFunctions.createToolBarView(getBaseActivity());
		tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		
		topLayout.addView(introLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		topLayout.addView(optionLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		topLayout.addView(addOnLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		// Zero height with weight 1 lets the add-on list take all leftover space, which keeps the
		// toolbar added next at the bottom.
		topLayout.addView(addOnListLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1));
		
		topLayout.addView(tab);
		
		// Must run after tab is created and added, because it clears the toolbar and fills it.
		setTabItems();
		
    	return finalizeFragment(topLayout);
	}
	
	@Override
	public BaseBackAction onBackPressed() {
		
		// On non-phone layouts the right pane is first replaced with an empty BaseFragment, and
		// then the caller is restored in the left pane.
		if (getBaseActivity().getModel() != BaseModel.PHONE) getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
		
		BaseFragment callerFragment = getCaller();
		getBaseActivity().switchFragment(callerFragment, BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
	
		// Navigation is already done here, so the default back handling is told to do nothing.
		return BaseBackAction.IGNORE;
	}

	@Override
	public void notifyWeb(WebRequestData result) {
		
		// Only "appActivateLicense" replies are handled; replies to any other command fall through
		// both branches untouched.
		if (result.getResponseResult() == WebReply.WEB_REPLY_VALID)  {
			if (result.getCommandString().equals("appActivateLicense")) {
				String data = new String(result.currentFile.fileData);
				// The reply body is split on the literal "$$". A first field equal to "1" means
				// the activation is confirmed; any other value is treated as pending.
				String[] validArray = data.split("\\$\\$");

				//We got a register, so flag the license as hasBeenValidated.
				ArrayList<String> array = new ArrayList<String>(Arrays.asList(validArray));
				

				// Set on every valid reply, including a pending one.
				selectedLicense.hasBeenValidated = true;
				
				AppLogging.log(16, 1, "Activation response");
				
				// The title stays empty on success; only the pending case gets the warning title.
				String title = "";
				String message = (array.get(0).equals("1") ? getBaseActivity().getString(R.string.validate_license_confirmation_success) : getBaseActivity().getString(R.string.activate_license_confirmation_pending));
				
				
				if (array.get(0).equals("1") == false) {
					title = getBaseActivity().getString(R.string.warning_string);
				}
				
				CustomDialog dialog = new CustomDialog(getBaseActivity(), 
						title, 
						message, 
						null, DialogButtons.CONTINUE);

				dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogging.log(16, 1, "Pressed OK");
						
						// After OK the flow moves on to ReflashEcuInfoFragment instead of
						// returning to the caller.
						if (getBaseActivity().getModel() != BaseModel.PHONE) getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
						ReflashEcuInfoFragment f = new ReflashEcuInfoFragment();
						getBaseActivity().switchFragment(f, BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
					}
				});

				dialog.create();
				
				// Hides the progress indicator that activateLicense showed before sending the
				// request.
				getBaseActivity().hideGlobalProgress();
				
			}
		} else {
			if (result.getCommandString().equals("appActivateLicense")) {
				// On failure the flag is cleared and the dialog only closes, so the user stays
				// here and can press the button again.
				selectedLicense.hasBeenValidated = false;
				
				AppLogging.log(16, 1, "Activation error");
				
				CustomDialog dialog = new CustomDialog(getBaseActivity(), 
						getBaseActivity().getString(R.string.warning_string), 
						getBaseActivity().getString(R.string.activate_license_confirmation_error), 
						null, DialogButtons.CONTINUE);

				dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogging.log(16, 1, "Pressed OK");
					}
				});

				dialog.create();
				
				getBaseActivity().hideGlobalProgress();
			} 
		}
	}
	
	/**
	 * Joins the add-on names with newlines and then drops the trailing newline: add-ons named A
	 * and B give "A\nB\n", which becomes "A\nB". An empty list gives the no-add-ons text instead.
	 */
	private String generateAddOnList() {
		
		
		String rVal = "";
		
		if (selectedLicense.unvalidatedAddOns.size() == 0) {
			rVal = getBaseActivity().getResources().getString(R.string.no_addons_title);
		} else {
			for (LicenseAddOnObject addOn : selectedLicense.unvalidatedAddOns) {
				rVal += String.format(Locale.CANADA, "%s\n", addOn.option.getLanguageName());
			}
			
			rVal = rVal.substring(0,rVal.length()-1);
		}
		
		return rVal;
	}
	
	private void setTabItems() {
		tab.removeAllButtons();
		tab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		Button updateButton = null;
		
		// The label depends on whether the license was activated before ("update" versus
		// "activate"); both buttons run the same tryActivateLicense path.
		if (selectedLicense.hasBeenActivated) {
			updateButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.reflash_update), ButtonStyle.TEXT);
		} else {
			updateButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_activate), ButtonStyle.TEXT);
		}

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryActivateLicense();
			}
		});
		tab.addView(updateButton);
	}
	
	/**
	 * Returns silently when no device is connected. When option 256 is set and the car has no
	 * name, it asks for one, saves it and calls itself again. Otherwise it shows a yes/no warning
	 * whose text depends on hasBeenActivated, and only "Yes" leads to activateLicense.
	 */
	private void tryActivateLicense() {
		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		
		if (device == null)  return;
		
		if (GlobalFunctions.hasOption(256) && (device.getCar().getVehName() == null || device.getCar().getVehName().length() == 0)) 
		{
			AppLogging.log(16, 1, "Time to name vehicle");
			
			final EditText nameVehicle = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.vehicle_name_hint), EditTextStyle.Dialog);
	    	nameVehicle.setInputType(InputType.TYPE_CLASS_TEXT);
	    	String vehConfirmation = String.format(Locale.CANADA, "%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text), device.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation));
	    	
	    	CustomDialog vid = new CustomDialog(getBaseActivity(), 
	    			getResources().getString(R.string.device_connection_naming_vehicle_title), 
	    			vehConfirmation, 
	    			nameVehicle, DialogButtons.CONTINUE);
	    	
	    	final DeviceData finalDevice = device;
	    	
	    	vid.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(16, 1, "Pressed OK");
					// The name is written into the shared car data and saved before the retry, so
					// the retry sees it.
					finalDevice.getCar().setVehName(nameVehicle.getText().toString());
					CarDataModel.getSharedInstance().saveCarData();
					
					AppLogging.log(16, 1, "Named vehicle");
	  	    	
					// The second pass goes on to the warning dialog once the name is non-empty. An
					// empty entry brings the naming dialog back.
					tryActivateLicense();
				}
			});
	    	
	    	vid.create();
		}
		else
		{
			AppLogging.log(16, 1, "Pre-validation warning");
			
			CustomDialog dialog = new CustomDialog(getBaseActivity(), 
					getBaseActivity().getString(R.string.warning_string), 
					(selectedLicense.hasBeenActivated ? getBaseActivity().getString(R.string.validate_license_confirmation_warning) : getBaseActivity().getString(R.string.activate_license_confirmation_warning)), 
					null, DialogButtons.YES_NO);
	
			dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(16, 1, "Pressed Yes");
					activateLicense();
				}
			});
	
			dialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(16, 1, "Pressed No");
				}
			});
	
			dialog.create();
		}
	}
	
	private void activateLicense() {
		HashMap<String, String> param = new HashMap<String, String>();

		//Final choices start with the choice stack; license options missing from it are added with no value.
		finalChoices = new ArrayList<LicenseOptionObject>(choiceStack);

		for (LicenseOptionObject existingOption : selectedLicense.options) {
			boolean foundChoice = false;

			for (LicenseOptionObject choice : choiceStack) {
				// Options are matched by option.objectId. Entries whose option is null never
				// match, so such a license option is always appended again with a null value.
				boolean res1 = (existingOption.option != null && choice.option != null && existingOption.option.objectId == choice.option.objectId); 
								
				if (res1) {
					foundChoice = true;
					break;
				}
			}

			if (foundChoice == false) {
				LicenseOptionObject option = new LicenseOptionObject();
				option.option = existingOption.option;
				// A null value makes buildLicenseOptionsString skip this entry, so the option is
				// carried in finalChoices but never sent.
				option.value = null;
				finalChoices.add(option);
			}
		}

		DeviceData deviceData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

		// The device is checked only after finalChoices has been rebuilt. With no device, no
		// request is sent and no progress indicator is shown.
		if (deviceData == null) {
			return;
		}

		param.put("ecuSerial", String.format(Locale.CANADA, "%s", selectedLicense.ecuSerial));
		param.put("vin", String.format(Locale.CANADA, "%s", selectedLicense.unalteredVin));
		param.put("licenseId", String.format(Locale.CANADA, "%s", selectedLicense.objectId));
		// Must come after finalChoices is rebuilt above, because buildLicenseOptionsString reads
		// that list.
		param.put("licenseOptions", buildLicenseOptionsString());
		param.put("usedAddOns", buildAddOnString());
		param.put("vehName", deviceData.getCar().getVehName());
		param.put("groupId", String.format(Locale.CANADA, "%d", selectedLicense.selectedGroup.objectId));
		param.put("baseId", String.format(Locale.CANADA, "%d", selectedLicense.baseId));
		param.put("uid", String.format(Locale.CANADA,  "%d", selectedLicense.uId));
		getBaseActivity().showGlobalProgress();
		
		// This fragment is passed as the listener, so the reply arrives in notifyWeb. That is the
		// only place the progress indicator shown just above is hidden.
		WebDataModel.getSharedInstance().requestCommand("appActivateLicense", WebEvent.WEB_GOT_REGISTRATION,param, null, 30000,this);
		
	}
	
	/**
	 * Builds "definitionId,optionId,valueId" entries joined by "|", skipping entries with a null
	 * value, a value id of -1 or an option id of 100000000. definitionId is the objectId of the
	 * last allOptions entry with the same option id, or -1 if none matches. Example: option 5 with
	 * value 40 and definition 12, and option 7 with value 41 and definition 13, give
	 * "12,5,40|13,7,41".
	 */
	private String buildLicenseOptionsString() {
		String rVal = "";
		for (LicenseOptionObject option : finalChoices) {
			if (option.value != null && option.value.objectId != -1 && option.option.objectId != 100000000) {
				int theValue = option.value.objectId;

				//Now we have to create the line of data.

				//We have to use known definitions.

				int definitionId = -1;

				for (LicenseOptionObject valueObject : selectedLicense.allOptions) {
					if (valueObject.option.objectId == option.option.objectId) {
						definitionId = valueObject.objectId;
					}
				}

				rVal += String.format(Locale.CANADA, "%d,%d,%d|", definitionId, option.option.objectId, theValue);

			}
		}

		// Removes the trailing "|". The length check is needed because no entry may qualify, and
		// substring on an empty string would throw.
		if (rVal.length() > 0) {
			rVal = rVal.substring(0, rVal.length()-1);
		}

		return rVal;
	}
	
	/**
	 * Joins the unvalidated add-on ids with commas, for example ids 3 and 9 give "3,9". The early
	 * return on an empty list keeps the trailing-comma trim from calling substring on an empty
	 * string.
	 */
	private String buildAddOnString() {
		String rVal = "";
		
		if (selectedLicense.unvalidatedAddOns.size() == 0) return rVal;
		
		for (LicenseAddOnObject object : selectedLicense.unvalidatedAddOns) {
			rVal += String.format(Locale.CANADA,"%d,",object.objectId);
		}
		
		rVal  = rVal.substring(0,rVal.length()-1);
		return rVal;
	}
	
}
