package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Type of a routine operand as RoutineInfo reads it: a hexadecimal value written "0x...", a
 * decimal integer, or a decimal number with a fraction.
 */
public enum RoutineDataType {
    Hex,
    Int,
    Float
}
