package com.valvirex.iidcontrolbase.data;

/**
 * The role of a menu element in the routine menus, read from the menu file's menuedit number:
 * 0 NONE, 1 SERVICE_ROOT, 2 CALIBRATION_ROOT, 3 SERVICE_ECU, 4 CALIBRATION_ECU, 5 PARENT,
 * 6 AIR_SUSPENSION_REQUIRED, 7 DUMMY.
 */
public enum MenuEditableType {
    NONE(0),
    SERVICE_ROOT(1),
    CALIBRATION_ROOT(2),
    SERVICE_ECU(3),
    CALIBRATION_ECU(4),
    PARENT(5),
    AIR_SUSPENSION_REQUIRED(6),
    DUMMY(7);

    private final int numVal;

    MenuEditableType(int numVal) {
        this.numVal = numVal;
    }

    public int getVal() {
        return numVal;
    }

    /**
     * Returns the type of a menuedit number; any unknown number gives NONE.
     */
    public static MenuEditableType create(int val) {
        for (MenuEditableType type : values()) {
            if (type.numVal == val) {
                return type;
            }
        }
        return NONE;
    }
}
