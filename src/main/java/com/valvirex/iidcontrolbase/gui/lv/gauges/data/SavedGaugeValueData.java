package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * The user's choice for one value shown by a gauge: the value (CarDataModel value index) and the
 * range chosen for it in display units; -123456 means no range was chosen.
 */
@Getter
@Setter
public class SavedGaugeValueData {
    private int valueIndex = -1;
    private float minValue = -123456f;
    private float maxValue = -123456f;
}
