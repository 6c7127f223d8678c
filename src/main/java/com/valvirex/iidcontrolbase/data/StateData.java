package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import lombok.Getter;
import lombok.Setter;

/**
 * One named state of a value: raw readings from minValue to maxValue (both included) show as
 * stateName. A reading is stored as the state's minValue.
 */
@Getter
@Setter
public class StateData {
    private String stateName = "";
    private int minValue = 0;
    private int maxValue = 0;

    /**
     * True when the raw reading falls within this state.
     */
    public boolean containsValue(int value) {
        return value >= minValue && value <= maxValue;
    }

    /**
     * Writes the state as a plist dictionary.
     */
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("stateName", stateName);
        dict.put("minValue", minValue);
        dict.put("maxValue", maxValue);
        return dict;
    }

    /**
     * Reads a state written by toDictionary; missing keys keep the current values.
     */
    public void fromDictionary(NSDictionary dict) {
        NSString s = (NSString) dict.objectForKey("stateName");
        if (s != null) {
            stateName = s.getContent();
        }
        NSNumber n = (NSNumber) dict.objectForKey("minValue");
        if (n != null) {
            minValue = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("maxValue");
        if (n != null) {
            maxValue = n.intValue();
        }
    }
}
