package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeTextView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.map.BarOptionView;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.map.MapValueSelectionFragment;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The dashboard (menu element type 13): it puts the tool in its dashboard mode, and the
 * gauge cluster the app ships (R.raw.preloaded_gauges, gauge "main": vehicle speed and engine
 * speed) shows the values the tool streams, as they change. In edit mode (the bar extended) a
 * gauge of the cluster offers the values and the gauges it can show.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void theClusterShowsTheToolsChangingValues() throws Exception {
        LvSteps lv = new LvSteps(app);
        app.connect();
        lv.row("Dashboard");
        app.idle(1000);
        assertTrue(lv.screen() instanceof CustomMapFragment);
        boolean dashboardMode = false;
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames()) {
            dashboardMode |= frame.type == 0x08 && frame.subtype == 0x1D;
        }
        assertTrue(dashboardMode);

        GaugeView cluster = LvSteps.find(lv.screen().getView(), GaugeView.class);
        assertEquals("main", cluster.getGaugeData().getId());
        List<String> first = LvSteps.shownTexts(cluster);
        // Speed 60 +/- 20 km/h shown in mph, engine speed 1800 +/- 400 RPM
        assertEquals(List.of("Vehicle speed", "mph", "Engine speed", "RPM"), List.of(first.get(0), first.get(2), first.get(3), first.get(5)));
        int speed = Integer.parseInt(first.get(1));
        int rpm = Integer.parseInt(first.get(4));
        assertTrue(first.toString(), speed >= 24 && speed <= 50 && rpm >= 1400 && rpm <= 2200);
        app.idle(1500);
        List<String> later = LvSteps.shownTexts(cluster);
        assertNotEquals(first.get(4), later.get(4));
    }

    @Test
    public void inEditModeAGaugeOfTheClusterOffersItsValuesAndGauges() throws Exception {
        LvSteps lv = new LvSteps(app);
        app.connect();
        lv.row("Dashboard");
        app.idle(1000);
        // The bar's arrow (its last button) hides the bar, then extends it: edit mode
        List<Button> bar = LvSteps.all(LvSteps.find(lv.screen().getView(), BarOptionView.class), Button.class);
        bar.get(bar.size() - 1).performClick();
        app.idle(1000);
        bar.get(bar.size() - 1).performClick();
        app.idle(1000);

        // A tap on the speedometer's name opens the value choice, then Select gauge the gauges
        View speedName = LvSteps.find(lv.screen().getView(), GaugeTextView.class);
        long now = SystemClock.uptimeMillis();
        speedName.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        speedName.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        app.idle(1000);
        MapValueSelectionFragment values = app.fragment(MapValueSelectionFragment.class);
        assertTrue(app.texts().toString(), LvSteps.shownTexts(values.getView()).contains("Vehicle speed"));
        lv.tap(app.top().getString(R.string.select_gauge));
        assertTrue(app.texts().toString(), app.texts().contains("Digital"));
    }
}
