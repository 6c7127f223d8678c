package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * Row content of a section title: one label in the table header style. Its content view is a
 * horizontal LinearLayout, to which subclasses may add views after the label.
 */
public class CellTitleView extends CellLayout {

    public CellTitleView(Context context) {
        super(context);

        LinearLayout content = GlobalFunctions.createHorizontalLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.TABLE_HEADER);
        content.addView(primaryLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        setContentView(content);
    }
}
