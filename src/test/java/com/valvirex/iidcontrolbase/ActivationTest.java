package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.gui.web.OnlineActivationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Activation (menu element type 6): the activation screen shows the code the tool gives,
 * and an unlock code the tool refuses (the stand-in accepts none) is shown refused by the tool's
 * own message; the app unlocks nothing and stays on the activation screen. Online activation
 * (with web registration on, as its variants have it): a tool origin typed through the list's
 * extra "other" row shows in the origin field.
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

    @Test
    public void onlineActivationTakesATypedToolOrigin() throws Exception {
        GlobalFunctions.customSettings = new CustomSettingsBAS2() {
            @Override
            public boolean HAS_WEB_REGISTRATION() {
                return true;
            }
        };
        app.connect();
        app.clickRow("Activation");
        String inApp = app.top().getString(R.string.in_app_activation_title);
        app.waitFor(() -> app.view(inApp) != null, 5000);
        app.click(inApp);
        // Not logged in: the login screen comes first, then the activation form.
        app.typeLogin("demo", "demo1234");
        String login = app.top().getString(R.string.activation_login);
        app.views(Button.class).stream().filter(button -> login.contentEquals(button.getText())).findFirst().get().performClick();
        app.waitFor(() -> app.fragment(WebLoginFragment.class) == null, 5000);

        EditText origin = app.views(EditText.class).stream()
                .filter(field -> field.getHint() != null && "Tool origin".contentEquals(field.getHint()))
                .findFirst().orElseThrow(() -> new AssertionError(app.texts().toString()));
        origin.requestFocus();
        app.idle(300);
        // The last row is the extra "other" one (the stand-in's vendors have an "Other" too).
        ListView list = LvSteps.find(app.fragment(ElementSelectorFragment.class).getView(), ListView.class);
        list.performItemClick(null, list.getCount() - 1, 0);
        app.idle(100);
        app.views(EditText.class).get(0).setText("Shop");
        app.click(app.top().getString(R.string.ok_string));
        app.idle(300);

        assertNotNull(app.texts().toString(), app.fragment(OnlineActivationFragment.class));
        assertEquals("Shop", origin.getText().toString());
    }
}
