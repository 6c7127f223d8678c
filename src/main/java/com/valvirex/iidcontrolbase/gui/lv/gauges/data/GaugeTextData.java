package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.graphics.Typeface;
import android.view.Gravity;

import lombok.Getter;
import lombok.Setter;

/**
 * A text element. type picks what it shows: "static" (the value expression as written), "name",
 * "unit", "current", "current_limited", "wanted", "wanted_limited" (the bound value, raw or held
 * in the value definition's range) or "step" (the point at value.number percent of the range).
 */
@Getter
@Setter
public class GaugeTextData extends GaugeVisualData {
    private String type = "static";
    private GaugeExpressionData value = new GaugeExpressionData();
    /** Typeface of the text; null keeps the label's own. */
    private Typeface font;
    /** Gravity of the text, e.g. Gravity.CENTER. */
    private int align = Gravity.CENTER;
}
