package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.MainMenuFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 2 and 3: scan, pick and connect the tool, and the vehicle loads to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void connectsAndLoadsTheMainMenu() throws Exception {
        app.connect();
        assertTrue(app.fragment(MainMenuFragment.class) != null);
        System.out.println(app.texts());
    }
}
