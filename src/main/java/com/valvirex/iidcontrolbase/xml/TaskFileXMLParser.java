package com.valvirex.iidcontrolbase.xml;

import android.graphics.Color;

import com.valvirex.iidcontrolbase.data.FieldDefinitionData;
import com.valvirex.iidcontrolbase.data.FieldLayoutData;
import com.valvirex.iidcontrolbase.data.LanguageString;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskColorData;
import com.valvirex.iidcontrolbase.data.TaskCommandData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskImageData;
import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a task definition file (type 9, named by the menu file's tasks element): the custom
 * tasks the tool can run (appended to CarDataModel's tasks, so a task's index there is the task
 * number the tool and the menu use) and the panels task commands open ("layout N" opens
 * CarDataModel's task layout N).
 *
 * <pre>
 * &lt;tasks&gt;
 *   &lt;panel title="@details" send="@ok" abort="@back" sendAction="save" abortAction="" backAction=""&gt;
 *     &lt;place name="f1" x="0" y="0" width="10" height="2"/&gt;
 *   &lt;/panel&gt;
 *   &lt;task title="@title" help="@help" send="@send" abort="@cancel" sendAction="send"
 *         abortAction="" backAction="" old="0"&gt;
 *     &lt;string key="title" en="Key code" fr="Code de clé" de="Schlüsselcode"/&gt;
 *     &lt;type name="pin" type="mask" length="4" mask="####" unit="" editMessage="@enterPin"/&gt;
 *     &lt;var name="v1" type="num" length="2" min="0" max="100" value="0"/&gt;
 *     &lt;field name="f1" type="pin" write="1" validColor="1" validAction="check"/&gt;
 *     &lt;label name="l1" text="@hello"/&gt;
 *     &lt;button name="b1" text="@go" action="go"/&gt;
 *     &lt;image name="key" file="key.png"/&gt;
 *     &lt;color name="warn" color="#FFFF0000"/&gt;
 *     &lt;message var="v1"/&gt;
 *     &lt;action id="main" tick="1"&gt;
 *       &lt;command type="set" args="v1 i0"/&gt;
 *     &lt;/action&gt;
 *     &lt;layout kind="universal"&gt;
 *       &lt;place name="l1" x="0" y="0" width="10" height="1"/&gt;
 *     &lt;/layout&gt;
 *   &lt;/task&gt;
 * &lt;/tasks&gt;
 * </pre>
 * <p>task: title and help (string keys or plain text), the titles (send, abort) and actions
 * (sendAction, abortAction, backAction) of the bottom buttons on the task's own layout, and old
 * ("1" when the tool addresses the task's fields by index rather than through messages). string:
 * the string table ("@key" in texts), en, fr and de. type: a field type (FieldDefinitionData:
 * name, type num/hex/text/mask, length, min, max, mask, unit, editMessage). var: a variable
 * (names start with "v"): type, length, min, max, mask, maskType, value. field (names start with
 * "f"): its type by name, write ("1" when the user may edit it), validColor, validAction. label
 * ("l...") and button ("b...") with their text ("@key" for a string table entry), the button
 * with the action it runs. image: a
 * file of the Images folder. color: ARGB as "#AARRGGBB". message: the variables the tool's task
 * messages address by index, in order. action: id ("main" runs first, ids containing "async"
 * are polled), tick, and its commands (type and whitespace-separated args, as TaskCommandData
 * runs them). layout: where the elements sit (FieldLayoutData), kind universal, phone, pad,
 * phone_portrait, phone_landscape, pad_portrait or pad_landscape. panel: a layout opened by a
 * "layout N" command (N counts the panels of all task files read in order), with its title,
 * button titles and actions.</p>
 */
public class TaskFileXMLParser extends GapXMLParser {

    @Override
    public boolean parseXML(String xml) {
        ArrayList<TaskData> tasks = new ArrayList<>();
        ArrayList<HashMap> panels = new ArrayList<>();

        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("tasks")) {
                    readTasks(tasks, panels);
                    continue;
                }

                skip();
            }
        } catch (Exception exception) {
            return false;
        }

        CarDataModel model = CarDataModel.getSharedInstance();
        for (TaskData task : tasks) {
            task.setId(model.getTasks().size());
            model.getTasks().add(task);
            model.getTaskActions().put(task.getId(), task.getActions());
        }
        model.getTaskLayouts().addAll(panels);
        return true;
    }

    //=========================================================================================
    //
    //		Private Functions
    //
    //=========================================================================================

    private void readTasks(ArrayList<TaskData> tasks, ArrayList<HashMap> panels) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "task":
                    tasks.add(readTask());
                    break;
                case "panel":
                    panels.add(readPanel());
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private HashMap<String, Object> readPanel() throws XmlPullParserException, IOException {
        HashMap<String, Object> panel = new HashMap<>();
        panel.put("title", stringAttribute(parser, "title", ""));
        panel.put("send", stringAttribute(parser, "send", ""));
        panel.put("abort", stringAttribute(parser, "abort", ""));
        panel.put("sendAction", stringAttribute(parser, "sendAction", ""));
        panel.put("abortAction", stringAttribute(parser, "abortAction", ""));
        panel.put("backAction", stringAttribute(parser, "backAction", ""));
        panel.put("elements", readPlaces());
        return panel;
    }

    private TaskData readTask() throws XmlPullParserException, IOException {
        TaskData task = new TaskData();
        task.setTitle(stringAttribute(parser, "title", ""));
        task.setHelp(stringAttribute(parser, "help", ""));
        task.setIsOld(boolAttribute(parser, "old"));
        task.setStrings(new HashMap<>());

        // The root entries of the stacks: the task's own layout and bottom buttons.
        task.getLayoutStack().add("root");
        task.getSendButtonTitleStack().add(stringAttribute(parser, "send", ""));
        task.getAbortButtonTitleStack().add(stringAttribute(parser, "abort", ""));
        task.getSendButtonActionStack().add(stringAttribute(parser, "sendAction", ""));
        task.getAbortButtonActionStack().add(stringAttribute(parser, "abortAction", ""));
        task.getBackActionStack().add(stringAttribute(parser, "backAction", ""));

        // Fields name their type, which may come later in the file.
        HashMap<TaskFieldData, String> fieldTypes = new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "string": {
                    LanguageString string = new LanguageString();
                    string.setEn(parser.getAttributeValue(null, "en"));
                    string.setFr(parser.getAttributeValue(null, "fr"));
                    string.setDe(parser.getAttributeValue(null, "de"));
                    task.getStrings().put(stringAttribute(parser, "key", ""), string);
                    skip();
                    break;
                }
                case "type": {
                    FieldDefinitionData type = new FieldDefinitionData();
                    type.setName(stringAttribute(parser, "name", ""));
                    type.setType(stringAttribute(parser, "type", type.getType()));
                    type.setLength(intAttribute(parser, "length", type.getLength()));
                    type.setMin(intAttribute(parser, "min", type.getMin()));
                    type.setMax(intAttribute(parser, "max", type.getMax()));
                    type.setMask(stringAttribute(parser, "mask", ""));
                    type.setUnit(stringAttribute(parser, "unit", ""));
                    type.setEditMessage(stringAttribute(parser, "editMessage", ""));
                    task.getDataTypes().add(type);
                    skip();
                    break;
                }
                case "var": {
                    TaskVariableData var = readVariable();
                    task.getVars().put(var.getName(), var);
                    skip();
                    break;
                }
                case "field": {
                    TaskFieldData field = new TaskFieldData();
                    field.setName(stringAttribute(parser, "name", ""));
                    field.setCanWrite(boolAttribute(parser, "write"));
                    field.setValidWithColor(boolAttribute(parser, "validColor"));
                    field.setValidAction(parser.getAttributeValue(null, "validAction"));
                    fieldTypes.put(field, stringAttribute(parser, "type", ""));
                    task.getFields().put(field.getName(), field);
                    task.getFieldsArray().add(field);
                    skip();
                    break;
                }
                case "label": {
                    TaskLabelData label = new TaskLabelData();
                    label.setName(stringAttribute(parser, "name", ""));
                    label.setVar(textVariable(label.getName(), stringAttribute(parser, "text", "")));
                    task.getLabels().put(label.getName(), label);
                    skip();
                    break;
                }
                case "button": {
                    TaskButtonData button = new TaskButtonData();
                    button.setName(stringAttribute(parser, "name", ""));
                    button.setVar(textVariable(button.getName(), stringAttribute(parser, "text", "")));
                    button.setAction(stringAttribute(parser, "action", ""));
                    task.getButtons().put(button.getName(), button);
                    skip();
                    break;
                }
                case "image": {
                    TaskImageData image = new TaskImageData();
                    image.setName(stringAttribute(parser, "name", ""));
                    image.setFileName(stringAttribute(parser, "file", ""));
                    task.getImages().put(image.getName(), image);
                    skip();
                    break;
                }
                case "color": {
                    TaskColorData color = new TaskColorData();
                    color.setName(stringAttribute(parser, "name", ""));
                    color.setColor(Color.parseColor(stringAttribute(parser, "color", "#FF000000")));
                    task.getColors().put(color.getName(), color);
                    skip();
                    break;
                }
                case "message":
                    task.getMessages().add(stringAttribute(parser, "var", ""));
                    skip();
                    break;
                case "action": {
                    TaskActionData action = readAction();
                    task.getActions().put(action.getId(), action);
                    break;
                }
                case "layout":
                    task.getLayouts().put(stringAttribute(parser, "kind", "universal"), readPlaces());
                    break;
                default:
                    skip();
                    break;
            }
        }

        // A label text written as "@key" shows the string table's text.
        for (TaskLabelData label : task.getLabels().values()) {
            String text = label.getVar().getStringValue();
            if (text.startsWith("@")) {
                label.getVar().setStringValue(task.convertedString(text.substring(1)));
            }
        }

        // So does an edit message written as "@key".
        for (FieldDefinitionData type : task.getDataTypes()) {
            if (type.getEditMessage().startsWith("@")) {
                type.setEditMessage(task.convertedString(type.getEditMessage().substring(1)));
            }
        }

        // Each field takes its type, and a variable made from it.
        for (TaskFieldData field : task.getFieldsArray()) {
            String typeName = fieldTypes.get(field);
            for (FieldDefinitionData type : task.getDataTypes()) {
                if (type.getName().equals(typeName)) {
                    field.setTypeDefinition(type);
                    break;
                }
            }

            TaskVariableData var = new TaskVariableData();
            var.setName(field.getName());
            var.setType(field.getTypeDefinition().getType());
            var.setLength(field.getTypeDefinition().getLength());
            var.setMin(field.getTypeDefinition().getMin());
            var.setMax(field.getTypeDefinition().getMax());
            var.setMask(field.getTypeDefinition().getMask());
            field.setVar(var);
        }

        return task;
    }

    private TaskVariableData readVariable() {
        TaskVariableData var = new TaskVariableData();
        var.setName(stringAttribute(parser, "name", ""));
        var.setType(stringAttribute(parser, "type", var.getType()));
        var.setLength(intAttribute(parser, "length", var.getLength()));
        var.setMin(intAttribute(parser, "min", var.getMin()));
        var.setMax(intAttribute(parser, "max", var.getMax()));
        var.setMask(stringAttribute(parser, "mask", var.getMask()));
        var.setMaskType(intAttribute(parser, "maskType", var.getMaskType()));

        String value = parser.getAttributeValue(null, "value");
        if (value != null) {
            if (var.getType().equalsIgnoreCase("num")) {
                var.setNumericValue(Integer.parseInt(value.trim()));
            } else {
                var.setStringValue(value);
            }
        }

        return var;
    }

    private static TaskVariableData textVariable(String name, String text) {
        TaskVariableData var = new TaskVariableData();
        var.setName(name);
        var.setType("text");
        var.setStringValue(text);
        return var;
    }

    private TaskActionData readAction() throws XmlPullParserException, IOException {
        TaskActionData action = new TaskActionData();
        action.setId(stringAttribute(parser, "id", ""));
        action.setTick(intAttribute(parser, "tick", action.getTick()));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("command")) {
                String args = stringAttribute(parser, "args", "").trim();
                action.addCommand(new TaskCommandData(stringAttribute(parser, "type", ""), args.length() == 0 ? new String[0] : args.split("\\s+")));
            }

            skip();
        }

        return action;
    }

    /**
     * Reads the place children of the element the parser stands on and leaves the parser on its
     * end tag.
     */
    private ArrayList<FieldLayoutData> readPlaces() throws XmlPullParserException, IOException {
        ArrayList<FieldLayoutData> places = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("place")) {
                FieldLayoutData place = new FieldLayoutData();
                place.setName(stringAttribute(parser, "name", ""));
                place.setX(intAttribute(parser, "x", 0));
                place.setY(intAttribute(parser, "y", 0));
                place.setWidth(intAttribute(parser, "width", 0));
                place.setHeight(intAttribute(parser, "height", 0));
                places.add(place);
            }

            skip();
        }

        return places;
    }
}
