package com.valvirex.iidcontrolbase.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the heater fault list (FBH_Faults.xml) into {@link #array}: one row per fault, element 0
 * the fault code and element 1 its description, in file order.
 *
 * <pre>
 * &lt;faults&gt;
 *   &lt;fault code="E01" text="Overheating"/&gt;
 * &lt;/faults&gt;
 * </pre>
 * <p>A fault without code is skipped; a missing text gives "". Rows read before an error
 * stay.</p>
 */
public class FaultSMSFileXMLParser extends GapXMLParser {
    /**
     * The rows read, each [code, description].
     */
    public final ArrayList<ArrayList<String>> array = new ArrayList<>();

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

                if (parser.getName().equals("faults")) {
                    readFaults();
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

    private void readFaults() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("fault")) {
                String code = parser.getAttributeValue(null, "code");
                String text = parser.getAttributeValue(null, "text");

                if (code != null) {
                    ArrayList<String> row = new ArrayList<>();
                    row.add(code);
                    row.add(text == null ? "" : text);
                    array.add(row);
                }
            }

            skip();
        }
    }
}
