package com.valvirex.iidcontrolbase.framework;

/**
 * What kind of file the serialised data currently being read or written belongs to (set by CarDataModel, read by EcuData).
 */
public enum FileMode {
    CAR_DATA,
    DEVICE_DATA,
    GRAPH_DATA
}
