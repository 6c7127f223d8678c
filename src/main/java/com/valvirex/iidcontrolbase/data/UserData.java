package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the web service: the signed-in user, a friend, a group member or a tuner. The
 * signed-in user also carries the flags the service grants (fullLV, fullCCF, ...). A uid of -1
 * means no user. Saved as Users/&lt;uid&gt;.plist; whether the user is logged in is not saved.
 */
@Getter
@Setter
public class UserData implements SerializableData {

    private int uid = -1;
    private String userName = "";
    private String fullName = "";
    private String screenName = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private int owner = 0;
    private int groupAccessFlag = 0;
    private int userStatus = 0;
    private boolean loggedIn = false;
    private HashMap<String, UserFlagData> userFlags = new HashMap<>();

    public boolean getLoggedIn() {
        return loggedIn;
    }

    /**
     * True when the user holds the flag and it is set; a missing flag reads as false.
     */
    public boolean boolForFlag(String flag) {
        UserFlagData data = userFlags.get(flag);
        return data != null && data.isTrue();
    }

    public void removeUserFlags() {
        userFlags.clear();
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("uid", uid);
        dict.put("userName", userName);
        dict.put("fullName", fullName);
        dict.put("screenName", screenName);
        dict.put("firstName", firstName);
        dict.put("lastName", lastName);
        dict.put("email", email);
        dict.put("owner", owner);
        dict.put("groupAccessFlag", groupAccessFlag);
        dict.put("userStatus", userStatus);

        NSDictionary[] flags = new NSDictionary[userFlags.size()];
        int i = 0;
        for (UserFlagData flag : userFlags.values()) {
            flags[i++] = flag.toDictionary();
        }
        dict.put("userFlags", new NSArray(flags));
        return dict;
    }

    /**
     * Missing keys keep the current values; the flags are replaced by the saved ones.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        uid = intFor(dict, "uid", uid);
        userName = stringFor(dict, "userName", userName);
        fullName = stringFor(dict, "fullName", fullName);
        screenName = stringFor(dict, "screenName", screenName);
        firstName = stringFor(dict, "firstName", firstName);
        lastName = stringFor(dict, "lastName", lastName);
        email = stringFor(dict, "email", email);
        owner = intFor(dict, "owner", owner);
        groupAccessFlag = intFor(dict, "groupAccessFlag", groupAccessFlag);
        userStatus = intFor(dict, "userStatus", userStatus);

        NSArray flags = (NSArray) dict.objectForKey("userFlags");
        if (flags != null) {
            userFlags.clear();
            for (int i = 0; i < flags.count(); i++) {
                UserFlagData flag = new UserFlagData();
                flag.fromDictionary((NSDictionary) flags.objectAtIndex(i));
                userFlags.put(flag.getFlagCode(), flag);
            }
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
}
