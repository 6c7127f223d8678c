package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.VehicleVinData;
import com.valvirex.iidcontrolbase.data.VehicleVinRestrictions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the reply to appMobileDeviceUpdate, which the app also keeps as VehicleVinBackup.xml:
 * the vehicle definitions that decode VINs (CarDataModel's vehicle definitions, replaced as a
 * whole when the reply holds a vehicles element) and the notices to show ({@link
 * #appNotifications}).
 *
 * <pre>
 * &lt;appUpdate&gt;
 *   &lt;vehicles&gt;
 *     &lt;vehicle id="1" code="WK" name="Grand Cherokee" flags="0" country="1" trim="5"
 *              transmission="@A" body="6" engine="8" year="10"&gt;
 *       &lt;restriction position="1" length="3" matches="1C4,1J4" inverse="0"/&gt;
 *     &lt;/vehicle&gt;
 *   &lt;/vehicles&gt;
 *   &lt;notifications&gt;
 *     &lt;notification id="3" oneTime="1" blocking="0" disconnect="0" message="..." message_fr="..."/&gt;
 *   &lt;/notifications&gt;
 * &lt;/appUpdate&gt;
 * </pre>
 * <p>vehicle: id, code (platform), name, flags, and the position text VinData reads for country,
 * trim, transmission, body, engine and year: a 1-based VIN position, 0 for none, or "@X" for a
 * fixed character X (absent attributes give "0"). restriction: VIN characters from position over
 * length that must match one of matches (or none when inverse="1"). notification: id, the flags
 * oneTime, blocking and disconnect ("1" or "true"), and the message, message_fr being used when
 * the device language is French (falling back to message).</p>
 */
public class MobileAppUpdateXMLParser extends GapXMLParser {
    /**
     * The notices of the reply, in file order.
     */
    public final ArrayList<AppNotificationData> appNotifications = new ArrayList<>();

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

                if (parser.getName().equals("appUpdate")) {
                    readUpdate();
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

    private void readUpdate() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "vehicles":
                    readVehicles();
                    break;
                case "notifications":
                    readNotifications(parser, appNotifications);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void readVehicles() throws XmlPullParserException, IOException {
        ArrayList<VehicleVinData> vehicles = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("vehicle")) {
                vehicles.add(readVehicle());
                continue;
            }

            skip();
        }

        CarDataModel.getSharedInstance().getVehicleDefinitions().clear();
        CarDataModel.getSharedInstance().getVehicleDefinitions().addAll(vehicles);
    }

    private VehicleVinData readVehicle() throws XmlPullParserException, IOException {
        VehicleVinData vehicle = new VehicleVinData();
        vehicle.setObjId(intAttribute(parser, "id", 0));
        vehicle.setCode(stringAttribute(parser, "code", ""));
        vehicle.setName(stringAttribute(parser, "name", ""));
        vehicle.setFlags(intAttribute(parser, "flags", 0));
        vehicle.setCountryPos(stringAttribute(parser, "country", "0"));
        vehicle.setTrimPos(stringAttribute(parser, "trim", "0"));
        vehicle.setTransmissionPos(stringAttribute(parser, "transmission", "0"));
        vehicle.setBodyPos(stringAttribute(parser, "body", "0"));
        vehicle.setEnginePos(stringAttribute(parser, "engine", "0"));
        vehicle.setYearPos(stringAttribute(parser, "year", "0"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("restriction")) {
                VehicleVinRestrictions restriction = new VehicleVinRestrictions();
                restriction.setPosition(intAttribute(parser, "position", 1));
                restriction.setLength(intAttribute(parser, "length", 1));
                restriction.setMatches(stringAttribute(parser, "matches", ""));
                restriction.setInverse(boolAttribute(parser, "inverse"));
                vehicle.getRestrictions().add(restriction);
            }

            skip();
        }

        return vehicle;
    }

    //=========================================================================================
    //
    //		Shared with CommentListXMLParser
    //
    //=========================================================================================

    /**
     * Reads the notification children of the element the parser stands on into notifications and
     * leaves the parser on its end tag.
     */
    static void readNotifications(XmlPullParser parser, ArrayList<AppNotificationData> notifications) throws XmlPullParserException, IOException {
        boolean french = Locale.getDefault().getLanguage().equals("fr");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("notification")) {
                AppNotificationData notification = new AppNotificationData();
                notification.setNotificationID(intAttribute(parser, "id", 0));
                notification.setOneTime(boolAttribute(parser, "oneTime"));
                notification.setBlocking(boolAttribute(parser, "blocking"));
                notification.setDisconnect(boolAttribute(parser, "disconnect"));

                String message = stringAttribute(parser, "message", "");
                String messageFr = stringAttribute(parser, "message_fr", "");
                notification.setLanguageMessage(french && messageFr.length() != 0 ? messageFr : message);
                notifications.add(notification);
            }

            skipElement(parser);
        }
    }
}
