package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.Locale;

/**
 * An upgrade the user owns for a licence. upgradeId names the kind of upgrade (identical upgrades
 * share it), upgradeType is sent back with the upgrade request, and requiresRegen tells that the
 * licence must be generated again once the upgrade is applied. quantity and used are kept by the
 * upgrade screen.
 */
public class LicenseUpgradeObject {
    public int objectId = -1;
    public int upgradeId = -1;
    public int upgradeType = 0;
    public boolean requiresRegen = false;
    public int quantity = 1;
    public boolean used = false;
    private String name = "";
    private String nameFr = "";

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr == null ? "" : nameFr;
    }

    /**
     * Returns the French name on a French device when there is one, otherwise the English name.
     */
    public String getLanguageName() {
        if (Locale.getDefault().getLanguage().equals("fr") && nameFr.length() > 0) {
            return nameFr;
        }
        return name;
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
}
