/*
 * Holds one entry of a menu tree. Entries are linked by integer ids (own id, parent, child), and
 * each carries a type code, a display order and parameters. It can also link to a routine, an ECU
 * name and an editable-type value. Most members are plain accessors, and the
 * hasElementEditableType overloads compare the stored editable type by reference. toDictionary and
 * fromDictionary move a subset of the fields to and from a property-list dictionary under the same
 * nine keys. An object written by one and read by the other keeps only those fields; the rest keep
 * their defaults or whatever the target already held.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class MenuElementData implements SerializableData {
    private String elementTitle = "ELEMENT";
    private int elementTitleID = 0; //id for the strings resource
    private int elementType = 0;
    private int elementID = 0;
    /**
     * Parent and child ids default to -1, and the child type also defaults to -1, which matches
     * none of the MENU_CHILDTYPE constants (1 to 3).
     */
    private int elementParent = -1;
    private int elementChild = -1;
    private int elementChildType = -1;
    private int elementAppParam; // specific parameter used by the app
    private RoutineData elementRoutine; // Linked routine
    /**
     * The default 255 is the same value as MENU_ORDER_ONLY_ELEMENT, just as the default type 0
     * equals MENU_TYPE_SUBMENU.
     */
    private int elementOrder = 255;
    private boolean elementDisplayed = false;

    private int elementParam = 0;

    private boolean elementIsTemporary = false;

    /**
     * Values for elementType: 0 to 18 form a run, while -1, 255 and 1000 lie outside it, so a
     * check over 0..18 does not cover every code declared here.
     */
    public static final int MENU_TYPE_SUBMENU = 0;
    public static final int MENU_TYPE_FAULT = 1;
    public static final int MENU_TYPE_LV = 2;
    public static final int MENU_TYPE_IO = 3;
    public static final int MENU_TYPE_CCF = 4;
    public static final int MENU_TYPE_NOT_USED_1 = 5;
    public static final int MENU_TYPE_ACTIVATION = 6;
    public static final int MENU_TYPE_REFLASH = 7;
    public static final int MENU_TYPE_INTERFACE_TASK = 8;
    public static final int MENU_TYPE_SUSPENSION = 9;
    public static final int MENU_TYPE_UNIT_CONVERSION = 10;
    public static final int MENU_TYPE_FUNCTION_CALL = 11;
    public static final int MENU_TYPE_WATCH = 12;
    public static final int MENU_TYPE_DASHBOARD = 13;
    public static final int MENU_TYPE_TASK_SCREEN = 14;
    public static final int MENU_TYPE_LIVE_REFLASHES = 15;
    public static final int MENU_TYPE_SPEED_SENSOR_CALIB = 16;
    public static final int MENU_TYPE_ECU_VALIDATION = 17;
    public static final int MENU_TYPE_ROUTINE_EXECUTION = 18;

    public static final int MENU_TYPE_INTEGRATED_INTEFACE = -1;
    public static final int MENU_TYPE_DISABLED_ITEM = 1000;
    public static final int MENU_TYPE_HIDDEN_FROM_APP = 255;

    public static final int MENU_CHILDTYPE_REGULAR_MENU = 1;
    public static final int MENU_CHILDTYPE_FUNCTION_CALL = 2;
    public static final int MENU_CHILDTYPE_SPECIAL_INTERFACE = 3;

    public static final int MENU_ORDER_LAST_ELEMENT = 254;
    public static final int MENU_ORDER_ONLY_ELEMENT = 255;

    /**
     * Stays null until setElementEditableType is called, and while it is null both
     * hasElementEditableType overloads only match a null argument.
     */
    private MenuEditableType elementEditableType;
    private String elementEcu = "";


    // getters and setters
    public String getElementTitle() {
        return elementTitle;
    }

    public void setElementTitle(String elementTitle) {
        this.elementTitle = elementTitle;
    }

    public int getElementTitleID() {
        return elementTitleID;
    }

    public void setElementTitleID(int elementTitleID) {
        this.elementTitleID = elementTitleID;
    }

    public int getElementType() {
        return elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    public int getElementID() {
        return elementID;
    }

    public void setElementID(int elementID) {
        this.elementID = elementID;
    }

    public int getElementParent() {
        return elementParent;
    }

    public void setElementParent(int elementParent) {
        this.elementParent = elementParent;
    }

    public int getElementChild() {
        return elementChild;
    }

    public void setElementChild(int elementChild) {
        this.elementChild = elementChild;
    }

    public int getElementChildType() {
        return elementChildType;
    }

    public void setElementChildType(int elementChildType) {
        this.elementChildType = elementChildType;
    }

    public int getElementAppParam() {
        return elementAppParam;
    }

    public void setElementAppParam(int elementAppParam) {
        this.elementAppParam = elementAppParam;
    }

    public RoutineData getElementRoutine() {
        return elementRoutine;
    }

    public void setElementRoutine(RoutineData elementRoutine) {
        this.elementRoutine = elementRoutine;
    }

    public int getElementOrder() {
        return elementOrder;
    }

    public void setElementOrder(int elementOrder) {
        this.elementOrder = elementOrder;
    }

    public boolean getElementDisplayed() {
        return elementDisplayed;
    }

    public void setElementDisplayed(boolean elementDisplayed) {
        this.elementDisplayed = elementDisplayed;
    }

    public boolean isElementIsTemporary() {
        return elementIsTemporary;
    }

    public void setElementIsTemporary(boolean elementIsTemporary) {
        this.elementIsTemporary = elementIsTemporary;
    }

    public int getElementParam() {
        return elementParam;
    }

    public void setElementParam(int elementParam) {
        this.elementParam = elementParam;
    }

    /**
     * Compares with ==, so a null argument returns true while no editable type has been set.
     */
    public boolean hasElementEditableType(MenuEditableType testFor) {
        return this.elementEditableType == testFor;
    }
    /**
     * Returns true at the first argument identical to the stored value, and an empty argument list
     * returns false. A call with exactly one argument binds to the single-parameter overload
     * instead, with the same result.
     */
    public boolean hasElementEditableType(MenuEditableType... testFor) {
        for (MenuEditableType mbit : testFor) {
            if (mbit == this.elementEditableType) {
                return true;
            }
        }
        return false;
    }

    public void setElementEditableType(MenuEditableType elementEditableType) {
        this.elementEditableType = elementEditableType;
    }

    public String getElementEcu() {
        return this.elementEcu;
    }

    public void setElementEcu(String elementEcu) {
        this.elementEcu = elementEcu;
    }



    @Override
    public NSDictionary toDictionary() {
        // Only these nine fields are written; appParam, routine, displayed flag, temporary flag,
        // editable type and ECU name are not part of the dictionary. NSDictionary.put wraps the
        // String and int values into NSString and NSNumber objects.
        NSDictionary output = new NSDictionary();
        output.put("elementTitle", this.elementTitle);
        output.put("elementTitleID", this.elementTitleID);
        output.put("elementType", this.elementType);
        output.put("elementID", this.elementID);
        output.put("elementParent", this.elementParent);
        output.put("elementChild", this.elementChild);
        output.put("elementChildType", this.elementChildType);
        output.put("elementOrder", this.elementOrder);
        output.put("elementParam", this.elementParam);
        return output;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // Each key is read separately and applied only when present, so a partial dictionary
        // updates just the fields it names and leaves the others unchanged. A value of another
        // plist type under one of these keys makes its cast throw ClassCastException.
        NSString nTitle = (NSString) dict.objectForKey("elementTitle");
        if (nTitle != null) {
            this.elementTitle = nTitle.getContent();
        }
        NSNumber nTitleId = (NSNumber) dict.objectForKey("elementTitleID");
        if (nTitleId != null) {
            this.elementTitleID = nTitleId.intValue();
        }
        NSNumber nType= (NSNumber) dict.objectForKey("elementType");
        if (nType != null) {
            this.elementType = nType.intValue();
        }
        NSNumber nID = (NSNumber) dict.objectForKey("elementID");
        if (nID != null) {
            this.elementID = nID.intValue();
        }
        NSNumber nParent = (NSNumber) dict.objectForKey("elementParent");
        if (nParent != null) {
            this.elementParent = nParent.intValue();
        }
        NSNumber nChild = (NSNumber) dict.objectForKey("elementChild");
        if (nChild != null) {
            this.elementChild = nChild.intValue();
        }
        NSNumber nChildType = (NSNumber) dict.objectForKey("elementChildType");
        if (nChildType != null) {
            this.elementChildType = nChildType.intValue();
        }
        NSNumber nOrder = (NSNumber) dict.objectForKey("elementOrder");
        if (nOrder != null) {
            this.elementOrder = nOrder.intValue();
        }
        NSNumber nParam = (NSNumber) dict.objectForKey("elementParam");
        if (nParam != null) {
            this.elementParam = nParam.intValue();
        }
    }

    @Override
    public void postInit(SerializableData referral) {

    }
}
