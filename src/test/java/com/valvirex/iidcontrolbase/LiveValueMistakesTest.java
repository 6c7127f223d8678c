package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Harmless mistakes the live value screens check: viewing with no value picked
 * records nothing and offers no trigger to switch on; a recording stopped before it holds data
 * is not saved; an emptied log name saves the log under the next automatic name ("Log #1"), and
 * an empty new name leaves a log's name as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveValueMistakesTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void noValuePickedNoDataAndEmptyNamesAreHarmless() throws Exception {
        CarDataModel model = CarDataModel.getSharedInstance();
        app.connect();
        lv.row("Live values");
        lv.row("Values");

        // No value picked: the display records nothing and has no trigger to switch on
        lv.tap("View");
        assertTrue(lv.screen() instanceof LVDisplayFragment);
        lv.displayButton(0).performClick();
        lv.live(500);
        assertFalse(model.isLogging() || model.isLoggingForSave());
        lv.displayButton(1).performClick();
        app.idle(300);
        assertTrue(lv.texts().contains("No trigger is set on the selected values."));
        assertFalse(button("Yes").isEnabled());
        lv.tap("No");
        assertFalse(model.isTriggerOn());
        lv.back();

        // A recording stopped at once holds no data: nothing is saved
        lv.row("Tested values");
        lv.row("Engine");
        lv.row("Engine speed");
        lv.tap("View");
        lv.displayButton(0).performClick();
        lv.displayButton(0).performClick();
        lv.tap("Yes");
        assertEquals("There is no data to save.", ShadowToast.getTextOfLatestToast());
        assertTrue(model.getSavedLogs().isEmpty());

        // An emptied name: the log takes the automatic name
        lv.displayButton(0).performClick();
        lv.live(2000);
        lv.displayButton(0).performClick();
        app.idle(300);
        lv.tap("Yes");
        lv.type("", "OK");
        assertEquals(1, model.getSavedLogs().size());
        assertEquals("Log #1", model.getSavedLogs().get(0).getLogName());

        // An empty new name: the log keeps its name
        for (int i = 0; i < 4; i++) {
            lv.back();
        }
        lv.row("Logs");
        lv.details("Log #1");
        lv.tap("Rename");
        lv.type("", "OK");
        assertEquals("Log #1", model.getSavedLogs().get(0).getLogName());
        assertTrue(lv.texts().contains("Log #1"));
    }


    /**
     * The shown button with this text on the top screen (dialogs included).
     */
    private View button(String text) {
        for (TextView view : LvSteps.all(app.top().getWindow().getDecorView(), TextView.class)) {
            if (view.isShown() && text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no " + text + " in " + lv.texts());
    }
}
