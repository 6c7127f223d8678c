package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskButton;

import lombok.Getter;
import lombok.Setter;

/**
 * A button of a task: the button, its variable and the action it runs.
 */
@Getter
@Setter
public class TaskButtonData {
    private String name = "";
    private TaskButton button;
    private TaskVariableData var;
    private String action = "";
}
