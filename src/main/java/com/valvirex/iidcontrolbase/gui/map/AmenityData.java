package com.valvirex.iidcontrolbase.gui.map;

import java.io.Serializable;

/**
 * One amenity shown on the map: its title, description, telephone number and web link. It is
 * Serializable because AmenityDetailFragment receives it in its arguments under "amenity".
 */
public class AmenityData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String amenityDescription;
    private final String telephone;
    private final String link;

    public AmenityData(String title, String amenityDescription, String telephone, String link) {
        this.title = title;
        this.amenityDescription = amenityDescription;
        this.telephone = telephone;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getAmenityDescription() {
        return amenityDescription;
    }

    /**
     * Returns the number dialled by the amenity screen's phone button.
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * Returns the address opened by the amenity screen's site button.
     */
    public String getLink() {
        return link;
    }
}
