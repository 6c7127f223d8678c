/*
 * Gives each ECU reflash state an integer code and converts a code back to a constant, with some
 * constants sharing a code.
 */
package com.valvirex.iidcontrolbase.data;

/**
 * State of Flasheable data for this ECU
 *
 */
public enum EcuReflashState {
    /**
     * LATEST, UPDATABLE and NOT_UPDATABLE reuse codes 1, 2 and 3. getEnum therefore returns READY,
     * NO_REFLASH and NO_RESPONSE for them; for example, getEnum(LATEST.getVal()) gives READY.
     */
    READY(1), NO_REFLASH(2), NO_RESPONSE(3), NO_ASSEMBLIES(4), HARDWARE_FOUND(5), LATEST(1), UPDATABLE(2), NOT_UPDATABLE(3), OUTDATED(6), NO_INFO(7), CHOICE(8);

    private final int numVal;

    EcuReflashState(int num) {
        this.numVal = num;
    }

    public int getVal() {
        return numVal;
    }

    public static EcuReflashState getEnum(int num) {
        switch (num) {
            case 1:
                return EcuReflashState.READY;
            case 2:
                return EcuReflashState.NO_REFLASH;
            case 3:
                return EcuReflashState.NO_RESPONSE;
            case 4:
                return EcuReflashState.NO_ASSEMBLIES;
            case 5:
                return EcuReflashState.HARDWARE_FOUND;
            case 6:
                return EcuReflashState.OUTDATED;
            case 7:
                return EcuReflashState.NO_INFO;
            case 8:
                return EcuReflashState.CHOICE;
        }

        // Codes outside 1 to 8 fall back to NO_ASSEMBLIES, the same as code 4.
        return EcuReflashState.NO_ASSEMBLIES;
    }
}
