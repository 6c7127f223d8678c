/*
 * Runs the screen that lists Bluetooth tools, connects to one and handles the login row. The tools
 * listed are the ones held by the shared BluetoothControlModel. The user can start a scan through
 * the system companion-device chooser, reconnect to the saved tool, or switch to a demo list. A
 * chosen tool goes through naming dialogs before it is handed to the model for connection. A
 * single Handler-driven runnable counts scanTimer down in 100 ms ticks and, at zero, decides
 * whether to auto-connect, keep polling or report that no device was found. Model events arrive
 * through notifyBluetooth, which restarts that countdown, raises error dialogs and refreshes the
 * list, while the isScanning, isNaming and dialogIsShowing flags keep scans and dialogs from
 * overlapping across these callbacks.
 */
package com.valvirex.iidcontrolbase.gui;

import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.ble.DemoMessageHandler;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as its own Bluetooth listener, registered in onBeingBorn and removed in onBeingKilled. It
 * also acts as the web listener passed to requestMobileAppUpdate, so the reply comes back through
 * notifyWeb.
 */
public class DeviceConnectionFragment extends BaseFragment implements BluetoothDataListener, WebDataListener {
    /**
     * Local copy of the model's saved device; it decides whether the connect-to-last-tool button
     * is shown and what it says, and is reread in onResume, onBeingBorn and on SERVICE_CONNECTED.
     */
    private DeviceData savedDevice = null;
    private ListView toolList;
    private Button bluetoothConnectLastTool;
    private Button demoTestButton;
    private LinearLayout newLayout;
    private DeviceAdapter adapter;
    private TextView labelTitle;
    private Button connectButton, loginButton;
    private TextView loginLabel;
    /**
     * Both the filter and the association request are rebuilt on every scanForTool call.
     */
    private BluetoothLeDeviceFilter deviceFilter;
    private FrameLayout loadingView;
    /**
     * Passed to startIntentSenderForResult so the activity can match the chooser's result to this
     * request.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;
    private AssociationRequest pairingRequest;

    /**
     * True from a scan start until the runnable's countdown ends or stopAllScan runs; while true
     * the demo button is disabled and a second scan press only shortens the countdown.
     */
    private boolean isScanning = false;
    /**
     * Set while a tool or vehicle naming dialog is waiting, so the naming checks do not open a
     * second one; cleared by the dialog's OK and by onPause.
     */
    private boolean isNaming = false;
    /**
     * Keeps Bluetooth error dialogs and tool dialogs from stacking; set right after a dialog is
     * created and cleared by each of its buttons.
     */
    private boolean dialogIsShowing = false;
    /**
     * Set when the user agrees to toggle Bluetooth; mReceiver then toggles it back on at STATE_OFF
     * and clears this at STATE_ON.
     */
    private boolean rebootingBT = false;
    /**
     * Read and reset when the BLUETOOTH_ERROR dialog picks which message and action to offer.
     */
    private boolean bluetoothIsOff = false;
    private boolean wifiIsOff = false;
    /**
     * Number of 100 ms ticks left before the runnable acts; 1 makes it act on its next run, and 0
     * makes it act at once without counting.
     */
    private int scanTimer = 0;

    /**
     * While non-null, clickedTool ignores taps; onPause dismisses it when the connection mode is
     * 2, and attemptConnection resets it to null.
     */
    private CustomDialog currentDialog = null;

    private ArrayList<DeviceData> demoList = new ArrayList<>();

    /**
     * Takes the list returned by CarDataModel; called once in onCreateView so click and timer code
     * can index into it.
     */
    private void setDemoList(){
        demoList = CarDataModel.getSharedInstance().getDemoToolList();
    }

    /**
     * Records which action stopped on missing requirements, so a later NEW_PERMISSION_ADDED event
     * can replay it; 0 means nothing is pending.
     */
    private static final int ACTION_NO_ACTION = 0;
    private static final int ACTION_SCAN_ATTEMPT = 1;
    private static final int ACTION_LAST_TOOL_ATTEMPT = 2;
    private int lastActionTaken;

    /**
     * Copies a raw resource into the file GlobalFunctions.getFile returns for the resource's entry
     * name, reading and writing in 1024-byte chunks until read returns -1. Open or write errors
     * are only logged, and the File is returned either way.
     */
    private File copyResources(int id) {
        InputStream is = getBaseActivity().getResources().openRawResource(id);
        String path = getBaseActivity().getResources().getResourceEntryName(id);
        File ret = GlobalFunctions.getFile(path);
        // An existing file is returned without copying anything from the resource.
        if (!ret.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(ret);
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                is.close();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.i("Test", "Setup::copyResources - " + e.getMessage());
            } catch (IOException e) {
                Log.i("Test", "Setup::copyResources - " + e.getMessage());
            }

        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, since every later getBaseActivity call in this method relies on it.
        setBaseActivity((BaseActivity) getActivity());
        dialogIsShowing = false;
        lastActionTaken = ACTION_NO_ACTION;

        getBaseActivity().bottomOnScreen(false);
        getBaseActivity().updatePhabletLayout();
        setViewName(getResources().getString(R.string.device_connection));

        // Loaded before any click or timer handler can index into demoList.
        setDemoList();

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout horizontal = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        loginLabel = GlobalFunctions.createLabel(getBaseActivity(), "Not logged in", LabelStyle.STANDARD);
        loginLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);

        loginButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_login), ButtonStyle.TEXT);
        // When the user is logged in, logout is confirmed in a YES/NO dialog first; otherwise the
        // logout call is made straight away. Both paths then stop scanning and open
        // WebLoginFragment with this fragment as caller, a RIGHT return destination and
        // back-on-success.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Asking for logout");
                    CustomDialog loggingOut = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string),
                            getResources().getString(R.string.activation_logout_confirmation), null, DialogButtons.YES_NO);
                    loggingOut.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                        WebDataModel.getSharedInstance().logout();
                        ((DeviceConnectionFragment) getThis()).stopAllScan();
                        WebLoginFragment login = new WebLoginFragment();
                        login.setCaller(getThis());
                        login.setReturnDestination(BaseDestination.RIGHT);
                        login.setBackOnSuccess();
                        getBaseActivity().switchFragment(login, BaseDestination.LEFT, BaseDirection.FORWARD);
                    });

                    loggingOut.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no"));
                    loggingOut.create();
                }else {
                    WebDataModel.getSharedInstance().logout();
                    ((DeviceConnectionFragment) getThis()).stopAllScan();
                    WebLoginFragment login = new WebLoginFragment();
                    login.setCaller(getThis());
                    login.setReturnDestination(BaseDestination.RIGHT);
                    login.setBackOnSuccess();
                    getBaseActivity().switchFragment(login, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
            }
        });

        // The label takes the leftover width through weight 1, and the button keeps its wrapped
        // width.
        horizontal.addView(loginLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        horizontal.addView(loginButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        horizontal.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));


        labelTitle = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.device_connection_list_title).toUpperCase(), LabelStyle.STANDARD);
        labelTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 35)));
        labelTitle.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, 0);

        adapter = new DeviceAdapter(getActivity());

        toolList = GlobalFunctions.createListView(getActivity());
        toolList.setAdapter(adapter);
        toolList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Row taps go to clickedTool with the row index, which is also the index into the model's
        // device list.
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
                ((DeviceConnectionFragment) getThis()).clickedTool(index);
            }
        });

        bluetoothConnectLastTool = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);
        bluetoothConnectLastTool.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        bluetoothConnectLastTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed connect to last tool");
                connectToLastTool();
            }
        });

        demoTestButton = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);
        // The button is only styled, wired and added to the layout when COMPILE_DEMO is on. It is
        // still created in every case because updateDemoButton writes to it unconditionally.
        if (GlobalFunctions.customSettings.COMPILE_DEMO()) {
            demoTestButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            demoTestButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            demoTestButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                demoTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the model's demo mode and empties its device list. When entering demo
                    // mode it sets scanTimer to 1 and schedules the runnable 100 ms out, so the
                    // first tick fills the list from demoList. When leaving, the list simply stays
                    // empty.
                    boolean newDemoSetting = !BluetoothControlModel.getSharedInstance().isUsingDemoMode();
                    BluetoothControlModel.getSharedInstance().setUsingDemoMode(newDemoSetting);
                    updateDemoButton();
                    BluetoothControlModel.getSharedInstance().getDevices().clear();

                    if (newDemoSetting) {
                        scanTimer = 1;
                        // A pending tick is removed before reposting so that only one countdown
                        // chain runs; the handler is created if it was nulled by onBeingKilled or
                        // by a finished chain.
                        if (timerHandler != null) {
                            timerHandler.removeCallbacks(runnable);
                        } else {
                            timerHandler = new android.os.Handler();
                        }
                        timerHandler.postDelayed(runnable, 100L);
                    }

                    adapter.notifyDataSetChanged();
                    toolList.invalidateViews();
                    toolList.requestLayout();
                }
            });
        }

        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        newLayout = GlobalFunctions.createHorizontalLayout(getActivity());
        ToolBarView toolBar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolBar.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 35), 0, GlobalFunctions.getDIP(getBaseActivity(), 35), 0);

        connectButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.device_connection_search_not_pressed), ButtonStyle.TEXT);
        // The scan button offers a different scan when the model already holds a saved device, and
        // a plain search otherwise.
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null) {
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        } else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanForTool();
            }
        });
        toolBar.addButton(connectButton);
        newLayout.addView(toolBar);

        // The loading view and the last-tool button share one 44 dp slot; showLoadingView and
        // hideLoadingView switch which one is visible.
        FrameLayout layoutFrame = new FrameLayout(getBaseActivity());
        layoutFrame.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutFrame.addView(bluetoothConnectLastTool, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The login row is only added when HAS_WEB_AUTHENTICATION is on.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            layout.addView(horizontal);
        }

        if (GlobalFunctions.customSettings.COMPILE_DEMO()) {
            layout.addView(demoTestButton);
        }
        layout.addView(labelTitle);
        layout.addView(toolList);
        layout.addView(layoutFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(newLayout);

        // Sets the starting visibility, text and enabled state of the last-tool and demo buttons
        // before the view is returned.
        updateConnectLastButton();
        updateDemoButton();

        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver, filter1);

        CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(true);

        if (WebDataModel.getSharedInstance().getUser().getLoggedIn()){
            loginLabel.setText(String.format(Locale.CANADA, "%s %s!", getBaseActivity().getText(R.string.activation_welcome), WebDataModel.getSharedInstance().getUser().getUserName()));
            loginButton.setText(getBaseActivity().getText(R.string.activation_logout));
        } else {
            loginLabel.setText(String.format(Locale.CANADA, "%s", getBaseActivity().getText(R.string.activation_not_logged), WebDataModel.getSharedInstance().getUser().getUserName()));
            loginButton.setText(getBaseActivity().getText(R.string.activation_login));
        }

        // Only for this APP value: the stored "locked" preference picks landscape when true and
        // reverse landscape when false, with false as the default.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("copitrail")) {
            SharedPreferences prefs = getBaseActivity().getApplicationContext().getSharedPreferences("rotation_preferences", Context.MODE_PRIVATE);
            boolean locked = prefs.getBoolean("locked", false);
            if (locked)
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        // Returns before the button reset and the update request; the receiver is already
        // registered, so onPause still has a matching register to undo.
        if (getBaseActivity().isRebooting()){
            return;
        }

        // Toolbar icons switch between dark and light variants to match the display mode.
        if (!GlobalFunctions.useLightDisplayMode()) {
            aboutButton.setBackgroundResource(R.drawable.ic_action_help);
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings);
        } else {
            aboutButton.setBackgroundResource(R.drawable.ic_action_help_light);
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings_light);
        }
        // The saved device is cleared on every resume and then reread, so the last-tool button is
        // shown only if the model still returns a device after the clear.
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

        hideLoadingView();
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null){
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        }else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
        updateConnectLastButton();
        aboutButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);

        // The reply is delivered to notifyWeb on this fragment.
        WebDataModel.getSharedInstance().requestMobileAppUpdate(this);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        BluetoothControlModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().clearDevices();
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Nulling the handler makes any tick already queued return at once, because the runnable
        // checks it first.
        timerHandler = null;
        BluetoothControlModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the register call made in onResume.
        getActivity().unregisterReceiver(mReceiver);

        // In connection mode 2 a pending dialog is dismissed and forgotten, so clickedTool accepts
        // taps again afterwards.
        if (BluetoothControlModel.getSharedInstance().getConnectionMode() == 2 && currentDialog != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Cancel Dialog");
            currentDialog.dismiss();
            currentDialog = null;
        }
        // Clears the naming guard so a naming dialog cut off by the pause does not block later
        // naming.
        isNaming = false;
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back on this screen finishes the activity instead of returning to an earlier fragment.
        return BaseBackAction.FINISH_ACTIVITY;
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // Sent when the chooser returns or fails. It restarts the countdown at 1 and posts the
        // runnable with no delay, so the first tick stops the scan, connects found devices and
        // evaluates the list.
        if (event == BluetoothEvent.NEWSCAN_DONE){
            scanTimer = 1;
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            timerHandler.post(runnable);
        }

        // Replays whichever action stopped on missing permissions, then clears the record so it
        // runs only once.
        if (event == BluetoothEvent.NEW_PERMISSION_ADDED){
            if (lastActionTaken == ACTION_SCAN_ATTEMPT){
                scanForTool();
            }
            if (lastActionTaken == ACTION_LAST_TOOL_ATTEMPT){
                connectToLastTool();
            }
            lastActionTaken = 0;
        } else if (event == BluetoothEvent.SCAN_START) {
            connectButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
            isScanning = true;
            // The scan window grows with the model's error count, at 20 ticks (2 s) per error: 0
            // errors gives 10 ticks, about 1 s, and 2 errors give 10 + 40 = 50 ticks, about 5 s.
            scanTimer = 10 + ( BluetoothControlModel.getSharedInstance().getErrorCount() * 20 );
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new android.os.Handler();
            }
            timerHandler.postDelayed(runnable, 100L);

        }
        // The message is chosen in order. With location off the dialog points to location
        // settings; otherwise, if wifiIsOff is set, it points to Wi-Fi settings; otherwise it
        // offers a Bluetooth toggle, with wording set by bluetoothIsOff.
        if (event == BluetoothEvent.BLUETOOTH_ERROR) {
            if (!dialogIsShowing) {
                String dialogText;
                String buttonText;
                View.OnClickListener buttonListener;
                // Only the GPS provider is checked; see isLocationEnabled.
                if (!isLocationEnabled()){
                    dialogText = getResources().getString(R.string.device_connection_crash_turn_on_location);
                    buttonText = getResources().getString(R.string.go_to_settings);
                    buttonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to Settings");
                            dialogIsShowing = false;
                            // The settings screen is opened in a new task, kept out of history and
                            // excluded from recents.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                        }
                    };
                } else if (wifiIsOff){
                    dialogText = getResources().getString(R.string.device_connection_crash_text_wifi_turn_on);
                    buttonText = getResources().getString(R.string.yes_string);
                    buttonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                            dialogIsShowing = false;
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                            wifiIsOff = false;
                        }
                    };
                } else {
                    if (bluetoothIsOff) {
                        dialogText = getResources().getString(R.string.device_connection_crash_text_turn_on);
                        bluetoothIsOff = false;
                    }else {
                        dialogText = getResources().getString(R.string.device_connection_crash_text);
                    }
                    buttonText = getResources().getString(R.string.yes_string);
                    buttonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                            // Shows the overlay and marks the reboot so that mReceiver turns
                            // Bluetooth back on and later hides the overlay.
                            overlayVisible(true);
                            rebootingBT = true;
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                            dialogIsShowing = false;
                        }
                    };
                }
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed On a tool with message " + dialogText);
                CustomDialog newDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_crash_title),
                        dialogText, null, DialogButtons.YES_NO);
                newDialog.setPositiveButton(buttonText, buttonListener);
                newDialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                        dialogIsShowing = false;
                    }
                });
                // Back presses and outside taps cannot close this dialog, so one of its two
                // buttons is the only thing that clears dialogIsShowing.
                newDialog.setCancelableOnBack(false);
                newDialog.setCancelableOnTouchOutside(false);
                newDialog.create();
                // Set after the dialog is created, so further error events while it is open are
                // ignored.
                dialogIsShowing = true;
            }
        }
        // Offers the same Bluetooth toggle as the last BLUETOOTH_ERROR branch, without the
        // location or Wi-Fi checks.
        if (event == BluetoothEvent.BLUETOOTH_DEVICE_ERROR){
            if (!dialogIsShowing) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Bluetooth error dialog");
                CustomDialog newDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_crash_title),
                        getResources().getString(R.string.device_connection_crash_text), null, DialogButtons.YES_NO);
                newDialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    overlayVisible(true);
                    rebootingBT = true;
                    BluetoothControlModel.getSharedInstance().toggleBluetooth();
                    dialogIsShowing = false;
                });
                newDialog.setNegativeButton(getResources().getString(R.string.no_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                    dialogIsShowing = false;
                });
                newDialog.setCancelableOnTouchOutside(false);
                newDialog.setCancelableOnBack(false);
                newDialog.create();
                dialogIsShowing = true;
            }
        }
        // The adapter is null until onCreateView has run, so events that arrive earlier do not
        // touch the list.
        if (event == BluetoothEvent.DEVICE_NUM_CHANGED){
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                toolList.invalidate();
                toolList.requestLayout();
            }
        }

        // Once the service connects, the saved device is reread and both buttons are updated to
        // match it.
        if (event == BluetoothEvent.SERVICE_CONNECTED){
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
            updateConnectLastButton();
            if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null){
                connectButton.setText(getResources().getString(R.string.different_scan_title));
            }else {
                connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
            }
        }
    }

    @Override
    public void notifyWeb(WebRequestData request) {
        if (request.getCommandString().equalsIgnoreCase("appMobileDeviceUpdate") && request.getResponseResult() == WebReply.WEB_REPLY_VALID){
            String result = request.currentFile.getUTF8();
            MobileAppUpdateXMLParser parser = new MobileAppUpdateXMLParser();
            parser.parseXML(result);
            File savePath = new ExtraFileData("VehicleVinBackup.xml").getFile();
            GlobalFunctions.saveFileAsString(savePath, result);
            if (parser.appNotifications.size() > 0) {
                WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), parser.appNotifications);
            }
        }
    }

    @Override
    protected void fragmentInfo() {
        super.fragmentInfo();
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
        CustomDialog newDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_help_title),
                String.format("%s: %s", getResources().getString(R.string.device_connection_help), GlobalFunctions.customSettings.VERSION()), null, DialogButtons.CONTINUE);
        newDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        newDialog.create();
    }

    /**
     * Builds the row title as HTML, with lines joined by br tags and colored with the positive,
     * negative or warning codes. A null device gives plain demo text. A ready V2 tool gets full
     * detail, a ready V1 tool gets an outdated-firmware line, any other ready tool gets
     * no-response, an error device gets invalid-Bluetooth, and anything else gets found or
     * reconnecting.
     */
    private Spanned titleForDevice(DeviceData device) {
        String html;
        String negativeColor = GlobalFunctions.colorCodeForNegative(getBaseActivity());
        String positiveColor = GlobalFunctions.colorCodeForPositive(getBaseActivity());
        String warningColor = GlobalFunctions.colorCodeForWarning(getBaseActivity());
        if (device == null) {
            return Html.fromHtml("Demo Device", Html.FROM_HTML_MODE_LEGACY);
        } else if (device.isReady()) {
            if (device.isV2Ready()) {
                if (device.getName() != null) {
                    html = String.format(Locale.getDefault(), "<font color ='%s'>%s:</font> %s", positiveColor, getResources().getString(R.string.device_connection_tool_name), device.getName());
                } else {
                    html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", warningColor, getResources().getString(R.string.device_connection_new_tool));
                }
                // Bits 3-5 of the state flags hold the tool's non-active state
                if ((device.getToolStateFlags() & 0x38) != 0){
                    if ((device.getToolStateFlags() & 0x38) == 8){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_booting));
                    } else if ((device.getToolStateFlags() & 0x38) == 16){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_vin_search));
                    } else if ((device.getToolStateFlags() & 0x38) == 24){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_modules));
                    } else if ((device.getToolStateFlags() & 0x38) == 56){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_waiting_ignition));
                    } else if ((device.getToolStateFlags() & 0x38) == 40){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_sleeping_tool));
                    }
                }else {
                    // With no state bits set, bit 0 adds the activation warning, the VIN line is
                    // always added, and the vehicle display name follows unless the VIN is the
                    // bootloader marker or fail bit 3 is set.
                    if ((device.getToolStateFlags() & 1) > 0){
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, warningColor, getResources().getString(R.string.device_connection_no_activation));
                    }
                    html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s: </font> %s", html, positiveColor, 
                            getResources().getString(R.string.device_connection_vin_found), device.getAlteredVin());
                    if (!device.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ") && (device.getToolFailFlags() & 8) <= 0) {
                        html = String.format("%s<br /><font color ='%s'>%s</font>", html, positiveColor,
                                VinData.createVin(device.getUnalteredVin()).vehicleDisplayName());

                    }
                }
                // Fail bits 0 and 1 each add their own line. Bit 3 takes priority over bit 2, so
                // at most one of those two lines appears. For example, fail flags 13 (bits 0, 2
                // and 3) give the medium line and the outdated-app line.
                if (device.getToolFailFlags() != 0) {
                    if ((device.getToolFailFlags() & 1) > 0) {
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, negativeColor, getResources().getString(R.string.device_connection_medium_can));
                    }

                    if ((device.getToolFailFlags() & 2) > 0) {
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, negativeColor, getResources().getString(R.string.device_connection_high_can));
                    }

                    if ((device.getToolFailFlags() & 8) > 0) {
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, negativeColor, getResources().getString(R.string.device_connection_outdated_app));
                    } else if ((device.getToolFailFlags() & 4) > 0) {
                        html = String.format(Locale.getDefault(), "%s<br /><font color ='%s'>%s</font>", html, negativeColor, getResources().getString(R.string.device_connection_no_support));
                    }
                }
            } else if (device.isV1Ready()) {
                html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", negativeColor, getResources().getString(R.string.device_connection_outdate_firm));
            } else {
                html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", negativeColor, getResources().getString(R.string.device_connection_no_response));
            }

        } else if (device.isError()) {
            html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", negativeColor, getResources().getString(R.string.device_connection_no_response_invalid_bluetooth));
        } else {
            html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", warningColor, getResources().getString(R.string.device_connection_tool_found));
            // For an autoconnecting or disconnected tool, the reconnect-attempt text replaces the
            // tool-found text.
            if (device.isAutoconnect() || !device.isConnected()) {
                html = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", warningColor, getResources().getString(R.string.device_connection_reconnect_attempt));
            }
        }

        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Zeroes the countdown, clears the scanning flag, resets the scan button text and refreshes
     * the demo button.
     */
    private void stopAllScan(){
        scanTimer = 0;
        if (isScanning) {
            isScanning = false;
        }
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null){
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        }else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
        updateDemoButton();
    }

    /**
     * Hides the overlay that was shown when the Bluetooth toggle began; mReceiver posts it 2 s
     * after STATE_ON.
     */
    private final Runnable postBTToggleRunnable = new Runnable() {
        @Override
        public void run() {
            overlayVisible(false);
        }
    };

    /**
     * Only acts while rebootingBT is set: at STATE_OFF it toggles Bluetooth again so it comes back
     * on, and at STATE_ON it ends the reboot and schedules the overlay to hide. Both turning
     * states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
                            rebootingBT = false;
                            // onReceive runs on the main thread for a receiver registered without
                            // a handler, so this Handler posts back to the UI thread.
                            new Handler().postDelayed(postBTToggleRunnable, 2000);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Hidden when there is no saved device; otherwise the text reads as the autoconnect label
     * followed by the tool name in parentheses.
     */
    private void updateConnectLastButton() {
        if (savedDevice == null) {
            bluetoothConnectLastTool.setVisibility(View.GONE);
        } else {
            bluetoothConnectLastTool.setVisibility(View.VISIBLE);
            bluetoothConnectLastTool.setText(String.format("%s (%s)", getString(R.string.device_connection_autoconnect), savedDevice.getName()));
        }
    }

    /**
     * The demo button is enabled only while nothing is scanning, connecting or connected. In demo
     * mode the last-tool and scan buttons are disabled, so no real Bluetooth action can begin.
     */
    private void updateDemoButton() {
        demoTestButton.setEnabled(!isScanning && !BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected());
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            demoTestButton.setText(getResources().getString(R.string.exit_demo_mode));
            GlobalFunctions.setButtonStyle(demoTestButton, ButtonStyle.TEXT_NEGATIVE);
            demoTestButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bluetoothConnectLastTool.setEnabled(false);
            connectButton.setEnabled(false);
        } else {
            demoTestButton.setText(getResources().getString(R.string.enter_demo_mode));
            GlobalFunctions.setButtonStyle(demoTestButton, ButtonStyle.TEXT);
            demoTestButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bluetoothConnectLastTool.setEnabled(true);
            connectButton.setEnabled(true);
        }
    }

    /**
     * If the model reports unmet connection requirements, the action is recorded for
     * NEW_PERMISSION_ADDED to replay. Otherwise it shows the loading view, hands the saved device
     * to the model, starts connecting and schedules a tick in 500 ms. scanTimer is left as it is,
     * so at 0 that first tick evaluates the device list straight away.
     */
    private void connectToLastTool() {
        if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()){
            lastActionTaken = ACTION_LAST_TOOL_ATTEMPT;
            return;
        }

        showLoadingView();
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.valueOf(BluetoothControlModel.getSharedInstance().getConnectionMode()));
        // Relies on savedDevice being non-null, which holds while the button that calls this is
        // visible.
        BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
        BluetoothControlModel.getSharedInstance().connectToFoundDevices();
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
        } else {
            timerHandler = new android.os.Handler();
        }
        timerHandler.postDelayed(runnable, 500L);
        updateDemoButton();
    }

    /**
     * After the requirement check, a press during a scan sets the countdown to 1 so the scan ends
     * on the next tick. Otherwise it opens the companion-device chooser for tools whose names
     * start with BLE_NAME and starts a fallback window of 50 ticks (about 5 s). Chooser failures
     * and send errors post NEWSCAN_DONE, so the countdown resolves quickly either way.
     */
    private void scanForTool() {
        if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()){
            lastActionTaken = ACTION_SCAN_ATTEMPT;
            return;
        }

        if (isScanning) {
            scanTimer = 1;
            return;
        }
        CompanionDeviceManager deviceManager = GlobalFunctions.getTopActivity().getSystemService(CompanionDeviceManager.class);
        deviceFilter = new BluetoothLeDeviceFilter.Builder().setNamePattern(Pattern.compile(String.format(Locale.CANADA, "%s%s", GlobalFunctions.customSettings.BLE_NAME(), ".*"))).build();
        pairingRequest = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(false)
                .build();
        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender intentSender) {
                try {
                    // The countdown is halted while the chooser is on screen; a NEWSCAN_DONE event
                    // restarts it.
                    if (timerHandler != null) {
                        timerHandler.removeCallbacks(runnable);
                    }
                    getBaseActivity().startIntentSenderForResult(intentSender, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException sendException) {
                    // failed to send user to device chooser
                    sendException.printStackTrace();
                    BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);
                }


            }
            @Override
            public void onFailure(CharSequence charSequence) {
                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);
            }
        }, null);
        adapter.notifyDataSetChanged();
        toolList.invalidateViews();
        toolList.requestLayout();

        // 50 ticks of 100 ms make a window of about 5 s before the runnable ends the scan on its
        // own.
        scanTimer = 50;
        isScanning = true;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
        } else {
            timerHandler = new android.os.Handler();
        }

        timerHandler.postDelayed(runnable, 100L);

        connectButton.setText(getResources().getString(R.string.device_connection_stop_scanning));

        updateDemoButton();
    }

    /**
     * Null means no countdown chain is active; every scheduling path creates it on demand, and it
     * is set to null to end the chain.
     */
    Handler timerHandler;
    /**
     * One tick of the countdown. The counter is decremented and the tick reposted every 100 ms
     * until it reaches zero; for example, 3 acts on the third run. At zero, in demo mode, demoList
     * is appended to the model's list and the scan ends. Otherwise an active scan is ended, found
     * devices are connected, and the number of devices decides the next step.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (timerHandler == null) {
                return;
            }
            if (scanTimer > 0) {
                scanTimer--;
            }
            if (scanTimer > 0) {
                timerHandler.postDelayed(this, 100);
                return;
            }
            if (GlobalFunctions.customSettings.COMPILE_DEMO() && BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                // The toggle empties the model list before scheduling this, so each demo entry is
                // listed once per entry into demo mode, in demoList order.
                for (DeviceData currentDev : demoList) {
                    BluetoothControlModel.getSharedInstance().getDevices().add(currentDev);
                }
                isScanning = false;
                connectButton.setText(getBaseActivity().getResources().getString(R.string.device_connection_scan));
                updateDemoButton();
            } else {
                if (isScanning) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "STOP SCAN");
                    isScanning = false;
                    connectButton.setText(getResources().getString(R.string.device_connection_scan));
                    BluetoothControlModel.getSharedInstance().connectToFoundDevices();

                    updateDemoButton();
                    updateConnectLastButton();
                }

                if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Device");

                    if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "1 device");
                        DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(0);
                        if (device.isValid()) {
                            // Bit 0 set, a missing name or the bootloader marker means the user
                            // has to choose. The loading view is hidden and no tick is reposted,
                            // leaving the decision to clickedTool.
                            if ((device.getToolStateFlags() & 1) > 0 || device.getName() == null ||
                                    device.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
                                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Got all info, but need user intervention");
                                hideLoadingView();
                            }
                            else {
                                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Go go go");
                                attemptConnection(device);
                            }
                        } else {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Missing info");
                            // The device's info is not complete yet, so the check runs again in
                            // 500 ms. The counter is already 0, so each later run checks again at
                            // once.
                            timerHandler.postDelayed(this, 500);
                        }
                    }
                    else {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "More than one device");
                        hideLoadingView();
                        // With several tools, polling continues every 500 ms to keep the list
                        // fresh. If the count drops to one, that tool can then be connected
                        // automatically.
                        timerHandler.postDelayed(this, 500);
                    }

                } else {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No device");
                    connectButton.setText(getBaseActivity().getResources().getString(R.string.device_connection_scan));
                    updateDemoButton();
                    // Each empty result adds 20 ticks (2 s) to the next SCAN_START window.
                    BluetoothControlModel.getSharedInstance().incrementErrorCount();
                    // Ends the chain; the next scan or connect creates a new handler.
                    timerHandler = null;
                    hideLoadingView();
                }
            }

            // Runs only on ticks that act; early returns while counting down skip the refresh.
            adapter.notifyDataSetChanged();
            toolList.invalidateViews();
            toolList.requestLayout();
        }
    };

    /**
     * Reads the model's device list directly in every call, so the count and rows match the model
     * at draw time. selectedIndex -1 means no row is checked.
     */
    private class DeviceAdapter extends BaseAdapter {
        private final Context ctx;
        private int selectedIndex;

        private DeviceAdapter(final Context ctx) {
            this.ctx = ctx;
            selectedIndex = -1;
        }

        /**
         * Redraws so the check mark moves to the chosen row.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return BluetoothControlModel.getSharedInstance().getDevices().size();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public Object getItem(int position) {
            // Clicks work only with positions, so items and ids are not supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DeviceAdapter adapter = this;
            if (view == null) {
                // Reuses a recycled cell when one is passed in, and otherwise makes a single-type
                // CellView.
                view = new CellView(ctx, CellViewType.SINGLE, true);
            }

            CellView cell = (CellView) view;
            DeviceData data = BluetoothControlModel.getSharedInstance().getDevices().get(position);
            cell.setPrimaryLabel(titleForDevice(data));
            cell.setChecked(selectedIndex != -1 && position == selectedIndex);
            cell.setDisplayingRightView(true);
            cell.updateCell(position, adapter.getCount());

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * With these overridden to do nothing, the ListView never registers as an observer.
         * notifyDataSetChanged alone therefore does not redraw the list, which is why callers
         * follow it with invalidateViews or requestLayout.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Nothing to do
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            // Nothing to do
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Ignores taps while currentDialog is set. Otherwise it marks the row, then picks a dialog in
     * this order: not ready, state bits (confirm), fail bit 3 (too old), fail bit 2 (unsupported),
     * V1 or V2 ready (confirm), and otherwise not responding. Only the confirm dialogs offer Yes,
     * which calls attemptConnection.
     */
    private void clickedTool(final int deviceIndex) {
        if (currentDialog != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Double tap, cancel touch");
            return;
        }

        if (GlobalFunctions.customSettings.COMPILE_DEMO() && BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            // Indexes demoList by the row index; this relies on the runnable having added the demo
            // entries to the model in demoList order.
            DemoMessageHandler.Init(demoList.get(deviceIndex).getName(), demoList.get(deviceIndex).getUnalteredVin() + ".xml");
        }
        adapter.setSelectedIndex(deviceIndex);
        toolList.invalidateViews();
        // An index past the end of the model list keeps its highlight but opens no dialog.
        if (deviceIndex >= BluetoothControlModel.getSharedInstance().getDevices().size()) {
            return;
        }
        DeviceData selectedDevice = BluetoothControlModel.getSharedInstance().getDevices().get(deviceIndex);
        String text;
        String title;
        boolean dialogHasOptions = false;
        if (!selectedDevice.isReady()) {
            title = getResources().getString(R.string.device_connection_not_ready);
            text = getResources().getString(R.string.device_connection_not_ready_reason1);
        } else if ((selectedDevice.getToolStateFlags() & 0x38) != 0){
            title = getResources().getString(R.string.device_connection_confirm);
            text = getResources().getString(R.string.device_connection_confirm_connect);
            dialogHasOptions = true;
        } else if ((selectedDevice.getToolFailFlags() & 8) > 0) {
            title = getResources().getString(R.string.device_connection_unable);
            text = getResources().getString(R.string.device_connection_unable_too_old);
        } else if ((selectedDevice.getToolFailFlags() & 4) > 0) {
            title = getResources().getString(R.string.device_connection_unable);
            text = getResources().getString(R.string.device_connection_unable_reason2);
        } else if (selectedDevice.isV1Ready() || selectedDevice.isV2Ready()) {
            title = getResources().getString(R.string.device_connection_confirm);
            text = getResources().getString(R.string.device_connection_confirm_connect);
            dialogHasOptions = true;
        } else {
            title = getResources().getString(R.string.device_connection_unable);
            text = getResources().getString(R.string.device_connection_not_responding);
        }
        AppLogging.log(AppLogging.LOG_GUI, 1, "Clicked on device " + selectedDevice.getDeviceMac() + " on " + selectedDevice.getUnalteredVin() + " in status " + title);

        CustomDialog newDialog;
        if (dialogHasOptions) {
            newDialog = new CustomDialog(getBaseActivity(), title, text, null, DialogButtons.YES_NO);
            newDialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    dialogIsShowing = false;
                    attemptConnection(selectedDevice);
                }
            });
            newDialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                    dialogIsShowing = false;
                }
            });
        } else {

            newDialog = new CustomDialog(getBaseActivity(), title, text, null, DialogButtons.CONTINUE);
            newDialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                    dialogIsShowing = false;
                }
            });
        }
        newDialog.create();
        dialogIsShowing = true;
    }

    /**
     * Both naming checks must pass. The && runs the vehicle check only once the tool has a name. A
     * check that opens a dialog returns false, and that dialog's OK calls this method again, so
     * the flow goes tool name, then vehicle name, then connect. On success the countdown is
     * stopped and the device is handed to the model.
     */
    private void attemptConnection(DeviceData device) {
        if (checkIfDeviceIsNamed(device) && checkIfVehicleIsNamed(device)) {
            // Stops the polling chain, since the runnable returns as soon as it sees a null
            // handler.
            timerHandler = null;
            // Only warns and does not block the connection.
            warnForNotV2(device);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to connect");
            currentDialog = null;
            hideLoadingView();
            BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
        }
    }

    /**
     * Demo mode passes. An unnamed tool with a nonzero car serial opens a naming dialog and
     * returns false if no other naming dialog is open. Every other case returns true, including
     * when a naming dialog is already open.
     */
    private boolean checkIfDeviceIsNamed(DeviceData device) {
        boolean valid = false;
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            valid = true;
        } else if (device.getName() == null && device.getCarSerial() != 0 && !isNaming) {
            isNaming = true;
            EditText nameField = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.unit_name_hint), EditTextStyle.Dialog);
            nameField.setInputType(InputType.TYPE_CLASS_TEXT);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Naming Tool");
            CustomDialog nameDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_unit_title),
                    getResources().getString(R.string.device_connection_naming_unit_text), nameField, DialogButtons.CONTINUE);
            nameDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                isNaming = false;
                getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                timerHandler = null;
                device.setName(nameField.getText().toString());
                // The data file name joins the two serials with an underscore; for example, device
                // 12 and car 345 give "12_345".
                device.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d", device.getDevSerial(), device.getCarSerial()));
                // The named device is registered as known before the connection is retried.
                BluetoothControlModel.getSharedInstance().addKnownDevice(device);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");
                attemptConnection(device);
            });
            nameDialog.create();
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean checkIfVehicleIsNamed(DeviceData device) {
        boolean valid = false;
        // Only applies when option 256 is set; otherwise the check passes. Demo mode and
        // already-named vehicles pass. An unnamed vehicle with an invalid VIN passes without a
        // prompt, while a valid VIN opens a naming dialog.
        if (GlobalFunctions.hasOption(256)) {
            if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                valid = true;
            } else if (device.getCar().getVehName() == null && !isNaming) {
                if (!device.getCar().getVin().getValid()) {
                    valid = true;
                } else {
                    isNaming = true;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");
                    String dialogText = String.format(Locale.CANADA, "%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text),
                            device.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation));
                    EditText promptField = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.vehicle_name_hint), EditTextStyle.Dialog);
                    promptField.setInputType(InputType.TYPE_CLASS_TEXT);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Naming Vehicle");
                    CustomDialog nameDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_vehicle_title),
                            dialogText, promptField, DialogButtons.CONTINUE);
                    nameDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                        isNaming = false;
                        timerHandler = null;
                        device.getCar().setVehName(promptField.getText().toString());
                        // The vehicle name is saved before the connection attempt is repeated.
                        CarDataModel.getSharedInstance().saveCarData();
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Named vehicle");
                        attemptConnection(device);
                    });
                    // This dialog cannot be closed by back or an outside tap, so OK, which clears
                    // isNaming and retries the connection, is the only way out.
                    nameDialog.setCancelableOnTouchOutside(false);
                    nameDialog.setCancelableOnBack(false);
                    nameDialog.create();
                }
            } else {
                valid = true;
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Shown once the naming checks pass, for any tool without V2 readiness, including V1 tools and
     * tools that never responded.
     */
    private void warnForNotV2(DeviceData device) {
        if (!device.isV2Ready()) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning of outdated firmware");
            CustomDialog newDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_bad_firmware_title),
                    getResources().getString(R.string.device_connection_bad_firmware_text), null, DialogButtons.CONTINUE);
            newDialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            newDialog.create();
        }
    }

    /**
     * The loading view replaces the last-tool button in their shared slot.
     */
    private void showLoadingView() { if (loadingView != null) { loadingView.setVisibility(View.VISIBLE); }
        if (bluetoothConnectLastTool != null) { bluetoothConnectLastTool.setVisibility(View.GONE); }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (bluetoothConnectLastTool != null) {
            // The last-tool button comes back through updateConnectLastButton, so it reappears
            // only when savedDevice is set.
            updateConnectLastButton();
        }
    }

    /**
     * Only the GPS provider counts; with GPS off, the BLUETOOTH_ERROR dialog points to location
     * settings.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getBaseActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gpsEnabled;
    }
}
