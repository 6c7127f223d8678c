/*
 * Lays out a vehicle top-view image with eight auto-fitting text labels around it, sized to
 * whatever space the parent grants. init creates the image and labels and adds them in a fixed
 * order, image first, which onMeasure relies on when it indexes children 1 to 8. onMeasure
 * searches for an image box and label size that fit, and records in usesAlternateLayout whether
 * the labels go beside the image or above and below it. onLayout reads that flag to place each
 * label against the image edges.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

public class LVFourValuesViewGroup extends ViewGroup {
    /**
     * Outer labels (upperLeft, upperRight, lowerLeft, lowerRight) sit at the image corners and use
     * the first graph color; each middle label is stacked against its outer partner, on the side
     * away from the corner, and uses the second color.
     */
    private AutoFitTextView upperLeft, upperMiddleLeft,
            upperRight, upperMiddleRight,
            lowerLeft, lowerMiddleLeft,
            lowerRight, lowerMiddleRight;

    private ImageView carImage;
    /**
     * Written by every onMeasure pass and read by the next onLayout; false puts label columns left
     * and right of the image, true puts label rows above and below it.
     */
    private boolean usesAlternateLayout = false;

    public LVFourValuesViewGroup(Context context) {
        this(context, null, 0);
    }

    public LVFourValuesViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVFourValuesViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        carImage = new ImageView(getContext());
        carImage.setImageResource(R.drawable.vehicle_top);

        upperLeft = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        upperRight = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        lowerLeft = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        lowerRight = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        upperMiddleLeft = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        upperMiddleRight = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        lowerMiddleLeft = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);
        lowerMiddleRight = GlobalFunctions.createAutoFitLabel(
                getContext(),
                "",
                LabelStyle.STANDARD_CENTERED);

        // Text colors are resolved from theme attributes of the given context, so the labels
        // follow the active theme.
        int graphZeroColor = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_four_color_0);
        int graphOneColor = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_four_color_1);

        upperLeft.setTextColor(graphZeroColor);
        upperRight.setTextColor(graphZeroColor);
        lowerLeft.setTextColor(graphZeroColor);
        lowerRight.setTextColor(graphZeroColor);

        upperMiddleLeft.setTextColor(graphOneColor);
        upperMiddleRight.setTextColor(graphOneColor);
        lowerMiddleLeft.setTextColor(graphOneColor);
        lowerMiddleRight.setTextColor(graphOneColor);

        // Initial 80 by 50 size for each label; onMeasure replaces these params on every pass, so
        // they matter only before the first measure.
        int labelWidth = GlobalFunctions.getDIP(getContext(), 80);
        int labelHeight = GlobalFunctions.getDIP(getContext(), 50);

        // Child order is an invariant: carImage must be index 0 and the eight labels indexes 1 to
        // 8, because onMeasure resizes getChildAt(1) through getChildAt(8) as labels.
        addView(carImage);
        addView(upperLeft, new LayoutParams(labelWidth, labelHeight));
        addView(upperRight, new LayoutParams(labelWidth, labelHeight));
        addView(lowerLeft, new LayoutParams(labelWidth, labelHeight));
        addView(lowerRight, new LayoutParams(labelWidth, labelHeight));

        addView(upperMiddleLeft, new LayoutParams(labelWidth, labelHeight));
        addView(upperMiddleRight, new LayoutParams(labelWidth, labelHeight));
        addView(lowerMiddleLeft, new LayoutParams(labelWidth, labelHeight));
        addView(lowerMiddleRight, new LayoutParams(labelWidth, labelHeight));
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = MeasureSpec.getSize(widthSpec);
        int availableHeight = MeasureSpec.getSize(heightSpec);

        usesAlternateLayout = false;

        // sumWidth is the combined width of the left and right label columns and sumHeight the
        // combined height of the label stacks; each label later gets sumWidth / 2 by sumHeight /
        // 4.
        int sumWidth = GlobalFunctions.getDIP(getContext(), 160);
        int sumHeight = GlobalFunctions.getDIP(getContext(), 200);
        int boxSideWidth = 0;
        int boxSideHeight = 0;
        boolean isDone = false;
        // Each pass first tries the side-by-side layout with an image twice as tall as wide,
        // capped by the available height. Example with getDIP giving 160 and 200 and a 480 by 800
        // space: boxSideWidth = 320 and boxSideHeight = 640, which fits and is at least 200, so
        // the loop ends with a 320 by 640 image and 80 by 50 labels, 80 + 320 + 80 = 480 wide.
        while (!isDone) {
            boxSideWidth = availableWidth - sumWidth;
            boxSideHeight = boxSideWidth * 2;
            if (boxSideHeight > availableHeight) {
                boxSideWidth = availableHeight / 2;
                boxSideHeight = availableHeight;
            }
            // Too short for the label stacks beside it, so try the image at full width with label
            // rows above and below, leaving availableHeight - sumHeight for it. Example: 250 by
            // 900 gives 90 by 180 side by side, below 200; the alternate try gives 250 by 500, and
            // 500 + 200 = 700 fits in 900.
            if (boxSideHeight < sumHeight) {
                // Use alternate layout
                usesAlternateLayout = true;
                boxSideHeight = availableWidth * 2;
                int tempAvailableHeight = availableHeight - sumHeight;
                if (boxSideHeight > tempAvailableHeight) {
                    boxSideWidth = tempAvailableHeight / 2;
                    if (tempAvailableHeight < 0) {
                        // Not enough room: shrink the labels and try again
                        usesAlternateLayout = false;
                        // Each retry cuts both label sums to two thirds with integer division,
                        // e.g. 200 becomes 133 and 160 becomes 106, and restarts from the
                        // side-by-side attempt.
                        sumHeight = sumHeight * 2 / 3;
                        sumWidth = sumWidth * 2 / 3;
                        boxSideHeight = tempAvailableHeight;
                        continue;
                    } else
                        boxSideHeight = tempAvailableHeight;
                } else
                    boxSideWidth = availableWidth;
                // In the alternate layout the left and right label pairs share the image width, so
                // it must be at least sumWidth.
                if (boxSideWidth < sumWidth) {
                    // Image too narrow for both label columns: shrink the labels and try again
                    usesAlternateLayout = false;
                    sumHeight = sumHeight * 2 / 3;
                    sumWidth = sumWidth * 2 / 3;
                    continue;
                }
            }
            isDone = true;
        }

        // Labels are resized to the sizes the search settled on; indexes 1 to 8 depend on the
        // addView order in init.
        for (int i = 1; i <= 8; i++) {
            View child = getChildAt(i);
            child.setLayoutParams(new LayoutParams(sumWidth / 2, sumHeight / 4));
        }
        carImage.setLayoutParams(new LayoutParams(
                boxSideWidth,
                boxSideHeight));
        // Children are measured after their params are set, so the exact pixel sizes in the params
        // become their measured sizes.
        measureChildren(widthSpec, heightSpec);
        // The view takes the full size from the specs whatever their mode; onLayout then centers
        // the image inside it.
        setMeasuredDimension(availableWidth, availableHeight);
    }

    protected void onLayout(boolean firstTime, int left, int top, int right, int bottom) {
        int carImageLeft = (right - left - carImage.getMeasuredWidth()) / 2;
        int carImageTop = (bottom - top - carImage.getMeasuredHeight()) / 2;
        carImage.layout(
                carImageLeft,
                carImageTop,
                carImageLeft + carImage.getMeasuredWidth(),
                carImageTop + carImage.getMeasuredHeight());

        // Side by side: left labels end at the image's left edge and right labels start at its
        // right edge; upper pairs stack downward from the image top and lower pairs upward from
        // its bottom.
        if (!usesAlternateLayout) {
            upperLeft.layout(
                    carImageLeft - upperLeft.getMeasuredWidth(),
                    carImageTop,
                    carImageLeft,
                    carImageTop + upperLeft.getMeasuredHeight());
            // Middle labels are placed from their partner's already set getLeft, getBottom or
            // getTop, so each outer label must be laid out before its middle one.
            upperMiddleLeft.layout(
                    upperLeft.getLeft(),
                    upperLeft.getBottom(),
                    carImageLeft,
                    upperLeft.getBottom() + upperMiddleLeft.getMeasuredHeight());
            upperRight.layout(
                    carImage.getRight(),
                    carImageTop,
                    carImage.getRight() + upperRight.getMeasuredWidth(),
                    carImageTop + upperRight.getMeasuredHeight());
            upperMiddleRight.layout(
                    upperRight.getLeft(),
                    upperRight.getBottom(),
                    upperRight.getRight(),
                    upperRight.getBottom() + upperMiddleRight.getMeasuredHeight());
            lowerLeft.layout(
                    carImageLeft - lowerLeft.getMeasuredWidth(),
                    carImage.getBottom() - lowerLeft.getMeasuredHeight(),
                    carImageLeft,
                    carImage.getBottom());
            lowerMiddleLeft.layout(
                    lowerLeft.getLeft(),
                    lowerLeft.getTop() - lowerMiddleLeft.getMeasuredHeight(),
                    carImageLeft,
                    lowerLeft.getTop());
            lowerRight.layout(
                    carImage.getRight(),
                    carImage.getBottom() - lowerRight.getMeasuredHeight(),
                    carImage.getRight() + lowerRight.getMeasuredWidth(),
                    carImage.getBottom());
            lowerMiddleRight.layout(
                    lowerRight.getLeft(),
                    lowerRight.getTop() - lowerMiddleRight.getMeasuredHeight(),
                    lowerRight.getRight(),
                    lowerRight.getTop());
        } else {
            // Alternate: left labels align with the image's left edge and right labels with its
            // right edge; upper pairs stack upward from the image top and lower pairs downward
            // from its bottom, into the room onMeasure left via sumHeight.
            upperLeft.layout(
                    carImageLeft,
                    carImageTop - upperLeft.getMeasuredHeight(),
                    carImageLeft + upperLeft.getMeasuredWidth(),
                    carImageTop);
            upperMiddleLeft.layout(
                    upperLeft.getLeft(),
                    upperLeft.getTop() - upperMiddleLeft.getMeasuredHeight(),
                    carImageLeft + upperMiddleLeft.getMeasuredWidth(),
                    upperLeft.getTop());
            upperRight.layout(
                    carImage.getRight() - upperRight.getMeasuredWidth(),
                    carImageTop - upperRight.getMeasuredHeight(),
                    carImage.getRight(),
                    carImageTop);
            upperMiddleRight.layout(
                    upperRight.getLeft(),
                    upperRight.getTop() - upperMiddleLeft.getMeasuredHeight(),
                    upperRight.getRight(),
                    upperRight.getTop());
            lowerLeft.layout(
                    carImageLeft,
                    carImage.getBottom(),
                    carImageLeft + lowerLeft.getMeasuredWidth(),
                    carImage.getBottom() + lowerLeft.getMeasuredHeight());
            lowerMiddleLeft.layout(
                    lowerLeft.getLeft(),
                    lowerLeft.getBottom(),
                    carImageLeft + lowerMiddleLeft.getMeasuredWidth(),
                    lowerLeft.getBottom() + lowerMiddleLeft.getMeasuredHeight());
            lowerRight.layout(
                    carImage.getRight() - lowerRight.getMeasuredWidth(),
                    carImage.getBottom(),
                    carImage.getRight(),
                    carImage.getBottom() + lowerRight.getMeasuredHeight());
            lowerMiddleRight.layout(
                    lowerRight.getLeft(),
                    lowerRight.getBottom(),
                    lowerRight.getRight(),
                    lowerRight.getBottom() + lowerMiddleRight.getMeasuredHeight());
        }
    }
}
