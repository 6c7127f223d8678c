package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A slider element that sets the wanted value of the bound value. orientation is "vertical" or
 * "horizontal"; the plus and minus button ids name elements that step the slider.
 */
@Getter
@Setter
public class GaugeSliderData extends GaugeVisualData {
    private String orientation = "horizontal";
    private String plusButtonId;
    private String minusButtonId;
}
