package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;

import java.nio.ByteBuffer;

/**
 * Describes how one event result is read from the tool's event data and shown: the number of
 * bytes it takes (low byte first), whether it is signed, and the scale, offset and unit of the
 * displayed value. Stored as a plist dictionary inside its ResultData.
 */
public class ConverterData implements SerializableData {

    private String  unit       = "";   // unit shown after the converted value
    private int     length     = 2;    // bytes taken in the event data (1 to 4)
    private boolean signed     = false;
    private float   multiplier = 1;    // shown value = raw * multiplier + offset
    private float   offset     = 0;

    public ConverterData() {
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    /**
     * Turns a raw result into the displayed value, e.g. raw 1234 with multiplier 0.01 gives 12.34.
     */
    public float convert(int raw) {
        return raw * multiplier + offset;
    }

    /**
     * Reads the raw result at address from the event data, low byte first. Bytes past the end of
     * the buffer count as 0. A signed result is sign-extended from its top byte, so the single
     * byte 0xFF reads as -1.
     */
    public int convertBytes(ByteBuffer data, int address) {
        int raw = 0;
        for (int i = 0; i < length; i++) {
            int index = address + i;
            int b = (index >= 0 && index < data.limit()) ? (data.get(index) & 0xff) : 0;
            raw |= b << (8 * i);
        }
        if (signed && length > 0 && length < 4) {
            int shift = 32 - 8 * length;
            raw = (raw << shift) >> shift;
        }
        return raw;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("unit",       unit);
        dict.put("length",     length);
        dict.put("signed",     signed);
        dict.put("multiplier", multiplier);
        dict.put("offset",     offset);
        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // Missing keys keep the current values.
        NSString s = (NSString) dict.objectForKey("unit");
        if (s != null) unit = s.getContent();

        NSNumber n = (NSNumber) dict.objectForKey("length");
        if (n != null) length = n.intValue();

        n = (NSNumber) dict.objectForKey("signed");
        if (n != null) signed = n.boolValue();

        n = (NSNumber) dict.objectForKey("multiplier");
        if (n != null) multiplier = n.floatValue();

        n = (NSNumber) dict.objectForKey("offset");
        if (n != null) offset = n.floatValue();
    }

    @Override
    public void postInit(SerializableData data) {}
}
