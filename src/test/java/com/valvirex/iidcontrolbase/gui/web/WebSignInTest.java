package com.valvirex.iidcontrolbase.gui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnoren.bas2.CustomSettingsBAS2;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Job: web sign-in through the web service stand-in, from the app's start on the tool connection
 * screen (phone layout): login with the stand-in's user shows the name, a wrong password is
 * refused, a forgotten password is reset with the e-mailed code, and a registration is sent and
 * confirmed with its code; an empty e-mail field is caught before anything is sent.
 * <p>
 * BAS2's own settings (HAS_WEB_AUTHENTICATION and HAS_WEB_REGISTRATION false) hide every way to
 * these screens, so the test runs the app with both turned on, as the variants with web sign-in
 * have them; the app's own login button on the connection screen then opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        freshWebModel();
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
        web = new WebServiceStandIn();
        web.start();
        web.applyTo(RuntimeEnvironment.getApplication());
        // The user has seen the stand-in's one-time start notice before (it is another job).
        RuntimeEnvironment.getApplication().getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
                .putString("oneTimeOnly", "1").commit();
        AndroidHost.bindToolService();
        screens.add(AndroidHost.launch());
        assertTrue(texts().contains("Not logged in"));
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void loginWithTheStandInsUserShowsTheName() {
        openLogin();
        type(field(R.string.table_placeholder_username), "demo");
        type(field(R.string.table_placeholder_pass1), "demo1234");
        tap(button(R.string.activation_login));

        waitFor(() -> top() instanceof DeviceConnectionFragment);
        assertTrue(texts().toString(), texts().contains("Welcome demo!"));
        assertTrue(WebDataModel.getSharedInstance().getUser().getLoggedIn());
        assertEquals(7, WebDataModel.getSharedInstance().getUser().getUid());
        assertEquals("Demo Driver", WebDataModel.getSharedInstance().getUser().getFullName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        openLogin();
        type(field(R.string.table_placeholder_username), "demo");
        type(field(R.string.table_placeholder_pass1), "wrong");
        tap(button(R.string.activation_login));

        waitFor(() -> texts().contains(string(R.string.error_bad_password)));
        assertTrue(top() instanceof WebLoginFragment);
        assertFalse(WebDataModel.getSharedInstance().getUser().getLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSentCode() {
        openLogin();
        tap(button(R.string.forgot_userpass_title));
        tap(button(R.string.forgot_password_long));
        type(field(R.string.enter_username), "demo");
        tap(button(R.string.validate_string));

        String explanation = string(R.string.reset_password_explanation).replace("EMAIL_PASSWORD_RESET", "demo@example.com");
        waitFor(() -> texts().contains(explanation));
        type(field(R.string.enter_new_password), "new5678");
        type(field(R.string.enter_new_password_confirm), "new5678");
        type(field(R.string.enter_confirmation_code), web.getSentCode(7));
        tap(button(R.string.validate_string));

        waitFor(() -> dialog() != null);
        assertTrue(texts().contains(string(R.string.password_reset_success)));
        tap(buttonIn(dialog(), "OK"));
        assertTrue(top() instanceof WebLoginFragment);

        // The new password now signs in.
        type(field(R.string.table_placeholder_username), "demo");
        type(field(R.string.table_placeholder_pass1), "new5678");
        tap(button(R.string.activation_login));
        waitFor(() -> top() instanceof DeviceConnectionFragment);
        assertTrue(texts().contains("Welcome demo!"));
    }

    @Test
    public void registrationIsSentAndConfirmedWithTheSentCode() {
        openLogin();
        tap(button(R.string.activation_register));
        fillRegistration("newdriver@example.com");
        tap(button(R.string.activation_register));

        // Registered, the login screen goes on to the confirmation screen.
        waitFor(() -> top() instanceof WebConfirmationFragment);
        // The new account is the app's user now, and the service has sent it a code.
        int uid = WebDataModel.getSharedInstance().getUser().getUid();
        assertNotNull(web.getSentCode(uid));
        type(field(R.string.enter_confirmation_code), "nope");
        tap(button(R.string.validate_string));
        waitFor(() -> dialog() != null);
        assertTrue(texts().contains(string(R.string.code_confirmation_failed)));
        tap(buttonIn(dialog(), "OK"));

        type(field(R.string.enter_confirmation_code), web.getSentCode(uid));
        tap(button(R.string.validate_string));
        waitFor(() -> dialog() != null);
        assertTrue(texts().contains(string(R.string.code_confirmation_succeed)));
        tap(buttonIn(dialog(), "OK"));
        assertTrue(top() instanceof DeviceConnectionFragment);
    }

    @Test
    public void registrationWithAnEmptyEmailIsNotSent() {
        openLogin();
        tap(button(R.string.activation_register));
        fillRegistration("");
        tap(button(R.string.activation_register));

        assertTrue(texts().contains(string(R.string.fill_all_text_fields)));
        assertTrue(top() instanceof WebRegistrationFragment);
        // Time for a request, had one been sent, to reach the stand-in.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            settle();
        }
        assertFalse(web.getReceivedCommands().contains("appUserRegister"));
    }

    // ---------------------------------------------------------------------------------------
    // What the user does
    // ---------------------------------------------------------------------------------------

    private void openLogin() {
        tap(button(R.string.activation_login));
        assertTrue(String.valueOf(top()), top() instanceof WebLoginFragment);
    }

    private void fillRegistration(String email) {
        type(field(R.string.table_placeholder_username), "newdriver");
        type(field(R.string.table_placeholder_firstname), "New");
        type(field(R.string.table_placeholder_lastname), "Driver");
        type(field(R.string.table_placeholder_email1), email);
        type(field(R.string.table_placeholder_email2), email);
        type(field(R.string.table_placeholder_pass1), "pass9876");
        type(field(R.string.table_placeholder_pass2), "pass9876");
        CheckBox terms = find(CheckBox.class, view -> true);
        tap(terms);
        assertTrue(terms.isChecked());
    }

    /**
     * Taps the field and types the text; the field keeps the focus until another takes it.
     * (Robolectric's activity reports the focused view only when told, as Android would.)
     */
    private void type(EditText field, String text) {
        field.requestFocus();
        shadowOf(activity()).setCurrentFocus(field);
        field.setText(text);
        settle();
    }

    private void tap(View view) {
        view.performClick();
        settle();
    }

    // ---------------------------------------------------------------------------------------
    // What the screen shows
    // ---------------------------------------------------------------------------------------

    private BaseActivity activity() {
        return (BaseActivity) screens.get(screens.size() - 1).get();
    }

    /**
     * The screen's fragment on top (phone: one per activity).
     */
    private Fragment top() {
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private String string(int id) {
        return activity().getString(id);
    }

    private EditText field(int hintId) {
        String hint = string(hintId);
        return find(EditText.class, view -> view.getHint() != null && hint.contentEquals(view.getHint()));
    }

    private Button button(int textId) {
        String text = string(textId);
        return find(Button.class, view -> text.contentEquals(view.getText()));
    }

    private CustomDialog dialog() {
        List<CustomDialog> dialogs = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), CustomDialog.class, view -> true, dialogs);
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private Button buttonIn(View root, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(root, Button.class, view -> text.contentEquals(view.getText()), buttons);
        assertFalse("No button " + text, buttons.isEmpty());
        return buttons.get(0);
    }

    private ArrayList<String> texts() {
        List<TextView> views = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), TextView.class, view -> view.getText().length() > 0, views);
        ArrayList<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private <T extends View> T find(Class<T> type, java.util.function.Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), type, test, found);
        assertFalse("Not on screen: " + type.getSimpleName() + " in " + texts(), found.isEmpty());
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, java.util.function.Predicate<T> test, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view) && test.test(type.cast(view))) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, test, found);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // What Android does
    // ---------------------------------------------------------------------------------------

    /**
     * Runs the main looper, and does what Android does with the phone's screen stack: starts the
     * screen the app asked for (the one below pauses and stops), and closes a screen that
     * finished (the one below comes back).
     */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && BaseActivity.class.getName().equals(next.getComponent().getClassName())) {
                ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
                below.pause();
                ActivityController<BaseActivity> pushed = Robolectric.buildActivity(BaseActivity.class, next).setup();
                screens.add(pushed);
                pushed.get().onEnterAnimationComplete();
                below.stop();
                continue;
            }
            ActivityController<? extends Activity> current = screens.get(screens.size() - 1);
            if (current.get().isFinishing() && screens.size() > 1) {
                current.pause();
                screens.remove(screens.size() - 1);
                screens.get(screens.size() - 1).restart().resume();
                current.stop().destroy();
                continue;
            }
            return;
        }
    }

    /**
     * Web replies come on background threads: settles until the condition holds, for up to 5 s.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("Timed out; the screen shows " + texts() + " on " + top());
    }

    /**
     * The web model is the app's shared instance, made once per process; each test is a new
     * start of the app, so it gets a new one.
     */
    private static void freshWebModel() throws Exception {
        Field instance = WebDataModel.class.getDeclaredField("objWeb");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
