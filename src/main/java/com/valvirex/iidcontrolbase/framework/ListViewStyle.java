package com.valvirex.iidcontrolbase.framework;

/**
 * Look of a list made by GlobalFunctions.createListView; a list made without a style has the screen look.
 */
public enum ListViewStyle {
    DIALOG
}
