package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.text.format.Time;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;
import com.valvirex.iidcontrolbase.xml.SavedGaugeXMLParser;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CarDataModel implements CarChangesDelegate, WebDataListener
{
    private static CarDataModel singleton;

    /**
     * Notifies a copy of the listener list, so a listener can register or unregister during
     * notification without breaking the iteration.
     */
    class NotifyListenerRunnable implements Runnable
    {
        public CarEvent event;
        @Override
        public void run()
        {
            ArrayList<CarDataListener> listenerCopy = new ArrayList<CarDataListener>(listeners);
            for (CarDataListener listener : listenerCopy)
                listener.notifyCar(event);
        }
    }

    private boolean isPathfinderResolution = false;

    private ArrayList<MenuElementData> menuElements;
    private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;
    private HashMap<String, GaugeData> gauges;
    private ArrayList<UnitConversionData> conversionArray;
    private HashMap<String, UnitConversionData> conversionTypes;
    private HashMap<String, String> conversionPreferences;
    private ArrayList<EcuData> fullLVEcus;
    private ArrayList<EcuData> fullLVEcusCopy;
    private ArrayList<EcuData> ecusIO;
    private EcuData fullCCFEcu;
    private ArrayList<EcuData> ecus;
    private ArrayList<EcuData> ecusLV;
    private ArrayList<ExtraFileData> extraFiles;

    private int platformID;
    private ArrayList<ExtraFileData> platformFiles;
    private ArrayList<LVLogData> savedLogs;
    private ArrayList<LVSubLogData> savedSublogs;
    private final ArrayList<ValueData> eventValues = new ArrayList<ValueData>();
    private int dirtyFlags;

    private int currentlySelectedLV;
    private boolean isAutosaving;
    private boolean isLVReady;

    private ArrayList<ValueData> selectedLogValues;

    private ArrayList<ValueData> snowmobileArray;

    private ValueData selectedValue;

    private ArrayList<CarDataListener> listeners;

    private double currentLogTime;
    private double startOffset;

    private Time faultsTime;
    private int faultCounter;
    private boolean isSavingAnyway;
    private boolean isLoggingForSave;

    private DeviceSaveData currentlySavedData;

    private GaugeData fullscreenGauge;

    private GaugeData webRequestedGaugePack;
    private GaugeData requestedGauge;

    public HashMap<Integer, HashMap<String, TaskActionData>> getTaskActions()
    {
        return taskActions;
    }

    private void extractGauges(String fileData)
    {
        GaugeXMLParser parser = new GaugeXMLParser();
        parser.parseXML(fileData);

        // Later sources replace earlier gauges with the same id. Because of the call order in
        // requestGauges, a local gauges.xml overrides the raw preloaded list.
        for (GaugeData gauge : parser.getGauges().values())
        {
            GaugeData preexisting = gauges.get(gauge.getId());
            // A newer entry for a known id keeps the earlier gauge definitions. Unless the new
            // gauge is already loaded or preloaded, it also starts its pack download with no
            // listener.
            if (preexisting != null)
            {
                requestGaugePack(gauge, null, false);
                gauge.setGaugeDefinitions(preexisting.getGaugeDefinitions());
            }
            gauges.put(gauge.getId(), gauge);
        }
    }

    /**
     * A loaded gauge reports success at once. A preloaded gauge, or a silent request, only records
     * the listener and never downloads.
     */
    public void requestGaugePack(GaugeData gauge, CarDataListener listener, boolean silent)
    {
        gauge.setGaugePackListener(listener);

        if (gauge.isLoaded())
        {
            gauge.loadSucceeded();
            return;
        }

        if (gauge.isPreloaded() || silent)
        {
            return;
        }

        String requestString = gauge.getId() + ".zip";

        ExtraFileData file = new ExtraFileData(requestString);
        file.setBinary(true);

        // Only one pack download is tracked at a time, so a second request overwrites the pending
        // gauge reference.
        webRequestedGaugePack = gauge;
        WebDataModel.getSharedInstance().requestFile(file, "https://api.vendor.example/gauges/" + requestString, this);
    }

    public void requestGauges(Context context)
    {
        // A non-empty gauge map means the gauges were already loaded, so repeated calls do
        // nothing.
        if (gauges.size() > 0)
            return;

        InputStream preloadStream = context.getResources().openRawResource(R.raw.preloaded_gauges);
        String xmlFileContents = GlobalFunctions.getStringFromInputStream(preloadStream);
        extractGauges(xmlFileContents);

        ExtraFileData file = new ExtraFileData("gauges.xml", 1042);
        if (file.getFile().exists())
        {
            String fileData = GlobalFunctions.openFileAsString(file.getFile());
            extractGauges(fileData);
        }

        if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED())
        {
            file = new ExtraFileData("gauges.xml");
            file.setBinary(true);

            WebDataModel.getSharedInstance().requestCommand("appGetGaugeList", WebEvent.WEB_GOT_REGISTRATION, new HashMap<String, String>() , this);
        }
    }

    public GaugeView loadGlobalGaugeView(BaseActivity activity, GaugeData dataSource)
    {
        ExtraFileData fileData = new ExtraFileData(dataSource.getSaveFileName(), 1041);

        SavedGaugeSettings savedSettings = null;
        // With no saved file, settings stay null and loadGaugeView uses the gauge's defaults.
        if (fileData.getFile().exists())
        {
            String fileDataString = GlobalFunctions.openFileAsString(fileData.getFile());

            SavedGaugeXMLParser parser = new SavedGaugeXMLParser();
            parser.parseXML(fileDataString);
            savedSettings = parser.getRootGaugeSettings();
        }

        return loadGaugeView(activity, dataSource, savedSettings);
    }

    public GaugeView loadGaugeView(BaseActivity activity, GaugeData dataSource, SavedGaugeSettings settings)
    {
        // The default settings are used only when validation returns null. Validation itself may
        // already return the defaults.
        SavedGaugeSettings savedSettings = validateGaugeSettings(settings);

        if (savedSettings == null)
        {
            dataSource.setup();
            savedSettings = dataSource.getDefaultSettings();
        }

        GaugeView gaugeView = new GaugeView(activity, dataSource, savedSettings);
        return gaugeView;
    }

    public SavedGaugeSettings validateGaugeSettings(SavedGaugeSettings settings)
    {
        // A null result, from null settings or a missing ID, tells loadGaugeView to fall back to
        // the gauge's default settings.
        if (settings == null)
            return null;

        if (settings.getID() == null)
            return null;

        GaugeData dataSource = gaugeForID(settings.getID());
        dataSource.setup();

        SavedGaugeSettings defaultSettings = dataSource.getDefaultSettings();

        if (settings.getApiVersion() != GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION())
            return defaultSettings;

        if (settings.getXmlVersion() != dataSource.getCurrentDefinition().getVersion())
            return defaultSettings;

        // Each saved value choice must still resolve through getValueDataForIndex; an index that
        // no longer resolves is cleared with selectValue(-1) so the gauge does not bind to a
        // missing value.
        Iterator<String> valueKeys = settings.getValuesSettings().keySet().iterator();
        while (valueKeys.hasNext())
        {
            String key = valueKeys.next();

            SavedGaugeValueSettingsData valueData = (SavedGaugeValueSettingsData) settings.getValuesSettings().get(key);
            SavedGaugeValueData selectedValue = valueData.getSelectedValue();

            if (selectedValue != null)
            {
                ValueData valueDef = getValueDataForIndex(selectedValue.getValueIndex());
                if (valueDef == null)
                {
                    valueData.selectValue(-1);
                    settings.validateSettings(key, null);
                }
            }
            else
            {
                settings.validateSettings(key, null);
            }
        }

        Iterator<String> settingKeys = settings.getSettings().keySet().iterator();
        while (settingKeys.hasNext())
        {
            String key = settingKeys.next();

            SavedGaugeSettingData settingData = (SavedGaugeSettingData) settings.getSettings().get(key);
            GaugeSettingData boundSetting = (GaugeSettingData) dataSource.getCurrentDefinition().getSettings().get(key);
            settingData.setBoundSetting(boundSetting);
        }

        // Child gauges are validated recursively. When a child comes back as a different object
        // (its defaults, or null), it replaces the saved child in place in the group list.
        Iterator<String> groupKeys = defaultSettings.getGroups().keySet().iterator();

        while (groupKeys.hasNext())
        {
            String key = groupKeys.next();
            SavedGaugeGroupData group = (SavedGaugeGroupData) settings.getGroups().get(key);
            for (int i = 0; i < group.getChildGaugeSettings().size(); i++)
            {
                SavedGaugeSettings child = (SavedGaugeSettings) group.getChildGaugeSettings().get(i);
                SavedGaugeSettings validatedChild = validateGaugeSettings(child);
                if (validatedChild != child)
                    group.getChildGaugeSettings().set(i, validatedChild);
            }
        }

        return settings;
    }

    public void setRequestedGauge(GaugeData gauge)
    {
        requestedGauge = gauge;
    }

    public GaugeData getRequestedGauge()
    {
        return requestedGauge;
    }

    // Event values are indexed after an offset of 65536
    public int getValueIndexForValue(ValueData value)
    {
        int index = snowmobileArray.indexOf(value);
        if (index == -1)
        {
            index = allEventValues().indexOf(value);

            if(index == -1)
                return -1;
            return index + 65536;
        }
        return index;
    }

    /**
     * Out-of-range indices in either range return null rather than throwing.
     */
    public ValueData getValueDataForIndex(int index)
    {
        if (index >= 65536)
        {
            int i = index - 65536;
            if (i < 0 || i >= eventValues.size())
                return null;
            return eventValues.get(i);
        }
        else
        {
            if (index < 0 || index >= snowmobileArray.size())
                return null;
            return snowmobileArray.get(index);
        }
    }

    public void replaceLocalGaugeSettings(SavedGaugeSettings currentSettings, String ID)
    {
        GaugeData gaugeData = gaugeForID(ID);

        SavedGaugeSettings defaultSettings = gaugeData.getDefaultSettings();

        currentSettings.setApiVersion(defaultSettings.getApiVersion());
        currentSettings.setXmlVersion(defaultSettings.getXmlVersion());
        currentSettings.setSettings(defaultSettings.getSettings());
        currentSettings.setID(defaultSettings.getID());
    }

    private void linkSublogsToLogs()
    {
        // When two logs share a file name, the later one wins. A sublog whose log name has no
        // match gets a null log reference.
        HashMap<String, LVLogData> translationMap = new HashMap<String, LVLogData>();
        for (LVLogData log : savedLogs)
        {
            translationMap.put(log.getFileName(), log);
        }

        for (LVSubLogData sublog : savedSublogs)
        {
            sublog.setLogRef(translationMap.get(sublog.getLocalLogName()));
        }
    }

    public void setFullLVEcusCopy(ArrayList<EcuData> fullLVEcusCopy)
    {
        this.fullLVEcusCopy = fullLVEcusCopy;
    }

    public int getCurrentlySelectedLV()
    {
        return currentlySelectedLV;
    }

    public ArrayList<EcuData> getEcusLV()
    {
        // flag 2: live value ECU list needs rebuilding
        if ((dirtyFlags & 2) > 0)
        {
            ecusLV.clear();
            for (int i = 0; i < ecus.size(); i++)
            {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredLiveValues().size() > 0)
                {
                    if (ecu.isFitted())
                        ecusLV.add(ecu);
                }
            }
            // Subtracting is safe only because the bit was just tested as set; it clears exactly
            // that bit.
            dirtyFlags -= 2;
        }
        return ecusLV;
    }

    public ArrayList<EcuData> getEcusIO()
    {
        // flag 8: control output ECU list needs rebuilding
        if ((dirtyFlags & 8) > 0)
        {
            ecusIO.clear();
            for (int i = 0; i < ecus.size(); i++)
            {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredControlOutputs().size() > 0)
                {
                    if (ecu.isFitted())
                        ecusIO.add(ecu);
                }
            }
            dirtyFlags -= 8;
        }
        return ecusIO;
    }


    public ArrayList<MenuElementData> getMenuElements()
    {
        return menuElements;
    }

    public Time getFaultsTime()
    {
        return faultsTime;
    }

    public void setCurrentLogTime(long currentLogTime)
    {
        this.currentLogTime = currentLogTime;
    }

    public ArrayList<ValueData> getSelectedLogValues()
    {
        return selectedLogValues;
    }

    public EcuData getFullCCFEcu() {
        return fullCCFEcu;
    }

    public void setFullCCFEcu(EcuData fullCCFEcu) {
        this.fullCCFEcu = fullCCFEcu;
    }

    /**
     * Falls back to getNewerSavedData when nothing is currently saved.
     */
    public DeviceSaveData getSavedData()
    {
        DeviceSaveData currentSaveData = getCurrentlySavedData();
        if(currentSaveData == null)
            return getNewerSavedData();
        else
            return currentSaveData;
    }

    public DeviceSaveData getCurrentlySavedData()
    {
        return currentlySavedData;
    }

    public void setCurrentlySavedData(DeviceSaveData currentlySavedData)
    {
        this.currentlySavedData = currentlySavedData;
    }

    public double getStartOffset()
    {
        return startOffset;
    }

    public void setFaultCounter(int faultCounter)
    {
        this.faultCounter = faultCounter;
    }

    private long originalTimestamp;

    public void setOriginalTimestamp(long originalTimestamp)
    {
        this.originalTimestamp = originalTimestamp;
    }

    public boolean isAutosaving()
    {
        return isAutosaving;
    }

    public boolean isLVReady()
    {
        return isLVReady;
    }

    public GaugeData gaugeForID(String ID)
    {
        return gauges.get(ID);
    }

    public void setFullscreenGauge(GaugeData fullscreenGauge)
    {
        this.fullscreenGauge = fullscreenGauge;
    }

    public GaugeData getFullscreenGauge()
    {
        return fullscreenGauge;
    }

    public boolean hasRegularLV()
    {
        // Pathfinder resolution never reports regular live values, while hasFullLV always reports
        // true for it without checking the user's fullLV flag.
        if (isPathfinderResolution)
            return false;

        ArrayList<EcuData> ecus = getEcusLV();
        for (EcuData ecu : ecus)
        {
            if (ecu.getLiveValues().size() > 0)
                return true;
        }

        return false;
    }

    public boolean hasFullLV()
    {
        if (isPathfinderResolution)
            return true;

        String flag = "fullLV";
        // Full live values require both the user's fullLV flag and at least one full-LV ECU with
        // live values.
        if (WebDataModel.getSharedInstance().getUser().boolForFlag(flag) == false)
            return false;

        ArrayList<EcuData> ecus = getFullLVEcus();
        for (EcuData ecu : ecus)
        {
            if (ecu.getLiveValues().size() > 0)
                return true;
        }

        return false;
    }

    public boolean hasFullCCF()
    {
        String flag = "fullCCF";
        return WebDataModel.getSharedInstance().getUser().boolForFlag(flag);
    }

    public static void trySaveLogs(Context context)
    {
        CarDataModel model = CarDataModel.singleton;
        // Does nothing unless logging was started for saving.
        if (model.isLoggingForSave == false)
            return;

        ArrayList<ValueData> selectedLiveValues = CarDataModel.getSharedInstance().getSelectedLiveValues();

        // Every pair of selected values is compared, including a value with itself. Values sharing
        // a non-empty unit (case-insensitive) and an equal base end up with a common range.
        // Example: ranges 0..100 and -20..80 both become -20..100.
        for (ValueData value : selectedLiveValues)
        {
            for (ValueData secondValue : CarDataModel.getSharedInstance().getSelectedLiveValues())
            {
                if ((secondValue.getUnit().equalsIgnoreCase(value.getUnit())) && (value.getUnit().equalsIgnoreCase("") == false))
                {
                    if (secondValue.getBase() == value.getBase())
                    {
                        int maxValue = Math.max(value.getMaxValue(), secondValue.getMaxValue());
                        value.setMaxValue(maxValue);
                        secondValue.setMaxValue(maxValue);

                        int minValue = Math.min(value.getMinValue(), secondValue.getMinValue());
                        value.setMinValue(minValue);
                        secondValue.setMinValue(minValue);
                    }
                }
            }
        }

        // The save flag is set before logging is stopped, so it is already in effect when
        // setLogging runs.
        CarDataModel.singleton.isSavingAnyway = true;
        CarDataModel.singleton.setLogging(context, false);
        CarDataModel.singleton.setLoggingForSave(false);
    }

    private void loadConversionData(Context context)
    {
        UnitConversionData data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("mm");
            data.setConvertedUnit("mm");
            data.setDescription(context.getString(R.string.unit_short_distance));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        // Each base unit is first mapped to its metric identity entry. The preference loop below
        // may then swap in another entry with the same base unit.
        UnitConversionData metricDistance = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("mm");
            data.setConvertedUnit("in");
            data.setDescription(context.getString(R.string.unit_short_distance));
            data.setOffset(0);
            data.setMultiplier((float) 0.03937008);
            conversionArray.add(data);
        }

        UnitConversionData imperialDistance = data;

        conversionTypes.put("mm", metricDistance);

        {
            data = new UnitConversionData();
            data.setBaseUnit("km");
            data.setConvertedUnit("km");
            data.setDescription(context.getString(R.string.unit_distance));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricRoadDistance = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("km");
            data.setConvertedUnit("mi");
            data.setDescription(context.getString(R.string.unit_distance));
            data.setOffset(0);
            // A multiplier of 0.625 turns 100 km into 62.5 mi. The same factor is used for kph to
            // mph.
            data.setMultiplier((float) 0.625);
            conversionArray.add(data);
        }

        UnitConversionData imperialRoadDistance = data;

        conversionTypes.put("km", metricRoadDistance);

        {
            data = new UnitConversionData();
            data.setBaseUnit("kph");
            data.setConvertedUnit("km/h");
            data.setDescription(context.getString(R.string.unit_speed));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricSpeed = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("kph");
            data.setConvertedUnit("mph");
            data.setDescription(context.getString(R.string.unit_speed));
            data.setOffset(0);
            data.setMultiplier((float) 0.625);
            conversionArray.add(data);
        }

        UnitConversionData imperialSpeed = data;

        conversionTypes.put("kph", metricSpeed);

        {
            data = new UnitConversionData();
            data.setBaseUnit("C");
            data.setConvertedUnit("˚C");
            data.setDescription(context.getString(R.string.unit_temperature));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricTemperature = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("C");
            data.setConvertedUnit("˚F");
            data.setDescription(context.getString(R.string.unit_temperature));
            // Fahrenheit is the only conversion with a non-zero offset.
            data.setOffset(32);
            data.setMultiplier((float) 1.8);
            conversionArray.add(data);
        }

        conversionTypes.put("C", metricTemperature);

        {
            data = new UnitConversionData();
            // The base unit is spelled "KPa" and the identity entry "kPa". The preference match
            // below ignores case on both sides.
            data.setBaseUnit("KPa");
            data.setConvertedUnit("kPa");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricPressure = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("KPa");
            data.setConvertedUnit("psi");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier((float) 0.14503774);
            conversionArray.add(data);
        }

        {
            data = new UnitConversionData();
            data.setBaseUnit("KPa");
            data.setConvertedUnit("bar");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier((float) 0.01);
            conversionArray.add(data);
        }

        conversionTypes.put("KPa", metricPressure);

        {
            data = new UnitConversionData();
            data.setBaseUnit("Nm");
            data.setConvertedUnit("N*m");
            data.setDescription(context.getString(R.string.unit_torque));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricForce = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("Nm");
            data.setConvertedUnit("lb*ft");
            data.setDescription(context.getString(R.string.unit_torque));
            data.setOffset(0);
            data.setMultiplier((float) 0.7375621);
            conversionArray.add(data);
        }

        conversionTypes.put("Nm", metricForce);

        conversionPreferences = GlobalFunctions.openFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"));

        // An empty or missing preference file is filled with defaults and written back. Even the
        // non-metric defaults keep Celsius, kPa and N*m.
        if (conversionPreferences.size() == 0)
        {
            conversionPreferences = new HashMap<String, String>();

            if (GlobalFunctions.customSettings.HAS_METRIC_UNITS())
            {
                conversionPreferences.put("mm", metricDistance.getConvertedUnit());
                conversionPreferences.put("km", metricRoadDistance.getConvertedUnit());
                conversionPreferences.put("kph", metricSpeed.getConvertedUnit());
                conversionPreferences.put("C", metricTemperature.getConvertedUnit());
                conversionPreferences.put("KPa", metricPressure.getConvertedUnit());
                conversionPreferences.put("Nm", metricForce.getConvertedUnit());
            }
            else
            {
                conversionPreferences.put("mm", imperialDistance.getConvertedUnit());
                conversionPreferences.put("km", imperialRoadDistance.getConvertedUnit());
                conversionPreferences.put("kph", imperialSpeed.getConvertedUnit());
                conversionPreferences.put("C", metricTemperature.getConvertedUnit());
                conversionPreferences.put("KPa", metricPressure.getConvertedUnit());
                conversionPreferences.put("Nm", metricForce.getConvertedUnit());
            }

            GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), conversionPreferences);
        }

        // A preference only takes effect when some entry matches both its base unit and its
        // converted unit. Otherwise the metric identity entry set above stays in place.
        Iterator<String> keys = conversionPreferences.keySet().iterator();

        while (keys.hasNext())
        {
            String key = keys.next();
            String value = conversionPreferences.get(key);

            for (int i = 0; i < conversionArray.size(); i++)
            {
                UnitConversionData unit = conversionArray.get(i);
                if ((unit.getBaseUnit().equalsIgnoreCase(key)) && (unit.getConvertedUnit().equalsIgnoreCase(value)))
                {
                    conversionTypes.put(key, unit);
                    break;
                }
            }
        }
    }

    public void unlockToolStatus()
    {
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        // The serial is derived only once, while it is still zero. It comes from the VIN
        // characters from position 11 on, which is the last 6 characters of a 17-character VIN.
        // parseInt throws NumberFormatException if those characters are not all digits.
        if (currentDevice.getCarSerial() == 0)
        {
            String vin = currentDevice.getUnalteredVin();
            vin = vin.substring(11);
            int vinInt = Integer.parseInt(vin);

            currentDevice.setCarSerial(vinInt);
        }

        int currentVal = currentDevice.getToolStateFlags();
        // XOR is applied only after bit 1 is confirmed set, so it always clears the bit and never
        // sets it.
        if ((currentVal & 1) > 0)
            currentDevice.setToolStateFlags(currentDevice.getToolStateFlags() ^ 1);
    }

    public boolean isValidVin(String vinString)
    {
        if (vinString == null)
            return false;

        // Surrounding whitespace is tolerated, but the trimmed text must be exactly 17 characters
        // of uppercase letters or digits. Lowercase input is rejected.
        String noWhiteSpaces = vinString.trim();
        if (noWhiteSpaces.length() == 17 && noWhiteSpaces.matches("[A-Z0-9]*"))
            return true;
        return false;
    }

    private void invalidateFilterCache()
    {
        // 63 sets the six low bits (1+2+4+8+16+32), which marks every cached ECU list for
        // rebuilding on next access.
        dirtyFlags |= 63;
        for (int i = 0; i < ecus.size(); i++)
        {
            EcuData ecu = ecus.get(i);
            ecu.invalidateFilterCache();
        }
        if (fullLVEcus != null)
        {
            for (int i = 0; i < fullLVEcus.size(); i++)
            {
                EcuData ecu = fullLVEcus.get(i);
                ecu.invalidateFilterCache();
            }
        }
        if (fullCCFEcu != null)
            fullCCFEcu.invalidateFilterCache();
    }

    /**
     * Rebuilds platformFiles from extraFiles, keeping only files whose platform ID equals the
     * current one.
     */
    public void trimFileList()
    {
        platformFiles.clear();
        for (int i = 0; i < extraFiles.size(); i++)
        {
            ExtraFileData file = extraFiles.get(i);
            if (platformID == file.getPlatformID())
                platformFiles.add(file);
        }
    }
}
