/*
 * Connects once by scanning, names the tool, disconnects and closes the app, then launches again
 * and connects through the remembered tool's button. A ready, non-connecting current device gates
 * the VIN pick, and waitForMenu gates each connection. The association request captured after the
 * first scan is the proof that the second launch does no scan: the same request object must still
 * be the last one.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A tool bound to a vehicle is named on its first connection and remembered; on a later
 * launch of the app the connection screen offers it and one tap connects to it, with no scan.
 */
@RunWith(RobolectricTestRunner.class)
public class LastToolTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void laterLaunchConnectsToTheLastTool() throws Exception {
        // A car serial binds the tool to a vehicle, and that is what brings up the naming dialog
        // further on.
        app.tool.getState().setCarSerial(31337);
        BaseActivity first = app.launch();
        app.click(first.getString(R.string.device_connection_search_not_pressed));
        assertTrue(app.tool.answerScan(first));
        // This request is kept for the assertSame at the end.
        AssociationRequest scan = shadowOf(first.getSystemService(CompanionDeviceManager.class)).getLastAssociationRequest();
        // The VIN row can only be picked once the current device is ready and no connection is in
        // progress.
        app.waitFor(() -> {
            DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            return data != null && data.isReady() && !BluetoothControlModel.getSharedInstance().isConnecting();
        }, 5000);
        app.clickRow(app.tool.getState().getVin());
        app.click(first.getString(R.string.yes_string));
        // A tool bound to a vehicle is named before it connects
        View naming = app.view(first.getString(R.string.device_connection_naming_unit_title));
        // The title's view is climbed up to its CustomDialog so that the EditText and OK searches
        // stay inside the dialog.
        while (!(naming instanceof CustomDialog)) {
            naming = (View) naming.getParent();
        }
        // With null text, the first shown EditText matches.
        find(naming, EditText.class, null).setText("Garage tool");
        find(naming, Button.class, first.getString(R.string.ok_string)).performClick();
        waitForMenu();

        // The user disconnects and leaves the app; later it is launched again
        app.click(first.getString(R.string.disconnect));
        app.click(first.getString(R.string.yes_string));
        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        // Back on the connection screen finishes the activity, so a later launch builds a new one.
        app.top().onBackPressed();
        app.idle(100);
        assertTrue(first.isFinishing());

        BaseActivity later = app.launch();
        app.idle(100);
        // The button label is the autoconnect string followed by the given name in parentheses,
        // for example "<autoconnect> (Garage tool)".
        String lastTool = later.getString(R.string.device_connection_autoconnect) + " (Garage tool)";
        assertTrue(app.texts().toString(), app.texts().contains(later.getString(R.string.different_scan_title)));
        app.click(lastTool);
        waitForMenu();
        assertEquals(app.tool.getMac(), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getDevice().getAddress());
        assertTrue(app.tool.isConnected());
        // The same request object as after the first scan means that no new association request
        // was made on the second launch.
        assertSame(scan, shadowOf(later.getSystemService(CompanionDeviceManager.class)).getLastAssociationRequest());
    }

    /**
     * Waits up to 20 s until the car data is ready and the main menu fragment is attached, then
     * asserts the menu with the shown texts as the failure message.
     */
    private void waitForMenu() throws InterruptedException {
        app.waitFor(() -> CarDataModel.getSharedInstance().isDataReady() && app.fragment(MainMenuFragment.class) != null, 20000);
        assertTrue(app.texts().toString(), app.fragment(MainMenuFragment.class) != null);
    }

    /**
     * The shown view of the type (with the text, when one is given) inside the view.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // The check is depth-first and pre-order: the view itself is tested before its children,
        // hidden views are skipped, and a null text accepts any text.
        if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Children are searched in index order, so the first shown match in layout order is the
        // one returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing in the subtree matches.
        return null;
    }
}
