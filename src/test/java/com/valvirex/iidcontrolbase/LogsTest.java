package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LVDisplayGraphView;
import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LogVINSubMenuFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.stubs.PdfDocumentStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Logs: the user records the values shown (the display's record button, then Yes and a
 * name), and the recording is saved; it is listed under its VIN (Settings, Logs), opens with its
 * values in the graph, is renamed, is mailed as the PDF of its graph, is compared with another
 * recording and is deleted; with web sign-in, three recordings are shared (uploaded to the cloud)
 * one by one. Android's PDF engine is the PdfDocumentStandIn here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class LogsTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void recordingsSaveListOpenRenameExportCompareAndDelete() throws Exception {
        app.connect();
        lv.pickEngineSpeed();
        lv.row("Battery voltage");
        lv.tap("View");
        record("Drive 1", 3000);
        record("Drive 2", 2000);
        String vin = app.tool.getState().getVin();
        assertEquals(2, CarDataModel.getSharedInstance().getSavedLogs().size());

        // Listed under the VIN
        lv.settings();
        lv.row("Logs");
        assertTrue(lv.screen() instanceof LogVINSubMenuFragment);
        lv.rowStarting(vin);
        assertTrue(lv.screen() instanceof LVLogSelectionFragment);
        assertTrue(lv.texts().toString(), lv.texts().containsAll(List.of("Drive 1", "Drive 2")));

        // Opened: its values, as recorded, in the graph
        lv.details("Drive 1");
        lv.tap("View");
        // The log is read on a thread of its own, in real time
        app.waitFor(() -> lv.screen() instanceof LVDisplayFragment, 5000);
        app.idle(1000);
        assertTrue(lv.screen() instanceof LVDisplayFragment);
        List<String> drawn = LvSteps.drawn(LvSteps.find(lv.screen().getView(), LVDisplayGraphView.class));
        assertTrue(drawn.toString(), drawn.contains("0:02") && drawn.stream().anyMatch(text -> text.matches("Engine speed : \\d+"))
                && drawn.stream().anyMatch(text -> text.matches("Battery voltage : 1[34]\\.\\d")));

        // Mailed: the chooser's e-mail carries the graph's PDF
        lv.displayButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", mail.getType());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attached);
        // The file provider's own account of the file (opening it through the provider trips
        // Robolectric's file descriptor interceptor on Java 17), then the file it names
        String name;
        long size;
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
        File file = new File(GlobalFunctions.getExternalStorageDirectory(), name);
        assertTrue(size > 0 && file.length() == size);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("(Engine speed)") && text.contains("(Battery voltage)"));
        lv.back();

        // Renamed
        lv.details("Drive 1");
        lv.tap("Rename");
        lv.type("Morning drive", "OK");
        assertTrue(lv.texts().contains("Morning drive"));
        assertFalse(lv.texts().toString(), lv.texts().contains("Drive 1"));

        // Compared: the second recording is drawn over the first
        lv.tap("Select");
        lv.details("Morning drive");
        lv.details("Drive 2");
        lv.tap("Compare");
        app.waitFor(() -> lv.screen() instanceof LVDisplayFragment, 5000);
        app.idle(1000);
        assertTrue(lv.screen() instanceof LVDisplayFragment);
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            assertTrue(value.getName(), value.getGhostValue() != null && value.getGhostValue().getData().size() > 2);
        }
        lv.back();

        // Deleted, with its file
        lv.tap("Single");
        lv.details("Drive 2");
        LVLogData second = CarDataModel.getSharedInstance().getSavedLogs().get(0);
        assertEquals("Drive 2", second.getLogName());
        lv.tap("Delete");
        lv.tap("Delete");
        lv.tap("OK");
        assertFalse(lv.texts().contains("Drive 2"));
        assertFalse(GlobalFunctions.getFile(second.getFileName()).exists());
        // The stored log list (read when the app starts) no longer holds it
        List<SerializableData> stored = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), new LVLogData());
        assertEquals(1, stored.size());
        assertEquals("Morning drive", ((LVLogData) stored.get(0)).getLogName());
    }

    @Test
    public void recordingsUploadToTheCloud() throws Exception {
        // The share button of the log list is there only with web sign-in, as its variants have it.
        GlobalFunctions.customSettings = new CustomSettingsBAS2() {
            @Override
            public boolean HAS_WEB_AUTHENTICATION() {
                return true;
            }
        };
        app.connect();
        lv.pickEngineSpeed();
        lv.tap("View");
        record("Drive 1", 2000);
        record("Drive 2", 2000);
        record("Drive 3", 2000);
        lv.settings();
        lv.row("Logs");
        lv.rowStarting(app.tool.getState().getVin());

        lv.tap("Select");
        lv.details("Drive 1");
        lv.details("Drive 2");
        lv.details("Drive 3");
        lv.tap("Share");
        // Sharing asks for the web sign-in first.
        app.typeLogin("demo", "demo1234");
        lv.tap("Log in");
        // The stand-in has no friend list to give.
        app.waitFor(() -> app.view("OK") != null, 5000);
        lv.tap("OK");
        lv.tap("Share");
        String done = app.top().getString(R.string.upload_success_string);
        app.waitFor(() -> lv.texts().contains(done), 20000);
        lv.tap("Continue");
        // Each log was sent once, and no reply comes after the end of the upload.
        lv.live(1000);
        assertEquals(List.of("Drive 1", "Drive 2", "Drive 3"), app.web.getUploads("cloudLogUpload").stream()
                .map(upload -> upload.getFields().get("logName")).sorted().collect(Collectors.toList()));
    }

    /**
     * Records for a while with the display's record button (the first of its right bar) and
     * saves the recording under the name.
     */
    private void record(String name, long ms) throws InterruptedException {
        lv.displayButton(0).performClick();
        lv.live(ms);
        lv.displayButton(0).performClick();
        app.idle(300);
        lv.tap("Yes");
        lv.type(name, "OK");
    }


}
