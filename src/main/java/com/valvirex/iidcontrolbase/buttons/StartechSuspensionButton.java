package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import java.util.Locale;

/**
 * Custom Button class for Startech Suspension Panel popup.
 */
public class StartechSuspensionButton extends PaddedButton {

    // region Member Variables

    /**
     * Type Name of this class for storing in shared preferences
     */
    private final String type = "StartechSuspensionButton";
    /**
     * Context in which button is in
     */
    private Context context;
    /**
     * Button ID
     */
    private int flag;
    /**
     * Whether the value accepted in the settings popup differs from the current height
     */
    private boolean valueChanged = false;
    /**
     * Current value of the slider
     */
    private double value;
    /**
     * Saves a previous value if the OK button is not pressed in the settings popup
     */
    private double oldValue;
    /**
     * Handles messages from the protocol
     */
    private GapProtocolListener listener;
    /**
     * Text of this button
     */
    private String text;

    public static final int UP_FLAG = 0;
    public static final int MID_FLAG = 1;
    public static final int DOWN_FLAG = 2;
    // endregion

    // region Initializers

    /**
     * @see Button#Button(Context)
     */
    public StartechSuspensionButton(Context context) { super(context); }

    /**
     * Constructor with the context of button, listener and a flag
     */
    public StartechSuspensionButton(Context context, GapProtocolListener listener, int flag) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Set action on long click
        this.setOnLongClickListener(arg0 -> {
            // Returning true consumes the long press, so a plain click is not also delivered.
            editValue((Button)arg0);
            return true;
        });

        //Set color of this button from the theme attribute
        this.setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_startech_button));

        // Set default values according to the flag
        this.flag = flag;
        GlobalFunctions.setButtonStyle(this, ButtonStyle.TEXT_LARGE);
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
        // Stored heights are kept in whole mm under the flag as key ("0", "1", "2").
        // Float.MIN_VALUE marks "never saved", which brings in the defaults below. UP_FLAG gets no
        // default here because its value is forced to 0 just after.
        Float v = sp.getFloat("" + flag, Float.MIN_VALUE);
        if (v == Float.MIN_VALUE) {
            switch (flag) {
                case MID_FLAG: v = -20.0f; break;
                case DOWN_FLAG: v = -30.0f; break;
            }
        }
        double val = v;
        if (this.flag == UP_FLAG) {
            this.text = getResources().getString(R.string.startech_standard_button);
            val = 0.0;
        }
        // Heights arrive in mm and are held in the display unit. oldValue starts equal, so a
        // cancelled first edit goes back to this value.
        this.oldValue = this.value = convert(val);
        // Adding 0.0 leaves the value as it is but still clamps it to the min/max heights and
        // formats it. For UP_FLAG the overridden setText keeps the standard label instead.
        this.setText(getTextForValue(0.0));
    }
    // endregion

    // region Getters and Setters

    /**
     * Returns the boolean indicating whether this buttons value has changed in the settings popup or not
     * @return valueChanged
     */
    public boolean isValueChanged() {
        return valueChanged;
    }

    /**
     * Returns the current slider value
     * @return value
     */
    public double getValue() { return value; }

    /**
     * Returns the current slider value in mm
     * @return valuemm
     */
    public int getMmValue() {
        double d = value;
        UnitConversionData data = CarDataModel.getSharedInstance().getConversionTypes().get("mm");
        if (data != null) {
            // This converts from the preference unit to mm
            d = data.convertFrom(value);
        }
        // "%.0f" rounds half up to a whole number, so 12.5 mm gives 13 and -12.5 gives -13. The
        // fixed locale keeps the digits parseable by Integer.parseInt, whatever the device locale.
        int v = Integer.parseInt(String.format(Locale.CANADA, "%.0f", d));
        return v;
    }

    /**
     * Sets the current slider value
     * @param value current slider value
     */
    public void setValue(double value) {
        // The argument is taken in mm, not in the display unit. It is converted before being shown
        // and saved.
        this.value = convert(value);
        this.setText(addUnit(this.value));
        saveValue();
    }

    /**
     * Returns the ID of this button
     * @return flag
     */
    public int getFlag() { return flag; }
    // endregion

    // region Controller-Logic Functions

    /**
     * Converts a value in mm to the preferred display unit
     * @param v Value that needs to be converted
     * @return Converted value
     */
    private double convert(double v) {
        UnitConversionData data = CarDataModel.getSharedInstance().getConversionTypes().get("mm");
        if (data != null) {
            // This converts from mm to the preference unit
            v = data.convertTo(v);
        }
        return v;
    }

    /**
     * Sets the text of this Button. The standard button keeps its own text.
     * @param text Text of the button
     */
    public void setText(String text) {
        // The standard button's label never changes. Other buttons show the text they are given.
        if (flag != UP_FLAG) {
            this.text = text;
        }
        super.setText(this.text);
    }

    /**
     * Saves the value and sends it as the suspension height. Returns false without sending if
     * the value is outside the min and max heights.
     */
    public boolean sendQuerry() {

        // Check min and Max heights
        if (flag != UP_FLAG) {
            // The bounds are compared in whole mm after rounding, not in the display unit.
            if (CarDataModel.getSharedInstance().getStartechMinHeight() > getMmValue() || CarDataModel.getSharedInstance().getStartechMaxHeight() < getMmValue()) {
                return false;
            }
        }

        // The new value is committed as the baseline and valueChanged is cleared before sending.
        // This happens whether or not the protocol call succeeds.
        saveValue();
        oldValue = value;
        valueChanged = false;
        //Send the height to the Startech suspension height control
        GapProtocolModel.startechHeightControl(1, getMmValue(), listener);
        return true;
    }

    /**
     * Save sliders current state to shared preferences
     */
    private void saveValue() {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Saved as rounded mm, so an inch value read back in the constructor can land slightly off
        // from the one that was saved.
        editor.putFloat("" + flag, getMmValue());
        editor.apply();
    }

    /**
     * Opens up a popup showing this buttons current value and settings when button is long pressed.
     * @param b button which was pressed
     */
    private void editValue(Button b) {

        // Don't do anything on long press if this is the standard button
        if (flag == UP_FLAG)
            return;

        AppLogging.log(AppLogging.LOG_GUI, 1, "Long Press " + flag);

        LinearLayout vl = GlobalFunctions.createVerticalLayout(context);
        vl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Three horizontal Layouts
        LinearLayout hl1 = GlobalFunctions.createHorizontalLayout(context);
        hl1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 80)));
        hl1.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout hl2 = GlobalFunctions.createHorizontalLayout(context);
        hl2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 80)));
        hl2.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout hl3 = GlobalFunctions.createHorizontalLayout(context);
        hl3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 80)));
        hl3.setGravity(Gravity.CENTER_HORIZONTAL);

        // Value label
        TextView title = GlobalFunctions.createLabel(context, getTextForValue(0.0), LabelStyle.LARGE_CENTERED);

        //Increment button
        Button plusButton = GlobalFunctions.createButtonWithImage(context, R.drawable.arrow_up_black_hd);
        //Decrement button
        Button minusButton = GlobalFunctions.createButtonWithImage(context, R.drawable.arrow_down_black_hd);
        //Set layout params
        plusButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 80), GlobalFunctions.getDIP(context, 80)));
        minusButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 80), GlobalFunctions.getDIP(context, 80)));
        title.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 80), LinearLayout.LayoutParams.MATCH_PARENT)));

        //Increment button action
        final TextView titleLabel = title;
        plusButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed +");
            incrementValue(titleLabel);
        });

        //Decrement button action
        minusButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed -");
            decrementValue(titleLabel);
        });

        //Set Maximum height button
        Button maxButton = GlobalFunctions.createButton(context, String.format(Locale.CANADA, "Max: %s", addUnit(convert(CarDataModel.getSharedInstance().getStartechMaxHeight()))), ButtonStyle.TEXT_LARGE);
        //Set Minimum Suspension Height button
        Button minButton = GlobalFunctions.createButton(context, String.format(Locale.CANADA, "Min: %s", addUnit(convert(CarDataModel.getSharedInstance().getStartechMinHeight()))), ButtonStyle.TEXT_LARGE);
        // Maximum button action
        maxButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Max");
            // Max and Min set the value directly from the stored bounds, with no rounding step in
            // between.
            value = convert(CarDataModel.getSharedInstance().getStartechMaxHeight());
            titleLabel.setText(addUnit(value));
        });
        // Minimum button action
        minButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Min");
            value = convert(CarDataModel.getSharedInstance().getStartechMinHeight());
            titleLabel.setText(addUnit(value));
        });

        // Create padding
        TextView p1 = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        maxButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.8f));
        minButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.8f));
        p1.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), 1.8f));
        TextView p2 = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        p2.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .14f));
        TextView p3 = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        p3.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .13f));
        TextView p4 = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        p4.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .14f));

        // Add horizontal layouts to base layout
        hl1.addView(p2);
        hl1.addView(plusButton);
        hl1.addView(maxButton);
        hl2.addView(p3);
        hl2.addView(title);
        hl2.addView(p1);
        hl3.addView(p4);
        hl3.addView(minusButton);
        hl3.addView(minButton);
        vl.addView(hl1);
        vl.addView(hl2);
        vl.addView(hl3);

        // Generate the dialog
        CustomDialog dialog = new CustomDialog(context, vl, DialogButtons.CONTINUE_ABORT);

        // OK button action
        dialog.setPositiveButton("", v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            oldValue = value;
            // The check compares formatted strings, so a difference smaller than the display
            // precision (1 mm or 0.1 in) counts as unchanged. Both sides go through addUnit, so
            // they use the same locale and unit.
            valueChanged = !titleLabel.getText().toString().equalsIgnoreCase(addUnit(convert(CarDataModel.getSharedInstance().getStartechHeight())));
            // This goes through the overridden setText, so the button keeps the text shown in the
            // popup.
            b.setText(titleLabel.getText().toString());
            CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAP_STARTECH_BUTTON_UPDATE);
        });

        // Cancel button action
        dialog.setNegativeButton("", v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
            // The +/-, Max and Min buttons change value while the popup is open. Cancel has to
            // restore the last committed value.
            value = oldValue;
        });

        // With back and outside touches blocked, the popup can only close through OK or Cancel.
        // That guarantees value is either committed or rolled back.
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);

        dialog.create();
    }

    /**
     * Called when the increment button is hit on the settings popup
     * @param v title button whose text is being changed
     */
    private void incrementValue(TextView v) {
        // The step unit is picked with the same "in" test as addUnit, so the step always matches
        // the unit on the label.
        if (!CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
            //Use 1mm increment if text displays mm
            text = getTextForValue(1.0);
        } else {
            //If using inches then use 0.1inch increment
            text = getTextForValue(0.1);
        }
        // This also overwrites the text field without showing it on the button. The button text
        // changes only on OK.
        v.setText(text);
    }

    /**
     * Called when the decrement button is hit on the settings popup
     * @param v title button whose text is being changed
     */
    private void decrementValue(TextView v) {
        if (!CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
            //Use 1mm decrement if text displays mm
            text = getTextForValue(-1.0);
        } else {
            //If using inches then use 0.1inches decrement
            text = getTextForValue(-0.1);
        }
        v.setText(text);
    }

    /**
     * @param i Value to add to the current height value
     * @return Current height value + i with the unit at the end, ie. "60mm"
     */
    private String getTextForValue(double i) {
        // The standard button only formats the offset given and never changes value.
        if (flag == UP_FLAG) {
            // if this is the standard button, just return the adjustment value
            return addUnit(i);
        } else {
            // else adjust the value and return
            value += i;
            //If Max or Min is set, clamp the height to it
            if (CarDataModel.getSharedInstance().getStartechMinHeight() != -123456 && value < convert(CarDataModel.getSharedInstance().getStartechMinHeight())) {
                // The bounds are held in mm and converted to the display unit before the
                // comparison. Only one bound is applied per call.
                value = convert(CarDataModel.getSharedInstance().getStartechMinHeight());
            } else if (CarDataModel.getSharedInstance().getStartechMaxHeight() != -123456 && value > convert(CarDataModel.getSharedInstance().getStartechMaxHeight())) {
                value = convert(CarDataModel.getSharedInstance().getStartechMaxHeight());
            }
            // This returns the clamped value. The +/- buttons therefore stop at the bounds instead
            // of going past them.
            return addUnit(value);
        }
    }

    /**
     * Formats a value with the preferred unit
     * @return String in the form "60mm" or "2.4in"
     */
    private String addUnit(double val) {

        // Display formatting uses the device locale, so inch values may show a comma as the
        // decimal mark.
        if (!CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
            //Use mm unless inches are preferred
            return String.format(Locale.getDefault(), "%.0fmm", val);
        } else {
            //Otherwise set unit to inches
            return String.format(Locale.getDefault(), "%.1fin", val);
        }
    }
    // endregion
}
