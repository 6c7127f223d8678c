package com.valvirex.iidcontrolbase.gpmlparser;

/**
 * The kind of value a GPMLFileObject holds, from the type code at the start of its payload:
 * 0 and 1 give GPML_NUMBER, 2 gives GPML_STRING and 3 gives GPML_BLOCK.
 */
public enum GPMLObjectType {
    GPML_NUMBER,
    GPML_STRING,
    GPML_BLOCK
}
