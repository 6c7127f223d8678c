package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One licence of the user, as listed by the web service, plus the state the licence screens keep
 * while the user works on it.
 * <p>
 * From the licence list: its id, the base it belongs to, its names, the VIN and ECU serial it is
 * bound to ("" when unbound), the edits left (-1 for unlimited), whether it has been activated,
 * whether an activation is pending, whether upgrades exist, the group it was activated with and
 * its bound options. From the licence info: the full option list (allOptions) and the groups, from
 * which setGroups builds the group tree. The remaining flags and lists are set by the screens.
 */
public class LicenseObject {
    public int objectId = -1;
    public int baseId = -1;
    public String baseName = "";
    /**
     * Web user the licence is handled for.
     */
    public int uId = -1;
    public String unalteredVin = "";
    public String ecuSerial = "";
    public int editsLeft = 0;
    public boolean hasBeenActivated = false;
    public boolean isPending = false;
    public boolean hasUpgrades = false;
    public boolean hasBeenValidated = false;
    public boolean hasBeenUpgraded = false;
    public boolean requiresRegen = false;
    public LicenseGroupObject selectedGroup;
    /**
     * Options bound to the licence, each with the binding's id.
     */
    public ArrayList<LicenseOptionObject> options = new ArrayList<>();
    /**
     * Every option the licence can hold, each with its definition id.
     */
    public ArrayList<LicenseOptionObject> allOptions = new ArrayList<>();
    /**
     * Add-ons picked on the add-on screen and not yet sent with an activation.
     */
    public ArrayList<LicenseAddOnObject> unvalidatedAddOns = new ArrayList<>();
    /**
     * Root of the group tree built by setGroups; an empty root until then.
     */
    public LicenseGroupTreeNode groupTree = new LicenseGroupTreeNode();
    private ArrayList<LicenseGroupObject> groups = new ArrayList<>();
    private String name = "";
    private String nameFr = "";

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr == null ? "" : nameFr;
    }

    /**
     * Returns the French name on a French device when there is one, otherwise the English name.
     */
    public String getLanguageName() {
        if (Locale.getDefault().getLanguage().equals("fr") && nameFr.length() > 0) {
            return nameFr;
        }
        return name;
    }

    /**
     * Stores the groups the licence can be activated with and rebuilds the group tree from their
     * choices. Groups sharing their first choices share the nodes for them; each group ends on the
     * node its last choice leads to. When two groups spell the same path, the first one is kept.
     * Choices without an option or a value are left out of the path.
     */
    public void setGroups(ArrayList<LicenseGroupObject> groups) {
        this.groups = groups == null ? new ArrayList<>() : groups;
        groupTree = new LicenseGroupTreeNode();

        for (LicenseGroupObject group : this.groups) {
            LicenseGroupTreeNode node = groupTree;
            for (LicenseOptionObject choice : group.choices) {
                if (choice == null || choice.option == null || choice.value == null) {
                    continue;
                }
                LicenseGroupTreeOption branch = null;
                for (LicenseGroupTreeOption option : node.options) {
                    if (option.choice.option.objectId == choice.option.objectId
                            && option.choice.value.objectId == choice.value.objectId) {
                        branch = option;
                        break;
                    }
                }
                if (branch == null) {
                    branch = new LicenseGroupTreeOption();
                    branch.choice = choice;
                    branch.nextNode = new LicenseGroupTreeNode();
                    node.options.add(branch);
                }
                node = branch.nextNode;
            }
            if (node.group == null) {
                node.group = group;
            }
        }
    }
}
