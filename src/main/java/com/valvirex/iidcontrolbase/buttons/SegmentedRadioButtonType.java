package com.valvirex.iidcontrolbase.buttons;

/**
 * The place of a SegmentedRadioButton in its SegmentedRadioGroup, which sets the rounded corners
 * of the segment.
 */
public enum SegmentedRadioButtonType {
    /** The first segment: rounded on the left. */
    LEFT,
    /** A middle segment: square. */
    CENTER,
    /** The last segment: rounded on the right. */
    RIGHT
}
