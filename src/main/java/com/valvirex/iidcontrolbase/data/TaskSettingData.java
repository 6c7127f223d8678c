/*
 * Keeps per-module string settings as a map from module name to a key-value map, and converts it
 * to and from a property-list dictionary under the key customData. toDictionary wraps the nested
 * map with NSObject.fromJavaObject, and fromDictionary rebuilds it entry by entry.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.HashMap;

public class TaskSettingData implements SerializableData {

    private final HashMap<String, HashMap<String, String>> setting = new HashMap<>();

    public HashMap<String, HashMap<String, String>> getSetting() {
        return setting;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dictionary = new NSDictionary();
        NSObject settingDictionary = NSObject.fromJavaObject((Object) setting);
        dictionary.put("customData", settingDictionary);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {
        // A missing customData entry leaves the settings as they were. Each module value is cast
        // to NSDictionary and each item to NSString, so any other type throws ClassCastException.
        // The map is not cleared first, so loaded modules replace entries of the same name and
        // other modules remain.
        NSDictionary settingDictionary = (NSDictionary)dictionary.objectForKey("customData");

        // Custom Data
        if (settingDictionary != null) {
            // For Each Module
            for (String moduleKey : settingDictionary.allKeys()) {
                NSDictionary customSetting = (NSDictionary)settingDictionary.get(moduleKey);

                HashMap<String, String> itemSetting = new HashMap<>();
                for (String itemKey : customSetting.allKeys()) {
                    NSString itemKeyString = (NSString)customSetting.get(itemKey);
                    itemSetting.put(itemKey, itemKeyString.getContent());
                }
                setting.put(moduleKey, itemSetting);
            }
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

}
