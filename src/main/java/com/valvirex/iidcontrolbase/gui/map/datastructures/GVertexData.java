package com.valvirex.iidcontrolbase.gui.map.datastructures;

/**
 * A vertex of the trail graph held by MapItenaryModel.
 */
public class GVertexData {
}
