package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * The logs and sublogs of one VIN, with the time (milliseconds) of its newest log.
 */
@Getter
@Setter
public class VinLogList {
    private String vin = "";
    private long latestTimestamp = 0;
    private final ArrayList<LVLogData> logs = new ArrayList<>();
    private final ArrayList<LVSubLogData> sublogs = new ArrayList<>();
}
