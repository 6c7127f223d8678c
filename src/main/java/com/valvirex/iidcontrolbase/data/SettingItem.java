/*
 * Immutable, serializable description of one setting: an int setting kind, a title, an
 * explanation, a category string, a subtype and an optional default value.
 */
package com.valvirex.iidcontrolbase.data;

import java.io.Serializable;

public class SettingItem implements Serializable {
    public static final int CHECKBOX = 0;
    public static final int FIELD = 1;
    public static final int FIELD_EMAIL = 2;

    private final String type;
    private final String title;
    private final String explanation;
    private final String subtype;
    private final int settingType;
    private final String defaultValue;



    /**
     * The int parameter is stored as settingType, and the category argument goes into the field
     * named type, which getType returns; this overload leaves defaultValue null.
     */
    public SettingItem(int type, final String title, final String explanation, String category, String subtype) {
        this.settingType = type;
        this.title = title;
        this.explanation = explanation;
        this.type = category;
        this.subtype = subtype;
        this.defaultValue = null;
    }

    public SettingItem(int type, String title, String explanation, String category, String subtype, String defaultValue) {
        this.settingType = type;
        this.title = title;
        this.explanation = explanation;
        this.type = category;
        this.subtype = subtype;
        this.defaultValue = defaultValue;
    }

    public int getSettingType() {
        return this.settingType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public String getType() {
        return this.type;
    }

    public String getSubtype() {
        return this.subtype;
    }

    /**
     * Null when the five-argument constructor was used.
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }
}
