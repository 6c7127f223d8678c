package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * Row content that shows a small table: an optional title label (the row's primary label) over
 * lines of a title and its value, added with addRow.
 */
public class CellTableView extends CellLayout {

    private final LinearLayout rowsLayout;

    /**
     * @param hasTitle whether a title label (set through the row's setPrimaryLabel) heads the table
     */
    public CellTableView(Context context, boolean hasTitle) {
        super(context);

        LinearLayout content = GlobalFunctions.createVerticalLayout(context);
        if (hasTitle) {
            primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
            content.addView(primaryLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        rowsLayout = GlobalFunctions.createVerticalLayout(context);
        content.addView(rowsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setContentView(content);
    }

    /**
     * Adds a line under the lines already shown.
     */
    public void addRow(CellTableViewRow row) {
        Context context = getContext();
        LinearLayout line = GlobalFunctions.createHorizontalLayout(context);

        TextView title = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
        title.setText(row.getTitle());
        TextView value = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
        value.setText(row.getValue());
        value.setPadding(GlobalFunctions.getDIP(context, 6), 0, 0, 0);

        line.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        line.addView(value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rowsLayout.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Removes every line added with addRow.
     */
    public void clearRows() {
        rowsLayout.removeAllViews();
    }
}
