package com.valvirex.iidcontrolbase.gpmlparser;

/**
 * How a GPMLFile reaches its bytes. XML and RAM_ARRAY load the whole file into memory once;
 * DISK_ARRAY keeps only the file and seeks into it for every read.
 */
public enum GPMLReadMode {
    XML,
    RAM_ARRAY,
    DISK_ARRAY
}
