/*
 * Renders one piece of a gauge's value as auto-fitting text, chosen by the text data's type
 * string. "static" shows the configured expression even when there is no value. The other types
 * need a ValueData. They show its name, its unit, or its current or wanted value, either raw or
 * clamped to the definition's range. The "step" type shows a fixed percentage point of that range
 * instead. Numbers are scaled by the definition's multiplier and then passed through formatValue.
 * An unknown type leaves the text unchanged.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTextData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;

import java.util.Locale;

/**
 * Specific view for the gauge text
 *
 */
public class GaugeTextView extends GaugeVisualView {

	private final GaugeTextData textData;
	private final AutoFitTextView text;

	public GaugeTextView(Context context, GaugeView gaugeView, GaugeTextData gaugeData) {
		super(context, gaugeView, gaugeData);
		this.textData = gaugeData;
		this.text = GlobalFunctions.createAutoFitLabel(this.getContext(), "", LabelStyle.STANDARD_CENTERED);
		this.text.setTag(gaugeData.getId());
		this.view = this.text;
		this.addView(this.text);
	}

	@Override
	public void initialize() {
		if (this.textData.getFont() != null) {
			this.text.setTypeface(this.textData.getFont());
		}
		this.text.setGravity(this.textData.getAlign());
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selection is shown as the label's checked state, in addition to the base handling.
		this.text.setChecked(selected);
	}

	@Override
	public void updateValues() {
		ValueData value = this.gaugeView.getValue();
		GaugeValueDefinitionData valuedefinition = this.gaugeView.getValueDefinitionData();

		if (this.textData.getType().equals("static")) {
			this.text.setText(this.textData.getValue().expression);
		} else if (value != null) {
			// The bounds are converted with the value's floatValueAsInt so they can be compared
			// with raw integer values; without a definition both bounds are 0.
			int minvalue = (valuedefinition != null) ? value.floatValueAsInt(valuedefinition.getMin().number) : 0;
			int maxvalue = (valuedefinition != null) ? value.floatValueAsInt(valuedefinition.getMax().number) : 0;

			switch (this.textData.getType()) {
				case "name":
					this.text.setText(value.getName());
					break;
				case "unit":
					this.text.setText(value.getUnit());
					break;
				case "current":
					this.text.setText(this.formatValue(value.valueAsFloat((int) value.getCurrentValue().get(0)) * valuedefinition.getMultiplier().number));
					break;
				case "current_limited": {
					int currentvalue = (int) value.getCurrentValue().get(0);
					currentvalue = Math.min(currentvalue, maxvalue);
					// The value is clamped to max first and then to min.
					currentvalue = Math.max(minvalue, currentvalue);
					this.text.setText(this.formatValue(value.valueAsFloat(currentvalue) * valuedefinition.getMultiplier().number));
					break;
				}
				case "wanted":
					this.text.setText(this.formatValue(value.valueAsFloat(value.getWantedIOValue()) * valuedefinition.getMultiplier().number));
					break;
				case "wanted_limited": {
					int wantedvalue = value.getWantedIOValue();
					wantedvalue = Math.min(wantedvalue, maxvalue);
					wantedvalue = Math.max(minvalue, wantedvalue);
					this.text.setText(this.formatValue(value.valueAsFloat(wantedvalue) * valuedefinition.getMultiplier().number));
					break;
				}
				case "step": {
					// Example: step value 25, min 0, max 200 and multiplier 1 give 0 + 200 × 0.25
					// = 50.
					float percent = (this.textData.getValue().number / 100.0f);
					float spread = (valuedefinition.getMax().number - valuedefinition.getMin().number);
					float resultvalue = (valuedefinition.getMin().number + (spread * percent)) * valuedefinition.getMultiplier().number;
					this.text.setText(this.formatValue(resultvalue));
					break;
				}
			}
		}
	}

	private String formatValue(float number) {
		ValueData value = this.gaugeView.getValue();
		GaugeValueDefinitionData valuedefinition = this.gaugeView.getValueDefinitionData();

		// The number -123456 is checked both as a raw number and after the value's own conversion;
		// either match returns the NA_string resource instead of digits.
		if ((number == value.valueAsFloat(-123456)) || (number == -123456)) {
			return this.getResources().getString(R.string.NA_string);
		} else {
			int decimals = value.getMaxDecimals();
			// A definition decimals of -1 keeps the value's own count. Example: 2 decimals give
			// the pattern "%.2f", so 50 becomes "50.00", formatted with a fixed locale.
			if (valuedefinition.getMaxDecimals().number != -1) {
				decimals = (int) valuedefinition.getMaxDecimals().number;
			}
			return String.format(Locale.CANADA, "%." + decimals + "f", number);
		}
	}
}
