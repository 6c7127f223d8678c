package com.valvirex.iidcontrolbase.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The Android service that holds the Bluetooth LE link to the tool. BluetoothControlModel starts
 * and binds it, gives it its Handler (setActivityHandler) and drives it; the service answers with
 * messages on that Handler:
 * <ul>
 * <li>21: link up (the tool's characteristics are found, notifications are on, the MTU is set)</li>
 * <li>22: link down</li>
 * <li>24: bytes notified by the tool, under "BYTES", with the reception time in ms under "TIME"</li>
 * <li>25: a connection error, with the link state under "connectionState"</li>
 * <li>26: the Bluetooth adapter is turning off, the current tool should be let go</li>
 * <li>27: a write to the tool failed; the model resets and closes the link</li>
 * <li>28: the GATT link is up and service discovery may start (the model calls discoverService)</li>
 * <li>29: one chunk of a frame was written</li>
 * </ul>
 * Every message carries the device under BluetoothDevice.EXTRA_DEVICE (null in demo mode).
 * <p>
 * The tool serves one GATT service with a write characteristic (frames from the app) and a notify
 * characteristic (frames from the tool). A frame longer than the link's MTU allows is written in
 * consecutive chunks, one write at a time; the tool joins them by the frame's own length field,
 * the same way BluetoothControlModel joins notified chunks.
 * <p>
 * In demo mode (BluetoothControlModel.isUsingDemoMode) no radio is used: connect and disconnect
 * go through LeIIDToolConnectionDemo, which reports to the same GATT callback, and each frame sent
 * is answered by DemoMessageHandler.
 */
public class LeIIDToolService extends Service {

    /**
     * The tool's GATT service.
     */
    public static final UUID TOOL_SERVICE_UUID = UUID.fromString("5a4c0001-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    /**
     * The characteristic the app writes GAP frames to (write, or write without response).
     */
    public static final UUID TOOL_WRITE_UUID = UUID.fromString("5a4c0002-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    /**
     * The characteristic the tool notifies its GAP frames on.
     */
    public static final UUID TOOL_NOTIFY_UUID = UUID.fromString("5a4c0003-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902) of the notify
     * characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The MTU asked for once notifications are on; a chunk is the MTU less 3 bytes of ATT header.
     */
    public static final int REQUESTED_MTU = 247;
    private static final int DEFAULT_CHUNK_SIZE = 20;
    private static final int MAX_WRITE_RETRIES = 5;
    private static final int WRITE_RETRY_DELAY = 20;
    private static final int DISCONNECT_FALLBACK_DELAY = 1000;

    private static final String KEY_DEVICE = BluetoothDevice.EXTRA_DEVICE;

    /**
     * The binder BluetoothControlModel gets on binding; it hands out this service.
     */
    public class LocalBinder extends Binder {
        public LeIIDToolService getService() {
            return LeIIDToolService.this;
        }
    }

    /**
     * One GATT link to a tool, keyed by the tool's address.
     */
    private static class Link {
        final BluetoothDevice device;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic writeCharacteristic;
        BluetoothGattCharacteristic notifyCharacteristic;
        final ArrayDeque<byte[]> pendingChunks = new ArrayDeque<>();
        int chunkSize = DEFAULT_CHUNK_SIZE;
        int writeRetries = 0;
        boolean connected = false;
        boolean ready = false;
        boolean writing = false;
        boolean closing = false;
        boolean mtuAsked = false;

        Link(BluetoothDevice device) {
            this.device = device;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler serviceHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Link> links = new HashMap<>();
    private Handler activityHandler;
    private LeIIDToolConnectionDemo demoConnection;

    private boolean hasLostConnection = false;
    private boolean canDisconnect = true;
    private boolean quickConnect = true;

    //----------------------------------------------------------------
    //region Service life cycle
    //----------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cleanAll();
        try {
            unregisterReceiver(adapterReceiver);
        } catch (IllegalArgumentException e) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Adapter receiver was not registered");
        }
        super.onDestroy();
    }

    /**
     * When the adapter starts turning off, the model is asked (message 26) to let go of the
     * current tool, so the drop that follows is a requested disconnect and not a lost connection.
     */
    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_TURNING_OFF && !links.isEmpty()) {
                for (Link link : new ArrayList<>(links.values())) {
                    sendToModel(26, link.device);
                }
            }
        }
    };
    //endregion

    //----------------------------------------------------------------
    //region State set by BluetoothControlModel
    //----------------------------------------------------------------

    /**
     * The handler that receives the messages listed in the class description.
     */
    public void setActivityHandler(Handler handler) {
        this.activityHandler = handler;
    }

    /**
     * True while the link to the chosen tool dropped without being asked to and the service is
     * bringing it back.
     */
    public boolean isHasLostConnection() {
        return hasLostConnection;
    }

    public void setHasLostConnection(boolean hasLostConnection) {
        this.hasLostConnection = hasLostConnection;
    }

    /**
     * While false (a chosen tool is in use), a link that drops without disconnect being called is
     * a lost connection: it is reported as lost and reconnected.
     */
    public void setCanDisconnect(boolean canDisconnect) {
        this.canDisconnect = canDisconnect;
    }

    /**
     * While true (scanning and first connection) links are opened directly; once false, new links
     * (reconnections) use the system's automatic connection, which waits for the tool to come
     * back in range.
     */
    public void setQuickConnect(boolean quickConnect) {
        this.quickConnect = quickConnect;
    }
    //endregion

    //----------------------------------------------------------------
    //region Link control
    //----------------------------------------------------------------

    /**
     * Opens the GATT link to the device (in demo mode, the demo link). Message 28 follows once the
     * GATT connection is up. A device whose connection is already up gets message 28 again, so the
     * model walks the link-up steps anew.
     */
    public void connect(BluetoothDevice device) {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            demoConnection = new LeIIDToolConnectionDemo(gattCallback);
            demoConnection.connect();
            return;
        }
        if (device == null) {
            return;
        }
        Link link = links.get(device.getAddress());
        if (link != null && link.gatt != null && !link.closing) {
            if (link.connected) {
                sendToModel(28, device);
            }
            // Otherwise the link is still being opened and its callback will report.
            return;
        }
        if (link != null) {
            closeGatt(link);
        }
        link = new Link(device);
        links.put(device.getAddress(), link);
        openGatt(link);
    }

    private void openGatt(Link link) {
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.CANADA, "Connecting to %s (auto %d)", link.device.getAddress(), quickConnect ? 0 : 1));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                link.gatt = link.device.connectGatt(this, !quickConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                link.gatt = link.device.connectGatt(this, !quickConnect, gattCallback);
            }
        } catch (SecurityException e) {
            link.gatt = null;
        }
        if (link.gatt == null) {
            links.remove(link.device.getAddress());
            sendError(link.device, false);
        }
    }

    /**
     * Starts the GATT service discovery on the device's link (the model calls this on message
     * 28). Message 21 follows when the tool's characteristics are set up; message 25 when the
     * tool's service is missing.
     */
    public void discoverService(BluetoothDevice device) {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            // The demo tool has no services to find: its link is up at once.
            sendToModel(21, null);
            return;
        }
        Link link = findLink(device);
        if (link == null || link.gatt == null || !link.connected) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Discovery asked for a device without link");
            return;
        }
        // The link-up steps run anew, even on a link that was up.
        link.ready = false;
        link.mtuAsked = false;
        boolean started;
        try {
            started = link.gatt.discoverServices();
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            failLink(link);
        }
    }

    /**
     * Asks the device's link to close; message 22 follows once it is down.
     */
    public void disconnect(BluetoothDevice device) {
        disconnect(device, true);
    }

    /**
     * Closes the device's link. With waitForLink, the link is asked to go down and message 22
     * follows when it is (or after one second if the stack never reports it); without, the link is
     * closed at once and message 22 is sent right away. A requested disconnect is never taken as
     * a lost connection.
     */
    public void disconnect(BluetoothDevice device, boolean waitForLink) {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            if (demoConnection != null) {
                LeIIDToolConnectionDemo connection = demoConnection;
                demoConnection = null;
                connection.disconnect();
            }
            return;
        }
        final Link link = findLink(device);
        if (link == null) {
            return;
        }
        link.closing = true;
        link.ready = false;
        link.pendingChunks.clear();
        link.writing = false;
        if (waitForLink) {
            takeLinkDown(link);
        } else {
            finishLink(link, false);
        }
    }

    /**
     * Asks an open link to go down; its callback then reports it. A link that is not open, or
     * whose stack does not report within a second, is finished here.
     */
    private void takeLinkDown(final Link link) {
        if (link.connected && link.gatt != null) {
            try {
                link.gatt.disconnect();
                serviceHandler.postDelayed(() -> {
                    if (links.get(link.device.getAddress()) == link) {
                        finishLink(link, false);
                    }
                }, DISCONNECT_FALLBACK_DELAY);
                return;
            } catch (SecurityException e) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No permission to disconnect");
            }
        }
        finishLink(link, false);
    }

    /**
     * Drops the device's pending writes and closes its GATT client at once, without waiting for
     * the link to report; the following disconnect(device, false) reports the link down.
     */
    public void resetGatt(BluetoothDevice device) {
        Link link = findLink(device);
        if (link == null) {
            return;
        }
        link.closing = true;
        link.pendingChunks.clear();
        link.writing = false;
        link.ready = false;
        closeGatt(link);
    }

    /**
     * Closes every link without reporting anything; used when the model starts over.
     */
    public void cleanAll() {
        serviceHandler.removeCallbacksAndMessages(null);
        for (Link link : links.values()) {
            link.closing = true;
            closeGatt(link);
        }
        links.clear();
        demoConnection = null;
    }

    /**
     * Turns the Bluetooth adapter off when it is on (closing every link first), and on when it
     * is off. DeviceConnectionFragment calls it twice to restart Bluetooth.
     */
    public void toggleBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        try {
            if (adapter.isEnabled()) {
                cleanAll();
                adapter.disable();
            } else {
                adapter.enable();
            }
        } catch (SecurityException e) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No permission to toggle Bluetooth");
        }
    }

    /**
     * The adapter's device for a MAC address, or null when the address is not valid or the phone
     * has no Bluetooth.
     */
    public BluetoothDevice getDeviceWithMac(String mac) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || mac == null) {
            return null;
        }
        String address = mac.toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null && manager.getAdapter() != null) {
            return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }
    //endregion

    //----------------------------------------------------------------
    //region Writing frames
    //----------------------------------------------------------------

    /**
     * Sends the query's frame to the query's device: it is cut into chunks the link's MTU allows
     * and written one after the other. In demo mode DemoMessageHandler answers it instead. A
     * frame for a device without a ready link is dropped; the query's own timer retries it.
     */
    public void sendAlert(GapQueryData query) {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            DemoMessageHandler.answerQuery(query);
            return;
        }
        Link link = findLink(query.getDevice());
        if (link == null || !link.ready) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Frame dropped: no link to the tool");
            return;
        }
        byte[] frame = query.getQuery();
        for (int start = 0; start < frame.length; start += link.chunkSize) {
            link.pendingChunks.add(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + link.chunkSize)));
        }
        if (!link.writing) {
            writeNextChunk(link);
        }
    }

    private void writeNextChunk(final Link link) {
        byte[] chunk = link.pendingChunks.peek();
        if (chunk == null || link.gatt == null || link.writeCharacteristic == null) {
            link.writing = false;
            return;
        }
        link.writing = true;
        BluetoothGattCharacteristic characteristic = link.writeCharacteristic;
        int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean started;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = link.gatt.writeCharacteristic(characteristic, chunk, writeType) == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setWriteType(writeType);
                characteristic.setValue(chunk);
                started = link.gatt.writeCharacteristic(characteristic);
            }
        } catch (SecurityException e) {
            started = false;
        }
        if (started) {
            return;
        }
        // The stack is busy: the same chunk is tried again shortly, a few times.
        link.writeRetries++;
        if (link.writeRetries > MAX_WRITE_RETRIES) {
            writeFailed(link);
        } else {
            serviceHandler.postDelayed(() -> {
                if (links.get(link.device.getAddress()) == link && link.writing) {
                    writeNextChunk(link);
                }
            }, WRITE_RETRY_DELAY);
        }
    }

    private void chunkWritten(Link link, int status) {
        if (!link.writing) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeFailed(link);
            return;
        }
        link.pendingChunks.poll();
        link.writeRetries = 0;
        sendToModel(29, link.device);
        writeNextChunk(link);
    }

    private void writeFailed(Link link) {
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Write to the tool failed");
        link.pendingChunks.clear();
        link.writing = false;
        link.writeRetries = 0;
        sendToModel(27, link.device);
    }
    //endregion

    //----------------------------------------------------------------
    //region GATT callback
    //----------------------------------------------------------------

    /**
     * Every GATT event is handed to the main thread, where all link state lives. In demo mode the
     * callback is called by LeIIDToolConnectionDemo with no gatt.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            serviceHandler.post(() -> connectionStateChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            serviceHandler.post(() -> servicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            serviceHandler.post(() -> descriptorWritten(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            serviceHandler.post(() -> mtuChanged(gatt, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            serviceHandler.post(() -> {
                Link link = linkForGatt(gatt);
                if (link != null && TOOL_WRITE_UUID.equals(characteristic.getUuid())) {
                    chunkWritten(link, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(gatt, characteristic, characteristic.getValue());
        }
    };

    /**
     * Notified bytes go to the model as message 24, stamped with the time they arrived.
     */
    private void received(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null || !TOOL_NOTIFY_UUID.equals(characteristic.getUuid())) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(KEY_DEVICE, gatt != null ? gatt.getDevice() : null);
        data.putByteArray("BYTES", value.clone());
        data.putLong("TIME", System.currentTimeMillis());
        sendBundleToModel(24, data);
    }

    private void connectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        if (gatt == null) {
            // Demo link
            sendToModel(newState == BluetoothProfile.STATE_CONNECTED ? 28 : 22, null);
            return;
        }
        Link link = linkForGatt(gatt);
        if (link == null) {
            // A link that was already let go
            closeQuietly(gatt);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failLink(link);
                return;
            }
            link.connected = true;
            sendToModel(28, link.device);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean requested = link.closing;
            link.connected = false;
            link.ready = false;
            link.pendingChunks.clear();
            link.writing = false;
            if (!requested && !canDisconnect) {
                // The chosen tool dropped: reported as lost, and connected again as soon as it
                // comes back.
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Lost connection to the tool");
                hasLostConnection = true;
                closeGatt(link);
                sendToModel(22, link.device);
                openGatt(link);
                return;
            }
            finishLink(link, !requested && status != BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Finds the tool's service and characteristics, and turns the notifications on.
     */
    private void servicesDiscovered(BluetoothGatt gatt, int status) {
        Link link = linkForGatt(gatt);
        if (link == null) {
            return;
        }
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(TOOL_SERVICE_UUID) : null;
        if (service == null) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "The tool's service is missing");
            failLink(link);
            return;
        }
        link.writeCharacteristic = service.getCharacteristic(TOOL_WRITE_UUID);
        link.notifyCharacteristic = service.getCharacteristic(TOOL_NOTIFY_UUID);
        if (link.writeCharacteristic == null || link.notifyCharacteristic == null) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "The tool's characteristics are missing");
            failLink(link);
            return;
        }
        BluetoothGattDescriptor config = link.notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        boolean started;
        try {
            started = gatt.setCharacteristicNotification(link.notifyCharacteristic, true) && config != null;
            if (started) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
                } else {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    started = gatt.writeDescriptor(config);
                }
            }
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Notifications could not be turned on");
            failLink(link);
        }
    }

    /**
     * Once the notifications are on, a larger MTU is asked for; without one the link is up with
     * 20-byte chunks.
     */
    private void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Link link = linkForGatt(gatt);
        if (link == null || link.ready || !CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(descriptor.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failLink(link);
            return;
        }
        boolean asked;
        link.mtuAsked = true;
        try {
            asked = gatt.requestMtu(REQUESTED_MTU);
        } catch (SecurityException e) {
            asked = false;
        }
        if (!asked) {
            link.mtuAsked = false;
            linkUp(link);
        }
    }

    private void mtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Link link = linkForGatt(gatt);
        if (link == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && mtu - 3 > DEFAULT_CHUNK_SIZE) {
            link.chunkSize = mtu - 3;
        }
        if (!link.ready && link.mtuAsked) {
            link.mtuAsked = false;
            linkUp(link);
        }
    }

    private void linkUp(Link link) {
        link.ready = true;
        link.writeRetries = 0;
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.CANADA, "Link up with %s, chunks of %d", link.device.getAddress(), link.chunkSize));
        sendToModel(21, link.device);
    }

    /**
     * A link that is up but cannot carry frames (not the tool, or the tool refused) is reported
     * as an error (message 25, link up) and closed; message 22 follows.
     */
    private void failLink(Link link) {
        sendError(link.device, link.connected);
        link.closing = true;
        link.ready = false;
        link.pendingChunks.clear();
        link.writing = false;
        takeLinkDown(link);
    }

    /**
     * Closes the link for good and reports it down (message 22), after a connection error
     * (message 25, link down) when withError.
     */
    private void finishLink(Link link, boolean withError) {
        closeGatt(link);
        links.remove(link.device.getAddress());
        if (withError) {
            sendError(link.device, false);
        }
        sendToModel(22, link.device);
    }
    //endregion

    //----------------------------------------------------------------
    //region Helpers
    //----------------------------------------------------------------

    private Link findLink(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        return links.get(device.getAddress());
    }

    private Link linkForGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        for (Link link : links.values()) {
            if (link.gatt == gatt) {
                return link;
            }
        }
        return null;
    }

    private void closeGatt(Link link) {
        if (link.gatt != null) {
            closeQuietly(link.gatt);
            link.gatt = null;
        }
        link.connected = false;
        link.ready = false;
        link.writeCharacteristic = null;
        link.notifyCharacteristic = null;
    }

    private static void closeQuietly(BluetoothGatt gatt) {
        try {
            gatt.close();
        } catch (SecurityException e) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No permission to close the link");
        }
    }

    private void sendError(BluetoothDevice device, boolean connectionState) {
        Bundle data = new Bundle();
        data.putParcelable(KEY_DEVICE, device);
        data.putBoolean("connectionState", connectionState);
        sendBundleToModel(25, data);
    }

    private void sendToModel(int what, BluetoothDevice device) {
        Bundle data = new Bundle();
        data.putParcelable(KEY_DEVICE, device);
        sendBundleToModel(what, data);
    }

    private void sendBundleToModel(int what, Bundle data) {
        if (activityHandler == null) {
            return;
        }
        Message message = activityHandler.obtainMessage(what);
        message.setData(data);
        activityHandler.sendMessage(message);
    }
    //endregion
}
