/*
 * Drives the online activation screen, from checking the form through the tool unlock to the
 * return to the main menu. On first display it sends a user with uid -1 to the login screen, and
 * on a later resume without a user it leaves. Pressing Activate checks the form and starts request
 * 17 to the tool. Each GapProtocolListener reply moves the flow on: it sends the appActivation web
 * command, unlocks the tool, asks for a unit name or issues request 22. The web reply in notifyWeb
 * is parsed as a hexadecimal unlock value and passed to GapProtocolModel.unlockTool. Any failure
 * shows a dialog that returns to MainMenuFragment.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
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
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This fragment represents the screen that will be shown to the user to perform an online activation.
 * 
 * The license code field is only shown when the activation code requires a license to be entered.
 * 
 */
public class OnlineActivationFragment extends BaseFragment implements WebDataListener, GapProtocolListener {

    /**
     * A thin label used for the warning message.
     */
    private TextView warningMessage;

    /**
     * A thin label used for the warning message if the user will need to enter a license code.
     */
    private TextView licenseMessage;

    /**
     * A label where any error messages will be shown for this fragment.
     */
    private TextView errorMessage;

    /**
     * A form used in this fragment.
     */
    private FormScrollView form;

    private FormCellView licenseCode;            // 0    License code (only shown if a license has to be entered)
    private FormCellView toolOrigin;             // 1    Tool origin (combo with free text option)

    /**
     * Set once in onCreateView from the first character of the activation code; it decides both
     * whether the license row is added to the form and whether Activate checks its length.
     */
    private boolean hasToEnterLicense;           // does the activation code require a license code?

    /**
     * Cell type codes passed to the FormCellView constructor to pick each cell's kind; the license
     * cell uses 1 and the origin combo uses 3.
     */
    private final int CELL_TYPE_LABEL_CAPS = 0;
    private final int CELL_TYPE_LABEL_NO_CAPS = 1;
    private final int CELL_TYPE_PASSWORD = 2;
    private final int CELL_TYPE_COMBO = 3;
    private final int CELL_TYPE_CHECK = 4;
    private final int CELL_TYPE_MULTILINE = 5;
    private final int CELL_TYPE_COMPLEX = 6;
    private final int CELL_TYPE_EMAIL = 7;

    /**
     * Checked by the Activate handler; an unchecked box blocks activation in the same way as an
     * empty origin.
     */
    private CheckBox termAgreedSwitch;

    /**
     * The vendors offered as tool origin, keyed by display name.
     */
    private HashMap<String,String> vendors;

    /**
     * Use this method to set from the caller the list of vendors shown as tool origin.
     * @param vendors The vendors, mapping display name to the value sent as origin
     */
    public void setVendors(HashMap<String,String> vendors) { this.vendors = vendors; }

    /**
     * Becomes true once the login screen has been pushed, so the next resume without a user leaves
     * this screen instead of opening login again.
     */
    private boolean leftToRegister;
    /**
     * Set when request 22 reports a pro code, so that the next reply to request 17 goes straight
     * back to the main menu instead of starting the web activation.
     */
    private boolean isProRequestActivation = false;
    /**
     * Keeps the checkbox state in this field so that it is restored with setChecked when the view
     * is built.
     */
    private boolean editedTermAgreed = false;


    /**
     * Called when the fragment is set to be visible; the warning text gets the proper layout
     */
    @Override
    public void onResume() {
        // A uid of -1 is treated as having no logged-in user, so the form is not shown and control
        // moves to login or away.
        super.onResume();

        WebDataModel webModel = WebDataModel.getSharedInstance();
        if (webModel.getUser().getUid() == -1) {
            if (leftToRegister) {
                // On a phone the empty BaseFragment is pushed with BACK; on other models it
                // replaces the right pane.
                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                } else {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.REPLACE);
                }
            } else {
                // The login screen gets this fragment as caller and this screen's destination, so
                // it can return here after login; onResume then runs again and takes the else
                // branch if a uid is set.
                WebLoginFragment step = new WebLoginFragment();
                step.setCaller(this);
                step.setReturnDestination(getScreenDestination());
                getBaseActivity().switchFragment(step, BaseDestination.RIGHT, BaseDirection.REPLACE);
                leftToRegister = true;
            }

            return;
        } else {
            form.setVisibility(View.VISIBLE);
            warningMessage.setVisibility(View.VISIBLE);
            licenseMessage.setVisibility(View.GONE);

            // The post-registration warning is shown only when the web model reports a
            // registration.
            if (!webModel.getDidRegister()) {
                warningMessage.setVisibility(View.GONE);
                warningMessage.setVisibility(View.INVISIBLE);
            }

            // The license hint is shown only when the activation code asks for one; it is reset to
            // GONE above on every resume.
            if (hasToEnterLicense) {
                licenseMessage.setVisibility(View.VISIBLE);
            }
        }
    }


    private View myView = null;
    /**
     * Called when the fragment should be created.
     * @param inflater The layout inflater to be used.
     * @param container The container for the layout hierarchy.
     * @param savedInstanceState The saved instance state (if any)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so form contents and the field references stay the
        // same across later onCreateView calls.
        if (myView != null) return myView;

        setBaseActivity((BaseActivity) getActivity());
        setCaller(this);

        // For example, an activation code starting with '0' means no license is needed; any other
        // first character adds the license row.
        hasToEnterLicense = (CarDataModel.getSharedInstance().getActivationCode().charAt(0) != '0');

        errorMessage = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED, LabelColor.NEGATIVE);
        errorMessage.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 5));
        errorMessage.setVisibility(View.INVISIBLE);

        form = new FormScrollView(getBaseActivity());
        form.startNewSectionWithName("");
        form.setCompact(true);

        // section 0: license code (only if necessary)
        licenseCode = new FormCellView("", getResources().getString(R.string.table_title_license), CELL_TYPE_LABEL_NO_CAPS, getBaseActivity());

        // section 1: tool origin
        toolOrigin = new FormCellView("", getResources().getString(R.string.table_title_origin), CELL_TYPE_COMBO, getBaseActivity());
        // Needs setVendors to have been called first, because vendors is read here; the combo
        // lists the map's values.
        ArrayList<String> vendorNames = new ArrayList<>(vendors.values());
        toolOrigin.setCellData(vendorNames);
        // Lets the user type an origin that is not in the list; doActivation's later request sends
        // that text as is when vendors has no matching entry.
        toolOrigin.setOthersShown(true);

        // The license row is added before the origin row, so the origin is the first row when no
        // license is needed.
        if (hasToEnterLicense) {
            form.addRow(licenseCode, "licenseCode");
        }
        form.addRow(toolOrigin, "toolOrigin");

        form.setOwnerCopy(this);
        form.finalizeForm();

        warningMessage = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.post_registration_warning), LabelStyle.STANDARD);
        warningMessage.setClickable(false);
        warningMessage.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));

        licenseMessage = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.license_warning_message), LabelStyle.STANDARD);
        licenseMessage.setClickable(false);
        licenseMessage.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
        licenseMessage.setVisibility(View.GONE);

        Button activation = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_activate), ButtonStyle.TEXT);

        activation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Activate");
                // Checks run in order: an empty origin or unchecked terms comes first, then a
                // license length other than exactly 9 characters, and only when a license is
                // required.
                if (toolOrigin.obtainValue().length() == 0 || !termAgreedSwitch.isChecked() ) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getResources().getString(R.string.fill_all_text_fields));
                } else if (hasToEnterLicense && licenseCode.obtainValue().length() != 9) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getResources().getString(R.string.wrong_license_code));
                } else {
                    // The error label is hidden again on success, so a message from an earlier
                    // press does not stay on screen.
                    errorMessage.setVisibility(View.INVISIBLE);
                    doActivation();
                }
            }
        });

        // The label joins the terms title and link strings with a space.
        termAgreedSwitch = GlobalFunctions.createCheckbox(getBaseActivity(), getResources().getString(R.string.table_terms_title) + " " + getResources().getString(R.string.table_terms_link));
        termAgreedSwitch.setVisibility(View.VISIBLE);
        termAgreedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedTermAgreed = termAgreedSwitch.isChecked();
                AppLogging.log(16, 1, "Pressed Agreed terms with " + (editedTermAgreed ? "True" : "False"));
            }
        });
        termAgreedSwitch.setChecked(editedTermAgreed);

        LinearLayout viewContent = GlobalFunctions.createVerticalLayout(getActivity());
        viewContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Height 0 with weight 1 makes the two message labels share the space left after the form,
        // checkbox and the 44 dp button.
        warningMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        licenseMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        form.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activation.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

        viewContent.addView(warningMessage);
        viewContent.addView(licenseMessage);
        viewContent.addView(errorMessage);
        viewContent.addView(form);
        viewContent.addView(termAgreedSwitch);
        viewContent.addView(activation);

        // finalizeFragment wraps the content, and its result is cached in myView for the early
        // return above.
        myView = finalizeFragment(viewContent);
        return myView;
    }


    @Override
    public void notifyListener(GapQueryData result) {
        // Only replies with query state 3 (answer to a request) or 6 are handled; other states are
        // ignored.
        if (result.getQueryState() == 3) {
            if (result.getRequest() == 17) {
                // This is the second request 17, sent after request 22 found a pro code, so the
                // flow ends at the main menu with a forced user info refresh.
                if (isProRequestActivation) {
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                    return;
                }

                // The unlock question appears when unlocks remain and the lowest bit of the tool
                // state flags is set. Otherwise the appActivation web request is built at once.
                if (CarDataModel.getSharedInstance().getUnlockLeft() > 0 && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 1) > 0) {
                    AppLogging.log(16, 1, "Warning unlock tool");
                    CustomDialog error = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.activation_unlock_question), null, DialogButtons.YES_NO);
                    error.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                        AppLogging.log(16, 1, "Pressed Yes");
                        // A Yes starts the unlock with this fixed value and task id 27; the result
                        // comes back as query state 6 below.
                        GapProtocolModel.unlockTool(1000000000, (OnlineActivationFragment) getThis());
                        GapProtocolModel.setTaskId(27);
                        getBaseActivity().showHUDWithMode(HUDMode.TASK, (OnlineActivationFragment) getThis());
                    });
                    error.setNegativeButton(getResources().getString(R.string.no_string), view -> {
                        AppLogging.log(16, 1, "Pressed No");
                        getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                    });
                    error.create();
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    // The firmware code comes from the newer saved data when present, falling back
                    // to the currently saved data.
                    String code = (CarDataModel.getSharedInstance().getNewerSavedData() == null ? CarDataModel.getSharedInstance().getCurrentlySavedData().getDeviceFirmCode() : CarDataModel.getSharedInstance().getNewerSavedData().getDeviceFirmCode());
                    VinData vinParser = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
                    String platform = vinParser.vehiclePlatform();
                    String year = String.valueOf(vinParser.vehicleYear());
                    String vin = vinParser.getUnalteredVin();
                    // The entered origin is looked up as a key in vendors; with no entry, the free
                    // text itself is sent.
                    String tempOrigin = vendors.get(toolOrigin.obtainValue());
                    String origin = (tempOrigin == null ? toolOrigin.obtainValue() : tempOrigin);

                    params.put("vin", vin);
                    params.put("year", year);
                    params.put("platform", platform);
                    params.put("vehcode", code);
                    params.put("origin", origin);
                    // The license value is always sent, even when its row was not added to the
                    // form.
                    params.put("license", licenseCode.obtainValue());
                    params.put("activation", CarDataModel.getSharedInstance().getActivationCode());
                    params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));

                    // The reply arrives in notifyWeb as WEB_GOT_ACTIVATION, with a 30000 timeout
                    // value.
                    WebDataModel.getSharedInstance().requestCommand("appActivation", WebEvent.WEB_GOT_ACTIVATION, params, null, 30000, this);
                }
            }

            if (result.getRequest() == 22) {
                // Request 22 ends the flow at the main menu unless the saved data carries a pro
                // code, in which case request 17 is sent again with isProRequestActivation set.
                DeviceSaveData saveData = CarDataModel.getSharedInstance().getSavedData();
                if (saveData != null && saveData.isProCode()) {
                    isProRequestActivation = true;
                    GapProtocolModel.request(17, this);
                } else {
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                }
            }
        }

        if (result.getQueryState() == 6) {
            // A state 6 reply follows unlockTool. On success, a unit with car serial 0 is first
            // named through a dialog, and every other unit goes straight to unlockToolStatus and
            // request 22.
            if (GapProtocolModel.success()) {
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCarSerial() == 0) {
                    AppLogging.log(16, 1, "Warning name unit");
                    EditText editName = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.unit_name_hint), EditTextStyle.Dialog);
                    CustomDialog error = new CustomDialog(getBaseActivity(), getResources().getString(R.string.activation_name_unit_title), getResources().getString(R.string.activation_name_unit_text), editName, DialogButtons.CONTINUE);
                    error.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                        AppLogging.log(16, 1, "Pressed OK");
                        nameLog(editName.getText().toString());
                    });
                    error.create();
                } else {
                    CarDataModel.getSharedInstance().unlockToolStatus();
                    GapProtocolModel.request(22, (OnlineActivationFragment) getThis());
                }
            }
            // Runs after every state 6 reply, successful or not.
            GapProtocolModel.setDone(false);
        }
    }

    /**
     * Stores the typed name on the current device, then continues as the named-unit branch does:
     * unlockToolStatus and request 22. It then sets the data file name from the two serials, for
     * example device serial 1234 and car serial 5 give "1234_5", and adds the device to the known
     * devices.
     */
    private void nameLog(String name) {
        AppLogging.log(16, 1, "Pressed ok; Name is " + name);
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        currentDevice.setName(name);
        CarDataModel.getSharedInstance().unlockToolStatus();
        GapProtocolModel.request(22, (OnlineActivationFragment) getThis());
        currentDevice.setDeviceDataFile(String.format("%d_%d", currentDevice.getDevSerial(), currentDevice.getCarSerial()));
        BluetoothControlModel.getSharedInstance().addKnownDevice(currentDevice);
    }

    @Override
    public void notifyWeb(WebRequestData result) {
        // Set for a reply of "0" or "1", or for a failed or offline request; it then opens the
        // failure dialog that returns to the main menu.
        boolean hasError = false;

        if (result.getCommand() == WebEvent.WEB_GOT_ACTIVATION) {
            if (result.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String code = result.getCurrentFile().getUTF8();
                // Balances the executeUserTask(1) call in doActivation once the server has
                // answered, whatever the reply.
                GapProtocolModel.executeUserTask(0);

                if (code.equals("0") || code.equals("1")) {
                    hasError = true;
                } else {
                    // the reply is the unlock code as an upper case hexadecimal string
                    int parts = 0;
                    // Reads digits from the rightmost one, weighting each by 16 to the power of
                    // its position. For example, "1F" gives 15 * 1 + 1 * 16 = 31. The compound
                    // assignment converts the double product back to int.
                    for (int i = 0; i < code.length(); i++) {
                        char currDigit = code.charAt(code.length() - i - 1);
                        if (currDigit >= '0' && currDigit <= '9') {
                            parts += (currDigit - '0') * Math.pow(16, i);
                        } else {
                            parts += (currDigit - 'A' + 10) * Math.pow(16, i);
                        }
                    }

                    // The parsed value starts the unlock with task id 27, and its outcome returns
                    // to notifyListener as query state 6.
                    GapProtocolModel.unlockTool(parts, this);
                    GapProtocolModel.setTaskId(27);
                    getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                }
            }

            // Response results other than valid, fail or no internet lead to no action and no
            // dialog.
            if (result.getResponseResult() == WebReply.WEB_REPLY_FAIL || result.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                GapProtocolModel.executeUserTask(0);
                hasError = true;
            }
        }

        if (hasError) {
            AppLogging.log(16, 1, "Warning activation error");
            CustomDialog error = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.activation_failed_message), null, DialogButtons.CONTINUE);
            error.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(16, 1, "Pressed OK");
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            });
            error.create();
        }
    }

    /**
     * Invoked when the user presses the back key while this fragment is onscreen.
     * @return A {@link BaseBackAction} enumeration that specifies whether the default implementation
     * of it should be ignored or not.
     */
    @Override
    public BaseBackAction onBackPressed() {
        // Back always replaces this screen with ActivationFragment, and IGNORE keeps the default
        // back handling from running as well.
        ActivationFragment step = new ActivationFragment();
        step.setCaller(this);
        getBaseActivity().switchFragment(step, BaseDestination.RIGHT, BaseDirection.REPLACE);
        return BaseBackAction.IGNORE;
    }
    @Override
    public boolean backAllowed() {
        // Does the back navigation itself and returns false, so the caller does not go back a
        // second time.
        onBackPressed();
        return false;
    }

    /**
     * Shows the task HUD with a fetching title, then sends request 17. Its state 3 reply in
     * notifyListener decides between the unlock question and the web activation request.
     */
    private void doActivation() {
        GapProtocolModel.getSingleton().setTitleString(getResources().getString(R.string.activation_fetching_code));
        getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        GapProtocolModel.executeUserTask(1);
        GapProtocolModel.request(17, this);
    }
}
