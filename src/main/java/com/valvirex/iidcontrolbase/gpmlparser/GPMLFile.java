/*
 * Parses a binary tagged container into blocks of GPMLFileObject entries. The constructor runs
 * readHeader, which reads two little-endian offsets at the start of the data, then a table of
 * block start offsets and a table of tag names. The block readers later decode each block into
 * objects whose tags are indexes into that name table. In XML and RAM_ARRAY mode the whole file is
 * loaded into ramData and the readers index it; otherwise each public read opens the file with
 * RandomAccessFile. A GPMLNumber cursor is passed to every reader and advanced by the bytes
 * consumed in both modes, so it stays in step with the file pointer.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GPMLFile {
    /**
     * Maps each tag name to its position in tagArray; a repeated name keeps the index of its last
     * occurrence.
     */
    private final HashMap<String,GPMLNumber> tagDico = new HashMap<>();
    private final ArrayList<String> tagArray = new ArrayList<>();
    /**
     * Filled only by getAllBlocks; getBlock never adds to it.
     */
    private final ArrayList<GPMLFileBlock> blockArray = new ArrayList<>();
    /**
     * Start offset of each block, read from the header's block index table.
     */
    private final ArrayList<GPMLNumber> blockIndexes = new ArrayList<>();

    private final GPMLReadMode readMode;
    private ExtraFileData fileData;
    /**
     * Whole file contents in RAM modes and null in disk mode; the private readers use it whenever
     * they receive a null file handle.
     */
    private byte[] ramData;

    public GPMLFile(ExtraFileData targetFileData, GPMLReadMode rMode) {
        this.readMode = rMode;

        // XML is handled the same as RAM_ARRAY here: both read from the in-memory byte array.
        if (rMode == GPMLReadMode.XML || rMode == GPMLReadMode.RAM_ARRAY) {
            this.ramData = GlobalFunctions.openFileAsBytes(targetFileData.getFile());
            this.fileData = null;
        } else {
            this.ramData = null;
            this.fileData = targetFileData;
        }

        // Header parsing has to come first, since readBlock resolves tag indexes through tagArray.
        this.readHeader();
    }

    /**
     * Blocks already cached by getAllBlocks stay usable afterwards, since a non-empty cache is
     * returned without reading ramData.
     */
    public void freeRamArray() {
        this.ramData = null;
    }

    public ArrayList<GPMLFileBlock> getAllBlocks() {
        // Parses only while the cache is empty, so later calls return the same list; a file with
        // no blocks just loops zero times again.
        if (this.blockArray.size() == 0) {
            RandomAccessFile inputFile = null;
            try {

                if (this.readMode == GPMLReadMode.DISK_ARRAY) {
                    inputFile = new RandomAccessFile(this.fileData.getFile(), "r");
                }

                for (int bIdx =0;bIdx < this.blockIndexes.size(); bIdx++) {
                    // A fresh cursor per block, so reading never moves the stored offset in
                    // blockIndexes.
                    GPMLNumber seekPos = new GPMLNumber(this.blockIndexes.get(bIdx).intValue());

                    if (inputFile != null) {
                        // Disk mode puts the file pointer and seekPos on the same offset; RAM mode
                        // uses seekPos alone.
                        inputFile.seek(seekPos.intValue());
                    }

                    GPMLFileBlock blockCur = readBlock(inputFile, seekPos);
                    this.blockArray.add(blockCur);
                }

                if (inputFile != null) {
                    inputFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputFile != null) {
                    try {
                        inputFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return this.blockArray;
    }

    public GPMLFileBlock getBlock(int idx) {
        GPMLFileBlock retBlock = null;

        // An out-of-range index returns null instead of throwing.
        if ((idx < 0) || (idx >= this.blockIndexes.size())) {
            return retBlock;
        }

        RandomAccessFile inputFile = null;
        try {

            if (this.readMode == GPMLReadMode.DISK_ARRAY) {
                inputFile = new RandomAccessFile(this.fileData.getFile(), "r");
            }

            GPMLNumber seekPos = new GPMLNumber(this.blockIndexes.get(idx).intValue());

            if (inputFile != null) {
                inputFile.seek(seekPos.intValue());
            }

            // Parsed anew on each call and not stored in blockArray.
            retBlock = readBlock(inputFile, seekPos);
            if (inputFile != null) {
                inputFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retBlock;
    }

    public void readHeader() {
        GPMLNumber seekPos = new GPMLNumber(0);
        RandomAccessFile inputFile = null;

        try {
            if (this.readMode == GPMLReadMode.DISK_ARRAY) {
                inputFile = new RandomAccessFile(this.fileData.getFile(), "r");
            }

            // The first eight bytes hold the offset of the block index table, then the offset of
            // the tag table.
            long blockIndexOffset = readInt(inputFile, seekPos);
            long lastTagOffset = readInt(inputFile, seekPos);
            seekPos.setInt((int) blockIndexOffset);
            if (inputFile != null) {
                inputFile.seek(blockIndexOffset);
            }

            // Grab all the block indexes
            long numBlocks = readInt(inputFile, seekPos);
            // Each block offset takes four bytes, so the count must fit in what is left; with 10
            // bytes remaining, 2 blocks pass and 3 are rejected.
            if (numBlocks * 4 > remainingBytes(inputFile, seekPos)) {
                throw new IOException("Invalid block count");
            }
            for (int bNum = 0; bNum < numBlocks; bNum++) {
                long blockIndex = readInt(inputFile, seekPos);
                this.blockIndexes.add(new GPMLNumber(blockIndex));
            }

            seekPos.setInt((int) lastTagOffset);
            if (inputFile != null) {
                inputFile.seek(lastTagOffset);
            }

            long tagNum = readInt(inputFile, seekPos);
            // Each tag needs at least its two-byte length prefix, which bounds tagNum before the
            // loop runs.
            if (tagNum * 2 > remainingBytes(inputFile, seekPos)) {
                throw new IOException("Invalid tag count");
            }
            for (int x = 0; x < tagNum; x++) {
                // Each tag is a little-endian 16-bit byte length followed by that many UTF-8
                // bytes; its loop position becomes its tag index.
                int tagLen = readShort(inputFile, seekPos);
                String tagName = readString(inputFile, seekPos, tagLen);
                this.tagArray.add(tagName);
                this.tagDico.put(tagName, new GPMLNumber(x));
            }

            if (inputFile != null) {
                inputFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private long remainingBytes(RandomAccessFile inputFile, GPMLNumber seekPos) throws IOException {
        if (inputFile != null) {
            // Disk mode measures from the real file pointer, RAM mode from the cursor.
            return inputFile.length() - inputFile.getFilePointer();
        }
        return (long) this.ramData.length - seekPos.intValue();
    }

    /// <summary>
    /// Reads a little-endian unsigned 32-bit value. Positions are kept as int, so offsets past the signed Int32Max are not supported.
    /// </summary>
    private long readInt(RandomAccessFile inputFile, GPMLNumber seekPos) throws IOException {
        final int intSz = 4;

        byte[] dataBuffer;
        int bufferOffset = 0;

        if (inputFile != null) {
            dataBuffer = new byte[intSz];
            inputFile.read(dataBuffer, 0, intSz);
        } else {
            dataBuffer = this.ramData;
            bufferOffset = seekPos.intValue();
            // Rejects a start that leaves fewer than four bytes, so reading index bufferOffset + 3
            // stays inside the array.
            if (bufferOffset < 0 || bufferOffset > dataBuffer.length - intSz) {
                throw new IOException("Read past end of data");
            }
        }

        // Advanced in disk mode too, keeping the cursor in step with the file pointer.
        seekPos.setInt(seekPos.intValue() + intSz);
        // Masking with 0xFFL stops bytes from sign-extending; bytes 01 02 00 00 give 1 + 2*256 =
        // 513, and FF FF FF FF give 4294967295 rather than -1.
        return ((dataBuffer[0 + bufferOffset] & 0xFFL)) + ((dataBuffer[1 + bufferOffset] & 0xFFL) * 0x100L) + ((dataBuffer[2 + bufferOffset] & 0xFFL) * 0x100L * 0x100L) + ((dataBuffer[3 + bufferOffset] & 0xFFL) * 0x100L * 0x100L * 0x100L);
    }

    private int readShort(RandomAccessFile inputFile, GPMLNumber seekPos) throws IOException {
        final int shortSz = 2;

        byte[] dataBuffer;
        int bufferOffset = 0;

        if (inputFile != null) {
            dataBuffer = new byte[shortSz];
            inputFile.read(dataBuffer, 0, shortSz);
        } else {
            dataBuffer = this.ramData;
            bufferOffset = seekPos.intValue();
            if (bufferOffset < 0 || bufferOffset > dataBuffer.length - shortSz) {
                throw new IOException("Read past end of data");
            }
        }

        seekPos.setInt(seekPos.intValue() + shortSz);
        // Same little-endian layout at 16 bits: bytes 05 01 give 5 + 256 = 261.
        return ((dataBuffer[0 + bufferOffset] & 0xFF)) + ((dataBuffer[1 + bufferOffset] & 0xFF) * 0x100);
    }

    private String readString(RandomAccessFile inputFile, GPMLNumber seekPos, int len) throws IOException {
        byte[] dataBuffer;

        if (inputFile != null) {
            dataBuffer = new byte[len];
            inputFile.read(dataBuffer, 0, len);
        } else {
            // Summing as long keeps a large len from wrapping past the array-length check.
            if (len < 0 || seekPos.intValue() < 0 || (long) seekPos.intValue() + len > this.ramData.length) {
                throw new IOException("Read past end of data");
            }
            dataBuffer = Arrays.copyOfRange(this.ramData, seekPos.intValue(), seekPos.intValue() + len);
        }

        String newString = new String(dataBuffer, StandardCharsets.UTF_8);
        seekPos.setInt(seekPos.intValue() + len);
        return newString;
    }

    /**
     * Decodes a variable-length number: each byte contributes its low seven bits, least
     * significant group first, and a set high bit means another byte follows; bytes AC 02 give
     * 0x2C + (2 << 7) = 44 + 256 = 300.
     */
    private int readShortenedNumber(RandomAccessFile inputFile, GPMLNumber seekPos) throws IOException {
        int currentNum = 0;
        int continueFlag = 0;
        int byteCur;
        int finalNumber = 0;

        do {
            if (inputFile != null) {
                byteCur = inputFile.read();
            } else {
                int pos = seekPos.intValue();
                if (pos < 0 || pos >= this.ramData.length) {
                    throw new IOException("Read past end of data");
                }
                byteCur = ((int)this.ramData[pos]) & 0xFF;
            }

            seekPos.setInt(seekPos.intValue() + 1);

            // Stops on end of stream (-1) as well as on a clear high bit
            continueFlag = (byteCur >= 0b10000000) ? 1 : 0;
            byteCur = byteCur & 0b01111111;
            finalNumber += byteCur<<currentNum;
            currentNum += 7;
        } while (continueFlag == 1);

        return finalNumber;
    }

    private GPMLFileBlock readBlock(RandomAccessFile inputFile, GPMLNumber seekPos) throws IOException {
        GPMLFileBlock currentBlock = new GPMLFileBlock();
        int objNum = readShortenedNumber(inputFile, seekPos);
        // Every object needs at least one byte for its tag index and one for its size, so two
        // bytes per object is a lower bound.
        if ((long) objNum * 2 > remainingBytes(inputFile, seekPos)) {
            throw new IOException("Invalid object count");
        }

        for (int idx = 0; idx < objNum; idx++) {
            int tagIndex = readShortenedNumber(inputFile, seekPos);
            int objSize = readShortenedNumber(inputFile, seekPos);

            if (tagIndex == 0x50) {
                tagIndex = 0x50;
            }

            if (tagIndex < 0 || tagIndex >= tagArray.size()) {
                throw new IOException("Invalid tag index");
            }
            // Checked before allocating or copying, so the payload lies inside the remaining data.
            if (objSize < 0 || objSize > remainingBytes(inputFile, seekPos)) {
                throw new IOException("Invalid object size");
            }

            String tagName = tagArray.get(tagIndex);

            GPMLFileObject fileObj = new GPMLFileObject(tagName);
            // Top-level objects are depth 1; GPMLFileObject adds one for each nesting level.
            fileObj.setDepth(1);

            byte[] fdBuffer;

            if (inputFile != null) {
                fdBuffer = new byte[objSize];
                inputFile.read(fdBuffer, 0, objSize);
            } else {
                fdBuffer = Arrays.copyOfRange(this.ramData, seekPos.intValue(), seekPos.intValue() + objSize);
            }
 
            // The full tag table is passed down so nested blocks can resolve their own tag
            // indexes.
            fileObj.parseObject(fdBuffer, objSize, this.tagArray);
            // Skipping by objSize, not by what parseObject consumed, leaves the cursor on the next
            // object's header.
            seekPos.setInt(seekPos.intValue() + objSize);
            currentBlock.addObject(fileObj);
        }

        return currentBlock;
    }
}
