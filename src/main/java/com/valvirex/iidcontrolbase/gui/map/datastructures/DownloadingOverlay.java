package com.valvirex.iidcontrolbase.gui.map.datastructures;

/**
 * The overlay CustomMapFragment keeps for map tiles being downloaded.
 */
public class DownloadingOverlay {
}
