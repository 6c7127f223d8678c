package com.valvirex.iidcontrolbase.framework;

import android.widget.BaseExpandableListAdapter;

/**
 * Base of the adapters that fill a CustomExpandableListView. A subclass gives the groups, the
 * children and their views; every row here is identified by its position and every child row can
 * be clicked.
 */
public abstract class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The id of a group is its position.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The id of a child is its position within its group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids follow the positions, so they change when rows are added or removed.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row can be clicked, so the child click listeners of the list receive it.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
