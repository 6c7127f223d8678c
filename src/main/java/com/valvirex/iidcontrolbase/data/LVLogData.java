package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * The description of one recorded log, as listed in graph.plist: its name, date (milliseconds
 * since the epoch, as text), duration in seconds, VIN, owner and sharing, the files that hold its
 * values (fileName, a value list) and samples (dataFileName), the triggers that started and
 * stopped it, and its number on the web service (logId, 0 until uploaded). The values themselves
 * are not part of it.
 */
@Getter
@Setter
public class LVLogData implements SerializableData, WebAsyncObject {

    private String logName = "";
    private String date = "0";
    private double logDuration = 0;
    private String vin = "";
    private int uid = -1;
    private int owner = 0;
    private String sharingCode = "";
    private String fileName;
    private String dataFileName;
    private String toolName = "";
    private int fileParts = 1;
    private int liveValuesCount = 0;
    private int numberOfEvents = 0;
    private int logId = 0;
    private boolean onlineLog = false;
    private boolean synchronizedLog = false;
    private boolean hasExternalValues = false;
    private TriggerData startedTrigger;
    private TriggerData stoppedTrigger;
    private int asyncId;

    /** Set when the value selection of the log was restored from the saved selection. */
    private boolean autoSelected = false;
    /** Set while a sublog of this log is loaded. */
    private boolean sublog = false;
    /** The times (seconds) of the two cursors of the graph, kept while the log is shown. */
    private double firstMark = 0;
    private double secondMark = 0;

    /**
     * The VIN as shown: obfuscated when the user asks for it.
     */
    public String getVin() {
        return vin == null ? "" : VinData.createVin(vin).getAlteredVin();
    }

    /**
     * The VIN as recorded.
     */
    public String getUnalteredVin() {
        return vin;
    }

    public TriggerData getStopedTrigger() {
        return stoppedTrigger;
    }

    /**
     * True once the log is on the web service.
     */
    public boolean isUploadedLog() {
        return onlineLog;
    }

    /**
     * The date in milliseconds, or 0 when the date is not a number.
     */
    public long getTimestamp() {
        try {
            return Long.parseLong(date);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getDateString() {
        return getDateString(date);
    }

    /**
     * Turns a date in milliseconds, given as text, into a readable local date. Text that is not a
     * number is returned as it is.
     */
    public static String getDateString(String time) {
        SimpleDateFormat formatter;
        if (Locale.getDefault().getLanguage().equals("fr")) {
            formatter = new SimpleDateFormat("E d MMM yyyy HH:mm", Locale.CANADA_FRENCH);
        } else {
            formatter = new SimpleDateFormat("E, MMM d yyyy hh:mm a", Locale.CANADA);
        }
        try {
            return formatter.format(new Date(Long.parseLong(time)));
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * The duration as the app shows times elsewhere.
     */
    public String logDurationAsString() {
        return GlobalFunctions.timeAsString((int) logDuration);
    }

    @Override
    public String getAsyncType() {
        return "log";
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("logName", logName);
        dict.put("date", date);
        dict.put("logDuration", logDuration);
        dict.put("vin", vin == null ? "" : vin);
        dict.put("uid", uid);
        dict.put("owner", owner);
        dict.put("sharingCode", sharingCode);
        if (fileName != null) {
            dict.put("fileName", fileName);
        }
        if (dataFileName != null) {
            dict.put("dataFileName", dataFileName);
        }
        dict.put("toolName", toolName);
        dict.put("fileParts", fileParts);
        dict.put("liveValuesCount", liveValuesCount);
        dict.put("numberOfEvents", numberOfEvents);
        dict.put("logId", logId);
        dict.put("onlineLog", onlineLog);
        dict.put("synchronizedLog", synchronizedLog);
        dict.put("hasExternalValues", hasExternalValues);
        dict.put("asyncId", asyncId);
        if (startedTrigger != null) {
            dict.put("startedTrigger", startedTrigger.toDictionary());
        }
        if (stoppedTrigger != null) {
            dict.put("stoppedTrigger", stoppedTrigger.toDictionary());
        }
        return dict;
    }

    /**
     * Missing keys keep the current values.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        logName = stringFor(dict, "logName", logName);
        date = stringFor(dict, "date", date);
        vin = stringFor(dict, "vin", vin);
        sharingCode = stringFor(dict, "sharingCode", sharingCode);
        fileName = stringFor(dict, "fileName", fileName);
        dataFileName = stringFor(dict, "dataFileName", dataFileName);
        toolName = stringFor(dict, "toolName", toolName);

        NSNumber n = (NSNumber) dict.objectForKey("logDuration");
        if (n != null) {
            logDuration = n.doubleValue();
        }
        uid = intFor(dict, "uid", uid);
        owner = intFor(dict, "owner", owner);
        fileParts = intFor(dict, "fileParts", fileParts);
        liveValuesCount = intFor(dict, "liveValuesCount", liveValuesCount);
        numberOfEvents = intFor(dict, "numberOfEvents", numberOfEvents);
        logId = intFor(dict, "logId", logId);
        asyncId = intFor(dict, "asyncId", asyncId);
        onlineLog = boolFor(dict, "onlineLog", onlineLog);
        synchronizedLog = boolFor(dict, "synchronizedLog", synchronizedLog);
        hasExternalValues = boolFor(dict, "hasExternalValues", hasExternalValues);

        NSDictionary t = (NSDictionary) dict.objectForKey("startedTrigger");
        if (t != null) {
            startedTrigger = new TriggerData();
            startedTrigger.fromDictionary(t);
        }
        t = (NSDictionary) dict.objectForKey("stoppedTrigger");
        if (t != null) {
            stoppedTrigger = new TriggerData();
            stoppedTrigger.fromDictionary(t);
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

    private static String stringFor(NSDictionary dict, String key, String fallback) {
        NSString s = (NSString) dict.objectForKey(key);
        return s != null ? s.getContent() : fallback;
    }

    private static int intFor(NSDictionary dict, String key, int fallback) {
        NSNumber n = (NSNumber) dict.objectForKey(key);
        return n != null ? n.intValue() : fallback;
    }

    private static boolean boolFor(NSDictionary dict, String key, boolean fallback) {
        NSNumber n = (NSNumber) dict.objectForKey(key);
        return n != null ? n.boolValue() : fallback;
    }
}
