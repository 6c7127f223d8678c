/*
 * Models one vehicle part that is identified by a part number and an optional alternate number.
 * isSimilarTo decides whether two parts are the same or, when the family flag is set, of one
 * family. As a side effect it may copy alternate numbers between the two objects. toDictionary and
 * fromDictionary map a subset of the fields to NSDictionary keys, and postInit drops the match
 * link. compareTo sorts parts by order, then by name.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.regex.Pattern;


public class VehPartData implements SerializableData, Comparable<VehPartData> {
    private String memoryID = "";
    private String partNumber = "";
    private String partNumberAlt = "";
    private int partType;
    private int partCode;
    private String partName = "";
    /**
     * Link to another part, read and written only through its accessors here; postInit resets it
     * to null and toDictionary does not store it.
     */
    private VehPartData match;
    /**
     * Primary sort key for compareTo; it is not serialized, so a loaded part keeps 0 until
     * setOrder is called.
     */
    private int order;

    public final static int VEHPART_HARWARE = 1;
    public final static int VEHPART_ASSEMBLY = 2;
    public final static int VEHPART_FILE = 3;
    public final static int VEHPART_VIN = 4;
    public final static int VEHPART_SERIAL = 5;

    public final static int VEHPART_FLAG_NONE = 0;
    /**
     * Bit tested by isSimilarTo; when it is set, parts whose numbers differ in exactly one
     * character may still count as similar.
     */
    public final static int VEHPART_FLAG_SAME_FAMILY = 1;

    public String getMemoryID() {
        return memoryID;
    }

    public void setMemoryID(String memoryID) {
        this.memoryID = memoryID;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getPartNumberAlt() {
        return partNumberAlt;
    }

    public void setPartNumberAlt(String partNumberAlt) {
        this.partNumberAlt = partNumberAlt;
    }

    public int getPartType() {
        return partType;
    }

    public void setPartType(int partType) {
        this.partType = partType;
    }

    public int getPartCode() {
        return partCode;
    }

    public void setPartCode(int partCode) {
        this.partCode = partCode;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public VehPartData getMatch() {
        return match;
    }

    public void setMatch(VehPartData match) {
        this.match = match;
    }

    private int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * A direct match is any pairing of the two numbers and two alternates that is equal ignoring
     * case, where an empty alternate never takes part; two empty primary numbers still match.
     * Without a direct match, the family test runs only if the flag bit is set.
     */
    public boolean isSimilarTo(VehPartData part, int flags) {
        if (partNumber.equalsIgnoreCase(part.partNumber) ||
                (!partNumberAlt.equalsIgnoreCase("") && partNumberAlt.equalsIgnoreCase(part.partNumber)) ||
                (!part.partNumberAlt.equalsIgnoreCase("") && partNumber.equalsIgnoreCase(part.partNumberAlt)) ||
                (!partNumberAlt.equalsIgnoreCase("")
                        && !part.partNumberAlt.equalsIgnoreCase("")
                        && partNumberAlt.equalsIgnoreCase(part.partNumberAlt))) {
            // After a direct match this part takes the other part's alternate when it has none of
            // its own and a non-empty number, unless that alternate equals its own number; the
            // copied value can itself be empty.
            if (partNumberAlt.equalsIgnoreCase("") && !partNumber.equalsIgnoreCase("") &&
                    !part.partNumberAlt.equalsIgnoreCase(partNumber))
                partNumberAlt = part.partNumberAlt;
            // When both parts have alternates, the other part's alternate is overwritten with this
            // one unless the other part's number already equals it, so the call changes the
            // argument too.
            if (!part.partNumberAlt.equalsIgnoreCase("") && !partNumberAlt.equalsIgnoreCase("") &&
                    !part.partNumber.equalsIgnoreCase(partNumberAlt))
                part.partNumberAlt = partNumberAlt;
            return true;
        } else if ((flags & VEHPART_FLAG_SAME_FAMILY) > 0) {
            // The family test only considers candidates whose number contains a dash.
            if (!part.partNumber.contains("-"))
                return false;
            char[] partNumber2 = part.partNumber.toCharArray();
            char[] alternate2 = part.partNumberAlt.equalsIgnoreCase("") ? null :
                    part.partNumberAlt.toCharArray();
            boolean notDifferent = false;
            char[] partNumber = this.partNumber.toCharArray();
            // Compares position by position; exactly one differing character between equal-length
            // strings marks a candidate, e.g. AB12-3456 against AB12-3457.
            if (partNumber.length == partNumber2.length) {
                int differences = 0;
                for (int index = 0; index < partNumber.length; index++)
                    if (partNumber[index] != partNumber2[index])
                        differences++;
                if (differences == 1)
                    notDifferent = true;
            }
            if (alternate2 != null && partNumber.length == alternate2.length) {
                int differences = 0;
                for (int index = 0; index < partNumber.length; index++)
                    if (partNumber[index] != alternate2[index])
                        differences++;
                if (differences == 1)
                    notDifferent = true;
            }
            if (notDifferent) {
                // This number is used as a regex: each lowercase x becomes a one-character
                // wildcard, and pattern2 turns the last character into a wildcard, so both
                // AB12-345x and AB12-3456 accept AB12-3459. Any other regex metacharacters in the
                // number keep their regex meaning.
                String pattern = this.partNumber.replace("x", "(.{1})");
                String pattern2 = this.partNumber.substring(0, this.partNumber.length() - 1).concat(
                        "(.{1})");
                if (Pattern.matches(pattern, part.partNumber) ||
                        Pattern.matches(pattern2, part.partNumber) ||
                        (!part.partNumberAlt.equalsIgnoreCase("") && Pattern.matches(pattern,
                                part.partNumberAlt)) || (!part.partNumberAlt.equalsIgnoreCase("") &&
                        Pattern.matches(pattern2, part.partNumberAlt)))
                    return true;
            }
            // Second try, with this part's alternate as the pattern source and as the side compared
            // in the one-difference test.
            if (!partNumberAlt.equalsIgnoreCase("")) {
                partNumber2 = part.partNumber.toCharArray();
                alternate2 = part.partNumberAlt.equalsIgnoreCase("") ? null :
                        part.partNumberAlt.toCharArray();
                notDifferent = false;
                // The local partNumber now holds the alternate's characters, so the loops below
                // compare this part's alternate rather than its number.
                partNumber = partNumberAlt.toCharArray();
                if (partNumber.length == partNumber2.length) {
                    int differences = 0;
                    for (int index = 0; index < partNumber.length; index++)
                        if (partNumber[index] != partNumber2[index])
                            differences++;
                    if (differences == 1)
                        notDifferent = true;
                }
                if (alternate2 != null && partNumber.length == alternate2.length) {
                    int differences = 0;
                    for (int index = 0; index < partNumber.length; index++)
                        if (partNumber[index] != alternate2[index])
                            differences++;
                    if (differences == 1)
                        notDifferent = true;
                }
                if (notDifferent) {
                    String pattern = partNumberAlt.replace("x", "(.{1})");
                    String pattern2 = partNumberAlt.substring(0, partNumberAlt.length() - 1).concat(
                            "(.{1})");
                    return Pattern.matches(pattern, part.partNumber) ||
                            Pattern.matches(pattern2, part.partNumber) ||
                            (!part.partNumberAlt.equalsIgnoreCase("") &&
                                    Pattern.matches(pattern, part.partNumberAlt)) ||
                            (!part.partNumberAlt.equalsIgnoreCase("") &&
                                    Pattern.matches(pattern2, part.partNumberAlt));
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Makes the other part's number, then its alternate, this part's alternate when that value is
     * non-empty, has a dash as its fifth character and differs from this number. If both qualify,
     * the alternate wins because it is assigned last.
     */
    void findAlternate(VehPartData part) {
        if (!part.partNumber.equalsIgnoreCase("") && (part.partNumber.toCharArray()[4] == '-') &&
                (!part.partNumber.equalsIgnoreCase(partNumber)))
            partNumberAlt = part.partNumber;
        if (!part.partNumberAlt.equalsIgnoreCase("") &&
                (part.partNumberAlt.toCharArray()[4] == '-') &&
                (!part.partNumberAlt.equalsIgnoreCase(partNumber)))
            partNumberAlt = part.partNumberAlt;
    }

    @Override
    public NSDictionary toDictionary() {
        // An empty memoryID, an empty partNumberAlt and a zero partType are left out, while
        // partName and partNumber are always written; partCode, order and match are never stored.
        NSDictionary dict = new NSDictionary();
        if (!memoryID.equalsIgnoreCase(""))
            dict.put("memoryID", memoryID);
        dict.put("partName", partName);
        dict.put("partNumber", partNumber);
        if (!partNumberAlt.equalsIgnoreCase("") && partNumberAlt.length() != 0)
            dict.put("partNumberAlt", partNumberAlt);
        if (partType != 0)
            dict.put("partType", partType);
        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A missing key leaves its field at its current value, so the empty-string and 0 defaults
        // survive; a present key of another plist type fails the cast.
        NSString strTemp = (NSString) dict.objectForKey("memoryID");
        if (strTemp != null) {
            memoryID = strTemp.getContent();
        }
        strTemp = (NSString) dict.objectForKey("partName");
        if (strTemp != null) {
            partName = strTemp.getContent();
        }
        strTemp = (NSString) dict.objectForKey("partNumber");
        if (strTemp != null) {
            partNumber = strTemp.getContent();
        }
        strTemp = (NSString) dict.objectForKey("partNumberAlt");
        if (strTemp != null) {
            partNumberAlt = strTemp.getContent();
        }
        NSNumber numTemp = (NSNumber) dict.objectForKey("partType");
        if (numTemp != null) {
            partType = numTemp.intValue();
        }
    }

    /**
     * Resets match to null whatever data is passed.
     */
    @Override
    public void postInit(SerializableData data) {
        match = null;
    }

    @Override
    public int compareTo(VehPartData other) {
        // Sorts by ascending order, then by partName using case-sensitive String.compareTo; equal
        // order and equal name give 0.
        if (order > other.getOrder())
            return 1;
        else if (order < other.getOrder())
            return -1;
        else
            return partName.compareTo(other.partName);
    }
}
