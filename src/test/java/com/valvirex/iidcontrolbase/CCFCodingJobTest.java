package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFSpeedSensorCalibrationFragment;
import com.valvirex.iidcontrolbase.stubs.ToolState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * CCF coding: from the main menu the configuration values read from the tool show; an
 * edited value is uploaded, written to the tool and reads back changed; the vehicle's
 * configuration reaches the web service with the upload; and the speed-sensor calibration opens
 * from its menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class CCFCodingJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void anEditedValueIsWrittenReadsBackAndIsUploaded() throws Exception {
        BaseActivity activity = app.connect();
        ToolState.CcfValue axleRatio = app.tool.getState().ecu(0).getCcfValues().get(1);
        openEngineValues(activity);
        assertEquals("245/50R20", valueOf("Tire size"));
        assertEquals("3.21", valueOf("Axle ratio"));

        app.clickRow("Axle ratio");
        app.click("3.55");
        app.click(activity.getString(R.string.apply_string));
        int uploads = app.web.getUploads("appUploadCCF").size();
        app.click(activity.getString(R.string.car_configs_upload_button));
        app.click(activity.getString(R.string.yes_string));
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 5000);
        assertEquals(1, axleRatio.getValue());
        app.waitFor(() -> app.web.getUploads("appUploadCCF").size() > uploads, 3000);
        String vin = app.web.getUploads("appUploadCCF").get(uploads).getFields().get("vin");
        assertEquals(app.tool.getState().getVin(), vin);

        // Read again from the tool, the value shows changed
        openEngineValues(activity);
        assertEquals("3.55", valueOf("Axle ratio"));

        // Speed-sensor calibration, from its item in the tools menu
        app.top().onBackPressed();
        app.top().onBackPressed();
        app.top().onBackPressed();
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 3000);
        app.clickRow("Tasks and tools");
        app.clickRow("Speed sensor calibration");
        assertNotNull(app.fragment(CCFSpeedSensorCalibrationFragment.class));
        assertTrue(app.texts().contains(activity.getString(R.string.speed_gearing_calibration)));
        app.click(activity.getString(R.string.validate_string));
        assertNotNull(app.fragment(MainMenuFragment.class));
    }

    /**
     * Main menu, the configuration (the tool is scanned), the tested settings, the engine ECU.
     */
    private void openEngineValues(BaseActivity activity) throws InterruptedException {
        app.clickRow("Vehicle configuration");
        app.waitFor(() -> app.fragment(CCFMainFragment.class) != null && app.view(activity.getString(R.string.ccf_favorite_add_title)) != null, 5000);
        app.clickRow(activity.getString(R.string.ccf_edit_title));
        app.clickRow("Engine");
    }

    /**
     * The current setting the value list shows under a value's name.
     */
    private String valueOf(String name) {
        List<String> texts = app.texts();
        int at = texts.indexOf(name);
        assertTrue(name + " in " + texts, at >= 0 && at + 2 < texts.size());
        return texts.get(at + 2);
    }
}
