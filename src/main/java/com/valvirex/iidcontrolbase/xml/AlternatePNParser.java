package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;

/**
 * Reads alternate_comp_names.txt: the name under which a component part number is also known,
 * shown beside the part number the ECU reports (RuleInterpreter.alternateTextForValue).
 *
 * <p>Format: one entry per line, "PART_NUMBER=ALTERNATE"; whitespace around either side is
 * ignored, as are empty lines and lines starting with '#'. A line without '=' or with an empty
 * side is skipped. A later entry for the same part number replaces the earlier one.</p>
 */
public class AlternatePNParser {

    /**
     * Stores every entry of the text.
     *
     * @param data The file text; null or empty stores nothing.
     * @return The number of entries stored.
     */
    public int parseFile(String data) {
        int count = 0;

        if (data == null) {
            return count;
        }

        for (String line : data.split("\r?\n")) {
            String entry = line.trim();

            if (entry.length() == 0 || entry.startsWith("#")) {
                continue;
            }

            int separator = entry.indexOf('=');
            if (separator <= 0) {
                continue;
            }

            String partNumber = entry.substring(0, separator).trim();
            String alternate = entry.substring(separator + 1).trim();

            if (partNumber.length() == 0 || alternate.length() == 0) {
                continue;
            }

            RuleInterpreter.setAlternateTextForValue(partNumber, alternate);
            count++;
        }

        return count;
    }
}
