package com.valvirex.iidcontrolbase.gui.updater;

import lombok.Getter;
import lombok.Setter;

/**
 * The file part of an update block, as read by UpdaterFirmwareInfo.parseFileBlock: the file name,
 * the data (already uncompressed when it was compressed in the package) or, for an external file,
 * the path to download it from.
 */
@Getter
@Setter
public class UpdaterFileBlock {
    private String fileName;
    private byte[] fileData;
    private String downloadPath;
    private boolean compressed;
    private boolean external;
}
