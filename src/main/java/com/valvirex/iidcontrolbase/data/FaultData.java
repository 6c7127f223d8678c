/*
 * Represents one diagnostic fault with a name, optional code and sub-name, a status byte, mileage
 * and a timestamp, and stores it as a property-list dictionary. For networks other than DS2 and
 * ISO, the constructors split a combined label into code, hex status and name.
 * getFormattedFaultName puts those parts back together for display. isFiltered matches the name
 * against the shared main filter and caches the result until invalidateFilterCache marks it stale.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FaultData implements SerializableData {
    private String faultName;
    private String faultSubName;
    private String faultCode;
    private int faultKM;
    /**
     * Stored in seconds since the epoch; faultDateAsString multiplies it by 1000. The constructors
     * set it to -1.
     */
    private long faultDate;
    private int lastStatus;
    private String faultRawData;
    private boolean isConfirmed;
    /**
     * Both cache flags start false, so isFiltered returns the cached false until
     * invalidateFilterCache has been called at least once.
     */
    private boolean isFilterCacheDirty;
    private boolean filterCache;

    public boolean isFilterCache() {
        return filterCache;
    }

    public boolean isFilterCacheDirty() {
        return isFilterCacheDirty;
    }

    public long getFaultDate() {
        return faultDate;
    }

    public void setFaultDate(final long faultDate) {
        this.faultDate = faultDate;
    }

    /**
     * Formats in the JVM's default time zone, so the default date of -1 prints as one second
     * before the epoch in local time.
     */
    public String faultDateAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.CANADA);
        Date faultDateDate = new Date(faultDate * 1000);
        return sdf.format(faultDateDate);
    }

    /**
     * faultName must be non-null, because the split calls indexOf on it. A null network is not DS2
     * or ISO, so the split still runs.
     */
    public FaultData(final String faultName, final EcuNetwork network) {
        this.faultName = faultName;
        this.faultKM = -1;
        this.faultDate = -1;
        this.faultSubName = null;
        this.faultCode = null;
        setStatusByte(network);
    }

    public FaultData(final EcuNetwork network) {
        this.faultName = "";
        this.faultKM = -1;
        this.faultDate = -1;
        this.faultSubName = null;
        this.faultCode = null;
        setStatusByte(network);
    }

    public void setStatusByte(int value) {
        lastStatus = value;
    }

    // Splits "CODE (SS) name" into fault code, hex status byte and name
    private void setStatusByte(final EcuNetwork network) {
        // indexOf gives -1 when a bracket is missing, so the index becomes 0 and the split is
        // skipped. The network-only constructor always skips it because its name is "". Without a
        // split, lastStatus keeps its default of 0.
        int startIndex = faultName.indexOf("(") + 1;
        int endIndex = faultName.indexOf(")") + 1;
        if (network != EcuNetwork.DS2 && network != EcuNetwork.ISO) {
            if (startIndex > 0 && endIndex > 0) {
                int resultStatus = 0;
                try {
                    // Takes the two characters after "(" as hex. Tracing "P0300 (2F) Misfire"
                    // gives startIndex 7 and endIndex 10, so "2F" parses to 47. Bad hex, or a
                    // label too short for two characters, is caught, and the status stays 0.
                    resultStatus = Integer.parseInt(faultName.subSequence(startIndex, startIndex + 2).toString(), 16);
                } catch (Exception ignored) {
                }
                lastStatus = resultStatus;
                // In the same example, the code is the trimmed text before "(", which is "P0300",
                // and the name is the trimmed text after ")", which is "Misfire". The split
                // happens even when the status failed to parse.
                faultCode = faultName.substring(0, startIndex - 1).trim();
                faultName = faultName.substring(endIndex).trim();
            }
        }
    }

    public void setFaultKM(int value) {
        this.faultKM = value;
    }

    public int getFaultKM() {
        return faultKM;
    }

    public String getFaultName() {
        return faultName;
    }

    public String getFaultSubName() {
        return faultSubName;
    }

    public void setFaultSubName(String faultSubName) {
        this.faultSubName = faultSubName;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * Joins the parts with " - ", leaving out null parts. The example label becomes "P0300 -
     * Misfire (2F)"; with a sub-name it becomes "P0300 - Misfire - Lean (2F)".
     */
    public String getFormattedFaultName() {
        StringBuilder faultNA = new StringBuilder("");
        if (faultCode != null) {
            faultNA.append(faultCode);
            faultNA.append(" - ");
        }
        faultNA.append(faultName);
        if (faultSubName != null) {
            faultNA.append(" - ");
            faultNA.append(faultSubName);
        }
        if (lastStatus != 0) {
            // A status of 0 is left out. Otherwise it is shown as uppercase hex with at least two
            // digits, so 5 shows as "(05)".
            faultNA.append(String.format(Locale.CANADA, " (%02X)", lastStatus));
        }
        return faultNA.toString();
    }

    public void setFaultName(String faultName) {
        this.faultName = faultName;
    }

    /**
     * Java masks the shift distance to its low five bits, so bit 35 acts like bit 3. For example,
     * setting bit 3 on status 0x20 gives 0x28.
     */
    public void setStatusBit(int bit, boolean v) {
        if (v) {
            this.lastStatus |= (1 << bit);
        } else {
            this.lastStatus &= ~(1 << bit);
        }
    }

    public boolean getStatusBit(int bit) {
        return (this.lastStatus & (1 << bit)) != 0;
    }

    public int getRawStatusByte() {
        return this.lastStatus;
    }

    public String getFaultRawData() {
        return this.faultRawData;
    }

    public void setFaultRawData(final String rawData) {
        this.faultRawData = rawData;
    }

    @Override
    public NSDictionary toDictionary() {
        // Only the name, sub-name, code, mileage, status and date are written. The raw data, the
        // confirmed flag and the filter cache are not written, so they are lost after saving and
        // loading.
        NSDictionary diagDict = new NSDictionary();
        diagDict.put("faultName", faultName);
        if (faultSubName != null)
            diagDict.put("faultSubName", faultSubName);
        if (faultCode != null)
            diagDict.put("faultCode", faultCode);

        diagDict.put("faultKm", faultKM);
        diagDict.put("status", lastStatus);
        diagDict.put("faultDate", faultDate);
        return diagDict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        NSString faultNameString = (NSString) dict.objectForKey("faultName");
        if (faultNameString != null) {
            faultName = faultNameString.getContent();
        }

        // faultKm, status and faultDate are read as NSNumber, as toDictionary stores them. A
        // missing key leaves the field unchanged.
        NSNumber faultKMNumber = (NSNumber) dict.objectForKey("faultKm");
        if (faultKMNumber != null) {
            faultKM = faultKMNumber.intValue();
        }

        NSString faultSubNameString = (NSString) dict.objectForKey("faultSubName");
        if (faultSubNameString != null) {
            faultSubName = faultSubNameString.getContent();
        }

        NSString faultCodeString = (NSString) dict.objectForKey("faultCode");
        if (faultCodeString != null) {
            faultCode = faultCodeString.getContent();
        }

        NSNumber statusNumber = (NSNumber) dict.objectForKey("status");
        if (statusNumber != null) {
            lastStatus = statusNumber.intValue();
        }
        NSNumber faultDateNumber = (NSNumber) dict.objectForKey("faultDate");
        if (faultDateNumber != null) {
            faultDate = faultDateNumber.longValue();
        }
    }

    @Override
    public void postInit(SerializableData parent_data) {
        // Sets the mileage to -1 no matter what was loaded and ignores the parent.
        faultKM = -1;
    }

    private boolean validateFilterCache(final boolean rightAnswer) {
        this.filterCache = rightAnswer;
        this.isFilterCacheDirty = false;
        return rightAnswer;
    }

    public void invalidateFilterCache() {
        this.isFilterCacheDirty = true;
    }

    /**
     * Returns the cached answer unless it has been invalidated, so callers must call
     * invalidateFilterCache after the main filter or the fault name changes.
     */
    public boolean isFiltered() {
        if (!isFilterCacheDirty) {
            return filterCache;
        }

        // An empty filter matches every fault. Otherwise the match is a case-insensitive substring
        // test on faultName only, so "mis" matches "Misfire" but a code or sub-name never matches.
        String filter = CarDataModel.getSharedInstance().getMainFilter();
        if (filter.equalsIgnoreCase("")) {
            return validateFilterCache(true);
        }

        if (faultName.toLowerCase().contains(filter.toLowerCase())) {
            return validateFilterCache(true);
        }
        return validateFilterCache(false);
    }

    public boolean isConfirmed() {
        return this.isConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.isConfirmed = confirmed;
    }
}
