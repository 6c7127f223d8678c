package com.valvirex.iidcontrolbase.framework;

/**
 * The modes of the HUD dialog; the enum holds no data or behaviour. In USER_TASK the dialog's
 * buttons answer the app instead of the protocol, and a lost connection does not close it.
 */
public enum HUDMode
{
    ONE_WARNING,
    TASK,
    USER_TASK
}
