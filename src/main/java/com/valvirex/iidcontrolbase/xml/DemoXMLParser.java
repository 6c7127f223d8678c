package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.DemoAnswerData;
import com.valvirex.iidcontrolbase.data.DemoMessageData;
import com.valvirex.iidcontrolbase.data.GapMessageData;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a demo file into a message bank: the questions the app may send to the tool, each with
 * the answers the demo tool gives. The answer lines are the ones GapProtocolModel.createXMLFile
 * writes while recording a session.
 *
 * <pre>
 * &lt;demo&gt;
 *   &lt;message tool="bt" year="2015"&gt;
 *     &lt;question type="16" subtype="1" message="1,0"/&gt;
 *     &lt;answer offset="0" type="2" subtype="0" message="0"/&gt;
 *     &lt;answer offset="1000" type="10" subtype="1" message="12,-3"/&gt;
 *   &lt;/message&gt;
 * &lt;/demo&gt;
 * </pre>
 * <p>message: tool (optional) keeps the entry only for that tool type, year (optional) only for
 * that model year; setToolType("") and setYear(0) turn either filter off. question and answer:
 * type and subtype of the frame, destination (answers default to 4, the app; questions to 1, the
 * tool), message the payload bytes as comma-separated decimals (signed or unsigned), empty or
 * absent for no payload; answer offset: milliseconds after the question. A question matches a
 * query whose command frame has the same type, subtype, destination and payload.</p>
 *
 * <p>Each parseXML call starts a new message bank.</p>
 */
public class DemoXMLParser extends GapXMLParser {
    private ArrayList<DemoMessageData> messageBank = new ArrayList<>();
    private String toolType = "";
    private int year = 0;

    /**
     * The entries kept by the last parseXML call, in file order.
     */
    public ArrayList<DemoMessageData> getMessageBank() {
        return messageBank;
    }

    /**
     * Keeps only the entries for this tool type ("bt", "pro"); "" keeps all.
     */
    public void setToolType(String toolType) {
        this.toolType = toolType == null ? "" : toolType;
    }

    /**
     * Keeps only the entries for this model year; 0 keeps all.
     */
    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public boolean parseXML(String xml) {
        messageBank = new ArrayList<>();

        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            boolean parsed = false;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("demo")) {
                    readDemo();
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

    private void readDemo() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("message")) {
                readMessage();
                continue;
            }

            skip();
        }
    }

    private void readMessage() throws XmlPullParserException, IOException {
        String messageTool = parser.getAttributeValue(null, "tool");
        String messageYear = parser.getAttributeValue(null, "year");

        boolean wanted = true;
        if (toolType.length() != 0 && messageTool != null && !messageTool.equalsIgnoreCase(toolType)) {
            wanted = false;
        }
        if (year != 0 && messageYear != null && Integer.parseInt(messageYear.trim()) != year) {
            wanted = false;
        }

        GapMessageData question = null;
        ArrayList<DemoAnswerData> answers = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "question":
                    question = readFrame(1);
                    break;
                case "answer": {
                    String offset = parser.getAttributeValue(null, "offset");
                    int offsetValue = offset == null ? 0 : Integer.parseInt(offset.trim());
                    answers.add(new DemoAnswerData(offsetValue, readFrame(4)));
                    break;
                }
                default:
                    skip();
                    break;
            }
        }

        if (wanted && question != null) {
            messageBank.add(new DemoMessageData(question, answers));
        }
    }

    /**
     * Builds the frame of a question or answer element and leaves the parser on its end tag.
     */
    private GapMessageData readFrame(int defaultDestination) throws XmlPullParserException, IOException {
        int type = Integer.parseInt(parser.getAttributeValue(null, "type").trim());
        int subtype = Integer.parseInt(parser.getAttributeValue(null, "subtype").trim());
        String destination = parser.getAttributeValue(null, "destination");
        int destinationValue = destination == null ? defaultDestination : Integer.parseInt(destination.trim());
        ByteBuffer payload = bytesForText(parser.getAttributeValue(null, "message"));

        while (parser.next() != XmlPullParser.END_TAG) {
            skip();
        }

        return new GapMessageData(type, subtype, destinationValue, payload);
    }

    /**
     * "12,-3,255" gives the bytes 0x0C 0xFD 0xFF; null or empty gives null.
     */
    private static ByteBuffer bytesForText(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }

        String[] parts = text.split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }

        return ByteBuffer.wrap(bytes);
    }
}
