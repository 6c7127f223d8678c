package com.valvirex.iidcontrolbase.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.AppSession;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Demo mode, compiled out of BAS2 (COMPILE_DEMO false), works end to end in a variant that
 * compiles it in. The user turns demo on on the connection screen, picks a demo vehicle's Pro tool
 * and confirms; the demo link comes up through LeIIDToolConnectionDemo, DemoMessageHandler answers
 * the app's queries from the vehicle's demo file and the shared one (DemoXMLParser: the tool type
 * and model year filters, questions with and without payload, delayed answers), the vehicle loads
 * to the main menu, a fault read brings the demo fault, and Disconnect takes the demo link down.
 * No frame reaches the real tool.
 * <p>
 * The app reads demo files from its assets (GlobalFunctions.getFileAsString); BAS2 ships none, so
 * the test adds its own (src/test/resources/demo) to the app's assets, as a variant with the demo
 * would ship them.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    private static final String VIN = "SALLAAAG6CA000000";

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void demoVehicleConnectsLoadsReadsFaultsAndDisconnects() throws Exception {
        GlobalFunctions.customSettings = new CustomSettingsBAS2() {
            @Override
            public boolean COMPILE_DEMO() {
                return true;
            }
        };
        addDemoAssets("demoCommun.xml", VIN + ".xml");
        BaseActivity activity = app.launch();

        app.click(activity.getString(R.string.enter_demo_mode));
        app.idle(300);
        assertTrue(app.texts().toString(), app.texts().contains(activity.getString(R.string.exit_demo_mode)));
        app.clickRow(VIN);
        app.click(activity.getString(R.string.yes_string));
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 20000);
        app.idle(500);

        // Connected to the demo tool, with the demo's info: the Pro tool's firmware, and the
        // menu the 2012 entry shows.
        assertTrue(BluetoothControlModel.getSharedInstance().isConnected());
        assertTrue(app.texts().toString(), app.texts().contains("Connected - Demo"));
        assertTrue(app.texts().toString(), app.texts().contains("VIN: " + VIN));
        assertTrue(app.texts().toString(), app.texts().contains("DEMO PRO 1.0"));
        assertTrue(app.texts().toString(), app.texts().contains("Faults"));

        app.clickRow("Faults");
        app.waitFor(() -> app.view("Clear") != null, 5000);
        assertTrue(app.texts().toString(), app.view("Clear") != null);
        EcuData engine = CarDataModel.getSharedInstance().getEcus().get(0);
        assertEquals(1, engine.getFaults().size());
        assertEquals("P0562", engine.getFaults().get(0).getFaultCode());

        app.top().onBackPressed();
        app.idle(500);
        app.click("Disconnect");
        app.click(activity.getString(R.string.yes_string));
        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        assertTrue(app.texts().toString(), app.texts().contains("Not connected"));
        assertTrue(!BluetoothControlModel.getSharedInstance().isConnected());

        assertTrue(app.tool.getReceivedFrames().isEmpty());
    }

    /**
     * Adds the test's demo files to the app's assets.
     */
    private void addDemoAssets(String... names) throws Exception {
        File apk = File.createTempFile("demo-assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry("assets/" + name));
                try (InputStream in = getClass().getResourceAsStream("/demo/" + name)) {
                    out.write(in.readAllBytes());
                }
                out.closeEntry();
            }
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getAbsolutePath());
    }
}
