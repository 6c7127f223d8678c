package com.valvirex.iidcontrolbase.data;

import com.dd.plist.Base64;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The vehicle's central configuration (CCF) as read from the tool. The tool first announces it
 * (initCCF: its size in bytes, the 16-bit sum of its bytes and the format, 0 when the sum is not
 * checked) and then sends it in blocks (addDataBlock). A CCF value sits in one byte: its permanent
 * identifier's bitShift is the byte and its bitMask the bits of that byte; readings are the masked
 * byte, not shifted. Sent CCFs are kept in CCFLogs/logs.plist until uploaded.
 */
public class CCFData implements SerializableData, WebAsyncObject {

    private byte[] data = new byte[0];
    private int receivedLength = 0;
    private int expectedLength = 0;
    private int expectedChecksum = 0;
    private int version = 1;
    private boolean showAll = false;
    private int asyncId = 0;

    /**
     * Starts a CCF of size bytes whose bytes add up (16 bits) to checksum; format 0 does not check
     * the sum. Blocks already received are dropped.
     */
    public void initCCF(int size, int checksum, int format) {
        expectedLength = Math.max(0, size);
        expectedChecksum = checksum & 0xFFFF;
        version = format;
        data = new byte[expectedLength];
        receivedLength = 0;
    }

    /**
     * Appends the first length bytes of the block; bytes past the announced size are dropped.
     */
    public void addDataBlock(ByteBuffer block, int length) {
        byte[] bytes = block.array();
        int count = Math.min(length, bytes.length);
        if (receivedLength + count > data.length) {
            count = Math.max(0, data.length - receivedLength);
        }
        System.arraycopy(bytes, 0, data, receivedLength, count);
        receivedLength += count;
    }

    /**
     * True once every announced byte has arrived.
     */
    public boolean isCompleteCCF() {
        return expectedLength > 0 && receivedLength >= expectedLength;
    }

    /**
     * True when the CCF is complete and, unless its format skips the check, its bytes add up to
     * the announced sum.
     */
    public boolean isValidCCF() {
        return isCompleteCCF() && (version == 0 || getChecksum() == expectedChecksum);
    }

    /**
     * The 16-bit sum of the bytes received.
     */
    public int getChecksum() {
        int sum = 0;
        for (int i = 0; i < receivedLength; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * The bytes received, in Base64.
     */
    public String toBase64() {
        return Base64.encodeBytes(data, 0, receivedLength);
    }

    /**
     * True when the value's byte is part of the CCF.
     */
    public boolean checkIfValueIsUsed(ValueData value) {
        PermaValueData perma = value.getPermanentIdentifier();
        return perma != null && perma.getBitMask() != 0 && perma.getBitShift() >= 0 && perma.getBitShift() < receivedLength;
    }

    /**
     * Reads the value's setting from the CCF into its current reading.
     */
    public void getConfig(ValueData value) {
        if (!checkIfValueIsUsed(value)) {
            return;
        }
        PermaValueData perma = value.getPermanentIdentifier();
        value.setCurrentValue(data[perma.getBitShift()] & perma.getBitMask() & 0xFF, 0);
    }

    /**
     * Writes the value's wanted setting into the CCF. A CCF that was valid stays valid: its sum is
     * taken from the new bytes.
     */
    public void setConfig(ValueData value) {
        if (!checkIfValueIsUsed(value)) {
            return;
        }
        Integer wanted = value.getWantedValue().get(0);
        if (wanted == null || wanted == -123456) {
            return;
        }
        boolean wasValid = isValidCCF();
        PermaValueData perma = value.getPermanentIdentifier();
        int position = perma.getBitShift();
        int mask = perma.getBitMask() & 0xFF;
        data[position] = (byte) ((data[position] & ~mask) | (wanted & mask));
        if (wasValid) {
            expectedChecksum = getChecksum();
        }
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public int getAsyncId() {
        return asyncId;
    }

    @Override
    public void setAsyncId(int asyncId) {
        this.asyncId = asyncId;
    }

    @Override
    public String getAsyncType() {
        return "ccf";
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("data", new NSData(Arrays.copyOf(data, receivedLength)));
        dict.put("expectedLength", expectedLength);
        dict.put("expectedChecksum", expectedChecksum);
        dict.put("version", version);
        dict.put("asyncId", asyncId);
        return dict;
    }

    /**
     * Missing keys keep the current values.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSNumber n = (NSNumber) dict.objectForKey("expectedLength");
        if (n != null) {
            expectedLength = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("expectedChecksum");
        if (n != null) {
            expectedChecksum = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("version");
        if (n != null) {
            version = n.intValue();
        }
        n = (NSNumber) dict.objectForKey("asyncId");
        if (n != null) {
            asyncId = n.intValue();
        }
        NSData bytes = (NSData) dict.objectForKey("data");
        if (bytes != null) {
            byte[] received = bytes.bytes();
            data = Arrays.copyOf(received, Math.max(expectedLength, received.length));
            receivedLength = received.length;
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }
}
