package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of one tool sign-in dialog: the mode asked for, the user name and the password typed,
 * the checkbox, whether the dialog is done and whether the service accepted the sign-in. The
 * LoginView writes into the same instance the caller reads.
 */
@Getter
@Setter
public class LoginOptions {
    private int mode = 0;
    private String username = "";
    private String password = "";
    private boolean optionChecked = false;
    private boolean done = false;
    private boolean authSucceeded = false;
    private ForgetPasswordListener forgetPasswordListener;

    public boolean getAuthSucceeded() {
        return authSucceeded;
    }
}
