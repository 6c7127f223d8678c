/*
 * Runs the Startech tool connection screen. It builds its view tree in code, then either starts a
 * companion-device scan or reconnects to the saved tool. After that it polls the shared Bluetooth
 * model's device list on a Handler loop until it can hand one tool to selectDeviceForConnection.
 * Bluetooth events arriving through notifyBluetooth start, shorten or restart that loop, and the
 * list and its dialogs let the user pick a tool by hand. The loop, the back handler and the event
 * callbacks share scanTimer, isScanning and timerHandler; setting timerHandler to null is what
 * stops polling. The adapter and titleForDevice render each device's flags as colored HTML rows.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.Locale;
import java.util.regex.Pattern;

public class StartechConnectionFragment extends BaseFragment implements BluetoothDataListener, GapProtocolListener {

	private LinearLayout mainView;
	private LinearLayout statusBar;
	private LinearLayout buttonRow;
	private LinearLayout engineLayout;
	private View line;
	private View line2;
	private View line3;
	private ImageView logoView;

	private GapProtocolListener listener;
	private DeviceAdapter adapter;
	private BluetoothLeDeviceFilter deviceFilter;
	private AssociationRequest pairingRequest;
	private CompanionDeviceManager deviceManager;
	/**
	 * Request code passed to startIntentSenderForResult when the companion chooser is launched, so
	 * the result comes back to the activity under this code.
	 */
	private static final int SELECT_DEVICE_REQUEST_CODE = 42;
	/**
	 * Values for lastActionTaken, recording which connection attempt was held back for unmet
	 * requirements so NEW_PERMISSION_ADDED can retry it.
	 */
	private static final int ACTION_NO_ACTION = 0;
	private static final int ACTION_SCAN_ATTEMPT = 1;
	private static final int ACTION_LAST_TOOL_ATTEMPT = 2;
	/**
	 * Set by attemptConnection() when scan or connection requirements are not met, and reset to
	 * ACTION_NO_ACTION after the next NEW_PERMISSION_ADDED event.
	 */
	private int lastActionTaken;
	private Button engineStartButton;
	private ListView toolList;
	private TextView statusLabel, infoLabel;
	private AutoFitTextView explanationLabel;
	/**
	 * Tool to reconnect to; null means the start button scans instead of reconnecting. It is
	 * reloaded from the Bluetooth model in onCreateView, onResume and on SERVICE_CONNECTED.
	 */
	private DeviceData savedDevice = null;
	private Button settingsButton, exitButton, helpButton;
	/**
	 * True from SCAN_START until the next polling tick with scanTimer at zero; while true, back
	 * presses only cut the scan short.
	 */
	private boolean isScanning = false;
	/**
	 * Set once a device is named from the list dialog, so a second tap does not name and register
	 * it again.
	 */
	private boolean isNaming = false;
	private boolean ready = false;
	private Handler timerHandler;
	/**
	 * Both count polling ticks of 100 ms. scanTimer holds the loop in its searching state while
	 * above zero; reconnectTimer uses -1 for inactive and 0 for expired.
	 */
	private int scanTimer = 0, reconnectTimer = -1;
	private boolean rebootingBT = false;
	/**
	 * Set when the reconnect countdown expires with one unready device, so the next post-scan tick
	 * checks whether the saved tool was among the found devices.
	 */
	private boolean postReconnectScan = false;
	/**
	 * Set on SCAN_START; once set, a single fully ready tool is shown in the list for the user to
	 * pick instead of being connected automatically.
	 */
	private boolean didScan = false;

	/**
	 * Watches adapter state changes, but acts only while rebootingBT is set. On STATE_OFF it asks
	 * the model to toggle Bluetooth. On STATE_ON it clears the flag and hides the overlay two
	 * seconds later.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						if (rebootingBT){
							AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");
							BluetoothControlModel.getSharedInstance().toggleBluetooth();
						}
						break;
					case BluetoothAdapter.STATE_ON:
						if(rebootingBT){
							AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
							rebootingBT = false;
							// The delay lets the adapter settle before the overlay is removed;
							// clearing rebootingBT first stops a later ON broadcast from repeating
							// this.
							new Handler().postDelayed(postBTToggleRunnable, 2000);
						}
						break;
					default:
						break;
				}
			}
		}
	};

	private final Runnable postBTToggleRunnable = new Runnable() {
		@Override
		public void run() {
			overlayVisible(false);
		}
	};

	/**
	 * Polling loop behind the whole connection flow: counts down the timers, connects to what a
	 * scan found, then decides from the device list whether to auto-connect, show the list, keep
	 * polling or report no tool.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Clearing timerHandler is how every other method stops this loop; a tick already
			// queued ends here instead of posting again.
			if (timerHandler == null){
				return;
			}
			if (scanTimer > 0) {
				scanTimer--;
			}
			if (reconnectTimer > 0) {
				reconnectTimer--;
			}
			// The model receives the remaining scan ticks on every pass, including the zero that
			// ends the scan.
			BluetoothControlModel.getSharedInstance().setScanTimer(scanTimer);
			// During a scan the loop ticks every 100 ms, so scanTimer 50 keeps it searching for
			// about five seconds before results are evaluated.
			if (scanTimer > 0) {
				statusLabel.setText(String.format("%s", getResources().getString(R.string.device_connection_searching)));
				timerHandler.postDelayed(this, 100);
				return;
			}else if (reconnectTimer > 0) {
				timerHandler.postDelayed(this, 100);
				return;
			}else if (reconnectTimer  == 0){
				if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1 &&
								!BluetoothControlModel.getSharedInstance().getDevices().get(0).isReady()) {
					postReconnectScan = true;
					reconnectTimer = -1;
					return;
				}else {
					reconnectTimer = -1;
				}
			}

			// First tick after a scan ends: isScanning is cleared so this block runs once per
			// scan, and found devices are connected below.
			if (isScanning) {
				isScanning = false;
				if (postReconnectScan){
					postReconnectScan = false;
					// Classifies the scan by MAC, compared without regard to case. For example,
					// found MACs {A, B} with saved MAC C give foundOther true and foundSaved
					// false, which opens the forget dialog.
					String savedMac = savedDevice.getDeviceMac();
					boolean foundSaved = false;
					boolean foundOther = false;
					for (DeviceData temp : BluetoothControlModel.getSharedInstance().getDevices()){
						if (temp.getDevice().getAddress().equalsIgnoreCase(savedMac)){
							foundSaved = true;
						}else {
							foundOther = true;
						}
					}
					if (foundOther && !foundSaved){
						AppLogging.log(AppLogging.LOG_GUI, 1, "Not available tool");
						CustomDialog alert = new CustomDialog(getActivity(),
								getResources().getString(R.string.warning_string),
								getResources().getString(R.string.device_connection_forget_tool), null,
								DialogButtons.YES_NO);
						// Yes forgets the saved tool: it clears it in the model and the config
						// file, connects whatever was found and restarts this loop.
						alert.setPositiveButton("", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
								savedDevice = null;
								BluetoothControlModel.getSharedInstance().setSavedDevice(savedDevice);
								GlobalFunctions.getAppConfig().setSavedMac("");
								GlobalFunctions.saveConfigFile();
								BluetoothControlModel.getSharedInstance().connectToFoundDevices();
								timerHandler.post(runnable);
							}
						});
						// No abandons the attempt: it clears the found list and puts back the
						// start button so the user can retry.
						alert.setNegativeButton("", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
								statusLabel.setText("");
								BluetoothControlModel.getSharedInstance().clearDevices();
								engineStartButton.setVisibility(View.VISIBLE);
								exitButton.setVisibility(View.INVISIBLE);
							}
						});
						alert.create();
						// Returns without reposting, so polling stays stopped until a dialog
						// button decides what happens next.
						return;
					}
				}
				BluetoothControlModel.getSharedInstance().connectToFoundDevices();
			}

			// From here the device count picks the outcome: one device may auto-connect, several
			// go to the list, and none ends the attempt.
			if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
				if(BluetoothControlModel.getSharedInstance().getDevices().size() == 1){
					DeviceData tempDevice = BluetoothControlModel.getSharedInstance().getDevices().get(0);
					// Any fail flag or state bit 0x01 shows the list so the row text can explain
					// the problem; otherwise the explanation stays visible with a found or
					// reconnecting status.
					if (tempDevice.getToolFailFlags() != 0 || ((tempDevice.getToolStateFlags() & 0x01) != 0)) {
						showToolList(true);
						statusLabel.setText("");
					}else {
						showToolList(false);
						if (savedDevice == null){
							statusLabel.setText(getResources().getString(R.string.tool_found_string));
						}else{
							statusLabel.setText(getResources().getString(R.string.device_connection_reconnect_attempt));
						}
					}

					// Auto-connect needs V2 readiness, no fail flags, and state bits 0x01 and 0x38
					// all clear. For example, state flags 0x08 fail the 0x38 test and the loop
					// keeps polling instead.
					if (tempDevice.isV2Ready() && tempDevice.getToolFailFlags() == 0
							&& (tempDevice.getToolStateFlags() & 0x01) == 0
							&& (tempDevice.getToolStateFlags() & 0x38) == 0) {
						// After a manual scan the user chooses the tool from the list; the loop
						// stops here without connecting.
						if (didScan) {
							showToolList(true);
							statusLabel.setText("");
							return;
						}
						// Polling stops before connecting, so no later tick hands the device to
						// the model a second time.
						timerHandler = null;
						// An unnamed tool is registered as a known device. Its data file name is
						// built from the two serials, for example serials 1234 and 5678 give
						// "1234_5678".
						if (tempDevice.getName() == null) {
							tempDevice.setName("Startech");
							tempDevice
									.setDeviceDataFile(String.format(Locale.getDefault(),
											"%d_%d", tempDevice.getDevSerial(),
											tempDevice.getCarSerial()));
							BluetoothControlModel.getSharedInstance().addKnownDevice(tempDevice);
						}
						showToolList(false);
						engineStartButton.setVisibility(View.VISIBLE);
						exitButton.setVisibility(View.INVISIBLE);
						statusLabel.setText(" ");
						BluetoothControlModel.getSharedInstance().selectDeviceForConnection(tempDevice);
					} else {
						// Tool not ready for auto-connect: the list is refreshed and checked again
						// every 500 ms until its flags change.
						if(tempDevice.isReady())
							showToolList(true);
						adapter.notifyDataSetChanged();
						toolList.invalidateViews();
						toolList.requestLayout();
						timerHandler.postDelayed(this, 500);
					}
				}
				else{
					// Several tools always go to the list for a manual pick, and polling continues
					// so their row texts stay current.
					showToolList(true);
					statusLabel.setText(getResources().getString(R.string.multiple_tool_found_string));
					adapter.notifyDataSetChanged();
					toolList.invalidateViews();
					toolList.requestLayout();
					timerHandler.postDelayed(this, 500);

				}
			}else {
				// No tool found: polling stops and the model's error count goes up. SCAN_START
				// turns that count into a longer scan next time.
				showToolList(false);
				statusLabel.setText(
						getResources().getString(R.string.startech_no_tool_found));
				engineStartButton.setVisibility(View.VISIBLE);
				exitButton.setVisibility(View.INVISIBLE);

				BluetoothControlModel.getSharedInstance().incrementErrorCount();
				timerHandler = null;
			}

		}
	};

	/**
	 * List and explanation share one weighted slot, so exactly one of them shows. The two divider
	 * lines follow the list.
	 */
	private void showToolList(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		toolList.setVisibility(visibility);
		line2.setVisibility(visibility);
		line3.setVisibility(visibility);
		explanationLabel.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Mode checked by notifyListener; it starts at -1, matching neither constant, and tapping a
	 * list row sets it to HUD_MODE_CONNECTION.
	 */
	private final int HUD_MODE_BLUETOOTH = 0;
	private final int HUD_MODE_CONNECTION = 1;
	private int HUD_mode = -1;

	/**
	 * Acts only in HUD_MODE_BLUETOOTH on a positive query result, and then passes the value 6 to
	 * the protocol model's response listener if one is set.
	 */
	@Override
	public void notifyListener(GapQueryData data) {
		if (HUD_mode == HUD_MODE_BLUETOOTH) {
			if (data.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
				if (GapProtocolModel.getSingleton().getResponseListener() != null) {
					((GapProtocolModel.getSingleton()).getResponseListener()).notifyResponseListener(6);
				}
			}
		}
	}

	/**
	 * Builds the whole screen in code, wires its click handlers, registers the Bluetooth state
	 * receiver and model listener, and loads the saved tool. onBeingKilled undoes both
	 * registrations.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getBaseActivity().bottomOnScreen(false);
		getBaseActivity().updatePhabletLayout();

		// Drives the base fragment's own one-second timer; the connection polling loop runs on
		// timerHandler instead.
		setTimerRate(1000);
		setTimerActive(true);

		listener = this;
		// The list starts hidden; showToolList reveals it together with its two divider lines once
		// a polling tick decides to.
		adapter = new DeviceAdapter(getActivity());
		toolList = GlobalFunctions.createListView(getActivity());
		line2 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
		line3 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);

		toolList.setAdapter(adapter);
		toolList.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		line3.setVisibility(View.GONE);

		toolList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// A row tap marks the row, checks the device's flags in a fixed order, and opens either a
		// confirm dialog that connects on Yes or an information dialog.
		toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedIndex(position);
				toolList.invalidateViews();

				// The shared list can shrink between drawing and tapping, so a stale position is
				// ignored after the row highlight has already been applied.
				if(BluetoothControlModel.getSharedInstance().getDevices().size() <= position){
					return;
				}
				final DeviceData deviceData = BluetoothControlModel.getSharedInstance().getDevices().get(position);

				String title = null, message = null;
				ready = false;
				if(deviceData != null && deviceData.getDevice() != null){
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed device " + deviceData.getDevice().getAddress());
				}else {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed device "+position);
				}
				HUD_mode = HUD_MODE_CONNECTION;

				// Order matters: nonzero state bits 0x38 give a confirm dialog before fail bit
				// 0x04 is checked. For example, state flags 0x10 with fail flags 0x04 still offer
				// to connect.
				if (!deviceData.isReady()) {
					message = getResources().getString(R.string.device_connection_not_ready_reason1);
					title = getResources().getString(R.string.device_connection_unable);
				}else if ((deviceData.getToolStateFlags() & 0x38) != 0) {
					message = getResources()
							.getString(R.string.device_connection_confirm);
					ready = true;
					title = "";
				}else if ((deviceData.getToolFailFlags() & 0x04) > 0) {
					message = getResources().getString(
							R.string.device_connection_unable_reason3);
					title = getResources().getString(R.string.device_connection_unable);
				}else if (!deviceData.isV1Ready() && !deviceData.isV2Ready()) {
					message = getResources().getString(R.string.device_connection_not_responding);
					title = getResources().getString(R.string.device_connection_unable);
				}else {
					message = getResources().getString(R.string.device_connection_confirm);
					ready = true;
					title = "";
				}

				// ready picks the dialog: YES_NO when connecting is offered, CONTINUE for a
				// message that only explains why it is not.
				CustomDialog alert;
				if (ready) {
					alert = new CustomDialog(getBaseActivity(), title, message, null, DialogButtons.YES_NO);
					alert.setPositiveButton("", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
							attemptConnection(deviceData);
						}
					});
					alert.setNegativeButton("", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
						}
					});
				}else {
					alert = new CustomDialog(getBaseActivity(), title, message, null, DialogButtons.CONTINUE);
					alert.setPositiveButton("", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
						}
					});
				}
				alert.create();
			}
		});

		// Create initial views
		mainView = GlobalFunctions.createVerticalLayout(getActivity());
		LinearLayout headerBar = GlobalFunctions.createVerticalLayout(getBaseActivity());
		engineLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		statusBar = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		buttonRow = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		logoView = new ImageView(getBaseActivity());
		infoLabel = GlobalFunctions.createLabel(getActivity(), getResources().getString(R.string.lowering_module_string), LabelStyle.LARGE_CENTERED);
		infoLabel.setTypeface(null, Typeface.BOLD);
		statusLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.LARGE_CENTERED, LabelColor.NEGATIVE);
		explanationLabel = GlobalFunctions.createAutoFitLabel(getBaseActivity(),
				getResources().getString(R.string.startech_connection_instruction), LabelStyle.STANDARD);
		TextView startechStatusLeftLabel = GlobalFunctions.createLabel(getBaseActivity(),
				getResources().getString(R.string.startech_not_connected), LabelStyle.LARGE_CENTERED, LabelColor.STANDARD);

		// Phones get larger fixed text sizes than the defaults for these labels.
		if (getBaseActivity().getModel() == BaseModel.PHONE){
			explanationLabel.setTextSize(20);
			statusLabel.setTextSize(20);
			startechStatusLeftLabel.setTextSize(22);
		}

		final View topLine = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
		final View startFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		final View endFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		final View middleFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		line = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
		engineStartButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.startech_start_button);
		final View buttonSpacer1 = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		settingsButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.ic_action_settings_light);
		exitButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.startech_exit_button);
		helpButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.user_manual_icon);
		final View labelSpacer = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		final View leftFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		final View rightFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);

		// Set layouts(orientation agnostic)
		mainView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		headerBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
		statusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
		logoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		infoLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
		infoLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0,0, GlobalFunctions.getDIP(getActivity(), 5));
		statusLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		// Zero height with weight 1 lets the explanation, or the list in its place, take the space
		// left by the fixed-height rows.
		explanationLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  0, 1));
		if (getBaseActivity().getModel() == BaseModel.PHONE){
			explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 25), 0,
					GlobalFunctions.getDIP(getBaseActivity(), 25), 0);
		}else {
			explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 50), 0,
					GlobalFunctions.getDIP(getBaseActivity(), 50), 0);
		}
		startechStatusLeftLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		topLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 4)));
		line2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
		line3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
		startFiller.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		endFiller.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		middleFiller.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
		buttonSpacer1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));


		// Phone and tablet differ only in the engine row height and the square start button: 100
		// dp on phones and 150 dp otherwise.
		if (getBaseActivity().getModel() == BaseModel.PHONE){
			statusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
			engineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
			int start_dim = GlobalFunctions.getDIP(getActivity(), 100);
			engineStartButton.setLayoutParams(new LinearLayout.LayoutParams(start_dim, start_dim));
		}else{
			engineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 150)));
			int start_dim = GlobalFunctions.getDIP(getActivity(), 150);
			engineStartButton.setLayoutParams(new LinearLayout.LayoutParams(start_dim, start_dim));
		}

		buttonRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 80)));

		// A fresh params object is built for each button so that none of them share a LayoutParams
		// instance.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getActivity(), 60),
				GlobalFunctions.getDIP(getActivity(), 60));
		buttonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		settingsButton.setLayoutParams(buttonParams);
		buttonParams = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getActivity(), 60),
				GlobalFunctions.getDIP(getActivity(), 60));
		buttonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		exitButton.setLayoutParams(buttonParams);
		buttonParams = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getActivity(), 60),
				GlobalFunctions.getDIP(getActivity(), 60));
		buttonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		helpButton.setLayoutParams(buttonParams);
		engineStartButton.setGravity(Gravity.CENTER);
		labelSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 10)));
		// The fixed side fillers and the two weighted spacers spread help, exit and settings
		// across the button row.
		leftFiller.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), ViewGroup.LayoutParams.MATCH_PARENT));
		rightFiller.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), ViewGroup.LayoutParams.MATCH_PARENT));

		buttonRow.setBackground(null);
		logoView.setImageResource(R.drawable.startech_logo);

		// Set Click Listeners
		engineStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed connect");
				attemptConnection();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Settings");
				getBaseActivity().switchFragment(new StartechSettingFragment(),
						BaseDestination.LEFT, BaseDirection.FORWARD);
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Exit");
				// Exit goes through the activity's back handling, so this fragment's onBackPressed
				// rules apply.
				getBaseActivity().onBackPressed();
			}
		});
		// Shows the info text with the app version appended; fragmentInfo builds the same dialog.
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
				String message = String.format(Locale.CANADA, "%s\n\nVersion: %s",
						getResources().getString(R.string.startech_info_message), GlobalFunctions.customSettings.VERSION());

				CustomDialog alert = new CustomDialog(getBaseActivity(),
						getResources().getString(R.string.info_string), message, null, DialogButtons.CONTINUE);
				alert.setPositiveButton("", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
					}
				});
				alert.create();
			}
		});

		// Add views to views
		headerBar.addView(logoView);
		buttonRow.addView(leftFiller);
		buttonRow.addView(helpButton);
		buttonRow.addView(buttonSpacer1);
		buttonRow.addView(exitButton);
		buttonRow.addView(middleFiller);
		buttonRow.addView(settingsButton);
		buttonRow.addView(rightFiller);

		View startSpacer = new View(getBaseActivity());
		View endSpacer = new View(getBaseActivity());
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			startSpacer.setLayoutParams( new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), ViewGroup.LayoutParams.MATCH_PARENT));
			endSpacer.setLayoutParams( new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), ViewGroup.LayoutParams.MATCH_PARENT));
		}else {
			startSpacer.setLayoutParams( new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), ViewGroup.LayoutParams.MATCH_PARENT));
			endSpacer.setLayoutParams( new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), ViewGroup.LayoutParams.MATCH_PARENT));
		}
		statusBar.addView(startSpacer);
		statusBar.addView(startechStatusLeftLabel);
		statusBar.addView(endSpacer);
		engineLayout.addView(startFiller);
		engineLayout.addView(engineStartButton);
		engineLayout.addView(endFiller);


		// Vertical order of the screen: logo, rule, info label, list between its dividers,
		// explanation, status, start button, button row, rule, status bar.
		mainView.addView(headerBar);
		mainView.addView(topLine);
		mainView.addView(infoLabel);
		mainView.addView(line2);
		mainView.addView(toolList);
		mainView.addView(line3);
		mainView.addView(explanationLabel);
		mainView.addView(statusLabel);
		mainView.addView(engineLayout);
		mainView.addView(buttonRow);
		mainView.addView(line);
		mainView.addView(statusBar);
		statusBar.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_text_negative));

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered here and unregistered in onBeingKilled; these two calls must stay paired.
		getActivity().registerReceiver(mReceiver, filter);
		BluetoothControlModel.getSharedInstance().addListener(this);
		// Initial state: start visible and exit hidden. The two buttons swap whenever a reconnect
		// is in progress.
		engineStartButton.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.INVISIBLE);
		savedDevice = null;
		BluetoothControlModel.getSharedInstance().setSavedDevice(savedDevice);
		savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

		statusLabel.setText(" ");

		return finalizeFragment(mainView);
	}

	/**
	 * Starts a scan when no tool is saved, otherwise reconnects to the saved tool. When the
	 * model's requirements are not met, it records the attempt so NEW_PERMISSION_ADDED retries it.
	 */
	private void attemptConnection() {
		if (savedDevice == null) {
			if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
				lastActionTaken = ACTION_SCAN_ATTEMPT;
				return;
			}
			doOutsideScan();
		} else {
			if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()) {
				lastActionTaken = ACTION_LAST_TOOL_ATTEMPT;
				return;
			}
			connectToLastTool();
		}
	}

	/**
	 * Connects to a tool chosen in the list. An unnamed tool with a nonzero car serial is first
	 * named and registered, and is connected only if it is V2 ready. Every other tool is handed
	 * over directly.
	 */
	private void attemptConnection(DeviceData device){
		if (device.getName() == null && device.getCarSerial() != 0
				&& !isNaming){
			isNaming = true;
			// Polling stops before the hand-off so a queued tick cannot auto-connect or reshow the
			// list afterwards.
			timerHandler = null;
			device.setName("Startech");
			device.setDeviceDataFile(
					String.format(Locale.getDefault(),
							"%d_%d",
							device.getDevSerial(),
							device.getCarSerial()));
			BluetoothControlModel.getSharedInstance().addKnownDevice(device);

			if(device.isV2Ready()){
				showToolList(false);
				engineStartButton.setVisibility(View.VISIBLE);
				exitButton.setVisibility(View.INVISIBLE);
				statusLabel.setText(" ");
				BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
			}
		} else {
			timerHandler = null;
			showToolList(false);
			engineStartButton.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.INVISIBLE);
			statusLabel.setText(" ");
			BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
		}

	}


	/**
	 * Disconnects any connected tool, clears the list, asks the companion device manager to find
	 * tools by name and restarts polling for a five-second search.
	 */
	private void doOutsideScan() {
		DeviceData tempDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		if(tempDevice != null){
			if (tempDevice.isConnected()){
				BluetoothControlModel.getSharedInstance().disconnect();
			}
		}
		BluetoothControlModel.getSharedInstance().clearDevices();
		deviceManager = getBaseActivity().getSystemService(CompanionDeviceManager.class);
		// The name pattern is the configured BLE name followed by ".*", so any advertised name
		// beginning with that text matches.
		deviceFilter = new BluetoothLeDeviceFilter.Builder()
				.setNamePattern(Pattern.compile(String.format(Locale.CANADA,
						"%s%s", GlobalFunctions.customSettings.BLE_NAME(), ".*")))
				.build();
		// setSingleDevice(false) asks the system for a chooser over all matching devices rather
		// than a single-device prompt.
		pairingRequest = new AssociationRequest.Builder()
				// Find only devices that match this request filter
				.addDeviceFilter(deviceFilter)
				.setSingleDevice(false)
				.build();

		CompanionDeviceManager.Callback deviceCallback = new CompanionDeviceManager.Callback() {
			@Override
			public void onDeviceFound(IntentSender chooserLauncher) {
				try {
					if (timerHandler != null) {
						timerHandler.removeCallbacks(runnable);
					}
					getBaseActivity().startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE,
							null, 0, 0, 0, null);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(CharSequence error) {
				scanTimer = 1;
			}
		};

		deviceManager.associate(pairingRequest, deviceCallback, null);

		// 50 ticks of 100 ms. Removing any queued tick first keeps a single polling loop running.
		scanTimer = 50;
		if (timerHandler != null) {
			timerHandler.removeCallbacks(runnable);
		} else {
			timerHandler = new Handler();
		}
		timerHandler.postDelayed(runnable, 100);
	}


	/**
	 * When idle, this puts only the saved tool into the list, connects and starts polling after
	 * 500 ms. When already connecting or connected, the same button press disconnects instead.
	 */
	private void connectToLastTool(){
		AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, ""+BluetoothControlModel.getSharedInstance().getConnectionMode());
		if (!BluetoothControlModel.getSharedInstance().isConnecting() &&
				!BluetoothControlModel.getSharedInstance().isConnected()) {

			BluetoothControlModel.getSharedInstance().clearDevices();
			// Clearing first means the polling loop sees just this one device and can auto-connect
			// it.
			BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
			BluetoothControlModel.getSharedInstance().connectToFoundDevices();

			if (timerHandler != null) {
				timerHandler.removeCallbacks(runnable);
			} else {
				timerHandler = new Handler();
			}
			timerHandler.postDelayed(runnable, 500);

			// While reconnecting, exit replaces start; every path that ends the attempt swaps them
			// back.
			engineStartButton.setVisibility(View.INVISIBLE);
			exitButton.setVisibility(View.VISIBLE);
		} else {

			BluetoothControlModel.getSharedInstance().disconnect();
			engineStartButton.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Calls onBackPressed to decide, so asking also cuts a running scan short or sets the model's
	 * stop request.
	 */
	@Override
	public boolean backAllowed() {
		return (onBackPressed() == BaseBackAction.FINISH_ACTIVITY);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		// While the activity is rebooting, the saved tool is left as it is.
		if (getBaseActivity().isRebooting()) {
			return;
		}
		savedDevice = null;
		BluetoothControlModel.getSharedInstance().setSavedDevice(savedDevice);
		savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		BluetoothControlModel.getSharedInstance().removeListener(this);
		CarDataModel.getSharedInstance().setStartechGoBack(false);
		// Nulling the handler ends any queued polling tick at its first check.
		timerHandler = null;
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	protected void fragmentInfo () {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
		String message = getString(R.string.startech_info_message) + "\n\n Version: " + GlobalFunctions.customSettings.VERSION();

		CustomDialog alert = new CustomDialog(getBaseActivity(), getResources().getString(R.string.info_string), message, null, DialogButtons.CONTINUE);
		alert.setPositiveButton("", new View.OnClickListener() {
			@Override
			public void onClick (View v){
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
			}
		});
		alert.create();
	}

	/**
	 * Adapter that reads the shared model's device list on every call instead of keeping its own
	 * copy, so the list shows whatever the model holds when it is redrawn.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private final Context ctx;
		/**
		 * Index of the highlighted row; -1 means none. It is updated on each tap, before the tap
		 * is validated.
		 */
		private int selectedIndex;

		public DeviceAdapter(Context ctx) {
			this.ctx = ctx;
			selectedIndex = -1;
		}

		public void setSelectedIndex(int index) {
			selectedIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return BluetoothControlModel.getSharedInstance().getDevices().size();
		}

		@Override
		public boolean isEmpty() {
			return (getCount() == 0);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		/**
		 * Reuses the row's CellView when possible and fills it from the device at this position,
		 * with the tapped row checked.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new CellView(ctx, CellViewType.SINGLE, true);
			}
			DeviceData dataForPosition = BluetoothControlModel.getSharedInstance().getDevices().get(position);
			CellView view = ((CellView) convertView);
			view.updateCell(position, getCount());
			view.setPrimaryLabel(titleForDevice(dataForPosition));
			view.setChecked(position == selectedIndex);
			return convertView;
		}

	}


	/**
	 * Builds a row's colored HTML text: green for a named ready tool, VIN and vehicle; yellow for
	 * new tools and state notes; red for failures and unusable tools.
	 */
	private Spanned titleForDevice(DeviceData device) {
		String red = GlobalFunctions.colorCodeForNegative(getBaseActivity());
		String green = GlobalFunctions.colorCodeForPositive(getBaseActivity());
		String yellow = GlobalFunctions.colorCodeForWarning(getBaseActivity());
		String resultString = "";

		if (device.isReady()) {
			if (device.isV2Ready()) {
				if (device.getName() != null) {
					resultString = String.format(Locale.getDefault(),
							"<font color ='%s'>%s</font> %s", green,
							getResources().getString(
									R.string.startech_device_connection_tool_name),
							device.getName());
				} else {
					resultString = String.format(Locale.getDefault(),
							"<font color ='%s'>%s</font>", yellow,
							getResources().getString(
									R.string.startech_device_connection_new_tool));
				}
				// Only bits 0x38 of the state flags pick the state note. For example, flags 0x2A
				// mask to 0x28 and add the sleeping line; masked values not listed here add no
				// line.
				if ((device.getToolStateFlags() & 0x38) != 0) {
					if ((device.getToolStateFlags() & 0x38) == 0x08) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString, yellow,
										getResources().getString(
												R.string.device_connection_booting));
					} else if ((device.getToolStateFlags() & 0x38) == 0x10) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString, yellow,
										getResources().getString(
												R.string.device_connection_vin_search));
					} else if ((device.getToolStateFlags() & 0x38) == 0x18) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString, yellow,
										getResources()
												.getString(
														R.string.device_connection_modules));
					} else if ((device.getToolStateFlags() & 0x38) == 0x38) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString, yellow,
										getResources()
												.getString(
														R.string.device_connection_waiting_ignition));
					} else if ((device.getToolStateFlags() & 0x38) == 0x28) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString, yellow,
										getResources().getString(
												R.string.device_connection_sleeping_tool));
					}
				} else {
					// With no state note, bit 0x01 adds a warning line, followed by the VIN line
					// and, where possible, the vehicle name.
					if ((device.getToolStateFlags() & 0x01) > 0) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString,
										yellow,
										getResources()
												.getString(
														R.string.startech_device_connection_no_activation));
					}
					resultString = String
							.format(Locale.getDefault(),
									"%s<br /><font color ='%s'>%s: %s</font>",
									resultString,
									green,
									getResources().getString(
											R.string.device_connection_vin_found),
									device.getAlteredVin());
					// The comparison ignores case but not spacing, so the leading and trailing
					// spaces of this literal must match exactly for the vehicle line to be
					// skipped.
					if (!(device.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))) {
						resultString = String.format("%s<br /><font color ='%s'>%s</font>", resultString, green,
								VinData.createVin(device.getUnalteredVin()).vehicleDisplayName());
					}
				}
				// Each set fail bit adds its own red line, so fail flags 0x05 give two lines: 0x01
				// and 0x04.
				if (device.getToolFailFlags() != 0) {
					if ((device.getToolFailFlags() & 0x01) > 0) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString,
										red,
										getResources().getString(
												R.string.device_connection_medium_can));
					}
					if ((device.getToolFailFlags() & 0x02) > 0) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString,
										red,
										getResources().getString(
												R.string.device_connection_high_can));
					}
					if ((device.getToolFailFlags() & 0x04) > 0) {
						resultString = String
								.format(Locale.getDefault(),
										"%s<br /><font color ='%s'>%s</font>",
										resultString,
										red,
										getResources().getString(
												R.string.device_connection_no_support));
					}
				}
			} else if (device.isV1Ready()) {
				resultString = String
						.format(Locale.getDefault(),
								"<font color ='%s'>%s</font>",
								red,
								getResources()
										.getString(
												R.string.startech_device_connection_outdate_firm));
			} else {
				resultString = String.format(Locale.getDefault(),
						"<font color ='%s'>%s</font>", red,
						getResources().getString(
								R.string.startech_device_connection_no_response));
			}

		} else {
			// Not ready yet: a yellow found line, replaced by a reconnect line for devices marked
			// autoconnect.
			resultString = String.format(Locale.getDefault(),
					"<font color ='%s'>%s</font>", yellow, getResources().getString(
							R.string.device_connection_tool_found));
			if (device.isAutoconnect()) {
				resultString = String
						.format(Locale.getDefault(),
								"<font color ='%s'>%s</font>",
								yellow,
								getResources()
										.getString(
												R.string.device_connection_reconnect_attempt));
			}
		}

		return Html.fromHtml(resultString, Html.FROM_HTML_MODE_LEGACY);
	}


	/**
	 * During a scan, back shortens it to the next tick. With no devices it finishes the activity.
	 * Otherwise it asks the model to stop, and the screen stays.
	 */
	@Override
	public BaseBackAction onBackPressed() {
		if (isScanning) {
			scanTimer = 1;
			return BaseBackAction.IGNORE;
		}
		if (!isScanning) {
			if (BluetoothControlModel.getSharedInstance().getDevices().size() == 0) {
				return BaseBackAction.FINISH_ACTIVITY;
			}
		}
		BluetoothControlModel.getSharedInstance().setWantsStop(true);
		return BaseBackAction.IGNORE;
	}

	@Override
	public void notifyBluetooth(BluetoothEvent event) {
		// NEWSCAN_DONE replaces the handler and runs a tick at once with scanTimer 1, so results
		// are evaluated immediately.
		if (event == BluetoothEvent.NEWSCAN_DONE) {
			scanTimer = 1;
			if (timerHandler != null) {
				timerHandler.removeCallbacks(runnable);
			}
			timerHandler = new Handler();
			timerHandler.post(runnable);
		}else if (event == BluetoothEvent.NEW_PERMISSION_ADDED) {
			// Retries only the attempt that attemptConnection() held back, then clears the record
			// so a later permission does not repeat it.
			if (lastActionTaken == ACTION_LAST_TOOL_ATTEMPT || lastActionTaken == ACTION_SCAN_ATTEMPT) {
				attemptConnection();
			}
			lastActionTaken = ACTION_NO_ACTION;
		}

		if (event == BluetoothEvent.SCAN_START){
			isScanning = true;
			didScan = true;
			statusLabel.setText(getResources().getString(
					R.string.device_connection_searching));
			// Scan length grows with failures. Error count 0 gives 10 ticks, about one second, and
			// error count 2 gives 50 ticks, about five seconds.
			scanTimer = BluetoothControlModel.getSharedInstance().getErrorCount() * 20 + 10;
			if (timerHandler != null) {
				timerHandler.removeCallbacks(runnable);
			}else {
				timerHandler = new Handler();
			}
			timerHandler.postDelayed(runnable, 100);
		}

		// BLUETOOTH_STOP restores the start button; SERVICE_CONNECTED reloads the saved tool from
		// the model.
		if (event == BluetoothEvent.BLUETOOTH_STOP) {
			engineStartButton.setVisibility(View.VISIBLE);
			exitButton.setVisibility(View.INVISIBLE);
		}else if (event == BluetoothEvent.SERVICE_CONNECTED){
			savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
		}
	}
}
