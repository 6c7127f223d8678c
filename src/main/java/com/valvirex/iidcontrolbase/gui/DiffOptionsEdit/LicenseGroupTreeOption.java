package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

/**
 * One branch of a licence group tree node: the option and value picked (choice) and the node that
 * picking it leads to.
 */
public class LicenseGroupTreeOption {
    public LicenseOptionObject choice;
    public LicenseGroupTreeNode nextNode;
}
