package com.valvirex.iidcontrolbase.data;

/**
 * Whether the user may change a flag (ReadWrite) or only see it (ReadOnly).
 */
public enum UserFlagAccess {
    ReadOnly,
    ReadWrite
}
