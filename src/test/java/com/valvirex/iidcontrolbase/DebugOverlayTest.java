package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Looper;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.gui.DebugFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Job 18, the debug overlay: it opens the ways the code opens it (connecting to a tool whose state
 * needs attention, and the tool handing over its log), shows the tool's debug traffic and mails
 * the log.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {

    private static final String VIN = "1XS12345678901234";

    private UserSteps steps;

    @After
    public void tearDown() {
        if (steps != null) {
            steps.stop();
        }
    }

    @Test
    public void overlayOpensShowsTheTrafficAndMailsIt() throws Exception {
        steps = UserSteps.start();
        // A tool whose state needs attention (0x08): connecting to it opens the overlay.
        Tool tool = new Tool(0x08);
        tool.pick(steps);
        tool.run(steps);
        steps.tapRow("New tool");
        steps.tap(steps.top().getString(R.string.yes_string));
        steps.tap(steps.top().getString(R.string.ok_string));
        for (int i = 0; i < 20 && !(steps.screen() instanceof DebugFragment); i++) {
            tool.run(steps);
        }
        assertTrue(steps.screen() instanceof DebugFragment);
        DebugFragment overlay = (DebugFragment) steps.screen();

        // The traffic the tool reports shows as it comes.
        tool.send(0x07, 0x00, text("TX 7E0 02 01 0C"));
        tool.send(0x06, 0x00, text("RX 7E8 04 41 0C 1A F8"));
        tool.send(0x25, 0x00, text("ECU 1 asleep"));
        tool.run(steps);
        String shown = UserSteps.texts(overlay.getView()).toString();
        assertTrue(shown, shown.contains("TX 7E0 02 01 0C\nRX 7E8 04 41 0C 1A F8\nECU 1 asleep"));

        steps.tap(steps.top().getString(R.string.send_email));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(VIN));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("RX 7E8 04 41 0C 1A F8"));

        // The tool hands over its log: the overlay opens again, over the first, to show it.
        tool.send(0x25, 0x01, null);
        tool.run(steps);
        assertTrue(steps.screen() instanceof DebugFragment);
        assertTrue(steps.screen() != overlay);
        shown = UserSteps.texts(steps.screen().getView()).toString();
        assertTrue(shown, shown.contains("ECU 1 asleep"));
    }

    private static ByteBuffer text(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The tool at the far end of the GATT link: it answers the tool info query (0x01/0x01) with
     * its info (0x18/0x00) and the connect and disconnect query (0x07) with the plain answer
     * (0x10/0x01), the debug mode query (0x09) with its answer (0x10/0x10), and sends what the test
     * makes it send.
     */
    private static final class Tool {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final BluetoothGattCharacteristic notify;
        private final BluetoothGattService service;
        private final BluetoothDevice device;
        private final int stateFlags;
        private BluetoothGatt gatt;
        private int read;

        Tool(int stateFlags) {
            this.stateFlags = stateFlags;
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(LeIIDToolService.TOOL_WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    written.write(value, 0, value.length);
                    return super.setValue(value);
                }
            };
            notify = new BluetoothGattCharacteristic(LeIIDToolService.TOOL_NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(LeIIDToolService.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service = new BluetoothGattService(LeIIDToolService.TOOL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            shadowOf(device).setName("BAS2");
            shadowOf(device).setGattConnectionInterceptor(newGatt -> {
                gatt = newGatt;
                shadowOf(newGatt).addDiscoverableService(service);
                shadowOf(newGatt).allowCharacteristicNotification(notify);
                shadowOf(newGatt).notifyConnection(device.getAddress());
            });
        }

        /**
         * The user picks this tool in the companion chooser.
         */
        void pick(UserSteps steps) {
            steps.top().onActivityResult(42, Activity.RESULT_OK,
                    new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, new ScanResult(device, null, -50, 0L)));
            steps.settle();
        }

        /**
         * Lets the app run for a tenth of a second, answering what it asks.
         */
        void run(UserSteps steps) {
            for (int i = 0; i < 5; i++) {
                answer();
                steps.settle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            steps.settle();
        }

        private void answer() {
            byte[] bytes = written.toByteArray();
            while (read + 7 <= bytes.length) {
                int length = (bytes[read + 1] & 0xff) | (bytes[read + 2] & 0xff) << 8;
                int type = bytes[read + 4];
                int subtype = bytes[read + 5];
                read += length + 7;
                if (type == 0x01 && subtype == 0x01) {
                    ByteBuffer info = ByteBuffer.allocate(25);
                    info.put(new byte[]{0x34, 0x12, 7, 0, 0, 0, (byte) stateFlags, 0});
                    info.put(VIN.getBytes(StandardCharsets.US_ASCII));
                    send(0x18, 0x00, info);
                } else if (type == 0x07) {
                    send(0x10, 0x01, null);
                } else if (type == 0x09) {
                    send(0x10, 0x10, null);
                }
            }
        }

        void send(int type, int subtype, ByteBuffer data) {
            byte[] frame = new GapMessageData(type, subtype, 4, data).getMessage();
            for (int start = 0; start < frame.length; start += 20) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify,
                        Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20)));
            }
        }
    }
}
