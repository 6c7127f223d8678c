package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagAccess;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the reply to requestUserAndToolInfo: the signed-in user (stored into WebDataModel's
 * user), the connected tool as the web service knows it (stored into the currently used
 * device), the other tools the user owns ({@link #getOwnedDevices()}) and the notices to show
 * ({@link #appNotifications}).
 *
 * <pre>
 * &lt;userInfo&gt;
 *   &lt;user uid="12" userName="jdoe" fullName="John Doe" screenName="JD" firstName="John"
 *         lastName="Doe" email="jdoe@example.com" owner="0" userStatus="1"&gt;
 *     &lt;flag code="fullLV" name="Full live values" description="..." value="1" hash="" access="ReadOnly"/&gt;
 *   &lt;/user&gt;
 *   &lt;tool toolId="5" bound="1" stolen="0" ownerUid="12" tunerId="7" tunerName="..." tunerTool="..."
 *         tunerEmail="..." tunerEmailCC="..." tunerLogo="(Base64 PNG)" tunerLogoLight="(Base64 PNG)"&gt;
 *     &lt;flag code="..." .../&gt;
 *   &lt;/tool&gt;
 *   &lt;ownedTools&gt;
 *     &lt;ownedTool toolId="5" name="BAS2" devSerial="1234" carSerial="0"&gt;&lt;flag .../&gt;&lt;/ownedTool&gt;
 *   &lt;/ownedTools&gt;
 *   &lt;notifications&gt;(as in MobileAppUpdateXMLParser)&lt;/notifications&gt;
 * &lt;/userInfo&gt;
 * </pre>
 * <p>user: absent attributes keep the user's values; the flags replace the user's flags. uid -1
 * means no signed-in user. tool: bound is the web binding (1 bound, 0 free, -1 to register, -2
 * to confirm by code); absent attributes keep the device's values; the flags replace the tool's
 * flags. flag: code, name and description (description_fr/name_fr when the device language is
 * French), value ("1"/"YES"/"true" for set), hash (the signature sent to the tool with the
 * value, empty when the flag is not sent), access ReadOnly or ReadWrite.</p>
 */
public class CommentListXMLParser extends GapXMLParser {
    /**
     * The notices of the reply, in file order.
     */
    public final ArrayList<AppNotificationData> appNotifications = new ArrayList<>();

    private final ArrayList<DeviceData> ownedDevices = new ArrayList<>();

    /**
     * The tools the user owns, each with its flags, in file order.
     */
    public ArrayList<DeviceData> getOwnedDevices() {
        return ownedDevices;
    }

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

                if (parser.getName().equals("userInfo")) {
                    readUserInfo();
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

    private void readUserInfo() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "user":
                    readUser();
                    break;
                case "tool":
                    readTool();
                    break;
                case "ownedTools":
                    readOwnedTools();
                    break;
                case "notifications":
                    MobileAppUpdateXMLParser.readNotifications(parser, appNotifications);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void readUser() throws XmlPullParserException, IOException {
        UserData user = WebDataModel.getSharedInstance().getUser();

        user.setUid(intAttribute(parser, "uid", user.getUid()));
        user.setUserName(stringAttribute(parser, "userName", user.getUserName()));
        user.setFullName(stringAttribute(parser, "fullName", user.getFullName()));
        user.setScreenName(stringAttribute(parser, "screenName", user.getScreenName()));
        user.setFirstName(stringAttribute(parser, "firstName", user.getFirstName()));
        user.setLastName(stringAttribute(parser, "lastName", user.getLastName()));
        user.setEmail(stringAttribute(parser, "email", user.getEmail()));
        user.setOwner(intAttribute(parser, "owner", user.getOwner()));
        user.setUserStatus(intAttribute(parser, "userStatus", user.getUserStatus()));

        HashMap<String, UserFlagData> flags = readFlags();
        user.removeUserFlags();
        user.getUserFlags().putAll(flags);
    }

    private void readTool() throws XmlPullParserException, IOException {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (device == null) {
            skip();
            return;
        }

        device.setToolID(intAttribute(parser, "toolId", device.getToolID()));
        device.setWebBound(intAttribute(parser, "bound", device.getWebBound()));
        if (parser.getAttributeValue(null, "stolen") != null) {
            device.setStolen(boolAttribute(parser, "stolen"));
        }
        device.setOwnerUID(intAttribute(parser, "ownerUid", device.getOwnerUID()));
        device.setTunerID(intAttribute(parser, "tunerId", device.getTunerID()));
        device.setTunerName(stringAttribute(parser, "tunerName", device.getTunerName()));
        device.setTunerTool(stringAttribute(parser, "tunerTool", device.getTunerTool()));
        device.setTunerEmail(stringAttribute(parser, "tunerEmail", device.getTunerEmail()));
        device.setTunerEmailCC(stringAttribute(parser, "tunerEmailCC", device.getTunerEmailCC()));
        device.setTunerLogo(stringAttribute(parser, "tunerLogo", device.getTunerLogo()));
        device.setTunerLogoLight(stringAttribute(parser, "tunerLogoLight", device.getTunerLogoLight()));

        HashMap<String, UserFlagData> flags = readFlags();
        device.getToolFlags().clear();
        device.getToolFlags().putAll(flags);
    }

    private void readOwnedTools() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("ownedTool")) {
                DeviceData device = new DeviceData();
                device.setToolID(intAttribute(parser, "toolId", 0));
                device.setName(stringAttribute(parser, "name", ""));
                device.setDevSerial(intAttribute(parser, "devSerial", 0));
                device.setCarSerial(intAttribute(parser, "carSerial", 0));
                device.getToolFlags().putAll(readFlags());
                ownedDevices.add(device);
                continue;
            }

            skip();
        }
    }

    /**
     * Reads the flag children of the element the parser stands on, keyed by code, and leaves the
     * parser on its end tag.
     */
    private HashMap<String, UserFlagData> readFlags() throws XmlPullParserException, IOException {
        HashMap<String, UserFlagData> flags = new HashMap<>();
        boolean french = Locale.getDefault().getLanguage().equals("fr");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("flag")) {
                UserFlagData flag = new UserFlagData();
                flag.setFlagCode(stringAttribute(parser, "code", ""));
                String name = stringAttribute(parser, "name", flag.getFlagCode());
                String description = stringAttribute(parser, "description", "");
                if (french) {
                    name = stringAttribute(parser, "name_fr", name);
                    description = stringAttribute(parser, "description_fr", description);
                }
                flag.setLanguageName(name);
                flag.setLanguageDescription(description);
                flag.setValue(stringAttribute(parser, "value", ""));
                flag.setValueHash(stringAttribute(parser, "hash", ""));
                flag.setAccess(UserFlagAccess.ReadWrite.name().equalsIgnoreCase(stringAttribute(parser, "access", "")) ? UserFlagAccess.ReadWrite : UserFlagAccess.ReadOnly);
                flags.put(flag.getFlagCode(), flag);
            }

            skip();
        }

        return flags;
    }
}
