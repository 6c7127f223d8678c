package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * One layout of a gauge: its elements (drawn in list order, later ones on top), the definition
 * of the value it shows, its triggers, its user settings and its translated texts. A gauge may
 * have a second definition for high speed (highSpeed set), shown while the vehicle moves fast.
 * aspectRatio is width / height of the gauge box; 0 lets the gauge fill its space.
 */
@Getter
@Setter
public class GaugeDefinitionData {
    private int version = 1;
    private boolean highSpeed = false;
    private float aspectRatio = 0;
    private ArrayList<GaugeVisualData> visuals = new ArrayList<>();
    private GaugeValueDefinitionData valueDefinition = new GaugeValueDefinitionData();
    private ArrayList<GaugeTriggerData> triggers = new ArrayList<>();
    /** Settings by name, in definition order. */
    private LinkedHashMap<String, GaugeSettingData> settings = new LinkedHashMap<>();
    /** Texts by id (a setting's name is the id of its title). */
    private HashMap<String, GaugeStringData> strings = new HashMap<>();
    /** Set when a setting's current value was changed and not yet saved. */
    private boolean settingsUpdated = false;
}
