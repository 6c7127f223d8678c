/*
 * Wraps one image button in a ViewGroup that stretches it over the group's whole bounds and routes
 * its clicks to onAction, which does nothing here and is the hook subclasses override.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class SegmentedIconBarButton extends ViewGroup{

    private Button button;

    public SegmentedIconBarButton(Context context, Drawable drawable) {
        super(context);

        initButton(drawable);
    }

    /**
     * Resource-id variant; the button comes from createButtonWithImage.
     */
    public SegmentedIconBarButton(Context context, int drawableId) {
        super(context);

        initButton(drawableId);
    }

    /**
     * Replaces the button's background after construction, e.g. to show a selected state.
     */
    public void setButtonResource(int resId){
        button.setBackgroundResource(resId);
    }

    /**
     * Child coordinates are local to this group, so the button spans 0,0 to its width and height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        button.layout(0,0, right - left, bottom - top);
    }

    private void initButton(int drawableId){
       button = GlobalFunctions.createButtonWithImage(getContext(), drawableId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        addView(button);
    }

    /**
     * Empty-text IMAGE-style button with the drawable set as its background.
     */
    private void initButton(Drawable drawable){
        button = GlobalFunctions.createButton(getContext(), "", ButtonStyle.IMAGE);
        button.setBackground(drawable);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        addView(button);
    }


    /**
     * Called on each button click; override to act on it.
     */
    protected void onAction() {

    }
}
