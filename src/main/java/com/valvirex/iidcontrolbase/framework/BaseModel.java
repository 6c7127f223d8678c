package com.valvirex.iidcontrolbase.framework;

/**
 * The screen size model of an activity, chosen by BaseActivity from the display size.
 */
public enum BaseModel {
    PHONE,
    PHABLET,
    TABLET
}
