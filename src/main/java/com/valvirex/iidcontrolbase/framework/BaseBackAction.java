package com.valvirex.iidcontrolbase.framework;

/**
 * What BaseActivity does when the back key reaches a fragment (the value its onBackPressed returns).
 */
public enum BaseBackAction {
    CONTINUE,
    IGNORE,
    NOTHING,
    SWITCH_BACK,
    SWITCH_EMPTY,
    FINISH_ACTIVITY
}
