package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * The user's settings for one gauge, saved per gauge in its settings file and read back by
 * SavedGaugeXMLParser: the gauge id and the definition (xmlVersion) and settings format
 * (apiVersion) they were made for, the setting values, the value choices (keyed by gauge id)
 * and, for group elements, the settings of the gauges inside (whose parent is this tree's root).
 */
@Getter
@Setter
public class SavedGaugeSettings {
    private String ID;
    private int xmlVersion = 0;
    private int apiVersion = 0;
    private SavedGaugeSettings parentGaugeSettings;
    private HashMap<String, SavedGaugeSettingData> settings = new HashMap<>();
    private HashMap<String, SavedGaugeValueSettingsData> valuesSettings = new HashMap<>();
    private LinkedHashMap<String, SavedGaugeGroupData> groups = new LinkedHashMap<>();
    /** Gauge id whose value is being edited; null means this gauge's own. */
    @Getter(lombok.AccessLevel.NONE)
    private String currentSubGaugeID;

    public String getCurrentSubGaugeID() {
        return currentSubGaugeID != null ? currentSubGaugeID : ID;
    }

    /**
     * The top of the settings tree, the one saved to the file.
     */
    public SavedGaugeSettings getRootSavedSettings() {
        SavedGaugeSettings root = this;
        while (root.getParentGaugeSettings() != null && root.getParentGaugeSettings() != root) {
            root = root.getParentGaugeSettings();
        }
        return root;
    }

    /**
     * The value choices for this gauge id, created empty when there are none yet.
     */
    public SavedGaugeValueSettingsData valueSettings(String gaugeID) {
        SavedGaugeValueSettingsData data = valuesSettings.get(gaugeID);
        if (data == null) {
            data = new SavedGaugeValueSettingsData();
            data.setGaugeDataID(gaugeID);
            valuesSettings.put(gaugeID, data);
        }
        return data;
    }

    /**
     * The selected value choice for this gauge id, or null.
     */
    public SavedGaugeValueData value(String gaugeID) {
        return valueSettings(gaugeID).getSelectedValue();
    }

    /**
     * Makes the choice for gaugeID consistent with value. A value is selected and gets a range
     * (its display range when none was chosen or the chosen one is empty). With no value the
     * gauge's default value is selected if it still exists, otherwise nothing.
     */
    public void validateSettings(String gaugeID, ValueData value) {
        SavedGaugeValueSettingsData valueSettings = valueSettings(gaugeID);
        CarDataModel model = CarDataModel.getSharedInstance();
        if (value == null) {
            int defaultIndex = -1;
            GaugeData gauge = model.gaugeForID(gaugeID);
            if (gauge != null && gauge.getCurrentDefinition() != null && gauge.getCurrentDefinition().getValueDefinition() != null) {
                defaultIndex = gauge.getCurrentDefinition().getValueDefinition().getDefaultValueIndex();
            }
            if (defaultIndex != -1 && model.getValueDataForIndex(defaultIndex) != null) {
                if (valueSettings.getValueWithIndex(defaultIndex) == null) {
                    SavedGaugeValueData data = new SavedGaugeValueData();
                    data.setValueIndex(defaultIndex);
                    valueSettings.setValue(data);
                }
                valueSettings.selectValue(defaultIndex);
            } else {
                valueSettings.selectValue(-1);
            }
            return;
        }

        int index = model.getValueIndexForValue(value);
        valueSettings.selectValue(index);
        if (index == -1) {
            return;
        }
        SavedGaugeValueData data = valueSettings.getValueWithIndex(index);
        if (data == null) {
            data = new SavedGaugeValueData();
            data.setValueIndex(index);
            valueSettings.setValue(data);
        }
        if (data.getMinValue() == -123456f || data.getMaxValue() == -123456f || data.getMinValue() >= data.getMaxValue()) {
            data.setMinValue(value.getMinValueDisplay());
            data.setMaxValue(value.getMaxValueDisplay());
        }
    }

    /**
     * Writes the whole tree this settings belongs to into the settings file of the root gauge.
     */
    public void save() {
        SavedGaugeSettings root = getRootSavedSettings();
        if (root.getID() == null) {
            return;
        }
        GaugeData gauge = CarDataModel.getSharedInstance().gaugeForID(root.getID());
        if (gauge == null) {
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        root.appendXML(xml, "");
        ExtraFileData file = new ExtraFileData(gauge.getSaveFileName(), ExtraFileData.FILE_TYPE_SAVED_GAUGES);
        GlobalFunctions.saveFileAsString(file.getFile(), xml.toString());
        AppLogging.log(AppLogging.LOG_GUI, 1, "Saved gauge settings " + gauge.getSaveFileName());
    }

    /**
     * Appends this settings as a gaugeSettings element in the form SavedGaugeXMLParser reads.
     * Setting values are taken from the bound settings, so slider changes are kept.
     */
    private void appendXML(StringBuilder xml, String indent) {
        xml.append(indent).append("<gaugeSettings id=\"").append(escape(ID))
                .append("\" xmlVersion=\"").append(xmlVersion)
                .append("\" apiVersion=\"").append(apiVersion).append("\">\n");
        for (SavedGaugeSettingData setting : settings.values()) {
            if (setting.getBoundSetting() != null) {
                setting.setRawValue(setting.getBoundSetting().getCurrentValue());
            }
            xml.append(indent).append("  <setting id=\"").append(escape(setting.getId()))
                    .append("\" value=\"").append(String.format(Locale.CANADA, "%f", setting.getRawValue())).append("\"/>\n");
        }
        for (SavedGaugeValueSettingsData valueSettings : valuesSettings.values()) {
            xml.append(indent).append("  <valueSettings id=\"").append(escape(valueSettings.getGaugeDataID()))
                    .append("\" selectedValues=\"").append(valueSettings.getSelectedValues()).append("\">\n");
            for (SavedGaugeValueData value : valueSettings.getValues()) {
                xml.append(indent).append("    <valueSetting valueIndex=\"").append(value.getValueIndex())
                        .append("\" min=\"").append(String.format(Locale.CANADA, "%f", value.getMinValue()))
                        .append("\" max=\"").append(String.format(Locale.CANADA, "%f", value.getMaxValue())).append("\"/>\n");
            }
            xml.append(indent).append("  </valueSettings>\n");
        }
        for (SavedGaugeGroupData group : groups.values()) {
            xml.append(indent).append("  <gaugeGroup id=\"").append(escape(group.getId())).append("\"");
            if (group.getLayout() != null) {
                xml.append(" layout=\"").append(escape(String.valueOf(group.getLayout()))).append("\"");
            }
            xml.append(">\n");
            for (SavedGaugeSettings child : group.getChildGaugeSettings()) {
                if (child != null) {
                    child.appendXML(xml, indent + "    ");
                }
            }
            xml.append(indent).append("  </gaugeGroup>\n");
        }
        xml.append(indent).append("</gaugeSettings>\n");
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
