package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the web service's reply to appLicenseInfo: the full option list of the licence (stored
 * in boundLicense.allOptions) and the groups the licence can be activated with (stored in groups).
 * <pre>
 * &lt;licenseInfo&gt;
 *   &lt;definition&gt;                     one per option the licence can hold
 *     &lt;id&gt;7&lt;/id&gt;                    definition id, sent back with the activation
 *     OPTION [VALUE]                   the option, and its current value if any
 *   &lt;/definition&gt;
 *   &lt;group&gt;
 *     &lt;id&gt;3&lt;/id&gt; &lt;name&gt;..&lt;/name&gt; &lt;nameFr&gt;..&lt;/nameFr&gt;
 *     &lt;choice&gt;                       one per step of the group's path, in order
 *       &lt;id&gt;..&lt;/id&gt; OPTION VALUE
 *     &lt;/choice&gt;
 *   &lt;/group&gt;
 * &lt;/licenseInfo&gt;
 * </pre>
 * OPTION and VALUE are as described for LicenseListXMLParser. A choice whose option id matches a
 * definition uses that definition's option, so its flags and names come from the definition.
 * Elements may come in any order; unknown elements are skipped.
 */
public class LicenseOptionXMLParser extends LicenseListXMLParser {
    /**
     * Licence the option list is stored in; set it before parseXML. When null, the option list is
     * read but not stored.
     */
    public LicenseObject boundLicense;
    public ArrayList<LicenseGroupObject> groups = new ArrayList<>();

    private final ArrayList<LicenseOptionObject> definitions = new ArrayList<>();

    /**
     * Reads the document. The licence's option list is replaced by the definitions read, and the
     * groups read are added to groups. Returns false when the document could not be read; what was
     * read before the error is still stored.
     */
    @Override
    public boolean parseXML(String xml) {
        boolean result = true;
        definitions.clear();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "licenseInfo":
                        break;
                    case "definition":
                        definitions.add(readLicenseOption());
                        break;
                    case "group":
                        groups.add(readGroup());
                        break;
                    default:
                        skip();
                }
            }
        } catch (Exception exception) {
            result = false;
        }

        HashMap<Integer, OptionObject> definedOptions = new HashMap<>();
        for (LicenseOptionObject definition : definitions) {
            if (definition.option != null) {
                definedOptions.put(definition.option.objectId, definition.option);
            }
        }
        for (LicenseGroupObject group : groups) {
            for (LicenseOptionObject choice : group.choices) {
                if (choice.option != null && definedOptions.containsKey(choice.option.objectId)) {
                    choice.option = definedOptions.get(choice.option.objectId);
                }
            }
        }

        if (boundLicense != null) {
            boundLicense.allOptions = new ArrayList<>();
            for (LicenseOptionObject definition : definitions) {
                if (definition.option != null) {
                    boundLicense.allOptions.add(definition);
                }
            }
        }
        return result;
    }
}
