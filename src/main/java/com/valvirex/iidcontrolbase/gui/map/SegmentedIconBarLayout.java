package com.valvirex.iidcontrolbase.gui.map;

import android.content.res.Resources;

/**
 * Layout options shared by a SegmentedIconBarView and its sections: the bar direction, whether
 * separators are drawn between sections and between rows, and the size of one button in pixels.
 */
public class SegmentedIconBarLayout {
    /**
     * Side of one square button, in dip.
     */
    private static final int MIN_BUTTON_SIZE_DIP = 48;

    private boolean vertical = false;
    private boolean hasSectionSeparators = true;
    private final boolean hasRowSeparators = true;
    private final int minButtonSize;

    public SegmentedIconBarLayout() {
        minButtonSize = Math.round(MIN_BUTTON_SIZE_DIP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns true when the bar runs top to bottom, false when it runs left to right.
     */
    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * Returns true when a separator line is drawn between neighbouring sections of a row.
     */
    public boolean hasSectionSeparators() {
        return hasSectionSeparators;
    }

    public void setHasSectionSeparators(boolean hasSectionSeparators) {
        this.hasSectionSeparators = hasSectionSeparators;
    }

    /**
     * Returns true when a separator line is drawn at the start of every row of sections.
     */
    public boolean hasRowSeparators() {
        return hasRowSeparators;
    }

    /**
     * Returns the side of one button in pixels (48 dip).
     */
    public int getMinButtonSize() {
        return minButtonSize;
    }
}
