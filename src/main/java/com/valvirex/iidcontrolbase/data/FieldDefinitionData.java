package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A field type of a task: its name, the variable type and length it takes, its range, its mask,
 * the unit shown after a number and the message shown while the field is edited.
 */
@Getter
@Setter
public class FieldDefinitionData {
    private String name = "";
    private String type = "text";
    private int length = 0;
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private String mask = "";
    private String unit = "";
    private String editMessage = "";
}
