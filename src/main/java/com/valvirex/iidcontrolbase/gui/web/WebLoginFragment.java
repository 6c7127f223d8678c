/*
 * Runs the login screen: a two-row list collects username and password, a checkbox chooses whether
 * to stay logged in, and a toolbar offers login and, in some cases, registration. Login is two web
 * steps handled in notifyWeb. doLogin sends the credentials with this fragment as listener. A
 * WEB_LOGIN reply either shows an error or requests user and tool data. A later
 * WEB_GOT_COMMENT_LIST reply marks the user logged in, binds a pending device and leaves the
 * screen. Registration runs in another fragment; its outcome is read back through shared
 * WebDataModel flags in testRegisterStatus, which runs on resume and on a REGISTRATION_DONE car
 * event.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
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
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;

public class WebLoginFragment extends BaseFragment implements WebDataListener, CarDataListener, ForgetPasswordListener
{
	/**
	 * Created in onCreateView. It is hidden with INVISIBLE rather than GONE, so its 44dp row stays
	 * in the layout whether or not a message shows.
	 */
	private TextView errorMessage;
	/**
	 * Kept as a field because its own click listener hides it and testRegisterStatus makes it
	 * visible again.
	 */
	private Button registerButton;

	/**
	 * Read only when the login finishes, where it decides whether the user id is saved as the
	 * logged-in user.
	 */
	private boolean stayLoggedIn = false;
	/**
	 * When set, back navigation goes to the settings screen instead of the caller.
	 */
	private boolean onlineLog = false;
	/**
	 * Chooses a BACK or a REPLACE transition to the caller after a successful login.
	 */
	private boolean backOnSuccess = false;

	private boolean isOnlineLog() { return onlineLog; }

	/**
	 * Must be called before the user presses back to take effect, since onBackPressed reads the
	 * flag at that moment.
	 */
	public void setOnlineLog(boolean onlineLog) {
		this.onlineLog = onlineLog;
	}

	/**
	 * Opens the forgot-password screen sliding in from the left, with this fragment as its caller
	 * so it can come back here.
	 */
	@Override public void requiresNewPassword(String username) {
		ForgotPasswordFragment f = new ForgotPasswordFragment();
		f.setCaller(getThis());
		f.setReturnDestination(BaseDestination.LEFT);
		getBaseActivity().switchFragment(f, BaseDestination.LEFT, BaseDirection.FORWARD);
	}

	/**
	 * Sets the flag to true only; nothing in this class clears it.
	 */
	public void setBackOnSuccess()
	{
		backOnSuccess = true;
	}

	/**
	 * Builds the whole view tree in code. Sets the activity first because every later factory call
	 * uses it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setBaseActivity((BaseActivity)getActivity());
		setViewName(getResources().getString(R.string.activation_login));

		TextView stayLoggedInLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.table_title_stay_logged), LabelStyle.STANDARD);
		stayLoggedInLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
		stayLoggedInLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);

		CheckBox stayLoggedInBox = new CheckBox(getBaseActivity());
		// Starts the box from the field, so a rebuilt view keeps the earlier choice and the flip
		// below stays in step with the box.
		if (stayLoggedIn) stayLoggedInBox.setChecked(true);
		stayLoggedInBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				stayLoggedIn = !stayLoggedIn;
			}
		});


		DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		String registrationExplanation = "";
		// The explanation text is shown when web registration is enabled or when the current
		// device is still pending (bound == -1). Otherwise the label stays empty but still takes
		// the spare space. The same test at the toolbar decides whether the register button is
		// added.
		if (GlobalFunctions.customSettings.HAS_WEB_REGISTRATION() || (currentlyUsedDevice != null && currentlyUsedDevice.getBound() == -1)) {
			registrationExplanation = getResources().getString(R.string.login_explanation_label);
		}
		TextView loginExplanationLabel = GlobalFunctions.createLabel(getBaseActivity(), registrationExplanation, LabelStyle.STANDARD);
		loginExplanationLabel.setClickable(false);
		loginExplanationLabel.setPadding(25, 15, 0 ,5);

		errorMessage = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD, LabelColor.NEGATIVE);
		errorMessage.setPadding(GlobalFunctions.getDIP(getActivity(), 10),GlobalFunctions.getDIP(getActivity(), 10), 0, GlobalFunctions.getDIP(getActivity(), 5));
		errorMessage.setVisibility(View.INVISIBLE);
		errorMessage.setTypeface(null , Typeface.BOLD);

		// The adapter owns the typed username and password; doLogin and the forgot-password button
		// read them from here.
		adapter = new LoginFormatAdapter(getActivity());
		ListView loginList = GlobalFunctions.createListView(getActivity());
		loginList.setAdapter(adapter);
		loginList.setDrawSelectorOnTop(false);
		loginList.setVisibility(View.VISIBLE);
		// Row clicks do nothing; input happens in the EditText inside each row.
		loginList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		Button forgetPasswordButton = GlobalFunctions.createButton(getActivity(), getResources().getString(R.string.forgot_userpass_title), ButtonStyle.TEXT);
		forgetPasswordButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Username/Password");
				requiresNewPassword(adapter.getUsername());
			}
		});

		Button loginButton = GlobalFunctions.createButton(getActivity(), getResources().getString(R.string.activation_login), ButtonStyle.TEXT);
		loginButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Login");
				doLogin();
			}
		});

		registerButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.activation_register), ButtonStyle.TEXT);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Register");
				doRegister();
				// On models other than PHONE the register button is hidden after a press.
				// testRegisterStatus shows it again when no registration is pending.
				if (getBaseActivity().getModel() != BaseModel.PHONE) {
					registerButton.setVisibility(View.GONE);
				}
			}
		});

		ToolBarView txtfooterView = GlobalFunctions.createToolBarView(getBaseActivity());
		if (GlobalFunctions.customSettings.HAS_WEB_REGISTRATION() || (currentlyUsedDevice != null && currentlyUsedDevice.getBound() == -1)) {
			txtfooterView.addButton(registerButton);
		}
		txtfooterView.addButton(loginButton);
		txtfooterView.setVisibility(View.VISIBLE);

		LinearLayout rootView = GlobalFunctions.createVerticalLayout(getActivity());
		rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout stayLoggedLinearLayout = GlobalFunctions.createHorizontalLayout(getActivity());
		// A 44dp row in which the label has weight 1 and fills the width, while the checkbox stays
		// a fixed 44x44dp square at the right.
		stayLoggedLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		stayLoggedLinearLayout.addView(stayLoggedInLabel, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getActivity(), 44), 1.f));
		stayLoggedLinearLayout.addView(stayLoggedInBox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getActivity(), 44)));

		// Height 0 with weight 1 makes the explanation take all leftover vertical space, which
		// pushes the rows below toward the bottom.
		loginExplanationLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.f));

		errorMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		// 115dp fits the two 55dp rows built by the adapter.
		loginList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 115)));

		loginList.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);

		txtfooterView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		// The order of the addView calls sets the top-to-bottom order on screen.
		rootView.addView(loginExplanationLabel);
		rootView.addView(errorMessage);
		rootView.addView(stayLoggedLinearLayout);
		rootView.addView(loginList);
		rootView.addView(forgetPasswordButton);
		rootView.addView(txtfooterView);

		return finalizeFragment(rootView);
	}

	/**
	 * Paired with onBeingKilled so the car model never keeps a listener to a dead fragment.
	 */
	public void onBeingBorn() {
		super.onBeingBorn();
		CarDataModel.getSharedInstance().addListener(this);
	}

	@Override
	public void onBeingKilled() {
		CarDataModel.getSharedInstance().removeListener(this);
		super.onBeingKilled();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the registration screen lands here, so the registration flags are checked
		// on every resume.
		testRegisterStatus();
	}

	@Override
	public void notifyWeb(WebRequestData notification) {
		// Only valid replies reach the two command branches. A no-internet reply is handled below,
		// and any other result is ignored.
		if (notification.getResponseResult() == WebReply.WEB_REPLY_VALID) {
			if (notification.getCommand() == WebEvent.WEB_LOGIN) {
				// The reply body is parsed as an integer. -1 to -4 are error codes that each show
				// a message; any other value is taken as the user id. A non-numeric body is
				// treated as -3.
				int userid;
				try {
					// For example, a body of "57" continues with user id 57, "-2" shows the
					// bad-password message, and "abc" falls into the -3 message.
					userid = Integer.parseInt(notification.getCurrentFile().getUTF8());
				} catch (NumberFormatException e) {
					userid = -3;
				}
				if (userid == -1) {
					errorMessage.setText(getResources().getString(R.string.error_bad_username));
					errorMessage.setVisibility(View.VISIBLE);
				} else if (userid == -2) {
					errorMessage.setText(getResources().getString(R.string.error_bad_password));
					errorMessage.setVisibility(View.VISIBLE);
				} else if (userid == -3) {
					errorMessage.setText(getResources().getString(R.string.error_website_is_weird));
					errorMessage.setVisibility(View.VISIBLE);
				} else if (userid == -4) {
					errorMessage.setText(getResources().getString(R.string.error_wrong_company_account));
					errorMessage.setVisibility(View.VISIBLE);
				} else {
					// These defaults ("", -1, -1) are sent when no pending device is connected.
					String alteredVin = "";
					int devSerial = -1;
					int carSerial = -1;
					DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					// A pending device (bound == -1) sends its car serial, device serial and
					// unaltered VIN with the request, so the server side can tie it to this user.
					if (currentlyUsedDevice != null && currentlyUsedDevice.getBound() == -1) {
						carSerial = currentlyUsedDevice.getCarSerial();
						devSerial = currentlyUsedDevice.getDevSerial();
						alteredVin = currentlyUsedDevice.getUnalteredVin();
					}
					// A new UserData holding only the uid; the rest of the user record comes from
					// this request.
					UserData user = new UserData();
					user.setUid(userid);
					WebDataModel.getSharedInstance().requestUserAndToolData(user, alteredVin, carSerial, devSerial, this);
				}
			}
			// A separate if rather than an else-if, because this is the second step's reply,
			// arriving in a later call.
			if (notification.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST) {
				String result = notification.getCurrentFile().getUTF8();
				CommentListXMLParser parser = new CommentListXMLParser();
				parser.parseXML(result);
				// The user is marked logged in for this session whatever the checkbox says; the
				// checkbox only controls what is stored below.
				WebDataModel.getSharedInstance().getUser().setLoggedIn(true);
				if (stayLoggedIn) {
					// Stores the uid as the remembered user and saves it. The else branch sets -1
					// so no uid is kept.
					WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
					WebDataModel.getSharedInstance().saveMainUserData();
				} else {
					WebDataModel.getSharedInstance().setLoggedInUser(-1);
				}

				//all credentials are valid, bind the pending to a tool if there is one!
				DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
				if (currentlyUsedDevice != null && currentlyUsedDevice.getBound() == -1){
					// A pending device becomes bound (0) and the known-device list is saved. The
					// user reload flag is set so user data is fetched again.
					BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
					BluetoothControlModel.getSharedInstance().saveKnownDevices();

					WebDataModel.getSharedInstance().setReloadUser(true);
				}

				//return to previous screen
				if (backOnSuccess) {
					// Transition depends on setBackOnSuccess: BACK plays the back animation, and
					// REPLACE swaps in the caller.
					getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
				} else {
					getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.REPLACE);
				}
			}
		}
		// Only a failed login shows this dialog. Its OK button only logs. It closes on an outside
		// touch but not on the back key.
		if (notification.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET &&
				notification.getCommand() == WebEvent.WEB_LOGIN) {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Login failed no internet");
			CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
			dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
			});
			dialog.setCancelableOnTouchOutside(true);
			dialog.setCancelableOnBack(false);
			dialog.create();
		}
	}

	@Override
	public void notifyCar(CarEvent event) {
		// Other car events are ignored.
		if (event == CarEvent.REGISTRATION_DONE)
		{
			testRegisterStatus();
		}
	}

	private void doLogin()
	{
		// The boxes copy their text when they lose focus; the one typed in last still has it.
		getBaseActivity().forceLoseFocus();
		// Clears any error from the previous attempt before sending again.
		errorMessage.setVisibility(View.INVISIBLE);
		DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		// Owner uid and tool id come only from a pending device. Tuner id comes from any current
		// device. All three stay 0 when there is none.
		int tunerid = 0;
		int ownerUID = 0;
		int toolID = 0;
		if(currentlyUsedDevice != null && currentlyUsedDevice.getBound() == -1){
			ownerUID = currentlyUsedDevice.getOwnerUID();
			toolID = currentlyUsedDevice.getToolID();
		}

		if (currentlyUsedDevice != null) tunerid = currentlyUsedDevice.getTunerID();
		// The IIDControl app setting forces tuner id 1, overriding the device value.
		if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("IIDControl")) {
			tunerid = 1;
		}

		// The result arrives later through notifyWeb, because this fragment is passed as the
		// listener.
		WebDataModel.getSharedInstance().loginWithUsername(adapter.getUsername(), adapter.getPassword(), tunerid, ownerUID, toolID, this);
	}

	private void doRegister()
	{
		// Registration gets this fragment as caller and this screen's destination as its return
		// point, so it comes back here and onResume can check the outcome.
		WebRegistrationFragment r = new WebRegistrationFragment();
		r.setCaller(this);
		r.setReturnDestination(getScreenDestination());

		getBaseActivity().switchFragment(r, BaseDestination.RIGHT, BaseDirection.FORWARD);
	}

	/**
	 * Always navigates by itself and returns IGNORE.
	 */
	public BaseBackAction onBackPressed()
	{
		if (isOnlineLog()) {
			getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		} else {
			getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
		}
		return BaseBackAction.IGNORE;
	}

	@Override
	public boolean backAllowed() {
		// Performs the back navigation here and returns false.
		onBackPressed();
		return false;
	}

	@Override
	public WebLoginFragment getThis() {
		return this;
	}

	private LoginFormatAdapter adapter;
	/**
	 * A fixed two-row adapter: row 0 is the username and row 1 is the password. Each row is a
	 * horizontal layout holding one EditText.
	 */
	private class LoginFormatAdapter extends BaseAdapter
	{
		private final Context ctx;
		private String username;
		private String password;

		LoginFormatAdapter(Context c)
		{
			ctx = c;
			username = "";
			password = "";
		}

		public int getCount()
		{
			// Always two rows; the screen layout sizes the list for exactly these.
			return 2;
		}

		public Object getItem(int i)
		{
			switch(i)
			{
				case 0: return username;
				case 1: return password;
			}

			// Any index other than 0 or 1 returns an empty string.
			return "";
		}

		public long getItemId(int i)
		{
			return 0;
		}

		public View getView(int i, View view, ViewGroup viewgroup)
		{
			// A row is built only when no recycled view is given. Its listener reads the tag when
			// focus changes, so a reused box still writes to the field of the row it now shows.
			if(view == null)
			{
				view = GlobalFunctions.createHorizontalLayout(getActivity());
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));

				EditText textBox = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.BACKGROUNDLESS);
				textBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));

				// the tag holds the row index: 0 = username, 1 = password
				textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						EditText box = (EditText) v;
						if ((int) box.getTag() == 0) {
							setUsername(box.getText().toString());
						} else if ((int) box.getTag() == 1) {
							setPassword(box.getText().toString());
						}
					}
				});
				((LinearLayout) view).addView(textBox);
			}
			EditText editTxt = (EditText)((LinearLayout)view).getChildAt(0);
			// The tag is reset on every bind, because a recycled box may have belonged to the
			// other row.
			editTxt.setTag(i);

			if (i == 0) {
				editTxt.setHint(R.string.table_placeholder_username);
				editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Restores the stored text, so rebuilt rows keep what was typed before focus was
				// lost.
				editTxt.setText((String)getItem(0));
				editTxt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else if (i == 1) {
				editTxt.setHint(R.string.table_placeholder_pass1);
				// The password input type plus the transformation method hide the characters on
				// screen.
				editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
				editTxt.setText((String)getItem(1));
				editTxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}

			return view;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		public boolean hasStableIds()
		{
			return false;
		}

		public boolean isEmpty()
		{
			return getCount() == 0;
		}

		public void registerDataSetObserver(DataSetObserver arg0)
		{

		}

		public void unregisterDataSetObserver(DataSetObserver arg0)
		{

		}

		public boolean areAllItemsEnabled()
		{
			return true;
		}

		public boolean isEnabled(int arg0)
		{
			return true;
		}

		public int getItemViewType(int arg0)
		{
			return 0;
		}
		
		public void setUsername(String nuser)
		{
			// The username itself is written to the GUI log.
			AppLogging.log(AppLogging.LOG_GUI, 1, "Changed username to " + nuser);
			username = nuser;
		}
			
		public String getUsername()
		{
			return username;
		}
		
		public void setPassword(String npass)
		{
			// Only whether the password is empty is logged, never its text.
			if (npass.isEmpty()) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Empty password");
			} else {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Inputed a password");
			}
			password = npass;
		}
		
		public String getPassword()
		{
			return password;
		}
	}
	
	/**
	 * Reads and clears the didRegister flag, so one registration is acted on only once. If
	 * confirmation is needed, that flag is cleared too. The confirmation screen then replaces this
	 * one and inherits this fragment's caller and return destination. Otherwise the screen goes
	 * straight back to the caller.
	 */
	private void testRegisterStatus()
	{
		if (WebDataModel.getSharedInstance().getDidRegister())
		{
			WebDataModel.getSharedInstance().setDidRegister(false);
			
			if (WebDataModel.getSharedInstance().getNeedsConfirmation())
			{
				WebDataModel.getSharedInstance().setNeedsConfirmation(false);
				
				WebConfirmationFragment wc = new WebConfirmationFragment();
				wc.setCaller(getCaller());
				wc.setReturnDestination(getReturnDestination());
				
				getBaseActivity().switchFragment(wc, BaseDestination.LEFT, BaseDirection.REPLACE);
			}
			else
			{
				getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
			}
		}
		else
		{
			// With no registration pending, the register button is made visible again after being
			// hidden on non-phone models.
			registerButton.setVisibility(View.VISIBLE);
		}
	}
}
