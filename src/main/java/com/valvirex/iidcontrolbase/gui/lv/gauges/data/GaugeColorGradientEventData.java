package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Trigger event: tints the target element with a colour between startColor (at the trigger's low
 * value) and endColor (at its high value), both ARGB.
 */
@Getter
@Setter
public class GaugeColorGradientEventData {
    private int startColor;
    private int endColor;
}
