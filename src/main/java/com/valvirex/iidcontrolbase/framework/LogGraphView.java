/*
 * Draws a report page of logged vehicle values onto a Canvas: header lines from the chosen log, a
 * list of events, time axes, one y axis with tick labels per value, the value traces, and callout
 * boxes for events on the value named "Speed". The constructor keeps only the values flagged as
 * shown in the log, and onDraw does all layout in one pass, reusing the shared Paint, Rect and
 * Path fields and two LVGraphStep scratch objects. With activateOffset on, each value gets its own
 * stacked band and time axis; with it off, all traces share one band and their y axes sit side by
 * side. Progress goes out through updateProgress, so setProgressHandler must be called before the
 * view is drawn.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Custom View set up through its setters (source values, page numbers, layout mode, time offset,
 * event log) before onDraw paints it. onDraw also writes offsets, anchors, zoom factors and
 * min/max back into the ValueData objects it draws, so those objects change after each draw.
 */
public class LogGraphView extends View {
    /**
     * Context used for string resources and the main typeface.
     */
    private final Context ctx;
    /**
     * Subset of the source values whose isShownInLog is true, in source order; filled once by the
     * constructor and not rebuilt by setPDFValues.
     */
    private final ArrayList<ValueData> liveValues;
    /**
     * Slot number for each value, indexed by its position in liveValues; set to 0..7 by the
     * constructor. A slot sets how far left that value's y axis sits in shared mode and which
     * legend row it uses.
     */
    private final long[] axePosition = new long[8];
    /**
     * Events whose attached log file name matches the current log, rebuilt from elements each time
     * they are listed or drawn.
     */
    private final ArrayList<EventData> attachedEvents = new ArrayList<EventData>();
    /**
     * Scratch bounds, emptied before each text measurement and overwritten by getTextBounds.
     */
    private final Rect rect;
    /**
     * Paint that the constructor and onDraw make fully transparent (alpha 0) and use only with the
     * emptied scratch rect.
     */
    private final Paint box;
    /**
     * Main paint for lines, text and paths; its color, width, size and style change many times
     * inside one draw, so each block sets what it needs before drawing.
     */
    private final Paint graph;
    /**
     * When true, the header moves down one 14 px line and the VIN line is drawn on top in offset
     * mode.
     */
    private final boolean VIN;
    /**
     * Vertical pixels for one y-axis step before stepZoom scaling, 20 px.
     */
    private final int GRAPH_Y_STEP;
    /**
     * Horizontal pixels per second of log time, 10 px; also the basis for the 30 px axis spacing
     * per value.
     */
    private final int GRAPH_X_STEP;
    /**
     * Reusable path for traces and leader lines; reset between segments so finished segments are
     * not drawn twice.
     */
    private final Path apath;
    /**
     * Time-axis step, fixed at step 1 and stepZoom 1, so one second maps to exactly GRAPH_X_STEP
     * pixels in every x formula.
     */
    private final LVGraphStep aStep;
    /**
     * Scratch y-axis step, refilled for each value before its ticks and trace are drawn.
     */
    private final LVGraphStep anotherStep;
    private final int leftOffset;
    private final int bottomOffset;
    /**
     * Count of values that get a y axis; an axis is drawn only when the value's slot is below this
     * count.
     */
    private int varShown;
    /**
     * Set true at the start of each onDraw and never cleared, so the header and axis blocks run on
     * every draw.
     */
    private boolean finalDrawing;
    /**
     * Largest visible time span seen, in seconds; only grows, since each draw keeps the maximum of
     * it and graphWidth / GRAPH_X_STEP.
     */
    private double timeMaxValue;
    /**
     * First second shown at xStart; samples at or before it are used only to find where the trace
     * enters.
     */
    private double timeOffset;
    private boolean activateOffset = false;
    /**
     * Source list of values; its first element also supplies the event list when no events were
     * set.
     */
    private ArrayList<ValueData> PDFValues;
    /**
     * Plot width in pixels from xStart to maxLength, recomputed on every draw.
     */
    private float graphWidth;
    private int selectedLine;
    private Handler progressHandler;
    /**
     * Event list, taken lazily from the first source value's getEvents() and then kept across
     * draws.
     */
    private ArrayList<EventData> elements;
    private int currentPage, totalPage;
    /**
     * When set, this log replaces the one returned by LVLogSelectionFragment.getLog() for header
     * text, file name and date checks.
     */
    private LVLogData fromEventsLog;

    /**
     * Fixes the layout constants and copies the shown values; PDFVal must not be null because
     * copyLiveValues iterates it right away.
     */
    public LogGraphView(Context c, boolean vin, ArrayList<ValueData> PDFVal) {
        super(c);
        ctx = c;
        VIN = vin;
        GRAPH_Y_STEP = 20;
        GRAPH_X_STEP = 10;
        liveValues = new ArrayList<>();
        timeMaxValue = 0.0;
        timeOffset = 0.0;
        selectedLine = 0;
        leftOffset = 0;
        bottomOffset = -40;
        varShown = 0;
        finalDrawing = false;

        PDFValues = PDFVal;
        // Default slots 0..7 give each of the first eight values its own axis column and legend
        // row.
        for (int i = 0; i < 8; i++) {
            axePosition[i] = i;
        }
        rect = new Rect();
        box = new Paint();
        graph = new Paint();
        apath = new Path();
        aStep = new LVGraphStep();
        aStep.step = 1.0f;
        aStep.stepZoom = 1.0f;
        anotherStep = new LVGraphStep();


        // Must run after PDFValues is assigned, since it reads that list to fill liveValues and
        // varShown.
        copyLiveValues();

    }

    /**
     * Replaces the source list used as the fallback event source; liveValues and varShown stay as
     * built by the constructor.
     */
    public void setPDFValues(ArrayList<ValueData> PDFVal) {

        PDFValues = PDFVal;
    }

    /**
     * Current and total page numbers, printed on the header page line in offset mode.
     */
    public void setPageNumbers(int c, int t) {
        currentPage = c;
        totalPage = t;
    }

    /**
     * Switches between stacked bands with a header (true) and one shared band (false); it also
     * moves the progress range from 0..50 to 50..100.
     */
    public void setActivateOffset(boolean ac) {
        activateOffset = ac;
    }

    /**
     * Sets the first second shown; x positions are computed as (time - timeOffset) * GRAPH_X_STEP
     * from xStart.
     */
    public void setTimeOffset(double timeOf) {
        timeOffset = timeOf;
    }

    /**
     * Paints the whole page in one pass: header and event list, value normalisation, time axes,
     * then per value its y axis, legend, traces and, for "Speed", event callouts. It returns early
     * without calling super.onDraw when the time offset leaves no plot width.
     */
    @Override
    public void onDraw(Canvas g) {
        String vinString = null;
        LVLogData log;
        String dataLog = null, cuName = null, model = null;
        float startStringLog = 0;
        // A 14 px shift moves the model, log, tool and page lines down one line so the VIN line
        // fits above them.
        int offset = VIN ? 14 : 0;

        // Progress base: the axes add up to 40 after a step of 5 and the value loop adds under 5
        // more, so shared mode reports about 0 to 50 and offset mode about 50 to 100.
        if ((activateOffset)) {
            startStringLog = 50;
        }
        updateProgress(startStringLog);

        // An event log set by setFromEventsLog takes priority over the selection fragment's log.
        if (fromEventsLog == null) {
            log = LVLogSelectionFragment.getLog();
        } else {
            log = fromEventsLog;
        }


        finalDrawing = true;

        // Keeps selectedLine within the list; with an empty list it becomes -1.
        if (selectedLine > (liveValues.size() - 1)) {
            selectedLine = liveValues.size() - 1;
        }

        // State values that already have a legend label.
        int[] accumulatedLabels = new int[100];

        // Palette of 14 trace colors used in order: colorIndex moves one entry per trace, so a
        // four-wheel value uses four consecutive entries.
        int[] colors = {
                Color.rgb(196, 2, 67), Color.rgb(3, 160, 198), Color.rgb(135, 184, 24), Color.rgb(222, 165, 3),
                Color.rgb(128, 0, 128), Color.rgb(28, 99, 72), Color.CYAN, Color.rgb(139, 69, 19), Color.GRAY,
                Color.rgb(64, 90, 104), Color.rgb(175, 135, 197), Color.rgb(183, 179, 149),
                Color.rgb(83, 204, 249), Color.rgb(126, 212, 119)};

        // Left margin is 30 px per value for the side-by-side y axes; for example 4 values give
        // xStart = 0 + 4 * 10 * 3 = 120.
        float namesOfLine = liveValues.size() * GRAPH_X_STEP * 3; // Text width.
        final float xStart = leftOffset + namesOfLine;


        graphWidth -= leftOffset;

        // With bottomOffset at -40, yStart is 320 and graphHeight is 210. A band's top edge is 100
        // + topLine and its bottom edge yStart + bottomLine, so with equal offsets a band spans
        // 220 px.
        final float yStart = 350 + bottomOffset + 10;
        final float graphHeight = 250 + bottomOffset;


        // Finds the latest last-sample time across the values, truncated to whole seconds (87.6 is
        // kept as 87). Each value needs at least one sample here, since the last element is read
        // directly.
        double maxTime = 0;
        for (int index = 0; index < liveValues.size(); index++) {
            ArrayList<SampleData> sampleDatas = liveValues.get(index).getData();
            SampleData data = sampleDatas.get(sampleDatas.size() - 1);
            double currentTime = data.getTime();
            if (maxTime < currentTime) {
                maxTime = (int) currentTime;
            }
        }
        float maxLength;

        // Right end of the plot in pixels, with the time span capped at 1200 s. Example: 2 values,
        // maxTime 90 and timeOffset 10 give 60 + 80 * 10 = 860, so graphWidth is 860 - 60 = 800.
        // At 1200 s or more the width is 12000 px whatever the offset.
        if (maxTime >= 1200) {
            maxLength = liveValues.size() * GRAPH_X_STEP * 3 + GRAPH_X_STEP * 1200;
        } else {
            maxLength = (float) (liveValues.size() * GRAPH_X_STEP * 3 + (maxTime - timeOffset) * GRAPH_X_STEP);
        }

        graphWidth = maxLength - xStart;

        // A time offset past the last sample gives a negative width; nothing is drawn and
        // super.onDraw is skipped.
        if (graphWidth < 0) {
            return;
        }


        // The shared paint objects keep settings from the previous draw, so they are reset before
        // any text or line is drawn.
        apath.reset();
        rect.setEmpty();
        graph.reset();
        box.reset();
        box.setStrokeWidth(0);
        box.setColor(Color.WHITE);
        box.setAlpha(0);
        graph.setStrokeWidth(1);
        graph.setColor(Color.BLACK);
        final Typeface mainFont = GlobalFunctions.getMainFont(ctx);
        graph.setTypeface(mainFont);
        graph.setAlpha(255);

        updateProgress(startStringLog);
        // Header strings come from the log: VIN, model name built from the VIN, log name with
        // date, and tool name.
        if (finalDrawing) {
            vinString = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.device_connection_vin_found), log.getVin());
            model = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.email_content_model), VinData.createVin(log.getVin()).vehicleDisplayName());
            dataLog = String.format(Locale.getDefault(), "%s %s %s %s", getResources().getString(R.string.email_content_singular_log), log.getLogName(), getResources().getString(R.string.email_content_log), log.getDateString());
            cuName = String.format(Locale.getDefault(), "%s", log.getToolName());

            String pageNumber = String.format(Locale.getDefault(), "%s %d %s %d", ctx.getString(R.string.lv_pdf_page_title_page), currentPage, ctx.getString(R.string.lv_pdf_page_title_of), totalPage);

            String title = ctx.getString(R.string.lv_pdf_original_graph_title);
            String title2 = ctx.getString(R.string.lv_pdf_individual_graph_title);
            String eventTitle = ctx.getString(R.string.event_string) + " :";

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(vinString, 0, vinString.length() - 1, rect);
            graph.setTextAlign(Paint.Align.CENTER);
            // Header lines are centered at x 400 and 14 px apart, and are drawn only in offset
            // mode; the VIN line also needs VIN to be true.
            if ((activateOffset) && (VIN)) {
                g.drawText(vinString, 400, offset, graph);
            }

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(model, 0, model.length(), rect);
            graph.setTextAlign(Paint.Align.CENTER);
            if ((activateOffset)) {
                g.drawText(model, 400, 14 + offset, graph);
            }

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(dataLog, 0, dataLog.length(), rect);
            graph.setTextAlign(Paint.Align.CENTER);
            if ((activateOffset)) {
                g.drawText(dataLog, 400, 28 + offset, graph);
            }

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(cuName, 0, cuName.length(), rect);
            graph.setTextAlign(Paint.Align.CENTER);
            if ((activateOffset)) {
                g.drawText(cuName, 400, 42 + offset, graph);
            }


            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(pageNumber, 0, pageNumber.length(), rect);
            graph.setTextAlign(Paint.Align.CENTER);
            if ((activateOffset)) {
                g.drawText(pageNumber, 400, 56 + offset, graph);
            }

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(title, 0, title.length(), rect);
            graph.setTextAlign(Paint.Align.LEFT);
            // The main title is drawn at (20, 80) in both modes.
            g.drawText(title, 20, 80, graph);

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(title2, 0, title2.length(), rect);
            // The second title sits 50 px below yStart plus 12 px per legend row, and like the
            // event list is drawn only when more than one value is shown.
            if (liveValues.size() > 1) {
                g.drawText(title2, 20, yStart + 50 + (liveValues.size() * 12), graph);
            }

            box.setTextSize(10);
            rect.setEmpty();

            g.drawRect(rect, box);

            graph.setStrokeWidth(2);
            graph.setTextSize(12);
            graph.getTextBounds(eventTitle, 0, eventTitle.length(), rect);
            if (liveValues.size() > 1) {
                // The event list is placed at a fixed 2340 px below yStart, far under the stacked
                // bands.
                g.drawText(eventTitle, 20, yStart + 2340, graph);
            }

            // Event rows start 30 px under the event title and are laid out in columns 220 px
            // apart.
            float currentDynamicY = yStart + 2370;
            int currentDynamicX = 20;
            boolean recalculatedX0to60 = false,
                    recalculatedX0to100 = false,
                    recalculatedX0to160 = false;

            String logName = log.getFileName();
            // Only events whose attached log matches the current file name, ignoring case, are
            // listed.
            attachedEvents.clear();
            // When no events were set, the first source value must exist, because its events are
            // taken here and kept for later draws.
            if (elements == null) {
                elements = PDFValues.get(0).getEvents();
            }
            for (int i = 0; i < elements.size(); i++) {
                if (logName.equalsIgnoreCase(elements.get(i).getAttachedLog()))
                    attachedEvents.add(elements.get(i));
            }

            for (int i = 0; i < attachedEvents.size(); i++) {

                // Each threshold moves to a new column once and resets y: indices 0-17 sit at x
                // 20, 18-35 at 240, 36-53 at 460 and 54 onward at 680, where further events keep
                // going down the same column.
                if (i > 17 && recalculatedX0to60 == false) {
                    currentDynamicY = yStart + 2370;
                    currentDynamicX += 200 + 20;
                    recalculatedX0to60 = true;
                }
                if (i>35 && recalculatedX0to100 == false){
                    currentDynamicY = yStart + 2370;
                    currentDynamicX += 200 + 20;
                    recalculatedX0to100 = true;
                }
                if (i>53 && recalculatedX0to160 == false){
                    currentDynamicY = yStart + 2370;
                    currentDynamicX += 200 + 20;
                    recalculatedX0to160 = true;
                }
                box.setTextSize(10);
                rect.setEmpty();

                g.drawRect(rect, box);

                graph.setStrokeWidth(2);
                graph.setTextSize(12);
                String eventString = "";
                String name = attachedEvents.get(i).getName();
                // results[0] is divided by 100 for seconds. Example: 425 reads 4.25s.
                if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                    eventString = name.replace("Accel ", "") + " in " +
                            (float) (attachedEvents.get(i).getResults().get(0).getValue() / 100.0) +
                            "s";
                } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                    eventString = name.replace("Accel ", "") + " in " +
                            (float) (attachedEvents.get(i).getResults().get(0).getValue() / 100.0) +
                            "s";
                } else {
                    // Other events print the name without "Accel ", the time from result 0 divided
                    // by 100, and a top value from result 1 divided by 10. For example results
                    // 1234 and 1000 give "12.34s at 100.0" plus the unit label.
                    eventString = name.replace("Accel ", "");
                    // The unit label is the conversion preference stored under "kph"; when it
                    // reads "mph", ignoring case, the top value is scaled by the multiplier of the
                    // "kph" conversion type.
                    String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                    float unitTopValue = attachedEvents.get(i).getResults().get(1).getValue() / 10;

                    if (unitUsed.equalsIgnoreCase("mph")) {
                        unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                    }
                    eventString = eventString + " in " +
                            (float) (attachedEvents.get(i).getResults().get(0).getValue() / 100.0) +
                            "s at " + unitTopValue + unitUsed;
                }
                graph.getTextBounds(eventString, 0, eventString.length(), rect);
                if (liveValues.size() > 1) {
                    g.drawText(eventString, currentDynamicX, currentDynamicY, graph);
                }
                // Each listed event moves down 30 px, whether or not its text was drawn.
                currentDynamicY += 30;
            }

        }
        // Progress base for the axis phase, 5 above the header phase.
        float startLines = startStringLog + 5;

        // Value type bit 1: state values, bit 2: four wheel values.
        for (int i = 0; i < liveValues.size(); i++) {
            ValueData current = liveValues.get(i);

            // State values get a temporary zoom of 10 and use their current offset as anchor,
            // skipping the min-based reset below.
            if ((current.getValueType() & 1) > 0) {
                current.setTempZoomFactor(10.0f);
                current.setOffsetAnchor(current.getOffset());

                continue;
            }

            // Numeric values with a non-zero range are moved so the axis starts at their minimum,
            // with both zoom factors back at 1; values whose min equals max keep their previous
            // offset and zoom.
            if (current.getMaxValue() != current.getMinValue()) {
                current.setOffset(current.minToOffset());
                current.setOffsetAnchor(current.getMinValue());
                current.setTempZoomFactor(1.0f);
                current.setZoomFactor(1.0f);
            }
        }

        // In offset mode the first band starts graphHeight + 80 + 12 px per value below yStart,
        // leaving room for the legend rows; with 3 values that is 210 + 80 + 36 = 326.
        int lastSelectedLine = 0;
        if (activateOffset) {
            lastSelectedLine = (int) (graphHeight + 80 + liveValues.size() * 12);

            // In offset mode with a single value, only the header, titles and event list are
            // drawn; no axes or traces follow.
            if (liveValues.size() == 1) {
                super.onDraw(g);
                return;
            }
        }
        LVGraphStep step = aStep;
        // With aStep fixed at 1 and 1, this is xStart + (timeMaxValue - timeOffset) * 10, the
        // right end used for the grid lines in offset mode.
        final float visibleTimePeriodStart = (float) (xStart + (timeMaxValue - timeOffset) * GRAPH_X_STEP / step.step * step.stepZoom);


        String text = "";
        if (finalDrawing) {
            // Vertical offset of the current time axis below yStart, moved down one band after
            // each axis.
            int axisY = lastSelectedLine;

            axes:
            for (int i = 0; i < liveValues.size(); i++) {
                graph.setStrokeWidth(1);
                float tempY = yStart + axisY;
                g.drawLine(xStart, tempY, maxLength, tempY, graph);
                // Each axis line runs from xStart to maxLength with a time label past its right
                // end.
                String time = String.format("%s (s)", ctx.getString(R.string.lv_graph_time_label));

                rect.setEmpty();

                graph.setTextSize(8);
                graph.getTextBounds(time, 0, time.length(), rect);
                g.drawRect(rect, box);
                g.drawText(time, (int) (maxLength + rect.width() / 2), (int) (tempY + rect.height()), graph);

                // Calculate the biggest time.
                double maxValueX = 0.0;
                for (int j = 0; j < liveValues.size(); j++) {
                    double tempMax = 0.0;
                    if (1 < liveValues.get(j).getData().size()) {
                        tempMax = liveValues.get(j).getData().get(liveValues.get(j).getData().size() - 1).getTime();
                    }
                    if (tempMax > maxValueX) {
                        maxValueX = tempMax;
                    }
                }

                // Widens the remembered span to at least the current plot width in seconds; an 800
                // px plot gives 80 s.
                timeMaxValue = Math.max(graphWidth / GRAPH_X_STEP, timeMaxValue);
                // Ticks start at the whole second of timeOffset, and line holds the same value, so
                // the first tick falls on xStart and each later one 10 px further.
                int firstSecond = (int) timeOffset;
                float line = firstSecond;
                // Draw the axes.
                int j = firstSecond;
                // Runs until a tick passes maxLength. In offset mode only this inner loop ends, so
                // each value gets its own axis; in shared mode the labelled break leaves after the
                // first axis.
                while (true) {
                    float xPos = xStart + (j - line) * GRAPH_X_STEP;

                    if (Math.round(xPos) > Math.round(maxLength)) {
                        graph.setColor(Color.BLACK);
                        rect.setEmpty();
                        // Moves the next value's axis down by graphHeight + 60, the same step the
                        // bands take later.
                        axisY = (int) (axisY + (graphHeight + 60));
                        text = time;

                        if ((activateOffset)) {
                            break;
                        } else {
                            break axes;
                        }
                    }

                    int markLength = 4;

                    if ((j % 5) == 0) {
                        // 5 seconds.
                        markLength = 8;
                    }

                    // Ticks are 4 px tall, and every fifth second gets an 8 px tick with a
                    // centered label 10 px under the axis.
                    g.drawLine(xPos, tempY - markLength, xPos, tempY, graph);
                    if ((j % 5) == 0) {
                        graph.setColor(Color.BLACK);

                        graph.setTextSize(8);
                        String label = GlobalFunctions.labelForValue((float) j, 1, 1);
                        graph.getTextBounds(label, 0, label.length(), rect);

                        g.drawText(label, (int) (xPos - rect.width() / 2), (int) (tempY + 10), graph);
                    }
                    j++;
                    // Shared mode maps tick position onto a 40 point range; offset mode gives each
                    // axis a 40/n share after the earlier axes. For n = 4, i = 2 and the last
                    // tick, progress is startLines + 10 + 20.
                    if ((j % 32) == 0) {// only updates every 32nd step
                        if (!activateOffset) {
                            updateProgress(startLines + xPos * 40f / maxLength);
                        } else {
                            updateProgress(startLines + xPos * (40f / liveValues.size()) / maxLength
                                    + i * 40f / liveValues.size());
                        }
                    }
                }
            }
        }

        // Axis phase is over; the value loop reports between this and 5 points above it.
        startLines += 40;
        updateProgress(startLines);
        int topLine = 0, bottomLine = 0;

        // Both start at the first band's offset, so band i spans from y 100 + topLine down to
        // yStart + bottomLine; in shared mode both stay 0 and all traces share that 220 px band.
        if (activateOffset) {
            topLine = (int) (liveValues.size() * 12 + (graphHeight + 80));
            bottomLine = (int) ((graphHeight + 80) + liveValues.size() * 12);
        }

        // Starts before the palette so the first trace takes entry 0; the axis color is read one
        // ahead of the index.
        int colorIndex = -1;
        for (int i = 0; i < liveValues.size(); i++) {
            ValueData current = liveValues.get(i);
            // State values span state indexes 0..states-1, with the temporary zoom set at the
            // earlier step put back to 1.
            if ((current.getValueType() & 1) > 0) {
                current.setMinValue(0);
                current.setMaxValue(current.getStates().size() - 1);
                current.setTempZoomFactor(1.0f);

            }

            LVGraphStep anotherStep = this.anotherStep;

            // Four-wheel values get a dark gray axis; others use the palette entry their first
            // trace will take.
            final int color = ((current.getValueType() & 2) > 0) ? Color.DKGRAY
                    : colors[colorIndex + 1];

            graph.setColor(color);

            current.setUseConvertedValues(true);    // Tell getMin/Max() etc to
            // use converted values.

            if ((current.getValueType() & 1) <= 0) {
                // Numeric values get a step sized to spread their range over graphHeight / 20 =
                // 10.5 rows of ticks.
                calculateStepForLV(current, graphHeight / GRAPH_Y_STEP, anotherStep);
            } else {
                // State values space their received states evenly over the band height. Example: 4
                // received states and both zooms at 1 give 210 / 3 = 70 px per state.
                int range = (current.getReceivedStates().size() > 1) ? (current.getReceivedStates().size() - 1) : 1;
                anotherStep.step = 1;
                anotherStep.stepZoom = current.getZoomFactor() * current.getTempZoomFactor() * graphHeight / range;
            }
            float first;
            if ((current.getValueType() & 1) > 0) {
                first = 0.0f;
            } else {
                // First tick is the offset rounded to a step multiple, raised one step if below
                // the offset. Offset 13 with step 5 gives 15; offset 12 gives 10, raised to 15.
                first = Math.round(current.getOffset() / anotherStep.step) * anotherStep.step;
                if (first < current.getOffset()) {
                    first += anotherStep.step;
                }
            }
            ValueData data = current;

            // Running tick value; first stays fixed as the reference for the pixel formula.
            float firstStrong = first;
            // In shared mode each slot's axis sits 30 px further left; slot 0 is at xStart, slot 2
            // at xStart - 60.
            float axisX = xStart - GRAPH_X_STEP * 3 * axePosition[i];
            String legendText = text;

            // Draws the axis line, then the ticks upward until the band top, then the unit and
            // legend once at the end.
            if (axePosition[i] < varShown && finalDrawing) {

                graph.setStrokeWidth(1);
                graph.setColor(color);

                if (activateOffset) {
                    g.drawLine(xStart, yStart + bottomLine, xStart, 100 + topLine, graph);
                } else {
                    g.drawLine(axisX, yStart + bottomLine, axisX, 100 + topLine, graph);
                }

                while (true) {
                    // The two parts add up to (firstStrong - offset) / step * 20 * stepZoom above
                    // the baseline. Offset 10, step 5, stepZoom 1 and a tick at 25 give 60 px.
                    float yPos = ((first - data.getOffset()) / anotherStep.step) * GRAPH_Y_STEP *
                            anotherStep.stepZoom;

                    float strongYPos = ((firstStrong - first) / anotherStep.step) * GRAPH_Y_STEP * anotherStep.stepZoom;
                    // State ticks use the offset as a fraction of the band height plus stepZoom
                    // pixels per state index.
                    if ((data.getValueType() & 1) > 0) {
                        yPos = data.getOffset() * graphHeight + (anotherStep.stepZoom * firstStrong);
                        strongYPos = 0;
                    }

                    float baseY = bottomLine + yStart;
                    float ypixels = baseY - yPos - strongYPos;

                    // The tick loop ends when a state tick reaches the count of received states or
                    // a tick lands above the band top; the unit label and legend are drawn at that
                    // point and the loop breaks.
                    if ((((data.getValueType() & 1) > 0) && (firstStrong == data.getReceivedStates().size()))
                            || Math.round(ypixels) < Math.round(100 + topLine)) {

                        data.setUseConvertedValues(false); // We do NOT want to use converted values in the following rows.
                        graph.setStrokeWidth(2);

                        // The unit label is drawn right-aligned 2 px left of the axis, just above
                        // the band top.
                        String anontherText = data.getUnit();

                        box.setTextSize(8);
                        rect.setEmpty();

                        g.drawRect(rect, box);

                        graph.setTextSize(8);
                        graph.getTextBounds(anontherText, 0, anontherText.length(), rect);

                        if (activateOffset) {
                            g.drawText(anontherText, (int) xStart - (rect.width() + 2),
                                    topLine + 100f - rect.height() / 2 - 1, graph);
                        } else {
                            g.drawText(anontherText, (int) axisX - (rect.width() + 2),
                                    topLine + 100f - rect.height() / 2 - 1, graph);
                        }

                        // Single-value legend: uses the live current value, or in log viewing mode
                        // the sample at the viewed index. A value of -123456 shows the name with
                        // the N/A string; a state value shows its name only when the number
                        // matches a state's minimum, otherwise the unit text stays.
                        if ((data.getValueType() & 2) <= 0) {
                            int number = liveValues.get(i).getCurrentValue().get(0);
                            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                                number = liveValues.get(i).getData().get(liveValues.get(i).getCurrentViewedIndex()).getValue().get(0);
                            }
                            if (number == -123456) {
                                anontherText = String.format(Locale.getDefault(), "%s: %s", liveValues.get(i).getName(), getResources().getString(R.string.NA_string));
                            } else {
                                if ((data.getValueType() & 1) > 0) {
                                    for (int k = 0; k < data.getStates().size(); k++) {
                                        if (number == data.getStates().get(k).getMinValue()) {
                                            anontherText = String.format(Locale.getDefault(), "%s", data.getName());
                                        }
                                    }
                                } else {
                                    anontherText = String.format(Locale.getDefault(), "%s", liveValues
                                            .get(i).getName());
                                }
                            }
                            box.setTextSize(12);
                            rect.setEmpty();

                            g.drawRect(rect, box);

                            graph.setStrokeWidth(2);
                            graph.setTextSize(10);
                            graph.getTextBounds(anontherText, 0, anontherText.length(), rect);

                            // Offset mode puts the legend 22 px under its band; shared mode gives
                            // each slot a 12 px row, so slot 2 sits (2 + 1) * 12 + 10 = 46 px
                            // under the baseline.
                            if (activateOffset) {
                                g.drawText(anontherText, GRAPH_X_STEP, (int) yStart + bottomLine + 22, graph);
                            } else {
                                g.drawText(anontherText, GRAPH_X_STEP, (int) yStart + bottomLine + (int) ((axePosition[i] + 1) * 12 + 10), graph);
                            }
                            // Kept so the state labels drawn with the trace can start to the right
                            // of this legend text.
                            legendText = anontherText;
                            break;
                        } else {
                            // Four-wheel legend: "Name:" followed by four wheel labels 20 px
                            // apart, starting 5 px after the name.
                            String anotherType = String.format(Locale.getDefault(), "%s:", data
                                    .getName());

                            box.setTextSize(12);
                            rect.setEmpty();

                            g.drawRect(rect, box);

                            graph.setStrokeWidth(2);
                            graph.setTextSize(10);
                            graph.getTextBounds(anotherType, 0, anotherType.length(), rect);

                            if (activateOffset) {
                                g.drawText(anotherType, GRAPH_X_STEP, (int) yStart + bottomLine + 22, graph);
                            } else {
                                g.drawText(anotherType, GRAPH_X_STEP, (int) yStart + bottomLine + (int) ((axePosition[i] + 1) * 12 + 10), graph);
                            }
                            float xAxis = graph.measureText(anotherType) + 5;
                            for (int w = 0; w < 4; w++) {
                                int subNumber = liveValues.get(i).getCurrentValue().get(w);
                                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                                    subNumber = liveValues.get(i).getData().get(liveValues.get(i).getCurrentViewedIndex()).getValue().get(w);
                                }
                                String wheel;
                                switch (w) {
                                    case 0:
                                        wheel = ctx.getString(R.string.lv_graph_tires_FL);
                                        break;
                                    case 1:
                                        wheel = ctx.getString(R.string.lv_graph_tires_FR);
                                        break;
                                    case 2:
                                        wheel = ctx.getString(R.string.lv_graph_tires_RL);
                                        break;
                                    case 3:
                                        wheel = ctx.getString(R.string.lv_graph_tires_RR);
                                        break;
                                    default:
                                        wheel = "";
                                        break;
                                }
                                if (subNumber == -123456) {
                                    anotherType = String.format(Locale.getDefault(), "%s", wheel);
                                } else {
                                    anotherType = String.format(Locale.getDefault(), "%s", wheel);
                                }
                                // Each wheel label takes the palette entry its trace will use,
                                // since the trace loop later advances colorIndex once per wheel.
                                final int wheelColor = colors[colorIndex + 1 + w];
                                box.setTextSize(12);
                                rect.setEmpty();

                                g.drawRect(rect, box);

                                graph.setColor(wheelColor);

                                graph.setStrokeWidth(2);
                                graph.setTextSize(10);
                                graph.getTextBounds(anotherType, 0, anotherType.length(), rect);

                                if (activateOffset) {
                                    g.drawText(anotherType, (int) (GRAPH_X_STEP + xAxis + (w * 20)), 22 + baseY, graph);
                                } else {
                                    g.drawText(anotherType, (int) (GRAPH_X_STEP + xAxis + (w * 20)),
                                            (int) ((axePosition[i] + 1) * 12 + 10) + baseY, graph);
                                }
                            }
                            // Only the last wheel label sets the start of later state labels.
                            legendText = anotherType;
                            break;
                        }
                    }

                    // State ticks below the baseline are skipped by stepping on until they reach
                    // the band.
                    if ((data.getValueType() & 1) > 0) {
                        if (Math.round(ypixels) > Math.round(baseY)) {
                            firstStrong += anotherStep.step;
                            continue;
                        }
                    }


                    // When the fractional part is above 0.999, one is taken off before the label
                    // is computed and added back after drawing, so the running tick value moves on
                    // unchanged.
                    float diffToNextInt = Math.abs(firstStrong - (int) firstStrong);

                    if (diffToNextInt > 0.999) {
                        firstStrong -= 1;
                    }

                    // Default label converts the integer tick and step with valueAsFloat; full
                    // values use floatValueAsFloat, scaling the step by multiplicator over divisor
                    // unless the value is a float.
                    float label = data.valueAsFloat((int) firstStrong);
                    float labelDiff = data.valueAsFloat((int) (anotherStep.step));
                    String tickText = GlobalFunctions.labelForValue(label, labelDiff, 0);

                    if (data.isFullValue()) {
                        if (data.isFloat()) {
                            tickText = GlobalFunctions.labelForValue(data.floatValueAsFloat(firstStrong), anotherStep.step, 0);
                        } else {
                            tickText = GlobalFunctions.labelForValue(data.floatValueAsFloat(firstStrong),
                                    anotherStep.step * data.getMultiplicator() / data.getDivisor(), 0);
                        }
                    }

                    data.floatValueAsFloat(firstStrong);

                    // Read label number for state value.
                    if ((data.getValueType() & 1) > 0) {
                        // State ticks show their state index with no decimals.
                        tickText = String.format(Locale.getDefault(), "%.0f", data.valueAsFloat((int) firstStrong));
                        Float.parseFloat(tickText);
                    }

                    // Four-wheel ticks show the raw tick value.
                    if ((data.getValueType() & 2) > 0) {
                        tickText = GlobalFunctions.labelForValue(firstStrong, anotherStep.step, 0);
                    }

                    data.getBaseStep();

                    graph.setColor(color);
                    graph.setStrokeWidth(1);

                    // Tick mark runs 4 px left of the axis, and its label is right-aligned 5 px
                    // left of it, centered on the tick.
                    if (activateOffset) {
                        g.drawLine(xStart - 4, ypixels, xStart, ypixels, graph);
                    } else {
                        g.drawLine(axisX - 4, ypixels, axisX, ypixels, graph);
                    }


                    graph.setColor(0xFFF6F6F6);

                    if (activateOffset) {
                        if ((yStart - ypixels > 4)
                                && (ypixels != (float) (xStart + (step.step * 0 - timeOffset)
                                / (step.step * GRAPH_X_STEP * step.stepZoom) + GRAPH_X_STEP * 0 * step.stepZoom))) {
                            g.drawLine(xStart, ypixels, visibleTimePeriodStart, ypixels, graph);
                        }
                    }
                    graph.setColor(color);

                    graph.setStrokeWidth(4);
                    box.setTextSize(12);
                    rect.setEmpty();

                    g.drawRect(rect, box);

                    graph.setTextSize(8);
                    graph.getTextBounds(tickText, 0, tickText.length(), rect);

                    if (activateOffset) {
                        g.drawText(tickText, (int) xStart - (rect.width() + 5),
                                (int) ypixels + rect.height() / 2, graph);
                    } else {
                        g.drawText(tickText, (int) axisX - (rect.width() + 5),
                                (int) ypixels + rect.height() / 2, graph);
                    }


                    if (diffToNextInt > 0.999) {
                        firstStrong += 1;
                    }

                    // Next tick; the loop only ends through the break after the legend, when ticks
                    // pass the band top or the state count.
                    firstStrong += anotherStep.step;
                }

            }


            // Turned off after the axis so the legend and trace code below read unconverted values
            // unless it turns conversion on again.
            current.setUseConvertedValues(false);

            // State labels start 20 px past the legend text.
            float legendX = graph.measureText(legendText) + GRAPH_X_STEP + 10;
            // Half-step share of the value loop's 5 points. With 2 values, value 0 reports +1.25
            // and value 1 reports +3.75.
            float progressPart = (i * 2 + 1) * 5.0f;
            updateProgress(startLines + progressPart / (liveValues.size() * 2));

            graph.setStrokeWidth(1);
            graph.setDither(false);
            graph.setStyle(Paint.Style.STROKE);
            graph.setStrokeJoin(Paint.Join.ROUND);
            graph.setStrokeCap(Paint.Cap.ROUND);
            float bottomY = yStart + bottomLine;
            apath.moveTo(xStart, bottomY);
            int count = 1;
            // Four-wheel values draw four traces, one per entry of each sample's value list.
            if ((current.getValueType() & 2) > 0) {
                count = 4;
            }


            for (int j = 0; j < count; j++) {
                // Advanced once per trace, so colors run in order across values: values A, a wheel
                // value W and B take entry 0, entries 1-4 and entry 5.
                colorIndex++;
                final int wheelColor = colors[colorIndex];
                graph.setColor(wheelColor);

                // Start drawing the line.
                int timeCount = 0;
                // Linear scan for the first sample strictly after timeOffset. With none, the huge
                // index skips the entry setup and the sample loop, since that loop starts from the
                // same index in getSummerizedData().
                while (true) {
                    if (timeCount >= current.getData().size()) {
                        // No sample after the time offset: nothing to draw.
                        timeCount = 1000000000;
                        break;
                    }
                    if (timeOffset < current.getData().get(timeCount).getTime()) {
                        break;
                    }
                    timeCount++;
                }

                // Value units spanning the band height. With graphHeight 210, step 5 and stepZoom
                // 1 this is 52.5, so each unit is 210 / 52.5 = 4 px, the same scale as the axis
                // ticks.
                float yStepZoom = graphHeight / (GRAPH_Y_STEP * anotherStep.stepZoom) * anotherStep.step;

                // Pixels per second, 10 with the fixed time step.
                float xStepZoom = GRAPH_X_STEP * step.stepZoom / step.step;

                apath.moveTo(xStart, bottomY);

                float previousY = bottomY;
                boolean usedGraphStop = false;
                int labelCount = 0;

                // Works out the starting y at xStart from the last sample at or before timeOffset
                // and the first one after it.
                if (timeCount < current.getData().size()) {
                    if (timeCount >= 0) {// if the time is not above the maximum value and under 0

                        if ((current.getValueType() & 2) > 0) {
                            apath.moveTo(xStart, bottomY);
                        }

                        // -123456 marks that no earlier sample exists; it is set only when the
                        // first sample after the offset is not the first sample.
                        float previousValue = -123456.0f;
                        double previousTime = -123456.0;
                        if (timeCount != 0) {// if it does not start from 0
                            previousValue = current.convertedValue(current.getData().get(timeCount - 1).getValue().get(j));
                            previousTime = current.getData().get(timeCount - 1).getTime();
                        }

                        float currentValue = current.convertedValue(current.getData().get(timeCount).getValue().get(j));
                        double currentTime = current.getData().get(timeCount).getTime();

                        // If last value is invalid, graph has started. Move the
                        // first data point.
                        if ((previousValue != -123456.0f) && (previousTime != -123456.0)) {

                            if ((current.getValueType() & 2) > 0) {
                                apath.moveTo(xStart, bottomY);
                            }
                            // State values: the state matching the earlier sample is labelled
                            // first as "name = index", its value is stored as the first legend
                            // entry, and the earlier value becomes its state index.
                            if ((current.getValueType() & 1) > 0) {
                                float labelX = legendX;
                                for (int k = 0; k < current.getReceivedStates().size(); k++) {
                                    StateData state = current.getReceivedStates().get(k);
                                    if (previousValue == state.getMinValue()) {
                                        String stateText = String.format(Locale.getDefault(), "%s = %d", state.getStateName(), k);
                                        box.setTextSize(12);
                                        rect.setEmpty();

                                        g.drawRect(rect, box);

                                        graph.getTextBounds(stateText, 0, stateText.length(), rect);

                                        graph.setTextSize(10);
                                        graph.setStyle(Paint.Style.FILL);

                                        if (activateOffset) {
                                            g.drawText(stateText, (int) labelX, (int) yStart + bottomLine + 22, graph);
                                        } else {
                                            g.drawText(stateText, (int) labelX, (int) yStart + bottomLine
                                                    + (int) ((axePosition[i] + 1) * 12 + 10), graph);
                                        }

                                        accumulatedLabels[0] = (int) previousValue;
                                        labelCount++;
                                        labelX += graph.measureText(stateText) + 10;
                                        graph.setStyle(Paint.Style.STROKE);
                                        previousValue = k;
                                    }
                                }

                                // Maps the first sample after the offset to its state index; the
                                // last matching state wins.
                                for (int k = 0; k < current.getReceivedStates().size(); k++) {
                                    if (currentValue == current.getReceivedStates().get(k).getMinValue()) {
                                        currentValue = k;
                                    }
                                }

                                // Same state on both sides of the offset: the path starts at that
                                // state's height at xStart when inside the band, otherwise the
                                // trace is marked stopped.
                                if (previousValue == currentValue) {
                                    current.setUseConvertedValues(true);
                                    previousY = bottomY - (current.getOffset() * graphHeight + previousValue * anotherStep.stepZoom);
                                    current.setUseConvertedValues(false);
                                    if (Math.round(previousY) >= Math.round(100 + topLine)
                                            && Math.round(previousY) <= Math.round(bottomY)) {
                                        apath.moveTo(xStart, previousY);
                                        usedGraphStop = false;
                                    } else {
                                        usedGraphStop = true;
                                    }
                                } else {
                                    // State changed across the offset: draws the old level from
                                    // xStart to the new sample's x, then a vertical step to the
                                    // new level, cut at the band top or bottom when the new level
                                    // lies outside.
                                    float yPos, yPosStrong;
                                    current.setUseConvertedValues(true);
                                    yPos = bottomY - (current.getOffset() * graphHeight + previousValue * anotherStep.stepZoom);
                                    yPosStrong = bottomY - (current.getOffset() * graphHeight + currentValue * anotherStep.stepZoom);
                                    current.setUseConvertedValues(false);

                                    // Example: currentTime 12.5 with timeOffset 10 gives xStart +
                                    // 25.
                                    float xPosStrong = (float) (xStart + (currentTime - timeOffset) * xStepZoom);
                                    float top = 100 + topLine;

                                    if (Math.round(yPos) >= Math.round(top) && Math.round(yPos) <= Math.round(bottomY)) {
                                        if (Math.round(yPosStrong) < Math.round(top)
                                                || Math.round(yPosStrong) > Math.round(bottomY)) {
                                            apath.moveTo(xStart, yPos);
                                            apath.lineTo(xPosStrong, yPos);
                                            if (Math.round(yPosStrong) >= Math.round(bottomY)) {
                                                apath.lineTo(xPosStrong, bottomY);
                                            } else {
                                                apath.lineTo(xPosStrong, top);
                                            }
                                            g.drawPath(apath, graph);
                                            graph.setColor(wheelColor);
                                            usedGraphStop = true;
                                        } else {
                                            apath.moveTo(xStart, yPos);
                                            apath.lineTo(xPosStrong, yPos);
                                            apath.moveTo(xPosStrong, yPos);
                                            g.drawPath(apath, graph);
                                            graph.setColor(wheelColor);
                                            usedGraphStop = false;
                                        }
                                    } else if (Math.round(yPosStrong) < Math.round(top)
                                            || Math.round(yPosStrong) > Math.round(bottomY)) {
                                        usedGraphStop = true;
                                    } else {
                                        if (Math.round(yPos) >= Math.round(bottomY)) {
                                            apath.moveTo(xPosStrong, bottomY);
                                        } else {
                                            apath.moveTo(xPosStrong, top);
                                        }
                                        usedGraphStop = false;
                                    }
                                    previousY = yPosStrong;
                                }
                                legendX = labelX;
                            } else {
                                // Value at the time offset, taken between the two samples.
                                current.setUseConvertedValues(true);
                                // Example: samples at 9 s (40) and 11 s (60) with offset 10 give
                                // 50, drawn (50 - offset) * 4 px above the baseline with the scale
                                // from yStepZoom.
                                float interpolated = (float) (previousValue + (currentValue - previousValue)
                                        * ((timeOffset - previousTime) / (currentTime - previousTime)));
                                current.setUseConvertedValues(false);
                                previousY = bottomY - (interpolated - current.getOffset()) * graphHeight / yStepZoom;
                                // Inside the band the path starts there; otherwise it starts at
                                // the band bottom and is marked stopped, so the next in-band point
                                // begins with a clipped entry.
                                if ((Math.round(previousY) >= Math.round(topLine + 100f)) &&
                                        (Math.round(previousY) <= Math.round(bottomY))) {
                                    apath.moveTo(xStart, previousY);
                                    usedGraphStop = false;
                                } else {
                                    apath.moveTo(xStart, bottomY);
                                    usedGraphStop = true;
                                }
                            }
                        } else {
                            // With no earlier sample the path has no start; the first in-band
                            // sample opens it with a moveTo.
                            previousY = -123456.0f;
                            usedGraphStop = true;
                        }
                    } else {
                        apath.moveTo(xStart, bottomY);
                    }
                }


                // Previous point's x, used to find where a segment crosses the band edges or the
                // right edge.
                float lastX = xStart;
                boolean done = false;
                // Walks the summarized samples from the entry index; each valid one becomes a
                // point, and a -123456 entry breaks the line.
                for (int k = timeCount; k < current.getSummerizedData().size(); k++) {
                    float xPos = (float) (xStart + (current.getSummerizedData().get(k).getTime() - timeOffset) * xStepZoom);
                    if ((k >= 0) && (current.getSummerizedData().get(k).getValue().get(j) != -123456)) {
                        float currentValue = current.convertedValue(current.getSummerizedData().get(k).getValue().get(j));

                        if ((current.getValueType() & 1) > 0) {

                            // Each distinct state value gets one legend label; values already
                            // labelled are kept in accumulatedLabels, which holds up to 100
                            // entries, and labelCount counts them.
                            boolean stateFound = false;
                            for (int m = 0; m < labelCount; m++) {
                                if (currentValue == accumulatedLabels[m]) {
                                    stateFound = true;
                                    break;
                                }
                            }

                            for (int m = 0; m < current.getReceivedStates().size(); m++) {
                                StateData state = current.getReceivedStates().get(m);
                                if (currentValue == state.getMinValue()) {
                                    if (!stateFound) {
                                        String stateText = String.format(Locale.getDefault(), "%s = %.0f", state.getStateName(), (float) m);
                                        box.setTextSize(12);
                                        graph.getTextBounds(stateText, 0, stateText.length(), rect);

                                        graph.setTextSize(10);
                                        graph.setStyle(Paint.Style.FILL);

                                        if (activateOffset) {
                                            g.drawText(stateText, (int) legendX, (int) yStart + bottomLine + 22, graph);
                                        } else {
                                            g.drawText(stateText, (int) legendX, (int) yStart + bottomLine
                                                    + (int) ((axePosition[i] + 1) * 12 + 10), graph);
                                        }

                                        accumulatedLabels[labelCount] = (int) currentValue;
                                        labelCount++;
                                        legendX += graph.measureText(stateText) + 10;
                                        graph.setStyle(Paint.Style.STROKE);
                                    }
                                    // After its label check, the value is replaced by its state
                                    // index for positioning.
                                    currentValue = m;
                                    break;
                                }
                            }
                        }

                        float ypixels;
                        current.setUseConvertedValues(true);
                        // States use offset times band height plus index times stepZoom; numeric
                        // values map linearly with the yStepZoom scale.
                        if ((current.getValueType() & 1) > 0) {
                            ypixels = bottomY - (current.getOffset() * graphHeight + currentValue * anotherStep.stepZoom);
                        } else {
                            ypixels = bottomY - (currentValue - current.getOffset()) * graphHeight / yStepZoom;
                        }
                        current.setUseConvertedValues(false);

                        // A point past the right edge is pulled back to maxLength and ends the
                        // trace after this segment.
                        if (Math.round(xPos) > Math.round(maxLength)) {
                            if (previousY != -123456) {
                                if ((current.getValueType() & 1) > 0) {
                                    xPos = maxLength;
                                    ypixels = previousY;
                                } else {
                                    // Numeric traces are cut where the segment crosses maxLength.
                                    // Example: lastX 850, previous y 500, xPos 870, y 400 and
                                    // maxLength 860 give 500 - 100 * 10 / 20 = 450.
                                    ypixels = previousY + (ypixels - previousY) * (maxLength - lastX) / (xPos - lastX);
                                    xPos = maxLength;
                                }
                            }

                            done = true;
                        }

                        float top = 100 + topLine;
                        // A segment is handled only when its new point or its previous point lies
                        // in the band; segments fully outside just update the previous point.
                        if (((Math.round(ypixels) >= Math.round(top)) && (Math.round(ypixels) <= Math.round(bottomY)))
                                || (previousY != -123456) && (Math.round(previousY) >= Math.round(top))
                                && (Math.round(previousY) <= Math.round(bottomY))) {
                            float lineStartY;
                            // Re-entry after a stop: with no previous point the path starts at the
                            // current point; a numeric trace coming from above or below starts
                            // where the segment crosses that edge; a state trace starts at the new
                            // point.
                            if (usedGraphStop) {
                                if (previousY == -123456) {
                                    apath.moveTo(xPos, ypixels);
                                    if ((current.getValueType() & 1) <= 0) {
                                        lineStartY = previousY;
                                    } else {
                                        lineStartY = ypixels;
                                    }
                                } else if (Math.round(previousY) < Math.round(top)) {
                                    if ((current.getValueType() & 1) <= 0) {
                                        // Example: top 426, previous y 400, new y 452, lastX 100
                                        // and xPos 110 give a start at x = 100 + 26 / 52 * 10 =
                                        // 105.
                                        apath.moveTo(lastX + (top - previousY) / (ypixels - previousY) * (xPos - lastX), top);
                                        lineStartY = previousY;
                                    } else {
                                        apath.moveTo(xPos, ypixels);
                                        lineStartY = ypixels;
                                    }
                                } else if ((current.getValueType() & 1) <= 0) {
                                    apath.moveTo(lastX + (previousY - yStart - bottomLine) / (previousY - ypixels) * (xPos - lastX), bottomY);
                                    lineStartY = previousY;
                                } else {
                                    apath.moveTo(xPos, ypixels);
                                    lineStartY = ypixels;
                                }
                                usedGraphStop = false;
                            } else {
                                lineStartY = previousY;
                            }

                            boolean nextStop;
                            // Below the band: the path runs down to the bottom edge (a vertical
                            // drop for states, the edge crossing for numbers), is drawn and reset,
                            // and the trace is marked stopped.
                            if (Math.round(ypixels) > Math.round(bottomY)) {
                                if (lineStartY != -123456) {
                                    if ((current.getValueType() & 1) > 0) {
                                        apath.lineTo(xPos, lineStartY);
                                        apath.lineTo(xPos, bottomY);
                                    } else {
                                        apath.lineTo(lastX + (bottomY - lineStartY) / (ypixels - lineStartY) * (xPos - lastX), bottomY);
                                    }
                                    g.drawPath(apath, graph);
                                    apath.reset();
                                }
                                nextStop = true;
                            } else if (Math.round(ypixels) >= Math.round(top)) {
                                // Inside the band, states draw a horizontal then vertical step,
                                // numbers a straight segment, and the path stays open.
                                if ((current.getValueType() & 1) > 0) {
                                    apath.lineTo(xPos, lineStartY);
                                    apath.lineTo(xPos, ypixels);
                                } else {
                                    apath.lineTo(xPos, ypixels);
                                }
                                nextStop = usedGraphStop;
                            } else {
                                // Above the band: the path runs to the top edge, is drawn and
                                // reset, and the trace is marked stopped.
                                if (lineStartY != -123456) {
                                    if ((current.getValueType() & 1) > 0) {
                                        apath.lineTo(xPos, lineStartY);
                                        apath.lineTo(xPos, ypixels);
                                    } else {
                                        apath.lineTo(lastX + (lineStartY - top) / (lineStartY - ypixels) * (xPos - lastX), top);
                                    }
                                    g.drawPath(apath, graph);
                                }
                                apath.reset();
                                nextStop = true;
                            }
                            // Stops after the point clipped at maxLength so no later sample
                            // extends past the right edge.
                            if (done) {
                                break;
                            }
                            usedGraphStop = nextStop;
                        }

                        // Remembers the point for the next segment's edge clipping.
                        previousY = ypixels;
                        lastX = xPos;
                    } else {
                        // Invalid samples past the right edge end the trace; earlier ones break it
                        // so the next valid point starts a new piece.
                        if (xPos > maxLength) {
                            break;
                        }
                        previousY = -123456;
                        usedGraphStop = true;
                    }
                }

                // Draws what is left of this trace before the next wheel or value starts.
                g.drawPath(apath, graph);
                apath.reset();

            }

            graph.setColor(Color.BLACK);

            // In offset mode the next value's band moves down 270 px (graphHeight + 60), matching
            // the step between time axes.
            if (activateOffset) {
                int lineHeight = (int) (graphHeight + 60);
                topLine += lineHeight;
                bottomLine += lineHeight;
            }


            updateProgress(startLines + progressPart / (liveValues.size() * 2));

            graph.setStyle(Paint.Style.FILL);
            graph.setColor(Color.BLACK);

            // Event callouts are drawn only while handling a value named "Speed", ignoring case,
            // and only when the log date, parsed as a long, is above the fixed threshold.
            if (Long.parseLong(log.getDate()) > 1498607999000L && liveValues.get(i).getName().equalsIgnoreCase("Speed")) {

                // Rebuilds the attached-event list the same way as for the event list.
                String logName = log.getFileName();
                attachedEvents.clear();
                if (elements == null) {
                    elements = PDFValues.get(0).getEvents();
                }
                for (int j = 0; j < elements.size(); j++) {
                    if (logName.equalsIgnoreCase(elements.get(j).getAttachedLog()))
                        attachedEvents.add(elements.get(j));
                }

                graph.setStrokeWidth(1);

                ValueData valueToPaint = null;
                int p = -1;
                // Uses the first "Speed" value in the list; its index p picks the palette color
                // and the band offset for the markers.
                for (int k = 0; k < liveValues.size(); k++) {
                    if (liveValues.get(k).getName().equalsIgnoreCase("Speed")) {
                        valueToPaint = liveValues.get(k);
                        p = k;
                        break;
                    }
                }
                // Conversion stays on for the step and value computations below and is turned off
                // after all events.
                valueToPaint.setUseConvertedValues(true);   // Tell getMin/Max()
                // etc to use converted
                // values.


                int centerIndex = valueToPaint.getData().size();
                int endIndex = valueToPaint.getData().size();

                // Rectangles of placed callout boxes, four ints each (left, top, right, bottom),
                // checked to keep later boxes from overlapping.
                ArrayList<Integer> eventsPosArray = new ArrayList<>();
                for (int j = 0; j < attachedEvents.size(); j++) {

                    // Binary search of the sample at the event time.
                    int index = endIndex / 2;
                    int searchRange = endIndex;
                    double exp = 2;
                    // Halves the search range each pass and moves the index by size / 2^exp.
                    // Example with 100 samples: index 50, then 25 or 75, then 12 or 37 and so on,
                    // stopping when the range reaches 1 or the time matches exactly; index is kept
                    // at least 1.
                    while (searchRange != 1) {
                        if (index < 1) {
                            index = 1;
                        }
                        if (valueToPaint.getData().get(index).getTime() > attachedEvents.get(j).getTime()) {
                            searchRange = searchRange / 2;
                            index = (int) (index - centerIndex / Math.pow(2, exp));
                            exp++;
                        } else if (valueToPaint.getData().get(index).getTime() < attachedEvents.get(j).getTime()) {
                            searchRange = searchRange / 2;
                            index = (int) (index + centerIndex / Math.pow(2, exp));
                            exp++;
                        } else if (valueToPaint.getData().get(index).getTime() == attachedEvents.get(j).getTime().doubleValue()) {
                            break;
                        }
                    }

                    LVGraphStep currenStep = anotherStep;

                    // Recomputes the y step for the speed value with converted values, overwriting
                    // the scratch step.
                    calculateStepForLV(valueToPaint, graphHeight / GRAPH_Y_STEP, currenStep);

                    // Same units-per-band scale as yStepZoom; with step 5 and stepZoom 1 a value
                    // of 60 over an offset of 10 gives pointY = 320 - 50 * 4 = 120.
                    float pixels = graphHeight / (GRAPH_Y_STEP * currenStep.stepZoom) * currenStep.step;
                    float pointY = yStart - (valueToPaint.convertedValue(valueToPaint.getData().get(index).getValue().get(0))
                            - valueToPaint.getOffset()) * graphHeight / pixels;

                    float timePos = (float) (xStart + (attachedEvents.get(j).getTime() - timeOffset) * GRAPH_X_STEP / step.step * step.stepZoom);
                    graph.setStyle(Paint.Style.FILL);
                    graph.setColor(colors[p]);

                    // Markers are drawn only when the point lies between y 100 and yStart and its
                    // time lies between xStart and maxLength.
                    if ((Math.round(pointY) <= Math.round(yStart)) &&
                            (Math.round(pointY) >= Math.round(100f)) &&
                            (Math.round(timePos) <= Math.round(maxLength)) &&
                            (Math.round(timePos) >= Math.round(xStart))) {
                        // Moves the point into band p: graphHeight + 176 + p * (graphHeight + 60).
                        // With graphHeight 210 and p = 1 that adds 656, so pointY 120 gives 776.
                        float circleY = graphHeight + 176 + p * (graphHeight + 60) + pointY;
                        g.drawCircle(timePos, circleY, GlobalFunctions.getDIP(getContext(), 1), graph);

                        // The first callout goes up and right: a leader 20 px right and 35 px up,
                        // then a 75 by 15 px box above the leader end with 6-size text inside.
                        if (eventsPosArray.size() == 0) {
                            graph.setColor(colors[p]);
                            float lineEndX = timePos + 20;
                            float lineEndY = circleY - 35;
                            g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                            graph.setColor(Color.WHITE);
                            float squareMinY = lineEndY - 15;
                            float squareMaxX = lineEndX + 75;
                            g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);
                            graph.setStyle(Paint.Style.STROKE);
                            graph.setColor(colors[p]);
                            g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);

                            String eventString = "";
                            String name = attachedEvents.get(j).getName();
                            if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                eventString = name.replace("Accel ", "") + "  in  " +
                                        (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                        "s";
                            } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                eventString = name.replace("Accel ", "") + "  in  " +
                                        (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                        "s";
                            } else {
                                eventString = name.replace("Accel ", "");
                                String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                if (unitUsed.equalsIgnoreCase("mph")) {
                                    unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                }
                                eventString = eventString + "  " +
                                        (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                        "s@" + unitTopValue + unitUsed;

                            }

                            graph.setColor(Color.BLACK);
                            graph.setTextSize(6);
                            graph.setStyle(Paint.Style.FILL);
                            g.drawText(eventString, lineEndX + 2, lineEndY - 4, graph);

                            eventsPosArray.add((int) lineEndX);
                            eventsPosArray.add((int) squareMinY);
                            eventsPosArray.add((int) squareMaxX);
                            eventsPosArray.add((int) lineEndY);
                        } else {
                            // Try other callout positions while the box overlaps an earlier one.
                            boolean found = false;
                            // Tests the default box region, x from timePos + 20 to timePos + 95
                            // and y from circleY - 50 to circleY - 35, against each stored
                            // rectangle.
                            for (int k = 0; k < eventsPosArray.size() - 3; k += 4) {
                                if (!(timePos + 95 < eventsPosArray.get(k)) && !(timePos + 20 > eventsPosArray.get(k + 2))
                                        && !(circleY - 35 < eventsPosArray.get(k + 1)) && !(circleY - 50 > eventsPosArray.get(k + 3))) {
                                    found = true;
                                }
                            }
                            // Free: draws the default callout and moves timePos and circleY to the
                            // leader end, so later checks for this event start from there.
                            if (!found) {
                                graph.setColor(colors[p]);
                                float lineEndX = timePos + 20;
                                float lineEndY = circleY - 35;
                                g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                                graph.setColor(Color.WHITE);
                                float squareMinY = lineEndY - 15;
                                float squareMaxX = lineEndX + 75;
                                g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);
                                graph.setStyle(Paint.Style.STROKE);
                                graph.setColor(colors[p]);
                                g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);

                                String eventString = "";
                                String name = attachedEvents.get(j).getName();
                                if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                    eventString = name.replace("Accel ", "") + "  in  " +
                                            (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                            "s";
                                } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                    eventString = name.replace("Accel ", "") + "  in  " +
                                            (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                            "s";
                                } else {
                                    eventString = name.replace("Accel ", "");
                                    String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                    float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                    if (unitUsed.equalsIgnoreCase("mph")) {
                                        unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                    }
                                    eventString = eventString + "  " +
                                            (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                            "s@" + unitTopValue + unitUsed;

                                }

                                graph.setColor(Color.BLACK);
                                graph.setTextSize(6);
                                graph.setStyle(Paint.Style.FILL);
                                g.drawText(eventString, lineEndX + 2, lineEndY - 4, graph);


                                eventsPosArray.add((int) lineEndX);
                                eventsPosArray.add((int) squareMinY);
                                eventsPosArray.add((int) squareMaxX);
                                eventsPosArray.add((int) lineEndY);
                                timePos = lineEndX;
                                circleY = lineEndY;
                            }

                            // When the default spot is taken, other spots are tried in order: 15
                            // px up, then 15 px down, then 35 px down, then 55 px up. Each spot is
                            // tried only after the one before it is blocked, and no callout is
                            // drawn when all four are.
                            boolean checkAgain = found;
                            boolean free = true;
                            if (found) {
                                for (int k = 0; k < eventsPosArray.size() - 3; k += 4) {
                                    if (!(timePos + 95 < eventsPosArray.get(k)) && !(timePos + 20 > eventsPosArray.get(k + 2))
                                            && !(circleY - 15 < eventsPosArray.get(k + 1)) && !(circleY - 30 > eventsPosArray.get(k + 3))) {
                                        free = false;
                                        checkAgain = true;
                                    }
                                }
                                // The 15 px-up spot, box above the leader end, is used when its
                                // region overlaps no stored box.
                                if (free && checkAgain) {
                                    graph.setColor(colors[p]);
                                    float lineEndX = timePos + 20;
                                    float lineEndY = circleY - 15;
                                    g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                                    graph.setColor(Color.WHITE);
                                    float squareMinY = lineEndY - 15;
                                    float squareMaxX = lineEndX + 75;
                                    g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);
                                    graph.setStyle(Paint.Style.STROKE);
                                    graph.setColor(colors[p]);
                                    g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);

                                    String eventString = "";
                                    String name = attachedEvents.get(j).getName();
                                    if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else {
                                        eventString = name.replace("Accel ", "");
                                        String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                        float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                        if (unitUsed.equalsIgnoreCase("mph")) {
                                            unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                        }
                                        eventString = eventString + "  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s@" + unitTopValue + unitUsed;

                                    }

                                    graph.setColor(Color.BLACK);
                                    graph.setTextSize(6);
                                    graph.setStyle(Paint.Style.FILL);
                                    g.drawText(eventString, lineEndX + 2, lineEndY - 4, graph);


                                    eventsPosArray.add((int) lineEndX);
                                    eventsPosArray.add((int) squareMinY);
                                    eventsPosArray.add((int) squareMaxX);
                                    eventsPosArray.add((int) lineEndY);
                                    timePos = lineEndX;
                                    circleY = lineEndY;
                                }
                            }

                            // Next the 15 px-down spot: its box hangs below the leader end, and it
                            // is stored with its top y first.
                            if (!free && checkAgain) {
                                for (int k = 0; k < eventsPosArray.size() - 3; k += 4) {
                                    if (!(timePos + 95 < eventsPosArray.get(k)) && !(timePos + 20 > eventsPosArray.get(k + 2))
                                            && !(circleY + 30 < eventsPosArray.get(k + 1)) && !(circleY + 15 > eventsPosArray.get(k + 3))) {
                                        free = false;
                                        checkAgain = false;
                                    }
                                }
                                if (!free && checkAgain) {
                                    graph.setColor(colors[p]);
                                    float lineEndX = timePos + 20;
                                    float lineEndY = circleY + 15;
                                    g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                                    graph.setColor(Color.WHITE);
                                    float squareMaxY = lineEndY + 15;
                                    float squareMaxX = lineEndX + 75;
                                    g.drawRect(lineEndX, squareMaxY, squareMaxX, lineEndY, graph);
                                    graph.setStyle(Paint.Style.STROKE);
                                    graph.setColor(colors[p]);
                                    g.drawRect(lineEndX, squareMaxY, squareMaxX, lineEndY, graph);

                                    String eventString = "";
                                    String name = attachedEvents.get(j).getName();
                                    if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else {
                                        eventString = name.replace("Accel ", "");
                                        String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                        float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                        if (unitUsed.equalsIgnoreCase("mph")) {
                                            unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                        }
                                        eventString = eventString + "  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s@" + unitTopValue + unitUsed;

                                    }

                                    graph.setColor(Color.BLACK);
                                    graph.setTextSize(6);
                                    graph.setStyle(Paint.Style.FILL);
                                    g.drawText(eventString, lineEndX + 2, lineEndY + 10, graph);


                                    eventsPosArray.add((int) lineEndX);
                                    eventsPosArray.add((int) lineEndY);
                                    eventsPosArray.add((int) squareMaxX);
                                    eventsPosArray.add((int) squareMaxY);
                                    timePos = lineEndX;
                                    circleY = lineEndY;
                                }
                            }

                            // The flags carry which earlier spots were blocked; only when the 15
                            // px-down spot was blocked is the 35 px-down spot checked.
                            boolean checkBelow = checkAgain;
                            boolean blocked = free;
                            boolean lastTry = false;
                            if (!free && !checkAgain) {
                                for (int k = 0; k < eventsPosArray.size() - 3; k += 4) {
                                    if (!(timePos + 95 < eventsPosArray.get(k)) && !(timePos + 20 > eventsPosArray.get(k + 2))
                                            && !(circleY + 50 < eventsPosArray.get(k + 1)) && !(circleY + 35 > eventsPosArray.get(k + 3))) {
                                        lastTry = true;
                                        blocked = true;
                                        checkBelow = false;
                                    }
                                }
                                // The 35 px-down spot is used when free; its box is stored
                                // top-first below the leader end.
                                if (!blocked && !checkBelow) {
                                    graph.setColor(colors[p]);
                                    float lineEndX = timePos + 20;
                                    float lineEndY = circleY + 35;
                                    g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                                    graph.setColor(Color.WHITE);
                                    float squareMaxX = lineEndX + 75;
                                    float squareMaxY = lineEndY + 15;
                                    g.drawRect(lineEndX, lineEndY, squareMaxX, squareMaxY, graph);
                                    graph.setStyle(Paint.Style.STROKE);
                                    graph.setColor(colors[p]);
                                    g.drawRect(lineEndX, lineEndY, squareMaxX, squareMaxY, graph);

                                    String eventString = "";
                                    String name = attachedEvents.get(j).getName();
                                    if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else {
                                        eventString = name.replace("Accel ", "");
                                        String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                        float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                        if (unitUsed.equalsIgnoreCase("mph")) {
                                            unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                        }
                                        eventString = eventString + "  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s@" + unitTopValue + unitUsed;

                                    }

                                    graph.setColor(Color.BLACK);
                                    graph.setTextSize(6);
                                    graph.setStyle(Paint.Style.FILL);
                                    circleY = lineEndY;
                                    g.drawText(eventString, lineEndX + 2, circleY + 10, graph);


                                    eventsPosArray.add((int) lineEndX);
                                    eventsPosArray.add((int) circleY);
                                    eventsPosArray.add((int) squareMaxX);
                                    eventsPosArray.add((int) squareMaxY);
                                    timePos = lineEndX;
                                }
                            }

                            // Last spot, 55 px up, used only when the 35 px-down spot was blocked
                            // and its own region is free.
                            if (blocked && lastTry) {
                                for (int k = 0; k < eventsPosArray.size() - 3; k += 4) {
                                    if (!(timePos + 95 < eventsPosArray.get(k)) && !(timePos + 20 > eventsPosArray.get(k + 2))
                                            && !(circleY - 55 < eventsPosArray.get(k + 1)) && !(circleY - 70 > eventsPosArray.get(k + 3))) {
                                        blocked = true;
                                        checkBelow = true;
                                    }
                                }
                                if (blocked && !checkBelow) {
                                    graph.setColor(colors[p]);
                                    float lineEndX = timePos + 20;
                                    float lineEndY = circleY - 55;
                                    g.drawLine(timePos, circleY, lineEndX, lineEndY, graph);

                                    graph.setColor(Color.WHITE);
                                    float squareMinY = lineEndY - 15;
                                    float squareMaxX = lineEndX + 75;
                                    g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);
                                    graph.setStyle(Paint.Style.STROKE);
                                    graph.setColor(colors[p]);
                                    g.drawRect(lineEndX, squareMinY, squareMaxX, lineEndY, graph);

                                    String eventString = "";
                                    String name = attachedEvents.get(j).getName();
                                    if (name.equalsIgnoreCase("Accel 0-60 mph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else if (name.equalsIgnoreCase("Accel 0-100 kph")) {
                                        eventString = name.replace("Accel ", "") + "  in  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s";
                                    } else {
                                        eventString = name.replace("Accel ", "");
                                        String unitUsed = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                        float unitTopValue = attachedEvents.get(j).getResults().get(1).getValue() / 10;

                                        if (unitUsed.equalsIgnoreCase("mph")) {
                                            unitTopValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                        }
                                        eventString = eventString + "  " +
                                                (float) (attachedEvents.get(j).getResults().get(0).getValue() / 100.0) +
                                                "s@" + unitTopValue + unitUsed;

                                    }

                                    graph.setColor(Color.BLACK);
                                    graph.setTextSize(6);
                                    graph.setStyle(Paint.Style.FILL);
                                    g.drawText(eventString, lineEndX + 2, lineEndY - 4, graph);


                                    eventsPosArray.add((int) lineEndX);
                                    eventsPosArray.add((int) squareMinY);
                                    eventsPosArray.add((int) squareMaxX);
                                    eventsPosArray.add((int) lineEndY);
                                }
                            }


                        }

                    }
                }
                // Conversion is turned off once all events for this value are handled.
                valueToPaint.setUseConvertedValues(false);
            }

            // The next value starts with this legend text as its default label start.
            text = legendText;
        }

        // The base View drawing runs after all custom drawing.
        super.onDraw(g);

    }


    /**
     * Step for a value: its range divided by both zoom factors and by the number of tick rows
     * gives value units per row, which is then rounded to a 1, 2 or 5 step. Full float values use
     * their float min and max.
     */
    private void calculateStepForLV(ValueData data, float pixels, LVGraphStep step) {
        final float zoom = data.getZoomFactor() * data.getTempZoomFactor();

        float stepR = Math.abs((data.getMaxValue() - data.getMinValue()) / zoom / pixels);

        if ((data.isFullValue()) && (data.isFloat())) {
            stepR = Math.abs((data.getMaxValueFloat() - data.getMinValueFloat()) / zoom
                    / pixels);
        }
        calculateStepForRange(stepR, step);


    }

    /**
     * Turns units per row into a round step (1, 2 or 5 times a power of ten) plus stepZoom, the
     * factor that scales the 20 px row so one step covers the right height.
     */
    private void calculateStepForRange(float range, LVGraphStep step)
    {
        // A zero range gives step 1 at normal zoom rather than dividing by zero below.
        if (range == 0) {
            step.step = (float) 1.0;
            step.stepZoom = (float) 1.00;
            return;
        }

        float tempMin;
        float orderMagnitude;

        // Scales range into [1, 10) while tracking the power of ten. Example: 0.042 becomes 4.2
        // with orderMagnitude 0.01.
        if (range < 1.0) {
            orderMagnitude = (float) 1.0;
            tempMin = range;
            while (tempMin < 1) {
                orderMagnitude /= 10;
                tempMin *= 10;
            }
        } else {
            // Example: 7.3 becomes 0.73 with orderMagnitude 10, divided back to 1 so 7.3 / 1 lies
            // in [1, 10); exactly 1.0 gives 0.1 and extraZoom 10.
            orderMagnitude = (float) 1.0;
            tempMin = range;
            while (tempMin > 1) {
                orderMagnitude *= 10;
                tempMin /= 10;
            }
            orderMagnitude /= 10;
        }


        float extraZoom = range / orderMagnitude;

        // Picks the step: above 7.5 use ten, above 3.5 five, above 1.5 two, else one, and divides
        // extraZoom by the same factor. 7.3 becomes step 5 and extraZoom 1.46; 0.042 becomes step
        // 0.05 and extraZoom 0.84; 1.0 becomes step 1 and extraZoom 1.
        if (extraZoom > 7.5) {
            orderMagnitude *= 10;
            extraZoom /= 10;
        } else if (extraZoom > 3.5) {
            orderMagnitude *= 5;
            extraZoom /= 5;
        } else if (extraZoom > 1.5) {
            orderMagnitude *= 2;
            extraZoom /= 2;
        }

        // A step then spans 20 * stepZoom px; for 7.3 units per row, step 5 gets 20 / 1.46, about
        // 13.7 px, matching 5 / 7.3 of a row.
        step.stepZoom = 1 / extraZoom;
        step.step = orderMagnitude;
    }

    /**
     * Keeps the shown values in source order and sets varShown to their count, so every kept value
     * gets an axis.
     */
    private void copyLiveValues() {
        for (int i = 0; i < PDFValues.size(); i++) {
            ValueData current = PDFValues.get(i);
            if (current.isShownInLog()) {
                liveValues.add(current);
            }
        }
        varShown = liveValues.size();
    }

    /**
     * Handler that receives a message with what 1 each time progress changes; it must be set
     * before drawing.
     */
    public void setProgressHandler(Handler ph) {
        progressHandler = ph;
    }

    /**
     * Stores progress in the GapProtocolModel singleton, then posts message 1 so the handler can
     * read it; progressHandler is used without a null check.
     */
    private void updateProgress(float progress) {
        GapProtocolModel.getSingleton().setProgress(progress);
        progressHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * Makes onDraw use this log instead of the selection fragment's log; passing null goes back to
     * the fragment's log.
     */
    public void setFromEventsLog(LVLogData log){
        fromEventsLog = log;
    }
}
