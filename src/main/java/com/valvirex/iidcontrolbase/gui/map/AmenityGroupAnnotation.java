/*
 * Groups amenities in one list that callers fill and read through the returned live reference.
 */
package com.valvirex.iidcontrolbase.gui.map;

import java.util.ArrayList;

public class AmenityGroupAnnotation {
    private final ArrayList<AmenityData> amenities = new ArrayList<AmenityData>();
    public ArrayList<AmenityData> getAmenities() { return amenities; }

    AmenityGroupAnnotation() {}
}
