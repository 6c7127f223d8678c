/*
 * Keeps the app-wide Bluetooth state for the tool: the discovered devices, the known devices
 * stored in devices.plist, the device in use and the bound LeIIDToolService. The service reports
 * events as messages to mHandler, which passes them to connectionStatusForPeripheral,
 * activeBluetooth and receivedBytes; receivedBytes frames the incoming bytes and hands each whole
 * message to GapProtocolModel. Connection attempts run through runnableConnect, a state machine
 * driven by the wants* flags and guarded by three timeout runnables that post it again when they
 * fire. State changes reach the UI as BluetoothEvent values through notifyListeners.
 * checkServiceState must bind the service before the connection methods, which call mService
 * directly, can run.
 */
package com.valvirex.iidcontrolbase.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Single shared instance that also receives GAP query results through notifyListener and web
 * replies through notifyWeb, so it can act on its own protocol requests and log uploads.
 */
public class BluetoothControlModel implements GapProtocolListener, WebDataListener {

    /**
     * Created on first use by getSharedInstance and never replaced afterwards.
     */
    private static BluetoothControlModel singleton = null;
    private DeviceData currentlyUsedDevice;
    private ArrayList<DeviceData> knownDevices;
    private ArrayList<DeviceData> discoveredDevices;
    private BluetoothAdapter mBtAdapter;
    private boolean isConnected;
    /**
     * Static, so the binding survives across callers; onServiceDisconnected sets it back to null,
     * which lets checkServiceState bind again.
     */
    private static LeIIDToolService mService = null;
    public static final String IN_BOOTLOADER = " IN BOOTLOADER   ";
    private Paint.Align textAlignment;
    /**
     * Cached result of getSavedDevice; pressedUnpair clears it so the next lookup starts again
     * from the stored MAC.
     */
    private DeviceData savedDevice = null;
    public DeviceData selectedDevice = null;
    private String savedMac = null;
    private int errorCount = 0;
    /**
     * When set, the next stop handled by runnableConnect keeps the error count instead of clearing
     * it, so a failed info exchange still counts toward the three-error limit.
     */
    private boolean pendingError = false;
    /**
     * Holds the device named by the latest bytes message in mHandler, or whatever setDevice was
     * last given.
     */
    private static BluetoothDevice mDevice;
    /**
     * Counts discovery messages; disconnectCounter below counts disconnect messages. Neither is
     * read back by the code shown here.
     */
    private int connectCounter = 0;
    private int disconnectCounter = 0;
    public static final int CONNECT_NAME = 0;

    /**
     * Size that the cached bitmaps were drawn for; getCachedBitmap returns a bitmap only while the
     * caller asks for exactly this size.
     */
    private int landscapeX = 0;
    private int landscapeY = 0;
    private int portraitX = 0;
    private int portraitY = 0;
    private int scanTimer = 0;
    private boolean isUsingDemoMode;
    /**
     * Six slots for each orientation, so every index passed to the cache methods must lie between
     * 0 and 5.
     */
    private final Bitmap[] landscapeBitmaps = new Bitmap[6];
    private final Bitmap[] portraitBitmaps = new Bitmap[6];

    /**
     * True while runnableConnect is cycling through discovered devices; selectDeviceForConnection
     * defers to it while this is set.
     */
    private boolean isConnecting = false;
    /**
     * Set when the service reports a connection error; runnableConnect then drops the failing
     * device or gives up on the whole scan.
     */
    private boolean wantsError = false;
    /**
     * Asks runnableConnect to disconnect, clear every device and report BLUETOOTH_STOP.
     */
    private boolean wantsStop = false;
    /**
     * Asks runnableConnect to check the current device again instead of moving on to the next one.
     */
    private boolean wantsRetry = false;
    /**
     * Set when a device was chosen while a scan was still connecting; runnableConnect connects
     * selectedDevice once it next runs.
     */
    private boolean wantsConnect = false;
    /**
     * Marks a disconnect that didGetInfo started on purpose, so the disconnect handling does not
     * treat it as a stop with a pending error.
     */
    private boolean gotInfoDisconnect = false;
    private String debugLog;
    private boolean isOverridingBluetooth = false;
    /**
     * Round-robin cursor into discoveredDevices used by runnableConnect; it wraps to 0 once it
     * passes the end of the list.
     */
    private int deviceIndex;
    private boolean hasInterface;
    private int connectionMode;             //0 is auto-scan
    /**
     * Mode set by selectDeviceForConnection; the first connect report moves it to CONNECTED, and
     * disconnect reports are ignored while it lasts.
     */
    private static final int CONNECT_CONNECTING = 1;
    public static final int CONNECTED = 2;
    /**
     * Starts true and is only read and written through its accessors.
     */
    private boolean wantsBackToMenuFlag = true;
    private ProcessLog currentProcessLog;

    public ProcessLog getCurrentProcessLog() {
        return currentProcessLog;
    }

    public boolean isWantsBackToMenuFlag() {
        return wantsBackToMenuFlag;
    }

    public void setWantsBackToMenuFlag(boolean wantsBackToMenuFlag) {
        this.wantsBackToMenuFlag = wantsBackToMenuFlag;
    }

    public void setOverridingBluetooth(boolean isOverridingBluetooth) {
        this.isOverridingBluetooth = isOverridingBluetooth;
    }

    public boolean isOverridingBluetooth() {
        return isOverridingBluetooth;
    }


    public void setPendingError(boolean pendingError) {
        this.pendingError = pendingError;
    }

    public void setScanTimer(int scanTimer) {
        this.scanTimer = scanTimer;
    }

    public int getScanTimer() {
        return scanTimer;
    }

    /**
     * Any type other than "landscape" (compared ignoring case) is treated as portrait. A stale
     * size gives null, so the caller redraws; for example, cached 1080x720 and a request for
     * 720x1080 in landscape returns null.
     */
    public Bitmap getCachedBitmap(int x, int y, int index, String type) {
        if (type.equalsIgnoreCase("landscape")) {
            if (x == landscapeX && y == landscapeY) {
                return landscapeBitmaps[index];
            }
        } else {
            if (x == portraitX && y == portraitY) {
                return portraitBitmaps[index];
            }
        }
        return null;
    }

    /**
     * Stores without checking the size; setCachedDimensions must be called as well so that
     * getCachedBitmap will hand the bitmap back.
     */
    public void setCachedBitmap(Bitmap bitmap, int index, String type) {
        if (type.equalsIgnoreCase("landscape")) {
            landscapeBitmaps[index] = bitmap;
        } else {
            portraitBitmaps[index] = bitmap;
        }
    }

    /**
     * Updating the size does not clear the six bitmaps, so slots not redrawn keep images drawn for
     * the old size.
     */
    public void setCachedDimensions(int x, int y, String type) {
        if (type.equalsIgnoreCase("landscape")) {
            landscapeX = x;
            landscapeY = y;
        } else {
            portraitX = x;
            portraitY = y;
        }
    }

    /**
     * The first call builds the model, whose constructor reads devices.plist and whose Handler
     * fields attach to the calling thread's Looper, so that first call has to come from a thread
     * that has one.
     */
    public static BluetoothControlModel getSharedInstance() {
        //lazy initialization
        if (singleton == null) {
            singleton = new BluetoothControlModel();
        }
        return singleton;
    }

    /**
     * Requires a current device; with none set, getCurrentlyUsedDevice returns null and the call
     * fails.
     */
    public GapQueryData newQueryForCurrentDevice() {
        GapQueryData newQuery = new GapQueryData();
        newQuery.setDevice(getCurrentlyUsedDevice().getDevice());
        return newQuery;
    }

    /**
     * Field initialisers, including the Handlers and listener lists, run before this body, so
     * clearCurrentData can already use them here.
     */
    private BluetoothControlModel() {
        clearCurrentData();
    }

    public void setUsingDemoMode(boolean status) {
        isUsingDemoMode = status;
    }

    public boolean isUsingDemoMode() {
        return isUsingDemoMode;
    }

    private int getConnectCounter() {
        return connectCounter;
    }

    private void setConnectCounter(int count) {
        connectCounter = count;
    }

    public LeIIDToolService getService() {
        return mService;
    }

    /**
     * Only fills mBtAdapter for getBTAdapter; the requirement checks below ask for the default
     * adapter again on their own.
     */
    public void setBluetoothDelegate() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Does nothing once a service is bound. Otherwise it starts the service and binds to it; the
     * binding completes later, and callers learn of it through the SERVICE_CONNECTED event.
     */
    public void checkServiceState(Context startContext) {
        ServiceConnection mServiceConnection = new ServiceConnection() {
            // Gives the service mHandler, so that every service event after this point arrives as
            // a message handled below.
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                BluetoothControlModel.mService = ((LeIIDToolService.LocalBinder) rawBinder).getService();
                if (BluetoothControlModel.mService != null) {
                    BluetoothControlModel.mService.setActivityHandler(mHandler);
                    BluetoothControlModel.getSharedInstance().setService(BluetoothControlModel.mService);
                    notifyListeners(BluetoothEvent.SERVICE_CONNECTED);
                    Log.d("OH NO", "CONNECTED SERVICE");
                }
            }

            // Clearing the static reference lets a later checkServiceState call start and bind the
            // service again.
            public void onServiceDisconnected(ComponentName classname) {
                Log.d("OH NO", "DISCONNECT SERVICE");
                mService = null;
            }
        };
        if (mService == null) {
            try {
                Log.d("OH NO", "CONNECT SERVICE");
                // Starting the service before binding keeps it alive after the binding goes away,
                // as a started service runs until it is stopped.
                startContext.startService(new Intent(startContext, LeIIDToolService.class));
                startContext.bindService(new Intent(startContext, LeIIDToolService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.d("OH NO", "CRASH " + e.getMessage());
            }
        }
    }

    private void setService(LeIIDToolService incomingService) {
        mService = incomingService;
    }

    public void setDevice(BluetoothDevice incomingDevice) {
        mDevice = incomingDevice;
    }

    /**
     * Resolved lazily and cached. It stays null, and the lookup is retried on the next call, until
     * the service is bound, a MAC is saved, and both a known entry and a real device for that MAC
     * exist.
     */
    public DeviceData getSavedDevice() {
        if (savedDevice == null) {
            if (mService != null && !GlobalFunctions.getAppConfig().getSavedMac().isEmpty()) {
                DeviceData tempDeviceData = null;
                // The loop does not stop at the first match, so if devices.plist holds the same
                // MAC twice, the last entry is used.
                for (int i = 0; i < knownDevices.size(); i++) {
                    DeviceData deviceData = knownDevices.get(i);
                    if (deviceData.getDeviceMac().equalsIgnoreCase(GlobalFunctions.getAppConfig().getSavedMac())) {
                        tempDeviceData = deviceData;
                    }
                }
                if (tempDeviceData != null) {
                    // The service turns the stored MAC into a BluetoothDevice; if that fails,
                    // nothing is cached and null is returned.
                    BluetoothDevice realDevice = mService.getDeviceWithMac(tempDeviceData.getDeviceMac());
                    if (realDevice != null) {
                        tempDeviceData.setDevice(realDevice);
                        savedDevice = tempDeviceData;
                    }
                }
            }
        }
        return savedDevice;
    }

    public ArrayList<DeviceData> getKnownDevices() {
        return knownDevices;
    }

    public void setSavedDevice(DeviceData savedDevice) {
        this.savedDevice = savedDevice;
    }

    public BluetoothAdapter getBTAdapter() {
        return mBtAdapter;
    }

    /**
     * Fetched from the application context on each call rather than held in a field.
     */
    public WifiManager getWifiManager() {
        return (WifiManager) GlobalFunctions.appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public Paint.Align getTextAlignment() {
        return textAlignment;
    }

    /**
     * Starts at 1 and is changed only through setBackground.
     */
    private int background = 1;

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    private void setConnectionMode(int mode) {
        connectionMode = mode;
    }

    public DeviceData getCurrentlyUsedDevice() {
        return currentlyUsedDevice;
    }

    public boolean isHasInterface() {
        return hasInterface;
    }

    public void setHasInterface(boolean iface) {
        hasInterface = iface;
    }

    /**
     * A null device is logged but still stored; many methods here check for null before using the
     * current device.
     */
    public void setCurrentlyUsedDevice(DeviceData data) {
        if (data == null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "NULL DEVICE");
        }
        currentlyUsedDevice = data;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * The third consecutive error resets the count, sends BLUETOOTH_ERROR and returns true; calls
     * one and two only return false. For example, counts 1, 2, 3 give false, false, true, and the
     * next call starts again at 1.
     */
    public boolean incrementErrorCount() {
        errorCount++;
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Increment error count to" + errorCount);
        if (errorCount == 3) {
            clearErrorCount();
            notifyListeners(BluetoothEvent.BLUETOOTH_ERROR);
            return true;
        }
        return false;
    }

    private void clearErrorCount() {
        errorCount = 0;
        pendingError = false;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Checks only that location services are switched on, which scanningRequirementsMet needs
     * before a scan.
     */
    public boolean appLocationRequirementMet() {
        LocationManager lm = (LocationManager) GlobalFunctions.appContext.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(lm);
    }

    /**
     * A device with no Bluetooth adapter counts as not met rather than failing.
     */
    public boolean appBluetoothRequirementMet() {
        BluetoothAdapter m = BluetoothAdapter.getDefaultAdapter();
        if (m == null) return false;
        return m.isEnabled();
    }

    /**
     * Only on Android 12 or later is BLUETOOTH_CONNECT needed; older versions always pass. When it
     * is missing, a request is made and false returned at once, and the user's answer arrives
     * later in the top activity under request code 2.
     */
    public boolean appPermissionsMet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && GlobalFunctions.getTopActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Check for permission");
            String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
            GlobalFunctions.getTopActivity().requestPermissions(permissions, 2);
            return false;
        }
        return true;
    }

    /**
     * Check if required permissions to connect to bluetooth have been met
     *
     * @return False if requirements are not met
     */
    public boolean connectionRequirementsMet() {
        // Permission is checked first, so the Bluetooth dialog can only appear once the permission
        // is granted. Location is not checked on this path, unlike scanningRequirementsMet.
        if (!appPermissionsMet()) return false;
        BaseActivity activity = GlobalFunctions.getTopActivity();
        if (!appBluetoothRequirementMet()) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Showing No bluetooth dialog");
            CustomDialog dialog = new CustomDialog(activity,
                    activity.getResources().getString(R.string.warning_string),
                    activity.getResources().getString(R.string.warning_bluetooth_required_title),
                    null, DialogButtons.YES_NO);
            dialog.setPositiveButton(activity.getResources().getString(R.string.go_to_settings), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to settings");
                GlobalFunctions.getTopActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

            // Returns false straight after building the dialog; the caller has to check again once
            // the user comes back from settings.
            dialog.create();
            return false;
        }
        return true;
    }

    /**
     * Check if required permissions to scan for bluetooth device have been met
     *
     * @return False if requirements are not met
     */
    public boolean scanningRequirementsMet() {
        // Checks permission, then location, then Bluetooth, and stops at the first failure, so at
        // most one dialog is built per call.
        if (!appPermissionsMet()) return false;
        if (!appLocationRequirementMet()) {
            BaseActivity activity = GlobalFunctions.getTopActivity();
            AppLogging.log(AppLogging.LOG_GUI, 1, "Showing No Location dialog");
            CustomDialog dialog = new CustomDialog(activity,
                    activity.getResources().getString(R.string.warning_string),
                    activity.getResources().getString(R.string.warning_location_required_message),
                    null, DialogButtons.YES_NO);
            dialog.setPositiveButton(activity.getResources().getString(R.string.go_to_settings), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to settings");
                GlobalFunctions.getTopActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
            dialog.create();
            return false;
        }

        // Same dialog as in connectionRequirementsMet, reached only after location has passed.
        if (!appBluetoothRequirementMet()) {
            BaseActivity activity = GlobalFunctions.getTopActivity();
            AppLogging.log(AppLogging.LOG_GUI, 1, "Showing No Bluetooth dialog");
            CustomDialog dialog = new CustomDialog(activity,
                    activity.getResources().getString(R.string.warning_string),
                    activity.getResources().getString(R.string.warning_bluetooth_required_title),
                    null, DialogButtons.YES_NO);
            dialog.setPositiveButton(activity.getResources().getString(R.string.go_to_settings), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to settings");
                GlobalFunctions.getTopActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
            dialog.create();
            return false;
        }
        return true;
    }

    /**
     * @param connectedDevice The actual bluetooth device.
     * @param isConnected     Whether or not connected
     * @param error           Whether the status comes from a connection error.
     */
    public void connectionStatusForPeripheral(BluetoothDevice connectedDevice, boolean isConnected, boolean error) {
        // Only demo mode may report a null device; in real mode a null device is reported as
        // ERROR_DISCONNECT and nothing else changes.
        if (connectedDevice == null && !isUsingDemoMode) {
            notifyListeners(BluetoothEvent.ERROR_DISCONNECT);
            return;
        }
        // The lookup can return null for a device that is not in discoveredDevices; every branch
        // below checks for that.
        DeviceData info = getDevice(connectedDevice);
        // An error report for a listed device only marks it while the mode is not CONNECTED; once
        // connected, the error falls through and is handled like an ordinary status report.
        if (error) {
            if (info != null && connectionMode != CONNECTED) {
                info.setError(true);
                return;
            }
        } else {
            if (info != null) info.setError(false);
        }
        if (isConnected) {
            // A connection from a device that is not in the list is closed straight away, so only
            // listed devices can become the current connection.
            if (info == null) {
                // No device found in list, disconnect it.
                mService.disconnect(connectedDevice);
                return;
            } else {
                info.setConnected(true);
            }

            // In mode 0 (auto-scan) runnableConnect and the GAP replies finish the setup, so
            // nothing more is done here.
            if (connectionMode == CONNECT_NAME) {
                // Everything happens in runnable until connected.
                return;
            } else if (connectionMode == CONNECT_CONNECTING) {
                // The first connect in CONNECT_CONNECTING finishes the manual connection: the data
                // timeout is cancelled and the service's quick-connect and can-disconnect switches
                // are turned off.
                connectionMode = CONNECTED;
                mHandlerTimeout.removeCallbacks(runnableTimeout);
                mService.setQuickConnect(false);
                mService.setCanDisconnect(false);
            }
            this.isConnected = true;
            // While the service reports a lost connection, the connected text and error count are
            // left alone; recovery is handled through activeBluetooth and the answer to request
            // 29.
            if (mService.isHasLostConnection()) {
                return;
            }
            GapProtocolModel.mainInterface().setConnectedText(true);
            // A successful connection resets the three-strike error count and any pending error.
            clearErrorCount();
        } else {
            if (info != null) {
                info.setConnected(false);
            }

            // In mode 0 a disconnect moves the scan on. Unless didGetInfo caused it, the scan is
            // stopped with an error pending. runnableConnect then runs after 500 ms when exactly
            // one device is listed, or at once otherwise.
            if (connectionMode == CONNECT_NAME) {
                wantsRetry = false;
                if (!gotInfoDisconnect) {
                    wantsStop = true;
                    pendingError = true;
                }
                gotInfoDisconnect = false;
                if (discoveredDevices.size() == 1) {
                    mHandlerConnect.postDelayed(runnableConnect, 500);
                } else {
                    mHandlerConnect.post(runnableConnect);
                }
                return;
            } else if (connectionMode == CONNECT_CONNECTING) {
                return;
            } else {
                // Once connected, the device is dropped from the list and, unless the connection
                // was only lost, the UI shows it disconnected and disconnected() runs.
                if (info != null) {
                    discoveredDevices.remove(info);
                    notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);

                    if (mService.isHasLostConnection()) {
                        return;
                    }

                    GapProtocolModel.mainInterface().setConnectedText(false);
                    disconnected();
                }
            }
        }
    }

    /**
     * Acts on the connect (status true) or disconnect (status false) that
     * connectionStatusForPeripheral has just recorded. It sets the current device first, so every
     * branch below works on that device.
     */
    private void activeBluetooth(boolean status, BluetoothDevice device) {
        this.setCurrentlyUsedDevice(getDevice(device));

        // A lost connection takes priority: two seconds later runnable sends the recovery message,
        // and the answer to request 29 in notifyListener clears the lost flag.
        if (mService.isHasLostConnection()) {
            Handler handler = new Handler();
            handler.postDelayed(runnable, 2000);
        } else if (status && connectionMode == CONNECT_NAME) {
            GapProtocolModel.request(10, this);
        } else if (status) {
            if (isUsingDemoMode) {
                notifyListeners(BluetoothEvent.CONNECT);
                setHasInterface(true);
            } else {
                GapProtocolModel.doSoftwareConnect();
            }
        } else if (!isUsingDemoMode && connectionMode != 0) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "request disconnect, waiting confirmation before closing connection");

            GapProtocolModel.request(12, this);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            DeviceData data = this.getCurrentlyUsedDevice();
            if (data != null) {
                data.setConnected(false);
                mService.disconnect(data.getDevice());
                GapProtocolModel.removeQueriesFromDevice(data);
            }
        } else {
            DeviceData data = this.getCurrentlyUsedDevice();
            if (data != null) {
                data.setConnected(false);
                mService.disconnect(data.getDevice());
                GapProtocolModel.removeQueriesFromDevice(data);
            }
        }
    }

    /**
     * Turns the service's lost or regained report into the matching listener event; a lost link
     * also marks the current device as not connected.
     */
    private void lostConnection(boolean lost) {
        if (lost) {
            if (getCurrentlyUsedDevice() != null) {
                getCurrentlyUsedDevice().setConnected(false);
            }
            notifyListeners(BluetoothEvent.LOST_CONNECTION);
        } else {
            notifyListeners(BluetoothEvent.REGAINED_CONNECTION);
        }
    }

    /**
     * An empty list leaves isConnecting false and does nothing; otherwise the round-robin restarts
     * at the first device.
     */
    public void connectToFoundDevices() {
        if (discoveredDevices.size() == 0) {
            return;
        }
        isConnecting = true;
        deviceIndex = 0;
        mHandlerConnect.post(runnableConnect);
    }

    /**
     * Logs the buffered bytes in the range start to end as unsigned values, so a stored byte of -1
     * prints as 255. An empty range logs nothing.
     */
    private void logSkippedBytes(ByteBuffer buffer, int start, int end) {
        if (end - start == 0) {
            return;
        }
        String message = "Skipped bytes:";
        for (; start < end; start++) {
            if (start > 0) {
                message += ",";
            }
            message += " " + (buffer.array()[start] < 0 ? buffer.array()[start] + 256 : (int) buffer.array()[start]);
        }
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, message);
    }

    /**
     * Collects chunks for the current device in its 250-byte input buffer. It realigns the buffer
     * on the ';' start byte, then hands each complete message to GapProtocolModel.interpretBytes.
     * Chunks that arrive while there is no current device are dropped.
     */
    private void receivedBytes(byte[] bytes, long timestamp) {
        DeviceData data = getCurrentlyUsedDevice();
        if (data == null) {
            return;
        }
        // Before the connection reaches CONNECTED, each chunk restarts the 5-second data timeout,
        // so five silent seconds during setup tear the link down.
        if (connectionMode != CONNECTED) {
            mHandlerTimeout.removeCallbacks(runnableTimeout);
            mHandlerTimeout.postDelayed(runnableTimeout, 5000);
        }
        ByteBuffer inputString = data.getInputString();
        long lastMessageTime = data.getLastMessageTime();
        int writeIndex = 0;
        // Drop stale partial data when the previous chunk is too old or out of order
        if (lastMessageTime == 0 || lastMessageTime > timestamp || timestamp - lastMessageTime > 1000) {
            // A last time of 0 marks the first chunk. For example, a previous chunk at 1000 and
            // this one at 2500 are 1500 apart, which is over 1000, so the old partial bytes are
            // discarded.
            logSkippedBytes(inputString, 0, inputString.position());
            ((Buffer) inputString).clear();
        }
        data.setLastMessageTime(timestamp);
        // The incoming chunk is dropped together with the buffer when both would not fit. For
        // example, 200 bytes held plus 60 arriving makes 260, which is over 250, so everything is
        // cleared.
        if (bytes.length + inputString.position() > 250) {
            logSkippedBytes(inputString, 0, inputString.position());
            ((Buffer) inputString).clear();
            return;
        }
        inputString.put(bytes);
        // Messages start with ';' (59); realign the buffer on the next start byte
        if (inputString.get(0) != 59) {
            // Scans from index 1 for the next start byte. For example, [7, 8, 59, 1, 2] finds it
            // at 2, moves 59, 1, 2 to the front and leaves position 3. The method then returns, so
            // any message now at the front is parsed when the next chunk arrives.
            int start;
            for (start = 1; inputString.get(start) != 59 && start < inputString.position(); start++) {
            }
            if (start == inputString.position()) {
                logSkippedBytes(inputString, 0, inputString.position());
                ((Buffer) inputString).clear();
            } else {
                logSkippedBytes(inputString, 0, start);
                for (int j = start; j < inputString.position(); j++) {
                    inputString.array()[writeIndex] = inputString.array()[j];
                    writeIndex++;
                }
                ((Buffer) inputString).position(inputString.position() - start);
            }
            return;
        }
        // With at least four bytes, a run of start bytes at the front is trimmed. [59, 59, x]
        // shifts by one, and [59, a, 59] shifts by two, dropping 59 and a. The loop repeats until
        // neither index 1 nor index 2 holds 59.
        if (inputString.position() >= 4) {
            while (inputString.position() > 0 && (inputString.array()[1] == 59 || inputString.array()[2] == 59)) {
                int shift;
                if (inputString.array()[1] == 59) {
                    shift = 1;
                } else {
                    shift = 0;
                }
                // Index 2 wins over index 1 when both hold 59, so [59, 59, 59] drops two bytes in
                // one pass.
                if (inputString.array()[2] == 59) {
                    shift = 2;
                }
                logSkippedBytes(inputString, 1, shift + 1);
                int target = 0;
                for (int j = shift; j < inputString.position(); j++) {
                    inputString.array()[target] = inputString.array()[j];
                    inputString.array()[j] = 0;
                    target++;
                }
                // Vacated slots are zeroed above, so stale start bytes left behind the data cannot
                // trigger another shift.
                if (inputString.position() - shift >= 0) {
                    ((Buffer) inputString).position(inputString.position() - shift);
                }
            }
        }
        // The unsigned 16-bit value at index 1 plus 7 bytes of framing gives the full message
        // size; for example, a field of 20 means the message is 27 bytes long.
        int messageLength = GlobalFunctions.unsignedShortFromBuffer(inputString, 1) + 7;
        // A size above 256 means the header cannot be trusted, so all buffered bytes are thrown
        // away.
        if (messageLength > 256) {
            logSkippedBytes(inputString, 0, inputString.position());
            ((Buffer) inputString).clear();
            Log.d("deletion", "wrong length");
            return;
        }
        // Parses messages as long as more than three bytes and at least one whole message are
        // buffered, reading the length again from the new front after each one.
        for (; inputString.position() > 3 && inputString.position() >= messageLength;
             messageLength = GlobalFunctions.unsignedShortFromBuffer(inputString, 1) + 7) {
            // When the protocol layer rejects a message, everything before the next start byte
            // after index 0 is discarded, or the whole buffer if there is none, and the loop tries
            // again.
            if (!GapProtocolModel.interpretBytes(inputString, messageLength, timestamp)) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Discarding bytes :(");
                byte[] raw = inputString.array();
                int next;
                for (next = 1; raw[next] != 59 && next < inputString.position(); next++) {
                }
                if (next == inputString.position()) {
                    logSkippedBytes(inputString, 0, inputString.position());
                    ((Buffer) inputString).clear();
                } else {
                    logSkippedBytes(inputString, 0, next);
                    int target = 0;
                    for (int j = next; j < inputString.position(); j++) {
                        raw[target] = raw[j];
                        target++;
                    }
                    ((Buffer) inputString).position(inputString.position() - next);
                }
            } else {
                // On success, any bytes after the message move to the front. For example, 30 bytes
                // held with a 17-byte message leaves 13 bytes, copied into a temporary buffer and
                // put back at position 13.
                int remaining = inputString.position() - messageLength;
                if (remaining > 0) {
                    ByteBuffer rest = ByteBuffer.allocate(remaining);
                    rest.put(inputString.array(), messageLength, remaining);
                    ((Buffer) inputString).clear();
                    inputString.put(rest.array());
                } else {
                    ((Buffer) inputString).clear();
                }
            }
        }
    }

    /**
     * Posted by activeBluetooth two seconds after a lost-connection report, to ask the protocol
     * layer to send its recovery message.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            GapProtocolModel.getSingleton().sendRecoveryMessage();
        }
    };

    /**
     * Receives the service's event messages on the Looper of the thread that built this model, so
     * the handling below runs one message at a time.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The message the code logs as CONNECT: it cancels the discovery timeout, records
                // the connection, then runs activeBluetooth after a 100 ms pause on this thread.
                case 21:
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "CONNECT");
                    mHandlerDiscoveryTimeout.removeCallbacks(runnableDiscoveryTimeout);
                    getConnectionMode();
                    BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(device, true, false);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    BluetoothControlModel.getSharedInstance().activeBluetooth(true, device);
                    break;

                // The message logged as DISCONNECT. A lost link only notifies LOST_CONNECTION. An
                // autoconnect device is reconnected, and the break skips the status update and the
                // runnableConnect repost below.
                case 22:
                    ++disconnectCounter;
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "DISCONNECT");
                    BluetoothDevice device2 = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (mService.isHasLostConnection()) {
                        lostConnection(true);
                    } else {
                        if (device2 != null) {
                            DeviceData deviceData = getDevice(device2);
                            if (deviceData != null && deviceData.isAutoconnect()) {
                                getService().connect(deviceData.getDevice());
                                break;
                            }
                        }

                        BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(device2, false, false);
                    }
                    // A pending error or stop is finished by running runnableConnect again now
                    // that the device is gone.
                    if (wantsError || wantsStop) mHandlerConnect.post(runnableConnect);
                    break;

                // Adds a newly reported device to the discovered list; demo mode keeps its own
                // list.
                case 23:
                    BluetoothDevice device3 = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (!isUsingDemoMode) {
                        getSharedInstance().addDevice(device3);
                    }
                    break;

                // Carries a chunk of received bytes under the keys BYTES and TIME. The sending
                // device becomes the current device first, so receivedBytes buffers the chunk for
                // it.
                case 24:
                    Bundle bundle = msg.getData();
                    mDevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    setCurrentlyUsedDevice(getDevice(mDevice));
                    byte[] bytes = bundle.getByteArray("BYTES");
                    long timestamp = bundle.getLong("TIME");
                    BluetoothControlModel.getSharedInstance().receivedBytes(bytes, timestamp);
                    break;

                // An error report: wantsError is set before the status call so that
                // runnableConnect later drops the device or ends the scan; the device is added
                // first so the lookup in connectionStatusForPeripheral can find it.
                case 25:
                    wantsError = true;
                    Bundle bund = msg.getData();
                    BluetoothDevice device6 = bund.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    boolean connectionstate = bund.getBoolean("connectionState");
                    if (!isUsingDemoMode) {
                        BluetoothControlModel.getSharedInstance().addDevice(device6);
                    }
                    BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(device6, connectionstate, true);
                    break;

                // Closes the link to the current device, if there is one.
                case 26:
                    if (getCurrentlyUsedDevice() != null) {
                        getService().disconnect(getCurrentlyUsedDevice().getDevice());
                    }
                    break;

                // Drops the device's queries, resets its GATT connection and disconnects it, then
                // cancels the data timeout. With no current device only the fall-through below
                // runs, and it does nothing.
                case 27:
                    if (getCurrentlyUsedDevice() != null) {
                        GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                        mService.resetGatt(getCurrentlyUsedDevice().getDevice());
                        mService.disconnect(getCurrentlyUsedDevice().getDevice(), false);
                        GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                        if (mHandlerTimeout != null) {
                            mHandlerTimeout.removeCallbacks(runnableTimeout);
                        }
                    }
                    // falls through to report write progress

                case 29:
                    // Tells listeners about write progress; it is reached directly and also by
                    // falling through from the message above.
                    if (getCurrentlyUsedDevice() != null) {
                        notifyListeners(BluetoothEvent.WRITE_PROGRESS);
                    }
                    break;

                // The message logged as DISCOVERY: the connection has been made, so the connect
                // timeout is swapped for a 5-second discovery timeout before the service discovers
                // the device's services.
                case 28:
                    setConnectCounter(getConnectCounter() + 1);
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "DISCOVERY");
                    mHandlerConnectTimeout.removeCallbacks(runnableConnectTimeout);
                    mHandlerDiscoveryTimeout.postDelayed(runnableDiscoveryTimeout, 5000);
                    BluetoothDevice device7 = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    mService.discoverService(device7);
                    break;

                // Any other message code goes to the default Handler handling.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private final Handler mHandlerConnectTimeout = new Handler();
    /**
     * Fires 5 seconds after runnableConnect asked for a connection if no discovery message
     * cancelled it. It closes the link, counts an attempt on the device and runs runnableConnect
     * after 50 ms to try the next device.
     */
    private final Runnable runnableConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                mService.disconnect(getCurrentlyUsedDevice().getDevice());
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                getCurrentlyUsedDevice().incrementConnectionAttempts();
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    private final Handler mHandlerDiscoveryTimeout = new Handler();
    /**
     * Fires 5 seconds after discovery starts if no connect message arrives. With a current device
     * it counts an attempt and goes through disconnect(); without one it only runs runnableConnect
     * again.
     */
    private final Runnable runnableDiscoveryTimeout = new Runnable() {
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "closing bluetooth connection : TimeOut Discovery");
                getCurrentlyUsedDevice().incrementConnectionAttempts();
                disconnect();
            } else {
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    private final Handler mHandlerTimeout = new Handler();
    /**
     * The data timeout restarted by receivedBytes and cancelled once the connection is CONNECTED
     * or a request-12 reply arrives; on expiry it tears the link down through disconnect().
     */
    private final Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "closing bluetooth connection : TimeOut");
                disconnect();
                getCurrentlyUsedDevice().incrementConnectionAttempts();
            } else {
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    private final Handler mHandlerConnect = new Handler();
    /**
     * Decides the next step of a connection attempt. Flags are checked in a fixed order: error,
     * stop, deferred connect, empty list, retry, and finally the round-robin over discovered
     * devices.
     */
    private final Runnable runnableConnect = new Runnable() {
        @Override
        public void run() {
            // All four pending callbacks are cancelled first, so only the step chosen in this run
            // can schedule the next one.
            mHandlerConnect.removeCallbacks(runnableConnect);
            mHandlerConnectTimeout.removeCallbacks(runnableConnectTimeout);
            mHandlerDiscoveryTimeout.removeCallbacks(runnableDiscoveryTimeout);
            mHandlerTimeout.removeCallbacks(runnableTimeout);

            AppLogging.log(AppLogging.LOG_GUI, 1, String.format("Runnable Connect with flags connecting = %d, wantsConnect = %d, wantsStop = %d, wantsError = %d, wantsRetry = %d",
                    isConnecting ? 1 : 0,
                    wantsConnect ? 1 : 0,
                    wantsStop ? 1 : 0,
                    wantsError ? 1 : 0,
                    wantsRetry ? 1 : 0));

            if (wantsError) {
                // A connected device is closed first and the run ends; the disconnect path runs
                // this runnable again, and the error is handled then.
                if (getCurrentlyUsedDevice() != null && getCurrentlyUsedDevice().isConnected()) {
                    disconnect();
                    return;
                } else if (getCurrentlyUsedDevice() != null && getConnectionMode() == 0) {
                    GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                    discoveredDevices.remove(getCurrentlyUsedDevice());
                    if (discoveredDevices.size() > 1) {
                        wantsError = wantsStop = false;
                    }
                }
                // With no device left to try, the scan ends: devices and error count are cleared
                // and BLUETOOTH_DEVICE_ERROR is sent.
                if (wantsError) {
                    clearDevices();
                    clearErrorCount();
                    wantsError = wantsRetry = false;
                    isConnecting = false;
                    notifyListeners(BluetoothEvent.BLUETOOTH_DEVICE_ERROR);
                    return;
                }
            }
            // As with an error, a connected device is closed first. Otherwise every device and
            // flag is cleared and BLUETOOTH_STOP is sent, keeping the error count only when an
            // error is pending.
            if (wantsStop) {
                if (getCurrentlyUsedDevice() != null && getCurrentlyUsedDevice().isConnected()) {
                    disconnect();
                    return;
                }
                if (pendingError) {
                    pendingError = false;
                } else {
                    clearErrorCount();
                }
                clearDevices();
                wantsStop = wantsError = wantsRetry = wantsConnect = isConnecting = false;
                notifyListeners(BluetoothEvent.BLUETOOTH_STOP);
                return;
            }
            // isConnecting is cleared before the 500 ms pause, so selectDeviceForConnection takes
            // its direct path instead of deferring again.
            if (wantsConnect) {
                wantsConnect = isConnecting = false;
                try {
                    Thread.sleep(500, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                selectDeviceForConnection(selectedDevice);
                return;
            }
            // Nothing left to try: the scan stops quietly, with no event.
            if (discoveredDevices.size() == 0) {
                isConnecting = false;
                return;
            }
            // Rechecks the current device. It counts as done when it is ready and either not V2
            // ready or holding neither bit 3 nor bit 4 of its tool state flags; otherwise request
            // 10 is sent again.
            if (wantsRetry) {
                wantsRetry = false;
                DeviceData data = getCurrentlyUsedDevice();
                if (data != null) {
                    if (data.isReady() && (!data.isV2Ready() || ((data.getToolStateFlags() & (1 << 3)) <= 0 && (data.getToolStateFlags() & (1 << 4)) <= 0))) {
                        isConnecting = false;
                    } else {
                        GapProtocolModel.request(10, null);
                    }
                } else {
                    isConnecting = false;
                }
                return;
            }
            // Starts at deviceIndex and connects to the first device that is not ready, or is V2
            // ready with bit 3 or bit 4 set, and arms the 5-second connect timeout. Each skipped
            // device counts once; for example, three listed devices that all pass the check give
            // three skips, and the scan ends.
            boolean done = false;
            int skipCount = 0;
            while (!done) {
                // The index can fall behind a list that shrank since the last run, so it wraps to
                // the start before each read.
                if (discoveredDevices.size() <= deviceIndex) {
                    deviceIndex = 0;
                }
                DeviceData data = discoveredDevices.get(deviceIndex);
                if (data != null && (!data.isReady() || (data.isV2Ready() && ((data.getToolStateFlags() & (1 << 3)) > 0 || (data.getToolStateFlags() & (1 << 4)) > 0)))) {
                    setCurrentlyUsedDevice(data);
                    mService.connect(data.getDevice());
                    mHandlerConnectTimeout.postDelayed(runnableConnectTimeout, 5000);
                    done = true;
                } else {
                    ++skipCount;
                }
                ++deviceIndex;
                if (skipCount >= discoveredDevices.size()) {
                    isConnecting = false;
                    done = true;
                }
            }
        }
    };

    /**
     * Starts with all eight low bits set; resetFlags sets it to 0, and no other code here changes
     * it.
     */
    private int updateFlags = 255;

    public int getUpdateFlags() {
        return updateFlags;
    }

    public void resetFlags() {
        updateFlags = 0;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Handles replies to the GAP requests sent with this model as listener; only done and failed
     * states lead to any action.
     */
    @Override
    public void notifyListener(GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            // A finished request 11 marks that the device has its interface.
            if (query.getRequest() == 11) {
                setHasInterface(true);
            }
            // A finished request 12 is the cue to close the link: the data timeout is cancelled,
            // the current device is disconnected and its queries dropped.
            if (query.getRequest() == 12) {
                setHasInterface(false);
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "message received, closing connection");
                if (mHandlerTimeout != null) {
                    mHandlerTimeout.removeCallbacks(runnableTimeout);
                }
                mService.disconnect(getCurrentlyUsedDevice().getDevice());
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
            }

            // A finished request 29 ends the lost-connection state that activeBluetooth started
            // recovering from.
            if (query.getRequest() == 29) {
                notifyListeners(BluetoothEvent.REGAINED_CONNECTION);
                mService.setHasLostConnection(false);
            }
        }
        if (query.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            // A failed request 10 in auto-scan mode goes to didGetInfo, which retries a single
            // device or disconnects and moves on.
            if (query.getRequest() == 10) {
                if (getSharedInstance().getConnectionMode() == 0) {
                    didGetInfo();
                }
            }
            // A failed request 12 still closes the link, this time checking first that a current
            // device exists.
            if (query.getRequest() == 12) {
                setHasInterface(false);
                if (mHandlerTimeout != null) {
                    mHandlerTimeout.removeCallbacks(runnableTimeout);
                }
                if (getCurrentlyUsedDevice() != null) {
                    mService.disconnect(getCurrentlyUsedDevice().getDevice());
                    GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                }
            }
        }
    }

    @Override
    public void notifyWeb(WebRequestData request) {
        // Only replies to cloudProcessUpload, matched ignoring case, are acted on; saveDebugLog
        // sends these with the process log as the request's reference.
        if (request.getCommandString() != null && request.getCommandString().equalsIgnoreCase("cloudProcessUpload")) {
            // Marks the log that was sent with this request, then rewrites logs.plist.
            if (request.getResponseResult() == WebReply.WEB_REPLY_VALID && request.getAsyncRequest() != null) {
                ProcessLog uploadedLog = (ProcessLog) request.getAsyncRequest().getRef();
                if (uploadedLog != null) {
                    uploadedLog.setUploaded(true);
                    this.saveProcessLogs();
                }
            }
        }
    }

    /**
     * In demo mode a null device means the current device or, if none is set, the first discovered
     * one, so that case needs a non-empty list. Otherwise the match uses BluetoothDevice.equals,
     * skips null entries and returns null if nothing matches.
     */
    private DeviceData getDevice(BluetoothDevice mDevice) {
        if (isUsingDemoMode && mDevice == null) {
            DeviceData answer = (currentlyUsedDevice != null) ? currentlyUsedDevice : discoveredDevices.get(0);
            return answer;
        } else {
            for (int i = 0; i < discoveredDevices.size(); i++) {
                if (discoveredDevices.get(i) != null) {
                    if (discoveredDevices.get(i).getDevice().equals(mDevice)) {
                        return discoveredDevices.get(i);
                    }
                }
            }
            return null;
        }
    }

    public ArrayList<DeviceData> getDevices() {
        return discoveredDevices;
    }

    /**
     * Each device's pending queries are dropped before the list empties, so no reply is left
     * pointing at a removed device.
     */
    public void clearDevices() {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            GapProtocolModel.removeQueriesFromDevice(discoveredDevices.get(i));
        }
        discoveredDevices.clear();
        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
    }

    /**
     * Duplicates are ignored by device equality; each new entry gets a 250-byte input buffer, the
     * size that receivedBytes never lets it exceed.
     */
    public void addDevice(BluetoothDevice mDevice) {
        DeviceData data = new DeviceData();
        data.setInputString(ByteBuffer.allocate(250));
        data.setDevice(mDevice);
        if (getDevice(mDevice) == null) {
            discoveredDevices.add(data);
            notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        }
    }

    public void addSavedDevice(BluetoothDevice mDevice) {
        DeviceData data = new DeviceData();
        data.setInputString(ByteBuffer.allocate(250));
        data.setDevice(mDevice);
        // Autoconnect makes a disconnect message reconnect this device instead of reporting the
        // disconnect; selectDeviceForConnection turns it off again.
        data.setAutoconnect(true);
        if (getDevice(mDevice) == null) {
            discoveredDevices.add(data);
            notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        }
    }

    /**
     * Called twice during setup. The first call sets V1 ready and sends requests 11 and 10. The
     * next call marks the device ready and leaves V1 ready only when fullInit is true.
     */
    public void doneInitForDevice(BluetoothDevice device, boolean fullInit) {
        DeviceData deviceData = getDevice(device);
        if (deviceData != null) {
            if (deviceData.isV1Ready()) {
                deviceData.setReady(true);
                deviceData.setV1Ready(fullInit);
            } else {
                deviceData.setV1Ready(true);
                GapProtocolModel.request(11, null);
                GapProtocolModel.request(10, null);
            }
        }
    }

    public void selectDeviceForConnection(DeviceData data) {
        // While a scan is connecting, the choice is stored and runnableConnect connects it on its
        // next run.
        if (isConnecting) {
            selectedDevice = data;
            wantsConnect = true;
        } else {
            mHandlerConnect.removeCallbacks(runnableConnect);
            isConnecting = wantsRetry = false;
            setCurrentlyUsedDevice(data);
            setConnectionMode(CONNECT_CONNECTING);
            data.setAutoconnect(false);

            WebDataModel.getSharedInstance().loadMainUserData(data.getOwnerUID());
            CarDataModel.getSharedInstance().setCurrentCar(data.getCar());
            if (GlobalFunctions.customSettings.PAIR_ON_CONNECTION()) {
                this.pairDevice(data);
            }
            // With more than one device listed, or no live link, a fresh connection is requested.
            // Otherwise the existing link is reused by reporting it connected and running
            // activeBluetooth directly after 100 ms.
            if (getSharedInstance().getDevices().size() > 1 || !getCurrentlyUsedDevice().isConnected()) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Reconnect?");
                mService.connect(getCurrentlyUsedDevice().getDevice());
            } else {
                getSharedInstance().connectionStatusForPeripheral(data.getDevice(), true, false);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getSharedInstance().activeBluetooth(true, data.getDevice());
            }
        }
    }

    /**
     * Stores the device's MAC as the saved device in the app config and writes the config file; a
     * device with no BluetoothDevice is left as it is.
     */
    public void pairDevice(DeviceData data) {
        if (data.getDevice() != null) {
            savedMac = data.getDevice().getAddress();
            GlobalFunctions.getAppConfig().setSavedMac(savedMac);
            GlobalFunctions.saveConfigFile();
        }
    }

    /**
     * The known list is written to devices.plist on every addition, after saveKnownDevices merges
     * in the current device.
     */
    public void addKnownDevice(DeviceData data) {
        knownDevices.add(data);
        saveKnownDevices();
    }

    /**
     * Copies the current device's details, if there is one, into the known entry with the same
     * MAC, then writes all known devices to devices.plist.
     */
    public void saveKnownDevices() {
        for (int i = 0; i < knownDevices.size(); i++) {
            DeviceData deviceData = knownDevices.get(i);
            if (currentlyUsedDevice != null && currentlyUsedDevice.getDeviceMac().equalsIgnoreCase(deviceData.getDeviceMac())) {
                deviceData.setDeviceMac(currentlyUsedDevice.getDeviceMac());
                deviceData.setTunerID(currentlyUsedDevice.getTunerID());
                deviceData.setTunerLogo(currentlyUsedDevice.getTunerLogo());
                deviceData.setTunerLogoLight(currentlyUsedDevice.getTunerLogoLight());
                deviceData.setTunerName(currentlyUsedDevice.getTunerName());
                deviceData.setTunerEmail(currentlyUsedDevice.getTunerEmail());
                deviceData.setTunerEmailCC(currentlyUsedDevice.getTunerEmailCC());
                deviceData.setTunerTool(currentlyUsedDevice.getTunerTool());
                deviceData.setDevSerial(currentlyUsedDevice.getDevSerial());
                deviceData.setCarSerial(currentlyUsedDevice.getCarSerial());
                deviceData.setBound(currentlyUsedDevice.getBound());
                deviceData.setOwnerUID(currentlyUsedDevice.getOwnerUID());
                deviceData.setLastValidationTime(currentlyUsedDevice.getLastValidationTime());
            }
        }
        // The list is copied into a SerializableData list because the save helper takes that
        // element type.
        ArrayList<SerializableData> saveDevices = new ArrayList<>();
        saveDevices.addAll(knownDevices);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("devices.plist"), saveDevices);
    }

    /**
     * Sets bit 0 of the activated features when the VIN's logger flag is true; it never clears the
     * bit.
     */
    public void updateVINFlags() {
        if (currentlyUsedDevice != null) {
            if (currentlyUsedDevice.boolForVINFlag("logger", currentlyUsedDevice.getUnalteredVin())) {
                currentlyUsedDevice.setActivedFeatures(currentlyUsedDevice.getActivedFeatures() | 1);
            }
        }
    }

    /**
     * Clears the cached device and stores an empty MAC, which makes getSavedDevice return null
     * from then on.
     */
    public void pressedUnpair() {
        savedDevice = null;
        GlobalFunctions.getAppConfig().setSavedMac("");
        GlobalFunctions.saveConfigFile();
        return;
    }

    /**
     * Copies the newly read tool details into the current device and marks it ready, V2 ready and
     * not V1 ready, with its attempts cleared. It then restores the stored details from the known
     * entry with the same MAC, if any.
     */
    public void setCurrentDeviceData(DeviceData newData) {
        getCurrentlyUsedDevice().setDevSerial(newData.getDevSerial());
        getCurrentlyUsedDevice().setCarSerial(newData.getCarSerial());
        getCurrentlyUsedDevice().setVin(newData.getUnalteredVin());
        getCurrentlyUsedDevice().setToolStateFlags(newData.getToolStateFlags());
        getCurrentlyUsedDevice().setToolFailFlags(newData.getToolFailFlags());
        getCurrentlyUsedDevice().setReady(true);
        getCurrentlyUsedDevice().setV1Ready(false);
        getCurrentlyUsedDevice().setV2Ready(true);
        getCurrentlyUsedDevice().clearConnectionAttempts();


        // The MAC is taken from the BluetoothDevice when it is missing, so the known-device match
        // below has a value to compare.
        if (currentlyUsedDevice.getDeviceMac() == null || currentlyUsedDevice.getDeviceMac().isEmpty()) {
            currentlyUsedDevice.setDeviceMac(currentlyUsedDevice.getDevice().getAddress());
        }

        for (int i = 0; i < knownDevices.size(); i++) {
            DeviceData knownData = knownDevices.get(i);
            if (knownData.getDeviceMac().equalsIgnoreCase(getCurrentlyUsedDevice().getDeviceMac())) {

                getCurrentlyUsedDevice().setName(knownData.getName());
                getCurrentlyUsedDevice().setDeviceDataFile(knownData.getDeviceDataFile());
                getCurrentlyUsedDevice().setTunerTool(knownData.getTunerTool());
                getCurrentlyUsedDevice().setTunerLogo(knownData.getTunerLogo());
                getCurrentlyUsedDevice().setTunerLogoLight(knownData.getTunerLogoLight());
                getCurrentlyUsedDevice().setTunerName(knownData.getTunerName());
                getCurrentlyUsedDevice().setTunerEmail(knownData.getTunerEmail());
                getCurrentlyUsedDevice().setTunerEmailCC(knownData.getTunerEmailCC());
                getCurrentlyUsedDevice().setTunerID(knownData.getTunerID());
                getCurrentlyUsedDevice().setBound(knownData.getBound());
                getCurrentlyUsedDevice().setOwnerUID(knownData.getOwnerUID());
                getCurrentlyUsedDevice().setLastValidationTime(knownData.getLastValidationTime());
                getCurrentlyUsedDevice().setToolIsLocked(knownData.isToolIsLocked());
                // If either serial differs from the one just read, the stored details belong to
                // another tool and car, so they are blanked, with -1 for the IDs and 0 for bound
                // and validation time.
                if (knownData.getCarSerial() != getCurrentlyUsedDevice().getCarSerial() || knownData.getDevSerial() != getCurrentlyUsedDevice().getDevSerial()) {
                    getCurrentlyUsedDevice().setName("");
                    getCurrentlyUsedDevice().setDeviceDataFile("");
                    getCurrentlyUsedDevice().setTunerTool("");
                    getCurrentlyUsedDevice().setTunerLogo("");
                    getCurrentlyUsedDevice().setTunerLogoLight("");
                    getCurrentlyUsedDevice().setTunerName("");
                    getCurrentlyUsedDevice().setTunerEmail("");
                    getCurrentlyUsedDevice().setTunerEmailCC("");
                    getCurrentlyUsedDevice().setTunerID(-1);
                    getCurrentlyUsedDevice().setBound(0);
                    getCurrentlyUsedDevice().setOwnerUID(-1);
                    getCurrentlyUsedDevice().setLastValidationTime(0L);
                    getCurrentlyUsedDevice().setToolIsLocked(false);
                }
                break;
            }
        }
    }


    //************************** START OF LISTENER CODE***********************************
    final private ArrayList<BluetoothDataListener> listeners = new ArrayList<>();

    public void addListener(BluetoothDataListener l) {
        listeners.add(l);
    }

    public void removeListener(BluetoothDataListener l) {
        listeners.remove(l);
    }

    /**
     * A BLUETOOTH_ERROR also drops the current device's queries. Listeners are called from a copy
     * of the list, so a listener may add or remove itself during the call.
     */
    public void notifyListeners(BluetoothEvent e) {
        if (e == BluetoothEvent.BLUETOOTH_ERROR) GapProtocolModel.removeQueriesFromDevice(currentlyUsedDevice);
        for (BluetoothDataListener listen : (new ArrayList<>(listeners))) {
            listen.notifyBluetooth(e);
        }
    }

    //********************** Start of Debug Listener Code **********************************

    final private ArrayList<GapDebugListener> debugListeners = new ArrayList<>();

    public void addDebugListener(GapDebugListener l) {
        debugListeners.add(l);
    }

    public void removeDebugListener(GapDebugListener l) {
        debugListeners.remove(l);
    }

    /**
     * Called from appendDebugLog; iterates a copy for the same reason as notifyListeners.
     */
    private void notifyDebugListeners() {
        for (GapDebugListener debug : (new ArrayList<>(debugListeners))) {
            debug.notifyDebug();
        }
    }

    public void toggleBluetooth() {
        if (mService != null) {
            mService.toggleBluetooth();
        }
    }

    /**
     * Cancels the data timeout first. A live link is torn down through activeBluetooth(false);
     * with no live link, or no current device, the cleanup in disconnected() runs at once.
     */
    public void disconnect() {
        mHandlerTimeout.removeCallbacks(runnableTimeout);
        DeviceData data = getCurrentlyUsedDevice();

        if (data != null) {
            if (data.isConnected()) {
                activeBluetooth(false, data.getDevice());
            } else {
                disconnected();
            }
        } else {
            disconnected();
        }
    }

    /**
     * Clears the connected flag and the discovered list. During a scan the stop is handed to
     * runnableConnect, which sends BLUETOOTH_STOP; otherwise the current device's queries are
     * dropped and DISCONNECT is sent.
     */
    private void disconnected() {
        isConnected = false;
        GapProtocolModel.mainInterface().setDisconnectText();
        discoveredDevices.clear();
        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        if (isConnecting) {
            wantsStop = true;
            mHandlerConnect.post(runnableConnect);
        } else {
            GapProtocolModel.removeQueriesFromDevice(currentlyUsedDevice);
            notifyListeners(BluetoothEvent.DISCONNECT);
        }
    }

    /**
     * Nothing is sent while RemoteIIDTModel reports remote control; otherwise the message type and
     * subtype are logged and the query goes to the service.
     */
    public void sendToDevice(GapQueryData query) {
        if (!RemoteIIDTModel.getSharedInstance().isRemoteControlling()) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.getDefault(), "Q T:%d S:%d", query.getCommand().getMessageType(), query.getCommand().getMessageSubtype()));
            mService.sendAlert(query);
        }
    }

    /**
     * Each message gets a newline before it is appended, and debug listeners are told of every
     * append.
     */
    public void appendDebugLog(String message) {
        message += "\n";
        debugLog += message;
        notifyDebugListeners();
    }

    /**
     * Resets the connection state to auto-scan with no current device. It also reloads known
     * devices from devices.plist, where a missing or unreadable file leaves the list empty.
     */
    public void clearCurrentData() {
        setConnectionMode(0);
        setCurrentlyUsedDevice(null);
        discoveredDevices = new ArrayList<>();
        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        ArrayList<SerializableData> loadKnownDevices = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("devices.plist"), new DeviceData());
        knownDevices = new ArrayList<>();
        if (loadKnownDevices != null) {
            for (SerializableData data : loadKnownDevices) {
                knownDevices.add((DeviceData) data);
            }
        }

        scanTimer = 0;
        debugLog = "";
        isConnected = false;
        isOverridingBluetooth = false;
        setHasInterface(false);
        // An empty saved MAC leaves savedMac at its previous value.
        if (!GlobalFunctions.getAppConfig().getSavedMac().isEmpty()) {
            savedMac = GlobalFunctions.getAppConfig().getSavedMac();
        }

        // A bound service is also reset and put back into quick-connect, can-disconnect and
        // not-lost state.
        if (mService != null) {
            mService.cleanAll();
            mService.setCanDisconnect(true);
            mService.setQuickConnect(true);
            mService.setHasLostConnection(false);
        }
        GapProtocolModel.queryReset();
    }

    /**
     * The stop is handled at once unless a scan is connecting and its device is still connected.
     * In that case the flag waits for the next runnableConnect run, which the disconnect path
     * triggers.
     */
    public void setWantsStop(boolean wants) {
        wantsStop = wants;
        Log.d("WANTS_STOP", wantsStop ? "YES" : "NO");
        if (!isConnecting) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "CALL RUNABLE");
            mHandlerConnect.post(runnableConnect);
        } else {
            if (!(currentlyUsedDevice != null && currentlyUsedDevice.isConnected())) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "CALL RUNABLE");
                mHandlerConnect.post(runnableConnect);
            }
        }
    }

    /**
     * With exactly one device, it is rechecked after 500 ms through the retry branch. Otherwise
     * the device is disconnected, and gotInfoDisconnect stops that disconnect from ending the
     * scan.
     */
    public void didGetInfo() {
        if (discoveredDevices.size() == 1) {
            wantsRetry = true;
            mHandlerConnect.postDelayed(runnableConnect, 500);
        } else {
            gotInfoDisconnect = true;
            disconnect();
        }
    }

    public void clearDebugLog() {
        debugLog = "";
    }

    /**
     * Needs a current device, whose VIN and owner UID are copied into the log. The log becomes
     * currentProcessLog whether or not it is saved.
     */
    public void saveDebugLog(boolean shouldBeSaved, boolean shouldOpenDebugScreen, boolean hasTimeStamp, String nameExtension) {
        long timeStamp = Calendar.getInstance().getTimeInMillis();
        ProcessLog processLog = new ProcessLog();
        processLog.setCategory(nameExtension);
        // Seconds since the epoch, used both as the log's timestamp and as its file name, so two
        // saves within the same second share a file name.
        processLog.setTimestamp((int) (timeStamp / 1000));
        processLog.setFileContent(debugLog);
        processLog.setUnalteredVin(currentlyUsedDevice.getUnalteredVin());
        processLog.setUid(currentlyUsedDevice.getOwnerUID());
        // The hasTimeStamp argument is stored as the log's to-be-uploaded flag.
        processLog.setToBeUploaded(hasTimeStamp);
        currentProcessLog = processLog;

        if (shouldBeSaved) {
            // Writes the text to "<seconds>.txt" in ProcessLogs, adds the log to the car model,
            // rewrites logs.plist and starts a silent upload. notifyWeb later marks the log
            // uploaded.
            ExtraFileData file = new ExtraFileData(String.format(Locale.CANADA, "%d.txt", processLog.getTimestamp()), "ProcessLogs");
            GlobalFunctions.saveFileAsString(file.getFile(), debugLog);
            CarDataModel.getSharedInstance().getProcessLogs().add(processLog);
            this.saveProcessLogs();
            HashMap<String, String> extraData = new HashMap<>();
            extraData.put("command", "cloudProcessUpload");
            extraData.put("category", processLog.getCategory());
            extraData.put("time", String.valueOf(processLog.getTimestamp()));
            extraData.put("uid", String.valueOf(processLog.getUid()));
            extraData.put("vin", String.valueOf(processLog.getUnalteredVin()));
            WebRequestData sendFile = WebDataModel.getSharedInstance().sendFile(file, extraData, processLog, "cloudProcessUpload", this);
            sendFile.setSilentRequest(true);
        }
        if (shouldOpenDebugScreen) {
            notifyListeners(BluetoothEvent.FORCE_DEBUG_SCREEN);
        }
    }

    /**
     * The tool has finished a process log (the lines it sent as debug messages): it is kept as a
     * process log, queued for upload, and shown on the debug screen. Nothing happens without a
     * current device.
     */
    public void giveDebugLogAccess() {
        if (currentlyUsedDevice == null) {
            return;
        }
        saveDebugLog(true, true, true, "Tool Log");
    }

    /**
     * Rewrites ProcessLogs/logs.plist with every process log the car model holds.
     */
    public void saveProcessLogs() {
        ExtraFileData file = new ExtraFileData("logs.plist", "ProcessLogs");
        ArrayList<ProcessLog> processLogs = CarDataModel.getSharedInstance().getProcessLogs();
        ArrayList<SerializableData> arr = new ArrayList<>(processLogs);
        GlobalFunctions.saveFileAsSerializableArray(file.getFile(), arr);
    }

    /**
     * Uses the same logs.plist name as saveProcessLogs but in the CCFLogs folder, so the two lists
     * are kept apart.
     */
    public void saveCCFsLogs() {
        ExtraFileData file = new ExtraFileData("logs.plist", "CCFLogs");
        ArrayList<CCFData> ccfLogs = CarDataModel.getSharedInstance().getCcfLogs();
        ArrayList<SerializableData> arr = new ArrayList<>(ccfLogs);
        GlobalFunctions.saveFileAsSerializableArray(file.getFile(), arr);
    }
}
