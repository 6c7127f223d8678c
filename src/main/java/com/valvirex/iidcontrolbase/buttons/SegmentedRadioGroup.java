package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A segmented control: a horizontal radio group of SegmentedRadioButtons, of which one at most is
 * checked.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Checks the segment at the given index, without calling its listener, as a selection made by
     * code. An index outside the segments clears the selection.
     *
     * @param index the index of the segment among the children of the group
     */
    public void setSelectedIndex(int index) {
        View child = (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
        if (child instanceof SegmentedRadioButton) {
            ((SegmentedRadioButton) child).setCheckedSilently(true);
        } else if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        } else {
            clearCheck();
        }
    }
}
