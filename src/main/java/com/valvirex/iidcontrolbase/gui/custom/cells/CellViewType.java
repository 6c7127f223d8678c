package com.valvirex.iidcontrolbase.gui.custom.cells;

/**
 * The built-in contents of a table row (CellView).
 */
public enum CellViewType {
    /** One label. */
    SINGLE,
    /** A label with a smaller second label under it. */
    DOUBLE_VERTICAL,
    /** A label with a second label on its right. */
    DOUBLE_HORIZONTAL,
    /** A section title. */
    TITLE
}
