package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A harmless mistake on the activation screen: an empty or too short unlock code is refused by
 * the app itself ("Invalid code") and nothing is sent to the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockCodeCheckTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void anEmptyOrShortUnlockCodeIsRefusedBeforeTheTool() throws Exception {
        app.connect();
        app.clickRow("Activation");
        app.waitFor(() -> app.texts().contains(app.tool.getState().getActivationCode()), 5000);
        EditText field = LvSteps.find(app.fragment(ActivationFragment.class).getView(), EditText.class);
        String invalid = app.top().getString(R.string.activation_bad_unlock_title);

        // The empty string and a five-character code must both be stopped by the app.
        for (String code : new String[]{"", "12AB9"}) {
            field.setText(code);
            app.click(app.top().getString(R.string.activation_unlock));
            app.idle(500);
            assertTrue("'" + code + "' is refused: " + app.texts(), app.texts().contains(invalid));
            app.click(app.top().getString(R.string.ok_string));
            assertFalse(app.texts().contains(invalid));
        }
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames()) {
            // No frame with type 0x01 and subtype 0x03 may be among everything the tool received.
            assertFalse("no unlock reaches the tool: " + frame, frame.type == 0x01 && frame.subtype == 0x03);
        }
        // The tool's count of unlocks left is still 3.
        assertTrue(app.tool.getState().getUnlocksLeft() == 3);
    }
}
