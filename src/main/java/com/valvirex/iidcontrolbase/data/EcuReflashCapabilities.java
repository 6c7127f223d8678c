/*
 * Gives each ECU reflash capability a unique code from 1 to 8 and converts a code back to its
 * constant.
 */
package com.valvirex.iidcontrolbase.data;

/**
 * State of Flasheable data for this ECU
 *
 */
public enum EcuReflashCapabilities {
    LATEST(1), UPDATABLE(2), NOT_UPDATABLE(3), NO_ASSEMBLIES(4), HARDWARE_FOUND(5), OUTDATED(6), NO_INFO(7), CHOICE(8);

    private final int numVal;

    EcuReflashCapabilities(int num) {
        this.numVal = num;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Codes 1 to 8 map one-to-one, so getEnum(c.getVal()) returns c for each constant.
     */
    public static EcuReflashCapabilities getEnum(int num) {
        switch (num) {
            case 1:
                return EcuReflashCapabilities.LATEST;
            case 2:
                return EcuReflashCapabilities.UPDATABLE;
            case 3:
                return EcuReflashCapabilities.NOT_UPDATABLE;
            case 4:
                return EcuReflashCapabilities.NO_ASSEMBLIES;
            case 5:
                return EcuReflashCapabilities.HARDWARE_FOUND;
            case 6:
                return EcuReflashCapabilities.OUTDATED;
            case 7:
                return EcuReflashCapabilities.NO_INFO;
            case 8:
                return EcuReflashCapabilities.CHOICE;
        }

        // There is no unknown constant, so any other code, such as 0 or 9, falls back to
        // NO_ASSEMBLIES, the same result as code 4.
        return EcuReflashCapabilities.NO_ASSEMBLIES;
    }
}
