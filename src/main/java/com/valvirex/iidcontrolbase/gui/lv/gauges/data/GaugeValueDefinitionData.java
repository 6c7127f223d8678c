package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ValueData;

import lombok.Getter;
import lombok.Setter;

/**
 * How a gauge shows its value: the range (min, max, in display units), the multiplier applied to
 * shown numbers, the smallest step of a slider and the decimals shown (-1 keeps the value's own).
 * defaultValueIndex is the value (CarDataModel value index) a new gauge starts with, -1 for none.
 */
@Getter
@Setter
public class GaugeValueDefinitionData {
    private GaugeExpressionData min = new GaugeExpressionData("$min", 0);
    private GaugeExpressionData max = new GaugeExpressionData("$max", 100);
    private GaugeExpressionData multiplier = new GaugeExpressionData(1);
    private GaugeExpressionData minInterval = new GaugeExpressionData(1);
    private GaugeExpressionData maxDecimals = new GaugeExpressionData(-1);
    private int defaultValueIndex = -1;

    /**
     * A copy with its own expressions, for one gauge view.
     */
    public GaugeValueDefinitionData copy() {
        GaugeValueDefinitionData copy = new GaugeValueDefinitionData();
        copy.min = new GaugeExpressionData(min);
        copy.max = new GaugeExpressionData(max);
        copy.multiplier = new GaugeExpressionData(multiplier);
        copy.minInterval = new GaugeExpressionData(minInterval);
        copy.maxDecimals = new GaugeExpressionData(maxDecimals);
        copy.defaultValueIndex = defaultValueIndex;
        return copy;
    }

    /**
     * Works out every expression against the bound value, its saved range and the settings.
     */
    public void evaluate(ValueData value, SavedGaugeValueData saved, GaugeDefinitionData definition) {
        min.evaluate(value, saved, definition);
        max.evaluate(value, saved, definition);
        multiplier.evaluate(value, saved, definition);
        minInterval.evaluate(value, saved, definition);
        maxDecimals.evaluate(value, saved, definition);
    }
}
