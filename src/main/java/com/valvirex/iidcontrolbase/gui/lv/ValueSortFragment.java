/*
 * Shows a reorderable list of value filter rows and lets the user tick each row, pick a direction,
 * choose less-than, equals or more-than comparisons and type a value. Each row is a Pair of a long
 * id and a string map whose flags hold "True" or "False". The caller must hand over the list
 * through setValueSettings before the view is built, and the settings through setFilterSettings
 * before confirm is tapped. Every tap writes into the row's map at once, so the caller's maps see
 * the change. The confirm and cancel buttons both leave through onBackPressed, and only confirm
 * records "Value" as the last sort.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueSortFragment extends BaseFragment {

    /**
     * Rows shown by the list: first is the stable id the adapter reports, second holds "title",
     * "editText", "checked", "ascending", "descending", "lessThan", "equals" and "moreThan".
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
    private DragListView mDragListView;
    /**
     * Stays null until a toolbar button is tapped, true after cancel and false after confirm;
     * onBackPressed checks all three cases.
     */
    private Boolean isCanceling;
    /**
     * Receives "Value" as the last sort on confirm, so it must be set before the confirm button is
     * used.
     */
    private EventFilterSettings filterSettings;

    /**
     * Stores the reference without copying it, and must run before onCreateView, which builds the
     * adapter from this list.
     */
    public void setValueSettings(ArrayList<Pair<Long, HashMap<String, String>>> mItemArray) { this.mItemArray = mItemArray; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Has to come first, because every helper call below takes getBaseActivity() for its
        // context.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.value_selection_title));

        final LinearLayout root = GlobalFunctions.createVerticalLayout(getBaseActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflated with attachToRoot false so that the view can be added to the vertical root at
        // the end of this method.
        View view = inflater.inflate(R.layout.list_layout4, container, false);
        mDragListView = new DragListView(getBaseActivity());

        // The list used from here on is the one in the inflated layout, so its padding, adapter
        // and listeners apply to the visible view.
        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view4);
        mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(),5), GlobalFunctions.getDIP(getBaseActivity(),5), GlobalFunctions.getDIP(getBaseActivity(),5), GlobalFunctions.getDIP(getBaseActivity(),5));

        Button confirm = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.confirm_string), ButtonStyle.TEXT);
        Button cancel = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.cancel_string), ButtonStyle.TEXT);

        // Builds rows from the caller's list with drag on long press on the swipe_id3 handle.
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id3, true);

        mDragListView.setAdapter(listAdapter, true);
        // Sets the linear layout manager, installs the adapter that binds the visible rows, turns
        // off horizontal dragging and sets the drag shadow.
        setupListRecyclerView();

        ToolBarView toolBarView = (ToolBarView) view.findViewById(R.id.toolbar4);
        // Both buttons have zero width and weight 1, so they split the toolbar into two equal
        // halves, cancel first.
        toolBarView.addView(cancel, new LinearLayout.LayoutParams(0, ToolBarView.LayoutParams.MATCH_PARENT, 1.0f));
        toolBarView.addView(confirm, new LinearLayout.LayoutParams(0, ToolBarView.LayoutParams.MATCH_PARENT, 1.0f));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before onBackPressed runs, since that method reads the flag to
                // decide whether to record the sort.
                isCanceling = false;
                onBackPressed();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // True makes onBackPressed skip the sort change, but it does not undo values
                // already written into the row maps.
                isCanceling = true;
                onBackPressed();
            }
        });

        // Returning false leaves the long press unconsumed by this listener.
        mDragListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        // Together with the next line, this keeps a dragged row between the first and last rows.
        mDragListView.setCanNotDragAboveTopItem(true);
        mDragListView.setCanNotDragBelowBottomItem(true);

        TextView tv = GlobalFunctions.createLabel(getBaseActivity(), "Add explaination here", LabelStyle.STANDARD);
        tv.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(),20), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20));

        // The label sits between two fixed 65dp spacers, and weight 1 with zero width gives the
        // text all the width that remains.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.infoLabel);
        View left = new View(getBaseActivity());
        View right = new View(getBaseActivity());

        ll.addView(left, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),65),LinearLayout.LayoutParams.MATCH_PARENT));
        ll.addView(tv, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        ll.addView(right, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),65), LinearLayout.LayoutParams.MATCH_PARENT));

        root.addView(view);

        return finalizeFragment(root);

    }
    /**
     * Binds each row's map to its views and writes every user action straight back into that map,
     * so the map and not the view is the record of state.
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String, String>>, ItemAdapter.ViewHolder> {
        private final int mLayoutId;
        private final int mGrabHandleId;
        private final boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, HashMap<String, String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // Stable ids make RecyclerView match rows by the Pair's first value, so the ids in the
            // list must be unique.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            // Sets 10dp padding on all four sides of each row, converted to pixels for the device
            // density.
            itemLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(),10),GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),10));
            ViewHolder holder = new ViewHolder(itemLayout);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            String title;

            // A row without a "title" key would throw NullPointerException here. Only a title
            // equal to "Speed", ignoring case, gets the speed icon and a unit taken from the
            // conversion preferences. If "kph" maps to "mph", the text reads "Speed (mph)", while
            // a title "Duration" reads "Duration (s)".
            if(mItemList.get(position).second.get("title").equalsIgnoreCase("Speed")) {
                if(GlobalFunctions.useLightDisplayMode()) {
                    holder.leftIcon.setImageResource(R.drawable.speed_title_light);
                } else {
                    holder.leftIcon.setImageResource(R.drawable.speed_title);
                }
                title = mItemList.get(position).second.get("title") + " (" + CarDataModel.getSharedInstance().getConversionPreferences().get("kph") + ")";
            } else {
                if(GlobalFunctions.useLightDisplayMode()) {
                    holder.leftIcon.setImageResource(R.drawable.clock_black);
                } else {
                    holder.leftIcon.setImageResource(R.drawable.clock);
                }
                title = mItemList.get(position).second.get("title") + " (s)";
            }

            holder.mText.setText(title);
            // The tag carries the whole Pair, so code holding only the row view can reach its
            // data.
            holder.itemView.setTag(mItemList.get(position));

            holder.editText.setText(mItemList.get(position).second.get("editText"));

            // This is set only by onItemClicked. After such a tap, the bind copies the checkbox
            // into the map and does not copy the map into the checkbox, so the toggle is kept.
            // Example: checked "False", the user taps, the box turns on, and this bind stores
            // "True" and clears the flag. The comparison icons are not redrawn on this path.
            if(holder.refreshed){
                if(holder.mCheckbox.isChecked()) {
                    mItemList.get(position).second.put("checked", "True");
                } else {
                    mItemList.get(position).second.put("checked","False");
                }
                holder.refreshed = false;
            } else {
                // On a normal bind the map drives the views, so a recycled holder shows its new
                // row's state and not the old one's.
                holder.mCheckbox.setChecked((mItemList.get(position).second.get("checked").equalsIgnoreCase("True")));

                mItemList.get(position).second.get("ascending").equalsIgnoreCase("True");

                // An active comparison uses the blue image. An inactive one uses the white-style
                // image in dark mode and the black image in light mode, the same rule as in the
                // click handlers below.
                if(mItemList.get(position).second.get("lessThan").equalsIgnoreCase("True")) {
                    holder.lessThan.setImageResource(R.drawable.arrow_left_blue);
                } else {
                    if(!GlobalFunctions.useLightDisplayMode()) {
                        holder.lessThan.setImageResource(R.drawable.arrow_left);
                    } else {
                        holder.lessThan.setImageResource(R.drawable.arrow_left_black);
                    }

                }

                if(mItemList.get(position).second.get("equals").equalsIgnoreCase("True")) {
                    holder.imageEquals.setImageResource(R.drawable.equal_blue);
                } else {
                    if(!GlobalFunctions.useLightDisplayMode()) {
                        holder.imageEquals.setImageResource(R.drawable.equal_white);
                    } else {
                        holder.imageEquals.setImageResource(R.drawable.equal_black);
                    }
                }

                if(mItemList.get(position).second.get("moreThan").equalsIgnoreCase("True")) {
                    holder.moreThan.setImageResource(R.drawable.arrow_right_blue);
                } else {
                    if(!GlobalFunctions.useLightDisplayMode()) {
                        holder.moreThan.setImageResource(R.drawable.arrow_right);
                    } else {
                        holder.moreThan.setImageResource(R.drawable.arrow_right_black);
                    }
                }
            }

            // Listeners are replaced on every bind. They read the position again at click time
            // because drags can move the row after binding, and NO_POSITION means the holder is no
            // longer tied to a row.
            holder.ascending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    // Any interaction with a row also selects it, both in the map and in the
                    // checkbox.
                    mItemList.get(position).second.put("checked","True");
                    // Each tap flips the direction and keeps the two flags opposite: ascending
                    // "True" with descending "False" becomes ascending "False" with descending
                    // "True". The text views themselves are not restyled.
                    if(mItemList.get(position).second.get("ascending").equalsIgnoreCase("False")) {
                        mItemList.get(position).second.put("ascending","True");
                        mItemList.get(position).second.put("descending","False");

                    } else {
                        mItemList.get(position).second.put("ascending","False");
                        mItemList.get(position).second.put("descending","True");
                    }
                    holder.mCheckbox.setChecked(true);


                }
            });

            holder.descending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    mItemList.get(position).second.put("checked","True");
                    // Mirrors the ascending handler, so a tap on either label flips the direction.
                    if(mItemList.get(position).second.get("descending").equalsIgnoreCase("False")) {
                        mItemList.get(position).second.put("descending","True");
                        mItemList.get(position).second.put("ascending","False");

                    } else {
                        mItemList.get(position).second.put("ascending","True");
                        mItemList.get(position).second.put("descending","False");
                    }
                    holder.mCheckbox.setChecked(true);

                }
            });

            holder.lessThan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    mItemList.get(position).second.put("checked","True");
                    // Less-than and more-than exclude each other. Turning this one on switches
                    // more-than off in both the map and its icon, while turning it off leaves
                    // more-than alone.
                    if(mItemList.get(position).second.get("lessThan").equalsIgnoreCase("False")) {
                        holder.lessThan.setImageResource(R.drawable.arrow_left_blue);
                        mItemList.get(position).second.put("lessThan","True");
                        if(!GlobalFunctions.useLightDisplayMode()) {
                            holder.moreThan.setImageResource(R.drawable.arrow_right);
                        } else {
                            holder.moreThan.setImageResource(R.drawable.arrow_right_black);
                        }
                        mItemList.get(position).second.put("moreThan","False");
                    } else {
                        if(!GlobalFunctions.useLightDisplayMode()) {
                            holder.lessThan.setImageResource(R.drawable.arrow_left);
                        } else {
                            holder.lessThan.setImageResource(R.drawable.arrow_left_black);
                        }
                        mItemList.get(position).second.put("lessThan","False");
                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.imageEquals.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    mItemList.get(position).second.put("checked","True");
                    // Equals toggles on its own and does not touch the other two, so combinations
                    // such as less-than plus equals are possible.
                    if(mItemList.get(position).second.get("equals").equalsIgnoreCase("False")) {
                        holder.imageEquals.setImageResource(R.drawable.equal_blue);
                        mItemList.get(position).second.put("equals","True");
                    } else {
                        if(!GlobalFunctions.useLightDisplayMode()) {
                            holder.imageEquals.setImageResource(R.drawable.equal_white);
                        } else {
                            holder.imageEquals.setImageResource(R.drawable.equal_black);
                        }
                        mItemList.get(position).second.put("equals","False");
                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.moreThan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    mItemList.get(position).second.put("checked","True");
                    // Mirror of the less-than handler: turning more-than on clears less-than and
                    // resets its arrow.
                    if(mItemList.get(position).second.get("moreThan").equalsIgnoreCase("False")) {
                        holder.moreThan.setImageResource(R.drawable.arrow_right_blue);
                        mItemList.get(position).second.put("moreThan","True");
                        if(!GlobalFunctions.useLightDisplayMode()) {
                            holder.lessThan.setImageResource(R.drawable.arrow_left);
                        } else {
                            holder.lessThan.setImageResource(R.drawable.arrow_left_black);
                        }
                        mItemList.get(position).second.put("lessThan","False");
                    } else {
                        if(!GlobalFunctions.useLightDisplayMode()) {
                            holder.moreThan.setImageResource(R.drawable.arrow_right);
                        } else {
                            holder.moreThan.setImageResource(R.drawable.arrow_right_black);
                        }
                        mItemList.get(position).second.put("moreThan","False");
                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            // Runs on both gaining and losing focus, since the focus flag is ignored. Each time it
            // saves the current text and marks the row checked, so merely entering the field
            // selects the row.
            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    final int position = holder.getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return;
                    mItemList.get(position).second.put("checked","True");

                    String newText = holder.editText.getText().toString();
                    mItemList.get(position).second.put("editText", newText);
                    holder.mCheckbox.setChecked(true);

                }
            });

            // Both views are hidden on every bind, so no row shows them.
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);

        }

        @Override
        public long getUniqueItemId(int position) {

            // Returns the Pair's first value, which setHasStableIds(true) relies on to track rows
            // through drags and rebinds.
            return mItemList.get(position).first;
        }

        /**
         * Holds the views of one row plus a refreshed flag that passes a checkbox toggle from
         * onItemClicked to the next bind.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;
            View mTop, mBottom;
            private final CheckBox mCheckbox;
            ImageView leftIcon;
            ImageView lessThan, imageEquals, moreThan;
            TextView ascending, descending;
            EditText editText;
            boolean refreshed;

            ViewHolder(final View itemView) {
                // The grab handle id and the long-press choice come from the adapter, so each row
                // drags the same way.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = (TextView) itemView.findViewById(R.id.text3);
                mText.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                mTop = itemView.findViewById(R.id.top_view3);
                mBottom = itemView.findViewById(R.id.bottom_view3);
                mCheckbox = itemView.findViewById(R.id.check3);
                leftIcon = itemView.findViewById(R.id.icon);
                lessThan = itemView.findViewById(R.id.less_than3);
                imageEquals = itemView.findViewById(R.id.image_equals3);
                moreThan = itemView.findViewById(R.id.more_than3);
                ascending = itemView.findViewById(R.id.ascending3);
                descending = itemView.findViewById(R.id.descending3);
                editText = itemView.findViewById(R.id.edit_text3);

                // The checkbox cannot be clicked directly, so it changes only through a row tap or
                // one of the handlers that set it to checked.
                mCheckbox.setClickable(false);

                refreshed = false;
            }

            /**
             * Toggles the box, flags this holder and asks for a rebind, so onBindViewHolder saves
             * the new checked state into the map.
             */
            @Override
            public void onItemClicked(View view) {
                if(mCheckbox.isChecked()) {
                    mCheckbox.setChecked(false);
                } else {
                    mCheckbox.setChecked(true);
                }

                refreshed = true;
                // Rebinds every row. Only the holder whose refreshed flag is set takes the
                // checkbox path, and the others reload from their maps.
                mDragListView.getAdapter().notifyDataSetChanged();

            }

        }

    }

    /**
     * Replaces any adapter set earlier with one using list_item3 rows, and uses the same layout
     * for the drag shadow.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item3, R.id.swipe_id3, true);
        mDragListView.setAdapter(listAdapter, true);
        // Rows move only vertically, which fits the single-column linear layout manager.
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item3));
    }

    /**
     * The drag shadow built from list_item3, with only its title text copied from the row being
     * dragged.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Both the row and the shadow layout must contain a TextView with id text3, or this
            // cast and call fail.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text3)).getText();
            ((TextView) dragView.findViewById(R.id.text3)).setText(text);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {

        // A null flag means no toolbar button was used, for example a system back press, so it is
        // treated like cancel and the sort is left unchanged.
        if(isCanceling != null) {
            if(!isCanceling) {
                filterSettings.setLastSort("Value");
            }
        }

        // Always returns to the caller, whatever the flag says, and reports SWITCH_BACK so the
        // activity treats the back action as handled.
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Must be called before the confirm button is tapped, because onBackPressed then calls
     * setLastSort on this object.
     */
    public void setFilterSettings(EventFilterSettings filterSettings) {
            this.filterSettings = filterSettings;
    }

}
