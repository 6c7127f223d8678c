package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the firmware file of the connected tool (type 8): what the firmware is, stored into the
 * newer saved data of the loading tool, and the latest build of each definition database it
 * uses, stored into CarDataModel's database versions (keyed by the version as written, which is
 * how MenuFileXMLParser looks it up when the menu names a database).
 *
 * <pre>
 * &lt;firmware name="BAS2" code="BAS" date="2024-03-01" version="4.2"&gt;
 *   &lt;db version="1" build="3"/&gt;
 * &lt;/firmware&gt;
 * </pre>
 * <p>firmware: code (e.g. "HRP" or "IRP" for a Pro firmware), date and version replace the saved
 * values when present; name is used only when the tool has not reported a name. db: version and
 * build (required).</p>
 */
public class FirmwareXMLParser extends GapXMLParser {

    @Override
    public boolean parseXML(String xml) {
        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("firmware")) {
                    readFirmware();
                    continue;
                }

                skip();
            }
        } catch (Exception exception) {
            return false;
        }

        return true;
    }

    private void readFirmware() throws XmlPullParserException, IOException {
        DeviceSaveData data = CarDataModel.getSharedInstance().getNewerSavedData();

        if (data != null) {
            data.setDeviceFirmCode(stringAttribute(parser, "code", data.getDeviceFirmCode()));
            data.setDeviceFirmDate(stringAttribute(parser, "date", data.getDeviceFirmDate()));
            data.setDeviceFirmVersion(stringAttribute(parser, "version", data.getDeviceFirmVersion()));

            if (data.getDeviceFirmName() == null || data.getDeviceFirmName().length() == 0) {
                data.setDeviceFirmName(stringAttribute(parser, "name", ""));
            }
        }

        HashMap<String, Integer> dbVersions = CarDataModel.getSharedInstance().getDbVersions();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("db")) {
                String version = parser.getAttributeValue(null, "version");
                String build = parser.getAttributeValue(null, "build");

                if (version == null || build == null) {
                    throw new XmlPullParserException("db entry without version or build");
                }

                dbVersions.put(version.trim(), Integer.parseInt(build.trim()));
            }

            skip();
        }
    }
}
