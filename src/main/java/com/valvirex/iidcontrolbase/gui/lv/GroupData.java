package com.valvirex.iidcontrolbase.gui.lv;

import com.valvirex.iidcontrolbase.data.UserData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A user group of the online log service: its id, owner, name, description, whether anyone may
 * join, the current user's access flags in it, and its members.
 */
public class GroupData {

    private int groupID = -1;
    private int ownerUid = -1;
    private String groupName = "";
    private String groupDescription = "";
    private boolean openGroup = false;
    /**
     * Access bits of the current user in this group (READ 1, WRITE 2, MOD 4, OWNER 8), or -1 once
     * an invitation was rejected.
     */
    private int groupAccessFlag = 0;
    private ArrayList<UserData> groupMembers = new ArrayList<>();

    public GroupData() {
    }

    /**
     * Returns an independent copy: members are copied too, so editing the copy's member flags
     * leaves the original group as it was.
     */
    public static GroupData copyGroup(GroupData group) {
        GroupData copy = new GroupData();
        copy.groupID = group.groupID;
        copy.ownerUid = group.ownerUid;
        copy.groupName = group.groupName;
        copy.groupDescription = group.groupDescription;
        copy.openGroup = group.openGroup;
        copy.groupAccessFlag = group.groupAccessFlag;
        copy.groupMembers = new ArrayList<>();
        for (UserData member : group.groupMembers) {
            UserData memberCopy = new UserData();
            memberCopy.fromDictionary(member.toDictionary());
            copy.groupMembers.add(memberCopy);
        }
        return copy;
    }

    /**
     * True when both groups hold the same fields and the same members, in the same order and with
     * the same access flags.
     */
    public boolean isEqualToGroup(GroupData other) {
        if (other == null) {
            return false;
        }
        if (groupID != other.groupID || ownerUid != other.ownerUid || openGroup != other.openGroup
                || groupAccessFlag != other.groupAccessFlag
                || !groupName.equals(other.groupName) || !groupDescription.equals(other.groupDescription)
                || groupMembers.size() != other.groupMembers.size()) {
            return false;
        }
        for (int i = 0; i < groupMembers.size(); i++) {
            UserData a = groupMembers.get(i);
            UserData b = other.groupMembers.get(i);
            if (a.getUid() != b.getUid() || a.getGroupAccessFlag() != b.getGroupAccessFlag()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Members as sent to the web service: "uid||flags" per member, joined by "$$$", e.g.
     * "12||9$$$40||1".
     */
    public String membersToString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < groupMembers.size(); i++) {
            if (i > 0) {
                builder.append("$$$");
            }
            UserData member = groupMembers.get(i);
            builder.append(String.format(Locale.CANADA, "%d||%d", member.getUid(), member.getGroupAccessFlag()));
        }
        return builder.toString();
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getOwnerUid() {
        return ownerUid;
    }

    public void setOwnerUid(int ownerUid) {
        this.ownerUid = ownerUid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName == null ? "" : groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription == null ? "" : groupDescription;
    }

    public boolean getOpenGroup() {
        return openGroup;
    }

    public void setOpenGroup(boolean openGroup) {
        this.openGroup = openGroup;
    }

    public int getGroupAccessFlag() {
        return groupAccessFlag;
    }

    public void setGroupAccessFlag(int groupAccessFlag) {
        this.groupAccessFlag = groupAccessFlag;
    }

    public ArrayList<UserData> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(ArrayList<UserData> groupMembers) {
        this.groupMembers = groupMembers;
    }
}
