/*
 * Lets the user pick one day, no later than now, and writes it as a day/month/year string into the
 * first map of a list owned by the caller, under "calendarFrom" or "calendarTo" depending on
 * setIsFrom. The list must be given through setmItemArray, with at least one element, before
 * onCreateView runs, because the view writes the starting date into it straight away. Each day
 * change overwrites that entry; OK returns to the calling fragment, and Cancel first sets the
 * entry to an empty string.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CalendarFragment extends BaseFragment {

    /**
     * Chooses the key the picked date is stored under: "calendarFrom" when true, otherwise
     * "calendarTo".
     */
    private boolean isFrom;
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
    private String calendarStringTo = "";
    private String calendarStringFrom = "";

    public void setIsFrom(boolean isFromDate) {
        this.isFrom = isFromDate;
    }

    public void setmItemArray(ArrayList<Pair<Long, HashMap<String, String>>> mItemArray) {
        this.mItemArray = mItemArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) this.getActivity());
        CalendarView calendarView = new CalendarView(getBaseActivity());
        // Caps the selectable range at the current moment, so future days cannot be picked.
        calendarView.setMaxDate(System.currentTimeMillis());

        // Both strings start from the calendar's starting date, so pressing OK without touching
        // the calendar still stores that day.
        Date dateToShow = new Date(calendarView.getDate());
        Date dateFrom = new Date(calendarView.getDate());
        // Uses a fixed pattern and locale so the stored text does not follow the device's language
        // settings; this pattern zero-pads both day and month.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
        calendarStringFrom = simpleDateFormat.format(dateToShow);
        calendarStringTo = simpleDateFormat.format(dateFrom);

        // Only the key matching isFrom is written; the other entry in the map is left as it was.
        if (isFrom) {
            mItemArray.get(0).second.put("calendarFrom", calendarStringFrom);
        } else {
            mItemArray.get(0).second.put("calendarTo", calendarStringTo);
        }

        ToolBarView toolBarView = GlobalFunctions.createToolBarView(getBaseActivity());
        Button okButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.ok_string), ButtonStyle.TEXT);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateSortFragment dateSortFragment = new DateSortFragment();
                // onBackPressed performs the switch back to the caller.
                onBackPressed();
                dateSortFragment.setIsFrom(isFrom);
            }
        });

        Button cancelButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.cancel_string), ButtonStyle.TEXT_NEGATIVE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel empties the entry rather than removing it, so the key stays in the map.
                if (isFrom) {
                    mItemArray.get(0).second.put("calendarFrom", "");
                } else {
                    mItemArray.get(0).second.put("calendarTo", "");
                }
                DateSortFragment dateSortFragment = new DateSortFragment();
                dateSortFragment.setIsFrom(isFrom);
                onBackPressed();
            }
        });

        toolBarView.addButton(cancelButton);
        toolBarView.addButton(okButton);

        LinearLayout ll = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Weight 1 with zero height lets the calendar take all the height the 44 dp toolbar
        // leaves.
        ll.addView(calendarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ll.addView(toolBarView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                if (isFrom) {
                    // month is zero-based, so month + 1 is the calendar month; indexes 0 to 8 get
                    // a leading zero and become 01 to 09, while index 9 gives 10 unpadded. The day
                    // is not padded, so day 5 at month index 8 yields "5/09/" followed by the
                    // year.
                    if (month < 9) {
                        calendarStringFrom = (dayOfMonth + "/0" + (month + 1) + "/" + year);
                    } else {
                        calendarStringFrom = (dayOfMonth + "/" + (month + 1) + "/" + year);
                    }
                    mItemArray.get(0).second.put("calendarFrom", calendarStringFrom);
                } else {
                    if (month < 9) {
                        calendarStringTo = (dayOfMonth + "/0" + (month + 1) + "/" + year);
                    } else {
                        calendarStringTo = (dayOfMonth + "/" + (month + 1) + "/" + year);
                    }
                    mItemArray.get(0).second.put("calendarTo", calendarStringTo);
                }
            }
        });

        return finalizeFragment(ll);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Returns to whichever fragment getCaller reports as having opened this one, sliding
        // right, then reports IGNORE.
        getBaseActivity().switchFragment(getCaller(), BaseDestination.RIGHT, BaseDirection.BACK);

        return BaseBackAction.IGNORE;
    }

}
