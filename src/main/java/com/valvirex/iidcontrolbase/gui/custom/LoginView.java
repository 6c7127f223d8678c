/*
 * Builds a login form inside a scroll view: an explanation text and checkbox label chosen by the
 * options' mode, a read-only username field filled from the options, a password field, a checkbox,
 * and an optional forgot-password button. User input goes straight back into the LoginOptions
 * object passed in: the password is stored after every edit and the checkbox state after every
 * toggle. The caller therefore reads the result from that shared object, not from the view. The
 * forgot-password button is only added when the options carry a listener, and pressing it hands
 * the shown username to that listener.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

public class LoginView extends LinearLayout {

    /**
     * Compared against options.getMode(); any mode value other than 0 gets the confirm-access
     * explanation and the stay-logged label, not only the value 1.
     */
    public static final int LOGIN_OPTIONS_MODE_PERMA_LOGIN = 0;
    public static final int LOGIN_OPTIONS_MODE_CONFIRM_ACCESS = 1;

    private LoginOptions options;
    /**
     * Kept as a field, unlike the other widgets, so forgotPassword() can read the username after
     * init has returned.
     */
    private EditText usernameField;

    /**
     * Creates a login view asking for the password of the user given in the options.
     * @param context The context used to dispatch the creation of higher echelons view
     * @param options A LoginOptions data object
     */
    public LoginView(Context context, LoginOptions options) {
        this(context, null, 0, options);
    }

    /**
     * Only reachable from the public constructor, with no attributes and style 0, so the view is
     * built in code from a LoginOptions object.
     */
    private LoginView(Context context, AttributeSet attrs, int defStyleAttr, LoginOptions options) {
        super(context, attrs, defStyleAttr);

        init(options, context);
    }

    private void init(LoginOptions options, Context context) {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout subLayout = new LinearLayout(context);

        this.options = options;

        subLayout.setOrientation(LinearLayout.VERTICAL);
        this.setOrientation(LinearLayout.VERTICAL);

        // The username is shown but disabled, so what reaches the forgot-password listener is the
        // name that came from the options.
        usernameField = GlobalFunctions.createEditText(context, getResources().getString(R.string.username), EditTextStyle.WITH_BACKGROUND);

        usernameField.setText(this.options.getUsername());
        usernameField.setEnabled(false);

        usernameField.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 44)));

        LinearLayout activeBox = GlobalFunctions.createHorizontalLayout(getContext());
        final EditText passwordField = GlobalFunctions.createEditText(context, getResources().getString(R.string.password), EditTextStyle.WITH_BACKGROUND);

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 44)));

        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and left empty.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable password) {
                // Copies the whole field text on every change, so options always holds the current
                // password; clearing the field stores an empty string.
                LoginView.this.options.setPassword(password.toString());
            }
        });

        TextView explanation = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);

        // A mode of 0 gets the permanent-login explanation; every other value takes the else
        // branch.
        if (this.options.getMode() == LOGIN_OPTIONS_MODE_PERMA_LOGIN) {
            explanation.setText(getResources().getString(R.string.login_options_perma_explanation));
        } else {
            explanation.setText(getResources().getString(R.string.login_options_confirm_explanation));
        }

        explanation.setClickable(false);
        explanation.setPadding(GlobalFunctions.getDIP(getContext(), 15), GlobalFunctions.getDIP(getContext(), 15), 0, GlobalFunctions.getDIP(getContext(), 5));
        // Lets the explanation text scroll inside its own bounds when it is longer than the space
        // it gets.
        explanation.setMovementMethod(new ScrollingMovementMethod());

        CheckBox isActive = new CheckBox(getContext());
        // The initial state is set before the listener is attached, so loading the stored value
        // does not call back into the options.
        isActive.setChecked(this.options.isOptionChecked());
        isActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginView.this.options.setOptionChecked(isChecked);
            }
        });

        Button forgotPassword = GlobalFunctions.createButton(getContext(), getResources().getString(R.string.forgot_password), ButtonStyle.TEXT);

        forgotPassword.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Password");
                LoginView.this.forgotPassword();
            }
        });

        TextView status;

        // The same mode test as above also picks the label style: small for permanent login,
        // standard otherwise.
        if (this.options.getMode() == LOGIN_OPTIONS_MODE_PERMA_LOGIN) {
            status = GlobalFunctions.createLabel(getContext(), getContext().getString(R.string.login_options_perma_option), LabelStyle.SMALL);
        } else  {
            status = GlobalFunctions.createLabel(getContext(), getContext().getString(R.string.table_title_stay_logged), LabelStyle.STANDARD);
        }

        status.setGravity(Gravity.CENTER_VERTICAL);

        // Adding all views to the layout

        activeBox.addView(isActive, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 gives the label all the row width the checkbox leaves over.
        activeBox.addView(status, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        // Stops the row from shifting the checkbox and the label to line up their text baselines,
        // so both keep the full row height.
        activeBox.setBaselineAligned(false);

        subLayout.addView(
                explanation,
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f
                )
        );
        subLayout.addView(usernameField, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 44)));
        subLayout.addView(passwordField, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 44)));
        subLayout.addView(activeBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 16dp spacer and the button are added only when a listener exists, so
        // forgotPassword() cannot be reached with a null listener.
        if (this.options.getForgetPasswordListener() != null) {
            subLayout.addView(new View(getContext()), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 16)));
            subLayout.addView(forgotPassword, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        scrollView.addView(subLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(scrollView);
    }

    /**
     * Called from the button's click handler; passes the current username field text to the
     * listener from the options.
     */
    final void forgotPassword() {
        options.getForgetPasswordListener().requiresNewPassword(usernameField.getText().toString());
    }
}
