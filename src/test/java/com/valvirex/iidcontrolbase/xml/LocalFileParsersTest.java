package com.valvirex.iidcontrolbase.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.DemoMessageData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The files the app reads on its own and the replies its parsers read: the vehicle definitions
 * (VehicleVinBackup.xml) and gauges (R.raw.preloaded_gauges) that app start loads, the notices of
 * the web service's update reply, the streamed values of R.raw.hardlv_backup, the user and tool
 * reply and a demo file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileParsersTest {

    @After
    public void tearDown() {
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(null);
    }

    @Test
    public void appStartReadsTheVehicleDefinitionsAndGauges() throws IOException {
        CarDataModel model = CarDataModel.getSharedInstance();

        // VehicleVinBackup.xml decodes VINs: SX by its restriction, any other VIN as GN.
        assertEquals(2, model.getVehicleDefinitions().size());
        VinData sx = VinData.createVin("1XSAB2CA9K0123456");
        assertEquals("SX", sx.vehiclePlatform());
        assertEquals(2019, sx.vehicleYear());
        assertEquals('A', sx.vinInfoOfType(3));
        assertEquals("GN", VinData.createVin("3ABAB2CA970123456").vehiclePlatform());
        assertEquals(2007, VinData.createVin("3ABAB2CA970123456").vehicleYear());

        // R.raw.preloaded_gauges: every gauge ships loaded with its definition.
        GaugeData digital = model.gaugeForID("digital");
        assertNotNull(digital);
        assertTrue(digital.isPreloaded() && digital.isLoaded());
        assertEquals(1.5f, digital.getCurrentDefinition().getAspectRatio(), 0);
        assertEquals(3, digital.getCurrentDefinition().getVisuals().size());
        assertEquals(1, digital.getCurrentDefinition().getTriggers().size());
        assertNotNull(model.gaugeForID("dual").getCurrentDefinition());

        // The web service's update reply: its vehicles replace the definitions, its notices show.
        String reply = new String(Files.readAllBytes(Paths.get("stubs/webdata/appUpdate.xml")), StandardCharsets.UTF_8);
        MobileAppUpdateXMLParser update = new MobileAppUpdateXMLParser();
        assertTrue(update.parseXML(reply));
        AppNotificationData notice = update.appNotifications.get(0);
        assertEquals(1, notice.getNotificationID());
        assertTrue(notice.isOneTime());
        assertFalse(notice.isBlocking());
        assertEquals("Welcome: this is the web service stand-in.", notice.getLanguageMessage());
        assertEquals(2, model.getVehicleDefinitions().size());
        assertFalse(new MobileAppUpdateXMLParser().parseXML("<other/>"));
    }

    @Test
    public void hardValueBackupGivesTheStreamedValuesInToolOrder() {
        CarDataModel model = CarDataModel.getSharedInstance();
        String backup = GlobalFunctions.getStringFromInputStream(GlobalFunctions.appContext.getResources().openRawResource(R.raw.hardlv_backup));

        assertTrue(GapXMLParser.createParser("LV_IO").parseXML(backup));
        ArrayList<ValueData> values = model.getSnowmobileArray();
        assertEquals(30, values.size());
        assertEquals("Vehicle speed", values.get(0).getName());
        assertEquals(0, CarDataModel.SPECIAL_SPEED);
        assertEquals("Engine temperature", values.get(CarDataModel.SPECIAL_ENGINE_TEMP).getName());
        assertEquals("Tune", values.get(CarDataModel.SPECIAL_JUKEBOX_SELECT).getName());
        assertEquals("Cluster icons", values.get(CarDataModel.SPECIAL_CLUSTER_ICONS).getName());
        // The hidden value is streamed but not offered for display.
        assertEquals(29, model.getSnowmobileDisplayArray().size());
        assertFalse(model.getSnowmobileDisplayArray().contains(values.get(CarDataModel.SPECIAL_CLUSTER_ICONS)));
        assertEquals("N", values.get(9).valueAsString(0));
        assertEquals("12.6", values.get(2).valueAsString(126));
    }

    @Test
    public void userAndToolReplyFillsTheUserAndTheTool() {
        DeviceData tool = new DeviceData();
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(tool);
        CommentListXMLParser parser = (CommentListXMLParser) GapXMLParser.createParser("comment");

        assertTrue(parser.parseXML("<userInfo>"
                + "<user uid=\"7\" userName=\"demo\" firstName=\"Demo\" email=\"demo@example.com\">"
                + "<flag code=\"fullLV\" value=\"1\" access=\"ReadWrite\"/><flag code=\"usingExternalValues\" value=\"0\"/></user>"
                + "<tool toolId=\"5\" bound=\"1\" stolen=\"0\" ownerUid=\"7\"><flag code=\"toolFlag\" value=\"YES\"/></tool>"
                + "<ownedTools><ownedTool toolId=\"5\" name=\"BAS2\" devSerial=\"1234\" carSerial=\"0\"/></ownedTools>"
                + "<notifications><notification id=\"3\" blocking=\"1\" message=\"Hello\"/></notifications>"
                + "</userInfo>"));
        assertEquals(7, WebDataModel.getSharedInstance().getUser().getUid());
        assertEquals("demo@example.com", WebDataModel.getSharedInstance().getUser().getEmail());
        assertTrue(WebDataModel.getSharedInstance().getUser().boolForFlag("fullLV"));
        assertFalse(WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues"));
        assertEquals(5, tool.getToolID());
        assertEquals(1, tool.getWebBound());
        assertEquals(7, tool.getOwnerUID());
        assertTrue(tool.getToolFlags().get("toolFlag").isTrue());
        assertEquals(1234, parser.getOwnedDevices().get(0).getDevSerial());
        assertTrue(parser.appNotifications.get(0).isBlocking());
        WebDataModel.getSharedInstance().getUser().setUid(-1);
        WebDataModel.getSharedInstance().getUser().removeUserFlags();
    }

    @Test
    public void demoFileAnswersTheQuestionsItRecorded() {
        String demo = "<demo>"
                + "<message tool=\"bt\"><question type=\"16\" subtype=\"1\" message=\"1,0\"/>"
                + "<answer offset=\"0\" type=\"2\" subtype=\"0\" message=\"\"/>"
                + "<answer offset=\"1000\" type=\"10\" subtype=\"1\" message=\"12,-3,255\"/></message>"
                + "<message tool=\"pro\"><question type=\"16\" subtype=\"2\"/></message>"
                + "<message year=\"2015\"><question type=\"16\" subtype=\"3\" destination=\"1\"/></message>"
                + "</demo>";
        DemoXMLParser parser = (DemoXMLParser) GapXMLParser.createParser("demo");
        parser.setToolType("bt");
        parser.setYear(2019);

        assertTrue(parser.parseXML(demo));
        ArrayList<DemoMessageData> bank = parser.getMessageBank();
        assertEquals(1, bank.size());
        // The question matches the command frame the app sends for it.
        assertEquals(new GapMessageData(16, 1, 1, ByteBuffer.wrap(new byte[]{1, 0})), bank.get(0).getQuestion());
        assertEquals(7, bank.get(0).getAnswerData().get(0).getAnswer().getMessage().length);
        GapMessageData answer = bank.get(0).getAnswerData().get(1).getAnswer();
        assertEquals(1000, bank.get(0).getAnswerData().get(1).getOffset());
        assertEquals(4, answer.getMessageDestination());
        byte[] frame = answer.getMessage();
        assertEquals(12, frame[6]);
        assertEquals(-3, frame[7]);
        assertEquals(-1, frame[8]);

        parser.setToolType("");
        parser.setYear(0);
        assertTrue(parser.parseXML(demo));
        assertEquals(3, parser.getMessageBank().size());
        assertFalse(parser.parseXML("<demo><message><question type=\"x\" subtype=\"1\"/></message></demo>"));
    }
}
