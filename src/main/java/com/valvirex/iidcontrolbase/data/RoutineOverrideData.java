package com.valvirex.iidcontrolbase.data;

import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * A title that the menu file gives to one routine variant, in place of the routine's own title.
 * It is found by the same key as the routine: "routineID_overrideID".
 */
@Getter
@Setter
public class RoutineOverrideData {
    private int routineID = 0;
    private int overrideID = 0;
    private String title = "";

    /**
     * The key shared with RoutineData.getOverrideKey, e.g. "12_3".
     */
    public String getOverrideKey() {
        return String.format(Locale.CANADA, "%d_%d", routineID, overrideID);
    }
}
