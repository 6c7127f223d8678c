package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A named part of a log, from startTime to endTime (seconds into the log). ID is its number on
 * the web service, logID the number of its log there and logRef the log itself; saved sublogs
 * find their log again by its file name (localLogName).
 */
@Getter
@Setter
public class LVSubLogData implements SerializableData, WebAsyncObject {
    private int ID;
    private int logID;
    private int startTime;
    private int endTime;
    private String name = "";
    private LVLogData logRef;
    private String localLogName = "";
    private int asyncId;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getLogID() {
        return logID;
    }

    public void setLogID(int logID) {
        this.logID = logID;
    }

    /**
     * Sets the log and remembers its file name, so the link can be made again after a load.
     */
    public void setLogRef(LVLogData logRef) {
        this.logRef = logRef;
        if (logRef != null && logRef.getFileName() != null) {
            localLogName = logRef.getFileName();
        }
    }

    @Override
    public String getAsyncType() {
        return "sublog";
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("ID", ID);
        dict.put("logID", logID);
        dict.put("startTime", startTime);
        dict.put("endTime", endTime);
        dict.put("name", name);
        dict.put("localLogName", logRef != null && logRef.getFileName() != null ? logRef.getFileName() : localLogName);
        dict.put("asyncId", asyncId);
        return dict;
    }

    /**
     * Missing keys keep the current values. The log itself is linked afterwards by its name.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        ID = intFor(dict, "ID", ID);
        logID = intFor(dict, "logID", logID);
        startTime = intFor(dict, "startTime", startTime);
        endTime = intFor(dict, "endTime", endTime);
        asyncId = intFor(dict, "asyncId", asyncId);
        NSString s = (NSString) dict.objectForKey("name");
        if (s != null) {
            name = s.getContent();
        }
        s = (NSString) dict.objectForKey("localLogName");
        if (s != null) {
            localLogName = s.getContent();
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

    private static int intFor(NSDictionary dict, String key, int fallback) {
        NSNumber n = (NSNumber) dict.objectForKey(key);
        return n != null ? n.intValue() : fallback;
    }
}
