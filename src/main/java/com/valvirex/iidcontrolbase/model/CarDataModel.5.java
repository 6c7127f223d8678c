package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Handler;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CarDataModel implements CarChangesDelegate, WebDataListener {

    private int newerToolTimer; //-1 = not started, anything else = started
    private Handler externalDataSaveHandler;
    private int externalDataTimeCode;
    private FileOutputStream externalDataSaveFile;
    private ArrayList<String> logNames = new ArrayList<String>();
    private ArrayList<ValueData> selectedLogValues = new ArrayList<ValueData>();
    private ArrayList<LVSubLogData> savedSublogs;
    private int currentFilePart;
    private boolean isLoggingPaused;
    private ArrayList<ValueData> selectedLiveValues = new ArrayList<ValueData>();
    private LVLogData selectedLog;
    private final Runnable runnable;

    private boolean vibrating = false;
    private ArrayList<LVLogData> savedLogs;

    private Handler loggingPauseTimer;

    private final Runnable externalDataSaveCallback;
    private TriggerData lastStartTrigerredTrigger;
    final private Runnable vibrationRunnable;
    private Ringtone r;
    private int currentVibrationTime;
    private float startTime;
    private double startOffset;
    private double currentLogTime;
    private ArrayList<EventData> events;
    /*** LOGGING SAVE ************************************************/

    /**
     * Saves the currently selected log
     *
     * @param customName The name the user wants to give to the log. Empty string = AUTO
     */
    private void saveLogsForRealsies(String customName, Context context) {
        boolean hasSavedData = false;
        // Pending periodic saves are removed before the final writes and the close, so none of
        // them runs on the closed stream.
        if (externalDataSaveFile != null) {
            if (externalDataSaveHandler != null) {
                externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
                externalDataSaveHandler = null;
            }
            // A time code of -1 is set to 0 before the last writes.
            if (externalDataTimeCode == -1) externalDataTimeCode = 0;
            try {
                doSaveLast30Secs();
                doSaveLast30Secs();
                externalDataSaveFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            externalDataSaveFile = null;
            // This flag decides whether data.data is copied and added to the zip below.
            hasSavedData = true;
        }

        TriggerData startTrigerredTrigger = CarDataModel.getSharedInstance().getLastStartTrigerredTrigger();
        TriggerData stopTrigerredTrigger = CarDataModel.getSharedInstance().getLastStopTrigerredTrigger();
        // indexOf returns -1 when the linked value is not among the logged values.
        if (startTrigerredTrigger != null)
            startTrigerredTrigger.setValueIndex(selectedLogValues.indexOf(startTrigerredTrigger.getLinkedLV()));
        if (stopTrigerredTrigger != null)
            stopTrigerredTrigger.setValueIndex(selectedLogValues.indexOf(stopTrigerredTrigger.getLinkedLV()));
        // The automatic name uses the smallest free number: with "#1" and "#2" taken, the loop
        // below settles on "#3".
        int n = 1;
        String logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), n);
        // The name cache is filled from savedLogs only while it is empty, so later saves check
        // against names added in this session as well.
        if (logNames.isEmpty()) {
            for (int i = 0; i < savedLogs.size(); i++) {
                logNames.add(savedLogs.get(i).getLogName());
            }
        }
        while (logNames.contains(logName)) {
            n++;
            logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), n);
        }
        LVLogData logData = new LVLogData();
        // A non-empty custom name replaces the automatic one and gets its own suffix: "Drive",
        // then "Drive (2)", then "Drive (3)".
        if (!customName.isEmpty()) {
            n = 1;
            logName = customName;
            while (logNames.contains(logName)) {
                n++;
                logName = customName + " (" + n + ")";
            }
        }
        logNames.add(logName);
        DeviceSaveData savedData = getCurrentlySavedData();
        if (savedData == null)
            savedData = getNewerSavedData(); // Fall back to the newer saved data

        logData.setDate(CarDataModel.getSharedInstance().getLogTime());
        logData.setVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        logData.setLiveValuesCount(selectedLogValues.size());
        logData.setLogDuration(currentLogTime);
        logData.setUid(WebDataModel.getSharedInstance().getUser().getUid());
        logData.setLogName(logName);
        logData.setOwner(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOverridenTunerID());
        Random r = new Random();
        String fname;
        File logTempFile;
        File zipFile;
        File externalData;
        // Draws random names until no matching .plist exists; only the .plist name is checked, and
        // the .zip and .data names share the same stem.
        do {
            fname = String.format(Locale.getDefault(), "log%d", r.nextInt());
            logTempFile = GlobalFunctions.getFile(fname + ".plist");
            zipFile = GlobalFunctions.getFile(fname + ".zip");
            externalData = GlobalFunctions.getFile(fname + ".data");

        } while (logTempFile.exists());
        logData.setFileName(fname);
        logData.setDataFileName(fname + ".data");
        logData.setToolName(savedData == null ? GlobalFunctions.customSettings.TOOLNAME_BT() : savedData.getDeviceFirmName());
        // Parts are counted from zero, so the stored count is one more than the last part index.
        logData.setFileParts(currentFilePart + 1);
        // By the field's own rule, -1 means the timer never started, so only a started timer marks
        // the log as synchronized.
        logData.setSynchronizedLog(newerToolTimer != -1);
        logData.setStartedTrigger(startTrigerredTrigger == null ? null : startTrigerredTrigger.getCopy());
        logData.setStoppedTrigger(stopTrigerredTrigger == null ? null : stopTrigerredTrigger.getCopy());
        /**********************************************************/
        saveLogList();
        // Save the event list
        //Open the events plist of this VIN
        String eventleName = logData.getVin() + "_Events.plist";
        // With no events file yet, aux is null and a new empty list is used, so the merged list
        // can still be saved.
        ArrayList<SerializableData> aux = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(eventleName), new EventData());
        events = new ArrayList<EventData>();

        if (aux != null) {
            for (SerializableData obj : aux) {
                EventData e = (EventData) obj;
                events.add(e);
            }
        } else {
            aux = new ArrayList<SerializableData>();
        }

        //Attach the events of the selected values to this log
        boolean foundNewEvents = false;
        for (int i = 0; i < selectedLogValues.size(); i++) {
            ValueData selVal = selectedLogValues.get(i);
            if (selVal.getEvents() == null) continue;
            for (EventData e : selVal.getEvents()) {
                e.setAttachedLog(fname);
                // Log time and event time are added before dividing by 1000, giving whole seconds;
                // 5000000 + 2500 gives 5002500, which becomes 5002.
                e.setGlobalTime((int) ((long) (Long.parseLong(getLogTime()) + e.getTime()) / 1000L));
                events.add(e);
                foundNewEvents = true;
            }
        }
        if (foundNewEvents) { //Remember that events exist
            SharedPreferences sharedPreferences = context.getSharedPreferences("events", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            String str = sharedPreferences.getString("hasEvents", "");
            // The preference is written only when it is not already "YES".
            if (!str.equalsIgnoreCase("YES")) {
                prefsEditor.putString("hasEvents", "YES");
                prefsEditor.apply();
            }
        }

        /**********************************************************/

        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setLastLogTime(logData.getDate());

        saveCarData();

        ArrayList<Integer> usedids = new ArrayList<Integer>();
        int countevets = 0;
        // Counts distinct event IDs attached to this log file; repeated IDs are counted once.
        for (int i = 0; i < events.size(); i++) {
            if (!events.get(i).getAttachedLog().equalsIgnoreCase(logData.getFileName()))
                continue;
            if (usedids.contains(events.get(i).getEventID())) continue;
            countevets++;
            usedids.add(events.get(i).getEventID());
        }
        logData.setNumberOfEvents(countevets);
        // Both trigger indexes are reset to -1 and then set from the value's position by identity,
        // so a trigger whose linked value is not logged keeps -1.
        if (logData.getStartedTrigger() != null) logData.getStartedTrigger().setValueIndex(-1);
        if (logData.getStopedTrigger() != null) logData.getStopedTrigger().setValueIndex(-1);
        // This local list shadows the field and holds the same values as SerializableData for
        // saving.
        ArrayList<SerializableData> selectedLogValues = new ArrayList<SerializableData>();
        for (int i = 0; i < this.selectedLogValues.size(); i++) {
            ValueData lv = this.selectedLogValues.get(i);
            selectedLogValues.add(this.selectedLogValues.get(i));
            if (logData.getStartedTrigger() != null && logData.getStartedTrigger().getLinkedLV() == lv) {
                logData.getStartedTrigger().setValueIndex(i);
            }
            if (logData.getStopedTrigger() != null && logData.getStopedTrigger().getLinkedLV() == lv) {
                logData.getStopedTrigger().setValueIndex(i);
            }
        }
        if ((WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") && logData.getOwner() != 0)) {
            // With owner 42 the code is "<42>"; Locale.CANADA keeps the digits ASCII whatever the
            // device locale is.
            logData.setSharingCode(String.format(Locale.CANADA, "<%d>", logData.getOwner()));
        } else logData.setSharingCode("");
        // The value data file is written in GRAPH_DATA mode, and the mode is set back to CAR_DATA
        // before the events file is saved.
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(logData.getFileName()), selectedLogValues);
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);
        // aux is refilled with the old events plus the new ones, so the events file is rewritten
        // with the full list.
        aux.clear();
        aux.addAll(events);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventleName), aux);

        // The newest log goes first; the upload listener later reads index 0 to store the returned
        // log id.
        savedLogs.add(0, logData);

        this.saveLogList();
        this.selectedLog = logData;

        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            WebDataListener listener = new WebDataListener() {

                @Override
                public void notifyWeb(WebRequestData request) {
                    if (request.getCommand() != WebEvent.WEB_UPLOADED_FILE) return;
                    if (request.getResponseResult() != WebReply.WEB_REPLY_VALID) return;
                    if (savedLogs.size() > 0) {
                        LVLogData saved = savedLogs.get(0);
                        // The reply text is read as an integer log id; if parsing fails, the
                        // exception is caught and the id stays unset.
                        String id = request.getCurrentFile().getUTF8();
                        try {
                            saved.setLogId(Integer.parseInt(id));
                            saveLogList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            //0 The data.plist
            GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            ExtraFileData dataplist = new ExtraFileData("data.plist", 1029);
            GlobalFunctions.copyFile(GlobalFunctions.getFile(logData.getFileName()), dataplist.getFile());
            GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            //1 metadata.plist
            ExtraFileData logOfLogs = new ExtraFileData("metadata.plist", 1029);
            GlobalFunctions.saveFileAsSerializableData(logOfLogs.getFile(), logData);
            ExtraFileData zipOfzip = new ExtraFileData(zipFile.getName(), 1029);

            //2 data.data
            if (hasSavedData) {
                ExtraFileData dataOld = new ExtraFileData("data.data");
                GlobalFunctions.copyFile(dataOld.getFile(), externalData);
            }

            //3 the actual zipping
            File logZip = zipOfzip.getFile();
            ZipOutputStream zou;
            try {
                FileOutputStream f = new FileOutputStream(logZip);
                zou = new ZipOutputStream(f);

                ZipEntry e = new ZipEntry("data.plist");
                zou.putNextEntry(e);

                byte[] data;

                data = GlobalFunctions.openFileAsBytes(dataplist.getFile());
                zou.write(data);
                zou.closeEntry();

                e = new ZipEntry("metadata.plist");
                zou.putNextEntry(e);
                data = GlobalFunctions.openFileAsBytes(logOfLogs.getFile());
                zou.write(data);
                zou.closeEntry();

                if (hasSavedData) {
                    ExtraFileData dataOld = new ExtraFileData("data.data");
                    e = new ZipEntry("data.data");
                    zou.putNextEntry(e);
                    data = GlobalFunctions.openFileAsBytes(dataOld.getFile());
                    zou.write(data);
                    zou.closeEntry();
                }
                zou.flush();
                zou.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            //4 prepare the request

            String time;
            try {
                // Converts the millisecond date to seconds and falls back to "1000000000" when the
                // date does not parse.
                time = String.valueOf((int) (Long.parseLong(logData.getDate()) / 1000));
            } catch (Exception e) {
                e.printStackTrace();
                time = "1000000000";
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("command", "cloudLogUpload");
            params.put("time", time);
            params.put("uid", String.format(Locale.CANADA, "%d", logData.getUid()));
            params.put("duration", String.format(Locale.CANADA, "%d", (int) logData.getLogDuration()));
            params.put("logName", logData.getLogName());
            params.put("vin", logData.getVin());
            params.put("owner", String.format(Locale.CANADA, "%d", logData.getOwner()));
            params.put("sharingCode", logData.getSharingCode());

            //5 Send it through WebDataModel
            WebDataModel.getSharedInstance().sendFile(zipOfzip, params, logData, "cloudLogUpload", listener).setSilentRequest(true); //no need to warn
        }
    }

    /**
     * Saves live values as CSV text. Returns the file content
     *
     * @return String data in CSV style for further saving
     */
    public String saveCSV() {
        // The row count follows the longest value, so shorter values get blank columns in the
        // later rows.
        int lnNames = 0; //The number of samples of the longest live value
        for (ValueData _liveValues : selectedLiveValues) {
            if (_liveValues.getData().size() > lnNames) lnNames = _liveValues.getData().size();
        }
        StringBuilder va = new StringBuilder();
        ValueData speedLV = new ValueData();
        for (int x = 0; x < selectedLiveValues.size(); x++) {
            if (selectedLiveValues.get(x).getName().equalsIgnoreCase("Speed")) {
                speedLV = selectedLiveValues.get(x);
            }
        }
        // Rows run up to and including lnNames; the loop normally ends early at the check after
        // each row.
        for (int i = 0; i <= lnNames; i++) {
            int ef = 0;
            // The extra index past the last value is a slot for the speed event of this row,
            // handled before any value lookup.
            for (int lvIndex = 0; lvIndex <= selectedLiveValues.size(); lvIndex++) {
                ArrayList<StateData> states = new ArrayList<StateData>();
                if (lvIndex == selectedLiveValues.size()) {
                    // After the live values, append the speed event of this row
                    if (i < speedLV.getEvents().size()) {
                        String eventName = speedLV.getEvents().get(i).getName();
                        String unit = ((String) CarDataModel.getSharedInstance().getConversionPreferences().get("kph")).equalsIgnoreCase("mph") ? "" + (speedLV.getEvents().get(i).getResults().get(1).getValue() * 10 * CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier()) : "" + (speedLV.getEvents().get(i).getResults().get(1).getValue() / 10);

                        String value = "" + (speedLV.getEvents().get(i).getResults().get(0).getValue() / 100.0);
                        if ((eventName.contains("mph"))) {
                            unit = "60mph";
                        } else if ((eventName.contains("km/h"))) {
                            unit = "100km/h";
                        }
                        va.append(eventName + "," + unit + "," + value + ",,,");
                    }
                    // The speed slot is always the last column group, so the inner loop stops
                    // here.
                    break;
                }
                ValueData _liveValues = selectedLiveValues.get(lvIndex);
                String units = _liveValues.getName(); // For variables names
                String fields;
                String boleens = "";
                String time = "0";
                if (i <= _liveValues.getData().size() - 1) {
                    // Samples holding -123456 are written with empty fields: three commas for
                    // four-component values, or nothing.
                    if (_liveValues.getData().get(i).getValue().get(0) == -123456) {
                        // Type bit 2 means four components per sample; bit 1 means the value maps
                        // to named states.
                        if ((_liveValues.getValueType() & 2) > 0) fields = ",,,";
                        else fields = "";
                    } else if ((_liveValues.getValueType() & 2) > 0)
                        fields = String.format(Locale.CANADA, "%f,%f,%f,%f", _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(0)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(1)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(2)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(3)));
                    else {
                        if ((_liveValues.getValueType() & 1) > 0) {
                            if (_liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)) != null) {
                                // Collect the distinct states of this value to index the current one
                                for (int j = 0; j < _liveValues.getData().size(); j++) {
                                    StateData s = _liveValues.stateForValue(_liveValues.getData().get(j).getValue().get(0));
                                    if (!states.contains(s))
                                        if (s != null) states.add(s);
                                }

                                // A state is written as its index among the distinct states in
                                // first-seen order: with samples Off, On, Off, Off is 0 and On is
                                // 1.
                                fields = Integer.toString(states.indexOf(_liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0))));
                            } else fields = "";
                        } else fields = String.format(Locale.CANADA, "%f", _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(0)));
                    }
                    if ((_liveValues.getValueType() & 1) > 0) {
                        boleens = _liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)) != null ? _liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)).getStateName() : "";
                    } else {
                        boleens = "";
                    }
                } else {
                    if ((_liveValues.getValueType() & 2) > 0) fields = ",,,";
                    else fields = "";
                    boleens = "";
                }

                if (i < _liveValues.getData().size() - 1) {
                    if (_liveValues.getData().get(i).getTime() == -123456)
                        time = "0";
                    else
                        time = String.format(Locale.CANADA, "%f", (float) _liveValues.getData().get(i).getTime());
                } else {
                    time = "";
                }

                // Each value takes six columns (name, time, state, fields and three blanks), so a
                // missing sample writes six empty ones to keep later columns aligned.
                if (time.isEmpty()) {
                    va.append(",,,,,,");
                    ef++;
                } else {
                    // Fields are quoted because four-component fields contain commas.
                    String val = "\"" + units + "\"" + "," + time + "," + "\"" + boleens + "\"" + "," + "\"" + fields + "\"" + ",,,";
                    va.append(val);
                }
            }

            va.append("\n");

            // Stops once every value has run out of samples in the same row.
            if (ef == selectedLiveValues.size()) break;
        }
        return va.toString();
    }

    public void saveLogList() {
        ArrayList<SerializableData> aux = new ArrayList<SerializableData>();
        for (int i = 0; i < savedLogs.size(); i++) {
            aux.add(i, savedLogs.get(i));
        }
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), aux);
    }

    public void saveSublogList() {
        ArrayList<SerializableData> aux = new ArrayList<SerializableData>();
        for (int i = 0; i < savedSublogs.size(); i++) {
            aux.add(i, savedSublogs.get(i));
        }
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), aux);
    }

    public ArrayList<VinLogList> loadLocalLogs() {
        HashMap<String, VinLogList> map = new HashMap<String, VinLogList>();
        ArrayList<VinLogList> localTreeViewList = new ArrayList<VinLogList>();
        VinLogList list;
        for (LVLogData log : savedLogs) {
            list = searchLogList(map, localTreeViewList, log);
            if (list != null) list.getLogs().add(log);
        }
        for (LVSubLogData sublog : savedSublogs) {
            list = searchLogList(map, localTreeViewList, sublog.getLogRef());
            if (list != null) list.getSublogs().add(sublog);
        }
        return localTreeViewList;
    }

    /**
     * Entries with no log, or with a log that has no VIN, are left out of the tree.
     */
    private VinLogList searchLogList(HashMap<String, VinLogList> map, ArrayList<VinLogList> localTreeViewList, LVLogData log) {
        VinLogList list;
        if (log == null || log.getUnalteredVin() == null) {
            return null;
        }
        // Lists are created once per VIN in first-seen order and keep the highest timestamp of
        // their logs.
        list = map.get(log.getUnalteredVin());
        if (list == null) {
            list = new VinLogList();
            list.setLatestTimestamp(0);
            list.setVin(log.getUnalteredVin());
            map.put(log.getUnalteredVin(), list);
            localTreeViewList.add(list);
        }
        if (list.getLatestTimestamp() < log.getTimestamp())
            list.setLatestTimestamp(log.getTimestamp());
        return list;
    }

    private void unpauseLogging() {
        isLoggingPaused = false;
    }

    public void pauseLogging() { //A short pause of half a second
        // A pending call is removed so each new pause starts a fresh 500 ms wait.
        if (isLoggingPaused()) {
            loggingPauseTimer.removeCallbacks(runnable);
            loggingPauseTimer = null;
        }
        isLoggingPaused = true;
        loggingPauseTimer = new Handler();
        loggingPauseTimer.postDelayed(runnable, 500); //number in milliseconds
    }

    private void vibrate(int miliseconds) {
        // While one buzz is in progress, further calls are ignored.
        if (vibrating) return;
        vibrating = true;
        if (GlobalFunctions.userWantsVibration()) {
            // Vibration and the delayed runnable both last at least 500 ms, even when less is
            // asked for.
            currentVibrationTime = Math.max(miliseconds, 500);
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.WANTS_VIBRATION);
        }
        // Sound depends only on the sound setting and plays even when vibration is off.
        if (GlobalFunctions.userWantsSound())
            r.play();
        Handler h = new Handler();
        h.postDelayed(vibrationRunnable, Math.max(miliseconds, 500));
    }

    private void doStart(TriggerData trigger) {
        if (trigger.isBuzz()) vibrate(1000);
        lastStartTrigerredTrigger = trigger;
        // The index is taken among the live values, not the logged ones.
        trigger.setValueIndex(selectedLiveValues.indexOf(trigger.getLinkedLV()));

        lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
        startTime = trigger.getTimeOffset();
        // The start point lies 0.05 s after the current log time plus the trigger offset: 12.0 +
        // 2.0 + 0.05 gives 14.05.
        startOffset = currentLogTime + trigger.getTimeOffset() + 0.05;
        notifyCarDelegate(CarEvent.REQUEST_START);
    }
}
