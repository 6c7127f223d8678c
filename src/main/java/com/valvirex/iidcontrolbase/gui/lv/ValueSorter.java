package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts an event list by result values, using the checked value entries of EventFilterSettings
 * ("title" names the result, "ascending"/"descending" give the order). Several checked entries
 * sort by the first, then the next, in list order.
 */
public class ValueSorter {

    /**
     * Sorts the list in place. When lastFilter is "date" the list was just sorted by date, which
     * stays the main order: only events of the same time are put in value order. Otherwise the
     * values give the order and the sort is stable, so equal events keep their places.
     */
    public void Sort(ArrayList<EventData> events, String lastFilter, ArrayList<Pair<Long, HashMap<String, String>>> valueSettings) {
        if (events == null || events.size() < 2) {
            return;
        }
        final Comparator<EventData> byValue = comparator(valueSettings);
        if (byValue == null) {
            return;
        }
        if ("date".equals(lastFilter)) {
            // Sort each run of equal times on its own.
            int start = 0;
            while (start < events.size()) {
                int end = start + 1;
                while (end < events.size() && events.get(end).getGlobalTime() == events.get(start).getGlobalTime()) {
                    end++;
                }
                if (end - start > 1) {
                    Collections.sort(events.subList(start, end), byValue);
                }
                start = end;
            }
        } else {
            Collections.sort(events, byValue);
        }
    }

    /**
     * Comparator over the checked value entries, or null when none is checked. An event without a
     * result of that name goes after the others.
     */
    static Comparator<EventData> comparator(ArrayList<Pair<Long, HashMap<String, String>>> valueSettings) {
        if (valueSettings == null) {
            return null;
        }
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<Boolean> ascending = new ArrayList<>();
        for (Pair<Long, HashMap<String, String>> entry : valueSettings) {
            HashMap<String, String> params = entry.second;
            if (params != null && "True".equalsIgnoreCase(params.get("checked")) && params.get("title") != null) {
                titles.add(params.get("title"));
                ascending.add(!"True".equalsIgnoreCase(params.get("descending")));
            }
        }
        if (titles.isEmpty()) {
            return null;
        }
        return new Comparator<EventData>() {
            @Override
            public int compare(EventData a, EventData b) {
                for (int i = 0; i < titles.size(); i++) {
                    Float va = resultValue(a, titles.get(i));
                    Float vb = resultValue(b, titles.get(i));
                    int result;
                    if (va == null || vb == null) {
                        result = (va == null ? 1 : 0) - (vb == null ? 1 : 0);
                    } else {
                        result = ascending.get(i) ? Float.compare(va, vb) : Float.compare(vb, va);
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * The shown value of the event's result with that name, or null when the event has none.
     */
    static Float resultValue(EventData event, String title) {
        if (title == null) {
            return null;
        }
        for (ResultData result : event.getResults()) {
            if (title.equals(result.getName())) {
                return result.getConvert() != null ? result.getConvert().convert(result.getValue()) : (float) result.getValue();
            }
        }
        return null;
    }
}
