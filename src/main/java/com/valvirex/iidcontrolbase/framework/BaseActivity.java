/*
 * Hosts every GUI screen as fragments inside one view hierarchy built in code, with the layout
 * chosen by smallest screen width. On phones each activity shows a single fragment, and moving
 * forward starts a new instance of this activity. Phablets and tablets keep left, right, bottom
 * and two slider fragments in one activity and swap them in place through switchFragment. A
 * forward switch on a phone parks the fragment in the static fragmentMap under a counter sent as
 * the "classID" extra, and the static activities list mirrors the back stack for back, reset and
 * menu-return paths. Bluetooth events reach notifyBluetooth, which drives keep-screen-on,
 * connection-loss overlays, a delayed lost-connection dialog and resetApp. The static flags are
 * shared by all instances, so one activity's reset or back step changes how the others resume.
 */
package com.valvirex.iidcontrolbase.framework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.gui.DebugFragment;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.IntegratedFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FloatingWarningView;
import com.valvirex.iidcontrolbase.gui.custom.ToolInfoRibbonView;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.map.MapConnectFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IgnoreFocus;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class activity for each SCREEN on the GUI.
 */
public class BaseActivity extends FragmentActivity implements BluetoothDataListener, View.OnTouchListener {
    // Stack of open activities (phone model).
    private static final ArrayList<BaseActivity> activities = new ArrayList<>();

    // Static counters and flags shared by all activities.
    private static int sessionDepth = 0;
    /**
     * The counter is incremented before each phone forward switch, so every pending fragment gets
     * a new fragmentMap key. The first key handed out is 1, the second 2, and so on.
     */
    private static int fragmentInstanceCount = 0;
    /**
     * This is set while screens are torn down for a reset or a menu return. While it is set,
     * onResume closes each non-root activity, and the root runs rebootActivity, which clears it.
     * Because the flag is static, setting it on any instance affects all of them.
     */
    private static boolean isRebooting = false;
    /**
     * Stops resetApp from scheduling a second reset before the first posted runnable has run. It
     * is cleared at the start of that runnable.
     */
    private static boolean hasRequestedReboot = false;
    /**
     * This is true while a CustomMapFragment is on the phone stack, and a forward switch to
     * another CustomMapFragment is ignored while it is set. The back, reboot and reset paths that
     * kill such a fragment clear it.
     */
    private static boolean hasCustomMap = false;
    /**
     * onResume reads it to choose between re-adding this activity as a Bluetooth listener and
     * re-showing a pending lost-connection dialog, and then resets it to false.
     */
    private static boolean wasInBackground = false;
    /**
     * It starts true, so keep-screen-on stays off until CONNECT or REGAINED_CONNECTION clears it.
     * Window flags belong to each window while this value is shared, so onResume reapplies the
     * matching flag for whichever screen comes back.
     */
    private static boolean isDimmed = true;

    // ----------------------------------------------------------------------------------------
    // region Static variables.
    // ----------------------------------------------------------------------------------------

    // Fragments waiting to be picked up by a newly started activity, keyed by "classID".
    private static final HashMap<Integer, BaseFragment> fragmentMap = new HashMap<>();

    // ----------------------------------------------------------------------------------------
    // endregion

    // ----------------------------------------------------------------------------------------
    // region Instance variables.
    // ----------------------------------------------------------------------------------------

    private boolean isForeground; // Current activity state.
    /**
     * The order of the addView calls on this frame decides which overlay lies on top. The touch
     * filler, dark overlay, spinner, sliders, debug overlay and floating warnings are all stacked
     * here.
     */
    private FrameLayout finalFrame; // Main frame layout and layout hierarchy beneath it.
    /**
     * Only some of these are built for each model. Phones set mainLayout and debugLayout. Phablets
     * and tablets also set leftFull, left, right, bottom and top. The sliders are created on first
     * use, and newView exists only while the debug overlay is dragged or shown.
     */
    private LinearLayout leftFullLayout, leftLayout, rightLayout, bottomLayout, leftSliderView = null, rightSliderView = null, mainLayout, topLayout, newView = null, debugLayout;
    /**
     * On phones only leftFragment is ever assigned, so the right, bottom and slider fields stay
     * null there. On larger models a plain BaseFragment stands for an empty slot.
     */
    private BaseFragment leftFragment, rightFragment, bottomFragment, leftSliderFragment = null, rightSliderFragment = null; // Fragments initially added to layout
    /**
     * Only bottomOnScreen changes it, and that method ignores phones. updatePhabletLayout reads it
     * in landscape to show either the top row or the bottom layout.
     */
    private boolean bottomShow; // Flag to indicate whether bottom layout should be displayed (phablet)
    /**
     * The filler view takes this activity as its touch listener. It is re-added above the sliders
     * and the debug overlay whenever those are inserted, so it sees touches before them.
     */
    private View invisibleView, darkOverlay; // Invisible view that reacts to touches needed for debugging
    /**
     * Shown together with darkOverlay by showGlobalProgress. While it is visible, onBackPressed
     * ignores the back key.
     */
    private ProgressBar activityIndicator; // Loading view for when something might take a little while longer
    /**
     * Created on the third tap of the debug gesture. It is dropped again when a release leaves the
     * overlay short of the open threshold.
     */
    private DebugFragment debugFragment = null; // Debug overlay fragment
    // View's (dividers) and dashboard
    private View verticalSeparator, horizontalSeparator;
    /**
     * Created in both layout branches, but added to the hierarchy only when HAS_TOP_RIBBON() is
     * true.
     */
    private ToolInfoRibbonView ribbonView;
    // Dialogs.
    private CustomDialog dialog, alertDialoger; // Last HUD dialog and the lost connection dialog
    /**
     * This list is used as a stack. showHUDWithMode pushes onto it, addHUD skips duplicates, and
     * onBackPressed acts on the last entry. CONNECT dismisses from index 0, and
     * LEAVING_TO_MAIN_MENU drains it from the end.
     */
    private ArrayList<CustomDialog> dialogStack; // Stack of dialogs (active and new).
    // Handler that delays the lost connection dialog
    private Handler connectionHandle = null;
    // Activity size
    private BaseModel model; // Size model for activity
    // Flags
    private boolean pausedActivity = false, backPressed = false, isGoingToDestroyRightScreen = false;
    // Others
    private final ArrayList<FloatingWarningView> floatingViews = new ArrayList<>();
    /**
     * Filled by addIgnorableView and cleared in onDestroy.
     */
    private ArrayList<IgnoreFocus> ignorableViews; // List of views that should never get focus
    /**
     * Remembered so that updatePhabletLayout re-enters fullscreen after a rotation or a bottom
     * change, instead of restoring the split.
     */
    private boolean isFullscreen;

    // ----------------------------------------------------------------------------------------
    // endregion

    // ----------------------------------------------------------------------------------------
    // region Getters and setters.
    // ----------------------------------------------------------------------------------------

    /**
     * Marks the activities as rebooting.
     */
    public void setRebooting() {
        // Sets the static flag, so it affects every activity, not only the one it is called on.
        // resetApp calls it on the root phone activity, so that activity rebuilds its fragment
        // when it next resumes.
        isRebooting = true;
    }

    /**
     * Returns whether a reboot is in progress.
     */
    public boolean isRebooting() {
        return isRebooting;
    }

    /**
     * Returns the {@link BaseModel} of this screen.
     */
    public BaseModel getModel() {
        return model;
    }

    /**
     * Returns the window {@link FrameLayout} containing the {@link BaseActivity} hierarchy.
     */
    public FrameLayout getFinalFrame() {
        return finalFrame;
    }

    /**
     * Returns the last {@link CustomDialog} created with {@link #showHUDWithMode(HUDMode, int, GapProtocolListener)}.
     */
    public CustomDialog getDialog() {
        return dialog;
    }

    /**
     * Retrieves whether the bottom fragment layout is currently displayed or not.
     *
     * @return {@code true} if the bottom layout can be visible, {@code false} otherwise.
     */
    public boolean isFragmentDisplay() {
        return bottomShow;
    }

    /**
     * This is true from onCreate until onPause, and again after each onResume. resetApp rebuilds
     * the root phone activity at once only when this is true and it is the only activity left.
     */
    public boolean isForeground() {
        return isForeground;
    }

    public BaseFragment getLeftFragment(){
        return leftFragment;
    }

    // ----------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the fragment manager restores no fragments
        // from an earlier instance. The fragments are set up from scratch below.
        super.onCreate(null);

        // The theme is applied before any view is built or set as content, so the views created
        // below use it.
        if (GlobalFunctions.useLightDisplayMode()) {
            setTheme(GlobalFunctions.customSettings.THEME_LIGHT());
        } else {
            setTheme(GlobalFunctions.customSettings.THEME_DARK());
        }

        // Must exist before onDestroy, which clears it without a null check.
        ignorableViews = new ArrayList<>();

        bottomShow = false;
        isForeground = true;
        dialogStack = new ArrayList<>();

        // Created hidden for every model and placed in that model's container. onTouch makes it
        // visible once the debug overlay is released in the open position.
        debugLayout = GlobalFunctions.createVerticalLayout(this);
        debugLayout.setId(View.generateViewId());
        debugLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        debugLayout.setVisibility(View.GONE);

        // Determine active model of activity / GUI size.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // The models follow smallest width in dp. Below 600 is PHONE, 600 to 800 inclusive is
            // PHABLET, and above 800 is TABLET. For example, 599 gives PHONE, 720 gives PHABLET
            // and 801 gives TABLET.
            model = BaseModel.PHONE;
        } else if (getResources().getConfiguration().smallestScreenWidthDp >= 600 && getResources().getConfiguration().smallestScreenWidthDp <= 800) {
            model = BaseModel.PHABLET;
        } else {
            model = BaseModel.TABLET;
        }

        finalFrame = new FrameLayout(this);
        finalFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (model == BaseModel.PHONE) {
            // Each phone activity marks itself as top and pushes itself on the static stack before
            // anything else. That lets the missing-fragment path below pop it again.
            GlobalFunctions.setTopActivity(this);
            activities.add(this);

            FrameLayout containerLayout = new FrameLayout(this);
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            LinearLayout toolBarView = GlobalFunctions.createVerticalLayout(this);
            toolBarView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ribbonView = new ToolInfoRibbonView(this);
            ribbonView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 20)));

            mainLayout = GlobalFunctions.createVerticalLayout(this);
            mainLayout.setId(View.generateViewId());
            // A height of 0 with weight 1 makes mainLayout take all the height left below the 20
            // dp ribbon, when the ribbon is present.
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

            if (GlobalFunctions.customSettings.HAS_TOP_RIBBON()) {
                toolBarView.addView(ribbonView);
            }
            toolBarView.addView(mainLayout);
            containerLayout.addView(toolBarView);
            containerLayout.addView(debugLayout);
            finalFrame.addView(containerLayout);

            // A classID extra means a forward switch started this activity. Its fragment is read
            // from fragmentMap under that key, and the entry is removed so the map does not keep a
            // reference to it.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("classID")) {
                int classID = getIntent().getExtras().getInt("classID");
                leftFragment = fragmentMap.get(classID);
                fragmentMap.remove(getIntent().getExtras().getInt("classID"));

                // When the key has no fragment, this activity undoes its own push onto the stack.
                // It hands top status back to the activity beneath, if any, and finishes before
                // building anything else.
                if (leftFragment == null) {
                    activities.remove(activities.size() - 1);

                    if (activities.size() > 0) {
                        BaseActivity backActivity = activities.get(activities.size() - 1);
                        GlobalFunctions.setTopActivity(backActivity);
                    }

                    finish();
                    return;
                }

                // Each main fragment uses the same tag. This class tracks fragments through its
                // fields, not by looking them up by tag.
                getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
                leftFragment.setBeingKilled(false);
            } else {
                // Without a classID this is the first screen. The starting fragment depends on the
                // APP() variant and on whether the user wants to start in the dashboard.
                if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                    leftFragment = new StartechConnectionFragment();
                } else {
                    if (GlobalFunctions.userWantsStartInDashboard()) {
                        leftFragment = new MapConnectFragment();
                    } else {
                        leftFragment = new DeviceConnectionFragment();
                    }
                }

                getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
                leftFragment.setBeingKilled(false);
            }

        } else {
            GlobalFunctions.setTopActivity(this);

            // In the phablet and tablet layout, mainLayout is a column. It holds the optional
            // ribbon, a top row (left frame, separator, right layout), a horizontal separator and
            // the bottom layout.
            mainLayout = GlobalFunctions.createVerticalLayout(this);
            mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ribbonView = new ToolInfoRibbonView(this);
            ribbonView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 20)));

            topLayout = GlobalFunctions.createHorizontalLayout(this);

            FrameLayout baseLayout = new FrameLayout(this);
            // The left frame and rightLayout each have weight 0.5, so they split the row evenly
            // around the 2 dp separator. When rightLayout and the separator are GONE, the left
            // frame takes the whole row.
            baseLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));

            leftFullLayout = GlobalFunctions.createHorizontalLayout(this);
            leftFullLayout.setId(View.generateViewId());
            leftFullLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // leftFullLayout and leftLayout overlap inside the same frame. A LEFT_FULL switch
            // shows the first and hides the second, and a LEFT switch does the reverse.
            leftFullLayout.setVisibility(View.GONE);

            leftLayout = GlobalFunctions.createHorizontalLayout(this);
            leftLayout.setId(View.generateViewId());
            leftLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            baseLayout.addView(leftFullLayout);
            baseLayout.addView(leftLayout);
            baseLayout.addView(debugLayout);

            verticalSeparator = GlobalFunctions.createView(this, ViewStyle.LINE);
            verticalSeparator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this, 2), LayoutParams.MATCH_PARENT));

            rightLayout = GlobalFunctions.createHorizontalLayout(this);
            rightLayout.setId(View.generateViewId());
            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f));

            topLayout.addView(baseLayout);
            topLayout.addView(verticalSeparator);
            topLayout.addView(rightLayout);

            horizontalSeparator = GlobalFunctions.createView(this, ViewStyle.LINE);
            horizontalSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 2)));

            bottomLayout = GlobalFunctions.createVerticalLayout(this);
            bottomLayout.setId(View.generateViewId());
            // The bottom layout starts hidden. A BOTTOM switch to anything other than a plain
            // BaseFragment shows it.
            bottomLayout.setVisibility(View.GONE);

            // The weights split the column. Tablets in landscape use 0.5/0.5, while tablets in
            // portrait and all phablets use 0.6/0.4. onConfigurationChanged repeats the tablet
            // choice after a rotation.
            if (model == BaseModel.TABLET) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.5f));
                    bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.5f));
                } else {
                    topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.6f));
                    bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f));
                }
            } else {
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.6f));
                bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f));
            }

            if (GlobalFunctions.customSettings.HAS_TOP_RIBBON()) {
                mainLayout.addView(ribbonView);
            }
            mainLayout.addView(topLayout);
            mainLayout.addView(horizontalSeparator);
            mainLayout.addView(bottomLayout);

            // Plain BaseFragment instances fill the slots that have no content. That gives the
            // switch, back and overlay code a fragment to call in each slot.
            if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                leftFragment = new StartechConnectionFragment();
                rightFragment = new BaseFragment();
                bottomFragment = new BaseFragment();
            } else if (!GlobalFunctions.customSettings.APP().equals("BASIC3")) {
                if (GlobalFunctions.userWantsStartInDashboard()) {
                    leftFragment = new BaseFragment();
                    rightFragment = new BaseFragment();
                    bottomFragment = new MapConnectFragment();
                } else {
                    leftFragment = new BaseFragment();
                    rightFragment = new DeviceConnectionFragment();
                    bottomFragment = new BaseFragment();
                }
            }

            getSupportFragmentManager().beginTransaction().add(leftLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
            getSupportFragmentManager().beginTransaction().add(rightLayout.getId(), rightFragment, "fragment_grandchild_left").commit();
            getSupportFragmentManager().beginTransaction().add(bottomLayout.getId(), bottomFragment, "fragment_grandchild_left").commit();

            leftFragment.setBeingKilled(false);
            rightFragment.setBeingKilled(false);
            bottomFragment.setBeingKilled(false);

            finalFrame.addView(mainLayout);

            // The variant that starts with StartechConnectionFragment uses only the left column,
            // so all other areas and separators are hidden.
            if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                debugLayout.setVisibility(View.GONE);
                verticalSeparator.setVisibility(View.GONE);
                rightLayout.setVisibility(View.GONE);
                horizontalSeparator.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }
        }

        // Full-screen filler that passes touches through to the content beneath. onTouch returns
        // false for them unless the debug drag is active or the device lacks the compile feature.
        invisibleView = GlobalFunctions.createView(this, ViewStyle.FILLER);
        invisibleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        invisibleView.setOnTouchListener(this);
        invisibleView.setFocusable(true);
        invisibleView.setClickable(false);
        finalFrame.addView(invisibleView);

        // Clickable so that, while showGlobalProgress shows it, it absorbs touches meant for the
        // screen beneath the spinner.
        darkOverlay = GlobalFunctions.createView(this, ViewStyle.OVERLAY);
        darkOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        darkOverlay.setVisibility(View.GONE);
        darkOverlay.setClickable(true);

        activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        activityIndicator.setVisibility(View.GONE);
        // The spinner is 50 dp square and centred in the frame. It is added after darkOverlay so
        // it draws above it.
        activityIndicator.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(this, 50), GlobalFunctions.getDIP(this, 50), Gravity.CENTER));

        finalFrame.addView(darkOverlay);
        finalFrame.addView(activityIndicator);
        setContentView(finalFrame, finalFrame.getLayoutParams());
    }

    /**
     * Handles the user's permission with regards to bluetooth permissions.
     *
     * @param requestCode  The request code passed when requesting the permissions
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request delivers empty results
        if ((requestCode == 1 || requestCode == 2) && grantResults.length > 0) {
            // Only the first result is checked, so a request counts as granted when its first
            // permission was granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // NEW_PERMISSION_ADDED is broadcast through the shared BluetoothControlModel 500
                // ms later on this thread's looper, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEW_PERMISSION_ADDED);
                    }
                }, 500);

            } else {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Permission not granted");
                // For code 1 the dialog text is the general Bluetooth warning, and for code 2 it
                // is the connect-permission warning. Both codes are covered, so the empty starting
                // value is always replaced before the dialog is built.
                String bluetoothPermissionString = "";
                if (requestCode == 1) {
                    bluetoothPermissionString = getResources().getString(R.string.bluetooth_permission_disabled_warning);
                }

                String connectPermissionString;
                if (requestCode == 2) {
                    connectPermissionString = getResources().getString(R.string.bluetooth_permission_connect_disabled_warning);
                } else {
                    connectPermissionString = bluetoothPermissionString;
                }

                CustomDialog limitedFunctionalityDialog = new CustomDialog(BaseActivity.this, getResources().getString(R.string.limited_functionality), connectPermissionString, null, DialogButtons.YES_NO);
                limitedFunctionalityDialog.setPositiveButton(getResources().getString(R.string.go_to_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to settings");
                        // Opens this app's system details page in a new task that is kept out of
                        // history and recents, so the user can grant the permission there.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                });

                limitedFunctionalityDialog.setNegativeButton(getResources().getString(R.string.cancel_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                    }
                });

                limitedFunctionalityDialog.create();
            }
        }
        // super runs for every request code, including ones this method does not handle, so the
        // framework can still deliver results to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps the keyboard hidden when the window first gets focus, and resizes the layout
        // instead of panning when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Counts started instances of this class across the app. onStop decrements it, and zero
        // means none of them is started.
        sessionDepth++;
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (getModel() == BaseModel.PHONE) {
            // On phones this removes the listener that onStop added when the last screen went to
            // the background. onResume adds it again unless wasInBackground is set.
            BluetoothControlModel.getSharedInstance().removeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Phone activities may have been registered by onStop, so they unregister here as well as
        // in onPause.
        if (getModel() == BaseModel.PHONE) {
            BluetoothControlModel.getSharedInstance().removeListener(this);
        }
        ignorableViews.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Bluetooth service state is checked again with this activity as context each time any
        // screen comes back.
        BluetoothControlModel.getSharedInstance().checkServiceState(this);

        isForeground = true;
        pausedActivity = false;

        // setFlags with value 0 and mask FLAG_KEEP_SCREEN_ON clears only that flag. The shared
        // isDimmed decides which way it goes, so a resumed screen follows the latest connection
        // state.
        if (isDimmed) {
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // During a reboot, a non-root activity pops itself from the static stack, gives top status
        // to the activity beneath and closes without animation. The task root instead rebuilds its
        // fragment through rebootActivity, which also ends the reboot.
        if (isRebooting) {
            if (!isTaskRoot()) {
                if (leftFragment.getClass() == CustomMapFragment.class) {
                    hasCustomMap = false;
                }

                leftFragment.setBeingKilled(true);
                leftFragment.disableTouches();

                activities.remove(activities.size() - 1);

                if (activities.size() > 0) {
                    BaseActivity backActivity = activities.get(activities.size() - 1);
                    GlobalFunctions.setTopActivity(backActivity);
                }

                finish();
                overridePendingTransition(0, 0);
            } else {
                rebootActivity();
            }
        }

        // Registers this activity with GapProtocolModel as the active base each time it resumes,
        // so the most recently resumed screen is the one used.
        GapProtocolModel.setBaseActive(this);

        // Listening resumes here after onPause removed it. A pending lost-connection dialog is
        // re-shown only when wasInBackground is set.
        if (!wasInBackground) {
            BluetoothControlModel.getSharedInstance().addListener(this);
        } else {
            if (alertDialoger != null) {
                if (!alertDialoger.isShowing()) {
                    alertDialoger.show();
                }
            }
        }

        wasInBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        pausedActivity = true;
        // Drops the pending triple-tap timeout and its handler. onTouch creates a new handler on
        // the next first tap.
        if (clickHandler != null) {
            clickHandler.removeCallbacks(clickTimeOut);
            clickHandler = null;
        }

        // Every paused activity stops listening to Bluetooth, so events reach only resumed
        // screens, except the phone background case in onStop.
        BluetoothControlModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The guard stops an unbalanced stop from pushing the counter below zero.
        if (sessionDepth > 0) {
            sessionDepth--;
        }

        // When the last started phone activity stops, that activity listens to Bluetooth again.
        // Events such as disconnects then still reach a screen while the app is in the background.
        if (sessionDepth == 0 && getModel() == BaseModel.PHONE) {
            BluetoothControlModel.getSharedInstance().addListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A code 42 result carries a companion-device ScanResult under EXTRA_DEVICE. On RESULT_OK
        // its device is added and connecting starts. NEWSCAN_DONE is broadcast either way, so
        // listeners learn the scan ended even when nothing was chosen.
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                ScanResult ress = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
                BluetoothDevice bd = ress.getDevice();
                BluetoothControlModel.getSharedInstance().addDevice(bd);
                BluetoothControlModel.getSharedInstance().connectToFoundDevices();
            }
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Visible sliders are closed on a configuration change and given empty fragments, because
        // their margins were computed from the old frame width.
        if (leftSliderView != null && leftSliderView.getVisibility() == View.VISIBLE) {
            leftSliderView.setVisibility(View.GONE);
            leftSliderFragment.setBeingKilled(true);
            leftSliderFragment = new BaseFragment();
            getSupportFragmentManager().beginTransaction().replace(leftSliderView.getId(), leftSliderFragment).commit();
            leftSliderFragment.setBeingKilled(false);
        }
        if (rightSliderView != null && rightSliderView.getVisibility() == View.VISIBLE) {
            rightSliderView.setVisibility(View.GONE);
            rightSliderFragment.setBeingKilled(true);
            rightSliderFragment = new BaseFragment();
            getSupportFragmentManager().beginTransaction().replace(rightSliderView.getId(), rightSliderFragment).commit();
            rightSliderFragment.setBeingKilled(false);
        }

        // Only tablets are re-weighted here. Phablets run updatePhabletLayout below instead, and
        // phones have no split.
        if (model == BaseModel.TABLET) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.5f));
                bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.5f));
            } else {
                topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.6f));
                bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f));
            }
        }

        // Forwards the new configuration to whichever fragments are set for this model. Null slots
        // are skipped.
        if (model == BaseModel.PHONE) {
            if (leftFragment != null) {
                leftFragment.onConfigurationChanged(newConfig);
            }
        } else {
            if (model == BaseModel.PHABLET) {
                updatePhabletLayout();
                mainLayout.requestLayout();
                mainLayout.invalidate();
            }

            if (leftFragment != null) {
                leftFragment.onConfigurationChanged(newConfig);
            }

            if (rightFragment != null) {
                rightFragment.onConfigurationChanged(newConfig);
            }

            if (bottomFragment != null) {
                bottomFragment.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * Enables touches on the left fragment once the enter animation of this activity is complete.
     */
    @Override
    public void onEnterAnimationComplete() {
        // Pairs with the disableTouches calls on phone forward switches, so the fragment of a
        // newly opened screen accepts input only once its enter transition ends.
        if (leftFragment != null) {
            leftFragment.enableTouches();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a fullscreen gauge is shown or the progress spinner is visible.
        if (CarDataModel.getSharedInstance().getFullscreenGauge() != null) {
            return;
        }

        if (activityIndicator.getVisibility() == View.VISIBLE) {
            return;
        }

        // The loop relies on killSelfPressed removing the view from floatingViews, for example
        // through removeFloatingWarning, because it always reads index 0.
        while (floatingViews.size() > 0) {
            floatingViews.get(0).killSelfPressed();
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Back");
        // With dialogs open, back goes only to the topmost one. It clicks that dialog's back
        // button only if the dialog is cancelable on back, has that button and has click
        // listeners; otherwise the press does nothing.
        if (!dialogStack.isEmpty()) {
            CustomDialog dialog = dialogStack.get(dialogStack.size() - 1);

            if (dialog.isCancelableOnBack() && dialog.getBackButton() != null && dialog.hasOnClickListeners()) {
                dialog.getBackButton().performClick();
            }
        } else {
            if (model == BaseModel.PHONE) {
                // backPressed blocks a second back while this activity finishes. A pending
                // lost-connection timer (connectionHandle) blocks back entirely until it is
                // cleared.
                if (!backPressed && connectionHandle == null) {
                    if (leftFragment.backAllowed()) {
                        if (leftFragment.getClass() == CustomMapFragment.class) {
                            hasCustomMap = false;
                        }

                        backPressed = true;
                        leftFragment.setBeingKilled(true);
                        leftFragment.disableTouches();

                        // Pops this activity from the static stack. The screen beneath gets top
                        // status, and its touches are disabled while the transition runs.
                        activities.remove(activities.size() - 1);
                        Log.d("----->", "BACK PRESSED: " + activities.size());

                        if (activities.size() > 0) {
                            BaseActivity backActivity = activities.get(activities.size() - 1);
                            backActivity.leftFragment.disableTouches();

                            GlobalFunctions.setTopActivity(backActivity);
                        }

                        finish();
                        // The slide-back animation is applied only when this is not the task root.
                        if (!isTaskRoot()) {
                            overridePendingTransition(R.animator.slide_in_back, R.animator.slide_out_back);
                        }
                    }
                }
            } else {
                // Back is offered to the fragments in this order: right slider, left slider,
                // bottom, right, left. Null slots are skipped. A CONTINUE result moves on to the
                // next one, and any other result ends the loop.
                boolean doFinish = false;
                for (int i = 0; i < 5; i++) {
                    BaseFragment currentFragment = leftFragment;

                    switch (i) {
                        case 0:
                            currentFragment = rightSliderFragment;
                            break;
                        case 1:
                            currentFragment = leftSliderFragment;
                            break;
                        case 2:
                            currentFragment = bottomFragment;
                            break;
                        case 3:
                            currentFragment = rightFragment;
                            break;
                        case 4:
                            currentFragment = leftFragment;
                            break;
                    }

                    if (currentFragment != null) {
                        BaseBackAction result = currentFragment.onBackPressed();

                        switch (result) {
                            case CONTINUE:
                                break;
                            case SWITCH_BACK:
                            case SWITCH_EMPTY:
                                // SWITCH_EMPTY puts an empty BaseFragment into the slot, and
                                // SWITCH_BACK restores the fragment's previous one. If backAllowed
                                // is false nothing changes, but the press is still consumed.
                                if (currentFragment.backAllowed()) {
                                    BaseFragment newFragment = new BaseFragment();

                                    if (result == BaseBackAction.SWITCH_BACK) {
                                        newFragment = currentFragment.getPreviousFragment();
                                    }

                                    switch (i) {
                                        case 0:
                                            switchFragment(newFragment, BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
                                            break;
                                        case 1:
                                            switchFragment(newFragment, BaseDestination.LEFT_SLIDER, BaseDirection.BACK);
                                            break;
                                        case 2:
                                            switchFragment(newFragment, BaseDestination.BOTTOM, BaseDirection.BACK);
                                            break;
                                        case 3:
                                            switchFragment(newFragment, BaseDestination.RIGHT, BaseDirection.BACK);
                                            break;
                                        case 4:
                                            switchFragment(newFragment, BaseDestination.LEFT, BaseDirection.BACK);
                                            break;
                                    }
                                }
                                doFinish = true;
                                break;
                            case FINISH_ACTIVITY:
                                // All three main fragments are flagged as being killed before the
                                // activity finishes.
                                leftFragment.setBeingKilled(true);
                                rightFragment.setBeingKilled(true);
                                bottomFragment.setBeingKilled(true);
                                finish();
                                doFinish = true;
                                break;
                            default:
                                doFinish = true;
                                break;
                        }

                        if (doFinish) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Start of functions used for showing HUD.
     */

    public void showHUDWithMode(final HUDMode mode, final GapProtocolListener listener) {
        // Uses request 0 for callers that pass no request value.
        showHUDWithMode(mode, 0, listener);
    }

    @SuppressWarnings("CanBeFinal")
    public void showHUDWithMode(final HUDMode mode, final int request, final GapProtocolListener listener) {
        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // closing.
        if (this.isFinishing()) {
            return;
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Showing new HUD dialog");
        dialog = new CustomDialog(this, mode);
        // Each HUD dialog is pushed on dialogStack and kept in dialog, so onBackPressed can reach
        // it and getDialog returns it.
        dialogStack.add(dialog);
        dialog.setListener(listener);
        dialog.create(request);
    }

    public boolean hasHUD(CustomDialog customDialog) {
        return dialogStack.contains(customDialog);
    }

    public void addHUD(CustomDialog customDialog) {
        // A dialog already on the stack is not added again, so repeated calls never duplicate it.
        if (!dialogStack.contains(customDialog)) {
            dialogStack.add(customDialog);
        }
    }

    public void removeHUD(CustomDialog customDialog) {
        // Removes the first matching entry. A dialog that is not on the stack leaves it unchanged.
        dialogStack.remove(customDialog);
    }

    /**
     * Switch fragment on current screen using the {@link BaseDestination} and {@link BaseDirection} parameters.
     *
     * @param newFragment The fragment that is to be added, removed or replaced
     * @param destination Destination of where the fragment should be added, removed or replaced
     * @param direction   Orientation of how the fragment should be added, removed or replaced
     */
    public void switchFragment(final BaseFragment newFragment, BaseDestination destination, final BaseDirection direction) {
        // Clears focus and hides the keyboard before any switch, so the outgoing view does not
        // keep input.
        forceLoseFocus();

        // On phones only the top activity switches. A call made on a lower activity is forwarded
        // to the last entry of the activities list.
        if (model == BaseModel.PHONE && this != activities.get(activities.size() - 1)) {
            activities.get(activities.size() - 1).switchFragment(newFragment, destination, direction);
            return;
        }

        if (direction == BaseDirection.REPLACE) {
            AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, String.format("Replace with: %s", newFragment.getClass().getName()));
        } else {
            if (direction == BaseDirection.BACK || direction == BaseDirection.BACK_NO_ANIM) {
                AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Going back to ");
            } else {
                AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, String.format("Going forward with: %s", newFragment.getClass().getName()));
            }
        }

        if (model == BaseModel.PHONE) {
            switch (direction) {
                // Closes this phone activity the way onBackPressed does, but without checking
                // backAllowed. newFragment is not used in this case.
                case BACK:
                    if (leftFragment.getClass() == CustomMapFragment.class) {
                        hasCustomMap = false;
                    }

                    leftFragment.setBeingKilled(true);
                    leftFragment.disableTouches();

                    activities.remove(activities.size() - 1);

                    if (activities.size() > 0) {
                        BaseActivity backActivity = activities.get(activities.size() - 1);
                        backActivity.leftFragment.disableTouches();

                        GlobalFunctions.setTopActivity(backActivity);
                    }

                    finish();
                    overridePendingTransition(R.animator.slide_in_back, R.animator.slide_out_back);
                    break;
                case FORWARD:
                    // Only one CustomMapFragment may be on the phone stack. A second forward
                    // switch to one returns without changing screens.
                    if (newFragment.getClass() == CustomMapFragment.class) {
                        if (hasCustomMap) {
                            return;
                        } else {
                            hasCustomMap = true;
                        }
                    }

                    newFragment.requiresDisabling = true;
                    // The fragment is parked under the next counter value, and a new BaseActivity
                    // is started with that key; its onCreate picks it up. For example, after two
                    // forward switches the third one uses key 3.
                    fragmentMap.put(++fragmentInstanceCount, newFragment);
                    // The current screen stops taking touches while the new activity slides in.
                    leftFragment.disableTouches();

                    Intent next = new Intent().setClass(this, BaseActivity.class);
                    next.putExtra("classID", fragmentInstanceCount);
                    startActivity(next);

                    overridePendingTransition(R.animator.slide_in, R.animator.slide_out);
                    break;
                // Swaps the fragment inside this activity without starting a new one. If the
                // transaction throws, the exception is printed and leftFragment is not changed.
                case REPLACE:
                    //noinspection CatchMayIgnoreException
                    try {
                        newFragment.enableTouches();
                        newFragment.requiresDisabling = false;
                        getSupportFragmentManager().beginTransaction().replace(mainLayout.getId(), newFragment, "fragment_grandchild_left").commit();
                        leftFragment.setBeingKilled(true);
                        leftFragment = newFragment;
                        leftFragment.setBeingKilled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Like BACK, but with no animation, and the screen beneath has its touches enabled
                // at once instead of disabled.
                case BACK_NO_ANIM:
                    if (leftFragment.getClass() == CustomMapFragment.class) {
                        hasCustomMap = false;

                    }

                    leftFragment.setBeingKilled(true);

                    activities.remove(activities.size() - 1);

                    if (activities.size() > 0) {
                        BaseActivity backActivity = activities.get(activities.size() - 1);
                        backActivity.leftFragment.enableTouches();

                        GlobalFunctions.setTopActivity(backActivity);
                    }

                    finish();
                    overridePendingTransition(0, 0);
                    break;
                // Like FORWARD, but with no CustomMapFragment check, no touch disabling and no
                // transition animation.
                case FORWARD_NO_ANIM:
                    fragmentMap.put(++fragmentInstanceCount, newFragment);
                    Intent nextNoAnim = new Intent().setClass(this, BaseActivity.class);
                    nextNoAnim.putExtra("classID", fragmentInstanceCount);
                    startActivity(nextNoAnim);

                    overridePendingTransition(0, 0);
                    break;
            }
        } else {
            // All replacements from one tablet or phablet call go into a single transaction. It is
            // committed with commitAllowingStateLoss, so a switch made after state is saved does
            // not throw.
            FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            newFragment.setScreenDestination(destination);

            // Sliders are created on first use and overlay the frame. An open slider covers two
            // fifths of the frame width from its edge.
            if (destination == BaseDestination.LEFT_SLIDER) {
                if (leftSliderFragment == null) {
                    createLeftSlideFragment();
                }
                leftSliderFragment.setBeingKilled(true);

                final FrameLayout.LayoutParams leftSliderDivider = (FrameLayout.LayoutParams) leftSliderView.getLayoutParams();

                // Both animations start two fifths of the frame width away and end at rest. The
                // integer division runs first: for a 1000 px frame, 1000 / 5 = 200, times 2 gives
                // 400. animInLeft then runs from -400 to 0, and animOutLeft from 400 to 0.
                final TranslateAnimation animInLeft = new TranslateAnimation(-finalFrame.getWidth() / 5 * 2, 0, 0, 0);
                final TranslateAnimation animOutLeft = new TranslateAnimation(finalFrame.getWidth() / 5 * 2, 0, 0, 0);

                // Hides the slider when the out animation ends.
                animOutLeft.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation arg0) {
                        leftSliderView.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    public void onAnimationStart(Animation arg0) {
                    }
                });

                animInLeft.setDuration(500);
                animOutLeft.setDuration(500);

                leftSliderView.setPadding(0, 0, GlobalFunctions.getDIP(this, 2), 0);
                leftSliderView.setBackgroundColor(GlobalFunctions.colorForAttribute(this, R.attr.color_segmented_border));
                leftSliderView.setVisibility(View.VISIBLE);

                fragmentTransaction.replace(leftSliderView.getId(), newFragment);
                newFragment.setBeingKilled(false);

                // An empty BaseFragment closes the slider by moving it off the left edge: left
                // margin -400 and right margin 1000 for a 1000 px frame. The out animation runs
                // only if the slider held real content.
                if (newFragment.getClass() == BaseFragment.class) {
                    leftSliderDivider.leftMargin = -finalFrame.getWidth() / 5 * 2;
                    leftSliderDivider.rightMargin = finalFrame.getWidth();

                    leftSliderView.setLayoutParams(leftSliderDivider);

                    if (leftSliderFragment.getClass() != BaseFragment.class) {
                        leftSliderView.startAnimation(animOutLeft);
                    }
                } else {
                    // Real content opens the slider over the left two fifths, with left margin 0
                    // and right margin three fifths of the width (600 for a 1000 px frame). The in
                    // animation runs only if the slider was empty before.
                    leftSliderDivider.leftMargin = 0;
                    leftSliderDivider.rightMargin = finalFrame.getWidth() / 5 * 3;

                    leftSliderView.setLayoutParams(leftSliderDivider);

                    newFragment.setScreenDestination(BaseDestination.LEFT_SLIDER);

                    if (leftSliderFragment.getClass() == BaseFragment.class) {
                        leftSliderView.startAnimation(animInLeft);
                    }
                }
                leftSliderFragment = newFragment;
            }

            // Mirrors the left slider on the right edge. Opening sets the left margin to three
            // fifths of the width and the right margin to 0. Closing sets the left margin to the
            // full width, moving the panel past the right edge.
            if (destination == BaseDestination.RIGHT_SLIDER) {
                if (rightSliderFragment == null) {
                    createRightSlideFragment();
                }
                rightSliderFragment.setBeingKilled(true);

                final FrameLayout.LayoutParams rightSliderDivider = (FrameLayout.LayoutParams) rightSliderView.getLayoutParams();

                // For a 1000 px frame, animInRight runs from 400 to 0 and animOutRight from -400
                // to 0. Unlike the left side, no listener hides this view after the out animation,
                // so closing relies on the margins alone.
                final TranslateAnimation animInRight = new TranslateAnimation(finalFrame.getWidth() / 5 * 2, 0, 0, 0);
                final TranslateAnimation animOutRight = new TranslateAnimation(-finalFrame.getWidth() / 5 * 2, 0, 0, 0);

                animInRight.setDuration(500);
                animOutRight.setDuration(500);

                rightSliderView.setPadding(GlobalFunctions.getDIP(this, 2), 0, 0, 0);
                rightSliderView.setBackgroundColor(GlobalFunctions.colorForAttribute(this, R.attr.color_segmented_border));
                rightSliderView.setVisibility(View.VISIBLE);

                fragmentTransaction.replace(rightSliderView.getId(), newFragment);
                newFragment.setBeingKilled(false);

                if (newFragment.getClass() == BaseFragment.class) {
                    rightSliderDivider.leftMargin = finalFrame.getWidth();
                    rightSliderDivider.rightMargin = -finalFrame.getWidth() / 5 * 2;

                    rightSliderView.setLayoutParams(rightSliderDivider);

                    if (rightSliderFragment.getClass() != BaseFragment.class) {
                        rightSliderView.startAnimation(animOutRight);
                    }
                } else {
                    rightSliderDivider.leftMargin = finalFrame.getWidth() / 5 * 3;
                    rightSliderDivider.rightMargin = 0;

                    rightSliderView.setLayoutParams(rightSliderDivider);

                    newFragment.setScreenDestination(BaseDestination.RIGHT_SLIDER);

                    if (rightSliderFragment.getClass() == BaseFragment.class) {
                        rightSliderView.startAnimation(animInRight);
                    }
                }
                rightSliderFragment = newFragment;
            }

            // LEFT and LEFT_NO_SWITCH both replace the fragment in leftLayout. Only LEFT later
            // resets the right slot and the layout visibility.
            if (destination == BaseDestination.LEFT || destination == BaseDestination.LEFT_NO_SWITCH) {
                leftFragment.setBeingKilled(true);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 100);

                fragmentTransaction.replace(leftLayout.getId(), newFragment);
                newFragment.setBeingKilled(false);
                leftFragment = newFragment;
            }

            if (destination == BaseDestination.LEFT_FULL) {
                leftFragment.setBeingKilled(true);
                final Fragment oldFragment = leftFragment;
                final FragmentTransaction transaction = fragmentTransaction;

                // The old left fragment is removed in a separate transaction 100 ms later. The
                // replace below targets leftFullLayout, and a fragment-manager replace removes
                // only fragments in that container, not one sitting in leftLayout.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
                    }
                }, 100);

                fragmentTransaction.replace(leftFullLayout.getId(), newFragment);
                newFragment.setBeingKilled(false);
                leftFragment = newFragment;
            }

            // Clearing isGoingToDestroyRightScreen cancels a pending reset of the right slot
            // scheduled by a recent LEFT or LEFT_FULL switch, so an explicit right switch within
            // those 100 ms is kept.
            if (destination == BaseDestination.RIGHT) {
                isGoingToDestroyRightScreen = false;
                rightFragment.setBeingKilled(true);

                fragmentTransaction.replace(rightLayout.getId(), newFragment);
                newFragment.setBeingKilled(false);
                rightFragment = newFragment;

                // Switching in an empty BaseFragment does not hide the right layout. Only real
                // content makes the layout and the separator visible.
                if (!newFragment.getClass().equals(BaseFragment.class)) {
                    rightLayout.setVisibility(View.VISIBLE);
                    verticalSeparator.setVisibility(View.VISIBLE);
                }

                updatePhabletLayout();
                mainLayout.requestLayout();
            }

            if (destination == BaseDestination.BOTTOM) {
                bottomFragment.setBeingKilled(true);

                fragmentTransaction.replace(bottomLayout.getId(), newFragment);
                newFragment.setBeingKilled(false);
                bottomFragment = newFragment;

                // The bottom layout's visibility and bottomShow follow whether the new fragment is
                // a plain BaseFragment.
                if (newFragment.getClass().equals(BaseFragment.class)) {
                    bottomLayout.setVisibility(View.GONE);
                    bottomOnScreen(false);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomOnScreen(true);
                }

                updatePhabletLayout();
                mainLayout.requestLayout();
            }

            // Commits every replacement queued above. The follow-up work below runs on later,
            // separate calls.
            fragmentTransaction.commitAllowingStateLoss();

            // 100 ms after a LEFT switch to real content, the right slot is emptied unless a RIGHT
            // switch has happened since. The normal split is then restored with leftFullLayout
            // hidden.
            if (destination == BaseDestination.LEFT && newFragment.getClass() != BaseFragment.class) {
                isGoingToDestroyRightScreen = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isGoingToDestroyRightScreen) {
                            switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                        }

                        leftFullLayout.setVisibility(View.GONE);
                        leftLayout.setVisibility(View.VISIBLE);
                        rightLayout.setVisibility(View.VISIBLE);
                        verticalSeparator.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }

            // After a LEFT_FULL switch to real content, the same check runs, but then the split is
            // hidden so the left frame, showing leftFullLayout, takes the whole top row.
            if (destination == BaseDestination.LEFT_FULL && newFragment.getClass() != BaseFragment.class) {
                isGoingToDestroyRightScreen = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isGoingToDestroyRightScreen) {
                            switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                        }

                        leftFullLayout.setVisibility(View.VISIBLE);
                        leftLayout.setVisibility(View.GONE);
                        rightLayout.setVisibility(View.GONE);
                        verticalSeparator.setVisibility(View.GONE);
                    }
                }, 100);
            }

            // Some screens bring companion changes, each made through its own switch and
            // transaction. The main menu empties the bottom, the device connection screen empties
            // left and bottom, and LVFragment empties right and bottom.
            if (newFragment.getClass() == MainMenuFragment.class) {
                switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }

            if (newFragment.getClass() == DeviceConnectionFragment.class) {
                switchFragment(new BaseFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }

            if (newFragment.getClass() == LVFragment.class) {
                switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }
        }
    }

    /**
     * Overridden function by using the {@link BluetoothDataListener} interface. In order to give Bluetooth a state listener events can be sent by the the {@link BluetoothControlModel}
     * here controlling the GUI.
     *
     * @param event Which event to process
     */
    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // This first switch runs even while Bluetooth is overridden; it handles keep-screen-on and
        // vibration. The second switch, after the override check, drives navigation, overlays and
        // dialogs.
        switch (event) {
            case REGAINED_CONNECTION:
            case CONNECT:
                isDimmed = false;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case LOST_CONNECTION:
                isDimmed = true;
                getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case WANTS_VIBRATION:
                int vibMS = CarDataModel.getSharedInstance().getCurrentVibrationTime();
                // A vibration time of zero skips vibrating. Any other value is passed as
                // milliseconds to a one-shot effect at default amplitude.
                if (vibMS != 0) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot((long) vibMS, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                break;
        }

        // While Bluetooth is overridden, events stop here, so no screen switches, overlays or
        // resets take place.
        if (BluetoothControlModel.getSharedInstance().isOverridingBluetooth()) {
            Log.d("TEST", "OVERRIDE BLUETOOTH");
            return;
        }

        switch (event) {
            case CONNECT:
                // The loop relies on each dismissed dialog leaving dialogStack, because it always
                // reads index 0.
                while (dialogStack.size() > 0) {
                    CustomDialog confirmationDialog = dialogStack.get(0);
                    confirmationDialog.dismiss();
                }

                // On CONNECT the next screen opens without animation. The variant that uses
                // StartechConnectionFragment gets its info fragment; otherwise the main menu
                // opens, unless the user starts in the dashboard.
                if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                    switchFragment(new StartechInfoFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                } else {
                    if (!GlobalFunctions.userWantsStartInDashboard()) {
                        switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                    }
                }
                break;
            case REGAINED_CONNECTION:
                // A pending timer means the lost-connection dialog may already be up or still
                // scheduled. Both are cancelled, so a quick reconnect leaves nothing on screen.
                if (connectionHandle != null) {
                    if (alertDialoger != null) {
                        alertDialoger.dismiss();
                        alertDialoger = null;
                    }

                    connectionHandle.removeCallbacks(runnable);
                    connectionHandle = null;
                }
                if (model == BaseModel.PHONE) {
                    leftFragment.overlayVisible(false);
                } else {
                    leftFragment.overlayVisible(false);
                    rightFragment.overlayVisible(false);
                    bottomFragment.overlayVisible(false);
                }
                break;
            case LOST_CONNECTION:
                if (model == BaseModel.PHONE) {
                    leftFragment.overlayVisible(true);
                } else {
                    leftFragment.overlayVisible(true);
                    rightFragment.overlayVisible(true);
                    bottomFragment.overlayVisible(true);
                }

                // For the variant whose APP() value matches case-insensitively, logs are saved as
                // soon as the connection drops.
                if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                    CarDataModel.trySaveLogs(getApplicationContext());
                }

                // The lost-connection dialog appears 1000 ms later, and only one timer or dialog
                // exists at a time. The runnable checks connectionHandle again, so a timer cleared
                // in the meantime shows nothing.
                if (alertDialoger == null && connectionHandle == null) {
                    connectionHandle = new Handler();
                    connectionHandle.postDelayed(runnable, 1000);
                }
                break;
            case DISCONNECT:
            case ERROR_DISCONNECT:
                // Both disconnect kinds go through resetApp, which ignores repeat calls while a
                // reset is pending or in progress.
                resetApp();
                break;
            case SUDDEN_DASHBOARD:
                switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                break;
            case ENTERING_INTEGRATED_INTERFACE:
                switchFragment(new IntegratedFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);

                if (model != BaseModel.PHONE) {
                    leftFragment.overlayVisible(true);
                    rightFragment.overlayVisible(true);

                    if (model == BaseModel.PHABLET) {
                        bottomOnScreen(true);
                    }
                }
                break;
            case LEAVING_INTEGRATED_INTERFACE:
                // On phones the bottom BACK switch, which closes the current activity, happens
                // only while the integrated interface is in use. Other models always empty the
                // bottom slot.
                if (GapProtocolModel.singleton.isUsingIntegrateInterface() || model != BaseModel.PHONE) {
                    switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                }

                if (model != BaseModel.PHONE) {
                    leftFragment.overlayVisible(false);
                    rightFragment.overlayVisible(false);

                    if (model == BaseModel.PHABLET) {
                        bottomOnScreen(false);
                    }
                }
                break;
            case FORCE_DEBUG_SCREEN:
                DebugFragment bluetoothDebugScreen = new DebugFragment();
                bluetoothDebugScreen.setViewOnly(true);
                bluetoothDebugScreen.setProcessLog(BluetoothControlModel.getSharedInstance().getCurrentProcessLog());
                switchFragment(bluetoothDebugScreen, BaseDestination.RIGHT, BaseDirection.FORWARD);
                break;
            case BLUETOOTH_ERROR:
                // Resets only while the model still reports a connection.
                if (BluetoothControlModel.getSharedInstance().isConnected()) {
                    resetApp();
                }
                break;
            case LEAVING_TO_MAIN_MENU:
                // Closes phone activities from the top until one whose left fragment is the main
                // menu is on top. Before each one closes, its pending dialogs get response 6 and
                // are dropped. isRebooting is set around each finish, and the method returns if
                // the stack empties.
                BaseActivity currentActivity = activities.get(activities.size() - 1);
                while (currentActivity.getLeftFragment().getClass() != MainMenuFragment.class) {
                    isRebooting = true;

                    while (currentActivity.dialogStack.size() > 0) {
                        CustomDialog confirmationDialog = currentActivity.dialogStack.get(currentActivity.dialogStack.size() - 1);
                        confirmationDialog.notifyResponseListener(6);
                        currentActivity.dialogStack.remove(confirmationDialog);
                    }
                    currentActivity.getLeftFragment().setBeingKilled(true);
                    currentActivity.getLeftFragment().disableTouches();

                    activities.remove(currentActivity);

                    currentActivity.finish();
                    currentActivity.overridePendingTransition(0, 0);

                    isRebooting = false;

                    if (activities.size() == 0) {
                        return;
                    }

                    currentActivity = activities.get(activities.size() - 1);
                }
                break;
        }
    }

    /**
     * On tablets and phablets, fullscreen hides the top row and the separator so the bottom layout
     * fills the column. Leaving fullscreen shows all three and lets updatePhabletLayout reapply
     * the phablet rules. Phones only record the flag.
     */
    public void goFullscreen(boolean fullscreen) {
        if (model == BaseModel.TABLET || model == BaseModel.PHABLET) {
            if (fullscreen) {
                topLayout.setVisibility(View.GONE);
                horizontalSeparator.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                // The flag is cleared before updatePhabletLayout runs, because that method calls
                // goFullscreen(true) while the flag is set.
                isFullscreen = fullscreen;
                topLayout.setVisibility(View.VISIBLE);
                horizontalSeparator.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);

                updatePhabletLayout();
            }
        }

        isFullscreen = fullscreen;
    }

    @SuppressWarnings("SameParameterValue")
    public void bottomOnScreen(boolean onScreen) {
        if (model == BaseModel.PHONE) {
            return;
        }

        // Only a real change updates the layout, so repeated calls with the same value do nothing.
        if (bottomShow != onScreen) {
            bottomShow = onScreen;

            updatePhabletLayout();
            mainLayout.requestLayout();
        }
    }

    /**
     * Landscape phablets show either the top row or the bottom, never both, and bottomShow picks
     * the bottom. In portrait the top row is shown, and the bottom is added only when it holds
     * more than a plain BaseFragment.
     */
    public void updatePhabletLayout() {
        if (model != BaseModel.PHABLET) {
            return;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isFullscreen) {
                // goFullscreen(true) does not call back into this method, so there is no
                // recursion.
                goFullscreen(true);
            } else {
                if (bottomShow) {
                    topLayout.setVisibility(View.GONE);
                    horizontalSeparator.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.VISIBLE);
                    horizontalSeparator.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (isFullscreen) {
                goFullscreen(true);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                horizontalSeparator.setVisibility(View.VISIBLE);

                if (bottomFragment.getClass().equals(BaseFragment.class)) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // region Debug overlay
    private int xDelta;

    /**
     * dealWithTouches is onTouch's return value: it is true from the third tap until the finger
     * lifts. slidingViewBack marks a drag that starts with the overlay already open.
     */
    private boolean dealWithTouches = false, slidingViewBack = false;

    /**
     * A triple tap on a device with the debug compile feature slides in the debug overlay.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw x is measured on the screen, so it stays stable while the overlay's margins move
        // beneath the finger.
        int x = (int) motionEvent.getRawX();

        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (device != null && device.hasCompileFeature(1)) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The first tap of a burst starts a 100 ms timeout that resets the counter, so all
                // three taps must land within that window.
                if (currentTouch == 0) {
                    clickHandler = new Handler();
                    clickHandler.postDelayed(clickTimeOut, 100);
                }

                currentTouch++;
                // On the third tap the gesture takes over touches until release.
                if (currentTouch == 3) {
                    dealWithTouches = true;

                    // The overlay and its fragment are built once, then reused until a release
                    // closes them.
                    if (debugFragment == null) {
                        newView = GlobalFunctions.createVerticalLayout(this);
                        newView.setId(View.generateViewId());
                        newView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        newView.setVisibility(View.GONE);

                        debugFragment = new DebugFragment();
                        debugFragment.setDebugMode(true);

                        getSupportFragmentManager().beginTransaction().add(newView.getId(), debugFragment, "fragment_debug_overlay").commit();
                    }

                    // A hidden overlay is inserted under invisibleView and parked one frame width
                    // off the left edge. An overlay that is already visible is snapped to margins
                    // 0, and the drag then slides it back.
                    if (newView.getVisibility() == View.GONE) {
                        finalFrame.removeView(invisibleView);
                        finalFrame.addView(newView);
                        finalFrame.addView(invisibleView);

                        FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        tmpParams.leftMargin = -getFinalFrame().getWidth();
                        tmpParams.rightMargin = finalFrame.getWidth();
                        newView.setLayoutParams(tmpParams);
                        newView.setVisibility(View.VISIBLE);
                    } else {
                        FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        tmpParams.leftMargin = 0;
                        tmpParams.rightMargin = 0;
                        newView.setLayoutParams(tmpParams);
                        slidingViewBack = true;
                    }

                    // Drag distance is measured from the x of this third tap.
                    xDelta = x;
                }

                // The counter restarts after three taps, so the next triple tap starts from zero.
                if (currentTouch >= 3) {
                    currentTouch = 0;
                }

            }

            // While newView exists, every move updates its margins from the distance the finger
            // has moved since the third tap.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (newView != null) {
                    if (!slidingViewBack) {
                        FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        // For an opening drag with a 1000 px frame and a 300 px move, the margins
                        // become left -1300 and right 700.
                        tmpParams.leftMargin = -finalFrame.getWidth() - (x - xDelta);
                        tmpParams.rightMargin = finalFrame.getWidth() - (x - xDelta);
                        newView.setLayoutParams(tmpParams);
                    } else {
                        FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
                        // For a drag that starts with the overlay open, the margins follow the
                        // finger directly: a 300 px move gives left 300 and right -300.
                        tmpParams.leftMargin = x - xDelta;
                        tmpParams.rightMargin = -(x - xDelta);
                        newView.setLayoutParams(tmpParams);
                    }
                }
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The overlay stays open when an opening drag reached at least half the width, or
                // a closing drag moved no more than half the width left. With a 1000 px frame that
                // means x - xDelta >= 500 when opening, or >= -500 when closing.
                if (((x - xDelta >= finalFrame.getWidth() / 2) && !slidingViewBack) || ((x - xDelta >= -finalFrame.getWidth() / 2) && slidingViewBack)) {
                    FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
                    tmpParams.leftMargin = 0;
                    tmpParams.rightMargin = 0;
                    newView.setLayoutParams(tmpParams);
                    debugLayout.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise the overlay is hidden and both references are dropped, so the next
                    // triple tap builds a new DebugFragment.
                    debugFragment = null;
                    slidingViewBack = false;
                    if (newView != null) {
                        newView.setVisibility(View.GONE);
                    }
                    newView = null;
                }
                dealWithTouches = false;
            }

            return dealWithTouches;
        }
        return false;
    }

    /**
     * Created on the first tap of a burst and cleared in onPause, which also cancels its pending
     * timeout.
     */
    private Handler clickHandler = null;
    private int currentTouch = 0;
    /**
     * Resets the tap counter 100 ms after the first tap of a burst.
     */
    private final Runnable clickTimeOut = new Runnable() {
        @Override
        public void run() {
            currentTouch = 0;
        }
    };

    /**
     * Builds the left slider hidden, holding an empty BaseFragment. The views above it are then
     * re-added in order, so the slider sits over the content but under the debug overlay and the
     * touch filler.
     */
    @SuppressWarnings("deprecation")
    private void createLeftSlideFragment() {
        leftSliderView = GlobalFunctions.createHorizontalLayout(this);
        leftSliderView.setId(View.generateViewId());
        leftSliderView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftSliderView.setVisibility(View.GONE);

        leftSliderFragment = new BaseFragment();
        getSupportFragmentManager().beginTransaction().add(leftSliderView.getId(), leftSliderFragment, "fragment_debug_overlay").commit();

        // The touch filler and debug overlay are removed and re-added after the slider so they
        // stay above it.
        finalFrame.removeView(invisibleView);

        if (newView != null) {
            finalFrame.removeView(newView);
        }
        finalFrame.addView(leftSliderView);
        if (newView != null) {
            finalFrame.addView(newView);
        }
        finalFrame.addView(invisibleView);
    }

    /**
     * Same as the left slider builder, but for the right edge.
     */
    @SuppressWarnings("deprecation")
    private void createRightSlideFragment() {
        rightSliderView = GlobalFunctions.createHorizontalLayout(this);
        rightSliderView.setId(View.generateViewId());
        rightSliderView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rightSliderView.setVisibility(View.GONE);

        rightSliderFragment = new BaseFragment();
        getSupportFragmentManager().beginTransaction().add(rightSliderView.getId(), rightSliderFragment, "fragment_debug_overlay").commit();

        finalFrame.removeView(invisibleView);
        if (newView != null) {
            finalFrame.removeView(newView);
        }
        finalFrame.addView(rightSliderView);
        if (newView != null) {
            finalFrame.addView(newView);
        }
        finalFrame.addView(invisibleView);
    }

    /*
     * Functions used for popup alert's.
     */

    private final Runnable runnable = new Runnable() {
        // Runs 1000 ms after LOST_CONNECTION. It returns early when REGAINED_CONNECTION or
        // resetApp has already cleared connectionHandle.
        public void run() {
            if (connectionHandle == null) {
                return;
            }

            // The handle is left set after the dialog is built, so REGAINED_CONNECTION can still
            // find and dismiss it.
            AppLogging.log(AppLogging.LOG_GUI, 1, "Showing lost connection dialog");
            CustomDialog reconnectDialog = new CustomDialog(getThis(), getResources().getString(R.string.base_activity_lost_connection_title), getResources().getString(R.string.base_activity_lost_connection_text), null, DialogButtons.CONTINUE);

            reconnectDialog.setPositiveButton(getResources().getString(R.string.disconnect), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
                    // Disconnect clears the lost-connection flag and drops the device's queued
                    // queries. It then broadcasts DISCONNECT, which notifyBluetooth turns into
                    // resetApp.
                    BluetoothControlModel.getSharedInstance().getService().setHasLostConnection(false);
                    GapProtocolModel.removeQueriesFromDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                    BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.DISCONNECT);
                }
            });

            // The dialog cannot be dismissed by touching outside or pressing back; only its button
            // closes it.
            reconnectDialog.setCancelableOnTouchOutside(false);
            reconnectDialog.setCancelableOnBack(false);
            reconnectDialog.create();

            alertDialoger = reconnectDialog;

            // A dialog built while paused is stored but not shown. onResume shows it when
            // wasInBackground is set.
            if (!pausedActivity) {
                alertDialoger.show();
            }
        }
    };

    /**
     * Each warning starts transparent and owned by this activity. Type 1 flickers for 0.2 and type
     * 2 for 1.0. Their default dismiss timers are 0.2 and 3.0, type 3 gets no timer, and any other
     * type gets 1.0. A timer that is already set is kept.
     */
    public void addFloatingWarning(final FloatingWarningView floatingWarningView) {
        floatingViews.add(floatingWarningView);
        floatingWarningView.setAlpha(0);
        floatingWarningView.setOwner(this);
        // Every type ends with text size 200 and full alpha before it is added.
        if (floatingWarningView.getType() == 1) {
            floatingWarningView.flickerForDuration(0.2f);
            floatingWarningView.setTextSize(200);
            floatingWarningView.setAlpha(1);
            if (floatingWarningView.getDismissTimer() == null) {
                floatingWarningView.setDismissTimer(0.2f);
            }
        } else if (floatingWarningView.getType() == 2) {
            floatingWarningView.flickerForDuration(1.0f);
            floatingWarningView.setTextSize(200);
            floatingWarningView.setAlpha(1);
            if (floatingWarningView.getDismissTimer() == null) {
                floatingWarningView.setDismissTimer(3.0f);
            }
        } else if (floatingWarningView.getType() == 3) {
            floatingWarningView.setTextSize(200);
            floatingWarningView.setAlpha(1);
        } else {
            floatingWarningView.setTextSize(200);
            floatingWarningView.setAlpha(1);
            if (floatingWarningView.getDismissTimer() == null) {
                floatingWarningView.setDismissTimer(1.0f);
            }
        }
        // Added last, so the warning covers everything else in the frame.
        finalFrame.addView(floatingWarningView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * removeFloatingWarning is how onBackPressed's loop empties floatingViews, one view per
     * killSelfPressed.
     */
    public void removeFloatingWarning(FloatingWarningView view) {
        floatingViews.remove(view);
        finalFrame.removeView(view);
    }

    // ----------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------

    /**
     * Replaces the left fragment of this screen with the initial connection fragment and ends the reboot.
     */
    private void rebootActivity() {
        // The outgoing fragment is flagged before the replace. The new one is chosen by the same
        // rules as the first screen in onCreate.
        leftFragment.setBeingKilled(true);
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            leftFragment = new StartechConnectionFragment();
        } else {
            if (GlobalFunctions.userWantsStartInDashboard()) {
                leftFragment = new MapConnectFragment();
            } else {
                leftFragment = new DeviceConnectionFragment();
            }
        }

        // Replaces inside mainLayout, the single slot of the phone layout.
        getSupportFragmentManager().beginTransaction().replace(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
        leftFragment.setBeingKilled(false);

        // Clearing the static flag ends the reboot for every activity.
        isRebooting = false;
    }

    /**
     * Resets the application: clears the current data and goes back to the initial screen.
     */
    public void resetApp() {
        // A reset that is already requested or running makes this call do nothing, so several
        // disconnect events in a row lead to a single reset.
        if (hasRequestedReboot || isRebooting) {
            return;
        }

        Log.d("Reset", "Reset App");
        hasRequestedReboot = true;

        // The work is posted to this thread's looper, so it runs after the current event handling
        // has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                hasRequestedReboot = false;
                isDimmed = true;

                if (alertDialoger != null) {
                    alertDialoger.dismiss();
                }
                alertDialoger = null;
                // Nulling connectionHandle makes a lost-connection runnable that is still
                // scheduled return without showing anything.
                connectionHandle = null;

                getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                CarDataModel.getSharedInstance().clearCurrentData(getThis());
                WebDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().clearCurrentData();

                if (model == BaseModel.PHONE) {
                    // On phones the first activity in the list is the root. It becomes top and is
                    // marked rebooting.
                    BaseActivity firstActivity = activities.get(0);

                    if (firstActivity != null) {
                        GlobalFunctions.setTopActivity(firstActivity);
                        firstActivity.setRebooting();
                        // The root is rebuilt at once only when it is the only activity and
                        // visible. Otherwise it rebuilds in its own onResume once the activities
                        // above it are gone.
                        if (activities.size() == 1 && firstActivity.isForeground()) {
                            firstActivity.rebootActivity();
                        }
                    }

                    // Finishes every activity above the root, top first and without animation.
                    // hasCustomMap is cleared when a map screen is among them.
                    while (activities.size() > 1) {
                        BaseActivity baseActivity = activities.get(activities.size() - 1);
                        if (baseActivity.getLeftFragment().getClass() == CustomMapFragment.class) {
                            hasCustomMap = false;
                        }

                        BaseActivity.isRebooting = true;

                        baseActivity.getLeftFragment().setBeingKilled(true);
                        baseActivity.getLeftFragment().disableTouches();
                        activities.remove(baseActivity);

                        baseActivity.finish();
                        baseActivity.overridePendingTransition(0, 0);
                    }

                    // The root's theme is re-applied from the current display mode.
                    if (GlobalFunctions.useLightDisplayMode()) {
                        activities.get(0).setTheme(GlobalFunctions.customSettings.THEME_LIGHT());
                    } else {
                        activities.get(0).setTheme(GlobalFunctions.customSettings.THEME_DARK());
                    }

                } else {
                    // Tablets and phablets re-apply the theme on this activity, then return to the
                    // start state through switches.
                    if (GlobalFunctions.useLightDisplayMode()) {
                        getThis().setTheme(GlobalFunctions.customSettings.THEME_LIGHT());
                    } else {
                        getThis().setTheme(GlobalFunctions.customSettings.THEME_DARK());
                    }

                    // A dashboard start puts MapConnectFragment in the bottom slot. Otherwise
                    // fullscreen and bottom are cleared and the device connection screen goes to
                    // the right slot. The StartechConnectionFragment variant puts its fragment in
                    // the left slot.
                    if (!GlobalFunctions.customSettings.APP().equals("Startech")) {
                        if (GlobalFunctions.userWantsStartInDashboard()) {
                            switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                        } else {
                            goFullscreen(false);
                            bottomOnScreen(false);
                            switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD_NO_ANIM);
                        }
                    } else {
                        switchFragment(new StartechConnectionFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // region Utilities and helper functions.
    // ----------------------------------------------------------------------------------------

    public void showGlobalProgress() {
        // The dark overlay and the spinner are shown and hidden together, and onBackPressed checks
        // the spinner's visibility.
        darkOverlay.setVisibility(View.VISIBLE);
        activityIndicator.setVisibility(View.VISIBLE);
    }

    public void hideGlobalProgress() {
        darkOverlay.setVisibility(View.GONE);
        activityIndicator.setVisibility(View.GONE);
    }

    public void addIgnorableView(IgnoreFocus focus) {
        ignorableViews.add(focus);
    }

    /**
     * Hides the soft keyboard using the focused view's window token. Nothing happens when no view
     * has focus.
     */
    public void forceLoseFocus() {
        // Take the current focused view
        View currentView = getCurrentFocus();
        if(currentView != null){
            currentView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Lets the anonymous runnables in this class reach the activity without writing
     * BaseActivity.this.
     */
    private BaseActivity getThis() {
        return this;
    }

    public BaseActivity getBase() {
        return this;
    }

    // ----------------------------------------------------------------------------------------
    // endregion
    // ----------------------------------------------------------------------------------------
}
