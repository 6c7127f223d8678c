package com.valvirex.iidcontrolbase.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceFilter;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

/**
 * STAND-IN for the BAS2 diagnostic tool (a Bluetooth LE device), for the tests and the start
 * example: it is not the real tool. It lives under Robolectric's Bluetooth shadows and plays the
 * peripheral's side of the link, so the app's own code (BluetoothControlModel, LeIIDToolService,
 * GapProtocolModel, CarDataModel) runs unchanged against it. Every answer is computed from a small
 * tool state ({@link ToolState}), never replayed from a recording.
 *
 * <h2>Use</h2>
 * <pre>
 * ToolStandIn tool = new ToolStandIn().start();   // the tool is on and in range
 * ... the app scans (DeviceConnectionFragment: companion-device chooser) ...
 * tool.answerScan(activity);                        // the chooser shows the tool, the user picks it
 * shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
 * ... a tool the app has no name for waits for the user: its row, then Yes ...
 * tool.getState().faultCount(); tool.getReceivedFrames(); tool.dropLink(true); tool.comeBack();
 * </pre>
 * The tool acts on the main looper with Android's clock: a test idles the main looper for time
 * (idleFor) to let it answer. The answers themselves are built in {@link ToolProtocol}.
 * {@link #start()} turns the phone's Bluetooth adapter on and makes the device: a
 * BluetoothDevice with the stand-in's MAC, named "BAS2", LE, bonded; the adapter hands out the
 * same device for the MAC (the app's last-tool path, LeIIDToolService.getDeviceWithMac). The scan
 * path: the app asks CompanionDeviceManager to associate (ShadowCompanionDeviceManager records the
 * request); {@link #answerScan(Activity)} checks the request's name filter against the tool's
 * name, hands the app the chooser (onAssociationPending, an IntentSender the app starts for
 * result) and then delivers the chooser's result, a ScanResult of the tool under
 * CompanionDeviceManager.EXTRA_DEVICE, to the activity's onActivityResult.
 *
 * <h2>The link</h2>
 * A ShadowBluetoothDevice GATT connection interceptor takes each connectGatt: the new
 * BluetoothGatt gets the tool's service ({@link #SERVICE_UUID}: a write characteristic
 * {@link #WRITE_UUID}, write and write-without-response, and a notify characteristic
 * {@link #NOTIFY_UUID} with its 0x2902 configuration descriptor) as a discoverable service, the
 * notify characteristic may be subscribed to, and the link comes up shortly after (notifyConnection)
 * while the tool is in range. The app's GATT callback is wrapped so the tool sees what the app
 * does: each written chunk (ShadowBluetoothGatt.getLatestWrittenBytes), the notification
 * subscription and the MTU. Written chunks are joined into frames by the frame's own length
 * field. Answers go back as notifications of the notify characteristic, cut to the MTU less 3,
 * through the app's callback (onCharacteristicChanged) on the main looper, and only while the app
 * is subscribed, as a real peripheral's would. {@link #dropLink(boolean)} drops the link without
 * the app asking (the lost-connection path); the phone's reconnection is accepted at once, or
 * after {@link #comeBack()} when the tool stays away.
 *
 * <h2>Frames</h2>
 * ';', payload length (low, high), destination (1 the tool, 4 the app), type, subtype, payload,
 * checksum (low byte of the sum of destination, type, subtype and payload). A frame whose
 * length's low byte would be ';' (59 bytes of payload) gets one more zero byte: the app's reader
 * takes a ';' at the second byte for the start of a frame (BluetoothControlModel.receivedBytes).
 *
 * <h2>What it answers</h2> (type/subtype of the app's query, then the tool's frames)
 * <ul>
 * <li>0x01/0x01, 0x0B, 0x0C tool info: 0x18/0x00 serial, unit serial, state and fail flags
 * (0x08 when the app's protocol version is older than the tool's minimum), VIN.</li>
 * <li>0x07 interface on/off: 0x10/0x01, and when on, 0x10/0x00 the VIN. 0x01/0x07 tool mode:
 * 0x10/0x0B (mode, platform, locked). 0x01/0x04 file versions: 0x10/0x08 (firmware, ECU, menu,
 * live value, CCF file and build ids), then 0x10/0x0D the firmware name. 0x01/0x05 fitted ECUs: 0x10/0x04 bit map.
 * 0x01/0x06 menu: 0x10/0x0a tree offset, count, bit map of the shown elements. 0x01/0x02
 * activation: 0x10/0x05 code, attempts left. 0x01/0x08: 0x10/0x0C API version, compiled
 * features (ToolState.compiledFeatures). 0x01/0x03 unlock: 0x21/0x14, then a task that succeeds only for the code the tool
 * accepts, then 0x22/0x14; a refused code first shows "Wrong unlock code" (0x05 display line) with
 * a warning (0x1F/0x00) and the task fails once the app answers the warning.</li>
 * <li>Tasks the tool runs (0x08 commands) report as the app's HUD reads them: 0x1F/0x03 title,
 * 0x1F/0x06 total, 0x1F/0x04 progress, 0x1F/0x05 result; a failed one (a task or routine result
 * of false) first shows "title failed" (0x05 display line) with a warning (0x1F/0x00), and its
 * result follows once the app answers the warning. 0x08/0x0B read faults: 0x21/0x0B, 0x0D
 * [1], per fault 0x0F/0x00 (ECU, "CODE (SS) text") and 0x0F/0x01 (km), 0x0D [2]. 0x08/0x11 clear
 * faults of one ECU or all: 0x21/0x11, 0x22/0x11 (the faults are gone from the state). 0x08/0x12
 * task: 0x21/0x12, then a user task (ToolState.userTasks) is entered with 0x10/0x12 (its index in
 * the task file) and its task queries are answered from the state (16/1 reads the key code:
 * 0x10/0x1A, then 0x10/0x02; 16/3 stores it: 0x10/0x1A, then 0x10/0x04), 0x0E/0x00 leaves it
 * (0x10/0x16, 0x22/0x12); other tasks open the app's task HUD (0x1F/0x02) and report their
 * result from ToolState.taskResults. 0x08/0x1F
 * routine: 0x21/0x1F and its result (ToolState.routineResults). 0x08/0x19 ECU part numbers:
 * 0x21/0x19, 0x10/0x0E per data identifier (ECU, 6, identifier, text). 0x08/0x1A rescan: 0x21/0x1A, 0x10/0x04, 0x22/0x1A. 0x08/0x18
 * module codes, 0x08/0x09 ECU list (0x0E), 0x08/0x08, 0x0D, 0x0E value lists (0x1B, 0x1D),
 * 0x08/0x0F, 0x17 menu lists (the tool holds no menu: begin and end only).</li>
 * <li>Live values: 0x08/0x0A enters (0x21/0x0A), 0x0A/slot selects a value by index ([1, ECU,
 * index]) or record position ([2, ECU, position]) or drops one ([0, slot]) (0x02/0x00 each), and
 * while any is selected the tool sends 0x1E/slot every 250 ms: the reading as a 32-bit number,
 * four readings with 0x20 added to the slot for a value of the four wheels, or the record's raw
 * bytes, with the vehicle speed (0x13/0x02); 0x0B/0x00 leaves (0x22/0x0A). 0x08/0x1D enters the
 * dashboard (0x21/0x1D, 0x10/0x0B mode 1, 0x22/0x1D) where the hard values stream as 0x13 frames.
 * In both, each time the vehicle speed passes its highest the tool reports the event it measured
 * (event 0 of the live value file, "Accel 40-80 km/h": the run from the lowest speed to the
 * highest) as 0x29/0x00, a type no other frame uses: event index, event id (16 bits, new each
 * time), anchor (hard value 0), then the results (time in hundredths of a second, speed reached
 * in tenths of km/h, 16 bits each).</li>
 * <li>IO: 0x08/0x13 enters (0x21/0x13; with data [2] mode 8, 0x21/0x16), 0x0E/0x01 selects an
 * output (0x02/0x00, 0x10/0x09 its range, then its value streams in slot 0 with the hard values,
 * 0x13), 0x0E/0x03 drives it (stored), 0x0E/0x04 leaves (0x22/0x13).</li>
 * <li>CCF: 0x08/0x10 enters and scans (0x21/0x10, 0x10/0x03 per ECU with its values, task
 * result), 0x0E/0x01 writes an ECU value (stored) and 0x0E/0x03 announces how many follow
 * (0x02/0x0E each),
 * 0x0E/0x04 reads a byte of the central configuration (0x10/0x14), 0x0E/0x05 writes one
 * (0x02/0x0E), 0x0E/0x06 announces it (0x10/0x22 size, 16-bit sum) and 0x0E/0x07 sends it in
 * blocks (0x10/0x23), 0x0E/0x02 leaves (0x22/0x10).</li>
 * <li>Suspension: 0x08/0x0C enters (0x21/0x0C; state and wheel heights stream as 0x2A frames,
 * the coolant temperature as 0x13/0x14 and the battery voltage as 0x14), 0x0C/1-4 moves to a
 * level (moving, then settled), 0x0C/0x00 leaves (0x22/0x0C).</li>
 * <li>0x15/0x00 recovery: 0x24/0x00 (parts 1, version 1, mode, firmware file and build, VIN
 * number). 0x1A ISO 14229 read by identifier: 0x10/0x1B the ECU's data, empty when it has
 * none. 0x19 storage blocks: stored, 0x10/0x1C [1]. 0x1F/0x00, 0x01 licence versions: 0x10/0x1D
 * (0 when none held), 0x10/0x1E. 0x1E tool flag: stored, 0x10/0x1F. 0x1C auto logging: 0x10/0x20.
 * 0x1D live tunes: 0x10/0x21. 0x09 debug mode: 0x10/0x10. 0x2A data stream: 0x10/0x16. 0x16
 * messages: 0x26. 0x17 reflash id: 0x02/0x00. 0x0D/0x00 sizes: 0x10/0x02.
 * Button presses (0x05) and warning answers (0x10 without data) get no answer; the interface
 * key (0x05/0x40) in the main mode opens the integrated interface:
 * 0x10/0x0B with mode -2. {@link #enterIntegratedInterface()}, {@link #showOnDisplay(String)} and
 * {@link #leaveIntegratedInterface()} play the tool's side of that interface.</li>
 * </ul>
 * A frame the tool does not know is left unanswered (the app's own timer retries it) and kept in
 * {@link #getUnansweredFrames()}.
 */
public class ToolStandIn {

    private static final String TAG = "ToolStandIn";

    /**
     * The tool's MAC unless another is given.
     */
    public static final String DEFAULT_MAC = "C0:FF:EE:00:BA:52";
    /**
     * The tool's GATT service and characteristics.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("5a4c0001-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    public static final UUID WRITE_UUID = UUID.fromString("5a4c0002-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    public static final UUID NOTIFY_UUID = UUID.fromString("5a4c0003-6b1e-4f2a-9c3d-7e8f90a1b2c3");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Time the link takes to come up after connectGatt.
     */
    private static final long CONNECT_DELAY_MS = 30;
    /**
     * Time the tool takes to answer a frame.
     */
    private static final long ANSWER_DELAY_MS = 20;
    /**
     * Least time between two frames the tool sends.
     */
    private static final long FRAME_GAP_MS = 5;

    private static final int DEST_APP = 4;


    /**
     * One frame from or for the tool.
     */
    public static class Frame {
        public final int destination;
        public final int type;
        public final int subtype;
        public final byte[] payload;
        /**
         * Android clock (SystemClock.uptimeMillis) when the tool received it.
         */
        public final long time;

        Frame(int destination, int type, int subtype, byte[] payload, long time) {
            this.destination = destination;
            this.type = type;
            this.subtype = subtype;
            this.payload = payload;
            this.time = time;
        }

        @Override
        public String toString() {
            return String.format(Locale.CANADA, "0x%02X/0x%02X %s", type, subtype, Arrays.toString(payload));
        }
    }

    /**
     * One GATT link the phone opened to the tool.
     */
    private final class Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback appCallback;
        final BluetoothGattCharacteristic writeCharacteristic;
        final BluetoothGattCharacteristic notifyCharacteristic;
        boolean connected = false;
        boolean subscribed = false;
        boolean dropped = false;
        int mtu = 23;
        byte[] pending = new byte[0];

        Link(BluetoothGatt gatt, BluetoothGattCallback appCallback, BluetoothGattService service) {
            this.gatt = gatt;
            this.shadowGatt = Shadow.extract(gatt);
            this.appCallback = appCallback;
            this.writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            this.notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
        }

        boolean canNotify() {
            return this == link && connected && subscribed && !dropped && !shadowGatt.isClosed();
        }
    }

    private final String mac;
    private final ToolState state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final List<Frame> receivedFrames = new ArrayList<>();
    private final List<Frame> sentFrames = new ArrayList<>();
    private final List<Frame> unansweredFrames = new ArrayList<>();
    private final List<Link> waitingLinks = new ArrayList<>();
    private Link link;
    private boolean inRange = true;
    private boolean started = false;
    private long lastFrameAt = 0;
    private final ToolProtocol protocol;


    /**
     * A tool with the default MAC and state.
     */
    public ToolStandIn() {
        this(DEFAULT_MAC, new ToolState());
    }

    /**
     * A tool with the MAC (upper-case, colon separated) and state given.
     */
    public ToolStandIn(String mac, ToolState state) {
        this.mac = mac.toUpperCase(Locale.ROOT);
        this.state = state;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac);
        this.protocol = new ToolProtocol(state, new ToolProtocol.Output() {
            @Override
            public void sendAfter(long delayMs, int type, int subtype, byte[] payload) {
                ToolStandIn.this.sendAfter(delayMs, type, subtype, payload);
            }

            @Override
            public void later(long delayMs, Runnable action) {
                ToolStandIn.this.later(delayMs, action);
            }

            @Override
            public boolean isLinkUp() {
                return link != null;
            }
        });
    }

    //----------------------------------------------------------------
    //region Device and scan
    //----------------------------------------------------------------

    /**
     * Switches the tool on: the phone's Bluetooth adapter is on, the device is named, LE and
     * bonded, and connections to it are taken by the tool. Returns this tool.
     */
    public ToolStandIn start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);

        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(state.getToolName());
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        inRange = true;
        started = true;
        return this;
    }

    /**
     * Switches the tool off: the link drops and no new connection is taken.
     */
    public void stop() {
        started = false;
        inRange = false;
        if (link != null) {
            dropLink(true);
        }
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
    }

    /**
     * The tool's BluetoothDevice (the adapter's device for its MAC).
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return mac;
    }

    /**
     * The tool state the answers are computed from; change it to set the tool up.
     */
    public ToolState getState() {
        return state;
    }

    /**
     * Plays the system's companion-device chooser for the app's last association request made
     * from the activity (the app asks from its top activity): when the request's device filter
     * takes the tool's name and the tool is on and in range, the app gets the chooser
     * (onAssociationPending), starts it for result, and the user picks the tool: the association
     * is recorded and the activity gets RESULT_OK with the tool's ScanResult under
     * CompanionDeviceManager.EXTRA_DEVICE. Otherwise the app's callback gets onFailure.
     *
     * @return true when the tool was picked
     */
    public boolean answerScan(Activity activity) {
        CompanionDeviceManager manager = activity.getSystemService(CompanionDeviceManager.class);
        ShadowCompanionDeviceManager shadowManager = Shadow.extract(manager);
        AssociationRequest request = shadowManager.getLastAssociationRequest();
        CompanionDeviceManager.Callback callback = shadowManager.getLastAssociationCallback();
        if (request == null || callback == null) {
            Log.w(TAG, "No association request to answer");
            return false;
        }
        if (!started || !inRange || !requestTakesTool(request)) {
            callback.onFailure("No device found");
            return false;
        }

        Intent chooser = new Intent("android.companiondevice.CHOOSER");
        chooser.setPackage("com.android.companiondevicemanager");
        PendingIntent pending = PendingIntent.getActivity(activity, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
        IntentSender sender = pending.getIntentSender();
        callback.onAssociationPending(sender);

        ShadowActivity shadowActivity = Shadow.extract(activity);
        ShadowActivity.IntentSenderRequest chooserRequest = shadowActivity.getLastIntentSenderRequest();
        if (chooserRequest == null || chooserRequest.intentSender != sender) {
            Log.w(TAG, "The app did not start the chooser");
            return false;
        }

        shadowManager.addAssociation(mac);
        Intent result = new Intent();
        result.putExtra(CompanionDeviceManager.EXTRA_DEVICE, scanResult());
        shadowActivity.internalCallDispatchActivityResult(null, chooserRequest.requestCode, Activity.RESULT_OK, result);
        return true;
    }

    /**
     * True when a Bluetooth LE filter of the request takes the tool's name (a request without
     * such a filter takes any device).
     */
    private boolean requestTakesTool(AssociationRequest request) {
        boolean hasLeFilter = false;
        for (DeviceFilter<?> filter : request.getDeviceFilters()) {
            if (filter instanceof BluetoothLeDeviceFilter) {
                hasLeFilter = true;
                Pattern pattern = ((BluetoothLeDeviceFilter) filter).getNamePattern();
                if (pattern == null || pattern.matcher(state.getToolName()).find()) {
                    return true;
                }
            }
        }
        return !hasLeFilter;
    }

    /**
     * The tool's advertisement as the scan sees it: flags and its complete local name.
     */
    private ScanResult scanResult() {
        byte[] name = state.getToolName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record.toByteArray());
        return new ScanResult(device, 0x1B, 1, 0, 0xFF, 127, -52, 0, scanRecord, SystemClock.elapsedRealtimeNanos());
    }
    //endregion

    //----------------------------------------------------------------
    //region The link
    //----------------------------------------------------------------

    /**
     * Drops the link without the app asking, as when the tool goes out of range or loses power.
     * With staysAway, the phone's reconnection waits until {@link #comeBack()}; otherwise it is
     * taken at once.
     */
    public void dropLink(boolean staysAway) {
        inRange = !staysAway;
        Link current = link;
        if (current == null) {
            return;
        }
        current.dropped = true;
        link = null;
        protocol.stopStreams();
        if (current.connected && !current.shadowGatt.isClosed()) {
            current.connected = false;
            current.shadowGatt.notifyDisconnection(mac);
        }
    }

    /**
     * The tool is back in range: a connection the phone is waiting on comes up.
     */
    public void comeBack() {
        inRange = true;
        List<Link> waiting = new ArrayList<>(waitingLinks);
        waitingLinks.clear();
        for (Link waitingLink : waiting) {
            if (!waitingLink.shadowGatt.isClosed()) {
                bringUp(waitingLink);
            }
        }
    }

    /**
     * True while a link to the phone is up.
     */
    public boolean isConnected() {
        return link != null && link.connected;
    }

    /**
     * True while the app is subscribed to the tool's notifications on the current link.
     */
    public boolean isSubscribed() {
        return link != null && link.subscribed;
    }

    /**
     * The tool opens its integrated interface on its own, as when its user presses the interface
     * key on the tool: it reports mode -2 (0x10/0x0B).
     */
    public void enterIntegratedInterface() {
        protocol.enterIntegrated();
    }

    /**
     * The tool closes its integrated interface: it reports its main mode (0x10/0x0B).
     */
    public void leaveIntegratedInterface() {
        protocol.leaveIntegrated();
    }

    /**
     * The tool shows a line on its display (0x05): the integrated interface's first line.
     */
    public void showOnDisplay(String line) {
        protocol.display(line);
    }

    /**
     * Frames the app wrote to the tool, in order.
     */
    public List<Frame> getReceivedFrames() {
        return Collections.unmodifiableList(receivedFrames);
    }

    /**
     * Frames the tool notified to the app, in order.
     */
    public List<Frame> getSentFrames() {
        return Collections.unmodifiableList(sentFrames);
    }

    /**
     * Frames the tool did not know how to answer.
     */
    public List<Frame> getUnansweredFrames() {
        return Collections.unmodifiableList(unansweredFrames);
    }

    /**
     * The tool's current mode (0 main, 1 live values, 2 suspension, 3 CCF, 5 task, 6 IO, -2 the
     * integrated interface).
     */
    public int getMode() {
        return protocol.getMode();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = buildService();
        shadowGatt.addDiscoverableService(service);
        Link newLink = new Link(gatt, shadowGatt.getGattCallback(), service);
        shadowGatt.allowCharacteristicNotification(newLink.notifyCharacteristic);
        shadowGatt.setGattCallback(new ToolSideCallback(newLink));
        if (!started) {
            return;
        }
        if (inRange) {
            bringUp(newLink);
        } else {
            waitingLinks.add(newLink);
        }
    }

    private void bringUp(Link newLink) {
        handler.postDelayed(() -> {
            if (!started || newLink.shadowGatt.isClosed()) {
                return;
            }
            if (link != null && link != newLink) {
                link.dropped = true;
            }
            link = newLink;
            newLink.connected = true;
            newLink.shadowGatt.notifyConnection(mac);
            // A stream the tool was running goes on over the new link
            protocol.ensureStreaming();
        }, CONNECT_DELAY_MS);
    }

    private static BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        return service;
    }

    /**
     * The app's callback as the tool sees it: every event goes on to the app, and the tool takes
     * note of the link state, the subscription, the MTU and each chunk written.
     */
    private final class ToolSideCallback extends BluetoothGattCallback {
        private final Link owner;

        ToolSideCallback(Link owner) {
            this.owner = owner;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                owner.connected = false;
                owner.subscribed = false;
                if (owner == link) {
                    link = null;
                    protocol.stopStreams();
                }
            }
            owner.appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            owner.appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE_UUID.equals(characteristic.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                byte[] chunk = owner.shadowGatt.getLatestWrittenBytes();
                if (chunk != null) {
                    chunkReceived(owner, chunk.clone());
                }
            }
            owner.appCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD_UUID.equals(descriptor.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                owner.subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            owner.appCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.mtu = Math.min(mtu, 517);
            }
            owner.appCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            owner.appCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            owner.appCallback.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            owner.appCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            owner.appCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            owner.appCallback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            owner.appCallback.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            owner.appCallback.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            owner.appCallback.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            owner.appCallback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            owner.appCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            owner.appCallback.onServiceChanged(gatt);
        }
    }
    //endregion

    //----------------------------------------------------------------
    //region Frames in and out
    //----------------------------------------------------------------

    /**
     * Joins written chunks into frames by their length field; bytes before a ';' are noise.
     */
    private void chunkReceived(Link from, byte[] chunk) {
        byte[] joined = Arrays.copyOf(from.pending, from.pending.length + chunk.length);
        System.arraycopy(chunk, 0, joined, from.pending.length, chunk.length);
        int start = 0;
        while (true) {
            while (start < joined.length && joined[start] != ';') {
                start++;
            }
            if (joined.length - start < 7) {
                break;
            }
            int length = (joined[start + 1] & 0xFF) | ((joined[start + 2] & 0xFF) << 8);
            if (joined.length - start < length + 7) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(joined, start, start + length + 7);
            int sum = 0;
            for (int i = 3; i < frame.length - 1; i++) {
                sum += frame[i];
            }
            if ((byte) sum != frame[frame.length - 1]) {
                Log.w(TAG, "Frame with a bad checksum dropped");
                start++;
                continue;
            }
            start += frame.length;
            final Frame received = new Frame(frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF,
                    Arrays.copyOfRange(frame, 6, frame.length - 1), SystemClock.uptimeMillis());
            receivedFrames.add(received);
            handler.postDelayed(() -> {
                if (from == link && from.connected && !protocol.answer(received)) {
                    unansweredFrames.add(received);
                    Log.w(TAG, "No answer for " + received);
                }
            }, ANSWER_DELAY_MS);
        }
        from.pending = Arrays.copyOfRange(joined, start, joined.length);
    }

    /**
     * Sends a frame the tool starts on its own (its debug traffic, a log line, its log hand-over),
     * after the frames already on their way. payload may be null.
     */
    public void send(int type, int subtype, byte[] payload) {
        sendAfter(0, type, subtype, payload);
    }

    /**
     * Sends a frame to the app after the delay (and after the frames already on their way).
     */
    private void sendAfter(long delayMs, int type, int subtype, byte[] payload) {
        final Link target = link;
        if (target == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long at = Math.max(now + delayMs, lastFrameAt + FRAME_GAP_MS);
        lastFrameAt = at;
        final byte[] data = payload == null ? new byte[0] : payload;
        handler.postAtTime(() -> notifyFrame(target, type, subtype, data), at);
    }

    /**
     * Runs the action once the frames already queued are out, after the delay.
     */
    private void later(long delayMs, Runnable action) {
        long now = SystemClock.uptimeMillis();
        long at = Math.max(now + delayMs, lastFrameAt + FRAME_GAP_MS);
        lastFrameAt = at;
        handler.postAtTime(action, at);
    }

    private void notifyFrame(Link target, int type, int subtype, byte[] payload) {
        if (!target.canNotify()) {
            return;
        }
        byte[] data = payload;
        if ((data.length & 0xFF) == ';') {
            data = Arrays.copyOf(data, data.length + 1);
        }
        byte[] frame = new byte[data.length + 7];
        frame[0] = ';';
        frame[1] = (byte) (data.length & 0xFF);
        frame[2] = (byte) ((data.length >> 8) & 0xFF);
        frame[3] = DEST_APP;
        frame[4] = (byte) type;
        frame[5] = (byte) subtype;
        int sum = DEST_APP + type + subtype;
        for (int i = 0; i < data.length; i++) {
            frame[6 + i] = data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = (byte) sum;
        sentFrames.add(new Frame(DEST_APP, type, subtype, data, SystemClock.uptimeMillis()));

        int chunkSize = Math.max(20, target.mtu - 3);
        for (int start = 0; start < frame.length; start += chunkSize) {
            byte[] chunk = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + chunkSize));
            deliver(target, chunk);
        }
    }

    @SuppressWarnings("deprecation")
    private void deliver(Link target, byte[] chunk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            target.appCallback.onCharacteristicChanged(target.gatt, target.notifyCharacteristic, chunk);
        } else {
            target.notifyCharacteristic.setValue(chunk);
            target.appCallback.onCharacteristicChanged(target.gatt, target.notifyCharacteristic);
        }
    }
    //endregion

}
