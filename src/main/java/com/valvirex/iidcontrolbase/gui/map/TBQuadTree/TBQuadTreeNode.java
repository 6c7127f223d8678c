package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

/**
 * A node of the map's quad tree, as handed to a TBQuadTreeTraverseBlock while the tree is walked.
 */
public class TBQuadTreeNode {
}
