package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valvirex.iidcontrolbase.AppSession;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * App notices. At start the app asks the web service (the stand-in) for appMobileDeviceUpdate
 * and shows its notice in a dialog on the tool connection screen; a one-time notice, once shown,
 * is not shown again at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNoticeTest {
    private static final String NOTICE = "Welcome: this is the web service stand-in.";

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void oneTimeNoticeShowsAtStartAndNotAgain() throws Exception {
        BaseActivity first = app.launchAnew();
        app.waitFor(() -> !app.views(CustomDialog.class).isEmpty(), 5000);
        List<CustomDialog> dialogs = app.views(CustomDialog.class);
        assertFalse("no dialog in " + app.texts(), dialogs.isEmpty());
        // The notice is shown, in the dialog.
        ArrayList<View> inDialog = new ArrayList<>();
        dialogs.get(0).findViewsWithText(inDialog, NOTICE, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(app.texts().toString(), inDialog.contains(app.view(NOTICE)));
        app.click("OK");
        assertTrue(app.texts().toString(), app.views(CustomDialog.class).isEmpty());
        // The user leaves the app.
        first.finish();
        app.idle(100);
        assertTrue(first.isDestroyed());

        // The next start asks again; the reply is handled once its backup is written.
        File backup = new ExtraFileData("VehicleVinBackup.xml").getFile();
        assertTrue(backup.delete());
        app.launchAnew();
        app.waitFor(backup::isFile, 5000);
        assertTrue(backup.isFile());
        app.idle(100);
        assertEquals(2, app.web.getReceivedCommands().stream().filter("appMobileDeviceUpdate"::equals).count());
        assertTrue(app.texts().toString(), app.views(CustomDialog.class).isEmpty());
    }
}
