package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One command of a task action. Arguments name variables as TaskData.getVariableForName reads
 * them ("v..." variables, "f..." fields, "l..." labels, "b..." buttons, "i42" a number, "@key" a
 * text of the string table, "self" the view that runs the action, "true", "false", "result").
 * execute returns "next" to go on, "end" to stop the action, or the label to jump to.
 * <p>
 * Commands:
 * <ul>
 * <li>label NAME: a jump target.</li>
 * <li>jump NAME: jumps. jump NAME A B: jumps when A equals B (numbers). jumpne, jumpgt, jumplt:
 * jump when A differs from, is greater than or less than B.</li>
 * <li>end: stops the action.</li>
 * <li>set D S: copies the value of S into D. add, sub, mul, div D A B: D = A op B.</li>
 * <li>text V T: shows T (a variable, usually "@key") on the view of V; alpha V P: sets its opacity
 * in percent; enable V / disable V.</li>
 * <li>layout N: opens layout N of the car data's task layouts (its "title", "send", "abort",
 * "sendAction", "abortAction" and "backAction" entries); back: returns to the previous layout.</li>
 * <li>warning TYPE TEXT ACTION: shows a warning (1 continue, 2 yes/no), then runs ACTION with
 * "result" 1 or 0.</li>
 * <li>send MAIN SUB RTYPE RSUB V...: sends a task query to the tool with the variables' values
 * (numbers little-endian in their length, texts in their length), and stores the reply in them.</li>
 * <li>task ID PARAM: starts task ID of the tool.</li>
 * <li>quit: tells the tool the task is left, and closes it.</li>
 * </ul>
 */
public class TaskCommandData {
    private final String type;
    private final String[] args;

    public TaskCommandData(String type, String[] args) {
        this.type = type == null ? "" : type;
        this.args = args == null ? new String[0] : args;
    }

    public String getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * Runs the command for the view tvi (null when no view runs the action) and returns what comes
     * next.
     */
    public String execute(TaskViewInterface tvi, GapProtocolListener gpl) {
        TaskData task = CarDataModel.getSharedInstance().getCurrentTask();
        if (task == null) {
            return "end";
        }

        switch (type.toLowerCase()) {
            case "label":
                return "next";

            case "end":
                return "end";

            case "jump":
                if (args.length == 1) {
                    return args[0];
                }
                return compare(task, tvi) == 0 ? args[0] : "next";

            case "jumpne":
                return compare(task, tvi) != 0 ? args[0] : "next";

            case "jumpgt":
                return compare(task, tvi) > 0 ? args[0] : "next";

            case "jumplt":
                return compare(task, tvi) < 0 ? args[0] : "next";

            case "set": {
                TaskVariableData dest = var(task, 0, tvi);
                TaskVariableData source = var(task, 1, tvi);
                if (dest != null && source != null) {
                    dest.setNumericValue(source.getNumericValue());
                    dest.setStringValue(source.getStringValue());
                    dest.update();
                }
                return "next";
            }

            case "add":
            case "sub":
            case "mul":
            case "div": {
                TaskVariableData dest = var(task, 0, tvi);
                TaskVariableData a = var(task, 1, tvi);
                TaskVariableData b = var(task, 2, tvi);
                if (dest != null && a != null && b != null) {
                    int result;
                    switch (type.toLowerCase()) {
                        case "add":
                            result = a.getNumericValue() + b.getNumericValue();
                            break;
                        case "sub":
                            result = a.getNumericValue() - b.getNumericValue();
                            break;
                        case "mul":
                            result = a.getNumericValue() * b.getNumericValue();
                            break;
                        default:
                            result = b.getNumericValue() == 0 ? 0 : a.getNumericValue() / b.getNumericValue();
                            break;
                    }
                    dest.setNumericValue(result);
                    dest.setStringValue(String.valueOf(result));
                    dest.update();
                }
                return "next";
            }

            case "text": {
                TaskVariableData target = var(task, 0, tvi);
                TaskVariableData text = var(task, 1, tvi);
                if (target != null && text != null) {
                    target.setStringValue(text.getStringValue());
                    if (target.getView() != null) {
                        target.getView().setName(text.getStringValue());
                    }
                }
                return "next";
            }

            case "alpha": {
                TaskVariableData target = var(task, 0, tvi);
                TaskVariableData alpha = var(task, 1, tvi);
                if (target != null && alpha != null && target.getView() != null) {
                    target.getView().setViewAlpha(alpha.getNumericValue());
                }
                return "next";
            }

            case "enable":
            case "disable": {
                TaskVariableData target = var(task, 0, tvi);
                if (target != null && target.getView() != null) {
                    target.getView().setEnabled(type.equalsIgnoreCase("enable"));
                }
                return "next";
            }

            case "layout":
                openLayout(task, args.length > 0 ? args[0] : "");
                return "next";

            case "back":
                closeLayout(task);
                return "next";

            case "warning": {
                TaskVariableData text = var(task, 1, tvi);
                task.setNextWarningType(args.length > 0 ? parseInt(args[0]) : 1);
                task.setNextWarningText(text != null ? text.getStringValue() : "");
                task.setNextWarningAction(args.length > 2 ? args[2] : "");
                task.setNextWarningPending(true);
                return "next";
            }

            case "send":
                send(task, tvi, gpl);
                return "next";

            case "task": {
                int id = args.length > 0 ? parseInt(args[0]) : 0;
                int param = args.length > 1 ? parseInt(args[1]) : 0;
                task.setNextTaskPending(true);
                GapProtocolModel.executeTask((char) id, (char) param, true, gpl);
                return "next";
            }

            case "quit":
                // The tool leaves its user task (request 43) before the screen closes
                GapProtocolModel.request(43, null);
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.CUSTOM_TASK_DISMISS);
                return "end";

            default:
                return "next";
        }
    }

    private TaskVariableData var(TaskData task, int index, TaskViewInterface tvi) {
        if (index >= args.length || args[index] == null || args[index].isEmpty()) {
            return null;
        }
        return task.getVariableForName(args[index], tvi);
    }

    /**
     * Compares the numbers of the second and third arguments: negative, 0 or positive.
     */
    private int compare(TaskData task, TaskViewInterface tvi) {
        TaskVariableData a = var(task, 1, tvi);
        TaskVariableData b = var(task, 2, tvi);
        int left = a == null ? 0 : a.getNumericValue();
        int right = b == null ? 0 : b.getNumericValue();
        return Integer.compare(left, right);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void openLayout(TaskData task, String index) {
        ArrayList<HashMap> layouts = CarDataModel.getSharedInstance().getTaskLayouts();
        int idx = parseInt(index);
        if (layouts == null || idx < 0 || idx >= layouts.size()) {
            return;
        }
        HashMap<?, ?> layout = layouts.get(idx);
        task.getLayoutStack().add(String.valueOf(idx));
        task.getSendButtonTitleStack().add(entry(layout, "send"));
        task.getAbortButtonTitleStack().add(entry(layout, "abort"));
        task.getSendButtonActionStack().add(entry(layout, "sendAction"));
        task.getAbortButtonActionStack().add(entry(layout, "abortAction"));
        task.getBackActionStack().add(entry(layout, "backAction"));
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFRESH_NEEDED);
    }

    private void closeLayout(TaskData task) {
        if (task.getLayoutStack().size() <= 1) {
            return;
        }
        pop(task.getLayoutStack());
        pop(task.getSendButtonTitleStack());
        pop(task.getAbortButtonTitleStack());
        pop(task.getSendButtonActionStack());
        pop(task.getAbortButtonActionStack());
        pop(task.getBackActionStack());
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFRESH_NEEDED);
    }

    private static void pop(ArrayList<String> stack) {
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
    }

    private static String entry(HashMap<?, ?> layout, String key) {
        Object value = layout.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Sends the task query of the "send" command; the reply is stored into the same variables.
     */
    private void send(TaskData task, TaskViewInterface tvi, GapProtocolListener gpl) {
        if (args.length < 4) {
            return;
        }
        int mainType = parseInt(args[0]);
        int subType = parseInt(args[1]);
        int resultType = parseInt(args[2]);
        int resultSubType = parseInt(args[3]);

        ArrayList<TaskVariableData> vars = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            TaskVariableData v = task.getVariableForName(args[i], tvi);
            if (v != null) {
                vars.add(v);
            }
        }

        int total = 0;
        for (TaskVariableData v : vars) {
            total += Math.max(0, v.getLength());
        }
        byte[] buffer = new byte[total];
        int position = 0;
        for (TaskVariableData v : vars) {
            int length = Math.max(0, v.getLength());
            if ("num".equalsIgnoreCase(v.getType())) {
                for (int i = 0; i < length; i++) {
                    buffer[position + i] = (byte) ((v.getNumericValue() >> (8 * i)) & 0xFF);
                }
            } else {
                byte[] text = v.getStringValue().getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(text, 0, buffer, position, Math.min(length, text.length));
            }
            position += length;
        }

        GapProtocolModel.sendTaskCommand(mainType, subType, resultType, resultSubType, buffer, total, gpl,
                vars.toArray(new TaskVariableData[0]));
    }
}
