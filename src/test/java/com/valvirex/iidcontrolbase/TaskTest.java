package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tasks: the "Key code" task of the task file opens from its menu item (the task screen
 * under "Tasks and tools") and from the tool's request (the tool enters the user task it was asked
 * to run); its main action reads the code from the tool and the field shows it, the field takes a
 * new code through its dialog, and Save sends it to the tool, which stores it. A task the tool
 * runs on its own ("Reset the tool") shows in the task HUD the tool opens, to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void keyCodeTaskReadsAndWritesTheToolsCode() throws Exception {
        app.connect();
        app.clickRow("Tasks and tools");
        app.clickRow("Task screen");
        app.waitFor(() -> app.fragment(TaskFragment.class) != null, 3000);
        EditText field = fieldOf(app.fragment(TaskFragment.class));
        app.waitFor(() -> field.getText().toString().equals("1234"), 3000);
        assertTrue(app.texts().toString(), app.texts().contains("Key code"));
        assertEquals("the code read from the tool shows", "1234", field.getText().toString());

        field.performClick();
        app.idle(300);
        assertEquals("the field's dialog asks for the code: " + app.texts(), 2, Collections.frequency(app.texts(), "Keypad code"));
        EditText input = dialogInput(field);
        input.setText("4321");
        app.click(app.top().getString(R.string.ok_string));
        assertEquals("the field shows the plain code, which Save checks", "4321", field.getText().toString());
        app.click("Save");
        app.waitFor(() -> app.fragment(TaskFragment.class) == null, 3000);
        assertEquals("Save wrote the code to the tool", 4321, app.tool.getState().getKeyCode());
        assertNull("Save closes the task", app.fragment(TaskFragment.class));

        // The same task, entered by the tool when the menu asks it to run its task 1
        int sentBefore = app.tool.getReceivedFrames().size();
        app.clickRow("Run a task");
        app.waitFor(() -> app.fragment(TaskFragment.class) != null, 3000);
        TaskFragment fromTool = app.fragment(TaskFragment.class);
        assertNotNull("the tool's request opens the task: " + app.texts(), fromTool);
        assertTrue(hasFrame(sentBefore, 0x08, 0x12));
        EditText toolField = fieldOf(fromTool);
        app.waitFor(() -> toolField.getText().toString().equals("4321"), 3000);
        assertEquals("4321", toolField.getText().toString());
        app.click("Cancel");
        app.waitFor(() -> app.fragment(TaskFragment.class) == null, 3000);
        app.waitFor(() -> GapProtocolModel.getStaticResponseListener() == null, 3000);
        assertTrue("the tool was told the task is left", hasFrame(sentBefore, 0x0E, 0x00));
        assertNull("the tool's task ends and its HUD closes", GapProtocolModel.getStaticResponseListener());

        List<String> hud = app.readHud("Reset the tool");
        assertTrue("the HUD showed the tool's task to its end: " + hud, hud.contains("Task 2") && hud.contains("100.0%"));
    }

    private boolean hasFrame(int from, int type, int subtype) {
        for (ToolStandIn.Frame frame : app.tool.getReceivedFrames().subList(from, app.tool.getReceivedFrames().size())) {
            if (frame.type == type && frame.subtype == subtype) {
                return true;
            }
        }
        return false;
    }

    private static EditText fieldOf(TaskFragment task) {
        List<EditText> found = new ArrayList<>();
        edits(task.getView(), found);
        return found.get(0);
    }

    /**
     * The text box of the dialog the field opened: the shown one that is not the field.
     */
    private static EditText dialogInput(EditText field) {
        List<EditText> found = new ArrayList<>();
        edits(field.getRootView(), found);
        for (EditText edit : found) {
            if (edit != field && edit.isShown()) {
                return edit;
            }
        }
        throw new AssertionError("no dialog text box");
    }

    private static void edits(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
