package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved connection or debug log: its category, its time (seconds, which also names its text
 * file ProcessLogs/&lt;timestamp&gt;.txt), the VIN and the owner uid it was made for, and whether
 * it is to be and has been uploaded. The listing is saved in ProcessLogs/logs.plist; the log text
 * itself lives in the text file and is not part of the listing.
 */
@Getter
@Setter
public class ProcessLog implements SerializableData, WebAsyncObject {

    private String category = "";
    private int timestamp;
    private String fileContent = "";
    private String unalteredVin = "";
    private int uid;
    private boolean toBeUploaded;
    private boolean uploaded;
    private int asyncId;

    @Override
    public String getAsyncType() {
        return "processLog";
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("category", category);
        dict.put("timestamp", timestamp);
        dict.put("unalteredVin", unalteredVin);
        dict.put("uid", uid);
        dict.put("toBeUploaded", toBeUploaded);
        dict.put("uploaded", uploaded);
        dict.put("asyncId", asyncId);
        return dict;
    }

    /**
     * Missing keys keep the current values.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSString s = (NSString) dict.objectForKey("category");
        if (s != null) {
            category = s.getContent();
        }
        s = (NSString) dict.objectForKey("unalteredVin");
        if (s != null) {
            unalteredVin = s.getContent();
        }
        NSNumber n = (NSNumber) dict.objectForKey("timestamp");
        if (n != null) {
            timestamp = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("uid");
        if (n != null) {
            uid = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("toBeUploaded");
        if (n != null) {
            toBeUploaded = n.boolValue();
        }
        n = (NSNumber) dict.objectForKey("uploaded");
        if (n != null) {
            uploaded = n.boolValue();
        }
        n = (NSNumber) dict.objectForKey("asyncId");
        if (n != null) {
            asyncId = n.intValue();
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }
}
