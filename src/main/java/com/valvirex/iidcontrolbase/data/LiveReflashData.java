package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A live reflash offered by the web service: its id, reflash type, file name and readable name,
 * and the licence (id, index, version) it needs.
 */
@Getter
@Setter
public class LiveReflashData {
    private int theId;
    private int reflashType;
    private String filename = "";
    private String friendlyName = "";
    private int licenseId;
    private int licenseIndex;
    private int licenseVersion;
}
