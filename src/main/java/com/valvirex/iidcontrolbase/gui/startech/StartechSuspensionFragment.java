/*
 * Drives a screen where the user picks one of three suspension height presets and sends it to the
 * vehicle through GapProtocolModel. onResume sends an initial height query, starts a 100 ms
 * refresh of the status line and arms a 3 s watchdog. Height replies arrive as CarEvents in
 * notifyCar, which clamps the preset values, selects the button nearest the measured height and
 * re-enables validation. Validate sends the chosen button's query under task id 53. When that task
 * completes, notifyListener queries the height again, closing the loop. The exit, back and error
 * paths disconnect Bluetooth.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.StartechSuspensionButton;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class StartechSuspensionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

    /**
     * Non-null only between onResume and onPause; updateValueRunnable checks it for null and so
     * stops rescheduling once onPause clears it.
     */
    private Handler repeatHandler;
    private Handler heightHandler;
    private TextView rpmTextView;
    /**
     * Set to true in the constructor and read only in the validate-enable condition of
     * updatePressedButton.
     */
    private final boolean isOnPark;
    private TextView voltageTextView;
    /**
     * Lets the anonymous runnables and dialog callbacks pass the fragment as a
     * GapProtocolListener, because inside them this refers to the inner object.
     */
    private final GapProtocolListener listener = this;
    private StartechSuspensionButton buttonUp , buttonMid ,buttonDown;
    private Handler quitHandler;

    /**
     * Set when the explanation dialog is built, so later height replies do not reopen it while
     * this fragment instance lives.
     */
    private boolean shownExplanation = false;
    /**
     * The button the vehicle is taken to be on, either matched from the measured height or last
     * validated, as opposed to lastPressedButton, which is only highlighted.
     */
    private StartechSuspensionButton selectedButton;
    private StartechSuspensionButton lastPressedButton;
    /**
     * True after a successful height reply and false after a comm or calibration error; it gates
     * both the watchdog dialog and the validate button.
     */
    private boolean isOk;
    private Button validateButton;
    /**
     * Copies the model's two status lines into the bottom bar and reposts itself every 100 ms.
     */
    private final Runnable updateValueRunnable = new Runnable() {
        @Override
        public void run() {
            if (repeatHandler == null)
                return;

            rpmTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentStatusLeftLine());
            voltageTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentStatusRightLine());
            repeatHandler.postDelayed(this, 100);
        }
    };
    private final Runnable updateHeightRunnable = new Runnable() {
        @Override
        public void run() {
            if (heightHandler == null)
                return;
            GapProtocolModel.startechHeightControl(0,0, listener);
            heightHandler = null;
        }
    };

    /**
     * Armed for 3 s in onResume; it warns only if no good height reply has arrived yet and no
     * error dialog is already leading out of the screen.
     */
    private final Runnable noResponseQuitRunnable = new Runnable() {
        @Override
        public void run() {
            if (noResponseQuitRunnable == null)
                return;

            if (!isOk && !isQuitting) {
                CustomDialog alertDialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string),
                        getResources().getString(R.string.startech_no_response), null, DialogButtons.CONTINUE);
                alertDialog.setPositiveButton("", v -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    // Continuing from the no-response warning drops the Bluetooth link rather than
                    // staying on this screen.
                    BluetoothControlModel.getSharedInstance().disconnect();
                });
                alertDialog.create();
            }
        }
    };
    /**
     * Counts updateDisplay calls so that polling for timed data starts only after a warm-up of 50
     * calls; it is never reset.
     */
    private int counter = 0;
    /**
     * Becomes true once request 9 completes in notifyListener; until then the overlay stays up and
     * timed data is polled.
     */
    private boolean isToolReady = false;
    /**
     * Cleared when validate is pressed and set again on the next height reply, so validate stays
     * disabled while a send is in flight.
     */
    private boolean canSendAgain = false;
    /**
     * Set by the error branches of notifyCar to stop the watchdog from stacking a second dialog on
     * top of the error dialog.
     */
    private boolean isQuitting = false;
    private ImageView imageView;

    /**
     * Builds a dialog with a title, a message and a "do not show again" checkbox row, then shows
     * it with a single continue button.
     */
    private void showExplanationPopup(){
        LinearLayout content = GlobalFunctions.createVerticalLayout(getBaseActivity());
        TextView titleTextView, infoTextView;
        titleTextView = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.edit_value_title), LabelStyle.STANDARD_CENTERED);
        infoTextView = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.edit_value_message), LabelStyle.STANDARD);

        LinearLayout checkBoxLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        checkBoxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView checkboxlabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.do_not_show_again), LabelStyle.STANDARD);
        checkboxlabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        checkboxlabel.setGravity(Gravity.CENTER_VERTICAL);



        CheckBox checkBox = GlobalFunctions.createCheckbox(getBaseActivity(), "");
        checkBox.setChecked(false);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), GlobalFunctions.getDIP(getBaseActivity(), 40)));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Again pop-up on state " + (b ? "True" : "False"));
                // Stores the inverse of the checkbox under explain_edit. Checking it writes false,
                // which notifyCar reads to skip the popup. commit writes synchronously, so the
                // value holds even if the screen closes right away.
                getBaseActivity().getApplicationContext().getSharedPreferences("startech_preferences", Context.MODE_PRIVATE)
                        .edit().putBoolean("explain_edit", !b)
                        .commit();
            }
        });

        checkBoxLayout.addView(checkBox);
        checkBoxLayout.addView(checkboxlabel);
        content.addView(titleTextView);
        content.addView(infoTextView);
        content.addView(checkBoxLayout);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Explanation pop up");
        shownExplanation  = true;
        CustomDialog alertDialog = new CustomDialog(getBaseActivity(), content, DialogButtons.CONTINUE);
        alertDialog.setPositiveButton("", v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
        });

        alertDialog.create();
    }


    public StartechSuspensionFragment() { super(); setSpecial(true); isOnPark = true; isOk = false;}

    /**
     * Flags the go-back state in CarDataModel and drops this fragment's queued protocol queries so
     * no later replies are routed to it.
     */
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().setStartechGoBack(true);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * Undoes fullscreen, stops car events and cancels all three timers. Nulling the handlers makes
     * any runnable that still runs return early.
     */
    public void onPause() {
        super.onPause();
        getBaseActivity().goFullscreen(false);
        getBaseActivity().bottomOnScreen(false);
        CarDataModel.getSharedInstance().removeListener(this);
        if (repeatHandler != null) { repeatHandler.removeCallbacks(updateValueRunnable); repeatHandler = null; }
        if (heightHandler != null) { heightHandler.removeCallbacks(updateHeightRunnable); heightHandler = null; }
        if (quitHandler != null) {quitHandler.removeCallbacks(noResponseQuitRunnable); quitHandler = null;}
    }

    /**
     * Disconnecting here means leaving this screen always ends the vehicle session.
     */
    public boolean backAllowed() {
        BluetoothControlModel.getSharedInstance().disconnect();
        return true;
    }

    /**
     * The (0,0) height call asks for the current height. Its reply comes back as
     * STARTECH_HEIGHT_RECIEVED and drives the first button selection.
     */
    public void onResume() {
        super.onResume();
        GapProtocolModel.startechHeightControl(0,0, this);

        CarDataModel.getSharedInstance().addListener(this);
        repeatHandler = new Handler();
        repeatHandler.postDelayed(updateValueRunnable, 100);
        quitHandler = new Handler();
        quitHandler.postDelayed(noResponseQuitRunnable,3000);
    }

    /**
     * Forces portrait and builds, top to bottom, the logo, a divider, the lowering label, the
     * vehicle image, the vehicle name, the three preset buttons, the toolbar and the status bar.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setViewName(getString(R.string.suspension_height_calibration_title));

        LinearLayout baseLayout = GlobalFunctions.createVerticalLayout(getActivity());
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ////// Layout for logo //////
        ImageView logo = new ImageView(getBaseActivity());
        logo.setImageResource(R.drawable.startech_logo);
        logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView settings = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.hello_string), LabelStyle.LARGE_CENTERED, LabelColor.NEGATIVE);

        settings.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        View line = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 4)));
        LinearLayout topLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
        topLayout.addView(logo);
        TextView loweringLabel = GlobalFunctions.createLabel(getActivity(), getResources().getString(R.string.lowering_module_string), LabelStyle.LARGE_CENTERED);
        loweringLabel.setTypeface(null , Typeface.BOLD);
        loweringLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        loweringLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15) , 0 , 0 , GlobalFunctions.getDIP(getActivity(), 5));
        ////// Layout for RPM and voltage //////
        LinearLayout statusLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        statusLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));


        View space1 = new View(getBaseActivity());
        space1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        View space2 = new View(getBaseActivity());
        space2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        imageView = new ImageView(getBaseActivity());
        // The vehicle picture is picked from the first word of the display name derived from the
        // connected device's VIN.
        imageView.setImageResource(getImageForVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottomLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));


        Button exitButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.startech_exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Exit");
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });


        validateButton = GlobalFunctions.createButtonWithImage(getBaseActivity(),R.drawable.startech_validate_button_enable);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate");
                canSendAgain = false;
                selectedButton = lastPressedButton;
                updatePressedButton(selectedButton);
                // This local isOk holds the result of sendQuerry and hides the field of the same
                // name. Only a true result opens the task HUD under id 53, which notifyListener
                // watches for completion.
                boolean isOk = selectedButton.sendQuerry();
                if (isOk)
                    showPopUp(53);
            }
        });


        Button helpButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.user_manual_icon);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
                CustomDialog alertDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.info_string), getResources().getString(R.string.startech_calib_info_message), null, DialogButtons.CONTINUE);
                alertDialog.setPositiveButton("", v -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                });

                alertDialog.create();
            }
        });

        View space3= new View(getBaseActivity());
        space3.setLayoutParams(new LinearLayout.LayoutParams( 0 , LinearLayout.LayoutParams.MATCH_PARENT , 1));
        View space4 = new View(getBaseActivity());

        space4.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        View space5 = new View(getBaseActivity());
        space5.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), LinearLayout.LayoutParams.MATCH_PARENT));

        View space14 = new View(getBaseActivity());
        space14.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), LinearLayout.LayoutParams.MATCH_PARENT));

        View spaceToolBarV = new View(getBaseActivity());
        spaceToolBarV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , GlobalFunctions.getDIP(getBaseActivity() , 30)));

        LinearLayout toolBar = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), GlobalFunctions.getDIP(getActivity(), 60));
        p.setMargins(0,GlobalFunctions.getDIP(getBaseActivity(),10),0,GlobalFunctions.getDIP(getBaseActivity(),10));
        validateButton.setLayoutParams(p);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), GlobalFunctions.getDIP(getActivity(), 60));
        p2.setMargins(0,GlobalFunctions.getDIP(getBaseActivity(),10),0,GlobalFunctions.getDIP(getBaseActivity(),10));
        exitButton.setLayoutParams(p2);
        toolBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , GlobalFunctions.getDIP(getActivity(), 80)));
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), GlobalFunctions.getDIP(getActivity(), 60));
        p3.setMargins(0,GlobalFunctions.getDIP(getBaseActivity(),10),0,GlobalFunctions.getDIP(getBaseActivity(),10));
        helpButton.setLayoutParams(p3);

        toolBar.setBackground(null);
        toolBar.addView(space5);
        toolBar.addView(exitButton);
        toolBar.addView(space3);
        toolBar.addView(helpButton);
        toolBar.addView(space4);
        toolBar.addView(validateButton);
        toolBar.addView(space14);
        View bottomLine = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
        bottomLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , GlobalFunctions.getDIP(getBaseActivity() , 1)));
        rpmTextView   = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);
        voltageTextView = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);
        TextView space = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);

        rpmTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        space.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        voltageTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        statusLayout.addView(rpmTextView);
        statusLayout.addView(space);
        statusLayout.addView(voltageTextView);
        statusLayout.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_text_positive));

        ////// Layout for Vehicle and button configuration //////
        TextView vehicleTextView  = GlobalFunctions.createLabel(getActivity(), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName(), LabelStyle.LARGE_CENTERED);
        vehicleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.25f));
        // Flags 0, 1 and 2 mark the standard (up), middle and down presets. Only the up button
        // gets a fixed label.
        buttonUp =new StartechSuspensionButton(getBaseActivity() , this ,0  );
        buttonMid =new StartechSuspensionButton(getBaseActivity() , this ,1  );
        buttonDown =new StartechSuspensionButton(getBaseActivity() , this ,2 );

        buttonUp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        buttonMid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        buttonDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));

        buttonUp.setPadding(0,0,0,0);
        buttonMid.setPadding(0,0,0,0);
        buttonDown.setPadding(0,0,0,0);

        buttonUp.setText(getResources().getString(R.string.startech_standard_button));

        LinearLayout squareLayout1= GlobalFunctions.createHorizontalLayout(getBaseActivity());
        squareLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.55f));

        LinearLayout squareLayout2 = GlobalFunctions.createVerticalLayout(getBaseActivity());
        squareLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT , 6));
        View space6 = new View(getBaseActivity());
        View space7 = new View(getBaseActivity());

        space6.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        space7.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        View space8 = new View(getBaseActivity());
        View space9 = new View(getBaseActivity());
        space8.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.3f));
        space9.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.3f));
        squareLayout2.addView(buttonUp);
        squareLayout2.addView(space8);
        squareLayout2.addView(buttonMid);
        squareLayout2.addView(space9);
        squareLayout2.addView(buttonDown);
        squareLayout2.addView(spaceToolBarV);

        squareLayout1.addView(space6);
        squareLayout1.addView(squareLayout2);
        squareLayout1.addView(space7);

        // Pressing a preset only highlights it and re-evaluates validate; nothing is sent until
        // validate is pressed.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartechSuspensionButton btn = (StartechSuspensionButton)view;
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Button " + btn.getFlag());
                updatePressedButton(btn);
            }
        };

        buttonDown.setOnClickListener(buttonListener);
        buttonUp.setOnClickListener(buttonListener);
        buttonMid.setOnClickListener(buttonListener);

        ////// Adding everything to base layout //////

        buttonDown.setGravity(Gravity.CENTER);
        buttonUp.setGravity(Gravity.CENTER);
        buttonMid.setGravity(Gravity.CENTER);




        baseLayout.addView(topLayout);
        baseLayout.addView(line);
        baseLayout.addView(loweringLabel);
        baseLayout.addView(imageView);
        baseLayout.addView(vehicleTextView);
        baseLayout.addView(squareLayout1);
        baseLayout.addView(toolBar);
        baseLayout.addView(bottomLine);
        baseLayout.addView(statusLayout);

        // Starts on the standard preset, matching how setRightValueForButton treats a measured
        // height of 0.
        selectedButton = buttonUp;
        setTimerActive(true);
        updatePressedButton(selectedButton);

        return finalizeFragment(baseLayout);
    }

    /**
     * The task id must be set before the HUD opens so that the task-done notification can be
     * matched to this send.
     */
    private void showPopUp(int task) {
        GapProtocolModel.setTaskId(task);
        getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
    }
    /**
     * Keeps the overlay up until the tool is ready. After that, the presets and vehicle image are
     * hidden in landscape and shown again in portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isToolReady) {
            overlayVisible(true);
        } else {
            overlayVisible(false);
            areViewsHidden(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public BaseBackAction onBackPressed() {
        BluetoothControlModel.getSharedInstance().disconnect();
        return BaseBackAction.CONTINUE;
    }

    public BaseFragment getPreviousFragment() {
        return new StartechConnectionFragment();
    }

    /**
     * Calls 1 to 50 do nothing. From call 51 onward, every call polls timed data until isToolReady
     * turns true.
     */
    public void updateDisplay() {
        super.updateDisplay();
        counter++;
        if (counter > 50) {

            if (!isToolReady) {
                GapProtocolModel.mainInterface().updateTimedData();
            }
        }
    }

    /**
     * The two checks are independent. A completed task 53 resets the id to 0, so it is handled
     * once, and re-queries the height, which re-enables validate through notifyCar.
     */
    public void notifyListener(GapQueryData qd) {
        if (qd.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE && GapProtocolModel.taskId() == 53) {
            GapProtocolModel.setTaskId(0);
            GapProtocolModel.startechHeightControl(0,0,this);
        }
        // Request 9 finishing marks the tool ready. requestLayout lets the screen redraw now that
        // it has left its waiting state.
        if (qd.getRequest() == 9 && qd.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            isToolReady = true;
            if (getView() != null) {
                getView().requestLayout();
            }
        }
    }


    /**
     * Dispatches vehicle events: button refreshes, good height replies, and the two error replies,
     * each of which shows a dialog.
     */
    public void notifyCar(CarEvent event) {

        if (event == CarEvent.GAP_STARTECH_BUTTON_UPDATE) {
            updatePressedButton(selectedButton);

        }
        if (event == CarEvent.STARTECH_HEIGHT_RECIEVED) {

            // The popup appears only if it has not been shown in this instance and the stored
            // preference is not false (it defaults to true).
            if (!shownExplanation) {
                SharedPreferences prefs = getBaseActivity().getApplicationContext().getSharedPreferences("startech_preferences", Context.MODE_PRIVATE);
                boolean showOnce = prefs.getBoolean("explain_edit", true);
                if (showOnce) {
                    showExplanationPopup();
                }
            }
            // A good reply re-arms sending and clears any earlier error state, then maps the
            // height onto the preset buttons.
            int height = CarDataModel.getSharedInstance().getStartechHeight();
            canSendAgain = true;
            isOk = true;
            isQuitting = false;
            setRightValueForButton(height);
        }
        if (event == CarEvent.STARTECH_HEIGHT_RECIEVED_COMM_ERROR) {
            String errMsg = getResources().getString(R.string.startech_height_comm_error);
            // Marks the screen as failed and quitting. Confirming the dialog drops pending queries
            // and then disconnects and goes back through quit.
            isOk = false;
            isQuitting = true;
            CustomDialog alertDialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string),
                    getResources().getString(R.string.startech_height_comm_error), null, DialogButtons.CONTINUE);
            alertDialog.setPositiveButton("", v -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                GapProtocolModel.removeQueriesFromListener(this.listener);
                quit();
            });
            alertDialog.create();


        }
        if (event == CarEvent.STARTECH_HEIGHT_RECIEVED_CALIB_ERROR) {
            String errMsg = getResources().getString(R.string.startech_calib_changed);
            isOk = false;
            isQuitting = true;

            CustomDialog alertDialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.startech_calib_changed), null, DialogButtons.CONTINUE);
            alertDialog.setPositiveButton("", v -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                // The recalibration send is posted to the main looper. The (1,127) call is
                // followed by the task HUD under id 53, so its completion triggers a fresh height
                // query in notifyListener.
                Handler recalibHandler = new Handler(Looper.getMainLooper());
                recalibHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GapProtocolModel.startechHeightControl(1,127, (StartechSuspensionFragment) getThis());
                        showPopUp(53);
                    }
                });
            });

            alertDialog.create();
        }

    }

    /**
     * Resets all three buttons to the normal color, highlights btn, recomputes whether validate is
     * enabled and records btn for the next validate press.
     */
    private void updatePressedButton(StartechSuspensionButton btn) {
        buttonUp.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_startech_button));
        buttonMid.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_startech_button));
        buttonDown.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_startech_button));
        btn.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_text_positive));

        // Validate is enabled only when a selection exists, isOnPark and canSendAgain hold, and
        // either btn is the current selection with a changed value, or btn is another button and
        // the last reply was good. Example: with mid selected and isOk true, tapping down enables
        // it; tapping mid again enables it only if its value was edited.
        if (!(selectedButton != null && ((selectedButton == btn && selectedButton.isValueChanged()) || (selectedButton != btn && isOk)) && isOnPark && canSendAgain)){
            validateButton.setBackgroundResource(R.drawable.startech_validate_button_disable);
            validateButton.setEnabled(false);

        } else {
            validateButton.setBackgroundResource(R.drawable.startech_validate_button_enable);
            validateButton.setEnabled(true);
        }

        lastPressedButton = btn;

    }
    /**
     * Clamps the mid and down values into the model's allowed range, then selects the preset
     * matching realHeight. The enabled state set first is overridden by the updatePressedButton
     * call at the end.
     */
    private void setRightValueForButton(double realHeight){
        validateButton.setEnabled(isOk);
        // Example: with a minimum of 40 and a maximum of 80, a mid value of 30 becomes 40 and a
        // down value of 95 becomes 80.
        if (buttonMid.getMmValue() < CarDataModel.getSharedInstance().getStartechMinHeight()) {
            buttonMid.setValue(CarDataModel.getSharedInstance().getStartechMinHeight());
        }
        else if (buttonMid.getMmValue() > CarDataModel.getSharedInstance().getStartechMaxHeight()) {
            buttonMid.setValue(CarDataModel.getSharedInstance().getStartechMaxHeight());
        }
        if (buttonDown.getMmValue() < CarDataModel.getSharedInstance().getStartechMinHeight()) {
            buttonDown.setValue(CarDataModel.getSharedInstance().getStartechMinHeight());
        } else if (buttonDown.getMmValue() > CarDataModel.getSharedInstance().getStartechMaxHeight()) {
            buttonDown.setValue(CarDataModel.getSharedInstance().getStartechMaxHeight());
        }
        // The int cast truncates, so any height below 1 (for example 0.5) counts as the standard
        // position: up is selected and no preset value is overwritten.
        if ((int)realHeight == 0) {
            selectedButton = buttonUp;
            updatePressedButton(buttonUp);
            return;

        }
        // Assign the measured height to whichever of the mid/down buttons is closer
        if (Math.abs(buttonMid.getMmValue() - realHeight) <= Math.abs(buttonDown.getMmValue() - realHeight)) {
            buttonMid.setValue(realHeight);
            selectedButton = buttonMid;
        } else {
            buttonDown.setValue(realHeight);
            selectedButton = buttonDown;

        }
        updatePressedButton(selectedButton);
    }





    /**
     * Disconnects before navigating back so the link is closed whichever screen comes next.
     */
    private void quit() {
        BluetoothControlModel.getSharedInstance().disconnect();
        getBaseActivity().onBackPressed();
    }
    private int getImageForVin(String accurate_custom_vin) {
        // Matches only the first space-separated word of the display name. Any unmatched word
        // falls back to the same image as L405.
        switch (VinData.createVin(accurate_custom_vin).vehicleDisplayName().split(" ")[0]) {
            case "L494":
                return R.drawable.l494;
            case "L319":
                return R.drawable.l319;
            case "L322":
                return R.drawable.l322;
            case "L320":
                return R.drawable.l320;
            case "L405":
                return R.drawable.l405;
            default:
                return R.drawable.l405;

        }
    }

    /**
     * INVISIBLE rather than GONE keeps the views' space, so the rest of the layout does not shift
     * when they are hidden.
     */
    private void areViewsHidden(boolean isHidden) {
        int visibility = (isHidden ? View.INVISIBLE : View.VISIBLE);

        buttonUp.setVisibility(visibility);
        buttonMid.setVisibility(visibility);
        buttonDown.setVisibility(visibility);
        imageView.setVisibility(visibility);
    }


}
