package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.DebugFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The debug overlay: it opens the ways the code opens it (connecting to a tool whose state
 * needs attention, and the tool handing over its log), shows the tool's debug traffic and mails
 * the log.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {

    @Rule
    public AppSession app = new AppSession();

    private final LvSteps lv = new LvSteps(app);

    @Test
    public void overlayOpensShowsTheTrafficAndMailsIt() throws Exception {
        // A tool whose state needs attention (0x08): connecting to it opens the overlay.
        app.tool.getState().setToolStateFlags(0x08);
        BaseActivity activity = app.launch();
        app.click(activity.getString(R.string.device_connection_search_not_pressed));
        app.idle(100);
        assertTrue(app.tool.answerScan(activity));
        app.idle(2000);
        assertEquals("android.companiondevice.CHOOSER", app.nextStartedElsewhere().getAction());
        app.clickRow("New tool");
        lv.tap(app.top().getString(R.string.yes_string));
        app.waitFor(() -> lv.screen() instanceof DebugFragment, 2000);
        assertTrue(lv.screen() instanceof DebugFragment);
        DebugFragment overlay = (DebugFragment) lv.screen();

        // The traffic the tool reports shows as it comes.
        app.tool.send(0x07, 0x00, text("TX 7E0 02 01 0C"));
        app.tool.send(0x06, 0x00, text("RX 7E8 04 41 0C 1A F8"));
        app.tool.send(0x25, 0x00, text("ECU 1 asleep"));
        app.idle(300);
        String shown = LvSteps.shownTexts(overlay.getView()).toString();
        assertTrue(shown, shown.contains("TX 7E0 02 01 0C\nRX 7E8 04 41 0C 1A F8\nECU 1 asleep"));

        lv.tap(app.top().getString(R.string.send_email));
        Intent mail = app.nextStartedElsewhere();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(app.tool.getState().getVin()));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("RX 7E8 04 41 0C 1A F8"));

        // The tool hands over its log: the overlay opens again, over the first, to show it.
        app.tool.send(0x25, 0x01, null);
        app.idle(300);
        assertTrue(lv.screen() instanceof DebugFragment);
        assertTrue(lv.screen() != overlay);
        shown = LvSteps.shownTexts(lv.screen().getView()).toString();
        assertTrue(shown, shown.contains("ECU 1 asleep"));
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
