package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Trigger event: tints the target element with one colour (ARGB).
 */
@Getter
@Setter
public class GaugeChangeColorEventData {
    private int color;
}
