/*
 * Rebuilds a tree of saved gauge settings from XML. The first gaugeSettings element becomes the
 * root, gaugeGroup elements inside it hold further gaugeSettings, and setting and valueSettings
 * elements attach to the innermost open gaugeSettings. Three stacks track the open gaugeSettings,
 * gaugeGroup and valueSettings during the recursive descent, and each container reader pushes on
 * entry and pops on exit. Every reader returns true when it completes, so parseXML yields false
 * only when an exception stops it, such as a failed number parse or a peek on an empty stack.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SavedGaugeXMLParser extends GapXMLParser {
    /**
     * Set by the first gaugeSettings read and not reset by this class; whether it is null decides
     * if a later gaugeSettings becomes the root or a group child.
     */
    private SavedGaugeSettings rootGaugeSettings = null;

    /**
     * Innermost open gaugeGroup; non-root gaugeSettings are added to its children.
     */
    private final Stack<SavedGaugeGroupData> gaugeGroups = new Stack<>();
    /**
     * Innermost open gaugeSettings, which receives the groups, settings and value settings read
     * inside it.
     */
    private final Stack<SavedGaugeSettings> gaugeSettings = new Stack<>();
    /**
     * Innermost open valueSettings, the target of each valueSetting.
     */
    private final Stack<SavedGaugeValueSettingsData> gaugeValueSettings = new Stack<>();

    public SavedGaugeSettings getRootGaugeSettings() {
        return rootGaugeSettings;
    }

    @Override
    public boolean parseXML(String xml) {
        boolean result = false;
        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            boolean readResult = true;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("gaugeSettings")) {
                    readResult = (readGaugeSettings());
                    continue;
                }

                skip();
            }
            // Only the last top-level gaugeSettings result is kept; since every reader returns
            // true, this is true whenever no exception was thrown.
            result = readResult;
        } catch (Exception exception) {}

        return result;
    }

    private boolean readGaugeSettings() throws XmlPullParserException, IOException
    {
        SavedGaugeSettings savedGaugeData = new SavedGaugeSettings();
        // The parent link points at the root rather than the immediate enclosing settings; for the
        // root itself it is still null at this point.
        savedGaugeData.setParentGaugeSettings(rootGaugeSettings);

        String gaugeID = parser.getAttributeValue(null, "id");
        String xmlVersion = parser.getAttributeValue(null, "xmlVersion");
        String apiVersion = parser.getAttributeValue(null, "apiVersion");

        if (gaugeID != null) {
            savedGaugeData.setID(gaugeID);
        }

        if (xmlVersion != null) {
            savedGaugeData.setXmlVersion(Integer.parseInt(xmlVersion));
        }

        if (apiVersion != null) {
            savedGaugeData.setApiVersion(Integer.parseInt(apiVersion));
        }

        //set the root level gauge settings if this is the only one
        //else stuff that gauge settings inside the parent group
        if (rootGaugeSettings == null) {
            rootGaugeSettings = savedGaugeData;
        } else {
            // A non-root gaugeSettings must sit inside a gaugeGroup, otherwise peek on the empty
            // stack throws and parseXML returns false.
            gaugeGroups.peek().getChildGaugeSettings().add(savedGaugeData);
        }

        gaugeSettings.add(savedGaugeData);

        boolean result = true;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // The event type is tested before tagName.equals because getName() is null for text
            // events. Unknown start tags are not skipped, so a setting nested inside one is still
            // read, and end tags of children such as setting are passed over.
            String tagName = parser.getName();

            //if it's the end tag for gaugeSettings stop reading
            if ((parser.getEventType() == XmlPullParser.END_TAG) && (tagName.equals("gaugeSettings") == true)) {
                break;
            }

            //don't try parsing any more until we hit a start tag
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (tagName.equals("gaugeGroup") == true) {
                result = readGaugeGroup();
            }

            if (tagName.equals("setting") == true) {
                result = readSetting();
            }

            if (tagName.equals("valueSettings") == true) {
                result = readValueSettings();
            }
        }

        // Popped once this element's end tag or the document end is reached, which puts the
        // enclosing gaugeSettings back on top for its remaining children.
        gaugeSettings.pop();
        return result;
    }

    /**
     * Registers a group in the current gaugeSettings by its id attribute, which is null when
     * absent. It then reads nested gaugeSettings until the group's end tag and ignores any other
     * tag inside.
     */
    private boolean readGaugeGroup() throws XmlPullParserException, IOException
    {
        SavedGaugeGroupData gaugeGroupData = new SavedGaugeGroupData();

        String id = parser.getAttributeValue(null, "id");
        String layout = parser.getAttributeValue(null, "layout");

        if (id != null) {
            gaugeGroupData.setId(id);
        }

        if (layout != null) {
            // The layout is parsed with MapValueDisplayMode.parseMode and applied together with
            // the root settings, not the enclosing ones.
            gaugeGroupData.setLayout(MapValueDisplayMode.parseMode(layout), rootGaugeSettings);
        }

        gaugeGroupData.getChildGaugeSettings().clear();
        gaugeSettings.peek().getGroups().put(id, gaugeGroupData);
        // Pushed so that the readGaugeSettings calls below add their settings to this group's
        // children.
        gaugeGroups.add(gaugeGroupData);

        boolean result = true;

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tagName = parser.getName();

            //if it's the end tag for gaugeGroup stop reading
            if ((parser.getEventType() == XmlPullParser.END_TAG) && (tagName.equals("gaugeGroup") == true)) {
                break;
            }

            if ((parser.getEventType() == XmlPullParser.START_TAG) && (tagName.equals("gaugeSettings") == true)) {
                result = (readGaugeSettings());
            }
        }

        gaugeGroups.pop();
        return result;
    }

    /**
     * Reads an id and value from attributes only and stores them in the innermost gaugeSettings.
     * It leaves the parser on the start tag, and readGaugeSettings' loop later passes over the
     * matching end tag.
     */
    private boolean readSetting()
    {
        SavedGaugeSettingData settingData = new SavedGaugeSettingData();

        String id = parser.getAttributeValue(null, "id");
        String rawValue = parser.getAttributeValue(null, "value");

        if (id != null) {
            settingData.setId(id);
        }

        if (rawValue != null) {
            // value is parsed as a float; a non-numeric value throws and fails the whole parse.
            settingData.setRawValue(Float.parseFloat(rawValue));
        }

        gaugeSettings.peek().getSettings().put(id, settingData);
        return true;
    }

    /**
     * Registers a value-settings entry, keyed by its id, in the innermost gaugeSettings and pushes
     * it. Each valueSetting child read before the valueSettings end tag is then applied to it.
     */
    private boolean readValueSettings() throws XmlPullParserException, IOException
    {
        SavedGaugeValueSettingsData valueSettingsData = new SavedGaugeValueSettingsData();

        String gaugeDataID = parser.getAttributeValue(null, "id");
        String selectedValues = parser.getAttributeValue(null, "selectedValues");

        if (gaugeDataID != null) {
            valueSettingsData.setGaugeDataID(gaugeDataID);
        }

        if (selectedValues != null) {
            valueSettingsData.setSelectedValues(selectedValues);
        }

        gaugeValueSettings.add(valueSettingsData);

        //register the value settings with the current gauge settings
        gaugeSettings.peek().getValuesSettings().put(gaugeDataID, valueSettingsData);

        boolean result = true;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tagName = parser.getName();

            //if it's the end tag for valueSettings stop reading
            if (parser.getEventType() == XmlPullParser.END_TAG && tagName.equals("valueSettings") == true) {
                break;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (tagName.equals("valueSetting") == true) {
                result = (readValueSetting());
            }
        }

        gaugeValueSettings.pop();
        return result;
    }

    private boolean readValueSetting()
    {
        SavedGaugeValueData valueSettingData = new SavedGaugeValueData();

        // All three attributes are optional; valueIndex is parsed as an int, and min and max as
        // floats.
        String valueIndex = parser.getAttributeValue(null, "valueIndex");
        String min = parser.getAttributeValue(null, "min");
        String max = parser.getAttributeValue(null, "max");

        if (valueIndex != null) {
            valueSettingData.setValueIndex(Integer.parseInt(valueIndex));
        }

        if (min != null) {
            valueSettingData.setMinValue(Float.parseFloat(min));
        }

        if (max != null) {
            valueSettingData.setMaxValue(Float.parseFloat(max));
        }

        // Each valueSetting is handed to setValue on the innermost valueSettings, in document
        // order.
        gaugeValueSettings.peek().setValue(valueSettingData);
        return true;
    }
}
