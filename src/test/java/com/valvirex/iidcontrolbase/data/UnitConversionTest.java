package com.valvirex.iidcontrolbase.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unit conversions: the app starts with the variant's default units, a unit the
 * user picks is saved (conversion.txt) and chosen again on the next start, and a value flagged for
 * conversion shows, and is entered, in the chosen unit while the others keep their own.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {

    @Test
    public void chosenUnitsAreKeptAndConvertTheValues() {
        CarDataModel model = CarDataModel.getSharedInstance();

        // BAS2 starts in imperial distances and speeds, with Celsius, kPa and N*m kept.
        assertEquals("mph", model.getConversionTypes().get("kph").getConvertedUnit());
        assertEquals("mi", model.getConversionTypes().get("km").getConvertedUnit());
        assertEquals(1f, model.getConversionTypes().get("C").getMultiplier(), 0);

        // The user picks Fahrenheit and bar as the unit list screen stores them; a preference no
        // conversion offers keeps the metric unit.
        ArrayList<UnitConversionData> temperatures = model.unitChoicesForUnit("c");
        assertEquals(2, temperatures.size());
        choose(model, temperatures.get(1));
        choose(model, model.unitChoicesForUnit("KPa").get(2));
        HashMap<String, String> preferences = model.getConversionPreferences();
        preferences.put("Nm", "furlong");
        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), preferences);

        // The next start reads the choices back.
        model.initWithContext(RuntimeEnvironment.getApplication());
        assertEquals(temperatures.get(1).getConvertedUnit(), model.getConversionTypes().get("C").getConvertedUnit());
        assertEquals("bar", model.getConversionTypes().get("KPa").getConvertedUnit());
        assertEquals("N*m", model.getConversionTypes().get("Nm").getConvertedUnit());
        assertEquals("mph", model.getConversionTypes().get("kph").getConvertedUnit());

        assertTrue(GapXMLParser.createParser("LV_IO").parseXML("<ecuValues>"
                + "<hardlv name=\"Coolant\" unit=\"C\" min=\"-40\" max=\"215\" converted=\"1\"/>"
                + "<hardlv name=\"Speed\" unit=\"kph\" max=\"300\" converted=\"1\"/>"
                + "<hardlv name=\"Boost\" unit=\"KPa\" decimals=\"1\" max=\"3000\" converted=\"1\"/>"
                + "<hardlv name=\"Board temperature\" unit=\"C\" max=\"100\"/>"
                + "</ecuValues>"));
        ValueData coolant = model.getSnowmobileArray().get(0);
        assertEquals("212", coolant.valueAsString(100));
        assertEquals(temperatures.get(1).getConvertedUnit(), coolant.getUnit());
        assertEquals(419f, coolant.getMaxValueDisplay(), 0.01);
        assertEquals(100, coolant.floatValueAsInt(212f));
        assertEquals("50", model.getSnowmobileArray().get(1).valueAsString(80));
        assertEquals("1.0", model.getSnowmobileArray().get(2).valueAsString(1013));
        ValueData board = model.getSnowmobileArray().get(3);
        assertEquals("100", board.valueAsString(100));
        assertEquals("C", board.getUnit());
        assertEquals("62 mi", model.convertK(100));
    }

    private static void choose(CarDataModel model, UnitConversionData item) {
        model.getConversionTypes().put(item.getBaseUnit(), item);
        model.getConversionPreferences().put(item.getBaseUnit(), item.getConvertedUnit());
        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), model.getConversionPreferences());
    }
}
