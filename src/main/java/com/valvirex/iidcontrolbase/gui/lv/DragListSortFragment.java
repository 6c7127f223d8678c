/*
 * Shows the sort criteria from a shared EventFilterSettings as a drag-and-drop list the user can
 * reorder, and applies them to the filtered events in the order shown. onCreateView takes the item
 * list from the settings, drops the type entry, and builds the list, an info label and an execute
 * button. Tapping a row hands the settings to a date or value sub-screen and darkens this screen.
 * On return, onResume moves the criterion last edited to first or second place according to flags
 * in the settings, then rebuilds the list. setFilterSettings must be called before the view is
 * created, because every later step reads it.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public class DragListSortFragment extends BaseFragment {

    private DragListView mDragListView;
    /**
     * Pairs of (stable id, label). Their order sets the order in which filters and sorters run on
     * execute, and the 1-based numbers shown on the rows.
     */
    private ArrayList<Pair<Long, String>> mItemArray;
    private EventFilterSettings filterSettings;

    private View previousView = null;
    private FrameLayout mBlackOverlay;
    private LinearLayout infoLabel;

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the overlay shown by onItemClicked when this screen was left for a sub-screen.
        mBlackOverlay.setVisibility(View.GONE);

        //move the sort option that was last selected up in the list
        if(!filterSettings.getFirstPlace()) {
            //no first place yet, move to top of array
            if(filterSettings.getLastSort().equalsIgnoreCase("Date")) {
                // Removing at i and inserting at 0 shifts the earlier entries up by one, so index
                // i then holds an entry that was already checked. Example: [Value, Date] with Date
                // at i=1 becomes [Date, Value], and at i=1 Value does not match, so the loop ends.
                for(int i = 0; i < mItemArray.size(); i++) {
                    if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                        Pair<Long, String> temp = mItemArray.get(i);
                        mItemArray.remove(temp);
                        mItemArray.add(0, temp);
                    }
                }
            } else if(filterSettings.getLastSort().equalsIgnoreCase("Value")) {
                // Same move-to-top as the date branch, but matching the values label.
                for(int i = 0; i < mItemArray.size(); i++) {
                    if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                        Pair<Long, String> temp;
                        temp = mItemArray.get(i);
                        mItemArray.remove(temp);
                        mItemArray.add(0, temp);
                    }
                }
            }
        } else if(!filterSettings.getSecondPlace()) {
            //is second place and is not already first place, move to second place in array
            if(filterSettings.getLastSort().equalsIgnoreCase("Date")
                    && !mItemArray.get(0).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                // The guard above reads index 0, so the list must not be empty here. Example:
                // [Value, X, Date] with Date at i=2 first becomes [Value, X], then inserting at 1
                // gives [Value, Date, X].
                for(int i = 0; i < mItemArray.size(); i++) {
                    if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                        Pair<Long, String> temp = mItemArray.get(i);
                        mItemArray.remove(temp);
                        mItemArray.add(1, temp);
                    }
                }
                // Once set, later returns skip this branch, so second place is assigned only once.
                filterSettings.setSecondPlace(true);
            } else if(filterSettings.getLastSort().equalsIgnoreCase("Value")
                    && !mItemArray.get(0).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                // Same move-to-second-place as the date branch, but matching the values label, and
                // only when values is not already first.
                for(int i = 0; i < mItemArray.size(); i++) {
                    if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                        Pair<Long, String> temp = mItemArray.get(i);
                        mItemArray.remove(temp);
                        mItemArray.add(1, temp);
                    }
                }
                filterSettings.setSecondPlace(true);
            }
        }

        // Builds a new adapter so the moved entries show in their new order with new numbers.
        // Clearing lastSort next means a resume with no new edit matches neither "Date" nor
        // "Value" and leaves the order alone.
        setupListRecyclerView();

        //set last sort back to nothing
        filterSettings.setLastSort("");
        // Shows the info text again after onItemClicked hid it.
        infoLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before onCreateView. onCreateView, onResume, the execute button and the row clicks
     * all dereference this object without a null check.
     */
    public void setFilterSettings(EventFilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity is set first because every GlobalFunctions call below takes it as its
        // context.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.event_string));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View view = inflater.inflate(R.layout.list_layout2, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);

        mBlackOverlay = new FrameLayout(getBaseActivity());
        // The overlay comes from the inflated layout and stays hidden until a row is clicked.
        mBlackOverlay = (FrameLayout) view.findViewById(R.id.blackoverlay);
        mBlackOverlay.setVisibility(View.GONE);

        mDragListView = new DragListView(getBaseActivity());
        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5));

        //Receive array from the filter settings
        mItemArray = filterSettings.getmItemArray();

        // Removes the entry whose label matches the type sort string, so only date and value
        // criteria are offered here. remove(temp) removes the first pair equal to temp.
        for(int i = 0; i < mItemArray.size(); i++) {
            if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_type))){
                Pair<Long, String> temp;
                temp = mItemArray.get(i);
                mItemArray.remove(temp);
            }
        }

        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item2, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        // Sets the layout manager, the vertical-only dragging and the custom drag view, which the
        // adapter set above alone does not provide.
        setupListRecyclerView();

        String information = getResources().getString(R.string.filters_manual);
        TextView infoText = GlobalFunctions.createLabel(getBaseActivity(), information, LabelStyle.STANDARD);
        infoText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20));
        infoLabel = (LinearLayout) view.findViewById(R.id.infoLabel);
        View leftSpacer = new View(getBaseActivity());
        View rightSpacer = new View(getBaseActivity());

        // Fixed 65dp spacers on both sides. The text gets zero width with weight 1, so it fills
        // whatever width is left between them.
        infoLabel.addView(leftSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));
        infoLabel.addView(infoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        infoLabel.addView(rightSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));

        Button btnExecute = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.execute_sort_string), ButtonStyle.TEXT);
        ToolBarView toolbar = (ToolBarView) view.findViewById(R.id.toolbar);
        // Clears whatever the layout put in the toolbar, so the execute button is its only child
        // and fills its width.
        toolbar.removeAllViews();
        toolbar.addView(btnExecute, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        btnExecute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no filtered events nothing is filtered or sorted, but the screen still goes
                // back.
                if(filterSettings.getFilteredEvents().size() != 0) {
                    String lastFilter = null;
                    //apply all filters before sorting
                    for(int i = 0; i < mItemArray.size(); i++) {
                        if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                            // Filters run in the list's current order. Each one receives the same
                            // filtered-events collection and its own settings array from
                            // filterSettings.
                            DateFilter dateFilter = new DateFilter();
                            dateFilter.Filter(filterSettings.getFilteredEvents(), filterSettings.getDateSortArray());
                        } else if(mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                            ValueFilter valueFilter = new ValueFilter();
                            valueFilter.Filter(filterSettings.getFilteredEvents(), filterSettings.getValueSortArray());
                        }
                    }

                    // Second pass: sorts in list order. lastFilter tells each sorter which
                    // criterion was applied just before it: null for the first, then "date" or
                    // "value". Example: with [Value, Date], ValueSorter gets null and DateSorter
                    // then gets "value". DateSorter also receives the value settings array.
                    for(int i = 0; i < mItemArray.size(); i++) {
                        if (mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                            DateSorter dateSorter = new DateSorter();
                            dateSorter.Sort(filterSettings.getFilteredEvents(), lastFilter, filterSettings.getDateSortArray(), filterSettings.getValueSortArray());
                            lastFilter = "date";
                        } else if (mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                            ValueSorter valueSorter = new ValueSorter();
                            valueSorter.Sort(filterSettings.getFilteredEvents(), lastFilter, filterSettings.getValueSortArray());
                            lastFilter = "value";
                        }
                    }
                }
                // Returns to the caller whether or not anything was applied.
                onBackPressed();
            }
        });

        layout.addView(view);
        // finalizeFragment wraps the vertical layout, and its result is cast to FrameLayout for
        // return.
        view = (FrameLayout) finalizeFragment(layout);
        // Makes the inherited about button visible on this screen.
        aboutButton.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void fragmentInfo() {
        super.fragmentInfo();

        AppLogging.log(AppLogging.LOG_GUI, 1, "Filter info");
        CustomDialog dialog;

        String title = getResources().getString(R.string.filters_info);
        String text = getResources().getString(R.string.filters_manual);

        dialog = new CustomDialog(getBaseActivity(), title, text, null, DialogButtons.CONTINUE);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        dialog.create();
    }

    /**
     * Each call builds a fresh adapter over the current mItemArray, so a reorder done in onResume
     * shows with renumbered rows. Horizontal dragging is turned off, so rows move only up and
     * down.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item2, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item2));
    }


    /**
     * Adapter for the drag list. It reports the pair's first value as each row's stable id, and
     * hands the grab-handle id and long-press flag to every ViewHolder it creates.
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {
        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            // Rows get 10dp padding on the left, top and bottom, and none on the right.
            view.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Keeps the drag library's own binding before the row's text and number are filled in.
            super.onBindViewHolder(holder, position);
            String text = mItemList.get(position).second;
            holder.mText.setText(text);
            holder.itemView.setTag(mItemList.get(position));
            // Numbers are 1-based, so the first row shows "1".
            String numberOrder = String.valueOf(position+1);
            holder.mNumber.setText(numberOrder);
            // Picks the dark arrow in light display mode and the other arrow otherwise.
            if(!GlobalFunctions.useLightDisplayMode()) {
                holder.mRightArrow.setImageResource(R.drawable.arrow_right);
            } else {
                holder.mRightArrow.setImageResource(R.drawable.arrow_right_black);
            }
            // The top and bottom views of the row layout are always hidden in this list.
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);
        }

        @Override
        public long getUniqueItemId(int position) {
            // Ids come from each pair's first element, so they must be unique within the list for
            // stable ids to hold.
            return mItemList.get(position).first;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;
            TextView mNumber;
            View mTop;
            View mBottom;
            ImageView mRightArrow;

            public ViewHolder(final View itemView) {
                // Uses the enclosing adapter's grab-handle id and long-press setting for every
                // row.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = (TextView) itemView.findViewById(R.id.text);
                mTop = itemView.findViewById(R.id.top_view);
                mBottom = itemView.findViewById(R.id.bottom_view);
                mNumber = (TextView) itemView.findViewById(R.id.number_order);
                mRightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);
            }

            @Override
            public void onItemClicked(View view) {
                // The row is identified by its displayed text compared with the resource labels.
                // Each sub-screen gets this fragment as its caller and the shared filterSettings.
                // Going back from a sub-screen then resumes this fragment, and onResume reorders
                // the list.
                if(mText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
                    DateSortFragment dateSortFragment = new DateSortFragment();
                    dateSortFragment.setCaller(getThis());
                    dateSortFragment.setReturnDestination(getScreenDestination());
                    dateSortFragment.setDataSettings(filterSettings.getDateSortArray());
                    dateSortFragment.setFilterSettings(filterSettings);

                    getBaseActivity().switchFragment(dateSortFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                } else if(mText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
                    ValueSortFragment valueSortFragment = new ValueSortFragment();

                    valueSortFragment.setCaller(getThis());
                    valueSortFragment.setReturnDestination(getScreenDestination());
                    valueSortFragment.setValueSettings(filterSettings.getValueSortArray());
                    valueSortFragment.setFilterSettings(filterSettings);

                    getBaseActivity().switchFragment(valueSortFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }

                // These run for any row, including one that matches neither label. onResume shows
                // the info label again and hides the overlay.
                previousView = view;
                infoLabel.setVisibility(View.GONE);
                mBlackOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The floating view shown while a row is dragged. It is inflated from the same row layout, and
     * onBindDragView copies only the row's text into it.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Switches back to the caller with the back direction and returns IGNORE. The execute
        // button also calls this to leave the screen.
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

}
