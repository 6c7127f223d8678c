package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loading the vehicle. The tool answers every query of the loading sequence; the
 * definition files (menu, ECUs, live values, CCF, language, tasks, database) come from the web
 * service and parse into the vehicle the main menu shows; the next connection loads them from the
 * local copies, without asking the web service again.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void vehicleLoadsFromTheWebThenFromTheLocalCopies() throws Exception {
        BaseActivity menu = app.connect();
        // The loading's queries: tool mode, file versions, fitted ECUs, shown menu
        for (int subtype : new int[]{0x07, 0x04, 0x05, 0x06}) {
            assertTrue("query 0x01/" + subtype, app.tool.getReceivedFrames().stream().anyMatch(frame -> frame.type == 0x01 && frame.subtype == subtype));
        }
        assertEquals(new ArrayList<ToolStandIn.Frame>(), app.tool.getUnansweredFrames());
        List<String> commands = app.web.getReceivedCommands();
        // Firmware, menu, ECUs, live values, CCF, language, task and reflash files, and the database
        assertEquals(8, commands.stream().filter("requestFile"::equals).count());
        assertEquals(1, commands.stream().filter("getDBFile"::equals).count());

        CarDataModel car = CarDataModel.getSharedInstance();
        assertEquals(Arrays.asList("Engine", "Transmission"), ecuNames(car));
        assertEquals("Faults", car.getMenuElementWithId(0).getElementTitle());
        assertEquals(3, car.getEcus().get(0).getLiveValues().size());
        assertTrue(car.getTasks().size() > 0);
        assertTrue(app.texts().contains("Faults"));

        // Disconnect, and connect to the tool again
        app.click(menu.getString(R.string.disconnect));
        app.click(menu.getString(R.string.yes_string));
        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        assertTrue(!car.isDataReady() && car.getEcus().isEmpty());
        BaseActivity start = app.top();
        app.click(start.getString(R.string.device_connection_search_not_pressed));
        assertTrue(app.tool.answerScan(start));
        app.waitFor(() -> {
            DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            return data != null && data.isReady() && !BluetoothControlModel.getSharedInstance().isConnecting();
        }, 5000);
        app.clickRow(app.tool.getState().getVin());
        app.click(start.getString(R.string.yes_string));
        app.waitFor(() -> car.isDataReady() && app.fragment(MainMenuFragment.class) != null, 20000);
        assertTrue(app.texts().toString(), app.fragment(MainMenuFragment.class) != null);

        assertEquals(Arrays.asList("Engine", "Transmission"), ecuNames(car));
        assertTrue(app.texts().contains("Faults"));
        List<String> again = app.web.getReceivedCommands().subList(commands.size(), app.web.getReceivedCommands().size());
        assertTrue(again.toString(), !again.contains("requestFile") && !again.contains("getDBFile"));
    }

    private static List<String> ecuNames(CarDataModel car) {
        List<String> names = new ArrayList<>();
        for (EcuData ecu : car.getEcus()) {
            names.add(ecu.getEcuName());
        }
        return names;
    }
}
