package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The handler of uncaught exceptions that GapApplication installs. On a crash it writes the crash
 * report (app version, device, thread and stack trace) to unexpectedError.txt in the app's
 * external files folder, opens AppCrashedActivity with the report in its "error" extra, so the
 * user can send it as a bug report and restart, and then ends the process.
 */
public class AppCrashedHandler implements Thread.UncaughtExceptionHandler {

    /** Name of the file the report is written to, the one AppCrashedActivity attaches. */
    private static final String CRASH_FILE_NAME = "unexpectedError.txt";
    /** Extra of the AppCrashedActivity intent that holds the report. */
    private static final String EXTRA_ERROR = "error";

    private final Context context;

    /**
     * @param context The application context, used to start AppCrashedActivity
     */
    public AppCrashedHandler(Context context) {
        this.context = context;
    }

    /**
     * Saves the report, opens AppCrashedActivity with it and ends the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String report = crashReport(thread, throwable);
        try {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Uncaught exception: " + throwable);
            GlobalFunctions.saveFileAsString(new File(GlobalFunctions.getExternalStorageDirectory()
                    + File.separator + CRASH_FILE_NAME), report);

            Intent intent = new Intent(context, AppCrashedActivity.class);
            intent.putExtra(EXTRA_ERROR, report);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable reportFailure) {
            // Nothing more can be done for the report; the process still ends below.
            reportFailure.printStackTrace();
        }
        endProcess();
    }

    /**
     * Builds the text of the report.
     */
    String crashReport(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));

        String appName = GlobalFunctions.customSettings != null ? GlobalFunctions.customSettings.FULL_APP_NAME() : "";
        return String.format(Locale.CANADA, "%s%n%s%nDevice: %s %s, Android %s (API %d)%nThread: %s%n%n%s",
                appName,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA).format(new Date()),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                thread != null ? thread.getName() : "",
                trace);
    }

    /**
     * Ends the process the usual way for an app that handles its own crashes: the system then
     * starts the new activity in a fresh process.
     */
    protected void endProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
