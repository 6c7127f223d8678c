/*
 * Builds the row content once, in the constructor: it creates the main label, adds a second label
 * stacked under it or beside it depending on the type, and hands the layout to CellLayout. The
 * labels are stored in the inherited fields, so CellLayout's label and colour setters reach them
 * afterwards.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * Row content made of labels: one label (SINGLE), a label over a smaller one (DOUBLE_VERTICAL),
 * or a label with a second one on its right (DOUBLE_HORIZONTAL). Its content view is a horizontal
 * LinearLayout, to which subclasses may add views after the labels.
 */
public class CellSingleView extends CellLayout {

    public CellSingleView(Context context) {
        this(context, CellViewType.SINGLE);
    }

    public CellSingleView(Context context, CellViewType type) {
        super(context);

        LinearLayout content = GlobalFunctions.createHorizontalLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);

        // The column takes weight 1, so both stacked labels share the width left after any views a
        // subclass adds.
        if (type == CellViewType.DOUBLE_VERTICAL) {
            secondaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
            GlobalFunctions.setLabelColor(secondaryLabel, LabelColor.SECONDARY);
            LinearLayout column = GlobalFunctions.createVerticalLayout(context);
            column.addView(primaryLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            column.addView(secondaryLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            content.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else if (type == CellViewType.DOUBLE_HORIZONTAL) {
            secondaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_RIGHT);
            GlobalFunctions.setLabelColor(secondaryLabel, LabelColor.SECONDARY);
            content.addView(primaryLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // The second label only wraps its text, 10dp from the main label, while the main label
            // takes the rest of the width through weight 1.
            LayoutParams secondaryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            secondaryParams.setMargins(GlobalFunctions.getDIP(context, 10), 0, 0, 0);
            content.addView(secondaryLabel, secondaryParams);
        } else {
            // SINGLE and any other type leave secondaryLabel null, so calls to setSecondaryLabel
            // do nothing.
            content.addView(primaryLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        // getContentView then returns this horizontal layout, which is where subclasses add their
        // views.
        setContentView(content);
    }
}
