package com.valvirex.iidcontrolbase.gui.map.datastructures;

/**
 * How a gauge group of the dashboard arranges the gauges it holds: side by side, one above the
 * other, or in a grid. Saved gauge settings store it by name in a gauge group's "layout"
 * attribute.
 */
public enum MapValueDisplayMode {
    HORIZONTAL,
    VERTICAL,
    GRID;

    /**
     * Returns the mode of the given name, ignoring case; for example "vertical" gives VERTICAL.
     * Returns null for a null or unknown name.
     */
    public static MapValueDisplayMode parseMode(String name) {
        if (name == null) {
            return null;
        }
        for (MapValueDisplayMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name.trim())) {
                return mode;
            }
        }
        return null;
    }
}
