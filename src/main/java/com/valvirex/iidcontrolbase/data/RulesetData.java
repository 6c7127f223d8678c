package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A set of rules that decide whether an assembly fits a vehicle: the platform and model year it
 * is for, the module code it needs, whether it comes from the IVS archive, and its rules.
 */
@Getter
@Setter
public class RulesetData {
    private String platform = "";
    private String year = "";
    private String moduleCode = "";
    private boolean isIVS = false;
    private ArrayList<RuleData> rules = new ArrayList<>();
}
