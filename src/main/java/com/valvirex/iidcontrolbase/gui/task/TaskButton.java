package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.widget.Button;

import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

/**
 * A button of a custom task, either one of the task's own buttons or the send or abort button of
 * the task screen's toolbar. Its variable is the one of the current task's button entry that
 * holds it.
 */
public class TaskButton extends Button implements TaskViewInterface {
    /**
     * Variable of a button that no button entry of the current task holds.
     */
    private TaskVariableData ownVar;

    public TaskButton(Context context) {
        super(context);
    }

    @Override
    public void setName(String name) {
        setText(name);
    }

    /**
     * A button shows its title, not its variable's value, so a change of the variable shows
     * nothing.
     */
    @Override
    public void varUpdated(TaskVariableData variable) {
    }

    /**
     * alpha is a percentage, mapped to 0.0 to 1.0; for example, 50 gives 0.5.
     */
    @Override
    public void setViewAlpha(int alpha) {
        setAlpha(alpha / 100f);
    }

    /**
     * Returns the variable of the current task's button entry holding this button, creating it
     * (shown by this button) when the entry has none. A button no entry holds gets a variable of
     * its own.
     */
    @Override
    public TaskVariableData getVar() {
        TaskData task = CarDataModel.getSharedInstance().getCurrentTask();
        if (task != null) {
            for (TaskButtonData data : task.getButtons().values()) {
                if (data.getButton() == this) {
                    if (data.getVar() == null) {
                        TaskVariableData var = new TaskVariableData();
                        var.setView(this);
                        data.setVar(var);
                    }
                    return data.getVar();
                }
            }
        }
        if (ownVar == null) {
            ownVar = new TaskVariableData();
            ownVar.setView(this);
        }
        return ownVar;
    }
}
