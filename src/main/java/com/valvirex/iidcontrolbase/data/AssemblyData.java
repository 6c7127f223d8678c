package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One ECU assembly of the assembly file: the ECU it belongs to (name and node), its assembly,
 * hardware and component part numbers, the rulesets that decide whether it fits the vehicle and
 * the newest assembly that replaces it. usefulRules holds the rulesets kept while validating an
 * ECU, and validity the score the validation gives it. A packageID of -1 means no reflash
 * package.
 */
@Getter
@Setter
public class AssemblyData {
    private String ecuName = "";
    private int ecuNode = 0;
    private boolean isIVS = false;
    private VehPartData assemPN;
    private VehPartData hardPN;
    private ArrayList<VehPartData> filesPN = new ArrayList<>();
    private ArrayList<RulesetData> rules = new ArrayList<>();
    private ArrayList<RulesetData> usefulRules = new ArrayList<>();
    private AssemblyData latestAssembly;
    private int packageID = -1;
    private int validity = 0;

    /**
     * Passes this assembly's rulesets on to the newer assembly that replaces it, so that the
     * rules still apply when the newer one is chosen in its place. A ruleset the newer assembly
     * already holds is not added twice.
     */
    public void transposeRules(AssemblyData newer) {
        if (newer == null || newer == this) {
            return;
        }
        for (RulesetData ruleset : rules) {
            if (!newer.getRules().contains(ruleset)) {
                newer.getRules().add(ruleset);
            }
        }
    }
}
