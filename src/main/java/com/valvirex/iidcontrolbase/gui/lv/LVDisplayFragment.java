package com.valvirex.iidcontrolbase.gui.lv;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LVDisplayGraphView;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.LogGraphView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualData;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows the selected live values, live or from a loaded log, as a scrolling graph
 * (LVDisplayGraphView), as the car picture with the four wheel channels (LVFourValuesViewGroup)
 * and, in the side bar, as one gauge per value.
 * <p>
 * Opened to view live values (setViewingLiveValues), the right bar records a log (the model logs
 * for save until stopped, then asks to save) and arms the triggers after the trigger validation
 * dialog; a start or stop trigger starts or stops the recording. Opened on a log (hasLogs,
 * setCurrentLog, setElements, setIsShowingEvents), the log's values and events are shown and
 * the right bar exports the graph as a PDF: the caller, when it listens to protocol queries, is
 * told with query state 6 so it can mail it; otherwise the display mails it itself.
 */
public class LVDisplayFragment extends BaseFragment implements CarDataListener {

    /** Set by the log screens: the display shows the loaded log. */
    public boolean hasLogs;

    private boolean viewingLiveValues;
    private LVLogData currentLog;
    private ArrayList<EventData> elements;
    private boolean isShowingEvents;

    private FrameLayout finalFrame;
    private LVDisplayGraphView graphView;
    private LVFourValuesViewGroup fourValuesView;
    private LinearLayout rightBar;
    private LinearLayout sideContainer;
    private LinearLayout sideBarContent;
    private Button showSideBarButton;
    private Button recordButton;
    private Button triggerButton;
    private Button fourValuesButton;
    private FrameLayout loadingView;
    private int sideBarWidth;

    /** Whether the side bar with the gauges is slid in. */
    private boolean isSideBarVisible;
    private boolean showingFourValues;
    /** Set when logging (re)started; the next update restarts the graph at the new log time. */
    private boolean shouldResetGraph;
    private final ArrayList<GaugeView> sideGauges = new ArrayList<>();

    public void setViewingLiveValues(boolean viewingLiveValues) {
        this.viewingLiveValues = viewingLiveValues;
    }

    public void setCurrentLog(LVLogData currentLog) {
        this.currentLog = currentLog;
    }

    /**
     * The events to draw on the log; the list is kept, not copied.
     */
    public void setElements(ArrayList<EventData> elements) {
        this.elements = elements;
    }

    public void setIsShowingEvents(boolean isShowingEvents) {
        this.isShowingEvents = isShowingEvents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        if (hasLogs && currentLog != null && currentLog.getLogName() != null) {
            setViewName(currentLog.getLogName());
        } else {
            setViewName(getResources().getString(R.string.live_value));
        }

        finalFrame = new FrameLayout(getBaseActivity());
        LinearLayout mainLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        FrameLayout content = new FrameLayout(getBaseActivity());
        graphView = new LVDisplayGraphView(getBaseActivity());
        graphView.setCurrentLog(currentLog);
        graphView.setElements(elements);
        graphView.setIsShowingEvents(isShowingEvents);
        content.addView(graphView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fourValuesView = new LVFourValuesViewGroup(getBaseActivity());
        fourValuesView.setVisibility(View.GONE);
        content.addView(fourValuesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        rightBar = GlobalFunctions.createVerticalLayout(getBaseActivity());
        rightBar.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        createRightBarButtons();
        mainLayout.addView(rightBar, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), ViewGroup.LayoutParams.MATCH_PARENT));
        finalFrame.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        createSideBar();

        fillValues();
        View view = finalizeFragment(finalFrame);
        refreshButtons();
        return view;
    }

    /**
     * Record and trigger only when live values are viewed; axis, range and full view always;
     * the four wheel view when such a value is shown; the PDF export for a log.
     */
    private void createRightBarButtons() {
        if (viewingLiveValues && !hasLogs) {
            recordButton = addRightBarButton(R.drawable.record, R.drawable.record);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Stop recording");
                        stopRecording();
                    } else {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Record");
                        startRecording();
                    }
                }
            });

            triggerButton = addRightBarButton(R.drawable.trigger_off, R.drawable.trigger_off_light);
            triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                    final TriggerValidationView validationView = new TriggerValidationView(getBaseActivity());
                    final CustomDialog dialog = new CustomDialog(getBaseActivity(), validationView, DialogButtons.YES_NO);
                    validationView.setDialogRef(dialog);
                    dialog.setButtonListeners(new View.OnClickListener() {
                        // Clears the view's reference to this dialog before dismissing it, so the
                        // view no longer points at a closed dialog.
                        @Override
                        public void onClick(View view) {
                            ((TriggerValidationView) dialog.getCustomView()).setDialogRef(null);
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // XOR with true flips the trigger flag; it must change before
                            // TRIGGER_CHANGED goes out so listeners read the new state. Triggers
                            // are only watched while logging, so logging starts (not for save)
                            // when it is off.
                            CarDataModel.getSharedInstance().setTriggerOn(CarDataModel.getSharedInstance().isTriggerOn() ^ true);
                            if (!CarDataModel.getSharedInstance().isLogging())
                                startLogging();
                            shouldResetGraph = true;
                            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
                            // The icon is refreshed after the notify, so it matches the flipped
                            // flag.
                            setTriggerButtonIcon();
                            ((TriggerValidationView) dialog.getCustomView()).setDialogRef(null);
                            dialog.dismiss();
                        }
                    });
                    dialog.create();
                }
            });
        }

        Button axisButton = addRightBarButton(R.drawable.graph_axis, R.drawable.graph_axis_light);
        axisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Axis");
                graphView.toggleAxisDisplay();
            }
        });

        Button rangeButton = addRightBarButton(R.drawable.graph_range, R.drawable.graph_range_light);
        rangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Range");
                graphView.toggleRange();
                graphView.updateView();
            }
        });

        Button fullViewButton = addRightBarButton(R.drawable.graph_full_view, R.drawable.graph_full_view_light);
        fullViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Full view");
                graphView.makeTimeRangeFullView();
                graphView.goToEnd();
            }
        });

        fourValuesButton = addRightBarButton(R.drawable.four_values, R.drawable.four_values_light);
        fourValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Four values");
                setShowingFourValues(!showingFourValues);
            }
        });

        if (hasLogs) {
            Button exportButton = addRightBarButton(R.drawable.export_pdf, R.drawable.export_pdf_light);
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
                    exportGraph();
                }
            });
        }
    }

    private Button addRightBarButton(int icon, int lightIcon) {
        Button button = GlobalFunctions.createButtonWithImage(getBaseActivity(), GlobalFunctions.useLightDisplayMode() ? lightIcon : icon);
        int size = GlobalFunctions.getDIP(getBaseActivity(), 36);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0, 0);
        rightBar.addView(button, params);
        return button;
    }

    /**
     * The side bar slides in from the right over the right bar: a tab button and a scrolling
     * column of gauges, one per shown value. It starts slid out, only the tab showing.
     */
    private void createSideBar() {
        sideBarWidth = GlobalFunctions.getDIP(getBaseActivity(), getBaseActivity().getModel() == BaseModel.PHONE ? 180 : 260);
        int tabWidth = GlobalFunctions.getDIP(getBaseActivity(), 30);

        sideContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        sideContainer.setGravity(Gravity.BOTTOM);

        showSideBarButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), R.drawable.map_arrow_left);
        showSideBarButton.setBackgroundResource(R.drawable.map_arrow_left);
        showSideBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Side bar");
                toggleSideBar();
            }
        });
        sideContainer.addView(showSideBarButton, new LinearLayout.LayoutParams(tabWidth, GlobalFunctions.getDIP(getBaseActivity(), 60)));

        ScrollView scrollView = new ScrollView(getBaseActivity());
        scrollView.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_background));
        sideBarContent = GlobalFunctions.createVerticalLayout(getBaseActivity());
        scrollView.addView(sideBarContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sideContainer.addView(scrollView, new LinearLayout.LayoutParams(sideBarWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        isSideBarVisible = false;
        sideContainer.setTranslationX(sideBarWidth);
        finalFrame.addView(sideContainer, new FrameLayout.LayoutParams(tabWidth + sideBarWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    /**
     * Slides the side bar in or out. The flag changes first; when the slide ends the tab arrow
     * and the right bar follow the flag.
     */
    private void toggleSideBar() {
        isSideBarVisible = !isSideBarVisible;
        if (isSideBarVisible) {
            refreshSideBar();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(sideContainer, "translationX", isSideBarVisible ? 0 : sideBarWidth);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // isSideBarVisible is read when the animation ends, so the arrow and bar follow
                // its value at that moment. The right bar keeps its layout space while hidden.
                if (isSideBarVisible) {
                    showSideBarButton.setBackgroundResource(R.drawable.map_arrow_right);
                    rightBar.setVisibility(View.INVISIBLE);
                    return;
                }
                showSideBarButton.setBackgroundResource(R.drawable.map_arrow_left);
                rightBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        });
        animator.start();
    }

    /**
     * One gauge per shown value, from the first gauge meant for a single value (tagged "local",
     * not "hidden", holding no group). With no such gauge the side bar stays empty.
     */
    private void refreshSideBar() {
        for (GaugeView gauge : sideGauges) {
            gauge.didSwitchOut();
        }
        sideGauges.clear();
        sideBarContent.removeAllViews();

        GaugeData gauge = valueGauge();
        if (gauge == null) {
            return;
        }
        for (ValueData value : graphView.getLiveValues()) {
            // The gauge's saved settings are used; only its value is replaced.
            GaugeView gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView(getBaseActivity(), gauge);
            gaugeView.setValue(value);
            sideBarContent.addView(gaugeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sideGauges.add(gaugeView);
        }
    }

    private GaugeData valueGauge() {
        CarDataModel.getSharedInstance().requestGauges(getBaseActivity());
        HashMap<String, GaugeData> gauges = CarDataModel.getSharedInstance().getGauges();
        if (gauges == null) {
            return null;
        }
        ArrayList<String> ids = new ArrayList<>(gauges.keySet());
        Collections.sort(ids);
        for (String id : ids) {
            GaugeData gauge = gauges.get(id);
            if (gauge == null || gauge.getCurrentDefinition() == null) {
                continue;
            }
            // Tags are compared trimmed, as the gauge selection does.
            boolean local = false;
            boolean hidden = false;
            for (String tag : gauge.getTags()) {
                local |= tag.trim().equals("local");
                hidden |= tag.trim().equals("hidden");
            }
            if (!local || hidden) {
                continue;
            }
            boolean hasGroup = false;
            for (GaugeVisualData visual : gauge.getCurrentDefinition().getVisuals()) {
                if (visual instanceof GaugeGroupData) {
                    hasGroup = true;
                }
            }
            if (!hasGroup) {
                return gauge;
            }
        }
        return null;
    }

    /**
     * Puts the selected values (at most eight) into the graph. While a log is shown only values
     * that hold samples are taken, since a log may still be loading.
     */
    private void fillValues() {
        ArrayList<ValueData> values = graphView.getLiveValues();
        values.clear();
        boolean logView = hasLogs || CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS;
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            if (values.size() >= CarDataModel.MAX_SELECTED) {
                break;
            }
            if (logView && (value.getData() == null || value.getData().size() == 0)) {
                continue;
            }
            values.add(value);
        }
        graphView.lvNumChanged();
        if (logView) {
            graphView.makeTimeRangeFullView();
        }

        boolean hasFourValues = false;
        for (ValueData value : values) {
            if ((value.getValueType() & 2) > 0) {
                hasFourValues = true;
            }
        }
        fourValuesButton.setVisibility(hasFourValues ? View.VISIBLE : View.GONE);
        if (!hasFourValues && showingFourValues) {
            setShowingFourValues(false);
        }
        if (isSideBarVisible) {
            refreshSideBar();
        }
        graphView.updateView();
    }

    private void setShowingFourValues(boolean showing) {
        showingFourValues = showing;
        fourValuesView.setVisibility(showing ? View.VISIBLE : View.GONE);
        graphView.setVisibility(showing ? View.GONE : View.VISIBLE);
        if (showing) {
            updateFourValues();
        }
    }

    /**
     * The corner labels show the four channels of the first four wheel value, the inner labels
     * those of the second. In a log the samples at the graph cursor are shown.
     */
    private void updateFourValues() {
        ValueData first = null;
        ValueData second = null;
        for (ValueData value : graphView.getLiveValues()) {
            if ((value.getValueType() & 2) > 0) {
                if (first == null) {
                    first = value;
                } else if (second == null) {
                    second = value;
                }
            }
        }
        // Label children: 1 upper left, 2 upper right, 3 lower left, 4 lower right, then the
        // inner ones in the same order; channels run front left, front right, rear left, rear
        // right.
        for (int channel = 0; channel < 4; channel++) {
            ((TextView) fourValuesView.getChildAt(1 + channel)).setText(channelText(first, channel));
            ((TextView) fourValuesView.getChildAt(5 + channel)).setText(channelText(second, channel));
        }
    }

    private String channelText(ValueData value, int channel) {
        if (value == null || value.getCurrentValue() == null || value.getCurrentValue().size() <= channel) {
            return "";
        }
        int raw = ((Number) value.getCurrentValue().get(channel)).intValue();
        if ((hasLogs || CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS)
                && value.getCurrentViewedIndex() >= 0 && value.getCurrentViewedIndex() < value.getData().size()) {
            SampleData sample = value.getData().get(value.getCurrentViewedIndex());
            if (sample.getValue().size() > channel) {
                raw = ((Number) sample.getValue().get(channel)).intValue();
            }
        }
        if (raw == -123456) {
            return getResources().getString(R.string.NA_string);
        }
        return String.format(Locale.getDefault(), "%d %s", (int) value.valueAsFloat(raw), value.getUnit());
    }

    /**
     * Starts a recording: earlier samples are dropped, logging restarts at time 0 and the model
     * logs for save until stopped.
     */
    private void startRecording() {
        if (graphView.getLiveValues().isEmpty()) {
            return;
        }
        CarDataModel model = CarDataModel.getSharedInstance();
        model.setStartOffset(model.getAndUpdateCurrentLogTime());
        model.setLogging(getBaseActivity(), true);
        model.setLoggingForSave(true);
        shouldResetGraph = true;
        refreshButtons();
    }

    /**
     * Stops the recording; the model asks whether to save the log.
     */
    private void stopRecording() {
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
        CarDataModel.getSharedInstance().setLoggingForSave(false);
        refreshButtons();
    }

    /**
     * Starts logging without saving, so the graph runs and the start triggers are watched.
     */
    private void startLogging() {
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
        refreshButtons();
    }

    /**
     * Shows whether the triggers are armed.
     */
    void setTriggerButtonIcon() {
        if (triggerButton == null) {
            return;
        }
        boolean on = CarDataModel.getSharedInstance().isTriggerOn();
        if (GlobalFunctions.useLightDisplayMode()) {
            triggerButton.setBackgroundResource(on ? R.drawable.trigger_on_light : R.drawable.trigger_off_light);
        } else {
            triggerButton.setBackgroundResource(on ? R.drawable.trigger_on : R.drawable.trigger_off);
        }
    }

    private void refreshButtons() {
        if (recordButton != null) {
            if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                recordButton.setBackgroundResource(GlobalFunctions.useLightDisplayMode() ? R.drawable.stop_button_black : R.drawable.stop_button);
            } else {
                recordButton.setBackgroundResource(R.drawable.record);
            }
        }
        setTriggerButtonIcon();
    }

    /**
     * Renders the log graph into "graphImage.pdf" (one page per 1200 s: the shared graph, then
     * the header, one graph per value and the events) and hands it on for mailing.
     */
    private void exportGraph() {
        ArrayList<ValueData> values = new ArrayList<>();
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            if (value.getData() != null && value.getData().size() > 0) {
                values.add(value);
            }
        }
        int shown = 0;
        double maxTime = 0;
        for (ValueData value : values) {
            if (value.isShownInLog()) {
                shown++;
                double time = value.getData().get(value.getData().size() - 1).getTime();
                maxTime = Math.max(maxTime, time);
            }
        }
        if (shown == 0) {
            Toast.makeText(getBaseActivity(), getResources().getString(R.string.lv_pdf_no_values), Toast.LENGTH_LONG).show();
            return;
        }

        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        finalFrame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final int shownCount = shown;
        final double lastTime = maxTime;
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                File pdf = writePdf(values, shownCount, lastTime);
                finalFrame.removeView(loadingView);
                loadingView = null;
                if (pdf == null) {
                    return;
                }
                if (getCaller() instanceof GapProtocolListener) {
                    GapQueryData query = new GapQueryData();
                    query.setQueryState(GapQueryData.QUERY_STATE_TASK_DONE);
                    ((GapProtocolListener) getCaller()).notifyListener(query);
                } else {
                    mailPdf(pdf);
                }
            }
        });
    }

    private File writePdf(ArrayList<ValueData> values, int shownCount, double maxTime) {
        LogGraphView logGraph = new LogGraphView(getBaseActivity(), !GlobalFunctions.userWantsVINHidden(), values);
        logGraph.setProgressHandler(new Handler(Looper.getMainLooper(), msg -> {
            AppLogging.log(AppLogging.LOG_GUI, 2, String.format(Locale.CANADA, "PDF progress %.0f", GapProtocolModel.progress()));
            return true;
        }));
        // The log list's selected log is drawn unless the log came from the event viewer or no
        // log is selected there.
        if (currentLog != null && (isShowingEvents || LVLogSelectionFragment.getLog() == null)) {
            logGraph.setFromEventsLog(currentLog);
        }

        int pages = Math.max(1, (int) Math.ceil(maxTime / 1200.0));
        PdfDocument document = new PdfDocument();
        for (int page = 0; page < pages; page++) {
            double offset = page * 1200.0;
            double span = Math.min(1200.0, Math.max(0, maxTime - offset));
            // 30 px of axis per value, 10 px per second, at least 800 px for the header.
            int width = Math.max(800, (int) (shownCount * 30 + span * 10) + 40);
            int height = shownCount > 1 ? 3300 : 400;
            PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(width, height, page + 1).create());
            Canvas canvas = pdfPage.getCanvas();
            canvas.drawColor(Color.WHITE);
            logGraph.setTimeOffset(offset);
            logGraph.setPageNumbers(page + 1, pages);
            // The shared graph first, then the stacked graphs with the header and events.
            logGraph.setActivateOffset(false);
            logGraph.onDraw(canvas);
            logGraph.setActivateOffset(true);
            logGraph.onDraw(canvas);
            document.finishPage(pdfPage);
        }

        File pdf = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            document.writeTo(out);
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "PDF not written: " + e.getMessage());
            pdf = null;
        } finally {
            document.close();
        }
        return pdf;
    }

    /**
     * Mails the PDF when no caller takes care of it.
     */
    private void mailPdf(File pdf) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_log_pdf));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
        GlobalFunctions.makeFileWorldReadable(pdf);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(),
                getBaseActivity().getApplicationContext().getPackageName() + ".provider", pdf));
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), getResources().getString(R.string.email_chooser_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity().isRebooting()) {
            return;
        }
        setTimerRate(100);
        setTimerActive(true);
        refreshButtons();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        for (GaugeView gauge : sideGauges) {
            gauge.didSwitchOut();
        }
        if (isFullScreen() && getBaseActivity() != null) {
            setFullScreen(false);
            getBaseActivity().goFullscreen(false);
        }
    }

    /**
     * Runs every 100 ms while shown: restarts the graph after logging (re)started and redraws
     * the graph, the four wheel labels and the side bar gauges.
     */
    @Override
    public void updateDisplay() {
        super.updateDisplay();
        if (graphView == null) {
            return;
        }
        if (shouldResetGraph && CarDataModel.getSharedInstance().isLogging()) {
            shouldResetGraph = false;
            graphView.resetView((float) CarDataModel.getSharedInstance().getAndUpdateCurrentLogTime());
        }
        graphView.updateView();
        if (showingFourValues) {
            updateFourValues();
        }
        if (isSideBarVisible) {
            for (GaugeView gauge : sideGauges) {
                gauge.updateValues();
            }
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        if (graphView == null) {
            return;
        }
        switch (event) {
            case LV_CHANGED:
            case LV_SELECTION_CHANGED:
            case LOGS_LOADED:
            case LV_UNIT_CHANGED:
                fillValues();
                break;
            case LOGGING_STARTED:
                shouldResetGraph = true;
                refreshButtons();
                break;
            case LOGGING_STOPPED:
                refreshButtons();
                break;
            case REQUEST_START:
                // A start trigger fired while logging: the recording starts at its offset,
                // which the model has set as the start offset.
                if (viewingLiveValues && !CarDataModel.getSharedInstance().isLoggingForSave()) {
                    CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
                    CarDataModel.getSharedInstance().setLoggingForSave(true);
                    shouldResetGraph = true;
                    refreshButtons();
                }
                break;
            case REQUEST_STOP:
                if (viewingLiveValues && CarDataModel.getSharedInstance().isLoggingForSave()) {
                    stopRecording();
                }
                break;
            case REQUEST_REFRESH_GRAPH_VIEW:
                graphView.makeTimeRangeFullView();
                graphView.updateView();
                break;
            case REQUEST_FS:
                if (getBaseActivity().getModel() != BaseModel.PHONE && !isFullScreen()) {
                    setFullScreen(true);
                    getBaseActivity().bottomOnScreen(true);
                    getBaseActivity().goFullscreen(true);
                }
                break;
            case TRIGGER_CHANGED:
            case TRIGGER_SAVED:
                setTriggerButtonIcon();
                break;
            default:
                break;
        }
    }

    /**
     * Back first leaves full screen; otherwise the other panes handle it.
     */
    @Override
    public BaseBackAction onBackPressed() {
        if (isFullScreen()) {
            setFullScreen(false);
            getBaseActivity().goFullscreen(false);
            return BaseBackAction.IGNORE;
        }
        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (graphView != null) {
            graphView.recalculateBottomOffset();
            graphView.updateView();
        }
    }

    /**
     * Content of the trigger validation dialog: says whether the triggers will be switched on or
     * off and lists the start, stop and buzz triggers set for the shown values. Switching on is
     * only offered when at least one trigger is set.
     */
    private static class TriggerValidationView extends LinearLayout {
        private CustomDialog dialogRef;
        private final boolean canConfirm;

        TriggerValidationView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            CarDataModel model = CarDataModel.getSharedInstance();
            boolean turningOn = !model.isTriggerOn();

            addLine(getResources().getString(turningOn ? R.string.trigger_validation_on : R.string.trigger_validation_off), LabelStyle.STANDARD);

            int count = 0;
            for (ValueData value : model.getSelectedLiveValues()) {
                int channels = (value.getValueType() & 2) > 0 ? 4 : 1;
                for (int channel = 0; channel < channels; channel++) {
                    String key = String.format(Locale.CANADA, "%s%d", value.getName(), channel);
                    String name = channels > 1 ? value.getName() + " " + channelName(channel) : value.getName();
                    count += addTrigger(R.string.start_string, name, model.getStartTriggerList().get(key));
                    count += addTrigger(R.string.stop_string, name, model.getStopTriggerList().get(key));
                    count += addTrigger(R.string.buzzer_string, name, model.getBuzzList().get(key));
                }
            }
            if (count == 0) {
                addLine(getResources().getString(R.string.trigger_validation_none), LabelStyle.STANDARD);
            }
            canConfirm = !turningOn || count > 0;
        }

        private String channelName(int channel) {
            switch (channel) {
                case 0:
                    return getResources().getString(R.string.lv_graph_tires_FL);
                case 1:
                    return getResources().getString(R.string.lv_graph_tires_FR);
                case 2:
                    return getResources().getString(R.string.lv_graph_tires_RL);
                default:
                    return getResources().getString(R.string.lv_graph_tires_RR);
            }
        }

        /**
         * Adds the line of a set trigger, e.g. "Start: Speed ≥ 50.0" or "Stop: Gear ≠ N", and
         * returns 1; an unset trigger adds nothing and returns 0.
         */
        private int addTrigger(int kind, String name, TriggerData trigger) {
            if (trigger == null || trigger.getTrigger() == -1) {
                return 0;
            }
            String condition;
            if (trigger.getMode() == 0) {
                condition = String.format(Locale.getDefault(), "%s %.1f", trigger.getGreaterEqual() == 1 ? "\u2265" : "\u2264", trigger.getValue());
            } else {
                condition = String.format(Locale.getDefault(), "%s %s", trigger.getGreaterEqual() == 1 ? "=" : "\u2260", trigger.getState());
            }
            addLine(String.format(Locale.getDefault(), "%s: %s %s", getResources().getString(kind), name, condition), LabelStyle.STANDARD);
            return 1;
        }

        private void addLine(String text, LabelStyle style) {
            TextView label = GlobalFunctions.createLabel(getContext(), text, style);
            addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Keeps the dialog that shows this view, or null once it closes. While set, its Yes
         * button is enabled only when the change can be made.
         */
        void setDialogRef(CustomDialog dialog) {
            dialogRef = dialog;
            if (dialogRef != null) {
                dialogRef.setYesEnabled(canConfirm);
            }
        }
    }
}
