package com.valvirex.iidcontrolbase.data;

/**
 * One category of the value selection list: its title, whether the user opened it and whether a
 * search forces it open.
 */
public class LVCategory {
    public String title = "";
    public boolean opened = false;
    public boolean forcedOpened = false;
}
