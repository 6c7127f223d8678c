package com.valvirex.iidcontrolbase.gui.lv;

import androidx.core.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Filters an event list by date, using the date entry of EventFilterSettings: "calendarFrom" and
 * "calendarTo" hold days as "dd/MM/yyyy", the form DateSortFragment and CalendarFragment write.
 */
public class DateFilter {

    /**
     * Removes, in place, every event recorded before the start of the "from" day or after the end
     * of the "to" day (local time). An empty or unreadable bound is not applied.
     */
    public void Filter(ArrayList<EventData> events, ArrayList<Pair<Long, HashMap<String, String>>> dateSettings) {
        if (events == null || dateSettings == null || dateSettings.isEmpty() || dateSettings.get(0).second == null) {
            return;
        }
        HashMap<String, String> params = dateSettings.get(0).second;
        Date from = parseDay(params.get("calendarFrom"));
        Date to = parseDay(params.get("calendarTo"));
        if (from == null && to == null) {
            return;
        }

        long fromSeconds = from == null ? Long.MIN_VALUE : from.getTime() / 1000L;
        long toSeconds = Long.MAX_VALUE;
        if (to != null) {
            // The whole "to" day is included: the bound is the first second of the next day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(to);
            cal.add(Calendar.DATE, 1);
            toSeconds = cal.getTimeInMillis() / 1000L;
        }

        for (int i = events.size() - 1; i >= 0; i--) {
            long time = events.get(i).getGlobalTime();
            if (time < fromSeconds || time >= toSeconds) {
                events.remove(i);
            }
        }
    }

    /**
     * Midnight at the start of the given day, or null for an empty or unreadable text.
     */
    private Date parseDay(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
        formatter.setLenient(false);
        try {
            return formatter.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
