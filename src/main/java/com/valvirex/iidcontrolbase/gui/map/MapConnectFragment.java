/*
 * Runs the screen that finds a Bluetooth LE tool, connects to it, loads its files and then opens
 * the map screen. Scans go through the system companion-device chooser, while a runnable on
 * timerHandler polls BluetoothControlModel's device list and, once a single device reports ready
 * with no blocking flags, sends it through the naming checks and selects it for connection. Model
 * events arrive in notifyBluetooth and pick one of two layouts: a scan list when no tool is saved,
 * or a reconnect panel when one is. Both layouts are rebuilt from scratch by updateViews. After a
 * CONNECT event, goLoadFiles starts the FileLoadingManager, which has this fragment as its
 * delegate; the public dialog, progress and finishLoading methods are what it works through. The
 * retrying flags survive trips to the login, registration and password fragments, so onBeingBorn
 * and onResume can resume loading instead of resetting the devices.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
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
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.DebugFragment;
import com.valvirex.iidcontrolbase.gui.FileLoadingInterface;
import com.valvirex.iidcontrolbase.gui.FileLoadingManager;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class MapConnectFragment extends BaseFragment implements BluetoothDataListener, FileLoadingInterface, ForgetPasswordListener, WebDataListener {

    /**
     * Each value records an action that was put off because the model's scanning or connection
     * requirements were not met. notifyBluetooth replays it when a NEW_PERMISSION_ADDED event
     * arrives. ACTION_NO_ACTION matches the int field's default of 0, so nothing is replayed
     * before the first deferral.
     */
    private static final int ACTION_NO_ACTION = 0;
    private static final int ACTION_SCAN_ATTEMPT = 1;
    private static final int ACTION_LAST_TOOL_ATTEMPT = 2;
    private static final int ACTION_REMOVED_PAIRED_TOOL = 3;

    /**
     * Request code given to the activity's startIntentSenderForResult when the companion chooser
     * is launched. It tags the chooser's result among the other results the activity receives.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    /**
     * Size of the horizontal margin between objects in the fragment
     */
    private static final int MARGIN_SIZE_H = 10;
    /**
     * Size of the vertical margin between objects in the fragment
     */
    private static final int MARGIN_SIZE_V = 5;


    /**
     * Control for the scan/reconnect button
     */
    private Button connectButton;

    /**
     * Control for connecting to tool layout
     */
    private LinearLayout progressBarLayout;
    /**
     * The scan and reconnect layouts each own a progress container. updateViews points
     * progressBarLayout at the one that is visible, so the show, hide and spinner helpers never
     * need to know which layout is active.
     */
    private LinearLayout progressBarReconnectLayout;
    private LinearLayout progressBarScanLayout;
    /**
     * Bottom strip of the scan layout. It holds either scanButton alone, or the loading spinner
     * and cancelScanButton side by side.
     */
    private LinearLayout centerCenterScanBottomNoToolLayout;
    /**
     * FrameLayout that stacks the paired-tool labels and buttons, with the reconnect progress bar
     * pinned to its bottom edge.
     */
    private FrameLayout centerCenterReconnectBottomLayout;

    /**
     * Control for the CENTERCENTER
     */
    private LinearLayout centerLayout;
    /**
     * Container that holds both the scan layout and the reconnect layout. updateViews shows one
     * and sets the other to GONE.
     */
    private LinearLayout centerCenterLayout;
    private LinearLayout centerCenterReconnectLayout;
    private LinearLayout centerCenterReconnectTopContentLayout;
    private LinearLayout centerCenterReconnectTopLayout;
    private LinearLayout centerCenterScanTopContentLayout;
    private LinearLayout centerCenterScanTopLayout;
    private LinearLayout centerCenterScanLayout;
    /**
     * Holds the welcome text, the user name and the login or logout button. It is placed above or
     * beside centerCenterLayout depending on the device model and orientation.
     */
    private LinearLayout loginLayout;
    private Button loginButton;
    private TextView loginLabel;
    private TextView welcomeLabel;
    private TextView labelTitle;
    private TextView pairedToolTitleLabel;
    /**
     * Shows the saved tool's name. Tapping it opens the rename dialog.
     */
    private TextView lastPairedTool;
    private ListView toolList;
    /**
     * Recreated on every rebuild of the scan layout. It reads the model's device list directly
     * instead of holding a copy.
     */
    private DeviceAdapter adapter;
    private Button removePairedToolButton;
    private TextView currentylPairedLabel;
    private Button scanButton;
    private Button cancelScanButton;
    /**
     * Spinner created by createLoadingView. It is null whenever it is not on screen, and
     * removeLoadingView relies on that to do nothing on a second call.
     */
    private FrameLayout loadingView;

    /**
     * Progress bar stuff
     */
    private ProgressBar currentTaskBar;
    /**
     * currentTaskBar and currentTaskLabel are aliases that updateViews reassigns to the scan pair
     * or the reconnect pair. The public progress setters always act on whichever pair is current.
     */
    private TextView currentTaskLabel;
    private ProgressBar currentScanTaskBar;
    private TextView currentScanTaskLabel;
    private ProgressBar currentReconnectTaskBar;
    private TextView currentReconnectTaskLabel;

    /**
     * The name given to the paired tool when renamed
     */
    private String newToolName;

    private boolean newVin;

    /**
     * Divider created once in onCreateView and re-added to each newly built scan content layout. A
     * view with a parent cannot be added again, so setToolListLayout empties the old content
     * layout first.
     */
    private View lineUnderLabelTitle;

    /**
     * Also shown or hidden by the adapter's getCount, depending on whether the model holds any
     * devices.
     */
    private View lineUnderTable;

    /**
     * Controller for loading files
     */
    private FileLoadingManager loadManager;

    /**
     * Handler polling for found tools
     */
    private Handler timerHandler;

    /**
     * Options of the current authentication dialog
     */
    private LoginOptions loginOptions = null;

    /**
     * The saved device, if any
     */
    private DeviceData savedDevice = null;

    /**
     * Tool-authentication dialog built in requestAuthWithMode. requiresNewPassword dismisses it
     * before leaving for the password screen.
     */
    private CustomDialog authDialog;

    /**
     * Flag for having the bluetooth off
     */
    private boolean bluetoothIsOff = false;

    /**
     * Flag for having the WiFi off
     */
    private boolean wifiIsOff = false;

    /**
     * Flag for currently displaying a warning dialog
     */
    private boolean dialogIsShowing = false;

    /**
     * Flag for attempting a bluetooth reset
     */
    private boolean rebootingBT = false;

    /**
     * Flag for currently naming something
     */
    private boolean isNaming = false;

    /**
     * Flag that states that a tool has been found on scan and not
     * from connecting
     */
    private boolean newerScanToolFound = false;

    /**
     * Flag for user input password retry
     */
    private boolean retryingRegistration;

    /**
     * Flag for user input password retry
     */
    private boolean retryingCodeConfirmation;

    /**
     * Flag for user input password retry
     */
    private boolean retryingLostPassword;

    /**
     * Flag for user input password retry
     */
    private boolean confirmAuthAttempt;

    /**
     * Flag to skip the pause handling once the device chooser has been shown
     */
    private boolean ignorePause;

    /**
     * Type of action that was last taken by the user
     */
    private int lastActionTaken;

    /**
     * Flag that states that user has changed tool name. This avoids using lastpairedTool.getText() in renaming pop-up
     */
    private boolean hasChangedName = false;

    /**
     * Holds the filter for scans
     */
    private BluetoothLeDeviceFilter deviceFilter;

    /**
     * Holds the pairing request for scans
     */
    private AssociationRequest pairingRequest;

    /**
     * System companion-device service. doOutsideScan fetches it again on each scan.
     */
    private CompanionDeviceManager deviceManager;

    /**
     * Timer for connection attempt
     */
    private int scanTimer;

    /**
     * Debug counter for naming tools and vehicles
     */
    private int counter;

    /**
     * Broadcast receiver for bluetooth state changes
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreateView and unregistered in onDestroy. It only listens for
            // adapter state changes.
            final String action = intent.getAction();

            // When the bluetooth adapter state changes
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // Get the new adapter state from the Intent
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Completes the Bluetooth reset started from the error dialog. With rebootingBT
                // set, STATE_OFF turns the adapter back on through toggleBluetooth. STATE_ON then
                // clears the flag and waits 2000 ms before postBTToggleRunnable retries the
                // connect. Without the flag, both states are ignored, so a user switching
                // Bluetooth in system settings triggers nothing here.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
                            rebootingBT = false;
                            // onReceive runs on the main thread for a receiver registered this
                            // way, so this Handler binds to the main looper. The runnable
                            // therefore touches views on the right thread after the 2000 ms delay.
                            new Handler().postDelayed(postBTToggleRunnable, 2000);
                        }
                        break;
                }

            }
        }
    };

    /**
     * Timer for bluetooth reset
     */
    private final Runnable postBTToggleRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes the overlay put up when the reset began, then retries through the same
            // pressedConnect path the buttons use.
            overlayVisible(false);
            pressedConnect();
        }
    };

    /**
     * Runnable code that checks for new paired tools
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Code stops polling by nulling timerHandler instead of removing callbacks. This
            // applies to attemptConnection(DeviceData), the naming dialogs and onBeingKilled. A
            // tick already queued on the old handler lands here and exits without posting again.
            if (timerHandler == null) {
                return;
            }

            // Each tick has three outcomes. With no devices, polling stops and an error is
            // counted. With exactly one device, the tick connects if the device is ready and waits
            // otherwise. With two or more devices, the list is refreshed every 500 ms for the user
            // to pick from.
            if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Device");

                if (savedDevice != null && pairedToolTitleLabel != null) {
                    pairedToolTitleLabel.setText(getResources().getString(R.string.device_connection_reconnect_attempt).toUpperCase());
                    GlobalFunctions.setLabelColor(pairedToolTitleLabel, LabelColor.WARNING);
                }

                if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "1 device");

                    // The single device connects only when all of these hold: it is ready, fail
                    // bit 4 is clear, state bits 0x38 (bits 3 to 5) are all zero, state bit 0 is
                    // clear, and a name is present. For example, state flags 0x09 fail both state
                    // tests, so polling continues. A device with no name never passes here; it has
                    // to be picked from the list, where clickedTool leads to the naming dialog.
                    DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(0);

                    //--Case: Good to go
                    if (device.isReady() && (device.getToolFailFlags() & 4) == 0
                            && (device.getToolStateFlags() & 0x38) == 0 && (device.getToolStateFlags() & 1) <= 0 && device.getName() != null) {

                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Go go go");

                        // With a saved device the reconnect panel is showing, so its title reports
                        // the find. Without one, the scan list is refreshed so the device's row
                        // shows its latest state.
                        if (savedDevice != null) {
                            pairedToolTitleLabel.setText(getResources().getString(R.string.device_connection_tool_found));
                            pairedToolTitleLabel.setText(pairedToolTitleLabel.getText().toString().toUpperCase());
                        } else {
                            adapter.notifyDataSetChanged();
                            toolList.invalidateViews();
                            toolList.requestLayout();
                        }
                        // The handler is cleared before attemptConnection, so any tick that is
                        // still queued exits at the null check instead of starting a second
                        // connection.
                        timerHandler = null;
                        attemptConnection(device);
                        return;
                    }

                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Missing info");
                    //--Wait for all information
                    adapter.notifyDataSetChanged();
                    toolList.invalidateViews();
                    toolList.requestLayout();
                    // Re-posts itself every 500 ms until the device's data meets the test above,
                    // or until the check at the end of this method ends polling.
                    timerHandler.postDelayed(this, 500);
                } else {

                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "More than one device");

                    adapter.notifyDataSetChanged();
                    toolList.invalidateViews();
                    toolList.requestLayout();

                    timerHandler.postDelayed(this, 500);
                }
            } else {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No device");

                // Without a saved device the scan layout is visible, so the scan button is
                // restored to let the user search again.
                if (savedDevice == null) {
                    scanButton.setText(getResources().getString(R.string.device_connection_scan));
                    scanButton.setVisibility(View.VISIBLE);
                }

                // The error count feeds the SCAN_START handler, which adds 20 to scanTimer for
                // each error counted.
                BluetoothControlModel.getSharedInstance().incrementErrorCount();
                timerHandler = null;
            }

            // Runs after every branch, including right after a re-post. If the model is neither
            // connecting nor holding a connected device, it nulls the handler and sets a pending
            // error, so the tick just posted exits at the top. Polling therefore continues only
            // while a connection is in progress or established. With a saved device, the title is
            // cleared and the remove button reappears.
            if (!BluetoothControlModel.getSharedInstance().isConnecting() && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected())) {
                if (savedDevice != null) {
                    pairedToolTitleLabel.setText("");
                    removePairedToolButton.setVisibility(View.VISIBLE);
                }
                BluetoothControlModel.getSharedInstance().setPendingError(true);
                timerHandler = null;
            }
        }
    };

    /**
     * The retry flags are set before leaving for the registration, code-confirmation or password
     * screens. onBeingBorn and onResume read them to tell a return from those screens apart from a
     * fresh visit.
     */
    public boolean isRetryingRegistration() {
        return retryingRegistration;
    }

    public void setRetryingRegistration(boolean retryingRegistration) {
        this.retryingRegistration = retryingRegistration;
    }

    public boolean isRetryingCodeConfirmation() {
        return retryingCodeConfirmation;
    }

    public void setRetryingCodeConfirmation(boolean retryingCodeConfirmation) {
        this.retryingCodeConfirmation = retryingCodeConfirmation;
    }

    private boolean isRetryingLostPassword() {
        return retryingLostPassword;
    }

    private void setRetryingLostPassword(boolean retryingLostPassword) {
        this.retryingLostPassword = retryingLostPassword;
    }

    private boolean isConfirmAuthAttempt() {
        return confirmAuthAttempt;
    }

    /**
     * Builds the view tree: header buttons, full-screen mode, the Bluetooth receiver, the login
     * block, and both tool layouts through updateViews. It then arranges them according to the
     * device model and the current orientation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.device_connection));
        setLeftButton(createSettingsButton(getBaseActivity()));
        setRightButton(createHelpButton(getBaseActivity()));
        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);

        //--Broadcast receiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Matched by unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mReceiver, filter);

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //--LOGIN VIEW--//
        loginLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        welcomeLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);

        // Placeholder text only; onResume replaces it with the user's name or the not-logged-in
        // string.
        loginLabel = GlobalFunctions.createLabel(getBaseActivity(), "Not logged in", LabelStyle.LARGE_CENTERED);

        // Both dividers are 5 dp tall and live outside the rebuilt layouts, so every rebuild of
        // the scan layout can reuse them.
        lineUnderLabelTitle = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        lineUnderLabelTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));

        lineUnderTable = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        lineUnderTable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));

        loginButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_login), ButtonStyle.TEXT);
        loginButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as logout when a user is logged in, after a yes/no confirmation, and as
                // login otherwise. Both paths clear local web data, reset the scan state and open
                // WebLoginFragment in the left pane.
                if (WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Ask for logout");
                    CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.activation_logout_confirmation), null, DialogButtons.YES_NO);
                    dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");

                            //--Clear local data
                            WebDataModel.getSharedInstance().logout();

                            // stopAllScan sets scanTimer to 0 and restores the scan button's
                            // label.
                            getThis().stopAllScan();

                            WebLoginFragment frag = new WebLoginFragment();
                            frag.setCaller(getThis());
                            frag.setReturnDestination(BaseDestination.BOTTOM);
                            frag.setBackOnSuccess();
                            // Overriding is turned off before the fragment switch. While the login
                            // screen is up, notifyBluetooth then ignores every event past the
                            // permission replay.
                            BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                            // On models other than phones, the bottom pane gets an empty
                            // BaseFragment and full screen is turned off, so the login fragment
                            // can take the left pane.
                            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                                setFullScreen(false);
                                getBaseActivity().goFullscreen(false);
                                getBaseActivity().bottomOnScreen(false);
                                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                            }
                            getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
                    dialog.create();

                } else {
                    //--Clear local data
                    WebDataModel.getSharedInstance().logout();

                    getThis().stopAllScan();

                    WebLoginFragment frag = new WebLoginFragment();
                    frag.setCaller(getThis());
                    frag.setReturnDestination(BaseDestination.BOTTOM);
                    frag.setBackOnSuccess();
                    // Same sequence as the logout branch, minus the confirmation dialog.
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        setFullScreen(false);
                        getBaseActivity().goFullscreen(false);
                        getBaseActivity().bottomOnScreen(false);
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }
                    getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
            }
        });

        loginLayout.addView(welcomeLabel);
        loginLayout.addView(loginLabel);
        loginLayout.addView(loginButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginLayout.setLayoutParams(params);
        loginLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        //--END LOGIN VIEW--//
        WindowManager wm = (WindowManager) getBaseActivity().getSystemService(Context.WINDOW_SERVICE);
        // Raw screen size in pixels. It is used only for the box sizes on models other than
        // phones, below.
        Display display = wm.getDefaultDisplay();
        Point mScreenSize = new Point();
        display.getSize(mScreenSize);
        int width = mScreenSize.x;
        int height = mScreenSize.y;

        LinearLayout centerLayoutHorizontal = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        centerLayout = new LinearLayout(getBaseActivity());
        centerCenterLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        // The model's saved device is read before updateViews, so the first build shows the right
        // tool name in the reconnect panel.
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

        // Nulling both containers makes the two layout builders create them. Later rebuilds reuse
        // these same container objects, which must stay the ones added to centerCenterLayout just
        // below.
        centerCenterScanLayout = null;
        centerCenterReconnectLayout = null;

        //--This creates both layouts--//
        updateViews();

        centerCenterLayout.addView(centerCenterScanLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        centerCenterLayout.addView(centerCenterReconnectLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // On models other than phones, the tool area is a fixed-size box under the login block and
        // is never rearranged on rotation.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            //--Don't care about orientation--//
            centerLayout.setOrientation(LinearLayout.VERTICAL);
            centerLayout.setGravity(Gravity.CENTER);

            centerLayout.addView(loginLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Integer division truncates before multiplying. For a 1920 x 1200 landscape
                // screen, the box is 1920/100*50 = 950 px wide and (1200-100)/100*70 = 770 px
                // tall.
                centerLayout.addView(centerCenterLayout, new LinearLayout.LayoutParams(width / 100 * 50, (height - 100) / 100 * 70));
            } else {
                // In portrait, the two screen sides swap roles so the box keeps its landscape
                // size. A 1200 x 1920 portrait screen also gets 950 x 770.
                centerLayout.addView(centerCenterLayout, new LinearLayout.LayoutParams(height / 100 * 50, (width - 100) / 100 * 70));
            }
        } else {
            // Phones split the screen with weights instead; setLayoutWithOrientation picks
            // side-by-side or stacked.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLayoutWithOrientation(Configuration.ORIENTATION_LANDSCAPE);
            } else {
                setLayoutWithOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        }

        centerLayoutHorizontal.addView(centerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //--TO CENTERCENTER IN VERTICAL BOX--//
        mainLayout.addView(centerLayoutHorizontal, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

        return finalizeFragment(mainLayout);
    }

    public void onResume() {
        super.onResume();

        // loadManager is created in onBeingBorn. Until that has run, there is nothing to resume.
        if (loadManager == null) {
            return;
        }

        // Takes back Bluetooth event handling for this screen. onPause and the navigation paths
        // turn it off again.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
        CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(true);

        // && binds tighter than ||, so this reads as (no retry flag set) || (no device in use). A
        // normal visit, or a return with no device in use, refreshes the login text, forgets the
        // saved device, rebuilds the views and asks for app update notices. Only a return from a
        // retry screen with a device still in use falls through to resume loading.
        if (!isRetryingCodeConfirmation() && !isRetryingRegistration() && !isRetryingLostPassword() || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            if (WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
                welcomeLabel.setText(getBaseActivity().getText(R.string.activation_welcome));
                loginLabel.setText(WebDataModel.getSharedInstance().getUser().getUserName() + '!');
                loginButton.setText(getBaseActivity().getText(R.string.activation_logout));
            } else {
                welcomeLabel.setText("");
                loginLabel.setText(String.format(Locale.CANADA, "%s" , getBaseActivity().getText(R.string.activation_not_logged), WebDataModel.getSharedInstance().getUser().getUserName()));
                loginButton.setText(getBaseActivity().getText(R.string.activation_login));
            }

            // Clearing the model's saved device here makes updateViews show the scan layout on
            // every such visit.
            BluetoothControlModel.getSharedInstance().setSavedDevice(null);
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

            updateViews();

            setFullScreen(true);
            getBaseActivity().goFullscreen(true);
            getBaseActivity().bottomOnScreen(true);

            // notifyWeb handles the reply under the command name appMobileDeviceUpdate.
            WebDataModel.getSharedInstance().requestMobileAppUpdate(this);
            return;
        }

        // The flags are cleared before loading resumes, so the next resume counts as a normal
        // visit.
        setRetryingCodeConfirmation(false);
        setRetryingRegistration(false);
        setRetryingLostPassword(false);

        // goLoadFiles below sets the step again, to 15 or 9, depending on the current device.
        loadManager.setCurrentStep(15);
        removePairedToolButton.setVisibility(View.INVISIBLE);

        goLoadFiles();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only phones rearrange on rotation. Orientation values other than landscape and portrait
        // leave the layout as it is.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutWithOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutWithOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    public void onBeingBorn() {
        super.onBeingBorn();

        // The manager is created once and kept across re-entries. It receives this fragment as its
        // delegate.
        if (loadManager == null) {
            loadManager = new FileLoadingManager();
            loadManager.setDelegate(this);
        }

        // Matched by removeListener in onBeingKilled.
        BluetoothControlModel.getSharedInstance().addListener(this);

        // Any of the four flags means the user is coming back mid-connection, so the found devices
        // and the saved device are kept. Otherwise the screen starts from an empty scan list.
        if (!isRetryingLostPassword() && !isConfirmAuthAttempt() && !isRetryingRegistration() && !isRetryingCodeConfirmation()){
            BluetoothControlModel.getSharedInstance().clearDevices();
            BluetoothControlModel.getSharedInstance().setSavedDevice(null);
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
        }
    }

    public void onBeingKilled() {
        Log.d("dada", "killed");

        // Nulling the handler ends polling at the runnable's null check. Callbacks already posted
        // still run once and exit there.
        timerHandler = null;

        BluetoothControlModel.getSharedInstance().removeListener(this);

        loadManager.removeListeners();
    }

    public void onPause() {
        super.onPause();

        // doOutsideScan sets ignorePause just before the chooser opens. The pause that the chooser
        // causes is skipped once, so overriding stays on while the user picks a device.
        if (ignorePause) {
            ignorePause = false;
            return;
        }

        // Clears isNaming, which otherwise keeps checkIfDeviceIsNamed and checkIfVehicleIsNamed
        // from showing another dialog.
        isNaming = false;

        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
    }

    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mReceiver);

    }

    public BaseBackAction onBackPressed() {
        return BaseBackAction.FINISH_ACTIVITY;
    }

    /**
     * Central handler for model events. NEW_PERMISSION_ADDED first replays the action stored in
     * lastActionTaken. After that, every event, including that one, is ignored unless overriding
     * is on.
     */
    public void notifyBluetooth(BluetoothEvent event) {
        if (event == BluetoothEvent.NEW_PERMISSION_ADDED) {
            // A deferred scan or reconnect goes back through attemptConnection, which checks the
            // requirements again and may defer once more.
            if (lastActionTaken == ACTION_LAST_TOOL_ATTEMPT || lastActionTaken == ACTION_SCAN_ATTEMPT) {
                attemptConnection();
            }

            if (lastActionTaken == ACTION_REMOVED_PAIRED_TOOL) {
                removePairedTool();
            }
        }

        if (!BluetoothControlModel.getSharedInstance().isOverridingBluetooth()) {
            Log.d("TEST", "NOT OVERRIDE BLUETOOTH");
            return;
        }

        switch (event) {
            // Shows at most one error dialog at a time, guarded by dialogIsShowing, which every
            // button clears. The message is chosen in this order: location off, then wifiIsOff,
            // then Bluetooth off, then a generic Bluetooth failure.
            case BLUETOOTH_ERROR:
                updateViews();

                if (!dialogIsShowing) {

                    String text;
                    String button;
                    View.OnClickListener listener;

                    //--Check if location is turned on
                    if (!isLocationEnabled()) {
                        //--Warn about location required
                        text = getResources().getString(R.string.device_connection_crash_turn_on_location);
                        button = getResources().getString(R.string.go_to_settings);
                        // The positive button opens the system location settings screen as a new
                        // task that stays out of history and recents.
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go To Settings");
                                dialogIsShowing = false;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                            }
                        };
                    } else if (wifiIsOff) {
                        //--Warn about WiFi not being on
                        text = getResources().getString(R.string.device_connection_crash_text_wifi_turn_on);
                        button = getResources().getString(R.string.yes_string);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                                dialogIsShowing = false;
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                                wifiIsOff = false;
                            }
                        };
                    } else {
                        //--Warn about bluetooth being off
                        if (bluetoothIsOff) {
                            text = getResources().getString(R.string.device_connection_crash_text_turn_on);
                            // The Bluetooth-off flag is used up by this one dialog; later errors
                            // get the generic text.
                            bluetoothIsOff = false;
                        } else {
                            //--Warn about Bluetooth
                            text = getResources().getString(R.string.device_connection_crash_text);
                        }

                        button = getResources().getString(R.string.yes_string);
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                                // Starts the reset. The overlay goes up, and rebootingBT is set
                                // before toggling, so mReceiver recognises the STATE_OFF and
                                // STATE_ON broadcasts that follow.
                                overlayVisible(true);
                                rebootingBT = true;
                                BluetoothControlModel.getSharedInstance().toggleBluetooth();
                                dialogIsShowing = false;
                            }
                        };
                    }

                    CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_crash_title), text, null, DialogButtons.YES_NO);
                    dialog.setPositiveButton(button, listener);
                    dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
                        dialogIsShowing = false;
                    });
                    // Back and outside taps are disabled, so dialogIsShowing is cleared only
                    // through one of the two buttons, and both clear it.
                    dialog.setCancelableOnBack(false);
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.create();
                    // Set after create(). clickedTool uses the same flag, so an open tool dialog
                    // also suppresses this error dialog.
                    dialogIsShowing = true;
                }
                break;
            case CONNECT:
                // Refreshes the saved device and rebuilds. The result is then either the info
                // fragment configured for one app build, or the progress bars plus the start of
                // file loading.
                savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
                updateViews();

                if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                    getBaseActivity().switchFragment(new StartechInfoFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                } else {
                    showTaskBars();
                    goLoadFiles();
                }
                break;
            case DISCONNECT:
                // Stops any load in progress, drops current web and Bluetooth data, rebuilds, and
                // keeps overriding on so this screen still handles the next connection.
                loadManager.cancelLoading();
                WebDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().clearCurrentData();
                updateViews();
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
                break;

            case SERVICE_CONNECTED:
                // The model's saved device may have been set by the service, so it is read again
                // before the rebuild.
                savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
                updateViews();
                break;

            case BLUETOOTH_STOP:
                //--Display changes
                pairedToolTitleLabel.setText("");
                // The rebuild recreates pairedToolTitleLabel, so the title is empty afterwards
                // either way.
                updateViews();
                break;

            case SCAN_START:
                if (scanButton != null) {
                    scanButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
                }

                // Scan time grows with the model's error count: 10 with no errors, 30 after one,
                // 50 after two.
                scanTimer = 10 + 20 * BluetoothControlModel.getSharedInstance().getErrorCount();

                // Removes any queued tick before posting, so only one polling chain runs on this
                // handler.
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                } else {
                    timerHandler = new Handler();
                }
                timerHandler.postDelayed(runnable, 100);

                updateViews();
                break;

            case NEWSCAN_DONE:

                // A scan that found devices keeps the scan layout visible even when a tool is
                // saved, because updateViews tests this flag first.
                newerScanToolFound = BluetoothControlModel.getSharedInstance().getDevices().size() > 0;
                updateViews();
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                }
                // A fresh Handler replaces the old one; the old handler's callbacks were removed
                // just above. post runs the first tick without delay.
                timerHandler = new Handler();
                timerHandler.post(runnable);
                scanTimer = 1;

                break;
            case DEVICE_NUM_CHANGED:
                // adapter stays null until setToolListLayout first runs, so an early event is
                // ignored.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    toolList.invalidate();
                    toolList.requestLayout();
                }
                break;

        }
    }

    /**
     * Update view states
     */
    private void updateViews(){
        //--Two different layouts--//
        setToolListLayout();
        // Both layouts are rebuilt on every call. Every label, button, list and progress-bar field
        // is replaced by a new object, so text or progress set on the old objects does not carry
        // over.
        setToolPairedLayout();

        //--Display stuff
        if (newerScanToolFound || (BluetoothControlModel.getSharedInstance().getSavedDevice() == null)) {
            // Shows the scan layout after a scan that found tools, or when the model has no saved
            // device; otherwise shows the reconnect layout. The progress aliases follow the
            // visible layout, so the public progress setters update what is on screen.
            centerCenterScanLayout.setVisibility(View.VISIBLE);
            centerCenterReconnectLayout.setVisibility(View.GONE);
            progressBarLayout = progressBarScanLayout;
            currentTaskBar = currentScanTaskBar;
            currentTaskLabel = currentScanTaskLabel;
            // Re-seats scanButton. removeAllViews detaches it from the strip, which may also hold
            // the spinner and the cancel button.
            centerCenterScanBottomNoToolLayout.removeAllViews();
            centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        } else {
            centerCenterScanLayout.setVisibility(View.GONE);
            centerCenterReconnectLayout.setVisibility(View.VISIBLE);
            progressBarLayout = progressBarReconnectLayout;
            currentTaskBar = currentReconnectTaskBar;
            currentTaskLabel = currentReconnectTaskLabel;
        }

        // Progress stays visible across rebuilds while the loading manager reports that it is
        // busy.
        if (loadManager.isLoading()) {
            showTaskBars();
        } else {
            hideTaskBars();
        }
    }

    /**
     * Sets the layout for the start view of proper details
     */
    private void setToolListLayout() {
        // The old children are detached first. The shared divider lines can then be added to the
        // new content layout, since a view that still has a parent cannot be added again.
        if (centerCenterScanLayout != null){
            centerCenterScanLayout.removeAllViews();
        }
        if (centerCenterScanTopLayout != null){
            centerCenterScanTopLayout.removeAllViews();
        }
        if (centerCenterScanTopContentLayout != null){
            centerCenterScanTopContentLayout.removeAllViews();
        }
        if (centerCenterScanBottomNoToolLayout != null){
            centerCenterScanBottomNoToolLayout.removeAllViews();
        }

        // The outer container is created only once, because it is the object placed into
        // centerCenterLayout. Everything inside it is new on each call.
        if (centerCenterScanLayout == null) {
            centerCenterScanLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        }

        centerCenterScanTopLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        //--Header--//
        labelTitle = GlobalFunctions.createLabel(getActivity(), getResources().getString(R.string.device_connection_list_title), LabelStyle.STANDARD);
        labelTitle.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        labelTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 45)));
        labelTitle.setPadding(GlobalFunctions.getDIP(getActivity(), 15), GlobalFunctions.getDIP(getActivity(), 5), 0, 0);
        labelTitle.setText(labelTitle.getText().toString().toUpperCase());

        // A new adapter and list on each rebuild. Because the adapter reads the model on demand,
        // the new list shows the current devices at once.
        adapter = new DeviceAdapter(getActivity());
        toolList = GlobalFunctions.createListView(getActivity());
        toolList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        toolList.setAdapter(adapter);
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row taps go to clickedTool with the row index.
                getThis().clickedTool(position);
            }
        });

        currentScanTaskLabel = GlobalFunctions.createLabel(getActivity(),
                String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)), LabelStyle.SMALL);
        currentScanTaskLabel.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), 0, GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 5));
        params.setMargins(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V));
        // Horizontal bar on a 0 to 100 scale. It starts at 3, the same value requestAuthWithMode
        // sets.
        currentScanTaskBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentScanTaskBar.setProgressDrawable(GlobalFunctions.getDrawable(getBaseActivity(), R.drawable.progress_style));
        currentScanTaskBar.setMax(100);
        currentScanTaskBar.setProgress(3);
        currentScanTaskBar.setLayoutParams(params);

        //--Layout for both labels
        centerCenterScanTopContentLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        centerCenterScanTopContentLayout.setGravity(Gravity.CENTER);
        centerCenterScanTopContentLayout.addView(labelTitle);
        centerCenterScanTopContentLayout.addView(lineUnderLabelTitle);
        centerCenterScanTopContentLayout.addView(toolList);
        centerCenterScanTopContentLayout.addView(lineUnderTable);

        progressBarScanLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        progressBarScanLayout.setGravity(Gravity.BOTTOM);
        progressBarScanLayout.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H));
        progressBarScanLayout.addView(currentScanTaskLabel);
        progressBarScanLayout.addView(currentScanTaskBar);

        centerCenterScanTopLayout.addView(centerCenterScanTopContentLayout);
        centerCenterScanTopLayout.addView(progressBarScanLayout);

        centerCenterScanBottomNoToolLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        // Created with the connect label. The last line of this method and updateViews both
        // replace that label with the search-not-pressed text.
        scanButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.connect), ButtonStyle.TEXT);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedConnect();
            }
        });

        // Shown in place of scanButton while the spinner is up. It calls pressedConnect, the same
        // handler as scanButton.
        cancelScanButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.device_connection_stop_scanning), ButtonStyle.TEXT);
        cancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedConnect();
            }
        });

        centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The top part takes all the height left after the fixed 65 dp button strip.
        centerCenterScanLayout.addView(centerCenterScanTopLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        centerCenterScanLayout.addView(centerCenterScanBottomNoToolLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 65)));

        //--With no devices, should show scanbutton
        scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
    }

    /**
     * Sets the layout for the tool paired proper details
     */
    private void setToolPairedLayout(){
        // Follows the same pattern as setToolListLayout: detach old children, reuse the outer
        // container, rebuild the rest.
        if (centerCenterReconnectLayout != null){
            centerCenterReconnectLayout.removeAllViews();
        }
        if (centerCenterReconnectTopLayout != null){
            centerCenterReconnectTopLayout.removeAllViews();
        }
        if (centerCenterReconnectTopContentLayout != null){
            centerCenterReconnectTopContentLayout.removeAllViews();
        }
        if (centerCenterReconnectBottomLayout != null){
            centerCenterReconnectBottomLayout.removeAllViews();
        }

        if (centerCenterReconnectLayout == null) {
            centerCenterReconnectLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        }

        centerCenterReconnectTopLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        connectButton = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.IMAGE);
        // Connect image when idle, exit image while connecting or connected. The touch listener
        // below applies the same rule on press and release.
        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()){
            connectButton.setBackgroundResource(R.drawable.connect_button);
        } else {
            connectButton.setBackgroundResource(R.drawable.startech_exit_button);
        }

        connectButton.setGravity(Gravity.CENTER);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove button is hidden before pressedConnect runs. updateViews then
                // rebuilds the panel from the state that pressedConnect leaves behind.
                removePairedToolButton.setVisibility(View.INVISIBLE);
                pressedConnect();
                updateViews();
            }
        });
        connectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Button b = (Button) v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //--released
                        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
                            connectButton.setBackgroundResource(R.drawable.connect_button);
                        } else {
                            connectButton.setBackgroundResource(R.drawable.startech_exit_button);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        //--pressed
                        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
                            connectButton.setBackgroundResource(R.drawable.connect_button_ontouch);
                        } else {
                            connectButton.setBackgroundResource(R.drawable.startech_exit_button);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs after the image swap.
                return false;
            }
        });
        centerCenterReconnectTopLayout.setGravity(Gravity.CENTER);
        // Fixed 130 dp square, centred in the top half of the panel.
        centerCenterReconnectTopLayout.addView(connectButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 130), GlobalFunctions.getDIP(getActivity(), 130)));

        centerCenterReconnectBottomLayout = new FrameLayout(getBaseActivity());

        pairedToolTitleLabel = GlobalFunctions.createLabel(getActivity(), "", LabelStyle.SMALL_CENTERED);
        pairedToolTitleLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

        currentylPairedLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.general_paired_message), LabelStyle.STANDARD_CENTERED);

        lastPairedTool = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED);
        lastPairedTool.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H));

        // A name typed in the rename dialog takes priority over the saved device's name. With no
        // saved device, newToolName is shown; it is null until a rename, and TextView shows null
        // as empty text.
        if (hasChangedName || savedDevice == null) {
            lastPairedTool.setText(newToolName);
        } else{
            lastPairedTool.setText(savedDevice.getName());
        }
        lastPairedTool.setClickable(true);
        lastPairedTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameTool();
            }
        });

        // Calls removePairedTool, which starts a new scan and forgets the saved tool in this
        // fragment.
        removePairedToolButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.different_scan_title), ButtonStyle.TEXT);
        removePairedToolButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        removePairedToolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed remove paired tool");
                removePairedTool();
            }
        });

        currentReconnectTaskLabel = GlobalFunctions.createLabel(getActivity(),
                String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)), LabelStyle.SMALL);
        currentReconnectTaskLabel.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), 0, GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 5));
        params.setMargins(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V));
        currentReconnectTaskBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentReconnectTaskBar.setProgressDrawable(GlobalFunctions.getDrawable(getBaseActivity(), R.drawable.progress_style));
        currentReconnectTaskBar.setMax(100);
        currentReconnectTaskBar.setProgress(3);
        currentReconnectTaskBar.setLayoutParams(params);

        centerCenterReconnectTopContentLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        centerCenterReconnectTopContentLayout.setGravity(Gravity.CENTER);
        centerCenterReconnectTopContentLayout.addView(pairedToolTitleLabel);
        centerCenterReconnectTopContentLayout.addView(currentylPairedLabel);
        centerCenterReconnectTopContentLayout.addView(lastPairedTool, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        centerCenterReconnectTopContentLayout.addView(removePairedToolButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBarReconnectLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        progressBarReconnectLayout.setGravity(Gravity.BOTTOM);
        progressBarReconnectLayout.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H));
        progressBarReconnectLayout.addView(currentReconnectTaskLabel);
        progressBarReconnectLayout.addView(currentReconnectTaskBar);

        // The labels fill the frame, and the progress container overlays its bottom edge at
        // wrap-content height.
        centerCenterReconnectBottomLayout.addView(centerCenterReconnectTopContentLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        centerCenterReconnectBottomLayout.addView(progressBarReconnectLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Equal weights split the height evenly between the button area and the label area.
        centerCenterReconnectLayout.addView(centerCenterReconnectTopLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        centerCenterReconnectLayout.addView(centerCenterReconnectBottomLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Method deals with naming existing tool (connect button method)
     */
    private void renameTool() {
        // Only a non-empty entry changes anything. It sets hasChangedName and newToolName and,
        // when a saved device exists, renames that device and updates the label at once. Cancel
        // clears hasChangedName, so the next rebuild shows the saved device's own name, which
        // already carries any earlier rename.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");

        final EditText text = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.unit_name_hint), EditTextStyle.Dialog);
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.rename_tool_title),
                getResources().getString(R.string.rename_tool_text), text, DialogButtons.YES_NO);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            String enteredName = text.getText().toString();
            if (!enteredName.equalsIgnoreCase("")) {
                hasChangedName = true;
                newToolName = enteredName;
                if(savedDevice != null){
                    savedDevice.setName(newToolName);
                    lastPairedTool.setText(savedDevice.getName());
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
            hasChangedName = false;
        });

        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();
    }

    /**
     * Helper function that changes the layout to adjust to orientation
     *
     * @param orientation The new orientation value
     */
    private void setLayoutWithOrientation(int orientation) {
        // Both children are removed first because they are added back to the same parent with new
        // layout params. centerLayout, loginLayout and centerCenterLayout must already exist, as
        // onCreateView ensures.
        centerLayout.removeAllViews();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape puts the login block and the tool area side by side, with equal weights.
            centerLayout.setOrientation(LinearLayout.HORIZONTAL);
            centerLayout.addView(loginLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            centerLayout.addView(centerCenterLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            loginLayout.setGravity(Gravity.CENTER);
            loginLayout.setPadding(0, 0, 0, 0);
            centerLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H),
                    GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait stacks them. The tool area fills whatever height the login block leaves,
            // with 15 dp (10 * 1.5) padding on the sides and bottom.
            centerLayout.setOrientation(LinearLayout.VERTICAL);
            centerLayout.addView(loginLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            centerLayout.addView(centerCenterLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            loginLayout.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), MARGIN_SIZE_H), 0, 0);
            centerLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), (int) (MARGIN_SIZE_H * 1.5)), 0, GlobalFunctions.getDIP(getBaseActivity(), (int) (MARGIN_SIZE_H * 1.5)), GlobalFunctions.getDIP(getBaseActivity(), (int) (MARGIN_SIZE_H * 1.5)));
        }
    }

    /**
     * Creates the standard settings button for use in dialogs
     *
     * @param context The context in which we create the button
     * @return The settings button
     */
    private PaddedButton createSettingsButton(Context context) {
        // The icon follows the app's light display mode setting.
        PaddedButton mSet = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.ic_action_settings_light : R.drawable.ic_action_settings);
        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed setting button from start in dashboard");
                SettingsMainFragment lastFrag = new SettingsMainFragment();
                // The settings fragment returns to the fragment before this one, not to this
                // screen.
                lastFrag.setCaller(getPreviousFragment());
                lastFrag.setReturnDestination(BaseDestination.BOTTOM);
                GlobalFunctions.setSettingsFromWhere(3);

                // Tablets and phablets open settings in the left pane and clear the bottom pane.
                // Other models replace the bottom pane. Both branches turn overriding off before
                // switching.
                if (getBaseActivity().getModel() == BaseModel.TABLET || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    getBaseActivity().switchFragment(lastFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else {
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    getBaseActivity().switchFragment(lastFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                }

            }
        });
        return mSet;
    }

    /**
     * Creates the standard help button used in the dialogs
     *
     * @param context The context in which we create the button
     * @return The help button
     */
    private PaddedButton createHelpButton(Context context) {
        PaddedButton mHelp = GlobalFunctions.createButtonWithImage(context, GlobalFunctions.useLightDisplayMode() ?
                R.drawable.ic_action_help_light : R.drawable.ic_action_help);
        // Opens the help dialog built in fragmentInfo.
        mHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragmentInfo();
            }
        });
        return mHelp;
    }

    /**
     * Adds and removes loading for scan
     */
    private void createLoadingView() {
        // Where the spinner goes depends on the model's saved device. Without one, it shares the
        // scan strip with the cancel button at equal weight. With one, it replaces the progress
        // container's contents and gets 15 dp of bottom padding.
        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() == null) {
            centerCenterScanBottomNoToolLayout.removeAllViews();
            centerCenterScanBottomNoToolLayout.addView(loadingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            centerCenterScanBottomNoToolLayout.addView(cancelScanButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        } else {
            progressBarLayout.removeAllViews();
            progressBarLayout.setPadding(0, 0, 0, GlobalFunctions.getDIP(getActivity(), 15));
            progressBarLayout.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reverses createLoadingView using the same saved-device test. If the model's saved device
     * changes between the two calls, the other container is restored.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            if (BluetoothControlModel.getSharedInstance().getSavedDevice() == null) {
                centerCenterScanBottomNoToolLayout.removeView(loadingView);
                // removeAllViews also drops cancelScanButton, which sat beside the spinner, before
                // scanButton goes back in.
                centerCenterScanBottomNoToolLayout.removeAllViews();
                centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                progressBarLayout.removeView(loadingView);
                progressBarLayout.removeAllViews();
                progressBarLayout.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H),
                        GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H));
                // Puts back the current progress label and bar that createLoadingView displaced.
                progressBarLayout.addView(currentTaskLabel);
                progressBarLayout.addView(currentTaskBar);
            }

            // Stops the animation on the spinner's first child, then drops the reference, so a
            // second call does nothing.
            loadingView.getChildAt(0).clearAnimation();
            loadingView = null;
        }
    }

    /**
     * Hides the task bars (loading, progress).
     */
    private void hideTaskBars() {
        // Restores the padding that createLoadingView may have changed, and shows the scan button.
        progressBarLayout.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H));

        if (scanButton != null) {
            scanButton.setVisibility(View.VISIBLE);
        }

        // The button text is reset when no tool is saved, or when the model lists any devices.
        if ((savedDevice == null) || BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
            if (scanButton != null) {
                scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
            }
        }

        // The label goes back to the loading text, so the next load does not start with a stale
        // task name.
        currentTaskLabel.setText(getResources().getString(R.string.loading));

        // INVISIBLE rather than GONE, so the bar keeps its space and the layout does not jump.
        currentTaskLabel.setVisibility(View.INVISIBLE);
        currentTaskBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the task progress bar and label.
     */
    private void showTaskBars() {
        // Hides the scan button while work is shown.
        if (scanButton != null) {
            scanButton.setVisibility(View.GONE);
        }

        //--Showing loading view with no tool--//
        if (savedDevice == null) {
            centerCenterScanBottomNoToolLayout.setVisibility(View.GONE);
        }

        // removeAllViews also drops any spinner placed by createLoadingView before the current bar
        // and label are added again.
        progressBarLayout.removeAllViews();
        progressBarLayout.setPadding(GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H),
                GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H), GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_H));
        progressBarLayout.addView(currentTaskLabel);
        progressBarLayout.addView(currentTaskBar);

        currentTaskLabel.setVisibility(View.VISIBLE);
        currentTaskBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void requiresNewPassword(String name) {
        // ForgetPasswordListener callback, registered on the login options in requestAuthWithMode.
        // It dismisses the auth dialog and sets retryingLostPassword so onBeingBorn keeps the
        // devices on return. It also detaches the loading listeners and turns overriding off
        // before navigating.
        ForgotPasswordFragment frag = new ForgotPasswordFragment();
        frag.setCaller(this);
        frag.setReturnDestination(BaseDestination.BOTTOM);
        frag.setPasswordOnlyMode(name);
        authDialog.dismiss();
        setRetryingLostPassword(true);
        loadManager.removeListeners();
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        // Tablets and phablets use the left pane and leave full screen; other models replace the
        // bottom pane.
        if (getBaseActivity().getModel() == BaseModel.TABLET || getBaseActivity().getModel() == BaseModel.PHABLET) {
            getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            setFullScreen(false);
            getBaseActivity().goFullscreen(false);
            getBaseActivity().bottomOnScreen(false);
        } else {
            getBaseActivity().switchFragment(frag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    /**
     * Help dialog: an icon, a bold title, and a scrolling text block that appends the configured
     * version after the help string.
     */
    protected void fragmentInfo() {
        super.fragmentInfo();
        ImageView imageView = new ImageView(getBaseActivity());
        if (GlobalFunctions.useLightDisplayMode()) {
            imageView.setImageResource(R.drawable.ic_action_help_light);
        } else {
            imageView.setImageResource(R.drawable.ic_action_help);
        }

        imageView.setPadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, 0);

        TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.device_connection_help_title), LabelStyle.LARGE_CENTERED);
        titleLabel.setPadding(0, GlobalFunctions.getDIP(getActivity(), MARGIN_SIZE_V), 0, GlobalFunctions.getDIP(getActivity(), 20));
        titleLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

        ScrollView scroll = new ScrollView(getBaseActivity());
        // Height 0 with weight 1 lets the scroll view take the space under the title, so long help
        // text scrolls instead of pushing the dialog off screen.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView label = GlobalFunctions.createLabel(getBaseActivity(), String.format("%s: %s", getResources().getString(R.string.device_map_connection_help), GlobalFunctions.customSettings.VERSION()), LabelStyle.SMALL);
        label.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, GlobalFunctions.getDIP(getActivity(), 15), 0);
        scroll.addView(label);

        LinearLayout layoutV = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layoutV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutV.addView(imageView);
        layoutV.addView(titleLabel);
        layoutV.addView(scroll);

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), layoutV, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        dialog.create();
    }

    /**
     * Handles two kinds of reply. The app-update reply is parsed, saved as a local file, and its
     * notifications are shown if there are any. Tool-auth replies come from the OK button in
     * requestAuthWithMode: bindTool for mode 0 and validToolAuth for other modes. They are dropped
     * while loginOptions is null.
     */
    public void notifyWeb(WebRequestData data) {
        if (data.getCommandString().equalsIgnoreCase("appMobileDeviceUpdate")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String data2 = data.getCurrentFile().getUTF8();
                MobileAppUpdateXMLParser siteXmlParser = new MobileAppUpdateXMLParser();
                siteXmlParser.parseXML(data2);
                // The raw reply text is saved to the file, not the parsed result.
                ExtraFileData localFile = new ExtraFileData("VehicleVinBackup.xml");
                GlobalFunctions.saveFileAsString(localFile.getFile(), data2);
                if (siteXmlParser.appNotifications.size() > 0) {
                    WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), siteXmlParser.appNotifications);
                }
            }
        }
        if (data.getCommandString().equalsIgnoreCase("validToolAuth") || data.getCommandString().equalsIgnoreCase("bindTool")) {
            if (getLoginOptions() == null) {
                return;
            }

            String message;
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // A current device in the model is required from here on. Step 12 is set for every
                // valid reply, whether or not authentication passed.
                loadManager.setCurrentStep(12);

                // Success requires a body equal to YES, ignoring case. Any other valid body counts
                // as a failed authentication.
                if (data.getCurrentFile().getUTF8().equalsIgnoreCase("YES")) {
                    getLoginOptions().setAuthSucceeded(true);

                    if (data.getCommandString().equalsIgnoreCase("validToolAuth")) {
                        //--Bound only if the user asked for it
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(getLoginOptions().isOptionChecked() ? 1 : 0);
                    } else {
                        // validToolAuth binds only when the user ticked the option (bound 1,
                        // otherwise 0). bindTool always binds.
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);
                    }

                    // A bound tool makes the current user the saved logged-in user, and that
                    // status is stored.
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
                        //--Bound to this user
                        WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
                        //--Save current login status
                        WebDataModel.getSharedInstance().saveMainUserData();
                        message = GlobalFunctions.appContext.getResources().getString(R.string.tool_bound_string);
                    } else {
                        message = GlobalFunctions.appContext.getResources().getString(R.string.authantification_succeeded);
                    }

                } else {
                    getLoginOptions().setAuthSucceeded(false);
                    message = GlobalFunctions.appContext.getResources().getString(R.string.anthantification_failed);
                }
                // The dialog's OK either continues loading on success or reopens the auth dialog
                // in the same mode on failure.
                createCustomDialog_ToolBound(message);

            } else {
                // Any result other than a valid reply is treated as having no internet. That
                // dialog's OK continues loading anyway.
                createCustomDialog_NoInternet();
            }

        }
    }

    /**
     * Attempt a scan with current data
     */
    private void pressedConnect() {
        // Both scan buttons, the reconnect button and the Bluetooth reset end up here.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed connect");
        attemptConnection();
    }

    /**
     * Removes saved device
     */
    private void removePairedTool() {
        // Put off when scanning requirements fail. notifyBluetooth retries it after a
        // NEW_PERMISSION_ADDED event.
        if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
            lastActionTaken = ACTION_REMOVED_PAIRED_TOOL;
            return;
        }

        // Starts a new scan first. The device list and savedDevice are then cleared, and
        // attemptConnection tests savedDevice to choose scanning over reconnecting.
        doOutsideScan();

        connectButton.setBackgroundResource(R.drawable.startech_exit_button);

        //---Removes tool, should try to scan again
        BluetoothControlModel.getSharedInstance().clearDevices();
        savedDevice = null;

        removePairedToolButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
    }

    /**
     * Attempt connection by trial and error
     */
    private void attemptConnection() {
        // savedDevice decides the path: none means a companion scan, one means reconnecting to it.
        // Each path first checks the model's requirements. If they fail, it records the action for
        // notifyBluetooth to replay instead of acting.
        if (savedDevice == null) {

            if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()){
                lastActionTaken = ACTION_SCAN_ATTEMPT;
                return;
            }

            doOutsideScan();

        } else {
            if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()){
                lastActionTaken = ACTION_LAST_TOOL_ATTEMPT;
                return;
            }

            connectToLastTool();
        }
    }

    /**
     * Scan for new tools
     */
    private void doOutsideScan() {
        //--Make sure you properly disconnect before trying to scan
        DeviceData dev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (dev != null && dev.isConnected()) {
            BluetoothControlModel.getSharedInstance().disconnect();
        }

        // Starts from an empty device list, so the poller sees only devices added after this scan.
        BluetoothControlModel.getSharedInstance().clearDevices();

        deviceManager = getBaseActivity().getSystemService(CompanionDeviceManager.class);

        // Matches any name that starts with the configured BLE prefix. The prefix is inserted into
        // the pattern without escaping, so any regex characters in it keep their regex meaning.
        deviceFilter = new BluetoothLeDeviceFilter.Builder().setNamePattern(Pattern.compile(String.format(Locale.CANADA, "%s%s" , GlobalFunctions.customSettings.BLE_NAME(), ".*"))).build();

        // setSingleDevice(false) asks the system for a chooser that lists every matching device,
        // not a prompt for a single device.
        pairingRequest = new AssociationRequest.Builder().addDeviceFilter(deviceFilter).setSingleDevice(false).build();

        // With a null handler, the callbacks run on the calling thread's looper.
        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    // Set before launching, so the pause caused by the chooser is skipped in
                    // onPause. Polling is stopped while the chooser is in front. The result goes
                    // to the activity, since the launch uses the activity's
                    // startIntentSenderForResult.
                    ignorePause = true;

                    if(timerHandler != null){
                        timerHandler.removeCallbacks(runnable);
                    }

                    getBaseActivity().startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0, null);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                // A failed association sets scanTimer to 1.
                scanTimer = 1;
            }

        }, null);

        // While a scan runs, the reconnect button shows the exit image and the scan button shows
        // the stop label.
        if (connectButton != null) {
            connectButton.setBackgroundResource(R.drawable.startech_exit_button);
        }

        if (scanButton != null) {
            scanButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
        }

        // Chooser scans use a fixed value of 50, unlike the error-scaled value set on SCAN_START.
        scanTimer = 50;

        // Polling starts 100 ms after the association request, whether or not the chooser has
        // appeared.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
        } else {
            timerHandler = new Handler();
        }
        timerHandler.postDelayed(runnable, 100);

        updateViews();
    }

    /**
     * Connect to last saved tool (or stops connection)
     */
    private void connectToLastTool() {
        // Acts as a toggle. When idle, it rebuilds the model's device list from the saved device,
        // starts connecting and polls every 500 ms. While connecting or connected, it disconnects
        // instead. savedDevice must be non-null, which attemptConnection guarantees.
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.valueOf(BluetoothControlModel.getSharedInstance().getConnectionMode()));
        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
            BluetoothControlModel.getSharedInstance().clearDevices();
            BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
            BluetoothControlModel.getSharedInstance().connectToFoundDevices();

            //--Wait until connection is done
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            // The poller waits for the connection and stops itself once the model is neither
            // connecting nor connected.
            timerHandler.postDelayed(runnable, 500);

            connectButton.setBackgroundResource(R.drawable.startech_exit_button);

        } else {
            BluetoothControlModel.getSharedInstance().disconnect();
            connectButton.setBackgroundResource(R.drawable.connect_button);
        }
    }

    /**
     * Resets scanTimer to 0 and restores the scan button label. The polling handler is left as it
     * is.
     */
    private void stopAllScan() {
        scanTimer = 0;

        if (scanButton != null) {
            scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
    }

    /**
     * Small adapter class listing the found devices
     */
    private class DeviceAdapter extends BaseAdapter {
        /**
         * Reads BluetoothControlModel's device list on every call. Counts and rows match the model
         * at the moment the list asks. Clicks use the position, so getItem and getItemId return
         * placeholders.
         */
        private final Context ctx;

        /**
         * -1 until clickedTool sets it.
         */
        private int selectedIndex;

        private DeviceAdapter(Context ctx) {
            this.ctx = ctx;
            selectedIndex = -1;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Observer registration is overridden with an empty body, so notifyDataSetChanged has no
         * registered observer to reach. The fragment calls invalidateViews or invalidate and
         * requestLayout next to it to make the list redraw.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            // Besides counting, this hides the divider under the list when there are zero devices
            // and shows it otherwise.
            int c = BluetoothControlModel.getSharedInstance().getDevices().size();

            if (c == 0) {
                lineUnderTable.setVisibility(View.GONE);
            } else {
                lineUnderTable.setVisibility(View.VISIBLE);
            }

            return c;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a new CellView is created only when the list offers none.
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            DeviceData dev = BluetoothControlModel.getSharedInstance().getDevices().get(position);

            CellView layout = (CellView) convertView;

            layout.updateCell(position, getCount());

            // The row text is the coloured status built by titleForDevice.
            layout.setPrimaryLabel(titleForDevice(dev));

            layout.setDisplayingRightView(true);

            return convertView;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Extract the text to write for paired tool
     *
     * @param data Data of the paired tool
     * @return Text to display
     */
    private Spanned titleForDevice(DeviceData data) {

        // Builds an HTML string with coloured font tags and parses it with Html.fromHtml. For a
        // ready V2 device, the output is the name or the new-tool label, then one state line or
        // the activation, VIN and vehicle lines, then any failure lines. Other cases get a single
        // red or yellow line.
        String red = GlobalFunctions.colorCodeForNegative(getBaseActivity());
        String green = GlobalFunctions.colorCodeForPositive(getBaseActivity());
        String yellow = GlobalFunctions.colorCodeForWarning(getBaseActivity());
        String output;

        // A null device is shown as a demo device.
        if (data == null) {
            //--Fallback if in demo mode
            output = "Demo Device";
            return Html.fromHtml(output, Html.FROM_HTML_MODE_LEGACY);
        }

        if (data.isReady()) {
            if (data.isV2Ready()) {
                //--Display name if has one
                if (data.getName() != null) {
                    output = String.format(Locale.getDefault(), "<font color ='%s'>%s:</font> %s", green, getResources().getString(R.string.device_connection_tool_name), data.getName());
                } else {
                    output = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", yellow, getResources().getString(R.string.device_connection_new_tool));
                }

                //--Handle booting, vin search or no ignition separately
                if ((data.getToolStateFlags() & 0x38) != 0) {

                    // The masked value picks one message: 8 booting, 16 VIN search, 24 modules, 56
                    // waiting for ignition, 40 sleeping. For example, state flags 0x18 give 0x18 &
                    // 0x38 = 24. The other nonzero values, 32 and 48, add no line.
                    if ((data.getToolStateFlags() & 0x38) == 8) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_booting));
                    } else if ((data.getToolStateFlags() & 0x38) == 16) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_vin_search));
                    } else if ((data.getToolStateFlags() & 0x38) == 24) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_modules));
                    } else if ((data.getToolStateFlags() & 0x38) == 56) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_waiting_ignition));
                    } else if ((data.getToolStateFlags() & 0x38) == 40) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_sleeping_tool));
                    }
                } else {

                    //--Handle all other states
                    if ((data.getToolStateFlags() & 1) > 0) {
                        // State bit 0 adds the no-activation line in yellow.
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, yellow, getResources().getString(R.string.device_connection_no_activation));
                    }


                    // In this branch the VIN line is always added, using the altered VIN.
                    output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s: </font> %s", output, green, getResources().getString(R.string.device_connection_vin_found), data.getAlteredVin());


                    //--Vin
                    if (!data.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ") && (data.getToolFailFlags() & 8) <= 0){
                        // The vehicle name line is skipped when the unaltered VIN equals the
                        // padded bootloader marker string, or when fail bit 8 is set.
                        VinData vin = VinData.createVin(data.getUnalteredVin());
                        output = String.format("%s<br /><font color ='%s'>%s</font>", output, green, vin.vehicleDisplayName());
                    }
                }

                //--Handle unable to connect
                if (data.getToolFailFlags() != 0) {
                    // Fail bits 1 and 2 each add a line. Bit 8 takes priority over bit 4, so at
                    // most one of those two appears. For example, fail flags 0x0D (1 + 4 + 8) add
                    // only the medium-CAN and outdated-app lines.
                    if ((data.getToolFailFlags() & 1) > 0) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, red, getResources().getString(R.string.device_connection_medium_can));
                    }

                    if ((data.getToolFailFlags() & 2) > 0) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, red, getResources().getString(R.string.device_connection_high_can));
                    }

                    if ((data.getToolFailFlags() & 8) > 0) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, red, getResources().getString(R.string.device_connection_outdated_app));
                    } else if ((data.getToolFailFlags() & 4) > 0) {
                        output = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", output, red, getResources().getString(R.string.device_connection_no_support));
                    }
                }
            } else if (data.isV1Ready()) {
                // Ready, V1 but not V2, is shown as outdated firmware in red.
                output = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", red, getResources().getString(R.string.device_connection_outdate_firm));
            } else {
                //--GENERIC WARNING: FIRMWAREDATA NOT AVAILABLE--//
                output = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", red, getResources().getString(R.string.device_connection_no_response));
            }
        } else {
            //--Tool found but not ready yet
            output = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", yellow, getResources().getString(R.string.device_connection_tool_found));

            // An auto-connect device replaces the tool-found text with the reconnect-attempt text.
            if (data.isAutoconnect()) {
                output = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", yellow, getResources().getString(R.string.device_connection_reconnect_attempt));
            }
        }

        return Html.fromHtml(output, Html.FROM_HTML_MODE_LEGACY);
    }

    private void clickedTool(int index) {
        // The row is marked first. The index is then checked against the model, whose list may
        // have changed since the tap.
        adapter.setSelectedIndex(index);
        toolList.invalidateViews();

        if (BluetoothControlModel.getSharedInstance().getDevices().size() <= index) {
            return;
        }

        DeviceData data = BluetoothControlModel.getSharedInstance().getDevices().get(index);

        String title;
        String text;
        String output;
        boolean isGoodToGo = false;

        // Decision order: not ready gives an info-only dialog. Any state bit in 0x38 asks for
        // confirmation even if fail bits are set, unlike the poller, which waits on those bits.
        // Otherwise fail bit 8, then fail bit 4, then missing firmware data block the connection,
        // and anything else asks for confirmation.
        if (!data.isReady()) {
            title = getResources().getString(R.string.device_connection_not_ready);
            text = getResources().getString(R.string.device_connection_not_ready_reason1);
        } else {

            //--Handle booting, vin search or no ignition separately
            if ((data.getToolStateFlags() & 0x38) != 0) {
                title = getResources().getString(R.string.device_connection_confirm);
                text = getResources().getString(R.string.device_connection_confirm_connect);
                isGoodToGo = true;
            } else {

                //--Handle unable to connect
                if ((data.getToolFailFlags() & 8) > 0) {
                    title = getResources().getString(R.string.device_connection_unable);
                    text = getResources().getString(R.string.device_connection_unable_too_old);
                } else if ((data.getToolFailFlags() & 4) > 0) {
                    title = getResources().getString(R.string.device_connection_unable);
                    text = getResources().getString(R.string.device_connection_unable_reason2);
                } else if (!data.isV1Ready() && !data.isV2Ready()) {
                    //--GENERIC WARNING: FIRMWAREDATA NOT AVAILABLE--//
                    title = getResources().getString(R.string.device_connection_unable);
                    text = getResources().getString(R.string.device_connection_not_responding);
                } else {
                    title = getResources().getString(R.string.device_connection_confirm);
                    text = getResources().getString(R.string.device_connection_confirm_connect);
                    isGoodToGo = true;
                }
            }
        }

        // output is used only in the log line at the end.
        output = title;

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tool");

        CustomDialog dialog;

        // YES_NO when connecting is possible, a single CONTINUE button otherwise.
        if (isGoodToGo) {
            dialog = new CustomDialog(getBaseActivity(), title, text, null, DialogButtons.YES_NO);
        } else {
            dialog = new CustomDialog(getBaseActivity(), title, text, null, DialogButtons.CONTINUE);
        }

        if (isGoodToGo) {
            dialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                dialogIsShowing = false;
                // Yes runs the same attemptConnection(DeviceData) path as the poller, naming
                // dialogs included.
                attemptConnection(data);
            });
            dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                dialogIsShowing = false;
            });
        } else {
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                dialogIsShowing = false;
            });
        }

        dialog.create();
        // Shares the flag with the BLUETOOTH_ERROR handler, so no error dialog stacks on top of
        // this one.
        dialogIsShowing = true;

        // Logs the MAC, the unaltered VIN and the dialog title.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Clicked on device " + data.getDeviceMac() + " on " + data.getUnalteredVin() + " in status " + output);
    }

    private void goLoadFiles() {
        // Needs a device in use; without one nothing happens.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            return;
        }

        // V2 devices with any state bit in 0x38 set leave for DebugFragment with overriding off.
        // Other V2 devices load from step 15 with currentEcuIndex reset to -1. Devices that are
        // not V2 load from step 9. In both loading branches, listeners are attached before
        // loadFiles.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV2Ready()) {
            if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x38) != 0) {
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                getBaseActivity().switchFragment(new DebugFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
                return;
            }

            loadManager.setCurrentStep(15);
            loadManager.currentEcuIndex = -1;
            loadManager.addListeners();
            loadManager.loadFiles();
        } else {
            loadManager.setCurrentStep(9);
            loadManager.addListeners();
            loadManager.loadFiles();
        }
    }

    /**
     * Null until requestAuthWithMode runs. notifyWeb ignores auth replies while it is null.
     */
    public LoginOptions getLoginOptions() {
        return loginOptions;
    }

    /**
     * OK disconnects. If the model then sends DISCONNECT, notifyBluetooth cancels loading and
     * rebuilds the views.
     */
    public void createAlertDialog_LoadingError(){
        AppLogging.log(AppLogging.LOG_GUI, 1, "Loading error");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.loading_error_text), null,
                DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        // Back and outside taps are disabled, so the user has to press OK, which disconnects.
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();
    }

    /**
     * Returns true when the device list is empty or a device is in use. Otherwise it shows the
     * loading error dialog and returns false. Each call with devices present increments counter.
     */
    public boolean createAlertDialog_NameVehicle(){
        if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
            DeviceData dev = BluetoothControlModel.getSharedInstance().getDevices().get(0);
            counter++;
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null){

                AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");

                CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.loading_error_text), null,
                        DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                    BluetoothControlModel.getSharedInstance().disconnect();
                    // After disconnecting, reports a null peripheral with both flags false to the
                    // model.
                    BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(null, false, false);
                });
                dialog.setCancelableOnBack(false);
                dialog.setCancelableOnTouchOutside(false);
                dialog.create();

                return false;
            }
        }
        return true;
    }

    /**
     * Shown when files cannot be located. OK disconnects the tool.
     */
    public void createAlertDialog_FailedLocateFiles(){
        AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to locate files");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.loading_files_not_found_title),
                getResources().getString(R.string.loading_files_not_found_text), null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();
    }

    /**
     * Shown for a tool that is not registered. OK disconnects the tool.
     */
    public void createAlertDialog_BadTool(){
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool not registered error");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.loading_files_bad_tool_text), null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();
    }

    /**
     * Joins the three parts into one message; TextUtils.concat keeps pt3's spans. OK continues
     * loading from step 13.
     */
    public void createAlertDialog_WrongVersion(String pt1, String pt2, SpannableString pt3){
        AppLogging.log(AppLogging.LOG_GUI, 1, "Wrong version dialog");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), TextUtils.concat(pt1, pt2, pt3), null,
                DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            loadManager.setCurrentStep(13);
            loadManager.loadAllData();
        });
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();

    }

    /**
     * Retry calls loadAllData without changing the step. Disconnect ends the link.
     */
    public void createAlertDialog_InBootloader(){
        AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to download error");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.loading_files_no_internet_title),
                getResources().getString(R.string.loading_files_no_internet_text), null, DialogButtons.YES_NO);
        dialog.setPositiveButton(getResources().getString(R.string.loading_files_no_internet_retry), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Retry");
            loadManager.loadAllData();
        });
        dialog.setNegativeButton(getResources().getString(R.string.loading_files_no_internet_disconnect), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.create();
    }

    /**
     * Shows the activity's HUD in TASK mode and passes the listener through.
     */
    public void createTaskDialog(GapProtocolListener listener) {
        getBaseActivity().showHUDWithMode(HUDMode.TASK, listener);
    }

    /**
     * OK reruns loadFiles. Disconnect ends the link and cancels loading.
     */
    public void createAlertDialog_InvalidState() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool invalid state");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.disconnect_invalid_state), null, DialogButtons.CONTINUE_ABORT);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setNegativeButton(getBaseActivity().getString(R.string.disconnect), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
            BluetoothControlModel.getSharedInstance().disconnect();
            loadManager.cancelLoading();
        });
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                loadManager.loadFiles();
            }
        });
        dialog.create();
    }

    /**
     * OK branches on loginOptions as notifyWeb left it. Success saves known devices and resumes
     * loading at step 12. Failure reopens the auth dialog in the same mode with new options and an
     * empty password.
     */
    public void createCustomDialog_ToolBound(String text) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool bound dialog");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", text, null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            if (loginOptions.getAuthSucceeded()) {
                loadManager.setCurrentStep(12);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                loadManager.loadAllData();
            } else {
                //--Go back to validating with the same mode
                requestAuthWithMode(loginOptions.getMode());
            }
        });
        dialog.create();
    }

    /**
     * OK continues loading even though binding could not reach the server.
     */
    public void createCustomDialog_NoInternet() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Binding no internet");

        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet), null, DialogButtons.CONTINUE);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            loadManager.loadAllData();
        });
        dialog.create();
    }

    /**
     * On a retry, Yes requests user and tool data again for the current device, passing
     * loadManager, so a device must be in use. Otherwise Yes opens the confirmation screen. No
     * skips to step 12 and keeps loading.
     */
    public void askCodeConfirmation(boolean isRetry) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Code confirmation");
        CustomDialog custom = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getString(R.string.device_connection_welcome_code_confirmation),
                null, DialogButtons.YES_NO);
        custom.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            if (isRetry) {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(),
                        device.getCarSerial(), device.getDevSerial(), loadManager);
            } else {
                switchToCodeConfirmation();
            }
        });

        custom.setNegativeButton(getResources().getString(R.string.no_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
            loadManager.setCurrentStep(12);
            loadManager.loadAllData();
        });
        custom.setCancelableOnTouchOutside(false);
        custom.setCancelableOnBack(false);
        custom.create();
    }

    /**
     * Same flow as askCodeConfirmation, except that it leads to registration and No also clears
     * retryingRegistration.
     */
    public void askRegistration(final boolean isRetry) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Registration");
        CustomDialog custom = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getResources().getString(R.string.device_connection_welcome_registration),
                null, DialogButtons.YES_NO);
        custom.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            if (isRetry) {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(),
                        device.getCarSerial(), device.getDevSerial(), loadManager);
            } else {
                switchToRegistration();
            }
        });
        custom.setNegativeButton(getResources().getString(R.string.no_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
            loadManager.setCurrentStep(12);
            retryingRegistration = false;
            loadManager.loadAllData();
        });
        custom.setCancelableOnTouchOutside(false);
        custom.setCancelableOnBack(false);
        custom.create();
    }

    /**
     * The retry flag is set before leaving, so on return onBeingBorn keeps the devices and
     * onResume resumes loading. Models other than phones also leave full screen and clear the
     * bottom pane.
     */
    public void switchToRegistration() {
        setRetryingRegistration(true);
        WebLoginFragment frag = new WebLoginFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.BOTTOM);
        frag.setBackOnSuccess();
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(false);
            getBaseActivity().goFullscreen(false);
        }
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }

        // Overriding goes off before the switch, so Bluetooth events while registering are left
        // unhandled here.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Mirrors switchToRegistration, with the code-confirmation flag and fragment.
     */
    public void switchToCodeConfirmation() {
        setRetryingCodeConfirmation(true);
        WebConfirmationFragment frag = new WebConfirmationFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.BOTTOM);
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(false);
            getBaseActivity().goFullscreen(false);
        }
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }

        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Attempts connection for new tool
     *
     * @param dev new tool
     */
    private void attemptConnection(final DeviceData dev) {

        // Clearing the flag lets the rebuild show the reconnect panel when a tool is saved. Each
        // naming check may show a dialog and return false; that dialog's OK calls this method
        // again, so the sequence repeats until both checks pass.
        newerScanToolFound = false;
        updateViews();

        if(!checkIfDeviceIsNamed(dev)){
            return;
        }

        if(!checkIfVehicleIsNamed(dev)){
            return;
        }

        // Polling stops here because the model takes over the connection from this point.
        timerHandler = null;

        //--Warn tool not V2 compatible
        warnForNotV2(dev);

        //--Attempt connection on device
        AppLogging.log(AppLogging.LOG_GUI, 1, "Time to connect");
        // The firmware warning above does not block: the connection proceeds while the warning is
        // on screen.
        BluetoothControlModel.getSharedInstance().selectDeviceForConnection(dev);
    }

    /**
     * Name tool if it is not named
     *
     * @return true = tool is named, false = tool is not
     */
    private boolean checkIfDeviceIsNamed(final DeviceData dev){
        // Asks only when the device has no name, has a nonzero car serial, and no other naming
        // dialog is up. A device with car serial 0 passes without a name.
        if (dev.getName() == null && (dev.getCarSerial() != 0) && !isNaming) {
            isNaming = true;

            final EditText text = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.unit_name_hint), EditTextStyle.Dialog);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Check for tool name");

            CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_unit_title),
                    getResources().getString(R.string.device_connection_naming_unit_text), text, DialogButtons.CONTINUE);

            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                isNaming = false;
                // Hides the soft keyboard the text field opened.
                getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                timerHandler = null;

                // The entered text is stored as is. Even an empty entry makes getName non-null, so
                // the next pass skips this dialog.
                dev.setName(text.getText().toString());

                // Data file name is devSerial_carSerial; for example, serials 1201 and 77 give
                // 1201_77.
                dev.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d", dev.getDevSerial(), dev.getCarSerial()));

                // The device is added to the model's known devices before the retry.
                BluetoothControlModel.getSharedInstance().addKnownDevice(dev);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");
                attemptConnection(dev);
            });
            dialog.setCancelableOnBack(false);
            dialog.setCancelableOnTouchOutside(false);
            dialog.create();

            return false;
        }
        return true;
    }

    /**
     * Name Vehicle if not named
     *
     * @return true = vehicle is named, false = vehicle is not
     */
    private boolean checkIfVehicleIsNamed(final DeviceData dev) {

        // Returns true at once unless GlobalFunctions.hasOption(256) is true.
        if(!GlobalFunctions.hasOption(256)) {
            return true;
        }


        // Asks only when the car has no name and no naming dialog is up. While isNaming is true,
        // this check returns true instead of waiting.
        if (dev.getCar().getVehName() == null && !isNaming) {

            //--No valid VIN, nothing to name
            if (!dev.getCar().getVin().getValid()) {
                // A car whose VIN is not valid passes without a name.
                return true;
            }

            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");

            final EditText text = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.vehicle_name_hint), EditTextStyle.Dialog);

            // The dialog body shows the prompt, the unaltered VIN and an explanation, separated by
            // a blank line.
            String body = String.format(Locale.CANADA, "%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text), dev.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation));
            isNaming = true;
            CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_vehicle_title),
                    body, text, DialogButtons.CONTINUE);

            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                isNaming = false;
                getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                timerHandler = null;

                dev.getCar().setVehName(text.getText().toString());

                // The new vehicle name is stored before the connection is retried.
                CarDataModel.getSharedInstance().saveCarData();

                AppLogging.log(AppLogging.LOG_GUI, 1, "Named vehicle");

                attemptConnection(dev);
            });
            dialog.setCancelableOnBack(false);
            dialog.setCancelableOnTouchOutside(false);
            dialog.create();

            return false;
        }
        return true;
    }

    /**
     * Warn tool if not V2 compatible
     *
     * @param dev Current device data
     */
    private void warnForNotV2(final DeviceData dev) {
        // Devices that are not V2 get an informational dialog; its OK only logs.
        if (!dev.isV2Ready()) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning of outdated firmware");

            CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_bad_firmware_title),
                    getResources().getString(R.string.device_connection_bad_firmware_text), null, DialogButtons.CONTINUE);

            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            dialog.create();

        }
    }

    public void requestAuthWithMode(final int mode){
        // Options are built fresh on each call: username prefilled, password empty, option
        // unchecked, not done, not succeeded. The dialog's buttons and notifyWeb read them from
        // there.
        loginOptions = new LoginOptions();
        loginOptions.setOptionChecked(false);
        loginOptions.setUsername(WebDataModel.getSharedInstance().getUser().getUserName());
        loginOptions.setPassword("");
        loginOptions.setDone(false);
        loginOptions.setAuthSucceeded(false);
        loginOptions.setMode(mode);
        loginOptions.setForgetPasswordListener(this);
        LoginView vert = new LoginView(getBaseActivity(), loginOptions);
        vert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Sets the current progress bar to 3 out of 100.
        setProgressBarValue(3);

        AppLogging.log(AppLogging.LOG_GUI, 1, "Auth dialog");
        authDialog = new CustomDialog(getBaseActivity(), vert, DialogButtons.CONTINUE_ABORT);
        // Skip sets step 12 first. Mode 1 unpairs and forgets the tool, disconnects and cancels
        // loading. Any other mode leaves the current tool unbound, saves it and continues loading,
        // which requires a device in use.
        authDialog.setNegativeButton(getResources().getString(R.string.general_skip), view -> {
            loadManager.setCurrentStep(12);
            if (loginOptions.getMode() == 1) {
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                BluetoothControlModel.getSharedInstance().pressedUnpair();
                BluetoothControlModel.getSharedInstance().clearDevices();
                savedDevice = null;
                BluetoothControlModel.getSharedInstance().disconnect();
                loadManager.cancelLoading();
            } else {
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                loadManager.loadAllData();
            }
            updateViews();
        });
        authDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            // OK sends the credentials, the tool's serials and the lock choice. Mode 0 uses
            // bindTool and other modes use validToolAuth; notifyWeb handles either reply.
            DeviceData dev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", loginOptions.getUsername());
            params.put("password", loginOptions.getPassword());
            params.put("carSerial", String.valueOf(dev.getCarSerial()));
            params.put("devSerial", String.valueOf(dev.getDevSerial()));
            params.put("wantsLock", loginOptions.isOptionChecked() ? "1" : "0");
            params.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));

            // Marked done before the request is sent.
            loginOptions.setDone(true);
            WebDataModel.getSharedInstance().requestCommand(
                    loginOptions.getMode() == 0 ? "bindTool" : "validToolAuth",
                    WebEvent.WEB_GOT_REGISTRATION, params, getThis());
        });
        authDialog.create();
    }

    /**
     * Checks only the GPS provider, so location services with GPS off count as disabled here.
     */
    private boolean isLocationEnabled() {
        LocationManager locationProvider = (LocationManager) getBaseActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationProvider.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Acts on the label alias chosen in updateViews.
     */
    public void setProgressBarLabel(String barLabel) {
        currentTaskLabel.setText(barLabel);
    }

    /**
     * The value is cast to int, so 42.9 becomes 42 on the 0 to 100 bar.
     */
    public void setProgressBarValue(float barProgress) {
        currentTaskBar.setProgress((int) barProgress);
    }

    public int getProgressBarValue() {
        return currentTaskBar.getProgress();
    }

    /**
     * Detaches the loading listeners and rebuilds the views. A tool whose VIN is the padded
     * bootloader marker string gets a status on the title label; otherwise the screen leaves for
     * CustomMapFragment with overriding off. Requires a device in use.
     */
    public void finishLoading() {
        loadManager.removeListeners();
        updateViews();
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
            pairedToolTitleLabel.setText(getResources().getString(R.string.main_menu_bootloader_account_status).toUpperCase());
            GlobalFunctions.setLabelColor(pairedToolTitleLabel, LabelColor.POSITIVE);
        } else {
            CustomMapFragment customMapFragment = new CustomMapFragment();

            BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
            getBaseActivity().switchFragment(customMapFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD_NO_ANIM);
        }
    }

    /**
     * No-op delegate callback; progress reaches this screen through the setters above.
     */
    public void notifyEcuValidationStarted() {

    }

    public void notifyEcuValidationEnded() {

    }

    public void notifyDownloadFilesLeft() {

    }

    public void newStateForStep(int stepId, int state) {

    }

    /**
     * Returns this fragment. The anonymous listeners call it because, inside them, this would
     * refer to the listener.
     */
    public MapConnectFragment getThis(){
        return this;
    }

    /**
     * Always allows back; onBackPressed decides what back does.
     */
    public boolean backAllowed() {
        return true;
    }
}
