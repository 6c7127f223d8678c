package com.valvirex.iidcontrolbase.model;

/**
 * Receives the changes of the vehicle data. Registered with CarDataModel.addListener; CarDataModel
 * notifies every listener on the main thread.
 */
public interface CarDataListener {

    /**
     * Called once for each change of the vehicle data.
     *
     * @param event what changed
     */
    void notifyCar(CarEvent event);
}
