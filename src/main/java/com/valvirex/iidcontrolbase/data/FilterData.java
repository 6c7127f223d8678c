package com.valvirex.iidcontrolbase.data;

import java.util.HashMap;

/**
 * The search texts of the lists: the main filter, and named filters such as "secondaryFilter" or
 * "onlineUsers". A filter never set reads as "".
 */
public class FilterData {
    private String filter = "";
    private final HashMap<String, String> filters = new HashMap<>();

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
    }

    public String getFilter(String key) {
        String value = filters.get(key);
        return value == null ? "" : value;
    }

    public void setFilter(String key, String filter) {
        filters.put(key, filter == null ? "" : filter);
    }
}
