package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the web service's licence lists: the reply to appUserLicenses (licences and add-ons) and
 * the reply to appLicenseUpgradesList (upgrades). Each reply is one document:
 * <pre>
 * &lt;licenseList&gt;
 *   &lt;license&gt;
 *     &lt;id&gt;12&lt;/id&gt;                   licence id
 *     &lt;baseId&gt;3&lt;/baseId&gt;           base the licence belongs to
 *     &lt;baseName&gt;...&lt;/baseName&gt;
 *     &lt;name&gt;...&lt;/name&gt; &lt;nameFr&gt;...&lt;/nameFr&gt;
 *     &lt;vin&gt;...&lt;/vin&gt;                VIN the licence is bound to, empty when unbound
 *     &lt;ecuSerial&gt;...&lt;/ecuSerial&gt;    ECU serial it is bound to, empty when unbound
 *     &lt;editsLeft&gt;-1&lt;/editsLeft&gt;     edits left, -1 for unlimited
 *     &lt;activated&gt;1&lt;/activated&gt;     1 when activated
 *     &lt;pending&gt;0&lt;/pending&gt;         1 while an activation is pending
 *     &lt;hasUpgrades&gt;0&lt;/hasUpgrades&gt; 1 when upgrades exist for it
 *     &lt;group&gt;                        group it was activated with, if any
 *       &lt;id&gt;..&lt;/id&gt; &lt;name&gt;..&lt;/name&gt; &lt;nameFr&gt;..&lt;/nameFr&gt;
 *     &lt;/group&gt;
 *     &lt;licenseOption&gt;                one per bound option
 *       &lt;id&gt;41&lt;/id&gt; OPTION VALUE
 *     &lt;/licenseOption&gt;
 *   &lt;/license&gt;
 *   &lt;addOn&gt;
 *     &lt;id&gt;..&lt;/id&gt; &lt;baseIds&gt;3,5&lt;/baseIds&gt;
 *     &lt;name&gt;..&lt;/name&gt; &lt;nameFr&gt;..&lt;/nameFr&gt; &lt;warning&gt;..&lt;/warning&gt; &lt;warningFr&gt;..&lt;/warningFr&gt;
 *     OPTION VALUE
 *   &lt;/addOn&gt;
 *   &lt;upgrade&gt;
 *     &lt;id&gt;..&lt;/id&gt; &lt;upgradeId&gt;..&lt;/upgradeId&gt; &lt;type&gt;..&lt;/type&gt; &lt;regen&gt;0&lt;/regen&gt;
 *     &lt;name&gt;..&lt;/name&gt; &lt;nameFr&gt;..&lt;/nameFr&gt;
 *   &lt;/upgrade&gt;
 * &lt;/licenseList&gt;
 * </pre>
 * OPTION is &lt;option&gt; with &lt;id&gt;, &lt;name&gt;, &lt;nameFr&gt;, &lt;immutable&gt;, &lt;paid&gt;,
 * &lt;default&gt; (id of the default value) and any number of VALUE children (the values it may
 * take). VALUE is &lt;value&gt; with &lt;id&gt;, &lt;name&gt; and &lt;nameFr&gt;. Flags are 1 or true
 * when set. Elements may come in any order; unknown elements are skipped, and a missing element
 * leaves its default. A bound option or add-on without both OPTION and VALUE is left out.
 */
public class LicenseListXMLParser extends GapXMLParser {
    public ArrayList<LicenseObject> licenses = new ArrayList<>();
    public ArrayList<LicenseAddOnObject> addOns = new ArrayList<>();
    public ArrayList<LicenseUpgradeObject> upgrades = new ArrayList<>();

    /**
     * Reads the document into licenses, addOns and upgrades, adding to what they hold. Returns
     * false when the document could not be read; the entries read before the error are kept.
     */
    @Override
    public boolean parseXML(String xml) {
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "licenseList":
                        break;
                    case "license":
                        licenses.add(readLicense());
                        break;
                    case "addOn": {
                        // An add-on is offered only with both its option and its value.
                        LicenseAddOnObject addOn = readAddOn();
                        if (addOn.option != null && addOn.value != null) {
                            addOns.add(addOn);
                        }
                        break;
                    }
                    case "upgrade":
                        upgrades.add(readUpgrade());
                        break;
                    default:
                        skip();
                }
            }
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    private LicenseObject readLicense() throws XmlPullParserException, IOException {
        LicenseObject license = new LicenseObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    license.objectId = readNumber(-1);
                    break;
                case "baseId":
                    license.baseId = readNumber(-1);
                    break;
                case "baseName":
                    license.baseName = readText();
                    break;
                case "name":
                    license.setName(readText());
                    break;
                case "nameFr":
                    license.setNameFr(readText());
                    break;
                case "vin":
                    license.unalteredVin = readText().trim();
                    break;
                case "ecuSerial":
                    license.ecuSerial = readText().trim();
                    break;
                case "editsLeft":
                    license.editsLeft = readNumber(0);
                    break;
                case "activated":
                    license.hasBeenActivated = readFlag();
                    break;
                case "pending":
                    license.isPending = readFlag();
                    break;
                case "hasUpgrades":
                    license.hasUpgrades = readFlag();
                    break;
                case "group":
                    license.selectedGroup = readGroup();
                    break;
                case "licenseOption": {
                    // A bound option is kept only with both its option and its value.
                    LicenseOptionObject licenseOption = readLicenseOption();
                    if (licenseOption.option != null && licenseOption.value != null) {
                        license.options.add(licenseOption);
                    }
                    break;
                }
                default:
                    skip();
            }
        }
        return license;
    }

    /**
     * Reads a group: its id and names and, in the licence info reply, its choices.
     */
    protected LicenseGroupObject readGroup() throws XmlPullParserException, IOException {
        LicenseGroupObject group = new LicenseGroupObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    group.objectId = readNumber(-1);
                    break;
                case "name":
                    group.setName(readText());
                    break;
                case "nameFr":
                    group.setNameFr(readText());
                    break;
                case "choice":
                    group.choices.add(readLicenseOption());
                    break;
                default:
                    skip();
            }
        }
        return group;
    }

    protected LicenseOptionObject readLicenseOption() throws XmlPullParserException, IOException {
        LicenseOptionObject licenseOption = new LicenseOptionObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    licenseOption.objectId = readNumber(0);
                    break;
                case "option":
                    licenseOption.option = readOption();
                    break;
                case "value":
                    licenseOption.value = readValue();
                    break;
                default:
                    skip();
            }
        }
        return licenseOption;
    }

    private LicenseAddOnObject readAddOn() throws XmlPullParserException, IOException {
        LicenseAddOnObject addOn = new LicenseAddOnObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    addOn.objectId = readNumber(-1);
                    break;
                case "baseIds":
                    addOn.setBaseIds(readText().trim());
                    break;
                case "name":
                    addOn.setName(readText());
                    break;
                case "nameFr":
                    addOn.setNameFr(readText());
                    break;
                case "warning":
                    addOn.setWarning(readText());
                    break;
                case "warningFr":
                    addOn.setWarningFr(readText());
                    break;
                case "option":
                    addOn.option = readOption();
                    break;
                case "value":
                    addOn.value = readValue();
                    break;
                default:
                    skip();
            }
        }
        return addOn;
    }

    private LicenseUpgradeObject readUpgrade() throws XmlPullParserException, IOException {
        LicenseUpgradeObject upgrade = new LicenseUpgradeObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    upgrade.objectId = readNumber(-1);
                    break;
                case "upgradeId":
                    upgrade.upgradeId = readNumber(-1);
                    break;
                case "type":
                    upgrade.upgradeType = readNumber(0);
                    break;
                case "regen":
                    upgrade.requiresRegen = readFlag();
                    break;
                case "name":
                    upgrade.setName(readText());
                    break;
                case "nameFr":
                    upgrade.setNameFr(readText());
                    break;
                default:
                    skip();
            }
        }
        return upgrade;
    }

    protected OptionObject readOption() throws XmlPullParserException, IOException {
        OptionObject option = new OptionObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    option.objectId = readNumber(-1);
                    break;
                case "name":
                    option.setName(readText());
                    break;
                case "nameFr":
                    option.setNameFr(readText());
                    break;
                case "immutable":
                    option.immutableOption = readFlag();
                    break;
                case "paid":
                    option.paidOption = readFlag();
                    break;
                case "default":
                    option.defaultValue = readNumber(-1);
                    break;
                case "value":
                    option.values.add(readValue());
                    break;
                default:
                    skip();
            }
        }
        return option;
    }

    protected OptionValueObject readValue() throws XmlPullParserException, IOException {
        OptionValueObject value = new OptionValueObject();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    value.objectId = readNumber(-1);
                    break;
                case "name":
                    value.setName(readText());
                    break;
                case "nameFr":
                    value.setNameFr(readText());
                    break;
                default:
                    skip();
            }
        }
        return value;
    }

    /**
     * Reads the element as a decimal number; an empty element gives the fallback.
     */
    protected int readNumber(int fallback) throws XmlPullParserException, IOException {
        String text = readText().trim();
        if (text.isEmpty()) {
            return fallback;
        }
        return Integer.parseInt(text);
    }

    /**
     * Reads the element as a flag: "1" or "true" (any case) is set, anything else is not.
     */
    protected boolean readFlag() throws XmlPullParserException, IOException {
        String text = readText().trim();
        return text.equals("1") || text.equalsIgnoreCase("true");
    }
}
