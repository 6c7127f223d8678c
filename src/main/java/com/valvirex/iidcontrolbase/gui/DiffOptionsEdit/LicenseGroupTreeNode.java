package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;

/**
 * A node of a licence's group tree. Each branch (options) is one option/value pair that leads to
 * a further node; walking from the root and picking a branch at each node spells out the path of
 * one licence group. A node with a group and no branches is a leaf: the path that reaches it
 * activates that group.
 */
public class LicenseGroupTreeNode {
    public LicenseGroupObject group;
    public ArrayList<LicenseGroupTreeOption> options = new ArrayList<>();

    /**
     * Returns the number of choices on the longest path from this node to a leaf; a leaf gives 0.
     */
    public int treeDepth() {
        int depth = 0;
        for (LicenseGroupTreeOption option : options) {
            if (option.nextNode != null) {
                depth = Math.max(depth, option.nextNode.treeDepth() + 1);
            } else {
                depth = Math.max(depth, 1);
            }
        }
        return depth;
    }

    /**
     * Returns the node reached from this one through the first branch whose option and value
     * match one of the given choices (by option id and value id), or null when no branch matches.
     * Choices without an option or a value never match.
     */
    public LicenseGroupTreeNode findNextMatchingNode(ArrayList<LicenseOptionObject> choices) {
        for (LicenseGroupTreeOption option : options) {
            if (option.choice == null || option.choice.option == null || option.choice.value == null) {
                continue;
            }
            for (LicenseOptionObject choice : choices) {
                if (choice == null || choice.option == null || choice.value == null) {
                    continue;
                }
                if (choice.option.objectId == option.choice.option.objectId
                        && choice.value.objectId == option.choice.value.objectId) {
                    return option.nextNode;
                }
            }
        }
        return null;
    }

    /**
     * Follows the given choices from this node as far as they lead and returns the nodes passed,
     * this node first and the deepest node reached last.
     */
    public ArrayList<LicenseGroupTreeNode> findDeepestMatchingTree(ArrayList<LicenseOptionObject> choices) {
        ArrayList<LicenseGroupTreeNode> path = new ArrayList<>();
        LicenseGroupTreeNode node = this;
        while (node != null && !path.contains(node)) {
            path.add(node);
            node = node.findNextMatchingNode(choices);
        }
        return path;
    }
}
