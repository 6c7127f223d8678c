package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import lombok.Getter;
import lombok.Setter;

/**
 * The saved value of one gauge setting. Once bound to the setting of the current definition, the
 * saved value becomes that setting's current value.
 */
@Getter
@Setter
public class SavedGaugeSettingData {
    private String id = "";
    private float rawValue = 0;
    @Setter(lombok.AccessLevel.NONE)
    private GaugeSettingData boundSetting;

    /**
     * Binds the definition's setting and hands it the saved value, held within its range. A null
     * setting (no longer in the definition) unbinds.
     */
    public void setBoundSetting(GaugeSettingData setting) {
        boundSetting = setting;
        if (setting != null) {
            float value = Math.max(setting.getMinValue(), Math.min(setting.getMaxValue(), rawValue));
            setting.setCurrentValue(value);
        }
    }
}
