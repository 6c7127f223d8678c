package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Kind of MDX service a GA_MDXServices_01 job calls, named by the job's function name.
 */
public enum JobServiceType {
    LV,
    MESSAGE,
    ROUTINE,
    POLLED;

    /**
     * Returns the service type whose name matches, ignoring case; for example "lv" gives LV.
     * Returns null for an unknown or null name.
     */
    public static JobServiceType getServiceType(String name) {
        if (name == null) {
            return null;
        }
        for (JobServiceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
