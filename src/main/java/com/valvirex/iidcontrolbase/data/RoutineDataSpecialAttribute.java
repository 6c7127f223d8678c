package com.valvirex.iidcontrolbase.data;

/**
 * Special attributes of a routine, each one bit of RoutineData's specialAttribute.
 */
public enum RoutineDataSpecialAttribute {
    HAS_AIR_SUSPENSION(0x01);

    public final int value;

    RoutineDataSpecialAttribute(int value) {
        this.value = value;
    }
}
