package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A licence option (for example a tune setting): its id, names, the values it may take, the id of
 * its default value, and whether it is fixed by the licence (immutable) or must be bought (paid).
 */
public class OptionObject {
    public int objectId = -1;
    /**
     * Values the option may take, in the order they are offered.
     */
    public ArrayList<OptionValueObject> values = new ArrayList<>();
    public boolean immutableOption = false;
    public boolean paidOption = false;
    /**
     * Id of the value used when none is chosen; -1 when there is none.
     */
    public int defaultValue = -1;
    private String name = "";
    private String nameFr = "";

    public boolean isPaidOption() {
        return paidOption;
    }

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
