/*
 * Builds a panel that edits a pair of start and stop trigger records for one linked value. The
 * panel has an enable checkbox, a buzzer checkbox, before and after time offset fields, two
 * comparison radio buttons, and a value field. The value field takes a signed number in mode 0, or
 * a state name picked from a wheel dialog otherwise. The constructor creates the widgets, attaches
 * listeners, lays everything out disabled, then loads the records, so the listeners already run
 * while the stored values are filled in and write edits straight into both records. Changes to the
 * checkboxes and radio buttons notify the shared car data model with TRIGGER_CHANGED, except while
 * the enable-box handler is moving the radio buttons itself.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.canVibrate;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createCheckbox;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createEditText;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createHorizontalLayout;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createLabel;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createVerticalLayout;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createView;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createWheelView;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.getDIP;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.useLightDisplayMode;

public class TriggerEventView extends LinearLayout
{
	/**
	 * Activity used to build every widget and dialog and to drop keyboard focus before the state
	 * picker opens.
	 */
	private final BaseActivity ctx;
	/**
	 * Taken from the start record once; 0 means a numeric threshold, any other value means a state
	 * name chosen from the wheel.
	 */
	private int mode;
	private RadioGroup group;
	private CheckBox box;
	private CheckBox buzzerBox;
	private EditText valueField;
	private EditText beforeOffsetField;
	private EditText afterOffsetField;
	private RadioButton rbtn1;
	private RadioButton rbtn2;
	/**
	 * 1 selects the first button (greater-or-equal, or equal in state mode) and 2 the second
	 * (lower-or-equal, or not-equal), matching the drawables chosen in redrawButton.
	 */
	private int radioSelected;

	private TextView valueLabel;
	private TextView boxLabel;
	private TextView buzzerBoxLabel;
	private TextView afterOffsetLabel;
	private TextView beforeOffsetLabel;

	private TriggerData startTriggerData;
	private TriggerData stopTriggerData;
	/**
	 * Linked value whose states feed the picker; while it is null the enable box is forced back to
	 * unchecked.
	 */
	private ValueData selectedValue;
	/**
	 * While true, update sends no TRIGGER_CHANGED, so radio changes made from inside the
	 * enable-box handler do not each notify.
	 */
	private boolean selfSetting;
	private IOPickerAdapter adapter;

	public TriggerEventView(BaseActivity activity, TriggerData start, TriggerData stop)
	{
		super(activity);
		ctx = activity;
		mode = start.getMode();

		String event = getResources().getString(R.string.event_string);
		beforeOffsetLabel = createLabel(activity, getResources().getString(R.string.second_before_string),
				LabelStyle.STANDARD_CENTERED);
		beforeOffsetLabel.setPadding(0, 0, getDIP(activity, 14), 0);
		afterOffsetLabel = createLabel(activity, getResources().getString(R.string.second_after_string),
				LabelStyle.STANDARD_CENTERED);
		valueField = createEditText(activity, "", EditTextStyle.WITH_BACKGROUND);
		valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		beforeOffsetField = createEditText(activity, "", EditTextStyle.WITH_BACKGROUND);
		beforeOffsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		beforeOffsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		afterOffsetField = createEditText(activity, "", EditTextStyle.WITH_BACKGROUND);
		afterOffsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		afterOffsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// In mode 0 the field gets a signed decimal keyboard; otherwise it is not focusable, so a
		// tap reaches the click listener that opens the state wheel instead of the keyboard.
		if (mode == 0) //number
		{
			valueField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		else
		{
			valueField.setFocusable(false);
		}

		box = createCheckbox(activity, "");
		buzzerBox = createCheckbox(activity, "");
		valueLabel = createLabel(activity, String.format("%s : ", getResources().getString(R.string.than_string)),
				LabelStyle.STANDARD_CENTERED);
		boxLabel = createLabel(activity, event, LabelStyle.STANDARD_CENTERED);
		buzzerBoxLabel = createLabel(activity, getResources().getString(R.string.buzzer_string),
				LabelStyle.STANDARD_CENTERED);
		// The buttons carry no text; what they show comes only from the drawables set in
		// redrawButton.
		rbtn1 = GlobalFunctions.createRadioButton(activity, "", true);
		rbtn2 = GlobalFunctions.createRadioButton(activity, "", true);

		// Listeners go on before setTriggers, so its setChecked and setText calls pass through the
		// handlers, copy the stored values back into the records and enable the controls when the
		// trigger is on.
		setListener();
		createLayout();
		setTriggers(start, stop);
	}

	private void createLayout()
	{
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getDIP(ctx, 160)));

		// Every control starts disabled; the enable-box handler turns them on, and the enable box
		// itself only becomes usable once setTriggers finds a linked value.
		valueField.setEnabled(false);
		valueLabel.setEnabled(false);
		beforeOffsetField.setEnabled(false);
		afterOffsetField.setEnabled(false);
		beforeOffsetLabel.setEnabled(false);
		afterOffsetLabel.setEnabled(false);
		rbtn1.setEnabled(false);
		rbtn2.setEnabled(false);
		buzzerBox.setEnabled(false);
		buzzerBoxLabel.setEnabled(false);
		box.setEnabled(false);
		boxLabel.setEnabled(false);

		adapter = new IOPickerAdapter(ctx);

		// Default comparison until setTriggers replaces it with the stored one.
		radioSelected = 1; //greater equal button
		LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getDIP(ctx, 40));
		LayoutParams editLayoutParams = new LayoutParams(getDIP(ctx, 60), getDIP(ctx, 40));
		LayoutParams checkBoxLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getDIP(ctx, 40));
		LayoutParams radioParams = new LayoutParams(getDIP(ctx, 35), getDIP(ctx, 35));
		LayoutParams checkParams = new LayoutParams(getDIP(ctx, 35), getDIP(ctx, 35));

		LinearLayout checkBoxLayout = createHorizontalLayout(ctx);
		checkBoxLayout.setGravity(Gravity.CENTER_VERTICAL);
		checkBoxLayout.addView(boxLabel, checkBoxLabelParams);
		checkBoxLayout.addView(box, checkParams);
		// The weights 1 and 4 on the two outer fillers split spare width 1:4, e.g. 100dp spare
		// puts 20dp before the buzzer label and 80dp after the buzzer box.
		checkBoxLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		checkBoxLayout.addView(buzzerBoxLabel, checkBoxLabelParams);
		checkBoxLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
		checkBoxLayout.addView(buzzerBox, checkParams);
		checkBoxLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 4));

		LinearLayout offsetLayout = createHorizontalLayout(ctx);
		offsetLayout.setGravity(Gravity.CENTER_VERTICAL);
		offsetLayout.addView(beforeOffsetField, editLayoutParams);
		offsetLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
		offsetLayout.addView(beforeOffsetLabel, labelLayoutParams);
		offsetLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
		offsetLayout.addView(afterOffsetField, editLayoutParams);
		offsetLayout.addView(createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
		offsetLayout.addView(afterOffsetLabel, labelLayoutParams);

		LinearLayout valueLayout = createHorizontalLayout(ctx);
		group = new RadioGroup(ctx);
		group.setOrientation(RadioGroup.HORIZONTAL);
		group.addView(rbtn1, radioParams);
		group.addView(rbtn2, radioParams);
		valueLayout.addView(group);

		valueLayout.setGravity(Gravity.CENTER_VERTICAL);
		valueLayout.addView(new View(ctx), new LinearLayout.LayoutParams(getDIP(ctx, 10), LayoutParams.MATCH_PARENT));
		valueLayout.addView(valueLabel, labelLayoutParams);
		valueLayout.addView(valueField, new LayoutParams(getDIP(ctx, 150), getDIP(ctx, 40)));

		// Height 0 with weight 1 lets the three rows share the 160dp container equally, about 53dp
		// each, with 15dp margins on both sides.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		layoutParams.setMargins(getDIP(ctx, 15), 0, getDIP(ctx, 15), 0);

		LinearLayout both = createVerticalLayout(ctx);
		both.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getDIP(ctx, 160)));
		both.addView(checkBoxLayout, layoutParams);
		both.addView(offsetLayout, layoutParams);
		both.addView(valueLayout, layoutParams);
		// With the box still unchecked, this draws both comparison buttons grey.
		redrawButton();

		addView(both);
	}

	private void setTriggers(TriggerData start, TriggerData stop)
	{
		// Without a linked value nothing is loaded: the record fields stay null, the text watchers
		// return early and the enable box stays disabled.
		if (start.getLinkedLV() == null)
		{
			return;
		}

		startTriggerData = start;
		stopTriggerData = stop;

		selectedValue = startTriggerData.getLinkedLV();
		box.setEnabled(true);
		boxLabel.setEnabled(true);

		// Restored before the box is checked, so the box handler marks the stored comparison
		// rather than the default.
		radioSelected = startTriggerData.getGreaterEqual();

		// A trigger of -1 means off; checking the box here makes the handler rewrite start to 0
		// and stop to 1.
		box.setChecked(startTriggerData.getTrigger() != -1);
		buzzerBox.setChecked(startTriggerData.isBuzz());
		// The after field is filled first, so the sum check in the before-offset watcher sees
		// both stored offsets.
		afterOffsetField.setText(stopTriggerData.getTimeOffsetString());
		beforeOffsetField.setText(startTriggerData.getTimeOffsetString());
		// Mode 0 shows the number as formatted by %s, mode 1 shows the state name, and any other
		// mode leaves the field empty.
		if (startTriggerData.getMode() == 0)
		{
			valueField.setText(String.format("%s", startTriggerData.getValue()));
		}
		else if (startTriggerData.getMode() == 1)
		{
			valueField.setText(startTriggerData.getState());
		}

		// The stop record's triggered flags are cleared every time the view loads it.
		stopTriggerData.setTriggered(false);
		stopTriggerData.setTriggeredConst(false);
	}

	private void redrawButton()
	{
		// An option gets the black or white icon (per light display mode) only when the box is
		// checked and it is the selected one; every other case shows grey.
		if (mode == 0)
		{
			if (box.isChecked() && radioSelected == 1)
			{
				rbtn1.setButtonDrawable(useLightDisplayMode() ? R.drawable.greater_or_equal_black : R.drawable.greater_or_equal_white);
				// If the button was not already checked, this fires its listener, which calls
				// redrawButton again; the second pass finds it checked, so the repeat stops after
				// one round.
				rbtn1.setChecked(true);
			}
			else
			{
				rbtn1.setButtonDrawable(R.drawable.greater_or_equal_grey);
			}

			if (box.isChecked() && radioSelected == 2)
			{
				rbtn2.setButtonDrawable(useLightDisplayMode() ? R.drawable.lower_or_equal_black : R.drawable.lower_or_equal_white);
				rbtn2.setChecked(true);
			}
			else
			{
				rbtn2.setButtonDrawable(R.drawable.lower_or_equal_grey);
			}
		}
		else
		{
			if (box.isChecked() && radioSelected == 1)
			{
				rbtn1.setButtonDrawable(useLightDisplayMode() ? R.drawable.equal_black_small : R.drawable.equal_white_small);
				rbtn1.setChecked(true);
			}
			else
			{
				rbtn1.setButtonDrawable(R.drawable.equal_grey);
			}

			if (box.isChecked() && radioSelected == 2)
			{
				rbtn2.setButtonDrawable(useLightDisplayMode() ? R.drawable.not_equal_black : R.drawable.not_equal_white);
				rbtn2.setChecked(true);
			}
			else
			{
				rbtn2.setButtonDrawable(R.drawable.not_equal_grey);
			}
		}
	}

	private void setListener()
	{
		beforeOffsetField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (startTriggerData == null)
				{
					return;
				}
				// Empty text and text that will not parse both count as 0.
				float offset = beforeOffsetField.getText().toString().isEmpty() ? 0 : parseOrZero(beforeOffsetField.getText().toString());
				float after = afterOffsetField.getText().toString().isEmpty() ? 0 : parseOrZero(afterOffsetField.getText().toString());

				// Example: before 0.5 and after 0.4 sum to 0.9, which is below 1, so the box is
				// unchecked, disabling the fields and setting both triggers to -1, and a warning
				// dialog opens; the before offset is still stored below.
				if (box.isChecked() && offset + after < 1)
				{
					box.setChecked(false);
					AppLogging.log(AppLogging.LOG_GUI, 1, "Warning bad start end");
					CustomDialog dialog = new CustomDialog(ctx, getResources().getString(R.string.warning_string), ctx.getResources()
							.getString(R.string.event_warning), null, DialogButtons.CONTINUE);
					dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
					dialog.create();
				}
				startTriggerData.setTimeOffset(offset);
			}
		});

		afterOffsetField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only the before-offset watcher checks the sum, so shrinking the after offset
				// alone raises no warning.
				if (stopTriggerData == null)
				{
					return;
				}
				float offset = afterOffsetField.getText().toString().isEmpty() ? 0 : parseOrZero(afterOffsetField.getText().toString());
				stopTriggerData.setTimeOffset(offset);
			}
		});

		valueField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (startTriggerData == null || stopTriggerData == null)
				{
					return;
				}
				// A lone minus sign typed while starting a negative number is stored as 0. In
				// state mode this number is unused and the raw text is stored as the state
				// instead.
				float newValue =
						mode == 0 && !valueField.getText().toString().isEmpty() && !valueField.getText().toString().equals("-")
								? parseOrZero(valueField.getText().toString()) : 0;

				if (mode == 0)
				{
					startTriggerData.setValue(newValue);
					stopTriggerData.setValue(newValue);
				}
				else
				{
					startTriggerData.setState(valueField.getText().toString());
					stopTriggerData.setState(valueField.getText().toString());
				}
			}
		});

		// In mode 0 a click only drops focus; in state mode the wheel lists the linked value's
		// states, and Select copies the current item into the field, whose watcher stores it in
		// both records.
		valueField.setOnClickListener(view -> {
			ctx.forceLoseFocus();
			if (mode == 1)
			{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Selection dialog");
				WheelView ioTextView = createWheelView(ctx, WheelViewStyle.DIALOG);
				ioTextView.setViewAdapter(adapter);

				CustomDialog dialog = new CustomDialog(ctx, getResources().getString(R.string.states), ctx.getResources()
						.getString(R.string.select_state), null, ioTextView, DialogButtons.CONTINUE);
				dialog.setPositiveButton(getResources().getString(R.string.select_string), view2 -> {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select");
					valueField.setText(adapter.getItemText(ioTextView.getCurrentItem()));
				});
				dialog.create();
			}
		});

		rbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// When the other button becomes checked, this one reports false; only the newly
				// checked button changes radioSelected and the records.
				if (b)
				{
					radioSelected = 1;
					startTriggerData.setGreaterEqual(radioSelected);
					stopTriggerData.setGreaterEqual(radioSelected);
				}
				redrawButton();
				update();
			}
		});

		rbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (b)
				{
					radioSelected = 2;
					startTriggerData.setGreaterEqual(radioSelected);
					stopTriggerData.setGreaterEqual(radioSelected);
				}

				redrawButton();
				update();
			}
		});

		buzzerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// The warning is raised only when the buzzer is switched on while the user wants
				// neither vibration nor sound.
				if (b && !GlobalFunctions.userWantsVibration() && !GlobalFunctions.userWantsSound())
				{
					showWarning();
				}
				if (startTriggerData != null)
				{
					startTriggerData.setBuzz(b);
				}
				if (stopTriggerData != null)
				{
					stopTriggerData.setBuzz(b);
				}

				update();
			}
		});

		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (box.isChecked())
				{
					// Start uses trigger 0 and stop uses trigger 1; unchecking sets both to -1.
					startTriggerData.setTrigger(0);
					stopTriggerData.setTrigger(1);
				}
				else
				{
					startTriggerData.setTrigger(-1);
					stopTriggerData.setTrigger(-1);
				}

				// While the box is being turned on, the radio setChecked calls below fire their
				// listeners without notifying; the single update at the end sends one
				// notification.
				selfSetting = b;

				// Checking with no linked value is undone; the nested setChecked(false) reruns
				// this handler, which sets both triggers back to -1.
				if (b && selectedValue == null)
				{
					box.setChecked(false);
					b = false;
				}

				// Mirrors radioSelected onto the group, so re-enabling restores the last chosen
				// comparison.
				if (b)
				{
					if (radioSelected == 1)
					{
						rbtn1.setChecked(true);
						rbtn2.setChecked(false);
					}
					else if (radioSelected == 2)
					{
						rbtn1.setChecked(false);
						rbtn2.setChecked(true);
					}
				}

				beforeOffsetField.setEnabled(b);
				afterOffsetField.setEnabled(b);
				valueField.setEnabled(b);
				rbtn1.setEnabled(b);
				rbtn2.setEnabled(b);
				buzzerBox.setEnabled(b);
				buzzerBoxLabel.setEnabled(b);
				beforeOffsetLabel.setEnabled(b);
				afterOffsetLabel.setEnabled(b);
				valueLabel.setEnabled(b);

				redrawButton();
				selfSetting = false;
				update();
			}
		});
	}

	/**
	 * The only path by which this view announces trigger edits to the shared model.
	 */
	private void update()
	{
		if (!selfSetting)
		{
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
		}
	}

	/**
	 * Float.parseFloat accepts text like "1.5" or "-2"; text it rejects, such as "." or "-",
	 * yields 0 instead of throwing out of a text watcher.
	 */
	private static float parseOrZero(String text)
	{
		try
		{
			return Float.parseFloat(text);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * The shown flag lives in the shared model, so once set, later buzzer enables from any view
	 * using that model show nothing.
	 */
	private void showWarning()
	{
		if (CarDataModel.getSharedInstance().isWarningShown())
		{
			return;
		}

		CarDataModel.getSharedInstance().setWarningShown(true);

		AppLogging.log(AppLogging.LOG_GUI, 1, "Vibration warning");
		// Devices that can vibrate get the message naming both sound and vibration; others get the
		// sound-only message.
		String warning =
				canVibrate() ? getResources().getString(R.string.buzzer_no_sound_nor_vibration_warning) : getResources().getString(
						R.string.buzzer_no_sound_warning);

		CustomDialog dialog = new CustomDialog(ctx, getResources().getString(R.string.warning_string), warning, null, DialogButtons.CONTINUE);
		dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
		dialog.create();
	}

	/**
	 * Unchecking fires the box handler, which turns the triggers off and disables the controls if
	 * the box was checked. The cleared fields then store 0 offsets and an empty value or state in
	 * any records still held. With selectedValue null, the box cannot be switched back on.
	 */
	public void reset()
	{
		box.setChecked(false);
		afterOffsetField.setText("");
		beforeOffsetField.setText("");
		valueField.setText("");
		valueLabel.setText(String.format("%s :", getResources().getString(R.string.than_string)));
		selectedValue = null;
	}

	/**
	 * Reads selectedValue at every call, so the wheel follows whatever value is linked when the
	 * dialog opens.
	 */
	private class IOPickerAdapter extends AbstractWheelTextAdapter
	{
		private IOPickerAdapter(Context context)
		{
			super(context);
		}

		@Override
		public int getItemsCount()
		{
			// With no linked value the wheel still gets one item, shown as empty text.
			if (selectedValue != null)
			{
				return selectedValue.getStates().size();
			}
			return 1;
		}

		@Override
		protected CharSequence getItemText(int index)
		{
			if (selectedValue != null)
			{
				return selectedValue.getStates().get(index).getStateName();
			}
			return "";
		}
	}
}
