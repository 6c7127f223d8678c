package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * One restriction of a vehicle definition: the VIN characters from position (1-based) over length
 * must equal one of the comma-separated matches, or, when inverse, none of them.
 */
@Getter
@Setter
public class VehicleVinRestrictions {
    private int position = 1;
    private int length = 1;
    private String matches = "";
    private boolean inverse = false;
}
