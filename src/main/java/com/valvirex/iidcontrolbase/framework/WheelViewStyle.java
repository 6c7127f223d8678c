package com.valvirex.iidcontrolbase.framework;

/**
 * Look of a wheel made by GlobalFunctions.createWheelView: on a screen or in a dialog.
 */
public enum WheelViewStyle {
    REGULAR,
    DIALOG
}
