package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.VINRuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the bundled rule files into CarDataModel's rule interpreters (see RuleInterpreter for
 * what the rules mean). It reads both files the reflash step parses: "rule" gives
 * reflash_rules.xml and "vinManifest" gives vin_variants.xml.
 *
 * <p>reflash_rules.xml:</p>
 * <pre>
 * &lt;rules&gt;
 *   &lt;rule type="CM_QUAL_IVS_ARCHIVE_ACTIVE" source="fixed" value="VAL_FALSE" description="IVS archive active"/&gt;
 *   &lt;rule type="MODULE" source="module" description="Module code"/&gt;
 *   &lt;rule type="PART" subtype="HARDWARE" source="part" description="Hardware part number"/&gt;
 *   &lt;rule type="OPTION" source="choice" description="Vehicle option"/&gt;
 *   &lt;text value="VAL_TRUE" text="Yes"/&gt;
 * &lt;/rules&gt;
 * </pre>
 * <p>rule: type (required), subtype (optional), source (fixed, module, part or choice; fixed when
 * absent), value (the vehicle's value for source fixed), description. text: a readable text for
 * a rule value.</p>
 *
 * <p>vin_variants.xml:</p>
 * <pre>
 * &lt;vinManifest&gt;
 *   &lt;variant type="YEAR" source="year" description="Model year"/&gt;
 *   &lt;variant type="PLATFORM" source="platform" description="Platform"/&gt;
 *   &lt;variant type="ENGINE" position="8" length="1" description="Engine"&gt;
 *     &lt;code vin="G" value="ENG_36"/&gt;
 *   &lt;/variant&gt;
 * &lt;/vinManifest&gt;
 * </pre>
 * <p>variant: type (required), subtype (optional), source (year, platform or vin; vin when
 * absent), position and length (VIN characters, 1-based, for source vin; length 1 when absent),
 * description; code: VIN characters and the value they stand for.</p>
 *
 * <p>Interpreters are registered under RuleInterpreter.keyFor(type, subtype); a later entry for
 * the same key replaces the earlier one. Any error (a missing type, a position that is no number)
 * ends the parse with false; entries read before it stay.</p>
 */
public class RuleXMLParser extends GapXMLParser {

    @Override
    public boolean parseXML(String xml) {
        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            boolean parsed = false;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals("rules") || tagName.equals("vinManifest")) {
                    readEntries();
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

    private void readEntries() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "rule":
                    readRule();
                    break;
                case "text":
                    readValueText();
                    break;
                case "variant":
                    readVariant();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void readRule() throws XmlPullParserException, IOException {
        String type = requiredAttribute("type");
        String subtype = parser.getAttributeValue(null, "subtype");
        String source = parser.getAttributeValue(null, "source");
        String value = parser.getAttributeValue(null, "value");
        String description = parser.getAttributeValue(null, "description");

        RuleInterpreter interpreter = new RuleInterpreter(source == null ? RuleInterpreter.SOURCE_FIXED : source, value, description);
        CarDataModel.getSharedInstance().getRuleInterpreters().put(RuleInterpreter.keyFor(type, subtype), interpreter);

        skipChildren();
    }

    private void readValueText() throws XmlPullParserException, IOException {
        RuleInterpreter.setAlternateTextForValue(requiredAttribute("value"), requiredAttribute("text"));
        skipChildren();
    }

    private void readVariant() throws XmlPullParserException, IOException {
        String type = requiredAttribute("type");
        String subtype = parser.getAttributeValue(null, "subtype");
        String source = parser.getAttributeValue(null, "source");
        String description = parser.getAttributeValue(null, "description");
        String positionText = parser.getAttributeValue(null, "position");
        String lengthText = parser.getAttributeValue(null, "length");

        int position = positionText == null ? 0 : Integer.parseInt(positionText.trim());
        int length = lengthText == null ? 1 : Integer.parseInt(lengthText.trim());
        HashMap<String, String> codes = new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("code")) {
                codes.put(requiredAttribute("vin").toUpperCase(Locale.ROOT), requiredAttribute("value"));
                skipChildren();
                continue;
            }

            skip();
        }

        VINRuleInterpreter interpreter = new VINRuleInterpreter(source == null ? VINRuleInterpreter.SOURCE_POSITION : source, position, length, codes, description);
        CarDataModel.getSharedInstance().getRuleInterpreters().put(RuleInterpreter.keyFor(type, subtype), interpreter);
    }

    private String requiredAttribute(String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);

        if (value == null) {
            throw new XmlPullParserException("Missing attribute " + name);
        }

        return value;
    }

    /**
     * Moves to the end tag of the element the parser stands on, skipping its children.
     */
    private void skipChildren() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            skip();
        }
    }
}
