/*
 * Throws an uncaught exception on a worker thread and follows the crash report from the
 * AppCrashedHandler through AppCrashedActivity to the mail and the restart. The application's own
 * handler is swapped for a subclass whose endProcess only sets a flag, and it is put back in a
 * finally block. The order of the steps matters: throw, join, check the started intent, idle, and
 * only then tap the activity's buttons.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.valvirex.iidcontrolbase.framework.AppCrashedActivity;
import com.valvirex.iidcontrolbase.framework.AppCrashedHandler;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The crash report: an uncaught exception reaches the AppCrashedHandler the application
 * installs, AppCrashedActivity opens with the crash, mails it as a bug report and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public AppSession app = new AppSession();

    /**
     * Field initializers run in textual order, so app is already assigned when LvSteps receives
     * it.
     */
    private final LvSteps lv = new LvSteps(app);

    @Test
    public void crashIsShownMailedAndTheAppRestarts() throws Exception {
        app.launch();
        Application application = RuntimeEnvironment.getApplication();
        // The installed handler is kept both to check its type and to restore it afterwards.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof AppCrashedHandler);

        // The handler as the application builds it, except that it leaves the test's process alive.
        boolean[] ended = {false};
        // The flag is a one-element array because the anonymous class can only capture effectively
        // final locals.
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashedHandler(application) {
            @Override
            protected void endProcess() {
                ended[0] = true;
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("gauge index 99");
            }, "worker");
            worker.start();
            // join returns only after the worker has died, and the uncaught handler runs on that
            // thread before it ends, so ended[0] is set and visible after this line.
            worker.join();
        } finally {
            // Restoring the handler in finally keeps later code on the application's handler even
            // if join is interrupted.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertTrue(ended[0]);

        // peek leaves the intent in the queue, so the later nextStartedElsewhere call reads the
        // mail and not this one.
        Intent shown = shadowOf(application).peekNextStartedActivity();
        assertEquals(AppCrashedActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("error").contains("gauge index 99"));
        // Idling lets Robolectric actually start the activity named by the intent.
        app.idle(300);
        assertTrue(app.top() instanceof AppCrashedActivity);

        lv.tap(application.getString(R.string.settings_bug_report));
        // The started intent wraps the mail in EXTRA_INTENT.
        Intent mail = app.nextStartedElsewhere().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(application.getString(R.string.email_subject_bug_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The last attached URI holds the crash report, and its content is read back as text.
        String report = SettingsJobsTest.attachment(attached.get(attached.size() - 1));
        assertTrue(report, report.contains("IllegalStateException: gauge index 99"));
        // "worker" is the name given to the thread when it was built, so the report records the
        // thread the exception came from.
        assertTrue(report, report.contains("Thread: worker"));

        lv.tap(application.getString(R.string.yes_string));
        assertTrue(lv.screen() instanceof DeviceConnectionFragment);
        // A null extras bundle shows that the restarted activity does not carry the crash text
        // along.
        assertEquals(null, app.top().getIntent().getExtras());
    }
}
