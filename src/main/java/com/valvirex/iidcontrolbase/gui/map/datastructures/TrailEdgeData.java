package com.valvirex.iidcontrolbase.gui.map.datastructures;

/**
 * An edge of the trail graph held by MapItenaryModel, kept in its edges and removed-edges lists.
 */
public class TrailEdgeData {
}
