package com.valvirex.iidcontrolbase.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.valvirex.iidcontrolbase.framework.ButtonStyle;

import java.util.ArrayList;

/**
 * Push button made by GlobalFunctions.createButton and createButtonWithImage. It remembers its
 * {@link ButtonStyle}, draws an image resource inset by its own image padding, and never takes the
 * focus from the views it is told to ignore (the field of a search box keeps its focus when the
 * clear button is pressed).
 */
public class PaddedButton extends Button implements IgnoreFocus {

    private ButtonStyle buttonStyle = ButtonStyle.TEXT;
    private Drawable theImage;
    private int imagePaddingLeft, imagePaddingTop, imagePaddingRight, imagePaddingBottom;
    private final ArrayList<View> ignoredViews = new ArrayList<>();

    public PaddedButton(Context context) {
        super(context);
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    /**
     * Stores the style only; GlobalFunctions.setButtonStyle applies its look.
     */
    public void setButtonStyle(ButtonStyle style) {
        buttonStyle = style;
    }

    /**
     * Change the padding of the image
     * @param left The amount, in pixels, to pad on the left
     * @param top The amount, in pixels, to pad on the top
     * @param right The amount, in pixels, to pad on the right
     * @param bottom The amount, in pixels, to pad on the bottom
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        imagePaddingLeft = left;
        imagePaddingTop = top;
        imagePaddingRight = right;
        imagePaddingBottom = bottom;
        invalidate();
    }

    /**
     * A view whose focus this button keeps: while it has the focus, pressing the button leaves it
     * there.
     */
    public void addViewToIgnore(View view) {
        ignoredViews.add(view);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean performClick() {
        View focused = null;
        for (View view : ignoredViews) {
            if (view.hasFocus()) {
                focused = view;
            }
        }
        boolean handled = super.performClick();
        if (focused != null && !focused.hasFocus()) {
            focused.requestFocus();
        }
        return handled;
    }

    /**
     * The image is drawn by onDraw inside the image padding instead of as the background.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(0);
        theImage = resid == 0 ? null : getContext().getResources().getDrawable(resid, getContext().getTheme());
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (theImage != null && theImage.isStateful()) {
            theImage.setState(getDrawableState());
            invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (theImage != null) {
            theImage.setBounds(imagePaddingLeft, imagePaddingTop,
                    getWidth() - imagePaddingRight, getHeight() - imagePaddingBottom);
            theImage.draw(canvas);
        }
        // The image is drawn first so the text lands on top of it.
        super.onDraw(canvas);
    }
}
