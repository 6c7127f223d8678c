/*
 * Describes one file entry: its name and folder, a numeric type code, file and build IDs, an
 * expected CRC-32, sizes and optionally its loaded bytes. The type is fixed at construction, while
 * the other fields can be set afterwards. getFile resolves the entry to a File through
 * GlobalFunctions, and the text readers and validateCrc32 read that file's bytes into the shared
 * fileData buffer. The text readers reuse bytes that are already loaded. validateCrc32 always
 * reloads them first.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class ExtraFileData {
    /**
     * Type codes fall in two ranges, 0x0002 to 0x0011 and 0x0400 to 0x0412. None of them is 0, the
     * type given by constructors that take no type.
     */
    public static final int FILE_TYPE_FOLDER = 0x0400;
    public static final int FILE_TYPE_KNOWN_DEVICES = 0x0401;
    public static final int FILE_TYPE_LANGUAGE = 0x0002;
    public static final int FILE_TYPE_IMAGE = 0x0003;
    public static final int FILE_TYPE_FILELIST = 0x0004;
    public static final int FILE_TYPE_VALUES = 0x0005;
    public static final int FILE_TYPE_MENU = 0x0006;
    public static final int FILE_TYPE_ECUS = 0x0007;
    public static final int FILE_TYPE_FIRMWARE = 0x0008;
    public static final int FILE_TYPE_TASK = 0x0009;
    public static final int FILE_TYPE_DEMO = 0x000a;
    public static final int FILE_TYPE_ASSEMBLY = 0x000b;
    public static final int FILE_TYPE_COMMENT = 0x000c;
    public static final int FILE_TYPE_ECU_INFO = 0x000d;
    public static final int FILE_TYPE_DB = 0x0011;
    public static final int FILE_TYPE_APP_CONFIGS = 0x0402;
    public static final int FILE_TYPE_CONVERSIONS = 0x0403;
    public static final int FILE_TYPE_LOG_LIST = 0x0404;
    public static final int FILE_TYPE_LOG = 0x0405;
    public static final int FILE_TYPE_DEVICE_INFO = 0x0406;
    public static final int FILE_TYPE_CAR_INFO = 0x0407;
    public static final int FILE_TYPE_USER_INFO = 0x0408;
    public static final int FILE_TYPE_TRIGGER_INFO = 0x0409;
    public static final int FILE_TYPE_FAVORITES_LIST = 0x040a;
    public static final int FILE_TYPE_LOG_EXPORT = 0x040b;
    public static final int FILE_TYPE_KNOWN_CARS = 0x040c;
    public static final int FILE_TYPE_CAR_ECU_INFO = 0x040d;
    public static final int FILE_TYPE_SAVE_MOTO_LV = 0x040e;
    public static final int FILE_TYPE_MAP_TILE = 0x040f;
    public static final int FILE_TYPE_APP_LOG = 0x0410;
    public static final int FILE_TYPE_SAVED_GAUGES = 0x0411;
    public static final int FILE_TYPE_GAUGE_DATA = 0x0412;

    /**
     * Final, so it can only be set by a constructor.
     */
    private final int type;
    private final String languageID;
    private final String cPlatformID;
    private long crc;
    private String name;
    private String path;
    private int buildID;
    private int fileID;
    private boolean isBinary;
    /**
     * Acts as a cache shared by getUTF8, getLatin8 and validateCrc32. It is also public, so
     * callers can assign it directly or through setFileData. fileSize is stored separately and is
     * not computed from it.
     */
    public byte[] fileData;
    private int fileSize;
    private int platformID;
    private boolean directDownload;

    public boolean isDirectDownload() {
        return directDownload;
    }

    public void setDirectDownload(boolean directDownload) {
        this.directDownload = directDownload;
    }

    public int getType() {
        return type;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getPlatformID() {
        return platformID;
    }

    public void setPlatformID(int platformID) {
        this.platformID = platformID;
    }

    public String getcPlatformID() {
        return cPlatformID;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public int getBuildID() {
        return buildID;
    }

    public void setBuildID(int buildID) {
        this.buildID = buildID;
    }

    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean isBinary) {
        this.isBinary = isBinary;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The four name-based constructors differ only in path and type. Each sets IDs and platformID
     * to -1, cPlatformID to "" and leaves the data unloaded.
     */
    public ExtraFileData(String name) {
        this.name = name;
        this.path = "";
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = 0;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public ExtraFileData(String name, int type) {
        this.name = name;
        this.path = "";
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public ExtraFileData(String name, String path) {
        this.name = name;
        this.path = path;
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = 0;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public ExtraFileData(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    /**
     * Builds the name from the IDs inside the "XML" folder. For example, fileID 12 and buildID 3
     * give "12_3.xml". isBinary is not set here, so it keeps Java's default of false.
     */
    public ExtraFileData(int fileID, int buildID, int type) {
        this.name = String.format("%d_%d.xml", fileID, buildID);
        this.path = "XML";
        this.buildID = buildID;
        this.fileID = fileID;
        this.languageID = null;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    /**
     * Prefixes the language to the ID-based name, so languageID "de" with IDs 12 and 3 gives
     * "de_12_3.xml". A null languageID is formatted as the text "null".
     */
    public ExtraFileData(int fileID, int buildID, String languageID, int type) {
        this.name = String.format("%s_%d_%d.xml", languageID, fileID, buildID);
        this.path = "XML";
        this.buildID = buildID;
        this.fileID = fileID;
        this.languageID = languageID;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public String fullPath() {
        File file = getFile();
        return file.getAbsolutePath();
    }

    /**
     * An empty path resolves the name alone, and any other path is passed along with the name. A
     * null path throws NullPointerException at isEmpty.
     */
    public File getFile() {
        if (this.path.isEmpty()) {
            return GlobalFunctions.getFile(name);
        } else {
            return GlobalFunctions.getFile(this.path, this.name);
        }
    }

    /**
     * Loads the file only when no bytes are cached. If the load returns null, the method returns
     * "" and the cache stays null, so the next call tries the file again.
     */
    public String getUTF8() {
        if (this.fileData == null) {
            this.fileData = GlobalFunctions.openFileAsBytes(this.getFile());
            if (this.fileData == null) {
                return "";
            }
        }
        return new String(this.fileData, StandardCharsets.UTF_8);
    }

    /**
     * Works the same way as getUTF8 and shares its cache, but decodes each byte as one ISO-8859-1
     * character, so no byte sequence is rejected.
     */
    public String getLatin8() {
        if (this.fileData == null) {
            this.fileData = GlobalFunctions.openFileAsBytes(this.getFile());
            if (this.fileData == null) {
                return "";
            }
        }
        return new String(this.fileData, StandardCharsets.ISO_8859_1);
    }

    public boolean validateCrc32() {
        // Always rereads the file, replacing any cached bytes, so the check covers what is on disk
        // now rather than bytes set through setFileData.
        this.fileData = GlobalFunctions.openFileAsBytes(this.getFile());
        if (this.fileData == null) {
            return false;
        }

        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(this.fileData);
        // The stored crc defaults to 0 until setCrc is called. The check only passes when it
        // equals the unsigned 32-bit CRC of the file's bytes.
        return this.crc == crc.getValue();
    }
}
