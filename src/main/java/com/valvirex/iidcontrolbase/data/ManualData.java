package com.valvirex.iidcontrolbase.data;

import lombok.Getter;

/**
 * A manual shown by ManualView: the name of its file.
 */
@Getter
public class ManualData {
    private String fileName;

    public ManualData(String fileName) {
        this.fileName = fileName;
    }
}
