package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashMap;

/**
 * The triggers of one platform, saved together in Trigger/&lt;platform&gt;.plist: the buzz
 * triggers and the start and stop triggers of logging, each keyed by value name and index.
 */
public class TriggerDataList implements SerializableData {
    private HashMap<String, TriggerData> buzz;
    private HashMap<String, TriggerData> start;
    private HashMap<String, TriggerData> stop;

    public TriggerDataList() {
        this(new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    public TriggerDataList(HashMap<String, TriggerData> buzz, HashMap<String, TriggerData> start, HashMap<String, TriggerData> stop) {
        this.buzz = buzz != null ? buzz : new HashMap<>();
        this.start = start != null ? start : new HashMap<>();
        this.stop = stop != null ? stop : new HashMap<>();
    }

    public HashMap<String, TriggerData> getBuzz() {
        return buzz;
    }

    public HashMap<String, TriggerData> getStart() {
        return start;
    }

    public HashMap<String, TriggerData> getStop() {
        return stop;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("buzz", mapToDictionary(buzz));
        dict.put("start", mapToDictionary(start));
        dict.put("stop", mapToDictionary(stop));
        return dict;
    }

    /**
     * Each list present in the dictionary replaces the one held.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSDictionary d = (NSDictionary) dict.objectForKey("buzz");
        if (d != null) {
            buzz = mapFromDictionary(d);
        }
        d = (NSDictionary) dict.objectForKey("start");
        if (d != null) {
            start = mapFromDictionary(d);
        }
        d = (NSDictionary) dict.objectForKey("stop");
        if (d != null) {
            stop = mapFromDictionary(d);
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

    private static NSDictionary mapToDictionary(HashMap<String, TriggerData> map) {
        NSDictionary dict = new NSDictionary();
        for (String key : map.keySet()) {
            TriggerData trigger = map.get(key);
            if (trigger != null) {
                dict.put(key, trigger.toDictionary());
            }
        }
        return dict;
    }

    private static HashMap<String, TriggerData> mapFromDictionary(NSDictionary dict) {
        HashMap<String, TriggerData> map = new HashMap<>();
        for (String key : dict.allKeys()) {
            NSObject obj = dict.objectForKey(key);
            if (obj instanceof NSDictionary) {
                TriggerData trigger = new TriggerData();
                trigger.fromDictionary((NSDictionary) obj);
                map.put(key, trigger);
            }
        }
        return map;
    }
}
