package com.valvirex.iidcontrolbase.gui.routine;

import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParam;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParamGroup;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileData;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLFile;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.HashMap;
import java.util.Locale;

/**
 * What one routine run works on: the MDX files it refers to, the CCF parameter groups by alias,
 * the raw CCF bytes, and the qualifiers, the named values the routine's operations read and
 * write.
 * <p>
 * An operand is either a literal or the name of a stored qualifier, whose value is then used. A
 * value is a hexadecimal number written "0x..." (spaces after the prefix are ignored), a decimal
 * integer, or a decimal number with a fraction.
 */
public class RoutineInfo {
    /**
     * Message blocks, indexed by the target of a GUI job.
     */
    public GPMLFile messageRefs;
    /**
     * ECU definition blocks, indexed by a service setup's definition.
     */
    public GPMLFile mdxEcuRefs;
    /**
     * Profile objects, indexed by the target of an MDX service job.
     */
    public MDXProfileData mdxProfileRefs;
    /**
     * CCF parameter groups by alias.
     */
    public HashMap<String, MDXCCFParamGroup> ccfs = new HashMap<>();
    /**
     * The CCF bytes read from the vehicle, indexed by a group's min byte.
     */
    public byte[] rawCCF = new byte[0];
    /**
     * Named values stored and read by the routine's operations.
     */
    public HashMap<String, String> qualifiers = new HashMap<>();

    public HashMap<String, String> getQualifiers() {
        return qualifiers;
    }

    /**
     * Returns the parameter of the group whose name id is the given id, or null when the group is
     * null or holds no such parameter.
     */
    public MDXCCFParam ccfParamInGroup(MDXCCFParamGroup group, int nameId) {
        if (group == null) {
            return null;
        }
        for (MDXCCFParam param : group.getParams()) {
            if (param.getNameId() == nameId) {
                return param;
            }
        }
        return null;
    }

    /**
     * Returns the routine text with the given id from the language file, or "" when there is none.
     */
    public String stringForRef(int ref) {
        HashMap<String, String> texts = CarDataModel.getSharedInstance().getRoutineTexts();
        if (texts == null) {
            return "";
        }
        String text = texts.get(String.format(Locale.CANADA, "%d", ref));
        return text == null ? "" : text;
    }

    /**
     * Returns the value the operand stands for: the stored qualifier of that name when there is
     * one, otherwise the operand itself; "" for null.
     */
    public String stringForOperand(String operand) {
        String value = resolve(operand);
        return value == null ? "" : value;
    }

    /**
     * Returns the type of the operand's value, or null when it is no number.
     */
    public RoutineDataType typeForOperand(String operand) {
        String value = resolve(operand);
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (hexDigits(value) != null) {
            return RoutineDataType.Hex;
        }
        if (value.matches("[-+]?[0-9]+")) {
            return RoutineDataType.Int;
        }
        if (value.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")) {
            return RoutineDataType.Float;
        }
        return null;
    }

    /**
     * Returns the operand's value as an int; a fraction is cut off, a hexadecimal value keeps its
     * low 32 bits (so "0xFFFFFFFF" gives -1), and a value that is no number gives 0.
     */
    public int intForOperand(String operand) {
        RoutineDataType type = typeForOperand(operand);
        if (type == null) {
            return 0;
        }
        String value = resolve(operand).trim();
        try {
            switch (type) {
                case Hex:
                    return (int) hexValue(hexDigits(value));
                case Int:
                    return (int) Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
                default:
                    return (int) Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the operand's value as a float; a value that is no number gives 0.
     */
    public float floatForOperand(String operand) {
        RoutineDataType type = typeForOperand(operand);
        if (type == null) {
            return 0;
        }
        String value = resolve(operand).trim();
        try {
            switch (type) {
                case Hex:
                    return (float) hexValue(hexDigits(value));
                case Int:
                    return (float) Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
                default:
                    return Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String resolve(String operand) {
        if (operand == null) {
            return null;
        }
        if (qualifiers.containsKey(operand)) {
            return qualifiers.get(operand);
        }
        return operand;
    }

    /**
     * Returns the hex digits after a "0x" prefix (spaces removed), or null when the value is not
     * written that way.
     */
    private static String hexDigits(String value) {
        if (value.length() < 3 || !(value.startsWith("0x") || value.startsWith("0X"))) {
            return null;
        }
        String digits = value.substring(2).replace(" ", "");
        if (digits.isEmpty() || !digits.matches("[0-9a-fA-F]+")) {
            return null;
        }
        return digits;
    }

    /**
     * Returns the value of the low 16 hex digits.
     */
    private static long hexValue(String digits) {
        if (digits.length() > 16) {
            digits = digits.substring(digits.length() - 16);
        }
        return Long.parseUnsignedLong(digits, 16);
    }
}
