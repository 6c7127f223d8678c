package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.ccf.CCFFavoriteEditFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CCF coding favourites: a list of configuration values is made, its settings are saved,
 * loading it brings the saved setting back over a pending change, and a checked value can be
 * renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CCFFavoriteJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void aFavouriteSavesAndLoads() throws Exception {
        BaseActivity activity = app.connect();
        app.clickRow("Vehicle configuration");
        app.waitFor(() -> app.view(activity.getString(R.string.ccf_favorite_add_title)) != null, 5000);

        // A new list, with the axle ratio in it
        app.click(activity.getString(R.string.ccf_favorite_add_title));
        app.click(activity.getString(R.string.ok_string));
        assertNotNull(app.fragment(CCFFavoriteEditFragment.class));
        app.click(activity.getString(R.string.modify_string));
        app.click(activity.getString(R.string.add_to_list));
        app.clickRow(activity.getString(R.string.ccf_edit_title));
        app.clickRow("Engine");
        app.clickRow("Axle ratio");
        // Back through the ECU list and the configuration screen to the list
        app.top().onBackPressed();
        app.idle(300);
        app.top().onBackPressed();
        app.idle(300);
        app.top().onBackPressed();
        app.idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Axle ratio"));
        app.click(activity.getString(R.string.done_string));

        // Saved: the list holds the value's setting
        app.click(activity.getString(R.string.save_string));
        assertTrue(app.texts().contains(activity.getString(R.string.saved_string)));

        // A pending change, then Load: the saved setting is back and nothing is pending
        app.clickRow("Axle ratio");
        app.click("3.55");
        app.click(activity.getString(R.string.apply_string));
        assertTrue(app.texts().toString(), app.texts().contains("3.55") && app.texts().contains(activity.getString(R.string.save_string)));
        app.click(activity.getString(R.string.load_string));
        assertFalse(app.texts().toString(), app.texts().contains("3.55"));
        assertTrue(app.texts().contains(activity.getString(R.string.saved_string)));
        assertEquals(0, CarDataModel.getSharedInstance().numberOfCCFValuesChanged());

        // Modify, a row checked: Rename asks for its name, Delete takes it off the list
        app.click(activity.getString(R.string.modify_string));
        app.clickRow("Axle ratio");
        app.click(activity.getString(R.string.rename));
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.name_value_message)));
        app.click(activity.getString(R.string.cancel_string));
        app.click(activity.getString(R.string.delete_string));
        // The dialog's title is Remove too; its button is drawn last
        new LvSteps(app).tap(activity.getString(R.string.remove_string));
        assertFalse(app.texts().toString(), app.texts().contains("Axle ratio"));
    }
}
