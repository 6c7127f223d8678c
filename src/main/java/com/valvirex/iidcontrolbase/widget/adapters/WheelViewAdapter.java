package com.valvirex.iidcontrolbase.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Get a View that displays an empty wheel position in the data set.
     *
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will be attached to
     * @return the empty wheel item View
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Get a View that displays the data at the specified position in the data set.
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will be attached to
     * @param showSelection show the selection box around value?
     * @return the wheel item View
     */
    View getItem(int index, View convertView, ViewGroup parent, boolean showSelection);

    /**
     * Gets items number
     *
     * @return the items number
     */
    int getItemsCount();

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer The object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     *
     * @param observer The object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
