package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Decides whether one rule of an assembly's ruleset holds for the connected vehicle.
 *
 * <p>A rule (RuleData, from an assembly file's {@code <rule rtype rstype rvalue rop>}) names what
 * it checks by its type, optionally refined by its subtype, and gives the value required and an
 * operator. The interpreter for a rule is looked up in CarDataModel's rule interpreters, which
 * RuleXMLParser fills from reflash_rules.xml (this class) and vin_variants.xml
 * (VINRuleInterpreter), under the key "TYPE/SUBTYPE" first and then "TYPE" (keys are upper
 * case).</p>
 *
 * <p>The interpreter finds the vehicle's value for the rule, from its source:</p>
 * <ul>
 * <li>{@link #SOURCE_FIXED} ("fixed"): a value the file gives for every vehicle, for instance a
 * qualifier that is off (VAL_FALSE).</li>
 * <li>{@link #SOURCE_MODULE} ("module"): the rule value is a module code; the rule holds when the
 * vehicle reported that module code (CarDataModel's module codes). With no module code reported
 * yet the rule is undecided.</li>
 * <li>{@link #SOURCE_PART} ("part"): the rule value is a part number; the rule holds when an ECU
 * read for reflash carries it in its current info (as part number or alternate part number).
 * With no ECU info read yet the rule is undecided.</li>
 * <li>{@link #SOURCE_CHOICE} ("choice"): only the user can tell (an option the vehicle does not
 * report); such rules are always undecided and {@link #isUserChoice()} is true.</li>
 * </ul>
 *
 * <p>The operator compares the vehicle's value with the rule value: "" "EQ" or "=" equal (case
 * ignored), "NE" or "!=" different, "IN" one of the comma-separated rule values, "NIN" none of
 * them, "GT" "GE" "LT" "LE" (or "&gt;" "&gt;=" "&lt;" "&lt;=") numeric comparisons. An unknown
 * operator leaves the rule undecided.</p>
 *
 * <p>interpretRule returns {@link #RULE_FAILED} (0), {@link #RULE_PASSED} (1) or
 * {@link #RULE_UNDECIDED} (2), the codes the reflash screens colour red, green and neutral.</p>
 *
 * <p>Readable texts for values ("VAL_TRUE" gives "Yes") and alternate part numbers come from the
 * {@code <text>} entries of reflash_rules.xml and from alternate_comp_names.txt
 * (AlternatePNParser); {@link #alternateTextForValue(String)} returns them.</p>
 */
public class RuleInterpreter {
    protected static final int RULE_FAILED = 0;
    protected static final int RULE_PASSED = 1;
    protected static final int RULE_UNDECIDED = 2;

    public static final String SOURCE_FIXED = "fixed";
    public static final String SOURCE_MODULE = "module";
    public static final String SOURCE_PART = "part";
    public static final String SOURCE_CHOICE = "choice";

    /**
     * Readable text for a value, keyed by the value in upper case. The bundled files fill it;
     * it lives as long as the app.
     */
    private static final HashMap<String, String> alternateTexts = new HashMap<>();

    private final String source;
    private final String fixedValue;
    private final String description;

    /**
     * @param source      Where the vehicle's value comes from (the SOURCE_ constants).
     * @param fixedValue  The vehicle's value for the fixed source; ignored by the others.
     * @param description Readable name of what the rule checks, or null.
     */
    public RuleInterpreter(String source, String fixedValue, String description) {
        this.source = source == null ? SOURCE_FIXED : source;
        this.fixedValue = fixedValue;
        this.description = description;
    }

    /**
     * Returns the interpreter registered for the rule's type and subtype, or null when the
     * vehicle files name none for it.
     */
    public static RuleInterpreter getInterpreter(RuleData rule) {
        if (rule == null || rule.getType() == null) {
            return null;
        }

        HashMap<String, RuleInterpreter> interpreters = CarDataModel.getSharedInstance().getRuleInterpreters();
        if (interpreters == null) {
            return null;
        }

        RuleInterpreter interpreter = null;
        if (rule.getSubtype() != null && rule.getSubtype().length() != 0) {
            interpreter = interpreters.get(keyFor(rule.getType(), rule.getSubtype()));
        }

        if (interpreter == null) {
            interpreter = interpreters.get(keyFor(rule.getType(), null));
        }

        return interpreter;
    }

    /**
     * The key under which an interpreter is registered: "TYPE" or "TYPE/SUBTYPE", upper case.
     */
    public static String keyFor(String type, String subtype) {
        String key = type.trim().toUpperCase(Locale.ROOT);

        if (subtype != null && subtype.trim().length() != 0) {
            key = key + "/" + subtype.trim().toUpperCase(Locale.ROOT);
        }

        return key;
    }

    /**
     * Returns the readable text stored for a value (a rule value or a part number), or "" when
     * there is none.
     */
    public static String alternateTextForValue(String value) {
        if (value == null) {
            return "";
        }

        String text = alternateTexts.get(value.trim().toUpperCase(Locale.ROOT));
        return text == null ? "" : text;
    }

    /**
     * Stores the readable text for a value; a later entry for the same value replaces it.
     */
    public static void setAlternateTextForValue(String value, String text) {
        if (value == null || text == null) {
            return;
        }

        alternateTexts.put(value.trim().toUpperCase(Locale.ROOT), text);
    }

    /**
     * Readable name of what the rule checks, or null when the file gives none.
     */
    public String getRuleDescription() {
        return description;
    }

    /**
     * True when only the user can decide the rule.
     */
    public boolean isUserChoice() {
        return SOURCE_CHOICE.equalsIgnoreCase(source);
    }

    /**
     * Decides the rule for the connected vehicle and, when the rule value has a readable text,
     * stores it as the rule's description.
     *
     * @return RULE_FAILED, RULE_PASSED or RULE_UNDECIDED.
     */
    public int interpretRule(RuleData rule) {
        describeValue(rule);

        if (isUserChoice()) {
            return RULE_UNDECIDED;
        }

        if (SOURCE_MODULE.equalsIgnoreCase(source)) {
            return interpretModuleRule(rule);
        }

        if (SOURCE_PART.equalsIgnoreCase(source)) {
            return interpretPartRule(rule);
        }

        return compareValues(fixedValue, rule);
    }

    /**
     * Stores the readable text of the rule value as its description, when there is one.
     */
    protected void describeValue(RuleData rule) {
        String text = alternateTextForValue(rule.getValue());

        if (text.length() != 0) {
            rule.setDescription(text);
        }
    }

    /**
     * Compares the vehicle's value with the rule value using the rule's operator. A null vehicle
     * value (unknown) leaves the rule undecided.
     */
    protected int compareValues(String vehicleValue, RuleData rule) {
        if (vehicleValue == null) {
            return RULE_UNDECIDED;
        }

        String wanted = rule.getValue() == null ? "" : rule.getValue().trim();
        String have = vehicleValue.trim();
        String oper = rule.getOper() == null ? "" : rule.getOper().trim().toUpperCase(Locale.ROOT);

        switch (oper) {
            case "":
            case "EQ":
            case "=":
            case "==":
                return have.equalsIgnoreCase(wanted) ? RULE_PASSED : RULE_FAILED;
            case "NE":
            case "!=":
            case "<>":
                return have.equalsIgnoreCase(wanted) ? RULE_FAILED : RULE_PASSED;
            case "IN":
                return isInList(have, wanted) ? RULE_PASSED : RULE_FAILED;
            case "NIN":
                return isInList(have, wanted) ? RULE_FAILED : RULE_PASSED;
            case "GT":
            case ">":
            case "GE":
            case ">=":
            case "LT":
            case "<":
            case "LE":
            case "<=":
                return compareNumbers(have, wanted, oper);
            default:
                return RULE_UNDECIDED;
        }
    }

    private static boolean isInList(String have, String list) {
        for (String entry : list.split(",")) {
            if (entry.trim().equalsIgnoreCase(have)) {
                return true;
            }
        }

        return false;
    }

    private static int compareNumbers(String have, String wanted, String oper) {
        double haveNumber;
        double wantedNumber;

        try {
            haveNumber = Double.parseDouble(have);
            wantedNumber = Double.parseDouble(wanted);
        } catch (NumberFormatException e) {
            return RULE_UNDECIDED;
        }

        boolean result;
        switch (oper) {
            case "GT":
            case ">":
                result = haveNumber > wantedNumber;
                break;
            case "GE":
            case ">=":
                result = haveNumber >= wantedNumber;
                break;
            case "LT":
            case "<":
                result = haveNumber < wantedNumber;
                break;
            default:
                result = haveNumber <= wantedNumber;
                break;
        }

        return result ? RULE_PASSED : RULE_FAILED;
    }

    private int interpretModuleRule(RuleData rule) {
        HashMap<String, String> moduleCodes = CarDataModel.getSharedInstance().getModuleCodes();

        if (moduleCodes == null || moduleCodes.size() == 0) {
            return RULE_UNDECIDED;
        }

        boolean present = false;
        for (String code : moduleCodes.keySet()) {
            if (code.trim().equalsIgnoreCase(rule.getValue().trim())) {
                present = true;
                break;
            }
        }

        // The module check reads "is present"; NE inverts it.
        return compareValues(present ? rule.getValue() : "", rule);
    }

    private int interpretPartRule(RuleData rule) {
        ArrayList<EcuData> ecus = CarDataModel.getSharedInstance().getEcusReflash();
        boolean hasInfo = false;
        String wanted = rule.getValue().trim();

        if (ecus != null) {
            for (EcuData ecu : ecus) {
                if (ecu.getCurrentInfo() == null) {
                    continue;
                }

                for (VehPartData part : ecu.getCurrentInfo().values()) {
                    hasInfo = true;

                    if (wanted.equalsIgnoreCase(part.getPartNumber()) || wanted.equalsIgnoreCase(part.getPartNumberAlt())) {
                        return compareValues(wanted, rule);
                    }
                }
            }
        }

        if (!hasInfo) {
            return RULE_UNDECIDED;
        }

        return compareValues("", rule);
    }
}
