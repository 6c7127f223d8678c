/*
 * Holds the parsed state of one task screen: its id, title and help text, keyed maps of fields,
 * buttons, labels, images, actions, colors and variables, named layout lists, and stacks of button
 * titles, button actions, layouts and back actions. The getters hand out the live collections, so
 * callers fill and push onto them directly. getVariableForName turns a name into a
 * TaskVariableData, first by literal keywords and then by the name's first character, reading from
 * the model's current task. layoutForModel picks a layout list by device class and orientation.
 * convertedString localizes keys through the strings table, which has to be set before it or any
 * '@' lookup runs.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.res.Configuration;

import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TaskData {

    /**
     * Returned by the name taskid, both as a number and as decimal text.
     */
    private int id = 0;
    private String help = "";
    private String title = "";
    private int layoutIndex;

    private final ArrayList<String> abortButtonTitleStack = new ArrayList<>();
    private final ArrayList<String> sendButtonTitleStack = new ArrayList<>();
    private final ArrayList<String> abortButtonActionStack = new ArrayList<>();
    private final ArrayList<String> sendButtonActionStack = new ArrayList<>();

    private final ArrayList<String> layoutStack = new ArrayList<>();
    private final ArrayList<String> backActionStack = new ArrayList<>();

    private final ArrayList<Object> views = new ArrayList<>();

    private final HashMap<String, TaskVariableData> vars = new HashMap<>();

    private final HashMap<String, TaskColorData> colors = new HashMap<>();
    private final HashMap<String, TaskFieldData> fields = new HashMap<>();

    /**
     * Keeps the fields as a list as well, which, unlike the fields HashMap, has an order.
     */
    private final ArrayList<TaskFieldData> fieldsArray = new ArrayList<>();

    private final HashMap<String, TaskImageData> images = new HashMap<>();
    private final HashMap<String, TaskActionData> actions = new HashMap<>();
    private final HashMap<String, TaskButtonData> buttons = new HashMap<>();
    /**
     * Not final because setLayouts replaces the whole map; layoutForModel reads it by the keys
     * pad, phone and universal and their _landscape and _portrait forms.
     */
    private HashMap<String, ArrayList<FieldLayoutData>> layouts = new HashMap<>();

    private final HashMap<String, TaskLabelData> labels = new HashMap<>();
    private final ArrayList<String> messages = new ArrayList<>();
    private final ArrayList<FieldDefinitionData> dataTypes = new ArrayList<>();

    /**
     * Returned by the name result, both as a number and as decimal text.
     */
    private int warningResult = 0;
    private String nextWarningAction = "";
    private int nextWarningType = 0;
    private String nextWarningText = "";
    private boolean isOld = false;

    /**
     * Starts null, and convertedString calls containsKey on it, so setStrings must run before any
     * lookup.
     */
    private HashMap<String, LanguageString> strings;

    private boolean nextWarningPending = false;
    private boolean nextTaskPending;
    private boolean nextTaskOngoing;

    public ArrayList<String> getMessages() {
        return messages;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public boolean isOld() {
        return isOld;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<String> getAbortButtonTitleStack() {
        return abortButtonTitleStack;
    }

    public ArrayList<String> getSendButtonTitleStack() {
        return sendButtonTitleStack;
    }

    public ArrayList<String> getAbortButtonActionStack() {
        return abortButtonActionStack;
    }

    public ArrayList<String> getSendButtonActionStack() {
        return sendButtonActionStack;
    }

    public ArrayList<String> getLayoutStack() {
        return layoutStack;
    }

    public ArrayList<String> getBackActionStack() {
        return backActionStack;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public ArrayList<FieldDefinitionData> getDataTypes() {
        return dataTypes;
    }

    public HashMap<String, TaskActionData> getActions() {
        return actions;
    }

    public HashMap<String, TaskFieldData> getFields() {
        return fields;
    }

    public ArrayList<TaskFieldData> getFieldsArray() {
        return fieldsArray;
    }

    public HashMap<String, TaskImageData> getImages() {
        return images;
    }

    public HashMap<String, TaskLabelData> getLabels() {
        return labels;
    }

    public HashMap<String, TaskButtonData> getButtons() {
        return buttons;
    }

    public ArrayList<Object> getViews() {
        return views;
    }

    public HashMap<String, ArrayList<FieldLayoutData>> getLayouts() {
        return layouts;
    }

    public void setLayouts(HashMap<String, ArrayList<FieldLayoutData>> layouts) {
        this.layouts = layouts;
    }

    public HashMap<String, TaskColorData> getColors() {
        return colors;
    }

    public HashMap<String, TaskVariableData> getVars() {
        return vars;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    public void setLayoutIndex(int layoutIndex) {
        this.layoutIndex = layoutIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HashMap<String, LanguageString> getStrings() {
        return strings;
    }

    public void setStrings(HashMap<String, LanguageString> strings) {
        this.strings = strings;
    }

    public int getWarningResult() {
        return warningResult;
    }

    public void setWarningResult(int warningResult) {
        this.warningResult = warningResult;
    }

    public String getNextWarningAction() {
        return nextWarningAction;
    }

    public void setNextWarningAction(String nextWarningAction) {
        this.nextWarningAction = nextWarningAction;
    }

    public int getNextWarningType() {
        return nextWarningType;
    }

    public void setNextWarningType(int nextWarningType) {
        this.nextWarningType = nextWarningType;
    }

    public String getNextWarningText() {
        return nextWarningText;
    }

    public void setNextWarningText(String nextWarningText) {
        this.nextWarningText = nextWarningText;
    }

    public boolean isNextWarningPending() {
        return nextWarningPending;
    }

    public void setNextWarningPending(boolean nextWarningPending) {
        this.nextWarningPending = nextWarningPending;
    }

    public boolean isNextTaskPending() {
        return nextTaskPending;
    }

    public void setNextTaskPending(boolean nextTaskPending) {
        this.nextTaskPending = nextTaskPending;
    }

    public boolean isNextTaskOngoing() {
        return nextTaskOngoing;
    }

    public void setNextTaskOngoing(boolean nextTaskOngoing) {
        this.nextTaskOngoing = nextTaskOngoing;
    }

    /**
     * The literal names taskid, true, false and result are checked before the prefix branches,
     * which matters because false also starts with f. An empty name reaches charAt(0) and throws
     * StringIndexOutOfBoundsException.
     */
    public TaskVariableData getVariableForName(String variableName, TaskViewInterface taskView) {

        // The prefix lookups use the model's current task, not this instance, so they see
        // whichever task CarDataModel holds at call time.
        TaskData task = CarDataModel.getSharedInstance().getCurrentTask();
        if (variableName.equals("taskid")) {
            // Each keyword builds a new TaskVariableData on every call, so changing the result
            // leaves no trace in the task.
            final TaskVariableData var = new TaskVariableData();
            var.setNumericValue(id);
            var.setStringValue(String.valueOf(id));
            return var;
        } else if (variableName.equals("true")) {
            final TaskVariableData var = new TaskVariableData();
            var.setNumericValue(1);
            var.setStringValue(variableName);
            return var;
        } else if (variableName.equals("false")) {
            final TaskVariableData var = new TaskVariableData();
            var.setNumericValue(0);
            var.setStringValue(variableName);
            return var;
        } else if (variableName.equals("result")) {
            final TaskVariableData var = new TaskVariableData();
            var.setNumericValue(warningResult);
            var.setStringValue(String.valueOf(warningResult));
            return var;
        } else if (variableName.charAt(0) == 'f') {

            // Returns the field's own variable object, so writes go through to the field; an
            // unknown field name gives null.
            if (task.getFields().get(variableName) != null) {
                return task.getFields().get(variableName).getVar();
            } else {
                return null;
            }
        } else if (variableName.charAt(0) == 'v') {

            // An unknown variable name simply yields null from the map lookup.
            return task.getVars().get(variableName);

        } else if (variableName.charAt(0) == 'i') {
            // Builds a numeric constant: i12 becomes a num variable of length 1 holding whatever
            // GlobalFunctions.tryParseInt returns for 12.
            final TaskVariableData var = new TaskVariableData();
            var.setLength(1);
            var.setType("num");
            var.setNumericValue(GlobalFunctions.tryParseInt(variableName.substring(1)));
            return var;
        } else if (variableName.charAt(0) == 'b') {
            if (task.getButtons().get(variableName) != null) {
                return task.getButtons().get(variableName).getVar();
            } else {
                return null;
            }
        } else if (variableName.charAt(0) == 'l') {
            if (task.getLabels().get(variableName) != null) {
                return task.getLabels().get(variableName).getVar();
            } else {
                return null;
            }
        } else if (variableName.equalsIgnoreCase("self")) {
            // Reached only when the name doesn't start with f, v, i, b or l. It is the only branch
            // that uses taskView, so taskView can be null for every other name.
            return taskView.getVar();
        } else if (variableName.charAt(0) == '@') {
            // For @greeting the text comes from convertedString("greeting"). The extra replace
            // turns a literal backslash-n into a newline even when the key is missing from strings
            // and comes back unchanged.
            final TaskVariableData var = new TaskVariableData();
            var.setType("text");
            var.setStringValue(convertedString(variableName.substring(1)).replace("\\n", "\n"));
            return var;
        } else {
            // Any other first character gives null.
            return null;
        }
    }

    /**
     * Falls back from the most specific key to the least. A TABLET in landscape tries
     * pad_landscape, then pad, then universal; a phone in portrait that has only phone and
     * universal gets phone. Any orientation other than landscape or portrait skips straight to pad
     * or phone. Returns null when no key matches.
     */
    public ArrayList<FieldLayoutData> layoutForModel(BaseModel model, int orientation) {
        // TABLET and PHABLET both use the pad keys, and every other model uses the phone keys.
        if ((model == BaseModel.TABLET) || (model == BaseModel.PHABLET)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (layouts.get("pad_landscape") != null) {
                    return layouts.get("pad_landscape");
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (layouts.get("pad_portrait") != null) {
                    return layouts.get("pad_portrait");
                }
            }
            if (layouts.get("pad") != null) {
                return layouts.get("pad");
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (layouts.get("phone_landscape") != null) {
                    return layouts.get("phone_landscape");
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (layouts.get("phone_portrait") != null) {
                    return layouts.get("phone_portrait");
                }
            }
            if (layouts.get("phone") != null) {
                return layouts.get("phone");
            }
        }
        if (layouts.get("universal") != null) {
            return layouts.get("universal");
        }
        return null;
    }

    /**
     * A null key gives null, and a key missing from strings comes back unchanged. A found key
     * yields French or German text when the device language matches and that translation is
     * non-null, otherwise English, otherwise the empty string. For example, a German device whose
     * entry has no de text gets the en text. Only found keys have escaped \n and \t turned into a
     * real newline and tab.
     */
    public String convertedString(String key) {
        String returnString = key;
        if (key == null) {
            return null;
        }

        if (strings.containsKey(key)) {
            final LanguageString lang = strings.get(key);
            String deviceLanguage = Locale.getDefault().getLanguage();
            if (deviceLanguage.equals("fr") && lang.getFr() != null) {
                returnString = lang.getFr();
            } else if (deviceLanguage.equals("de") && lang.getDe() != null) {
                returnString = lang.getDe();
            } else if (lang.getEn() != null) {
                returnString = lang.getEn();
            } else {
                returnString = "";
            }

            returnString = returnString.replace("\\n", "\n");
            returnString = returnString.replace("\\t", "\t");

        }

        return returnString;
    }

}
