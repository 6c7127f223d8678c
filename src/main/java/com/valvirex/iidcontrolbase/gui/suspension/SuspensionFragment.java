/*
 * Drives a suspension height-control screen over the GAP protocol. Touching one of four direction
 * buttons sends a numbered suspension push, and lifting the finger sends a release push. Creation
 * sends request 9, whose completion marks the tool ready; Stop, and any back press before leaving,
 * send request 8, whose completion returns to the main menu. Each call to updateDisplay refreshes
 * tyre values, ignition, temperature, warnings and button styles from the height-control state.
 * SuspensionViewGroup fits all screen layers to the background image's aspect.
 */
package com.valvirex.iidcontrolbase.gui.suspension;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.HeightControlButtonState;
import com.valvirex.iidcontrolbase.data.ValueData;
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
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class SuspensionFragment extends BaseFragment implements GapProtocolListener {

	private Button buttonUp;
	private Button buttonRight;
	private Button buttonLeft;
	private Button buttonDown;

	private TextView leftline;
	private TextView middleLine;
	private TextView rightLine;
	private TextView line1;
	private TextView line2;
	private TextView line3;
	private TextView line4;

	private TextView warningTextView;

	/**
	 * Counted in updateButtonColor calls, not milliseconds: a non-idle buttonPushed falls back to
	 * no mode after 500 calls.
	 */
	private final int PUSH_TIMEOUT = 500;
	/**
	 * Also a call count: one full highlight cycle in updateButtonColor takes 40 calls.
	 */
	private final int FLASHING_INTERVAL_MS = 40;

	private HeightControlButtonState buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
	private int buttonPushedTimeout = 0;
	/**
	 * Counts connected updateDisplay calls; used only to time out the loading message.
	 */
	private int counter = 0;
	private int flashingInterval = 0;
	/**
	 * Consecutive updateDisplay calls during which the compressor reports cooling; reset whenever
	 * it stops.
	 */
	private int overheatCounter = 0;

	private boolean isToolReady = false;
	/**
	 * Set by tryStop; after that, back presses are let through instead of starting another stop.
	 */
	private boolean isLeaving = false;
	/**
	 * Keeps the overheat dialog to one showing per cooling episode; cleared once height control is
	 * on and not cooling.
	 */
	private boolean wasWarned = false;

	private ToolBarView tab;
	private TextView imageView;
	private TextView loadingTextView;

	public SuspensionFragment() {
		this.setSpecial(true);
	}

	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		// Get inquiry about tool status
		GapProtocolModel.request(9, this);
	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		// Drops pending queries addressed to this fragment, so notifyListener is not called after
		// the fragment is gone.
		GapProtocolModel.removeQueriesFromListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the fullscreen and bottom-bar state that onResume sets.
		this.getBaseActivity().goFullscreen(false);
		this.getBaseActivity().bottomOnScreen(false);
	}

	@Override
	public boolean backAllowed() {
		// ignore backs and replace functionality with tryStop()
		if (!this.isLeaving) {
			// The first back press starts the stop sequence and is swallowed. The fragment leaves
			// only when request 8 completes, or on a later back press once isLeaving is true.
			this.tryStop();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public BaseBackAction onBackPressed() {
		// backAllowed has a side effect: before leaving, this call itself sends the stop request.
		if (this.backAllowed()) {
			return BaseBackAction.SWITCH_BACK;
		} else {
			return BaseBackAction.IGNORE;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLogging.log(AppLogging.LOG_GUI, 1, "Warning suspension is dangerous.");

		// Shown on every resume, including a return from another app, not only on first entry.
		CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.suspension_warning), null, DialogButtons.CONTINUE);
		dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
			}
		});
		dialog.create();

		this.getBaseActivity().goFullscreen(true);
		this.getBaseActivity().bottomOnScreen(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		BaseActivity base = (BaseActivity) this.getActivity();
		this.setBaseActivity(base);

        setViewName(getString(R.string.suspension_height_calibration_title));

		SuspensionViewGroup frame = new SuspensionViewGroup(this.getBaseActivity());
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		frame.setLayoutParams(params);

		LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		LinearLayout buttonLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());

		buttonDown = GlobalFunctions.createButton(this.getBaseActivity(), "", ButtonStyle.IMAGE_NEGATIVE);
		buttonUp = GlobalFunctions.createButton(this.getBaseActivity(), "", ButtonStyle.IMAGE_NEGATIVE);
		buttonRight = GlobalFunctions.createButton(this.getBaseActivity(), "", ButtonStyle.IMAGE_NEGATIVE);
		buttonLeft = GlobalFunctions.createButton(this.getBaseActivity(), "", ButtonStyle.IMAGE_NEGATIVE);

		// Each touch listener returns false, so the touch is not consumed. The button's click
		// listener still fires when the finger lifts, and that sends the release.
		buttonDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Off Road");
					pressedDown();
				}
				return false;
			}
		});

		buttonUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Standard");
					pressedUp();
				}
				return false;
			}
		});

		buttonRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Access");
					pressedRight();
				}
				return false;
			}
		});

		buttonLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Bump stop");

					// The bump-stop push is sent only after Yes, yet lifting the finger still
					// fires releaseButtonListener. So a release is sent whatever the dialog
					// answer. getThis() reaches the fragment from inside the anonymous listener.
					CustomDialog dialog = new CustomDialog(getThis().getActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.height_control_bumpstop_confirmation), null, DialogButtons.YES_NO);

					dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pressedLeft();
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
						}
					});

					dialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
						}
					});
					// Both cancel paths are off, so the user must answer Yes or No explicitly.
					dialog.setCancelableOnTouchOutside(false);
					dialog.setCancelableOnBack(false);
					dialog.create();

					AppLogging.log(AppLogging.LOG_GUI, 1, "Warning bump stop");
				}
				return false;
			}
		});

		View.OnClickListener releaseButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Release button");
				releaseButton();
			}
		};

		buttonDown.setOnClickListener(releaseButtonListener);
		buttonUp.setOnClickListener(releaseButtonListener);
		buttonRight.setOnClickListener(releaseButtonListener);
		buttonLeft.setOnClickListener(releaseButtonListener);

		LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weighted row: in upper, the weights are 4 for the top spacer, 2 each for three rows and
		// 1 for the bottom spacer. Each button row gets 2/11 of the height.
		LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);

		LinearLayout upper = GlobalFunctions.createVerticalLayout(this.getBaseActivity());

		View topEmpty = new View(this.getBaseActivity());
		topEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
        upper.addView(topEmpty);

		upper.addView(buttonUp, row);
		upper.addView(buttonRight, row);

		LinearLayout lower = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());

		// Left and Down share the last row equally, weight 1 each.
		LinearLayout.LayoutParams col = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		lower.addView(buttonLeft, col);
		lower.addView(buttonDown, col);

		upper.addView(lower, row);

		View simpleViewEmpty = new View(this.getBaseActivity());
		simpleViewEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		upper.addView(simpleViewEmpty);

		imageView = GlobalFunctions.createLabel(this.getBaseActivity(), "", LabelStyle.STANDARD);
		if (GlobalFunctions.useLightDisplayMode()) {
			this.imageView.setBackgroundResource(R.drawable.background_rr_wbump_white);
		} else {
			this.imageView.setBackgroundResource(R.drawable.background_rr_wbump_black);
		}
		// The frame sizes its children from this drawable's intrinsic aspect. It must be set
		// before the first measure pass, or onMeasure has no image to read.
		frame.setDrawable(imageView.getBackground());
		frame.setClickable(false);

		leftline = GlobalFunctions.createLabel(this.getBaseActivity(), "", LabelStyle.STANDARD);
		middleLine = GlobalFunctions.createLabel(this.getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);
		rightLine = GlobalFunctions.createLabel(this.getBaseActivity(), "", LabelStyle.STANDARD_RIGHT);

		LinearLayout layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());

		layout.addView(leftline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(middleLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(rightLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));


		// Inflated four-value block, one text view per wheel position. Weight 1 with zero height
		// lets it share the leftover height of mainLayout.
		LinearLayout textLayout = (LinearLayout) View.inflate(this.getBaseActivity(), R.layout.suspension_four_value, null);
		LinearLayout.LayoutParams textLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		textLayoutLayoutParams.weight = 1;
		textLayout.setLayoutParams(textLayoutLayoutParams);
		textLayout.setGravity(Gravity.CENTER);

		line1 = (TextView) textLayout.findViewById(R.id.frontLeft);
		line2 = (TextView) textLayout.findViewById(R.id.frontRight);
		line3 = (TextView) textLayout.findViewById(R.id.rearLeft);
		line4 = (TextView) textLayout.findViewById(R.id.rearRight);

		warningTextView = GlobalFunctions.createLabel(this.getBaseActivity(), this.getResources().getString(R.string.suspension_compressor_overheat), LabelStyle.STANDARD_CENTERED, LabelColor.NEGATIVE);
		loadingTextView = GlobalFunctions.createLabel(this.getBaseActivity(), this.getResources().getString(R.string.loading), LabelStyle.STANDARD_CENTERED);
		loadingTextView.setClickable(false);
		loadingTextView.setFocusable(false);

		tab = GlobalFunctions.createToolBarView(this.getBaseActivity());
		// These 40dp params are replaced when holder.addView passes its own 44dp bottom-gravity
		// params.
		tab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 40)));

		Button buttonStop = GlobalFunctions.createButton(this.getBaseActivity(), this.getResources().getString(R.string.stop_string), ButtonStyle.TEXT);

		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Stop");
				tryStop();
			}
		});

		View logoHolder = new View(this.getBaseActivity());
		logoHolder.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 32), GlobalFunctions.getDIP(this.getBaseActivity(), 32)));

		View emptySpace = new View(this.getBaseActivity());
		emptySpace.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

		View emptyButtonHolder = new View(this.getBaseActivity());
		emptyButtonHolder.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

		// Toolbar order: a 32dp logo slot, a 0.5-weight spacer, the Stop button, then another
		// 0.5-weight spacer, which roughly centres Stop.
		tab.addView(logoHolder);
		tab.addView(emptyButtonHolder);
		tab.addButton(buttonStop);
		tab.addView(emptySpace);

		imageView.setLayoutParams(main);

		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mainLayout.setGravity(Gravity.BOTTOM);

		upper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		buttonLayout.setGravity(Gravity.BOTTOM);

		buttonLayout.addView(upper);

		mainLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		View middleView = new View(this.getBaseActivity());
		// Below the wrap-content status row, the vertical split is 0.1 for this gap, 1 for the
		// values, wrap-content for the warning and 2 for the bottom spacer.
		middleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f));
		mainLayout.addView(middleView);

		mainLayout.addView(textLayout);
		mainLayout.addView(warningTextView);

		View emptyView = new View(this.getBaseActivity());
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		mainLayout.addView(emptyView);
		mainLayout.setClickable(false);

		// Children are drawn in the order added, so the loading label sits beneath the others. It
		// shows through when areViewsHidden makes them invisible.
		frame.addView(this.loadingTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(buttonLayout);
		frame.addView(imageView);
		frame.addView(mainLayout);

		// Turns on the periodic refresh that the counters in updateDisplay and updateButtonColor
		// count in.
		this.setTimerActive(true);

		FrameLayout holder = new FrameLayout(this.getBaseActivity());
		holder.addView(frame);
		holder.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44), Gravity.BOTTOM));

		// The Stop toolbar is laid over the bottom of the scaled frame, not below it.
		FrameLayout fragmentLayout = (FrameLayout) this.finalizeFragment(holder);
		aboutButton.setVisibility(View.VISIBLE);
		return fragmentLayout;
	}

	@Override
	protected void fragmentInfo() {
		super.fragmentInfo();
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");

		CustomDialog dialog = new CustomDialog(getBaseActivity(), this.getResources().getString(R.string.warning_string) , this.getResources().getString(R.string.height_control_help), null, DialogButtons.CONTINUE);

		dialog.setPositiveButton(this.getResources().getString(R.string.ok_string), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
			}
		});

		dialog.create();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Until request 9 completes, only the loading overlay and text are shown.
		if (!this.isToolReady) {
			this.overlayVisible(true);
			this.loadingTextView.setVisibility(View.VISIBLE);
			this.loadingTextView.setText(this.getResources().getString(R.string.loading));

		} else {
			this.overlayVisible(false);

			// On a landscape phone, the ready screen is replaced by an orientation message. Any
			// other device or orientation shows the controls.
			if (this.getBaseActivity().getModel() == BaseModel.PHONE &&
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// phones can only show this screen in portrait
				this.loadingTextView.setText(this.getResources().getString(R.string.suspension_orientation_error));
				this.loadingTextView.setVisibility(View.VISIBLE);
				this.areViewsHidden(true);
			} else {
				this.areViewsHidden(false);
				this.loadingTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void updateDisplay() {
		super.updateDisplay();

		DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		if (currentDevice != null && currentDevice.isConnected()) {

			// No increment happens while disconnected, so the timeout only counts connected time.
			counter++;

			// The message changes on the 51st connected refresh without a ready reply.
			if (!this.isToolReady && counter > 50) {
				this.loadingTextView.setText(this.getResources().getString(R.string.general_cannot_use_module));
			}

			// Timed protocol data is refreshed before any values are read for display.
			GapProtocolModel.mainInterface().updateTimedData();

			this.line1.setText(GapProtocolModel.heightControl().getCurrentTireA());
			this.line2.setText(GapProtocolModel.heightControl().getCurrentTireB());
			this.line3.setText(GapProtocolModel.heightControl().getCurrentTireC());
			this.line4.setText(GapProtocolModel.heightControl().getCurrentTireD());

			if (GapProtocolModel.heightControl().isOn()) {
				this.leftline.setText(this.getResources().getString(R.string.ign_on));
			} else {
				this.leftline.setText(this.getResources().getString(R.string.ign_off));
			}
			this.rightLine.setText(GapProtocolModel.mainInterface().getCurrentRightLine());

			// Engine temperature is shown unconverted. The converter flag is saved, turned off for
			// formatting, then put back, so other users of this shared value keep their setting.
			ValueData tempTrack = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_ENGINE_TEMP);
			boolean usesConvertors = tempTrack.isRegularValueWithConvertors();

			// temporarily disable conversion
			tempTrack.setRegularValueWithConvertors(false);
			this.middleLine.setText(tempTrack.valueAsString(tempTrack.getCurrentValue().get(0).intValue()) + " " + tempTrack.getUnit());
			// revert conversion
			tempTrack.setRegularValueWithConvertors(usesConvertors);

			// All four start positive on every refresh. updateErrorState may then turn them
			// negative, and updateButtonColor marks the active mode, so this order matters.
			GlobalFunctions.setButtonStyle(buttonUp, ButtonStyle.IMAGE_POSITIVE);
			GlobalFunctions.setButtonStyle(buttonRight, ButtonStyle.IMAGE_POSITIVE);
			GlobalFunctions.setButtonStyle(buttonDown, ButtonStyle.IMAGE_POSITIVE);
			GlobalFunctions.setButtonStyle(buttonLeft, ButtonStyle.IMAGE_POSITIVE);

			this.updateErrorState();
			this.updateButtonColor();
		}
	}

	@Override
	public void notifyListener(GapQueryData queryData) {
		// Only completed queries count. Other states of requests 9 and 8 are ignored.
		if (queryData.getRequest() == 9 && queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			this.isToolReady = true;
			if (getView() != null) {
				// Asks for a fresh layout now that the tool is ready.
				getView().requestLayout();
			}
		}

		if (queryData.getRequest() == 8 && queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			this.overlayVisible(false);
			// Request 8 comes from tryStop, so its completion finishes the stop and returns to the
			// main menu.
			this.getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		}
	}

	/**
	 * The four pushes use codes 1 (Up) through 4 (Left). Each is sent on touch down, with no
	 * connection check.
	 */
	private void pressedUp() {
		GapProtocolModel.pushSuspensionButton(1);
	}

	private void pressedRight() {
		GapProtocolModel.pushSuspensionButton(2);
	}

	private void pressedDown() {
		GapProtocolModel.pushSuspensionButton(3);
	}

	private void pressedLeft() {
		GapProtocolModel.pushSuspensionButton(4);
	}

	private void releaseButton() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			// Code 0 is the release, sent on finger lift through the click listener. Nothing is
			// sent while the Bluetooth model reports no connection.
			GapProtocolModel.pushButton(0);
		}
	}

	// Sends a protocol stop request; the fragment is switched once the request is answered.
	private void tryStop() {
		// Views are hidden and isLeaving is set right away, so further back presses pass through
		// even before the reply arrives.
		GapProtocolModel.request(8, this);
		this.areViewsHidden(true);
		this.isLeaving = true;
		this.loadingTextView.setVisibility(View.VISIBLE);
		this.loadingTextView.setText(this.getResources().getString(R.string.quitting));
	}

	// If views should be hidden, hide them. Otherwise display them.
	private void areViewsHidden(boolean hidden) {
		// INVISIBLE keeps every view's space, so the layout does not shift when the controls come
		// back.
		int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
		line1.setVisibility(visibility);
		line2.setVisibility(visibility);
		line3.setVisibility(visibility);
		line4.setVisibility(visibility);
		leftline.setVisibility(visibility);
		middleLine.setVisibility(visibility);
		rightLine.setVisibility(visibility);
		warningTextView.setVisibility(visibility);
		buttonUp.setVisibility(visibility);
		buttonRight.setVisibility(visibility);
		buttonDown.setVisibility(visibility);
		buttonLeft.setVisibility(visibility);
		imageView.setVisibility(visibility);
		tab.setVisibility(visibility);
	}

	// Update stuff related to warnings
	private void updateErrorState() {
		// The normal state is ignition on and not cooling. This clears any warning and resets the
		// overheat tracking for the next episode.
		if (!GapProtocolModel.heightControl().isCooling() && GapProtocolModel.heightControl().isOn()) {
			this.wasWarned = false;
			this.warningTextView.setText("");
			this.overheatCounter = 0;
		} else {
			// check overheat
			if (GapProtocolModel.heightControl().isCooling()) {
				overheatCounter++;

				// The cooling text appears on the 60th consecutive cooling refresh. The dialog
				// opens only on the first such refresh per episode.
				if (overheatCounter >= 60) {
					this.warningTextView.setText(this.getResources().getString(R.string.suspension_cooling_title));

					if (!this.wasWarned) {
						this.wasWarned = true;

						AppLogging.log(AppLogging.LOG_GUI, 1, "Warning overheat");
						CustomDialog dialog = new CustomDialog(getBaseActivity(), this.getResources().getString(R.string.warning_string), this.getResources().getString(R.string.suspension_cooling_message), null, DialogButtons.CONTINUE);

						dialog.setPositiveButton(this.getResources().getString(R.string.ok_string), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							}
						});
						dialog.create();
					}
				}
			} else {
				overheatCounter = 0;
			}

			// check ignition
			if (!GapProtocolModel.heightControl().isOn()) {
				this.warningTextView.setText(this.getResources().getString(R.string.suspension_ignition_off));
				this.line1.setText(this.getResources().getString(R.string.NA_string));
				this.line2.setText(this.getResources().getString(R.string.NA_string));
				this.line3.setText(this.getResources().getString(R.string.NA_string));
				this.line4.setText(this.getResources().getString(R.string.NA_string));
			}

			// In any abnormal state, all buttons are shown negative. updateButtonColor runs next
			// and can still mark the mode button pressed.
			GlobalFunctions.setButtonStyle(buttonUp, ButtonStyle.IMAGE_NEGATIVE);
			GlobalFunctions.setButtonStyle(buttonRight, ButtonStyle.IMAGE_NEGATIVE);
			GlobalFunctions.setButtonStyle(buttonDown, ButtonStyle.IMAGE_NEGATIVE);
			GlobalFunctions.setButtonStyle(buttonLeft, ButtonStyle.IMAGE_NEGATIVE);
		}
	}


	private void updateButtonColor() {
		// Counts refreshes while a push is pending and clears it after PUSH_TIMEOUT calls, for
		// example on call 500.
		if (this.buttonPushed != HeightControlButtonState.HEIGHT_CONTROL_NO_MODE) {
			this.buttonPushedTimeout++;

			if (this.buttonPushedTimeout >= this.PUSH_TIMEOUT) {
				this.buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
				this.buttonPushedTimeout = 0;
			}
		} else {
			this.buttonPushedTimeout = 0;
		}

		Button blinkingButton = null;
		Button highlightedButton = null;

		// The serial mode picks at most one button. Plain modes mark it pressed steadily, and the
		// _SWITCH modes make it flash.
		switch (GapProtocolModel.heightControl().getSerialMode()) {
			case HEIGHT_CONTROL_UNKNOWN:
				// don't keep it
				GapProtocolModel.heightControl().setSerialMode(HeightControlButtonState.HEIGHT_CONTROL_NO_MODE);
				break;
			case HEIGHT_CONTROL_OFFROAD:
				blinkingButton = this.buttonUp;
				break;
			case HEIGHT_CONTROL_STANDARD:
				blinkingButton = this.buttonRight;
				break;
			case HEIGHT_CONTROL_ACCESS:
				blinkingButton = this.buttonDown;
				break;
			case HEIGHT_CONTROL_BUMP:
				blinkingButton = this.buttonLeft;
				break;
				
			case HEIGHT_CONTROL_OFFROAD_SWITCH:
				highlightedButton = this.buttonUp;
				break;
			case HEIGHT_CONTROL_STANDARD_SWITCH:
				highlightedButton = this.buttonRight;
				break;
			case HEIGHT_CONTROL_ACCESS_SWITCH:
				highlightedButton = this.buttonDown;
				break;
			case HEIGHT_CONTROL_BUMP_SWITCH:
				highlightedButton = this.buttonLeft;
				break;
			default:
				blinkingButton = null;
				highlightedButton = null;
				break;
		}

		if (blinkingButton != null) {
			GlobalFunctions.setButtonStyle(blinkingButton, ButtonStyle.IMAGE_PRESSED);
		}

		if (highlightedButton != null) {
			this.flashingInterval++;
			// With an interval of 40, counter values 1 to 19 show positive and 20 to 39 show
			// pressed. At 40 it resets to 0 and this method sets no style, so the style set
			// earlier in the refresh stays.
			if (this.flashingInterval < FLASHING_INTERVAL_MS / 2) {
				GlobalFunctions.setButtonStyle(highlightedButton, ButtonStyle.IMAGE_POSITIVE);
			} else if (this.flashingInterval < FLASHING_INTERVAL_MS) {
				GlobalFunctions.setButtonStyle(highlightedButton, ButtonStyle.IMAGE_PRESSED);
			} else {
				this.flashingInterval = 0;
			}
			// Any flashing mode cancels a pending push right away.
			this.buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
		}
	}

	@Override
	public SuspensionFragment getThis() {
		return this;
	}

	/**
	 * Gives every child the same box: the background image's aspect fitted inside the available
	 * space and centred by xOffset and yOffset. The image layer and the controls above it then
	 * line up.
	 */
	public class SuspensionViewGroup extends ViewGroup {
		int xOffset;
		int yOffset;
		Drawable mainImage;

		public SuspensionViewGroup(Context context) {
			this(context, null);
		}

		public SuspensionViewGroup(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SuspensionViewGroup(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		void setDrawable(Drawable mainImage) {
			this.mainImage = mainImage;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			final int intrinsicWidth = mainImage.getIntrinsicWidth();
			final int intrinsicHeight = mainImage.getIntrinsicHeight();

			final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
			this.xOffset = 0;
			this.yOffset = 0;

			// compare the available size against a 640x1136 reference screen
			final float heightRatio = originalHeight / 1136.0f;
			final float widthRatio = originalWidth / 640.0f;
			int newWidth;
			int newHeight;

			if (heightRatio != widthRatio) {
				if (heightRatio > widthRatio) {
					// Case A: Image should be scaled by width
					newHeight = intrinsicHeight * originalWidth / intrinsicWidth;
					this.yOffset = (originalHeight - newHeight) / 2;
					newWidth = originalWidth;
				} else {
					// Case B: Image should be scaled by height
					newWidth = intrinsicWidth * originalHeight / intrinsicHeight;
					this.xOffset = (originalWidth - newWidth) / 2;
					newHeight = originalHeight;
				}
			} else {
				newWidth = originalWidth;
				newHeight = originalHeight;
			}

			// Children are forced to exactly the fitted size, while the group keeps the full
			// available size. The leftover margins are what the offsets centre in.
			measureChildren(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			setMeasuredDimension(originalWidth, originalHeight);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Child coordinates are relative to this group, so left and top are not needed.
				// Every child is stacked at the same offset with its measured size.
				child.layout(this.xOffset, this.yOffset, this.xOffset + child.getMeasuredWidth(), this.yOffset + child.getMeasuredHeight());
			}
		}
	}
}
