/*
 * Gives the user two ways to finish account validation, chosen with a two-segment toggle: submit a
 * confirmation code, or change the account email. onCreateView builds every view once. The segment
 * listeners set isCodeMode and call updataLayout, which shows the matching fields and rebuilds the
 * toolbar. Each field copies its text into a String when focus changes. doValidate and doSendCode
 * send requests through WebDataModel with this fragment as listener, and notifyWeb handles the
 * WEB_GOT_REGISTRATION replies by command name. Leaving by back always goes through a yes/no
 * dialog.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Passed as the listener in requestCommand, so replies to this screen's own requests come back
 * through notifyWeb on the same instance.
 */
public class WebConfirmationFragment extends BaseFragment implements WebDataListener {

    /**
     * Holds button1 and button2; made INVISIBLE after a successful email change, so the row keeps
     * its 44dp height but can no longer be used.
     */
    private SegmentedRadioGroup actionSegmented;
    private TextView explanationLabel;
    private EditText codeField, emailField, emailConfirmField;

    /**
     * Text copied from the three fields on focus change; set to "" in onCreateView so the trim
     * calls in doValidate never see null.
     */
    private String confirmationCode, newEmail, newEmailConfirmation;
    private RadioButton button1, button2;

    /**
     * isCodeMode picks both the visible fields and the request doValidate builds; hasSentCode
     * drops the Resend button once a resend succeeded; hasChangedPassword is set only by a
     * successful appChangeEmail reply and removes Validate when the toolbar is built with
     * firstGroup false.
     */
    private boolean isCodeMode, hasSentCode, hasChangedPassword;

    private ToolBarView toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because every helper call below takes getBaseActivity() as its context.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.validate_email_title));

        explanationLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.confirmation_explanation_code), LabelStyle.STANDARD_CENTERED);
        explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

        button1 = GlobalFunctions.createSegmentedButton(getBaseActivity(), getResources().getString(R.string.web_confirmation_mode_code), SegmentedRadioButtonType.LEFT);
        button2 = GlobalFunctions.createSegmentedButton(getBaseActivity(), getResources().getString(R.string.web_confirmation_mode_email), SegmentedRadioButtonType.RIGHT);

        // Only the button that becomes checked acts; a callback with b false is ignored, so one
        // switch between modes causes one layout update.
        button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Confirmation code");
                    isCodeMode = true;
                    updataLayout();
                }
            }
        });
        button2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Change email");
                    isCodeMode = false;
                    updataLayout();
                }
            }
        });

        // side1 and side2 have width 0 and weight 1, so they split the leftover width equally and
        // keep the two 140dp segment buttons centered in the row.
        LinearLayout segmentHolder = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        View side1 = new View(getBaseActivity());
        actionSegmented = GlobalFunctions.createSegmentedGroup(getBaseActivity());
        actionSegmented.addView(button1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), LinearLayout.LayoutParams.MATCH_PARENT, 1));
        actionSegmented.addView(button2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), LinearLayout.LayoutParams.MATCH_PARENT, 1));
        actionSegmented.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View side2 = new View(getBaseActivity());

        segmentHolder.addView(side1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        segmentHolder.addView(actionSegmented, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        segmentHolder.addView(side2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        codeField = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.enter_confirmation_code), EditTextStyle.BACKGROUNDLESS);
        codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        // Runs on both gaining and losing focus, because hasFocus is not checked; the copy taken
        // on losing focus is the one doValidate reads.
        codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText)v;
                confirmationCode = editText.getText().toString();
            }
        });
        emailField = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.enter_new_email), EditTextStyle.BACKGROUNDLESS);
        emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        // Same focus-copy pattern as the code field, feeding newEmail, which doValidate sends as
        // email1.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText)v;
                newEmail = editText.getText().toString();
            }
        });
        emailConfirmField = GlobalFunctions.createEditText(getBaseActivity(), getBaseActivity().getResources().getString(R.string.enter_new_email_confirmation), EditTextStyle.BACKGROUNDLESS);
        emailConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailConfirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailConfirmField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        // Feeds newEmailConfirmation, which doValidate sends as email2.
        emailConfirmField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText)v;
                newEmailConfirmation = editText.getText().toString();
            }
        });

        toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolbar.setVisibility(View.VISIBLE);

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        layout.addView(segmentHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        // Height 0 with weight 1 lets the label take all the height left after the five fixed 44dp
        // rows, which pushes the toolbar to the bottom.
        layout.addView(explanationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(codeField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        layout.addView(emailField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        layout.addView(emailConfirmField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        layout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

        // button1 is new and unchecked here, so checking it already fires its listener; the lines
        // below still set every flag and call updataLayout directly, so the start state does not
        // depend on that callback.
        button1.setChecked(true);
        isCodeMode = true;
        hasSentCode = false;
        hasChangedPassword = false;
        newEmailConfirmation = newEmail = confirmationCode = "";
        updataLayout();

        return finalizeFragment(layout);
    }

    /**
     * Puts the screen in the mode given by isCodeMode. It rewrites the label, which also clears
     * any server error text shown there, and rebuilds the toolbar.
     */
    private void updataLayout() {
        if (isCodeMode) {
            explanationLabel.setText(R.string.confirmation_explanation_code);
            emailConfirmField.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            codeField.setVisibility(View.VISIBLE);
        } else {
            explanationLabel.setText(R.string.confirmation_explanation_change_email);
            emailConfirmField.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
            codeField.setVisibility(View.GONE);
        }
        // Passing true here means Validate always appears after a mode switch; Resend appears too
        // unless hasSentCode is set.
        setToolbarButtons(true);
    }

    /**
     * Handles only WEB_GOT_REGISTRATION. The three command names match the fileName strings sent
     * by doValidate and doSendCode. In each branch, a result other than WEB_REPLY_VALID shows the
     * no-internet warning instead of reading the body.
     */
    @Override
    public void notifyWeb(WebRequestData data) {
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {

            if (data.getCommandString().equalsIgnoreCase("appResendCode")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    // The body is split on '|'; the first part is the status and the second is
                    // appended to the success text, e.g. "SUCCESS|abc" ends the message with "
                    // abc.".
                    String[] fields = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8).split("\\|");
                    if (fields[0].equalsIgnoreCase("SUCCESS")) {
                        // Rebuilding with hasSentCode now true leaves only Validate, so the code
                        // cannot be resent again from this screen instance.
                        hasSentCode = true;
                        setToolbarButtons(true);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Code resent success");
                        CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.code_confirmation_resend_succeed) + " " +fields[1] + ".", null, DialogButtons.CONTINUE);
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                                view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                        dialog.create();
                    } else {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Code resent failure");
                        CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.code_confirmation_resend_failed), null, DialogButtons.CONTINUE);
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                                view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                        dialog.create();
                    }
                } else {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Code resent no internet");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                            view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                    dialog.create();
                }
            }

            if (data.getCommandString().equalsIgnoreCase("appValidateConfirmationCode")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    // The whole body is compared without splitting, so only a body equal to
                    // "SUCCESS", ignoring case, counts as success.
                    String fields = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    if (fields.equalsIgnoreCase("SUCCESS")) {
                        setToolbarButtons(true);
                        // Only when a device is in use: its bound value is set to 0, the device
                        // list is saved, and WebDataModel is told to reload the user.
                        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
                            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                            BluetoothControlModel.getSharedInstance().saveKnownDevices();
                            WebDataModel.getSharedInstance().setReloadUser(true);
                        }
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Code confirmation success");
                        CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.code_confirmation_succeed), null, DialogButtons.CONTINUE);
                        // Tapping OK is the only way to close this dialog, because touching
                        // outside and back are disabled below; it then returns to the caller.
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                                view -> {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                    getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
                                });
                        dialog.setCancelableOnTouchOutside(false);
                        dialog.setCancelableOnBack(false);
                        dialog.create();
                    } else {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Code confirmation failed");
                        CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.code_confirmation_failed), null, DialogButtons.CONTINUE);
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                                view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                        dialog.create();
                    }
                } else {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Code confirmation no internet");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                            view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                    dialog.create();
                }
            }

            if (data.getCommandString().equalsIgnoreCase("appChangeEmail")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    String[] fields = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8).split("\\|");
                    if (fields[0].equalsIgnoreCase("SUCCESS")) {
                        // Trace: with hasChangedPassword true and firstGroup false, neither
                        // Validate nor Resend is added, so the toolbar is empty while the dialog
                        // is open.
                        hasChangedPassword = true;
                        setToolbarButtons(false);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Change email success");
                        CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.email_change_succeed), null, DialogButtons.CONTINUE);
                        dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                                view -> {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                    // If the screen was in email mode, this fires button1's
                                    // listener: isCodeMode becomes true and updataLayout restores
                                    // Validate, plus Resend unless a code was already resent.
                                    button1.setChecked(true);
                                    actionSegmented.setVisibility(View.INVISIBLE);
                                });

                        // The dialog can only be closed with OK, so the OK handler above always
                        // runs before the user goes on.
                        dialog.setCancelableOnTouchOutside(false);
                        dialog.setCancelableOnBack(false);
                        dialog.create();

                    } else {
                        // On failure, the text after '|' (or the whole body when there is none)
                        // replaces the explanation until the next layout update.
                        explanationLabel.setText(fields.length > 1 ? fields[1] : fields[0]);
                    }
                } else {
                    // Same warning as the other branches when the reply is not valid; no server
                    // text is shown here.
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Change email failed");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string),
                            view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                    dialog.create();
                }
            }
        }
    }

    /**
     * Always shows the yes/no dialog and returns IGNORE, so the back press itself never navigates;
     * only Yes calls switchFragment to go back to the caller.
     */
    @Override
    public BaseBackAction onBackPressed() {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Leaving without valid warning");
            CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.code_confirmation_exit_warning), null, DialogButtons.YES_NO);
            dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
                }
            });
            // No only closes the dialog and leaves the screen as it is.
            dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
            dialog.create();
        return BaseBackAction.IGNORE;
    }

    /**
     * Shows the same exit dialog and returns false, so both back routes end in the same
     * confirmation.
     */
    @Override
    public boolean backAllowed() {
        onBackPressed();
        return false;
    }

    /**
     * Creates new Validate and Resend buttons on every call and clears the toolbar first, so
     * repeated calls replace the buttons instead of stacking them.
     */
    private void setToolbarButtons(boolean firstGroup) {
        Button validate = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.validate_string), ButtonStyle.TEXT_LARGE);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate");
                doValidate();
            }
        });
        Button sendCode = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_resend_code), ButtonStyle.TEXT_LARGE);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Resend code");
                doSendCode();
            }
        });

        toolbar.removeAllViews();
        // Equals firstGroup || !hasChangedPassword: Validate is missing only when firstGroup is
        // false after a successful email change.
        if (firstGroup || (!firstGroup && !hasChangedPassword)) {
            toolbar.addButton(validate);
        }
        // Resend is added only with firstGroup true and before a successful resend; the false call
        // after an email change never shows it.
        if (firstGroup && !hasSentCode) {
            toolbar.addButton(sendCode);
        }
    }

    /**
     * Builds the request for the current mode from the copied field text and sends it; the reply
     * comes back in notifyWeb under the same command name.
     */
    private void doValidate() {
        // The fields copy their text when they lose focus; the one typed in last still has it.
        getBaseActivity().forceLoseFocus();
        String fileName;

        HashMap<String, String> extraParams = new HashMap<>();
        // Leading and trailing spaces are removed, e.g. " ab12 " is sent as "ab12"; no other check
        // of the values is made before sending.
        confirmationCode = confirmationCode.trim();
        newEmail = newEmail.trim();
        newEmailConfirmation = newEmailConfirmation.trim();
        if (isCodeMode) {
            // Both modes send the current user's uid as a decimal string.
            extraParams.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
            extraParams.put("code", confirmationCode);
            fileName = "appValidateConfirmationCode";
        } else {
            extraParams.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
            // Both email entries are sent as they stand after trimming, together with
            // sendConfirmation "1"; this method does not compare them with each other.
            extraParams.put("email1", newEmail);
            extraParams.put("email2", newEmailConfirmation);
            extraParams.put("sendConfirmation", "1");
            fileName = "appChangeEmail";
        }
        // fileName doubles as the command string that notifyWeb checks to choose its branch.
        WebDataModel.getSharedInstance().requestCommand(fileName, WebEvent.WEB_GOT_REGISTRATION, extraParams, this);
    }

    /**
     * Sends only the uid. It does not touch focus or field text, so typing in progress is not read
     * here.
     */
    private void doSendCode() {
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appResendCode", WebEvent.WEB_GOT_REGISTRATION, extraParams, this);
    }
}
