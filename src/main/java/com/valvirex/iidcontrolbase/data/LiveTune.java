package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One tune of a live tune pack: its name, its index in the tool (the value the jukebox selects),
 * whether the user shows it in the chooser, and its picture and thumbnail (PNG or JPEG data in
 * Base64, as the pack file carries them). A tune without a picture is drawn as its name.
 */
@Getter
@Setter
public class LiveTune {
    private String tuneName = "";
    private int index = 0;
    private boolean shown = true;
    private String imageData = "";
    private String thumbImageData = "";

    /** The picture kept by getImage(context, true) until freeImage. */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Drawable cachedImage;

    /**
     * The tune's picture. With keep, the picture is kept until freeImage, so the next calls
     * return the same drawable without decoding it again.
     */
    public Drawable getImage(Context context, boolean keep) {
        if (cachedImage != null) {
            return cachedImage;
        }
        Drawable image = decode(context, imageData);
        if (image == null) {
            image = GlobalFunctions.createImageForTitle(context, tuneName);
        }
        if (keep) {
            cachedImage = image;
        }
        return image;
    }

    /**
     * The tune's thumbnail, or null when the pack has none.
     */
    public Drawable getThumbImage(Context context) {
        return decode(context, thumbImageData);
    }

    /**
     * Drops the picture kept by getImage.
     */
    public void freeImage() {
        cachedImage = null;
    }

    private static Drawable decode(Context context, String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(data);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }
}
