package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.Locale;

/**
 * One value a licence option can take, with its id on the web service and its English and French
 * names.
 */
public class OptionValueObject {
    /**
     * Id of the value on the web service; -1 marks no usable value.
     */
    public int objectId = -1;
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
