package com.valvirex.iidcontrolbase.sms;

/**
 * How a delayed SMS start is given: by a departure time, or by an offset in minutes.
 */
public enum SMSDelayMode {
    TIME,
    OFFSET
}
