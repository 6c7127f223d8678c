/*
 * Shows a gauge element as an ImageView whose background is the configured drawable and whose
 * foreground can be replaced by the live value's icon. Trigger events tint the background
 * drawable, either with one solid color or with a color blended between two colors by where the
 * current value lies between the trigger's low and high values. resetEvents clears that tint.
 * Selection tints the foreground image with the theme's selected or idle text color. The light or
 * normal drawable is picked again on each call, so the display mode at that moment decides which
 * drawable gets tinted.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeImageData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;

/**
 * Specific image view for the gauge
 *
 */
public class GaugeImageView extends GaugeVisualView {

	private final ImageView image;
	private final GaugeImageData imageData;

	public GaugeImageView(Context context, GaugeView gaugeView, GaugeImageData gaugeData) {
		super(context, gaugeView, gaugeData);
		this.imageData = gaugeData;
		this.image = new ImageView(this.getContext());
		this.image.setTag(gaugeData.getId());
		// Registers the ImageView as this gauge element's main view in the inherited field.
		this.view = this.image;
		this.addView(this.image);
	}

	@Override
	public void initialize() {
		this.image.setBackground(this.getDrawable());
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			// ImageView.setColorFilter tints the image content and not the background, so
			// selection tints and trigger tints do not overwrite each other.
			this.image.setColorFilter(GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_text_selected));
		} else {
			this.image.setColorFilter(GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_text_idle));
		}
	}

    @Override
    public void updateValues() {
        ValueData value = this.gaugeView.getValue();
        // Only gauges flagged as icons show the value's icon; otherwise the foreground image is
        // left as it is.
        if ((value != null) && (this.imageData.isIcon())) {
            this.image.setImageDrawable(value.getIcon());
        }
    }

	@Override
	public void resetEvents() {
		super.resetEvents();
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			// The tint was set on the drawable object itself, so it stays there until it is
			// cleared here; the drawable is then assigned as background again.
			drawable.setColorFilter(null);
			this.image.setBackground(drawable);
		}
	}

	@Override
	public void onChangeColorEvent(GaugeTriggerData trigger, GaugeChangeColorEventData event) {
		super.onChangeColorEvent(trigger, event);
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			this.setColorFilter(event.getColor());
		}
	}

	@Override
	public void onColorGradientEvent(GaugeTriggerData trigger, GaugeColorGradientEventData event) {
		super.onColorGradientEvent(trigger, event);
		ValueData value = this.gaugeView.getValue();
		if (value == null) { return; }

		// Only the first current value is used, truncated to int. Example: low 0, high 100 and
		// current 25 give a percentage of 0.25, so a red channel going from 0 to 200 becomes 50.
		int current = (int)value.getCurrentValue().get(0);
		float lowValue = trigger.getLowValue().number;
		float highValue = trigger.getHighValue().number;
		float percentage = (current - lowValue) / (highValue - lowValue);

		// Each of the four channels is blended separately with the same percentage.
		int a = (int) this.getProgressedColorComponent(Color.alpha(event.getStartColor()), Color.alpha(event.getEndColor()), percentage);
		int r = (int) this.getProgressedColorComponent(Color.red(event.getStartColor()), Color.red(event.getEndColor()), percentage);
		int g = (int) this.getProgressedColorComponent(Color.green(event.getStartColor()), Color.green(event.getEndColor()), percentage);
		int b = (int) this.getProgressedColorComponent(Color.blue(event.getStartColor()), Color.blue(event.getEndColor()), percentage);
		int color = Color.argb(a, r, g, b);

		this.setColorFilter(color);
	}

	private void setColorFilter(int color) {
		if (this.getDrawable() != null) {
			Drawable drawable = this.getDrawable();
			// SRC_IN keeps the drawable's alpha shape and replaces its colors with the given
			// color.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			this.image.setBackground(drawable);
		}
	}

	private Drawable getDrawable() {
		if (GlobalFunctions.useLightDisplayMode() && this.imageData.getDrawableLight() != null) {
			return this.imageData.getDrawableLight();
		} else if (this.imageData.getDrawable() != null) {
			return this.imageData.getDrawable();
		}
		return null;
	}

	private float getProgressedColorComponent(float a, float b, float percentage) {
		float dif = b - a;
		return a + (dif * percentage);
	}

}
