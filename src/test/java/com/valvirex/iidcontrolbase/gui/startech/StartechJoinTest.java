package com.valvirex.iidcontrolbase.gui.startech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.AppSession;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The classes of other versions stay joined where the code joins them. With the settings
 * of the Startech version (APP() "Startech"), the app opens on StartechConnectionFragment in the
 * phone layout (BaseActivity's branch) instead of the tool connection screen; its start button
 * scans, the user picks the tool in the system chooser, the app connects, and on the link's
 * CONNECT event BaseActivity goes on to StartechInfoFragment with the vehicle the tool reports.
 * In the tablet layout the same screen opens and is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartechJoinTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void startechOpensOnItsConnectionScreenAndConnectsToItsInfoScreen() throws Exception {
        BaseActivity activity = startStartech();
        assertEquals(BaseModel.PHONE, activity.getModel());
        StartechConnectionFragment connection = app.fragment(StartechConnectionFragment.class);

        // The big start button (an image, no text)
        Field start = StartechConnectionFragment.class.getDeclaredField("engineStartButton");
        start.setAccessible(true);
        ((View) start.get(connection)).performClick();
        app.idle(200);
        assertTrue(app.tool.answerScan(activity));
        app.waitFor(() -> app.fragment(StartechInfoFragment.class) != null, 10000);
        app.idle(500);

        assertTrue(app.texts().toString(), app.fragment(StartechInfoFragment.class) != null);
        assertTrue(app.texts().toString(), app.texts().contains("Connected"));
        assertTrue(app.texts().toString(), app.texts().contains("SX - Sample SX 2024"));
        boolean askedInfo = false;
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames()) {
            askedInfo |= frame.type == 0x01 && frame.subtype == 0x01;
        }
        assertTrue(askedInfo);
    }

    /**
     * In the tablet layout the Startech screen fills the window (it was hidden with the top row).
     */
    @Test
    @Config(qualifiers = "sw900dp-w1440dp-h900dp-land")
    public void tabletShowsTheStartechConnectionScreen() throws Exception {
        BaseActivity activity = startStartech();
        assertEquals(BaseModel.TABLET, activity.getModel());
        assertTrue(app.fragment(StartechConnectionFragment.class).getView().isShown());
    }

    /**
     * Starts the app with the Startech version's settings: it opens on the Startech connection
     * screen and not on the tool connection screen.
     */
    private BaseActivity startStartech() throws Exception {
        GlobalFunctions.customSettings = new CustomSettingsBAS2() {
            @Override
            public String APP() {
                return "Startech";
            }
        };
        BaseActivity activity = app.launch();
        app.idle(300);
        assertTrue(app.fragment(StartechConnectionFragment.class) != null);
        assertNull(app.fragment(DeviceConnectionFragment.class));
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.startech_connection_instruction)));
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.startech_not_connected)));
        return activity;
    }
}
