/*
 * Holds the sort and filter state for an event list: option maps for sorting by value, type and
 * date, the three sort menu entries, and caller-set fields for the last sort, the selected car,
 * two flags and the filtered events. The constructor fills every list once from the events, the
 * categories and string resources. Each option map uses string keys with "True"/"False" strings as
 * values, and callers change those maps in place through the getters.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;

import androidx.core.util.Pair;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;

import java.util.ArrayList;
import java.util.HashMap;

public class EventFilterSettings {
    private final ArrayList<Pair<Long, HashMap<String, String>>> valueSortArray = new ArrayList<Pair<Long, HashMap<String, String>>>();
    private final ArrayList<Pair<Long, HashMap<String, String>>> typeSortArray = new ArrayList<Pair<Long, HashMap<String, String>>>();
    private final ArrayList<Pair<Long, HashMap<String, String>>> dateSortArray = new ArrayList<Pair<Long, HashMap<String, String>>>();

    /**
     * Menu entries: key 0 is date, 1 is type and 2 is values, each labelled from a string
     * resource.
     */
    private ArrayList<Pair<Long, String>> mItemArray = new ArrayList<Pair<Long, String>>();
    private String lastSort = "";
    private CarData selectedVin = null;
    private boolean firstPlace = false;
    private boolean secondPlace = false;

    public void setFilteredEvents(ArrayList<EventData> filteredEvents) {
        this.filteredEvents = filteredEvents;
    }

    public ArrayList<EventData> getFilteredEvents() { return filteredEvents; }

    public void setFirstPlace(boolean firstPlace) {
        this.firstPlace = firstPlace;
    }

    public boolean getFirstPlace() { return firstPlace; }

    public void setSecondPlace(boolean secondPlace) {
        this.secondPlace = secondPlace;
    }

    public boolean getSecondPlace() { return secondPlace; }

    public void setLastSort(String lastSort) {
        this.lastSort = lastSort;
    }

    public String getLastSort() { return lastSort; }

    public void setSelectedVin(CarData selectedVin) { this.selectedVin = selectedVin; }

    public CarData getSelectedVin() { return selectedVin; }

    public ArrayList<Pair<Long, HashMap<String, String>>> getValueSortArray() {
        return valueSortArray;
    }

    public ArrayList<Pair<Long, HashMap<String, String>>> getDateSortArray() { return dateSortArray; }

    public ArrayList<Pair<Long, HashMap<String, String>>> getTypeSortArray() { return typeSortArray; }

    public ArrayList<Pair<Long, String>> getmItemArray() { return mItemArray; }

    /**
     * Remains null until setFilteredEvents is called; the constructor does not set it.
     */
    private ArrayList<EventData> filteredEvents;

    /**
     * Adds one value entry per distinct result name across all events, keyed by the index of the
     * first event that contains it. For example, events [A(r1, r2), B(r2, r3)] give r1 and r2 with
     * key 0 and r3 with key 1. Each entry starts unchecked and ascending.
     */
    public EventFilterSettings(ArrayList<EventData> event_array, ArrayList<String> category_array, Context ctx) {
        HashMap<String, Integer> keyMap = new HashMap<>();
        for(int i = 0 ; i < event_array.size(); i++) {
            EventData event = event_array.get(i);

            for(int j = 0; j < event.getResults().size(); j++) {
                ResultData result = event.getResults().get(j);

                if(!keyMap.containsKey(result.getName())) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("title", result.getName());
                    params.put("checked", "False");
                    params.put("ascending", "True");
                    params.put("descending", "False");
                    params.put("lessThan", "False");
                    params.put("equals", "False");
                    params.put("moreThan", "False");
                    params.put("editText", "");

                    valueSortArray.add(new Pair<Long, HashMap<String, String>>((long) i, params));
                    keyMap.put(result.getName(), i);
                }
            }
        }

        // Adds one unchecked type entry per category, with the category's position as its key.
        for(int i = 0; i < category_array.size(); i++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", category_array.get(i));
            params.put("checked", "False");

            typeSortArray.add(new Pair<Long, HashMap<String, String>>((long) i, params));
        }

        // The loop runs once, so the date list holds exactly one entry, defaulting to descending
        // with empty date bounds.
        for(int i = 0; i < 1; i++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ascending", "False");
            params.put("descending", "True");
            params.put("calendarFrom", "");
            params.put("calendarTo", "");
            params.put("editText", "");

            dateSortArray.add(new Pair<Long, HashMap<String, String>>((long) i, params));
        }

        mItemArray = new ArrayList<Pair<Long, String>>();
        // Reassigns the field so the list holds exactly these three labelled entries.
        for(int i = 0; i < 3; i++) {
            String desc = "";
            if(i == 0)
                desc = ctx.getResources().getString(R.string.sort_by_date);
            else if(i == 1)
                desc = ctx.getResources().getString(R.string.sort_by_type);
            else
                desc = ctx.getResources().getString(R.string.sort_by_values);
            mItemArray.add(new Pair<Long, String>((long)i, desc));
        }
    }
}
