package com.valvirex.iidcontrolbase.framework;

/**
 * Look of a text field made by GlobalFunctions.createEditText.
 */
public enum EditTextStyle {
    BACKGROUNDLESS,
    WITH_BACKGROUND,
    Dialog
}
