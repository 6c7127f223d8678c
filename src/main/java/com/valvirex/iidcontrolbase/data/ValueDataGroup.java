package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A named group of an ECU's live values, as the value list shows it (opened or closed).
 */
@Getter
@Setter
public class ValueDataGroup {
    private String groupName = "";
    private boolean opened = false;
    private ArrayList<ValueData> values = new ArrayList<>();

    /**
     * How many values of the group are selected.
     */
    public int numberOfSelectedValues() {
        int count = 0;
        for (ValueData value : values) {
            if (value.isSelected()) {
                count++;
            }
        }
        return count;
    }
}
