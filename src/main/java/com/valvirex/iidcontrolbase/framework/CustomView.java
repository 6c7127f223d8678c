package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

/**
 * The integrated tool interface: a copy of the tool's own display, as GapProtocolModel keeps it in
 * MainInterfaceData. The display part holds the title line and the three text lines; the info part
 * holds the left, middle and right lines and the two status lines. In portrait the info part sits
 * under the display, in landscape beside it. updateDisplay, called on the screen's timer, copies
 * the current lines in.
 */
public class CustomView extends FrameLayout {

    private static final int[] LINE_SIZES_SP = {22, 26, 26, 26};

    private final LinearLayout rootLayout;
    private final LinearLayout displayPanel;
    private final LinearLayout infoPanel;

    private final TextView titleLine;
    private final TextView[] mainLines = new TextView[3];
    private final TextView leftLine;
    private final TextView middleLine;
    private final TextView rightLine;
    private final TextView statusLeftLine;
    private final TextView statusRightLine;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private BaseModel baseModel = BaseModel.PHONE;

    /**
     * Builds the display and info parts, empty until the first updateDisplay.
     *
     * @param context The activity showing the view
     */
    public CustomView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout = GlobalFunctions.createVerticalLayout(context);
        addView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = GlobalFunctions.getDIP(context, 10);

        displayPanel = GlobalFunctions.createVerticalLayout(context);
        displayPanel.setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_cell_background_idle));
        displayPanel.setPadding(padding, padding, padding, padding);
        displayPanel.setGravity(Gravity.CENTER_VERTICAL);

        titleLine = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_CENTERED);
        displayPanel.addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < mainLines.length; i++) {
            mainLines[i] = GlobalFunctions.createLabel(context, "", LabelStyle.LARGE_CENTERED);
            mainLines[i].setSingleLine(true);
            displayPanel.addView(mainLines[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        infoPanel = GlobalFunctions.createHorizontalLayout(context);
        infoPanel.setPadding(padding, padding, padding, padding);
        leftLine = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        middleLine = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_CENTERED);
        rightLine = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_RIGHT);
        statusLeftLine = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
        statusRightLine = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL_RIGHT);
        GlobalFunctions.setLabelColor(statusLeftLine, LabelColor.SECONDARY);
        GlobalFunctions.setLabelColor(statusRightLine, LabelColor.SECONDARY);

        applyLayout();
    }

    /**
     * Lays the view out for an orientation of the screen.
     *
     * @param orientation Configuration.ORIENTATION_LANDSCAPE puts the info part beside the display;
     *                    any other value puts it under the display
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        applyLayout();
    }

    /**
     * Sizes the text for the screen size model: larger on phablets and tablets.
     */
    public void setBaseModel(BaseModel model) {
        this.baseModel = model == null ? BaseModel.PHONE : model;
        applyLayout();
    }

    /**
     * Advances the timed lines of the interface data and shows its current lines.
     */
    public void updateDisplay() {
        MainInterfaceData data = GapProtocolModel.mainInterface();
        if (data == null) {
            return;
        }
        data.updateTimedData();

        int alignment = data.getTextAlignment() | Gravity.CENTER_VERTICAL;
        titleLine.setGravity(alignment);
        titleLine.setText(data.getButtonString());
        String[] lines = {data.getCurrentLine1(), data.getCurrentLine2(), data.getCurrentLine3()};
        for (int i = 0; i < mainLines.length; i++) {
            mainLines[i].setGravity(alignment);
            mainLines[i].setText(lines[i]);
        }
        leftLine.setText(data.getCurrentLeftLine());
        middleLine.setText(data.getCurrentMiddleLine());
        rightLine.setText(data.getCurrentRightLine());
        statusLeftLine.setText(data.getCurrentStatusLeftLine());
        statusRightLine.setText(data.getCurrentStatusRightLine());
    }

    private void applyLayout() {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        float scale = baseModel == BaseModel.TABLET ? 1.5f : (baseModel == BaseModel.PHABLET ? 1.25f : 1f);

        titleLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, LINE_SIZES_SP[0] * scale);
        for (int i = 0; i < mainLines.length; i++) {
            mainLines[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, LINE_SIZES_SP[i + 1] * scale);
        }

        rootLayout.removeAllViews();
        infoPanel.removeAllViews();
        // In portrait the lines sit in row layouts; they are taken out before being placed again.
        for (TextView line : new TextView[]{leftLine, middleLine, rightLine, statusLeftLine, statusRightLine}) {
            if (line.getParent() instanceof ViewGroup) {
                ((ViewGroup) line.getParent()).removeView(line);
            }
        }
        if (landscape) {
            // Display on the left (two thirds), info column on the right.
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            infoPanel.setOrientation(LinearLayout.VERTICAL);
            rootLayout.addView(displayPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
            rootLayout.addView(infoPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            infoPanel.addView(leftLine, rowParams);
            infoPanel.addView(middleLine, new LinearLayout.LayoutParams(rowParams));
            infoPanel.addView(rightLine, new LinearLayout.LayoutParams(rowParams));
            infoPanel.addView(statusLeftLine, new LinearLayout.LayoutParams(rowParams));
            infoPanel.addView(statusRightLine, new LinearLayout.LayoutParams(rowParams));
        } else {
            // Display on top (two thirds of the height), info rows under it.
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            infoPanel.setOrientation(LinearLayout.VERTICAL);
            rootLayout.addView(displayPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
            rootLayout.addView(infoPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout lineRow = GlobalFunctions.createHorizontalLayout(getContext());
            LinearLayout statusRow = GlobalFunctions.createHorizontalLayout(getContext());
            lineRow.addView(leftLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            lineRow.addView(middleLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            lineRow.addView(rightLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            statusRow.addView(statusLeftLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            statusRow.addView(statusRightLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            infoPanel.addView(lineRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            infoPanel.addView(statusRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }
}
