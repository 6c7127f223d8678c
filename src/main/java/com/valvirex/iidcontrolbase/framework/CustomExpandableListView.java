package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list made by GlobalFunctions.createExpandableListView. Its groups open when an adapter
 * is set and again on every update, so the rows of each group show without a tap on its header.
 */
public class CustomExpandableListView extends ExpandableListView {

    private ExpandableListAdapter listAdapter;

    public CustomExpandableListView(Context context) {
        super(context);
    }

    /**
     * Sets the adapter and opens all its groups.
     *
     * @param adapter The adapter that gives the groups and their rows
     */
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        listAdapter = adapter;
        expandAllGroups();
    }

    /**
     * Reloads the rows from the adapter, opens every group (groups the adapter added since the last
     * update included) and redraws the visible rows.
     */
    public void update() {
        if (listAdapter instanceof BaseExpandableListAdapter) {
            ((BaseExpandableListAdapter) listAdapter).notifyDataSetChanged();
        }
        expandAllGroups();
        invalidateViews();
    }

    private void expandAllGroups() {
        if (listAdapter == null) {
            return;
        }
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            if (!isGroupExpanded(i)) {
                expandGroup(i);
            }
        }
    }
}
