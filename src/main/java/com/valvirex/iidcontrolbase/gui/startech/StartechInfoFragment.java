/*
 * Shows the pre-start screen for a connected tool: a portrait layout with a logo, a vehicle
 * picture chosen from the VIN, a parking hint, a "do not show again" checkbox with a continue
 * button, and a footer whose side labels are refreshed every 100 ms from GapProtocolModel. When
 * the fragment is born it sends request 0x1d unless the device reports the bootloader VIN text.
 * The answers arrive in notifyListener, which routes 0x1d to lastStep(0), 0x11 to the unlock
 * dialogs and 0x0a to lastStep(1). lastStep repeats 0x1d until the protocol mode reads 0. It then
 * either offers the unlock, when the lowest tool state flag bit is set, or pairs the device and
 * either jumps to StartechSuspensionFragment or reveals the hidden parking views. The checkbox is
 * stored as "hide_warning" in "warning_preferences": it is read when the view is built and in
 * lastStep, and written in onPause.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

/**
 * Acts as its own GapProtocolListener, so every protocol answer it requests comes back through
 * notifyListener.
 */
public class StartechInfoFragment extends BaseFragment implements GapProtocolListener {

    /**
     * Its checked state is saved as hide_warning in onPause, and lastStep reads that value to
     * decide whether a later visit skips this screen.
     */
    private CheckBox again;
    /**
     * rpmTextView and voltageTextView are the outer footer labels filled by updateValueRunnable;
     * parkTextView is one of the views changedVisibility hides and reveals.
     */
    private TextView rpmTextView, voltageTextView, parkTextView;
    /**
     * Non-null only between onResume and onPause; updateValueRunnable checks it before each
     * refresh, so setting it to null ends the loop.
     */
    private Handler repeatHandler;
    /**
     * exitLayout and explanationImage are fields because changedVisibility toggles them after the
     * view is built.
     */
    private LinearLayout exitLayout;
    private ImageView explanationImage;
    /**
     * Set to this fragment in onCreateView and passed by lastStep as the receiver of its requests.
     */
    private GapProtocolListener listener;
    /**
     * Becomes true only when lastStep reveals the parking views; until then backAllowed refuses to
     * leave.
     */
    private boolean canGoBack = false;

    /**
     * Builds the whole screen in code; the explanation image, park text and exit row start
     * invisible and are shown later by changedVisibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        BluetoothControlModel.getSharedInstance();

        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getBaseActivity().bottomOnScreen(false);
        getBaseActivity().updatePhabletLayout();
        setTimerRate(1000);
        setTimerActive(true);

        //Create Layout

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());
        LinearLayout headerLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout footerLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        exitLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        ImageView brandImage = new ImageView(getBaseActivity());
        TextView warningLabel = GlobalFunctions.createLabel(getActivity(), getResources().getString(R.string.lowering_module_string), LabelStyle.LARGE_CENTERED);
        warningLabel.setTypeface(null, Typeface.BOLD);
        ImageView vehicleImage = new ImageView(getBaseActivity());
        explanationImage = new ImageView(getBaseActivity());
        // Shows the display name derived from the current device's VIN; in bootloader state this
        // text is replaced further down.
        TextView modelYearLabel = GlobalFunctions.createLabel(getActivity(), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName(), LabelStyle.LARGE_CENTERED);
        parkTextView = GlobalFunctions.createLabel( getBaseActivity(), getResources().getString(R.string.set_on_park_string), LabelStyle.LARGE_CENTERED);

        // On phones these labels get size 20, overriding the size that LabelStyle.LARGE_CENTERED
        // gives them.
        if(getBaseActivity().getModel() == BaseModel.PHONE){
            modelYearLabel.setTextSize(20);
            parkTextView.setTextSize(20);
        }
        again = GlobalFunctions.createCheckbox(getBaseActivity(), getResources().getString(R.string.do_not_show_again));
        View spaceView1 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        View spaceView2 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        View senkrechteLinieOben = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
        View spaceView3 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        View spaceView4 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        View senkrechteLinieUnten = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
        View spaceView5 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        Button cont = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.startech_validate_button_enable);


        //Adjust Layout

        mainLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fixed heights are 100 dp for the header, 60 dp for the footer and 80 dp for the exit
        // row; the remaining height is shared out by weight.
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100) ));
        footerLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
        // Vertical weights are 0.25 for the model label, 1 for each image and 0.5 for the park
        // text. With all four shown the vehicle image gets 1/2.75 of the leftover height, about
        // 36%; in bootloader state the explanation image is not added, so it gets 1/1.75.
        modelYearLabel.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.25f));
        vehicleImage.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        explanationImage.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        exitLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 80)));
        brandImage.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        warningLabel.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        warningLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, GlobalFunctions.getDIP(getActivity(), 5));
        parkTextView.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
        again.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spaceView1.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.10f));
        // The only weighted child of the horizontal exit row, so it absorbs all width not used by
        // the checkbox, the 60 dp button and the 30 dp gap, pushing the button right.
        spaceView2.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0f));
        senkrechteLinieOben.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 4)));
        spaceView3.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        spaceView4.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        senkrechteLinieUnten.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        spaceView5.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        // 60 dp wide with 10 dp top and bottom margins, so the button is 60 dp tall inside the 80
        // dp exit row.
        LinearLayout.LayoutParams contButtonParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), ViewGroup.LayoutParams.MATCH_PARENT);
        contButtonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        cont.setLayoutParams(contButtonParams);
        exitLayout.setBackground(null);
        brandImage.setImageResource(R.drawable.startech_logo);
        // The picture is picked by getImageForVin from the first word of the VIN's display name.
        vehicleImage.setImageResource(getImageForVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()));
        explanationImage.setImageResource(R.drawable.startech_parking_image);
        // Reads the same preferences file that onPause writes.
        again.setChecked(getBaseActivity().getApplicationContext().getSharedPreferences("warning_preferences", Context.MODE_PRIVATE).getBoolean("hide_warning", false));
        // The listener only logs; the preference is written later, in onPause, not on each toggle.
        again.setOnCheckedChangeListener((buttonView, isChecked) -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Again Button to state " + (isChecked ? "Checked" : "Not Checked")));

        rpmTextView = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);
        TextView mainLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);
        voltageTextView = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);

        if(getBaseActivity().getModel() == BaseModel.PHONE){
            rpmTextView.setTextSize(20);
            voltageTextView.setTextSize(20);
            mainLabel.setTextSize(22);
        }

        // Footer widths split 1:2:1, so each side label takes a quarter and mainLabel half;
        // mainLabel is given no text in this code.
        rpmTextView.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        mainLabel.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f));
        voltageTextView.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        listener = StartechInfoFragment.this;
        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                // A missing device or the bootloader VIN text leads to disconnecting instead of
                // opening the suspension screen. The comparison ignores case but not the
                // surrounding spaces, so the padding must match exactly.
                if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
                    exit();
                else
                    getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
            }
        });

        //Assemble Layout

        headerLayout.addView(brandImage);

        View spaceBetween = new View(getBaseActivity());
        spaceBetween.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), ViewGroup.LayoutParams.MATCH_PARENT));


        // In bootloader state the checkbox is left out, leaving only the filler, the button and
        // the gap in the row.
        if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
            exitLayout.addView(again);
        exitLayout.addView(spaceView2);
        exitLayout.addView(cont);
        exitLayout.addView(spaceBetween);

        footerLayout.addView(rpmTextView);
        footerLayout.addView(mainLabel);
        footerLayout.addView(voltageTextView);

        footerLayout.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_text_positive));

        mainLayout.addView(headerLayout);
        mainLayout.addView(senkrechteLinieOben);
        mainLayout.addView(warningLabel);
        mainLayout.addView(vehicleImage);
        mainLayout.addView(modelYearLabel);
        // In bootloader state the explanation image is never added, the park text is cleared and
        // the model label shows the bootloader message.
        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")){
            parkTextView.setText("");
            modelYearLabel.setText(getResources().getString(R.string.startech_tool_in_bootloader));
        }
        else{
            mainLayout.addView(explanationImage);
        }
        mainLayout.addView(parkTextView);
        mainLayout.addView(exitLayout);
        mainLayout.addView(senkrechteLinieUnten);
        mainLayout.addView(footerLayout);
        // Hidden until onBeingBorn (bootloader) or lastStep (reveal branch) calls
        // changedVisibility with VISIBLE.
        changedVisibility(View.INVISIBLE);
        return finalizeFragment(mainLayout);

    }

    /**
     * Splits the display name on spaces and switches on the first token; a name beginning "L320 "
     * selects R.drawable.l320. Any unlisted token, including the empty string that an empty name
     * yields, falls through default to the L405 picture.
     */
    private int getImageForVin(String vin) {

        String[] split = VinData.createVin(vin).vehicleDisplayName().split(" ");
        int drawableResource;
        switch (split[0]){
            default:
            case "L405":
                drawableResource = R.drawable.l405;
                break;
            case "L320":
                drawableResource = R.drawable.l320;
                break;
            case "L319":
                drawableResource = R.drawable.l319;
                break;
            case "L322":
                drawableResource = R.drawable.l322;
                break;
            case "L494":
                drawableResource = R.drawable.l494;
                break;
        }

        return drawableResource;
    }

    private void changedVisibility(int visibility){
        explanationImage.setVisibility(visibility);
        parkTextView.setVisibility(visibility);
        exitLayout.setVisibility(visibility);
    }

    /**
     * Starts the footer refresh and shows pending app notifications, unless the activity is
     * rebooting or CarDataModel asks to go back. In either of those cases it returns before a
     * handler is created, so no refresh runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(getBaseActivity().isRebooting())
            return;

        if(CarDataModel.getSharedInstance().isStartechGoBack()){
            getBaseActivity().onBackPressed();
            return;
        }

        // A new Handler on each resume, bound to the UI thread's looper because onResume runs
        // there; the first refresh comes after 100 ms.
        repeatHandler = new Handler();
        repeatHandler.postDelayed(updateValueRunnable, 100);

        if(WebDataModel.getSharedInstance().getAppNotifications().size() > 0){
            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
        }
    }

    /**
     * Persists the checkbox so the next onCreateView and lastStep see it. apply writes
     * asynchronously, and nulling the handler stops the refresh loop at its next run.
     */
    @Override
    public void onPause() {
        super.onPause();

        Context context = getBaseActivity().getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("warning_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hide_warning", again.isChecked());
        editor.apply();

        repeatHandler = null;
    }

    /**
     * Copies the left and right lines from getMainI() into the footer and re-posts itself every
     * 100 ms. The null check lets a callback queued before onPause end the loop instead of
     * re-posting.
     */
    private final Runnable updateValueRunnable = new Runnable() {
        @Override
        public void run() {

            if(repeatHandler == null)
                return;

            rpmTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentLeftLine());
            voltageTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentRightLine());
            repeatHandler.postDelayed(this, 100);
        }
    };

    @Override
    public BaseFragment getPreviousFragment() {
        return new StartechConnectionFragment();
    }

    /**
     * Disconnects as a side effect whenever it permits going back, so answering true also tears
     * down the Bluetooth connection.
     */
    @Override
    public boolean backAllowed() {
        if(canGoBack){
            BluetoothControlModel.getSharedInstance().disconnect();
        }
        return canGoBack;
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Starts the protocol flow with request 0x1d, whose answer reaches lastStep(0). In bootloader
     * state no request is sent and the parking views are shown at once.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();

        if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")){
            GapProtocolModel.request(0x1d, this);
        }else{
            changedVisibility(View.VISIBLE);
        }


    }

    /**
     * Step 0 follows a 0x1d answer and step 1 a 0x0a answer; it returns silently when no device is
     * set. A mode other than 0 re-sends 0x1d, whose answer calls back here, so the method polls
     * until the mode reads 0.
     */
    private void lastStep(int step){

        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null)
            return;

        if(GapProtocolModel.getSingleton().getCurrentMode() == 0) {
            // Lowest tool state flag bit set: step 0 sends 0x11, answered in notifyListener with
            // the unlock dialogs; step 1 shows a continue/abort warning whose positive button
            // disconnects.
            if((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x1) > 0){

                switch (step) {
                    case 0:
                        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                        GapProtocolModel.request(0x11, listener);
                        break;
                    case 1:
                        // Posting to the main looper builds the dialog on the UI thread, whichever
                        // thread delivered the protocol answer.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            public void run(){

                                CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string),
                                        getResources().getString(R.string.startech_activation_unlock_no), null, DialogButtons.CONTINUE_ABORT);
                                dialog.setPositiveButton("", v -> {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Ok");
                                    exit();
                                });
                                dialog.create();
                            }
                        });
                        break;
                }
            }
            else{

                // Flag bit clear: both steps end here, so after a successful unlock the 0x0a
                // answer also leads to pairing.
                SharedPreferences sharedPreferences = getBaseActivity().getSharedPreferences("warning_preferences", Context.MODE_PRIVATE);
                boolean hideWarning = sharedPreferences.getBoolean("hide_warning", false);

                // With hide_warning saved, the device is paired and this screen is skipped; phones
                // use FORWARD_NO_ANIM, other models BACK_NO_ANIM.
                if(hideWarning){
                    BluetoothControlModel.getSharedInstance().pairDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());

                    if(getBaseActivity().getModel() == BaseModel.PHONE)
                        getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                    else
                        getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
                }
                else{
                    // Otherwise the device is paired, the parking views are shown, and leaving is
                    // allowed so backAllowed can disconnect.
                    BluetoothControlModel.getSharedInstance().pairDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                    changedVisibility(View.VISIBLE);
                    canGoBack = true;
                }


            }

        }else{
            GapProtocolModel.request(0x1d, listener);
        }

    }

    /**
     * Every abort path in this fragment ends here by disconnecting the current device.
     */
    private void exit(){
        BluetoothControlModel.getSharedInstance().disconnect();
    }

    /**
     * The task-done check runs independently of the request checks below. A task-done answer sends
     * 0x0a and, if its own request code is 0x0a, 0x11 or 0x1d, is also handled there.
     */
    @Override
    public void notifyListener(GapQueryData gapQueryData) {

        if(gapQueryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE){
            GapProtocolModel.request(0x0a, this);
        }

        if(gapQueryData.getRequest() == 0x0a){
            lastStep(1);
        }else if(gapQueryData.getRequest() == 0x11){
            // The unlock is offered only when CarDataModel reports more than zero unlocks left and
            // the flag bit is set; otherwise the "none left" dialog ends in disconnecting.
            if(CarDataModel.getSharedInstance().getUnlockLeft() > 0 && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x1) > 0) {
                CustomDialog dialog = new CustomDialog(getActivity(),
                        getResources().getString(R.string.warning_string),
                        getResources().getString(R.string.startech_activation_unlock_question),
                        null,
                        DialogButtons.YES_NO);
                // Yes calls unlockTool with this fragment as listener, sets task id 0x1B and shows
                // the task HUD. Its task-done answer triggers 0x0a, whose answer calls
                // lastStep(1): there a cleared flag bit leads to pairing and a set bit to the exit
                // warning.
                dialog.setPositiveButton("", v -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    GapProtocolModel.unlockTool(1000000000, this);
                    GapProtocolModel.setTaskId(0x1B);
                    getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                });
                // No shows a single-button warning whose continue disconnects, so refusing the
                // unlock always ends the session.
                dialog.setNegativeButton("", v -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                    CustomDialog dialog1 = new CustomDialog(getActivity(),
                            getResources().getString(R.string.warning_string),
                            getResources().getString(R.string.startech_activation_unlock_no),
                            null,
                            DialogButtons.CONTINUE);
                    dialog1.setPositiveButton("", v1 -> exit());
                    dialog1.create();
                });
                dialog.create();
            }else{
                CustomDialog dialog = new CustomDialog(getActivity(),
                        getResources().getString(R.string.warning_string),
                        getResources().getString(R.string.startech_activation_unlock_no_left),
                        null,
                        DialogButtons.CONTINUE);
                dialog.setPositiveButton("", v -> exit());
                dialog.create();
            }

        }else if(gapQueryData.getRequest() == 0x1d){
            lastStep(0);
        }

    }
}
