package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.ValueDataGroup;
import com.valvirex.iidcontrolbase.gui.lv.ConverterData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the ECU definition files: the ECU file ("ecu", type 7), the live value and IO file
 * ("LV_IO", type 5, and its extra files) and the CCF file ("CCF", type 5, and its extra files).
 * All three share one format; each file uses the elements that concern it.
 *
 * <pre>
 * &lt;ecuValues&gt;
 *   &lt;ecu id="0" code="ECM" name="Engine" network="2" node="16" type="ENGINE"&gt;
 *     &lt;group name="Fuel"&gt;
 *       &lt;lv name="Fuel pressure" unit="KPa" min="0" max="6000" decimals="1" position="12"
 *           shift="0" mask="65535" length="2"/&gt;
 *     &lt;/group&gt;
 *     &lt;lv name="Engine speed" unit="RPM" max="8000"/&gt;
 *     &lt;io name="Fan" min="0" max="1" interval="1"&gt;
 *       &lt;state min="0" max="0" name="Off"/&gt;&lt;state min="1" max="1" name="On"/&gt;
 *     &lt;/io&gt;
 *     &lt;ccf name="Tire size" position="3" shift="5" mask="255"&gt;&lt;state .../&gt;&lt;/ccf&gt;
 *   &lt;/ecu&gt;
 *   &lt;hardlv name="Vehicle speed" unit="kph" max="300" icon="i: ic_speed" role="speed"/&gt;
 *   &lt;event name="Accel 40-80 km/h" anchor="0"&gt;
 *     &lt;result name="Time" unit="s" length="2" multiplier="0.01"/&gt;
 *   &lt;/event&gt;
 *   &lt;files fileId="130" buildId="2" platform="-1"/&gt;
 *   &lt;values fileId="131" buildId="1" platform="-1"/&gt;
 * &lt;/ecuValues&gt;
 * </pre>
 *
 * <p>ecu: id (required) is the ECU's index in CarDataModel's ECUs, as the tool numbers them; an
 * ECU not known yet is created. code, name, network (0 unknown, 1 MSCAN, 2 HSCAN, 3 MOST, 4 DS2,
 * 5 ISO), node and type update the ECU when present.</p>
 *
 * <p>lv (live value, also inside group), io (control output) and ccf (configuration value) go to
 * the ECU's lists in file order; lv and ccf values with a permanent identifier (a mask) are also
 * registered by it (CarDataModel's LV and CCF perma values). hardlv is a value the tool streams on its
 * own (CarDataModel's snowmobile array, in file order: the tool addresses them by index); unless
 * hidden="1" it is also offered for display (snowmobile display array). A value's attributes:
 * name (required), unit, category and categoryId, icon ("i: drawable_name" or a text), access
 * (user flag needed to see it), type (value type bits; 2 for four readings), display (display
 * flags), decimals, min and max (raw), minIO and maxIO, interval (step when the value can be
 * set, 0 when not), multiplicator and divisor (raw to shown value), priority, converted ("1" to
 * show it in the user's unit), and its permanent identifier: position, shift, mask, length.
 * state children name raw ranges (min to max) and make the value a state value. role on hardlv
 * sets the matching CarDataModel.SPECIAL_ index: speed, array1, array2, toolSelect, slip,
 * gpsSpeed, longitude, latitude, gpsHeading, clusterIcons, clusterIcons2, engineTemp, engineMap,
 * jukeboxSelect, gpsTime.</p>
 *
 * <p>event is an event the tool measures (CarDataModel's event templates, in file order: the
 * tool names them by that index): name, anchor (index of the hardlv it is drawn on) and its
 * results in the order their bytes follow in the tool's event frame, each with name, unit, length
 * (bytes, low byte first), signed, multiplier and offset (ConverterData). The main live value
 * file replaces the events of the vehicle loaded before.</p>
 *
 * <p>files and values queue a further file (extra files) to read next: a file list (type 4, read
 * by FileListXMLParser) or a value file of the same kind (type 5). platform limits it to one
 * platform id (-1 or absent: all).</p>
 *
 * <p>With ecu mode 0 (the main file) the file's values replace, for each ECU it names, the
 * values of the same kind that ECU had, and its hardlv values replace the snowmobile array; with
 * mode 1 (an extra LV file) or 2 (an extra CCF file) they are added.</p>
 */
public class EcuValuesXMLParser extends GapXMLParser {
    public static final int FILE_ECUS = 0;
    public static final int FILE_LV_IO = 1;
    public static final int FILE_CCF = 2;

    private final int fileKind;
    private int ecuMode = 0;

    private final HashSet<EcuData> clearedEcus = new HashSet<>();
    private boolean clearedHardValues;
    private final ArrayList<ExtraFileData> queuedFiles = new ArrayList<>();

    /**
     * @param fileKind FILE_ECUS, FILE_LV_IO or FILE_CCF.
     */
    public EcuValuesXMLParser(int fileKind) {
        this.fileKind = fileKind;
    }

    /**
     * 0 for the main file (its values replace those of the ECUs it names), 1 for an extra LV file
     * and 2 for an extra CCF file (their values are added).
     */
    public void setEcuMode(int ecuMode) {
        this.ecuMode = ecuMode;
    }

    @Override
    public boolean parseXML(String xml) {
        clearedEcus.clear();
        clearedHardValues = false;
        queuedFiles.clear();
        if (fileKind == FILE_LV_IO && ecuMode == 0) {
            CarDataModel.getSharedInstance().clearEvents();
        }

        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("ecuValues")) {
                    readEcuValues();
                    continue;
                }

                skip();
            }
        } catch (Exception exception) {
            return false;
        } finally {
            CarDataModel model = CarDataModel.getSharedInstance();
            model.setDirtyFlags(model.getDirtyFlags() | 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20);
        }

        CarDataModel.getSharedInstance().getExtraFiles().addAll(queuedFiles);
        return true;
    }

    //=========================================================================================
    //
    //		Private Functions
    //
    //=========================================================================================

    private void readEcuValues() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "ecu":
                    readEcu();
                    break;
                case "hardlv":
                    readHardValue();
                    break;
                case "event":
                    readEvent();
                    break;
                case "files":
                    queueFile(ExtraFileData.FILE_TYPE_FILELIST);
                    break;
                case "values":
                    queueFile(ExtraFileData.FILE_TYPE_VALUES);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void readEcu() throws XmlPullParserException, IOException {
        String idText = parser.getAttributeValue(null, "id");
        if (idText == null) {
            throw new XmlPullParserException("ECU without id");
        }

        EcuData ecu = ecuForId(Integer.parseInt(idText.trim()));

        if (parser.getAttributeValue(null, "code") != null) {
            ecu.setEcuCode(parser.getAttributeValue(null, "code"));
        }
        if (parser.getAttributeValue(null, "name") != null) {
            ecu.setEcuName(parser.getAttributeValue(null, "name"));
        }
        if (parser.getAttributeValue(null, "network") != null) {
            ecu.setEcuNetwork(EcuNetwork.getEnum(intAttribute(parser, "network", 0)));
        }
        if (parser.getAttributeValue(null, "node") != null) {
            ecu.setEcuNode(intAttribute(parser, "node", 0));
        }
        if (parser.getAttributeValue(null, "type") != null) {
            ecu.setEcuType(parser.getAttributeValue(null, "type"));
        }

        if (ecuMode == 0 && fileKind != FILE_ECUS && !clearedEcus.contains(ecu)) {
            clearedEcus.add(ecu);
            if (fileKind == FILE_CCF) {
                ecu.getConfigs().clear();
            } else {
                ecu.getLiveValues().clear();
                ecu.getLiveValuesGroups().clear();
                ecu.getControlOutputs().clear();
            }
        }

        readEcuChildren(ecu, null);
        ecu.invalidateFilterCache();
    }

    /**
     * Reads the values inside an ecu or group element and leaves the parser on its end tag.
     */
    private void readEcuChildren(EcuData ecu, ValueDataGroup group) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "group": {
                    ValueDataGroup newGroup = new ValueDataGroup();
                    newGroup.setGroupName(stringAttribute(parser, "name", ""));
                    ecu.getLiveValuesGroups().add(newGroup);
                    readEcuChildren(ecu, newGroup);
                    break;
                }
                case "lv": {
                    ValueData value = readValue(ecu);
                    value.setValueType(value.getValueType() | 0x10);
                    ecu.getLiveValues().add(value);
                    if (group != null) {
                        group.getValues().add(value);
                    }
                    if (value.getPermanentIdentifier().getBitMask() != 0) {
                        CarDataModel.getSharedInstance().getLvPermaValues().put(value.getPermanentIdentifier().generateBase64ID(), value);
                    }
                    break;
                }
                case "io": {
                    ValueData value = readValue(ecu);
                    value.setValueType(value.getValueType() | 0x20);
                    ecu.getControlOutputs().add(value);
                    break;
                }
                case "ccf": {
                    ValueData value = readValue(ecu);
                    value.setValueType(value.getValueType() | 0x40);
                    ecu.getConfigs().add(value);
                    if (value.getPermanentIdentifier().getBitMask() != 0) {
                        CarDataModel.getSharedInstance().getCcfPermaValues().put(value.getPermanentIdentifier().generateBase64ID(), value);
                    }
                    break;
                }
                default:
                    skip();
                    break;
            }
        }
    }

    private void readHardValue() throws XmlPullParserException, IOException {
        CarDataModel model = CarDataModel.getSharedInstance();

        if (ecuMode == 0 && !clearedHardValues) {
            clearedHardValues = true;
            model.getSnowmobileArray().clear();
            model.getSnowmobileDisplayArray().clear();
        }

        String role = parser.getAttributeValue(null, "role");
        boolean hidden = boolAttribute(parser, "hidden");
        ValueData value = readValue(null);
        int index = model.getSnowmobileArray().size();

        model.getSnowmobileArray().add(value);
        if (!hidden) {
            model.getSnowmobileDisplayArray().add(value);
        }

        if (role != null) {
            setSpecialIndex(role.trim(), index);
        }
    }

    /**
     * Hands the event template the parser stands on to CarDataModel; its type is its index among
     * the templates.
     */
    private void readEvent() throws XmlPullParserException, IOException {
        EventData event = new EventData();
        event.setName(stringAttribute(parser, "name", ""));
        event.setAnchorID(intAttribute(parser, "anchor", 0));
        event.setEventType(CarDataModel.getSharedInstance().allEventValues().size());

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("result")) {
                ConverterData convert = new ConverterData();
                convert.setUnit(stringAttribute(parser, "unit", ""));
                convert.setLength(intAttribute(parser, "length", 2));
                convert.setSigned(boolAttribute(parser, "signed"));
                convert.setMultiplier(floatAttribute("multiplier", 1));
                convert.setOffset(floatAttribute("offset", 0));
                ResultData result = new ResultData();
                result.setName(stringAttribute(parser, "name", ""));
                result.setConvert(convert);
                event.getResults().add(result);
            }

            skip();
        }

        CarDataModel.getSharedInstance().addEvent(event);
    }

    /**
     * Builds the value of the element the parser stands on, with its states, and leaves the
     * parser on its end tag.
     */
    private ValueData readValue(EcuData ecu) throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "name");
        if (name == null) {
            throw new XmlPullParserException("Value without name");
        }

        ValueData value = new ValueData(CarDataModel.getSharedInstance());
        value.setName(name);
        value.setUnit(stringAttribute(parser, "unit", ""));
        value.setCategory(stringAttribute(parser, "category", ""));
        value.setCategoryId(stringAttribute(parser, "categoryId", ""));
        value.setIconString(stringAttribute(parser, "icon", ""));
        value.setAccessFlag(stringAttribute(parser, "access", ""));
        value.setValueType(intAttribute(parser, "type", 0));
        value.setDisplayFlags(intAttribute(parser, "display", 0));
        value.setMaxDecimals(intAttribute(parser, "decimals", 0));
        value.setPriority(intAttribute(parser, "priority", 0));
        value.setInterval(intAttribute(parser, "interval", 0));
        value.setMinValue(intAttribute(parser, "min", 0));
        value.setMaxValue(intAttribute(parser, "max", 0));
        if (parser.getAttributeValue(null, "minIO") != null) {
            value.setMinValueIO(intAttribute(parser, "minIO", 0));
        }
        if (parser.getAttributeValue(null, "maxIO") != null) {
            value.setMaxValueIO(intAttribute(parser, "maxIO", 0));
        }
        value.setMultiplicator(floatAttribute("multiplicator", 1));
        value.setDivisor(floatAttribute("divisor", 0));
        value.setRegularValueWithConvertors(boolAttribute(parser, "converted"));

        PermaValueData perma = new PermaValueData();
        perma.setPosition(intAttribute(parser, "position", 0));
        perma.setBitShift(intAttribute(parser, "shift", 0));
        perma.setBitMask(intAttribute(parser, "mask", 0));
        perma.setLv_Value_Length(intAttribute(parser, "length", 0));
        value.setPermanentIdentifier(perma);
        value.setParentECU(ecu);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("state")) {
                StateData state = new StateData();
                state.setMinValue(intAttribute(parser, "min", 0));
                state.setMaxValue(intAttribute(parser, "max", state.getMinValue()));
                state.setStateName(stringAttribute(parser, "name", ""));
                value.getStates().add(state);
            }

            skip();
        }

        if (value.getStates().size() > 0) {
            value.setValueType(value.getValueType() | 1);
        }

        return value;
    }

    private void queueFile(int type) throws XmlPullParserException, IOException {
        String fileId = parser.getAttributeValue(null, "fileId");
        String buildId = parser.getAttributeValue(null, "buildId");

        if (fileId == null || buildId == null) {
            throw new XmlPullParserException("File entry without fileId or buildId");
        }

        ExtraFileData file = new ExtraFileData(Integer.parseInt(fileId.trim()), Integer.parseInt(buildId.trim()), type);
        file.setPlatformID(intAttribute(parser, "platform", -1));
        queuedFiles.add(file);
        skip();
    }

    /**
     * The ECU with the id; a new one is added when none has it. ECUs are kept in id order, the
     * order the tool numbers them in.
     */
    private static EcuData ecuForId(int id) {
        ArrayList<EcuData> ecus = CarDataModel.getSharedInstance().getEcus();

        for (EcuData ecu : ecus) {
            if (ecu.getEcuId() == id) {
                return ecu;
            }
        }

        EcuData ecu = new EcuData("", id, CarDataModel.getSharedInstance());
        CarDataModel.getSharedInstance().addEcus(ecu);
        ecus.sort(Comparator.comparingInt(EcuData::getEcuId));
        return ecu;
    }

    private static void setSpecialIndex(String role, int index) {
        switch (role) {
            case "speed":
                CarDataModel.SPECIAL_SPEED = index;
                break;
            case "array1":
                CarDataModel.SPECIAL_ARRAY_1 = index;
                break;
            case "array2":
                CarDataModel.SPECIAL_ARRAY_2 = index;
                break;
            case "toolSelect":
                CarDataModel.SPECIAL_TOOL_SELECT = index;
                break;
            case "slip":
                CarDataModel.SPECIAL_SLIP = index;
                break;
            case "gpsSpeed":
                CarDataModel.SPECIAL_GPS_SPEED = index;
                break;
            case "longitude":
                CarDataModel.SPECIAL_LONGITUDE = index;
                break;
            case "latitude":
                CarDataModel.SPECIAL_LATITUDE = index;
                break;
            case "gpsHeading":
                CarDataModel.SPECIAL_GPS_HEADING = index;
                break;
            case "clusterIcons":
                CarDataModel.SPECIAL_CLUSTER_ICONS = index;
                break;
            case "clusterIcons2":
                CarDataModel.SPECIAL_CLUSTER_ICONS_2 = index;
                break;
            case "engineTemp":
                CarDataModel.SPECIAL_ENGINE_TEMP = index;
                break;
            case "engineMap":
                CarDataModel.SPECIAL_ENGINE_MAP = index;
                break;
            case "jukeboxSelect":
                CarDataModel.SPECIAL_JUKEBOX_SELECT = index;
                break;
            case "gpsTime":
                CarDataModel.SPECIAL_GPS_TIME = index;
                break;
            default:
                break;
        }
    }

    private float floatAttribute(String name, float fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null || value.trim().length() == 0 ? fallback : Float.parseFloat(value.trim());
    }
}
