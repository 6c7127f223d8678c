package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A user setting of a gauge (type "slider": a number from minValue to maxValue in steps of step).
 * Expressions of the definition read currentValue as "$name".
 */
@Getter
@Setter
public class GaugeSettingData {
    private String name = "";
    private String type = "slider";
    private float minValue = 0;
    private float maxValue = 1;
    private float step = 0.01f;
    private float defaultValue = 0;
    private float currentValue = 0;
}
