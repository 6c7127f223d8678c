/*
 * Decodes one object payload: a variable-length type code followed by the value. Code 0 is a
 * non-negative integer, 1 an integer stored as its magnitude and then negated, 2 a UTF-8 string
 * taking the rest of the payload, and 3 a nested block of tagged objects parsed recursively. Reads
 * here clamp or stop at the buffer end instead of throwing, so a short payload yields a partial or
 * zero value.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class GPMLFileObject {
    /**
     * Stays null when the type code is not 0 to 3.
     */
    private GPMLObjectType type;
    private String stringValue = null;
    private GPMLNumber numberValue = null;
    private GPMLFileBlock blockValue = null;
    private final String tag;
    private int depth;

    public GPMLFileObject(String anyTag) {
        this.tag = anyTag;
    }

    public void setDepth(int depthSz) {
        this.depth = depthSz;
    }

    public int getInt() {
        return this.numberValue == null ? 0 : this.numberValue.intValue();
    }

    /**
     * Reads the float slot of GPMLNumber, which is separate from the int slot that parseObject
     * fills.
     */
    public float getFloat() {
        return this.numberValue == null ? 0.0f : this.numberValue.floatValue();
    }

    public double getDouble() {
        return this.numberValue == null ? 0.0 : this.numberValue.doubleValue();
    }

    public String getString() {
        return this.stringValue == null ? null : this.stringValue;
    }

    public GPMLFileBlock getBlock() {
        return this.blockValue;
    }

    public String getTag() {
        return this.tag;
    }

    public GPMLObjectType getType() {
        return this.type;
    }

    public void parseObject(byte[] objData, int sz, ArrayList<String> aTable) {
        GPMLNumber seek = new GPMLNumber(0);
        // An empty payload decodes as type 0 with value 0, because the reader returns 0 when no
        // byte is left.
        int objectType = readShortenedNumber(objData, seek);

        if (objectType == 0) {   // Positive Int
            this.numberValue =  new GPMLNumber(readShortenedNumber(objData, seek));
            this.type = GPMLObjectType.GPML_NUMBER;
        }

        if (objectType == 1) { // Negative Int
            this.numberValue =  new GPMLNumber(-readShortenedNumber(objData, seek));
            this.type = GPMLObjectType.GPML_NUMBER;
        }

        if (objectType == 2) {
            // Length is sz minus the bytes used by the type code: a 10-byte payload with a
            // one-byte type code gives a 9-byte string.
            this.stringValue =  readString(objData, seek, sz - seek.intValue());
            this.type = GPMLObjectType.GPML_STRING;
        }

        if (objectType == 3) {
            this.blockValue = readBlock(objData, seek, aTable);
            this.type = GPMLObjectType.GPML_BLOCK;
        }
    }

    private int readShortenedNumber(byte[] dataBuffer, GPMLNumber seekPos) {
        int finalNumber = 0;
        int continueFlag;
        int byteCur;
        int currentNum = 0;

        do {
            // Ends the loop at the buffer end and returns the groups gathered so far.
            if (seekPos.intValue() < 0 || seekPos.intValue() >= dataBuffer.length) {
                break;
            }
            byteCur = ((int)dataBuffer[seekPos.intValue()]) & 0xFF;
            seekPos.setInt(seekPos.intValue() + 1);

            continueFlag = ((byteCur & 0b10000000) != 0) ? 1 : 0;
            finalNumber += (byteCur & 0b01111111)<<currentNum;
            currentNum += 7;
        } while (continueFlag == 1);

        return finalNumber;
    }

    private String readString(byte[] dataBuffer, GPMLNumber seekPos, int len) {
        // Clamps both start and length into the buffer, so out-of-range arguments give a shorter
        // or empty string.
        int start = Math.max(0, Math.min(seekPos.intValue(), dataBuffer.length));
        int count = Math.min(dataBuffer.length - start, Math.max(len, 0));
        byte[] fdBuffer = Arrays.copyOfRange(dataBuffer, start, start + count);
        return new String(fdBuffer, StandardCharsets.UTF_8);
    }

    private GPMLFileBlock readBlock(byte[] dataBuffer, GPMLNumber seekPos, ArrayList<String> aTable) {
        GPMLFileBlock currentBlock = new GPMLFileBlock();
        int objNum = readShortenedNumber(dataBuffer, seekPos);

        for (int idx = 0; idx < objNum; idx++) {
            if (seekPos.intValue() >= dataBuffer.length) {
                break;
            }
            int tagIndex = readShortenedNumber(dataBuffer, seekPos);
            int objSize = readShortenedNumber(dataBuffer, seekPos);
            // A bad tag index or an oversized object ends the block early, keeping the objects
            // already read.
            if (tagIndex < 0 || tagIndex >= aTable.size() || objSize < 0 || objSize > dataBuffer.length - seekPos.intValue()) {
                break;
            }
            String tagName = aTable.get(tagIndex);

            GPMLFileObject fileObj = new GPMLFileObject(tagName);
            // Set directly because the field is private to this class; each nesting level adds
            // one.
            fileObj.depth = this.depth + 1;

            byte[] fdBuffer = Arrays.copyOfRange(dataBuffer, seekPos.intValue(), seekPos.intValue() + objSize);
            fileObj.parseObject(fdBuffer, objSize, aTable);
            seekPos.setInt(seekPos.intValue() + objSize);
            currentBlock.addObject(fileObj);
        }

        return currentBlock;
    }
}
