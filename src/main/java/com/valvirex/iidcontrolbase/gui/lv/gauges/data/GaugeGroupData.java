package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * An element holding other gauges (sub-gauges) side by side. Its id keys the group in the saved
 * settings; defaultGaugeIds are the gauges it shows until the user picks others.
 */
@Getter
@Setter
public class GaugeGroupData extends GaugeVisualData {
    private ArrayList<String> defaultGaugeIds = new ArrayList<>();
}
