package com.valvirex.iidcontrolbase.model;

/**
 * Receives the events of the tool connection. Registered with BluetoothControlModel.addListener.
 */
public interface BluetoothDataListener {

    /**
     * Called once for each connection event.
     *
     * @param event what happened on the connection
     */
    void notifyBluetooth(BluetoothEvent event);
}
