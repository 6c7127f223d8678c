package com.valvirex.iidcontrolbase.framework;

/**
 * Look of a plain view made by GlobalFunctions.createView.
 */
public enum ViewStyle {
    BACKGROUND,
    FILLER,
    LINE,
    OVERLAY
}
