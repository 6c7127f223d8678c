/*
 * Holds a device's firmware identity and saved file revisions and converts them to and from a
 * property-list dictionary. There are ten integer IDs in build/file pairs, four firmware text
 * fields and an owner number, plus a delegate reference that is never serialized. toDictionary
 * writes every integer and every non-null string under its own key. fromDictionary reads the same
 * keys back and leaves a field untouched when its key is absent. postInit then copies the delegate
 * from the parent object.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class DeviceSaveData implements SerializableData {
    /**
     * Each of the five groups (firm, fault, menu, LV, CCF) has a build ID and a file ID, and all
     * ten default to 0, which is what a fresh object writes out.
     */
    private int firmBuildId = 0;
    private int firmFileId = 0;
    private int faultBuildId = 0;
    private int faultFileId = 0;
    private int menuBuildId = 0;
    private int menuFileId = 0;
    private int LVBuildId = 0;
    private int LVFileId = 0;
    private int CCFBuildId = 0;
    private int CCFFileId = 0;

    /**
     * The strings start as "" rather than null, so isProCode can call equalsIgnoreCase without a
     * null check and toDictionary writes all four keys by default.
     */
    private String deviceFirmName = "";
    private String deviceFirmCode = "";
    private String deviceFirmDate = "";
    private String deviceFirmVersion = "";
    /**
     * Has no getter or setter, so it is only changed through fromDictionary, and it keeps -1 when
     * the dictionary has no "deviceOwner" key.
     */
    private int deviceOwner = -1;

    /**
     * Not written by toDictionary or read by fromDictionary; its only assignment here is in
     * postInit.
     */
    private CarChangesDelegate delegate;

    public int getFirmFileId() {
        return firmFileId;
    }

    public void setFirmFileId(int firmFileId) {
        this.firmFileId = firmFileId;
    }

    public int getFirmBuildId() {
        return firmBuildId;
    }

    public void setFirmBuildId(int firmBuildId) {
        this.firmBuildId = firmBuildId;
    }

    public int getFaultFileId() {
        return faultFileId;
    }

    public void setFaultFileId(int faultFileId) {
        this.faultFileId = faultFileId;
    }

    public int getFaultBuildId() {
        return faultBuildId;
    }

    public void setFaultBuildId(int faultBuildId) {
        this.faultBuildId = faultBuildId;
    }

    public int getMenuFileId() {
        return menuFileId;
    }

    public void setMenuFileId(int menuFileId) {
        this.menuFileId = menuFileId;
    }

    public int getMenuBuildId() {
        return menuBuildId;
    }

    public void setMenuBuildId(int menuBuildId) {
        this.menuBuildId = menuBuildId;
    }

    public int getLVFileId() {
        return LVFileId;
    }

    public void setLVFileId(int LVFileId) {
        this.LVFileId = LVFileId;
    }

    public int getLVBuildId() {
        return LVBuildId;
    }

    public void setLVBuildId(int LVBuildId) {
        this.LVBuildId = LVBuildId;
    }

    public int getCCFFileId() {
        return CCFFileId;
    }

    public void setCCFFileId(int CCFFileId) {
        this.CCFFileId = CCFFileId;
    }

    public int getCCFBuildId() {
        return CCFBuildId;
    }

    public void setCCFBuildId(int CCFBuildId) {
        this.CCFBuildId = CCFBuildId;
    }

    public String getDeviceFirmName() {
        return this.deviceFirmName;
    }

    public void setDeviceFirmName(String deviceFirmName) {
        this.deviceFirmName = deviceFirmName;
    }

    public String getDeviceFirmCode() {
        return this.deviceFirmCode;
    }

    public void setDeviceFirmCode(String deviceFirmCode) {
        this.deviceFirmCode = deviceFirmCode;
    }

    public String getDeviceFirmDate() {
        return this.deviceFirmDate;
    }

    public void setDeviceFirmDate(String deviceFirmDate) {
        this.deviceFirmDate = deviceFirmDate;
    }

    public String getDeviceFirmVersion() {
        return this.deviceFirmVersion;
    }

    public void setDeviceFirmVersion(String deviceFirmVersion) {
        this.deviceFirmVersion = deviceFirmVersion;
    }

    /**
     * Matches the firmware code against two literal codes ignoring case, so "hrp", "HRP" and "Irp"
     * all give true. It needs a non-null code, which holds unless setDeviceFirmCode was given
     * null.
     */
    public boolean isProCode() {
        if (this.deviceFirmCode.equalsIgnoreCase("HRP")) {
            return true;
        }

        if (this.deviceFirmCode.equalsIgnoreCase("IRP")) {
            return true;
        }
        return false;
    }

    @Override
    public NSDictionary toDictionary() {
        // dd-plist's put wraps each int in an NSNumber and each String in an NSString, and these
        // are the types fromDictionary casts back to. Writing an object and reading the result
        // into a fresh instance therefore restores every field except the delegate.
        NSDictionary deviceInfoDict = new NSDictionary();
        deviceInfoDict.put("firmBuildId", firmBuildId);
        deviceInfoDict.put("firmFileId", firmFileId);
        deviceInfoDict.put("faultBuildId", faultBuildId);
        deviceInfoDict.put("faultFileId", faultFileId);
        deviceInfoDict.put("menuBuildId", menuBuildId);
        deviceInfoDict.put("menuFileId", menuFileId);
        deviceInfoDict.put("LVBuildId", LVBuildId);
        deviceInfoDict.put("LVFileId", LVFileId);
        deviceInfoDict.put("CCFBuildId", CCFBuildId);
        deviceInfoDict.put("CCFFileId", CCFFileId);
        deviceInfoDict.put("deviceOwner", deviceOwner);

        // A string is only null after a setter was passed null. Its key is then left out, so a
        // later fromDictionary keeps whatever value the target object already holds.
        if (deviceFirmName != null)
            deviceInfoDict.put("deviceFirmName", deviceFirmName);
        if (deviceFirmCode != null)
            deviceInfoDict.put("deviceFirmCode", deviceFirmCode);
        if (deviceFirmDate != null)
            deviceInfoDict.put("deviceFirmDate", deviceFirmDate);
        if (deviceFirmVersion != null)
            deviceInfoDict.put("deviceFirmVersion", deviceFirmVersion);

        return deviceInfoDict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A missing key leaves its field unchanged. A value of another plist type throws
        // ClassCastException at the cast.
        NSString deviceFirmNameString = (NSString) dict.objectForKey("deviceFirmName");
        if (deviceFirmNameString != null) {
            deviceFirmName = deviceFirmNameString.getContent();
        }

        NSString deviceFirmDateStrinng = (NSString) dict.objectForKey("deviceFirmDate");
        if (deviceFirmDateStrinng != null) {
            deviceFirmDate = deviceFirmDateStrinng.getContent();
        }

        NSString deviceFirmCodeString = (NSString) dict.objectForKey("deviceFirmCode");
        if (deviceFirmCodeString != null) {
            deviceFirmCode = deviceFirmCodeString.getContent();
        }

        NSString deviceFirmVersionString = (NSString) dict.objectForKey("deviceFirmVersion");
        if (deviceFirmVersionString != null) {
            deviceFirmVersion = deviceFirmVersionString.getContent();
        }

        // intValue converts the stored plist number to int. The integer fields are read in the
        // same order toDictionary wrote them, though the order has no effect because each key is
        // independent.
        NSNumber firmBuildIdNumber = (NSNumber) dict.objectForKey("firmBuildId");
        if (firmBuildIdNumber != null)
            firmBuildId = firmBuildIdNumber.intValue();
        NSNumber firmFileIdNumber = (NSNumber) dict.objectForKey("firmFileId");
        if (firmFileIdNumber != null)
            firmFileId = firmFileIdNumber.intValue();
        NSNumber faultBuildIdNumber = (NSNumber) dict.objectForKey("faultBuildId");
        if (faultBuildIdNumber != null)
            faultBuildId = faultBuildIdNumber.intValue();
        NSNumber faultFileIdNumber = (NSNumber) dict.objectForKey("faultFileId");
        if (faultFileIdNumber != null)
            faultFileId = faultFileIdNumber.intValue();
        NSNumber menuBuildIdNumber = (NSNumber) dict.objectForKey("menuBuildId");
        if (menuBuildIdNumber != null)
            menuBuildId = menuBuildIdNumber.intValue();
        NSNumber menuFileIdNumber = (NSNumber) dict.objectForKey("menuFileId");
        if (menuFileIdNumber != null)
            menuFileId = menuFileIdNumber.intValue();
        NSNumber LVBuildIdNumber = (NSNumber) dict.objectForKey("LVBuildId");
        if (LVBuildIdNumber != null)
            LVBuildId = LVBuildIdNumber.intValue();
        NSNumber LVFileIdNumber = (NSNumber) dict.objectForKey("LVFileId");
        if (LVFileIdNumber != null)
            LVFileId = LVFileIdNumber.intValue();
        NSNumber CCFBuildIdNumber = (NSNumber) dict.objectForKey("CCFBuildId");
        if (CCFBuildIdNumber != null)
            CCFBuildId = CCFBuildIdNumber.intValue();
        NSNumber CCFFileIdNumber = (NSNumber) dict.objectForKey("CCFFileId");
        if (CCFFileIdNumber != null)
            CCFFileId = CCFFileIdNumber.intValue();

        // Without this key the default owner of -1 survives loading.
        NSNumber deviceOwnerNumber = (NSNumber) dict.objectForKey("deviceOwner");
        if (deviceOwnerNumber != null) {
            deviceOwner = deviceOwnerNumber.intValue();
        }
    }

    @Override
    public void postInit(SerializableData parent_data) {
        // The parent must be a DeviceSaveData, or the cast throws ClassCastException. Only the
        // delegate reference is shared; the parent's IDs and strings are not copied.
        delegate = ((DeviceSaveData) parent_data).delegate;
    }
}
