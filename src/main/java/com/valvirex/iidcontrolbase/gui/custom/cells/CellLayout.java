package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * The content of a table row (CellView): a horizontal layout holding one content view, set by the
 * subclass with setContentView. The row passes its labels, its checked state, its compact mode and
 * its position on to this content. The label calls act on primaryLabel and secondaryLabel, which a
 * subclass creates when its content has them; a content without labels ignores them.
 */
public class CellLayout extends LinearLayout {

    /** The main label of the content, or null when it has none. */
    protected TextView primaryLabel;
    /** The second label of the content, or null when it has none. */
    protected TextView secondaryLabel;

    private View contentView;
    private LabelColor primaryColor = LabelColor.STANDARD;
    private boolean checked;

    public CellLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        applyPadding(false);
    }

    /**
     * Replaces the content of this cell by the given view, which takes the whole width.
     */
    public void setContentView(View view) {
        removeAllViews();
        contentView = view;
        if (view != null) {
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * @return the view given to setContentView, or null before it is called
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * Called by the row each time it is bound to a position of its list. Subclasses that depend on
     * the position update their content here.
     *
     * @param position the position of the row in its group
     * @param count    the number of rows of the group
     */
    public void updateCell(int position, int count) {
    }

    public void setPrimaryLabel(CharSequence text) {
        if (primaryLabel != null) {
            primaryLabel.setText(text);
        }
    }

    /**
     * Sets the main label with the given size and alignment.
     */
    public void setPrimaryLabel(CharSequence text, LabelStyle style) {
        if (primaryLabel != null) {
            GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, primaryColor);
            primaryLabel.setText(text);
            applyPrimaryColor();
        }
    }

    /**
     * Sets the main label with the given colour; it keeps that colour until another one is given.
     */
    public void setPrimaryLabel(CharSequence text, LabelColor color) {
        primaryColor = color;
        if (primaryLabel != null) {
            primaryLabel.setText(text);
            applyPrimaryColor();
        }
    }

    public void setSecondaryLabel(CharSequence text) {
        if (secondaryLabel != null) {
            secondaryLabel.setText(text);
        }
    }

    /**
     * Sets the second label with the given colour; it keeps that colour until another one is
     * given.
     */
    public void setSecondaryLabel(CharSequence text, LabelColor color) {
        if (secondaryLabel != null) {
            GlobalFunctions.setLabelColor(secondaryLabel, color);
            secondaryLabel.setText(text);
        }
    }

    /**
     * A checked content shows its main label in the selected text colour.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        applyPrimaryColor();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * A compact content has less room above and below its labels.
     */
    public void setCompact(boolean compact) {
        applyPadding(compact);
    }

    private void applyPadding(boolean compact) {
        int vertical = GlobalFunctions.getDIP(getContext(), compact ? 2 : 8);
        setPadding(GlobalFunctions.getDIP(getContext(), 20), vertical, GlobalFunctions.getDIP(getContext(), 6), vertical);
    }

    private void applyPrimaryColor() {
        if (primaryLabel == null) {
            return;
        }
        if (checked) {
            primaryLabel.setTextColor(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_text_selected));
        } else {
            GlobalFunctions.setLabelColor(primaryLabel, primaryColor);
        }
    }
}
