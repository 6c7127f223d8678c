package com.valvirex.iidcontrolbase.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Looper;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The link to the tool: a tool chosen in the companion chooser is connected over GATT
 * (LeIIDToolService, BluetoothControlModel), the first query GapProtocolModel sends reaches the
 * tool's write characteristic as one whole GAP frame, and the tool's answer, notified in two
 * chunks, is joined and interpreted by GapProtocolModel (the tool info is stored, the query is
 * answered).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolLinkTest {

    private static final String VIN = "WDB1234561A234567";

    @Test
    public void framesCrossTheGattLink() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn();
        web.start();
        web.applyTo(RuntimeEnvironment.getApplication());
        AndroidHost.bindToolService();
        BaseActivity activity = (BaseActivity) AndroidHost.launch().get();

        // The tool: one GATT service with the write and the notify characteristic. Robolectric's
        // gatt puts each chunk written into the characteristic's value: written joins them.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(LeIIDToolService.TOOL_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.write(value, 0, value.length);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(LeIIDToolService.TOOL_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(LeIIDToolService.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(LeIIDToolService.TOOL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt[0] = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });

        // The user picks the tool in the companion chooser.
        activity.onActivityResult(42, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, new ScanResult(device, null, -50, 0L)));
        shadowOf(Looper.getMainLooper()).idle();

        // (a) The tool info query (0x01/0x01 to the tool, payload: the minimum API 1).
        assertNotNull(gatt[0]);
        assertArrayEquals(new byte[]{';', 1, 0, 1, 0x01, 0x01, 1, 4}, written.toByteArray());

        // (b) The tool's answer 0x18/0x00: serial, vehicle serial, state and fail flags, VIN.
        ByteBuffer info = ByteBuffer.allocate(25);
        info.put(new byte[]{0x34, 0x12, 7, 0, 0, 0, 0, 0});
        info.put(VIN.getBytes(StandardCharsets.US_ASCII));
        byte[] answer = new GapMessageData(0x18, 0x00, 4, info).getMessage();
        shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], notify, Arrays.copyOfRange(answer, 0, 20));
        shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], notify, Arrays.copyOfRange(answer, 20, answer.length));
        shadowOf(Looper.getMainLooper()).idle();

        DeviceData tool = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        assertEquals(VIN, tool.getUnalteredVin());
        assertEquals(0x1234, tool.getDevSerial());
        assertEquals(7, tool.getCarSerial());
        assertTrue(tool.isReady());
        assertTrue(GapProtocolModel.getSingleton().getQueryQueue().isEmpty());
        web.stop();
    }
}
