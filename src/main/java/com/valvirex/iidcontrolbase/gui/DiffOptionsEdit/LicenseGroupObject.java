package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A licence group: one complete set of option choices a licence can be activated with. choices
 * holds the option and value picked at each step, in the order they are asked; the licence builds
 * its group tree from them.
 */
public class LicenseGroupObject {
    public int objectId = -1;
    public ArrayList<LicenseOptionObject> choices = new ArrayList<>();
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
}
