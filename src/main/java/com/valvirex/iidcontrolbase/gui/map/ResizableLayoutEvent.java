package com.valvirex.iidcontrolbase.gui.map;

/**
 * Events ResizableLayout reports to its ResizableLayoutListener: a drag of the divider starting
 * and ending, and the panel switching to the left or to the right side.
 */
public enum ResizableLayoutEvent {
    MOVE_STARTED,
    MOVE_ENDED,
    SWITCH_TO_LEFT,
    SWITCH_TO_RIGHT
}
