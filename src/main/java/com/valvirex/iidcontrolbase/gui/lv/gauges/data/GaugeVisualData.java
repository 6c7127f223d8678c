package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Common part of every element drawn by a gauge: its id (also the tag of its view) and its frame
 * inside the gauge, as fractions of the gauge's width and height (0 to 1).
 */
@Getter
@Setter
public class GaugeVisualData {
    private String id = "";
    private float x = 0;
    private float y = 0;
    private float width = 1;
    private float height = 1;
}
