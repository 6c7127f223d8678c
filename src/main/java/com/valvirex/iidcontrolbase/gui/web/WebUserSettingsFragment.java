/*
 * Loads the signed-in user's profile and their user-level and per-tool yes/no option flags from
 * the web service, shows them in an editable form, and uploads the edits. Each resume hides the
 * form behind a loading label and runs an online check once per fragment before requesting the
 * data; notifyWeb then builds the form from the comment-list reply. Form keys record where each
 * value came from: fixed "user_..." keys for profile fields, "user_<flagCode>" for user flags and
 * "tool_<toolID>_<flagCode>" for tool flags. backAllowed decodes these keys to find unsaved edits,
 * and the upload reply either marks errors on fields or copies the values into the shared user
 * cache.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagAccess;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.UserFlagType;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Implements WebDataListener so that every request this fragment starts with itself as listener
 * reports back through notifyWeb.
 */
public class WebUserSettingsFragment extends BaseFragment implements WebDataListener {

    /**
     * Root view kept after the first build, so that onCreateView can return the same view and its
     * edits.
     */
    private View myView = null;
    private TextView warningLabel;
    private FormScrollView form;
    /**
     * False until reloadList has finished building the form; while false, backAllowed skips its
     * field checks, which read form cells that may not exist yet.
     */
    private boolean dataIsLoaded;
    /**
     * Set only when a comment-list reply arrives, just before reloadList runs, and holds only
     * owned devices that have at least one tool flag.
     */
    private ArrayList<DeviceData> editableDevices;
    /**
     * Becomes true after the first online check that does not report a missing connection, so that
     * later resumes go straight to the data request.
     */
    private boolean hasDeterminedInternetAccess;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This return the saved fragment view so that state is maintained
        if (myView != null)
            return myView;


        /**
         * This is inside the creation methode since we want the Activity to be loaded already before
         * doing these operations.
         */

        setBaseActivity((BaseActivity) getActivity());

        /**
         * This is the Initialisation of the subviews
         */
        // The label is shown while the data is still loading
        warningLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.loading), LabelStyle.LARGE_CENTERED);
        // Zero height with weight 1 lets the label and the form share the space above the toolbar;
        // only one of them is visible at a time, so the visible one fills it.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        warningLabel.setLayoutParams(textParams);
        warningLabel.setVisibility(View.GONE);
        warningLabel.setClickable(false);

        /**
         * User input data
         */
        form = new FormScrollView(getBaseActivity());
        form.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        form.setOwnerCopy(this);

        ToolBarView buttonBar = GlobalFunctions.createToolBarView(getBaseActivity());
        buttonBar.setVisibility(View.VISIBLE);
        Button doneButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                done();
            }
        });
        buttonBar.addButton(doneButton);

        LinearLayout myRoot = GlobalFunctions.createVerticalLayout(getBaseActivity());
        myRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        myRoot.addView(form);
        myRoot.addView(warningLabel);
        // The toolbar keeps a fixed 44 dip height below the weighted views.
        myRoot.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));


        myView = finalizeFragment(myRoot);
        // The form has no rows yet, so the unsaved-change check must stay off until reloadList
        // sets this.
        dataIsLoaded = false;
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the form is rebuilt from the shared user data each time a valid
        // data reply arrives, replacing any edits that were not uploaded.
        checkInternet();
    }

    /**
     * Goes back only when backAllowed agrees. On non-phone models with a caller, the bottom area
     * is cleared with an empty BaseFragment; a SettingsMainFragment caller is then shown on the
     * left and IGNORE is returned, otherwise SWITCH_BACK is returned.
     */
    @Override
    public BaseBackAction onBackPressed() {
        if (backAllowed()) {
            if (getCaller() != null && getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                if (getCaller() instanceof SettingsMainFragment) {
                    getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                    return BaseBackAction.IGNORE;
                }
            }
            return BaseBackAction.SWITCH_BACK;
        } else {
            // Avoid switching back
            return BaseBackAction.IGNORE;
        }
    }

    /**
     * Returns true at once before the data is loaded. Otherwise it compares every profile field
     * and every yes/no flag cell with the shared model. On any difference it shows a confirmation
     * dialog and returns false, so calling it can open a dialog.
     */
    @Override
    public boolean backAllowed() {
        if (!dataIsLoaded)
            return true;

        boolean allowedBack = true;
        boolean hasModifiedUserInfos = false;

        //We check the clean user infos
        if (!form.getFields().get("user_firstName").obtainValue().equals(WebDataModel.getSharedInstance().getUser().getFirstName()))
            hasModifiedUserInfos = true;
        if (!form.getFields().get("user_lastName").obtainValue().equals(WebDataModel.getSharedInstance().getUser().getLastName()))
            hasModifiedUserInfos = true;
        if (!form.getFields().get("user_email1").obtainValue().equals(WebDataModel.getSharedInstance().getUser().getEmail()))
            hasModifiedUserInfos = true;
        // Both email cells are filled with the same stored email, so each is compared with that
        // single value.
        if (!form.getFields().get("user_email2").obtainValue().equals(WebDataModel.getSharedInstance().getUser().getEmail()))
            hasModifiedUserInfos = true;
        // Password cells are never filled in, so any typed character counts as a change.
        if (form.getFields().get("user_pass1").obtainValue().length() != 0)
            hasModifiedUserInfos = true;
        if (form.getFields().get("user_pass2").obtainValue().length() != 0)
            hasModifiedUserInfos = true;


        //First we check the user flags against initial values
        Set keys = form.getFields().keySet();
        //Loop on all keys
        for (Object keyObj : keys) {
            String key = (String) keyObj;
            //Get the corresponding cell
            FormCellView cell = form.getFields().get(key);
            //If this is not a user infos, we will have to match it against an original user flag
            if (key.equalsIgnoreCase("user_firstName")  || key.equalsIgnoreCase("user_lastName")  || key.equalsIgnoreCase("user_email1")  ||
                    key.equalsIgnoreCase("user_email2")  || key.equalsIgnoreCase("user_pass1")  || key.equalsIgnoreCase("user_pass2"))
            {
                //We ignore the field here
            }
            else{
                UserFlagData userFlag = null;
                //Original value
                String[] idSplit = key.split("_");
                if(idSplit[0].equalsIgnoreCase("user")){
                    String flagCode = joinString("_", Arrays.copyOfRange(idSplit, 1,idSplit.length));
                    userFlag = WebDataModel.getSharedInstance().getUser().getUserFlags().get(flagCode);

                }
                if(idSplit[0].equalsIgnoreCase("tool")){
                    // The second part is the tool ID that reloadList wrote with %d, so it parses
                    // as an int.
                    int toolID = Integer.parseInt(idSplit[1]);
                    // Searches every editable device; if more than one matches the ID, the last
                    // match supplies the flag.
                    for(DeviceData dev : this.editableDevices){
                        if(dev.getToolID() == toolID){
                            String flagCode = joinString("_", Arrays.copyOfRange(idSplit, 2,idSplit.length));
                            userFlag = dev.getToolFlags().get(flagCode);
                        }
                    }
                }
                //We check if we have a boolean that we can compare against
                if (userFlag != null && userFlag.getType() == UserFlagType.Bool) {
                    String newValue = cell.obtainValue();
                    if (userFlag.isTrue() != newValue.equalsIgnoreCase("YES"))
                        hasModifiedUserInfos = true;
                }
            }
        }



        if (hasModifiedUserInfos == true) {
            //We present a dialog that should be displayed on screen if user touches back button
            AppLogging.log(AppLogging.LOG_GUI, 1, "Trying to quit without validation");
            CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.user_settings_abort_confirmation), null, DialogButtons.YES_NO);
            dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    //Return to the calling fragment
                    getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                }
            });
            dialog.create();
            // Returning false makes onBackPressed return IGNORE, so the screen stays while the
            // dialog is open.
            allowedBack = false;
        }

        return allowedBack;
    }

    /**
     * Joins the parts with the separator between them and none at the end: ["auto","upload"] with
     * "_" gives "auto_upload", one part gives that part unchanged, and an empty array gives "".
     */
    private String joinString(String separator, String[] copyOfRange) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < copyOfRange.length; i++) {
            sb.append(copyOfRange[i]);
            if (i+1<copyOfRange.length)
                sb.append(separator);

        }
        return sb.toString();
    }

    /**
     * Clears the form and rebuilds it from the shared user and editableDevices, so editableDevices
     * must already be set. dataIsLoaded stays false during the rebuild and becomes true only after
     * finalizeForm.
     */
    private void reloadList() {
        dataIsLoaded = false;
        form.deleteContent();

        /**
         * Insert the user settings properties editable
         */
        FormCellView fvcFirstName = new FormCellView(getResources().getString(R.string.table_title_firstname), getResources().getString(R.string.table_placeholder_firstname), 0, getBaseActivity());
        fvcFirstName.setValue(WebDataModel.getSharedInstance().getUser().getFirstName());
        FormCellView fvcLastName = new FormCellView(getResources().getString(R.string.table_title_lastname), getResources().getString(R.string.table_placeholder_lastname), 0, getBaseActivity());
        fvcLastName.setValue(WebDataModel.getSharedInstance().getUser().getLastName());
        FormCellView fvcEmail1 = new FormCellView(getResources().getString(R.string.table_title_email1), getResources().getString(R.string.table_placeholder_email1), 7, getBaseActivity());
        fvcEmail1.setValue(WebDataModel.getSharedInstance().getUser().getEmail());
        FormCellView fvcEmail2 = new FormCellView(getResources().getString(R.string.table_title_email2), getResources().getString(R.string.table_placeholder_email2), 7, getBaseActivity());
        fvcEmail2.setValue(WebDataModel.getSharedInstance().getUser().getEmail());
        // The password cells get no value, so they start empty and hold only new input.
        FormCellView fvcPwd1 = new FormCellView(getResources().getString(R.string.table_title_pass1), getResources().getString(R.string.table_placeholder_pass1), 2, getBaseActivity());
        FormCellView fvcPwd2 = new FormCellView(getResources().getString(R.string.table_title_pass2), getResources().getString(R.string.table_placeholder_pass2), 2, getBaseActivity());

        form.startNewSectionWithName(getResources().getString(R.string.table_title_users_infos));
        form.addRow(fvcFirstName, "user_firstName");
        form.addRow(fvcLastName, "user_lastName");
        form.addRow(fvcEmail1, "user_email1");
        form.addRow(fvcEmail2, "user_email2");
        form.addRow(fvcPwd1, "user_pass1");
        form.addRow(fvcPwd2, "user_pass2");

        /**
         * User flags section
         */
        ArrayList<UserFlagData> userFlags = new ArrayList<UserFlagData>(WebDataModel.getSharedInstance().getUser().getUserFlags().values());
        Collections.sort(userFlags);
        // The options section is added only when the user has at least one flag.
        if (userFlags.size() > 0) {
            form.startNewSectionWithName(getResources().getString(R.string.table_title_users_options));
            for (UserFlagData flag : userFlags) {
                FormCellView fvcUserFlag = null;
                if (flag.getType() == UserFlagType.Bool) {
                    fvcUserFlag = new FormCellView(flag.getLanguageName(), flag.getLanguageDescription(), 4, getBaseActivity());
                    fvcUserFlag.setValue(flag.isTrue() ? "YES" : "NO");
                }
                // Only ReadWrite flags can be edited; flags with any other access are shown but
                // disabled.
                fvcUserFlag.setEnabled(flag.getAccess() == UserFlagAccess.ReadWrite);
                // This key format must match the decoding in backAllowed and the write-back in
                // notifyWeb.
                form.addRow(fvcUserFlag, String.format(Locale.CANADA, "user_%s", flag.getFlagCode()));
            }
        }

        /**
         * Tool specific flags
         */

        for (DeviceData dev : editableDevices) {
            ArrayList<UserFlagData> userFlags2 = new ArrayList<UserFlagData>(dev.getToolFlags().values());
            Collections.sort(userFlags2);
            if (userFlags2.size() > 0) {
                // The section title shows the device serial, while the row keys below use the tool
                // ID.
                form.startNewSectionWithName(String.format(Locale.CANADA, "Tool %d", dev.getDevSerial()));
                for (UserFlagData flag : userFlags2) {
                    FormCellView fvcUserFlag = null;
                    if (flag.getType() == UserFlagType.Bool) {
                        fvcUserFlag = new FormCellView(flag.getLanguageName(), flag.getLanguageDescription(), 4, getBaseActivity());
                        fvcUserFlag.setValue(flag.isTrue() ? "YES" : "NO");
                    }
                    fvcUserFlag.setEnabled(flag.getAccess() == UserFlagAccess.ReadWrite);
                    // A tool flag key, for example tool ID 12 with flag "auto_upload", becomes
                    // "tool_12_auto_upload".
                    form.addRow(fvcUserFlag, String.format(Locale.CANADA, "tool_%d_%s", dev.getToolID(), flag.getFlagCode()));
                }

            }
        }


        form.finalizeForm();
        dataIsLoaded = true;
    }


    /**
     * Shows the loading label and hides the form until notifyWeb receives data. The first call
     * asks for an online check; after one has passed, it requests the data directly.
     */
    private void checkInternet() {
        warningLabel.setVisibility(View.VISIBLE);
        form.setVisibility(View.GONE);

        if (!hasDeterminedInternetAccess) {
            WebDataModel.getSharedInstance().requestCommand("onlineCheck", WebEvent.WEB_ONLINE_CHECK, null, this);
        } else {
            requestUserFlags();
        }
    }

    private void requestUserFlags() {
        //Request the user and tool data from the web
        WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), "", -1, -1, this);
    }

    /**
     * Handles three independent cases chosen by command: the online check, the data reply and the
     * settings upload reply. Any other command, and any data or upload reply that is not
     * WEB_REPLY_VALID, is ignored.
     */
    @Override
    public void notifyWeb(WebRequestData data) {


        /**
         * Check if internet is available by checking the return of the web call
         */
        if (data.getCommand() == WebEvent.WEB_ONLINE_CHECK) {
            // Only WEB_REPLY_NO_INTERNET counts as offline; any other result marks access as known
            // and goes on to the data request.
            if (data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                GlobalFunctions.warningInternetFailure(getBaseActivity());
                //We quit the fragment, back to precedent one
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            } else {
                hasDeterminedInternetAccess = true;
                //Proceed to request the user flags
                requestUserFlags();
            }
        }


        /**
         * Treatment of lict of comment response
         */
        if (data.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST && data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            CommentListXMLParser xmlParse = new CommentListXMLParser();
            xmlParse.parseXML(data.getCurrentFile().getUTF8());
            WebDataModel.getSharedInstance().saveMainUserData();
            //Load user tools
            editableDevices = new ArrayList<DeviceData>();
            // Devices with no tool flags are left out, so each kept device adds one section to the
            // form.
            for (DeviceData dev : xmlParse.getOwnedDevices()) {
                if (dev.getToolFlags().size() > 0) {
                    editableDevices.add(dev);
                }
            }
            // The form is rebuilt first and only then replaces the loading label on screen.
            reloadList();
            warningLabel.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        }


        /**
         * Response to the upload command
         */
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION && data.getResponseResult() == WebReply.WEB_REPLY_VALID && data.getCommandString().equals("appUserSetSettings")) {

            //We first get the response as an array
            String responseString = data.getCurrentFile().getUTF8();
            // The reply is split on "||" with the status first. For example
            // "errors||user_email1$$msgA||user_pass2$$msgB" gives the status "errors" and two
            // key/message pairs split on "$$".
            String[] response = responseString.split("\\|\\|");


            if (response[0].equalsIgnoreCase("errors")) {
                //Clear all error in content view
                Set keys = form.getFields().keySet();
                // All old errors are cleared first, so a field fixed since the last upload no
                // longer shows its old message.
                for (Object keyObj : keys) {
                    FormCellView cell = form.getFields().get(keyObj);
                    cell.setCellError("");
                }
                //Fill content with the error string
                for (int i = 1; i < response.length; i++) { //We start from 1 to skip the status
                    String[] keyValuePair = response[i].split("\\$\\$");

                    String key = keyValuePair[0];
                    String value = keyValuePair[1];
                    // Each key sent back is a form key, so its message is shown on that cell.
                    form.getFields().get(key).setCellError(value);

                }
                //Trigger a redraw of the view
                form.invalidate();
            }

            // On success, the errors are cleared and the form values become the new cached user
            // data.
            if (response[0].equalsIgnoreCase("good")) {
                //This is a success operation
                //Clearing of all error text
                Set keys = form.getFields().keySet();
                for (Object keyObj : keys) {
                    FormCellView cell = form.getFields().get(keyObj);
                    cell.setCellError("");
                }
                form.invalidate();

                //We display a popup message if successfull
                AppLogging.log(AppLogging.LOG_GUI, 1, "Upload success dialog");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getResources().getString(R.string.upload_success_string), null, DialogButtons.CONTINUE);
                dialog.create();


                //Save a new version of the local cache data
                UserData user = WebDataModel.getSharedInstance().getUser();

                user.setFirstName(form.getFields().get("user_firstName").obtainValue());
                user.setLastName(form.getFields().get("user_lastName").obtainValue());
                // The full name is rebuilt as "first last" from the values just stored.
                user.setFullName(String.format(Locale.CANADA, "%s %s", user.getFirstName(), user.getLastName()));
                user.setEmail(form.getFields().get("user_email1").obtainValue());
                // The password cells are emptied so that a later back press does not count them as
                // unsaved changes.
                form.getFields().get("user_pass1").setValue("");
                form.getFields().get("user_pass2").setValue("");


                // Each stored user flag looks up its cell under the same "user_<code>" key that
                // reloadList created for it.
                for (UserFlagData flag : user.getUserFlags().values()) {
                    flag.setValue(form.getFields().get(String.format(Locale.CANADA, "user_%s", flag.getFlagCode())).obtainValue());
                }

                // Tool flags are written back through the "tool_<toolID>_<code>" keys of the same
                // editable devices that built the form.
                for (DeviceData dev : editableDevices) {
                    for (UserFlagData flag : dev.getToolFlags().values()) {
                        flag.setValue(form.getFields().get(String.format(Locale.CANADA, "tool_%d_%s", dev.getToolID(), flag.getFlagCode())).obtainValue());
                    }
                }
                // Saves the updated user, names, email and flags to the local cache.
                WebDataModel.getSharedInstance().saveMainUserData();
            }

        }
    }

    /**
     * Treats the upload as a password change only when the first password is non-empty and equals
     * the second. It then asks for the current password before uploading. Empty or mismatched
     * passwords go straight to the upload with no current password, and the password cells are
     * still sent as typed.
     */
    private void done() {
        /**
         * We check if a password change has been requested
         */
        HashMap<String, FormCellView> formFields = form.getFields();

        FormCellView password1 = formFields.get("user_pass1");
        FormCellView password2 = formFields.get("user_pass2");
        if (password1.obtainValue().length() != 0 && (password1.obtainValue().equals(password2.obtainValue()))) {
            //Enter the current password in order to make the change
            final EditText passwordInput = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.password), EditTextStyle.Dialog);
            // Masks the typed current password.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Password validation message");
            CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.password_change_string), getResources().getString(R.string.password_change_edit_message), passwordInput, DialogButtons.CONTINUE_ABORT);
            dialog.setPositiveButton(getResources().getString(R.string.upload_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Proceed to upload sending the current password to the server
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload");
                    // The typed text is sent as the current password even if it is empty.
                    uploadChangesWithPassword(passwordInput.getText().toString());
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                }
            });
            dialog.create();
        } else {
            //Proceed to upload
            uploadChangesWithPassword(null);
        }
    }


    /**
     * Builds the request parameters from the user id, the optional "oldpass" and every form cell,
     * using each form key as the parameter name, for example "user_firstName" or
     * "tool_12_auto_upload" mapped to "YES". Form keys all begin with "user_" or "tool_", so they
     * never replace "uid" or "oldpass". The reply comes back through notifyWeb, which matches this
     * command string.
     */
    private void uploadChangesWithPassword(String password) {

        HashMap<String, String> parms = new HashMap<String, String>();

        //Fill parameters with the user id
        parms.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));

        //User part
        if (password != null) {
            parms.put("oldpass", password);
        }


        //Fill with all datas in text fields
        HashMap<String, FormCellView> formFields = form.getFields();
        Set keys = formFields.keySet();
        for (Object keyObj : keys) {
            String key = (String) keyObj;
            FormCellView cell = formFields.get(key);
            parms.put(key, cell.obtainValue());
        }


        /**
         * We then send the command to the server
         */
        WebDataModel.getSharedInstance().requestCommand("appUserSetSettings", WebEvent.WEB_GOT_REGISTRATION, parms, this);

    }
}
