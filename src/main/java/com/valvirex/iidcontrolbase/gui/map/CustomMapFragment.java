/*
 * Runs a full-screen dashboard that shows a connection status view until the connected tool is
 * ready, then swaps in a gauge cluster under a settings bar whose buttons depend on connection
 * state and device features. Bluetooth, car-data, protocol-query and web events all feed into it:
 * a regained connection sends query 10, whose reply can lead to query 48 and then finalSetup,
 * while a lost connection saves the log and brings back the status view. Logging is switched on
 * and off only through startLog and saveLog, which set CarDataModel's logging flags and drive a
 * blinking record icon. Car events also open and close the live-tune chooser, load a tune pack
 * from a cached XML file or download it and re-enter the same handler, and hide the map layout at
 * high speed. Listeners are registered in onResume and removed in onPause, so events reach the
 * fragment only while it is resumed.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.map.datastructures.DownloadingOverlay;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.iidcontrolbase.xml.LiveTunePackXMLParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CustomMapFragment extends BaseFragment implements GapProtocolListener, CarDataListener, BluetoothDataListener, WebDataListener, ElementSelectorDelegate {

    private static final boolean HAS_MAP = false;

    private LinearLayout mainLayout;
    private LinearLayout resizableLayout;
    private FrameLayout finalFrame;
    private ImageView logRecordingIcon;

    /**
     * isReady becomes true only in finalSetup and is cleared on lost connection, disconnect,
     * settings and back-to-menu; it gates setup in onResume and in the query 10 reply. isHighSpeed
     * is the latch for the speed hysteresis in notifyCar.
     */
    private boolean isReady, isOnLeft, isConnectedToTool, isHighSpeed;
    private boolean isLogging = false;
    private boolean hasSlider = false;
    private boolean commeBack, isDownloading;

    /**
     * Created anew in each onResume and set to null in onPause.
     */
    private Handler locationUpdateHandle;

    private Button saveButton;
    private Animation fadeOut, fadeIn;

    private DownloadingOverlay downloadingOverlay;
    private int totalToDownload;
    private int totalDownloaded;
    private int numberTileDownloaded;

    private LiveTuningChooserView liveTuningChooserView;
    private boolean canDrawPath;
    private BarOptionView settingsView;
    private SharedPreferences pref;

    private MapSettingsView mapSettingsView;
    private FrameLayout mapLayout;
    private MapConnectView connectView;
    private ClusterView clusterView;
    /**
     * The one child shown inside resizableLayout: connectView before setup and after a lost
     * connection, clusterView once finalSetup runs.
     */
    private View currentTopView;

    private int mapMode;

    /**
     * This flag also decides which buttons initSettingsBarButtons adds, so changing it should be
     * followed by a rebuild of the bar.
     */
    public boolean isConnectedToTool() {
        return isConnectedToTool;
    }

    public void setConnectedToTool(boolean isConnectedToTool) {
        this.isConnectedToTool = isConnectedToTool;
    }

    /**
     * Refers to the fragment from inside the anonymous click listeners, where this would mean the
     * listener.
     */
    private final CustomMapFragment that = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // notifyBluetooth ignores every event unless this override flag is set, so it is raised
        // before any listener is registered.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);

        setBaseActivity((BaseActivity) getActivity());

        // Starts disconnected, so the first bar built below holds only the disconnect and settings
        // buttons.
        setConnectedToTool(false);

        // This preference file supplies map_use_vertical_layout here and map_switch_activated in
        // the speed check in notifyCar.
        pref = getBaseActivity().getApplicationContext()
                .getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);

        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);

        // finalFrame stacks its children in the order they are added: mainLayout, the record icon,
        // the settings bar, then the tune chooser, so later ones draw on top.
        finalFrame = new FrameLayout(getBaseActivity());
        finalFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        initVars();

        connectView = new MapConnectView(getBaseActivity());
        // The status text is replaced by the ignition-off or booting strings in notifyBluetooth as
        // the connection changes.
        connectView.setStatusText(getBaseActivity().getResources().getString(R.string.device_connection_starting_snowmobile));

        LinearLayout right = GlobalFunctions.createVerticalLayout(getBaseActivity());
        right.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mapSettingsView = new MapSettingsView(getBaseActivity(), pref.getBoolean("map_use_vertical_layout", false));

        clusterView = new ClusterView(getBaseActivity());

        mapLayout = new FrameLayout(getBaseActivity());
        mapLayout.setId(View.generateViewId());

        // Fills its parent with a layout weight of 3; notifyCar toggles its visibility when the
        // speed crosses the thresholds.
        mapLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 3));

        // finalSetup swaps this for clusterView once the tool reports ready.
        currentTopView = connectView;

        resizableLayout = new LinearLayout(getBaseActivity());
        resizableLayout.setOrientation(LinearLayout.HORIZONTAL);
        resizableLayout.addView(currentTopView);
        resizableLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The cluster side comes from a separate preference file from the privacy preferences
        // above.
        SharedPreferences preferences = getBaseActivity().getApplicationContext()
                .getSharedPreferences("map_preferences", Context.MODE_PRIVATE);
        isOnLeft = preferences.getBoolean("cluster_on_left", false);

        if (pref.getBoolean("map_use_vertical_layout", false) && !isOnLeft) {
            mainLayout.addView(resizableLayout);
        } else {
            mainLayout.addView(resizableLayout);
        }

        // Stays false until finalSetup, so onResume and the query replies still run the setup
        // path.
        isReady = false;
        finalFrame.addView(mainLayout);

        mapMode = 0;

        if (!GlobalFunctions.userWantsLogAutomatically()) {
            isLogging = false;
        }

        settingsView = new BarOptionView(getBaseActivity());
        settingsView.resetHideCount();

        // Extending the bar puts the cluster into edit mode and retracting it leaves that mode.
        settingsView.setBarListener(new BarOptionView.BarOptionViewListener() {
            @Override
            public void didRetract() {
                clusterView.setEditMode(false);
            }

            @Override
            public void didExtend() {
                clusterView.setEditMode(true);
            }
        });

        // Stays hidden until a TUNING_OPENED or TUNING_SWITCH event shows it.
        liveTuningChooserView = new LiveTuningChooserView(getBaseActivity());
        liveTuningChooserView.setVisibility(View.GONE);

        // Called after finalFrame exists because the icon adds itself to that frame.
        createLogRecordingIcon();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP);
        finalFrame.addView(settingsView, params);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        finalFrame.addView(liveTuningChooserView, params);

        // With isConnectedToTool still false this yields two buttons; the bar is rebuilt by
        // finalSetup, onResume and a lost connection.
        initSettingsBarButtons();

        showAlertOnDashboardQuit();

        clusterView.loadInterface();

        return finalizeFragment(finalFrame);
    }

    /**
     * Builds a warning with a documentation link only when the dashboard was opened suddenly and
     * the first-time flag is already cleared; it is also called when the settings button is
     * pressed in that state, and that handler then returns without leaving.
     */
    private void showAlertOnDashboardQuit() {
        if (CarDataModel.getSharedInstance().isSuddenDashboard() &&
                !CarDataModel.getSharedInstance().isSuddenDashboardFirstTime()) {
            CharSequence message = getResources().getString(R.string.cant_quit_dashboard) + "\n\n";
            SpannableString link = new SpannableString(getResources().getString(R.string.click_here));

            String setLink;

            // Documentation link depends on the owner of the user's package
            if (WebDataModel.getSharedInstance().getUser().getOwner() == 10005) {
                setLink = getResources().getString(R.string.link_to_documentation_turboDynamics);

            } else if (WebDataModel.getSharedInstance().getUser().getOwner() == 10006) {
                setLink = getResources().getString(R.string.link_to_documentation_dandd);

            } else if (WebDataModel.getSharedInstance().getUser().getOwner() == 10004) {
                setLink = getResources().getString(R.string.link_to_documentation_hurricane);
            } else {
                setLink = "";
            }

            // Marks characters 0 to 10 of the click-here text as a link to the chosen URL.
            link.setSpan(new URLSpan(setLink), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Cannot quit dashboard dialog");
            CustomDialog warningDialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.warning_string),
                    TextUtils.concat(message, link), null, DialogButtons.CONTINUE);

            warningDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            warningDialog.create();
            // The flag is cleared after the dialog is created.
            CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(false);
        }

    }

    /**
     * Rebuilds the bar from scratch each time, so it can be called repeatedly; the order is
     * back-to-menu, disconnect, save, gauges, sliders, settings, with the optional ones skipped.
     * Buttons are 64dp square on tablets and phablets and 32dp on phones. For example, a connected
     * device with feature 1, global gauges enabled and no slider values gives five buttons, while
     * a disconnected state gives two.
     */
    private void initSettingsBarButtons() {
        int buttonWidth;
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            buttonWidth = GlobalFunctions.getDIP(getBaseActivity(), 64);
        else
            buttonWidth = GlobalFunctions.getDIP(getBaseActivity(), 32);

        int buttonHeight;
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            buttonHeight = GlobalFunctions.getDIP(getBaseActivity(), 64);
        else
            buttonHeight = GlobalFunctions.getDIP(getBaseActivity(), 32);

        settingsView.removeAllButtons();
        settingsView.setGravity(Gravity.CENTER);

        if (isConnectedToTool)
            settingsView.addButton(createBackToMenuButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);

        settingsView.addButton(createDisconnectButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);

        if (isConnectedToTool) {
            DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            // The save button uses the same feature 1 check as startLog and saveLog, so it appears
            // only when those methods will act.
            if (device != null) {
                if (device.hasActivedFeature(1))
                    settingsView.addButton(createSaveButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);
            }

            if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED())
                settingsView.addButton(createGaugeSelectButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);

            // hasSlider is set in notifyCar once any selected live value has a nonzero interval.
            if (hasSlider)
                settingsView.addButton(createSlidersButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);


        }

        settingsView.addButton(createSettingsButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, buttonWidth, buttonHeight);
    }

    private void initVars() {
        canDrawPath = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on each resume; no method shown here reads it.
        commeBack = true;

        locationUpdateHandle = new Handler();

        setFullScreen(true);
        // These registrations are undone in onPause, so events reach the fragment only while it is
        // resumed.
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);

        // Raised again because the settings and back-to-menu paths clear the override before
        // leaving.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
        CarDataModel.getSharedInstance().setAutosaving(true);

        CarDataModel.getSharedInstance().setIcon(getBaseActivity());

        // Reloaded on every resume so the cluster reflects changes made in other screens.
        clusterView.loadInterface();

        DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        // Only a connected device moves things forward: before setup the method either finishes at
        // once when tool mode is 1 or sends query 48 and waits for notifyListener; after setup it
        // only restarts logging if auto-logging is on and no log is running.
        if (data != null && data.isConnected()) {
            if (!isReady) {
                if (GapProtocolModel.getCurrentToolMode() == 1)
                    finalSetup();
                else
                    GapProtocolModel.request(48, this);

            } else if (!isLogging && GlobalFunctions.userWantsLogAutomatically())
                startLog();
        }

        if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0) {
            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
        }

        // Rebuilt so the bar matches the state reached above, including a finalSetup that may have
        // just run.
        initSettingsBarButtons();
    }

    @Override
    public void onPause() {
        // Pending protocol queries are removed along with the listeners, so a reply to query 48 or
        // 10 does not call setup while the fragment is paused.
        locationUpdateHandle = null;

        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);

        super.onPause();
    }

    /**
     * A visible tune chooser takes the back press: it is cancelled and the press is consumed;
     * otherwise the activity switches to an empty fragment.
     */
    @Override
    public BaseBackAction onBackPressed() {
        if (liveTuningChooserView
                .getVisibility() == View.VISIBLE) {
            liveTuningChooserView
                    .cancel();
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_EMPTY;

    }

    /**
     * Back is allowed only when connected and not set to start in the dashboard, in which case
     * fullscreen is turned off first. When start-in-dashboard is set, the user is asked to
     * disconnect instead, and when not connected back is always refused. Like onBackPressed, a
     * visible tune chooser is cancelled first and the press refused.
     */
    @Override
    public boolean backAllowed() {

        if (liveTuningChooserView
                .getVisibility() == View.VISIBLE) {
            liveTuningChooserView
                    .cancel();
            return false;
        }

        if (isConnectedToTool) {
            if (GlobalFunctions.userWantsStartInDashboard()) {
                alertMessage();
                return false;
            }
            getBaseActivity().goFullscreen(false);
            getBaseActivity().bottomOnScreen(false);
            return true;
        }

        return false;
    }

    private void alertMessage() {
        // Resources and the dialog need an attached activity, so nothing is shown once the
        // fragment is detached.
        if (getActivity() != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Asking for disconnect");
            CustomDialog warningDialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.main_menu_disconnect_title),
                    getResources().getString(R.string.main_menu_disconnect_text),
                    null,
                    DialogButtons.YES_NO);

            warningDialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                        // Only the yes button disconnects; no just logs the choice.
                        BluetoothControlModel.getSharedInstance().disconnect();
                    }
            );

            warningDialog.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
            warningDialog.create();
        }
    }

    /**
     * Returns a new dashboard instead of this instance, so menus and settings that use it as their
     * caller rebuild the dashboard when they return.
     */
    @Override
    public BaseFragment getPreviousFragment() {
        return new CustomMapFragment();
    }

    private Button createBackToMenuButton(Context context) {
        Button button = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.menu_black : R.drawable.menu_white);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed back to menu button from dashboard");

                 MainMenuFragment newf = new MainMenuFragment();
                 // The menu returns to a fresh dashboard in the bottom pane.
                 newf.setCaller(that.getPreviousFragment());
                 newf.setReturnDestination(BaseDestination.BOTTOM);

                BluetoothControlModel.getSharedInstance().setWantsBackToMenuFlag(true);

                // Tablets and phablets put the menu in the left pane and clear the bottom pane
                // with an empty fragment, so fullscreen is turned off here as well.
                if (getBaseActivity().getModel() == BaseModel.TABLET
                        || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().switchFragment(newf, BaseDestination.LEFT,
                            BaseDirection.BACK);
                    getBaseActivity().switchFragment(new BaseFragment(),
                            BaseDestination.BOTTOM, BaseDirection.BACK);

                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else {
                    // On phones with start-in-dashboard enabled, the dashboard is torn down the
                    // same way as in onBeingKilled (query 51, override cleared, log saved) before
                    // the menu replaces it without animation.
                    if (GlobalFunctions.userWantsStartInDashboard()) {
                        GapProtocolModel.request(51, (CustomMapFragment) getThis());
                        CarDataModel.getSharedInstance().setSuddenDashboard(false);
                        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);

                        isReady = false;

                        if (isConnectedToTool)
                            saveLog();

                        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);

                        getBaseActivity().switchFragment(newf, BaseDestination.LEFT,
                                BaseDirection.FORWARD_NO_ANIM);

                    } else
                        getBaseActivity().switchFragment(newf, BaseDestination.LEFT,
                                BaseDirection.BACK);
                }
            }
        });

        return button;
    }

    private Button createSlidersButton(Context context) {
        Button button = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.sliders : R.drawable.sliders_white);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only values that are selected for live display, have a nonzero interval and are
                // accessible to the current user are offered; notifyCar sets hasSlider without the
                // access check, so the button can exist while this list is empty, and then a tap
                // does nothing.
                ArrayList<ValueData> newValues = new ArrayList<>();
                for (ValueData data : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {
                    if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(data)
                            && data.getInterval() != 0
                            && data.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                        newValues.add(data);
                    }
                }

                if (newValues.size() == 0) {
                    return;
                }

                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    // On phones the slider screen covers the dashboard, so the Bluetooth override
                    // is dropped until onResume raises it again.
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                }

                MapValueSelectionFragment newFragment = new MapValueSelectionFragment();
                newFragment.setElements(newValues);
                newFragment.setHasSliders(true);

                getBaseActivity().switchFragment(newFragment,
                        BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
            }
        });

        return button;
    }

    /**
     * Builds the hidden blinking record dot in the top-right corner: 8dp with a 13dp top margin on
     * phones, 12dp with a 26dp top margin elsewhere, and a 15dp right margin in both cases.
     */
    private void createLogRecordingIcon() {
        logRecordingIcon = new ImageView(getBaseActivity());
        logRecordingIcon.setImageResource(R.drawable.record);
        logRecordingIcon.setVisibility(View.GONE);

        FrameLayout.LayoutParams params;

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 8),
                    GlobalFunctions.getDIP(getBaseActivity(), 8), Gravity.RIGHT | Gravity.TOP);
            params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 13),
                    GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
        } else {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 12),
                    GlobalFunctions.getDIP(getBaseActivity(), 12), Gravity.RIGHT | Gravity.TOP);
            params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 26),
                    GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
        }

        finalFrame.addView(logRecordingIcon, params);

    }

    /**
     * Offers two behaviours. Without auto-logging the button toggles between recording and saving,
     * and its icon switches between record and stop. With auto-logging it shows a diskette and
     * saves the running log. The button is kept in a field because its listeners change its
     * background.
     */
    private Button createSaveButton(Context context) {
        saveButton = GlobalFunctions.createButtonWithImage(context, R.drawable.record);


        if (!GlobalFunctions.userWantsLogAutomatically()) {
            // The starting icon reflects the logging state at the time the bar is rebuilt, so a
            // rebuild during a log still shows the stop icon.
            if (!isLogging)
                removeRecordAnimation();
            else
                saveButton.setBackgroundResource(GlobalFunctions.useLightDisplayMode() ?
                        R.drawable.stop_button_black : R.drawable.stop_button);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A save needs both the local flag and the model's logging-for-save flag; if
                    // either is false the tap starts a new log instead.
                    if (isLogging && CarDataModel.getSharedInstance().isLoggingForSave()) {
                        ((CustomMapFragment) getThis()).saveLog();
                        saveButton
                                .setBackgroundResource(R.drawable.record);
                        removeRecordAnimation();

                        Toast.makeText(getBaseActivity(),
                                getBaseActivity().getResources()
                                        .getString(R.string.log_saved_warning),
                                Toast.LENGTH_LONG).show();

                    } else {
                        ((CustomMapFragment) getThis()).startLog();

                        if (!GlobalFunctions.useLightDisplayMode())
                            saveButton
                                    .setBackgroundResource(R.drawable.stop_button);
                        else {
                            saveButton
                                    .setBackgroundResource(R.drawable.stop_button_black);
                        }

                        logRecordingIcon.setVisibility(View.VISIBLE);
                        startRecordAnimation();
                    }

                    saveButton.invalidate();

                }
            });
        } else {

            if (!GlobalFunctions.useLightDisplayMode())
                saveButton.setBackgroundResource(R.drawable.save_diskette);
            else
                saveButton.setBackgroundResource(R.drawable.save_diskette_light);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The final startLog runs after either branch, so in this mode a save is
                    // followed at once by a new log.
                    if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                        ((CustomMapFragment) getThis()).saveLog();
                        Toast.makeText(getBaseActivity(),
                                getBaseActivity().getResources()
                                        .getString(R.string.log_saved_warning),
                                Toast.LENGTH_LONG).show();
                    } else {
                        ((CustomMapFragment) getThis()).startLog();
                    }

                    ((CustomMapFragment) getThis()).startLog();
                }
            });
        }

        return saveButton;
    }

    /**
     * Blinks the dot by chaining two animations: the end of fadeIn starts fadeOut and the end of
     * fadeOut starts fadeIn, each lasting 800ms after a 500ms offset, so one full blink takes
     * 2600ms. The loop runs until removeRecordAnimation or saveLog clears the listeners. Each call
     * replaces both animation fields.
     */
    private void startRecordAnimation() {
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(800);
        fadeIn.setStartOffset(500);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logRecordingIcon.startAnimation(fadeOut);
            }
        });

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(800);
        fadeOut.setStartOffset(500);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logRecordingIcon.startAnimation(fadeIn);
            }
        });

        logRecordingIcon.startAnimation(fadeIn);
    }

    /**
     * Clearing the listeners breaks the chain, so the running animation ends without starting the
     * next one. The null checks cover calls made before the icon or the animations exist, as when
     * createSaveButton runs before any log was started.
     */
    private void removeRecordAnimation() {
        if (logRecordingIcon != null) {
            if (fadeIn != null && fadeOut != null) {
                fadeIn.setAnimationListener(null);
                fadeOut.setAnimationListener(null);
            }

            logRecordingIcon.setVisibility(View.GONE);
        }
    }

    private Button createSettingsButton(Context context) {
        Button button = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.ic_action_settings_light : R.drawable.ic_action_settings);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A suddenly opened dashboard cannot be left through settings; the warning is
                // shown and the tap ends there.
                if (CarDataModel.getSharedInstance().isSuddenDashboard()) {
                    showAlertOnDashboardQuit();
                    return;
                }

                // The running log is saved before leaving, and query 51 is sent with the view mode
                // set back to viewing logs, matching the teardown in onBeingKilled.
                if (isLogging) {
                    ((CustomMapFragment) getThis()).saveLog();
                    removeRecordAnimation();
                }

                CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
                GapProtocolModel.request(51, (CustomMapFragment) getThis());

                // Cleared so that the next onResume runs the setup path again.
                isReady = false;

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed setting button from dashboard");
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);

                SettingsMainFragment newFragment = new SettingsMainFragment();
                newFragment.setCaller(that.getPreviousFragment());
                newFragment.setReturnDestination(BaseDestination.BOTTOM);

                BaseDestination destinationSettings = BaseDestination.BOTTOM;

                // Records where settings were opened from, as an integer code.
                GlobalFunctions.setSettingsFromWhere(2);

                // Tablets and phablets open settings in the left pane and clear the bottom pane,
                // so fullscreen is also turned off there.
                if (getBaseActivity().getModel() == BaseModel.TABLET
                        || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    destinationSettings = BaseDestination.LEFT;

                    getBaseActivity().switchFragment(newFragment,
                            destinationSettings, BaseDirection.FORWARD);
                    getBaseActivity().switchFragment(new BaseFragment(),
                            BaseDestination.BOTTOM, BaseDirection.FORWARD);

                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else {
                    getBaseActivity().switchFragment(newFragment,
                            destinationSettings, BaseDirection.FORWARD);
                }
            }
        });

        return button;
    }

    private Button createDisconnectButton(Context context) {
        Button button = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.disconnect_light : R.drawable.disconnect);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed disconnect from dashboard");
                // prepareDisconnect runs before the disconnect call, so the flags are cleared and
                // the log is saved first.
                prepareDisconnect();

                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });

        return button;
    }

    private Button createGaugeSelectButton(Context context) {
        Button button = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.gauge_select_light : R.drawable.gauge_select);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clusterView.openMapGaugeSelectionFragment();
            }
        });

        return button;
    }

    /**
     * Resets the fragment to its disconnected state: flags cleared, chooser hidden and log saved.
     * If the model defines a speed index (anything but -1), that value is set to 0 with a
     * wall-clock millisecond timestamp, so the gauges stop showing the last speed.
     */
    private void prepareDisconnect() {
        long timestamp = Calendar.getInstance().getTimeInMillis();

        isReady = false;
        isConnectedToTool = false;

        if (liveTuningChooserView != null)
            liveTuningChooserView.setVisibility(View.GONE);

        saveLog();

        if (CarDataModel.SPECIAL_SPEED != -1) {
            ValueData data = CarDataModel.getSharedInstance()
                    .getSnowmobileArray()
                    .get(CarDataModel.SPECIAL_SPEED);
            CarDataModel.getSharedInstance().setCurrentValue(0, 0, data, timestamp);
        }
    }

    /**
     * Acts only when a device is present with feature 1; otherwise nothing changes, not even
     * isLogging. It detaches the blink listeners, sets saving-anyway, turns both model logging
     * flags off and clears the per-value live state of every selected value. The dot itself is
     * hidden only by removeRecordAnimation.
     */
    private void saveLog() {
        DeviceData data = BluetoothControlModel.getSharedInstance()
                .getCurrentlyUsedDevice();
        if (data != null) {
            if (data.hasActivedFeature(1)) {
                if (fadeIn != null && fadeOut != null) {
                    fadeIn.setAnimationListener(null);
                    fadeOut.setAnimationListener(null);
                }

                CarDataModel.getSharedInstance().setSavingAnyway(true);

                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
                CarDataModel.getSharedInstance().setLoggingForSave(false);

                for (ValueData vdata : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                    vdata.clearLVState();
                }
                isLogging = false;
            }
        }
    }

    /**
     * Uses the same device and feature 1 gate as saveLog, and turns on logging, logging-for-save
     * and autosave in the model. When a tune pack with a current tune exists and a jukebox index
     * is defined, the tune's index is written into that value, so the log starts with the active
     * tune recorded.
     */
    private void startLog() {
        DeviceData data = BluetoothControlModel.getSharedInstance()
                .getCurrentlyUsedDevice();
        if (data != null) {
            if (data.hasActivedFeature(1)) {
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
                CarDataModel.getSharedInstance().setLoggingForSave(true);
                CarDataModel.getSharedInstance().setAutosaving(true);

                if (CarDataModel.getSharedInstance().getTunePack() != null
                        && CarDataModel.getSharedInstance().getTunePack().getCurrentTune() != null
                        && CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                    ValueData dataV = CarDataModel.getSharedInstance()
                            .getSnowmobileArray()
                            .get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
                    LiveTune tune = CarDataModel.getSharedInstance().getTunePack()
                            .getCurrentTune();
                    long timestamp = Calendar.getInstance().getTimeInMillis();
                    CarDataModel.getSharedInstance().setCurrentValue(tune.getIndex(), 0, dataV, timestamp);
                }

                if (GlobalFunctions.userWantsLogAutomatically()) {
                    // If the icon has not been created yet, the inner check returns early, so
                    // isLogging stays false and no blink starts.
                    if (logRecordingIcon == null) {
                        FrameLayout.LayoutParams params =
                                new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 12),
                                        GlobalFunctions.getDIP(getBaseActivity(), 12), Gravity.RIGHT | Gravity.TOP);

                        params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 26),
                                GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

                        if (logRecordingIcon == null)
                            return;

                        logRecordingIcon.setLayoutParams(params);
                    }

                    logRecordingIcon.setVisibility(View.VISIBLE);

                    startRecordAnimation();
                }

                isLogging = true;
            }
        }
    }

    /**
     * The cluster recomputes its layout after rotation or other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        clusterView.updateLayout();
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {

        // Events are ignored while another screen has taken over Bluetooth; the override is
        // cleared by settings, back-to-menu, sliders on phones and onBeingKilled.
        if(!BluetoothControlModel.getSharedInstance().isOverridingBluetooth()) {
            Log.d("TEST", "NOT OVERRIDE BLUETOOTH");
            return;
        }

        // Lost connection: the fragment returns to the connect view with logging stopped. The
        // speed is zeroed with a timestamp relative to the model's original timestamp, and only if
        // the array is long enough to hold that index.
        if (event == BluetoothEvent.LOST_CONNECTION) {
            isReady = false;
            isConnectedToTool = false;

            isHighSpeed = false;

            saveLog();

            long currTime = Calendar.getInstance().getTimeInMillis();
            long timestamp = currTime - CarDataModel.getSharedInstance().getOriginalTimestamp();

            if (CarDataModel.SPECIAL_SPEED != -1 && CarDataModel.getSharedInstance()
                    .getSnowmobileArray().size() > CarDataModel.SPECIAL_SPEED) {
                ValueData data = CarDataModel.getSharedInstance()
                        .getSnowmobileArray()
                        .get(CarDataModel.SPECIAL_SPEED);
                CarDataModel.getSharedInstance().setCurrentValue(0, 0, data, timestamp);
            }

            connectView.setStatusText(getString(R.string.map_ignition_off));

            // Rebuilt after isConnectedToTool is cleared, so only the disconnect and settings
            // buttons remain.
            initSettingsBarButtons();
            
            // Cleared even when saveLog did nothing because the device lacks feature 1.
            isLogging = false;

            currentTopView = connectView;

            resizableLayout.removeAllViews();
            resizableLayout.addView(currentTopView);
        }
        // Regained connection: query 10 is sent, and its reply in notifyListener decides whether
        // setup can run.
        if (event == BluetoothEvent.REGAINED_CONNECTION) {
            GapProtocolModel.request(10, this);
            connectView.setStatusText(getString(R.string.map_booting));
        }
        if (event == BluetoothEvent.DISCONNECT
                || event == BluetoothEvent.BLUETOOTH_ERROR) {

            // A full disconnect or Bluetooth error resets the whole app instead of just this
            // screen.
            getBaseActivity().resetApp();
        }
    }

    @Override
    public void notifyListener(GapQueryData reply) {
        // Cancelled queries, such as those removed in onPause, never trigger setup.
        if (reply.getQueryState() == GapQueryData.QUERY_STATE_CANCELLED)
            return;

        if (reply.getRequest() == 48) {
            finalSetup();
        }
        // Setup goes ahead only if the fragment is not yet ready, fail flag bit 4 is clear and
        // state flag bits 0x38 are all clear. For example, state flags 0x08 give 0x08 & 0x38 =
        // 0x08, which is nonzero, so the method returns. The currently used device must be
        // non-null here.
        if (reply.getRequest() == 10) {
            if (!(!isReady && (BluetoothControlModel.getSharedInstance()
                    .getCurrentlyUsedDevice().getToolFailFlags() & 4) == 0))
                return;
            if ((BluetoothControlModel.getSharedInstance()
                    .getCurrentlyUsedDevice().getToolStateFlags() & 0x38) != 0)
                return;
            // When the tool is already in mode 1 setup runs at once; otherwise query 48 is sent
            // and its reply calls finalSetup.
            if (GapProtocolModel.getCurrentToolMode() != 1)
                GapProtocolModel.request(48, this);
            else
                finalSetup();
        }
    }

    /**
     * Handles each event with separate checks. An early return in the tune-switch or pack branches
     * also skips the speed check, the slider detection and the label update at the end.
     */
    @Override
    public void notifyCar(CarEvent event) {
        // Preselects the current tune before showing the chooser; the tune pack and its current
        // tune must both be non-null.
        if (event == CarEvent.TUNING_OPENED) {
            liveTuningChooserView
                    .setSelectedIndex(CarDataModel.getSharedInstance()
                            .getTunePack().getCurrentTune().getIndex());
            liveTuningChooserView.setDefaultText();
            liveTuningChooserView
                    .setVisibility(View.VISIBLE);
        }
        // Follows a tune change reported by the vehicle only while the chooser is hidden. The
        // first current value of the jukebox entry is taken as a tune index; with three tunes, a
        // value of 2 selects the third, while 3 or -1 is ignored.
        if (event == CarEvent.TUNING_SWITCH) {
            LiveTunePack pack = CarDataModel.getSharedInstance()
                    .getTunePack();
            if (pack == null || pack.getPackTunes().size() == 0)
                return;

            if (liveTuningChooserView
                    .getVisibility() == View.GONE
                    && CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                int index = (int) CarDataModel
                        .getSharedInstance()
                        .getSnowmobileArray()
                        .get(CarDataModel.SPECIAL_JUKEBOX_SELECT)
                        .getCurrentValue().get(0);

                if (!(index < 0 || index >= pack
                        .getPackTunes().size())) {
                    pack
                            .setCurrentTune(pack
                                    .getPackTunes()
                                    .get(index));
                    liveTuningChooserView
                            .setSelectedIndex(index);
                    liveTuningChooserView
                            .setDefaultText();
                    liveTuningChooserView
                            .setVisibility(View.VISIBLE);
                }
            }
        }
        if (event == CarEvent.TUNING_END) {
            LiveTunePack pack = CarDataModel
                    .getSharedInstance().getTunePack();

            if (liveTuningChooserView
                    .getVisibility() != View.GONE) {

                // The choice is sent to the tool and applied only when the pack has at least two
                // tunes and something is selected; with a single tune the chooser simply closes.
                if (pack != null && pack.getPackTunes().size() >= 2 && liveTuningChooserView.getSelectedIndex() >= 0 ) {
                    if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                        GapProtocolModel.sendIOControlForIndex(CarDataModel.SPECIAL_JUKEBOX_SELECT, 0, liveTuningChooserView
                                .getSelectedIndex());
                    }
                    CarDataModel
                            .getSharedInstance()
                            .getTunePack()
                            .setCurrentTune(
                                    CarDataModel
                                            .getSharedInstance()
                                            .getTunePack()
                                            .getPackTunes()
                                            .get(liveTuningChooserView
                                                    .getSelectedIndex()));
                }

                liveTuningChooserView
                        .setVisibility(View.GONE);
            }
        }
        // Loads the tune pack for the received pack ID from a cached file named after the ID.
        // Non-empty content is parsed and merged with the saved settings; empty content starts a
        // web download, and notifyWeb then writes the file and raises this event again.
        if (event == CarEvent.TUNE_PACKID_RECEIVED) {
            if (CarDataModel.getSharedInstance().getTunePack() == null)
                return;

            ExtraFileData extraData = new ExtraFileData(
                    String.format(Locale.CANADA, "%d.xml", CarDataModel
                            .getSharedInstance().getTunePack().getPackID()),
                    "LiveTunes",
                    1029);

            String xmlPack = extraData.getUTF8();

            if (!xmlPack.isEmpty()) {
                LiveTunePackXMLParser parser = (LiveTunePackXMLParser) GapXMLParser
                        .createParser("liveTunePack");
                parser.parseXML(xmlPack);

                LiveTunePack savedPack = CarDataModel
                        .getSharedInstance()
                        .getTunePack();

                // Clamps the saved default index to the parsed tune count, trying 1 and then 0.
                // For example, a saved default of 4 with three parsed tunes becomes 1; with one
                // tune it becomes 0; with none it stays 0 and the next check sets no default tune.
                if (savedPack.getDefaultIndex() >= parser
                        .getTunePack().getPackTunes().size()) {
                    savedPack.setDefaultIndex(1);
                    if (savedPack.getDefaultIndex() >= parser
                            .getTunePack().getPackTunes().size())
                        savedPack.setDefaultIndex(0);
                }

                if (savedPack.getDefaultIndex() < parser
                        .getTunePack().getPackTunes().size()) {
                    parser.getTunePack().setDefaultTune(
                            parser.getTunePack().getPackTunes()
                                    .get(savedPack.getDefaultIndex()));
                    parser.getTunePack().setCurrentTune(
                            parser.getTunePack().getDefaultTune());
                }

                // The saved default index and config are copied onto the parsed pack, which
                // replaces the saved pack further down.
                parser.getTunePack().setDefaultIndex(
                        savedPack.getDefaultIndex());
                parser.getTunePack().setDefaultConfig(
                        savedPack.getDefaultConfig());

                // Rebuilds the jukebox value's states, one per tune with equal minimum and
                // maximum, so each tune index maps to that tune's name.
                if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                    ValueData data = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
                    if (data.getStates() == null)
                        data.setStates(new ArrayList<>());
                    data.getStates().clear();

                    // count is the tune's position in the parsed list and serves as the bit
                    // number; a default config of 5 (binary 101) with three tunes shows the first
                    // and third tunes and hides the second.
                    int count = 0;
                    for (LiveTune tune : parser.getTunePack().getPackTunes()) {
                        StateData stateData = new StateData();
                        stateData.setStateName(tune.getTuneName());
                        stateData.setMinValue(tune.getIndex());
                        stateData.setMaxValue(tune.getIndex());
                        data.getStates().add(stateData);

                        // Each bit of the default config tells whether the matching tune is shown
                        tune.setShown((savedPack.getDefaultConfig() & (1 << count)) != 0);

                        count++;
                    }

                    // ORs flags 1 and 8 into the value type while keeping its existing bits, then
                    // marks the value as received and sets it to the default index.
                    data.setValueType(data.getValueType() | 1 | 8);
                    CarDataModel.getSharedInstance().setSnowmobileReceivedFlag(CarDataModel.SPECIAL_JUKEBOX_SELECT);

                    long timestamp = Calendar.getInstance().getTimeInMillis();

                    CarDataModel.getSharedInstance().setCurrentValue(savedPack.getDefaultIndex(), 0, data, timestamp);

                }

                // The parsed pack replaces the saved one with download state 0, and its owner
                // overrides the tuner ID of the current device.
                CarDataModel.getSharedInstance().setTunePack(parser.getTunePack());
                CarDataModel
                        .getSharedInstance()
                        .getTunePack()
                        .setDownloadState(0);

                clusterView.requestLayout();

                BluetoothControlModel
                        .getSharedInstance()
                        .getCurrentlyUsedDevice()
                        .setOverridenTunerID(
                                CarDataModel.getSharedInstance()
                                        .getTunePack().getOwner());
            } else {
                // Download state 1 is set while the request runs; notifyWeb sets state 2 if the
                // reply is not valid.
                CarDataModel
                        .getSharedInstance()
                        .getTunePack()
                        .setDownloadState(1);

                clusterView.requestLayout();


                HashMap<String, String> params = new HashMap<>();
                params.put("packID", String
                                .valueOf(CarDataModel
                                        .getSharedInstance()
                                        .getTunePack().getPackID()));

                WebDataModel
                        .getSharedInstance()
                        .requestCommand(
                                "appLiveTunePack",
                                WebEvent.WEB_GOT_REGISTRATION, params,
                                this);
            }
        }
        
        if (event == CarEvent.GAUGE_FULLSCREEN_REQUESTED) {
            // The settings bar is hidden while a gauge is fullscreen and shown again when none is.
            if (CarDataModel.getSharedInstance().getFullscreenGauge() == null)
                settingsView.setVisibility(View.VISIBLE);
            else
                settingsView.setVisibility(View.GONE);
        }

        if (CarDataModel.SPECIAL_SPEED != -1) {
            ValueData data = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_SPEED);
            // Hide the map at 60 and above, show it again at 50 and below
            if (((int) data.getCurrentValue().get(0)) >= 60 && !isHighSpeed && currentTopView.getClass() != MapSettingsView.class && pref.getBoolean("map_switch_activated", false)) {
                isHighSpeed = true;
                if (getView() != null) getView().requestLayout();
                mapLayout.setVisibility(View.GONE);
            } else if (((int) data.getCurrentValue().get(0)) <= 50 && isHighSpeed) {
                // Values from 51 to 59 match neither branch, so a speed of 55 after 62 keeps the
                // map hidden until it drops to 50.
                isHighSpeed = false;
                if (getView() != null) getView().requestLayout();
                mapLayout.setVisibility(View.VISIBLE);
            }
        }

        // Runs on every event until a selected display value with a nonzero interval appears;
        // hasSlider is then set and never cleared, and the bar gains the sliders button.
        if (hasSlider == false) {

            ArrayList<ValueData> newValues = new ArrayList<>();

            for (ValueData data : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(data)
                        && data.getInterval() != 0) {
                    newValues.add(data);
                }
            }

            if (newValues.size() != 0) {
                hasSlider = true;
                initSettingsBarButtons();
            }
        }

        // Labels are refreshed on every event that reaches this point, using the current speed
        // state.
        clusterView.updateLabels(isHighSpeed);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
    }

    /**
     * Tears the dashboard down: the cluster is killed, query 51 is sent, the dashboard and
     * override flags are cleared and the log is saved if connected. On non-phone layouts both side
     * slider panes are then cleared without animation.
     */
    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        clusterView.kill();
        GapProtocolModel.request(51, this);

        CarDataModel.getSharedInstance().setSuddenDashboard(false);
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);

        if (isConnectedToTool)
            saveLog();

        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);

        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(),
                    BaseDestination.LEFT_SLIDER, BaseDirection.BACK_NO_ANIM);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK_NO_ANIM);
        }
    }

    /**
     * Moves the screen into its connected state. The view mode switches to logging and both flags
     * are set before initSettingsBarButtons runs, so the full connected set of buttons is built.
     * Logging starts at once only when auto-logging is on.
     */
    private void finalSetup() {
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);

        isReady = true;
        isConnectedToTool = true;
        if (GlobalFunctions.userWantsLogAutomatically())
            startLog();

        // For one specific APP() setting, auto logging on the tool is also switched on.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            GapProtocolModel.toggleAutoLogging(true, null);
        }

        // Only the connect view is replaced; any other top view is kept and re-attached as it is.
        if(currentTopView == connectView) {
            currentTopView = clusterView;
        }
        resizableLayout.removeAllViews();
        resizableLayout.addView(currentTopView);

        initSettingsBarButtons();
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Handles the pack download started in notifyCar. On a valid reply the bytes are written
        // to the same cached file path notifyCar reads, and the event is raised again so the pack
        // loads from that file; any other result sets download state 2.
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getCommandString().equalsIgnoreCase(
                    "appLiveTunePack")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    byte[] bytes = data.getCurrentFile().getFileData();

                    ExtraFileData extraData = new ExtraFileData(
                            String.format(Locale.CANADA, "%d.xml", CarDataModel
                                    .getSharedInstance().getTunePack()
                                    .getPackID()),
                            "LiveTunes",
                            1029);

                    GlobalFunctions.saveFileAsBytes(extraData.getFile(),
                            bytes);

                    notifyCar(CarEvent.TUNE_PACKID_RECEIVED);

                } else {
                    CarDataModel
                            .getSharedInstance()
                            .getTunePack()
                            .setDownloadState(2);

                    clusterView.requestLayout();
                }
            }
        }

        // The received-bytes count is passed on as the map settings progress value.
        if (data.getCommand() == WebEvent.WEB_GOT_PROGRESS_UPDATE) {
            int percentage = data.getReceivedBytes();
            mapSettingsView.adjustProgress(percentage);
        }
    }

    /**
     * Required by the listener interface; close notifications need no action here.
     */
    @Override
    public void notifyClose(BaseActivity activity,
                            BaseDestination destination) {

    }

    /**
     * Required by ElementSelectorDelegate; selections are not handled on this screen.
     */
    @Override
    public void notifyNewElementSelected(BaseActivity caller, BaseDestination boxLocation, String elementText, int index) {

    }
}
