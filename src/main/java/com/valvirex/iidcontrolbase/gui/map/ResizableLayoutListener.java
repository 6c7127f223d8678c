/*
 * Callback through which ResizableLayout reports drag and side-switch events.
 */
package com.valvirex.iidcontrolbase.gui.map;

public interface ResizableLayoutListener {

	public void notifyEvent(ResizableLayoutEvent s);
}
