package com.valvirex.iidcontrolbase.data;

/**
 * How a routine of the menu file runs: NONE until the file says, SIMPLE (a single tool routine),
 * COMPLEX_CALL (a routine call), COMPLEX_TASK (a tool task) or PARENT_ELEMENT (a menu that holds
 * other routines).
 */
public enum RoutineDataType {
    NONE,
    SIMPLE,
    COMPLEX_CALL,
    COMPLEX_TASK,
    PARENT_ELEMENT
}
