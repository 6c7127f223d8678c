package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnoren.bas2.GapApplication;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The app starts as Android starts it and opens on the tool connection screen, in the
 * phone layout and in the two wider ones (phablet, smallest width 600 to 800dp, and tablet).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneOpensOnTheConnectionScreen() throws Exception {
        BaseActivity activity = start();
        // With no qualifiers the default Robolectric screen gives PHONE.
        assertEquals(BaseModel.PHONE, activity.getModel());
    }

    @Test
    @Config(qualifiers = "sw900dp-w1440dp-h900dp-land")
    public void tabletOpensOnTheConnectionScreen() throws Exception {
        BaseActivity activity = start();
        // A smallest width of 900dp gives TABLET.
        assertEquals(BaseModel.TABLET, activity.getModel());
    }

    @Test
    @Config(qualifiers = "sw700dp-w1100dp-h700dp-land")
    public void phabletOpensOnTheConnectionScreen() throws Exception {
        BaseActivity activity = start();
        // A smallest width of 700dp gives PHABLET.
        assertEquals(BaseModel.PHABLET, activity.getModel());
    }

    private BaseActivity start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GapApplication);
        WebServiceStandIn web = new WebServiceStandIn();
        web.start();
        web.applyTo(RuntimeEnvironment.getApplication());
        AndroidHost.bindToolService();
        BaseActivity activity = (BaseActivity) AndroidHost.launch().get();
        boolean shown = false;
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The or-assignment keeps shown true once any visible connection fragment has been
            // seen, wherever it sits in the list.
            shown |= fragment instanceof DeviceConnectionFragment && fragment.isVisible();
        }
        assertTrue(shown);
        List<String> texts = LvSteps.shownTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.device_connection_search_not_pressed)));
        // The list title shows in upper case, so the resource string is upper-cased before
        // matching.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.device_connection_list_title).toUpperCase()));
        return activity;
    }
}
