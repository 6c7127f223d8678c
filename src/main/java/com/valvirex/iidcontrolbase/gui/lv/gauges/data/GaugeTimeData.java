package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.graphics.Typeface;

import lombok.Getter;
import lombok.Setter;

/**
 * A clock element showing the time of day.
 */
@Getter
@Setter
public class GaugeTimeData extends GaugeVisualData {
    /** Typeface of the clock; null keeps the label's own. */
    private Typeface font;
}
