package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;

/**
 * With the phone's Bluetooth off, a scan for tools is not started: the app says Bluetooth
 * is needed and offers its settings; once Bluetooth is on, the same button scans and finds the
 * tool. After three scans that find no tool the app offers to restart Bluetooth: the adapter goes
 * off and on again, the screen comes back and the next scan finds the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void scanWithBluetoothOffSaysBluetoothIsNeeded() throws Exception {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        BaseActivity activity = app.launch();
        String search = activity.getString(R.string.device_connection_search_not_pressed);
        String warning = activity.getString(R.string.warning_bluetooth_required_title);

        app.click(search);
        assertTrue(app.texts().toString(), app.texts().contains(warning));
        assertNull(shadowOf(activity.getSystemService(CompanionDeviceManager.class)).getLastAssociationRequest());
        // "Go to settings" opens the phone's Bluetooth settings
        app.view(activity.getString(R.string.go_to_settings)).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        assertFalse(app.texts().contains(warning));

        adapter.setEnabled(true);
        app.click(search);
        assertFalse(app.texts().contains(warning));
        assertTrue(app.tool.answerScan(activity));
    }

    @Test
    public void threeScansWithoutAToolOfferABluetoothRestart() throws Exception {
        BaseActivity activity = app.launch();
        app.tool.stop();
        for (int scan = 0; scan < 3; scan++) {
            app.click(activity.getString(scan == 0 ? R.string.device_connection_search_not_pressed : R.string.device_connection_scan));
            assertFalse(app.tool.answerScan(activity));
            app.idle(1000);
        }
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.device_connection_crash_text)));

        app.click(activity.getString(R.string.yes_string));
        app.idle(3000);
        assertTrue("Bluetooth is on again", BluetoothAdapter.getDefaultAdapter().isEnabled());
        Field overlay = BaseFragment.class.getDeclaredField("darkOverlay");
        overlay.setAccessible(true);
        assertFalse("the restart's overlay is gone", ((View) overlay.get(app.fragment(DeviceConnectionFragment.class))).isShown());
        app.tool.start();
        app.click(activity.getString(R.string.device_connection_scan));
        assertTrue(app.tool.answerScan(activity));
    }
}
