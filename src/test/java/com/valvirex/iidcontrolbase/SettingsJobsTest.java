/*
 * Drives the settings screens end to end under Robolectric. Each test launches the app through the
 * AppSession rule and opens settings with LvSteps. It then picks a row by its localised string
 * resource and checks which fragment is on top. Results are read back from GlobalFunctions or a
 * model singleton, not only from the screen. The private helpers find views by walking the top
 * window's decor view and keeping only the visible ones. Two tests touch shared static state,
 * BluetoothControlModel's singleton and GlobalFunctions.settingsOptions, and the display test puts
 * the options back in a finally block so later tests see the build's own value.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.UserSettingsFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.info.DeviceListFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionListFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings, from the connection screen's settings button: the user settings, the unit
 * conversions, the known tools, the bug report e-mail and the light and dark display; and the
 * harmless mistakes the settings let through (a row with nothing to show, an empty field).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * JUnit applies this rule around every test, and launch(), top(), clickRow() and idle() below
     * all go through it.
     */
    @Rule
    public AppSession app = new AppSession();

    /**
     * Java runs field initialisers in textual order, so app is already built here; moving this
     * line above the rule would hand LvSteps a null session.
     */
    private final LvSteps lv = new LvSteps(app);

    @Test
    public void knownToolsAreListedAndRenamed() throws Exception {
        // The serials 12 and 345 come back on the list as "12-345", which the check after the
        // rename looks for.
        DeviceData tool = new DeviceData();
        tool.setName("Garage tool");
        tool.setCarSerial(12);
        tool.setDevSerial(345);
        tool.setDeviceMac("00:11:22:33:44:55");
        // A tool connected in an earlier run.
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("devices.plist"), Collections.singletonList(tool));
        // Read as a new start reads it (the session started before the file was there).
        BluetoothControlModel.getSharedInstance().clearCurrentData();

        app.launch();
        lv.settings();
        assertTrue(lv.screen() instanceof SettingsMainFragment);
        // Rows are matched by their localised text, so these lookups follow the string resources
        // rather than fixed English.
        lv.row(app.top().getString(R.string.show_known_tools_string));
        assertTrue(lv.screen() instanceof DeviceListFragment);
        // The row is found by the saved name, so the list was built from the file written above.
        app.clickRow("Garage tool");
        lv.tap(app.top().getString(R.string.rename));
        // The rename dialog's field is the first visible EditText on the top window, and it starts
        // filled with the current name.
        EditText name = shown(EditText.class).get(0);
        assertEquals("Garage tool", name.getText().toString());
        name.setText("Van tool");
        lv.tap(app.top().getString(R.string.ok_string));

        // All texts of the decor view are joined into one string, so a text that is only part of a
        // longer line, such as the serials, still matches.
        List<String> texts = LvSteps.shownTexts(app.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.toString().contains("Van tool"));
        assertTrue(texts.toString(), texts.toString().contains("12-345"));
        // The next start reads the name back.
        BluetoothControlModel.getSharedInstance().clearCurrentData();
        // Index 0 is the only tool saved above, so this reads the renamed entry.
        assertEquals("Van tool", BluetoothControlModel.getSharedInstance().getKnownDevices().get(0).getName());
    }

    @Test
    public void userSettingsKeepTheDefaultAddress() throws Exception {
        app.launch();
        lv.settings();
        lv.row(app.top().getString(R.string.setting_app_configs));
        assertTrue(lv.screen() instanceof UserSettingsFragment);
        // A comma and a space separate the two addresses; getDefaultEmail returns them in typed
        // order with the space dropped.
        type(addressField(), "me@mail.example, boss@mail.example");
        assertEquals("me@mail.example", GlobalFunctions.getDefaultEmail(app.top())[0]);
        assertEquals("boss@mail.example", GlobalFunctions.getDefaultEmail(app.top())[1]);
    }

    @Test
    public void unitConversionChangesWhatTheValuesShow() throws Exception {
        // The value is built before the conversion is chosen and kept afterwards, so the later
        // checks show the unit setting is read on each call rather than fixed at construction.
        ValueData coolant = new ValueData(CarDataModel.getSharedInstance());
        coolant.setName("Coolant temperature");
        coolant.setUnit("C");
        coolant.setRegularValueWithConvertors(true);
        assertEquals("100", coolant.valueAsString(100));
        // The plain "C" set above comes back with a degree sign, so the expected unit strings
        // carry it.
        assertEquals("˚C", coolant.getUnit());

        app.launch();
        lv.settings();
        lv.row(app.top().getString(R.string.live_value_unit_conversions));
        assertTrue(lv.screen() instanceof LVUnitConversionFragment);
        app.clickRow(app.top().getString(R.string.unit_temperature));
        assertTrue(lv.screen() instanceof LVUnitConversionListFragment);
        // The new unit turns 100 into 100 × 9 / 5 + 32 = 212, the value checked next.
        app.clickRow("˚F");

        assertEquals("212", coolant.valueAsString(100));
        assertEquals("˚F", coolant.getUnit());
        lv.back();
        assertTrue(lv.screen() instanceof LVUnitConversionFragment);
        // Back on the category list, the temperature row now shows the chosen unit.
        assertTrue(LvSteps.shownTexts(app.top().getWindow().getDecorView()).contains("˚F"));
    }

    @Test
    public void bugReportMailCarriesTheLog() throws Exception {
        app.launch();
        lv.settings();
        lv.row(app.top().getString(R.string.setting_app_bug_report));

        // The chooser is caught as it leaves the app, so no mail app is needed; its EXTRA_INTENT
        // carries the send intent checked below.
        Intent chooser = app.nextStartedElsewhere();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.top().getString(R.string.email_subject_bug_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        // The attachment must hold the line written when lv.settings() pressed the settings
        // button.
        String attached = attachment(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(attached, attached.contains("Pressed setting button"));
    }

    @Test
    public void lightDisplaySwitchChangesTheTheme() throws Exception {
        // The flags are kept so the finally block can restore them for the following tests.
        int options = GlobalFunctions.settingsOptions;
        // This build offers only the default address (option 128); the variants that offer the
        // display switch set option 1.
        GlobalFunctions.settingsOptions |= 1;
        try {
            BaseActivity root = app.launch();
            // The background colour is read before the switch, and root is kept to show later that
            // the same activity stays on top.
            int dark = GlobalFunctions.colorForAttribute(root, R.attr.color_background);
            lv.settings();
            lv.row(app.top().getString(R.string.setting_app_configs));
            // The display switch is the first visible CheckBox; it starts unchecked because the
            // session begins in the dark theme.
            CheckBox lightDisplay = shown(CheckBox.class).get(0);
            assertFalse(lightDisplay.isChecked());
            lightDisplay.performClick();
            // The wait lets the restart posted by the click run on the main looper before the
            // checks.
            app.idle(500);

            // The app starts over on the connection screen, in the light theme.
            assertTrue(GlobalFunctions.useLightDisplayMode());
            // The same activity object is on top, so the theme change did not start a new
            // activity.
            assertEquals(root, app.top());
            assertTrue(lv.screen() instanceof DeviceConnectionFragment);
            // Reading the attribute again from the same activity gives a different colour, so the
            // theme was reapplied to it.
            int light = GlobalFunctions.colorForAttribute(root, R.attr.color_background);
            assertNotEquals(dark, light);
            // The path is screen root, its first child, then that child's second child; it follows
            // the connection screen's layout and breaks if that layout is reordered.
            View content = ((ViewGroup) ((ViewGroup) lv.screen().getView()).getChildAt(0)).getChildAt(1);
            // The cast requires a plain ColorDrawable, and its colour must equal the light
            // background.
            assertEquals(light, ((ColorDrawable) content.getBackground()).getColor());
        } finally {
            GlobalFunctions.settingsOptions = options;
        }
    }

    @Test
    public void rowWithNothingToShowAndEmptyAddressAreHarmless() throws Exception {
        app.launch();
        lv.settings();
        // No saved log yet: the row explains instead of opening.
        lv.row(app.top().getString(R.string.logs));
        // The top fragment is still the settings list, with one dialog showing over it.
        assertTrue(lv.screen() instanceof SettingsMainFragment);
        assertEquals(1, shown(CustomDialog.class).size());
        lv.tap(app.top().getString(R.string.ok_string));
        // OK closes the dialog, leaving no visible CustomDialog.
        assertEquals(0, shown(CustomDialog.class).size());

        // Empty entries and an empty field: the field shows the addresses that are there, or
        // nothing.
        lv.row(app.top().getString(R.string.setting_app_configs));
        // The double comma leaves an empty entry between the two addresses.
        type(addressField(), "me@mail.example,,boss@mail.example");
        // Every export (faults, CCF, logs, reflash) mails to these: the empty entry is left out.
        assertArrayEquals(new String[]{"me@mail.example", "boss@mail.example"}, GlobalFunctions.getDefaultEmail(app.top()));
        lv.back();
        lv.row(app.top().getString(R.string.setting_app_configs));
        // Reopened, the field shows the addresses joined by a single comma, the empty entry gone.
        assertEquals("me@mail.example,boss@mail.example", addressField().getText().toString());
        // Clearing the field must store an empty value that shows as an empty string, not what was
        // there before.
        type(addressField(), "");
        lv.back();
        lv.row(app.top().getString(R.string.setting_app_configs));
        assertEquals("", addressField().getText().toString());
    }

    /**
     * The address field is the first visible EditText on the user settings screen.
     */
    private EditText addressField() {
        return shown(EditText.class).get(0);
    }

    /**
     * The shown views of a type on the top screen, in layout order.
     */
    private <T extends View> List<T> shown(Class<T> type) {
        // isShown leaves out views under hidden parents or closed dialogs, so only what the user
        // could see is returned.
        List<T> shown = new ArrayList<>();
        for (T view : LvSteps.all(app.top().getWindow().getDecorView(), type)) {
            if (view.isShown()) {
                shown.add(view);
            }
        }
        return shown;
    }

    /**
     * Types into a field and leaves it, as the user does.
     */
    private void type(EditText field, String text) {
        // The assertion fails the test if the field cannot take focus, so the focus loss that
        // follows is a real one.
        assertTrue(field.requestFocus());
        field.setText(text);
        field.clearFocus();
        // The 300 ms idle lets work posted on focus loss run before the caller reads the stored
        // value.
        app.idle(300);
    }

    /**
     * The text of an attachment, found through the app's file provider as the mail app finds it.
     */
    static String attachment(Uri uri) throws Exception {
        assertNotNull(uri);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // The provider must return one row, whose display name names the file.
            assertTrue(cursor.moveToFirst());
            String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            // A size above zero rejects an empty attachment.
            assertTrue(cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
            // The bytes are read from the app's external storage directory under that name, so the
            // test expects the provider to serve files from there.
            return new String(Files.readAllBytes(new File(GlobalFunctions.getExternalStorageDirectory(), name).toPath()), StandardCharsets.UTF_8);
        }
    }
}
