/*
 * Maps bus types to fixed integer codes 0 to 5 and back, and gives each one a display name.
 */
package com.valvirex.iidcontrolbase.data;

public enum EcuNetwork {
    UNKNOWN(0), MSCAN(1), HSCAN(2), MOST(3), DS2(4), ISO(5);

    private final int numVal;

    EcuNetwork(int num) {
        this.numVal = num;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Any code outside 1 to 5, including 0 and negatives, returns UNKNOWN, so getEnum(n.getVal())
     * returns n for every constant.
     */
    public static EcuNetwork getEnum(int num) {
        switch (num) {
            case 1:
                return EcuNetwork.MSCAN;
            case 2:
                return EcuNetwork.HSCAN;
            case 3:
                return EcuNetwork.MOST;
            case 4:
                return EcuNetwork.DS2;
            case 5:
                return EcuNetwork.ISO;
        }
        return EcuNetwork.UNKNOWN;
    }

    /**
     * Returns the same text as name() for every constant. A null argument throws
     * NullPointerException at the enum switch.
     */
    public static String getEnumName(EcuNetwork n) {
        switch (n) {
            case MSCAN:
                return "MSCAN";
            case HSCAN:
                return "HSCAN";
            case MOST:
                return "MOST";
            case DS2:
                return "DS2";
            case ISO:
                return "ISO";

        }
        return "UNKNOWN";
    }
}
