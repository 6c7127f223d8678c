package com.valvirex.iidcontrolbase.data;

import android.graphics.drawable.Drawable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One value of an ECU: a live value, a control output (IO) or a configuration (CCF) value, with
 * its definition, its current reading, what the user wants it set to, the samples recorded while
 * logging and the state of its axis in the graphs.
 * <p>
 * valueType bits: 1 the value has named states (getStates), 2 it has four readings (one per
 * wheel), 8 its state axis spans the received states' own values, 0x10 live value, 0x20 control
 * output, 0x40 configuration.
 * <p>
 * Raw readings are ints; -123456 means "no reading". A reading is shown as raw * multiplicator /
 * divisor; a divisor of 0 (the default) means the raw reading carries maxDecimals decimals, as the
 * tool sends its own values (raw 12345 with 3 decimals is 12.345). A full value (defined by the
 * definition database and read by position, see PermaValueData) that isFloat holds the bits of an
 * IEEE float instead. Full values, and regular values flagged regularValueWithConvertors, are
 * shown in the unit the user chose for their unit (CarDataModel's conversion types).
 * <p>
 * The graphs work in the raw domain. While useConvertedValues is set, getMinValue, getMaxValue,
 * the float range and the axis offset are given in the raw domain of the chosen unit, and
 * valueAsFloat / floatValueAsFloat only scale (the unit is already applied); convertedValue always
 * maps a raw reading into that converted domain.
 */
@Getter
@Setter
public class ValueData implements SerializableData {

    /** The marker of a missing reading. */
    private static final int NO_VALUE = -123456;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private CarChangesDelegate delegate;

    // Definition
    private String name = "";
    @Getter(AccessLevel.NONE)
    private String unit = "";
    private String category = "";
    private String categoryId = "";
    private String iconString = "";
    private Drawable icon;
    /** The user flag needed to see the value; empty when everyone may. */
    private String accessFlag = "";
    private int valueType = 0;
    private int displayFlags = 0;
    private int maxDecimals = 0;
    private int priority = 0;
    /** The step of an adjustable value, in raw units; 0 when the value cannot be set. */
    private int interval = 0;
    /** The length in bytes of a raw reading in the log data files; 0 reads as 4. */
    private int length = 0;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int minValue = 0;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int maxValue = 0;
    @Getter(AccessLevel.NONE)
    private float minValueFloat = 0;
    @Getter(AccessLevel.NONE)
    private float maxValueFloat = 0;
    @Getter(AccessLevel.NONE)
    private int minValueIO = NO_VALUE;
    @Getter(AccessLevel.NONE)
    private int maxValueIO = NO_VALUE;
    private float multiplicator = 1;
    @Getter(AccessLevel.NONE)
    private float divisor = 0;
    private boolean fullValue = false;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isFloat = false;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isText = false;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isSigned = false;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isLittleEndian = false;
    private boolean regularValueWithConvertors = false;
    private PermaValueData permanentIdentifier = new PermaValueData();
    private EcuData parentECU;
    private ArrayList<StateData> states = new ArrayList<>();
    private ArrayList<StateData> receivedStates = new ArrayList<>();

    // Readings
    private ArrayList<Integer> currentValue = newReadings();
    private ArrayList<Integer> wantedValue = newReadings();
    private int initIOValue = NO_VALUE;
    private int wantedIOValue = NO_VALUE;
    private boolean overridingIO = false;
    private boolean dirtyIO = false;
    @Setter(AccessLevel.NONE)
    private boolean selected = false;
    private boolean shownInLog = false;
    private boolean minMaxLocked = false;

    // Samples
    private ArrayList<SampleData> fullData = new ArrayList<>();
    private ArrayList<SampleData> data = fullData;
    private ArrayList<SampleData> summerizedData = new ArrayList<>();
    private ArrayList<SampleData> summerizedData2 = new ArrayList<>();
    private ArrayList<SampleData> summerizedData3 = new ArrayList<>();
    private ArrayList<SampleData> summerizedData4 = new ArrayList<>();
    private ArrayList<EventData> events = new ArrayList<>();
    private ValueData ghostValue;
    private int currentViewedIndex = 0;
    private int rangeIndex = 0;

    // Graph axis
    private float zoomFactor = 1;
    private float tempZoomFactor = 1;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private float offset = 0;
    private float offsetAnchor = 0;
    private boolean useConvertedValues = false;

    // Filter cache
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean filterCache = false;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isFilterCacheDirty = true;

    // Log data buffers
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private ExternalValuesBuffer[] externalBuffers;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int externalBufferIndex = 0;
    @Getter(AccessLevel.NONE)
    private int externalValuesCurrentTimeCode = 0;

    public ValueData() {
    }

    public ValueData(CarChangesDelegate delegate) {
        this.delegate = delegate;
    }

    private static ArrayList<Integer> newReadings() {
        ArrayList<Integer> readings = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            readings.add(NO_VALUE);
        }
        return readings;
    }

    //region Definition

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isText() {
        return isText;
    }

    public void setText(boolean isText) {
        this.isText = isText;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean isSigned) {
        this.isSigned = isSigned;
    }

    public boolean isLittleEndian() {
        return isLittleEndian;
    }

    public void setLittleEndian(boolean isLittleEndian) {
        this.isLittleEndian = isLittleEndian;
    }

    /**
     * The divisor in use: the one set, or 10^maxDecimals when none is set.
     */
    public float getDivisor() {
        if (divisor != 0) {
            return divisor;
        }
        return (float) Math.pow(10, Math.max(0, maxDecimals));
    }

    /**
     * The factor from a raw reading to its value: multiplicator / divisor. Values with the same
     * unit and base share one raw scale.
     */
    public float getBase() {
        return multiplicator / getDivisor();
    }

    /**
     * The smallest step the value is shown with: 1 for no decimals, 0.1 for one, and so on.
     */
    public float getBaseStep() {
        return (float) Math.pow(10, -Math.max(0, maxDecimals));
    }

    /**
     * The unit as shown: the chosen unit when the value is converted, else its own unit.
     */
    public String getUnit() {
        UnitConversionData conversion = activeConversion();
        if (conversion != null) {
            return conversion.getConvertedUnit();
        }
        return unit;
    }

    /**
     * The name as shown: the name the selected favorite gives the value, else its own name.
     */
    public String getDisplayName() {
        FavoriteData favorite = CarDataModel.getSharedInstance().getSelectedFavorite();
        if (favorite != null) {
            String customName = favorite.customNameForValue(this);
            if (customName != null && !customName.isEmpty()) {
                return customName;
            }
        }
        return name;
    }

    /**
     * True when the user may see the value: it needs no flag, or the user holds its flag.
     */
    public boolean hasAccess(UserData user) {
        if (accessFlag == null || accessFlag.isEmpty()) {
            return true;
        }
        return user != null && user.boolForFlag(accessFlag);
    }

    /**
     * True when one of the favorites holds the value.
     */
    public boolean isFavorite(ArrayList<FavoriteData> favorites) {
        if (favorites == null) {
            return false;
        }
        for (FavoriteData favorite : favorites) {
            if (favorite.containsValue(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The state whose range holds the raw reading, or null.
     */
    public StateData stateForValue(int value) {
        if (states == null) {
            return null;
        }
        for (StateData state : states) {
            if (state.containsValue(value)) {
                return state;
            }
        }
        return null;
    }

    public StateData stateForValue(Integer value) {
        return value == null ? null : stateForValue(value.intValue());
    }

    /**
     * The index of the state whose range holds the raw reading, or -1.
     */
    public int stateIndexForValue(Integer value) {
        if (value == null || states == null) {
            return -1;
        }
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).containsValue(value)) {
                return i;
            }
        }
        return -1;
    }

    public void addEvent(EventData event) {
        if (events == null) {
            events = new ArrayList<>();
        }
        if (event != null) {
            events.add(event);
        }
    }

    //endregion

    //region Readings

    /**
     * Stores a raw reading (index 0, or 0 to 3 for a four-part value). While the range is not
     * locked, the range widens to take the reading in.
     */
    public void setCurrentValue(int value, int index) {
        while (currentValue.size() <= index) {
            currentValue.add(NO_VALUE);
        }
        currentValue.set(index, value);

        if (!minMaxLocked && value != NO_VALUE && (valueType & 1) == 0) {
            if (isFloatValue()) {
                float f = Float.intBitsToFloat(value);
                if (!Float.isNaN(f) && !Float.isInfinite(f)) {
                    minValueFloat = Math.min(minValueFloat, f);
                    maxValueFloat = Math.max(maxValueFloat, f);
                }
            } else {
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
    }

    /**
     * Stores the raw value the user wants written (-123456 for no change).
     */
    public void setWantedValue(int value, int index) {
        while (wantedValue.size() <= index) {
            wantedValue.add(NO_VALUE);
        }
        wantedValue.set(index, value);
    }

    /**
     * True when a wanted value differs from the current reading.
     */
    public boolean isValueChanged() {
        Integer wanted = wantedValue.get(0);
        return wanted != null && wanted != NO_VALUE && !wanted.equals(currentValue.get(0));
    }

    /**
     * Selects or deselects the value and tells the car data, which keeps the list of selected
     * values. A deselection is always passed on, so a value in that list leaves it.
     */
    public void setSelected(boolean selected) {
        boolean changed = this.selected != selected;
        this.selected = selected;
        if (changed || !selected) {
            CarChangesDelegate target = delegate != null ? delegate : CarDataModel.getSharedInstance();
            target.notifyLVSelection(this, selected);
        }
    }

    /**
     * Resets the states received while logging (see CarDataModel.clearLVState).
     */
    public void clearLVState() {
        CarDataModel.getSharedInstance().clearLVState(this);
    }

    public int getMinValueIO() {
        return minValueIO != NO_VALUE ? minValueIO : minValue;
    }

    public int getMaxValueIO() {
        return maxValueIO != NO_VALUE ? maxValueIO : maxValue;
    }

    //endregion

    //region Range, conversion and text

    private boolean isFloatValue() {
        return fullValue && isFloat;
    }

    private boolean hasStates() {
        return (valueType & 1) > 0;
    }

    /**
     * The unit conversion the value is shown with, or null.
     */
    private UnitConversionData activeConversion() {
        if (!(fullValue || regularValueWithConvertors) || unit == null || unit.isEmpty()) {
            return null;
        }
        HashMap<String, UnitConversionData> types = CarDataModel.getSharedInstance().getConversionTypes();
        if (types == null) {
            return null;
        }
        return types.get(unit);
    }

    private float toUnit(float value) {
        UnitConversionData conversion = activeConversion();
        return conversion == null ? value : (float) conversion.convertTo(value);
    }

    private float fromUnit(float value) {
        UnitConversionData conversion = activeConversion();
        return conversion == null ? value : (float) conversion.convertFrom(value);
    }

    /**
     * A raw-domain number in the raw domain of the chosen unit.
     */
    private float rawToConverted(float raw) {
        float base = getBase();
        if (activeConversion() == null || base == 0) {
            return raw;
        }
        return toUnit(raw * base) / base;
    }

    private float convertedToRaw(float converted) {
        float base = getBase();
        if (activeConversion() == null || base == 0) {
            return converted;
        }
        return fromUnit(converted * base) / base;
    }

    /**
     * The value a raw reading stands for, in the unit shown.
     */
    private float displayFromRaw(int raw) {
        if (hasStates()) {
            return raw;
        }
        if (isFloatValue()) {
            return toUnit(Float.intBitsToFloat(raw));
        }
        return toUnit(raw * getBase());
    }

    public int getMinValue() {
        if (useConvertedValues && !hasStates() && !isFloatValue()) {
            return Math.round(rawToConverted(minValue));
        }
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        if (useConvertedValues && !hasStates() && !isFloatValue()) {
            return Math.round(rawToConverted(maxValue));
        }
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public float getMinValueFloat() {
        return useConvertedValues ? toUnit(minValueFloat) : minValueFloat;
    }

    public float getMaxValueFloat() {
        return useConvertedValues ? toUnit(maxValueFloat) : maxValueFloat;
    }

    /**
     * The lower end of the range in the unit shown.
     */
    public float getMinValueDisplay() {
        if (isFloatValue()) {
            return toUnit(minValueFloat);
        }
        return displayFromRaw(minValue);
    }

    /**
     * The upper end of the range in the unit shown.
     */
    public float getMaxValueDisplay() {
        if (isFloatValue()) {
            return toUnit(maxValueFloat);
        }
        return displayFromRaw(maxValue);
    }

    /**
     * The axis offset: a fraction of the graph height for a state value, else the value at the
     * bottom of the axis (in the converted domain while useConvertedValues is set).
     */
    public float getOffset() {
        if (useConvertedValues && !hasStates()) {
            return isFloatValue() ? toUnit(offset) : rawToConverted(offset);
        }
        return offset;
    }

    public void setOffset(float offset) {
        if (useConvertedValues && !hasStates()) {
            this.offset = isFloatValue() ? fromUnit(offset) : convertedToRaw(offset);
        } else {
            this.offset = offset;
        }
    }

    /**
     * The axis offset that puts the lower end of the range at the bottom of the graph.
     */
    public float minToOffset() {
        if (useConvertedValues && !hasStates()) {
            return isFloatValue() ? toUnit(minValueFloat) : rawToConverted(minValue);
        }
        return isFloatValue() ? minValueFloat : minValue;
    }

    /**
     * A raw reading in the graph's domain: the reading itself for a state value, the float for a
     * float value, else the reading in the raw domain of the chosen unit. -123456 stays as is.
     */
    public float convertedValue(Integer raw) {
        if (raw == null || raw == NO_VALUE) {
            return NO_VALUE;
        }
        if (hasStates()) {
            return raw;
        }
        if (isFloatValue()) {
            return toUnit(Float.intBitsToFloat(raw));
        }
        return rawToConverted(raw);
    }

    /**
     * The value of a raw reading as a number. While useConvertedValues is set the reading is taken
     * as already in the chosen unit and only scaled.
     */
    public float valueAsFloat(int raw) {
        if (hasStates()) {
            return raw;
        }
        if (useConvertedValues) {
            return isFloatValue() ? raw : raw * getBase();
        }
        return displayFromRaw(raw);
    }

    /**
     * Like valueAsFloat for a point of the graph's (float) domain.
     */
    public float floatValueAsFloat(float value) {
        if (hasStates()) {
            return value;
        }
        float scaled = isFloatValue() ? value : value * getBase();
        return useConvertedValues ? scaled : toUnit(scaled);
    }

    /**
     * The raw reading that stands for a value in the unit shown (the reverse of valueAsFloat).
     */
    public int floatValueAsInt(float value) {
        if (hasStates()) {
            return Math.round(value);
        }
        if (isFloatValue()) {
            return Float.floatToIntBits(useConvertedValues ? value : fromUnit(value));
        }
        float base = getBase();
        float unitValue = useConvertedValues ? value : fromUnit(value);
        return base == 0 ? Math.round(unitValue) : Math.round(unitValue / base);
    }

    /**
     * The value of the reading a trigger watches (its data position), in the unit shown; NaN
     * when there is no reading, so no comparison holds.
     */
    public float valueAsFloatForTrigger(TriggerData trigger) {
        int position = trigger.getDataPosition();
        if (position < 0 || position >= currentValue.size()) {
            return Float.NaN;
        }
        Integer raw = currentValue.get(position);
        if (raw == null || raw == NO_VALUE) {
            return Float.NaN;
        }
        return displayFromRaw(raw);
    }

    /**
     * A raw reading as text: the N/A text for no reading, the state name for a state value, else
     * the number with maxDecimals decimals.
     */
    public String valueAsString(int raw) {
        if (raw == NO_VALUE) {
            return GlobalFunctions.getStringRessource(R.string.NA_string);
        }
        if (hasStates()) {
            StateData state = stateForValue(raw);
            return state != null ? state.getStateName() : GlobalFunctions.getStringRessource(R.string.NA_string);
        }
        return String.format(Locale.getDefault(), "%." + Math.max(0, maxDecimals) + "f", valueAsFloat(raw));
    }

    //endregion

    //region Filter

    public void invalidateFilterCache() {
        isFilterCacheDirty = true;
    }

    /**
     * True when the main filter is empty or found (ignoring case) in the value's name. The answer
     * is kept until invalidateFilterCache.
     */
    public boolean isFiltered() {
        if (!isFilterCacheDirty) {
            return filterCache;
        }
        String filter = CarDataModel.getSharedInstance().getMainFilter();
        filterCache = filter == null || filter.isEmpty() || (name != null && name.toLowerCase().contains(filter.toLowerCase()));
        isFilterCacheDirty = false;
        return filterCache;
    }

    //endregion

    //region Samples

    /**
     * Adds a sample to the shown data and, with alsoFullData, to the full data when that is a
     * different list. While the user logs with external values, the sample also goes into the
     * current log data buffer.
     */
    public void insertSample(SampleData sample, boolean alsoFullData) {
        data.add(sample);
        if (alsoFullData && fullData != data) {
            fullData.add(sample);
        }

        if (externalBuffers == null && WebDataModel.getSharedInstance().getUser() != null
                && WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues")) {
            initExternalValueBuffers(65536, length == 0 ? 4 : length, true);
        }
        if (externalBuffers != null) {
            int delay = (int) Math.round((sample.getTime() - externalValuesCurrentTimeCode) * 1000.0);
            Integer raw = sample.getValue().isEmpty() ? NO_VALUE : sample.getValue().get(0);
            getExternalValuesBuffer().insertValue(raw == null ? NO_VALUE : raw, delay);
        }
    }

    /**
     * Drops the shown samples before the time (seconds).
     */
    public void removeDataBefore(double time) {
        ArrayList<SampleData> kept = new ArrayList<>();
        for (SampleData sample : data) {
            if (sample.getTime() >= time) {
                kept.add(sample);
            }
        }
        data.clear();
        data.addAll(kept);
    }

    /**
     * Drops the shown samples after the time (seconds).
     */
    public void removeDataAfter(double time) {
        ArrayList<SampleData> kept = new ArrayList<>();
        for (SampleData sample : data) {
            if (sample.getTime() <= time) {
                kept.add(sample);
            }
        }
        data.clear();
        data.addAll(kept);
    }

    /**
     * Moves every shown sample by the given seconds.
     */
    public void offsetTime(double seconds) {
        for (SampleData sample : data) {
            sample.setTime(sample.getTime() + seconds);
        }
    }

    /**
     * Shows another data set (the full data or a summary) and keeps the cursor and the range line
     * on the same times.
     */
    public void changeDataSet(ArrayList<SampleData> newData) {
        if (newData == null || newData == data) {
            return;
        }
        double viewedTime = timeAt(currentViewedIndex);
        double rangeTime = timeAt(rangeIndex);
        data = newData;
        currentViewedIndex = indexForTime(viewedTime);
        rangeIndex = indexForTime(rangeTime);
    }

    private double timeAt(int index) {
        if (index >= 0 && index < data.size()) {
            return data.get(index).getTime();
        }
        return Double.NaN;
    }

    private int indexForTime(double time) {
        if (data.isEmpty()) {
            return 0;
        }
        if (Double.isNaN(time)) {
            return data.size() - 1;
        }
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getTime() <= time) {
                index = i;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * The seconds each summary level spans per kept minimum and maximum: the summaries serve the
     * graph when it shows about 30-100, 100-300, 300-1200 and over 1200 seconds.
     */
    private static final double[] SUMMARY_BUCKETS = {0.2, 0.5, 2.0, 8.0};

    /**
     * Fills the four summaries from the full data. Each level keeps, per time bucket, the first,
     * lowest, highest and last sample, and every sample without a reading, so peaks and gaps stay
     * visible. The summary lists are filled in place.
     */
    public void simplifyData() {
        ArrayList<ArrayList<SampleData>> levels = new ArrayList<>();
        levels.add(summerizedData);
        levels.add(summerizedData2);
        levels.add(summerizedData3);
        levels.add(summerizedData4);

        double[] times = new double[fullData.size()];
        int[] values = new int[fullData.size()];
        for (int i = 0; i < fullData.size(); i++) {
            SampleData sample = fullData.get(i);
            times[i] = sample.getTime();
            values[i] = sample.getValue().isEmpty() || sample.getValue().get(0) == null ? NO_VALUE : sample.getValue().get(0);
        }
        int[] flags = summaryFlags(times, values, fullData.size());

        for (int level = 0; level < 4; level++) {
            ArrayList<SampleData> list = levels.get(level);
            list.clear();
            for (int i = 0; i < fullData.size(); i++) {
                if ((flags[i] & LEVEL_FLAGS[level]) > 0) {
                    list.add(fullData.get(i));
                }
            }
        }
    }

    /** The flag bits of the summary levels in the log data files. */
    private static final int[] LEVEL_FLAGS = {1, 2, 4, 16};
    /** The flag bit of a sample without a reading in the log data files. */
    private static final int MISSING_FLAG = 8;

    /**
     * The summary flags of count samples in time order: for each level, bit LEVEL_FLAGS[level] on
     * the first, lowest, highest and last sample of each bucket, and on samples without reading.
     */
    private static int[] summaryFlags(double[] times, int[] values, int count) {
        int[] flags = new int[count];
        for (int level = 0; level < 4; level++) {
            double width = SUMMARY_BUCKETS[level];
            int start = 0;
            while (start < count) {
                long bucket = (long) Math.floor(times[start] / width);
                int end = start;
                int lowest = -1;
                int highest = -1;
                while (end < count && (long) Math.floor(times[end] / width) == bucket) {
                    if (values[end] == NO_VALUE) {
                        flags[end] |= LEVEL_FLAGS[level];
                    } else {
                        if (lowest == -1 || values[end] < values[lowest]) {
                            lowest = end;
                        }
                        if (highest == -1 || values[end] > values[highest]) {
                            highest = end;
                        }
                    }
                    end++;
                }
                flags[start] |= LEVEL_FLAGS[level];
                flags[end - 1] |= LEVEL_FLAGS[level];
                if (lowest != -1) {
                    flags[lowest] |= LEVEL_FLAGS[level];
                }
                if (highest != -1) {
                    flags[highest] |= LEVEL_FLAGS[level];
                }
                start = end;
            }
        }
        return flags;
    }

    //endregion

    //region Log data buffers

    /**
     * Makes the two buffers the samples of a log are written through, 30 seconds at a time: one
     * fills while the other was just written. With resetTimeCode the block time starts at 0.
     */
    public void initExternalValueBuffers(int capacity, int valueLength, boolean resetTimeCode) {
        externalBuffers = new ExternalValuesBuffer[]{
                new ExternalValuesBuffer(capacity, valueLength),
                new ExternalValuesBuffer(capacity, valueLength)};
        externalBufferIndex = 0;
        if (resetTimeCode) {
            externalValuesCurrentTimeCode = 0;
        }
    }

    /**
     * The buffer the samples go into now, made on first use with room for 64 KiB.
     */
    public ExternalValuesBuffer getExternalValuesBuffer() {
        if (externalBuffers == null) {
            initExternalValueBuffers(65536, length == 0 ? 4 : length, false);
        }
        return externalBuffers[externalBufferIndex];
    }

    /**
     * Makes the other buffer the current one, emptied. Called once a block is written.
     */
    public void switchExternalValuesBuffers() {
        if (externalBuffers == null) {
            return;
        }
        externalBufferIndex = 1 - externalBufferIndex;
        externalBuffers[externalBufferIndex].reset();
    }

    /**
     * Sets the start (seconds into the log) of the block the next samples belong to.
     */
    public void setExternalValuesCurrentTimeCode(int timeCode) {
        externalValuesCurrentTimeCode = timeCode;
    }

    /**
     * The samples of one 30-second block, as the log data file stores them: per sample a 2-byte
     * time in milliseconds from the block start, a flag byte (8 no reading; 1, 2, 4, 16 the sample
     * belongs to summary level 1 to 4) and the reading in valueLength bytes, all little-endian.
     */
    public class ExternalValuesBuffer {
        private final ByteBuffer buffer;
        private final int valueLength;
        private int position;

        ExternalValuesBuffer(int capacity, int valueLength) {
            this.buffer = ByteBuffer.allocate(capacity);
            this.valueLength = valueLength;
            this.position = 0;
        }

        /**
         * Empties the buffer.
         */
        public void reset() {
            position = 0;
        }

        /**
         * Appends a reading taken delay milliseconds after the block start. A full buffer drops
         * the reading.
         */
        public void insertValue(int value, int delay) {
            if (position + 3 + valueLength > buffer.capacity()) {
                return;
            }
            int time = Math.max(0, Math.min(delay, 0xFFFF));
            byte[] array = buffer.array();
            array[position] = (byte) (time & 0xFF);
            array[position + 1] = (byte) ((time >> 8) & 0xFF);
            array[position + 2] = (byte) (value == NO_VALUE ? MISSING_FLAG : 0);
            int raw = value == NO_VALUE ? 0 : value;
            for (int i = 0; i < valueLength; i++) {
                array[position + 3 + i] = (byte) ((raw >> (8 * i)) & 0xFF);
            }
            position += 3 + valueLength;
        }

        /**
         * The number of bytes written so far.
         */
        public int getOffset() {
            return position;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        /**
         * Sets the summary level bits of every sample in the buffer, as simplifyData chooses
         * them, so a reader gets the summaries without working them out.
         */
        public void markSummarized() {
            int entry = 3 + valueLength;
            int count = position / entry;
            byte[] array = buffer.array();
            double[] times = new double[count];
            int[] values = new int[count];
            for (int k = 0; k < count; k++) {
                int at = k * entry;
                times[k] = ((array[at] & 0xFF) | ((array[at + 1] & 0xFF) << 8)) / 1000.0;
                if ((array[at + 2] & MISSING_FLAG) > 0) {
                    values[k] = NO_VALUE;
                    continue;
                }
                int raw = 0;
                for (int i = 0; i < valueLength && i < 4; i++) {
                    raw |= (array[at + 3 + i] & 0xFF) << (8 * i);
                }
                if (isSigned && valueLength < 4 && valueLength > 0 && (array[at + 2 + valueLength] & 0x80) != 0) {
                    raw |= -1 << (8 * valueLength);
                }
                values[k] = raw;
            }
            int[] flags = summaryFlags(times, values, count);
            for (int k = 0; k < count; k++) {
                int at = k * entry;
                array[at + 2] = (byte) ((array[at + 2] & MISSING_FLAG) | flags[k]);
            }
        }
    }

    //endregion

    //region Saving

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("name", name);
        dict.put("unit", unit);
        dict.put("category", category);
        dict.put("categoryId", categoryId);
        dict.put("iconString", iconString);
        dict.put("accessFlag", accessFlag);
        dict.put("valueType", valueType);
        dict.put("displayFlags", displayFlags);
        dict.put("maxDecimals", maxDecimals);
        dict.put("priority", priority);
        dict.put("interval", interval);
        dict.put("length", length);
        dict.put("minValue", minValue);
        dict.put("maxValue", maxValue);
        dict.put("minValueFloat", minValueFloat);
        dict.put("maxValueFloat", maxValueFloat);
        dict.put("minValueIO", minValueIO);
        dict.put("maxValueIO", maxValueIO);
        dict.put("multiplicator", multiplicator);
        dict.put("divisor", divisor);
        dict.put("fullValue", fullValue);
        dict.put("isFloat", isFloat);
        dict.put("isText", isText);
        dict.put("isSigned", isSigned);
        dict.put("isLittleEndian", isLittleEndian);
        dict.put("regularValueWithConvertors", regularValueWithConvertors);
        if (permanentIdentifier != null) {
            dict.put("permanentIdentifier", permanentIdentifier.toDictionary());
        }

        NSDictionary[] stateDicts = new NSDictionary[states == null ? 0 : states.size()];
        for (int i = 0; i < stateDicts.length; i++) {
            stateDicts[i] = states.get(i).toDictionary();
        }
        dict.put("states", new NSArray(stateDicts));

        NSNumber[] readings = new NSNumber[currentValue.size()];
        for (int i = 0; i < readings.length; i++) {
            readings[i] = new NSNumber(currentValue.get(i));
        }
        dict.put("currentValue", new NSArray(readings));

        // Logs keep their samples with the values.
        if (GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
            NSArray[] samples = new NSArray[fullData.size()];
            for (int i = 0; i < samples.length; i++) {
                SampleData sample = fullData.get(i);
                NSObject[] items = new NSObject[sample.getValue().size() + 1];
                items[0] = new NSNumber(sample.getTime());
                for (int j = 0; j < sample.getValue().size(); j++) {
                    items[j + 1] = new NSNumber(sample.getValue().get(j));
                }
                samples[i] = new NSArray(items);
            }
            dict.put("samples", new NSArray(samples));
        }
        return dict;
    }

    /**
     * Missing keys keep the current values. In GRAPH_DATA mode the samples are read into the full
     * data, which becomes the shown data, and the summaries are made from them.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        name = stringFor(dict, "name", name);
        unit = stringFor(dict, "unit", unit);
        category = stringFor(dict, "category", category);
        categoryId = stringFor(dict, "categoryId", categoryId);
        iconString = stringFor(dict, "iconString", iconString);
        accessFlag = stringFor(dict, "accessFlag", accessFlag);
        valueType = intFor(dict, "valueType", valueType);
        displayFlags = intFor(dict, "displayFlags", displayFlags);
        maxDecimals = intFor(dict, "maxDecimals", maxDecimals);
        priority = intFor(dict, "priority", priority);
        interval = intFor(dict, "interval", interval);
        length = intFor(dict, "length", length);
        minValue = intFor(dict, "minValue", minValue);
        maxValue = intFor(dict, "maxValue", maxValue);
        minValueFloat = floatFor(dict, "minValueFloat", minValueFloat);
        maxValueFloat = floatFor(dict, "maxValueFloat", maxValueFloat);
        minValueIO = intFor(dict, "minValueIO", minValueIO);
        maxValueIO = intFor(dict, "maxValueIO", maxValueIO);
        multiplicator = floatFor(dict, "multiplicator", multiplicator);
        divisor = floatFor(dict, "divisor", divisor);
        fullValue = boolFor(dict, "fullValue", fullValue);
        isFloat = boolFor(dict, "isFloat", isFloat);
        isText = boolFor(dict, "isText", isText);
        isSigned = boolFor(dict, "isSigned", isSigned);
        isLittleEndian = boolFor(dict, "isLittleEndian", isLittleEndian);
        regularValueWithConvertors = boolFor(dict, "regularValueWithConvertors", regularValueWithConvertors);

        NSDictionary perma = (NSDictionary) dict.objectForKey("permanentIdentifier");
        if (perma != null) {
            permanentIdentifier = new PermaValueData();
            permanentIdentifier.fromDictionary(perma);
        }

        NSArray stateArray = (NSArray) dict.objectForKey("states");
        if (stateArray != null) {
            states = new ArrayList<>();
            for (int i = 0; i < stateArray.count(); i++) {
                StateData state = new StateData();
                state.fromDictionary((NSDictionary) stateArray.objectAtIndex(i));
                states.add(state);
            }
        }

        NSArray readings = (NSArray) dict.objectForKey("currentValue");
        if (readings != null) {
            currentValue = newReadings();
            for (int i = 0; i < readings.count() && i < currentValue.size(); i++) {
                currentValue.set(i, ((NSNumber) readings.objectAtIndex(i)).intValue());
            }
        }

        NSArray samples = (NSArray) dict.objectForKey("samples");
        if (samples != null && GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
            fullData = new ArrayList<>();
            for (int i = 0; i < samples.count(); i++) {
                NSArray items = (NSArray) samples.objectAtIndex(i);
                if (items.count() == 0) {
                    continue;
                }
                ArrayList<Integer> sampleValues = new ArrayList<>();
                for (int j = 1; j < items.count(); j++) {
                    sampleValues.add(((NSNumber) items.objectAtIndex(j)).intValue());
                }
                fullData.add(new SampleData(sampleValues, ((NSNumber) items.objectAtIndex(0)).doubleValue()));
            }
            data = fullData;
            simplifyData();
        }
    }

    /**
     * A value loaded for another object (the prototype given to the loader) reports to the same
     * car data.
     */
    @Override
    public void postInit(SerializableData referenceData) {
        if (referenceData instanceof ValueData && referenceData != this) {
            this.delegate = ((ValueData) referenceData).delegate;
        }
    }

    private static String stringFor(NSDictionary dict, String key, String fallback) {
        NSObject o = dict.objectForKey(key);
        return o instanceof NSString ? ((NSString) o).getContent() : fallback;
    }

    private static int intFor(NSDictionary dict, String key, int fallback) {
        NSObject o = dict.objectForKey(key);
        return o instanceof NSNumber ? ((NSNumber) o).intValue() : fallback;
    }

    private static float floatFor(NSDictionary dict, String key, float fallback) {
        NSObject o = dict.objectForKey(key);
        return o instanceof NSNumber ? ((NSNumber) o).floatValue() : fallback;
    }

    private static boolean boolFor(NSDictionary dict, String key, boolean fallback) {
        NSObject o = dict.objectForKey(key);
        return o instanceof NSNumber ? ((NSNumber) o).boolValue() : fallback;
    }

    //endregion
}
