package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * One rule of an assembly's ruleset, as the assembly file writes it: a type and subtype (what the
 * rule checks), the operator and the value to compare with. The description is a readable form
 * of the value; it stays null unless something supplies one.
 */
@Getter
@Setter
public class RuleData {
    private String type = "";
    private String subtype = "";
    private String oper = "";
    private String value = "";
    private String description;
}
