package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVEventViewController;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The event viewer: while a recording runs on the live value screen the tool measures an
 * event ("Accel 40-80 km/h" on the vehicle speed, from the event definitions of the live value
 * file) and reports it; the saved recording keeps it, Settings offers Events, and the event
 * screens (the live value menu's Events and Settings, Events with one VIN going straight on) list
 * it with the results the tool computed, and the recording opens from it. Delete, confirmed,
 * removes an event from the list and from the VIN's events file.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void aMeasuredEventIsKeptWithItsRecordingAndShown() throws Exception {
        // A speed that runs from 40 to 80 km/h in one second, so a run ends while recording.
        app.tool.getState().getHardValues().get(0).setPeriodMs(2000);
        app.connect();
        lv.pickEngineSpeed();
        lv.tap("View");
        lv.displayButton(0).performClick();
        lv.live(2500);
        lv.displayButton(0).performClick();
        app.idle(300);
        lv.tap("Yes");
        lv.type("Drive 1", "OK");
        assertTrue(CarDataModel.getSharedInstance().getSavedLogs().get(0).getNumberOfEvents() > 0);

        // The live value menu, opened again, offers the events
        for (int i = 0; i < 5; i++) {
            lv.back();
        }
        lv.row("Live values");
        lv.row("Events");
        assertTrue(lv.screen() instanceof LVEventViewController);
        List<String> shown = lv.texts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Currently sort by: date", "Accel 40-80 km/h", "Time: 1.0 s")));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Date: ")));

        // The event's recording opens from it
        lv.details("Accel 40-80 km/h");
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
        assertTrue(lv.texts().contains("Accel 40-80 km/h"));

        // Deleted, one row fewer shows, and still after the VIN's events file is read again
        lv.details("Accel 40-80 km/h");
        int events = Collections.frequency(lv.texts(), "Accel 40-80 km/h");
        lv.tap("Delete");
        lv.tap("Yes");
        assertEquals(events - 1, Collections.frequency(lv.texts(), "Accel 40-80 km/h"));
        lv.back();
        lv.row("Events");
        app.idle(500);
        assertEquals(events - 1, Collections.frequency(lv.texts(), "Accel 40-80 km/h"));
    }
}
