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

import com.valvirex.iidcontrolbase.framework.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Job 2: with the phone's Bluetooth off, a scan for tools is not started: the app says Bluetooth
 * is needed and offers its settings; once Bluetooth is on, the same button scans and finds the
 * tool.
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
}
