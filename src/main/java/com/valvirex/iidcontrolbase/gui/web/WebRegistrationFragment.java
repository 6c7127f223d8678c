package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

import static com.valvirex.iidcontrolbase.data.FormCellView.CELL_TYPE_EMAIL;
import static com.valvirex.iidcontrolbase.data.FormCellView.CELL_TYPE_LABEL_CAPS;
import static com.valvirex.iidcontrolbase.data.FormCellView.CELL_TYPE_LABEL_NO_CAPS;
import static com.valvirex.iidcontrolbase.data.FormCellView.CELL_TYPE_PASSWORD;
import static com.valvirex.iidcontrolbase.data.FormCellView.CELL_TYPE_PRIVACY;

/**
 * Registration screen opened from the login screen: a form for the new account (user name, first
 * and last name, e-mail twice, password twice, and the agreement to the terms and privacy
 * statement), sent as the appUserRegister command.
 * <p>
 * Every form cell is sent under its form key, with "userSet". The reply is "||"-separated like
 * appUserSetSettings: "errors||key$$message||..." puts each message on its cell, and
 * "good||uid" creates the account. The new user then becomes the app's user, and the login
 * screen is told (didRegister, needsConfirmation) so it goes on to the e-mail confirmation.
 */
public class WebRegistrationFragment extends BaseFragment implements WebDataListener {
    private FormScrollView form;
    private TextView errorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.activation_register));

        errorMessage = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED, LabelColor.NEGATIVE);
        errorMessage.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 15), GlobalFunctions.getDIP(getBaseActivity(), 5));
        errorMessage.setVisibility(View.GONE);

        form = buildForm(getBaseActivity());

        Button registerButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_register), ButtonStyle.TEXT);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Register");
                doRegister();
            }
        });

        ToolBarView toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolbar.setVisibility(View.VISIBLE);
        toolbar.addButton(registerButton);

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(errorMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The form takes the height the error line and the 44dp toolbar leave.
        layout.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

        return finalizeFragment(layout);
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        if (data.getCommand() != WebEvent.WEB_GOT_REGISTRATION || !data.getCommandString().equalsIgnoreCase("appUserRegister")) {
            return;
        }

        if (data.getResponseResult() != WebReply.WEB_REPLY_VALID) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Registration no internet");
            CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            dialog.create();
            return;
        }

        // "||" separates the status from the key$$message pairs; both are escaped because split
        // takes a regular expression.
        String[] response = data.getCurrentFile().getUTF8().split("\\|\\|");

        // Errors from an earlier try are cleared, so fixed cells lose their messages.
        for (FormCellView cell : form.getFields().values()) {
            cell.setCellError("");
        }

        if (response[0].equalsIgnoreCase("errors")) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Registration refused");
            for (int i = 1; i < response.length; i++) {
                String[] keyValuePair = response[i].split("\\$\\$");
                FormCellView cell = form.getFields().get(keyValuePair[0]);
                if (cell != null && keyValuePair.length > 1) {
                    cell.setCellError(keyValuePair[1]);
                } else if (keyValuePair.length > 1) {
                    errorMessage.setText(keyValuePair[1]);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
            form.invalidate();
            return;
        }

        if (response[0].equalsIgnoreCase("good") && response.length > 1) {
            int uid = GlobalFunctions.tryParseInt(response[1].trim());
            if (uid != -123456 && uid >= 0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Registration success");
                HashMap<String, FormCellView> fields = form.getFields();
                UserData user = WebDataModel.getSharedInstance().getUser();
                user.setUid(uid);
                user.setUserName(fields.get("user_userName").obtainValue().trim());
                user.setFirstName(fields.get("user_firstName").obtainValue().trim());
                user.setLastName(fields.get("user_lastName").obtainValue().trim());
                user.setFullName(String.format(Locale.CANADA, "%s %s", user.getFirstName(), user.getLastName()));
                user.setEmail(fields.get("user_email1").obtainValue().trim());

                // The account still has to be confirmed with the code sent by e-mail; the login
                // screen reads both flags and opens the confirmation screen.
                WebDataModel.getSharedInstance().setDidRegister(true);
                WebDataModel.getSharedInstance().setNeedsConfirmation(true);
                leave();
                return;
            }
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Registration failed");
        errorMessage.setText(response.length > 1 ? response[1] : getResources().getString(R.string.no_internet_or_website_warning));
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public BaseBackAction onBackPressed() {
        leave();
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed() {
        // Back is handled entirely by onBackPressed.
        onBackPressed();
        return false;
    }

    /**
     * On a phone the login screen is below this one and checks the registration when it resumes.
     * On larger models it stays shown on the left, so the right side is cleared and the login
     * screen is told through REGISTRATION_DONE.
     */
    private void leave() {
        getBaseActivity().forceLoseFocus();
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        } else {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            CarDataModel.getSharedInstance().notifyListeners(CarEvent.REGISTRATION_DONE);
        }
    }

    /**
     * Sends the form once every text cell is filled and the terms are agreed to; otherwise shows
     * the fill-all message. The contents themselves are checked by the web service.
     */
    private void doRegister() {
        HashMap<String, FormCellView> fields = form.getFields();
        boolean complete = true;
        for (FormCellView cell : fields.values()) {
            if (cell.isEditableTextField() && cell.obtainValue().trim().length() == 0) {
                complete = false;
            }
        }
        if (!fields.get("user_privacy").obtainValue().equals("YES")) {
            complete = false;
        }

        if (!complete) {
            errorMessage.setText(getResources().getString(R.string.fill_all_text_fields));
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        errorMessage.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        for (String key : fields.keySet()) {
            params.put(key, fields.get(key).obtainValue());
        }
        params.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));

        // The reply comes back through notifyWeb under the same command string.
        WebDataModel.getSharedInstance().requestCommand("appUserRegister", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Builds the registration form; each cell is sent under its key.
     */
    private FormScrollView buildForm(BaseActivity activity) {
        FormScrollView newForm = new FormScrollView(activity);
        newForm.startNewSectionWithName(getResources().getString(R.string.table_title_users_infos));

        newForm.addRow(new FormCellView(getResources().getString(R.string.enter_username), getResources().getString(R.string.table_placeholder_username), CELL_TYPE_LABEL_NO_CAPS, activity), "user_userName");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_firstname), getResources().getString(R.string.table_placeholder_firstname), CELL_TYPE_LABEL_CAPS, activity), "user_firstName");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_lastname), getResources().getString(R.string.table_placeholder_lastname), CELL_TYPE_LABEL_CAPS, activity), "user_lastName");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_email1), getResources().getString(R.string.table_placeholder_email1), CELL_TYPE_EMAIL, activity), "user_email1");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_email2), getResources().getString(R.string.table_placeholder_email2), CELL_TYPE_EMAIL, activity), "user_email2");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_pass1), getResources().getString(R.string.table_placeholder_pass1), CELL_TYPE_PASSWORD, activity), "user_pass1");
        newForm.addRow(new FormCellView(getResources().getString(R.string.table_title_pass2), getResources().getString(R.string.table_placeholder_pass2), CELL_TYPE_PASSWORD, activity), "user_pass2");
        newForm.addRow(new FormCellView("", getResources().getString(R.string.table_terms_title) + " " + getResources().getString(R.string.table_terms_link), CELL_TYPE_PRIVACY, activity), "user_privacy");

        newForm.setOwnerCopy(this);
        newForm.finalizeForm();
        return newForm;
    }
}
