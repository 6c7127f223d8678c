package com.valvirex.iidcontrolbase.model;

/**
 * Told when the debug information of the tool connection changed. Registered with
 * BluetoothControlModel.addDebugListener.
 */
public interface GapDebugListener {

    /**
     * Called when new debug information is available.
     */
    void notifyDebug();
}
