package com.valvirex.iidcontrolbase.gui.slider;

/**
 * Enumerated type used as a parameter to methods that need to specify if sliders
 * attached to them should update their right or left values, or both.
 */
public enum SliderSide 
{ 
	/**
	 * NONE means neither the left nor the right slider value is updated.
	 */
	LEFT, RIGHT, BOTH, NONE; 	
}
