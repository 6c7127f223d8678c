package com.valvirex.iidcontrolbase.framework;

/**
 * Size, weight and alignment of a label made by GlobalFunctions.createLabel.
 */
public enum LabelStyle {
    SMALL,
    SMALL_CENTERED,
    SMALL_RIGHT,
    STANDARD,
    STANDARD_CENTERED,
    STANDARD_RIGHT,
    LARGE,
    LARGE_CENTERED,
    TITLE,
    TITLE_LARGE,
    TABLE_HEADER,
    ERROR
}
