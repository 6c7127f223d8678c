package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.gui.EcuValidationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * ECU validation: from the menu's ECU validation element (type 17) the screen lists the
 * vehicle's ECUs as the tool found them, and "Validate all" has the tool scan the ECUs again: an
 * ECU that stopped answering is shown as such. (The loading reaches the assembly scan only for a
 * tool with the pathfinder feature, which nothing in this app sets: see the report.)
 */
@RunWith(RobolectricTestRunner.class)
public class EcuValidationTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void validateAllRescansTheEcus() throws Exception {
        BaseActivity menu = app.connect();
        app.clickRow("Service");
        app.idle(500);
        app.clickRow(menu.getString(R.string.ecu_validation_string));
        app.waitFor(() -> app.fragment(EcuValidationFragment.class) != null, 3000);
        String validated = menu.getString(R.string.validate_validated);
        assertEquals(List.of("Engine", validated, "Transmission", validated), rows());

        // The transmission stops answering; the user validates again
        app.tool.getState().ecu(1).setFitted(false);
        int sent = app.tool.getReceivedFrames().size();
        app.click(menu.getString(R.string.validate_all));
        app.idle(1000);
        assertTrue(app.tool.getReceivedFrames().subList(sent, app.tool.getReceivedFrames().size()).stream()
                .anyMatch(frame -> frame.type == 0x08 && frame.subtype == 0x1A && frame.payload[0] == (byte) 0xFF));
        assertEquals(List.of("Engine", validated, "Transmission", menu.getString(R.string.validate_no_response)), rows());
    }

    /**
     * The texts of the validation list, from the first ECU on.
     */
    private List<String> rows() {
        List<String> texts = app.texts();
        return texts.subList(texts.indexOf("Engine"), texts.indexOf("Engine") + 4);
    }
}
