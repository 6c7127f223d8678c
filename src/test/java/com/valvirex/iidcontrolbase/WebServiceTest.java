package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.web.RawWebAsyncObject;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncRequest;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The web service as the app uses it, through WebDataModel with the web service stand-in started
 * and applied: a definition file requested by the loading step arrives, is stored
 * and parses, and is then served from the local copy; the fault upload and a process log upload
 * arrive at the stand-in and leave the retry queue; every licence call comes back refused as the
 * reflash screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private WebServiceStandIn web;
    private final ArrayList<WebRequestData> replies = new ArrayList<>();
    private final WebDataListener listener = replies::add;

    @Before
    public void setUp() throws Exception {
        web = new WebServiceStandIn();
        web.start();
        web.applyTo(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        web.stop();
        BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(null);
    }

    @Test
    public void definitionFileArrivesParsesAndIsThenServedLocally() throws Exception {
        ExtraFileData menu = new ExtraFileData(103, 1, ExtraFileData.FILE_TYPE_MENU);
        assertFalse(menu.getFile().exists());

        WebDataModel.getSharedInstance().requestDataForFile(menu, listener);
        await(() -> replies.size() == 1);
        WebRequestData reply = replies.get(0);
        assertEquals(WebEvent.WEB_GOT_BUILDFILE, reply.getCommand());
        assertEquals(WebReply.WEB_REPLY_VALID, reply.getResponseResult());
        String sent = new String(Files.readAllBytes(Paths.get("stubs/webdata/files/103_1.xml")), StandardCharsets.UTF_8);
        assertEquals(sent, GlobalFunctions.openFileAsString(menu.getFile()));
        assertTrue(GapXMLParser.createParser("menu").parseXML(reply.getCurrentFile().getUTF8()));
        assertEquals("menu_faults", CarDataModel.getSharedInstance().getMenuElements().get(0).getElementTitle());

        // Asked again, the stored file answers without the web service.
        WebDataModel.getSharedInstance().requestDataForFile(new ExtraFileData(103, 1, ExtraFileData.FILE_TYPE_MENU), listener);
        await(() -> replies.size() == 2);
        assertEquals(WebReply.WEB_REPLY_VALID, replies.get(1).getResponseResult());
        assertEquals(sent, replies.get(1).getCurrentFile().getUTF8());
        assertEquals(1, web.getReceivedCommands().stream().filter("requestFile"::equals).count());
    }

    @Test
    public void uploadsArriveAtTheStandInAndLeaveTheRetryQueue() throws Exception {
        // The fault upload, as the fault screen sends it: a form with the faults as JSON.
        RawWebAsyncObject faults = new RawWebAsyncObject();
        faults.setAsyncType("faults");
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("data", "[{\"ecu\":\"ECM\",\"code\":\"P0300\"}]");
        WebDataModel.getSharedInstance().requestCommand("appUploadFaults", WebEvent.WEB_GOT_REGISTRATION, faults, attributes, null);
        assertTrue(faults.getAsyncId() > 0);
        assertTrue(isQueued(faults.getAsyncId()));
        await(() -> !isQueued(faults.getAsyncId()));
        assertTrue(web.getUploads("appUploadFaults").stream()
                .anyMatch(upload -> "[{\"ecu\":\"ECM\",\"code\":\"P0300\"}]".equals(upload.getFields().get("data"))));

        // A process log, as the tool's debug log is saved: a file upload of the log text.
        DeviceData tool = new DeviceData("1XSAB2CA9K0123456");
        BluetoothControlModel bluetooth = BluetoothControlModel.getSharedInstance();
        bluetooth.setCurrentlyUsedDevice(tool);
        bluetooth.clearDebugLog();
        bluetooth.appendDebugLog("Reflash started \u00e9\u0001");
        bluetooth.saveDebugLog(true, false, true, "Reflash Log");
        ProcessLog log = bluetooth.getCurrentProcessLog();
        await(log::isUploaded);
        WebServiceStandIn.Upload logUpload = web.getUploads("cloudProcessUpload").stream()
                .filter(upload -> "Reflash Log".equals(upload.getFields().get("category"))).findFirst().get();
        assertEquals("Reflash started \u00e9\u0001\n", new String(logUpload.getFile(), StandardCharsets.UTF_8));
        assertEquals("1XSAB2CA9K0123456", logUpload.getFields().get("vin"));
        assertFalse(isQueued(log.getAsyncId()));
    }

    @Test
    public void everyLicenceCallIsRefused() throws Exception {
        AndroidHost.bindToolService();
        BaseActivity activity = (BaseActivity) AndroidHost.launch().get();
        HashMap<String, String> request = new HashMap<>();
        request.put("uid", "7");
        request.put("vin", "1XSAB2CA9K0123456");

        // Reflash ECU info: an empty answer means no licence access.
        WebDataModel.getSharedInstance().requestCommand("appUserCanBeLicensed", WebEvent.WEB_GOT_REGISTRATION, new HashMap<>(request), listener);
        await(() -> replies.size() == 1);
        assertEquals(WebReply.WEB_REPLY_VALID, replies.get(0).getResponseResult());
        assertEquals("", replies.get(0).getCurrentFile().getUTF8());

        // Live reflash: no reflash is available ...
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashFilesAvailable", WebEvent.WEB_GOT_REGISTRATION, new HashMap<>(request), listener);
        await(() -> replies.size() == 2);
        assertEquals(WebReply.WEB_REPLY_VALID, replies.get(1).getResponseResult());
        assertFalse(replies.get(1).getCurrentFile().getUTF8().split("\\$\\$\\$")[0].equalsIgnoreCase("1"));

        // ... and its licence file is refused, which the app tells the user.
        request.put("filename", "1.pak");
        request.put("type", "3");
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashGetFile", WebEvent.WEB_GOT_REGISTRATION, request, listener);
        await(() -> replies.size() == 3);
        assertEquals(WebReply.WEB_REPLY_FAIL, replies.get(2).getResponseResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LvSteps.shownTexts(activity.getWindow().getDecorView()).contains("No licence can be given here."));
    }

    /**
     * True while WebDataModel keeps the upload with this async id queued for a retry, as stored on
     * disk.
     */
    private static boolean isQueued(int asyncId) {
        ArrayList<SerializableData> queued = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("pendingAsyncRequests.plist").getFile(), new WebAsyncRequest());
        return queued != null && queued.stream().anyMatch(request -> ((WebAsyncRequest) request).getAsyncId() == asyncId);
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds (the
     * replies come on it).
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("no reply from the web service stand-in", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
