package com.valvirex.iidcontrolbase.gui.updater;

import lombok.Getter;
import lombok.Setter;

/**
 * A block of an external memory in a firmware update: the feature it belongs to (CPAK for the
 * C package), its version, the first block and number of blocks it covers, its order, build id,
 * file id, pre-check value and file. The file is null when the package lists the block without
 * data.
 */
@Getter
@Setter
public class UpdaterExtMemBlock {
    private String feature;
    private String version;
    private int startBlock;
    private int numBlock;
    private int order;
    private int buildId;
    private int fileId;
    private int preCheck;
    private UpdaterFileBlock fileBlock;
}
