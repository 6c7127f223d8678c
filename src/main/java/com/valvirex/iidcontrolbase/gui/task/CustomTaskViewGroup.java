package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FieldLayoutData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskImageData;
import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lays out the elements of a custom task: its fields (TaskFieldView), labels (TaskLabelView),
 * buttons (TaskButton) and images, each at the place its FieldLayoutData gives.
 * <p>
 * The layout shown is the task's layout for the device and orientation (TaskData.layoutForModel)
 * while the task is on its root layout. Once a task command has opened a further layout (the
 * layout stack holds more than its root), the element list stored under "elements" in that entry
 * of the car data's task layouts (a panel of the task file) is shown, or the task's own layout
 * when the entry has none.
 * <p>
 * Positions and sizes are in layout units: the rightmost and lowest element edges mark the full
 * width and height of the layout, which is stretched over the whole view group.
 * <p>
 * Each element keeps its view across refreshes, so listeners set on a field view stay in place. A
 * button runs the task action named in its entry, with itself as the running view.
 */
public class CustomTaskViewGroup extends ViewGroup {
    private final BaseActivity activity;
    private final TaskFragment owner;
    private TaskData task;

    private final HashMap<String, TaskFieldView> fieldViewContainer = new HashMap<>();
    private final HashMap<String, TaskLabelView> labelViews = new HashMap<>();
    private final HashMap<String, ImageView> imageViews = new HashMap<>();

    private final ArrayList<FieldLayoutData> placedElements = new ArrayList<>();
    private final ArrayList<View> placedViews = new ArrayList<>();

    /**
     * @param context  the context of the group itself
     * @param activity the activity the element views are made for (they take its theme)
     * @param owner    the task screen, which runs the actions of the buttons
     */
    public CustomTaskViewGroup(Context context, BaseActivity activity, TaskFragment owner) {
        super(context);
        this.activity = activity;
        this.owner = owner;
    }

    /**
     * Sets the task and builds the views of its current layout.
     */
    public void setTaskData(TaskData task) {
        this.task = task;
        buildViews();
    }

    /**
     * Returns the field views of the current layout by field name.
     */
    public HashMap<String, TaskFieldView> getFieldViewContainer() {
        return fieldViewContainer;
    }

    /**
     * Builds the views again for the task's current layout.
     */
    public void refresh() {
        buildViews();
        requestLayout();
        invalidate();
    }

    private void buildViews() {
        removeAllViews();
        fieldViewContainer.clear();
        placedElements.clear();
        placedViews.clear();

        if (task == null) {
            return;
        }
        ArrayList<FieldLayoutData> layout = currentLayout();
        if (layout == null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Task without layout");
            return;
        }

        for (FieldLayoutData element : layout) {
            View view = viewForElement(element.getName());
            if (view == null) {
                continue;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
            placedElements.add(element);
            placedViews.add(view);
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<FieldLayoutData> currentLayout() {
        ArrayList<String> stack = task.getLayoutStack();
        if (stack.size() > 1) {
            int index = GlobalFunctions.tryParseInt(stack.get(stack.size() - 1));
            ArrayList<HashMap> layouts = CarDataModel.getSharedInstance().getTaskLayouts();
            if (layouts != null && index >= 0 && index < layouts.size() && layouts.get(index) != null) {
                Object elements = layouts.get(index).get("elements");
                if (elements instanceof ArrayList) {
                    return (ArrayList<FieldLayoutData>) elements;
                }
            }
        }
        return task.layoutForModel(activity.getModel(), activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Returns the view of the named field, label, button or image, or null when the task has no
     * element of that name.
     */
    private View viewForElement(String name) {
        TaskFieldData fieldData = task.getFields().get(name);
        if (fieldData != null) {
            TaskFieldView fieldView = fieldData.getFieldView();
            if (fieldView == null) {
                fieldView = new TaskFieldView(activity);
                fieldData.setFieldView(fieldView);
            }
            fieldData.getVar().setView(fieldView);
            fieldViewContainer.put(name, fieldView);
            return fieldView;
        }

        TaskLabelData labelData = task.getLabels().get(name);
        if (labelData != null) {
            TaskLabelView labelView = labelViews.get(name);
            if (labelView == null) {
                labelView = new TaskLabelView(activity);
                labelViews.put(name, labelView);
            }
            labelView.setData(labelData);
            // getVar creates the label's variable when it has none.
            labelView.getVar().setView(labelView);
            labelView.setText(labelView.getVar().getStringValue());
            return labelView;
        }

        final TaskButtonData buttonData = task.getButtons().get(name);
        if (buttonData != null) {
            TaskButton button = buttonData.getButton();
            if (button == null) {
                button = new TaskButton(activity);
                GlobalFunctions.setButtonStyle(button, ButtonStyle.TEXT);
                buttonData.setButton(button);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed task button");
                        TaskActionData action = task.getActions().get(buttonData.getAction());
                        if (action != null) {
                            action.execute((TaskButton) v, owner);
                        }
                    }
                });
            }
            // getVar creates the button's variable when it has none.
            button.getVar().setView(button);
            // A title written as "@key" shows the string table's text.
            String title = button.getVar().getStringValue();
            button.setText(title.startsWith("@") ? task.convertedString(title.substring(1)) : title);
            return button;
        }

        TaskImageData imageData = task.getImages().get(name);
        if (imageData != null) {
            ImageView imageView = imageViews.get(name);
            if (imageView == null) {
                imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageViews.put(name, imageView);
            }
            File file = new ExtraFileData(imageData.getFileName(), "Images").getFile();
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
            imageView.setImageBitmap(bitmap);
            return imageView;
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < placedViews.size(); i++) {
            int[] frame = frameFor(placedElements.get(i), width, height);
            placedViews.get(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, frame[2] - frame[0]), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, frame[3] - frame[1]), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < placedViews.size(); i++) {
            int[] frame = frameFor(placedElements.get(i), width, height);
            placedViews.get(i).layout(frame[0], frame[1], frame[2], frame[3]);
        }
    }

    /**
     * Returns left, top, right and bottom of the element in pixels for a group of the given size.
     * For example, with elements reaching 10 units across, an element at x 5 and 5 wide takes the
     * right half.
     */
    private int[] frameFor(FieldLayoutData element, int width, int height) {
        int unitsWide = 1;
        int unitsHigh = 1;
        for (FieldLayoutData placed : placedElements) {
            unitsWide = Math.max(unitsWide, placed.getX() + placed.getWidth());
            unitsHigh = Math.max(unitsHigh, placed.getY() + placed.getHeight());
        }
        return new int[]{
                element.getX() * width / unitsWide,
                element.getY() * height / unitsHigh,
                (element.getX() + element.getWidth()) * width / unitsWide,
                (element.getY() + element.getHeight()) * height / unitsHigh
        };
    }
}
