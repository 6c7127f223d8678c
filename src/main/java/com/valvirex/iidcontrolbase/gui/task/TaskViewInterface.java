package com.valvirex.iidcontrolbase.gui.task;

import com.valvirex.iidcontrolbase.data.TaskVariableData;

/**
 * A view of a custom task (label, field or button) as task commands see it: the variable that
 * stands for the view ("self" in a task script), and the changes a command can make to it.
 */
public interface TaskViewInterface {

    /**
     * Shows the given text as the view's name or content.
     */
    void setName(String name);

    /**
     * Tells the view that a task variable changed, so it can show the new value.
     */
    void varUpdated(TaskVariableData variable);

    /**
     * Sets the view's opacity as a percentage: 0 is transparent, 100 opaque.
     */
    void setViewAlpha(int alpha);

    /**
     * Enables or disables the view.
     */
    void setEnabled(boolean enabled);

    /**
     * Returns the variable that stands for the view.
     */
    TaskVariableData getVar();
}
