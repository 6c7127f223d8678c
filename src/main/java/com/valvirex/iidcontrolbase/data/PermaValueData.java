package com.valvirex.iidcontrolbase.data;

import com.dd.plist.Base64;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import lombok.Getter;
import lombok.Setter;

/**
 * The permanent identifier of a value: where the value sits in its ECU's data, so it can be found
 * again in another session (favorites, saved selections, logs). For a live value: position is the
 * record the tool reads, lv_Value_Length the record's length in bytes, bitShift the bit where the
 * value starts in it and bitMask the mask of its bits once shifted. For a CCF value: bitShift is
 * the byte in the CCF and bitMask the bits of that byte.
 */
@Getter
@Setter
public class PermaValueData {
    private int position = 0;
    private int bitShift = 0;
    private int bitMask = 0;
    private int lv_Value_Length = 0;

    /**
     * The identifier as text: the position (2 bytes), bit shift (2 bytes), bit mask (4 bytes) and
     * length (1 byte), little-endian, in Base64. Equal identifiers give equal text.
     */
    public String generateBase64ID() {
        byte[] bytes = new byte[9];
        bytes[0] = (byte) (position & 0xFF);
        bytes[1] = (byte) ((position >> 8) & 0xFF);
        bytes[2] = (byte) (bitShift & 0xFF);
        bytes[3] = (byte) ((bitShift >> 8) & 0xFF);
        bytes[4] = (byte) (bitMask & 0xFF);
        bytes[5] = (byte) ((bitMask >> 8) & 0xFF);
        bytes[6] = (byte) ((bitMask >> 16) & 0xFF);
        bytes[7] = (byte) ((bitMask >> 24) & 0xFF);
        bytes[8] = (byte) (lv_Value_Length & 0xFF);
        return Base64.encodeBytes(bytes);
    }

    /**
     * Reads an identifier back from generateBase64ID's text. Returns null when the text is not
     * such an identifier.
     */
    public static PermaValueData fromBase64ID(String id) {
        try {
            byte[] bytes = Base64.decode(id.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            if (bytes.length != 9) {
                return null;
            }
            PermaValueData perma = new PermaValueData();
            perma.position = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
            perma.bitShift = (bytes[2] & 0xFF) | ((bytes[3] & 0xFF) << 8);
            perma.bitMask = (bytes[4] & 0xFF) | ((bytes[5] & 0xFF) << 8) | ((bytes[6] & 0xFF) << 16) | ((bytes[7] & 0xFF) << 24);
            perma.lv_Value_Length = bytes[8] & 0xFF;
            return perma;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the identifier as a plist dictionary.
     */
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("position", position);
        dict.put("bitShift", bitShift);
        dict.put("bitMask", bitMask);
        dict.put("length", lv_Value_Length);
        return dict;
    }

    /**
     * Reads an identifier written by toDictionary; missing keys keep the current values.
     */
    public void fromDictionary(NSDictionary dict) {
        NSNumber n = (NSNumber) dict.objectForKey("position");
        if (n != null) {
            position = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("bitShift");
        if (n != null) {
            bitShift = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("bitMask");
        if (n != null) {
            bitMask = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("length");
        if (n != null) {
            lv_Value_Length = n.intValue();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermaValueData)) {
            return false;
        }
        PermaValueData o = (PermaValueData) other;
        return position == o.position && bitShift == o.bitShift && bitMask == o.bitMask && lv_Value_Length == o.lv_Value_Length;
    }

    @Override
    public int hashCode() {
        int h = position;
        h = h * 31 + bitShift;
        h = h * 31 + bitMask;
        h = h * 31 + lv_Value_Length;
        return h;
    }
}
