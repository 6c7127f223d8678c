package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * A vehicle the app has met, kept in cars.plist under its VIN: the name the user gave it (null
 * until named), the time of its last log (milliseconds as text, "" when none), the assembly
 * number found for each of its ECUs ("ECUCODE_network" to part number), and the ECU information
 * backups made for it ("file|seconds|toolID|uid" records, counted by ecuInfoCount).
 */
@Getter
@Setter
public class CarData implements SerializableData {

    private VinData vin;
    private String vehName;
    private String lastLogTime = "";
    private HashMap<String, String> ecuAssemblies = new HashMap<>();
    private int ecuInfoCount = 0;
    private ArrayList<String> ecuInfoFiles = new ArrayList<>();

    /**
     * The VIN as read from the tool, or null while the car has no VIN.
     */
    public String getUnalteredVin() {
        return vin == null ? null : vin.getUnalteredVin();
    }

    public void incrementEcuInfoCount() {
        ecuInfoCount++;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        if (vin != null) {
            dict.put("vin", vin.getUnalteredVin());
        }
        if (vehName != null) {
            dict.put("vehName", vehName);
        }
        dict.put("lastLogTime", lastLogTime);
        NSDictionary assemblies = new NSDictionary();
        for (String key : ecuAssemblies.keySet()) {
            String value = ecuAssemblies.get(key);
            if (value != null) {
                assemblies.put(key, value);
            }
        }
        dict.put("ecuAssemblies", assemblies);
        dict.put("ecuInfoCount", ecuInfoCount);
        NSString[] files = new NSString[ecuInfoFiles.size()];
        for (int i = 0; i < ecuInfoFiles.size(); i++) {
            files[i] = new NSString(ecuInfoFiles.get(i));
        }
        dict.put("ecuInfoFiles", new NSArray(files));
        return dict;
    }

    /**
     * Missing keys keep the current values.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSString s = (NSString) dict.objectForKey("vin");
        if (s != null) {
            vin = VinData.createVin(s.getContent());
        }
        s = (NSString) dict.objectForKey("vehName");
        if (s != null) {
            vehName = s.getContent();
        }
        s = (NSString) dict.objectForKey("lastLogTime");
        if (s != null) {
            lastLogTime = s.getContent();
        }
        NSDictionary assemblies = (NSDictionary) dict.objectForKey("ecuAssemblies");
        if (assemblies != null) {
            ecuAssemblies = new HashMap<>();
            for (String key : assemblies.allKeys()) {
                NSObject value = assemblies.objectForKey(key);
                if (value instanceof NSString) {
                    ecuAssemblies.put(key, ((NSString) value).getContent());
                }
            }
        }
        NSNumber n = (NSNumber) dict.objectForKey("ecuInfoCount");
        if (n != null) {
            ecuInfoCount = n.intValue();
        }
        NSArray files = (NSArray) dict.objectForKey("ecuInfoFiles");
        if (files != null) {
            ecuInfoFiles = new ArrayList<>();
            for (int i = 0; i < files.count(); i++) {
                ecuInfoFiles.add(((NSString) files.objectAtIndex(i)).getContent());
            }
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }
}
