package com.valvirex.iidcontrolbase.gui.custom;

import com.valvirex.iidcontrolbase.data.SizeData;

/**
 * A view shown inside a dialog that chooses its own size within the room the dialog offers.
 */
public interface CustomViewDialogInterface {

    /**
     * Gives the size this view wants, no larger than the given bounds.
     *
     * @param maxWidth  the widest the view may be, in pixels
     * @param maxHeight the highest the view may be, in pixels
     * @return the wanted size, in pixels
     */
    SizeData calculateSizeWithinBounds(int maxWidth, int maxHeight);
}
