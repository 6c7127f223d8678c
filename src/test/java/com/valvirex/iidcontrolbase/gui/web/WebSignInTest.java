package com.valvirex.iidcontrolbase.gui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.AppSession;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Web sign-in through the web service stand-in, from the app's start on the tool connection
 * screen (phone layout): login with the stand-in's user shows the name (also with "stay logged
 * in" ticked), a wrong password is refused, a forgotten password is reset with the e-mailed code,
 * and a registration is sent and confirmed with its code; an empty e-mail field is caught before
 * anything is sent.
 * <p>
 * BAS2's own settings (HAS_WEB_AUTHENTICATION and HAS_WEB_REGISTRATION false) hide every way to
 * these screens, so the test runs the app with both turned on, as the variants with web sign-in
 * have them; the app's own login button on the connection screen then opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {

    @Rule
    public AppSession app = new AppSession();

    @Before
    public void setUp() throws Exception {
        // Set before the app's screen is launched: the connection screen adds its login row only
        // if web sign-in is on when it is made.
        GlobalFunctions.customSettings = new CustomSettingsBAS2() {
            @Override
            public boolean HAS_WEB_AUTHENTICATION() {
                return true;
            }

            @Override
            public boolean HAS_WEB_REGISTRATION() {
                return true;
            }
        };
        // The user has seen the stand-in's one-time start notice before (it is another job).
        RuntimeEnvironment.getApplication().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
                .putString("oneTimeOnly", "1").commit();
        app.launchAnew();
        assertTrue(app.texts().contains("Not logged in"));
    }

    @Test
    public void loginWithTheStandInsUserShowsTheName() throws Exception {
        openLogin();
        type(R.string.table_placeholder_username, "demo");
        type(R.string.table_placeholder_pass1, "demo1234");
        press(R.string.activation_login);

        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        assertNotNull(app.texts().toString(), app.fragment(DeviceConnectionFragment.class));
        assertTrue(app.texts().toString(), app.texts().contains("Welcome demo!"));
        assertTrue(WebDataModel.getSharedInstance().getUser().getLoggedIn());
        assertEquals(7, WebDataModel.getSharedInstance().getUser().getUid());
        assertEquals("Demo Driver", WebDataModel.getSharedInstance().getUser().getFullName());
    }

    @Test
    public void loginStayingLoggedInShowsTheName() throws Exception {
        openLogin();
        type(R.string.table_placeholder_username, "demo");
        type(R.string.table_placeholder_pass1, "demo1234");
        // "Stay logged in": on a first login the user's data is not saved yet.
        app.views(CheckBox.class).get(0).performClick();
        press(R.string.activation_login);

        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        assertNotNull(app.texts().toString(), app.fragment(DeviceConnectionFragment.class));
        assertTrue(app.texts().toString(), app.texts().contains("Welcome demo!"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        openLogin();
        type(R.string.table_placeholder_username, "demo");
        type(R.string.table_placeholder_pass1, "wrong");
        press(R.string.activation_login);

        String refused = app.top().getString(R.string.error_bad_password);
        app.waitFor(() -> app.texts().contains(refused), 5000);
        assertTrue(app.texts().toString(), app.texts().contains(refused));
        assertNotNull(app.fragment(WebLoginFragment.class));
        assertFalse(WebDataModel.getSharedInstance().getUser().getLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSentCode() throws Exception {
        openLogin();
        press(R.string.forgot_userpass_title);
        press(R.string.forgot_password_long);
        type(R.string.enter_username, "demo");
        press(R.string.validate_string);

        String explanation = app.top().getString(R.string.reset_password_explanation).replace("EMAIL_PASSWORD_RESET", "demo@example.com");
        app.waitFor(() -> app.texts().contains(explanation), 5000);
        assertTrue(app.texts().toString(), app.texts().contains(explanation));
        type(R.string.enter_new_password, "new5678");
        type(R.string.enter_new_password_confirm, "new5678");
        type(R.string.enter_confirmation_code, app.web.getSentCode(7));
        press(R.string.validate_string);

        app.waitFor(() -> !app.views(CustomDialog.class).isEmpty(), 5000);
        assertFalse(app.texts().toString(), app.views(CustomDialog.class).isEmpty());
        assertTrue(app.texts().contains(app.top().getString(R.string.password_reset_success)));
        app.click("OK");
        assertNotNull(app.fragment(WebLoginFragment.class));

        // The new password now signs in.
        type(R.string.table_placeholder_username, "demo");
        type(R.string.table_placeholder_pass1, "new5678");
        press(R.string.activation_login);
        app.waitFor(() -> app.fragment(DeviceConnectionFragment.class) != null, 5000);
        assertNotNull(app.texts().toString(), app.fragment(DeviceConnectionFragment.class));
        assertTrue(app.texts().contains("Welcome demo!"));
    }

    @Test
    public void registrationIsSentAndConfirmedWithTheSentCode() throws Exception {
        openLogin();
        press(R.string.activation_register);
        fillRegistration("newdriver@example.com");
        press(R.string.activation_register);

        // Registered, the login screen goes on to the confirmation screen.
        app.waitFor(() -> app.fragment(WebConfirmationFragment.class) != null, 5000);
        assertNotNull(app.texts().toString(), app.fragment(WebConfirmationFragment.class));
        // The new account is the app's user now, and the service has sent it a code.
        int uid = WebDataModel.getSharedInstance().getUser().getUid();
        assertNotNull(app.web.getSentCode(uid));
        type(R.string.enter_confirmation_code, "nope");
        press(R.string.validate_string);
        app.waitFor(() -> !app.views(CustomDialog.class).isEmpty(), 5000);
        assertFalse(app.texts().toString(), app.views(CustomDialog.class).isEmpty());
        assertTrue(app.texts().contains(app.top().getString(R.string.code_confirmation_failed)));
        app.click("OK");

        type(R.string.enter_confirmation_code, app.web.getSentCode(uid));
        press(R.string.validate_string);
        app.waitFor(() -> !app.views(CustomDialog.class).isEmpty(), 5000);
        assertFalse(app.texts().toString(), app.views(CustomDialog.class).isEmpty());
        assertTrue(app.texts().contains(app.top().getString(R.string.code_confirmation_succeed)));
        app.click("OK");
        assertNotNull(app.fragment(DeviceConnectionFragment.class));
    }

    @Test
    public void registrationWithAnEmptyEmailIsNotSent() throws Exception {
        openLogin();
        press(R.string.activation_register);
        fillRegistration("");
        press(R.string.activation_register);

        assertTrue(app.texts().contains(app.top().getString(R.string.fill_all_text_fields)));
        assertNotNull(app.fragment(WebRegistrationFragment.class));
        // Time for a request, had one been sent, to reach the stand-in.
        Thread.sleep(500);
        app.idle(100);
        assertFalse(app.web.getReceivedCommands().contains("appUserRegister"));
    }

    // ---------------------------------------------------------------------------------------
    // What the user does
    // ---------------------------------------------------------------------------------------

    private void openLogin() {
        press(R.string.activation_login);
        assertNotNull(app.texts().toString(), app.fragment(WebLoginFragment.class));
    }

    private void fillRegistration(String email) {
        type(R.string.table_placeholder_username, "newdriver");
        type(R.string.table_placeholder_firstname, "New");
        type(R.string.table_placeholder_lastname, "Driver");
        type(R.string.table_placeholder_email1, email);
        type(R.string.table_placeholder_email2, email);
        type(R.string.table_placeholder_pass1, "pass9876");
        type(R.string.table_placeholder_pass2, "pass9876");
        CheckBox terms = app.views(CheckBox.class).get(0);
        terms.performClick();
        app.idle(100);
        assertTrue(terms.isChecked());
    }

    /**
     * Taps the shown button with this text (the screens' titles show the same words).
     */
    private void press(int textId) {
        String text = app.top().getString(textId);
        Button button = app.views(Button.class).stream()
                .filter(view -> text.contentEquals(view.getText()))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no button '" + text + "' in " + app.texts()));
        button.performClick();
        app.idle(100);
    }

    /**
     * Taps the field with this hint and types the text; the field keeps the focus until another
     * takes it. (Robolectric's activity reports the focused view only when told, as Android would.)
     */
    private void type(int hintId, String text) {
        String hint = app.top().getString(hintId);
        EditText field = app.views(EditText.class).stream()
                .filter(view -> view.getHint() != null && hint.contentEquals(view.getHint()))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no field '" + hint + "' in " + app.texts()));
        field.requestFocus();
        shadowOf(app.top()).setCurrentFocus(field);
        field.setText(text);
        app.idle(100);
    }
}
