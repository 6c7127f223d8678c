package com.valvirex.iidcontrolbase.data;

/**
 * One entry of a favorite: the permanent identifier of a value and its category (1 a value the
 * tool defines, 2 a full value, 0 an entry saved without a category). Its text form, string(), is
 * "&lt;identifier&gt;:&lt;category&gt;" and is read back by the text constructor.
 */
public class FavoriteSaveData {
    private PermaValueData perma;
    private int category;

    public FavoriteSaveData(PermaValueData perma, int category) {
        this.perma = perma;
        this.category = category;
    }

    /**
     * Reads the text form made by string(). Text without a category gives category 0, and text
     * that holds no identifier gives an empty identifier.
     */
    public FavoriteSaveData(String serialized) {
        String id = serialized;
        category = 0;
        int separator = serialized.lastIndexOf(':');
        if (separator >= 0) {
            id = serialized.substring(0, separator);
            try {
                category = Integer.parseInt(serialized.substring(separator + 1));
            } catch (NumberFormatException e) {
                category = 0;
            }
        }
        perma = PermaValueData.fromBase64ID(id);
        if (perma == null) {
            perma = new PermaValueData();
        }
    }

    public PermaValueData getPerma() {
        return perma;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean hasPerma(PermaValueData other) {
        return perma != null && perma.equals(other);
    }

    /**
     * The text form, e.g. "AQAAAP8AAAAC:1".
     */
    public String string() {
        return perma.generateBase64ID() + ":" + category;
    }
}
