package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

/**
 * A group element: shows the gauges saved for the group (or its default gauges), one cell each,
 * side by side, one above the other or in a grid as the group's saved layout says. While editing, tapping one of them selects it and opens the value choice for it,
 * where its gauge may also be replaced.
 */
public class GaugeContainerView extends GaugeVisualView {

    private final GaugeGroupData groupData;
    private final ArrayList<GaugeView> gaugeViews = new ArrayList<>();
    private final GridLayout grid;

    public GaugeContainerView(Context context, GaugeView gaugeView, GaugeGroupData groupData) {
        super(context, gaugeView, groupData);
        this.groupData = groupData;
        this.grid = new GridLayout(context);
        this.grid.setTag(groupData.getId());
        this.view = this.grid;
        this.addView(this.grid);
    }

    /**
     * The gauges shown in the group, in order.
     */
    public ArrayList<GaugeView> getGaugeViews() {
        return gaugeViews;
    }

    @Override
    public void initialize() {
        buildGauges();
    }

    @Override
    public void reloadSettings() {
        buildGauges();
        for (GaugeView child : gaugeViews) {
            child.didSwitchIn();
        }
        updateValues();
    }

    @Override
    public void updateValues() {
        for (GaugeView child : gaugeViews) {
            child.updateValues();
        }
    }

    /**
     * Builds one gauge per saved child settings. A group missing from the saved settings is
     * created from its default gauges. Settings that validation replaced (older definition) take
     * the place of the saved ones, so later saves keep them.
     */
    private void buildGauges() {
        for (GaugeView child : gaugeViews) {
            child.didSwitchOut();
        }
        gaugeViews.clear();
        grid.removeAllViews();

        SavedGaugeSettings settings = gaugeView.getSettings();
        SavedGaugeSettings root = settings.getRootSavedSettings();
        SavedGaugeGroupData group = settings.getGroups().get(groupData.getId());
        if (group == null) {
            group = new SavedGaugeGroupData();
            group.setId(groupData.getId());
            for (String id : groupData.getDefaultGaugeIds()) {
                GaugeData child = CarDataModel.getSharedInstance().gaugeForID(id);
                if (child != null) {
                    group.getChildGaugeSettings().add(child.buildDefaultSettings());
                }
            }
            settings.getGroups().put(groupData.getId(), group);
        }
        grid.mode = group.getLayout();

        for (int i = 0; i < group.getChildGaugeSettings().size(); i++) {
            SavedGaugeSettings childSettings = group.getChildGaugeSettings().get(i);
            if (childSettings == null || childSettings.getID() == null) {
                continue;
            }
            GaugeData childData = CarDataModel.getSharedInstance().gaugeForID(childSettings.getID());
            if (childData == null || childData.getCurrentDefinition() == null) {
                continue;
            }
            GaugeView child = CarDataModel.getSharedInstance().loadGaugeView(gaugeView.getBaseActivity(), childData, childSettings);
            if (child.getSettings() != childSettings) {
                group.getChildGaugeSettings().set(i, child.getSettings());
            }
            child.getSettings().setParentGaugeSettings(root);
            child.setParentContainer(this);
            child.setEditingMode(gaugeView.isEditingMode());
            gaugeViews.add(child);
            grid.addView(child);
        }
    }

    /**
     * One of the group's gauges was tapped while editing: it alone is selected, the model
     * remembers the group and the gauge's place in it, and its value choice opens.
     */
    void onChildGaugeTapped(GaugeView child) {
        for (GaugeView other : gaugeViews) {
            other.setSelected(other == child);
        }
        CarDataModel.getSharedInstance().setSelectedViewId(groupData.getId());
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(gaugeViews.indexOf(child));
        child.openValueSelection(true);
    }

    void didSwitchIn() {
        for (GaugeView child : gaugeViews) {
            child.didSwitchIn();
        }
    }

    void didSwitchOut() {
        for (GaugeView child : gaugeViews) {
            child.didSwitchOut();
        }
    }

    void setEditingMode(boolean editing) {
        for (GaugeView child : gaugeViews) {
            child.setEditingMode(editing);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The gauges inside handle their own taps, also while editing.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Lays the gauges out in equal cells: one row (HORIZONTAL), one column (VERTICAL), or, for
     * GRID and no layout, as many columns as needed for a square-ish grid, more columns than rows
     * when the group is wider than tall. Example: 2 gauges in a wide grid sit side by side, 3 or 4
     * gauges take a 2 x 2 grid.
     */
    private static class GridLayout extends ViewGroup {
        MapValueDisplayMode mode;

        GridLayout(Context context) {
            super(context);
        }

        private int[] grid(int width, int height) {
            int count = getChildCount();
            if (count == 0) {
                return new int[]{1, 1};
            }
            if (mode == MapValueDisplayMode.HORIZONTAL) {
                return new int[]{count, 1};
            }
            if (mode == MapValueDisplayMode.VERTICAL) {
                return new int[]{1, count};
            }
            int columns = (int) Math.ceil(Math.sqrt(count));
            int rows = (int) Math.ceil(count / (double) columns);
            if (height > width && columns > rows) {
                int swap = columns;
                columns = rows;
                rows = swap;
            }
            return new int[]{columns, rows};
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            int[] cells = grid(width, height);
            int cellWidth = width / cells[0];
            int cellHeight = height / cells[1];
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            int[] cells = grid(width, height);
            int cellWidth = width / cells[0];
            int cellHeight = height / cells[1];
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int column = i % cells[0];
                int row = i / cells[0];
                // Each gauge is centred in its cell.
                int x = column * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2;
                int y = row * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }
}
