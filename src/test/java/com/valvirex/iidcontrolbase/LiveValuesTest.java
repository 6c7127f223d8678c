package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.LVDisplayGraphView;
import com.valvirex.iidcontrolbase.gui.lv.LVFourValuesViewGroup;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live values: from the main menu the user picks values of an ECU (Values, Tested values,
 * the ECU, the values) and views them; the tool streams the selected values, and their changing
 * readings show as numbers in the graph and in the side bar's gauges. A unit conversion chosen
 * in the live value menu changes the unit the values show in. A value of the four wheels shows in
 * the four values view, a reading at each corner.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveValuesTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void selectedValuesShowInTheGraphAndTheGaugesInTheChosenUnit() throws Exception {
        LvSteps lv = new LvSteps(app);
        app.connect();
        lv.pickEngineSpeed();
        lv.row("Coolant temperature");
        lv.back();
        lv.row("Transmission");
        lv.row("Wheel speed");
        lv.tap("View");
        app.idle(1000);

        // The tool was asked for the values (0x0A: ECU and index in the ECU's list)
        List<String> asked = new ArrayList<>();
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames()) {
            if (frame.type == 0x0A && frame.payload[0] == 1) {
                asked.add(frame.payload[1] + "/" + frame.payload[2]);
            }
        }
        assertTrue(asked.toString(), asked.containsAll(List.of("0/0", "0/1", "1/2")));

        // The graph shows the readings: engine speed moves around 800 RPM, coolant around 88 C
        LVDisplayGraphView graph = LvSteps.find(lv.screen().getView(), LVDisplayGraphView.class);
        int first = reading(LvSteps.drawn(graph), "Engine speed");
        app.idle(700);
        int second = reading(LvSteps.drawn(graph), "Engine speed");
        assertTrue(first + " " + second, first >= 650 && first <= 950 && second >= 650 && second <= 950);
        assertNotEquals(first, second);
        int coolant = reading(LvSteps.drawn(graph), "Coolant temperature");
        assertTrue(String.valueOf(coolant), coolant >= 86 && coolant <= 90);
        assertTrue(LvSteps.drawn(graph).contains("˚C"));

        // The side bar (its tab at the right edge) holds one gauge per value, showing its reading
        sideBarTab(graph).performClick();
        app.idle(1000);
        List<GaugeView> gauges = LvSteps.all(lv.screen().getView(), GaugeView.class);
        assertEquals(3, gauges.size());
        List<String> shown = LvSteps.shownTexts(gauges.get(0));
        assertEquals("Engine speed", shown.get(0));
        int gaugeReading = Integer.parseInt(shown.get(1));
        assertTrue(shown.toString(), gaugeReading >= 650 && gaugeReading <= 950);
        assertEquals("RPM", shown.get(2));
        sideBarTab(graph).performClick();
        app.idle(500);

        // The wheels (the four values button): one reading at each corner
        lv.displayButton(5).performClick();
        app.idle(300);
        LVFourValuesViewGroup wheels = LvSteps.find(lv.screen().getView(), LVFourValuesViewGroup.class);
        assertTrue(wheels.isShown());
        int frontLeft = Integer.parseInt(((TextView) wheels.getChildAt(1)).getText().toString().replace(" km/h", ""));
        assertTrue(String.valueOf(frontLeft), frontLeft >= 50 && frontLeft <= 70);
        for (int wheel = 1; wheel < 4; wheel++) {
            assertEquals((frontLeft + wheel) + " km/h", ((TextView) wheels.getChildAt(1 + wheel)).getText().toString());
        }

        // Temperatures in Fahrenheit: the coolant shows around 190 F
        for (int i = 0; i < 4; i++) {
            lv.back();
        }
        lv.row("Unit conversions");
        lv.row("Temperature");
        lv.row("˚F");
        lv.back();
        lv.back();
        lv.row("Values");
        lv.row("Tested values");
        lv.row("Engine");
        lv.row("Coolant temperature");
        lv.tap("View");
        app.idle(1000);
        graph = LvSteps.find(lv.screen().getView(), LVDisplayGraphView.class);
        List<String> drawn = LvSteps.drawn(graph);
        coolant = reading(drawn, "Coolant temperature");
        assertTrue(drawn.toString(), coolant >= 186 && coolant <= 195 && drawn.contains("˚F"));
    }

    /**
     * The number the graph shows for a value ("Name : 812").
     */
    private static int reading(List<String> drawn, String name) {
        Pattern line = Pattern.compile(Pattern.quote(name) + " : (-?\\d+)(\\.\\d+)?");
        for (String text : drawn) {
            Matcher matcher = line.matcher(text);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        throw new AssertionError("no reading of " + name + " in " + drawn);
    }

    /**
     * The side bar's tab: the first child of the side bar, the last layer over the graph's frame.
     */
    private static View sideBarTab(LVDisplayGraphView graph) {
        ViewGroup frame = (ViewGroup) graph.getParent().getParent().getParent();
        return ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
    }
}
