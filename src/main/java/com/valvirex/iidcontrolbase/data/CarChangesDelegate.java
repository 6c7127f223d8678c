package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.model.CarEvent;

/**
 * Receives the changes made to the car data: ECUs report their changes as car events, and live
 * values report when they are selected or deselected.
 */
public interface CarChangesDelegate {

    /**
     * Called when something in the car data changed.
     */
    void notifyCarDelegate(CarEvent updateType);

    /**
     * Called when a live value is selected (isSelected true) or deselected (false).
     */
    void notifyLVSelection(ValueData valueData, boolean isSelected);
}
