package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * Row content of one item of a wheel picker: a centred label, shown in the selected colour while
 * the item is at the centre of the wheel (setChecked), and a check mark on the item that holds the
 * stored value (setOriginal).
 */
public class CellWheelView extends CellLayout {

    private final ImageView originalMark;

    public CellWheelView(Context context) {
        super(context);

        int markSize = GlobalFunctions.getDIP(context, 24);
        LinearLayout content = GlobalFunctions.createHorizontalLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);

        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_CENTERED);
        originalMark = new ImageView(context);
        originalMark.setImageResource(R.drawable.checkmark);
        originalMark.setVisibility(View.INVISIBLE);

        // An empty view as wide as the mark keeps the label centred in the row.
        content.addView(new View(context), new LayoutParams(markSize, markSize));
        content.addView(primaryLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        content.addView(originalMark, new LayoutParams(markSize, markSize));

        setContentView(content);
    }

    /**
     * Shows or hides the check mark of the item that holds the stored value.
     */
    public void setOriginal(boolean original) {
        originalMark.setVisibility(original ? View.VISIBLE : View.INVISIBLE);
    }
}
