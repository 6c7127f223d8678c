package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A label of a task and the variable whose text it shows.
 */
@Getter
@Setter
public class TaskLabelData {
    private String name = "";
    private TaskVariableData var;
}
