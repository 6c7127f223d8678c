package com.valvirex.iidcontrolbase.sms;

/**
 * Start modes of the advanced SMS start screen: a timed start ("ON"), a start to a target
 * temperature ("OT") and a delayed start ("DT").
 */
public enum SMSMode {
    TIME,
    HEAT,
    DELAY
}
