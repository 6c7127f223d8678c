package com.valvirex.iidcontrolbase.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loading, live values, CCF coding, reflash and routines rest on the definition database: it
 * arrives from the web service (getDBFile, built by the stand-in from stubs/webdata/db/1.sql) the
 * way the loading step asks for it, opens at its build, and resolves an ECU by its assembly number
 * or by its hardware DIDs into the live values, IO, CCF values and routines of its variant; it also
 * gives the vehicle's own CCF, routines and the newest assembly of an ECU.
 */
@RunWith(RobolectricTestRunner.class)
public class DefinitionDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WebServiceStandIn web;

    @Before
    public void receiveTheDatabase() throws Exception {
        web = new WebServiceStandIn();
        web.start();
        web.applyTo(context);
        SQLDataModel.closeDatabase();
        assertEquals(0, SQLDataModel.getBuildForVersion(context, 1));

        // As the menu file queues it: version 1, no build installed.
        ArrayList<WebRequestData> replies = new ArrayList<>();
        WebDataModel.getSharedInstance().requestDataForFile(new ExtraFileData(1, 0, ExtraFileData.FILE_TYPE_DB), replies::add);
        long deadline = System.currentTimeMillis() + 20000;
        while (replies.isEmpty()) {
            assertTrue("no database from the web service stand-in", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(WebEvent.WEB_GOT_DB, replies.get(0).getCommand());
        assertEquals(WebReply.WEB_REPLY_VALID, replies.get(0).getResponseResult());
        SQLDataModel.closeDatabase();
        assertEquals(1, SQLDataModel.getBuildForVersion(context, replies.get(0).getCurrentFile().getFileID()));
    }

    @After
    public void tearDown() {
        SQLDataModel.closeDatabase();
        web.stop();
    }

    @Test
    public void anEcuIsResolvedByItsAssemblyIntoItsValues() {
        CarDataModel model = CarDataModel.getSharedInstance();
        EcuData ecm = ecu("ECM");
        ecm.setAssemblyNumber("68000001aa ");

        assertTrue(SQLDataModel.validateAssemblyForEcu(context, ecm));
        assertEquals(1, ecm.getEcuVariantId());
        SQLDataModel.getDataForEcu(context, ecm);
        assertEquals(2, ecm.getLiveValues().size());
        ValueData throttle = ecm.getLiveValues().get(0);
        assertEquals("Throttle position", throttle.getName());
        assertTrue(throttle.isFullValue());
        assertEquals(10, throttle.getPermanentIdentifier().getPosition());
        assertTrue(model.getLvFullPermaValues().containsValue(throttle));
        assertTrue(ecm.getLiveValues().get(1).isSigned());
        assertEquals("Engine", ecm.getLiveValuesGroups().get(0).getGroupName());
        assertEquals(2, ecm.getLiveValuesGroups().get(0).getValues().size());
        assertEquals("On", ecm.getControlOutputs().get(0).valueAsString(1));
        assertEquals(0x40, ecm.getConfigs().get(0).getValueType() & 0x40);
        assertEquals(1, ecm.getRoutines().size());

        // Loading again replaces the database values instead of adding them.
        SQLDataModel.getDataForEcu(context, ecm);
        assertEquals(2, ecm.getLiveValues().size());
        assertEquals(1, ecm.getLiveValuesGroups().size());

        EcuData unknown = ecu("ECM");
        unknown.setAssemblyNumber("68999999AA");
        assertFalse(SQLDataModel.validateAssemblyForEcu(context, unknown));
        unknown.setAssemblyNumber("68000001AA");
        unknown.setEcuCode("TCM");
        assertFalse(SQLDataModel.validateAssemblyForEcu(context, unknown));
    }

    @Test
    public void hardwareDidsAndTheVehicleDefinitionsComeFromTheDatabase() {
        // Without an assembly number: its hardware DIDs are read, then matched, as the ECU scan
        // of the loading step does.
        EcuData ecm = ecu("ECM");
        assertEquals("[F191]", SQLDataModel.getHardwareDIDS(context, ecm).toString());
        HashMap<String, String> read = new HashMap<>();
        read.put("F191", "68000009AA");
        ecm.setDidNumbers(read);
        assertNull(SQLDataModel.validateHardware(context, ecm));
        read.put("F191", "68000002AA");
        // The scan reads every DID it is given before it decides: never an empty list. Here no
        // other DID tells the assemblies apart, so the hardware DID is read again.
        ArrayList<String> further = SQLDataModel.validateHardware(context, ecm);
        assertEquals("[F191]", further.toString());
        read.put(further.get(0), "68000002AA");
        assertTrue(SQLDataModel.validateDIDs(context, ecm));
        assertTrue(SQLDataModel.validateAssemblyForEcu(context, ecm));
        assertEquals(1, ecm.getEcuVariantId());

        AssemblyData latest = SQLDataModel.getLatestInfoForEcu(context, ecm);
        assertEquals("68000001AA", latest.getAssemPN().getPartNumber());
        assertEquals("68000002AA", latest.getHardPN().getPartNumber());
        assertEquals("Software (F188)", latest.getFilesPN().get(0).getPartName());
        assertNull(SQLDataModel.getLatestInfoForEcu(context, ecu("ABS")));

        EcuData ccf = SQLDataModel.loadCCFData(context);
        assertEquals(2, ccf.getConfigs().size());
        assertEquals("United States", ccf.getConfigs().get(0).valueAsString(1));
        assertEquals(2, ccf.getConfigs().get(1).getPermanentIdentifier().getBitShift());

        CarData car = new CarData();
        car.setVin(VinData.createVin("1XSAB2CA9K0123456"));
        ArrayList<RoutineData> routines = SQLDataModel.loadVehicleRoutines(context, car);
        assertEquals(2, routines.size());
        assertEquals(RoutineDataType.COMPLEX_CALL, routines.get(1).getType());
        assertEquals(4, routines.get(1).getRoutineCallID());
    }

    private static EcuData ecu(String code) {
        EcuData ecu = new EcuData("Engine", 0, CarDataModel.getSharedInstance());
        ecu.setEcuCode(code);
        return ecu;
    }
}
