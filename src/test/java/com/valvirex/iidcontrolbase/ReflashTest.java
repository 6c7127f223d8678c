/*
 * The test connects through AppSession, opens the Reflash element and checks the first frame the
 * app sends after the tap. It then goes from the ECU list to one ECU's part numbers and back,
 * opens the ECU information log, and loads its one entry back onto the ECU list. Each step waits,
 * up to a timeout, for the screen or text it expects before reading the shown texts.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashInfoFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashInfoLogFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Reflash (menu element type 7, with the vehicle's reflash information file): the ECU
 * information is read from the tool and listed per ECU with its reflash state, an ECU's part
 * numbers show, and the reading is kept in the ECU information log, whose entry loads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflashTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void readsTheEcuInformationAndLogsIt() throws Exception {
        app.connect();
        // The frame count before the tap marks where the reflash screen's own frames begin, so
        // get(sentBefore) is the first frame sent after the tap.
        int sentBefore = app.tool.getReceivedFrames().size();
        app.clickRow("Reflash");
        String latest = app.top().getString(R.string.reflash_latest_version);
        // Waiting for the latest-version text gives the reading time to fill the list before the
        // texts are checked.
        app.waitFor(() -> app.texts().contains(latest), 5000);

        assertNotNull(app.fragment(ReflashEcuFragment.class));
        ToolStandIn.Frame read = app.tool.getReceivedFrames().get(sentBefore);
        assertEquals("the part numbers of every ECU are read", 0x19, read.subtype);
        // Masking reads the payload byte unsigned, so a byte holding -1 compares equal to 0xFF.
        assertEquals(0xFF, read.payload[0] & 0xFF);
        List<String> shown = app.texts();
        assertTrue(shown.toString(), shown.contains("Engine") && shown.contains("Transmission"));
        // The latest-version text must come directly after "Engine" in the shown texts; with
        // Engine at index 3, latest must be at index 4.
        assertTrue("the ECM carries its only assembly: " + shown, shown.indexOf(latest) == shown.indexOf("Engine") + 1);

        app.clickRow("Engine");
        app.waitFor(() -> app.fragment(ReflashInfoFragment.class) != null, 3000);
        String parts = String.join("\n", app.texts());
        assertTrue(parts, parts.contains("68000001AA") && parts.contains("68000002AA") && parts.contains("68000003AA"));
        app.top().onBackPressed();
        app.waitFor(() -> app.fragment(ReflashEcuFragment.class) != null, 3000);

        app.click(app.top().getString(R.string.live_value_logs));
        app.waitFor(() -> app.fragment(ReflashInfoLogFragment.class) != null, 3000);
        List<String> entries = new ArrayList<>();
        // Only texts starting with the date title and ": " count as entries, so other texts on the
        // log screen are not counted.
        for (String text : app.texts()) {
            if (text.startsWith(app.top().getString(R.string.lv_log_date_title) + ": ")) {
                entries.add(text);
            }
        }
        assertEquals("the log shows the reading: " + app.texts(), 1, entries.size());
        // Selects the one entry; its View button then loads the logged reading.
        app.clickRow(entries.get(0));
        app.click(app.top().getString(R.string.view));
        app.waitFor(() -> app.fragment(ReflashEcuFragment.class) != null, 3000);
        assertNotNull("the logged information is back on the ECU list", app.fragment(ReflashEcuFragment.class));
        assertTrue(app.texts().contains(latest));
    }
}
