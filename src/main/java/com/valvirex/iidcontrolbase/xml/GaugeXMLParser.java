/*
 * Turns gauge XML text into GaugeData objects kept in a map by id. parseXML points the inherited
 * pull parser at the text and hands each top-level gauges or gauge element to readGauges or
 * readGauge. readDefinition then fills a GaugeDefinitionData from its children, passing value and
 * trigger elements to their own readers and the shared frame attributes to readFrame. Each reader
 * starts with the parser on its element's start tag and leaves it on that element's end tag, so
 * the caller's loop can go on with next(). The map lives as long as the instance and is never
 * cleared, so a second parseXML call adds to what the first one read.
 */
package com.valvirex.iidcontrolbase.xml;

import android.graphics.Color;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeExpressionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeImageData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeJukeboxData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSliderData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeStringData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTextData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTimeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualData;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a gauge list (R.raw.preloaded_gauges, the saved gauges.xml, the web service's list) or
 * the XML file of a gauge pack into GaugeData objects, keyed by gauge id in file order.
 *
 * <pre>
 * &lt;gauges&gt;
 *   &lt;gauge id="digital" name="Digital" name_fr="Numérique" tags="basic,text" preloaded="1"
 *          thumbnail="thumb.png" thumbnailLight="thumb_light.png"&gt;
 *     &lt;definition version="1" highSpeed="0" aspectRatio="1.5"&gt;
 *       &lt;value min="$min" max="$max" multiplier="1" minInterval="1" maxDecimals="-1" defaultValueIndex="-1"/&gt;
 *       &lt;image id="bg" x="0" y="0" width="1" height="1" path="bg.png" pathLight="bg_light.png" icon="0"/&gt;
 *       &lt;text id="current" x="0" y="0.3" width="1" height="0.4" type="current" value="" align="center"/&gt;
 *       &lt;slider id="s" orientation="horizontal" plusButton="plus" minusButton="minus" .../&gt;
 *       &lt;jukebox id="j" .../&gt;  &lt;time id="t" .../&gt;  &lt;group id="g" defaultGauges="a,b" .../&gt;
 *       &lt;trigger id="hot" target="bg" low="100" high="$max"&gt;
 *         &lt;changeColor color="#FFFF0000"/&gt;
 *         &lt;colorGradient start="#FF00FF00" end="#FFFF0000"/&gt;
 *       &lt;/trigger&gt;
 *       &lt;setting name="brightness" type="slider" min="0" max="1" step="0.1" default="0.5"/&gt;
 *       &lt;string id="brightness" en="Brightness" fr="Luminosité"/&gt;
 *     &lt;/definition&gt;
 *   &lt;/gauge&gt;
 * &lt;/gauges&gt;
 * </pre>
 * <p>gauge: id (required), name, name_fr (name when absent), tags (comma-separated), preloaded
 * ("1" for a gauge that ships with the app), thumbnails. A gauge with at least one definition is
 * loaded; a gauge without one is a pack fetched on request. Visual elements (image, text,
 * slider, jukebox, time, group) share id and the frame x, y, width, height as fractions of the
 * gauge (0, 0, 1, 1 when absent) and are drawn in file order. Number attributes of value,
 * text value and trigger low/high are GaugeExpressionData texts: a literal or a reference such
 * as "$min". align is left, right or center; colours are "#RRGGBB" or "#AARRGGBB". Absent
 * attributes keep the defaults of the data classes.</p>
 */
public class GaugeXMLParser extends GapXMLParser {
    /**
     * Filled only by readGauge; parseXML never clears it, so gauges from an earlier call, or from
     * before a failure, stay here.
     */
    private final LinkedHashMap<String, GaugeData> gauges = new LinkedHashMap<>();

    /**
     * The gauges read, by id in file order; a later gauge with the same id replaces the earlier.
     */
    public LinkedHashMap<String, GaugeData> getGauges() {
        // Returns the map itself, not a copy, so changes the caller makes show up in this parser's
        // map.
        return gauges;
    }

    /**
     * Returns true only when at least one top-level gauges or gauge element was read; a
     * well-formed document with neither gives false. Every exception gives false: a malformed
     * document, a gauge without id, a NumberFormatException from a number attribute, or an
     * IllegalArgumentException from Color.parseColor.
     */
    @Override
    public boolean parseXML(String xml) {
        try {
            StringReader stringReader = new StringReader(xml);
            // With namespace processing off, getName returns the tag exactly as written, prefix
            // included, so the name comparisons below see the literal text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            boolean parsed = false;
            // Unknown elements are skipped together with everything inside them. So in
            // <list><gauge id="a"/></list> the gauge is never seen, and the result is false.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("gauges")) {
                    readGauges();
                    parsed = true;
                    continue;
                }

                if (parser.getName().equals("gauge")) {
                    readGauge();
                    parsed = true;
                    continue;
                }

                skip();
            }

            return parsed;
        } catch (Exception exception) {
            return false;
        }
    }

    //=========================================================================================
    //
    //		Private Functions
    //
    //=========================================================================================

    private void readGauges() throws XmlPullParserException, IOException {
        // This loop stops at the gauges end tag, because each child's start tag is consumed
        // through its own end tag by readGauge or skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("gauge")) {
                readGauge();
                continue;
            }

            skip();
        }
    }

    /**
     * Precondition: the parser stands on a gauge start tag. All attributes are read before the
     * loop, because once next() moves off the start tag getAttributeValue no longer sees them.
     */
    private void readGauge() throws XmlPullParserException, IOException {
        GaugeData gauge = new GaugeData();
        String id = parser.getAttributeValue(null, "id");
        if (id == null) {
            // A missing id aborts the whole parse through parseXML's catch; gauges already put in
            // the map stay there.
            throw new XmlPullParserException("Gauge without id");
        }

        gauge.setId(id);
        // stringAttribute falls back only when the attribute is absent, not when it is empty. For
        // gauge id="x" with no names, both name and name_fr become "x". With name="" both become
        // "".
        gauge.setName(stringAttribute(parser, "name", id));
        gauge.setNameFr(stringAttribute(parser, "name_fr", gauge.getName()));
        gauge.setPreloaded(boolAttribute(parser, "preloaded"));
        // The thumbnail paths are stored as null when their attributes are absent.
        gauge.setThumbnailPath(parser.getAttributeValue(null, "thumbnail"));
        gauge.setThumbnailPathLight(parser.getAttributeValue(null, "thumbnailLight"));

        String tags = parser.getAttributeValue(null, "tags");
        if (tags != null) {
            // Example: tags=" basic, ,text," splits into " basic", " " and "text", because split
            // drops the trailing empty piece. Trimming and the blank check then leave basic and
            // text.
            for (String tag : tags.split(",")) {
                if (tag.trim().length() != 0) {
                    gauge.getTags().add(tag.trim());
                }
            }
        }

        // Only definition children are read; anything else inside a gauge is skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("definition")) {
                gauge.getGaugeDefinitions().add(readDefinition());
                continue;
            }

            skip();
        }

        // LinkedHashMap keeps a key's first position when put replaces its value. So gauges with
        // ids a, b, a come out in the order a, b, with the second a's data.
        gauge.setLoaded(gauge.getGaugeDefinitions().size() > 0);
        gauges.put(id, gauge);
    }

    private GaugeDefinitionData readDefinition() throws XmlPullParserException, IOException {
        GaugeDefinitionData definition = new GaugeDefinitionData();
        // version goes through intAttribute, so non-numeric text throws and fails the parse;
        // highSpeed is false unless the text is 1, true or yes.
        definition.setVersion(intAttribute(parser, "version", definition.getVersion()));
        definition.setHighSpeed(boolAttribute(parser, "highSpeed"));
        definition.setAspectRatio(floatAttribute("aspectRatio", definition.getAspectRatio()));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Cases that only read attributes call skip() afterwards to reach their own end tag,
            // so any children they have are ignored. value and trigger get no skip here because
            // their readers already end on the end tag. A later value element replaces an earlier
            // one.
            switch (parser.getName()) {
                case "value":
                    definition.setValueDefinition(readValueDefinition());
                    break;
                case "image": {
                    GaugeImageData image = new GaugeImageData();
                    readFrame(image);
                    image.setImagePath(parser.getAttributeValue(null, "path"));
                    image.setImagePathLight(parser.getAttributeValue(null, "pathLight"));
                    image.setIcon(boolAttribute(parser, "icon"));
                    // Images, texts, sliders, jukeboxes, times and groups all go into the same
                    // visuals list, so their relative order in the file is kept.
                    definition.getVisuals().add(image);
                    skip();
                    break;
                }
                case "text": {
                    GaugeTextData text = new GaugeTextData();
                    readFrame(text);
                    text.setType(stringAttribute(parser, "type", text.getType()));
                    text.setValue(expressionAttribute("value", text.getValue()));
                    text.setAlign(alignAttribute(text.getAlign()));
                    definition.getVisuals().add(text);
                    skip();
                    break;
                }
                case "slider": {
                    GaugeSliderData slider = new GaugeSliderData();
                    readFrame(slider);
                    slider.setOrientation(stringAttribute(parser, "orientation", slider.getOrientation()));
                    slider.setPlusButtonId(parser.getAttributeValue(null, "plusButton"));
                    slider.setMinusButtonId(parser.getAttributeValue(null, "minusButton"));
                    definition.getVisuals().add(slider);
                    skip();
                    break;
                }
                case "jukebox": {
                    GaugeJukeboxData jukebox = new GaugeJukeboxData();
                    readFrame(jukebox);
                    definition.getVisuals().add(jukebox);
                    skip();
                    break;
                }
                case "time": {
                    GaugeTimeData time = new GaugeTimeData();
                    readFrame(time);
                    definition.getVisuals().add(time);
                    skip();
                    break;
                }
                case "group": {
                    GaugeGroupData group = new GaugeGroupData();
                    readFrame(group);
                    // Split and trimmed like the gauge's tags: blank entries are dropped, so
                    // defaultGauges="a,,b" gives a and b.
                    String defaults = parser.getAttributeValue(null, "defaultGauges");
                    if (defaults != null) {
                        for (String gaugeId : defaults.split(",")) {
                            if (gaugeId.trim().length() != 0) {
                                group.getDefaultGaugeIds().add(gaugeId.trim());
                            }
                        }
                    }
                    definition.getVisuals().add(group);
                    skip();
                    break;
                }
                case "trigger":
                    definition.getTriggers().add(readTrigger());
                    break;
                case "setting": {
                    GaugeSettingData setting = new GaugeSettingData();
                    setting.setName(stringAttribute(parser, "name", ""));
                    setting.setType(stringAttribute(parser, "type", setting.getType()));
                    setting.setMinValue(floatAttribute("min", setting.getMinValue()));
                    setting.setMaxValue(floatAttribute("max", setting.getMaxValue()));
                    setting.setStep(floatAttribute("step", setting.getStep()));
                    setting.setDefaultValue(floatAttribute("default", setting.getDefaultValue()));
                    // The current value starts at the default, so a newly read setting reports its
                    // default until something changes it.
                    setting.setCurrentValue(setting.getDefaultValue());
                    // A setting without a name is stored under the empty key.
                    definition.getSettings().put(setting.getName(), setting);
                    skip();
                    break;
                }
                case "string": {
                    GaugeStringData string = new GaugeStringData();
                    string.setId(stringAttribute(parser, "id", ""));
                    string.setEnglishValue(stringAttribute(parser, "en", ""));
                    // The French text falls back to the English text only when fr is absent; fr=""
                    // stays empty.
                    string.setFrenchValue(stringAttribute(parser, "fr", string.getEnglishValue()));
                    definition.getStrings().put(string.getId(), string);
                    skip();
                    break;
                }
                default:
                    skip();
                    break;
            }
        }

        return definition;
    }

    /**
     * Reads only attributes, then skip() moves the parser to the value end tag; any children are
     * ignored. Absent attributes keep the data class's own default expressions.
     */
    private GaugeValueDefinitionData readValueDefinition() throws XmlPullParserException, IOException {
        GaugeValueDefinitionData value = new GaugeValueDefinitionData();
        value.setMin(expressionAttribute("min", value.getMin()));
        value.setMax(expressionAttribute("max", value.getMax()));
        value.setMultiplier(expressionAttribute("multiplier", value.getMultiplier()));
        value.setMinInterval(expressionAttribute("minInterval", value.getMinInterval()));
        value.setMaxDecimals(expressionAttribute("maxDecimals", value.getMaxDecimals()));
        value.setDefaultValueIndex(intAttribute(parser, "defaultValueIndex", value.getDefaultValueIndex()));
        skip();
        return value;
    }

    /**
     * low and high stay raw expression text, so references such as "$max" are kept for later
     * evaluation rather than read as numbers here.
     */
    private GaugeTriggerData readTrigger() throws XmlPullParserException, IOException {
        GaugeTriggerData trigger = new GaugeTriggerData();
        trigger.setId(stringAttribute(parser, "id", ""));
        trigger.setTargetId(stringAttribute(parser, "target", ""));
        trigger.setLowValue(expressionAttribute("low", trigger.getLowValue()));
        trigger.setHighValue(expressionAttribute("high", trigger.getHighValue()));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Color.parseColor throws IllegalArgumentException on text it cannot read, and that
            // fails the whole document. When the attribute is absent, opaque white is used.
            if (parser.getName().equals("changeColor")) {
                GaugeChangeColorEventData event = new GaugeChangeColorEventData();
                event.setColor(Color.parseColor(stringAttribute(parser, "color", "#FFFFFFFF")));
                trigger.getChangeColorEvents().add(event);
            } else if (parser.getName().equals("colorGradient")) {
                GaugeColorGradientEventData event = new GaugeColorGradientEventData();
                event.setStartColor(Color.parseColor(stringAttribute(parser, "start", "#FFFFFFFF")));
                event.setEndColor(Color.parseColor(stringAttribute(parser, "end", "#FFFFFFFF")));
                trigger.getColorGradientEvents().add(event);
            }

            // Runs for every child: for changeColor and colorGradient it moves from the start tag
            // to the end tag, and for unknown children it passes over their content.
            skip();
        }

        return trigger;
    }

    /**
     * Touches only attributes and never moves the parser, so it must be called while the parser is
     * on the element's start tag, and the caller must skip afterwards.
     */
    private void readFrame(GaugeVisualData visual) {
        visual.setId(stringAttribute(parser, "id", ""));
        visual.setX(floatAttribute("x", visual.getX()));
        visual.setY(floatAttribute("y", visual.getY()));
        visual.setWidth(floatAttribute("width", visual.getWidth()));
        visual.setHeight(floatAttribute("height", visual.getHeight()));
    }

    private float floatAttribute(String name, float fallback) {
        String value = parser.getAttributeValue(null, name);
        // Blank text counts as absent, so width=" " keeps the fallback; " 0.25 " gives 0.25f, and
        // "abc" throws NumberFormatException.
        return value == null || value.trim().length() == 0 ? fallback : Float.parseFloat(value.trim());
    }

    private GaugeExpressionData expressionAttribute(String name, GaugeExpressionData fallback) {
        String value = parser.getAttributeValue(null, name);
        // Unlike floatAttribute, an empty or blank attribute is not treated as absent. The text is
        // kept untrimmed, and the fallback's number is carried into the new expression.
        return value == null ? fallback : new GaugeExpressionData(value, fallback.number);
    }

    private int alignAttribute(int fallback) {
        String value = parser.getAttributeValue(null, "align");
        if (value == null) {
            return fallback;
        }

        // The match is trimmed and case-insensitive, so "Left" counts as left. Any other text,
        // "center" or a misspelling alike, gives Gravity.CENTER. START and END follow the layout
        // direction, so they swap sides in right-to-left layouts.
        switch (value.trim().toLowerCase()) {
            case "left":
                return Gravity.START | Gravity.CENTER_VERTICAL;
            case "right":
                return Gravity.END | Gravity.CENTER_VERTICAL;
            default:
                return Gravity.CENTER;
        }
    }
}
