package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The tool drops the link (out of range): the app shows its lost-connection dialog, and
 * once the tool is back it reconnects on its own, recovers the tool's state and takes the dialog
 * away, with the main menu still there.
 */
@RunWith(RobolectricTestRunner.class)
public class LostConnectionTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void droppedLinkShowsTheDialogAndTheAppReconnects() throws Exception {
        BaseActivity menu = app.connect();
        String title = menu.getString(R.string.base_activity_lost_connection_title);

        app.tool.dropLink(true);
        app.idle(1500);
        assertTrue(app.texts().toString(), app.texts().contains(title));
        assertFalse(app.tool.isConnected());

        int sent = app.tool.getReceivedFrames().size();
        app.tool.comeBack();
        app.waitFor(() -> !app.texts().contains(title), 5000);
        assertFalse(app.texts().toString(), app.texts().contains(title));
        assertTrue(app.tool.isConnected() && app.tool.isSubscribed());
        assertTrue(BluetoothControlModel.getSharedInstance().isConnected());
        // The app asked the tool where it was (recovery, 0x15/0x00) over the new link
        List<ToolStandIn.Frame> after = app.tool.getReceivedFrames().subList(sent, app.tool.getReceivedFrames().size());
        assertTrue(after.toString(), after.stream().anyMatch(frame -> frame.type == 0x15 && frame.subtype == 0x00));
        assertTrue(app.fragment(MainMenuFragment.class) != null);
        assertEquals(menu, app.top());
    }
}
