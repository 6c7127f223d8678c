/*
 * Holds the state of one connected tool: its Bluetooth handle, connection and readiness flags,
 * binding and owner ids, tuner branding strings, bit-field words for tool state, failures and
 * features, and two maps of user flags keyed by flag code. The constructors set defaults, and the
 * VIN constructor and setVin attach a CarData that is either built fresh (demo) or loaded through
 * the shared CarDataModel. toDictionary and fromDictionary move a subset of the fields to and from
 * a plist NSDictionary under matching keys. Activation checks combine toolStateFlags with the
 * saved data and activation code held by CarDataModel, and online validation is due again seven
 * days after hasOnlineValidated stamps the time.
 */
package com.valvirex.iidcontrolbase.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class DeviceData implements SerializableData {
    private BluetoothDevice device;
    private boolean isConnected;
    private boolean isReady;
    private boolean isV1Ready;
    private boolean isV2Ready;
    /**
     * Held only for callers; this class stores and returns the buffer but never reads or resets
     * it.
     */
    private ByteBuffer inputString;
    private boolean isAutoconnect;
    private boolean isValidatingOnline;
    /**
     * Milliseconds from Calendar.getTimeInMillis(); the starting value 0 makes
     * needOnlineValidation report true as soon as web authentication is enabled, since the current
     * time minus 0 is far above seven days.
     */
    private long lastValidationTime;
    private final boolean isPro;
    private boolean isStolen;

    private boolean toolIsLocked;
    /**
     * Starts at -3 in both constructors, is kept as an int rather than a boolean, and is written
     * to and read from the plist under "isBound".
     */
    private int isBound;
    /**
     * Starts at -1 in both constructors, and is serialized under "ownerUID".
     */
    private int ownerUID;
    private int devSerial;
    private int carSerial;
    private int webBound;
    private int tunerID;
    private String tunerName;
    private String tunerTool;
    private String tunerEmail;
    private String tunerEmailCC;
    private String tunerLogo;
    private String tunerLogoLight;
    /**
     * Zero means no override, and getOverridenTunerID then falls back to tunerID.
     */
    private int overridenTunerID;
    /**
     * Bit field read through the TOOL_STATE_* constants: bits 0x01 to 0x04 are independent flags,
     * 0x40 marks limited mode, and the bits under TOOL_STATE_BOOT_MASK hold one boot-state code.
     */
    private int toolStateFlags;
    private int toolFailFlags;
    private int toolID;

    private String name;
    private VinData vin;
    private CarData car;
    private String deviceDataFile;
    private String deviceMac;

    private int connectionAttempts;
    private long lastMessageTime;

    public static final int TOOL_STATE_VIN_LOCK = 0x01;
    public static final int TOOL_STATE_BACKUP_DONE = 0x02;
    public static final int TOOL_STATE_SCAN_DONE = 0x04;

    /**
     * The codes below are values of the three-bit field under this mask, not separate bits, so
     * they must be compared after masking: for flags 0x19, 0x19 & 0x38 = 0x18, which is
     * HAS_NO_SCAN, while bit 0x01 (VIN lock) is also set. HAS_BOOTED is the field equal to zero.
     */
    public static final int TOOL_STATE_BOOT_MASK = 0x38;
    public static final int TOOL_STATE_LIMITED_MODE = 0x40;
    public static final int TOOL_STATE_HAS_BOOTED = 0x00;
    public static final int TOOL_STATE_HAS_NOT_BOOTED = 0x08;
    public static final int TOOL_STATE_HAS_NO_SCAN = 0x18;
    public static final int TOOL_STATE_HAS_NO_VIN = 0x10;
    public static final int TOOL_STATE_IN_SLEEP = 0x28;
    public static final int TOOL_STATE_HAS_NO_IGNITION = 0x38;

    /**
     * Bits of toolFailFlags; isValid tests only TOOL_FAIL_VEH_NOT_SUPPORTED.
     */
    public static final int TOOL_FAIL_MS_CAN = 0x01;
    public static final int TOOL_FAIL_HS_CAN = 0x02;
    public static final int TOOL_FAIL_VEH_NOT_SUPPORTED = 0x04;
    public static final int TOOL_FAIL_APP_TOO_OLD = 0x08;

    // iid compiled features
    public static final int TOOL_COMPILED_DEBUG_LOG = 0x01;
    public static final int TOOL_COMPILED_LICENSE_MODULE = 0x02;
    public static final int TOOL_COMPILED_THREE_BYTES_LVTIMER = 0x04;
    public static final int TOOL_COMPILED_PATHFINDER_SUPPORT = 0x08;
    public static final int TOOL_COMPILED_ONLINE_TOOL_FLAGS = 0x10;

    /**
     * Bitmasks tested by hasCompileFeature and hasActivedFeature; both start at zero, and the
     * constructors may then set TOOL_ACTIVE_LOGGING in activedFeatures.
     */
    private int compiledFeatures;
    private int activedFeatures;

    /**
     * Maps keyed by UserFlagData.getFlagCode(), as filled by fromDictionary; the getters hand out
     * these same instances, so a caller's edits change what toDictionary later writes.
     */
    private final HashMap<String, UserFlagData> toolFlags;
    private final HashMap<String, UserFlagData> vinFlags;

    public void setError(boolean error) {
        isError = error;
    }

    private boolean isError;

    /**
     * Bit in activedFeatures that both constructors set unless the configured app name matches one
     * of two excluded names.
     */
    public static final int TOOL_ACTIVE_LOGGING = 0x01;

    public static final int TOOL_ACCESS_FULL_CCF = 0x01;
    public static final int TOOL_ACCESS_FULL_LV = 0x02;
    public static final int TOOL_ACCESS_BIG_REFLASH = 0x04;

    public boolean isError() {
        return this.isError;
    }

    public DeviceData(String vin) {
        this(vin, false);
    }

    /**
     * Unlike the no-argument constructor, this one starts with isReady and isV2Ready true and
     * toolStateFlags set to VIN lock, so isFullActivated returns false until the state flags are
     * replaced.
     */
    public DeviceData(String vin, boolean isDemo) {
        isV1Ready = false;
        // Assigned before the car lookup below, because that branch reads isDemo.
        this.isDemo = isDemo;
        isAutoconnect = false;
        isConnected = false;
        isReady = true;
        isV2Ready = true;
        isValidatingOnline = false;
        isPro = false;
        isStolen = false;
        lastMessageTime = 0;
        lastValidationTime = 0;
        devSerial = 0;
        carSerial = 0;
        toolFailFlags = 0;
        connectionAttempts = 0;
        deviceMac = "";
        webBound = 0;
        isBound = -3;
        ownerUID = -1;
        toolID = 0;
        name = null;
        deviceDataFile = null;
        this.vin = VinData.createVin(vin);
        // A demo builds an empty CarData bound to the VIN instead of asking CarDataModel to load
        // one by the unaltered VIN.
        if (this.isDemo) {
            car = new CarData();
            car.setVin(this.vin);
        } else {
            car = CarDataModel.getSharedInstance().loadCar(this.vin.getUnalteredVin());
        }
        toolStateFlags = TOOL_STATE_VIN_LOCK;

        compiledFeatures = 0x00;
        activedFeatures = 0x00;
        toolIsLocked = false;
        tunerEmailCC = null;
        isError = false;

        toolFlags = new HashMap<String, UserFlagData>();
        vinFlags = new HashMap<String, UserFlagData>();

        // The app name is compared without regard to case, so logging stays off for either
        // excluded name in any letter case.
        if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")
                && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail")) {
            activedFeatures |= TOOL_ACTIVE_LOGGING;
        }
    }

    /**
     * Every readiness flag starts false and vin stays null, so the VIN getters return the
     * placeholder string until setVin is called; car is an empty CarData rather than null.
     */
    public DeviceData() {
        Log.d("NEW DEV", "NEW DEV");
        isV1Ready = false;

        isConnected = false;
        isReady = false;
        isV2Ready = false;
        isAutoconnect = false;
        isValidatingOnline = false;
        isPro = false;
        isStolen = false;
        lastMessageTime = 0;
        lastValidationTime = 0;
        devSerial = 0;
        carSerial = 0;
        toolStateFlags = 0;
        toolFailFlags = 0;
        connectionAttempts = 0;
        deviceMac = "";
        webBound = 0;
        isBound = -3;
        ownerUID = -1;
        overridenTunerID = 0;
        toolID = 0;
        name = null;
        deviceDataFile = null;
        vin = null;
        car = new CarData();

        compiledFeatures = 0x00;
        activedFeatures = 0x00;
        toolIsLocked = false;
        tunerEmailCC = null;
        isError = false;

        toolFlags = new HashMap<String, UserFlagData>();
        vinFlags = new HashMap<String, UserFlagData>();

        if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")
                && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail")) {
            activedFeatures |= TOOL_ACTIVE_LOGGING;
        }
    }

    /**
     * True when any bit of the argument is set in compiledFeatures, so a combined argument such as
     * 0x03 passes if either bit is present.
     */
    public boolean hasCompileFeature(int feature) {
        return ((compiledFeatures & feature) > 0) ? true : false;
    }

    /**
     * Same test as hasCompileFeature, applied to activedFeatures.
     */
    public boolean hasActivedFeature(int feature) {
        return ((activedFeatures & feature) > 0) ? true : false;
    }

    /**
     * Builds the key as base, underscore and suffix (base "F" with suffix "1" gives "F_1") and
     * returns false when no flag is stored under that key, otherwise the flag's own isTrue().
     */
    public boolean boolForVINFlag(String flagBaseName, String s) {
        final String flagName = String.format(Locale.CANADA, "%s_%s", flagBaseName, s);

        final UserFlagData flag = vinFlags.get(flagName);

        if (flag == null) {
            return false;
        } else {
            return flag.isTrue();
        }
    }

    public HashMap<String, UserFlagData> getVinFlags() {
        return vinFlags;
    }

    public int getCompiledFeatures() {
        return compiledFeatures;
    }

    public int getActivedFeatures() {
        return activedFeatures;
    }

    public void setCompiledFeatures(int compiledFeatures) {
        this.compiledFeatures = compiledFeatures;
    }

    public void setActivedFeatures(int activedFeatures) {
        this.activedFeatures = activedFeatures;
    }

    private boolean isDemo = false;

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }

    public boolean isValidatingOnline() {
        return isValidatingOnline;
    }

    public void setValidatingOnline(boolean isValidatingOnline) {
        this.isValidatingOnline = isValidatingOnline;
    }

    public long getLastValidationTime() {
        return lastValidationTime;
    }

    public void setLastValidationTime(long lastValidationTime) {
        this.lastValidationTime = lastValidationTime;
    }

    public HashMap<String, UserFlagData> getToolFlags() {
        return toolFlags;
    }

    public boolean isStolen() {
        return isStolen;
    }

    public void setStolen(boolean isStolen) {
        this.isStolen = isStolen;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Logs the new state before storing it.
     */
    public void setConnected(boolean isConnected) {
        AppLogging.log(AppLogging.LOG_GUI, 1,
                isConnected ? "IS CONNECTEd" : "IS NOT CONNECTED");
        this.isConnected = isConnected;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean isReady) {
        this.isReady = isReady;
    }

    public boolean isV1Ready() {
        return isV1Ready;
    }

    public void setV1Ready(boolean v1readystatus) {
        isV1Ready = v1readystatus;
    }

    public boolean isV2Ready() {
        return isV2Ready;
    }

    public void setV2Ready(boolean isV2Ready) {
        this.isV2Ready = isV2Ready;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public ByteBuffer getInputString() {
        return inputString;
    }

    public void setInputString(ByteBuffer inputString) {
        this.inputString = inputString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDevSerial() {
        return devSerial;
    }

    public void setDevSerial(int devSerial) {
        this.devSerial = devSerial;
    }

    public int getCarSerial() {
        return carSerial;
    }

    public void setCarSerial(int carSerial) {
        this.carSerial = carSerial;
    }

    public String getDeviceDataFile() {
        return deviceDataFile;
    }

    public void setDeviceDataFile(String deviceDataFile) {
        this.deviceDataFile = deviceDataFile;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * With no VIN set, returns a placeholder padded with spaces to 17 characters, the length of a
     * standard VIN, so fixed-width callers still get a full-length string.
     */
    public String getAlteredVin() {
        if (vin == null) {
            return ("INVALID VIN      ");
        }
        return (vin.getAlteredVin());
    }

    public String getUnalteredVin() {
        if (vin == null) {
            return ("INVALID VIN      ");
        }
        return (vin.getUnalteredVin());
    }

    public CarData getCar() {
        return car;
    }

    /**
     * Replaces the VIN and reloads the car the same way the VIN constructor does, dropping the
     * previous CarData.
     */
    public void setVin(String vin) {
        this.vin = VinData.createVin(vin);
        if (isDemo) {
            car = new CarData();
            car.setVin(this.vin);
        } else {
            car = CarDataModel.getSharedInstance().loadCar(this.vin.getUnalteredVin());
        }
    }

    public int getWebBound() {
        return webBound;
    }

    public void setWebBound(int isWebBound) {
        webBound = isWebBound;
    }

    public int getBound() {
        return isBound;
    }

    public void setBound(int isBound) {
        this.isBound = isBound;
    }

    public int getOwnerUID() {
        return ownerUID;
    }

    public void setOwnerUID(int ownerUID) {
        this.ownerUID = ownerUID;
    }

    public int getToolID() {
        return toolID;
    }

    public void setToolID(int toolID) {
        this.toolID = toolID;
    }

    public int getToolStateFlags() {
        return toolStateFlags;
    }

    public void setToolStateFlags(int toolStateFlags) {
        this.toolStateFlags = toolStateFlags;
    }

    public int getToolFailFlags() {
        return toolFailFlags;
    }

    public void setToolFailFlags(int toolFailFlags) {
        this.toolFailFlags = toolFailFlags;
    }

    public int getTunerID() {
        return tunerID;
    }

    /**
     * With tunerID 12 and no override (0) this returns 12; after setOverridenTunerID(7) it returns
     * 7.
     */
    public int getOverridenTunerID() {
        if (overridenTunerID == 0)
            return tunerID;
        return overridenTunerID;
    }

    public void setOverridenTunerID(int id) {
        overridenTunerID = id;
    }

    public void setTunerID(int tunerID) {
        this.tunerID = tunerID;
    }

    public String getTunerName() {
        return tunerName;
    }

    public void setTunerName(String tunerName) {
        this.tunerName = tunerName;
    }

    public String getTunerTool() {
        return tunerTool;
    }

    public void setTunerTool(String tunerTool) {
        this.tunerTool = tunerTool;
    }

    public String getTunerEmail() {
        return tunerEmail;
    }

    public void setTunerEmail(String tunerEmail) {
        this.tunerEmail = tunerEmail;
    }

    public String getTunerEmailCC() {
        return tunerEmailCC;
    }

    public void setTunerEmailCC(String tunerEmailCC) {
        this.tunerEmailCC = tunerEmailCC;
    }

    public String getTunerLogo() {
        return tunerLogo;
    }

    public void setTunerLogo(String tunerLogo) {
        this.tunerLogo = tunerLogo;
    }

    public String getTunerLogoLight() {
        return tunerLogoLight;
    }

    public void setTunerLogoLight(String tunerLogoLight) {
        this.tunerLogoLight = tunerLogoLight;
    }

    public boolean isToolIsLocked() {
        return toolIsLocked;
    }

    public void setToolIsLocked(boolean toolIsLocked) {
        this.toolIsLocked = toolIsLocked;
    }

    ///////////////////////////
    public boolean isFullActivated() {
        if (isLimitedPro() == true)
            return (false); // limited Pro is not considered fully activated
        if ((toolStateFlags & (TOOL_STATE_VIN_LOCK | TOOL_STATE_LIMITED_MODE)) > 0) {
            return (false); // not fully activated
        }
        return (true);
    }

    public boolean isLimitedPro() {
        // Prefers the currently saved data and falls back to the newer saved data only when the
        // current one is null.
        DeviceSaveData currentBike = CarDataModel.getSharedInstance().getCurrentlySavedData();
        String activeBike = CarDataModel.getSharedInstance().getActivationCode();
        if (currentBike == null) {
            currentBike = CarDataModel.getSharedInstance().getNewerSavedData();
        }
        if (currentBike == null) {
            return (false); // can not be a pro if this info is not available
        }

        if (activeBike == null) {
            return (false); // can not be a pro if this info is not available
        }
        // For a pro save, an activation code starting with '0' counts as inactive (see
        // isInactivePro), one starting with 'A' counts as neither, and any other first character
        // counts as limited; an empty code gives false.
        if ((currentBike.isProCode() == true) && (activeBike.length() > 0) &&
                (activeBike.charAt(0) != 'A')
                && (activeBike.charAt(0) != '0')) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Same lookup as isLimitedPro, but true only for a pro save whose activation code starts with
     * '0'.
     */
    public boolean isInactivePro() {
        DeviceSaveData currentBike = CarDataModel.getSharedInstance().getCurrentlySavedData();
        String activeBike = CarDataModel.getSharedInstance().getActivationCode();
        if (currentBike == null) {
            currentBike = CarDataModel.getSharedInstance().getNewerSavedData();
        }
        if (currentBike == null) {
            return (false); // can not be a pro if this info is not available
        }

        if (activeBike == null) {
            return (false); // can not be a pro if this info is not available
        }

        if ((currentBike.isProCode() == true) && (activeBike.length() > 0) &&
                (activeBike.charAt(0) == '0')) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * The second attempt marks the device ready; later attempts leave isReady alone while the
     * counter keeps growing until clearConnectionAttempts resets it, after which two more attempts
     * are needed again.
     */
    public void incrementConnectionAttempts() {
        connectionAttempts++;

        if (connectionAttempts == 2) {
            isReady = true;
        }
    }

    public void clearConnectionAttempts() {
        connectionAttempts = 0;
    }

    /**
     * Writes identity, binding and tuner fields plus both flag maps; connection state, state and
     * fail flags, feature masks, webBound, overridenTunerID, the VIN and the car are not written.
     */
    public NSDictionary toDictionary() {
        NSDictionary deviceDict = new NSDictionary();

        deviceDict.put("name", name);
        deviceDict.put("devSerial", devSerial);
        deviceDict.put("carSerial", carSerial);

        // Optional strings are added only when non-null, so fromDictionary leaves the matching
        // field untouched when the key is absent.
        if (deviceDataFile != null) {
            deviceDict.put("devicedataFile", deviceDataFile);
        }

        deviceDict.put("deviceMac", deviceMac);

        deviceDict.put("tunerId", tunerID);
        deviceDict.put("isBound", isBound);
        deviceDict.put("ownerUID", ownerUID);
        deviceDict.put("toolID", toolID);

        if (tunerName != null) {
            deviceDict.put("tunerName", tunerName);
        }
        if (tunerTool != null) {
            deviceDict.put("tunerTool", tunerTool);
        }
        if (tunerLogo != null) {
            deviceDict.put("tunerLogo", tunerLogo);
        }
        if (tunerEmail != null) {
            deviceDict.put("tunerEmail", tunerEmail);
        }
        if (tunerEmailCC != null) {
            deviceDict.put("tunerEmailCC", tunerEmailCC);
        }
        if (tunerLogoLight != null) {
            deviceDict.put("tunerLogoLight", tunerLogoLight);
        }
        deviceDict.put("toolIsLocked", toolIsLocked);

        // tool active features
        Collection<UserFlagData> ls = toolFlags.values();
        NSDictionary[] a2 = new NSDictionary[ls.size()];
        int k = 0;
        for (UserFlagData d : ls) {
            a2[k] = d.toDictionary();
            k++;
        }
        NSArray array = new NSArray(a2);
        deviceDict.put("toolFlags", array);

        // vin active features
        ls = vinFlags.values();
        a2 = new NSDictionary[ls.size()];
        k = 0;
        for (UserFlagData d : ls) {
            a2[k] = d.toDictionary();
            k++;
        }
        array = new NSArray(a2);
        deviceDict.put("vinFlags", array);

        return deviceDict;
    }

    /**
     * Every key is optional, and an absent key leaves the current value in place; each value is
     * cast to the expected plist type, so a value of another type throws ClassCastException.
     */
    public void fromDictionary(NSDictionary data) {
        NSString nameNS = (NSString) data.objectForKey("name");
        if (nameNS != null) {
            name = nameNS.getContent();
        }
        NSNumber nPtr = (NSNumber) data.objectForKey("devSerial");
        if (nPtr != null) {
            // The value passes through a short cast, so anything above 32767 wraps: 40000 becomes
            // 40000 - 65536 = -25536.
            this.devSerial = (short) nPtr.intValue();
        }

        nPtr = (NSNumber) data.objectForKey("carSerial");
        if (nPtr != null) {
            this.carSerial = nPtr.intValue();
        }

        NSString nStr = (NSString) data.objectForKey("devicedataFile");
        if (nStr != null) {
            deviceDataFile = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("deviceMac");
        if (nStr != null) {
            this.deviceMac = nStr.toString();
        }

        nPtr = (NSNumber) data.objectForKey("tunerId");
        if (nPtr != null) {
            tunerID = nPtr.intValue();
        }

        nStr = (NSString) data.objectForKey("tunerName");
        if (nStr != null) {
            tunerName = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("tunerTool");
        if (nStr != null) {
            tunerTool = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("tunerLogo");
        if (nStr != null) {
            tunerLogo = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("tunerLogoLight");
        if (nStr != null) {
            tunerLogoLight = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("tunerEmail");
        if (nStr != null) {
            tunerEmail = nStr.getContent();
        }

        nStr = (NSString) data.objectForKey("tunerEmailCC");
        if (nStr != null) {
            tunerEmailCC = nStr.getContent();
        }

        nPtr = (NSNumber) data.objectForKey("isBound");
        if (nPtr != null) {
            isBound = nPtr.intValue();
        }

        nPtr = (NSNumber) data.objectForKey("ownerUID");
        if (nPtr != null) {
            ownerUID = nPtr.intValue();
        }

        nPtr = (NSNumber) data.objectForKey("toolID");
        if (nPtr != null) {
            toolID = nPtr.intValue();
        }

        NSNumber nNum = (NSNumber) data.objectForKey("toolIsLocked");
        if (nNum != null) {
            toolIsLocked = nNum.boolValue();
        }

        // A present array replaces the whole map, while an absent key keeps the existing entries;
        // two entries with the same flag code leave only the later one.
        NSArray ns = (NSArray) data.get("toolFlags");
        if (ns != null) {
            toolFlags.clear();
            for (int i = 0; i < ns.count(); i++) {
                UserFlagData uf = new UserFlagData();
                uf.fromDictionary((NSDictionary) ns.objectAtIndex(i));
                toolFlags.put(uf.getFlagCode(), uf);
            }

        }

        ns = (NSArray) data.get("vinFlags");
        if (ns != null) {
            vinFlags.clear();
            for (int i = 0; i < ns.count(); i++) {
                UserFlagData uf = new UserFlagData();
                uf.fromDictionary((NSDictionary) ns.objectAtIndex(i));
                vinFlags.put(uf.getFlagCode(), uf);
            }
        }
    }

    public boolean isAutoconnect() {
        return isAutoconnect;
    }

    public void setAutoconnect(boolean isAutoconnect) {
        this.isAutoconnect = isAutoconnect;
    }

    /**
     * Requires readiness, no vehicle-not-supported failure and a boot field of zero: state 0x41
     * passes (VIN lock and limited mode are outside the mask), but 0x08 (not booted) fails.
     */
    public boolean isValid() {
        return isReady()
                && (getToolFailFlags() & TOOL_FAIL_VEH_NOT_SUPPORTED) == 0
                && (getToolStateFlags() & TOOL_STATE_BOOT_MASK) == 0;
    }

    /**
     * With web authentication disabled this always returns false and never looks at the clock.
     */
    public boolean needOnlineValidation() {
        if (!GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            return false;
        }
        final Calendar calendar = Calendar.getInstance();
        // 7 days
        if ((calendar.getTimeInMillis() - lastValidationTime) > 7 * 24 * 60 * 60 * 1000)
            return true;
        return false;
    }

    /**
     * Stamps the current time so that needOnlineValidation stays false for the next seven days.
     */
    public void hasOnlineValidated() {
        final Calendar calendar = Calendar.getInstance();
        lastValidationTime = calendar.getTimeInMillis();
    }

    public void postInit(SerializableData pListData) {
    }
}
