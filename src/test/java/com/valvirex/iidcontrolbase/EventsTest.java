package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.ConverterData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVEventViewController;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 7, the event viewer: events stored for the vehicle (its "VIN_Events.plist", written with
 * the app's own serializer as saving a recording writes them, and the "hasEvents" mark that
 * saving sets) show in the live value menu's Events and in Settings, Events (the VIN choice, one
 * VIN going straight on), each with its results and date, and the recording an event belongs to
 * opens from it. The tool cannot send events here: no frame of the protocol model feeds
 * CarDataModel.logNewEvent, so the stored events stand for those of an earlier recording.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void storedEventsShowAndOpenTheirRecording() throws Exception {
        app.connect();
        lv.row("Live values");
        lv.row("Values");
        lv.row("Tested values");
        lv.row("Engine");
        lv.row("Engine speed");
        lv.tap("View");
        lv.displayButton(0).performClick();
        lv.live(2500);
        lv.displayButton(0).performClick();
        app.idle(300);
        lv.tap("Yes");
        lv.type("Drive 1", "OK");
        storeEvent(CarDataModel.getSharedInstance().getSavedLogs().get(0));

        // The live value menu, opened again, offers the events
        for (int i = 0; i < 5; i++) {
            lv.back();
        }
        lv.row("Live values");
        lv.row("Events");
        assertTrue(lv.screen() instanceof LVEventViewController);
        List<String> shown = lv.texts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Currently sort by: date", "Acceleration 0-100 km/h", "Time: 5.23 s")));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Date: ")));

        // The event's recording opens from it
        lv.details("Acceleration 0-100 km/h");
        lv.tap("Open log");
        app.idle(1000);
        assertTrue(lv.screen() instanceof LVDisplayFragment);
        assertTrue(lv.texts().contains("Drive 1"));
        lv.back();

        // Settings, Events: with one VIN, its events show at once
        lv.back();
        lv.back();
        lv.settings();
        lv.row("Events");
        app.idle(500);
        assertTrue(lv.texts().toString(), lv.screen() instanceof LVEventViewController);
        assertTrue(lv.texts().contains("Acceleration 0-100 km/h"));
    }

    /**
     * An acceleration event of the recording, with its time as the result (523 hundredths of a
     * second), as saving the recording stores it.
     */
    private void storeEvent(LVLogData log) {
        EventData event = new EventData();
        event.setName("Acceleration 0-100 km/h");
        event.setEventID(1);
        event.setTime(1.0);
        event.setGlobalTime((int) (Long.parseLong(log.getDate()) / 1000));
        event.setAttachedLog(log.getFileName());
        ResultData result = new ResultData();
        result.setName("Time");
        result.setValue(523);
        ConverterData convert = new ConverterData();
        convert.setUnit("s");
        convert.setMultiplier(0.01f);
        result.setConvert(convert);
        event.getResults().add(result);
        ArrayList<SerializableData> events = new ArrayList<>();
        events.add(event);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(log.getVin() + "_Events.plist"), events);
        RuntimeEnvironment.getApplication().getSharedPreferences("events", Context.MODE_PRIVATE).edit().putString("hasEvents", "YES").apply();
    }
}
