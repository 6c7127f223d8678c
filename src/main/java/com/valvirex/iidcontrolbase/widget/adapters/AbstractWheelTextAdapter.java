package com.valvirex.iidcontrolbase.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellWheelView;

/**
 * Base of the wheel adapters that show one text per item. An item is a CellView (without
 * separator lines) around a CellWheelView that shows getItemText; the item at the centre of the
 * wheel is shown in the selected colour. Subclasses give getItemsCount and getItemText, and may
 * change the item view by overriding getItem and calling it first.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /** The context the item views are made with. */
    protected Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param index the index of an item, from 0 to getItemsCount() - 1
     * @return the text of the item
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent, boolean showSelection) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        CellView cell;
        if (convertView instanceof CellView && ((CellView) convertView).getInnerView() instanceof CellWheelView) {
            cell = (CellView) convertView;
        } else {
            cell = new CellView(context, new CellWheelView(context), false);
            // The wheel's own background shows behind its items.
            cell.setBackgroundColor(Color.TRANSPARENT);
        }
        CellWheelView wheelCell = (CellWheelView) cell.getInnerView();
        wheelCell.setPrimaryLabel(getItemText(index));
        wheelCell.setChecked(showSelection);
        wheelCell.setOriginal(false);
        return cell;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Keeps no observer: the wheel asks for its items again each time it is redrawn
     * (WheelView.invalidateWheel), so a text adapter has no change to report.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
