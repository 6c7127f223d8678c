package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualData;

/**
 * One element of a gauge (image, text, slider, clock, tune icon or group of gauges). The gauge
 * places it by the frame of its data; the subclass puts its own view (view) inside. While the
 * gauge is being edited a tap on the element selects it for editing instead of reaching the
 * element.
 */
public abstract class GaugeVisualView extends FrameLayout {

    /** The gauge the element belongs to. */
    protected final GaugeView gaugeView;
    /** The element's description. */
    protected final GaugeVisualData visualData;
    /** The subclass's own view, filling the element. */
    protected View view;

    public GaugeVisualView(Context context, GaugeView gaugeView, GaugeVisualData data) {
        super(context);
        this.gaugeView = gaugeView;
        this.visualData = data;
    }

    public GaugeVisualData getVisualData() {
        return visualData;
    }

    /**
     * Sets the element up once it is placed in its gauge.
     */
    public abstract void initialize();

    /**
     * Shows the current state of the gauge's value.
     */
    public abstract void updateValues();

    /**
     * Takes changed settings into account: the gauge binds its value and settings again.
     */
    public void reloadSettings() {
        gaugeView.reloadSettings();
    }

    /**
     * Undoes the trigger events applied at the last update; called before triggers are checked.
     */
    public void resetEvents() {
    }

    /**
     * A trigger aimed at this element is active and asks for one colour.
     */
    public void onChangeColorEvent(GaugeTriggerData trigger, GaugeChangeColorEventData event) {
    }

    /**
     * A trigger aimed at this element is active and asks for a colour along a gradient.
     */
    public void onColorGradientEvent(GaugeTriggerData trigger, GaugeColorGradientEventData event) {
    }

    /**
     * A selected element is marked with a light wash of the selection colour.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            int color = GlobalFunctions.colorForAttribute(getContext(), R.attr.color_text_selected);
            setForeground(new android.graphics.drawable.ColorDrawable(
                    Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color))));
        } else {
            setForeground(null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While editing, the element itself takes every touch.
        return gaugeView.isEditingMode() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gaugeView.isEditingMode()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                gaugeView.onVisualViewTapped(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
