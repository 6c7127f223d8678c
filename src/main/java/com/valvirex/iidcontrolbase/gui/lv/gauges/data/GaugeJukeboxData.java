package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

/**
 * The tune pack (jukebox) icon element; it only needs its id and frame.
 */
public class GaugeJukeboxData extends GaugeVisualData {
}
