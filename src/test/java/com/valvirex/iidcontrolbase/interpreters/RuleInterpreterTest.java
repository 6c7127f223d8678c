package com.valvirex.iidcontrolbase.interpreters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.AlternatePNParser;
import com.valvirex.iidcontrolbase.xml.EcuInfoTextFileParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Reflash: the rules that tell which assembly fits the vehicle. The bundled
 * reflash_rules.xml, vin_variants.xml and alternate_comp_names.txt are read as the reflash loading
 * step reads them, and each rule source decides (1), refuses (0) or leaves undecided (2): fixed
 * values through every operator kind, module codes, part numbers of the ECU info
 * (ecuinfosample2.txt), user choices, and the VIN of the connected vehicle (year, platform,
 * coded and raw positions), which also picks the rulesets an assembly file keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleInterpreterTest {

    @Before
    public void readTheBundledRules() {
        assertTrue(GapXMLParser.createParser("rule").parseXML(GlobalFunctions.getFileAsString("reflash_rules.xml")));
        assertTrue(GapXMLParser.createParser("vinManifest").parseXML(GlobalFunctions.getFileAsString("vin_variants.xml")));
        assertEquals(3, new AlternatePNParser().parseFile(GlobalFunctions.getFileAsString("alternate_comp_names.txt")));
    }

    @After
    public void tearDown() {
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(null);
    }

    @Test
    public void rulesDecideFromTheirSource() {
        CarDataModel model = CarDataModel.getSharedInstance();

        // A fixed value, through each operator kind; its value text becomes the description.
        RuleData archive = rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "VAL_FALSE", "");
        assertEquals(1, decide(archive));
        assertEquals("No", archive.getDescription());
        assertEquals(0, decide(rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "val_false", "NE")));
        assertEquals(1, decide(rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "VAL_TRUE, VAL_FALSE", "IN")));
        assertEquals(0, decide(rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "VAL_TRUE,VAL_FALSE", "NIN")));
        assertEquals(2, decide(rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "3", "GT")));
        assertEquals(2, decide(rule("CM_QUAL_IVS_ARCHIVE_ACTIVE", "", "VAL_FALSE", "LIKE")));

        // Module codes: undecided until the vehicle reported them.
        model.getModuleCodes().clear();
        assertEquals(2, decide(rule("MODULE", "", "ABCDE", "")));
        model.addModuleCodes("ABCDEFGHIJ".getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, decide(rule("MODULE", "", "abcde", "")));
        assertEquals(0, decide(rule("MODULE", "", "ZZZZZ", "")));
        assertEquals(1, decide(rule("MODULE", "", "ZZZZZ", "NE")));

        // Part numbers: undecided until the ECU info is read; then its part or alternate numbers.
        assertTrue(GapXMLParser.createParser("ecu").parseXML("<ecuValues><ecu id=\"0\" code=\"ECM\" name=\"Engine\"/>"
                + "<ecu id=\"1\" code=\"TCM\" name=\"Transmission\"/></ecuValues>"));
        for (EcuData ecu : model.getEcus()) {
            ecu.setFitted(true);
        }
        model.prepareReflashModule();
        assertEquals(2, decide(rule("PART", "HARDWARE", "68000002AB", "")));
        assertTrue(new EcuInfoTextFileParser().parseTextFile(GlobalFunctions.getFileAsString("ecuinfosample2.txt")));
        // The blocks are matched to the ECUs by their code; the DIDs name the parts.
        VehPartData assembly = model.getEcus().get(0).getCurrentInfo().get("Assembly (F112)");
        assertEquals("68000002AB", assembly.getPartNumber());
        assertEquals("P68000002AB", assembly.getPartNumberAlt());
        assertEquals("68000101AC", model.getEcus().get(1).getCurrentInfo().get("Hardware (F191)").getPartNumber());
        assertEquals(1, decide(rule("PART", "HARDWARE", "68000002AB", "")));
        assertEquals(1, decide(rule("PART", "hardware", "P68000101AC", "")));
        assertEquals(0, decide(rule("PART", "HARDWARE", "68000009ZZ", "")));

        // A user choice stays undecided; a rule the files name no interpreter for has none.
        RuleData option = rule("OPTION", "", "TOW", "");
        assertTrue(RuleInterpreter.getInterpreter(option).isUserChoice());
        assertEquals(2, decide(option));
        assertNull(RuleInterpreter.getInterpreter(rule("PART", "SOFTWARE", "68000003AC", "")));
        assertNull(RuleInterpreter.getInterpreter(rule("UNKNOWN", "", "1", "")));
    }

    @Test
    public void vinRulesDecodeTheConnectedVehicle() {
        // Model year K (2019), platform SX, engine code A at position 8, body C at position 7.
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData("1XSAB2CA9K0123456"));

        VINRuleInterpreter year = (VINRuleInterpreter) RuleInterpreter.getInterpreter(rule("YEAR", "", "", ""));
        assertEquals(1, year.interpretRule(rule("YEAR", "", "2019", "")));
        assertEquals("2019", year.getVehicleValue());
        assertEquals(1, decide(rule("YEAR", "", "2018", "GE")));
        assertEquals(0, decide(rule("YEAR", "", "2018", "<=")));
        assertEquals(1, decide(rule("PLATFORM", "", "SX", "")));
        assertEquals(1, decide(rule("ENGINE", "", "ENG_20T", "")));
        assertEquals(0, decide(rule("ENGINE", "", "ENG_30", "")));
        assertEquals(1, decide(rule("BODY", "", "c", "")));

        // An assembly file keeps only the rulesets of this year and platform.
        assertTrue(GapXMLParser.createParser("assembly").parseXML("<assemblies><assembly><ename>ECM</ename>"
                + "<pn part=\"68000001AA_01\" pid=\"F112\" type=\"Assembly\"/>"
                + "<rules><ruleset rplat=\"SX\" ryear=\"2019\"><rule rtype=\"ENGINE\" rvalue=\"ENG_20T\"/></ruleset>"
                + "<ruleset rplat=\"SX\" ryear=\"2018\"><rule rtype=\"ENGINE\" rvalue=\"ENG_30\"/></ruleset>"
                + "<ruleset rplat=\"GN\" ryear=\"2019\"/></rules></assembly></assemblies>"));
        AssemblyData assembly = CarDataModel.getSharedInstance().getAssemblies().get(0);
        assertEquals("68000001AA", assembly.getAssemPN().getPartNumber());
        assertEquals(1, assembly.getRules().size());
        assertEquals("ENG_20T", assembly.getRules().get(0).getRules().get(0).getValue());

        // A VIN that decodes to no vehicle leaves every VIN rule undecided.
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData("INVALID"));
        assertEquals(2, decide(rule("YEAR", "", "2019", "")));
        assertNull(year.getVehicleValue());
        assertFalse(year.isUserChoice());
    }

    private static RuleData rule(String type, String subtype, String value, String oper) {
        RuleData rule = new RuleData();
        rule.setType(type);
        rule.setSubtype(subtype);
        rule.setValue(value);
        rule.setOper(oper);
        return rule;
    }

    private static int decide(RuleData rule) {
        return RuleInterpreter.getInterpreter(rule).interpretRule(rule);
    }
}
