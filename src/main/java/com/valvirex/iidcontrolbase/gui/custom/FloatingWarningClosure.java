package com.valvirex.iidcontrolbase.gui.custom;

/**
 * Called back by a FloatingWarningView when its warning has been shown and is being removed.
 */
public interface FloatingWarningClosure {

    /**
     * Called once, when the warning is removed from the screen.
     */
    void finishedDisplay();
}
