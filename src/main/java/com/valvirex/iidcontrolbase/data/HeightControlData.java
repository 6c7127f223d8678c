package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of the height control as the tool reports it: the height read at each of the four
 * wheels (as text), whether the system is on, whether it is cooling down, and the mode of its
 * button.
 */
@Getter
@Setter
public class HeightControlData {
    private String currentTireA = "";
    private String currentTireB = "";
    private String currentTireC = "";
    private String currentTireD = "";
    private boolean on = false;
    private boolean cooling = false;
    private HeightControlButtonState serialMode = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
}
