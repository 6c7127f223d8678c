package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Filters an event list by result values, using the value entries of EventFilterSettings: an entry
 * names a result ("title"), and when it is "checked" with one of "lessThan", "equals" or
 * "moreThan" set and a number in "editText", only events whose result compares that way to the
 * number are kept.
 */
public class ValueFilter {

    /**
     * Removes, in place, every event that fails one of the active value conditions. An event
     * without the named result fails that condition. Results are compared as shown, after their
     * converter.
     */
    public void Filter(ArrayList<EventData> events, ArrayList<Pair<Long, HashMap<String, String>>> valueSettings) {
        if (events == null || valueSettings == null) {
            return;
        }
        for (Pair<Long, HashMap<String, String>> entry : valueSettings) {
            HashMap<String, String> params = entry.second;
            if (params == null || !"True".equalsIgnoreCase(params.get("checked"))) {
                continue;
            }
            boolean lessThan = "True".equalsIgnoreCase(params.get("lessThan"));
            boolean equals = "True".equalsIgnoreCase(params.get("equals"));
            boolean moreThan = "True".equalsIgnoreCase(params.get("moreThan"));
            if (!lessThan && !equals && !moreThan) {
                continue;
            }
            float limit;
            try {
                // The field may use a comma as decimal separator.
                limit = Float.parseFloat(params.get("editText").trim().replace(",", "."));
            } catch (Exception e) {
                continue;
            }
            String title = params.get("title");
            for (int i = events.size() - 1; i >= 0; i--) {
                Float value = ValueSorter.resultValue(events.get(i), title);
                boolean keep = value != null
                        && ((lessThan && value < limit) || (equals && value == limit) || (moreThan && value > limit));
                if (!keep) {
                    events.remove(i);
                }
            }
        }
    }
}
