/*
 * Single-method callback that is handed a TBQuadTreeNode.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

public interface  TBQuadTreeTraverseBlock {
    public void TBQuadTreeTraverseBlock(TBQuadTreeNode ptr);
};
