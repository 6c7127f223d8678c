/*
 * Shows the unlock and activation screen for the device in use and drives the steps that unlock
 * it. onResume sends protocol request 17. Its reply either offers an immediate unlock, returns to
 * the main menu or asks WebDataModel for the vendor list, and the vendor reply in notifyWeb
 * reveals the hidden views and picks the online, offline or limited-pro layout. A six-character
 * hex code typed on a custom on-screen keyboard is parsed in doUnlock and sent with unlockTool; a
 * successful task reply may first ask for a unit name, then sends request 22, whose reply leads
 * back to MainMenuFragment. The fields isFirstTime, isKeyboardVisible and hasInternet are shared
 * by the focus, keyboard, back-key and web-reply handlers.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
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
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

/**
 * Receives GAP protocol replies in notifyListener and web replies in notifyWeb, and passes itself
 * as the listener with each request it sends.
 */
public class ActivationFragment extends BaseFragment implements GapProtocolListener, WebDataListener {

    /**
     * Static flag, true from onBeingBorn until onBeingKilled, so other classes can read it without
     * a reference to this fragment.
     */
    public static boolean isOpen;
    /**
     * Tracks whether the custom hex keyboard is shown; onBackPressed uses it to close the keyboard
     * instead of leaving the screen.
     */
    private boolean isKeyboardVisible;
    /**
     * Phone-only focus state: while true, the next focus change on the unlock field opens the
     * keyboard. Every path that dismisses the keyboard on a phone sets it back to true.
     */
    private boolean isFirstTime;
    /**
     * Set when the request 22 reply finds a saved pro code; the request 17 reply that follows then
     * goes straight to the main menu and skips the unlock checks.
     */
    private boolean isProRequestActivation = false;
    private View otherLayout;
    private TextView activationCodeLabel, explanationTopLabel, explanationBottomLabel;
    private TextView loadingLabel;
    private EditText unlockField;
    private KeyboardView keyView;
    private ToolBarView tab1,tab2;
    private Button registerButton,loginButton,activateButton,inAppButton;
    /**
     * True only after a valid vendor reply; keyboardGone uses it to decide whether tab2 with the
     * activation button reappears.
     */
    private boolean hasInternet;
    /**
     * Vendor map from the last valid vendor reply, keyed by the second field of each entry. It
     * stays empty otherwise, and goInAppActivation treats an empty map as having no internet.
     */
    private HashMap<String,String> tempVendors;

    public ActivationFragment(){
        super();
        // Starts true so the first focus on a phone opens the custom keyboard.
        isFirstTime = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the hosting activity first, because every factory call below takes
        // getBaseActivity() as its context.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.activation));
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Row that later holds the unlock field and the Unlock button; it is 44 dp high and stays
        // hidden until the vendor reply arrives.
        otherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        otherLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(), 44)));

        tab1 = GlobalFunctions.createToolBarView(getBaseActivity());
        tab2 = GlobalFunctions.createToolBarView(getBaseActivity());

        explanationTopLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.activation_explanation_top),LabelStyle.STANDARD);
        explanationTopLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        explanationBottomLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.activation_explanation_bottom),LabelStyle.STANDARD);
        explanationBottomLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        activationCodeLabel = GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.LARGE_CENTERED);
        activationCodeLabel.setTypeface(GlobalFunctions.getRobotoFont(getBaseActivity(), Typeface.BOLD));

        loginButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_login), ButtonStyle.TEXT);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Login");
                goLoginPage();
            }
        });

        inAppButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.in_app_activation_title), ButtonStyle.TEXT);
        inAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed In-App Activation");
                goInAppActivation();
            }
        });

        registerButton = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.activation_register), ButtonStyle.TEXT);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Register");
               goRegisterPage();
            }
        });

        activateButton = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.activation_activate), ButtonStyle.TEXT);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Activate");
                goActivationPage();
            }
        });

        // tab1 holds the login, register and in-app buttons, and tab2 holds only the activate
        // button; both are at least 52 dp high.
        tab1.addButton(loginButton);
        tab1.addButton(registerButton);
        tab1.addButton(inAppButton);
        tab1.setBackground(null);
        tab1.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 52));

        tab2.addButton(activateButton);
        tab2.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 52));

        // Fills the layout while the vendor reply is pending; notifyWeb hides it once the reply
        // arrives.
        loadingLabel = GlobalFunctions.createLabel(getBaseActivity(),String.format(Locale.getDefault(), "%s",getResources().getString(R.string.loading)),LabelStyle.LARGE_CENTERED);
        loadingLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Transparent, clickable filler that takes the leftover height through weight 1. Tapping
        // it closes the custom keyboard and resets the phone focus state, so it acts as a
        // tap-outside area.
        View empty = new View(getBaseActivity());
        empty.setBackground(null);
        empty.setClickable(true);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Empty view");
                // Turning focusable off and back on drops focus from the unlock field while
                // leaving it focusable, so a later tap raises a new focus change.
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);
                keyboardGone();
                isFirstTime = true;
            }
        });

        empty.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Second filler with the same handler; it is added above the labels only when web
        // registration is off.
        View empty2 = new View(getBaseActivity());
        empty2.setBackground(null);
        empty2.setClickable(true);
        empty2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Empty view");
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);
                keyboardGone();
                isFirstTime = true;
            }
        });
        empty2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        unlockField = GlobalFunctions.createEditText(getBaseActivity(),
                getResources().getString(R.string.activation_unlock_code),EditTextStyle.WITH_BACKGROUND);
        unlockField.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 2),GlobalFunctions.getDIP(getBaseActivity(), 2)
                ,GlobalFunctions.getDIP(getBaseActivity(), 2),GlobalFunctions.getDIP(getBaseActivity(), 2));
        unlockField.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        int padding = GlobalFunctions.getDIP(getBaseActivity(), 5);
        ((LinearLayout)otherLayout).addView(unlockField);
        ((LinearLayout)otherLayout).setGravity(Gravity.CENTER);

        // The key layout comes from the hex_keyboard XML. Key previews are turned off, and
        // keyboardVisible hides the system soft input separately.
        Keyboard key = new Keyboard(getActivity(), R.xml.hex_keyboard);
        keyView = new KeyboardView(getActivity(), null);
        keyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        keyView.setKeyboard(key);
        keyView.setPreviewEnabled(false);
        keyView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Key code 0 closes the keyboard the same way the filler views do, and 55006
                // deletes the last character. Every other code is appended as its character, but
                // only while the field holds fewer than 6, the exact length doUnlock requires.
                if (primaryCode == 0) {
                    unlockField.setFocusable(false);
                    unlockField.setFocusable(true);
                    keyboardGone();
                    isFirstTime = true;
                } else if (primaryCode == 55006) {
                    if (unlockField.getText().length() > 0) {
                        unlockField.setText(unlockField.getText().subSequence(0, unlockField.getText().length() - 1));
                    }
                } else {
                    if (unlockField.getText().length() < 6) {
                        unlockField.append(Character.toString((char) primaryCode));
                    }
                }
            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });
        // Phones handle focus differently from other models. On a phone the first focus change
        // opens the keyboard and clears focus; after that, losing focus opens it and gaining focus
        // closes it and sets isFirstTime back to true. Other models show the keyboard on focus
        // gain and hide it on focus loss.
        unlockField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    if (isFirstTime) {
                        unlockField.setFocusable(false);
                        unlockField.setFocusable(true);
                        isFirstTime = false;
                        keyboardVisible(v);
                    } else {
                        if (!hasFocus) {
                            keyboardVisible(v);

                        } else {
                            unlockField.setFocusable(false);
                            unlockField.setFocusable(true);
                            keyboardGone();
                            isFirstTime = true;
                        }
                    }
                } else if (hasFocus) {
                    unlockField.setFocusable(false);
                    unlockField.setFocusable(true);
                    keyboardVisible(v);
                } else keyboardGone();
            }
        });
        // Shows the keyboard on every tap, including taps that bring no focus change.
        unlockField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Unlock Field");
                keyboardVisible(v);
            }
        });

        Button unlockButton = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.activation_unlock), ButtonStyle.TEXT);
        unlockButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Unlock");
                doUnlock();
            }
        });
        ((LinearLayout)otherLayout).addView(unlockButton);
        otherLayout.setPadding(padding, padding, padding, padding);

        // With web registration, the loading label, top explanation and tab1 go above the code
        // label, and tab2 goes below it. Without web registration, a filler takes the top place
        // and the bottom explanation gets the alternate text.
        if(GlobalFunctions.customSettings.HAS_WEB_REGISTRATION()) {
            layout.addView(loadingLabel);
            layout.addView(explanationTopLabel);
            layout.addView(tab1);
        }else{
            layout.addView(empty2);
            explanationBottomLabel.setText(R.string.explanation_label_bas);
        }
        layout.addView(explanationBottomLabel);
        layout.addView(activationCodeLabel);
        if(GlobalFunctions.customSettings.HAS_WEB_REGISTRATION())
            layout.addView(tab2);
        layout.addView(empty);
        layout.addView(otherLayout);
        layout.addView(keyView);

        // The labels, buttons, unlock row and keyboard all start hidden. Until notifyWeb handles
        // the vendor reply, only the loading label (when added) and the fillers show.
        keyView.setVisibility(View.GONE);
        explanationTopLabel.setVisibility(View.GONE);
        explanationBottomLabel.setVisibility(View.GONE);
        activationCodeLabel.setVisibility(View.GONE);
        activateButton.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        inAppButton.setVisibility(View.GONE);
        // Starts empty, so goInAppActivation reports no internet until a valid vendor list has
        // been parsed.
        tempVendors = new HashMap<>();
        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting, no request is sent and the orientation is left alone.
        if(getBaseActivity().isRebooting()) return;
        // Request 17 starts the flow; its reply comes to notifyListener with this fragment as the
        // listener.
        GapProtocolModel.request(17, this);
        // Phones are held in portrait while this screen is resumed; onPause hands orientation back
        // to the sensor.
        if(getBaseActivity().getModel() == BaseModel.PHONE)getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        keyView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        keyView.setVisibility(View.GONE);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        isOpen = true;
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        isOpen = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keyboard sizes its keys when it is built, so a new one is built from the XML after a
        // configuration change.
        Keyboard key = new Keyboard(getActivity(), R.xml.hex_keyboard);
        keyView.setKeyboard(key);
    }

    @Override
    public void notifyListener(GapQueryData data) {
        // Only query states 3 and 6 are acted on; any other state just reaches setDone(false) at
        // the end.
        if (data.getQueryState() == 3) {
            if(data.getRequest() == 17) {
                // After request 22 found a pro code, the second request 17 reply ends here: the
                // main menu is told to refresh user info and is shown.
                if(isProRequestActivation){
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                    return;
                }
                else if(CarDataModel.getSharedInstance().getUnlockLeft() > 0 &&
                        (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x1) > 0) {
                    // Reached only when unlocks remain and bit 0 of the device's tool state flags
                    // is set. For example, flags 0x3 & 0x1 = 1 qualifies and 0x2 & 0x1 = 0 does
                    // not, so flags 0x2 take the checkInternet path to the vendor list.
                    AppLogging.log(16, 1, "Warning unlock tool");
                    CustomDialog customDialog = new CustomDialog(getBaseActivity(), "",
                            getResources().getString(R.string.activation_unlock_question), null, DialogButtons.YES_NO);
                    customDialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogging.log(16, 1, "Pressed Yes");
                            // Yes sends the unlock with a fixed value rather than a typed code,
                            // tags the task 27 as doUnlock does, hides the loading label and shows
                            // the task HUD.
                            callUnlock();
                            GapProtocolModel.setTaskId(27);
                            loadingLabel.setVisibility(View.GONE);
                            callHUD();
                        }
                    });
                    customDialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogging.log(16, 1, "Pressed No");
                            getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                        }
                    });
                    // Back and outside touches cannot dismiss the question, so the user must
                    // choose Yes or No.
                    customDialog.setCancelableOnBack(false);
                    customDialog.setCancelableOnTouchOutside(false);
                    customDialog.create();
                }else checkInternet();
            }
            // Request 22 reply: a saved pro code sets isProRequestActivation and sends request 17
            // again, and the branch above turns that reply into a return to the main menu. Without
            // a pro code, the main menu is shown at once.
            if(data.getRequest() == 22){
                DeviceSaveData data1 = CarDataModel.getSharedInstance().getSavedData();
                if(data1 != null && data1.isProCode()) {
                    isProRequestActivation = true;
                    GapProtocolModel.request(17, this);
                    return;
                }
                else{
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                }
            }
        }
        // State 6 is acted on only when GapProtocolModel reports success. A car serial of 0 first
        // opens a non-cancelable dialog asking for a unit name; otherwise the tool status is
        // unlocked and request 22 is sent straight away.
        if(data.getQueryState() == 6){
            if(GapProtocolModel.success()){
                DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                if(currentDevice.getCarSerial() == 0){
                    final EditText editText = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.BACKGROUNDLESS);
                    AppLogging.log(16, 1, "Warning give name");
                    CustomDialog customDialog = new CustomDialog(getBaseActivity(),
                            getResources().getString(R.string.activation_name_unit_title), getResources().getString(R.string.activation_name_unit_text), editText, DialogButtons.CONTINUE);
                    customDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                        CarDataModel.getSharedInstance().unlockToolStatus();
                        currentDevice.setName(editText.getText().toString());
                        AppLogging.log(16, 1, "Pressed ok; gave name " + currentDevice.getName());
                        // The data file name joins the device serial and car serial, so device
                        // 1234 with car serial 0 gives "1234_0". The device is then added to the
                        // known devices and the list is saved before request 22 is sent.
                        currentDevice.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d", currentDevice.getDevSerial(), currentDevice.getCarSerial()));
                        BluetoothControlModel.getSharedInstance().addKnownDevice(currentDevice);
                        BluetoothControlModel.getSharedInstance().saveKnownDevices();
                        // getActive returns this fragment, so the dialog's lambda passes the same
                        // listener as the other branch does.
                        GapProtocolModel.request(22, getActive());
                    });
                    customDialog.setCancelableOnBack(false);
                    customDialog.setCancelableOnTouchOutside(false);
                    customDialog.create();
                }else {
                    CarDataModel.getSharedInstance().unlockToolStatus();
                    GapProtocolModel.request(22, this);
                }
            }
        }
        // Runs after every notification except the two that return early, after the main-menu
        // switch and after the re-sent request 17.
        GapProtocolModel.setDone(false);
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Only the vendor reply is handled. Whatever its result, the explanations, the code label
        // from CarDataModel, the unlock row and all four buttons become visible, and the result
        // then decides which of them are hidden again.
        if(data.getCommand() == WebEvent.WEB_GOT_VENDORS){
            activationCodeLabel.setText(CarDataModel.getSharedInstance().getActivationCode());
            loadingLabel.setVisibility(View.GONE);
            explanationTopLabel.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.VISIBLE);
            activationCodeLabel.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            inAppButton.setVisibility(View.VISIBLE);
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID){
                String currentString = data.getCurrentFile().getUTF8();
                HashMap<String, String> vendors = new HashMap<>();
                // The reply body is a list of entries separated by "??", and each entry splits on
                // "|". The second field becomes the key and the first the value, so
                // "North|7??South|9" gives {7=North, 9=South}. A repeated key keeps the later
                // entry.
                String[] vendorGroups = currentString.split("\\?\\?");
                for (String vendorGroup : vendorGroups) {
                    String[] vendorSplit = vendorGroup.split("\\|");
                    vendors.put(vendorSplit[1],vendorSplit[0]);
                }
                tempVendors = vendors;
                explanationTopLabel.setText(getResources().getText(R.string.activation_explanation_online_top));
                explanationBottomLabel.setText(getResources().getText(R.string.activation_explanation_online_bottom));
                // With a vendor list, the login, register and activation-page buttons are hidden,
                // leaving in-app activation and the unlock row. hasInternet set to true also keeps
                // tab2 hidden when keyboardGone runs.
                loginButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                activateButton.setVisibility(View.GONE);
                hasInternet = true;
                tab2.setVisibility(View.GONE);
            }
            else if(data.getResponseResult() == WebReply.WEB_REPLY_FAIL || data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET){
                hasInternet = false;
                inAppButton.setVisibility(View.GONE);
            }
            // For limited-pro devices this overrides both cases: tab1 is hidden and the activate
            // button becomes a send-email button whose text carries the user's UID, user name and
            // the shown activation code. keyboardGone repeats this setup whenever the keyboard
            // closes.
            if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isLimitedPro()) {
                explanationTopLabel.setText(this.getResources().getString(R.string.activation_explanation_pro_top));
                explanationBottomLabel.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                inAppButton.setVisibility(View.GONE);
                tab1.setVisibility(View.GONE);
                tab2.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.VISIBLE);
                activateButton.setText(this.getResources().getString(R.string.send_email));
                activateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent selectorIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, "Pro Activation");
                        selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"team@portal.example"});
                        selectorIntent.setType("text/plain");
                        selectorIntent.putExtra(Intent.EXTRA_TEXT, String.format("UID: %d\nUsername: %s\nActivation Code: %s", WebDataModel.getSharedInstance().getUser().getUid(), WebDataModel.getSharedInstance().getUser().getUserName(), activationCodeLabel.getText()));
                        // If startActivity throws ActivityNotFoundException, a short toast is
                        // shown instead.
                        try {
                            startActivity(Intent.createChooser(selectorIntent, getResources().getString(R.string.email_chooser)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

/**
 * Shows the task HUD with this fragment as its listener, the same call doUnlock makes after
 * sending a typed code.
 */
private void callHUD(){
    getBaseActivity().showHUDWithMode(HUDMode.TASK,this);
}

    private void callUnlock(){
        // Sends a fixed value instead of a parsed code; only the Yes button of the unlock question
        // calls this.
        GapProtocolModel.unlockTool(1000000000,this);
    }

    private void doUnlock() {
        // Reads the field right to left as hex, weighting the character x places from the end by
        // 16^x. Digits subtract '0' and any other character subtracts '7', so 'A' to 'F' give 10
        // to 15. For "00001A", 'A' gives 10*1 and '1' gives 1*16, so the total is 26. The compound
        // += narrows Math.pow's double back to int, and six hex digits top out at 16777215.
        int unlocker = 0;
        for(int x = 0; x < unlockField.getText().length(); x++){
            if(unlockField.getText().charAt(((unlockField.getText().length()-x) - 1)) >= '0' && unlockField.getText().charAt(((unlockField.getText().length()-x) - 1)) <= '9')unlocker += (unlockField.getText().charAt(((unlockField.getText().length()-x) - 1))-'0')*Math.pow(16,x);
            else unlocker += (unlockField.getText().charAt(((unlockField.getText().length()-x) - 1))-'7')*Math.pow(16,x);
        }
        // The value is used only when the field holds exactly 6 characters; shorter input opens an
        // error dialog, and the custom keyboard stops adding at 6.
        if(unlockField.getText().length() != 6){ //wrong unlock code
            AppLogging.log(16, 1, "Warning Invalid code");
            CustomDialog customDialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.activation_bad_unlock_title), getResources().getString(R.string.activation_bad_unlock_text), null, DialogButtons.CONTINUE);
            customDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(16, 1, "Pressed OK"));
            customDialog.create();
        }else{
            // The unlock request goes out first, then task id 27 is set and the task HUD is shown,
            // with this fragment as listener each time.
            GapProtocolModel.unlockTool(unlocker,this);
            GapProtocolModel.setTaskId(27);
            getBaseActivity().showHUDWithMode(HUDMode.TASK,this);
        }
    }

    private void goActivationPage(){
        // Opens the web activation page in a browser, with the displayed activation code as a
        // query parameter.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), "http://portal.example/my-account/activate-my-product.html?activCode=%s",activationCodeLabel.getText().toString())));
        startActivity(i);
    }

    /**
     * Register and login each open a fixed web page through an ACTION_VIEW intent.
     */
    private void goRegisterPage(){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/register.html"));
        startActivity(i);
    }

    private void goLoginPage(){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/login.html"));
        startActivity(i);
    }

    private void goInAppActivation(){
        // An empty map means no valid vendor reply was parsed, so the top text gains a no-internet
        // notice and the screen stays. Otherwise the map is handed to OnlineActivationFragment,
        // which replaces this screen.
        if(tempVendors.isEmpty()){
            explanationTopLabel.setText(getResources().getString(R.string.activation_explanation_top)+getResources().getString(R.string.activation_no_internet));
        }else{
            OnlineActivationFragment onlineActivationFragment = new OnlineActivationFragment();
            onlineActivationFragment.setVendors(tempVendors);
            getBaseActivity().switchFragment(onlineActivationFragment,BaseDestination.RIGHT,BaseDirection.REPLACE);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back first closes a visible custom keyboard and stays on this screen. On phones it also
        // drops the field's focus and resets isFirstTime, so the next tap opens the keyboard
        // again. Back leaves the screen only when the keyboard is hidden.
        if(isKeyboardVisible) {
            if(getBaseActivity().getModel() == BaseModel.PHONE) {
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);
                isFirstTime = true;
            }
            keyboardGone();
            return BaseBackAction.IGNORE;
        }
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public boolean backAllowed() {
        // Delegates to onBackPressed, so asking whether back is allowed also closes a visible
        // keyboard and answers false for that call.
        return onBackPressed() == BaseBackAction.SWITCH_BACK;
    }

    /**
     * Shows the custom keyboard and hides the system soft input for the view's window, so the hex
     * keys stand in for the system keyboard.
     */
    private void keyboardVisible(View v){
        keyView.setVisibility(View.VISIBLE);
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(
                v.getWindowToken(), 0);
        isKeyboardVisible = true;
    }

    /**
     * Hides the keyboard and restores the views it covered. Limited-pro devices get the send-email
     * setup repeated from notifyWeb. Other devices get the explanations, code label and tab1 back,
     * plus tab2 only when no vendor list was loaded.
     */
    private void keyboardGone(){
        keyView.setVisibility(View.GONE);
        isKeyboardVisible = false;

        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isLimitedPro()) {
            explanationTopLabel.setText(this.getResources().getString(R.string.activation_explanation_pro_top));
            explanationTopLabel.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            inAppButton.setVisibility(View.GONE);
            tab1.setVisibility(View.GONE);
            tab2.setVisibility(View.VISIBLE);
            activationCodeLabel.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            activateButton.setText(this.getResources().getString(R.string.send_email));
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent selectorIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                    selectorIntent.putExtra(Intent.EXTRA_SUBJECT, "Pro Activation");
                    selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"team@portal.example"});
                    selectorIntent.setType("text/plain");
                    selectorIntent.putExtra(Intent.EXTRA_TEXT, String.format("UID: %d\nUsername: %s\nActivation Code: %s", WebDataModel.getSharedInstance().getUser().getUid(), WebDataModel.getSharedInstance().getUser().getUserName(), activationCodeLabel.getText()));
                    try {
                        startActivity(Intent.createChooser(selectorIntent, getResources().getString(R.string.email_chooser)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            explanationTopLabel.setVisibility(View.VISIBLE);
            tab1.setVisibility(View.VISIBLE);
            if (!hasInternet) tab2.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.VISIBLE);
            activationCodeLabel.setVisibility(View.VISIBLE);
        }
    }

    private void checkInternet(){
        // Requests the vendor list with an empty parameter map; the answer comes to notifyWeb
        // tagged WEB_GOT_VENDORS.
        WebDataModel.getSharedInstance().requestCommand("requestVendors", WebEvent.WEB_GOT_VENDORS,new HashMap<String, String>(), this);
    }

    /**
     * Returns this fragment; the naming dialog's button uses it to pass the fragment as the
     * listener for request 22.
     */
    private ActivationFragment getActive(){
        return this;
    }
}
