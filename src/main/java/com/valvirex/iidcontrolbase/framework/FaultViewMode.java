package com.valvirex.iidcontrolbase.framework;

/**
 * Whether the fault screens list the faults of all ECUs or of one ECU.
 */
public enum FaultViewMode {
    ALL,
    ONE_ECU
}
