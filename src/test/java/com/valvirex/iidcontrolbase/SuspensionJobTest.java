package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * Suspension and height control: from the main menu the user presses a level button; the
 * press reaches the tool, the wheel heights the tool then reports show, and Stop takes the tool
 * and the app back to the main menu. The tool's coolant temperature and battery voltage show too.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspensionJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void aButtonPressReachesTheToolAndItsStateShows() throws Exception {
        BaseActivity activity = app.connect();
        app.tool.getState().getHardValues().get(2).setAmplitude(0);
        app.tool.getState().getHardValues().get(3).setAmplitude(0);
        // The app keeps the tool's own values only once a live value screen has been opened
        app.clickRow("Live values");
        app.waitFor(() -> app.fragment(LVFragment.class) != null, 3000);
        app.top().onBackPressed();
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 3000);
        app.clickRow("Suspension");
        app.click(activity.getString(R.string.ok_string));
        SuspensionFragment screen = app.fragment(SuspensionFragment.class);
        assertNotNull(screen);
        app.waitFor(() -> Collections.frequency(app.texts(), "0") == 4, 3000);
        assertEquals(app.texts().toString(), 4, Collections.frequency(app.texts(), "0"));

        // The top button: off-road level (1), the wheels rise 40 mm
        press(button(screen, "buttonUp"));
        app.waitFor(() -> Collections.frequency(app.texts(), "40") == 4, 3000);
        assertEquals(1, app.tool.getState().getSuspensionLevel());
        assertArrayEquals(new int[]{40, 40, 40, 40}, app.tool.getState().getWheelHeights());
        assertEquals(app.texts().toString(), 4, Collections.frequency(app.texts(), "40"));
        assertTrue(app.texts().contains(activity.getString(R.string.ign_on)));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("88 C", "13.8V")));

        app.click(activity.getString(R.string.stop_string));
        app.waitFor(() -> app.fragment(MainMenuFragment.class) != null, 3000);
        assertNotNull(app.fragment(MainMenuFragment.class));
        assertEquals(0, app.tool.getMode());
    }

    /**
     * One of the screen's level buttons (they show pictures, no text).
     */
    private static View button(SuspensionFragment screen, String name) throws Exception {
        java.lang.reflect.Field field = SuspensionFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(screen);
    }

    /**
     * A finger goes down on the view and lifts.
     */
    private void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        app.idle(100);
    }
}
