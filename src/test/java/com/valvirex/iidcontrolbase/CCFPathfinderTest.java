package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * CCF coding on a pathfinder vehicle (a tool with compiled feature 8): the vehicle's
 * configuration shows under "All settings"; a new user, who lacks the fullCCF flag, changes two
 * values and the upload holds them back (none is offered); read again, the tool's values are
 * unchanged; the e-mail export lists every value of the ECUs and of the vehicle with its state.
 */
@RunWith(RobolectricTestRunner.class)
public class CCFPathfinderTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void allSettingsChangedByANewUserAreHeldBackAndExported() throws Exception {
        app.tool.getState().setCompiledFeatures(0x08);
        BaseActivity activity = app.connect();
        byte[] toolCcf = app.tool.getState().getCcfBlock().clone();
        openAllSettings(activity);
        assertShown("Country", "Current:", "United States", "Daytime running lights", "Current:", "On");

        app.clickRow("Country");
        app.click("Canada");
        app.click(activity.getString(R.string.apply_string));
        app.clickRow("Daytime running lights");
        app.click("Off");
        app.click(activity.getString(R.string.apply_string));
        app.top().onBackPressed();
        app.idle(500);
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.ccf_edit_all_title) + " (2)"));
        assertNull("no upload without the fullCCF flag", app.view(activity.getString(R.string.car_configs_upload_button)));

        // Read again from the tool: its configuration is unchanged
        app.top().onBackPressed();
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 5000);
        openAllSettings(activity);
        assertShown("Country", "Current:", "United States");
        assertShown("Daytime running lights", "Current:", "On");
        assertArrayEquals(toolCcf, app.tool.getState().getCcfBlock());

        // The e-mail export, after the tool's pairing the app started when it connected
        app.top().onBackPressed();
        app.idle(500);
        List<PaddedButton> buttons = app.views(PaddedButton.class);
        buttons.get(buttons.size() - 1).performClick();
        app.idle(300);
        app.nextStartedElsewhere();
        Intent mail = app.nextStartedElsewhere().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String value : List.of("Tire size\n245/50R20", "Axle ratio\n3.21", "Idle speed offset\n0 RPM", "Tow mode\nOff",
                "Country\nUnited States", "Daytime running lights\nOn")) {
            assertTrue(body, body.contains(value));
        }
    }

    /**
     * Main menu, the configuration (the tool is scanned), all settings.
     */
    private void openAllSettings(BaseActivity activity) throws InterruptedException {
        app.clickRow("Vehicle configuration");
        app.waitFor(() -> app.fragment(CCFMainFragment.class) != null && app.view(activity.getString(R.string.ccf_favorite_add_title)) != null, 5000);
        app.clickRow(activity.getString(R.string.ccf_edit_all_title));
    }

    private void assertShown(String... texts) {
        assertTrue(app.texts().toString(), Collections.indexOfSubList(app.texts(), List.of(texts)) >= 0);
    }
}
