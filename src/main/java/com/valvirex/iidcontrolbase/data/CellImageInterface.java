package com.valvirex.iidcontrolbase.data;

import android.graphics.drawable.Drawable;

/**
 * Gives the image a list cell shows for a value.
 */
public interface CellImageInterface {

    /**
     * Returns the image shown in the cell of the given value.
     */
    Drawable getImage(ValueData value);
}
