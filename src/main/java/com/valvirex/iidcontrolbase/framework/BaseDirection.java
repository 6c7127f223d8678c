package com.valvirex.iidcontrolbase.framework;

/**
 * How BaseActivity.switchFragment brings in a new fragment: forward or back, with or without the slide animation, or as a plain replace.
 */
public enum BaseDirection {
    FORWARD,
    BACK,
    FORWARD_NO_ANIM,
    BACK_NO_ANIM,
    REPLACE
}
