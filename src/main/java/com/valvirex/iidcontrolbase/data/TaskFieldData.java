package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskFieldView;

import lombok.Getter;
import lombok.Setter;

/**
 * A field of a task: its variable, its type, the view that shows it, whether the user may write
 * it, whether its background shows whether it is valid, and the action run to check it.
 */
@Getter
@Setter
public class TaskFieldData {
    private String name = "";
    private TaskVariableData var = new TaskVariableData();
    private FieldDefinitionData typeDefinition = new FieldDefinitionData();
    private TaskFieldView fieldView;
    private boolean canWrite = false;
    private boolean validWithColor = false;
    private String validAction;
}
