package com.valvirex.iidcontrolbase.framework;

/**
 * The place on the BaseActivity screen where a fragment is shown: the left or right pane, the left
 * pane over the full width, the bottom pane, or one of the two side sliders.
 */
public enum BaseDestination {
    LEFT,
    LEFT_FULL,
    LEFT_NO_SWITCH,
    RIGHT,
    BOTTOM,
    LEFT_SLIDER,
    RIGHT_SLIDER
}
