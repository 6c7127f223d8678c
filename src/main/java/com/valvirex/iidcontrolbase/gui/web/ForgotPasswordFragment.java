/*
 * Drives account recovery through four stacked screens: a chooser, a request for a username by
 * email, a password reset request by username, and a form for the new password. setViewLayout
 * shows one screen at a time. Each validate button sends a named command through the shared
 * WebDataModel with this fragment as the listener, all under the same WEB_GOT_REGISTRATION event,
 * and notifyWeb branches on the command string. A successful appForgotPassword reply stores a
 * recovery uid and opens the new-password screen, whose request sends that uid back with the typed
 * passwords and code. setPasswordOnlyMode must be called before onCreateView to skip the chooser.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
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
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ForgotPasswordFragment extends BaseFragment implements WebDataListener {
	/**
	 * Modes for setViewLayout; each one makes exactly one of the four screen layouts visible.
	 */
	private static final int VIEW_MODE_MAIN = 0;
	private static final int VIEW_MODE_FORGOT_USERNAME = 1;
	private static final int VIEW_MODE_FORGOT_PASSWORD = 2;
	private static final int VIEW_MODE_NEW_PASSWORD = 3;

	private LinearLayout mainScreenLayout, forgotPasswordLayout, forgotUsernameLayout, newPasswordLayout;
	private TextView explanationLabelNewPW;

	/**
	 * recoveryUID stays null until a successful appForgotPassword reply sets it, and the reset
	 * request sends whatever it holds at that moment; defaultUsername is read only in
	 * password-only mode.
	 */
	private String recoveryUID, defaultUsername;

    private boolean passwordOnly = false;
    /**
     * Has effect only if called before onCreateView, because the flag and username are read only
     * at the end of that method.
     */
    public void setPasswordOnlyMode(String defaultusername) {
        passwordOnly = true;
        defaultUsername = defaultusername;
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Runs first because every widget factory call below uses getBaseActivity.
		setBaseActivity((BaseActivity)getActivity());
		setViewName(getResources().getString(R.string.forgot_userpass_title));
		
		Button forgotPasswordButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.forgot_password_long), ButtonStyle.TEXT_LARGE);
		forgotPasswordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Password");
				setViewLayout(VIEW_MODE_FORGOT_PASSWORD);
			}
		});
		
		Button forgotUsernameButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.forgot_username_long), ButtonStyle.TEXT_LARGE);
		forgotUsernameButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Username");
				setViewLayout(VIEW_MODE_FORGOT_USERNAME);
			}
		});
		
		mainScreenLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		// Zero height with weight 1 makes the two chooser buttons split the screen height equally.
		mainScreenLayout.addView(forgotPasswordButton, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mainScreenLayout.addView(forgotUsernameButton, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// Every screen starts hidden; the setViewLayout call at the end of onCreateView picks the
		// one to show.
		mainScreenLayout.setVisibility(View.GONE);
		
		/*
		 * Forget password screen
		 */

		TextView forgetLabel = GlobalFunctions.createLabel(getBaseActivity(), this.getResources().getString(R.string.forget_password_explanation), LabelStyle.STANDARD_CENTERED);
		forgetLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

		final EditText usernameEditText = GlobalFunctions.createEditText(getBaseActivity(), getBaseActivity().getResources().getString(R.string.enter_username), EditTextStyle.BACKGROUNDLESS);
		usernameEditText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);
		usernameEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));

		ToolBarView forgetPasswordToolbar = GlobalFunctions.createToolBarView(getBaseActivity());
		forgetPasswordToolbar.setVisibility(View.VISIBLE);
		forgetPasswordToolbar.setBackground(null);

		Button validateButton = GlobalFunctions.createButton(getBaseActivity(), this.getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
		// Kept in a variable because inside the anonymous listeners `this` is the listener, while
		// requestCommand needs the fragment as its WebDataListener.
		final ForgotPasswordFragment that = this;
		validateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for forgot password");

				// Sends the typed username plus the app's user set; the reply arrives in notifyWeb
				// as command appForgotPassword.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", usernameEditText.getText().toString());
				params.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
				WebDataModel.getSharedInstance().requestCommand("appForgotPassword", WebEvent.WEB_GOT_REGISTRATION, params, that);
			}
		});
		forgetPasswordToolbar.addButton(validateButton);

		forgotPasswordLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		forgotPasswordLayout.addView(forgetLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// The params passed to addView replace those set on the field earlier, so the 55dp height
		// here is the one the layout uses.
		forgotPasswordLayout.addView(usernameEditText, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		forgotPasswordLayout.addView(forgetPasswordToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		forgotPasswordLayout.setVisibility(View.GONE);
		forgotPasswordLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);

		/*
		 * Forgot Username Screen
		 */
		
		TextView forgotUsernameLabel = GlobalFunctions.createLabel(getBaseActivity(), this.getResources().getString(R.string.forgot_username_explanation), LabelStyle.STANDARD_CENTERED);
		forgotUsernameLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

		final EditText emailEditText = GlobalFunctions.createEditText(getBaseActivity(), getBaseActivity().getResources().getString(R.string.enter_email), EditTextStyle.BACKGROUNDLESS);
		emailEditText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);
		// Plain text input, with none of the password masking used below.
		emailEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		emailEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));

		ToolBarView forgotUsernameToolbar = GlobalFunctions.createToolBarView(getBaseActivity());
		forgotUsernameToolbar.setVisibility(View.VISIBLE);

		Button validateEmailButton = GlobalFunctions.createButton(getBaseActivity(), this.getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
		validateEmailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for forgot username");

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", emailEditText.getText().toString());
				params.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
				// Uses the same event as the other requests, so notifyWeb can tell the replies
				// apart only by command string.
				WebDataModel.getSharedInstance().requestCommand("appForgotUsername", WebEvent.WEB_GOT_REGISTRATION, params, that);
			}
		});
		forgotUsernameToolbar.addButton(validateEmailButton);

		forgotUsernameLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		forgotUsernameLayout.addView(forgotUsernameLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		forgotUsernameLayout.addView(emailEditText, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		forgotUsernameLayout.addView(forgotUsernameToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		forgotUsernameLayout.setVisibility(View.GONE);
		forgotUsernameLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);

		/*
		 * Enter new password
		 */

		explanationLabelNewPW = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);
		explanationLabelNewPW.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

		final EditText newPasswordEditText1 = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.enter_new_password), EditTextStyle.BACKGROUNDLESS);
		// The password variation masks both new-password entries.
		newPasswordEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPasswordEditText1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		newPasswordEditText1.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);

		final EditText newPasswordEditText2 = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.enter_new_password_confirm), EditTextStyle.BACKGROUNDLESS);
		newPasswordEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPasswordEditText2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		newPasswordEditText2.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);

		final EditText confirmationCodeEditText = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.enter_confirmation_code), EditTextStyle.BACKGROUNDLESS);
		confirmationCodeEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		confirmationCodeEditText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);

		ToolBarView forgotPasswordToolbar = GlobalFunctions.createToolBarView(getBaseActivity());
		forgotPasswordToolbar.setVisibility(View.VISIBLE);

		Button validatePasswordButton = GlobalFunctions.createButton(getBaseActivity(), this.getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
		validatePasswordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for reset password");

				HashMap<String, String> params = new HashMap<String, String>();
				// The uid comes from the earlier appForgotPassword reply; both password entries
				// are sent exactly as typed, with no local comparison here.
				params.put("uid", recoveryUID);
				params.put("pass1", newPasswordEditText1.getText().toString());
				params.put("pass2", newPasswordEditText2.getText().toString());
				params.put("code", confirmationCodeEditText.getText().toString());

				WebDataModel.getSharedInstance().requestCommand("appResetPassword", WebEvent.WEB_GOT_REGISTRATION, params, that);
			}
		});
		forgotPasswordToolbar.addButton(validatePasswordButton);

		newPasswordLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		// The explanation label takes the leftover height through its weight, below it the three
		// 55dp fields and the 44dp toolbar.
		newPasswordLayout.addView(explanationLabelNewPW, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		newPasswordLayout.addView(newPasswordEditText1, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		newPasswordLayout.addView(newPasswordEditText2, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		newPasswordLayout.addView(confirmationCodeEditText, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
		newPasswordLayout.addView(forgotPasswordToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		newPasswordLayout.setVisibility(View.GONE);
		newPasswordLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);
		
		// All four screens share this container at full size; because only one is VISIBLE and the
		// rest GONE, the visible one fills it.
		LinearLayout forgotPassLayout = GlobalFunctions.createVerticalLayout(getActivity());
		forgotPassLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		forgotPassLayout.addView(mainScreenLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		forgotPassLayout.addView(forgotPasswordLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		forgotPassLayout.addView(forgotUsernameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		forgotPassLayout.addView(newPasswordLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// In password-only mode the username is prefilled and the chooser is skipped; otherwise
		// the chooser is shown.
		if (passwordOnly) {
            usernameEditText.setText(defaultUsername);
            setViewLayout(VIEW_MODE_FORGOT_PASSWORD);
        }
		else setViewLayout(VIEW_MODE_MAIN);
		return finalizeFragment(forgotPassLayout);
	}

	/**
	 * Receives replies for every request sent with this fragment as listener; it acts only on
	 * WEB_GOT_REGISTRATION and then matches the command string without regard to case.
	 */
	public void notifyWeb(WebRequestData data) {
		/*
		 * Replies are '|'-separated fields, the first being SUCCESS on success.
		 * Failed connections are passed here too and handled locally.
		 */

		if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {

			if (data.getCommandString().equalsIgnoreCase("appForgotUsername")) {
				if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);

					String[] returnParts = response.split("\\|");	
					if (returnParts[0].equalsIgnoreCase("SUCCESS")) {
						//Show message
						AppLogging.log(AppLogging.LOG_GUI, 1, "Success sending username to user email");
						CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.forgot_username_send_success)+" " + returnParts[1] + ".", null, DialogButtons.CONTINUE);
						dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								setViewLayout(VIEW_MODE_MAIN);
                            }
						});
						// The dialog can be closed only with OK, which returns to the chooser
						// screen.
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();                         
					}
					else {
						//Show message
						AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to send user email with username");
 						// On a failure reply the user stays on the username screen after pressing
 						// OK.
 						CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.forgot_username_send_failed), null, DialogButtons.CONTINUE);
						dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            }
						});
						dialog.create();                         						
					}
				}
				else {
					// Any result other than a valid reply, such as a failed connection, gets the
					// same connection warning.
					AppLogging.log(AppLogging.LOG_GUI, 1, "No internet warning");
					CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
					dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        }
					});
					dialog.create();  
				}
			}

			if (data.getCommandString().equalsIgnoreCase("appForgotPassword")) {
				if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
					String[] returnParts = response.split("\\|");

					if (returnParts[0].equalsIgnoreCase("SUCCESS")) {
						String emailAddress = returnParts[1]; 
						recoveryUID = returnParts[2];

						//Show message
						String emailExplanation = getBaseActivity().getString(R.string.reset_password_explanation);
						// The EMAIL_PASSWORD_RESET token in the resource text is replaced by the
						// address before the new-password screen opens.
						explanationLabelNewPW.setText(emailExplanation.replaceAll("EMAIL_PASSWORD_RESET", emailAddress));
						setViewLayout(VIEW_MODE_NEW_PASSWORD);
					}
					else {
						//Show message
						AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to send password reset");

						// After a failed reset request the forgot-password screen stays open, so
						// the user can correct the username.
						CustomDialog failureDialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.forgot_password_send_failed), null, DialogButtons.CONTINUE);
						failureDialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							}
						});
						failureDialog.create();                               		
					}
				}
				else {
					AppLogging.log(AppLogging.LOG_GUI, 1, "No internet warning");
					CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
					dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        }
					});
					dialog.create();  
				}
			}

			if (data.getCommandString().equalsIgnoreCase("appResetPassword")) {
				if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);

					String[] returnParts = response.split("\\|");
					if (returnParts[0].equalsIgnoreCase("SUCCESS")) {
						//Show message
						AppLogging.log(AppLogging.LOG_GUI, 1, "Success reset password");

						CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.password_reset_success), null, DialogButtons.CONTINUE);
						dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								// A completed reset leaves this fragment and goes back to the
								// caller's return destination.
								getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
							}
						});
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();     
					}										
					else {
						//Show message
						explanationLabelNewPW.setText(returnParts.length > 1 ? returnParts[1] : returnParts[0]);
					}
				}
				else {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Warning no internet");
					// As in the other branches, a reply that is not valid gets the generic
					// connection warning and leaves the form as it is.
					CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
					dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() { 
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        }
					});
					dialog.create();  
				}
			}

			if (data.getCommandString().equalsIgnoreCase("appValidateConfirmationCode")) {

			}
			if (data.getCommandString().equalsIgnoreCase("appChangeEmail")) {

			}
			if (data.getCommandString().equalsIgnoreCase("appResendCode")) {

			}
		}
	}

	/**
	 * Back always leaves this fragment for the caller, whatever screen is showing, rather than
	 * stepping back to the chooser.
	 */
	@Override
	public BaseBackAction onBackPressed() {
		getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
		return BaseBackAction.CONTINUE;
	}

	/**
	 * Performs the back navigation itself and then returns false.
	 */
	public boolean backAllowed() {		
		onBackPressed();
		return false;
	}

	/*
	 * Helper functions
	 */
	private void setViewLayout(int mode) {
		// Focus is cleared through the base activity before any screen is hidden.
		getBaseActivity().forceLoseFocus();

		// All screens are hidden before one is shown, so an unknown mode leaves every screen
		// hidden.
		mainScreenLayout.setVisibility(View.GONE);
		forgotUsernameLayout.setVisibility(View.GONE);
		forgotPasswordLayout.setVisibility(View.GONE);
		newPasswordLayout.setVisibility(View.GONE);	

		switch (mode) {
		case VIEW_MODE_MAIN: 
			mainScreenLayout.setVisibility(View.VISIBLE);
			break;
		case VIEW_MODE_FORGOT_USERNAME:
			forgotUsernameLayout.setVisibility(View.VISIBLE);
			break;
		case VIEW_MODE_FORGOT_PASSWORD:
			forgotPasswordLayout.setVisibility(View.VISIBLE);
			break;
		case VIEW_MODE_NEW_PASSWORD:
			newPasswordLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
