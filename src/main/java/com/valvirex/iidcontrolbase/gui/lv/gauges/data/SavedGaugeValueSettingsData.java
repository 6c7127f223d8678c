package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.ArrayList;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * The value choices of one gauge (keyed by its gauge id): every value that was chosen, each with
 * its range, and which of them is selected now. selectedValues is the selected value index as
 * saved in the file ("-1" for none).
 */
public class SavedGaugeValueSettingsData {
    @Getter @Setter private String gaugeDataID = "";
    @Getter @Setter private ArrayList<SavedGaugeValueData> values = new ArrayList<>();
    @Getter private int selectedIndex = -1;

    /**
     * Reads the selected value index as saved; an unreadable text selects nothing. Only the first
     * of several comma-separated indexes counts.
     */
    public void setSelectedValues(String selectedValues) {
        selectedIndex = -1;
        if (selectedValues == null) {
            return;
        }
        String first = selectedValues.split(",")[0].trim();
        try {
            selectedIndex = Integer.parseInt(first);
        } catch (NumberFormatException ignored) {
            selectedIndex = -1;
        }
    }

    public String getSelectedValues() {
        return String.format(Locale.CANADA, "%d", selectedIndex);
    }

    /**
     * Selects the value with this index; -1 selects none. Its range entry, if any, is kept.
     */
    public void selectValue(int valueIndex) {
        selectedIndex = valueIndex;
    }

    /**
     * The entry of the selected value, or null when nothing is selected or it has no entry yet.
     */
    public SavedGaugeValueData getSelectedValue() {
        if (selectedIndex == -1) {
            return null;
        }
        return getValueWithIndex(selectedIndex);
    }

    /**
     * The entry for this value index, or null.
     */
    public SavedGaugeValueData getValueWithIndex(int valueIndex) {
        for (SavedGaugeValueData value : values) {
            if (value.getValueIndex() == valueIndex) {
                return value;
            }
        }
        return null;
    }

    /**
     * Stores the entry, replacing the one with the same value index.
     */
    public void setValue(SavedGaugeValueData value) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getValueIndex() == value.getValueIndex()) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }
}
