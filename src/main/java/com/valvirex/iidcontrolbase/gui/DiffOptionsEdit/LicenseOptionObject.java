package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

/**
 * An option paired with a value. It serves as a licence's bound option (objectId is the binding's
 * id on the web service), as an entry of the licence's full option list (objectId is the option's
 * definition id), as a step of a group's path, and as a row of the licence edit screen, where
 * relatedNode is the group tree node the row was taken from and objectId -2 marks the Validate
 * row. The value is null while none is chosen.
 */
public class LicenseOptionObject {
    public int objectId = 0;
    public OptionObject option;
    public OptionValueObject value;
    public LicenseGroupTreeNode relatedNode;
}
