package com.valvirex.iidcontrolbase.model;

import android.os.Handler;
import android.util.Log;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataSpecialAttribute;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.mdxprofile.RoutineDataRestriction;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class CarDataModel implements CarChangesDelegate, WebDataListener {

    private final ArrayList<ValueData> eventValues = new ArrayList<>();
    private int previousToolTimer;
    private int newerToolTimer;
    private ArrayList<UnitConversionData> conversionArray;
    private int currentDataCount;
    private double currentLogTime;
    private long previousTimestamp;
    private long currentTimestamp;
    private long originalTimestamp;
    private TriggerData lastStartTrigerredTrigger;
    private boolean triggerOn;
    private HashMap<String, TriggerData> startTriggerList;
    private HashMap<String, TriggerData> stopTriggerList;
    private HashMap<String, TriggerData> buzzList;
    private TriggerData lastStopTrigerredTrigger;
    private ArrayList<MenuElementData> menuElements;
    private ArrayList<EcuData> ecus;
    private ArrayList<EcuData> fullLVEcus;
    private ArrayList<ValueData> selectedLiveValues;
    private ArrayList<ValueData> snowmobileArray;
    private HashMap<String, ArrayList<RoutineData>> routines;
    private ArrayList<MenuElementData> tempMenuElements;
    private int menuTreeOffset;
    private Handler startTimer;
    private Handler stopTimer;
    private HashMap<String, String> menuTexts;
    private boolean isLoggingForSave;
    private final Runnable stopRunnable;
    private boolean DS2Selected;

    /**
     * With a buzz, the device vibrates for 1 s before stopping. The value index is -1 when the
     * linked value is not among the selected live values.
     */
    private void doStop(TriggerData t) {
        if (t.isBuzz()) {
            this.vibrate(1000);
        }
        this.lastStopTrigerredTrigger = t;
        this.lastStopTrigerredTrigger.setValueIndex(this.selectedLiveValues.indexOf(t.getLinkedLV()));
        this.lastStopTrigerredTrigger.setAbsoluteTimeOffset(this.currentLogTime);
        // A positive offset defers the stop; 2.5 s is posted as 2500 ms. Otherwise the stop is
        // requested immediately.
        if (t.getTimeOffset() > 0) {
            if (this.stopTimer == null) {
                // The no-argument Handler binds to the calling thread's Looper, so the first
                // delayed stop must come from a Looper thread.
                this.stopTimer = new Handler();
            }
            this.stopTimer.postDelayed(this.stopRunnable, (long) (t.getTimeOffset() * 1000));
        } else {
            this.notifyCarDelegate(CarEvent.REQUEST_STOP);
        }
    }


    /**
     * If greaterEqual is 1, the trigger matches at or above the threshold; otherwise it matches at
     * or below it. A value equal to the threshold matches in both modes.
     */
    private boolean triggerValueAsFloat(final TriggerData trigger, final ValueData dataValue) {
        return ((trigger.getGreaterEqual() == 1) && (dataValue.valueAsFloatForTrigger(trigger) >= trigger.getValue())) || ((trigger.getGreaterEqual() != 1) && (dataValue.valueAsFloatForTrigger(trigger) <= trigger.getValue()));
    }

    /**
     * If greaterEqual is 1, the trigger matches when the component's state name equals the trigger
     * state, ignoring case; otherwise it matches when the names differ.
     */
    private boolean triggerStateForValue(final TriggerData trigger, final ValueData dataValue) {
        return ((trigger.getGreaterEqual() == 1) && dataValue.stateForValue((Integer) (dataValue.getCurrentValue().get(trigger.getDataPosition()))).getStateName().equalsIgnoreCase(trigger.getState())) || ((trigger.getGreaterEqual() != 1) && !(dataValue.stateForValue((Integer) (dataValue.getCurrentValue().get(trigger.getDataPosition()))).getStateName().equalsIgnoreCase(trigger.getState())));
    }

    private void logNewValue(ValueData dataValue, long timeStamp) {

        int delay;
        if (DS2Selected)
            delay = 4500;
        else
            delay = 1500;

        double currentPlainTime = this.currentLogTime;
        Log.d("TIME", String.format("%f", currentPlainTime));

        // Tool timer ticks are 10 ms and wrap around at 65536
        if (this.newerToolTimer != -1) {
            if (this.previousToolTimer == -1) {
                this.previousToolTimer = this.newerToolTimer;
            } else {
                if (this.previousToolTimer == this.newerToolTimer) {
                    this.currentTimestamp = this.previousTimestamp;
                } else if (this.newerToolTimer > this.previousToolTimer) {
                    // Backward wrap: previous 100, newer 65000 gives 65536 - 64900 = 636 ticks, so
                    // this sample is placed 6360 ms before the previous one.
                    if ((this.previousToolTimer < 2000) && (this.newerToolTimer > 64000)) {
                        this.currentTimestamp = this.previousTimestamp - ((65536 - (this.newerToolTimer - this.previousToolTimer)) * 10);
                    } else {
                        // This looks at currentTimestamp and previousTimestamp before either is
                        // updated for this sample. If the last step went back no more than 5 s, a
                        // rising timer is a plain forward step; otherwise it is treated as a
                        // backward wrap.
                        if ((this.currentTimestamp - this.previousTimestamp) >= -5000L) {
                            this.currentTimestamp = this.previousTimestamp + ((this.newerToolTimer - this.previousToolTimer) * 10);
                        } else {
                            this.currentTimestamp = this.previousTimestamp - ((65536 - (this.newerToolTimer - this.previousToolTimer)) * 10);
                        }
                    }
                } else {
                    // Forward wrap: previous 65000, newer 100 gives 65536 - 64900 = 636 ticks, so
                    // the timestamp moves forward 6360 ms.
                    if ((this.newerToolTimer < 2000) && (this.previousToolTimer > 64000)) {
                        this.currentTimestamp = this.previousTimestamp + ((65536 - (this.previousToolTimer - this.newerToolTimer)) * 10);
                    } else {
                        // This is the mirror case. If the last step went forward no more than 5 s,
                        // a falling timer is a plain backward step; otherwise it is treated as a
                        // forward wrap.
                        if ((this.currentTimestamp - this.previousTimestamp) <= 5000L) {
                            this.currentTimestamp = this.previousTimestamp + ((this.newerToolTimer - this.previousToolTimer) * 10);
                        } else {
                            this.currentTimestamp = this.previousTimestamp + ((65536 - (this.previousToolTimer - this.newerToolTimer)) * 10);
                        }
                    }
                }
                this.previousToolTimer = this.newerToolTimer;
            }
            this.currentLogTime = ((double) (this.currentTimestamp - this.originalTimestamp)) / 1000;
        } else
            this.currentLogTime = ((double) (timeStamp - this.originalTimestamp)) / 1000;

        Log.d("TIME", String.format("%f", this.currentLogTime));

        // Samples before the log origin are dropped here. Nothing is counted, no trigger is
        // checked, no listener is notified, and previousTimestamp is left as it was.
        if (this.currentLogTime < 0)
            return;

        Log.d("LOG", String.format("%s %f", dataValue.getName(), this.currentLogTime));

        // A gap longer than the delay (4500 ms with DS2, 1500 ms otherwise) inserts a -123456
        // marker sample. It sits 0.5 s after the previous log time, so the gap shows as a break
        // rather than an interpolated line.
        if ((this.currentTimestamp - this.previousTimestamp) > delay) {

            // Value type bit 2 marks a four-component value, so getCurrentValue() must hold at
            // least four entries. Other values use only entry 0.
            if ((dataValue.getValueType() & 2) > 0) {
                ArrayList<Integer> indi = new ArrayList<>();
                indi.add(-123456);
                indi.add(-123456);
                indi.add(-123456);
                indi.add(-123456);
                dataValue.insertSample(new SampleData(indi,
                        (currentPlainTime + 0.5)), true);
            } else {
                ArrayList<Integer> indi = new ArrayList<Integer>();
                indi.add(-123456);
                dataValue.insertSample(new SampleData(indi,
                        (currentPlainTime + 0.5)), true);
            }
            this.currentDataCount++;
        }

        this.previousTimestamp = this.currentTimestamp;

        if ((dataValue.getValueType() & 2) > 0) {
            ArrayList<Integer> indi = new ArrayList<Integer>();
            indi.add((Integer) dataValue.getCurrentValue().get(0));
            indi.add((Integer) dataValue.getCurrentValue().get(1));
            indi.add((Integer) dataValue.getCurrentValue().get(2));
            indi.add((Integer) dataValue.getCurrentValue().get(3));

            dataValue.insertSample(new SampleData(indi, this.currentLogTime), true);
        } else {
            ArrayList<Integer> indi = new ArrayList<>();
            indi.add((Integer) dataValue.getCurrentValue().get(0));

            dataValue.insertSample(new SampleData(indi, this.currentLogTime), true);
        }
        this.currentDataCount++;

        // Add value to states list
        if ((dataValue.getValueType() & 1) > 0) {
            int value = (Integer) (dataValue.getCurrentValue().get(0));
            StateData state = dataValue.stateForValue(value);

            if (!dataValue.getReceivedStates().contains(state)) {
                // The -123456 marker is never recorded as a received state.
                if (value != -123456)
                    dataValue.getReceivedStates().add(state);

            }
        }

        int max_rounds = 1;

        if (this.triggerOn) {
            if ((dataValue.getValueType() & 2) > 0) {
                max_rounds = 4;
            }

            for (int o = 0; o < max_rounds; o++) {
                TriggerData t = null;
                // When not logging for save, start triggers are watched; when logging for save,
                // only stop triggers are. Keys are the value name followed by the component index,
                // for example a name plus "0" through "3".
                if (!this.isLoggingForSave()) {
                    t = this.startTriggerList.get(String.format("%s%s", dataValue.getName(), o));
                } else {
                    t = this.stopTriggerList.get(String.format("%s%s", dataValue.getName(), o));
                }

                // Entries whose getTrigger() is -1 are skipped, and start/stop triggers are only
                // checked while startTimer is null.
                if ((t != null) && (this.startTimer == null) && (t.getTrigger() != -1)) {
                    if (((t.getMode() == 0) && triggerValueAsFloat(t, dataValue)) || ((t.getMode() != 0) && triggerStateForValue(t, dataValue))) {
                        // Triggers fire only on the edge into the condition. The flag is cleared
                        // when the condition fails, so a condition that stays true fires once.
                        if (!t.isTriggered()) {
                            if (this.isLoggingForSave()) {
                                this.doStop(t);
                                t.setTriggered(t.isTriggeredConst());
                                // Returning here skips the remaining components and the
                                // LOGGING_NEW_VALUE notification for this sample.
                                return;
                            } else {
                                // Only the first start trigger starts logging; later matches are
                                // just marked triggered.
                                if (this.lastStartTrigerredTrigger == null) {
                                    this.doStart(t);
                                }
                                t.setTriggered(true);
                            }
                        }
                    } else
                        t.setTriggered(false);
                }

                t = this.buzzList.get(String.format("%s%s", dataValue.getName(), o));
                if ((t != null) && (t.getTrigger() != -1)) {
                    if (((t.getMode() == 0) && triggerValueAsFloat(t, dataValue)) || ((t.getMode() != 0) && triggerStateForValue(t, dataValue))) {
                        // A buzz vibrates once each time its condition is entered, or on every
                        // matching sample when set to repeat. A time offset of 0.5 gives 500 ms.
                        if (!t.isPlayed() || t.isRepeat()) {
                            this.vibrate((int) (t.getTimeOffset() * 1000));
                        }
                        if (!t.isRepeat()) {
                            t.setPlayed(true);
                        }
                    } else
                        t.setPlayed(false);
                }
            }
        } else {
            // With triggers off, every matching entry is marked triggered. After triggers are
            // switched on, a condition that already holds does not fire until it has been false
            // once.
            if ((dataValue.getValueType() & 2) > 0) {
                max_rounds = 4;
            }

            for (int o = 0; o < max_rounds; o++) {
                // "%d" in Locale.CANADA prints plain digits, so these keys match the "%s%s" keys
                // built above.
                TriggerData t = this.startTriggerList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
                t = this.stopTriggerList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
                t = this.buzzList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
            }

        }

        this.notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
    }

    public void setSnowmobileReceivedFlag(int index) {
        // Out-of-range indices are ignored, and a value is never added twice.
        if ((index < this.snowmobileArray.size()) && (index >= 0)) {
            ValueData vDat = this.snowmobileArray.get(index);
            if (!this.selectedLiveValues.contains(vDat)) {
                this.selectedLiveValues.add(vDat);
            }
        }
    }

    private void removeDataBefore(double pointInTime, ValueData v) {
        v.removeDataBefore(pointInTime);
        // After old samples are dropped, times are shifted so the current log time becomes zero.
        v.offsetTime(-this.currentLogTime);
    }

    public ArrayList<UnitConversionData> unitChoicesForUnit(String baseUnit) {
        int i;

        ArrayList<UnitConversionData> toReturn = new ArrayList<>();
        for (i = 0; i < this.conversionArray.size(); i++) {
            UnitConversionData tempItem = this.conversionArray.get(i);
            // Units are matched ignoring case. The result is empty when nothing matches, and the
            // conversion order is kept.
            if (tempItem.getBaseUnit().equalsIgnoreCase(baseUnit)) {
                toReturn.add(tempItem);
            }
        }
        return toReturn;
    }

    public void logNewEvent(int ecuAddress, int eventType, int anchorID, ByteBuffer data, int eventDataAddress) {
        CarDataModel dM = CarDataModel.getSharedInstance();
        EventData event = dM.getNewEvent(ecuAddress, eventType);

        if (event != null) {
            event.setTime(CarDataModel.getSharedInstance().getCurrentLogTime());
            event.setEventID(eventType);
            event.setEventType(ecuAddress);

            int extraOffset = 0;

            // Results are decoded back to back. With lengths 2 and 4 starting at address 10, they
            // read from 10 and 12.
            for (ResultData result : event.getResults()) {
                result.setValue(result.getConvert().convertBytes(data, eventDataAddress + extraOffset));
                extraOffset += result.getConvert().getLength();
            }

            snowmobileArray.get(event.getAnchorID()).addEvent(event);
            eventValues.get(ecuAddress).addEvent(event);
        }
    }

    public ArrayList<ValueData> allEventValues() {
        return this.eventValues;
    }

    /**
     * Event value IDs start at 65536, so ID 65536 maps to index 0. Out-of-range IDs return null.
     */
    public ValueData eventValueForID(int valueID) {
        valueID -= 65536;
        if ((valueID >= 0) && (valueID < this.eventValues.size())) {
            return this.eventValues.get(valueID);
        } else
            return null;
    }

    public void setMenuElement(MenuElementData e, int offset) {

        // The list is padded with nulls up to the offset. For example, size 2 and offset 5 adds
        // nulls at 2, 3 and 4, then puts e at 5.
        if (this.menuElements.size() > offset + 1) {
            this.menuElements.remove(offset);
            this.menuElements.add(offset, e);
        } else {
            while (this.menuElements.size() < offset) {
                this.menuElements.add(null);
            }
            this.menuElements.add(e);
        }
    }

    public void setMenuNames() {
        String elementTitle;
        for (MenuElementData element : this.menuElements) {
            // Padding gaps are null. Titles are used as keys into menuTexts, and a title with no
            // entry is kept as it is.
            if (element == null)
                continue;
            elementTitle = this.menuTexts.get(element.getElementTitle());
            if (elementTitle != null) {
                element.setElementTitle(elementTitle);
            }
        }
    }

    public void finalizeTree() {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            this.setNextFaultMode(8);

            this.setCurrentFaultMode(8);
        } else {
            this.setNextFaultMode(GlobalFunctions.getWantedStatusBit());

            this.setCurrentFaultMode(GlobalFunctions.getWantedStatusBit());
        }

        int treeOffset = this.menuTreeOffset;
        if (treeOffset >= this.menuElements.size()) {
            return;
        }
        MenuElementData tempElement;
        tempElement = this.menuElements.get(treeOffset);
        if (tempElement == null)
            return;

        // The run starting at menuTreeOffset, up to and including the element ordered 254 or 255,
        // is made top-level with parent -1.
        tempElement.setElementParent(-1);
        while (tempElement.getElementOrder() != 254) {
            if (tempElement.getElementOrder() == 255) {
                break;
            }
            treeOffset++;
            tempElement = this.menuElements.get(treeOffset);
            tempElement.setElementParent(-1);
        }

        int i = 0;
        while (i < this.fullLVEcus.size()) {
            EcuData eD = this.fullLVEcus.get(i);
            if (!eD.getEcuRef().isFitted()) {
                // The index is not advanced after a removal, because the next ECU has shifted into
                // slot i.
                this.fullLVEcus.remove(i);
                continue;
            }
            i++;
        }
    }

    public void removeMenu() {
        this.menuElements.clear();

        this.tempMenuElements.clear();
    }

    public boolean checkMenuElementDisplayed(final MenuElementData menuElement) {
        // Elements of type 255 are never displayed.
        if ((menuElement.getElementType() != 255) && menuElement.getElementDisplayed()) {
            EcuData ecu;

            if (menuElement.hasElementEditableType(MenuEditableType.AIR_SUSPENSION_REQUIRED)) {
                for (int i = 0; i < this.ecus.size(); i++) {
                    ecu = this.ecus.get(i);
                    if (!ecu.isFitted()) {
                        continue;
                    }

                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);
                        // routines is keyed by the decimal routine ID string.
                        ArrayList<RoutineData> routinesArray = this.routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));
                        if (routinesArray != null) {
                            for (int k = 0; k < routinesArray.size(); k++) {
                                RoutineData testRoutine = routinesArray.get(k);
                                // The attribute is read from the ECU's own routine, and only when
                                // routines holds a non-empty list for its ID. Without a match, the
                                // element still falls through to the DUMMY check.
                                if (routine.hasAttribute(RoutineDataSpecialAttribute.HAS_AIR_SUSPENSION)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            return !menuElement.hasElementEditableType(MenuEditableType.DUMMY);
        }
        return false;
    }

    public ArrayList<MenuElementData> editMenu(ArrayList<MenuElementData> menuTree, final MenuElementData rootElement) {
        EcuData ecu;
        boolean hasRoutines;
        boolean showUnimplentedRoutines = WebDataModel.getSharedInstance().getUser().boolForFlag("showUnimplementedRoutines");
        if (rootElement.hasElementEditableType(new MenuEditableType[]{MenuEditableType.SERVICE_ROOT, MenuEditableType.CALIBRATION_ROOT})) {
            if (!this.hasExtraRoutines()) {
                return menuTree;
            }
            this.checkForVehicleRoutines("", menuTree, rootElement, showUnimplentedRoutines);
            for (int i = 0; i < this.ecus.size(); i++) {
                ecu = this.ecus.get(i);
                if ((!ecu.isFitted()) || (ecu.getRoutines().size() <= 0)) {
                    continue;
                }

                // When vehicle routines were found for this ECU, or unimplemented routines are
                // shown, the ECU is listed without scanning its routines.
                if (!this.checkForVehicleRoutines(ecu.getEcuCode(), null, rootElement, showUnimplentedRoutines) && (!showUnimplentedRoutines || (ecu.getRoutines().size() <= 0))) {

                    hasRoutines = false;
                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);
                        ArrayList<RoutineData> routinesArray = this.routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));
                        if (routinesArray != null) {
                            for (int k = 0; k < routinesArray.size(); k++) {
                                RoutineData testRoutine = routinesArray.get(k);
                                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                                // Routines restricted to Activated are hidden unless the current
                                // device is fully activated.
                                if ((testRoutine.getRestriction() == RoutineDataRestriction.Activated) && (!device.isFullActivated())) {
                                    continue;
                                }
                                if (rootElement.hasElementEditableType(MenuEditableType.SERVICE_ROOT) && (testRoutine.getCategory() == RoutineDataCategory.SERVICE)) {
                                    hasRoutines = true;
                                }
                                if (rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ROOT) && (testRoutine.getCategory() == RoutineDataCategory.CALIBRATION)) {
                                    hasRoutines = true;
                                }
                            }
                            if (hasRoutines) {
                                break;
                            }
                        }
                    }
                } else {
                    hasRoutines = true;
                }
                if (!hasRoutines) {
                    continue;
                }

                boolean ecuPresent = false;
                // An ECU entry is added at most once per ECU code, compared ignoring case.
                for (MenuElementData menuElement : menuTree) {
                    if (menuElement.getElementEcu().equalsIgnoreCase(ecu.getEcuCode())) {
                        ecuPresent = true;
                    }
                }
                if (!ecuPresent) {
                    MenuEditableType editableType = MenuEditableType.NONE;

                    if (rootElement.hasElementEditableType(MenuEditableType.SERVICE_ROOT)) {
                        editableType = MenuEditableType.SERVICE_ECU;
                    }
                    if (rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ROOT)) {
                        editableType = MenuEditableType.CALIBRATION_ECU;
                    }

                    this.addRoutineToMenu(null, null, ecu, menuTree, rootElement, editableType, showUnimplentedRoutines);
                }
            }
            // Sorting by title requires every element title to be non-null.
            Collections.sort(menuTree, new Comparator<MenuElementData>() {
                @Override
                public int compare(MenuElementData lhs, MenuElementData rhs) {
                    return lhs.getElementTitle().compareTo(rhs.getElementTitle());
                }
            });

            return menuTree;
        } else {
            if (rootElement.hasElementEditableType(new MenuEditableType[]{MenuEditableType.SERVICE_ECU, MenuEditableType.CALIBRATION_ECU, MenuEditableType.PARENT})) {
                if (!this.hasExtraRoutines()) {
                    return menuTree;
                }
                for (int i = 0; i < this.ecus.size(); i++) {
                    RoutineData testRoutine;
                    ecu = this.ecus.get(i);
                    if ((!ecu.isFitted()) || (!ecu.getEcuCode().equalsIgnoreCase(rootElement.getElementEcu()))) {
                        continue;
                    }

                    this.checkForVehicleRoutines(ecu.getEcuCode(), menuTree, rootElement, showUnimplentedRoutines);
                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);

                        // Under a PARENT root, only the ECU routine matching the root's routine is
                        // expanded.
                        if (rootElement.hasElementEditableType(MenuEditableType.PARENT)) {
                            //check if routine matches parentRoutine of currentRootElement
                            if (routine.getRoutineID() != rootElement.getElementRoutine().getRoutineID()) {
                                continue;
                            }
                        }
                        ArrayList<RoutineData> routinesArrayCopy = routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));

                        if ((routinesArrayCopy != null) || showUnimplentedRoutines) {
                            if (routinesArrayCopy != null) {
                                // This copy lets setupForParentSubMenu and the loop below work on
                                // the list without changing the list stored in routines.
                                routinesArrayCopy = new ArrayList<>(routinesArrayCopy);
                            }
                            ArrayList<RoutineData> routinesArray;
                            // With no implementation, a placeholder routine with ID 0 stands in so
                            // that the ECU routine still gets a menu entry.
                            if ((routinesArrayCopy == null) && showUnimplentedRoutines) {
                                routinesArray = new ArrayList<RoutineData>();
                                testRoutine = new RoutineData();

                                testRoutine.setRoutineID(0);
                                routinesArray.add(testRoutine);
                            } else {
                                routinesArray = new ArrayList<RoutineData>(routinesArrayCopy);
                            }

                            MenuEditableType editable = MenuEditableType.NONE;
                            boolean hasParentElementsSubMenu = this.setupForParentSubMenu(routinesArray, rootElement);
                            if (hasParentElementsSubMenu) {
                                editable = MenuEditableType.PARENT;
                            }

                            for (int k = 0; k < routinesArray.size(); k++) {
                                testRoutine = routinesArray.get(k);
                                // This skips parent elements under a PARENT root, and routines
                                // outside the root's service or calibration category.
                                if (((rootElement.hasElementEditableType(MenuEditableType.PARENT)) && (testRoutine.getType() == RoutineDataType.PARENT_ELEMENT)) || ((rootElement.hasElementEditableType(MenuEditableType.SERVICE_ECU)) && (testRoutine.getCategory() != RoutineDataCategory.SERVICE)) || ((rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ECU)) && (testRoutine.getCategory() != RoutineDataCategory.CALIBRATION))) {
                                    continue;
                                }
                                DeviceData dev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                                if ((testRoutine.getRestriction() == RoutineDataRestriction.Activated) && (!dev.isFullActivated())) {
                                    continue;
                                }
                                this.addRoutineToMenu(routine, testRoutine, ecu, menuTree, rootElement, editable, showUnimplentedRoutines);
                            }
                        }
                    }
                }
                Collections.sort(menuTree, new Comparator<MenuElementData>() {
                    @Override
                    public int compare(MenuElementData lhs, MenuElementData rhs) {
                        return lhs.getElementTitle().compareTo(rhs.getElementTitle());
                    }
                });
            }
        }

        return menuTree;
    }
}
