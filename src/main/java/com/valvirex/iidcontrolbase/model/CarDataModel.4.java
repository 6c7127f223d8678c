package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the state for loading recorded logs into value lists and for saving the live selection as
 * a new log.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener {

    private ArrayList<LVLogData> savedLogs;
    private ArrayList<ValueData> selectedLogValues;
    private ArrayList<ValueData> selectedLiveValues;
    private ArrayList<String> logNames;
    private TriggerData lastStartTrigerredTrigger;
    private TriggerData lastStopTrigerredTrigger;
    private double currentLogTime;
    private LVLogData selectedLog;
    private float startTime = 0;
    private long originalTimestamp;
    private boolean isSavingAnyway;
    private boolean isAutosaving;

    /**
     * Loads a log into its values. A ghost load only attaches the log's values to the current live
     * selection, and leaves the selected log and the selections as they are.
     */
    private void loadLog(LVLogData log, LVSubLogData sublog, boolean isGhost) {
        if (!isGhost) {
            // This loop ends only if setSelected(false) takes the value out of selectedLiveValues,
            // because nothing here removes it.
            while (selectedLiveValues.size() > 0) {
                selectedLiveValues.get(0).setSelected(false);
            }
            selectedLogValues.clear();
            if (selectedLog != null) {
                selectedLog.setSublog(false);
            }
            selectedLog = null;
        }
        ArrayList<ValueData> items = loadRawLog(log);
        if (!isGhost) {
            log.setAutoSelected(loadLogSelection(items));
            selectedLog = log;
        }
        boolean needStartTrigger = cutSublog(sublog, items);
        // This is true only for a normal load of a sublog. Its triggers are switched off and
        // startTime is reset, since the cut data already starts at zero.
        if (!(isGhost || !needStartTrigger)) {
            startTime = 0;
            if (log.getStartedTrigger() != null) {
                log.getStartedTrigger().setActive(false);
            }
            if (log.getStopedTrigger() != null) {
                log.getStopedTrigger().setActive(false);
            }
        } else {
            if (log.getStartedTrigger() != null) {
                log.getStartedTrigger().setActive(true);
            }
            if (log.getStopedTrigger() != null) {
                log.getStopedTrigger().setActive(true);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            ValueData valueData = items.get(i);
            // Points the view at the last sample and the range at the middle one. For example, 11
            // samples give 10 and 5. An empty list gives -1 and 0, because Java division truncates
            // toward zero.
            valueData.setCurrentViewedIndex(valueData.getData().size() - 1);
            valueData.setRangeIndex((valueData.getData().size() - 1) / 2);
        }
        if (isGhost) {
            loadGhostValues(items);
        }
        if (sublog != null) {
            selectedLog.setSublog(true);
        }
        // Delegates are notified on the UI thread, so this method can run on a background thread.
        GlobalFunctions.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCarDelegate(CarEvent.LOGS_LOADED);
            }
        });
    }

    /**
     * Reads the value descriptions from the log file, then reads their samples from the external
     * data file when there is one. Every value is padded so all of them end at the same time.
     */
    private ArrayList<ValueData> loadRawLog(LVLogData log) {
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        boolean hasExternalValues = WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues");
        File file;
        File file2 = null;
        ArrayList older_items = null;

        Log.d("NEWLOG", "BEFORE INTERNAL LOAD");
        file = GlobalFunctions.getFile(log.getFileName());
        if (log.getDataFileName() != null) {
            file2 = GlobalFunctions.getFile(log.getDataFileName());
        }
        if (log.getLogId() != 0) {
            // The fixed locale keeps the log id in plain ASCII digits, whatever the device
            // language.
            File olddata = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.plist");
            File newdata = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.data");
            if (hasExternalValues && newdata.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }
            if (olddata.exists()) {
                older_items = GlobalFunctions.openFileAsSerializableArray(olddata, new ValueData(this));
                if (hasExternalValues) {
                    file2 = newdata;
                }
            } else {
                GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            }
        }
        // Falls back to the log's own file when there is no older data.plist under OnlineLogs.
        if (older_items == null) {
            if (hasExternalValues && file2 != null && file2.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }
            older_items = GlobalFunctions.openFileAsSerializableArray(file, new ValueData(this));
        }
        Log.d("NEWLOG", "AFTER INTERNAL LOAD");
        ArrayList<ValueData> items = new ArrayList<>();
        if (older_items != null) {
            int i;
            for (i = 0; i < older_items.size(); i++) {
                items.add((ValueData) older_items.get(i));
            }
        }
        if ((file2 == null || !file2.exists()) && WebDataModel.getSharedInstance().getUser().boolForFlag("convertingExternalValues")) {

            try {
                hasExternalValues = convertLogToV2(log, items);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // This path is used below only if the conversion reported success and the file exists.
            file2 = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.data");
        }

        if (hasExternalValues && file2 != null && file2.exists()) {
            log.setHasExternalValues(true);
            Log.d("NEWLOG", "BEFORE EXTERNAL LOAD");
            byte[] byteFile = GlobalFunctions.openFileAsBytes(file2);
            // A missing file becomes an empty array, so every hasBytes check fails and no block is
            // parsed.
            if (byteFile == null) {
                byteFile = new byte[0];
            }
            int endISO = byteFile.length;
            ArrayList<SampleData> lastDatas = new ArrayList<>();
            ArrayList<Double> lastSlopes = new ArrayList<>();
            ArrayList<Integer> blankvd = new ArrayList<>();
            // -123456 is the sentinel for "no value" and "no previous sample" throughout the
            // parser.
            blankvd.add(-123456);
            SampleData zerodps = new SampleData(blankvd, -123456.0);
            for (int i2 = 0; i2 < items.size(); i2++) {
                ValueData valueData = items.get(i2);
                valueData.setFullData(new ArrayList<SampleData>());
                valueData.setSummerizedData(new ArrayList<SampleData>());
                valueData.setSummerizedData2(new ArrayList<SampleData>());
                valueData.setSummerizedData3(new ArrayList<SampleData>());
                valueData.setSummerizedData4(new ArrayList<SampleData>());
                // data shares the first summary list, so what the view shows is the summary at
                // level 1.
                valueData.setData(valueData.getSummerizedData());

                // Values without a stored length are read as 4 bytes
                if (valueData.getLength() == 0) {
                    valueData.setLength(4);
                }
                // lastDatas and lastSlopes run parallel to items and are indexed by value index k.
                // They carry the state from one group to the next.
                lastDatas.add(zerodps);
                lastSlopes.add(-123456.0);
            }
            int tableOfContents = 0;
            // The first 4 bytes are a little-endian offset where the blocks end. For example, 10
            // 02 00 00 gives 528. Zero means the blocks run to the end of the file. A value with
            // the top bit set reads as negative and leaves nothing to parse.
            if (hasBytes(byteFile, 0, 4)) {
                tableOfContents = (((byteFile[0] & 255) | ((byteFile[1] & 255) << 8)) | ((byteFile[2] & 255) << 16)) | ((byteFile[3] & 255) << 24);
            }
            if (tableOfContents != 0) {
                endISO = Math.min(tableOfContents, byteFile.length);
            }

            boolean should_simplify = true;
            int startOffset = 4;
            parsing:
            while (startOffset < endISO) {
                if (!hasBytes(byteFile, startOffset, 4)) {
                    break;
                }
                // The block header is a 2-byte type and a 2-byte group index, both little-endian.
                int blockType = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                int groupIndex = (byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8);
                startOffset = startOffset + 4;

                if (blockType == 1) {
                    // Each group covers 30 seconds, and sample times are milliseconds within the
                    // group. For example, group 3 with time 1500 gives 91.5 s.
                    float lastGroupTime = groupIndex * 30;
                    for (int k = 0; k < items.size(); k++) {
                        ValueData valueData = items.get(k);
                        SampleData lastData = lastDatas.get(k);
                        double lastSlope = lastSlopes.get(k);
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        int valueIndex = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        int length = ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8));
                        // Chunks are expected in value order. When the index does not match, this
                        // value has no chunk in the group, and the same header is checked against
                        // the next k without advancing.
                        if (valueIndex == k) {
                            startOffset = startOffset + 4;
                            // Each sample is a 2-byte time followed by the value bytes. For
                            // example, a length of 60 with 4-byte values gives 10 samples.
                            int count = length / (valueData.getLength() + 2);
                            for (int j = 0; j < count; j++) {
                                if (!hasBytes(byteFile, startOffset, valueData.getLength() + 2)) {
                                    break parsing;
                                }
                                int currentTime = ((byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8));
                                int rawDataPoint = 0;
                                byte lastSign = 0;
                                // Bytes are little-endian. lastSign ends up holding the top bit of
                                // the most significant byte.
                                for (int jj = 0; jj < valueData.getLength(); jj++) {
                                    int rawByte = byteFile[startOffset + 2 + jj] & 0xff;
                                    rawDataPoint |= rawByte << (jj * 8);
                                    lastSign = ((rawByte & 0x80) == 0x80) ? (byte) 1 : (byte) 0;
                                }
                                int lastPartBit = 0;
                                // Sign-extends short values to 32 bits. For example, the 2 bytes
                                // FE FF give -2 when signed and 65534 when unsigned.
                                if (valueData.isSigned() && lastSign != 0) {
                                    lastPartBit = 0 | 0xff;
                                }
                                for (int jj = valueData.getLength(); jj < 4; jj++) {
                                    rawDataPoint |= lastPartBit << (jj * 8);
                                }

                                SampleData dataPoint;

                                ArrayList<Integer> vx = new ArrayList<>();
                                // The high bit of the time marks a missing value
                                if (currentTime >= 32768) {
                                    vx.add(-123456);
                                    // With the flag masked off, a time of 0x8000 | 250 becomes
                                    // 0.25 s into the group.
                                    dataPoint = new SampleData(vx, (currentTime & 32767) / 1000.0 + lastGroupTime);
                                } else {
                                    vx.add(rawDataPoint);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                }
                                boolean shouldSave;
                                // The first sample of a value, with no previous sample yet, always
                                // goes into the summary.
                                if (lastData != null && lastData.getTime() != -123456.0) {
                                    if (dataPoint.getTime() != -123456.0
                                            && dataPoint.getValue().get(0) != -123456
                                            && !(Math.abs(dataPoint.getTime() - lastData.getTime()) < 0.001)) {
                                        double currentSlope = (dataPoint.getValue().get(0) - lastData.getValue().get(0)) / (dataPoint.getTime() - lastData.getTime());
                                        shouldSave = true;
                                        // The previous sample is kept only where the slope changes
                                        // direction or leaves zero, so peaks and valleys survive
                                        // in the summary. The sentinel slope forces the first one.
                                        if (lastSlope == -123456.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope == 0.0 && currentSlope != 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope > 0.0 && currentSlope <= 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope < 0.0 && currentSlope >= 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else {
                                            shouldSave = false;
                                        }
                                    } else {
                                        shouldSave = false;
                                    }
                                } else {
                                    valueData.getSummerizedData().add(dataPoint);
                                    shouldSave = true;
                                }
                                // If the last sample of a chunk was not kept, it is added so the
                                // summary reaches the end of the chunk.
                                if (j == count - 1 && !shouldSave) {
                                    valueData.getSummerizedData().add(dataPoint);
                                }
                                valueData.getFullData().add(dataPoint);
                                startOffset = startOffset + valueData.getLength() + 2;
                                lastData = dataPoint;
                            }
                            lastDatas.set(k, lastData);
                            lastSlopes.set(k, lastSlope);
                        }
                    }
                    // Skip chunks up to the 0xFFFF end marker of the group
                    int marker;
                    do {
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        marker = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        startOffset = startOffset + ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8)) + 4;
                    } while (marker != 65535);
                }
                // Type 2 samples carry a flag byte after the time. Bit 8 marks a missing value,
                // and bits 1, 2, 4 and 16 say which summary levels the sample belongs to.
                if (blockType == 2) {
                    float lastGroupTime = groupIndex * 30;
                    for (int k = 0; k < items.size(); k++) {
                        ValueData valueData = items.get(k);
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        int valueIndex = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        int length = ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8));
                        if (valueIndex == k) {
                            startOffset = startOffset + 4;
                            // Each sample is a 2-byte time, a 1-byte flag and the value bytes.
                            int count = length / (valueData.getLength() + 3);
                            for (int j = 0; j < count; j++) {
                                if (!hasBytes(byteFile, startOffset, valueData.getLength() + 3)) {
                                    break parsing;
                                }
                                int currentTime = ((byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8));
                                byte flag = byteFile[startOffset + 2];
                                int rawDataPoint = 0;
                                byte lastSign = 0;
                                for (int jj = 0; jj < valueData.getLength(); jj++) {
                                    int rawByte = byteFile[startOffset + 3 + jj] & 0xff;
                                    rawDataPoint |= rawByte << (jj * 8);
                                    lastSign = ((rawByte & 0x80) == 0x80) ? (byte) 1 : (byte) 0;
                                }
                                int lastPartBit = 0;
                                if (valueData.isSigned() && lastSign != 0) {
                                    lastPartBit = 0 | 0xff;
                                }
                                for (int jj = valueData.getLength(); jj < 4; jj++) {
                                    rawDataPoint |= lastPartBit << (jj * 8);
                                }

                                SampleData dataPoint;

                                ArrayList<Integer> vx = new ArrayList<>();
                                if ((flag & 8) > 0) {
                                    vx.add(-123456);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                } else {
                                    vx.add(rawDataPoint);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                }
                                valueData.getFullData().add(dataPoint);
                                if ((flag & 1) > 0) {
                                    valueData.getSummerizedData().add(dataPoint);
                                }
                                if ((flag & 2) > 0) {
                                    valueData.getSummerizedData2().add(dataPoint);
                                }
                                if ((flag & 4) > 0) {
                                    valueData.getSummerizedData3().add(dataPoint);
                                }
                                if ((flag & 16) > 0) {
                                    valueData.getSummerizedData4().add(dataPoint);
                                }
                                startOffset = startOffset + valueData.getLength() + 3;
                            }
                        }
                    }
                    Log.d("SAVE", String.format(Locale.CANADA, "Current offset %d", startOffset));
                    int marker;
                    do {
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        marker = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        startOffset = startOffset + ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8)) + 4;
                    } while (marker != 65535);
                    // A single type 2 block turns off simplifyData for every value, because the
                    // summaries are already in the file.
                    should_simplify = false;
                }
            }
            if (should_simplify) {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).simplifyData();
                }
            }
            Log.d("NEWLOG", "AFTER EXTERNAL LOAD");
        } else {
            log.setHasExternalValues(false);
        }
        double lastTime = 0.0;
        // lastTime is the latest sample time across all values, and it stays 0 when none has
        // samples.
        for (ValueData valueData : items) {
            if (!valueData.getFullData().isEmpty()) {
                SampleData lastDataPoint = valueData.getFullData().get(valueData.getFullData().size() - 1);
                if (lastDataPoint.getTime() > lastTime) {
                    lastTime = lastDataPoint.getTime();
                }
            }
            valueData.setValueType(valueData.getValueType() | 16);
        }
        for (ValueData valueData : items) {
            if (valueData.getFullData().isEmpty()) {
                continue;
            }
            SampleData lastDataPoint = valueData.getFullData().get(valueData.getFullData().size() - 1);
            // Each value gets a copy of its last value at lastTime. For example, a value ending at
            // 58.2 s in a log ending at 60.0 s gets a point at 60.0 s. Summary levels that are
            // empty stay empty.
            SampleData fakeDataPoint = new SampleData(lastDataPoint.getValue(), lastTime);
            valueData.getFullData().add(fakeDataPoint);
            if (valueData.getSummerizedData().size() > 0) {
                valueData.getSummerizedData().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData2().size() > 0) {
                valueData.getSummerizedData2().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData3().size() > 0) {
                valueData.getSummerizedData3().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData4().size() > 0) {
                valueData.getSummerizedData4().add(fakeDataPoint);
            }
        }
        lastStartTrigerredTrigger = log.getStartedTrigger();
        lastStopTrigerredTrigger = log.getStopedTrigger();
        startTime = 0;
        if (lastStartTrigerredTrigger != null) {
            // startTime takes the start trigger's offset even when its index is out of range and
            // no value is linked.
            startTime = lastStartTrigerredTrigger.getTimeOffset();
            if (lastStartTrigerredTrigger.getIndex() >= 0 && lastStartTrigerredTrigger.getIndex() < items.size()) {
                lastStartTrigerredTrigger.setLinkedLV(items.get(lastStartTrigerredTrigger.getIndex()));
                lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
            }
        }
        if (lastStopTrigerredTrigger != null && lastStopTrigerredTrigger.getIndex() >= 0 && lastStopTrigerredTrigger.getIndex() < items.size()) {
            lastStopTrigerredTrigger.setLinkedLV(items.get(lastStopTrigerredTrigger.getIndex()));
            SampleData lastPoint = lastStopTrigerredTrigger.getLinkedLV().getData().get(lastStopTrigerredTrigger.getLinkedLV().getData().size() - 1);
            // This is measured back from the last shown sample of the linked value. For example,
            // 120 s with an offset of 5 s gives 115 s.
            lastStopTrigerredTrigger.setAbsoluteTimeOffset(lastPoint.getTime() - lastStopTrigerredTrigger.getTimeOffset());
        }
        return items;
    }

    private static boolean hasBytes(byte[] data, int offset, int count) {
        // Written as a subtraction so offset + count cannot overflow. For example, a length of 10,
        // offset 8 and count 4 fail because 8 > 6.
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Selects every value of the log and shows the first 8 the user can access. A saved selection
     * in lvSelection.txt replaces that when at least one saved id matches, and only then does this
     * return true.
     */
    private boolean loadLogSelection(ArrayList<ValueData> items) {
        ArrayList<ValueData> selectedList = new ArrayList<>();

        String string = GlobalFunctions.openFileAsString(new ExtraFileData("lvSelection.txt").getFile());
        boolean isSelectionLoaded = false;
        String[] split = new String[0];

        if (string != null) {
            // TextUtils.split takes a regex, so the pipe is escaped.
            split = TextUtils.split(string, "\\|");
        }
        for (String str : split) {
            for (SerializableData serializableData : items) {
                ValueData valueData = (ValueData) serializableData;
                // A stored id selects at most the first value that matches it.
                if (valueData.getPermanentIdentifier().generateBase64ID().equals(str)) {
                    selectedList.add(valueData);
                    break;
                }
            }
        }
        int loadingSelected = 0;
        for (int i = 0; i < items.size(); i++) {
            ValueData vd = items.get(i);
            selectedLogValues.add(vd);
            vd.setSelected(true);
            if (loadingSelected < 8 && vd.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                vd.setShownInLog(true);
                loadingSelected++;
            }
        }
        if (selectedList.size() != 0) {
            for (ValueData vd : items) {
                vd.setShownInLog(false);
            }
            for (ValueData vd : selectedList) {
                if (vd.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                    vd.setShownInLog(true);
                }
            }
            isSelectionLoaded = true;
        }
        return isSelectionLoaded;
    }

    /**
     * Trims the full list of each value to the sublog window and shifts it so the window starts at
     * 0. For example, a window from 40 to 70 moves a sample at 55 s to 15 s. It returns true for
     * any sublog that is not null.
     */
    private boolean cutSublog(LVSubLogData log, ArrayList<ValueData> values) {
        if (log == null) {
            return false;
        }
        for (ValueData valueData : values) {
            // The shown list is swapped for the full list so the trim acts on full data, and is
            // then put back.
            ArrayList<SampleData> temp = valueData.getData();
            valueData.setData(valueData.getFullData());
            valueData.removeDataAfter(log.getEndTime());
            valueData.removeDataBefore(log.getStartTime());
            valueData.offsetTime(-log.getStartTime());
            valueData.setData(temp);
        }
        return true;
    }

    private void loadGhostValues(ArrayList<ValueData> values) {
        for (ValueData ghostVal : selectedLiveValues) {
            for (ValueData ghoster : values) {
                // If several log values share an identifier, the last one found becomes the ghost.
                if (ghostVal.getPermanentIdentifier().equals(ghoster.getPermanentIdentifier())) {
                    ghostVal.setGhostValue(ghoster);
                }
            }
        }
    }

    /**
     * Nothing is saved unless at least one value has more than 2 samples and the log lasts at
     * least 1 s.
     */
    private void saveLogs(final Context context) {
        selectedLogValues.clear();
        selectedLogValues.addAll(selectedLiveValues);
        int accepted = 0;
        for (int i = 0; i < selectedLogValues.size(); i++) {
            ValueData vd = selectedLogValues.get(i);
            if (vd.getData().size() > 2) {
                accepted++;
            }
        }
        if (accepted == 0 || currentLogTime < 1) {
            Toast.makeText(context, context.getResources().getString(R.string.log_save_no_data), Toast.LENGTH_LONG).show();
        } else if (isAutosaving) {
            // An autosave writes only after more than 30 s since originalTimestamp, or when
            // forced. The force flag clears after every autosave attempt.
            if (Calendar.getInstance().getTimeInMillis() - originalTimestamp > 30000 || isSavingAnyway) {
                saveLogsForRealsies("", context);
            }
            isSavingAnyway = false;
        } else {
            int counter = 1;
            String logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), counter);
            // logNames is filled from savedLogs only while it is empty.
            if (logNames.isEmpty()) {
                for (int i = 0; i < savedLogs.size(); i++) {
                    LVLogData savedLog = savedLogs.get(i);
                    logNames.add(savedLog.getLogName());
                }
            }
            // Picks the smallest free number. For example, "#1" and "#2" taken gives "#3".
            while (logNames.contains(logName)) {
                counter++;
                logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), counter);
            }
            final EditText editText = GlobalFunctions.createEditText(context, context.getResources().getString(R.string.log_name_hint), EditTextStyle.Dialog);
            editText.setText(logName);
            editText.setSelection(0, logName.length());
            AppLogging.log(16, 1, "Showing name log dialog");
            CustomDialog dialog = new CustomDialog(context, context.getResources().getString(R.string.name_log_title), context.getResources().getString(R.string.save_log_label), editText, DialogButtons.CONTINUE);
            dialog.setPositiveButton(context.getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(16, 1, "Pressed OK");
                saveLogsForRealsies(editText.getText().toString(), context);
            });
            // The dialog cannot be dismissed by back or an outside touch, so the user has to press
            // a button.
            dialog.setCancelableOnBack(false);
            dialog.setCancelableOnTouchOutside(false);
            dialog.create();
        }
    }

}
