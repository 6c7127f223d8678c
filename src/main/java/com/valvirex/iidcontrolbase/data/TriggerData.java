/*
 * Describes one trigger condition tied to a live value by name: a trigger point, a threshold value
 * or state, a greaterEqual setting, a time offset, and buzz and repeat flags plus runtime flags.
 * Both setLinkedLV and fromDictionary link it to an entry in the model's selected live values.
 * toDictionary and fromDictionary store the link only as dataName plus a stored index. The runtime
 * fields triggered, triggeredConst, played, active and absoluteTimeOffset are not written out.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class TriggerData implements SerializableData {
    private int type;
    private float value = 0;

    /**
     * Stays -1, like trigger, until a live value is linked or a dictionary is loaded.
     */
    private int mode = -1;
    private String state = "";

    private ValueData linkedLV = null;
    private int trigger = -1;
    private boolean buzz = false;

    public String getDataName() {
        return dataName;
    }

    private String dataName = "";
    private boolean repeat = false;
    private boolean played = false;

    public boolean isTriggered() {
        return triggered;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean isTriggeredConst() {
        return triggeredConst;
    }

    public void setTriggeredConst(boolean triggeredConst) {
        this.triggeredConst = triggeredConst;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isBuzz() {
        return buzz;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setBuzz(boolean buzz) {
        this.buzz = buzz;
    }

    public int getDataPosition() {
        return dataPosition;
    }

    public void setDataPosition(int dataPosition) {
        this.dataPosition = dataPosition;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    public int getIndex() {
        return valueIndex;
    }

    private float timeOffset = 0;

    private int valueIndex = -1;
    /**
     * triggered and triggeredConst both start true.
     */
    private boolean triggered = true;

    private int dataPosition = 0;
    private int greaterEqual = 1;
    private boolean triggeredConst = true;

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public void setTimeOffset(float timeOffset) {
        this.timeOffset = timeOffset;
    }

    public double getAbsoluteTimeOffset() {
        return absoluteTimeOffset;
    }

    public void setAbsoluteTimeOffset(double absoluteTimeOffset) {
        this.absoluteTimeOffset = absoluteTimeOffset;
    }

    private double absoluteTimeOffset = 0;
    private boolean active = true;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setGreaterEqual(int greaterEqual) {
        this.greaterEqual = greaterEqual;
    }

    /**
     * valueIndex is the value's position in the model's selected live values, or -1 when it isn't
     * there. mode becomes 1 when bit 1 of the value type is set and 0 otherwise. Passing null
     * clears dataName but keeps the previous mode.
     */
    public void setLinkedLV(ValueData linkedLV) {
        this.linkedLV = linkedLV;
        valueIndex = CarDataModel.getSharedInstance().getSelectedLiveValues().indexOf(this.linkedLV);
        if (this.linkedLV != null) {
            dataName = this.linkedLV.getName();
            // Live values use mode 1, lifecycle values mode 0
            if ((this.linkedLV.getValueType() & 1) > 0) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else {
            dataName = "";
        }
    }

    // function to get trigger point
    public int getTrigger() {
        return trigger;
    }

    /**
     * With timeOffset 2.5 this returns -2.5 for trigger 0 and 2.5 for any other trigger, while
     * getTimeOffsetString always shows the stored unsigned 2.5.
     */
    public float getTimeOffset() {
        // Offsets for the start trigger point lie before it
        if (trigger == 0) {
            return -timeOffset;
        } else {
            return timeOffset;
        }
    }

    public String getTimeOffsetString() {
        return String.format("%s", timeOffset);
    }

    public int getMode() {
        return mode;
    }

    public float getValue() {
        return value;
    }

    public String getState() {
        return state;
    }

    public ValueData getLinkedLV() {
        return linkedLV;
    }

    public int getGreaterEqual() {
        return greaterEqual;
    }

    /**
     * Copies field by field. linkedLV refers to the same ValueData object, and played is not
     * copied, so the copy starts with played false.
     */
    public TriggerData getCopy() {
        TriggerData copiedData = new TriggerData();
        copiedData.buzz = buzz;
        copiedData.mode = mode;
        copiedData.linkedLV = linkedLV;
        copiedData.value = value;
        copiedData.state = state;
        copiedData.repeat = repeat;
        copiedData.trigger = trigger;
        copiedData.dataName = dataName;
        copiedData.triggered = triggered;
        copiedData.valueIndex = valueIndex;
        copiedData.timeOffset = timeOffset;
        copiedData.greaterEqual = greaterEqual;
        copiedData.dataPosition = dataPosition;
        copiedData.triggeredConst = triggeredConst;
        copiedData.absoluteTimeOffset = absoluteTimeOffset;
        copiedData.active = active;
        return copiedData;
    }

    public TriggerData() {
    }

    /**
     * Links the value at once, so construction already reads the model's selected live values.
     */
    public TriggerData(ValueData value) {
        this();
        setLinkedLV(value);
    }

    @Override
    public NSDictionary toDictionary() {
        // NSDictionary.put wraps the primitives as NSNumber or NSString, which are the types
        // fromDictionary casts them back to. linkedLV is not stored, so reloading relinks it
        // through dataName.
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("mode", mode);
        dictionary.put("value", value);
        dictionary.put("state", state);
        dictionary.put("repeat", repeat);
        dictionary.put("trigger", trigger);
        dictionary.put("dataName", dataName);
        dictionary.put("timeOffset", timeOffset);
        dictionary.put("dataPosition", dataPosition);
        dictionary.put("greaterEqual", greaterEqual);
        dictionary.put("valueDataIndex", valueIndex);
        dictionary.put("buzz", buzz);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {

        // Every field is reset to its default before its key is read, so a missing key yields the
        // default rather than the old value; for example, no greaterEqual entry gives 1.
        NSNumber tempNumber;

        linkedLV = null;

        // Setting Linked Live Values
        valueIndex = -1;
        // The stored index is kept as it is and is not recomputed from the live value linked
        // below.
        tempNumber = (NSNumber)dictionary.objectForKey("valueDataIndex");
        if (tempNumber != null) {		valueIndex = tempNumber.intValue();	}	

        // Setting Trigger type
        trigger = -1;
        tempNumber = (NSNumber)dictionary.objectForKey("trigger");
        if (tempNumber != null) {		trigger = tempNumber.intValue();	}	

        // Setting Mode type
        mode = -1;
        tempNumber = (NSNumber)dictionary.objectForKey("mode");
        if (tempNumber != null) {		mode = tempNumber.intValue();	}	

        // Setting Trigger Greater or Equal
        greaterEqual = 1;
        tempNumber = (NSNumber)dictionary.objectForKey("greaterEqual");
        if (tempNumber != null) {		greaterEqual = tempNumber.intValue();	}	

        // Setting Trigger TimeOffset
        timeOffset = 0;
        tempNumber = (NSNumber)dictionary.objectForKey("timeOffset");
        if (tempNumber != null) {	timeOffset = tempNumber.floatValue();		}

        // Setting Trigger Value
        value = 0;
        tempNumber = (NSNumber)dictionary.objectForKey("value");
        if (tempNumber != null) {		value = tempNumber.floatValue();	}

        // Setting Trigger State
        state = "";
        final NSString tempString = (NSString)dictionary.objectForKey("state");
        if (tempString != null) {		state = tempString.getContent();		}

        // Setting Data Position
        dataPosition = 0;
        tempNumber = (NSNumber)dictionary.objectForKey("dataPosition");
        if (tempNumber != null) {		dataPosition = tempNumber.intValue();	}	

        // Setting Data Name
        dataName = "";
        final NSString tempDataName = (NSString)dictionary.objectForKey("dataName");
        if (tempDataName != null) {		dataName = tempDataName.getContent();		}

        // Setting Repeat Bool
        repeat = false;
        tempNumber = (NSNumber)dictionary.objectForKey("repeat");
        if (tempNumber != null) {		repeat = tempNumber.boolValue();	}

        // Setting buzz Bool
        buzz = false;
        tempNumber = (NSNumber)dictionary.objectForKey("buzz");
        if (tempNumber != null) {		buzz = tempNumber.boolValue();	}

        // Linking LiveValue if exist
        if (CarDataModel.getSharedInstance().getSelectedLiveValues() != null) {
            for (ValueData element : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                if (element.getName().equalsIgnoreCase(dataName)) {
                    linkedLV = element;
                    break;
                }
            }
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }
}
