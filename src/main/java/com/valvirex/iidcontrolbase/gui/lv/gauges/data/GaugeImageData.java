package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.graphics.drawable.Drawable;

import lombok.Getter;
import lombok.Setter;

/**
 * An image element. The image is given either directly (setDrawable / setDrawableLight) or as an
 * image file path, read the first time it is asked for. An icon element shows the icon of the
 * bound value in front of the image.
 */
@Setter
public class GaugeImageData extends GaugeVisualData {
    private Drawable drawable;
    private Drawable drawableLight;
    /** Path of the image file, e.g. inside an unpacked gauge pack. */
    @Getter private String imagePath;
    /** Path of the image used in light display mode. */
    @Getter private String imagePathLight;
    @Getter private boolean icon;

    /**
     * The standard image, or null when there is none.
     */
    public Drawable getDrawable() {
        if (drawable == null && imagePath != null) {
            drawable = Drawable.createFromPath(imagePath);
        }
        return drawable;
    }

    /**
     * The light display mode image, or null when there is none.
     */
    public Drawable getDrawableLight() {
        if (drawableLight == null && imagePathLight != null) {
            drawableLight = Drawable.createFromPath(imagePathLight);
        }
        return drawableLight;
    }
}
