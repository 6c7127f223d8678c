package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.EcuValidationFragment;
import com.valvirex.iidcontrolbase.gui.IntegratedFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFSpeedSensorCalibrationFragment;
import com.valvirex.iidcontrolbase.gui.fault.FaultFragment;
import com.valvirex.iidcontrolbase.gui.io.IOEcuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;
import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main menu lists the top level of the menu file (stubs/webdata/files/103_1.xml), and
 * each element does what MainMenuFragment.executeMenuElement gives its type: a screen of the
 * type's class opens and back returns to the menu, a submenu opens on its own screen, a tool task
 * or the integrated interface's buttons go to the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void eachMenuElementOpensItsScreenAndBackReturns() throws Exception {
        BaseActivity menu = app.connect();
        assertEquals(Arrays.asList("Faults", "Live values", "IO tests", "Vehicle configuration", "Tasks and tools", "Service",
                "Reflash", "Live reflash", "Dashboard", "Suspension", "Activation", "Unit conversions"), rows(menu));

        opens("Faults", FaultFragment.class);
        opens("Live values", LVFragment.class);
        opens("IO tests", IOEcuFragment.class);
        opens("Vehicle configuration", CCFMainFragment.class);
        opens("Reflash", ReflashEcuFragment.class);
        opens("Live reflash", ReflashLiveReflashesFragment.class);
        open("Dashboard", CustomMapFragment.class);
        // The dashboard's option bar hides itself 10 s after it opens
        app.idle(11000);
        back(menu);
        opens("Suspension", SuspensionFragment.class);
        opens("Activation", ActivationFragment.class);
        opens("Unit conversions", LVUnitConversionFragment.class);

        BaseActivity service = open("Service", MainMenuFragment.class);
        assertEquals(Arrays.asList("ECU validation"), rows(service));
        opens("ECU validation", EcuValidationFragment.class);
        back(menu);

        // Submenus (type 0, child type 1) open on a screen of their own
        BaseActivity tools = open("Tasks and tools", MainMenuFragment.class);
        assertEquals(Arrays.asList("Run a task", "Integrated tool", "Reset the tool", "Learn the keys", "Task screen",
                "Speed sensor calibration", "Main menu"), rows(tools));
        opens("Run a task", TaskFragment.class);
        opens("Task screen", TaskFragment.class);
        opens("Speed sensor calibration", CCFSpeedSensorCalibrationFragment.class);
        opens("Main menu", MainMenuFragment.class);
        // Tool tasks run on the tool: task 2 with the value flag (type 8), task 3 without (type 11)
        assertTrue(sends("Reset the tool", 0x08, 0x12, 2, 1, 0));
        assertTrue(sends("Learn the keys", 0x08, 0x12, 3, 0, 0));
        // The integrated interface of a tool not ready for it is asked for with its key; there,
        // back is the tool's own left key (press, release)
        int before = app.tool.getReceivedFrames().size();
        open("Integrated tool", IntegratedFragment.class);
        assertTrue(sentSince(before, 0x05, 0x40) && sentSince(before, 0x05, 0x00));
        before = app.tool.getReceivedFrames().size();
        app.top().onBackPressed();
        app.idle(500);
        assertTrue(sentSince(before, 0x05, 0x02) && sentSince(before, 0x05, 0x00));
    }

    /**
     * Taps the menu row: the screen opens over the menu, and back brings the menu back.
     */
    private void opens(String title, Class<? extends Fragment> screen) throws InterruptedException {
        BaseActivity menu = app.top();
        open(title, screen);
        // A notice the screen opens with is read and closed (IO tests, suspension)
        if (app.view(menu.getString(R.string.ok_string)) != null) {
            app.click(menu.getString(R.string.ok_string));
        }
        back(menu);
    }

    private BaseActivity open(String title, Class<? extends Fragment> screen) throws InterruptedException {
        BaseActivity menu = app.top();
        app.clickRow(title);
        app.waitFor(() -> app.top() != menu && app.fragment(screen) != null, 5000);
        assertNotSame(title, menu, app.top());
        assertTrue(title + " opens " + screen.getSimpleName() + ": " + app.texts(), app.fragment(screen) != null);
        settle();
        return app.top();
    }

    /**
     * Lets the screen's first exchanges with the tool and the web service end (back waits for
     * them on some screens), until no new web request has come for a while.
     */
    private void settle() throws InterruptedException {
        int seen = -1;
        for (int i = 0; i < 20 && seen != app.web.getReceivedCommands().size(); i++) {
            seen = app.web.getReceivedCommands().size();
            Thread.sleep(150);
            app.idle(500);
        }
    }

    private void back(BaseActivity menu) throws InterruptedException {
        app.top().onBackPressed();
        app.waitFor(() -> app.top() == menu, 5000);
        assertSame(app.texts().toString(), menu, app.top());
        assertTrue(app.fragment(MainMenuFragment.class) != null);
    }

    /**
     * Taps the menu row, which stays on the menu and sends the tool this frame.
     */
    private boolean sends(String title, int type, int subtype, int... payload) {
        BaseActivity menu = app.top();
        int before = app.tool.getReceivedFrames().size();
        app.clickRow(title);
        app.idle(500);
        assertSame(title, menu, app.top());
        return sentSince(before, type, subtype, payload);
    }

    private boolean sentSince(int from, int type, int subtype, int... payload) {
        List<ToolStandIn.Frame> frames = app.tool.getReceivedFrames();
        for (ToolStandIn.Frame frame : frames.subList(from, frames.size())) {
            boolean same = frame.type == type && frame.subtype == subtype && frame.payload.length >= payload.length;
            for (int i = 0; same && i < payload.length; i++) {
                same = frame.payload[i] == payload[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /**
     * The titles of all the menu's rows, the ones scrolled away too.
     */
    private static List<String> rows(BaseActivity menu) {
        ListView list = find(menu.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(firstText(row));
        }
        return titles;
    }

    private static ListView find(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
