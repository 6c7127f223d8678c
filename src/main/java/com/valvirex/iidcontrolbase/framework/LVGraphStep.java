package com.valvirex.iidcontrolbase.framework;

/**
 * One axis step of a graph: the value between two ticks (step) and how far the tick spacing is
 * stretched so that it matches the range on screen (stepZoom).
 */
public class LVGraphStep {
    public float step = 1;
    public float stepZoom = 1;
}
