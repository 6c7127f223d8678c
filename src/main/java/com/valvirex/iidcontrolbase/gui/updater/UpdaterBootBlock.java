package com.valvirex.iidcontrolbase.gui.updater;

import lombok.Getter;
import lombok.Setter;

/**
 * A bootloader block of a firmware update: its version (the dotted version with the dots removed,
 * so "1.2.3" is 123), the address it is written to and its file. An empty block keeps the place of
 * a boot id that the package does not hold.
 */
@Getter
@Setter
public class UpdaterBootBlock {
    private int version;
    private int address;
    private UpdaterFileBlock fileBlock;
}
