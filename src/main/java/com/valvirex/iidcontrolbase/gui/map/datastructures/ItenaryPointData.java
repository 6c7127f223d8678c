package com.valvirex.iidcontrolbase.gui.map.datastructures;

/**
 * A point of the itinerary held by MapItenaryModel.
 */
public class ItenaryPointData {
}
