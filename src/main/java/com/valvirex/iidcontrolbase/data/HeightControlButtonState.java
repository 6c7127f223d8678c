package com.valvirex.iidcontrolbase.data;

/**
 * Button states keyed by an int code; getEnum and getConstVal convert in both directions. Each
 * _SWITCH code is its base code plus 4, e.g. OFFROAD 1 and OFFROAD_SWITCH 5.
 */
public enum HeightControlButtonState {

    HEIGHT_CONTROL_UNKNOWN(-1),
    HEIGHT_CONTROL_NO_MODE(0),
    HEIGHT_CONTROL_OFFROAD(1),
    HEIGHT_CONTROL_STANDARD(2),
    HEIGHT_CONTROL_ACCESS(3),
    HEIGHT_CONTROL_BUMP(4),
    HEIGHT_CONTROL_OFFROAD_SWITCH(5),
    HEIGHT_CONTROL_STANDARD_SWITCH(6),
    HEIGHT_CONTROL_ACCESS_SWITCH(7),
    HEIGHT_CONTROL_BUMP_SWITCH(8);

    private final int numVal;

    public int getVal() {
        return numVal;
    }

    HeightControlButtonState(int i) {
        numVal = i;
    }

    /**
     * Based on the value of a passed in constant value, it returns its
     *   matching enum constant.
     *
     * @param val - The value of an enum constant
     * @return - The enum constant that matches the value
     */
    public static HeightControlButtonState getEnum(int val) {

        // Any code outside -1..8 maps to HEIGHT_CONTROL_UNKNOWN, so decoding never returns null.
        switch (val) {
            case -1:
                return HEIGHT_CONTROL_UNKNOWN;
            case 0:
                return HEIGHT_CONTROL_NO_MODE;
            case 1:
                return HEIGHT_CONTROL_OFFROAD;
            case 2:
                return HEIGHT_CONTROL_STANDARD;
            case 3:
                return HEIGHT_CONTROL_ACCESS;
            case 4:
                return HEIGHT_CONTROL_BUMP;
            case 5:
                return HEIGHT_CONTROL_OFFROAD_SWITCH;
            case 6:
                return HEIGHT_CONTROL_STANDARD_SWITCH;
            case 7:
                return HEIGHT_CONTROL_ACCESS_SWITCH;
            case 8:
                return HEIGHT_CONTROL_BUMP_SWITCH;
            default:
                return HEIGHT_CONTROL_UNKNOWN;
        }
    }

    /**
     * Based on the matching enum, it returns its value
     *
     * @param mode - The enum that matches the value
     * @return - The the val that matches the enum value
     */
    public static int getConstVal(HeightControlButtonState mode) {

        // This repeats the codes given to the constructor, so a new constant needs a case here as
        // well as in getEnum. UNKNOWN falls to the default and yields -1. A null mode throws
        // NullPointerException.
        switch (mode) {
            case HEIGHT_CONTROL_NO_MODE:
                return 0;
            case HEIGHT_CONTROL_OFFROAD:
                return 1;
            case HEIGHT_CONTROL_STANDARD:
                return 2;
            case HEIGHT_CONTROL_ACCESS:
                return 3;
            case HEIGHT_CONTROL_BUMP:
                return 4;
            case HEIGHT_CONTROL_OFFROAD_SWITCH:
                return 5;
            case HEIGHT_CONTROL_STANDARD_SWITCH:
                return 6;
            case HEIGHT_CONTROL_ACCESS_SWITCH:
                return 7;
            case HEIGHT_CONTROL_BUMP_SWITCH:
                return 8;
            default:
                return -1;
        }
    }
}
