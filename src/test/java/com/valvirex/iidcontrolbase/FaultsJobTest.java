package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.fault.FaultFragment;
import com.valvirex.iidcontrolbase.gui.fault.FaultSelectionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Faults: from the main menu the tool's fault codes show per ECU with their texts, the read
 * is uploaded to the web service, the export by e-mail and by print carries the faults, and
 * clearing removes them from the tool so that the next read shows none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FaultsJobTest.LoadingWebView.class, FaultsJobTest.RecordingPrintManager.class})
public class FaultsJobTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void faultsShowUploadExportAndClear() throws Exception {
        BaseActivity activity = app.connect();
        app.clickRow("Faults");
        app.waitFor(() -> !app.web.getUploads("appUploadFaults").isEmpty(), 5000);

        // The read reaches the web service with every fault the tool holds
        String uploaded = app.web.getUploads("appUploadFaults").get(0).getFields().get("data");
        assertTrue(uploaded, uploaded.contains("P0128") && uploaded.contains("P0562") && uploaded.contains("P0700"));

        // Per ECU: the list counts them, the ECU's screen shows each code with its text
        app.click(activity.getString(R.string.fault_show_all_ecus));
        List<String> ecus = app.texts();
        assertTrue(ecus.toString(), ecus.contains("Engine") && ecus.contains("HSCAN - 2 faults") && ecus.contains("HSCAN - 1 fault"));
        app.clickRow("Engine");
        app.idle(500);
        assertNotNull(app.fragment(FaultSelectionFragment.class));
        assertTrue(app.texts().toString(), app.texts().contains("P0128 - Coolant thermostat below regulating temperature (2F)")
                && app.texts().contains("P0562 - System voltage low (08)"));
        app.top().onBackPressed();
        app.idle(500);
        assertNotNull(app.fragment(FaultFragment.class));

        // Export by e-mail: the chooser carries the mail with the faults
        exportButton(activity).performClick();
        app.view(activity.getString(R.string.email_title)).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("P0128 - Coolant thermostat below regulating temperature (2F)") && body.contains("P0700"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.tool.getState().getVin()));
        app.idle(300);

        // Export by print: a print job of the page that lists the faults
        exportButton(activity).performClick();
        app.click(activity.getString(R.string.print));
        app.idle(500);
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertTrue(LoadingWebView.lastPage, LoadingWebView.lastPage.contains("P0562 - System voltage low (08)")
                && LoadingWebView.lastPage.contains("Transmission"));
        app.top().onBackPressed();
        app.idle(300);

        // Clearing empties the tool, and the next read shows no fault on either ECU
        app.click(activity.getString(R.string.faults_clear));
        app.waitFor(() -> app.tool.getState().faultCount() == 0, 3000);
        assertEquals(0, app.tool.getState().faultCount());
        View clear = app.view(activity.getString(R.string.faults_clear));
        ViewGroup bar = (ViewGroup) clear.getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        app.waitFor(() -> app.web.getUploads("appUploadFaults").size() == 2, 5000);
        app.idle(500);
        List<String> after = app.texts();
        assertEquals(after.toString(), 2, after.stream().filter("HSCAN - No faults"::equals).count());
    }

    /**
     * The e-mail button left of the clear button in the fault screen's bar.
     */
    private View exportButton(BaseActivity activity) {
        View clear = app.view(activity.getString(R.string.faults_clear));
        return ((ViewGroup) clear.getParent()).getChildAt(0);
    }

    /**
     * Android's WebView as far as printing needs it: a page loaded from data finishes loading
     * (the client hears onPageFinished), and the last page is kept for the test.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        static String lastPage = "";

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            lastPage = data;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * The system's print service: it takes each print job, kept by name for the test.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }
}
