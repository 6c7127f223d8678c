/*
 * Connects through the session rule, opens the vehicle configuration and drives two name dialogs:
 * a new list is created with its name field cleared, then that list is renamed with the field
 * cleared again. After each, the test checks that the shown texts still hold the default name. The
 * dialog's field is found by shownField, which looks through the window views from the last one
 * back and searches each one depth-first.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.ccf.CCFFavoriteEditFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A harmless mistake the CCF lists check: a name left empty. A new list named with an empty field
 * gets the default name, and renaming a list to an empty name keeps its name.
 */
@RunWith(RobolectricTestRunner.class)
public class CCFListNameTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void anEmptyListNameIsNotTaken() throws Exception {
        BaseActivity activity = app.connect();
        app.clickRow("Vehicle configuration");
        app.waitFor(() -> app.view(activity.getString(R.string.ccf_favorite_add_title)) != null, 5000);
        // The expected default name is the favourite label followed by " #1", the name the first
        // list made in this session should get.
        String defaultName = activity.getString(R.string.favorite_string) + " #1";

        app.click(activity.getString(R.string.ccf_favorite_add_title));
        // The field is cleared before OK, so the list is created from an empty name.
        shownField().setText("");
        app.click(activity.getString(R.string.ok_string));
        assertNotNull(app.fragment(CCFFavoriteEditFragment.class));
        assertTrue(app.texts().toString(), app.texts().contains(defaultName));

        app.click(activity.getString(R.string.rename_list));
        // The rename dialog opens holding the list's current name; it is then cleared to check
        // that an empty rename keeps that name.
        assertEquals(defaultName, shownField().getText().toString());
        shownField().setText("");
        app.click(activity.getString(R.string.ok_string));
        assertTrue(app.texts().toString(), app.texts().contains(defaultName));
    }

    /**
     * The text field of the dialog on top.
     */
    private static EditText shownField() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Starting from the last entry reaches the newest window first (AppSession's roots
        // reverses the same list for that reason), so the field of the dialog on top is found
        // before any behind it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            EditText field = field(windows.get(i));
            if (field != null) {
                return field;
            }
        }
        throw new AssertionError("no text field shown");
    }

    private static EditText field(View view) {
        // A field that is not shown is passed over, so the first shown field in layout order is
        // returned.
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
