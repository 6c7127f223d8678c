/*
 * Checks that the parsers from GapXMLParser.createParser, given files read from
 * stubs/webdata/files or inline XML, fill the shared CarDataModel singleton, and that each
 * parseXML reports success or refusal as a boolean. Because the singleton carries state from one
 * parse to the next, the order of steps inside each test matters. The ECU file must be read before
 * the value and CCF files, whose results are checked on the EcuData objects it created. The menu
 * file must come before the task and text files, and setMenuNames must run after the text file.
 */
package com.valvirex.iidcontrolbase.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Loading the vehicle: the parsers FileLoadingManager takes from GapXMLParser.createParser,
 * each on the vehicle definition file the web service stand-in serves for it (stubs/webdata/files),
 * fill the model the screens read; the list files queue the files to load next, and a broken file
 * is refused so the step asks for it again.
 */
@RunWith(RobolectricTestRunner.class)
public class DefinitionFileParsersTest {

    /**
     * Reads the file relative to the working directory and decodes it as UTF-8; a missing file
     * makes Files.readAllBytes throw, so the test fails instead of parsing empty text.
     */
    static String webFile(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/webdata/files", name)), StandardCharsets.UTF_8);
    }

    @Test
    public void firmwareEcuValueAndCcfFilesFillTheEcus() throws IOException {
        CarDataModel model = CarDataModel.getSharedInstance();

        // The firmware file records each database version under its id as a string key, here "1"
        // mapped to 1.
        assertTrue(GapXMLParser.createParser("firm").parseXML(webFile("101_1.xml")));
        assertEquals(Integer.valueOf(1), model.getDbVersions().get("1"));

        assertTrue(GapXMLParser.createParser("ecu").parseXML(webFile("102_1.xml")));
        assertEquals(2, model.getEcus().size());
        // EcuData objects are taken by list position, so index 0 is ECM and index 1 is TCM in the
        // order the ECU file lists them.
        EcuData ecm = model.getEcus().get(0);
        EcuData tcm = model.getEcus().get(1);
        assertEquals("ECM", ecm.getEcuCode());
        assertEquals("Transmission", tcm.getEcuName());
        assertEquals(EcuNetwork.HSCAN, ecm.getEcuNetwork());
        assertEquals(24, tcm.getEcuNode());

        // The main live value file, read twice as a retried step would: its values replace.
        for (int i = 0; i < 2; i++) {
            // createParser returns the base type, so the cast is needed to set the ECU mode before
            // parsing; each pass builds a fresh parser.
            EcuValuesXMLParser values = (EcuValuesXMLParser) GapXMLParser.createParser("LV_IO");
            values.setEcuMode(0);
            assertTrue(values.parseXML(webFile("104_1.xml")));
        }
        // Three after two full reads, not six, shows the second read replaced the first read's
        // values.
        assertEquals(3, ecm.getLiveValues().size());
        assertEquals("Engine", ecm.getLiveValuesGroups().get(0).getGroupName());
        assertEquals(2, ecm.getLiveValuesGroups().get(0).getValues().size());
        ValueData battery = ecm.getLiveValues().get(2);
        // Masking with 0x30 and expecting 0x10 needs bit 0x10 set and bit 0x20 clear; the raw 125
        // is then shown as "12.5".
        assertEquals(0x10, battery.getValueType() & 0x30);
        assertEquals("12.5", battery.valueAsString(125));
        ValueData fan = ecm.getControlOutputs().get(0);
        // Masking with 0x21 and expecting 0x21 needs both bit 0x20 and bit 0x01 set.
        assertEquals(0x21, fan.getValueType() & 0x21);
        assertEquals("On", fan.valueAsString(1));
        assertEquals("Drive", tcm.getLiveValues().get(0).valueAsString(4));
        assertEquals(4, model.getSnowmobileArray().size());
        assertEquals("Vehicle speed", model.getSnowmobileArray().get(CarDataModel.SPECIAL_SPEED).getName());
        assertEquals("Coolant temperature", model.getSnowmobileArray().get(CarDataModel.SPECIAL_ENGINE_TEMP).getName());
        // containsValue matches by equals, so the perma map holds the same battery value the ECM
        // list holds.
        assertTrue(model.getLvPermaValues().containsValue(battery));

        EcuValuesXMLParser ccf = (EcuValuesXMLParser) GapXMLParser.createParser("CCF");
        ccf.setEcuMode(0);
        assertTrue(ccf.parseXML(webFile("105_1.xml")));
        assertEquals(2, ecm.getConfigs().size());
        assertEquals("245/50R20", ecm.getConfigs().get(0).valueAsString(1));
        // Only bit 0x40 is checked on the TCM's first configuration value.
        assertEquals(0x40, tcm.getConfigs().get(0).getValueType() & 0x40);
        assertEquals(3, model.getCcfPermaValues().size());
        // The CCF file leaves the live values alone.
        assertEquals(3, ecm.getLiveValues().size());
    }

    @Test
    public void menuTaskAndTextFilesBuildTheMainMenu() throws IOException {
        CarDataModel model = CarDataModel.getSharedInstance();
        // No definition database is stored yet, so the menu asks for it.
        SQLDataModel.closeDatabase();

        // Menu elements are indexed by list position: element 4 is a submenu whose child id is 12,
        // and element 19 is the ECU validation entry.
        assertTrue(GapXMLParser.createParser("menu").parseXML(webFile("103_1.xml")));
        MenuElementData tools = model.getMenuElements().get(4);
        assertEquals(MenuElementData.MENU_TYPE_SUBMENU, tools.getElementType());
        assertEquals(12, tools.getElementChild());
        assertEquals(MenuElementData.MENU_CHILDTYPE_REGULAR_MENU, tools.getElementChildType());
        assertTrue(model.getMenuElements().get(5).hasElementEditableType(MenuEditableType.SERVICE_ROOT));
        assertEquals(MenuElementData.MENU_TYPE_ECU_VALIDATION, model.getMenuElements().get(19).getElementType());
        // Routines are grouped under string ids; group "2" holds the calibration routine that
        // calls routine 4.
        assertEquals(1, model.getRoutineOffset());
        RoutineData calibration = model.getRoutines().get("2").get(0);
        assertEquals(RoutineDataType.COMPLEX_CALL, calibration.getType());
        assertEquals(RoutineDataCategory.CALIBRATION, calibration.getCategory());
        assertEquals(4, calibration.getRoutineCallID());
        // Parsing the menu queues follow-up files: first the database with file id 1, then the
        // task file, named fileId_buildId.xml, which the next step reads.
        ArrayList<ExtraFileData> queued = model.getExtraFiles();
        assertEquals(2, queued.size());
        assertEquals(ExtraFileData.FILE_TYPE_DB, queued.get(0).getType());
        assertEquals(1, queued.get(0).getFileID());
        assertEquals("106_1.xml", queued.get(1).getName());
        assertEquals(ExtraFileData.FILE_TYPE_TASK, queued.get(1).getType());

        assertTrue(GapXMLParser.createParser("tasks").parseXML(webFile("106_1.xml")));
        TaskData task = model.getTasks().get(0);
        assertEquals(0, task.getId());
        assertEquals("Keypad code", task.getLabels().get("l1").getVar().getStringValue());
        assertEquals("num", task.getFields().get("f1").getTypeDefinition().getType());
        assertEquals(2, task.getActions().get("save").getCommandList().size());
        assertEquals("send", task.getActions().get("main").getCommandList().get(0).getType());
        assertEquals(2, task.getLayouts().get("universal").size());

        assertTrue(GapXMLParser.createParser("text").parseXML(webFile("text_103_1.xml")));
        // Titles are resolved from the texts just parsed, so this call must follow the text file;
        // calling it earlier would leave the titles checked below unset.
        model.setMenuNames();
        assertEquals("Faults", model.getMenuElements().get(0).getElementTitle());
        assertEquals("ECU validation", model.getMenuElements().get(19).getElementTitle());
        assertEquals("Calibrate the throttle", model.getRoutineTexts().get("2"));
    }

    @Test
    public void listsQueueTheirFilesAndBrokenFilesAreRefused() {
        CarDataModel model = CarDataModel.getSharedInstance();
        // The queue lives in the shared singleton, so it is cleared first; the counts below assume
        // it starts empty.
        model.getExtraFiles().clear();

        FileListXMLParser list = (FileListXMLParser) GapXMLParser.createParser("file");
        // The assigned type is stamped on every entry this list queues.
        list.setAssignedFileType(ExtraFileData.FILE_TYPE_VALUES);
        // Entry names join fileId and buildId, so 120 and 3 give "120_3.xml"; a file without a
        // platform gets -1, while platform="7" gives 7.
        assertTrue(list.parseXML("<files><file fileId=\"120\" buildId=\"3\"/><file fileId=\"121\" buildId=\"1\" platform=\"7\"/></files>"));
        assertEquals("120_3.xml", model.getExtraFiles().get(0).getName());
        assertEquals(ExtraFileData.FILE_TYPE_VALUES, model.getExtraFiles().get(1).getType());
        assertEquals(-1, model.getExtraFiles().get(0).getPlatformID());
        assertEquals(7, model.getExtraFiles().get(1).getPlatformID());

        // A value file names a further file list and value file to read next.
        assertTrue(GapXMLParser.createParser("LV_IO").parseXML(
                "<ecuValues><files fileId=\"130\" buildId=\"2\"/><values fileId=\"131\" buildId=\"1\"/></ecuValues>"));
        // Two entries from the list plus two from the value file make four: the files element
        // queues a FILELIST entry at index 2 and the values element queues "131_1.xml" at index 3.
        assertEquals(4, model.getExtraFiles().size());
        assertEquals(ExtraFileData.FILE_TYPE_FILELIST, model.getExtraFiles().get(2).getType());
        assertEquals("131_1.xml", model.getExtraFiles().get(3).getName());

        // A broken list queues nothing; broken files are refused.
        assertFalse(GapXMLParser.createParser("file").parseXML("<files><file fileId=\"x\" buildId=\"1\"/></files>"));
        // Still four: the non-numeric fileId "x" fails the parse and nothing is appended.
        assertEquals(4, model.getExtraFiles().size());
        // Each malformed file below makes parseXML return false rather than throw.
        assertFalse(GapXMLParser.createParser("menu").parseXML("<menu><element><id>one</id></element></menu>"));
        assertFalse(GapXMLParser.createParser("ecu").parseXML("<ecuValues><ecu code=\"ECM\"/></ecuValues>"));
        assertFalse(GapXMLParser.createParser("text").parseXML("<texts><text><id>menu_faults</id></text></texts>"));
        assertFalse(GapXMLParser.createParser("firm").parseXML("<firmware><db version=\"1\"/></firmware>"));
        // An unknown kind yields null instead of a parser, so callers must check for null before
        // parsing.
        assertNull(GapXMLParser.createParser("unknown"));
    }
}
