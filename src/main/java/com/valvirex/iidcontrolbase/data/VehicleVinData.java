/*
 * Describes one vehicle definition: a set of restrictions a VIN must pass and, for each attribute,
 * a position text that says where to read it. testVin checks a VIN against every restriction.
 * extractInfo reads one character for a given position text. All fields are filled through
 * setters.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class VehicleVinData {
    private int objId;
    private String code;
    private String name;
    private String countryPos;
    private String trimPos;
    private String transmissionPos;
    private String bodyPos;
    private String enginePos;
    private String yearPos;
    private int flags;
    /**
     * Final list returned directly by getRestrictions, so callers add restrictions by changing
     * that list.
     */
    private final ArrayList<VehicleVinRestrictions> restrictions = new ArrayList<>();

    public int getObjId() {
        return objId;
    }

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public ArrayList<VehicleVinRestrictions> getRestrictions() {
        return restrictions;
    }

    public String getCountryPos() {
        return countryPos;
    }

    public void setCountryPos(String countryPos) {
        this.countryPos = countryPos;
    }

    public String getTrimPos() {
        return trimPos;
    }

    public void setTrimPos(String trimPos) {
        this.trimPos = trimPos;
    }

    public String getTransmissionPos() {
        return transmissionPos;
    }

    public void setTransmissionPos(String transmissionPos) {
        this.transmissionPos = transmissionPos;
    }

    public String getBodyPos() {
        return bodyPos;
    }

    public void setBodyPos(String bodyPos) {
        this.bodyPos = bodyPos;
    }

    public String getEnginePos() {
        return enginePos;
    }

    public void setEnginePos(String enginePos) {
        this.enginePos = enginePos;
    }

    public String getYearPos() {
        return yearPos;
    }

    public void setYearPos(String yearPos) {
        this.yearPos = yearPos;
    }

    /**
     * Passes only when every restriction passes, so an empty list passes any VIN. Each restriction
     * reads getLength characters from the 1-based getPosition; position 4 with length 2 reads the
     * fourth and fifth characters. It accepts them if they equal any comma-separated entry of
     * getMatches, ignoring case, and isInverse flips that result.
     */
    public boolean testVin(String vinString) {
        for (VehicleVinRestrictions restrictions : this.restrictions) {
            String vinInfo = vinString
                    .substring(restrictions.getPosition() -
                            1, restrictions.getPosition() - 1 + restrictions.getLength());
            String matches = restrictions.getMatches();

            String[] technologies = matches.split(",");
            boolean matched = false;
            for (String technology : technologies) {
                if (technology.equalsIgnoreCase(vinInfo)) {
                    matched = true;
                }
            }

            if (restrictions.isInverse()) {
                matched = !matched;
            }

            if (!matched) {
                return false;
            }
        }
        return true;
    }

    public char extractInfo(String positionText, String vin) {
        if (positionText.length() == 2 && positionText.charAt(0) == '@') {
            return positionText.charAt(1);
        }

        int pos = Integer.parseInt(positionText);
        if (pos == 0 || pos > 17) {
            return 'x';
        }

        return vin.charAt(pos - 1);
    }
}
