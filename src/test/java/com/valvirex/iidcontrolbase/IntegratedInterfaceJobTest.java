package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.IntegratedFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The integrated tool interface: it opens from its menu item (the app presses the tool's
 * interface key) and from the tool's own request, shows what the tool's display shows, and closes
 * when the tool leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegratedInterfaceJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void opensFromTheMenuAndFromTheToolAndShowsTheToolsDisplay() throws Exception {
        app.connect();

        // From the menu item: the key press reaches the tool, which opens its interface
        app.clickRow("Tasks and tools");
        app.clickRow("Integrated tool");
        app.waitFor(() -> app.fragment(IntegratedFragment.class) != null, 2000);
        assertNotNull(app.fragment(IntegratedFragment.class));
        List<ToolStandIn.Frame> sent = app.tool.getReceivedFrames();
        assertEquals(0x05, sent.get(sent.size() - 2).type);
        assertEquals(0x40, sent.get(sent.size() - 2).subtype);
        app.tool.showOnDisplay("Tool menu 1/3");
        app.waitFor(() -> app.texts().contains("Tool menu 1/3"), 2000);
        assertTrue(app.texts().contains("Tool menu 1/3"));

        // The tool leaves its interface: back to the menu
        app.tool.leaveIntegratedInterface();
        app.waitFor(() -> app.fragment(IntegratedFragment.class) == null, 2000);
        assertNull(app.fragment(IntegratedFragment.class));
        assertNotNull(app.fragment(MainMenuFragment.class));

        // The tool asks on its own: the interface opens again, once, and shows its display
        app.tool.enterIntegratedInterface();
        app.tool.showOnDisplay("Tool menu 2/3");
        app.waitFor(() -> app.texts().contains("Tool menu 2/3"), 2000);
        assertNotNull(app.fragment(IntegratedFragment.class));
        assertTrue(app.texts().contains("Tool menu 2/3"));
        app.tool.leaveIntegratedInterface();
        app.waitFor(() -> app.fragment(IntegratedFragment.class) == null, 2000);
        assertNotNull(app.fragment(MainMenuFragment.class));
    }
}
