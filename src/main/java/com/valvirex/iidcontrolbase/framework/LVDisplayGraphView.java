/*
 * Draws vehicle values as scrollable, zoomable time graphs on an Android View and turns touch
 * gestures into changes of the view's state. onDraw reads CarDataModel and the liveValues list,
 * works out the plot rectangle, a time step kept in aStep and a value step per axis, then draws
 * axes, clipped data paths, ghost copies, cursor lines, trigger markers and event boxes. onTouch
 * and the two Timer callbacks only change fields such as timeOffset, zoom factors, selection and
 * the axePosition/dataPosition tables, then ask for a redraw. After changing the list from
 * getLiveValues, callers call lvNumChanged so tables, varShown and offsets match it.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * calculateStepForRange always returns a step and stepZoom whose ratio step/stepZoom equals the
 * range it was given. In onDraw this makes horizontal pixels per time unit equal GRAPH_X_STEP
 * times timeZoomFactor times timeZoomFactorTemp, and vertical pixels per value unit equal
 * graphHeight times the value's zoom divided by its max-min span. Most coordinate conversions
 * below, such as fls, flv and the drag and pinch formulas, rely on these two ratios.
 */
public class LVDisplayGraphView extends View implements View.OnTouchListener {

    /**
     * The values drawn by this view; callers fill it through getLiveValues. The list index is the
     * value index that axePosition is indexed by and that dataPosition holds.
     */
    private final ArrayList<ValueData> liveValues;
    /**
     * Sixteen theme colours. Each series drawn takes the next entry in drawing order, and a
     * four-series value takes four entries in a row, so the total number of series has to stay
     * within 16 to index this array.
     */
    private final int[] colors;

    /**
     * Latest sample time, refreshed on every draw. onDraw raises it for a moment to at least the
     * visible width in time while the time step is computed, then restores it.
     */
    private double timeMaxValue;
    /**
     * Left limit for scrolling: timeOffset is clamped to be no less than this after pans, pinches
     * and the pinned-to-end placement.
     */
    private double timeMinValue;
    /**
     * Time shown at graphLeft; the x of a sample is graphLeft plus (time - timeOffset) times
     * pixels per time unit.
     */
    private double timeOffset;
    /**
     * Committed time zoom. A pinch writes its live factor into timeZoomFactorTemp, and the product
     * of the two is used until the fingers lift, when the temp factor is multiplied in and reset
     * to 1.
     */
    private double timeZoomFactor;
    private double timeZoomFactorTemp;
    /**
     * Time under the pinch midpoint when a time pinch starts; each pinch move recomputes
     * timeOffset so this time stays under the same midpoint x.
     */
    private double timeOffsetAnchor;
    private int currentTouch;
    /**
     * Axis slot, not list index, of the selected value: onDraw compares it with axePosition[z],
     * and touch code maps it to a list index through dataPosition[selectedLine].
     */
    private int selectedLine;
    private int previousSelectedLine;
    /**
     * Pixel x of the dragged axis or cursor line; dragOffset is the gap between that x and the
     * finger at touch-down, so the dragged item keeps its distance from the finger instead of
     * jumping to it.
     */
    private int dragPosition;
    private float dragOffset;

    private float xTouchBeg;
    private float yTouchBeg;
    private float xZoomDiff;
    private float yZoomDiff;
    private float xCurrentTouch;
    private float yCurrentTouch;
    private float baseDistance;
    /**
     * Gesture state: 0 idle, 1 one-finger pan inside the plot, 2 time pinch, 3 value pinch, 5 axis
     * drag, 6 current-line drag, 7 interval-line drag.
     */
    private int touchMode;
    /**
     * When true, every draw places the plot so its right edge shows timeMaxValue, letting new data
     * scroll in. A horizontal pan clears it; goToEnd, a double tap or a tap near the bottom-right
     * corner set it again through toEnd.
     */
    private boolean timeClinchedMax;

    /**
     * When true the interval line is drawn and each label gets a difference between the sample at
     * the current line and the sample at the interval line.
     */
    private boolean isShowingRange;
    private boolean currentLineSelected;
    private boolean intervalLineSelected;
    /**
     * x of the cursor lines from the latest draw; onTouch hit-tests a touch within 50 px of these
     * values.
     */
    private float xCurrentLinePos;
    private float xIntervalLinePos;
    /**
     * x picked by dragging or tapping, in pixels; 0 means no pick, and then onDraw uses a default
     * position computed from the time range.
     */
    private float xNewCurrentLine;
    private float xNewIntervalLine;
    private final float xNewLineTemp;

    /**
     * Number of value axes drawn. An axis whose slot in axePosition is at or above this count is
     * hidden, and a tap below the plot cycles the count from 1 up to the list size.
     */
    private int varShown;
    /**
     * Zero or negative shift added to graphLeft, set to (varShown - size) * GRAPH_X_STEP so that
     * graphLeft becomes varShown * GRAPH_X_STEP and hidden axes take no room.
     */
    private int leftOffset;
    /**
     * Zero or negative shift of graphBottom and graphHeight that leaves room below the plot for
     * more rows of the label box; recalculateBottomOffset sets it.
     */
    private int bottomOffset;

    private float graphTop;
    private float graphLeft;
    private float graphRight;
    private float graphBottom;

    private float graphWidth;
    private float graphHeight;

    /**
     * 0 until a one-finger pan moves 30 px; then 1 locks to vertical value scrolling or 2 to
     * horizontal time scrolling, and the other direction is ignored until the next touch-down.
     */
    private int scrollLockMode;

    /**
     * Pixel size of one step at stepZoom 1, converted from dp: 25 dp between value ticks and 50 dp
     * between time ticks, the latter also the width of one value-axis column left of the plot.
     */
    private final int GRAPH_Y_STEP;
    private final int GRAPH_X_STEP;

    private final Context ctx;
    private final BaseActivity baseActivity;

    private final int GRAPH_CONTROL_NOTHING = 0;
    private final int GRAPH_GRAB_Y_AXIS = 5;

    /**
     * Last known pointer positions; the second-finger handler reads touchX[0] and touchY[0] as the
     * first finger, so single-finger handlers keep them current.
     */
    private final int[] touchX = new int[5];
    private final int[] touchY = new int[5];
    private final Rect rect;
    private final Paint paint;
    private final Paint box;
    private final Paint graph;
    private final Path apath;

    /**
     * Reused step holders. aStep holds the time step from the latest draw and is read again by
     * switchDataForLV and the x conversions; anotherStep is overwritten for each value axis and
     * for the event markers.
     */
    private final LVGraphStep aStep;
    private final LVGraphStep anotherStep;

    private float xClickTemp;
    /**
     * Non-null while the 300 ms tap window is open. clickTouchCount counts qualifying releases in
     * that window, and clickTouchTimerEnded treats a count of 1 as a single tap and 2 as a double
     * tap.
     */
    private Timer clickTouchTimer;
    private float yClickTemp;
    private int clickTouchCount;

    /**
     * Two inverse permutations over 8 slots: axePosition[value index] is that value's axis slot
     * and dataPosition[slot] is the value index in that slot. Slot 0 is the axis at graphLeft and
     * each higher slot lies GRAPH_X_STEP further left. Both start as identity, and their size caps
     * the view at 8 values.
     */
    private final long[] axePosition = new long[8];
    private final long[] dataPosition = new long[8];
    /**
     * Toggled by tapping the already selected axis again; while true the selected series is not
     * drawn thick, and vertical pans and value pinches return early without changing anything.
     */
    private boolean noSelection;

    /**
     * One-shot request read at the start of the next onDraw, which sets timeClinchedMax and clears
     * the flag.
     */
    private boolean toEnd;
    /**
     * When true the next draw resets offset and zoom of every value, then clears the flag; set at
     * construction, by lvNumChanged and by a double tap inside the plot.
     */
    private boolean reZoom;

    /**
     * A 1 s hold that is not cancelled by leaving pan mode sets changingGhostOffset; horizontal
     * pans then shift ghostOffset, the time shift added to timeOffset when ghost series are drawn,
     * instead of scrolling the graph.
     */
    private Timer longTouchTimer;
    private boolean changingGhostOffset;
    private double ghostOffset;

    /**
     * One-shot request for the next draw to fit the whole range from timeMinValue to timeMaxValue
     * into the plot width.
     */
    private boolean timeRangeShouldBeFull;

    /**
     * Log whose attached events are drawn when isShowingEvents is true; elements is the event
     * list, taken from the first selected live value when not set.
     */
    private LVLogData currentLog;
    private boolean isShowingEvents;
    private final ArrayList<EventData> attachedEvents;
    private ArrayList<EventData> elements;
    /**
     * When true, a touch on the axis columns does not select or grab an axis; toggleAxisDisplay
     * flips it together with the number of shown axes.
     */
    private boolean ignoreRows;

    private static final int FRONT_LEFT = 0;
    private static final int FRONT_RIGHT = 1;
    private static final int REAR_LEFT = 2;
    private static final int REAR_RIGHT = 3;

    /**
     * Sets up paints, colours and the starting view state. The context has to be a BaseActivity,
     * because it is cast and later asked for its model (phone or larger) to pick layouts.
     */
    public LVDisplayGraphView(Context context) {
        super(context);
        attachedEvents = new ArrayList<>();
        ignoreRows = false;
        baseActivity = (BaseActivity) context;
        setOnTouchListener(this);
        paint = new Paint();
        int[] colors = new int[16];

        colors[0] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val0);
        colors[1] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val1);
        colors[2] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val2);
        colors[3] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val3);
        colors[4] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val4);
        colors[5] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val5);
        colors[6] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val6);
        colors[7] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val7);
        colors[8] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val8);
        colors[9] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val9);
        colors[10] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val10);
        colors[11] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val11);
        colors[12] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val12);
        colors[13] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val13);
        colors[14] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val14);
        colors[15] = GlobalFunctions.colorForAttribute(context, R.attr.color_graph_val15);

        this.colors = colors;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.ctx = context;
        // These constants are pixel values, so the geometry below mixes them directly with view
        // coordinates.
        GRAPH_Y_STEP = GlobalFunctions.getDIP(context, 25);
        GRAPH_X_STEP = GlobalFunctions.getDIP(context, 50);
        clickTouchTimer = null;

        liveValues = new ArrayList<>();
        timeMaxValue = 0.1;
        // Scrolling starts at the time offset of the last triggered start trigger when the model
        // has one, so earlier time cannot be scrolled into view.
        if (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger() != null) {
            timeMinValue = CarDataModel.getSharedInstance().getLastStartTrigerredTrigger().getTimeOffset();
        } else {
            timeMinValue = 0;
        }

        timeOffset = 0;
        timeZoomFactor = 1.0;
        timeZoomFactorTemp = 1.0;
        timeOffsetAnchor = 0;
        currentTouch = 0;
        selectedLine = 0;
        previousSelectedLine = -1;
        dragPosition = 0;
        dragOffset = 0;
        xTouchBeg = 0;
        yTouchBeg = 0;
        timeClinchedMax = true;
        isShowingRange = false;
        currentLineSelected = false;
        intervalLineSelected = false;

        leftOffset = 0;
        // A small negative bottom offset moves the plot bottom down by 8 dp before any extra label
        // rows are counted.
        bottomOffset = GlobalFunctions.getDIP(context, -8);
        // varShown starts from the model's selected value count, not from liveValues, which is
        // still empty here; lvNumChanged later sets it from the list.
        varShown = CarDataModel.getSharedInstance().getSelectedLiveValues().size();
        timeRangeShouldBeFull = false;

        xNewCurrentLine = 0;
        xNewIntervalLine = 0;
        // this is temporary line x position cache

        xNewLineTemp = 0;
        xCurrentLinePos = 0;
        xIntervalLinePos = 0;

        xClickTemp = 0;
        yClickTemp = 0;
        reZoom = true;

        scrollLockMode = 0;
        clickTouchCount = 0;

        // Identity tables put value 0 in slot 0 at graphLeft, value 1 one column left of it, and
        // so on.
        for (int x = 0; x < 8; x++) {
            axePosition[x] = x;
            dataPosition[x] = x;
        }
        rect = new Rect();
        box = new Paint();
        graph = new Paint();
        apath = new Path();
        aStep = new LVGraphStep();
        anotherStep = new LVGraphStep();
    }

    /**
     * Draws the whole graph in a fixed order: geometry, time axis, each value axis with its series
     * and ghost, cursor lines, trigger markers, then event boxes. The time step is computed before
     * the value series because the series x positions read aStep, and the cursor code reads
     * graphLeft, timeOffset and aStep exactly as they were left by the series pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn and no state changes while there are no values.
        if (liveValues == null || liveValues.size() == 0) {
            return;
        }

        // Keeps the selected slot inside the list after values were removed, for example slot 3
        // becomes 1 when only 2 values remain.
        if (selectedLine > liveValues.size() - 1) {
            selectedLine = liveValues.size() - 1;
        }

        int lineColor;
        int backProperty = GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_graph_background);
        int width = getWidth();
        int height = getHeight();

        float valueOffset;
        // Plot top sits 25 dp from the view top; the bottom leaves 40 dp on phones and 35 dp
        // otherwise for time labels, before bottomOffset removes room for label rows.
        graphTop = GlobalFunctions.getDIP(ctx, 25);
        graphBottom = height - (baseActivity.getModel() != BaseModel.PHONE ? GlobalFunctions.getDIP(ctx, 35) : GlobalFunctions.getDIP(ctx, 40));
        graphHeight = graphBottom - graphTop;

        // One GRAPH_X_STEP column per value plus leftOffset: with 3 values, 50 px per column and
        // leftOffset -50, graphLeft is 100 px, room for the 2 shown axes.
        graphLeft = liveValues.size() * GRAPH_X_STEP;
        graphLeft += leftOffset;
        graphWidth -= leftOffset;
        graphBottom += bottomOffset;
        graphHeight += bottomOffset;

        // The plot ends at 83 percent of the width, leaving room on the right for the time unit
        // label; a 1000 px view gives graphRight 830.
        graphRight = (83 * width) / 100;
        graphWidth = graphRight - graphLeft;

        // A view too narrow for the axis columns gives a negative width, and drawing stops before
        // any step is computed from it.
        if (graphWidth < 0) {
            return;
        }

        // A goToEnd or tap request becomes pinning to the latest time; toEnd is cleared so it acts
        // once.
        if (toEnd) {
            timeClinchedMax = true;
        }
        toEnd = false;

        // resets objects used for drawing
        apath.rewind();
        rect.setEmpty();
        graph.reset();
        box.reset();
        Typeface font;

        int baseProperty = GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_graph_base);

        // sets text options
        box.setStrokeWidth(0);
        box.setColor(backProperty);
        box.setAlpha(0);
        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
        font = GlobalFunctions.getMainFont(ctx);
        graph.setTypeface(font);
        graph.setColor(baseProperty);
        graph.setAlpha(255);
        graph.setStyle(Paint.Style.FILL);

        // Resets each value once per request: state values (bit 1) only drop their pinch factor,
        // while other values get the offset from minToOffset and zoom 1, so their min-max span
        // fills the plot height.
        if (reZoom) {
            reZoom = false;

            for (int x = 0; x < liveValues.size(); x++) {
                ValueData v = liveValues.get(x);

                if ((v.getValueType() & 1) > 0) {
                    v.setTempZoomFactor(1);
                    v.setOffsetAnchor(v.getOffset());
                }
                else {
                    // Skipped when min equals max, because a zero span gives calculateStepForLV a
                    // zero range.
                    if (v.getMaxValue() != v.getMinValue() && (!v.isFloat() || (v.getMaxValueFloat() != v.getMinValueFloat()))) {
                        v.setOffset(v.minToOffset());
                        v.setOffsetAnchor(v.getMinValue());
                        v.setTempZoomFactor(1);
                        v.setZoomFactor(1);
                    }
                }
            }
        }

        // Time axis along the plot bottom.
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, graph);

        // draws time label
        String timeLabel = String.format("%s (s)", ctx.getResources().getString(R.string.lv_graph_time_label));
        int textPositionX;
        rect.setEmpty();
        graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
        graph.getTextBounds(timeLabel, 0, timeLabel.length(), rect);
        canvas.drawRect(rect, box);
        // The time unit label starts just right of graphRight, one tenth of its own width further
        // out, and sits one text height below the axis.
        textPositionX = (int) (graphRight + rect.width() / 10);
        canvas.drawText(timeLabel, textPositionX, (int) (graphBottom + rect.height()), graph);

        // capture max time
        double maxValue = 0.1;
        // In log view the end of time is the latest last-sample time over values that have more
        // than one sample, and at least 0.1; in live view it comes from the model's running log
        // time.
        for (int x = 0; x < liveValues.size(); x++) {
            double lastTime = 0.0;
            if (liveValues.get(x).getData().size() > 1) {
                lastTime = liveValues.get(x).getData().get(liveValues.get(x).getData().size() - 1).getTime();
            }
            if (lastTime > maxValue) {
                maxValue = lastTime;
            }
        }
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            timeMaxValue = maxValue;
        } else {
            timeMaxValue = CarDataModel.getSharedInstance().getAndUpdateCurrentLogTime();
        }

        // double click resets to full view
        if (timeRangeShouldBeFull) {
            // Fits the range with 10 percent spare: a 600 px plot with 50 px columns shows 12 time
            // units at zoom 1, so a range of 0 to 100 gives zoom 12 / 110, about 0.109, and 110
            // units fit the width.
            if (timeMaxValue == 0) {
                timeZoomFactor = 1.0;
            } else {
                timeZoomFactor = graphWidth / GRAPH_X_STEP / ((timeMaxValue - timeMinValue) * 1.1);
            }
            timeOffset = timeMinValue;
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Full graph offset %f", timeOffset));
            timeRangeShouldBeFull = false;
        }

        // time step is calculated on at least the visible range, the max time is restored afterwards
        double dblTmp = timeMaxValue;
        // With graphArea equal to the raised timeMaxValue, calculateStepForTimeWithSteps gets
        // range 1 / zoom. At zoom 3 the range 0.333 gives step 0.2 and stepZoom 0.6, so ticks fall
        // every 0.2 time units and 3 * GRAPH_X_STEP pixels cover one unit.
        timeMaxValue = Math.max(graphWidth / GRAPH_X_STEP, timeMaxValue);
        LVGraphStep s = aStep;
        // A zero zoom would make the step range infinite, so it is replaced by 1 before use.
        if (timeZoomFactor == 0.0) {
            timeZoomFactor = 1.0;
        }
        if (timeZoomFactorTemp == 0.0) {
            timeZoomFactorTemp = 1.0;
        }
        calculateStepForTimeWithSteps((float) timeMaxValue, s);
        validateStep(s);
        timeMaxValue = dblTmp;

        // assign correct data for time graph
        for (ValueData v : liveValues) {
            // Picks each value's data set for the visible time span using the step just computed;
            // ghost values get the same treatment, and a null ghost is skipped inside
            // switchDataForLV.
            switchDataForLV(v);
            switchDataForLV(v.getGhostValue());
        }

        // Pinned view: the right edge shows timeMaxValue. With timeMaxValue 60, a 600 px plot, 50
        // px columns and zoom 1, the offset is 60 - 12 = 48, but never below timeMinValue.
        if (timeClinchedMax) {
            timeOffset = timeMaxValue - graphWidth / GRAPH_X_STEP / timeZoomFactor;
            timeOffset = Math.max(timeOffset, timeMinValue);
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Clinched max offset %f", timeOffset));
        }

        // A NaN offset from a zero or NaN range is set to 0 so later positions are numbers.
        if (Double.isNaN(timeOffset)) {
            // correct value if invalid
            timeOffset = 0.0;
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Invalid offset %f", timeOffset));
        }

        // first time step at or after the visible time offset
        int x = timeMinValue - (int) timeMinValue == 0.0 ?
                (int) timeMinValue : (int) timeMinValue - 1;

        // x starts at the whole part of timeMinValue, one lower when it has a fraction, and steps
        // up until x * step reaches timeOffset. With step 0.5, timeOffset 3.2 and timeMinValue 0
        // it stops at 7, the tick at time 3.5.
        while (x * s.step < timeOffset) {
            x++;
        }
        float firstTick = x;

        // draw time axis ticks, first to the left, then to the right of the first step
        for (int w = 1; w <= 2; w++) {
            // Pass 1 walks ticks leftward from the first tick until they pass graphLeft, pass 2
            // walks rightward until they pass graphRight; tick z lies at time z * step.
            int z = x;

            for (; ; ) {
                // Pixel x of tick z reduces to graphLeft + (z * step - timeOffset) * GRAPH_X_STEP
                // * stepZoom / step; with step 0.5, stepZoom 1, 50 px columns and timeOffset 3.2,
                // tick 7 sits 30 px right of graphLeft.
                double firstPosition = graphLeft + (s.step * firstTick - timeOffset) / s.step * GRAPH_X_STEP * s.stepZoom;
                float t = (float) (firstPosition + ((float) z - firstTick) * GRAPH_X_STEP * s.stepZoom);

                if (w == 1 && Math.round(t) < Math.round(graphLeft)) {
                    break;
                }
                if (w == 2 && Math.round(t) > Math.round(graphRight)) {
                    break;
                }

                canvas.drawLine(t, graphBottom - 10, t, graphBottom, graph);

                // draw label
                rect.setEmpty();
                canvas.drawRect(rect, box);
                graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));

                // Label is the tick time z * step, formatted with the step as precision hint.
                String label = GlobalFunctions.labelForValue(z * s.step, s.step, 1);

                graph.getTextBounds(label, 0, label.length(), rect);
                canvas.drawText(label, (int) (t - rect.width() / 2), (int) (graphBottom + rect.height() + GlobalFunctions.getDIP(ctx, 5)), graph);

                if (w == 1) {
                    z--;
                }
                else {
                    z++;
                }
            }
        }

        // draw time bottom axis
        int shift = GlobalFunctions.getDIP(ctx, 2);
        // Small filled square marks the right end of the time axis.
        rect.set((int) graphRight - shift, (int) graphBottom - shift, (int) graphRight + shift, (int) graphBottom + shift);
        canvas.drawRect(rect, graph);

        // draw clinch line
        shift = GlobalFunctions.getDIP(ctx, 1);
        // A second, smaller square is drawn there while the view is not pinned to the latest time.
        if (!timeClinchedMax) {
            rect.set((int) graphRight - shift, (int) graphBottom - shift, (int) graphRight + shift, (int) graphBottom + shift);
            canvas.drawRect(rect, graph);
        }

        // draw value axes and lines
        graph.setColor(baseProperty);
        rect.setEmpty();

        // Ghost series change timeOffset while drawn, so the user offset is saved here and
        // restored after every series and after the loop.
        double savedTimeOffset = timeOffset;
        // Running colour index: it becomes the first colour of the current value and, after its
        // series, the last colour it used, so the next value starts one further on.
        int w = -1;
        boolean switchDataToGhost = false;

        for (int z = 0; z < liveValues.size(); z++) {

            // capture data position by axePosition table
            w++;

            // x of this value's axis: slot 0 at graphLeft, each higher slot GRAPH_X_STEP further
            // left.
            float offset = graphLeft - GRAPH_X_STEP * axePosition[z];

            ValueData dataValue = liveValues.get(z);

            // State values (bit 1) get min 0 and max equal to the last state index; with bit 8
            // also set, the range becomes the smallest min and largest max over the received
            // states, and stays 5000000 to -5000000 when none were received.
            if ((dataValue.getValueType() & 1) > 0) {
                dataValue.setMinValue(0);
                dataValue.setMaxValue(dataValue.getStates().size() - 1);

                if ((dataValue.getValueType() & 8) > 0) {
                    dataValue.setMinValue(5000000);
                    dataValue.setMaxValue(-5000000);

                    for (int e = 0; e < dataValue.getReceivedStates().size(); e++) {
                        StateData state = dataValue.getReceivedStates().get(e);
                        if (state.getMinValue() < dataValue.getMinValue()) {
                            dataValue.setMinValue(state.getMinValue());
                        }
                        if (state.getMaxValue() > dataValue.getMaxValue()) {
                            dataValue.setMaxValue(state.getMaxValue());
                        }
                    }
                }
            }

            // Number of GRAPH_Y_STEP rows that fit the plot height; calculateStepForLV divides the
            // zoomed span by it.
            float flh = graphHeight / GRAPH_Y_STEP;

            // make step for axe
            s = anotherStep;

            // Four-series values (bit 2) draw their axis in the base colour; others use their own
            // colour.
            lineColor = ((dataValue.getValueType() & 2) > 0) ?
                    baseProperty : colors[w];
            graph.setColor(lineColor);

            if ((selectedLine == axePosition[z])) {
                if (!noSelection) {
                    graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                }
                // While an axis is grabbed, the selected one is drawn at the finger position
                // instead of its slot.
                if (touchMode == GRAPH_GRAB_Y_AXIS) {
                    offset = dragPosition;
                }
            }
            else {
                graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
            }

            // Value step: a span 0 to 200 on a 400 px plot with 25 px rows gives flh 16 and range
            // 12.5, so step 10 and stepZoom 0.8, ticks every 10 units 20 px apart and the full
            // span filling the height.
            if ((dataValue.getValueType() & 1) <= 0) {
                dataValue.setUseConvertedValues(true);
                calculateStepForLV(dataValue, flh, s);
            }
            else {
                // State values place one state per step: with 3 received states (nos 2), zoom 0.4
                // and a 400 px plot, stepZoom is 0.4 * 400 / 2 = 80 px per state.
                int nos;

                if (dataValue.getReceivedStates().size() > 1) {
                    nos = dataValue.getReceivedStates().size() - 1;
                }
                else {
                    nos = 1;
                }

                s.step = 1;
                s.stepZoom = dataValue.getZoomFactor() * dataValue.getTempZoomFactor() * graphHeight / (float) nos;
            }

            // Replaces a zero, negative or infinite step or stepZoom with 1, so the scale loop
            // below advances.
            validateStep(s);

            if ((dataValue.getValueType() & 1) > 0) {
                valueOffset = 0;
            }
            else {
                // Lowest tick value at or above the offset: offset 12 with step 5 rounds to 10,
                // which is below 12 and becomes 15; offset 13 rounds straight to 15.
                valueOffset = Math.round(dataValue.getOffset() / s.step) * s.step;

                if (valueOffset < dataValue.getOffset()) {
                    valueOffset += s.step;
                }
            }

            // Only shown axes get a line, scale and bottom label; hidden values still draw their
            // series.
            if (axePosition[z] < varShown) {
                // draw axe line
                graph.setColor(lineColor);
                canvas.drawLine(offset, graphBottom, offset, graphTop, graph);

                // draw axe scale to line
                float var = valueOffset;

                // Walks tick values upward from valueOffset until a tick passes graphTop or a
                // state value runs out of states; at that point the unit label and the value's
                // bottom info cell are drawn once and the loop ends.
                for (; ; ) {
                    // Height of the tick above graphBottom in pixels; for state values it is
                    // offset * graphHeight + stepZoom * state index, so with offset 0.05, a 400 px
                    // plot and 80 px per state, state 1 sits 100 px above the bottom.
                    float base = (valueOffset - dataValue.getOffset()) / s.step * GRAPH_Y_STEP * s.stepZoom;
                    float step = (var - valueOffset) / s.step * GRAPH_Y_STEP * s.stepZoom;
                    if ((dataValue.getValueType() & 1) > 0) {
                        base = dataValue.getOffset() * graphHeight + s.stepZoom * var;
                        step = 0;
                    }
                    float lineY = graphBottom - base - step;

                    if (((dataValue.getValueType() & 1) > 0 && var == dataValue.getStates().size()) || Math.round(lineY) < Math.round(graphTop)) {
                        dataValue.setUseConvertedValues(false);

                        // draw descriptions over Y axis
                        if ((selectedLine == axePosition[z]) && !noSelection) {
                            graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                        }
                        else {
                            graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                        }
                        // Unit text is drawn right-aligned against the axis, just above graphTop.
                        String label = dataValue.getUnit();
                        box.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                        rect.setEmpty();
                        canvas.drawRect(rect, box);
                        graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                        graph.getTextBounds(label, 0, label.length(), rect);
                        canvas.drawText(label, (int) offset - (rect.width() + GlobalFunctions.getDIP(ctx, 5)), graphTop - rect.height() / 2 - GlobalFunctions.getDIP(ctx, 2), graph);

                        // The axis slot also picks the label cell below the plot, so labels follow
                        // axis order rather than list order.
                        int pos = (int) axePosition[z];

                        // display info about axe in box below the graph
                        if ((dataValue.getValueType() & 2) <= 0) {
                            Locale l = Locale.getDefault();
                            ValueData value = liveValues.get(z);
                            String line;

                            // In log view the sample comes from currentViewedIndex, which
                            // calculateStepX and the log viewer set, so that index has to be
                            // inside the value's data.
                            int sampleValue = value.getCurrentValue().get(0);

                            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                                sampleValue = value.getData().get(value.getCurrentViewedIndex()).getValue().get(0);
                            }

                            // A sample equal to -123456 is shown with the NA string; the range
                            // part then uses valueAsString(-123456).
                            if (sampleValue == -123456) {
                                line = String.format(l, "%s: %s", value.getDisplayName(), getResources().getString(R.string.NA_string));

                                if (isShowingRange) {
                                    line = line.concat(" ").concat("\u0394").concat(":").concat(" ").concat(value.valueAsString(-123456));
                                }
                            }
                            else if ((dataValue.getValueType() & 1) > 0) {
                                // State values show the name of the state whose min value equals
                                // the sample; with no match the unit label is shown.
                                line = label;

                                for (int stateNo = 0; stateNo < dataValue.getStates().size(); stateNo++) {
                                    StateData stateData = dataValue.getStates().get(stateNo);
                                    if (sampleValue == stateData.getMinValue()) {
                                        line = String.format(l, "%s : %s", dataValue.getDisplayName(), stateData.getStateName());
                                    }
                                }
                            }
                            else {
                                line = String.format(l, "%s : %s", value.getDisplayName(), value.valueAsString(sampleValue));

                                if (isShowingRange) {
                                    // rangeIndex is pulled back into the data when the data set
                                    // shrank, for example after switchDataForLV switched to a
                                    // smaller summary.
                                    if (value.getRangeIndex() >= value.getData().size()) {
                                        value.setRangeIndex(value.getData().size() - 1);
                                    }

                                    int rangeValue = value.getData().get(value.getRangeIndex()).getValue().get(0);
                                    int diff;

                                    // Difference is always later sample minus earlier one: current
                                    // value 50 at index 10 and range value 30 at index 4 give 20,
                                    // and with the indexes swapped it is still 20.
                                    if (value.getRangeIndex() < value.getCurrentViewedIndex()) {
                                        diff = sampleValue - rangeValue;
                                    }
                                    else {
                                        diff = rangeValue - sampleValue;
                                    }

                                    line = line.concat(" ").concat("\u0394").concat(":").concat(" ").concat(value.valueAsString(diff));
                                }
                            }

                            box.setTextSize(GlobalFunctions.getDIP(ctx, 20));
                            rect.setEmpty();
                            canvas.drawRect(rect, box);
                            graph.getTextBounds(line, 0, line.length(), rect);
                            int xText;
                            int yText;

                            // Label cells: larger devices in landscape use 3 columns with 30 dp
                            // rows, phones in landscape 2 columns with 16 dp rows, portrait 2
                            // columns with 20 dp rows; slot 4 in 3 columns lands in column 1, row
                            // 1.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (baseActivity.getModel() != BaseModel.PHONE) {
                                    xText = GRAPH_X_STEP + (pos % 3) * (width - GRAPH_X_STEP * 2) / 3;
                                    yText = (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 3) * 30);
                                    drawGraphLabel(canvas, line, xText, yText, width * 83 / 280, graph, 16);
                                }
                                else {
                                    xText = GRAPH_X_STEP + (pos % 2) * (width - GRAPH_X_STEP * 2) / 2;
                                    yText = (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 2) * 16);
                                    drawGraphLabel(canvas, line, xText, yText, width * 100 / 268, graph, 10);
                                }
                            }
                            else {
                                xText = GRAPH_X_STEP + (pos % 2) * (width - GRAPH_X_STEP * 2) / 2;
                                yText = (int) graphBottom + GlobalFunctions.getDIP(ctx, 30 + (pos / 2) * 20);
                                drawGraphLabel(canvas, line, xText, yText, width * 83 / 240, graph, 16);
                            }
                        }
                        else {
                            // Four-series values show the name followed by four labelled numbers,
                            // each drawn in that series' colour.
                            String out_text = String.format(Locale.getDefault(), "%s:", dataValue.getDisplayName());

                            int value_tire;
                            String tire_text = "";
                            float out_step_size;
                            String out_label_unit;

                            // This first pass only builds a combined text so measureGraphLabel can
                            // shrink the paint's text size to fit the cell; nothing is drawn from
                            // it.
                            for (int tirePos = 0; tirePos < 4; tirePos++) {
                                value_tire = liveValues.get(z).getCurrentValue().get(tirePos);

                                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                                    if (liveValues.get(z).getCurrentViewedIndex() < liveValues.get(z).getData().size()) {
                                        value_tire = liveValues.get(z).getData().get(liveValues.get(z).getCurrentViewedIndex()).getValue().get(tirePos);
                                    }
                                }

                                switch (tirePos) {
                                    case FRONT_LEFT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_FL);
                                        break;
                                    case FRONT_RIGHT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_FR);
                                        break;
                                    case REAR_LEFT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_RL);
                                        break;
                                    case REAR_RIGHT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_RR);
                                        break;
                                    default:
                                        break;
                                }
                                if (value_tire == -123456) {
                                    out_text = out_text + String.format(Locale.getDefault(), "XX %s : %s", tire_text,
                                            getResources().getString(R.string.NA_string));
                                } else {
                                    out_text = out_text + String.format(Locale.getDefault(), "XX %s : %d", tire_text,
                                            (int) liveValues.get(z).valueAsFloat(value_tire));
                                }
                            }
                            // Last argument false: measureGraphLabel only sets the text size on
                            // graph, and the drawing below uses that size.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                                if (baseActivity.getModel() != BaseModel.PHONE) {
                                    out_step_size = (width - GRAPH_X_STEP * 2) / 3;
                                    measureGraphLabel(canvas, out_text, 0, 0, (int) out_step_size, graph, 16, false);
                                } else {
                                    out_step_size = (width - GRAPH_X_STEP * 2) / 2;
                                    measureGraphLabel(canvas, out_text, 0, 0, (int) out_step_size, graph,
                                            10, false);
                                }

                            } else {
                                out_step_size = (width - GRAPH_X_STEP * 2) / 2;
                                measureGraphLabel(canvas, out_text, 0, 0, (int) out_step_size, graph, 16, false);
                            }
                            out_label_unit = String.format(Locale.getDefault(), "%s:", dataValue.getDisplayName());
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (baseActivity.getModel() != BaseModel.PHONE) {
                                    canvas.drawText(out_label_unit, GRAPH_X_STEP + pos % 3 * (width - GRAPH_X_STEP * 2) / 3,
                                            (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 3) * 30), graph);
                                } else {
                                    canvas.drawText(out_label_unit, GRAPH_X_STEP + pos % 2 * (width - GRAPH_X_STEP * 2) / 2,
                                            (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 2) * 16), graph);
                                }

                            } else {
                                canvas.drawText(out_label_unit, GRAPH_X_STEP + pos % 2 * (width - GRAPH_X_STEP * 2) / 2,
                                        (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 2) * 20), graph);
                            }
                            // Drawing x for the first number: width of the name plus 15 dp,
                            // growing by each number's width plus 5 dp.
                            out_step_size = graph.measureText(out_label_unit) + GlobalFunctions.getDIP(ctx, 15);
                            for (int tirePos = 0; tirePos < 4; tirePos++) {
                                value_tire = liveValues.get(z).getCurrentValue().get(tirePos);

                                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                                    if (liveValues.get(z).getCurrentViewedIndex() < liveValues.get(z).getData().size()) {
                                        value_tire = liveValues.get(z).getData().get(liveValues.get(z).getCurrentViewedIndex()).getValue().get(tirePos);
                                    }
                                }
                                switch (tirePos) {
                                    case FRONT_LEFT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_FL);
                                        break;
                                    case FRONT_RIGHT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_FR);
                                        break;
                                    case REAR_LEFT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_RL);
                                        break;
                                    case REAR_RIGHT:
                                        tire_text = ctx.getResources().getString(R.string.lv_graph_tires_RR);
                                        break;
                                    default:
                                        break;
                                }

                                if (value_tire == -123456) {
                                    out_label_unit = String.format(Locale.getDefault(), " %s : %s", tire_text,
                                            getResources().getString(R.string.NA_string));
                                } else {
                                    out_label_unit = String.format(Locale.getDefault(), " %s : %d", tire_text,
                                            (int) liveValues.get(z).valueAsFloat(value_tire));
                                }
                                // Each series takes colours[w + tirePos], the same colours its
                                // curves use below.
                                graph.setColor(colors[w + tirePos]);
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (baseActivity.getModel() != BaseModel.PHONE) {
                                        canvas.drawText(out_label_unit, GRAPH_X_STEP + out_step_size
                                                        + pos % 3 * (width - GRAPH_X_STEP * 2) / 3,
                                                (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 3) * 30), graph);
                                    } else {
                                        canvas.drawText(out_label_unit, GRAPH_X_STEP + out_step_size
                                                        + pos % 2 * (width - GRAPH_X_STEP * 2) / 2,
                                                (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 2) * 16), graph);
                                    }
                                } else {
                                    canvas.drawText(out_label_unit, GRAPH_X_STEP + out_step_size
                                                    + pos % 2 * (width - GRAPH_X_STEP * 2) / 2,
                                            (int) graphBottom + GlobalFunctions.getDIP(ctx, 35 + (pos / 2) * 20), graph);
                                }

                                out_step_size += graph.measureText(out_label_unit) + GlobalFunctions.getDIP(ctx, 5);
                            }
                        }
                        // Ends the scale loop after the labels; without this break the loop would
                        // keep adding ticks above the plot.
                        break;
                    }

                    // state scale values below the graph are skipped
                    if ((dataValue.getValueType() & 1) > 0 && Math.round(lineY) > Math.round(graphBottom)) {
                        // State ticks that fall below the plot are skipped without a label, and
                        // the loop moves on to the next state.
                        var += s.step;
                        continue;
                    }

                    // if difference between previous scale value and next value is nearly full round number, then change next value
                    double rnd = Math.abs(var - (int) var);

                    // Values such as 2.9996 from float steps are handled by decrementing before
                    // the int cast and adding the one back when moving to the next tick, so the
                    // walk itself does not drift.
                    if (rnd > 0.999) {
                        var--;
                    }

                    // Scale text: by default the integer tick converted through valueAsFloat;
                    // values marked full use floatValueAsFloat with the step scaled by
                    // multiplicator over divisor when not float.
                    int currentScaleValue = (int) var;
                    String print = GlobalFunctions.labelForValue(dataValue.valueAsFloat(currentScaleValue), dataValue.valueAsFloat((int) s.step), 0);

                    if (dataValue.isFullValue()) {
                        if (!dataValue.isFloat()) {
                            print = GlobalFunctions.labelForValue(dataValue.floatValueAsFloat(var), s.step * dataValue.getMultiplicator() / dataValue.getDivisor(), 0);
                        }
                        else {
                            print = GlobalFunctions.labelForValue(dataValue.floatValueAsFloat(var), s.step, 0);
                        }
                    }

                    float currentValue = dataValue.floatValueAsFloat(var);
                    // State ticks print the converted value with no decimals and use that number
                    // for the whole-unit test.
                    if ((dataValue.getValueType() & 1) > 0) {
                        print = String.format(Locale.getDefault(), "%.0f", dataValue.valueAsFloat(currentScaleValue));
                        currentValue = Float.parseFloat(print);
                    }

                    String scaleText;
                    float scaleValue;
                    // Four-series axes label the raw tick value instead of a converted one.
                    if ((dataValue.getValueType() & 2) > 0) {
                        scaleText = GlobalFunctions.labelForValue(var, s.step, 0);
                        scaleValue = var;
                    }
                    else {
                        scaleValue = currentValue;
                        scaleText = print;
                    }

                    // A tick is drawn only on whole multiples of the value's base step, within
                    // 0.001: base step 5 gives ticks at 15 (3.0) but none at 12.5 (2.5); full
                    // values get every tick.
                    float unit_value = scaleValue / dataValue.getBaseStep();
                    double unit_rnd = Math.abs(unit_value - (int) unit_value);
                    boolean fullUnit = unit_rnd > 0.999 || unit_rnd < 0.001;

                    if (fullUnit || dataValue.isFullValue()) {
                        graph.setColor(lineColor);
                        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                        // draw scale line over value axis
                        canvas.drawLine(offset - GlobalFunctions.getDIP(ctx, 10), lineY, offset, lineY, graph);
                        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                        // draw main text over y axis
                        box.setTextSize(GlobalFunctions.getDIP(ctx, 16));
                        rect.setEmpty();
                        canvas.drawRect(rect, box);
                        graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                        graph.getTextBounds(scaleText, 0, scaleText.length(), rect);
                        canvas.drawText(scaleText, (int) offset - (rect.width() + GlobalFunctions.getDIP(ctx, 15)), (int) lineY + rect.height() / 2, graph);
                    }

                    // Next tick is one step up from the un-nudged value.
                    var = (rnd > 0.999 ? var + 1 : var) + s.step;
                }
            }

            // Turned off after the axis so later readers of the shared ValueData see the flag off;
            // the series code turns it on only around its own reads.
            dataValue.setUseConvertedValues(false);

            // Four-series values draw four curves from the same samples, one per list entry of
            // getValue().
            int seriesCount = (dataValue.getValueType() & 2) > 0 ? 4 : 1;

            graph.setDither(false);
            graph.setStyle(Paint.Style.STROKE);
            graph.setStrokeJoin(Paint.Join.ROUND);
            graph.setStrokeCap(Paint.Cap.ROUND);

            apath.moveTo(graphLeft, graphBottom);

            int seriesIndex = w - 1;
            int seriesColor = lineColor;

            // One pass per series; when a ghost value exists, each series is drawn again as its
            // ghost by stepping q and seriesIndex back once, so a value with a ghost takes twice
            // as many passes but no extra colours.
            for (int q = 0; q < seriesCount; q++) {
                seriesIndex++;
                int dataColorShift;
                ValueData valueData;

                // Ghost copy keeps the colour of the series just drawn with alpha 0x80, so
                // 0xFF2266AA becomes 0x802266AA, and is drawn with timeOffset shifted by
                // ghostOffset.
                if (switchDataToGhost) {
                    // ghost line uses the previous line color at half transparency
                    dataColorShift = seriesColor & 0xFFFFFF | 0x80000000;
                    timeOffset = ghostOffset + savedTimeOffset;
                    valueData = dataValue.getGhostValue();
                }
                else {
                    dataColorShift = colors[seriesIndex];
                    timeOffset = savedTimeOffset;
                    valueData = dataValue;
                }

                if (selectedLine == (axePosition[z])) {
                    if (!noSelection) {
                        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                    }
                }
                else {
                    graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                }

                // While the ghost is being dragged it is drawn 5 dp wide.
                if (switchDataToGhost && changingGhostOffset) {
                    graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 5));
                }

                graph.setColor(dataColorShift);

                // Index of the first sample after timeOffset; the large starting value means none,
                // and then neither the left-edge setup nor the drawing loop runs.
                int firstIndex = 1000000000;
                for (int g = 0; g < valueData.getData().size(); g++) {
                    if (timeOffset < valueData.getData().get(g).getTime()) {
                        // capture first possible value
                        firstIndex = g;
                        break;
                    }
                }

                // flv is the visible value span: graphHeight * step / (GRAPH_Y_STEP * stepZoom),
                // which reduces to span / zoom, so 200 at zoom 2 shows 100 units. fls is pixels
                // per time unit from the time step.
                float flv = graphHeight / (GRAPH_Y_STEP * s.stepZoom) * s.step;
                float fls = GRAPH_X_STEP * aStep.stepZoom / aStep.step;
                float stateY = graphBottom;
                float lastx = graphLeft;
                boolean truncate = false;
                boolean stop = false;

                apath.moveTo(graphLeft, graphBottom);

                // Before the loop, the path is started at graphLeft with the value at the left
                // border, taken from the sample before firstIndex and the one at firstIndex.
                if (firstIndex < valueData.getData().size()) {
                    if ((dataValue.getValueType() & 2) > 0) {
                        apath.moveTo(graphLeft, graphBottom);
                    }

                    // capture point value before and at the left border
                    float beta;
                    double previousTime;

                    // Without an earlier sample, -123456 marks the previous point as missing, and
                    // the loop then starts the path at the first visible sample.
                    if (firstIndex != 0) {
                        beta = valueData.convertedValue(valueData.getData().get(firstIndex - 1).getValue().get(q));
                        previousTime = valueData.getData().get(firstIndex - 1).getTime();
                    }
                    else {
                        previousTime = -123456.0;
                        beta = -123456.0F;
                    }

                    float alpha = valueData.convertedValue(valueData.getData().get(firstIndex).getValue().get(q));
                    double captureTime = valueData.getData().get(firstIndex).getTime();

                    if (beta != -123456.0F && previousTime != -123456.0) {

                        if ((valueData.getValueType() & 2) > 0) {
                            apath.moveTo(graphLeft, graphBottom);
                        }

                        // State samples are turned into the index of the matching received state,
                        // or with bit 8 into that state's min value, so they can be placed by
                        // index.
                        if ((valueData.getValueType() & 1) > 0) {
                            for (int e = 0; e < valueData.getReceivedStates().size(); e++) {
                                StateData state = valueData.getReceivedStates().get(e);
                                if (beta == state.getMinValue()) {
                                    beta = e;

                                    if ((valueData.getValueType() & 8) > 0) {
                                        beta = state.getMinValue();
                                    }
                                }
                            }

                            for (int e = 0; e < valueData.getReceivedStates().size(); e++) {
                                StateData state = valueData.getReceivedStates().get(e);
                                if (alpha == state.getMinValue()) {
                                    alpha = e;
                                    if ((valueData.getValueType() & 8) > 0) {
                                        alpha = state.getMinValue();
                                    }
                                }
                            }

                            // comparing values
                            if (beta == alpha) {
                                // Same state on both sides: the step line starts at graphLeft at
                                // that state's height, or stays broken when that height is outside
                                // the plot.
                                dataValue.setUseConvertedValues(true);
                                stateY = graphBottom - (dataValue.getOffset() * graphHeight + beta * s.stepZoom);
                                dataValue.setUseConvertedValues(false);

                                if (Math.round(stateY) >= Math.round(graphTop) && Math.round(stateY) <= Math.round(graphBottom)) {
                                    apath.moveTo(graphLeft, stateY);
                                }
                                else {
                                    truncate = true;
                                }
                            }
                            else {
                                // State changes between the two samples: a is the height of the
                                // earlier state, b of the later one, and the change happens at the
                                // x of the later sample.
                                dataValue.setUseConvertedValues(true);
                                float a = graphBottom - (dataValue.getOffset() * graphHeight + beta * s.stepZoom);
                                float b = graphBottom - (dataValue.getOffset() * graphHeight + alpha * s.stepZoom);
                                dataValue.setUseConvertedValues(false);

                                // calculating X position for point
                                float point_left = (float) (graphLeft + (captureTime - timeOffset) * fls);
                                boolean stateTruncate = false;

                                // A change beyond the right edge is drawn up to graphRight and the
                                // series ends there through stop.
                                if (point_left > graphRight) {
                                    point_left = graphRight;
                                    stateTruncate = true;
                                }

                                // Earlier state inside the plot: a horizontal line is drawn from
                                // graphLeft to the change; if the later state is outside, a
                                // vertical line runs to the nearer border and the path restarts at
                                // the next visible point.
                                if (Math.round(a) >= Math.round(graphTop) && Math.round(a) <= Math.round(graphBottom)) {
                                    if (Math.round(b) < Math.round(graphTop) || Math.round(b) > Math.round(graphBottom)) {
                                        apath.moveTo(graphLeft, a);
                                        apath.lineTo(point_left, a);

                                        if (!stateTruncate) {
                                            if (Math.round(b) >= Math.round(graphBottom)) {
                                                apath.lineTo(point_left, graphBottom);
                                            }
                                            else {
                                                apath.lineTo(point_left, graphTop);
                                            }
                                        }

                                        canvas.drawPath(apath, graph);
                                        graph.setColor(dataColorShift);
                                        truncate = true;
                                    }
                                    else {
                                        apath.moveTo(graphLeft, a);
                                        apath.lineTo(point_left, a);
                                        apath.moveTo(point_left, a);
                                        canvas.drawPath(apath, graph);
                                        graph.setColor(dataColorShift);
                                    }
                                    stop = stateTruncate;
                                }
                                else if (Math.round(b) < Math.round(graphTop) || Math.round(b) > Math.round(graphBottom)) {
                                    // Both states outside: only when they lie on opposite sides is
                                    // a full-height vertical line drawn at the change.
                                    if ((a != -123456.0F && Math.round(a) <= Math.round(graphTop) && Math.round(b) >= Math.round(graphBottom))
                                            || (a != -123456.0F && Math.round(a) >= Math.round(graphBottom) && Math.round(b) <= Math.round(graphTop))) {
                                        apath.moveTo(point_left, graphTop);
                                        apath.lineTo(point_left, graphBottom);
                                        canvas.drawPath(apath, graph);
                                        apath.rewind();
                                    }
                                    truncate = true;
                                }
                                else {
                                    // Earlier state outside, later inside: the path starts on the
                                    // border the earlier state lay beyond, at the change x, so the
                                    // loop continues with a vertical step into the plot.
                                    if (Math.round(a) >= Math.round(graphBottom)) {
                                        apath.moveTo(point_left, graphBottom);
                                    }
                                    else {
                                        apath.moveTo(point_left, graphTop);
                                    }
                                    stop = stateTruncate;
                                }

                                // Height of the later state becomes the previous point for the
                                // loop.
                                stateY = b;
                            }
                        }
                        else {
                            // interpolate value at the left border
                            float interpolated = (float) (beta + (alpha - beta) * ((timeOffset - previousTime) / (captureTime - previousTime)));
                            // Linear interpolation at the left border: 10 at time 4 and 20 at time
                            // 6 give 15 at timeOffset 5, then placed at graphBottom - (15 -
                            // offset) * graphHeight / flv.
                            dataValue.setUseConvertedValues(true);
                            stateY = graphBottom - (interpolated - dataValue.getOffset()) * graphHeight / flv;
                            dataValue.setUseConvertedValues(false);

                            if (Math.round(stateY) >= Math.round(graphTop) && Math.round(stateY) <= Math.round(graphBottom)) {
                                apath.moveTo(graphLeft, stateY);
                            }
                            else {
                                apath.moveTo(graphLeft, graphBottom);
                                truncate = true;
                            }
                        }
                    }
                    else {
                        // No sample before the visible range: the previous point is marked missing
                        // and the path is restarted at the first drawn sample.
                        stateY = -123456.0F;
                        truncate = true;
                    }
                }

                // Main loop: each visible sample is joined to the previous one, with the segment
                // cut where it crosses graphTop, graphBottom or graphRight. stateY and lastx hold
                // the previous point, and truncate means the next visible point has to start a new
                // subpath.
                for (int u = firstIndex; !stop && u < valueData.getData().size(); u++) {
                    // get absolute position in pixels for X axe
                    double captureTime = valueData.getData().get(u).getTime();

                    // calculating X position for point
                    float point_left = (float) (graphLeft + (captureTime - timeOffset) * fls);
                    boolean stopNext = false;

                    // calculating Y position for point
                    if (u >= 0 && valueData.getData().get(u).getValue().get(q).intValue() != -123456) {
                        // Samples equal to -123456 are not drawn; they break the line like a gap.
                        float in_value = valueData.convertedValue(valueData.getData().get(u).getValue().get(q));

                        if ((valueData.getValueType() & 1) > 0) {
                            for (int v = 0; v < valueData.getReceivedStates().size(); v++) {
                                StateData state = valueData.getReceivedStates().get(v);
                                if (in_value == state.getMinValue()) {
                                    in_value = v;

                                    if ((valueData.getValueType() & 8) > 0) {
                                        in_value = state.getMinValue();
                                    }
                                    break;
                                }
                            }
                        }

                        float out_value;
                        // Height in pixels: state values stack index * stepZoom on offset *
                        // graphHeight, other values place (value - offset) * graphHeight / flv
                        // above graphBottom.
                        dataValue.setUseConvertedValues(true);
                        if ((valueData.getValueType() & 1) > 0) {
                            out_value = graphBottom - (dataValue.getOffset() * graphHeight + in_value * s.stepZoom);
                        }
                        else {
                            out_value = graphBottom - (in_value - dataValue.getOffset()) * graphHeight / flv;
                        }
                        dataValue.setUseConvertedValues(false);

                        // The first sample past graphRight ends the series: numeric lines are cut
                        // where they cross the right edge, state lines keep the previous level up
                        // to graphRight.
                        if (Math.round(point_left) > Math.round(graphRight)) {
                            if (stateY != -123456.0F) {
                                if ((valueData.getValueType() & 1) > 0) {
                                    point_left = graphRight;
                                    out_value = stateY;
                                }
                                else {
                                    // cut segment on the right border
                                    out_value = (out_value - stateY) * (graphRight - lastx) / (point_left - lastx) + stateY;
                                    // Cut on the right edge by linear interpolation: previous
                                    // point (700, 100), new point (900, 200) and graphRight 800
                                    // give height 150 at x 800.
                                    point_left = graphRight;
                                }
                            }
                            stopNext = true;
                        }

                        // Drawn when the new point or the previous one is inside the plot;
                        // otherwise only a full top-to-bottom crossing is drawn, in the else
                        // branch.
                        if ((Math.round(out_value) >= Math.round(graphTop) && Math.round(out_value) <= Math.round(graphBottom))
                                || ((stateY != -123456.0F)
                                && (Math.round(stateY) >= Math.round(graphTop) && Math.round(stateY) <= Math.round(graphBottom)))) {

                            // set initial position
                            if (truncate) {
                                // Restarting after a gap: with no previous point the path starts
                                // at the new point; with a previous point outside, it starts where
                                // the segment enters the plot.
                                if (stateY == -123456.0F) {
                                    apath.moveTo(point_left, out_value);

                                    if ((dataValue.getValueType() & 1) > 0) {
                                        stateY = out_value;
                                    }
                                }
                                else if (Math.round(stateY) < Math.round(graphTop)) {
                                    // previous value was over the graph area
                                    if ((dataValue.getValueType() & 1) <= 0) {
                                        // Entry from above at graphTop: previous (100, 10), new
                                        // (200, 60) and graphTop 20 give x = 100 + (20 - 10) / (60
                                        // - 10) * 100 = 120.
                                        apath.moveTo((graphTop - stateY) / (out_value - stateY) * (point_left - lastx) + lastx, graphTop);
                                    }
                                    else {
                                        apath.moveTo(point_left, graphTop);
                                        stateY = out_value;
                                    }
                                }
                                else {
                                    // previous value was below the graph area
                                    if ((dataValue.getValueType() & 1) <= 0) {
                                        // Entry from below, the same interpolation against
                                        // graphBottom.
                                        apath.moveTo((stateY - graphBottom) / (stateY - out_value) * (point_left - lastx) + lastx, graphBottom);
                                    }
                                    else {
                                        apath.moveTo(point_left, graphBottom);
                                        stateY = out_value;
                                    }
                                }
                                truncate = false;
                            }

                            // New point below the plot: the segment is ended on graphBottom, the
                            // subpath is drawn and the next visible point starts a new one.
                            if (Math.round(out_value) > Math.round(graphBottom)) {
                                if (stateY != -123456.0F) {
                                    if ((dataValue.getValueType() & 1) > 0) {
                                        apath.lineTo(point_left, stateY);
                                        apath.lineTo(point_left, graphBottom);
                                    }
                                    else {
                                        apath.lineTo(lastx + (graphBottom - stateY) / (out_value - stateY) * (point_left - lastx), graphBottom);
                                    }
                                    canvas.drawPath(apath, graph);
                                    apath.rewind();
                                }
                                truncate = true;
                            }
                            else if (Math.round(out_value) >= Math.round(graphTop)) {
                                // draw line from previous point
                                if ((dataValue.getValueType() & 1) > 0) {
                                    // State values draw a step, horizontal at the previous level
                                    // and then vertical to the new one; other values draw a
                                    // straight segment.
                                    apath.lineTo(point_left, stateY);
                                    apath.lineTo(point_left, out_value);
                                }
                                else {
                                    apath.lineTo(point_left, out_value);
                                }
                            }
                            else {
                                // New point above the plot: the segment is ended on graphTop,
                                // drawn, and the path is restarted later.
                                if (stateY != -123456.0F) {
                                    if ((dataValue.getValueType() & 1) > 0) {
                                        apath.lineTo(point_left, stateY);
                                        apath.lineTo(point_left, out_value);
                                    }
                                    else {
                                        apath.lineTo(lastx + (stateY - graphTop) / (stateY - out_value) * (point_left - lastx), graphTop);
                                    }

                                    canvas.drawPath(apath, graph);
                                    apath.rewind();
                                }
                                truncate = true;
                            }

                            if (stopNext) {
                                break;
                            }
                        }
                        else {
                            // segment crosses the whole graph area from top to bottom
                            if (stateY != -123456.0F && Math.round(stateY) <= Math.round(graphTop) && Math.round(out_value) >= Math.round(graphBottom)) {
                                // Both points outside on opposite sides, previous above and new
                                // below: only the part between graphTop and graphBottom is drawn;
                                // state values draw it as a vertical line at the new sample.
                                float allsegment = out_value - stateY;
                                float xCor = point_left - lastx;
                                float leftStop = (out_value - graphTop) / allsegment * xCor;
                                float rightStop = (graphBottom - stateY) / allsegment * xCor;

                                if ((dataValue.getValueType() & 1) > 0) {
                                    leftStop = 0;
                                    rightStop = xCor;
                                }

                                apath.moveTo(point_left - leftStop, graphTop);
                                apath.lineTo(lastx + rightStop, graphBottom);
                                canvas.drawPath(apath, graph);
                                apath.rewind();
                                truncate = true;
                            }

                            // segment crosses the whole graph area from bottom to top
                            if (stateY != -123456.0F && Math.round(out_value) <= Math.round(graphTop) && Math.round(stateY) >= Math.round(graphBottom)) {
                                // The same for a segment rising from below the plot to above it.
                                float allsegment = stateY - out_value;
                                float xCor = point_left - lastx;
                                float leftStop = (stateY - graphTop) / allsegment * xCor;
                                float rightStop = (graphBottom - out_value) / allsegment * xCor;

                                if ((dataValue.getValueType() & 1) > 0) {
                                    rightStop = 0;
                                    leftStop = xCor;
                                }

                                apath.moveTo(lastx + leftStop, graphTop);
                                apath.lineTo(point_left - rightStop, graphBottom);
                                canvas.drawPath(apath, graph);
                                apath.rewind();
                                truncate = true;
                            }
                        }
                        // Each drawn sample becomes the previous point, and the stop flag ends the
                        // loop after a right-edge cut.
                        stateY = out_value;
                        lastx = point_left;
                        stop = stopNext;
                    }
                    else {
                        // A missing sample past the right edge ends the series; before it, the
                        // line breaks and restarts after the gap.
                        if (point_left > graphRight) {
                            break;
                        }
                        stateY = -123456.0F;
                        truncate = true;
                    }
                }

                // draw remaining segments
                canvas.drawPath(apath, graph);
                // Whatever is left of the last subpath is drawn, and the path is emptied for the
                // next series.
                apath.rewind();

                // The ghost of this series reuses the colour just used.
                seriesColor = dataColorShift;

                // repeat the same series for the ghost value
                if (!switchDataToGhost && dataValue.getGhostValue() != null) {
                    // Replays this series index once more as the ghost; the next pass clears the
                    // ghost flag, so each series gets at most one ghost.
                    seriesIndex--;
                    q--;
                    switchDataToGhost = true;
                }
                else {
                    switchDataToGhost = false;
                }
            }
            // The colour index moves past the series this value used, one for a single-series
            // value and four for a four-series value.
            w = seriesIndex;
            graph.setStyle(Paint.Style.FILL);
        }

        // User time offset is restored after ghost passes changed it.
        timeOffset = savedTimeOffset;
        graph.setColor(baseProperty);
        graph.setStyle(Paint.Style.STROKE);
        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
        // Cursor positions default to timeMaxValue for the current line and half of timeMaxValue
        // for the interval line, converted to x with the time step; calculateStepX returns the
        // picked x instead when one exists in log view.
        s = aStep;

        // capture X position for cursor
        float xPositionCurrent = calculateStepX(s, (float) (graphLeft + (timeMaxValue - timeOffset) * (float) GRAPH_X_STEP / s.step * s.stepZoom), xNewCurrentLine, true);

        // capture X position for interval
        float xPositionInterval = calculateStepX(s, (float) (graphLeft + (timeMaxValue / 2 - timeOffset) * (float) GRAPH_X_STEP / s.step * s.stepZoom), xNewIntervalLine, false);

        // place lines to actual values if exists new values
        if (xNewCurrentLine != 0) {
            // A picked x replaces the default; an interval line picked left of the plot is moved
            // 20 dp inside graphLeft.
            xPositionCurrent = xNewCurrentLine;
        }
        if (xNewIntervalLine != 0) {
            if (xNewIntervalLine < graphLeft) {
                xNewIntervalLine = graphLeft + GlobalFunctions.getDIP(ctx, 20);
            }
            xPositionInterval = xNewIntervalLine;
        }

        // in log view the cursor follows the latest viewed sample
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            // In log view the current line follows the value whose viewed sample has the latest
            // time, placed at that time's x; every value's currentViewedIndex has to be inside its
            // data.
            ValueData fValue = liveValues.get(0);

            for (ValueData v : liveValues) {
                if (v.getData().get(v.getCurrentViewedIndex()).getTime() > fValue.getData().get(fValue.getCurrentViewedIndex()).getTime()) {
                    fValue = v;
                }
            }
            double currentTime = (fValue.getValueType() & 2) > 0 ? fValue.getData().get(fValue.getCurrentViewedIndex()).getTime() : fValue.getData().get(fValue.getCurrentViewedIndex()).getTime();
            xPositionCurrent = (float) (graphLeft + (currentTime - timeOffset) * (float) GRAPH_X_STEP / s.step * s.stepZoom);
        }

        // make view if too low
        if (xPositionCurrent < graphLeft + GlobalFunctions.getDIP(ctx, 10)) {
            // Cursor lines are kept at least 10 dp and 20 dp inside graphLeft, so they stay apart
            // and can be touched.
            xPositionCurrent = graphLeft + GlobalFunctions.getDIP(ctx, 10);
        }

        if (xPositionInterval < graphLeft + GlobalFunctions.getDIP(ctx, 20)) {
            xPositionInterval = graphLeft + GlobalFunctions.getDIP(ctx, 20);
        }

        // capture last reached values for cursors
        xCurrentLinePos = xPositionCurrent;
        // Stored for hit-testing in onTouch.
        xIntervalLinePos = xPositionInterval;

        // Lines are drawn, and their times stored in the selected log, only when the current line
        // is inside the plot.
        if (Math.round(xPositionCurrent) <= Math.round(graphRight) && Math.round(xPositionCurrent) >= Math.round(graphLeft)) {
            // draw now
            drawDottedLine(canvas, xPositionCurrent, currentLineSelected);
            // x back to time: with graphLeft 100, 50 px per time unit and timeOffset 10, x 350 is
            // time 15.
            double time = (xPositionCurrent - graphLeft) / (GRAPH_X_STEP / s.step * s.stepZoom) + timeOffset;
            LVLogData log = CarDataModel.getSharedInstance().getSelectedLog();
            if (log != null) {
                log.setFirstMark(time);
            }
            if (isShowingRange) {
                int color = graph.getColor();
                graph.setColor(GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_graph_secondary));
                drawDottedLine(canvas, xPositionInterval, intervalLineSelected);
                double time2 = (xPositionInterval - graphLeft) / (GRAPH_X_STEP / s.step * s.stepZoom) + timeOffset;
                log = CarDataModel.getSharedInstance().getSelectedLog();
                if (log != null) {
                    log.setSecondMark(time2);
                }
                graph.setColor(color);
            }
        }

        // Start and stop triggers get a dashed vertical line at their absolute time when it lies
        // inside the plot, in the colour of the linked value's series.
        if (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger() != null) {

            float ab = (float) (graphLeft + (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger().getAbsoluteTimeOffset() - timeOffset) * GRAPH_X_STEP / s.step * s.stepZoom);

            if (Math.round(ab) <= Math.round(graphRight) && Math.round(ab) >= Math.round(graphLeft)) {

                graph.setColor(colorForValue(CarDataModel.getSharedInstance().getLastStartTrigerredTrigger()));

                // Dashes are 10 px long every 20 px from the bottom up, the last one shortened to
                // end at graphTop.
                for (float y = graphBottom; y > graphTop; y -= 20) {
                    int line_y = 10;

                    if (y - line_y < graphTop) {
                        line_y = (int) (y - graphTop);
                    }

                    apath.moveTo(ab, y);
                    apath.lineTo(ab, y - line_y);
                    canvas.drawPath(apath, graph);
                    apath.rewind();
                }
            }
        }

        if (CarDataModel.getSharedInstance().getLastStopTrigerredTrigger() != null) {
            float ab = (float) (graphLeft + (CarDataModel.getSharedInstance().getLastStopTrigerredTrigger().getAbsoluteTimeOffset() - timeOffset) * GRAPH_X_STEP / s.step * s.stepZoom);

            if (Math.round(ab) <= Math.round(graphRight) && Math.round(ab) >= Math.round(graphLeft)) {
                graph.setColor(colorForValue(CarDataModel.getSharedInstance().getLastStopTrigerredTrigger()));
                for (float y = graphBottom; y > graphTop; y -= 20) {
                    int xl = 10;

                    if (y - xl < graphTop) {
                        xl = (int) (y - graphTop);
                    }
                    apath.moveTo(ab, y);
                    apath.lineTo(ab, y - xl);
                    canvas.drawPath(apath, graph);
                    apath.rewind();
                }
            }
        }

        // Event markers need isShowingEvents and a current log; the log's date string is read as a
        // number and compared with a fixed constant, and Long.parseLong throws
        // NumberFormatException for a non-numeric date.
        if (isShowingEvents && currentLog != null) {
            if (Long.parseLong(currentLog.getDate()) > 1498607999000L) {
                String name = this.currentLog.getFileName();

                // Events are refilled on every draw from elements, keeping those whose attached
                // log name equals the log's file name, ignoring case.
                attachedEvents.clear();
                if (elements == null) {
                    elements = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).getEvents();
                }

                for (int i = 0; i < elements.size(); i++) {
                    if (name.equalsIgnoreCase(elements.get(i).getAttachedLog()))
                        attachedEvents.add(elements.get(i));
                }

                // already drawn boxes as left, top, right, bottom
                ArrayList<Integer> e = new ArrayList<>();
                // Boxes already drawn in this draw, four ints per box in the order left, top,
                // right, bottom; each new box is tested against them.
                e.clear();

                ValueData dataValueTemp = null;
                int speedIndex = -1;
                // Markers are placed on the first value named Speed, ignoring case; with none, no
                // events are drawn.
                for (int i = 0; i < liveValues.size(); i++) {
                    if (liveValues.get(i).getName().equalsIgnoreCase("Speed")) {
                        dataValueTemp = liveValues.get(i);
                        speedIndex = i;
                        break;
                    }
                }
                if (dataValueTemp != null) {
                    dataValueTemp.setUseConvertedValues(true);
                    // p is the full sample count, the base for each search move.
                    int p = dataValueTemp.getFullData().size();
                    for (int m = 0; m < attachedEvents.size(); m++) {
                        int count = dataValueTemp.getFullData().size();
                        double eventTime = attachedEvents.get(m).getTime();
                        int hh = count / 2;
                        double t = 2.0;

                        // binary search for the sample at the event time
                        while (count != 1) {
                            // Search for the sample at the event time: count halves each step and
                            // hh moves by p / 2^t toward the event. With 16 samples hh starts at 8
                            // and moves by 4, 2 and 1, ending after four moves or on an exact time
                            // match; hh never goes below 1.
                            if (hh < 1) {
                                hh = 1;
                            }
                            double sampleTime = dataValueTemp.getFullData().get(hh).getTime();
                            if (sampleTime > eventTime) {
                                count = count / 2;
                                hh = (int) (hh - p / Math.pow(2.0, t));
                                t += 1.0;
                            } else if (sampleTime < eventTime) {
                                count = count / 2;
                                hh = (int) (hh + p / Math.pow(2.0, t));
                                t += 1.0;
                            } else if (sampleTime == eventTime) {
                                break;
                            }
                        }
                        // The speed value's step is recomputed for its own axis because
                        // anotherStep was last used for a different value.
                        LVGraphStep anotherStep = this.anotherStep;
                        calculateStepForLV(dataValueTemp, graphHeight / GRAPH_Y_STEP, anotherStep);
                        float flv = graphHeight / (GRAPH_Y_STEP * anotherStep.stepZoom) * anotherStep.step;
                        // Marker position: x from the sample time with the time step, y from the
                        // converted speed with the same formula as the series.
                        float dd = dataValueTemp.convertedValue(dataValueTemp.getFullData().get(hh).getValue().get(0));
                        float alpha = (float) (graphLeft + ((dataValueTemp.getFullData().get(hh).getTime() - timeOffset) * GRAPH_X_STEP) / s.step * s.stepZoom);
                        float beta = graphBottom - (dd - dataValueTemp.getOffset()) * graphHeight / flv;
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(colors[speedIndex]);
                        paint.setStrokeWidth(5);
                        // Markers outside the plot are skipped entirely, box and all.
                        if (Math.round(beta) <= Math.round(graphBottom) && Math.round(beta) >= Math.round(graphTop)
                                && Math.round(alpha) <= Math.round(graphRight) && Math.round(alpha) >= Math.round(graphLeft)) {
                            canvas.drawCircle(alpha, beta, GlobalFunctions.getDIP(getContext(), 3), paint);
                            EventData event = attachedEvents.get(m);
                            String measuredField = event.getName();
                            String eventname;
                            String result;

                            // Label text: first result divided by 100 as seconds; except for the
                            // two 0-60 and 0-100 events, the second result divided by 10 is added
                            // as speed, multiplied by the kph conversion when the preference is
                            // mph. Results 523 and 800 give 5.23 s at 80 kph.
                            if (!measuredField.equalsIgnoreCase("Accel 0-60 mph") && !measuredField.equalsIgnoreCase("Accel 0-100 km/h")) {
                                eventname = measuredField.replace("Accel ", "");
                                String converForKph = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                float kph = event.getResults().get(1).getValue() / 10;
                                if (converForKph.equalsIgnoreCase("mph")) {
                                    kph *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                }

                                result = eventname + "  " + (float) (event.getResults().get(0).getValue() / 100.0) + "s@" + kph
                                        + CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                            } else {
                                eventname = measuredField.replace("Accel ", "");
                                result = eventname + " in " + (float) (event.getResults().get(0).getValue() / 100.0) + "s";
                            }

                            // check overlapping with already drawn boxes
                            boolean boxTimes;

                            // The first box is always drawn; later boxes are tested against each
                            // stored box using an estimated extent of the new box, which differs
                            // for the 0-60 event, larger devices and phones.
                            if (e.size() == 0) {
                                boxTimes = true;
                            } else if (eventname.equalsIgnoreCase("0-60 mph")) {
                                boxTimes = true;
                                // No overlap when the new box lies fully left, right, above or
                                // below a stored box; any other case marks an overlap.
                                for (int b = 0; b < e.size() - 3; b += 4) {
                                    boolean oFLeft = alpha + 340 < e.get(b);
                                    boolean oFRight = alpha + 40 > e.get(b + 2);
                                    boolean oFTop = beta + 15 < e.get(b + 1);
                                    boolean oFBottom = beta - 40 > e.get(b + 3);
                                    if (!oFLeft && !oFRight && !oFTop && !oFBottom) {
                                        boxTimes = false;
                                    }
                                }
                            } else if (baseActivity.getModel() != BaseModel.PHONE) {
                                boxTimes = true;
                                for (int b = 0; b < e.size() - 3; b += 4) {
                                    boolean oFLeft = alpha + 340 < e.get(b);
                                    boolean oFRight = alpha + 40 > e.get(b + 2);
                                    boolean oFTop = beta - 40 < e.get(b + 1);
                                    boolean oFBottom = beta - 90 > e.get(b + 3);
                                    if (!oFLeft && !oFRight && !oFTop && !oFBottom) {
                                        boxTimes = false;
                                    }
                                }
                            } else {
                                boxTimes = true;
                                for (int b = 0; b < e.size() - 3; b += 4) {
                                    boolean oFLeft = alpha + 500 < e.get(b);
                                    boolean oFRight = alpha + 50 > e.get(b + 2);
                                    boolean oFTop = beta - 50 < e.get(b + 1);
                                    boolean oFBottom = beta - 145 > e.get(b + 3);
                                    if (!oFLeft && !oFRight && !oFTop && !oFBottom) {
                                        boxTimes = false;
                                    }
                                }
                            }

                            // A free spot gets a leader line from the marker, a filled box with a
                            // coloured border and the text; its rectangle is stored for later
                            // tests.
                            if (boxTimes) {
                                if (baseActivity.getModel() != BaseModel.PHONE) {
                                    float boxLeft = alpha + 40;
                                    float boxBottom;
                                    paint.setStrokeWidth(2);
                                    if (eventname.equalsIgnoreCase("0-60 mph")) {
                                        boxBottom = beta + 10;
                                    } else {
                                        boxBottom = beta - 40;
                                    }
                                    canvas.drawLine(alpha, beta, boxLeft, boxBottom, paint);
                                    paint.setColor(backProperty);
                                    canvas.drawRect(boxLeft, boxBottom - 50, boxLeft + 300, boxBottom, paint);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setColor(colors[speedIndex]);
                                    canvas.drawRect(boxLeft, boxBottom - 50, boxLeft + 300, boxBottom, paint);
                                    paint.setColor(baseProperty);
                                    paint.setTextSize(24);
                                    paint.setStyle(Paint.Style.FILL);
                                    canvas.drawText(result, 5 + boxLeft, boxBottom - 14, paint);
                                    e.add((int) boxLeft);
                                    e.add((int) (boxBottom - 50));
                                    e.add((int) (300 + boxLeft));
                                    e.add((int) boxBottom);
                                } else {
                                    float boxLeft;
                                    float boxBottom;
                                    paint.setStrokeWidth(2);
                                    if (eventname.equalsIgnoreCase("0-60 mph")) {
                                        boxLeft = alpha + 50;
                                        boxBottom = beta + 60;
                                        canvas.drawLine(alpha, beta, boxLeft, boxBottom, paint);
                                        paint.setColor(backProperty);
                                        canvas.drawRect(boxLeft, boxBottom - 90, boxLeft + 450, boxBottom, paint);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(colors[speedIndex]);
                                        canvas.drawRect(boxLeft, boxBottom - 90, boxLeft + 450, boxBottom, paint);
                                    } else {
                                        canvas.drawLine(alpha, beta, alpha + 50, beta - 50, paint);
                                        paint.setColor(backProperty);
                                        boxLeft = alpha + 40;
                                        boxBottom = beta - 40;
                                        canvas.drawRect(boxLeft, boxBottom - 95, boxLeft + 450, boxBottom, paint);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(colors[speedIndex]);
                                        canvas.drawRect(boxLeft, boxBottom - 95, boxLeft + 450, boxBottom, paint);
                                    }
                                    paint.setColor(baseProperty);
                                    paint.setTextSize(34);
                                    paint.setStyle(Paint.Style.FILL);
                                    canvas.drawText(result, boxLeft + 10, boxBottom - 30, paint);
                                    e.add((int) boxLeft);
                                    e.add((int) (boxBottom - 95));
                                    e.add((int) (450 + boxLeft));
                                    e.add((int) boxBottom);
                                }
                            } else {
                                // overlapping event is marked with a cross
                                if (baseActivity.getModel() != BaseModel.PHONE) {
                                    // An overlapping event is drawn as a cross over the marker
                                    // instead of a box.
                                    paint.setStrokeWidth(5);
                                    paint.setColor(baseProperty);
                                    canvas.drawLine((alpha - 13), (beta - 13), (alpha + 13), (beta + 13), paint);
                                    canvas.drawLine((alpha - 13), (beta + 13), (alpha + 13), (beta - 13), paint);
                                } else {
                                    paint.setStrokeWidth(10);
                                    paint.setColor(baseProperty);
                                    canvas.drawLine((alpha - 25), (beta - 25), (alpha + 25), (beta + 25), paint);
                                    canvas.drawLine((alpha - 25), (beta + 25), (alpha + 25), (beta - 25), paint);
                                }
                            }
                        }
                    }
                    // Flag turned back off after each event so the shared value is left as found.
                    dataValueTemp.setUseConvertedValues(false);
                }
            }
        }

        // View's own onDraw runs after the graph, on the same canvas.
        super.onDraw(canvas);
    }

    /**
     * Returns the x to draw a cursor line at. In log view with a picked x, it converts that x to
     * time and, for each value, finds the last sample before it, storing it as currentViewedIndex
     * when setIndex is true or as rangeIndex otherwise, then returns the picked x; otherwise it
     * returns the default x.
     */
    private float calculateStepX(LVGraphStep s, float xPositionCurrent, float xNewLine_a, boolean setIndex) {
        CarDataModel model = CarDataModel.getSharedInstance();

        if (xNewLine_a != 0 && model.getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            // Time from x: (x - graphLeft) / pixels per time unit + timeOffset.
            float lineTime = (float) ((xNewLine_a - graphLeft) / (GRAPH_X_STEP / s.step * s.stepZoom) + timeOffset);

            double dblTmp2 = lineTime;
            // binary search for the sample at the line time
            for (int r = 0; r < liveValues.size(); r++) {
                // Binary search keeps min below the line time and max at or above it until they
                // are adjacent: times 0, 1, 2, 3 with line time 1.5 end at min 1. When the first
                // sample is already later, min stays 0.
                long min = 0;
                ValueData value = liveValues.get(r);
                long max = value.getData().size();
                // A time at or past the last sample selects the last index; each value's data must
                // be non-empty for this read.
                if (dblTmp2 < value.getData().get(value.getData().size() - 1).getTime()) {
                    while (Math.abs(min - max) != 1) {
                        long c = min + (max - min) / 2;
                        double dblTmp = (value.getValueType() & 2) > 0 ? value.getData().get((int) c).getTime() : value
                                .getData().get((int) c).getTime();
                        if (dblTmp < dblTmp2) {
                            min = c;
                        } else {
                            max = c;
                        }
                    }
                } else {
                    min = (((value.getValueType() & 2) > 0) ? value.getData().size() : value
                            .getData().size()) - 1;
                }

                if (setIndex) {
                    value.setCurrentViewedIndex((int) min);
                }
                else {
                    value.setRangeIndex((int) min);
                }
            }
        }
        else {
            xNewLine_a = xPositionCurrent;
        }

        return xNewLine_a;
    }

    /**
     * Dashed vertical line from graphBottom up to graphTop: 10 px dashes every 20 px, the last one
     * shortened at the top. The stroke width is set after each dash, so the selected width applies
     * from the second dash on.
     */
    private void drawDottedLine(Canvas canvas, float left, boolean is_selected) {
        float pos = graphBottom;

        while (pos > graphTop) {
            int line_y = 10;

            if (pos - line_y < graphTop) {
                line_y = (int) (pos - graphTop);
            }

            apath.moveTo(left, pos);
            apath.lineTo(left, pos - line_y);
            canvas.drawPath(apath, graph);
            apath.rewind();

            if (is_selected) {
                graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 2));
            }
            else {
                graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
            }
            pos -= 20;
        }
    }

    /**
     * Handles one-finger taps, pans and drags and two-finger pinches by changing fields and asking
     * for a redraw; all geometry it tests against, such as graphLeft, graphBottom and the cursor
     * x, comes from the last onDraw. Returns true for handled actions and false otherwise.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        for (int m = 0; m < event.getPointerCount(); m++) {
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Touch # %d, %f %f", m + 1, event.getX(m), event.getY(m)));
        }

        // assign touch count to class variable for
        // code clarity
        currentTouch = event.getPointerCount();

        // With no values every event is consumed and nothing changes.
        if (liveValues.size() <= 0) {
            return true;
        }

        if (currentTouch == 1) {
            // single touched
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // capture touch position
                int xa = (int) event.getX();
                // A touch-down is matched in priority order: current line, interval line (both in
                // log view and within 50 px), an axis column, then the plot area for panning.
                int ya = (int) event.getY();
                touchX[0] = xa;
                touchY[0] = ya;

                // Axis column under the finger: with 3 shown axes and graphLeft 150 px, x 140
                // gives 3 - (150 + 25 - 140) / 50 = 2.3, so w 2 and slot 0, the axis at graphLeft;
                // x 100 gives slot 1.
                float offset = ((float) varShown - (graphLeft + GRAPH_X_STEP / 2 - (float) xa) / GRAPH_X_STEP);
                int w = (int) offset;

                // check if user touched over current line
                if ((CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) && (ya < graphBottom) && (ya > graphTop) && (xa < xCurrentLinePos + 50) && (xa > (xCurrentLinePos - 50))) {
                    // Starts a drag of the current line, keeping the finger's gap to the line in
                    // dragOffset.
                    touchMode = 6;
                    dragPosition = (int) (xCurrentLinePos);
                    dragOffset = dragPosition - xa;
                    currentLineSelected = true;
                    intervalLineSelected = false;
                }
                // check if user touched over interval line
                else if ((CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) && (ya < graphBottom) && (ya > graphTop) && (xa < xIntervalLinePos + 50) && (xa > (xIntervalLinePos - 50))) {
                    touchMode = 7;
                    dragPosition = (int) (xIntervalLinePos);
                    dragOffset = dragPosition - xa;
                    intervalLineSelected = true;
                    currentLineSelected = false;
                }
                // capture touched value axis for avoid scroll
                else if (!ignoreRows && (w < varShown) && (w >= 0) && (ya < graphBottom)) {
                    // Selects the axis in the touched column and prepares to drag it to another
                    // column.
                    previousSelectedLine = selectedLine;

                    // assign pressed line
                    selectedLine = (varShown - 1) - w;

                    // toggle selection of line or
                    // enable it
                    if (previousSelectedLine == selectedLine) {
                        // Touching the selected axis again toggles noSelection, which turns
                        // highlighting and value drags off or on.
                        noSelection = !noSelection;
                    }
                    else {
                        noSelection = false;
                    }

                    touchMode = GRAPH_GRAB_Y_AXIS;
                    // Drag starts from the column's right edge, GRAPH_X_STEP * (w + 1).
                    dragPosition = GRAPH_X_STEP * (w + 1);
                    dragOffset = dragPosition - xa;
                    currentLineSelected = false;
                    intervalLineSelected = false;
                }
                else if ((xa >= graphLeft) && (xa <= graphRight) && (ya >= graphTop) && (ya <= graphBottom)) {
                    // capture touch point
                    touchMode = GRAPH_CONTROL_NOTHING + 1;
                    // Pan start point; the scroll lock is reset so the first 30 px of movement
                    // picks the direction again.
                    xTouchBeg = (int) event.getX();
                    yTouchBeg = (int) event.getY();
                    xCurrentTouch = xTouchBeg;
                    yCurrentTouch = yTouchBeg;
                    scrollLockMode = 0;
                    currentLineSelected = false;
                    intervalLineSelected = false;
                }

                // Opens the 300 ms tap window on the first touch-down only; later touch-downs
                // inside the window reuse it, so a second tap is counted by the same timer.
                if (clickTouchTimer == null) {
                    clickTouchTimer = new Timer();
                    clickTouchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer thread posts the result to the main looper, so
                            // clickTouchTimerEnded changes view fields on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    clickTouchTimerEnded();
                                }
                            });
                        }
                    }, 300);
                    xClickTemp = touchX[0];
                    yClickTemp = touchY[0];
                }

                // The 1 s hold timer calls longTouchTimerEnded on the Timer thread, which sets the
                // ghost flag there and posts only the redraw.
                if (longTouchTimer == null) {
                    longTouchTimer = new Timer();
                    longTouchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            longTouchTimerEnded();
                        }
                    }, 1000);
                    xClickTemp = touchX[0];
                    yClickTemp = touchY[0];
                }

                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Any drag other than panning cancels a pending hold, so only a still finger in
                // the plot starts ghost dragging.
                if (longTouchTimer != null && touchMode != GRAPH_CONTROL_NOTHING + 1) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }

                // touch is alone and slided
                if (touchMode == GRAPH_CONTROL_NOTHING + 1) {
                    // Pan handling: the first 30 px of movement fixes the direction, vertical only
                    // when not dragging a ghost; once fixed, a pending hold is cancelled.
                    int xa = (int) event.getX();
                    int ya = (int) event.getY();
                    touchX[0] = xa;
                    touchY[0] = ya;

                    // lock scrolling to one direction once moved far enough
                    if (scrollLockMode == 0) {
                        boolean changeScrollLock = Math.abs(ya - yTouchBeg) >= 30 && !changingGhostOffset;

                        if (changeScrollLock) {
                            scrollLockMode = 1;
                        }

                        if (Math.abs(xa - xTouchBeg) >= 30) {
                            scrollLockMode = 2;
                        }
                    }
                    else {
                        if (longTouchTimer != null) {
                            longTouchTimer.cancel();
                            longTouchTimer = null;
                        }
                    }

                    // check if line exists. If not, set 0 and move data

                    if (selectedLine > liveValues.size() - 1) {
                        // A selected slot past the list end falls back to slot 0 before it is used
                        // as an index.
                        selectedLine = 0;
                    }

                    // modify data offset of the selected line
                    if (scrollLockMode != 2 && !changingGhostOffset) {
                        // Vertical pans do nothing while selection is off, and return before the
                        // time scroll too.
                        if (noSelection) {
                            return true;
                        }

                        // Vertical pan moves the selected value with the finger. For state values
                        // the offset is a fraction of the plot height; a 40 px drag on a 400 px
                        // plot lowers it by 0.1.
                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);

                        if ((v.getValueType() & 1) > 0) {
                            v.setOffset(v.getOffset() - (ya - yCurrentTouch) / graphHeight);
                        }
                        else {
                            float flh = graphHeight / (float) GRAPH_Y_STEP;
                            LVGraphStep s = new LVGraphStep();
                            calculateStepForLV(v, flh, s);

                            // Other values move by drag pixels times pixels-per-unit: span 200 at
                            // zoom 1 on a 400 px plot moves 0.5 units per pixel, so dragging down
                            // 40 px adds 20 to the offset and the curve follows the finger down.
                            v.setOffset(v.getOffset() + (ya - yCurrentTouch) / (GRAPH_Y_STEP * s.stepZoom) * s.step);
                        }
                    }
                    // Drag distances are measured from the previous move event, not from the
                    // touch-down.
                    yCurrentTouch = ya;

                    // modify time offset
                    if (scrollLockMode != 1) {
                        if (changingGhostOffset) {
                            LVGraphStep s = new LVGraphStep();
                            float dblTmp2 = (float) (timeMaxValue);
                            calculateStepForTimeWithSteps(dblTmp2, s);
                            // While ghost dragging, horizontal pans shift only the ghost: dragging
                            // right by GRAPH_X_STEP * zoom pixels lowers ghostOffset by 1 time
                            // unit and moves the ghost right with the finger.
                            ghostOffset -= (xa - xCurrentTouch) / (GRAPH_X_STEP * s.stepZoom) * s.step;
                        }
                        else {
                            LVGraphStep s = new LVGraphStep();
                            float dblTmp = (float) (timeMaxValue);
                            calculateStepForTimeWithSteps(dblTmp, s);
                            // Right limit keeps at least half the plot filled: with timeMaxValue
                            // 60, a 500 px plot, 50 px per time unit and zoom 1, timeOffset can
                            // reach 55 at most.
                            double dblTmp2 = timeMaxValue - graphWidth / 2 / (GRAPH_X_STEP * s.stepZoom) * s.step;
                            timeOffset -= (xa - xCurrentTouch) / (GRAPH_X_STEP * s.stepZoom) * s.step;
                            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Scroll offset %f", timeOffset));

                            // Pan result is clamped between timeMinValue and that right limit.
                            if (timeOffset > dblTmp2) {
                                timeOffset = dblTmp2;
                            }

                            if (timeOffset < timeMinValue) {
                                timeOffset = timeMinValue;
                            }
                            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "After Scroll offset %f", timeOffset));
                        }
                        // Any horizontal pan unpins the view from the latest time.
                        timeClinchedMax = false;
                    }
                    xCurrentTouch = xa;
                }

                // Current line selected for moving
                if (touchMode == 6) {
                    // Dragging the current line keeps it between graphLeft and graphRight; onDraw
                    // and calculateStepX turn the new x into a sample index in log view.
                    int xa = (int) event.getX();
                    int ya = (int) event.getY();
                    touchX[0] = xa;
                    touchY[0] = ya;

                    // keep the line inside the graph
                    dragPosition = (int) (xa + dragOffset);
                    xNewCurrentLine = dragPosition;

                    if ((float) dragPosition < graphLeft) {
                        xNewCurrentLine = graphLeft;
                    }

                    if ((float) dragPosition > graphRight) {
                        xNewCurrentLine = graphRight;
                    }

                }

                // Interval line selected for moving
                if (touchMode == 7) {
                    // Interval line drag, clamped the same way.
                    int xa = (int) event.getX();
                    int ya = (int) event.getY();
                    touchX[0] = xa;
                    touchY[0] = ya;

                    // keep the line inside the graph
                    dragPosition = (int) (xa + dragOffset);
                    xNewIntervalLine = dragPosition;

                    if ((float) dragPosition < graphLeft) {
                        xNewIntervalLine = graphLeft;
                    }

                    if ((float) dragPosition > graphRight) {
                        xNewIntervalLine = graphRight;
                    }
                }

                // axis selected

                if (touchMode == GRAPH_GRAB_Y_AXIS) {

                    // Axis drag: the finger's column is computed like on touch-down, and entering
                    // another column swaps the two slots.
                    int xa = (int) event.getX();
                    int ya = (int) event.getY();
                    touchX[0] = xa;
                    touchY[0] = ya;

                    //capture touch point
                    dragPosition = (int) (xa + dragOffset);

                    // check dragged
                    float offset = (varShown - ((graphLeft + GRAPH_X_STEP / 2 - xa) / GRAPH_X_STEP));
                    long w = (long) offset;

                    // move axe mechanism
                    if (w < varShown && w >= 0) {

                        // swap the dragged axe with the axe at the destination place

                        long n = dataPosition[(varShown - 1) - (int) w];
                        // The dragged value and the value in the target column trade slots, then
                        // axePosition is rebuilt from dataPosition for all 8 slots so both tables
                        // stay inverse.
                        dataPosition[(varShown - 1) - (int) w] = dataPosition[selectedLine];
                        dataPosition[selectedLine] = n;

                        // update positions table
                        for (int x = 0; x < GRAPH_CONTROL_NOTHING + 8; x++) {
                            axePosition[(int) dataPosition[x]] = x;
                        }

                        previousSelectedLine = selectedLine;
                        // Selection follows the dragged value to its new slot.
                        selectedLine = (varShown - 1) - (int) w;

                    }
                }

                // Every handled move redraws from the UI thread or any other.
                postInvalidate();
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Finger up ends any hold and any cursor or ghost dragging.
                if (longTouchTimer != null) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }

                currentLineSelected = false;
                intervalLineSelected = false;
                changingGhostOffset = false;

                if (currentTouch == 1) {
                    // count clicks released within tolerance of the touch point
                    if (clickTouchTimer != null) {
                        // Inside the tap window the first release counts only within 10 px of the
                        // first touch-down point; later releases count wherever they land.
                        if (clickTouchCount == 0) {
                            int x = Math.abs(event.getX() - xClickTemp) <= 10 ? 1 : 0;
                            int y = Math.abs(event.getY() - yClickTemp) <= 10 ? 1 : 0;

                            if (x != 0 && y != 0) {
                                clickTouchCount++;
                            }
                        }
                        else {
                            clickTouchCount++;
                        }
                    }

                    if (touchMode == 6) {
                        if (selectedLine == -1) {
                            noSelection = false;
                            selectedLine = previousSelectedLine;
                        }
                    }
                }

                // capture touch count
                currentTouch -= event.getPointerCount();

                // With fewer than two fingers left, pinch results are committed: the temp zoom is
                // multiplied into the permanent zoom and reset to 1.
                if (currentTouch < 2) {
                    // if in offset movement mode, finalize offset motion
                    if (touchMode == 3) {
                        if (noSelection) {
                            return true;
                        }

                        // protect against 'selected deleted axe' situation
                        if (selectedLine > liveValues.size() - 1) {
                            selectedLine = 0;
                        }

                        // Value pinch commit for the selected slot's value, after the same slot
                        // range check as elsewhere.
                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                        v.setZoomFactor(v.getZoomFactor() * v.getTempZoomFactor());
                        v.setTempZoomFactor(1.0f);

                        touchMode = 0;
                    }

                    // if in offset movement mode, finalize time offset motion
                    if (touchMode == 2) {
                        // Time pinch commit, then each value's data set is picked again with
                        // switchDataForLV, which reads aStep from the last draw.
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1.0;
                        touchMode = 0;

                        // refresh time data
                        for (ValueData v : liveValues) {
                            switchDataForLV(v);
                            switchDataForLV(v.getGhostValue());
                        }
                    }
                }

                // if no more touch than one, change mode to touch capture
                if (currentTouch <= 1) {
                    // One or no finger left ends any gesture mode.
                    touchMode = 0;
                }

                postInvalidate();
                return true;
            }

        }

        // Two-finger handling: the mode is chosen from the fingers' spread when the second finger
        // lands or on the first move, and later moves only update the zoom.
        if (currentTouch == 2) {
            changingGhostOffset = false;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger clears the tap timer reference, so the pending tap callback
                // returns at once and no tap is acted on.
                clickTouchTimer = null;
            }
            // zoom change by two fingers resized
            // update touched positions
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float x0 = event.getX(0);
                float y0 = event.getY(0);
                float x1 = event.getX(1);
                float y1 = event.getY(1);

                int xa0 = (int) x0;
                int ya0 = (int) y0;
                int xa1 = (int) x1;
                int ya1 = (int) y1;

                touchX[0] = xa0;
                touchX[1] = xa1;
                touchY[0] = ya0;
                touchY[1] = ya1;

                // Finger distance; zoom is this distance over baseDistance, the distance when the
                // mode was chosen.
                float ab = (float) Math.sqrt((ya1 - ya0) * (ya1 - ya0) + (xa1 - xa0) * (xa1 - xa0));

                if (touchMode == 2 || touchMode == 3) {
                    // touch mode does not changed

                    // set temporary zoom value
                    if (touchMode == 3) {
                        // Value pinch is ignored while selection is off.
                        if (noSelection) {
                            return true;
                        }

                        // protect against selected deleted axe situation
                        if (selectedLine > liveValues.size() - 1) {
                            selectedLine = 0;
                        }

                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                        float zoom = ab / baseDistance;

                        // State values only take the zoom factor, and their anchor follows the
                        // current offset.
                        if ((v.getValueType() & 1) > 0) {
                            v.setTempZoomFactor(zoom);
                            v.setOffsetAnchor(v.getOffset());
                        }
                        else {
                            // Combined zoom is kept between 0.0001 and 500: at zoom 100 a pinch
                            // factor of 6 becomes 5.
                            if (v.getZoomFactor() * zoom >= 500) {
                                zoom = 500 / v.getZoomFactor();
                            }
                            v.setTempZoomFactor(v.getZoomFactor() * zoom <= 0.0001 ? 0.0001f / v.getZoomFactor() : zoom);
                            float flh = graphHeight / (float) GRAPH_Y_STEP;
                            LVGraphStep s = new LVGraphStep();
                            calculateStepForLV(v, flh, s);
                            // Offset is recomputed so the value captured under the pinch midpoint
                            // stays at the same height while the scale changes.
                            v.setOffset(v.getOffsetAnchor() - ((graphBottom - yZoomDiff) / (GRAPH_Y_STEP * s.stepZoom) * s.step));
                        }
                    }

                    if (touchMode == 2) {
                        // set temporary zoom value for time
                        float zoom = ab / baseDistance;

                        // Combined time zoom is kept between 0.0001 and 10.
                        if (zoom * timeZoomFactor >= 10) {
                            zoom = (float) (10 / timeZoomFactor);
                        }

                        timeZoomFactorTemp = zoom * timeZoomFactor <= 0.0001 ? (float) (0.0001 / timeZoomFactor) : zoom;

                        float dblTmp = (float) (timeMaxValue);
                        LVGraphStep s = new LVGraphStep();
                        calculateStepForTimeWithSteps(dblTmp, s);
                        // Keeps the anchor time under the midpoint: anchor 20, midpoint 250 px
                        // right of graphLeft, 50 px per unit at zoom 2 give 250 / 100 = 2.5, so
                        // timeOffset is 17.5, but never below timeMinValue.
                        timeOffset = timeOffsetAnchor - ((xZoomDiff - graphLeft) / (GRAPH_X_STEP * s.stepZoom) * s.step);

                        if (timeOffset < timeMinValue) {
                            timeOffset = timeMinValue;
                        }
                        AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Zoom zoom offset %f", timeOffset));
                    }
                }
                else {
                    // changed touch mode

                    // enter moving function
                    float xa = xa0;

                    // A mode is picked only when both fingers are inside the plot; otherwise only
                    // baseDistance is stored.
                    if (xa >= graphLeft && xa <= graphRight) {
                        float ya = ya0;
                        if (ya >= graphTop && ya <= graphBottom) {
                            xa = xa1;
                            if (xa >= graphLeft && xa <= graphRight) {
                                ya = ya1;

                                if (ya >= graphTop && ya <= graphBottom) {
                                    // check mode
                                    if (Math.abs(xa1 - xa0) > Math.abs(ya1 - ya0)) {
                                        // time zoom mode
                                        touchMode = 2;

                                        // Wider than tall spread means time zoom; the anchor is
                                        // the time under the horizontal midpoint.
                                        float dblTmp = (float) (timeMaxValue);
                                        LVGraphStep s = new LVGraphStep();
                                        xZoomDiff = (xa0 + xa1) / 2;
                                        calculateStepForTimeWithSteps(dblTmp, s);
                                        timeOffsetAnchor = timeOffset + ((xZoomDiff - graphLeft) / (GRAPH_X_STEP * s.stepZoom) * s.step);
                                    }
                                    else {
                                        // offset scroll mode
                                        touchMode = 3;

                                        // protect against 'selected deleted axe' situation
                                        if (selectedLine > liveValues.size() - 1) {
                                            selectedLine = 0;
                                        }

                                        // Taller spread means value zoom of the selected slot's
                                        // value; the anchor is the value under the vertical
                                        // midpoint.
                                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                                        yZoomDiff = (ya0 + ya1) / 2;

                                        if ((v.getValueType() & 1) > 0) {
                                            // For state values the anchor is the midpoint height
                                            // as a fraction of the plot height.
                                            v.setOffsetAnchor((graphBottom - yZoomDiff) / graphHeight);
                                        }
                                        else {
                                            float flh = graphHeight / (float) GRAPH_Y_STEP;
                                            LVGraphStep s = new LVGraphStep();
                                            calculateStepForLV(v, flh, s);
                                            v.setOffsetAnchor(v.getOffset() + ((graphBottom - yZoomDiff) / (GRAPH_Y_STEP * s.stepZoom) * s.step));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // capture difference between touched points as base for
                    // further operations
                    baseDistance = ab;
                }

                // anti - lock mechanism preventing from 'done' fingers zoom state
                if (currentTouch < 1) {
                    // No fingers left ends the gesture mode.
                    touchMode = 0;
                }

                postInvalidate();
                return true;
            }

            // second finger down
            else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // Second finger down: the first finger comes from touchX[0] and touchY[0] as last
                // stored, and the same mode choice as on move is made.
                float x1 = event.getX(1);
                float y1 = event.getY(1);
                int xa0 = touchX[0];
                int ya0 = touchY[0];
                int xa1 = (int) x1;
                int ya1 = (int) y1;
                touchX[0] = xa0;
                touchX[1] = xa1;
                touchY[0] = ya0;
                touchY[1] = ya1;
                double ab = Math.sqrt((ya1 - ya0) * (ya1 - ya0) + (xa1 - xa0) * (xa1 - xa0));

                // Starting distance for the pinch ratio.
                baseDistance = (float) ab;

                // enter in moving zone
                float xa = xa0;

                if (xa >= graphLeft && xa <= graphRight) {
                    float ya = ya0;
                    if (ya >= graphTop && ya <= graphBottom) {
                        xa = xa1;
                        if (xa >= graphLeft && xa <= graphRight) {
                            ya = ya1;
                            if (ya >= graphTop && ya <= graphBottom) {
                                // check mode
                                if (Math.abs(xa1 - xa0) > Math.abs(ya1 - ya0)) {
                                    // time zoom mode
                                    touchMode = 2;

                                    float dblTmp = (float) (timeMaxValue);
                                    LVGraphStep s = new LVGraphStep();
                                    xZoomDiff = (xa0 + xa1) / 2;
                                    calculateStepForTimeWithSteps(dblTmp, s);
                                    timeOffsetAnchor = timeOffset + ((xZoomDiff - graphLeft) / (GRAPH_X_STEP * s.stepZoom) * s.step);
                                }
                                else {
                                    // offset scroll mode
                                    touchMode = 3;

                                    // protect against selected deleted axe situation
                                    if (selectedLine > liveValues.size() - 1) {
                                        selectedLine = 0;
                                    }

                                    ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                                    yZoomDiff = (ya0 + ya1) / 2;

                                    if ((v.getValueType() & 1) > 0) {
                                        v.setOffsetAnchor((graphBottom - yZoomDiff) / graphHeight);
                                    }
                                    else {
                                        float flh = graphHeight / (float) GRAPH_Y_STEP;
                                        LVGraphStep s = new LVGraphStep();
                                        calculateStepForLV(v, flh, s);
                                        v.setOffsetAnchor(v.getOffset() + ((graphBottom - yZoomDiff) / (GRAPH_Y_STEP * s.stepZoom) * s.step));
                                    }
                                }
                            }
                        }
                    }
                }
                // Redraw is requested directly here; the other branches use postInvalidate.
                invalidate();
                return true;
            }
            // remove any locks
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Cancel commits pending pinch zoom the same way as a finger up.
                changingGhostOffset = false;

                currentTouch -= event.getPointerCount();

                if (currentTouch < 2) {
                    // if in offset movement mode, finalize offset motion
                    if (touchMode == 3) {

                        // protect against selected deleted axe situation
                        if (selectedLine > liveValues.size() - 1) {
                            selectedLine = 0;
                        }

                        // Value pinch commit for the selected slot's value.
                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                        v.setZoomFactor(v.getZoomFactor() * v.getTempZoomFactor());
                        v.setTempZoomFactor(1);

                        touchMode = 0;
                    }

                    // if in offset movement mode, finalize time offset motion
                    if (touchMode == 2) {
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1;
                        touchMode = 0;

                        // refreshes time data
                        for (ValueData v : liveValues) {
                            switchDataForLV(v);
                            switchDataForLV(v.getGhostValue());
                        }
                    }
                }

                postInvalidate();
                return true;
            }

            // first finger up in multi zoom mode
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // Lifting one of two fingers commits pending pinch zoom and ends any hold.
                changingGhostOffset = false;
                if (longTouchTimer != null) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }
                //reacts single finger touch event
                if (currentTouch == 1) {
                    {
                        if (Math.abs(event.getX() - xNewLineTemp) <= 5) {
                            xNewCurrentLine = xNewLineTemp;
                        }
                    }
                }

                // capture touch count
                int x = currentTouch;
                // Remaining pointer count after this one lifts.
                x = x - event.getPointerCount();
                currentTouch = x;

                if (currentTouch < 2) {
                    // if in offset movement mode, finalize offset motion
                    if (touchMode == 3) {

                        // protect against selected deleted axe situation
                        if (selectedLine > liveValues.size() - 1) {
                            selectedLine = 0;
                        }

                        ValueData v = liveValues.get((int) dataPosition[selectedLine]);
                        v.setZoomFactor(v.getZoomFactor() * v.getTempZoomFactor());
                        v.setTempZoomFactor(1);

                        touchMode = 0;
                    }

                    // if in offset movement mode, finalize time offset motion
                    if (touchMode == 2) {
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1;
                        touchMode = 0;

                        // refreshes time axis data
                        for (ValueData v : liveValues) {
                            switchDataForLV(v);
                            switchDataForLV(v.getGhostValue());
                        }
                    }
                }

                // remove any locks
                if (currentTouch < 1) {
                    // No fingers left ends any gesture mode.
                    touchMode = 0;
                }

                postInvalidate();
                return true;
            }
        }

        // default event result
        return false;
    }

    /**
     * Runs on the Timer thread after a 1 s hold; it turns ghost dragging on and posts a redraw and
     * layout request to the main looper.
     */
    private void longTouchTimerEnded() {
        changingGhostOffset = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Asks for a redraw and a new layout; postInvalidate works from any thread.
     */
    public void updateView() {
        postInvalidate();
        requestLayout();
    }

    /**
     * Requests a full time range on the next draw; nothing changes until onDraw runs.
     */
    public void makeTimeRangeFullView()

    {
        timeRangeShouldBeFull = true;
    }

    /**
     * Returns the list itself, so callers change what is drawn by changing it and then calling
     * lvNumChanged.
     */
    public ArrayList<ValueData> getLiveValues() {
        return liveValues;
    }

    /**
     * Brings view state in line with a changed list size: compacts the slot tables, sets varShown
     * to the list size, stacks state values in equal bands, recomputes offsets and asks for a
     * reZoom on the next draw.
     */
    public void lvNumChanged() {
        // keep axis and data position tables consistent with the number of values

        int pos;
        ValueData v;
        int size = liveValues.size();

        // When the list shrank to size, the slot that held value index size is removed and the
        // following slots move down one. Tables 2, 0, 1 with size 2 find value 2 in slot 0, shift
        // to 0, 1 and park value 2 in slot 2.
        if (size != 8) {
            // Nothing moves when value index size already sits in slot size.
            if (dataPosition[size] != size) {
                long start = axePosition[size];
                axePosition[(int) dataPosition[(int) start]] = size;

                // shift following positions down
                for (int x = (int) start + 1; x <= size; x++) {
                    dataPosition[x - 1] = dataPosition[x];
                    axePosition[(int) dataPosition[x - 1]] = x - 1;
                }

                // update none existing line
                dataPosition[size] = size;
            }
        }

        // All values are shown after any change, so leftOffset below becomes 0.
        varShown = liveValues.size();

        int w = 0;

        // Counts state values; each one gets its own band of the plot height.
        for (int x = 0; x < liveValues.size(); x++) {
            if ((liveValues.get(x).getValueType() & 1) > 0) {
                w++;
            }
        }

        pos = 0;

        // state values are stacked over each other
        for (int x = 0; x < liveValues.size(); x++) {
            v = liveValues.get(x);

            if ((v.getValueType() & 1) > 0) {
                // Band k of w starts at k / w plus 10 percent of a band, with zoom 0.8 / w: for 2
                // state values the offsets are 0.05 and 0.55 and each band spans 40 percent of the
                // plot height.
                v.setOffset((float) (pos / (float) w + 0.1 / w));
                v.setZoomFactor((float) (0.8 / w));
                pos++;
            }
        }

        // Label rows below the plot depend on varShown, so the bottom offset is recomputed before
        // the next draw.
        recalculateBottomOffset();
        leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
        reZoom = true;
    }

    /**
     * Moves graphBottom up by one label row for each row beyond the first: 2 per row on phones and
     * in portrait, 3 per row in landscape on larger devices. Five shown values on a phone need 2
     * extra rows, so -32 dp.
     */
    public void recalculateBottomOffset() {
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
        if (getResources().getConfiguration().orientation == 2) {
            if (baseActivity.getModel() == BaseModel.PHONE) {
                bottomOffset = -GlobalFunctions.getDIP(this.ctx, 16 * ((varShown - 1) / 2));
            }
            else {
                bottomOffset = -GlobalFunctions.getDIP(this.ctx, 30 * ((varShown - 1) / 3));
            }
        }
        else {
            if (baseActivity.getModel() == BaseModel.PHONE) {
                bottomOffset = -GlobalFunctions.getDIP(this.ctx, 16 * ((varShown - 1) / 2));
            }
            else {
                bottomOffset = -GlobalFunctions.getDIP(this.ctx, 20 * ((varShown - 1) / 2));
            }
        }
    }

    /**
     * Colour of a trigger marker: the colour index of the trigger's linked value plus its data
     * position, or the secondary theme colour when the value is not in the list.
     */
    private int colorForValue(TriggerData d) {
        int pos = getPositionOf(d, liveValues);

        if (pos >= 0) {
            return colors[pos];
        }
        else {
            return GlobalFunctions.colorForAttribute(this.getContext(), R.attr.color_graph_secondary);
        }
    }

    /**
     * Time step for the current combined zoom. The range is timeMaxValue / zoom / graphArea;
     * callers pass timeMaxValue as graphArea, so the range is 1 / zoom and pixels per time unit
     * equal GRAPH_X_STEP times zoom.
     */
    private void calculateStepForTimeWithSteps(float graphArea, LVGraphStep step) {
        float zoomFactor = (float) (timeZoomFactor * timeZoomFactorTemp);
        float value = (float) Math.abs(timeMaxValue / zoomFactor / (double) graphArea);
        calculateStepForRange(value, step);
    }

    // calculates step, stepZoom, base for zoomed log values
    private void calculateStepForLV(ValueData value, float graphArea, LVGraphStep step) {
        // configure required datas
        float zoom = value.getZoomFactor() * value.getTempZoomFactor();
        // Span per GRAPH_Y_STEP row: (max - min) / zoom / rows, so 200 units at zoom 2 over 16
        // rows gives 6.25.
        float stepRange = Math.abs(((float) (value.getMaxValue() - value.getMinValue()) / zoom / graphArea));

        // Full float values use their float limits instead of the int ones.
        if (value.isFullValue() && value.isFloat()) {
            stepRange = Math.abs(((value.getMaxValueFloat() - value.getMinValueFloat()) / zoom / graphArea));
        }
        calculateStepForRange(stepRange, step);
    }

    // universal procedure for all steps calculations
    private void calculateStepForRange(float range, LVGraphStep step) {
        // A zero range gives step 1 and stepZoom 1, so callers never divide by zero.
        if (range == 0) {
            step.step = 1;
            step.stepZoom = 1;
            // range is 0, nothing to zoom
            return;
        }

        float base, nless;

        // Finds the power of ten just below the range: 0.037 gives base 0.01 (0.37 then 3.7 in the
        // loop).
        if (range < 1) {
            base = 1;
            // make correct base to divide
            nless = range;

            while (nless < 1) {
                base /= 10;
                nless *= 10;
            }
        }
        else {
            // For ranges of 1 and up: 42 grows to base 100 and is divided back to 10; exactly 1
            // gives base 0.1.
            base = 1;

            // make correct base to divide
            nless = range;

            while (nless > 1) {
                base *= 10;
                nless /= 10;
            }
            base /= 10;
        }

        // range expressed in units of the base
        nless = range / base;

        // make step to divide value into full part

        if (nless > 7.5) {
            // Rounds the range in base units up to 1, 2, 5 or 10: 4.2 in base 10 becomes step 50
            // with nless 0.84, 0.037 becomes step 0.05 with nless 0.74, and 1 in base 0.1 becomes
            // step 1 with nless 1.
            base *= 10;
            nless /= 10;
        }
        else if (nless > 3.5) {
            base *= 5;
            nless /= 5;
        }
        else if (nless > 1.5) {
            base *= 2;
            nless /= 2;
        }

        // return safe step for graphics

        step.step = base;

        // stepZoom is 1 / nless, so step / stepZoom equals the range again: 50 * 0.84 = 42, and
        // tick spacing in pixels is GRAPH_X_STEP or GRAPH_Y_STEP times stepZoom.
        step.stepZoom = (1 / nless);
    }

    /**
     * Replaces any zero, negative or infinite step or stepZoom with 1 and 1, so later divisions
     * and tick loops get finite positive values.
     */
    private void validateStep(LVGraphStep s) {
        // validate step
        if (s.step <= 0 || Double.isInfinite(s.step) || Double.isInfinite(s.step)) {
            s.step = 1;
            s.stepZoom = 1;
        }

        // validate
        if (s.stepZoom <= 0 || Double.isInfinite(s.stepZoom) || Double.isInfinite(s.stepZoom)) {
            s.step = 1;
            s.stepZoom = 1;
        }
    }

    /**
     * Starts a new time window at the given time: it becomes both the left limit and the offset,
     * zoom returns to 1, the view is pinned to the latest time, and each value's data set is
     * picked again with the current aStep.
     */
    public void resetView(float time) {
        timeOffset = time;
        AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Reset offset %f", timeOffset));
        timeClinchedMax = true;
        timeMaxValue = 0.1;
        timeMinValue = time;

        timeOffsetAnchor = 0;
        timeZoomFactor = 1.0;
        timeZoomFactorTemp = 1.0;

        for (ValueData v : liveValues) {
            switchDataForLV(v);
            switchDataForLV(v.getGhostValue());
        }
    }

    /**
     * Pins the view to the latest time on the next draw; in log view it also moves the current
     * line to the right edge, with graphRight taken from the last draw.
     */
    public void goToEnd() {
        toEnd = true;
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            xNewCurrentLine = graphRight;
        }
        postInvalidate();
    }

    /**
     * Runs on the main thread, posted by the timer 300 ms after the first tap. It changes fields
     * and calls postInvalidate.
     */
    private void clickTouchTimerEnded() {
        // Returns at once when a second finger cleared the timer, so no tap is acted on in that
        // case.
        if (clickTouchTimer == null) {
            return;
        }

        clickTouchTimer = null;

        // single click
        if (clickTouchCount == 1) {
            // check touch point
            float offset = (liveValues.size() - ((graphLeft + GRAPH_X_STEP / 2 - xClickTemp) / (float) GRAPH_X_STEP));
            // Single tap: the column is computed from the list size, and a tap in a column above
            // graphBottom selects that slot.
            int w = (int) offset;

            // count values
            int g = liveValues.size();

            if (w < (g) && (w >= 0) && (yClickTemp < graphBottom)) {
                // assign pressed line
                selectedLine = (g - 1) - w;
            }

            // A tap within 10 px of the bottom-right corner of the plot pins the view to the
            // latest time.
            if (xClickTemp >= graphRight - 10 && yClickTemp >= graphBottom - 10) {
                toEnd = true;
            }

            // In log view a tap inside the plot moves the current line there.
            if ((xClickTemp >= graphLeft) && (xClickTemp <= graphRight) && (yClickTemp >= graphTop) && (yClickTemp <= graphBottom)) {
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                    xNewCurrentLine = xClickTemp;
                }
            }

            // display more axis
            if (getResources().getConfiguration().orientation == 2) {
                // A tap below the plot, left of the corner, shows one more axis, wrapping from the
                // list size back to 1; with 4 values, moving varShown from 3 to 4 sets leftOffset
                // to 0.
                if ((yClickTemp > graphBottom) && (xClickTemp < graphRight - 10)) {
                    varShown++;

                    if (varShown > liveValues.size()) {
                        varShown = 1;
                    }

                    // leftOffset keeps graphLeft at varShown columns.
                    leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
                }
            }
            else {
                if ((yClickTemp > graphBottom) && (xClickTemp < graphRight - 10)) {
                    varShown++;

                    if (varShown > liveValues.size()) {
                        varShown = 1;
                    }

                    leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
                }
            }

            // Label rows follow varShown.
            recalculateBottomOffset();
            postInvalidate();
        }

        // double click resets view
        if (clickTouchCount == 2) {
            // rezoom the touched value axis
            float offset = (liveValues.size() - ((graphLeft + GRAPH_X_STEP / 2 - xClickTemp) / (float) GRAPH_X_STEP));
            // Double tap: a tap in an axis column selects that slot and resets its value's zoom
            // and offset; state values only drop their pinch factor.
            int w = (int) offset;
            ValueData v;

            // count values
            int g = liveValues.size();

            if (w < g && w >= 0 && yClickTemp < graphBottom) {
                // assign pressed line
                selectedLine = (g - 1) - w;
                v = liveValues.get((int) dataPosition[selectedLine]);
                if ((v.getValueType() & 1) > 0) {
                    v.setTempZoomFactor(1);
                    v.setOffsetAnchor(v.getOffset());
                }
                else {
                    // Values with min equal to max keep their zoom and offset.
                    if (v.getMaxValue() == v.getMinValue() && !(v.isFloat() && (v.getMaxValueFloat() == v.getMinValueFloat()))) {
                    }
                    else {
                        // reset scroll and zoom

                        v.setOffset(v.minToOffset());
                        v.setOffsetAnchor(v.getMinValue());

                        v.setTempZoomFactor(1);
                        v.setZoomFactor(1);
                    }
                }
            }

            // A double tap inside the plot, right of the first half column, resets every value on
            // the next draw and fits the time range.
            if (xClickTemp >= graphLeft + (GRAPH_X_STEP / 2) && (xClickTemp <= graphRight) && (yClickTemp >= graphTop) && (yClickTemp <= graphBottom)) {
                reZoom = true;
                timeRangeShouldBeFull = true;
            }

            // A double tap below the plot fits the time range only.
            if (yClickTemp > graphBottom) {
                timeRangeShouldBeFull = true;
            }

            // Every double tap also pins the view to the latest time.
            toEnd = true;

            postInvalidate();
        }

        // Count resets once per window, so the next tap starts a new window.
        clickTouchCount = 0;
    }

    // get position of selected value
    private int getPositionOf(TriggerData t, ArrayList<ValueData> array) {
        // Position of the trigger's linked value in the list, found with equals, plus the
        // trigger's data position; -1 when the value is not in the list.
        int pointer = 0;

        Iterator<ValueData> i = array.iterator();
        ValueData all = null;

        while (i.hasNext()) {
            all = i.next();
            if (all.equals(t.getLinkedLV())) {
                return pointer + t.getDataPosition();
            }
            pointer++;
        }
        return -1;
    }

    /**
     * Sets the log whose events are drawn; it takes effect on the next draw.
     */
    public void setCurrentLog(LVLogData log){
        this.currentLog = log;
    }

    /**
     * Sets the event list; when null, onDraw fills it from the first selected live value once.
     */
    public void setElements (ArrayList<EventData> events){
        this.elements = events;
    }

    /**
     * Turns event markers on or off for the next draw.
     */
    public void setIsShowingEvents(boolean isShowingEvents){
        this.isShowingEvents = isShowingEvents;
    }

    // display text in graph with proper text size
    private void measureGraphLabel(Canvas canvas, String content, int left, int top, int max_width, Paint paint, int max_width_base, boolean draw_text) {
        // Shrinks the text size until the text fits max_width, trying at most 10 times, then draws
        // it at left, top when draw_text is true. Either way the paint keeps the last size, which
        // the caller's later drawText calls use.
        boolean is_first = true;
        int tries = 10;

        while (true) {
            if (!is_first) {
                // Scales the size by allowed over measured width: size 16 measured at 400 px
                // against 300 px becomes 12.
                max_width_base = (max_width_base * max_width) / rect.width();
            }

            paint.setTextSize(GlobalFunctions.getDIP(ctx, max_width_base));
            paint.getTextBounds(content, 0, content.length(), rect);

            tries--;

            // Stops when the text fits or after the tenth try, drawing in both cases.
            if (tries == 0 || rect.width() < max_width) {
                if (draw_text) {
                    canvas.drawText(content, left, top, paint);
                }
                break;
            }

            is_first = false;
        }
    }

    /**
     * Draws the text at the size that fits max_width.
     */
    private void drawGraphLabel(Canvas canvas, String content, int left, int top, int max_width, Paint paint, int max_width_base) {
        measureGraphLabel(canvas, content, left, top, max_width, paint, max_width_base, true);
    }

    /**
     * Flips between showing only one axis and showing all of them. Hiding keeps slot 0, at
     * graphLeft, and sets leftOffset so graphLeft is one column wide; showing all returns varShown
     * to the list size and leftOffset to 0.
     */
    public void toggleAxisDisplay() {
        ignoreRows = !ignoreRows;
        leftOffset = -(liveValues.size() - 1) * GRAPH_X_STEP;
        varShown = 1;

        if (!ignoreRows) {
            varShown = liveValues.size();
            // graphLeft is also set here but onDraw recomputes it before use.
            graphLeft = leftOffset = (varShown - (liveValues.size())) * GRAPH_X_STEP;
        }
        recalculateBottomOffset();
        updateView();
    }

    /**
     * Turns the interval line and the difference labels on or off for the next draw.
     */
    public void toggleRange() {
        isShowingRange = !isShowingRange;
    }

    /**
     * Picks a data set for the value from how much time is visible: graphWidth over pixels per
     * time unit. Under 30 uses full data, under 100 the first summary, under 300 the second, under
     * 1200 the third, otherwise the fourth.
     */
    private void switchDataForLV(ValueData v) {
        int pixels;
        int mode;

        if (v == null) {
            return;
        }

        LVGraphStep s = aStep;
        // Visible time from the plot width and aStep: 800 px at 50 px per unit gives 16, so full
        // data; at zoom 0.01 it is 1600, so the fourth summary.
        pixels = (int) (graphWidth / (GRAPH_X_STEP / s.step * s.stepZoom));

        if (pixels < 30) {
            mode = 0;
        }
        else if (pixels < 100) {
            mode = 1;
        }
        else if (pixels < 300) {
            mode = 2;
        }
        else if (pixels < 1200) {
            mode = 3;
        }
        else {
            mode = 4;
        }

        // use the summarized data set matching the visible time range,
        // falling back to full data when no summary exists

        if (mode == 4 && v.getSummerizedData4().size() != 0) {
            // Each level falls back to the next finer summary, and at last to full data, when a
            // summary is empty.
            v.changeDataSet(v.getSummerizedData4());
        }
        else if (mode >= 3 && v.getSummerizedData3().size() != 0) {
            v.changeDataSet(v.getSummerizedData3());
        }
        else if (mode >= 2 && v.getSummerizedData2().size() != 0) {
            v.changeDataSet(v.getSummerizedData2());
        }
        else if (mode >= 1 && v.getSummerizedData().size() != 0) {
            v.changeDataSet(v.getSummerizedData());
        }
        else {
            v.changeDataSet(v.getFullData());
        }
    }

    /**
     * Holder for one event marker's position, colour, line height, text, time and rectangle.
     */
    private class EventGraphData {
        public PointF eventPosition;
        public int eventColor;
        public int eventLineHeight;
        public String eventText;
        public float eventTime;
        public RectF eventRect;
    }

}
