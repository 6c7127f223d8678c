package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.text.format.Time;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineOverrideData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the state of the connected vehicle session: ECU lists, live values, logs, triggers, events
 * and saved cars. clearCurrentData rebuilds almost all of it, so a new field usually needs a reset
 * there too.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener
{
    /**
     * Special value indexes start at -1 and clearCurrentData puts them back to -1, except
     * SPECIAL_ENGINE_TEMP, which it sets to 8.
     */
    public static int SPECIAL_ARRAY_1 = -1;
    public static int SPECIAL_ARRAY_2 = -1;
    public static int SPECIAL_SPEED = -1;

    public static int SPECIAL_TOOL_SELECT = -1;
    public static int SPECIAL_SLIP = -1;
    public static int SPECIAL_GPS_SPEED = -1;
    public static int SPECIAL_LONGITUDE = -1;
    public static int SPECIAL_LATITUDE = -1;
    public static int SPECIAL_GPS_HEADING = -1;
    public static int SPECIAL_CLUSTER_ICONS = -1;
    public static int SPECIAL_CLUSTER_ICONS_2 = -1;
    public static int SPECIAL_ENGINE_TEMP = -1;
    public static int SPECIAL_ENGINE_MAP = -1;
    public static int SPECIAL_JUKEBOX_SELECT = -1;
    public static int SPECIAL_GPS_TIME = -1;

    private Ringtone r;

    private int addMode, faultCounter, dirtyFlags, currentMenuNode, currentFaultMode, nextFaultMode, routineOffset, menuLoaded, ecuOffset, previousToolTimer, newerToolTimer;
    private int currentLVViewMode, currentlySelectedLV, menuTreeOffset;
    private boolean isAutosaving, hasClearedLVs, shouldWarnReadFault, isLogging, isLoggingPaused, isFaultReady, isDataReady, isLVReady, isFaultLoading, triggerOn, isSavingAnyway, isReadingSpecificEcuFaults;
    public boolean isEcuInfoReady;

    private int ecuCount;

    private double currentLogTime;
    private float startTime;
    private long previousTimestamp;
    private double startOffset;

    private TriggerData lastStartTrigerredTrigger, lastStopTrigerredTrigger;
    public boolean shouldWarnEcuInfo;

    private String logTime;
    private DeviceSaveData currentlySavedData, newerSavedData;

    private Time faultsTime;
    private ValueData selectedValue;
    private VinLogList currentVinList;
    private static String strung;
    private Handler loggingPauseTimer;
    private CarData currentCar;
    private HashMap<String, ArrayList<RoutineData>> routines;
    private ArrayList<MenuElementData> menuElements;
    private ArrayList<ExtraFileData> mainReflashFiles, extraFiles, platformFiles;
    private ArrayList<UnitConversionData> conversionArray;
    private String mainMenuStringRef;
    private String activationCode;
    private HashMap<String, TriggerData> buzzList, stopTriggerList, startTriggerList;
    private HashMap<String, RuleInterpreter> ruleInterpreters;
    private HashMap<String, String> selectedDico, menuTexts, routineTexts, moduleCodes;
    private HashMap<String, Integer> dbVersions;
    private ArrayList<EcuData> ecus, fullLVEcus, fullLVEcusCopy, ecusF, ecusLV, ecusIO, ecusCCF, ecusReflash;
    private EcuData selectedEcu;
    private ArrayList<EventData> events;
    private ArrayList<ProcessLog> processLogs;
    private ArrayList<CCFData> ccfLogs;
    private HashMap<String, ValueData> lvPermaValues, ccfPermaValues, ccfFullPermaValues, lvFullPermaValues;
    private HashMap<String, GaugeData> gauges;
    private GaugeData fullscreenGauge;
    private ArrayList<AssemblyData> assemblies;
    private HashMap<String, UnitConversionData> conversionTypes;
    private HashMap<String, RoutineOverrideData> routineOverrides;
    private HashMap<String, CarData> knownCars;
    private ArrayList<CarDataListener> listeners;
    private ArrayList<ValueData> selectedLiveValues, selectedLiveValuesBackup;
    private HashMap<String, CustomWarningData> customWarnings;

    //Graphs
    private ArrayList<LVLogData> savedLogs;
    private ArrayList<LVSubLogData> savedSublogs;
    private ArrayList<String> logNames;
    private LVLogData selectedLog;

    private ArrayList<ValueData> snowmobileArray, snowmobileDisplayArray;

    /**
     * Writes the current info of every reflash ECU to a new numbered XML file for this car and
     * records that file on the car.
     */
    public void backupEcuInfo()
    {
        HashMap<String, HashMap<String, VehPartData>> save = new HashMap<>();

        for (EcuData data : ecusReflash)
        {
            HashMap<String, VehPartData> vpd;

            // ECUs with no current info or no code are left out of the backup rather than stored
            // with a null key or map.
            if (data.getCurrentInfo() == null || data.getEcuCode() == null)
                continue;

            vpd = new HashMap<>();

            for (String key : data.getCurrentInfo().keySet())
            {
                vpd.put(key, data.getCurrentInfo().get(key));
            }

            // The key joins code, id and name, for example code "ABC", id 3 and name "Engine" give
            // "ABC-3||Engine". Two ECUs with the same code, id and name overwrite each other.
            save.put(String.format("%s-%d||%s", data.getEcuCode(), data.getEcuId(), data.getEcuName()), vpd);
        }
        String name;

        // The count goes up before the name is built, so each backup gets a new file name instead
        // of replacing the previous one.
        currentCar.incrementEcuInfoCount();
        name = String.format("%s_ecuInfo_%d.xml", currentCar.getVin().getUnalteredVin(), currentCar.getEcuInfoCount());
        ExtraFileData data = new ExtraFileData(name, "Cars", 1037);

        long current;
        int toolID;
        DeviceData toolConnected = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        // Tool id 0 is stored when no device is in use.
        toolID = 0;
        if (toolConnected != null)
            toolID = toolConnected.getTunerID();

        // Seconds since the epoch, cast to int in the record below. Each record reads
        // "name|seconds|toolID|uid".
        current = new Date().getTime() / 1000L;
        currentCar.getEcuInfoFiles().add(String.format(Locale.CANADA, "%s|%d|%d|%d", name, (int)current, toolID, WebDataModel.getSharedInstance().getUser().getUid()));

        // The file is written before the car is saved, so the car never lists a backup that was
        // not written first.
        GlobalFunctions.saveFileAtPath(data, save, 0);
        saveCarData();
    }

    /**
     * Replaces all module codes with those in modArray. Each code is used as both key and value,
     * so duplicates collapse into one entry.
     */
    public void addModuleCodes(byte[] modArray)
    {
        moduleCodes.clear();

        int max = modArray.length, current = 0, refSize = 5, size;
        byte[] entry;

        // Module codes are packed as consecutive 5-byte entries
        while(current < max)
        {
            size = Math.min(max - current, refSize);
            // A trailing entry shorter than 5 bytes is dropped. For example, 12 bytes give two
            // codes and the last 2 bytes are ignored.
            if (size == refSize)
            {
                entry = new byte[5];
                System.arraycopy(modArray, current, entry, 0, refSize);
                // The bytes are decoded with the platform default charset.
                String code = new String(entry);
                moduleCodes.put(code, code);
            }
            current += refSize;
        }
    }

    /**
     * Starts a new session: bumps the persisted session counter, resets all per-vehicle state and
     * reloads logs, known cars and the VIN backup from storage.
     */
    public void clearCurrentData(Context context)
    {
        String prefName = "context_pref";
        SharedPreferences message = context.getApplicationContext().getSharedPreferences(prefName, 0); // 0 - for private mode
        int session = message.getInt("session", 0);

        session++;
        SharedPreferences.Editor editor = message.edit();
        editor.putInt("session", session);
        // apply() writes in the background. The new value is visible in memory right away but may
        // not be on disk yet.
        editor.apply();
        SPECIAL_SPEED = -1;
        SPECIAL_ARRAY_1 = -1;
        SPECIAL_ARRAY_2 = -1;
        SPECIAL_TOOL_SELECT = -1;
        SPECIAL_GPS_SPEED = -1;
        SPECIAL_SLIP = -1;
        SPECIAL_GPS_HEADING = -1;
        SPECIAL_LONGITUDE = -1;
        SPECIAL_LATITUDE = -1;
        SPECIAL_CLUSTER_ICONS = -1;
        SPECIAL_CLUSTER_ICONS_2 = -1;
        SPECIAL_ENGINE_MAP = -1;
        SPECIAL_GPS_TIME = -1;
        SPECIAL_JUKEBOX_SELECT = -1;

        routines = new HashMap<>();

        buzzList = new HashMap<>();
        menuTexts = new HashMap<>();
        dbVersions = new HashMap<>();
        moduleCodes = new HashMap<>();

        taskActions = new HashMap<>();
        routineTexts = new HashMap<>();

        lvPermaValues = new HashMap<>();
        ccfPermaValues = new HashMap<>();
        customWarnings = new HashMap<>();
        conversionTypes = new HashMap<>();
        stopTriggerList = new HashMap<>();
        ruleInterpreters = new HashMap<>();
        startTriggerList = new HashMap<>();
        routineOverrides = new HashMap<>();

        lvFullPermaValues = new HashMap<>();
        ccfFullPermaValues = new HashMap<>();

        ecus = new ArrayList<>();
        ecusF = new ArrayList<>();
        tasks = new ArrayList<>();
        events = new ArrayList<>();
        ecusIO = new ArrayList<>();
        ecusLV = new ArrayList<>();
        ecusCCF = new ArrayList<>();
        ccfLogs = new ArrayList<>();

        assemblies = new ArrayList<>();
        extraFiles = new ArrayList<>();
        fullLVEcus = new ArrayList<>();
        processLogs = new ArrayList<>();
        ecusReflash = new ArrayList<>();
        taskLayouts = new ArrayList<>();
        menuElements = new ArrayList<>();
        platformFiles = new ArrayList<>();
        conversionArray = new ArrayList<>();
        vehicleRoutines = new ArrayList<>();
        tempMenuElements = new ArrayList<>();
        snowmobileArray = new ArrayList<>();
        mainReflashFiles = new ArrayList<>();
        vehicleDefinitions = new ArrayList<>();
        snowmobileDisplayArray = new ArrayList<>();

        AppLogging.log(0, 0, String.format(Locale.CANADA, "New Session %d", session));

        tunePack = null;

        mainMenuStringRef = context.getString(R.string.main_menu);

        triggerDataList = new TriggerDataList();

        loadConversionData(context);

        //Load process logs
        ArrayList<SerializableData> load = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("logs.plist", "ProcessLogs").getFile(), new ProcessLog());
        processLogs.clear();

        if (load != null)
        {
            for (SerializableData obj : load)
            {
                processLogs.add((ProcessLog) obj);
            }
        }

        //Load ccf logs
        load = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("logs.plist", "CCFLogs").getFile(), new CCFData());
        ccfLogs.clear();

        if (load != null)
        {
            for (SerializableData obj : load)
            {
                ccfLogs.add((CCFData) obj);
            }
        }

        // Cars with an invalid VIN, or whose VIN matches a demo tool, are left out of knownCars.
        // wouldSave then rewrites the file so they are gone from storage too.
        HashMap<String, SerializableData> cars = GlobalFunctions.openFileAsSerializableDictionary(new ExtraFileData("cars.plist", 1036), new CarData());

        boolean wouldSave = false;
        ArrayList<DeviceData> demoTools = getDemoToolList();

        knownCars = new HashMap<>();
        if (cars != null)
        {
            for (int i = 0; i < cars.size(); i++)
            {
                // Keys and values are taken by the same index from the same unmodified HashMap,
                // whose iteration order stays the same, so each key is paired with its own car.
                CarData car = (CarData) cars.values().toArray()[i];

                if (car.getVin().getValid() == false)
                {
                    wouldSave = true;
                    continue;
                }

                boolean isDemoTool = false;

                for (DeviceData dd : demoTools)
                {
                    if (dd.getUnalteredVin().equalsIgnoreCase(car.getUnalteredVin()))
                    {
                        isDemoTool = true;
                    }
                }

                if (isDemoTool)
                {
                    wouldSave = true;
                    continue;
                }

                knownCars.put(((String)(cars.keySet().toArray()[i])), car);
            }
        }

        if (wouldSave)
            saveCarData();

        //Graphs
        ArrayList<SerializableData> logs = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), new LVLogData());
        ArrayList<SerializableData> sublogs = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), new LVSubLogData());

        savedLogs = new ArrayList<>();
        savedSublogs = new ArrayList<>();
        logNames = new ArrayList<>();

        if (logs != null)
        {
            for (int i = 0; i < logs.size(); i++)
            {
                savedLogs.add((LVLogData) logs.get(i));
            }
        }

        if (sublogs != null)
        {
            for (int i = 0; i < sublogs.size(); i++)
            {
                savedSublogs.add((LVSubLogData) sublogs.get(i));
            }
        }

        // Runs only after both logs and sublogs are loaded, so the linking sees both lists in
        // full.
        linkSublogsToLogs();

        selectedDico = null;
        setEcuOffset(0);

        activationCode = "";
        unlockLeft = 0;

        previousToolTimer = -1;
        newerToolTimer = -1;
        selectedLog = null;

        faultsTime = null;
        logTime = "";
        currentLogTime = 0;
        previousTimestamp = 0;

        // Pending pause callbacks are removed so a timer from the previous session cannot fire
        // into the new one.
        if (loggingPauseTimer != null)
        {
            loggingPauseTimer.removeCallbacks(runnable);
            loggingPauseTimer = null;
        }

        listeners = new ArrayList<>();
        selectedLiveValues = new ArrayList<>();
        selectedLiveValuesBackup = new ArrayList<>();
        selectedEcu = null;
        selectedValue = null;
        fullLVEcusCopy = null;
        currentVinList = null;
        currentlySavedData = null;
        newerSavedData = null;

        voltageData.setName("Voltage");
        voltageData.setValueType(18);
        voltageData.setMaxValue(160);
        voltageData.setUnit("V");
        rpmData.setName("RPM");
        rpmData.setValueType(16);
        rpmData.setMaxValue(16);
        rpmData.setUnit("RPM");

        strung = null;
        routineOffset = 0;
        addMode = 0;
        faultCounter = 0;
        // All eight low bits are set, so everything is marked dirty at the start of the session.
        dirtyFlags = 0xff;
        currentLVViewMode = 1;
        currentMenuNode = -1;
        menuTreeOffset = 0;
        menuLoaded = 0;

        currentFaultMode = GlobalFunctions.getWantedStatusBit();
        nextFaultMode = GlobalFunctions.getWantedStatusBit();
        currentlySelectedLV = 0;
        startTime = 0;

        startOffset = -123456;
        SPECIAL_ENGINE_TEMP = 8;

        triggerOn = false;
        vibrating = false;
        isLVReady = false;
        isLogging = false;
        isDataReady = false;
        isFaultReady = false;
        hasClearedLVs = false;
        isEcuInfoReady = false;
        isFaultLoading = false;
        isLoggingPaused = false;
        isReadingSpecificEcuFaults = false;
        shouldWarnEcuInfo = true;
        shouldWarnReadFault = true;
        isSavingAnyway = false;
        isAutosaving = false;
        ecuOffset = 0;
        ecuCount = 0;
        lastStartTrigerredTrigger = null;
        lastStopTrigerredTrigger = null;

        for (int i = 0; i < 10; i++)
        {
            totals[i] = 0;
        }

        for (int i = 0; i < 50; i++)
        {
            faultsEcu[i] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            calibValue[i] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            origCalibValue[i] = 0;
        }

        ExtraFileData extra = new ExtraFileData("VehicleVinBackup.xml");
        String data = GlobalFunctions.openFileAsString(extra.getFile());

        // When the stored copy is empty, the bundled file is copied into storage, and that content
        // is parsed.
        if (data.equals(""))
        {
            data = GlobalFunctions.getFileAsString("VehicleVinBackup.xml");

            GlobalFunctions.saveFileAsString(extra.getFile(), data);
        }

        MobileAppUpdateXMLParser parser = new MobileAppUpdateXMLParser();

        parser.parseXML(data);

        r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Gauges are requested only once. Later sessions keep the existing map because
        // clearCurrentData does not reset it.
        if (gauges == null)
        {
            gauges = new HashMap<>();

            requestGauges(context);
        }

        webRequestedGaugePack = null;
        fullscreenGauge = null;
    }

    /**
     * Sets the icon of each snowmobile value. A string starting "i: " names a drawable resource,
     * and any other string is drawn as a text image.
     */
    public void setIcon(Context context)
    {
        for (ValueData value : snowmobileArray)
        {
            if (value.getIconString().contains("i: "))
            {
                String name = value.getIconString().replace("i: ", "");

                if (GlobalFunctions.useLightDisplayMode())
                {
                    value.setIcon(GlobalFunctions.getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName())));
                }
                else
                {
                    // In dark mode the "_light" suffix is stripped to get the dark drawable.
                    // getIdentifier returns 0 when no resource has that name.
                    name = name.replace("_light", "");
                    value.setIcon(GlobalFunctions.getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName())));
                }
            }
            else
            {
                value.setIcon(GlobalFunctions.createImageForTitle(context, value.getIconString()));
            }
        }
    }

    /**
     * The three collections are cleared together so event templates, used ids and event values
     * stay in step.
     */
    public void clearEvents()
    {
        events.clear();
        lvEventsIDs.clear();
        eventValues.clear();
    }

    public void addEvent(EventData event)
    {
        events.add(event);

        ValueData val = new ValueData();

        val.setName(event.getName());
        val.setCategory("Events");
        val.setCategoryId("events");
        // The unique id is the event type plus 0x10000, for example type 3 gives 65539. The type
        // is also used as the index into events, so it must be below events.size() or the value
        // gets a null event.
        val.addEvent(getNewEvent(event.getEventType(), event.getEventType() + 0x10000));

        eventValues.add(val);
    }

    /**
     * Returns a copy of the template at eventIndex. Returns null if uniqueId is already used or
     * the index is past the end of events.
     */
    public EventData getNewEvent(int eventIndex, int uniqueId)
    {
        // An id of -1 skips the duplicate check, so any number of copies can be made with it.
        if (uniqueId != -1)
        {
            if (lvEventsIDs.objectForKey(String.format(Locale.CANADA, "%d", uniqueId)) != null)
            {
                return null;
            }
        }

        if (eventIndex >= events.size())
            return null;

        // The id is recorded only after both checks pass, so a failed request does not use up the
        // id.
        lvEventsIDs.put(String.format(Locale.CANADA, "%d", uniqueId), "0");
        return new EventData(events.get(eventIndex));
    }
}
