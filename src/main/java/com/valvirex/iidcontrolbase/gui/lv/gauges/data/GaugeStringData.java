package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A text of a gauge definition in English and French, e.g. the title of a setting.
 */
@Getter
@Setter
public class GaugeStringData {
    private String id = "";
    private String englishValue = "";
    private String frenchValue = "";
}
