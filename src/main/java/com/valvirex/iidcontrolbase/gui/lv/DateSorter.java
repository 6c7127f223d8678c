package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts an event list by the time the events were recorded, following the date entry of
 * EventFilterSettings ("ascending" or "descending"; descending, newest first, by default).
 */
public class DateSorter {

    /**
     * Sorts the list in place. When lastFilter is "value" the list was just sorted by value, which
     * stays the main order: the value order is applied first and the date only orders events with
     * equal values.
     */
    public void Sort(ArrayList<EventData> events, String lastFilter,
                     ArrayList<Pair<Long, HashMap<String, String>>> dateSettings,
                     ArrayList<Pair<Long, HashMap<String, String>>> valueSettings) {
        if (events == null || events.size() < 2) {
            return;
        }
        boolean ascending = false;
        if (dateSettings != null && !dateSettings.isEmpty() && dateSettings.get(0).second != null) {
            ascending = "True".equalsIgnoreCase(dateSettings.get(0).second.get("ascending"));
        }
        final boolean up = ascending;
        final Comparator<EventData> byValue = "value".equals(lastFilter) ? ValueSorter.comparator(valueSettings) : null;

        Collections.sort(events, new Comparator<EventData>() {
            @Override
            public int compare(EventData a, EventData b) {
                if (byValue != null) {
                    int result = byValue.compare(a, b);
                    if (result != 0) {
                        return result;
                    }
                }
                return up ? Integer.compare(a.getGlobalTime(), b.getGlobalTime())
                        : Integer.compare(b.getGlobalTime(), a.getGlobalTime());
            }
        });
    }
}
