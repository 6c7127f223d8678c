package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.RadioButton;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

/**
 * One segment of a segmented control (SegmentedRadioGroup): a radio button drawn as a framed
 * segment in the segmented border colour, filled with that colour while checked. Its type gives
 * the rounded corners of the segment.
 */
public class SegmentedRadioButton extends RadioButton {

    private final SegmentedRadioButtonType type;
    private OnCheckedChangeListener checkedChangeListener;

    private int imagePaddingLeft;
    private int imagePaddingTop;
    private int imagePaddingRight;
    private int imagePaddingBottom;

    public SegmentedRadioButton(Context context, SegmentedRadioButtonType type) {
        super(context);
        this.type = type;

        // No radio circle: the segment itself shows the state.
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        int padding = GlobalFunctions.getDIP(context, 6);
        setPadding(padding, 0, padding, 0);

        int border = GlobalFunctions.colorForAttribute(context, R.attr.color_segmented_border);
        int checkedText = GlobalFunctions.colorForAttribute(context, R.attr.color_background);
        setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{checkedText, border}));

        updateBackground();
    }

    /**
     * Insets the drawn segment inside the button, so the segment can be smaller than the room the
     * button is given.
     *
     * @param left   the inset on the left, in pixels
     * @param top    the inset on the top, in pixels
     * @param right  the inset on the right, in pixels
     * @param bottom the inset on the bottom, in pixels
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        imagePaddingLeft = left;
        imagePaddingTop = top;
        imagePaddingRight = right;
        imagePaddingBottom = bottom;
        updateBackground();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Checks or unchecks this segment without calling its listener, for a selection made by code.
     */
    void setCheckedSilently(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void updateBackground() {
        int border = GlobalFunctions.colorForAttribute(getContext(), R.attr.color_segmented_border);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, createSegment(border, border));
        states.addState(new int[]{}, createSegment(Color.TRANSPARENT, border));

        setBackground(new InsetDrawable(states, imagePaddingLeft, imagePaddingTop, imagePaddingRight, imagePaddingBottom));
    }

    private GradientDrawable createSegment(int fill, int border) {
        float r = GlobalFunctions.getDIP(getContext(), 5);
        float[] radii;
        if (type == SegmentedRadioButtonType.LEFT) {
            radii = new float[]{r, r, 0, 0, 0, 0, r, r};
        } else if (type == SegmentedRadioButtonType.RIGHT) {
            radii = new float[]{0, 0, r, r, r, r, 0, 0};
        } else {
            radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        }

        GradientDrawable segment = new GradientDrawable();
        segment.setShape(GradientDrawable.RECTANGLE);
        segment.setCornerRadii(radii);
        segment.setColor(fill);
        segment.setStroke(GlobalFunctions.getDIP(getContext(), 1), border);
        return segment;
    }
}
