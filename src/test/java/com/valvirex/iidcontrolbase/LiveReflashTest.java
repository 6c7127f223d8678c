package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Live reflash (menu element type 15): the web stand-in refuses every licence, so it
 * offers no reflash; the screen says so and no reflash or licence data reaches the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveReflashTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void showsTheRefusalAndReflashesNothing() throws Exception {
        app.connect();
        // The frame count before the click marks where the later scan begins, so frames from
        // connecting are left out.
        int sentBefore = app.tool.getReceivedFrames().size();
        app.clickRow("Live reflash");
        String refusal = app.top().getString(R.string.no_reflashes);
        app.waitFor(() -> app.texts().contains(refusal), 5000);

        assertTrue(app.fragment(ReflashLiveReflashesFragment.class) != null);
        assertTrue("the refusal shows: " + app.texts(), app.texts().contains(refusal));
        assertTrue(app.web.getReceivedCommands().contains("appLiveReflashFilesAvailable"));
        assertFalse(app.web.getReceivedCommands().contains("appLiveReflashGetFile"));
        // Idling a second lets any late frame reach the tool before the scan.
        app.idle(1000);
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames().subList(sentBefore, app.tool.getReceivedFrames().size())) {
            // These types, and type 0x08 with subtype 0x1C, count as reflash traffic; any match
            // fails the test.
            boolean reflash = frame.type == 0x17 || frame.type == 0x19 || frame.type == 0x1F
                    || (frame.type == 0x08 && frame.subtype == 0x1C);
            assertFalse("no reflash frame reaches the tool: " + frame, reflash);
        }
    }
}
