/*
 * Binds a horizontal or vertical seek bar to the wanted value of the gauge's ValueData, together
 * with optional plus and minus buttons found by tag in the gauge. The bar's progress is an offset
 * from the value definition's minimum, so progress 0 means the minimum and the bar's maximum is
 * max minus min. Every progress change, button press or outside update goes through
 * updateValueFromSlider. That method snaps the value to the minimum interval, caps it at the
 * maximum, writes it back to the bar and stores it as the wanted value. Without a value definition
 * the bar keeps its default range and nothing is written.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.VerticalSeekBar;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSliderData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;

import java.util.List;

/**
 * Specifics about the slider box.
 *
 */
public class GaugeSliderView extends GaugeVisualView {

	private final GaugeSliderData sliderData;
	private final SeekBar sliderBar;

	public GaugeSliderView(Context context, GaugeView gaugeView, GaugeSliderData gaugeData) {
		super(context, gaugeView, gaugeData);
		this.sliderData = gaugeData;

		// Any orientation other than the exact string "vertical" gives a horizontal bar.
		if (gaugeData.getOrientation().equals("vertical")) {
			this.sliderBar = new VerticalSeekBar(this.getContext());
		} else {
			this.sliderBar = new SeekBar(this.getContext());
		}
		this.sliderBar.setTag(gaugeData.getId());
		this.view = this.sliderBar;
		this.addView(this.sliderBar);
	}

	@Override
	public void initialize() {
		this.sliderBar.setProgressDrawable(GlobalFunctions.getDrawable(this.getContext(), R.drawable.progress_style));
		this.sliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				GaugeSliderView.this.updateValueFromSlider();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		GaugeValueDefinitionData valuedefinition = this.gaugeView.getValueDefinitionData();
		if (valuedefinition != null) {
			// Example: min 10 and max 50 give a bar range of 0 to 40.
			this.sliderBar.setMax((int)(valuedefinition.getMax().number - valuedefinition.getMin().number));
		}

		// view buttons, increment, decrement
		this.setSliderButtonListener(this.sliderData.getPlusButtonId(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaugeValueDefinitionData valuedefinition = GaugeSliderView.this.gaugeView.getValueDefinitionData();
				if (valuedefinition != null) {
					int progress = GaugeSliderView.this.sliderBar.getProgress();
					progress += (int) valuedefinition.getMinInterval().number;
					// The result is capped at the bar's range; a minimum interval of 0 leaves the
					// progress unchanged.
					progress = Math.min(progress, (int) (valuedefinition.getMax().number - valuedefinition.getMin().number));

					GaugeSliderView.this.sliderBar.setProgress(progress);
					GaugeSliderView.this.updateValueFromSlider();
				}
			}
		});
		this.setSliderButtonListener(this.sliderData.getMinusButtonId(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaugeValueDefinitionData valuedefinition = GaugeSliderView.this.gaugeView.getValueDefinitionData();
				if (valuedefinition != null) {
					int progress = GaugeSliderView.this.sliderBar.getProgress();
					progress -= (int) valuedefinition.getMinInterval().number;
					// The result is floored at progress 0, which stands for the minimum value.
					progress = Math.max(progress, 0);

					GaugeSliderView.this.sliderBar.setProgress(progress);
					GaugeSliderView.this.updateValueFromSlider();
				}
			}
		});
	}

	/**
	 * Empty override, so the base class's selection handling is not run for sliders.
	 */
	@Override
	public void setSelected(boolean selected) {
	}

	@Override
	public void updateValues() {
		ValueData value = this.gaugeView.getValue();
		GaugeValueDefinitionData valuedefinition = this.gaugeView.getValueDefinitionData();

		if ((valuedefinition != null) && (value != null)) {
			// Setting a different progress fires onProgressChanged, which snaps the value and
			// stores it back through updateValueFromSlider.
			this.sliderBar.setProgress(value.getWantedIOValue() - (int)valuedefinition.getMin().number);
		}
	}

	private void updateValueFromSlider() {
		ValueData value = this.gaugeView.getValue();
		GaugeValueDefinitionData valuedefinition = this.gaugeView.getValueDefinitionData();
		if (valuedefinition != null) {
			int resultValue = this.sliderBar.getProgress() + (int)valuedefinition.getMin().number;
			// Snapping uses integer division on the full value, not on its offset from min.
			// Example: min 10, interval 5 and progress 23 give 33, then 30, so the progress
			// becomes 20. Negative values round toward zero.
			if (valuedefinition.getMinInterval().number != 0) {
				resultValue = (resultValue / (int)valuedefinition.getMinInterval().number) * (int)valuedefinition.getMinInterval().number;
			}
			resultValue = Math.min(resultValue, (int)valuedefinition.getMax().number);

			// Writing the snapped progress back keeps the bar in step with the stored value;
			// onProgressChanged only runs again when this actually changes the progress.
			this.sliderBar.setProgress(resultValue - (int)valuedefinition.getMin().number);

			if (value != null) {
				value.setWantedIOValue(resultValue);
			}
		}
	}

	private void setSliderButtonListener(String id, OnClickListener listener) {
		if (id != null) {
			// Only the first view with the tag is used, and it must be a Button. A null id or no
			// match leaves the button without a listener.
			List<View> list = this.gaugeView.findViewWithTagRecursively(id);
			if (list.size() > 0) {
				Button button = (Button)list.get(0);
				button.setOnClickListener(listener);
			}
		}
	}

}
