package com.valvirex.iidcontrolbase.gui.custom;

/**
 * Combination of buttons shown in a dialog.
 */
public enum DialogButtons {
    /**
     * Reordering these constants changes ordinal() and the order of values().
     */
    YES_NO,
    CONTINUE_ABORT,
    CONTINUE,
    ABORT,
    SKIP,
    /* No button. */
    NONE,
    YES_NO_REVERSED
}
