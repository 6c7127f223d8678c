/*
 * Shows a screen for choosing a from/to date range and an ascending or descending order for
 * sorting events, either by tapping the date fields to open CalendarFragment or by picking a
 * preset such as "Today" or "Last week" from a grid. The settings live in mItemArray, a list of
 * id/map pairs that must be supplied through setDataSettings before the view is built. Presets
 * write formatted "calendarFrom" and "calendarTo" strings into the first map, and the drag list's
 * ItemAdapter draws every map and toggles its "ascending"/"descending" flags. The same list is
 * handed to CalendarFragment, and onResume redraws the rows. Confirm or Cancel sets isCanceling
 * and returns to the caller, and only Confirm records "Date" as the last sort on the filter
 * settings.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for choosing the date range used to sort events.
 */
public class DateSortFragment extends BaseFragment {
    private DragListView mDragListView;  //the listview  to show the sorting settings
    private GridView mDragPresetListView;  //the listview to show the preset settings
    /**
     * Each pair's first value is the row's stable id in the drag list, and its map is expected to
     * hold the keys "calendarFrom", "calendarTo", "ascending" and "descending".
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;    //stores the data of the sorting settings
    private String[] mPresetArray;  //stores the information of the preset settings
    private boolean isFrom = true;  //stores the value if the calendar is called for selecting the from or to date
    /**
     * Every view returned by the preset adapter's getView is appended here, recycled ones
     * included, so one view can appear more than once.
     */
    private ArrayList<View> convertViews;  //stores all the converted views
    /**
     * Stays null until Confirm or Cancel is pressed, so a back press from elsewhere leaves it null
     * and is treated like a cancel.
     */
    private Boolean isCanceling;   //used to see if the user pressed cancel
    private EventFilterSettings filterSettings;  //filter settings updated when the date sort is confirmed

    /**
     * Set the data given by the Filter Fragment
     *
     * @param array LongString Pair of the array, the hashmap shows the filter settings
     */
    public void setDataSettings(ArrayList<Pair<Long, HashMap<String, String>>> array) {
        // Stores the caller's list itself, so preset clicks and row toggles change the caller's
        // data directly; this must be called before onCreateView, which builds the adapters from
        // it.
        mItemArray = array;
    }

    /**
     * Set the default Preset data here
     */
    private void setPresetData() {
        // The order here is the grid order, and these exact strings are the keys matched by the
        // switches in the preset click listener and in getTitle, so renaming one means changing
        // all three places.
        mPresetArray = new String[]{
                "Today",
                "Yesterday",
                "Today and yesterday",
                "This week",
                "Last week",
                "This week and last week"
        };
    }

    /**
     * Used to show whether the calendar is opened from the "to" date selection or "from" date seletion
     * @param from true if the "from" date is being selected
     */
    public void setIsFrom(boolean from) {
        isFrom = from;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from mItemArray, which is also handed to CalendarFragment, so values
        // changed while that screen was showing are displayed on return.
        mDragListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Generates the top & scrollable layout for setting down the Sort options by Date
     * First a layout is created through Java then its filled via the layout.xml file
     * @param inflater The layout inflater
     * @param container The parent view that this fragment's UI should be attached to
     * @param savedInstanceState previous state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first because every later step, including the adapters, reaches the activity through
        // getBaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.date_selection_title));
        convertViews = new ArrayList<>();
        // Must run before the grid adapter is attached, since the adapter's getCount reads
        // mPresetArray.length.
        setPresetData();
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View v = inflater.inflate(R.layout.list_layout3, container, false);
        TextView title = v.findViewById(R.id.title_presets);
        title.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0);
        title.setText(getResources().getString(R.string.or_choose_string));
        // On phones the "or choose" heading above the presets is hidden; the grid itself still
        // shows.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            title.setVisibility(View.GONE);
        }
        mDragPresetListView = new GridView(getBaseActivity());
        mDragPresetListView = v.findViewById(R.id.date_presets);
        mDragPresetListView.setAdapter(adapter);
        mDragPresetListView.setCacheColorHint(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_text_negative));
        mDragPresetListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5));
        // A selector holding only a transparent pressed state means tapping a preset shows no
        // highlight.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
        mDragPresetListView.setSelector(sld);

        mDragPresetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout ln = (LinearLayout) ((LinearLayout) view).getChildAt(0);

                for (int i = 0; i < mDragPresetListView.getChildCount(); i++) {
                    LinearLayout linearLayout = (LinearLayout) ((LinearLayout) mDragPresetListView.getChildAt(i)).getChildAt(0);
                }

                // Dates are stored as day/month/four-digit-year strings; a single-digit day or
                // month is zero-padded, so the fifth day is written "05".
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
                Date from = null;
                Date to = null;
                Calendar cal = Calendar.getInstance();
                // Switches on the raw preset key from mPresetArray, not on the display title from
                // getTitle, so "Today & yesterday" on screen still matches "Today and yesterday"
                // here.
                switch (adapter.getItem(position).toString()) {
                    case "Today":
                        // sets the from and to to ten present day
                        from = Calendar.getInstance().getTime();
                        to = Calendar.getInstance().getTime();
                        String calFrom1 = formatter.format(from);
                        String calTo1 = formatter.format(to);
                        // Only the first entry of mItemArray receives preset dates, so the list
                        // must hold at least one pair before a preset is tapped.
                        mItemArray.get(0).second.put("calendarFrom", calFrom1);
                        mItemArray.get(0).second.put("calendarTo", calTo1);
                        break;
                    case "Yesterday":
                        // sets the from and to to yesterdays day
                        from = getYesterday();
                        to = getYesterday();
                        String calFrom = formatter.format(from);
                        String calTo = formatter.format(to);
                        mItemArray.get(0).second.put("calendarFrom", calFrom);
                        mItemArray.get(0).second.put("calendarTo", calTo);
                        break;
                    case "Today and yesterday":
                        // sets the from and to to be from yesterday to present
                        from = getYesterday();
                        to = Calendar.getInstance().getTime();
                        String calFrom2 = formatter.format(from);
                        String calTo2 = formatter.format(to);
                        mItemArray.get(0).second.put("calendarFrom", calFrom2);
                        mItemArray.get(0).second.put("calendarTo", calTo2);
                        break;
                    case "This week":
                        // Sets Sunday as the first day of week, so setting DAY_OF_WEEK to SUNDAY
                        // lands on the start of the current week and SATURDAY on its end; on a
                        // Wednesday, from is three days back and to is three days ahead until
                        // clamped below.
                        cal = Calendar.getInstance();
                        cal.setFirstDayOfWeek(Calendar.SUNDAY);
                        Date now = cal.getTime();
                        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        from = cal.getTime();
                        cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        to = cal.getTime();
                        // the range never ends after the present day
                        if (to.after(now)) {
                            to = now;
                        }
                        String calFrom3 = formatter.format(from);
                        String calTo3 = formatter.format(to);
                        mItemArray.get(0).second.put("calendarFrom", calFrom3);
                        mItemArray.get(0).second.put("calendarTo", calTo3);
                        break;
                    case "Last week":
                        cal = Calendar.getInstance(); // creates calendar
                        cal.setTime(new Date()); // sets calendar time/date
                        // Steps back to the start of the current week using the default locale's
                        // first day of week, then a further seven days; with Sunday as first day
                        // (1) on a Wednesday (4), (4 - 1 + 7) % 7 = 3, so it goes back 3 + 7 = 10
                        // days to last week's Sunday.
                        cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) - 7);
                        from = cal.getTime();

                        // Six days after last week's first day is its last day, so for a Sunday
                        // start this gives the Saturday of last week, which is always before today
                        // and needs no clamp.
                        cal.add(Calendar.DATE, 6);
                        to = cal.getTime();
                        String calFrom4 = formatter.format(from);
                        String calTo4 = formatter.format(to);
                        mItemArray.get(0).second.put("calendarFrom", calFrom4);
                        mItemArray.get(0).second.put("calendarTo", calTo4);
                        break;
                    case "This week and last week":
                        cal = Calendar.getInstance();
                        Calendar calToday = Calendar.getInstance();
                        Date today = new Date();

                        cal.setTime(today);
                        calToday.setTime(today);
                        // Uses the same back-to-last-week step as "Last week" for the start, while
                        // calToday, a separate calendar on the same instant, finds the end of the
                        // current week.
                        cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) - 7);
                        from = cal.getTime();
                        calToday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        to = calToday.getTime();
                        // The end date is clamped to today, so on a Wednesday with a Sunday week
                        // start the range runs from ten days back through today.
                        if (to.after(today)) {
                            to = today;
                        }
                        String calFrom5 = formatter.format(from);
                        String calTo5 = formatter.format(to);
                        mItemArray.get(0).second.put("calendarFrom", calFrom5);
                        mItemArray.get(0).second.put("calendarTo", calTo5);
                        break;
                }
                // Redraws the rows so the newly written dates appear in the from/to fields
                // straight away.
                mDragListView.getAdapter().notifyDataSetChanged();
            }
        });

        mDragListView = new DragListView(getBaseActivity());
        mDragListView = v.findViewById(R.id.drag_list_view3);
        mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5));
        Button doneButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.confirm_string), ButtonStyle.TEXT);
        Button cancelButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.cancel_string), ButtonStyle.TEXT);

        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        // Installs the linear layout manager, the row adapter and the custom drag item; the
        // adapter it sets replaces the one set just above.
        setupListRecyclerView();

        ToolBarView tb = v.findViewById(R.id.toolbar3);
        tb.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tb.addView(doneButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks a confirm so onBackPressed records the date sort before leaving.
                isCanceling = false;
                onBackPressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks a cancel so onBackPressed returns without recording the date sort.
                isCanceling = true;
                onBackPressed();
            }
        });

        mDragListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed, so it still reaches other
                // handlers.
                return false;
            }
        });

        // Keeps dragged rows within the list: nothing can be moved above the first row or below
        // the last.
        mDragListView.setCanNotDragAboveTopItem(true);
        mDragListView.setCanNotDragBelowBottomItem(true);

        layout.addView(v);
        return finalizeFragment(layout);
    }

    /**
     * Used to set up the list view
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        // Limits dragging to vertical moves, and MyDragItem supplies the floating view shown while
        // a row is dragged.
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item4));
    }

    /**
     * If the back button is pressed either through the on screen button on pressing the physical button.
     */
    @Override
    public BaseBackAction onBackPressed() {
        // marks date as the last used sort unless the user canceled
        if (isCanceling == null || isCanceling) {
        } else {
            // Only a confirm sets the last sort to "Date"; a null or true isCanceling skips this,
            // but the return to the caller happens either way.
            filterSettings.setLastSort("Date");
        }
        // Goes back to the fragment that opened this one, with the back-direction transition.
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Set the filter settings for the date sorting
     *
     * @param filterSettings filter settings
     */
    public void setFilterSettings(EventFilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    /**
     * Switch Statement for mapping the mPresetArray strings to their display titles
     *
     * @param pos pos of the string in array
     * @return display title of the preset
     */
    private String getTitle(int pos) {
        // Turns a preset key into its display title; only the two combined presets differ, using
        // "&" in place of "and".
        switch (adapter.getItem(pos).toString()) {
            case "Today":
                return "Today";
            case "Yesterday":
                return "Yesterday";
            case "Today and yesterday":
                return "Today & yesterday";
            case "This week":
                return "This week";
            case "Last week":
                return "Last week";
            case "This week and last week":
                return "This week & last week";
        }
        // Reached only for a key not listed above, which the fixed preset array never produces.
        return "ERROR404 : String not found";
    }

    /**
     * Used for getting the date of yesterday
     *
     * @return date object set date to yesterday
     */
    private Date getYesterday() {
        // Steps the current time back one calendar day and keeps the time of day, so the result
        // formats as yesterday's date.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * Class for Editing the way the list view is interracted with Dragging Items
     */
    private static class MyDragItem extends DragItem {
        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the row's label from the pressed row into the floating drag view so the
            // dragged copy shows the same text.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
        }
    }

    /**
     * Sets the layout of the "To - From" settings
     * by sub classing the dragListView ViewHolder and Item adpter clases
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String, String>>, ItemAdapter.ViewHolder> {
        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, HashMap<String, String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // Stable ids come from getUniqueItemId, so each pair's first value should be unique
            // across the list for rows to keep their identity when moved.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public long getUniqueItemId(int position) {
            // Returns the Long id stored as the pair's first value at this position.
            return mItemList.get(position).first;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            view.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // Picks the light or dark calendar icon to match the display mode.
            if (!GlobalFunctions.useLightDisplayMode()) {
                holder.calender.setImageResource(R.drawable.calendar);
            } else {
                holder.calender.setImageResource(R.drawable.calendar_black);
            }
            holder.fromView.setText(R.string.from_string);
            holder.editTextFrom.setText(mItemList.get(position).second.get("calendarFrom"));
            holder.editTextTo.setText(mItemList.get(position).second.get("calendarTo"));
            holder.toView.setText(R.string.to_string);
            holder.editTextFrom.setText(mItemList.get(position).second.get("calendarFrom"));
            holder.editTextTo.setText(mItemList.get(position).second.get("calendarTo"));
            // Tags the row view with its data pair so code holding only the view can reach the
            // settings behind it.
            holder.itemView.setTag(mItemList.get(position));

            holder.editTextFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records which end is being edited and passes both the flag and the shared
                    // mItemArray to the new CalendarFragment, with this fragment as its caller to
                    // return to.
                    isFrom = true;
                    CalendarFragment calendarFragment = new CalendarFragment();
                    calendarFragment.setCaller(getThis());
                    calendarFragment.setIsFrom(isFrom);
                    calendarFragment.setmItemArray(mItemArray);
                    getBaseActivity().switchFragment(calendarFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                    mDragListView.getAdapter().notifyDataSetChanged();
                }
            });

            holder.editTextTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isFrom = false;
                    CalendarFragment calendarFragment = new CalendarFragment();
                    calendarFragment.setCaller(getThis());
                    calendarFragment.setIsFrom(isFrom);
                    calendarFragment.setmItemArray(mItemArray);
                    getBaseActivity().switchFragment(calendarFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            });

            // Reads the row's "ascending" value; this throws if the map lacks that key.
            mItemList.get(position).second.get("ascending").equalsIgnoreCase("True");

            holder.ascending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking "ascending" flips it and always writes the opposite value to
                    // "descending", so after any click exactly one of the two holds "True".
                    if (mItemList.get(position).second.get("ascending").equalsIgnoreCase("False")) {
                        mItemList.get(position).second.put("ascending", "True");
                        mItemList.get(position).second.put("descending", "False");
                    } else {
                        mItemList.get(position).second.put("ascending", "False");
                        mItemList.get(position).second.put("descending", "True");
                    }
                }
            });

            holder.descending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the ascending handler: "descending" is flipped and "ascending" gets
                    // the opposite, keeping the two flags complementary.
                    if (mItemList.get(position).second.get("descending").equalsIgnoreCase("False")) {
                        mItemList.get(position).second.put("descending", "True");
                        mItemList.get(position).second.put("ascending", "False");
                    } else {
                        mItemList.get(position).second.put("ascending", "True");
                        mItemList.get(position).second.put("descending", "False");
                    }
                }
            });

            // The top and bottom views of the row layout are hidden in every row.
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);
        }

        @Override
        public List getItemList() {
            // Returns the adapter's live list, the same object as mItemArray, not a copy.
            return mItemList;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            ImageView calender;
            TextView fromView;
            EditText editTextFrom;
            TextView toView;
            EditText editTextTo;
            TextView ascending;
            TextView descending;
            View mTop;
            View mBottom;

            ViewHolder(final View itemView) {
                // Passes the grab handle id and long-press flag to the library's holder, which
                // uses them to decide which view and gesture start a drag.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                calender = itemView.findViewById(R.id.calendar_icon);
                fromView = itemView.findViewById(R.id.text);
                mTop = itemView.findViewById(R.id.top_view);
                mBottom = itemView.findViewById(R.id.bottom_view);
                toView = itemView.findViewById(R.id.text2);
                editTextFrom = itemView.findViewById(R.id.edit_text);
                editTextTo = itemView.findViewById(R.id.edit_text2);
                ascending = itemView.findViewById(R.id.ascending);
                descending = itemView.findViewById(R.id.descending);
            }
        }
    }

    /**
     * Adapter for the preset list view
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The grid shows one cell per preset string.
            return mPresetArray.length;
        }

        @Override
        public Object getItem(int i) {
            return mPresetArray[i];
        }

        @Override
        public long getItemId(int i) {
            // Every preset reports id 0; the click listener finds presets by position rather than
            // by id.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built only when no recycled view is given: a vertical layout holding a
            // horizontal layout whose first child is the centered label.
            if (convertView == null) {
                LinearLayout v = GlobalFunctions.createVerticalLayout(getBaseActivity());
                v.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                LinearLayout v2 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                v2.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                TextView t = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);
                t.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 55));
                t.setGravity(Gravity.CENTER);
                ImageView imageView = new ImageView(getBaseActivity());
                if (!GlobalFunctions.useLightDisplayMode())
                    imageView.setImageResource(R.drawable.ic_action_next_item);
                else
                    imageView.setImageResource(R.drawable.ic_action_next_item_light);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
                imageView.setLayoutParams(layoutParams);
                v2.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                v.addView(v2);
                convertView = v;
            }
            LinearLayout linearLayout = (LinearLayout) convertView;

            // Finds the label through that fixed child order, so changing the cell structure above
            // also means changing these casts.
            LinearLayout textView = (LinearLayout) linearLayout.getChildAt(0);
            TextView textView1 = (TextView) textView.getChildAt(0);
            // Title and styling are applied on every call, since a recycled cell may still show
            // another preset's text.
            textView1.setText(getTitle(position));
            textView1.setTextSize(18);
            textView1.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
            // Appended on each call, so the list grows with every redraw of the grid.
            convertViews.add(convertView);
            return convertView;
        }
    };
}
