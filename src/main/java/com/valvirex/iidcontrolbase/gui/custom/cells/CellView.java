package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ListViewStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;

/**
 * One row of a table (the item view of the app's lists). From left to right it shows its content
 * (a CellLayout: labels, a title, or a view of the caller's), a check mark while it is checked,
 * and a right view: the caller's (such as a favourite button) or an arrow telling that the row
 * leads further. A row made with decorators has separator lines, placed for the row's position
 * in its group by GlobalFunctions.updateLineDecorator: one above the first row and one under every
 * row, inset except under the last.
 * <p>
 * The row is Checkable, so a list in a choice mode checks it through setItemChecked.
 */
public class CellView extends LinearLayout implements Checkable {

    private final CellLayout innerView;
    private final View rightView;
    private final ImageView checkMark;
    private final LinearLayout rowLayout;
    private final View topLine;
    private final View bottomLine;

    private boolean showsTopDecorator = true;
    private boolean showsBottomDecorator = true;
    private int position = 0;
    private int count = 1;
    private boolean checked;

    /**
     * A row with one of the built-in contents.
     *
     * @param type          the content of the row
     * @param hasDecorators whether the row has separator lines
     */
    public CellView(Context context, CellViewType type, boolean hasDecorators) {
        this(context, type == CellViewType.TITLE ? new CellTitleView(context) : new CellSingleView(context, type),
                null, hasDecorators, null);
    }

    /**
     * A row around the given content, with the arrow as its (hidden) right view.
     */
    public CellView(Context context, CellLayout innerView, boolean hasDecorators) {
        this(context, innerView, null, hasDecorators, null);
    }

    /**
     * A row around the given content and right view. A null right view gives the arrow, hidden
     * until setDisplayingRightView(true); a given right view is shown.
     */
    public CellView(Context context, CellLayout innerView, View rightView, boolean hasDecorators) {
        this(context, innerView, rightView, hasDecorators, null);
    }

    /**
     * A row around the given content and right view, for a list of the given style (null for a
     * list on a screen, DIALOG for a list in a dialog).
     */
    public CellView(Context context, CellLayout innerView, View rightView, boolean hasDecorators, ListViewStyle style) {
        super(context);
        setOrientation(VERTICAL);

        this.innerView = innerView;

        if (innerView instanceof CellTitleView) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (style == ListViewStyle.DIALOG) {
            setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_dialog_background));
        } else {
            setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_cell_background_idle));
        }

        rowLayout = GlobalFunctions.createHorizontalLayout(context);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setMinimumHeight(GlobalFunctions.getDIP(context, 44));
        rowLayout.addView(innerView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        int margin = GlobalFunctions.getDIP(context, 6);
        checkMark = new ImageView(context);
        checkMark.setImageResource(R.drawable.checkmark);
        checkMark.setVisibility(View.GONE);
        LayoutParams markParams = new LayoutParams(GlobalFunctions.getDIP(context, 24), GlobalFunctions.getDIP(context, 24));
        markParams.setMargins(margin, 0, margin, 0);
        rowLayout.addView(checkMark, markParams);

        if (rightView != null) {
            this.rightView = rightView;
            rowLayout.addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(GlobalFunctions.useLightDisplayMode()
                    ? R.drawable.ic_action_next_item_light : R.drawable.ic_action_next_item);
            arrow.setVisibility(View.GONE);
            LayoutParams arrowParams = new LayoutParams(GlobalFunctions.getDIP(context, 32), GlobalFunctions.getDIP(context, 32));
            arrowParams.setMargins(margin, margin, margin, margin);
            rowLayout.addView(arrow, arrowParams);
            this.rightView = arrow;
        }

        if (hasDecorators) {
            // Laid out as GlobalFunctions.createTableDecorator lays out a row: top line, content,
            // bottom line, so GlobalFunctions.updateLineDecorator places the lines.
            int lineHeight = Math.max(1, GlobalFunctions.getDIP(context, 1) / 2);
            topLine = GlobalFunctions.createView(context, ViewStyle.LINE);
            bottomLine = GlobalFunctions.createView(context, ViewStyle.LINE);
            addView(topLine, new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(bottomLine, new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));
        } else {
            topLine = null;
            bottomLine = null;
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        updateDecorators();
    }

    /**
     * @return the content of the row
     */
    public CellLayout getInnerView() {
        return innerView;
    }

    /**
     * @return the right view given to the constructor, or the arrow
     */
    public View getRightView() {
        return rightView;
    }

    /**
     * Places the row at a position of its group: sets its separator lines and passes the position
     * on to its content.
     *
     * @param position the position of the row in its group
     * @param count    the number of rows of the group
     */
    public void updateCell(int position, int count) {
        this.position = position;
        this.count = count;
        updateDecorators();
        innerView.updateCell(position, count);
    }

    /**
     * Allows or forbids the separator line above and the one under the row; an allowed line is
     * shown where the row's position calls for it.
     */
    public void setDecoratorVisiblity(boolean top, boolean bottom) {
        showsTopDecorator = top;
        showsBottomDecorator = bottom;
        updateDecorators();
    }

    /**
     * Shows or hides the right view.
     */
    public void setDisplayingRightView(boolean displaying) {
        rightView.setVisibility(displaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A compact row is lower.
     */
    public void setCompact(boolean compact) {
        rowLayout.setMinimumHeight(GlobalFunctions.getDIP(getContext(), compact ? 30 : 44));
        innerView.setCompact(compact);
    }

    /**
     * A disabled row is drawn faded.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * A checked row shows a check mark and its main label in the selected colour.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkMark.setVisibility(checked ? View.VISIBLE : View.GONE);
        innerView.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setPrimaryLabel(CharSequence text) {
        innerView.setPrimaryLabel(text);
    }

    public void setPrimaryLabel(CharSequence text, LabelStyle style) {
        innerView.setPrimaryLabel(text, style);
    }

    public void setPrimaryLabel(CharSequence text, LabelColor color) {
        innerView.setPrimaryLabel(text, color);
    }

    public void setSecondaryLabel(CharSequence text) {
        innerView.setSecondaryLabel(text);
    }

    public void setSecondaryLabel(CharSequence text, LabelColor color) {
        innerView.setSecondaryLabel(text, color);
    }

    private void updateDecorators() {
        if (topLine == null) {
            return;
        }
        bottomLine.setVisibility(View.VISIBLE);
        GlobalFunctions.updateLineDecorator(getContext(), this, position, count);
        if (!showsTopDecorator) {
            topLine.setVisibility(View.GONE);
        }
        if (!showsBottomDecorator) {
            bottomLine.setVisibility(View.GONE);
        }
    }
}
