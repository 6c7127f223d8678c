package com.valvirex.iidcontrolbase.gui.updater;

import lombok.Getter;
import lombok.Setter;

/**
 * The main firmware block of an update: its version text, build id, file id and file.
 */
@Getter
@Setter
public class UpdaterFirmwareBlock {
    private String version;
    private int buildId;
    private int fileId;
    private UpdaterFileBlock fileBlock;
}
