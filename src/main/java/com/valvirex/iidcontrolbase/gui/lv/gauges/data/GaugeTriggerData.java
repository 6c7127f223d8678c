package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A condition on the gauge's value: while the raw current value lies from lowValue to highValue
 * (both included), the events run on the element named targetId.
 */
@Getter
@Setter
public class GaugeTriggerData {
    private String id = "";
    private String targetId = "";
    private GaugeExpressionData lowValue = new GaugeExpressionData();
    private GaugeExpressionData highValue = new GaugeExpressionData();
    private ArrayList<GaugeChangeColorEventData> changeColorEvents = new ArrayList<>();
    private ArrayList<GaugeColorGradientEventData> colorGradientEvents = new ArrayList<>();

    /**
     * A copy with its own range expressions, for one gauge view; the events are shared.
     */
    public GaugeTriggerData copy() {
        GaugeTriggerData copy = new GaugeTriggerData();
        copy.id = id;
        copy.targetId = targetId;
        copy.lowValue = new GaugeExpressionData(lowValue);
        copy.highValue = new GaugeExpressionData(highValue);
        copy.changeColorEvents = changeColorEvents;
        copy.colorGradientEvents = colorGradientEvents;
        return copy;
    }

    /**
     * True when value lies within the trigger's range.
     */
    public boolean isActive(float value) {
        return value >= lowValue.number && value <= highValue.number;
    }
}
