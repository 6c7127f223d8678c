package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

/**
 * One sample of a value: its raw readings (one, or four for a four-part value; -123456 marks a
 * missing reading) and its time in seconds from the start of the log.
 */
public class SampleData {
    private final ArrayList<Integer> value;
    private double time;

    public SampleData(ArrayList<Integer> value, double time) {
        this.value = value;
        this.time = time;
    }

    public ArrayList<Integer> getValue() {
        return value;
    }

    public double getTime() {
        return time;
    }

    /**
     * Moves the sample in time, e.g. when a log is cut to a sublog.
     */
    public void setTime(double time) {
        this.time = time;
    }
}
