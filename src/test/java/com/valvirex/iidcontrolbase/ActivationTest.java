package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17, activation (menu element type 6): the activation screen shows the code the tool gives,
 * and an unlock code the tool refuses (the stand-in accepts none) is shown refused by the tool's
 * own message; the app unlocks nothing and stays on the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void showsTheCodeAndTheToolRefusesAWrongUnlockCode() throws Exception {
        app.connect();
        app.clickRow("Activation");
        app.waitFor(() -> app.texts().contains(app.tool.getState().getActivationCode()), 5000);
        assertTrue(app.texts().toString(), app.texts().contains("BAS2K7Q4M9"));

        ActivationFragment screen = app.fragment(ActivationFragment.class);
        int unlocksLeft = app.tool.getState().getUnlocksLeft();
        LvSteps.find(screen.getView(), EditText.class).setText("12AB9F");
        int sentBefore = app.tool.getReceivedFrames().size();
        app.click(app.top().getString(R.string.activation_unlock));
        app.waitFor(() -> app.texts().contains("Wrong unlock code") && app.view(app.top().getString(R.string.general_continue)) != null, 5000);
        assertTrue("the tool's refusal shows: " + app.texts(), app.texts().contains("Wrong unlock code"));
        app.click(app.top().getString(R.string.general_continue));
        app.idle(1000);

        ToolStandIn.Frame unlock = app.tool.getReceivedFrames().get(sentBefore);
        assertEquals(0x01, unlock.type);
        assertEquals(0x03, unlock.subtype);
        assertEquals(0x12AB9F, (unlock.payload[0] & 0xFF) | (unlock.payload[1] & 0xFF) << 8 | (unlock.payload[2] & 0xFF) << 16);
        assertFalse(app.tool.getState().isActivated());
        assertEquals(unlocksLeft - 1, app.tool.getState().getUnlocksLeft());
        assertFalse("the HUD is closed", app.texts().contains("Wrong unlock code"));
        assertNotNull("still on the activation screen", app.fragment(ActivationFragment.class));
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames().subList(sentBefore, app.tool.getReceivedFrames().size())) {
            assertFalse("no menu reload after a refusal: " + frame, frame.type == 0x01 && frame.subtype == 0x06);
        }
    }
}
