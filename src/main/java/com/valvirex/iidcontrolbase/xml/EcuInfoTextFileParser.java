package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads ECU identification text, in the form CarDataModel.ecuInfoDataAsString writes with mode 2
 * (the app's ECU info upload), into the current info of the ECUs prepared for reflash; the app
 * uses it (ecuinfosample2.txt) in place of reading the ECUs when fake ECU info is on.
 *
 * <pre>
 * 2$$$uid|||ECU name|||VIN|||serial|||61713$$68123456AA|||61714$$68123457AB...$$$uid|||...
 * </pre>
 * <p>The text starts with the mode; each "$$$" block is one ECU: the user id, the ECU name (as
 * the ECU reports it), the VIN and the serial ("-" for none), then "|||"-separated entries
 * "DID$$part number" with the DID as a decimal number (61713 is 0xF111). The entries for the DIDs
 * F111, F191 (hardware), F112, F113 (assembly), F122, F188 (strategy), F124, F125, F126
 * (calibration), F120, F108 (signal), F190 (VIN) and F18C (serial) are stored under the labels
 * the tool reading uses ("Hardware (F111)", ...); entries keyed by anything else (part codes)
 * are skipped. A block is matched to a reflash ECU by name, then by ECU code, case ignored;
 * blocks matching no ECU are skipped.</p>
 */
public class EcuInfoTextFileParser {
    private static final int[] DIDS = {0xF111, 0xF191, 0xF112, 0xF113, 0xF122, 0xF188, 0xF124, 0xF125, 0xF126, 0xF120, 0xF108, 0xF190, 0xF18C};
    private static final String[] LABELS = {"Hardware (F111)", "Hardware (F191)", "Assembly (F112)", "Assembly (F113)",
            "Strategy (F122)", "Strategy (F188)", "Calibration (F124)", "Calibration (F125)", "Calibration (F126)",
            "Signal (F120)", "Signal (F108)", "VIN (F190)", "Serial (F18C)"};

    /**
     * Stores the info of every block into its ECU.
     *
     * @param data The text.
     * @return true when at least one block was stored into an ECU.
     */
    public boolean parseTextFile(String data) {
        if (data == null || data.trim().length() == 0) {
            return false;
        }

        String[] blocks = data.trim().split("\\$\\$\\$");
        boolean stored = false;

        // Block 0 is the mode.
        for (int i = 1; i < blocks.length; i++) {
            String[] fields = blocks[i].split("\\|\\|\\|");
            if (fields.length < 4) {
                continue;
            }

            EcuData ecu = ecuNamed(fields[1].trim());
            if (ecu == null) {
                continue;
            }

            for (int f = 4; f < fields.length; f++) {
                String[] entry = fields[f].split("\\$\\$", 2);
                if (entry.length != 2) {
                    continue;
                }

                int did;
                try {
                    did = Integer.parseInt(entry[0].trim());
                } catch (NumberFormatException e) {
                    continue;
                }

                storePart(ecu, did, entry[1].trim());
            }

            if (!fields[2].trim().equals("-") && fields[2].trim().length() != 0) {
                storePart(ecu, 0xF190, fields[2].trim());
            }
            if (!fields[3].trim().equals("-") && fields[3].trim().length() != 0) {
                storePart(ecu, 0xF18C, fields[3].trim());
            }

            stored = true;
        }

        return stored;
    }

    private static EcuData ecuNamed(String name) {
        ArrayList<EcuData> ecus = CarDataModel.getSharedInstance().getEcusReflash();

        for (EcuData ecu : ecus) {
            if (ecu.getEcuName() != null && ecu.getEcuName().trim().equalsIgnoreCase(name)) {
                return ecu;
            }
        }

        for (EcuData ecu : ecus) {
            if (ecu.getEcuCode() != null && ecu.getEcuCode().trim().equalsIgnoreCase(name)) {
                return ecu;
            }
        }

        return null;
    }

    private static void storePart(EcuData ecu, int did, String partNumber) {
        for (int i = 0; i < DIDS.length; i++) {
            if (DIDS[i] == did) {
                VehPartData part = new VehPartData();
                part.setPartName(LABELS[i]);
                part.setPartNumber(partNumber);
                part.setPartNumberAlt(RuleInterpreter.alternateTextForValue(partNumber));
                part.setMemoryID(String.format(Locale.CANADA, "%04X", did));
                ecu.getCurrentInfo().put(LABELS[i], part);
                return;
            }
        }
    }
}
