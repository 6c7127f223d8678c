package com.valvirex.iidcontrolbase.data;

/**
 * The kind of value a user or tool flag holds. Flags are switches: Bool reads "YES", "1" or
 * "true" as set.
 */
public enum UserFlagType {
    Bool
}
