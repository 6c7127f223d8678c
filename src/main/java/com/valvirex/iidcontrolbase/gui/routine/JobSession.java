package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Diagnostic session a routine sequence asks for: none in particular, the default session, or the
 * extended session locked or unlocked.
 */
public enum JobSession {
    Ignore,
    Default,
    ExtendedLocked,
    ExtendedUnlocked
}
