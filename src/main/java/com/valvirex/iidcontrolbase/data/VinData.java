/*
 * Wraps one VIN string, checks its form and decodes it against the shared vehicle definitions from
 * CarDataModel. createVin sets validity and runs interpretVIN, which stores the first matching
 * definition and the characters it extracts. The display, platform, year and info accessors call
 * interpretVIN again, so decoding is retried until a definition matches. Fixed 17-character
 * strings are returned instead of the VIN for the bootloader marker or an invalid VIN.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.Locale;

public class VinData {
    private static final int VIN_INFO_YEAR = 0;
    private static final int VIN_INFO_ENGINE = 1;
    private static final int VIN_INFO_COUNTRY = 2;
    private static final int VIN_INFO_TRANSMISSION = 3;
    public static final int VIN_INFO_TRIM = 4;
    private static final int VIN_INFO_BODY = 5;

    /**
     * vehicleYear indexes this table by the year letter minus 'A' and adds the entry to 2000.
     */
    private final int[] yearsOffset = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 0, 18, 19, 20, 21,
            22, 0, 23, 0, 24, 25, 26, 0, 27, 28, 29, 30, 32};

    private String vin;
    private boolean isValid;
    private boolean isInterpreted;
    /**
     * Holds the extracted characters as char codes, indexed by the VIN_INFO constants; it stays
     * null until interpretVIN runs on a valid VIN.
     */
    public int[] vinInfos;
    private VehicleVinData vehicle;

    public boolean getValid() {
        return isValid;
    }

    /**
     * The bootloader marker is returned first, before validity is checked; a valid VIN has its
     * last six characters replaced by zeros when the user setting asks for it.
     */
    public String getAlteredVin() {
        if (vin.equalsIgnoreCase(" IN BOOTLOADER   ")) {
            return vin;
        }
        if (!isValid) {
            return "INVALID VIN      ";
        }
        if (GlobalFunctions.userWantsVINObfuscated()) {
            return String.format("%s%s", vin.substring(0, 11), "000000");
        }
        return vin;
    }

    public String getUnalteredVin() {
        if (vin.equalsIgnoreCase(" IN BOOTLOADER   ")) {
            return vin;
        }
        if (!isValid) {
            return "INVALID VIN      ";
        }
        return vin;
    }

    public static VinData createVin(String vinName) {
        VinData vin = new VinData();
        vin.vin = vinName;
        // Valid means exactly 17 characters drawn from uppercase letters, digits and lowercase x.
        vin.isValid = vinName.matches("[xA-Z0-9]{17}");
        vin.interpretVIN();
        return vin;
    }

    /**
     * A successful decode is cached, so later calls return true at once. A failed one is not
     * cached, so each later call searches again with whatever definitions exist then. The first
     * definition whose testVin passes wins.
     */
    public boolean interpretVIN() {
        if (isInterpreted) {
            return true;
        }
        if (vin == null || !isValid) {
            return false;
        }
        vinInfos = new int[6];
        vinInfos[VIN_INFO_COUNTRY] = 0;
        vinInfos[VIN_INFO_TRANSMISSION] = 0;
        vinInfos[VIN_INFO_TRIM] = 0;
        vinInfos[VIN_INFO_BODY] = 0;
        vinInfos[VIN_INFO_ENGINE] = 0;
        vinInfos[VIN_INFO_YEAR] = 0;
        if (CarDataModel.getSharedInstance().getVehicleDefinitions().size() > 0) {
            for (VehicleVinData vehicle : CarDataModel.getSharedInstance().getVehicleDefinitions()) {
                if (vehicle.testVin(this.vin)) {
                    vinInfos[VIN_INFO_COUNTRY] = vehicle.extractInfo(vehicle.getCountryPos(), vin);
                    vinInfos[VIN_INFO_TRIM] = vehicle.extractInfo(vehicle.getTrimPos(), vin);
                    vinInfos[VIN_INFO_TRANSMISSION] = vehicle.extractInfo(vehicle
                            .getTransmissionPos(), vin);
                    vinInfos[VIN_INFO_BODY] = vehicle.extractInfo(vehicle.getBodyPos(), vin);
                    vinInfos[VIN_INFO_ENGINE] = vehicle.extractInfo(vehicle.getEnginePos(), vin);
                    vinInfos[VIN_INFO_YEAR] = vehicle.extractInfo(vehicle.getYearPos(), vin);
                    this.vehicle = vehicle;
                    isInterpreted = true;
                    return true;
                }
            }
        }
        return false;
    }

    public String vehicleDisplayName() {
        if (!isValid || !interpretVIN()) {
            return GlobalFunctions.appContext.getResources()
                    .getString(R.string.unsupported_vehicle);
        }
        int year = vehicleYear();
        // Includes the platform code when it is non-empty, e.g. code P1, name Sedan and year 2005
        // give P1 - Sedan 2005.
        if (vehicle.getCode().length() != 0) {
            return String.format(Locale.CANADA, "%s - %s %d", vehicle.getCode(),
                    vehicle.getName(), year);
        }
        return String.format(Locale.CANADA, "%s %d", vehicle.getName(), year);
    }

    public String vehiclePlatform() {
        if (!isValid || !interpretVIN()) {
            return "";
        }
        return vehicle.getCode();
    }

    public int vehicleYear() {
        // Stays 2042 when the VIN is invalid or undecoded, or when its year character is neither a
        // digit nor an uppercase letter. A digit gives 2000 plus its value, so 5 gives 2005.
        int offset = 2042;
        if (isValid && interpretVIN()) {
            int D = vinInfos[VIN_INFO_YEAR];
            if (D >= '0' && D <= '9') {
                offset = D - '0' + 2000;
            } else {
                D = D - 'A';
                if (D >= 0 && D < 26) {
                    offset = yearsOffset[D] + 2000;
                }
            }
        }
        return offset;
    }

    public int vehicleNumber() {
        if (!isValid) {
            return 0;
        }
        // Parses the last six characters as an integer; any non-digit, such as a lowercase x,
        // makes the parse fail and the result is -1.
        String serial = vin.substring(11);
        try {
            return Integer.parseInt(serial);
        } catch (Exception e) {
            return -1;
        }
    }

    public int vinInfoOfType(int type) {
        if (!isValid || !interpretVIN() || type < 0 || type >= vinInfos.length) {
            return 0;
        }
        return vinInfos[type];
    }

    public boolean isMadeUpVIN() {
        if (isValid) {
            // Requires the sixth and seventh characters to be XX in either case and the serial to
            // be zero. A serial that is not numeric also leaves serialNumber at 0.
            String positions = getUnalteredVin().substring(5, 7);
            String serial = getUnalteredVin().substring(11, 17);
            int serialNumber = 0;
            try {
                serialNumber = Integer.parseInt(serial);
            } catch (Exception e) {
            }
            return positions.equalsIgnoreCase("XX") && serialNumber == 0;
        }
        return false;
    }
}
