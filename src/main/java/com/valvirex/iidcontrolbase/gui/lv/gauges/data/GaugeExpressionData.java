package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ValueData;

import java.util.Locale;

/**
 * A number in a gauge definition, written either as a literal ("120", "0.5") or as a reference
 * that is worked out against the gauge's value each time the gauge is bound:
 * "$min" / "$max" (the range saved for the value, else the value's display range),
 * "$decimals" (the value's decimal count) or "$name" (the current value of the gauge setting
 * "name"). expression keeps the text as written; number holds the last result.
 */
public class GaugeExpressionData {

    /** The text as written in the definition; static texts show it as is. */
    public String expression;
    /** The literal, or the result of the last evaluate call. */
    public float number;

    public GaugeExpressionData() {
        this("", 0);
    }

    public GaugeExpressionData(float number) {
        this(String.format(Locale.CANADA, "%s", number), number);
    }

    /**
     * A copy that is worked out on its own, so each gauge view keeps its own numbers.
     */
    public GaugeExpressionData(GaugeExpressionData other) {
        this.expression = other.expression;
        this.number = other.number;
    }

    /**
     * A literal expression sets number at once; a reference keeps fallback until evaluated.
     */
    public GaugeExpressionData(String expression, float fallback) {
        this.expression = expression == null ? "" : expression;
        this.number = fallback;
        if (!isReference()) {
            try {
                this.number = Float.parseFloat(this.expression.trim());
            } catch (NumberFormatException ignored) {
                // Plain text (a static label) keeps the fallback number.
            }
        }
    }

    /**
     * True when the expression names something to look up ("$...").
     */
    public boolean isReference() {
        return expression.trim().startsWith("$");
    }

    /**
     * Works out a reference against the bound value. Literals are left as they are, and a
     * reference that cannot be resolved (no value bound, unknown name) keeps the last number.
     *
     * @param value      the value shown by the gauge, or null
     * @param saved      the range saved for that value, or null
     * @param definition the gauge definition holding the settings, or null
     */
    public void evaluate(ValueData value, SavedGaugeValueData saved, GaugeDefinitionData definition) {
        if (!isReference()) {
            return;
        }
        String name = expression.trim().substring(1);
        switch (name) {
            case "min":
                if (saved != null && saved.getMinValue() != -123456f) {
                    number = saved.getMinValue();
                } else if (value != null) {
                    number = value.getMinValueDisplay();
                }
                break;
            case "max":
                if (saved != null && saved.getMaxValue() != -123456f) {
                    number = saved.getMaxValue();
                } else if (value != null) {
                    number = value.getMaxValueDisplay();
                }
                break;
            case "decimals":
                if (value != null) {
                    number = value.getMaxDecimals();
                }
                break;
            default:
                if (definition != null && definition.getSettings().get(name) != null) {
                    number = definition.getSettings().get(name).getCurrentValue();
                }
                break;
        }
    }
}
