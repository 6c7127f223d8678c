package com.valvirex.iidcontrolbase.data.mdxprofile;

/**
 * Who may run a routine: None (everyone) or Activated (only a fully activated tool).
 */
public enum RoutineDataRestriction {
    None,
    Activated
}
