package com.valvirex.iidcontrolbase.data;

/**
 * The menu a routine belongs to: the service (test) routines or the calibrations.
 */
public enum RoutineDataCategory {
    SERVICE,
    CALIBRATION
}
