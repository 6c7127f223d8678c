package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Live value favourites: the user makes a favourite list, adds values of an ECU to it,
 * selects them and saves the selection; the list is stored in the vehicle's favourite file, and
 * once read back (as loading the vehicle does) the list loads the saved selection, ready to view.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveValueFavoritesTest {

    @Rule
    public AppSession app = new AppSession();

    @Test
    public void aFavouriteListSavesItsSelectionAndLoadsIt() throws Exception {
        LvSteps lv = new LvSteps(app);
        app.connect();
        lv.row("Live values");
        lv.row("Values");
        lv.tap("New favourite list");
        lv.type("Engine list", "OK");
        lv.tap("Modify list");
        lv.tap("Add to list");
        lv.row("Engine");
        lv.row("Engine speed");
        lv.row("Coolant temperature");
        lv.back();
        lv.back();
        lv.tap("Done");
        assertTrue(lv.texts().toString(), lv.texts().containsAll(List.of("Engine list", "Engine speed", "Coolant temperature")));
        lv.row("Engine speed");
        lv.row("Coolant temperature");
        lv.tap("Save");
        assertTrue(lv.texts().contains("Saved"));
        lv.back();
        lv.back();

        // The vehicle's favourites are read back from their file, as loading the vehicle does
        CarDataModel.getSharedInstance().loadFavoriteFile();
        lv.row("Values");
        lv.row("Engine list");
        assertTrue(lv.texts().contains("Select values (0/8)"));
        lv.tap("Load");
        assertTrue(lv.texts().toString(), lv.texts().contains("Select values (2/8)"));
        lv.tap("View");
        app.idle(500);
        List<String> shown = new ArrayList<>();
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            shown.add(value.getName());
        }
        assertTrue(lv.screen() instanceof LVDisplayFragment);
        assertEquals(List.of("Engine speed", "Coolant temperature"), shown);
    }
}
