/*
 * Edits one trigger (start, stop or buzzer, chosen by the data's type) by binding a TriggerData to
 * an enable checkbox, two comparison radio buttons, an offset field and a value field. The
 * constructor builds the widgets, attaches listeners, lays everything out disabled, and only then
 * loads the data through setTrigger, so loading fires the same listeners a user would. Each
 * listener writes its edit back into the TriggerData and ends in update, which notifies the shared
 * CarDataModel with TRIGGER_CHANGED. In mode 0 the value is a number compared with
 * greater-or-equal or lower-or-equal icons; otherwise it is a state name picked from a wheel
 * dialog and compared with equal or not-equal icons.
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
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

public class TriggerStartStopView extends LinearLayout {

    /**
     * Activity used as the Context for every widget factory and asked to drop focus before the
     * state picker opens.
     */
    private final BaseActivity ctx;
    private EditText offsetField;
    private EditText valueField;

    /**
     * Mode 0 means a typed numeric value; any other mode makes the value field non-focusable and
     * switches the comparison icons to equal/not-equal.
     */
    private int mode;

    private CheckBox box, buzzerBox;
    private TextView offsetLabel;
    private TextView valueLabel;
    private TextView boxLabel;
    private TextView buzzerBoxLabel;
    private RadioGroup group;
    private RadioButton rbtn1, rbtn2;
    private TriggerData triggerData;

    /**
     * 1 selects the first radio button and 2 the second; the same number is written to TriggerData
     * through setGreaterEqual.
     */
    private int radioSelected;
    /**
     * Types 0, 1 and 2 pick the start, stop or buzzer strings; type 2 also gets the loop toggle
     * instead of the buzzer checkbox and its label ahead of the offset field.
     */
    private int type;

    /**
     * Linked value whose states fill the picker; it stays null until setTrigger finds a linked
     * value, and reset sets it back to null.
     */
    private ValueData selectedValue;
    private IOPickerAdapter adapter;

    /**
     * Loaded from the data only for type 2, and kept across unchecking the trigger box so
     * re-checking restores the loop state.
     */
    private boolean repeat;
    /**
     * While true, update sends no TRIGGER_CHANGED notification.
     */
    private boolean selfSetting;

    /**
     * Loop toggle for the buzzer type, drawn through its background image because redrawButton
     * removes its button drawable.
     */
    private CheckBox buzzAlways;

    public TriggerStartStopView(BaseActivity ctx, TriggerData td) {
        super(ctx);
        this.ctx = ctx;
        mode = td.getMode();
        type = td.getType();
        // The label and offsetLabel are only assigned for types 0 to 2, so the layout code below
        // needs a type in that range.
        String btn = "";
        if (type == 0) {
            btn = getResources().getString(R.string.start_string);
            offsetLabel = GlobalFunctions.createLabel(ctx, getResources().getString(R.string.second_before_string), LabelStyle.STANDARD_CENTERED);
        } else if (type == 1) {
            btn = getResources().getString(R.string.stop_string);
            offsetLabel = GlobalFunctions.createLabel(ctx, getResources().getString(R.string.second_after_string), LabelStyle.STANDARD_CENTERED);
        } else if (type == 2) {
            btn = getResources().getString(R.string.buzzer_string);
            offsetLabel = GlobalFunctions.createLabel(ctx, getResources().getString(R.string.for_string), LabelStyle.STANDARD_CENTERED);
        }

        valueField = GlobalFunctions.createEditText(ctx, "", EditTextStyle.WITH_BACKGROUND);
        valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        offsetField = GlobalFunctions.createEditText(ctx, "", EditTextStyle.WITH_BACKGROUND);
        offsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Mode 0 opens a signed decimal keyboard; otherwise the field cannot take focus, so a tap
        // reaches the click listener that opens the state picker.
        if (mode == 0) {
            valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            valueField.setFocusable(false);
        }

        // Offsets are unsigned, so no sign flag here.
        offsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        box = GlobalFunctions.createCheckbox(ctx, "");

        buzzerBox = GlobalFunctions.createCheckbox(ctx, "");

        boxLabel = GlobalFunctions.createLabel(ctx, btn, LabelStyle.STANDARD_CENTERED);
        buzzerBoxLabel = GlobalFunctions.createLabel(ctx, getResources().getString(R.string.buzzer_string),
            LabelStyle.STANDARD_CENTERED);

        valueLabel = GlobalFunctions.createLabel(ctx, String.format("%s : ",
            getResources().getString(R.string.than_string)), LabelStyle.STANDARD_CENTERED);
        buzzAlways = new CheckBox(ctx);

        rbtn1 = GlobalFunctions.createRadioButton(ctx, "", true);
        rbtn2 = GlobalFunctions.createRadioButton(ctx, "", true);

        // Listeners go on before setTrigger, so loading the data runs them: checking the box
        // enables the inputs and writing the offset text parses it back into the data.
        setListener();
        createLayout();

        setTrigger(td);
    }

    /*
     * View design
     */
    private void createLayout() {
        // Stacks two rows in a 110 dip vertical layout: row one holds the trigger checkbox, the
        // buzzer checkbox or loop toggle, and the offset field with its label; row two holds the
        // comparison radio group and the value field. Every input starts disabled, and the trigger
        // box listener enables them once the trigger is checked.
        setOrientation(VERTICAL);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
            GlobalFunctions.getDIP(ctx, 110));

        this.setLayoutParams(lp);

        // Disable edit to avoid unwanted entries
        valueField.setEnabled(false);
        offsetField.setEnabled(false);
        rbtn1.setEnabled(false);
        rbtn2.setEnabled(false);
        buzzAlways.setEnabled(false);
        buzzerBox.setEnabled(false);
        offsetLabel.setEnabled(false);
        valueLabel.setEnabled(false);
        buzzerBoxLabel.setEnabled(false);
        boxLabel.setEnabled(false);
        box.setEnabled(false);
        buzzerBox.setEnabled(false);

        offsetLabel.setGravity(Gravity.CENTER_VERTICAL);
        offsetField.setGravity(Gravity.CENTER_VERTICAL);

        // The adapter reads selectedValue on every query, so it already reflects whatever
        // setTrigger loads later.
        adapter = new IOPickerAdapter(ctx);
        // Default selection until setTrigger loads getGreaterEqual from the data.
        radioSelected = 1;
        // layouts

        // check layout
        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60),
            GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams lple = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams lprb = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 35),
            GlobalFunctions.getDIP(ctx, 35));
        LinearLayout.LayoutParams lpbox = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 35),
            GlobalFunctions.getDIP(ctx, 35));

        LinearLayout.LayoutParams lploop = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32),
            GlobalFunctions.getDIP(ctx, 32));

        // A 4 dip margin around the 32 dip loop toggle sets it slightly apart from the 35 dip
        // checkboxes.
        int inset = GlobalFunctions.getDIP(ctx, 4);
        lploop.setMargins(inset, inset, inset, inset);

        LinearLayout ll1 = GlobalFunctions.createHorizontalLayout(ctx);
        ll1.setGravity(Gravity.CENTER_VERTICAL);

        ll1.addView(boxLabel, lple);
        ll1.addView(box, lpbox);
        ll1.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(
            GlobalFunctions.getDIP(ctx, 7), LayoutParams.MATCH_PARENT));

        // Start and stop rows get a buzzer checkbox; the buzzer row shows the loop toggle in its
        // place.
        if (type == 0 || type == 1) {
            ll1.addView(buzzerBoxLabel, lple);
            ll1.addView(buzzerBox, lpbox);
        } else {
            ll1.addView(buzzAlways, lploop);
        }
        ll1.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(
            GlobalFunctions.getDIP(ctx, 7), LayoutParams.MATCH_PARENT));

        // For type 2 the label comes before the offset field; for the other types the field comes
        // first and the label follows it.
        if (type == 2) {
            ll1.addView(offsetLabel, lpl);
            ll1.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(
                GlobalFunctions.getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
            ll1.addView(offsetField, lpf);
        } else {
            ll1.addView(offsetField, lpf);
            ll1.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(
                GlobalFunctions.getDIP(ctx, 5), LayoutParams.MATCH_PARENT));
            ll1.addView(offsetLabel, lpl);
        }

        LinearLayout ll2 = GlobalFunctions.createHorizontalLayout(ctx);
        ll2.setGravity(Gravity.CENTER_VERTICAL);

        group = new RadioGroup(ctx);

        group.setOrientation(LinearLayout.HORIZONTAL);

        group.addView(rbtn1, lprb);
        group.addView(rbtn2, lprb);
        ll2.addView(group);

        ll2.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 10), LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams lpll = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 150),
            GlobalFunctions.getDIP(ctx, 40));

        ll2.addView(valueLabel, lpl);
        ll2.addView(valueField, lpll);

        // Zero height with weight 1 makes the two rows share the 110 dip height equally, 55 dip
        // each.
        LinearLayout.LayoutParams lpll1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

        lpll1.setMargins(GlobalFunctions.getDIP(ctx, 15), 0, GlobalFunctions.getDIP(ctx, 15), 0);

        LinearLayout vertical = GlobalFunctions.createVerticalLayout(ctx);
        vertical.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
            GlobalFunctions.getDIP(ctx, 110)));
        vertical.addView(ll1, lpll1);
        vertical.addView(ll2, lpll1);

        addView(vertical);

        // redrawButton ends in update, so building the view already sends one TRIGGER_CHANGED
        // notification.
        redrawButton();
        buzzAlways.invalidate();

    }

    /*
     * Model setup
     */
    private void setTrigger(TriggerData td) {
        // Without a linked value the data is never kept, so the text watchers ignore edits and the
        // trigger box stays disabled.
        if (td.getLinkedLV() == null) {
            return;
        }
        triggerData = td;
        selectedValue = triggerData.getLinkedLV();
        boxLabel.setEnabled(true);
        box.setEnabled(true);

        radioSelected = triggerData.getGreaterEqual();
        // A trigger of -1 means disabled; checking the box fires its listener, which writes the
        // type back as the trigger and enables the inputs.
        box.setChecked(triggerData.getTrigger() != -1);

        if (type == 2) {
            repeat = triggerData.isRepeat();
        }

        // Checking this runs the buzzer listener, which for types 0 and 1 shows the warning
        // instead of storing the flag when neither vibration nor sound is wanted.
        buzzerBox.setChecked(triggerData.isBuzz());

        // setText runs the offset watcher, which parses the same text back into the time offset.
        offsetField.setText(triggerData.getTimeOffsetString());

        // Mode 1 shows the stored state name; any other non-zero mode leaves the field empty.
        if (triggerData.getMode() == 0) {
            valueField.setText(String.format("%s", triggerData.getValue()));
        } else if (triggerData.getMode() == 1) {
            valueField.setText(triggerData.getState());
        }

        redrawButton();
    }

    private void redrawButton() {
        // Only the selected button of a checked trigger gets the black or white icon, chosen by
        // display mode; all others are grey. Example: mode 0, box checked, radioSelected 2 gives a
        // grey greater-or-equal on rbtn1 and a coloured lower-or-equal on rbtn2. setChecked may
        // re-enter this method through the radio listener, but the second pass finds the button
        // already checked, fires nothing, and the recursion stops.
        if (mode == 0) {
            if (box.isChecked() && radioSelected == 1) {
                rbtn1.setButtonDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.greater_or_equal_black
                    : R.drawable.greater_or_equal_white);
                rbtn1.setChecked(true);
            } else {
                rbtn1.setButtonDrawable(R.drawable.greater_or_equal_grey);
            }
            if (box.isChecked() && radioSelected == 2) {
                rbtn2.setButtonDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.lower_or_equal_black
                    : R.drawable.lower_or_equal_white);
                rbtn2.setChecked(true);
            } else {
                rbtn2.setButtonDrawable(R.drawable.lower_or_equal_grey);
            }

        } else {
            if (box.isChecked() && radioSelected == 1) {
                rbtn1.setButtonDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.equal_black_small
                    : R.drawable.equal_white_small);
                rbtn1.setChecked(true);
            } else {
                rbtn1.setButtonDrawable(R.drawable.equal_grey);
            }
            if (box.isChecked() && radioSelected == 2) {
                rbtn2.setButtonDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.not_equal_black
                    : R.drawable.not_equal_white);
                rbtn2.setChecked(true);
            } else {
                rbtn2.setButtonDrawable(R.drawable.not_equal_grey);
            }
        }

        // The button drawable is removed so the loop toggle shows only its background, coloured
        // when the trigger is checked and repeat is on.
        if (type == 2) {
            buzzAlways.setButtonDrawable(null);
            if (box.isChecked() && repeat) {
                buzzAlways.setBackgroundResource(GlobalFunctions.useLightDisplayMode() ? R.drawable.loop_text_black
                    : R.drawable.loop_text_white);
                buzzAlways.setChecked(true);
            } else {
                buzzAlways.setBackgroundResource(R.drawable.loop_text_gray);
            }
        }

        // Every redraw notifies the model, including redraws caused by radio listeners.
        update();

    }

    /*
     * Event Listeners
     */
    private void setListener() {
        offsetField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null until setTrigger has accepted data with a linked value.
                if (triggerData == null) {
                    return;
                }
                // An empty field or a lone "." counts as 0, because Float.parseFloat throws on
                // both; "2.5" stores 2.5.
                float value = 0;
                if (type == 3 && repeat) {
                    value = 1;
                } else {
                    if (!offsetField.getText().toString().isEmpty()
                            && !offsetField.getText().toString().equals(".")) {
                        value = Float.parseFloat(offsetField.getText().toString());
                    }
                }
                triggerData.setTimeOffset(value);

            }
        });
        valueField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (triggerData == null) {
                    return;
                }

                // The partial entries "-", "." and "-." count as 0, so typing a negative decimal
                // does not throw midway; "-.5" then parses to -0.5.
                float value = 0;
                if (mode == 0 && !valueField.getText().toString().isEmpty()
                        && !valueField.getText().toString().equals("-")
                        && !valueField.getText().toString().equals(".")
                        && !valueField.getText().toString().equals("-.")) {
                    value = Float.parseFloat(valueField.getText().toString());
                }
                // Outside mode 0 the raw text is stored as the state name, with no parsing.
                if (mode == 0) {
                    triggerData.setValue(value);
                } else {
                    triggerData.setState(valueField.getText().toString());
                }

            }
        });
        valueField.setOnClickListener(v -> {
            // Focus is dropped from other fields before the picker dialog opens.
            ctx.forceLoseFocus();
            if (mode == 1) {
                // The wheel lists the linked value's state names through the adapter.
                WheelView view = GlobalFunctions.createWheelView(ctx, WheelViewStyle.DIALOG);
                view.setViewAdapter(adapter);
                view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                view.setPadding(0, 0, GlobalFunctions.getDIP(ctx, 10), 0);

                AppLogging.log(AppLogging.LOG_GUI, 1, "Select state dialog");

                CustomDialog selectStateDialog = new CustomDialog(getContext(), getResources().getString(
                    R.string.states), getResources().getString(R.string.select_state), null, view, DialogButtons.CONTINUE);

                selectStateDialog.setPositiveButton(getResources().getString(R.string.select_string),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select");
                            // Writing the chosen name into the field runs its text watcher, which
                            // stores it with setState.
                            valueField.setText(adapter.getItemText(view.getCurrentItem()));
                        }

                    });
                // With back and outside-touch cancelling off, the dialog closes only through its
                // button.
                selectStateDialog.setCancelableOnBack(false);
                selectStateDialog.setCancelableOnTouchOutside(false);

                selectStateDialog.create();

            }
        });
        // On check, the chosen index is stored in the data; the redraw also runs on uncheck, which
        // greys the icon.
        rbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton bv, boolean checked) {
                if (checked) {
                    radioSelected = 1;
                    triggerData.setGreaterEqual(radioSelected);
                }
                redrawButton();
            }
        });
        rbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton bv, boolean checked) {
                if (checked) {
                    radioSelected = 2;
                    triggerData.setGreaterEqual(radioSelected);
                }
                redrawButton();
            }
        });
        // Only the buzzer type reacts. Turning the loop on swaps the offset label to the frequency
        // string; turning it off restores the duration string and marks the trigger as played.
        buzzAlways.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton bv, boolean checked) {
                if (type == 2) {
                    if (checked) {
                        repeat = true;
                        triggerData.setRepeat(true);
                        offsetLabel.setText(getResources().getString(R.string.freq_string));

                    } else {
                        repeat = false;
                        triggerData.setRepeat(false);

                        triggerData.setPlayed(true);
                        offsetLabel.setText(getResources().getString(R.string.for_string));
                    }
                    redrawButton();
                }

            }
        });
        // The buzz flag is stored when unchecking, for the buzzer type, or when vibration or sound
        // is wanted; otherwise only the warning is shown and the data is not written.
        buzzerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton bv, boolean checked) {

                if (!checked || type == 2 || GlobalFunctions.userWantsVibration()
                        || GlobalFunctions.userWantsSound()) {

                    triggerData.setBuzz(checked);

                } else {
                    showWarning();

                }

            }
        });

        // The trigger id is written first, as the type when checked or -1 when not. For the buzzer
        // type with neither vibration nor sound wanted, the warning appears and the method returns
        // before the inputs are enabled.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton bv, boolean checked) {
                if (box.isChecked()) {
                    triggerData.setTrigger(type);
                } else {
                    triggerData.setTrigger(-1);
                }
                if (checked && type == 2 && !GlobalFunctions.userWantsVibration()
                        && !GlobalFunctions.userWantsSound()) {
                    showWarning();
                    return;
                }
                // A trigger without a linked value cannot be enabled
                if (checked && selectedValue == null) {
                    // This nested setChecked re-enters the listener with false, which disables the
                    // inputs; this call then continues with false as well.
                    box.setChecked(false);
                    checked = false;
                }
                // Re-checking restores the radio selection from radioSelected and the loop toggle
                // from the kept repeat flag.
                if (checked) {
                    if (radioSelected == 1) {
                        rbtn1.setChecked(true);
                        rbtn2.setChecked(false);
                    } else if (radioSelected == 2) {
                        rbtn1.setChecked(false);
                        rbtn2.setChecked(true);
                    }
                    buzzAlways.setChecked(repeat);
                } else {
                    // The loop listener clears repeat; it is kept so that re-checking restores it.
                    boolean keepRepeat = repeat;
                    buzzAlways.setChecked(false);
                    repeat = keepRepeat;
                    // Clearing the group fires both radio listeners with false, which only redraw
                    // the icons grey.
                    group.clearCheck();

                }

                // Every input follows the trigger box, enabled when checked and disabled when not.
                offsetField.setEnabled(checked);
                valueField.setEnabled(checked);
                valueLabel.setEnabled(checked);
                offsetLabel.setEnabled(checked);
                rbtn1.setEnabled(checked);
                rbtn2.setEnabled(checked);
                buzzerBox.setEnabled(checked);
                buzzAlways.setEnabled(checked);
                buzzerBoxLabel.setEnabled(checked);
                update();
            }
        });

    }

    /**
     * Single exit point for change notifications, used by redrawButton and the trigger box
     * listener.
     */
    private void update() {
        if (!selfSetting) {
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
        }

    }

    private void showWarning() {
        // The shown flag lives on the shared model and is set before the dialog is built, so every
        // later call in any view returns here while it stays set.
        if (CarDataModel.getSharedInstance().isWarningShown()) {
            return;
        }
        CarDataModel.getSharedInstance().setWarningShown(true);

        // The message depends on whether the device can vibrate.
        String msg = GlobalFunctions.canVibrate() ? getResources().getString(R.string.buzzer_no_sound_nor_vibration_warning)
            : getResources().getString(R.string.buzzer_no_sound_warning);

        AppLogging.log(AppLogging.LOG_GUI, 1, "Vibration dialog");

        CustomDialog warningDialog = new CustomDialog(getContext(), getResources().getString(R.string.warning_string),
            msg, null, DialogButtons.CONTINUE);

        warningDialog.setPositiveButton(getResources().getString(R.string.ok_string), new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            }
        });

        // The dialog closes only through its OK button, which just logs the press.
        warningDialog.setCancelableOnBack(false);
        warningDialog.setCancelableOnTouchOutside(false);

        warningDialog.create();

    }

    /*
     * Help functions
     */
    public void reset() {
        // Unchecking runs the trigger box listener, which disables the inputs; clearing the fields
        // runs the text watchers, which write 0 or an empty state.
        box.setChecked(false);
        offsetField.setText("");
        valueField.setText("");
        valueLabel.setText(String.format("%s :", getResources().getString(R.string.than_string)));
        // With no linked value the picker falls back to a single empty item.
        selectedValue = null;
    }

    /*
     * Adapter
     */
    private class IOPickerAdapter extends AbstractWheelTextAdapter {

        /**
         * Constructor
         * 
         * @param c
         *            context
         */
        protected IOPickerAdapter(Context c) {
            super(c);
        }

        @Override
        public int getItemsCount() {
            // With no linked value the wheel gets one item instead of none, and getItemText
            // returns an empty string for it.
            if (selectedValue != null) {
                return selectedValue.getStates().size();
            } else {
                return 1;
            }
        }

        @Override
        protected CharSequence getItemText(int index) {

            if (selectedValue != null) {
                // The index is taken straight from the wheel position, so it must lie within the
                // states list counted above.
                return selectedValue.getStates().get(index).getStateName();
            } else {

                return "";
            }
        }
    }

}
