package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.io.IOEditFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;
import com.valvirex.iidcontrolbase.stubs.ToolState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * IO tests: from the main menu the user picks an ECU's output and sets it; the value
 * reaches the tool, and the state the tool then reports for the output shows on the screen; the
 * state shown on opening is not written back to the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class IOTestsJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void aValueSetReachesTheToolAndItsStateShows() throws Exception {
        BaseActivity activity = app.connect();
        ToolState.IoValue fan = app.tool.getState().ecu(0).getIoValues().get(0);
        app.clickRow("IO tests");
        app.click(activity.getString(R.string.ok_string));
        app.clickRow("Engine");
        app.clickRow("Cooling fan");
        app.idle(1500);
        assertNotNull(app.fragment(IOEditFragment.class));
        assertEquals("Off", currentValue());
        // Showing the logged state writes nothing back to the output
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames()) {
            assertFalse(frame.toString(), frame.type == 0x0E && frame.subtype == 0x03);
        }

        app.click("On");
        app.waitFor(() -> "On".equals(currentValue()), 3000);
        assertEquals(1, fan.getValue());
        assertEquals("On", currentValue());

        app.click("Off");
        app.waitFor(() -> "Off".equals(currentValue()), 3000);
        assertEquals(0, fan.getValue());
        assertTrue(app.tool.getUnansweredFrames().isEmpty());
    }

    /**
     * The output's state as the edit screen shows it (the label under the output's name).
     */
    private String currentValue() {
        List<String> texts = app.texts();
        int name = texts.indexOf("Cooling fan");
        return name < 0 || name + 1 >= texts.size() ? null : texts.get(name + 1);
    }
}
