/*
 * Holds the settings of one routine: numeric ids, session and security levels, a title, a bit set
 * of special attributes, override and unlock strings, and references to its ECU, type, restriction
 * and category. Apart from getOverrideKey and hasAttribute, every method is a plain accessor, and
 * no checks are made on the values set.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.data.mdxprofile.RoutineDataRestriction;

import java.util.Locale;

/**
 * Data used for the execution of special routine.
 */

public class RoutineData {

    private int routineID;
    private String title;
    private int sessionLevel;
    private int securityType;
    private int routineToolID;
    private int working;
    private int routineCallID;
    private int overrideID;
    private int param;
    /**
     * Bit set read by hasAttribute; setSpecialAttribute replaces the whole mask rather than adding
     * one flag.
     */
    private int specialAttribute;
    private String unlocks;
    private String ecuOverride;

    private EcuData selfEcu; // Ecu linked to the routine
    private RoutineDataType type;
    private RoutineDataRestriction restriction;
    private RoutineDataCategory category;


    /**
     * Sets type NONE, restriction Activated, empty unlocks and ecuOverride strings and a null ECU.
     * Title and category stay null, and the other ints start at 0.
     */
    public RoutineData(){
        this.overrideID = 0;
        this.type = RoutineDataType.NONE;
        this.restriction = RoutineDataRestriction.Activated;
        this.unlocks = "";
        this.ecuOverride = "";
        this.selfEcu = null;
    }


    //========== getter and setters
    public int getRoutineID() {
        return routineID;
    }

    public void setRoutineID(int routineID) {
        this.routineID = routineID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSessionLevel() {
        return sessionLevel;
    }

    public void setSessionLevel(int sessionLevel) {
        this.sessionLevel = sessionLevel;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public int getRoutineToolID() {
        return routineToolID;
    }

    public void setRoutineToolID(int routineToolID) {
        this.routineToolID = routineToolID;
    }

    public int getWorking() {
        return working;
    }

    public void setWorking(int working) {
        this.working = working;
    }

    public int getRoutineCallID() {
        return routineCallID;
    }

    public void setRoutineCallID(int routineCallID) {
        this.routineCallID = routineCallID;
    }

    public int getOverrideID() {
        return overrideID;
    }

    public void setOverrideID(int overrideID) {
        this.overrideID = overrideID;
    }

    public int getParam() {
        return param;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public RoutineDataType getType() {
        return type;
    }

    public void setType(RoutineDataType type) {
        this.type = type;
    }

    /**
     * Joins routineID and overrideID with an underscore: routineID 12 and overrideID 3 give
     * "12_3". The fixed locale keeps the number formatting from following the device default. With
     * the constructor's overrideID of 0, the key is the routine id followed by "_0".
     */
    public String getOverrideKey() {
        return  String.format(Locale.CANADA, "%d_%d", this.routineID, this.overrideID);
    }

    public RoutineDataCategory getCategory() {
        return category;
    }

    public void setCategory(RoutineDataCategory category) {
        this.category = category;
    }

    /**
     * Tests a flag by masking. specialAttribute 5 (binary 101) with a flag value of 4 gives 4, so
     * the result is true; with a flag value of 2 it gives 0, so the result is false.
     */
    public boolean hasAttribute(RoutineDataSpecialAttribute flag) {
        return (this.specialAttribute & flag.value) > 0;
    }

    public void setSpecialAttribute(int specialAttribute) {
        this.specialAttribute = specialAttribute;
    }

    public String getEcuOverride() {
        return ecuOverride;
    }

    public void setEcuOverride(String ecuOverride) {
        this.ecuOverride = ecuOverride;
    }

    public String getUnlocks() {
        return unlocks;
    }

    public void setUnlocks(String unlocks) {
        this.unlocks = unlocks;
    }

    public int getSpecialAttribute() {
        return specialAttribute;
    }

    public EcuData getSelfEcu() {
        return selfEcu;
    }

    public void setSelfEcu(EcuData selfEcu) {
        this.selfEcu = selfEcu;
    }

    public RoutineDataRestriction getRestriction() {
        return restriction;
    }

    public void setRestriction(RoutineDataRestriction restriction) {
        this.restriction = restriction;
    }
}
