package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import lombok.Getter;
import lombok.Setter;

/**
 * One flag of a user or a tool as the web service sends it: its code, its names in the user's
 * language, its value, whether the user may change it, and the hash the service signs the value
 * with (empty when the flag is not sent to the tool). Flags sort by their code.
 */
@Getter
@Setter
public class UserFlagData implements SerializableData, Comparable<UserFlagData> {

    private String flagCode = "";
    private String languageName = "";
    private String languageDescription = "";
    private String value = "";
    private String valueHash = "";
    private UserFlagType type = UserFlagType.Bool;
    private UserFlagAccess access = UserFlagAccess.ReadOnly;

    /**
     * True when the value is "YES", "1" or "true", in any case.
     */
    public boolean isTrue() {
        return value != null && (value.equalsIgnoreCase("YES") || value.equals("1") || value.equalsIgnoreCase("true"));
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("flagCode", flagCode);
        dict.put("languageName", languageName);
        dict.put("languageDescription", languageDescription);
        dict.put("value", value);
        dict.put("valueHash", valueHash);
        dict.put("type", type.name());
        dict.put("access", access.name());
        return dict;
    }

    /**
     * Missing keys keep the current values; an unknown access reads as ReadOnly.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        flagCode = stringFor(dict, "flagCode", flagCode);
        languageName = stringFor(dict, "languageName", languageName);
        languageDescription = stringFor(dict, "languageDescription", languageDescription);
        value = stringFor(dict, "value", value);
        valueHash = stringFor(dict, "valueHash", valueHash);
        String accessName = stringFor(dict, "access", access.name());
        access = accessName.equalsIgnoreCase(UserFlagAccess.ReadWrite.name()) ? UserFlagAccess.ReadWrite : UserFlagAccess.ReadOnly;
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

    @Override
    public int compareTo(UserFlagData other) {
        return flagCode.compareTo(other.flagCode);
    }

    private static String stringFor(NSDictionary dict, String key, String fallback) {
        NSString s = (NSString) dict.objectForKey(key);
        return s != null ? s.getContent() : fallback;
    }
}
