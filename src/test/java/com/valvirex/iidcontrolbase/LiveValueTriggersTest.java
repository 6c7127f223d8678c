package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.framework.TriggerEventView;
import com.valvirex.iidcontrolbase.framework.TriggerStartStopView;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Triggers: the user sets a start trigger (engine speed at or above 900 RPM) and a stop
 * trigger (at or below 700 RPM) on a value, views it and switches the triggers on; the recording
 * starts when the tool's engine speed (800 +/- 150 RPM, a 4 s wave) rises through 900 and stops,
 * asking to be saved, when it falls through 700. The saved log keeps both triggers. A lone "."
 * typed as a value counts as 0, and the screen, left in event mode and come back to, shows its
 * three start/stop rows again.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveValueTriggersTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void startAndStopTriggersStartAndStopTheRecording() throws Exception {
        app.connect();
        lv.pickEngineSpeed();
        lv.tap("Triggers");

        // Rows: buzzer, start, stop; each an enable box, then a comparison and a value
        TriggerStartStopView start = triggerRow(1);
        LvSteps.all(start, CheckBox.class).get(0).performClick();
        LvSteps.all(start, RadioButton.class).get(0).performClick();
        LvSteps.all(start, EditText.class).get(1).setText("900");
        TriggerStartStopView stop = triggerRow(2);
        LvSteps.all(stop, CheckBox.class).get(0).performClick();
        LvSteps.all(stop, RadioButton.class).get(1).performClick();
        LvSteps.all(stop, EditText.class).get(1).setText("700");
        lv.tap("View");

        // The display's trigger button (second of its right bar) asks before switching them on
        lv.displayButton(1).performClick();
        app.idle(300);
        assertTrue(lv.texts().toString(), lv.texts().containsAll(List.of("Start: Engine speed ≥ 900.0", "Stop: Engine speed ≤ 700.0")));
        lv.tap("Yes");
        CarDataModel model = CarDataModel.getSharedInstance();
        assertTrue(model.isTriggerOn() && !model.isLoggingForSave());

        int atStart = -1;
        int atStop = -1;
        for (int step = 0; step < 100 && atStop < 0; step++) {
            lv.live(100);
            int reading = model.getSelectedLiveValues().get(0).getCurrentValue().get(0);
            if (atStart < 0 && model.isLoggingForSave()) {
                atStart = reading;
            } else if (atStart >= 0 && !model.isLoggingForSave()) {
                atStop = reading;
            }
        }
        assertTrue("started at " + atStart, atStart >= 900);
        assertTrue("stopped at " + atStop, atStop >= 0 && atStop <= 700);
        assertTrue(lv.texts().contains("Save the log?"));

        lv.tap("Yes");
        lv.type("Triggered", "OK");
        LVLogData log = model.getSavedLogs().get(0);
        assertEquals("Triggered", log.getLogName());
        assertNotNull(log.getStartedTrigger());
        assertNotNull(log.getStopedTrigger());
        assertFalse(model.isLogging());
    }

    @Test
    public void aLoneDecimalPointCountsAsZeroAndEventModeEndsOnComingBack() throws Exception {
        app.connect();
        lv.pickEngineSpeed();
        lv.tap("Triggers");

        // The start value, typed over with a lone "."
        EditText value = LvSteps.all(triggerRow(1), EditText.class).get(1);
        value.setText("900");
        value.setText(".");
        assertEquals(0f, CarDataModel.getSharedInstance().getStartTriggerList().values().iterator().next().getValue(), 0);

        // Event mode: one row holding both triggers, its offsets and value typed the same way
        lv.tap("Start/Stop");
        for (EditText field : LvSteps.all(LvSteps.find(lv.screen().getView(), TriggerEventView.class), EditText.class)) {
            field.setText(".");
        }

        // Back from the display the screen is in start/stop mode again, with its three rows
        lv.tap("View");
        lv.back();
        assertTrue(lv.texts().toString(), lv.texts().contains("Start/Stop"));
        assertNotNull(triggerRow(1));
        assertNotNull(triggerRow(2));
    }

    /**
     * The trigger row at the position, scrolled into view.
     */
    private TriggerStartStopView triggerRow(int position) {
        ListView list = LvSteps.find(lv.screen().getView(), ListView.class);
        list.setSelection(position);
        app.idle(100);
        return LvSteps.find(list.getChildAt(position - list.getFirstVisiblePosition()), TriggerStartStopView.class);
    }

}
