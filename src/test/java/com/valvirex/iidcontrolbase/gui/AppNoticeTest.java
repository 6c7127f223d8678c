package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Job: app notices. At start the app asks the web service (the stand-in) for appMobileDeviceUpdate
 * and shows its notice in a dialog on the tool connection screen; a one-time notice, once shown,
 * is not shown again at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNoticeTest {
    private static final String NOTICE = "Welcome: this is the web service stand-in.";

    @Test
    public void oneTimeNoticeShowsAtStartAndNotAgain() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn();
        web.start();
        try {
            web.applyTo(RuntimeEnvironment.getApplication());
            AndroidHost.bindToolService();

            ActivityController<? extends Activity> first = startApp();
            waitFor(() -> dialogIn(first.get()) != null);
            CustomDialog dialog = dialogIn(first.get());
            List<String> texts = texts(dialog);
            assertTrue(texts.toString(), texts.contains(NOTICE));
            Button ok = find(dialog, Button.class, "OK");
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, dialogIn(first.get()));
            first.pause().stop().destroy();

            // The next start asks again; the reply is handled once its backup is written.
            File backup = new ExtraFileData("VehicleVinBackup.xml").getFile();
            assertTrue(backup.delete());
            ActivityController<? extends Activity> second = startApp();
            waitFor(backup::isFile);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, web.getReceivedCommands().stream().filter("appMobileDeviceUpdate"::equals).count());
            assertEquals(null, dialogIn(second.get()));
        } finally {
            web.stop();
        }
    }

    /**
     * A start of the app: the web model, the app's shared instance made once per process, is new.
     */
    private static ActivityController<? extends Activity> startApp() throws Exception {
        Field instance = WebDataModel.class.getDeclaredField("objWeb");
        instance.setAccessible(true);
        instance.set(null, null);
        return AndroidHost.launch();
    }

    private static CustomDialog dialogIn(Activity activity) {
        List<CustomDialog> dialogs = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), CustomDialog.class, null, dialogs);
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        collect(root, type, text, found);
        assertFalse("No " + text, found.isEmpty());
        return found.get(0);
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, null, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static <T extends View> void collect(View view, Class<T> type, String text, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, text, found);
            }
        }
    }

    /**
     * Web replies come on background threads: runs the main looper until the condition holds,
     * for up to 5 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out");
    }
}
