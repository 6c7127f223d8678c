package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

/**
 * A field of a custom task: one text box (field) showing the value of the field's variable. The
 * task screen edits it through its own dialog. Its variable is the one of the current task's
 * field that the view belongs to.
 */
public class TaskFieldView extends LinearLayout implements TaskViewInterface {
    /**
     * The text box showing the field's value.
     */
    public final EditText field;
    /**
     * Variable of a view that belongs to no field of the current task.
     */
    private TaskVariableData ownVar;

    public TaskFieldView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        field = GlobalFunctions.createEditText(context, "", EditTextStyle.WITH_BACKGROUND);
        addView(field, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setName(String name) {
        field.setText(name);
    }

    /**
     * Shows the variable's new value in the text box.
     */
    @Override
    public void varUpdated(TaskVariableData variable) {
        field.setText(variable.getStringValue());
    }

    /**
     * alpha is a percentage, mapped to 0.0 to 1.0; for example, 50 gives 0.5.
     */
    @Override
    public void setViewAlpha(int alpha) {
        setAlpha(alpha / 100f);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
    }

    /**
     * Returns the variable of the current task's field this view belongs to. A view that belongs
     * to no field gets a variable of its own.
     */
    @Override
    public TaskVariableData getVar() {
        TaskData task = CarDataModel.getSharedInstance().getCurrentTask();
        if (task != null) {
            for (TaskFieldData data : task.getFields().values()) {
                if (data.getFieldView() == this) {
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
