package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * Routines: the tool reports its compiled features while the vehicle loads, and a tool
 * built with pathfinder support makes the app take the vehicle's and the ECUs' routines from the
 * definition database. They show under the Service element (menuedit 1); a routine runs in the
 * tool (0x08/0x1F) and the tool's progress and result show in the task HUD, and a routine the
 * tool fails shows the tool's warning there until the user answers it; a routine whose
 * request the app cannot build (here a menu file giving an unlock that is no byte) offers the
 * bug report e-mail instead, and a complex task runs the tool's task its call id names.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutineTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void serviceRoutinesRunInTheToolOrOfferTheBugReport() throws Exception {
        serveVehicleWithAnUnsendableRoutine();
        // A tool with pathfinder support: routines come from the definition database
        app.tool.getState().setCompiledFeatures(0x08);
        app.connect();
        app.clickRow("Service");
        app.waitFor(() -> app.texts().contains("Reset the adaptations"), 3000);
        assertTrue("the vehicle's service routines and the ECM with its own are listed: " + app.texts(),
                app.texts().containsAll(List.of("Reset the adaptations", "Learn the idle speed", "Engine")));

        int sentBefore = app.tool.getReceivedFrames().size();
        List<String> hud = app.readHud("Reset the adaptations");
        ToolStandIn.Frame run = frame(sentBefore, 0x08, 0x1F);
        assertEquals("a simple routine", 0, run.payload[0]);
        assertEquals("of the vehicle, not of an ECU", 0xFF, run.payload[1] & 0xFF);
        assertEquals("its tool id from the menu file", 1, run.payload[2]);
        assertTrue("the HUD showed the tool's task to its end: " + hud, hud.contains("Routine 1") && hud.contains("100.0%"));
        assertNull("the HUD closed with the result", GapProtocolModel.getStaticResponseListener());

        // A routine the tool fails: the tool's warning shows in the HUD until the user answers it
        app.tool.getState().getRoutineResults().put(1, false);
        app.clickRow("Reset the adaptations");
        String next = app.top().getString(R.string.general_continue);
        app.waitFor(() -> app.view(next) != null, 3000);
        assertTrue("the tool's failure shows: " + app.texts(), app.texts().contains("Routine 1 failed"));
        app.click(next);
        app.waitFor(() -> GapProtocolModel.getStaticResponseListener() == null, 3000);
        assertNull("the HUD closed with the result", GapProtocolModel.getStaticResponseListener());

        sentBefore = app.tool.getReceivedFrames().size();
        app.clickRow("Learn the idle speed");
        assertEquals("nothing is sent", sentBefore, app.tool.getReceivedFrames().size());
        assertTrue(app.texts().toString(), app.texts().contains(app.top().getString(R.string.routine_execute_fail_bad_param)));
        app.view(app.top().getString(R.string.send_string)).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("Send opens the e-mail", chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.top().getString(R.string.email_subject_bug_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A complex task runs the tool's task its call id names
        sentBefore = app.tool.getReceivedFrames().size();
        app.clickRow("Set the key code");
        app.waitFor(() -> app.fragment(TaskFragment.class) != null, 3000);
        assertEquals("the tool's task 1", 1, frame(sentBefore, 0x08, 0x12).payload[0]);
        assertNotNull("the task it enters opens: " + app.texts(), app.fragment(TaskFragment.class));
    }

    /**
     * The web stand-in serves a copy of its data whose vehicle has two more service routines: a
     * complex call whose unlock, 0x2701, does not fit the byte the tool takes, and a complex task
     * that runs the tool's task 1.
     */
    private void serveVehicleWithAnUnsendableRoutine() throws Exception {
        Path source = new File("stubs/webdata").toPath();
        Path copy = Files.createTempDirectory("webdata");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, copy.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        edit(copy.resolve("files/103_1.xml"), "    </routineData>",
                "        <routine routineId=\"3\" type=\"complex_call\" category=\"Test\" routineCallId=\"5\" securityType=\"1\" sessionLevel=\"3\" param=\"0\" unlocks=\"0x2701\"/>\n"
                + "        <routine routineId=\"4\" type=\"complex_task\" category=\"Test\" routineCallId=\"1\" securityType=\"0\" sessionLevel=\"3\" param=\"0\"/>\n    </routineData>");
        edit(copy.resolve("db/1.sql"), "\nCREATE TABLE security_keys",
                "\nINSERT INTO routines VALUES (0, 3, 'Learn the idle speed', 'complex_call', 'Test', 0, 5, 1, 3, 0, '');"
                + "\nINSERT INTO routines VALUES (0, 4, 'Set the key code', 'complex_task', 'Test', 0, 1, 0, 3, 0, '');\nCREATE TABLE security_keys");
        app.web.stop();
        app.web = new WebServiceStandIn(copy.toFile());
        app.web.start();
        app.web.applyTo(RuntimeEnvironment.getApplication());
    }

    private static void edit(Path file, String anchor, String replacement) throws Exception {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        assertTrue(file + " holds " + anchor, text.contains(anchor));
        Files.writeString(file, text.replace(anchor, replacement), StandardCharsets.UTF_8);
    }

    private ToolStandIn.Frame frame(int from, int type, int subtype) {
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames().subList(from, app.tool.getReceivedFrames().size())) {
            if (frame.type == type && frame.subtype == subtype) {
                return frame;
            }
        }
        throw new AssertionError(String.format("no frame %02X/%02X sent", type, subtype));
    }
}
