package com.valvirex.iidcontrolbase.gui.custom;

/**
 * Told when the user asks, from the login view, for a new password. Set on the login options
 * with LoginOptions.setForgetPasswordListener; the login view shows its "forgot password" button
 * only when such a listener is set.
 */
public interface ForgetPasswordListener {

    /**
     * Called when the user pressed the "forgot password" button of the login view.
     *
     * @param username the user name typed in the login view so far
     */
    void requiresNewPassword(String username);
}
