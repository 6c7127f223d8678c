/*
 * Supplies the rows of a wheel picker in a dialog from a list of strings. When the base adapter
 * builds each row view, the row whose index equals the stored origin index is marked as the
 * original value. The selected index is set from outside rather than taken from the wheel, and
 * getSelectedValue reads the string back through it.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellWheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class CustomDialogWheelAdapter extends AbstractWheelTextAdapter {
    /**
     * -1 means no origin row: no row index equals it, so no cell is marked as original.
     */
    private int selectedOriginIndex = -1;
    private int selectedIndex = -1;
    private ArrayList<String> elements;

    public CustomDialogWheelAdapter(Context context) {
        super(context);
    }

    public String getSelectedValue() {
        // -1 means nothing is chosen, and the empty string stands for that instead of an
        // out-of-range lookup.
        if (selectedIndex == -1) {
            return "";
        }
        return elements.get(selectedIndex);
    }

    public void setElements(ArrayList<String> elements) {
        this.elements = elements;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedOrigin(int originIndex) {
        this.selectedOriginIndex = originIndex;
    }

    @Override
    public int getItemsCount() {
        if (elements != null) {
            return elements.size();
        } else {
            // With no list set, one row is reported, and getItemText renders it as an empty
            // string.
            return 1;
        }
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent, boolean isCenterItem) {
        // The casts assume the base adapter builds each item as a CellView wrapping a
        // CellWheelView; any other layout would throw here.
        CellView itemView = (CellView) super.getItem(index, convertView, parent, isCenterItem);
        CellWheelView cell = (CellWheelView) itemView.getInnerView();
        cell.setOriginal(index == selectedOriginIndex);
        return itemView;
    }

    @Override
    public CharSequence getItemText(int index) {
        return elements != null ? elements.get(index) : "";
    }
}
