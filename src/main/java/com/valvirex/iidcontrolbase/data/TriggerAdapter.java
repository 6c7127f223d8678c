/*
 * Supplies wheel-picker rows for a list of ValueData. Any value with bit 2 of its type set takes
 * four consecutive rows, one per wheel, each labelled with the value name and the wheel.
 * getItemText stores the row's value in selectedValue, and getValuePosition reads it back to turn
 * a row index into a wheel offset, so both need to refer to the same row.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class TriggerAdapter extends AbstractWheelTextAdapter {

    private static final int FRONT_LEFT = 0;
    private static final int FRONT_RIGHT = 1;
    private static final int REAR_LEFT = 2;
    private static final int REAR_RIGHT = 3;

    private ArrayList<ValueData> elements;

    private int selectedChangeValue;

    public ValueData getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(ValueData selectedValue) {
        this.selectedValue = selectedValue;
    }

    private ValueData selectedValue;

    public void setSelectedChangeValue(int selectedChangeValue) {
        this.selectedChangeValue = selectedChangeValue;
    }

    /**
     * Builds a new list, so later changes to newElements don't alter the rows. For example, [A, B]
     * where only B has bit 2 set gives [A, B, B, B, B].
     */
    public void setElements(ArrayList<ValueData> newElements) {

        this.elements = new ArrayList<>();
        for (ValueData valueData : newElements) {
            if ((valueData.getValueType() & 2) == 0) {
                this.elements.add(valueData);
            } else {
                // One entry per wheel position
                this.elements.add(valueData);
                this.elements.add(valueData);
                this.elements.add(valueData);
                this.elements.add(valueData);
            }
        }
    }

    public TriggerAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemsCount() {
        // With no elements set, the wheel reports one row.
        int count = 1;
        if (elements != null) {
            count = elements.size();
        }
        return count;
    }

    @Override
    public CharSequence getItemText(int index) {
        selectedValue = elements.get(index);
        if ((selectedValue.getValueType() & 2) == 0) {
            return elements.get(index).getName();
        } else {
            // indexOf finds the first of the four copies, so the difference is the wheel offset.
            // In [A, B, B, B, B], row 3 gives 3 - 1 = 2, rear left. An offset outside 0..3 keeps
            // the text ERROR.
            int wheel = index - elements.indexOf(selectedValue);
            String wheelString = "ERROR";
            switch (wheel) {
            case FRONT_LEFT: {
                wheelString = context.getResources().getString(R.string.lv_fl_long);
                break;
            }
            case FRONT_RIGHT: {
                wheelString = context.getResources().getString(R.string.lv_fr_long);
                break;
            }
            case REAR_LEFT: {
                wheelString = context.getResources().getString(R.string.lv_rl_long);
                break;
            }
            case REAR_RIGHT: {
                wheelString = context.getResources().getString(R.string.lv_rr_long);
                break;
            }
            }
            return String.format("%s - %s", elements.get(index).getName(), wheelString);
        }

    }

    /**
     * Uses whatever selectedValue holds from the last getItemText or setSelectedValue call.
     */
    public int getValuePosition(int position) {
        return position - elements.indexOf(selectedValue);
    }

    public ValueData getElementAt(int subIndex) {
        return elements.get(subIndex);
    }

}
