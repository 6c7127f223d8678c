/*
 * Runs one connect through the AppSession rule and checks that the values held by the simulated
 * tool's ToolState arrive unchanged in the app's shared models and on screen. The data goes from
 * app.tool's state into BluetoothControlModel's current device and CarDataModel's newer saved
 * data. Both singletons are read right after connect() returns, with no wait in between.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.ToolInfoRibbonView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.stubs.ToolState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Scan, pick and connect the tool, and the vehicle loads to the main menu: the
 * protocol model holds the tool's info as the tool reported it (serial, VIN, file ids, firmware)
 * and the ribbon and the menu's header show the connected tool.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void connectsAndLoadsTheMainMenu() throws Exception {
        BaseActivity menu = app.connect();
        assertTrue(app.fragment(MainMenuFragment.class) != null);

        ToolState tool = app.tool.getState();
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        assertEquals(tool.getDevSerial(), device.getDevSerial());
        // The VIN is compared with getUnalteredVin, so the string must match the tool's exactly.
        assertEquals(tool.getVin(), device.getUnalteredVin());
        assertEquals(app.tool.getMac(), device.getDevice().getAddress());
        DeviceSaveData files = CarDataModel.getSharedInstance().getNewerSavedData();
        assertEquals(tool.getFirmwareName(), files.getDeviceFirmName());
        assertEquals(tool.getMenuFileId(), files.getMenuFileId());
        assertEquals(tool.getLvFileId(), files.getLVFileId());

        // The search is limited to the ToolInfoRibbonView inside the decor view, so the connected
        // text has to come from the ribbon itself.
        List<String> ribbon = LvSteps.shownTexts(LvSteps.find(menu.getWindow().getDecorView(), ToolInfoRibbonView.class));
        assertTrue(ribbon.toString(), ribbon.contains(menu.getString(R.string.connected_string)));
        List<String> shown = app.texts();
        assertTrue(shown.toString(), shown.contains(tool.getFirmwareName()));
        // The header may put text before the VIN, so only the end of a shown text has to match it.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.endsWith(tool.getVin())));
    }
}
