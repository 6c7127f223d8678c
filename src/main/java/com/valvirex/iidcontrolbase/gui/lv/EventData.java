package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;

import java.util.ArrayList;

/**
 * One event measured by the tool while logging (for example an acceleration run), with its
 * results. The event definitions are templates; each recorded event is a copy of its template
 * with the time, the log it belongs to and the result values filled in. Recorded events are saved
 * per vehicle in "VIN_Events.plist".
 */
public class EventData implements SerializableData {

    private String name = "";                 // event name, e.g. "Accel 0-100 km/h"
    private int eventID = 0;                  // event number within its ECU
    private int eventType = 0;                // template index, the ECU address for recorded events
    private int anchorID = 0;                 // index of the live value the event is drawn on
    private Double time = 0.0;                // log time of the event, in seconds
    private int globalTime = 0;               // wall-clock time of the event, in seconds
    private String attachedLog = "";          // file name of the log holding the event
    private boolean logExists = false;        // whether attachedLog is still among the saved logs
    private ArrayList<ResultData> results = new ArrayList<>();

    public EventData() {
    }

    /**
     * Copies a template. Results are copied one by one, so filling in the values of the copy
     * leaves the template untouched.
     */
    public EventData(EventData copy) {
        name = copy.getName();
        eventID = copy.getEventID();
        eventType = copy.getEventType();
        anchorID = copy.getAnchorID();
        time = copy.getTime();
        globalTime = copy.getGlobalTime();
        attachedLog = copy.getAttachedLog();
        logExists = copy.getLogExists();
        results = new ArrayList<>();
        for (ResultData result : copy.getResults()) {
            results.add(new ResultData(result));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getAnchorID() {
        return anchorID;
    }

    public void setAnchorID(int anchorID) {
        this.anchorID = anchorID;
    }

    public Double getTime() {
        return time;
    }

    public void setTime(Double time) {
        this.time = time == null ? 0.0 : time;
    }

    public int getGlobalTime() {
        return globalTime;
    }

    public void setGlobalTime(int globalTime) {
        this.globalTime = globalTime;
    }

    public String getAttachedLog() {
        return attachedLog;
    }

    public void setAttachedLog(String attachedLog) {
        this.attachedLog = attachedLog;
    }

    public boolean getLogExists() {
        return logExists;
    }

    public void setLogExists(boolean logExists) {
        this.logExists = logExists;
    }

    public ArrayList<ResultData> getResults() {
        return results;
    }

    public void setResults(ArrayList<ResultData> results) {
        this.results = results;
    }

    /**
     * logExists is not written; it is worked out again from the saved logs when events are shown.
     */
    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("name",        name);
        dict.put("eventID",     eventID);
        dict.put("eventType",   eventType);
        dict.put("anchorID",    anchorID);
        dict.put("time",        time);
        dict.put("globalTime",  globalTime);
        dict.put("attachedLog", attachedLog == null ? "" : attachedLog);
        NSArray array = new NSArray(results.size());
        for (int i = 0; i < results.size(); i++) {
            array.setValue(i, results.get(i).toDictionary());
        }
        dict.put("results", array);
        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // Missing keys keep the current values.
        NSString s = (NSString) dict.objectForKey("name");
        if (s != null) name = s.getContent();

        NSNumber n = (NSNumber) dict.objectForKey("eventID");
        if (n != null) eventID = n.intValue();

        n = (NSNumber) dict.objectForKey("eventType");
        if (n != null) eventType = n.intValue();

        n = (NSNumber) dict.objectForKey("anchorID");
        if (n != null) anchorID = n.intValue();

        n = (NSNumber) dict.objectForKey("time");
        if (n != null) time = n.doubleValue();

        n = (NSNumber) dict.objectForKey("globalTime");
        if (n != null) globalTime = n.intValue();

        s = (NSString) dict.objectForKey("attachedLog");
        if (s != null) attachedLog = s.getContent();

        NSArray array = (NSArray) dict.objectForKey("results");
        if (array != null) {
            results = new ArrayList<>();
            for (NSObject object : array.getArray()) {
                ResultData result = new ResultData();
                result.fromDictionary((NSDictionary) object);
                results.add(result);
            }
        }
    }

    @Override
    public void postInit(SerializableData data) {}
}
