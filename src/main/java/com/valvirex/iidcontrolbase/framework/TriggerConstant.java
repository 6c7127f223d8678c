package com.valvirex.iidcontrolbase.framework;

/**
 * The kind of trigger LVTriggerSelectionFragment edits: an event trigger or a start/stop trigger.
 */
public enum TriggerConstant {
    EVENT,
    START_STOP
}
