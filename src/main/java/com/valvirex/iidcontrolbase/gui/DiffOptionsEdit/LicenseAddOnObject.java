package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.Locale;

/**
 * An add-on the user owns: one option value that can be added to a licence of one of the listed
 * bases. quantity and used are kept by the add-on screen (how many identical add-ons are owned and
 * whether one is picked).
 */
public class LicenseAddOnObject {
    public int objectId = -1;
    public OptionObject option;
    public OptionValueObject value;
    public int quantity = 1;
    public boolean used = false;
    private String baseIds = "";
    private String name = "";
    private String nameFr = "";
    private String warning = "";
    private String warningFr = "";

    /**
     * Returns the ids of the licence bases the add-on fits, separated by commas, for example
     * "3,5".
     */
    public String getBaseIds() {
        return baseIds;
    }

    public void setBaseIds(String baseIds) {
        this.baseIds = baseIds == null ? "" : baseIds;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr == null ? "" : nameFr;
    }

    public void setWarning(String warning) {
        this.warning = warning == null ? "" : warning;
    }

    public void setWarningFr(String warningFr) {
        this.warningFr = warningFr == null ? "" : warningFr;
    }

    /**
     * Returns the name in the given language: "fr" gives the French name (possibly empty), any
     * other code the English name.
     */
    public String getLanguageName(String language) {
        if ("fr".equalsIgnoreCase(language)) {
            return nameFr;
        }
        return name;
    }

    /**
     * Returns the French warning on a French device when there is one, otherwise the English
     * warning; "" when the add-on has none.
     */
    public String getLanguageWarning() {
        if (Locale.getDefault().getLanguage().equals("fr") && warningFr.length() > 0) {
            return warningFr;
        }
        return warning;
    }

    /**
     * Returns the warning in the given language: "fr" gives the French warning (possibly empty),
     * any other code the English warning.
     */
    public String getLanguageWarning(String language) {
        if ("fr".equalsIgnoreCase(language)) {
            return warningFr;
        }
        return warning;
    }
}
