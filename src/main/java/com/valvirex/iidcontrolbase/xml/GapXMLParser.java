package com.valvirex.iidcontrolbase.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//=============================================================================================
//
//	GapXMLParser
//
//
//=============================================================================================

/**
 * Base of the app's XML readers. Each subclass walks its document with the pull parser held in
 * parser and stores what it reads in the models; parseXML returns false when the document could
 * not be read. createParser hands out the reader for each kind of file by name.
 */
public abstract class GapXMLParser {
    /**
     * One pull parser per reader; parseXML gives it its input.
     */
    protected final XmlPullParser parser;

    /**
     * Makes the reader's pull parser.
     */
    protected GapXMLParser() {
        try {
            this.parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("No XML pull parser", e);
        }
    }

    /**
     * Reads the whole document and stores its content.
     *
     * @param xml The document text.
     * @return true when the document was read.
     */
    public abstract boolean parseXML(String xml);

    /**
     * Returns a new reader for the named kind of file, or null for a name no reader handles.
     * <ul>
     * <li>"menu": MenuFileXMLParser (menu file)</li>
     * <li>"tasks": TaskFileXMLParser (task definition file)</li>
     * <li>"text": TextXMLParser (language file)</li>
     * <li>"assembly": AssemblyFileXMLParser (reflash assembly file)</li>
     * <li>"file": FileListXMLParser (list of further files)</li>
     * <li>"ecu", "LV_IO", "CCF": EcuValuesXMLParser for the ECU file, the live value and IO
     * file and the CCF file</li>
     * <li>"firm": FirmwareXMLParser (firmware file)</li>
     * <li>"rule", "vinManifest": RuleXMLParser (reflash_rules.xml and vin_variants.xml)</li>
     * <li>"comment": CommentListXMLParser (user and tool info reply)</li>
     * <li>"liveTunePack": LiveTunePackXMLParser</li>
     * <li>"faultSMS": FaultSMSFileXMLParser</li>
     * <li>"demo": DemoXMLParser</li>
     * </ul>
     */
    public static GapXMLParser createParser(String name) {
        if (name == null) {
            return null;
        }

        switch (name) {
            case "menu":
                return new MenuFileXMLParser();
            case "tasks":
                return new TaskFileXMLParser();
            case "text":
                return new TextXMLParser();
            case "assembly":
                return new AssemblyFileXMLParser();
            case "file":
                return new FileListXMLParser();
            case "ecu":
                return new EcuValuesXMLParser(EcuValuesXMLParser.FILE_ECUS);
            case "LV_IO":
                return new EcuValuesXMLParser(EcuValuesXMLParser.FILE_LV_IO);
            case "CCF":
                return new EcuValuesXMLParser(EcuValuesXMLParser.FILE_CCF);
            case "firm":
                return new FirmwareXMLParser();
            case "rule":
            case "vinManifest":
                return new RuleXMLParser();
            case "comment":
                return new CommentListXMLParser();
            case "liveTunePack":
                return new LiveTunePackXMLParser();
            case "faultSMS":
                return new FaultSMSFileXMLParser();
            case "demo":
                return new DemoXMLParser();
            default:
                return null;
        }
    }

    //=========================================================================================
    //
    //		Reading helpers
    //
    //=========================================================================================

    /**
     * Skips the element the parser stands on, children included, and leaves the parser on its
     * end tag. On any other event (text between tags) it does nothing, so loops of the form
     * "while (parser.next() != END_TAG) skip();" pass over whitespace.
     */
    protected void skip() throws XmlPullParserException, IOException {
        skipElement(parser);
    }

    /**
     * Returns the text of the element the parser stands on and leaves the parser on its end tag.
     * An empty element gives "".
     */
    protected String readText() throws XmlPullParserException, IOException {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Returns the text of the element the parser stands on as a decimal number; surrounding
     * whitespace is ignored. Text that is no number throws NumberFormatException.
     */
    protected int readInt() throws XmlPullParserException, IOException {
        return Integer.parseInt(readText().trim());
    }

    /**
     * Skips the element the parser stands on, children included, leaving the parser on its end
     * tag; on any other event it does nothing.
     */
    protected static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return;
        }

        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    /**
     * The attribute's text, or fallback when the element has no such attribute.
     */
    protected static String stringAttribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    /**
     * The attribute as a decimal number, or fallback when it is absent or empty; other text
     * throws NumberFormatException.
     */
    protected static int intAttribute(XmlPullParser parser, String name, int fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null || value.trim().length() == 0 ? fallback : Integer.parseInt(value.trim());
    }

    /**
     * "1", "true" and "yes" (any case) read as true; anything else, or no attribute, as false.
     */
    protected static boolean boolAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("yes"));
    }
}
