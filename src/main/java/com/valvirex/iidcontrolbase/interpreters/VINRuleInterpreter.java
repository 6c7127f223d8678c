package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.HashMap;
import java.util.Locale;

/**
 * Decides a rule from the VIN of the connected vehicle. RuleXMLParser makes one for each
 * {@code <variant>} of vin_variants.xml.
 *
 * <p>The vehicle's value comes from the variant's source:</p>
 * <ul>
 * <li>{@link #SOURCE_YEAR} ("year"): the model year the VIN decodes to, as text ("2019").</li>
 * <li>{@link #SOURCE_PLATFORM} ("platform"): the platform code of the vehicle definition the VIN
 * matches.</li>
 * <li>{@link #SOURCE_POSITION} ("vin"): the VIN characters from position (1-based) over length;
 * when the variant lists codes, the characters are replaced by the value of the matching code
 * ({@code <code vin="G" value="ENG_36"/>}), otherwise they are the value.</li>
 * </ul>
 *
 * <p>A VIN that is invalid or matches no vehicle definition has no value, and the rule stays
 * undecided. The value found by the last interpretRule call is kept for getVehicleValue, so a
 * rule with an empty value can be interpreted only to read it (AssemblyFileXMLParser does so
 * for the model year).</p>
 */
public class VINRuleInterpreter extends RuleInterpreter {
    public static final String SOURCE_YEAR = "year";
    public static final String SOURCE_PLATFORM = "platform";
    public static final String SOURCE_POSITION = "vin";

    private final String vinSource;
    private final int position;
    private final int length;
    private final HashMap<String, String> codes;
    private String vehicleValue;

    /**
     * @param vinSource   SOURCE_YEAR, SOURCE_PLATFORM or SOURCE_POSITION.
     * @param position    First VIN character (1-based) for SOURCE_POSITION.
     * @param length      Number of VIN characters for SOURCE_POSITION.
     * @param codes       VIN characters (upper case) to value, for SOURCE_POSITION; may be empty.
     * @param description Readable name of what the rule checks, or null.
     */
    public VINRuleInterpreter(String vinSource, int position, int length, HashMap<String, String> codes, String description) {
        super(SOURCE_FIXED, null, description);
        this.vinSource = vinSource == null ? SOURCE_POSITION : vinSource;
        this.position = position;
        this.length = length;
        this.codes = codes == null ? new HashMap<>() : codes;
    }

    /**
     * The vehicle's value found by the last interpretRule call, or null when the VIN gave none.
     */
    public String getVehicleValue() {
        return vehicleValue;
    }

    @Override
    public int interpretRule(RuleData rule) {
        describeValue(rule);
        vehicleValue = valueFromVin();
        return compareValues(vehicleValue, rule);
    }

    private String valueFromVin() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (device == null || device.getUnalteredVin() == null) {
            return null;
        }

        VinData vin = VinData.createVin(device.getUnalteredVin());
        if (!vin.getValid() || !vin.interpretVIN()) {
            return null;
        }

        if (SOURCE_YEAR.equalsIgnoreCase(vinSource)) {
            return String.format(Locale.CANADA, "%d", vin.vehicleYear());
        }

        if (SOURCE_PLATFORM.equalsIgnoreCase(vinSource)) {
            return vin.vehiclePlatform();
        }

        String vinText = vin.getUnalteredVin();
        if (position < 1 || length < 1 || position - 1 + length > vinText.length()) {
            return null;
        }

        String characters = vinText.substring(position - 1, position - 1 + length).toUpperCase(Locale.ROOT);
        String coded = codes.get(characters);
        return coded != null ? coded : characters;
    }
}
