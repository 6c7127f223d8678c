package com.valvirex.iidcontrolbase.framework;

/**
 * Text colour of a label made by GlobalFunctions.createLabel.
 */
public enum LabelColor {
    STANDARD,
    SECONDARY,
    POSITIVE,
    NEGATIVE,
    WARNING
}
