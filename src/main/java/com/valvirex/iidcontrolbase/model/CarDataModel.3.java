package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.os.Looper;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.FavoriteFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.TaskSettingData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CarDataModel implements WebDataListener, CarChangesDelegate {
    private boolean isDataReady;
    public void setDataReady(boolean dataReady) {
        isDataReady = dataReady;
    }
    public boolean isDataReady() {
        return isDataReady;
    }
    public boolean isShouldWarnEcuInfo() {
        return shouldWarnEcuInfo;
    }
    public void setShouldWarnEcuInfo(boolean shouldWarnEcuInfo) {
        this.shouldWarnEcuInfo = shouldWarnEcuInfo;
    }
    public boolean isShouldWarnReadFault() {
        return shouldWarnReadFault;
    }
    public void setShouldWarnReadFault(boolean shouldWarnReadFault) {
        this.shouldWarnReadFault = shouldWarnReadFault;
    }
    public void setHasClearedLVs(boolean hasClearedLVs) {
        this.hasClearedLVs = hasClearedLVs;
    }
    public int getRoutineOffset() {
        return routineOffset;
    }
    public boolean isReadingSpecificEcuFaults() {
        return isReadingSpecificEcuFaults;
    }
    public void setReadingSpecificEcuFaults(boolean isReadingSpecificEcuFaults) {
        this.isReadingSpecificEcuFaults = isReadingSpecificEcuFaults;
    }
    private int routineOffset;
    public boolean shouldWarnEcuInfo;
    private boolean shouldWarnReadFault;
    private boolean isReadingSpecificEcuFaults;

//region SINGLETON
    private static CarDataModel singleton;

    public static CarDataModel getSharedInstance() {
        if (singleton == null) {
            singleton = new CarDataModel();
        }
        return singleton;
    }

    public  void initWithContext(Context context) {
        selectedLogValues = new ArrayList<>();
        clearCurrentData(context);
    }
//endregion

//region BASIC DATA
    private ArrayList<EcuData> ecus;

    /**
     * Only empties the list; dirtyFlags is not changed and listeners are not notified.
     */
    public void removeEcus() {
        ecus.clear();
    }

    /**
     * Duplicates are detected with contains(), so by equals(). Bit 4 is set only when the ECU is
     * actually appended.
     */
    public void addEcus(EcuData ecu) {
        if(!ecus.contains(ecu)) {
            ecus.add(ecu);
            dirtyFlags |= 4;
        }
    }

    // bit flags: 1 faults, 2 live values, 4 ecus, 8 control outputs, 0x10 configs
    private int dirtyFlags;

    public void removeFaults() {
        dirtyFlags |= 1;
        for(EcuData ecu: ecus) {
            ecu.removeFaults();
        }
    }

    /**
     * ECUs are matched by getEcuId(), not by reference. An unknown id appends the passed ECU and
     * puts the fault on it. No listener event is sent here.
     */
    public void addFaultToEcu(FaultData fault, EcuData ecu) {
        dirtyFlags |= 1;
        boolean has_added = false;
        for(EcuData _ecu1: ecus) {
            if(_ecu1.getEcuId() == ecu.getEcuId()) {
                _ecu1.addFault(fault);
                has_added = true;
                break;
            }
        }
        if(!has_added) {
            ecus.add(ecu);
            ecu.addFault(fault);
        }
    }

//region ADDING DATA
    // 0 live values, 1 control outputs, 2 configs
    private int addMode;

    /**
     * addMode picks the target list, the type bit and the dirty bit: 0 gives live values, 0x10 and
     * bit 2; 1 gives control outputs, 0x20 and bit 8; 2 gives configs, 0x40 and bit 0x10. Any
     * other mode adds nothing and sends no event.
     */
    public void addValueToEcu(ValueData value, EcuData ecu) {
        boolean hasAdded;
        if(addMode == 0) {
            // The type bit is ORed in before the value is stored. canValueBeFavorite and
            // isValueFavorite later read it to tell live values from configs.
            value.setValueType(value.getValueType() | 0x10);

            dirtyFlags |= 2;

            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    ecu.getLiveValues().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getLiveValues().add(value);
            }
            notifyListeners(CarEvent.LV_ADDED);

        }
        if(addMode == 1) {
            value.setValueType(value.getValueType() | 0x20);

            dirtyFlags |= 8;
            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    ecu.getControlOutputs().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getControlOutputs().add(value);
            }
            notifyListeners(CarEvent.CONTROL_ADDED);
        }
        if(addMode == 2) {
            value.setValueType(value.getValueType() | 0x40);

            dirtyFlags |= 0x10;
            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    ecu.getConfigs().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getConfigs().add(value);
            }
            notifyListeners(CarEvent.CONFIG_ADDED);
        }
    }

    /**
     * The ECU must already be in the list (equals() match). Otherwise indexOf gives -1 and get(-1)
     * throws IndexOutOfBoundsException.
     */
    public void removeValuesForEcu(EcuData ecu) {
        if(addMode == 0) {
            dirtyFlags |= 2;
            ecus.get(ecus.indexOf(ecu)).getLiveValues().clear();
        }
        if(addMode == 1) {
            dirtyFlags |= 8;
            ecus.get(ecus.indexOf(ecu)).getControlOutputs().clear();
        }
        if(addMode == 2) {
            dirtyFlags |= 0x10;
            ecus.get(ecus.indexOf(ecu)).getConfigs().clear();
        }
    }
//endregion

    private final int[] totals;

    private int faultCounter;
    private final int[] faultsEcu;
    public boolean faultReady() {
        return isFaultReady;
    }
    private boolean isFaultReady;


    /**
     * index must lie within the totals array, or this throws ArrayIndexOutOfBoundsException.
     */
    public int getTotalDataForIndex(int index) {
        return totals[index];
    }

    public void setTotalData(int total, int index) {
        totals[index] = total;
    }

    /**
     * Each call takes the next slot. faultCounter must stay below faultsEcu.length, or the write
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addFaultFail(int ecuId) {
        faultsEcu[faultCounter] = ecuId;
        faultCounter++;
    }

    public void saveCarData() {
        GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", 1036), knownCars);
    }

    private HashMap<String, CarData> knownCars;

    public String getFaultsDate() {
        DateFormat formatter = DateFormat.getDateTimeInstance();
        String date = formatter.format(new Date());
        return String.format(Locale.getDefault(), "%s", date);
    }
//endregion

    public ArrayList<DeviceData> getDemoToolList() {
        // Each of the eight identifiers appears twice, once as "IIDTool Pro" and once as "IIDTool
        // BT", so the list holds 16 entries in pairs.
        ArrayList<DeviceData> demoTools = new ArrayList<>();

        DeviceData pro1 = new DeviceData("SALLAAAG6CA000000", true);
        pro1.setName("IIDTool Pro");
        DeviceData bt1 = new DeviceData("SALLAAAG6CA000000", true);
        bt1.setName("IIDTool BT");

        DeviceData pro2 = new DeviceData("SALSK254X7A000000", true);
        pro2.setName("IIDTool Pro");
        DeviceData bt2 = new DeviceData("SALSK254X7A000000", true);
        bt2.setName("IIDTool BT");

        DeviceData pro3 = new DeviceData("SALMP1E44AA000000", true);
        pro3.setName("IIDTool Pro");
        DeviceData bt3 = new DeviceData("SALMP1E44AA000000", true);
        bt3.setName("IIDTool BT");

        DeviceData pro4 = new DeviceData("SALWR2EF9EA000000", true);
        pro4.setName("IIDTool Pro");
        DeviceData bt4 = new DeviceData("SALWR2EF9EA000000", true);
        bt4.setName("IIDTool BT");

        DeviceData pro5 = new DeviceData("SALGA2DF0EA000000", true);
        pro5.setName("IIDTool Pro");
        DeviceData bt5 = new DeviceData("SALGA2DF0EA000000", true);
        bt5.setName("IIDTool BT");

        DeviceData pro6 = new DeviceData("SALVA1AE0EH000000", true);
        pro6.setName("IIDTool Pro");
        DeviceData bt6 = new DeviceData("SALVA1AE0EH000000", true);
        bt6.setName("IIDTool BT");

        DeviceData pro7 = new DeviceData("SALFA2AB0DH000000", true);
        pro7.setName("IIDTool Pro");
        DeviceData bt7 = new DeviceData("SALFA2AB0DH000000", true);
        bt7.setName("IIDTool BT");

        DeviceData pro8 = new DeviceData("SALLDHYP7FA000000", true);
        pro8.setName("IIDTool Pro");
        DeviceData bt8 = new DeviceData("SALLDHYP7FA000000", true);
        bt8.setName("IIDTool BT");


        demoTools.add(pro1);
        demoTools.add(bt1);

        demoTools.add(pro2);
        demoTools.add(bt2);

        demoTools.add(pro3);
        demoTools.add(bt3);

        demoTools.add(pro4);
        demoTools.add(bt4);

        demoTools.add(pro5);
        demoTools.add(bt5);

        demoTools.add(pro6);
        demoTools.add(bt6);

        demoTools.add(pro7);
        demoTools.add(bt7);

        demoTools.add(pro8);
        demoTools.add(bt8);

        // Every entry is marked as a connected demo tool with bound 0, owner 0 and tuner 1.
        for(DeviceData tool: demoTools) {
            tool.setDemo(true);
            tool.setBound(0);
            tool.setOwnerUID(0);
            tool.setTunerID(1);
            tool.setConnected(true);
        }

        return demoTools;
    }

//region NETWORK
    @Override
    public void notifyCarDelegate(CarEvent event) {
        // While logging, per-value logging events from the delegate are dropped and not passed to
        // listeners.
        if(event == CarEvent.LOGGING_NEW_VALUE && isLogging) {
            return;
        }
        notifyListeners(event);
    }

    class NotifyListenerRunnable implements Runnable {
        public CarEvent event;
        public void run() {
            // Iterating over a copy lets a listener add or remove listeners inside notifyCar
            // without a ConcurrentModificationException on the live list.
            ArrayList<CarDataListener> tempList = new ArrayList<>(listeners);
            for (Iterator<CarDataListener> iterator = tempList.iterator(); iterator.hasNext();) {
                CarDataListener listener = iterator.next();
                listener.notifyCar(event);
            }
        }
    }

    private ArrayList<CarDataListener> listeners;

    public void addListener(CarDataListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CarDataListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(CarEvent event) {
        NotifyListenerRunnable runnable;

        runnable = new NotifyListenerRunnable();
        runnable.event = event;
        // Off the main thread the event is posted to the UI thread through the top activity, so it
        // arrives later. On the main thread listeners run synchronously before this returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            GlobalFunctions.getTopActivity().runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // The first two commands match case-insensitively and the gauge list matches exactly.
        // Every other command falls through to the last branch and is treated as a gauge pack
        // download.
        if(data.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID && (data.getAsyncRequest() != null)) {
                LVLogData log = (LVLogData) data.getAsyncRequest().getRef();
                if(log != null) {
                    log.setOnlineLog(true);
                    // The reply body must be a plain integer, or parseInt throws
                    // NumberFormatException.
                    log.setLogId(Integer.parseInt(data.getCurrentFile().getUTF8()));
                    saveLogList();
                }
            }
        } else
        if(data.getCommandString().equalsIgnoreCase("sublogUpload")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID && (data.getAsyncRequest() != null)) {
                LVSubLogData sublog = (LVSubLogData) data.getAsyncRequest().getRef();
                if(sublog != null) {
                    sublog.setID(Integer.parseInt(data.getCurrentFile().getUTF8()));
                    saveSublogList();
                }
            }
        } else
        if(data.getCommandString().equals("appGetGaugeList")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                byte[] bytes = data.getCurrentFile().getFileData();
                String xml = new String(bytes);
                // An empty reply leaves the current gauges and the saved gauges.xml untouched.
                if(bytes.length == 0) {
                    return;
                }
                extractGauges(xml);
                GlobalFunctions.saveFileAsString(new ExtraFileData("gauges.xml", 1042).getFile(), xml);
            }
        } else {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // The file is written before load() so that the pack reads the fresh bytes.
                GlobalFunctions.saveFileAsBytes(data.getCurrentFile().getFile(), data.getCurrentFile().getFileData());
                webRequestedGaugePack.load();
            } else {
                webRequestedGaugePack.failedLoad();
            }
        }
    }

    /**
     * Returns the first log with that async id, or null when none matches. The three methods below
     * follow the same rule.
     */
    public WebAsyncObject logForAsyncId(int id) {
        for(LVLogData log: savedLogs) {
            if(log.getAsyncId() == id) {
                return log;
            }
        }
        return null;
    }

    public WebAsyncObject sublogForAsyncId(int id) {
        for(LVSubLogData sublog: savedSublogs) {
            if(sublog.getAsyncId() == id) {
                return sublog;
            }
        }
        return null;
    }

    public WebAsyncObject processLogForAsyncId(int id) {
        for(ProcessLog plog: processLogs) {
            if(plog.getAsyncId() == id) {
                return plog;
            }
        }
        return null;
    }

    public WebAsyncObject ccfLogForAsyncId(int id) {
        for(CCFData ccfLog: ccfLogs) {
            if(ccfLog.getAsyncId() == id) {
                return ccfLog;
            }
        }
        return null;
    }
//endregion

//region CCF CONFIG
    public void setRoutineOffset(int offset) {
        routineOffset = offset;
    }
//endregion

//region FAVORITES
    public boolean canValueBeFavorite(ValueData data) {
        // Bit 0x10 is tested first, so a value carrying both 0x10 and 0x40 follows the live-value
        // rule. Control outputs (0x20 only) are never eligible.
        if((data.getValueType() & 0x10) > 0) {
            return getSharedInstance().getCurrentLVViewMode() != 2;
        }
        if((data.getValueType() & 0x40) > 0) {
            return getSharedInstance().getCurrentCCFViewMode() != 1;
        }
        return false;
    }

    public boolean isValueFavorite(ValueData data) {
        if((data.getValueType() & 0x10) > 0) {
            return data.isFavorite(getSharedInstance().getCurrentFavoriteFile().getLvFavorites());
        }
        if((data.getValueType() & 0x40) > 0) {
            return data.isFavorite(getSharedInstance().getCurrentFavoriteFile().getCcfFavorites());
        }
        return false;
    }
//endregion

    public boolean hasEnteredIOMode() {
        return GapProtocolModel.getCurrentToolMode() == 6;
    }

//region SAVING AND LOADING
    private int platformID;
    private FavoriteFileData currentFavoriteFile;
    private TaskSettingData currentTaskFile;

    public void saveTaskFile() {
        // The file name comes from platformID, so each platform keeps its own task file. For
        // example, platformID 12 gives "12.plist".
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), currentTaskFile);
    }

    public void loadTaskFile() {
        // A null result from the open falls back to an empty TaskSettingData, so currentTaskFile
        // is never null after this.
        currentTaskFile = (TaskSettingData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), new TaskSettingData());
        if(currentTaskFile == null) {
            currentTaskFile = new TaskSettingData();
        }
    }

    public void saveFavoriteFile() {
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), currentFavoriteFile);
    }

    public void loadFavoriteFile() {
        currentFavoriteFile = (FavoriteFileData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), new FavoriteFileData());
        if(currentFavoriteFile == null) {
            currentFavoriteFile = new FavoriteFileData();
        }
    }

    private HashMap<String, TriggerData> buzzList;
    private HashMap<String, TriggerData> startTriggerList;
    private HashMap<String, TriggerData> stopTriggerList;
    private TriggerDataList triggerDataList;

    public void saveTriggerFile() {
        // The list is rebuilt from the three maps on every save, so edits made to the maps are
        // what get written.
        triggerDataList = new TriggerDataList(buzzList, startTriggerList, stopTriggerList);
        // Locale.CANADA keeps %d in ASCII digits, so the file name does not change with the device
        // locale.
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", platformID), "Trigger").getFile(), triggerDataList);
    }

    public void loadTriggerFile() {
        triggerDataList = (TriggerDataList) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", platformID), "Trigger").getFile(), new TriggerDataList());
        if(triggerDataList == null) {
            triggerDataList = new TriggerDataList();
        }
        // The maps are taken from the loaded list and replace any previous ones.
        buzzList = triggerDataList.getBuzz();
        startTriggerList = triggerDataList.getStart();
        stopTriggerList = triggerDataList.getStop();
    }
//endregion

    private HashMap<String, UnitConversionData> conversionTypes;

//region FILTERING

    public String convertK(int value) {
        // A "km" entry must exist in conversionTypes. The converted value is cast to int, so it is
        // truncated toward zero. For example, 62.9 prints as "62" followed by the unit.
        UnitConversionData data = conversionTypes.get("km");
        return String.format("%d %s", (int)data.convertTo(value), data.getConvertedUnit());
    }
//endregion

//region OTHER
    public int liveValuesCount() {
        int count = 0;
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            int fourValue = selectedLiveValues.get(i).getValueType() & 2;
            ++count;
        }
        return count;
    }
//endregion

//region FILTERING & REORDERING
    public ArrayList<ValueData> reorderLiveValues(ArrayList<ValueData> values) {
        // Sorts the given list in place and returns the same object. Lower priority comes first,
        // and ties are ordered by name. For example, (2,"B"), (1,"Z"), (1,"A") becomes (1,"A"),
        // (1,"Z"), (2,"B").
        Collections.sort(values, new Comparator<ValueData>() {
            @Override
            public int compare(ValueData v1, ValueData v2) {
                if(v1.getPriority() == v2.getPriority()) {
                    return v1.getName().compareTo(v2.getName());
                } else
                    return (v1.getPriority() - v2.getPriority());
            }
        });

        return values;
    }
//endregion

//region LIVE VALUES
    private ArrayList<ValueData> selectedLiveValues;
    private ArrayList<ValueData> selectedLogValues;

    public void setCurrentValue(int index, int operation, ValueData data, long timestamp) {
        // When paused or in view mode 1 the incoming value is not even stored. When not logging it
        // is stored but not logged.
        if(isLoggingPaused || (currentLVViewMode == 1)) {
            return;
        }
        data.setCurrentValue(index, operation);

        if(!isLogging) {
            return;
        }
        // four-value entries are logged only once their last part has arrived
        if((data.getValueType() & 2) > 0) {
            // Operation 3 marks the last part of a four-value entry. Earlier parts only update the
            // value.
            if(operation == 3) {
                logNewValue(data, timestamp);
            }
        } else {
            logNewValue(data, timestamp);
        }

    }

    public void notifyLVSelection(ValueData lv, boolean addToList) {
        if (addToList) {
            selectedLiveValues.add(lv);
        }
        else {
            // In the "GAP Flasher" app a deselected value keeps its data, min/max lock and state.
            if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                lv.setMinMaxLocked(false);
                lv.getData().clear();
                clearLVState(lv);
            }
            selectedLiveValues.remove(lv);
        }

        // Recomputed after the list changes and before the event, so listeners see the new DS2
        // state.
        DS2Selected = isDS2Selected();
        notifyListeners(CarEvent.LV_CHANGED);
    }

    private boolean DS2Selected;

    private boolean isDS2Selected() {
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getParentECU() != null) && (lv.getParentECU().getEcuNetwork() == EcuNetwork.DS2)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFourValueSelected() {
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when at least two selected entries carry bit 2. The first loop stops just past the
     * first such entry, and the second loop looks for another one after it.
     */
    public boolean isFourValueSelectedTwice() {
        boolean flag = false;
        int i = 0;
        while(i < selectedLiveValues.size()) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                flag = true;
                ++i;
                break;
            }
            ++i;
        }
        boolean flag2 = false;
        while(i < selectedLiveValues.size()) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                flag2 = true;
            }
            ++i;
        }

        return flag && flag2;
    }

//endregion

//region LOGGING
    private boolean isLogging;
    private boolean isLoggingPaused;
    private boolean hasClearedLVs;

    public void clearSelectedLiveValues() {
        // The loop ends only if setSelected(false) removes the first entry from this list.
        // Otherwise it never ends.
        while(getSharedInstance().getSelectedLiveValues().size() > 0) {
            getSharedInstance().getSelectedLiveValues().get(0).setSelected(false);
        }
    }
//endregion

//region VIEW MODES
    private int currentLVViewMode;
//endregion

//region LOGS
    private ArrayList<LVLogData> savedLogs;
    private ArrayList<LVSubLogData> savedSublogs;
    private ArrayList<ProcessLog> processLogs;
    private ArrayList<CCFData> ccfLogs;
    private GaugeData webRequestedGaugePack;

    public void loadLog(LVLogData log) {
        loadLog(log, null, false);
    }

    /**
     * A sublog loads through its parent log. The final flag is true only for the ghost variants.
     */
    public void loadSublog(LVSubLogData sublog) {
        loadLog(sublog.getLogRef(), sublog, false);
    }

    public void loadGhostLog(LVLogData log) {
        loadLog(log, null, true);
    }

    public void loadGhostSublog(LVSubLogData sublog) {
        loadLog(sublog.getLogRef(), sublog, true);
    }
//endregion
}
