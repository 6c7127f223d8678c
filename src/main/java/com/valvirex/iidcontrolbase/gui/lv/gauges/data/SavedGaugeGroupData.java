package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * The saved content of a gauge group element: the settings of each gauge it holds, in order, and
 * its layout mode.
 */
public class SavedGaugeGroupData {
    @Getter @Setter private String id = "";
    @Getter private MapValueDisplayMode layout;
    @Getter @Setter private ArrayList<SavedGaugeSettings> childGaugeSettings = new ArrayList<>();
    private SavedGaugeSettings rootSettings;

    /**
     * Sets the layout of the group. rootSettings is the settings tree the group belongs to; it is
     * saved when the layout changes after loading.
     */
    public void setLayout(MapValueDisplayMode layout, SavedGaugeSettings rootSettings) {
        boolean changed = this.layout != null && this.layout != layout;
        this.layout = layout;
        this.rootSettings = rootSettings;
        if (changed && rootSettings != null) {
            rootSettings.getRootSavedSettings().save();
        }
    }
}
