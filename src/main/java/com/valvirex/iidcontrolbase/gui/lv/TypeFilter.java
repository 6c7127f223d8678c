package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Filters an event list by event type, using the type entries of EventFilterSettings ("title" is
 * the event name, "checked" is "True" or "False").
 */
public class TypeFilter {

    /**
     * Removes, in place, every event whose name is not one of the checked types. With no type
     * checked the list is left as it is.
     */
    public void Filter(ArrayList<EventData> events, ArrayList<Pair<Long, HashMap<String, String>>> typeSettings) {
        if (events == null || typeSettings == null) {
            return;
        }
        HashSet<String> checkedTypes = new HashSet<>();
        for (Pair<Long, HashMap<String, String>> entry : typeSettings) {
            HashMap<String, String> params = entry.second;
            if (params != null && "True".equalsIgnoreCase(params.get("checked")) && params.get("title") != null) {
                checkedTypes.add(params.get("title"));
            }
        }
        if (checkedTypes.isEmpty()) {
            return;
        }
        for (int i = events.size() - 1; i >= 0; i--) {
            if (!checkedTypes.contains(events.get(i).getName())) {
                events.remove(i);
            }
        }
    }
}
