package com.valvirex.iidcontrolbase.gui;

/**
 * Two modes only; the enum holds no data or behaviour.
 */
public enum HUDMode
{
    ONE_WARNING,
    TASK
}
