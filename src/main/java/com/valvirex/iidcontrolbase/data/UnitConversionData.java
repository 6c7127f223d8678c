package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A conversion from a base unit (as values carry it, e.g. "kph") to the unit the user wants to
 * see (e.g. "mph"): converted = base * multiplier + offset.
 */
@Getter
@Setter
public class UnitConversionData {
    private String baseUnit = "";
    private String convertedUnit = "";
    private String description = "";
    private float multiplier = 1;
    private float offset = 0;

    /**
     * Converts a value in the base unit into the converted unit.
     */
    public double convertTo(double value) {
        return value * multiplier + offset;
    }

    /**
     * Converts a value in the converted unit back into the base unit.
     */
    public double convertFrom(double value) {
        if (multiplier == 0) {
            return value;
        }
        return (value - offset) / multiplier;
    }
}
