/*
 * Shows the shared debug log held by BluetoothControlModel in a scroll view above a toolbar, and
 * lets the user disconnect, clear the log, switch debug logging in GapProtocolModel on or off, or
 * share the log by email. onCreateView builds the views and then calls doInit, which picks the
 * toolbar buttons from debugMode and viewOnly and starts a 500 ms polling runnable. While resumed,
 * the fragment is registered with BluetoothControlModel, so notifyDebug refreshes the label and
 * disconnect events switch logging off. Outside debug mode the runnable keeps requesting data
 * until the current device is ready, then swaps the toolbar for Connect and Send email buttons.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapDebugListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles the display and sending of debug messages, as well as
 * connection process log entries
 */
public class DebugFragment extends BaseFragment implements BluetoothDataListener, GapDebugListener {
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Must be set before the view is created, because doInit reads it once to pick buttons and
	 * colours and the runnable reads it on each tick to decide whether to poll.
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	private boolean debugMode;
	private ProcessLog processLog;

	/**
	 * Only takes effect when debugMode is true, where it hides the Clear and toggle buttons and
	 * keeps the default colours.
	 */
	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	/**
	 * When set, sendMail takes its subject title and VIN from this log instead of from the live
	 * device.
	 */
	public void setProcessLog(ProcessLog procL) {
		this.processLog = procL;
	}

	private boolean viewOnly;

	/**
	 * Initial instance creator
	 */
	public DebugFragment() {
	}

	/**
	 * True while debug logging is off, matching the toggle button's negative style, so each click
	 * knows which way to switch; doInit seeds it from GapProtocolModel's logging flag.
	 */
	private boolean colorIsRed;

	/**
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The host must be a BaseActivity, since getBaseActivity supplies the context for the
		// views built below.
		setBaseActivity((BaseActivity) getActivity());

		LinearLayout bodyContent = GlobalFunctions.createVerticalLayout(getActivity());
		bodyContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		debugScrollView = new ScrollView(getBaseActivity());
		// A height of 0 with weight 1 lets the log fill whatever space is left after the fixed 44
		// dip toolbar.
		debugScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		debugScrollView.setVisibility(View.GONE);

		// The label starts with the log as it is now; later changes reach it through notifyDebug
		// and the Clear button.
		bootingDebugLabel = GlobalFunctions.createLabel(getBaseActivity(), BluetoothControlModel.getSharedInstance().getDebugLog(), LabelStyle.STANDARD);
		debugScrollView.addView(bootingDebugLabel);

		debugTab = GlobalFunctions.createToolBarView(getBaseActivity());
		debugTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		debugTab.setVisibility(View.GONE);

		bodyContent.addView(debugScrollView);
		bodyContent.addView(debugTab);

		// doInit uses debugScrollView, bootingDebugLabel and debugTab, so it can only run after
		// all three are built.
		doInit();

		return finalizeFragment(bodyContent);
	}

	/**
	 * Configures the fragment
	 */
	private void doInit() {
		debugScrollView.setVisibility(View.VISIBLE);
		debugTab.setVisibility(View.VISIBLE);
		debugTab.removeAllViews();

		Button loadingButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.disconnect),
																												ButtonStyle.TEXT);
		loadingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
				BluetoothControlModel.getSharedInstance().disconnect();
			}
		});

		Button toolBarButton = GlobalFunctions.createButton(getBaseActivity(),
																												getResources().getString(R.string.send_email),
																												ButtonStyle.TEXT);
		toolBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send email");
				sendMail();
			}
		});

		Button toolBarButton2 = GlobalFunctions.createButton(getBaseActivity(),
																												 getResources().getString(R.string.faults_clear),
																												 ButtonStyle.TEXT);
		toolBarButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear Debug");
				// Empties the shared log and then reads it back, so the label shows whatever the
				// model holds after the reset.
				BluetoothControlModel.getSharedInstance().setDebugLog("");
				bootingDebugLabel.setText(BluetoothControlModel.getSharedInstance().getDebugLog());
			}
		});

		Button explode = GlobalFunctions.createButton(getBaseActivity(), "Explode", ButtonStyle.TEXT_NEGATIVE);

		explode.setOnClickListener( v -> {
			// The fixed 13-value table is narrowed byte by byte into a 13-byte buffer and passed
			// to GapProtocolModel.interpretBytes with 6 and 0L.
			int[] bBytes = new int[]{ 0x3b,0x06,0x00,0x04,0x0f,0x04,0x0d,0x01,0xc4,0x00,0x81,0x28,0x92 };

			ByteBuffer buff = ByteBuffer.allocate(13);

			// buff.limit() is the allocated 13, which matches the table length, so each index
			// stays inside bBytes.
			for (int q = 0; q<buff.limit(); ++q){
				buff.array()[q] = (byte)bBytes[q];
			}

			GapProtocolModel.interpretBytes(buff,6,0L);
		});

		toggleButton = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);
		// The inverse of GapProtocolModel's current logging flag.
		colorIsRed = !GapProtocolModel.getSingleton().isLoggingDebug();
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Toggle");
				// The flag, style and text change only when toggleDebugMode returns true; on false
				// the button stays as it was, so the UI keeps matching the model. 3 is sent when
				// switching on and 0 when switching off.
				if (colorIsRed) {
					if (GapProtocolModel.toggleDebugMode(3)) {
						GlobalFunctions.setButtonStyle(toggleButton, ButtonStyle.TEXT_POSITIVE);
						colorIsRed = false;
						GapProtocolModel.getSingleton().setLoggingDebug(true);
						toggleButton.setText(getString(R.string.loading_logging_on));
					}
				} else {
					if (GapProtocolModel.toggleDebugMode(0)) {
						GlobalFunctions.setButtonStyle(toggleButton, ButtonStyle.TEXT_NEGATIVE);
						colorIsRed = true;
						GapProtocolModel.getSingleton().setLoggingDebug(false);
						toggleButton.setText(getString(R.string.loading_logging_off));
					}
				}
			}
		});

		// Normal mode gets Disconnect and Send email; debug mode gets Send email, plus Clear and
		// the logging toggle unless viewOnly is set.
		if (!debugMode) {
			debugTab.addButton(loadingButton);
		}

		debugTab.addButton(toolBarButton);

		if (debugMode && !viewOnly) {
			debugTab.addButton(toolBarButton2);
			debugTab.addButton(toggleButton);
		}

		// Sets the toggle's starting text and style from colorIsRed, the same pairing a click
		// leaves behind.
		if (colorIsRed) {
			toggleButton.setText(getString(R.string.loading_logging_off));
			GlobalFunctions.setButtonStyle(toggleButton, ButtonStyle.TEXT_NEGATIVE);
		} else {
			toggleButton.setText(getString(R.string.loading_logging_on));
			GlobalFunctions.setButtonStyle(toggleButton, ButtonStyle.TEXT_POSITIVE);
		}

		toggleButton.setOnTouchListener(null);

		// The first poll runs 500 ms after setup, and the runnable reposts itself on this same
		// handler.
		timerHandler = new Handler();
		timerHandler.postDelayed(runnable, 500L);

		// Editable debug mode gets a light grey log with black text, while normal mode sends
		// toggleDebugMode(1).
		if (debugMode) {
				if (!viewOnly) {
				debugScrollView.setBackgroundColor(Color.LTGRAY);
				bootingDebugLabel.setTextColor(Color.BLACK);
			}
		} else {
			GapProtocolModel.toggleDebugMode(1);
		}
	}

	private Button toggleButton;

	/**
	 * @see Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Updates arrive only between onResume and onPause, because onPause removes both
		// registrations.
		BluetoothControlModel.getSharedInstance().addListener(this);
		BluetoothControlModel.getSharedInstance().addDebugListener(this);
	}

	/**
	 * @see Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		BluetoothControlModel.getSharedInstance().removeListener(this);
		BluetoothControlModel.getSharedInstance().removeDebugListener(this);

	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		// Nulling timerHandler as well as removing its callbacks also stops a tick that is already
		// running, because the runnable returns at once when the handler is null.
		if (timerHandler != null) {
			timerHandler.removeCallbacks(runnable);
			timerHandler = null;
		}
	}

	/**
	 * Turns debug logging off if Bluetooth dropped
	 *
	 * @see BluetoothDataListener#notifyBluetooth(BluetoothEvent)
	 */
	@Override
	public void notifyBluetooth(final BluetoothEvent category) {
		// A user disconnect and a lost link both switch logging off in GapProtocolModel and show
		// the off text, whatever state the toggle was in.
		if (category == BluetoothEvent.DISCONNECT || category == BluetoothEvent.LOST_CONNECTION) {
			// Turn the button red as we are no longer logging debug
			toggleButton.setTextColor(Color.RED);
			colorIsRed = true;
			GapProtocolModel.getSingleton().setLoggingDebug(false);
			toggleButton.setText(getString(R.string.loading_logging_off));
			GapProtocolModel.toggleDebugMode(0);
		}
	}

	/**
	 * @see com.valvirex.iidcontrolbase.model.GapDebugListener#notifyDebug()
	 */
	@Override
	public void notifyDebug() {
		bootingDebugLabel.setText(BluetoothControlModel.getSharedInstance().getDebugLog());
	}

	private void sendMail() {
		// The title comes from the mode, but a supplied process log's category overrides it.
		String emailTitle = debugMode ? "Debug Log" : "Connection Log";
		if (processLog != null) {
			emailTitle = processLog.getCategory();
		}
		// The body is built as HTML and converted once by Html.fromHtml. The VIN line and the app
		// and firmware line appear only in debug mode, and the VIN only when a device is connected
		// and the user has not asked to hide it.
		String debug = String.format("%s%s:<br/><br/>", "<p>", emailTitle);
		// Falls back to an empty string when no device is connected, and a process log's VIN takes
		// precedence below.
		String vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null ? BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin() : "";
		if (processLog != null) {
			vin = processLog.getUnalteredVin();
		}
		if (debugMode) {
			if (!GlobalFunctions.userWantsVINHidden() && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
				debug = debug + String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
			}
			debug = debug + String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName(getBaseActivity()));
		}
		// The pattern gives the day of the month and then the time to milliseconds, with no month
		// or year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/HH:mm:ss.SSS ", Locale.ENGLISH);
		debug = debug + String.format("%s %s<br/><br/>", "Log made on", sdf.format(new Date()));
		// Escapes "<-" so the HTML parser does not read it as a tag, and turns newlines into <br/>
		// because HTML collapses raw line breaks.
		debug = debug + BluetoothControlModel.getSharedInstance().getDebugLog().replace("<-", "&lt;-").replace("\n", "<br/>");

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s %s", emailTitle, getResources().getString(R.string.on_string), vin));
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(debug, Html.FROM_HTML_MODE_LEGACY, null, new MyTagHandler()));
		// The recipient is chosen by the configured app name.
		String myEmail = "support@vendor-two.example";
		if (GlobalFunctions.customSettings.APP().equals("IIDControl")) {
			myEmail = "support@vendor-one.example";
		}
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{myEmail});
		// If no activity can handle ACTION_SEND, a short toast reports the failure.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Each tick outside debug mode scrolls the log to the bottom and sends request 10 to
	 * GapProtocolModel, repeating every 500 ms until the device is ready.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {

			if (timerHandler == null) {
				// The fragment got killed, stop the checks
				return;
			}

			// No polling in debug mode
			if (debugMode) {
				// Returns without reposting, which ends the loop.
				timerHandler = null;
				return;
			}

			// Returning here without reposting also stops polling for good.
			if (getActivity() == null) {
				return;
			}
			boolean shouldStop;
			// Stop once the device is ready and none of the tool state bits 0x38 are set
			DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
			// Stops only when a device exists, reports ready, and has none of the bits in mask
			// 0x38 set; for example, flags 0x08 keep polling, while flags 0x40 give 0x40 & 0x38 ==
			// 0 and stop it.
			shouldStop = (device != null) && device.isReady() && (device.getToolStateFlags() & 0x38) == 0;

			if (shouldStop) {
				// With the handler nulled, no further ticks run and onBeingKilled has nothing to
				// cancel.
				timerHandler = null;
				// Replaces the toolbar with Connect, which opens LoadingFragment, and Send email.
				debugTab.removeAllButtons();

				Button retryButton = GlobalFunctions.createButton(getBaseActivity(),
																													getResources().getString(R.string.connect),
																													ButtonStyle.TEXT);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Connect");
						continueLoad();
					}
				});
				Button toolBarButton = GlobalFunctions.createButton(getBaseActivity(),
																														getResources().getString(R.string.send_email),
																														ButtonStyle.TEXT);
				toolBarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send email");
						sendMail();
					}
				});

				debugTab.addButton(retryButton);
				debugTab.addButton(toolBarButton);

				// Sends the same 0 used when logging is switched off.
				GapProtocolModel.toggleDebugMode(0);
			} else {
				debugScrollView.fullScroll(View.FOCUS_DOWN);
				GapProtocolModel.request(10, null);
				// Reposts itself, so the chain continues until a stop condition is met or the
				// handler is nulled.
				timerHandler.postDelayed(this, 500L);
			}
		}
	};

	private void continueLoad() {
		// Replaces this fragment with a new LoadingFragment that enters from the left.
		getBaseActivity().switchFragment(new LoadingFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
	}

	private TextView bootingDebugLabel;

	/**
	 * Non-null only while polling may still run; both the runnable and onBeingKilled null it to
	 * end the loop.
	 */
	private Handler timerHandler;

	private ScrollView debugScrollView;

	private ToolBarView debugTab;
}
