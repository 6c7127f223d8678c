package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The rounded box behind the loupe, the text field and the delete button of a CustomSearchBox:
 * filled with one colour, its ends rounded by half its height (at most 10dp).
 */
public class CustomSearchBoxBackgroundDrawable extends Drawable {

    private final Paint paint;
    private final RectF box = new RectF();
    private final float maxRadius;

    /**
     * @param context The context, for the size of a dp
     * @param color   The fill colour
     */
    public CustomSearchBoxBackgroundDrawable(Context context, int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        maxRadius = GlobalFunctions.getDIP(context, 10);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        box.set(bounds);
        float radius = Math.min(maxRadius, bounds.height() / 2f);
        canvas.drawRoundRect(box, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
