/*
 * Shows the vehicle's fault codes held in the shared CarDataModel in an expandable list, either as
 * one group listing ECUs with their fault counts or as each filtered fault under its ECU, and
 * opens FaultSelectionFragment for a chosen ECU. A fault read starts with GapProtocolModel request
 * 7 recorded as the task id. Progress comes back through notifyListener (query and task states)
 * and notifyCar (car events), which set the loading and ready flags in CarDataModel and refresh
 * the adapter. The adapter reads ECU and fault lists from CarDataModel each time a row is built,
 * so every model change must be followed by notifyDataSetChanged or invalidateViews. Fault data is
 * uploaded as JSON when FAULT_AVAILABLE arrives, and one HTML report built by getFaultText feeds
 * both email export and printing.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.web.RawWebAsyncObject;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultFragment extends BaseFragment implements CarDataListener, GapProtocolListener, PopupMenu.OnMenuItemClickListener {


    /**
     * The two halves of the segmented control. They are added only when the app supports multiple
     * ECUs, and checking either one switches the view mode.
     */
    private RadioButton faultByEcuButton,showAllFaultButton;
    /**
     * Shares the list's weighted space and shows either the "unable to read" or the "no faults"
     * message; updateDisplay and updateTableVisibility show it or the list, not both.
     */
    private TextView loadingLabel;
    private LinearLayout barLayout;
    private ToolBarView tab;
    private CustomSearchBox searchView;
    private CustomExpandableListView table;
    private SegmentedRadioGroup valueSegmented;
    private FaultAdapter adapter;
    private Button seeAllButton;
    private Button advanceButton;
    /**
     * When true, the list shows ECUs from CarDataModel.getEcus starting at getEcuOffset, not only
     * the filtered ECUs, and the search box and segmented bar are hidden. The bottom "show all"
     * button toggles it.
     */
    private boolean showsAllEcus = false;
    /**
     * Kept in a field so the email button inside the export dialog can dismiss the dialog that
     * contains it.
     */
    private CustomDialog dialogRef;
    /**
     * Keeps a reference to the print WebView while its page loads and the print job is created.
     */
    private WebView printWebView;

    /**
     * The last mode and requested choice mode, stored so onResume and the end of a fault read can
     * reapply them through updateViewMode.
     */
    private FaultViewMode viewMode;
    private int tableChoiceMode;

    /**
     * Keeps uploadFaults to one upload per read. It is reset to false when request 7 completes, so
     * the next FAULT_AVAILABLE uploads the new faults.
     */
    private boolean hasUploadedFaults = false;
    /**
     * Counts updateDisplay calls since the last reloadFaults. The failure message appears only
     * after more than two calls with faults neither ready nor loading.
     */
    private int counter=0;
    /**
     * Set before leaving for the advanced scan screen so onResume re-reads faults on return. It is
     * cleared in onResume when the model already has faults ready.
     */
    private boolean willLoadFaults = true;
    /**
     * Set when request 0x12 or 0x29 finishes, so the next completion of request 7 does not show
     * the task HUD a second time.
     */
    private boolean hasScannedEcu=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity must be set before any of the getBaseActivity calls below create
        // views.
        super.setBaseActivity((BaseActivity) getActivity());
        setViewName(getString(R.string.faults_title));
        super.setTimerRate(1);
        // Resets the pending fault mode to the current one each time the view is built.
        CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode());
        // Applies the saved preference that decides whether getFaultText adds status-bit lines to
        // each fault.
        GlobalFunctions.setAddBitInMail(GlobalFunctions.SavedAddBitInMail());

        // With showFaults false, getGroupCount returns 0 groups in ALL mode unless showsAllEcus is
        // set.
        adapter = new FaultAdapter(getActivity(), false);

        advanceButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.faults_advanced), ButtonStyle.TEXT);
        advanceButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Advanced");
                doAdvanced();
            }
        });

        seeAllButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.fault_show_all_ecus), ButtonStyle.TEXT);
        seeAllButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show All");
                doShowAll();
            }
        });

        faultByEcuButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), getResources().getString(R.string.faults_view_mode_1),SegmentedRadioButtonType.LEFT);
        faultByEcuButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed By Ecu");
                    doFaultByEcu();
                }
            }
        });

        showAllFaultButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), getResources().getString(R.string.faults_view_mode_all),SegmentedRadioButtonType.RIGHT);
        showAllFaultButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show all Ecus");
                    doShowAllFaults();
                }
            }
        });

        valueSegmented=GlobalFunctions.createSegmentedGroup(getBaseActivity());
        // Both segments get the same 140 dp width and the same weight, so they split the control
        // evenly.
        valueSegmented.addView(faultByEcuButton,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140),LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
        valueSegmented.addView(showAllFaultButton,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140),LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
        valueSegmented.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Equal-weight spacers on both sides centre the segmented control in the bar.
        View pad1 = new View(getBaseActivity());
        pad1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        View pad2 = new View(getBaseActivity());
        pad2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        barLayout=GlobalFunctions.createHorizontalLayout(getActivity());
        barLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        barLayout.addView(pad1);
        barLayout.addView(valueSegmented);
        barLayout.addView(pad2);

        table = GlobalFunctions.createExpandableListView(getActivity());
        // A height of 0 with weight 1 lets the list take whatever space the search box and
        // toolbars leave.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setAdapter(adapter);
        table.setGroupIndicator(null);
        // Consumes group clicks so tapping a header cannot collapse it; getGroupView expands or
        // collapses groups itself.
        table.setOnGroupClickListener((ExpandableListView expandableListView, View view, int i, long l) -> true);
        // Child type 1 is an ECU summary row (by-ECU mode or show-all). Tapping a type 0 fault row
        // in ALL mode only refreshes the list.
        table.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (adapter.getChildType(groupPosition, childPosition) == 1) {
                // In the by-ECU list there is a single group, so the child position indexes
                // getEcusF directly.
                if (!showsAllEcus) {
                    EcuData selectedEcu = CarDataModel.getSharedInstance().getEcusF().get(childPosition);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + selectedEcu.getEcuName());
                    CarDataModel.getSharedInstance().setSelectedEcu(selectedEcu);

                    // The selection screen filters with "secondaryFilter", so that filter is
                    // seeded from the main search text before switching.
                    CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
                    getBaseActivity().switchFragment(new FaultSelectionFragment(FaultViewMode.ONE_ECU), BaseDestination.RIGHT, BaseDirection.FORWARD);
                } else {
                    // In show-all mode child positions are offset by getEcuOffset, which matches
                    // getGroup and the row count from getEcuCount.
                    EcuData selectedEcu = CarDataModel.getSharedInstance().getEcus().get(CarDataModel.getSharedInstance().getEcuOffset() + childPosition);
                    CarDataModel.getSharedInstance().setSelectedEcu(selectedEcu);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + selectedEcu.getEcuName());
                    // Stays false when a request is sent. The details screen then opens later from
                    // notifyListener, once request 7 completes with faults for this ECU.
                    boolean shouldShowNow=false;
                    // An unfitted ECU is first sent request 41, the same value as the 0x29 that
                    // notifyListener checks when a query finishes.
                    if (!selectedEcu.isFitted()) {
                        GapProtocolModel.ecuRequest(41, selectedEcu.getEcuId(), (FaultFragment) getThis());
                        GapProtocolModel.setTaskId(41);
                    } else {
                        // A fitted ECU with no filtered faults gets a new read. The
                        // reading-specific flag tells notifyListener to try opening its details
                        // when the read ends.
                        if (selectedEcu.getFilteredFaults().size() == 0) {
                            CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
                            GapProtocolModel.request(7, (FaultFragment) getThis());
                            GapProtocolModel.setTaskId(7);
                        }
                        else {
                            shouldShowNow=true;
                        }
                    }
                    tryShowingEcuDetails(shouldShowNow);
                }
                // Puts the segmented control back on the by-ECU side after any ECU row tap.
                if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()){
                    valueSegmented.clearCheck();
                    faultByEcuButton.setChecked(true);
                }
            }
            adapter.notifyDataSetChanged();
            table.invalidateViews();

            return true;
        });

        searchView = setSearchBox(getResources().getString(R.string.fault_search_placeholder));
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        loadingLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);
        loadingLabel.setVisibility(View.GONE);
        loadingLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // The toolbar contents depend on whether faults are ready. They are rebuilt here, on
        // resume and when faults become available.
        setTabItems();

        ToolBarView bottomTab= GlobalFunctions.createToolBarView(getBaseActivity());
        bottomTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        bottomTab.addButton(advanceButton);
        bottomTab.addButton(seeAllButton);

        LinearLayout main = GlobalFunctions.createVerticalLayout(getActivity());
        main.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        main.addView(searchView);
        if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()) main.addView(barLayout);
        main.addView(table);
        main.addView(loadingLabel);
        // The bottom toolbar with Advanced and Show all is left out for one specific configured
        // app name.
        if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
        main.addView(bottomTab, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        main.addView(tab);

        View tot = finalizeFragment(main);
        // The starting mode depends on multi-ECU support: the by-ECU list with single choice, or
        // all faults with no choice.
        if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS())
            updateViewMode(FaultViewMode.ONE_ECU, ExpandableListView.CHOICE_MODE_SINGLE);
        else
            updateViewMode(FaultViewMode.ALL, ExpandableListView.CHOICE_MODE_NONE);
        return tot;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips all refresh work while the activity is rebooting.
        if (getBaseActivity().isRebooting())
            return;
        // An empty main filter takes the search box out of edit mode.
        if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
            searchView.setEditMode(false);
        }

        // Faults already in the model are not read again when returning to this screen.
        if (CarDataModel.getSharedInstance().isFaultReady())
            willLoadFaults = false;

        // The Advanced button is highlighted whenever the current fault mode is anything other
        // than 8.
        if (CarDataModel.getSharedInstance().getCurrentFaultMode()!=8)
            GlobalFunctions.setButtonStyle(advanceButton, ButtonStyle.TEXT_POSITIVE);
        else
            GlobalFunctions.setButtonStyle(advanceButton, ButtonStyle.TEXT);

        if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS())
            faultByEcuButton.setChecked(true);

        // Clearing the selection lets updateViewMode pick the first filtered ECU again on
        // non-phone layouts.
        CarDataModel.getSharedInstance().setSelectedEcu(null);
        updateViewMode(viewMode, tableChoiceMode);
        // The flag is cleared before reloadFaults, so each resume starts at most one read.
        if (willLoadFaults) {
            willLoadFaults = false;
            reloadFaults();
            updateDisplay();
        }
        setTabItems();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides any keyboard the search box opened, so it does not stay up over the next screen.
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Registering here pairs with onBeingKilled, which removes the listener and drops pending
        // protocol queries addressed to this fragment.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener( this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    public void updateDisplay() {
        super.updateDisplay();
        counter++;
        // reloadFaults resets counter to 0. On the third call after that (counter 3), if the model
        // is neither ready nor loading, the list is hidden and the "unable" message is shown in
        // the negative colour.
        if ((counter > 2) && (!CarDataModel.getSharedInstance().isFaultReady() && (!CarDataModel.getSharedInstance().isFaultLoading()))) {
            table.setVisibility(View.GONE);
            GlobalFunctions.setLabelStyleAndColor(loadingLabel, LabelStyle.LARGE_CENTERED, LabelColor.NEGATIVE);
            loadingLabel.setText(getResources().getString(R.string.faults_unable));
            loadingLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the print and email menu entries. Returning false for any other item leaves it to
     * other handlers.
     */
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId()==R.id.fault_print){
            doWebViewPrint();
        }else if (item.getItemId()==R.id.fault_pdf){
            sendMail();
        } else return false;
        return true;
    }

    public void notifyListener(GapQueryData data) {
        // QUERY_STATE_DONE reacts to single requests finishing, while QUERY_STATE_TASK_DONE below
        // reacts to the task recorded with setTaskId.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (data.getRequest() == 0x12) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu=true;
            }
            if (data.getRequest() == 0x29) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu=true;
            }
            // If a 0x12 or 0x29 request already showed the HUD, request 7 does not show it again.
            // The scan flag is then cleared, and the upload guard is reset so the new faults are
            // uploaded.
            if (data.getRequest() == 7){
                if (!hasScannedEcu)
                    getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu=false;
                hasUploadedFaults = false;
            }
        }
        // A failed request 7 still shows the task HUD.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_FAILED && data.getRequest() == 7) {
            getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        }
        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // 0x12 equals the task id 18 set by clearAll, so a successful run of that task is
            // followed by a new read with request 7.
            if (GapProtocolModel.taskId() == 0x12 && GapProtocolModel.success()) {
                GapProtocolModel.request(7, this);
                GapProtocolModel.setTaskId(7);
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            } else if (GapProtocolModel.taskId() == 7) {
                if (GapProtocolModel.success()) {
                    // Opens the chosen ECU's details only if the read gave it at least one
                    // filtered fault. This needs a non-null selected ECU.
                    if (CarDataModel.getSharedInstance().isReadingSpecificEcuFaults()) {
                        tryShowingEcuDetails(CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().size() > 0);
                    }
                    CarDataModel.getSharedInstance().setShouldWarnReadFault(false);
                    CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
                    // FAULT_AVAILABLE is the event notifyCar handles to mark faults ready, upload
                    // them and rebuild the toolbar. The view mode is then reapplied and the
                    // adapter invalidated with the new data.
                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.FAULT_AVAILABLE);
                    updateViewMode(viewMode, tableChoiceMode);
                    adapter.notifyDataSetInvalidated();
                    table.invalidateViews();

                } else {
                    // A failed read drops the loading flag and goes back to the main menu.
                    CarDataModel.getSharedInstance().setFaultLoading(false);
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                }

            }
        }
    }

    public void notifyCar(CarEvent event) {
        // Events can arrive before onCreateView has built the views. A null label means there is
        // nothing to update yet.
        if (loadingLabel==null)
            return;

        // These events change what the adapter reads from the model, so rows are rebuilt.
        if (event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED || event == CarEvent.FILTER_CHANGED) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
        if (event == CarEvent.FAULT_AVAILABLE) {
            // Ready is set before setTabItems and updateTableVisibility, so the export, clear and
            // reload buttons appear and the no-faults case is checked.
            CarDataModel.getSharedInstance().setFaultReady(true);
            uploadFaults();
            setTabItems();
            updateTableVisibility();
        }
        if (event == CarEvent.FAULT_ADVANCED_FAULTS) {
            // On this event faults are re-read, and the Advanced button style is set from whether
            // fault mode 8 is current.
            reloadFaults();
            if (CarDataModel.getSharedInstance().getCurrentFaultMode()!=8)
                GlobalFunctions.setButtonStyle(advanceButton, ButtonStyle.TEXT_POSITIVE);
            else
                GlobalFunctions.setButtonStyle(advanceButton, ButtonStyle.TEXT);
        }
        if (event == CarEvent.RESCAN_DONE) {
            // getSelectedEcu must be non-null here. A fitted ECU gets a new read that opens its
            // details on completion; otherwise the warning and scan flags are cleared and user
            // task 0 is run.
            if (CarDataModel.getSharedInstance().getSelectedEcu().isFitted()) {
                CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
                GapProtocolModel.request(7, this);
                GapProtocolModel.setTaskId(7);
            } else {
                CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
                CarDataModel.getSharedInstance().setShouldWarnReadFault(false);
                hasScannedEcu=false;
                GapProtocolModel.executeUserTask(0);
            }

        }
    }

    private void sendMail() {
        // Sends the same HTML report used for printing, converted to styled text by Html.fromHtml
        // with MyTagHandler for tags it handles.
        String file = getFaultText();
        final Intent emailIntent =
                new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        // The VIN appears in the subject only when the user has not asked for it to be hidden,
        // which matches the header of getFaultText.
        if (!GlobalFunctions.userWantsVINHidden())
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(Locale.getDefault(),  "%s on %s", getResources().getString(R.string.email_subject_fault), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
        else
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(Locale.getDefault(),  "%s", getResources().getString(R.string.email_subject_fault)));

        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(file, Html.FROM_HTML_MODE_LEGACY, null, new MyTagHandler()));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
        // A device with no app for the chooser raises ActivityNotFoundException, which is shown as
        // a short toast.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(),
                    String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

    private void reloadFaults() {
        // Returns early while a read is in progress, so repeated reload taps do not queue more
        // requests.
        if (CarDataModel.getSharedInstance().isFaultLoading())
            return;
        // Resetting counter restarts the updateDisplay grace period before the failure message can
        // appear.
        counter = 0;
        // Clears the model's faults and the ready flag before asking for request 7, so the list
        // and toolbar show the scanning state until FAULT_AVAILABLE.
        CarDataModel.getSharedInstance().removeFaults();
        CarDataModel.getSharedInstance().setFaultReady(false);
        loadingLabel.setVisibility(View.GONE);
        GapProtocolModel.request(7, this);
        GapProtocolModel.setTaskId(7);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        setTabItems();
    }

    private void doAdvanced() {
        // Marks that faults must be re-read when this fragment resumes after the advanced screen.
        willLoadFaults=true;
        getBaseActivity().switchFragment(new FaultScanFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    private void doShowAll() {
        // Reapplies the current mode with the flipped flag. updateViewMode uses showsAllEcus for
        // the choice mode, the button style and what is visible.
        showsAllEcus = !showsAllEcus;
        updateViewMode(viewMode, tableChoiceMode);
    }

    /**
     * Shared by the row tap handler and by the end of request 7. Seeds the secondary filter from
     * the main filter, as the direct tap path does.
     */
    private void tryShowingEcuDetails(boolean shouldShow) {
        if (shouldShow) {
            CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
            getBaseActivity().switchFragment(new FaultSelectionFragment(FaultViewMode.ONE_ECU), BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
    }

    private void doFaultByEcu() {
        updateViewMode(FaultViewMode.ONE_ECU, ExpandableListView.CHOICE_MODE_SINGLE);
    }

    private void doShowAllFaults() {
        updateViewMode(FaultViewMode.ALL, ExpandableListView.CHOICE_MODE_NONE);
    }

    private void updateViewMode(FaultViewMode newMode, int choiceMode) {
        // The requested mode is stored even while show-all overrides the choice mode, so turning
        // show-all off restores it.
        viewMode = newMode;
        tableChoiceMode = choiceMode;
        // Show-all forces single choice so the selected ECU row can be checked; otherwise the
        // caller's choice mode is used.
        table.setChoiceMode(showsAllEcus ? ExpandableListView.CHOICE_MODE_SINGLE : choiceMode);
        GlobalFunctions.setButtonStyle(seeAllButton, showsAllEcus ? ButtonStyle.TEXT_POSITIVE : ButtonStyle.TEXT);

        searchView.setVisibility(showsAllEcus ? View.GONE : View.VISIBLE);
        barLayout.setVisibility(showsAllEcus ? View.GONE : View.VISIBLE);


        // If 0 faults then I should not switch to faultselectionfragment
        if (!CarDataModel.getSharedInstance().getEcusF().isEmpty() && !showsAllEcus) {
            if (getBaseActivity().getModel()!= BaseModel.PHONE && CarDataModel.getSharedInstance().getSelectedEcu()==null)
                CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcusF().get(0));
            if ((GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS() && (viewMode == FaultViewMode.ALL)) ||
                    getBaseActivity().getModel() != BaseModel.PHONE) {
                CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
                getBaseActivity().switchFragment(new FaultSelectionFragment(viewMode), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        }
        // Visibility is recomputed last because the mode and show-all flag decide between the list
        // and the message.
        updateTableVisibility();
    }

    private void clearAll() {
        // Empties the model, then sends the clear request tracked as task 18. notifyListener sees
        // that task end as 0x12 and starts a new read.
        CarDataModel.getSharedInstance().removeFaults();
        GapProtocolModel.clearFaultsForEcu(-1, this);
        GapProtocolModel.setTaskId(18);
    }

    @Override
    public void searchViewTextChanged(String s) {
        // Both filters get the same text, so this list and the selection screen filter alike.
        // FILTER_CHANGED makes notifyCar refresh the rows.
        CarDataModel.getSharedInstance().setMainFilter(s);
        CarDataModel.getSharedInstance().setFilter("secondaryFilter", s);
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    }

    /* CUSTOM METHODS */
    private void setTabItems() {
        // Rebuilt from scratch on each call. While faults are not ready it holds a single
        // "scanning" button; once they are ready it holds export, clear and reload.
        tab.removeAllButtons();
        if (!CarDataModel.getSharedInstance().isFaultReady()) {
            PaddedButton scanButton = GlobalFunctions.createButton(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.faults_scanning)), ButtonStyle.TEXT);
            tab.addButton(scanButton);
        } else {
            // Light display mode uses the light variants of the email and refresh icons.
            int resource= R.drawable.ic_action_email;
            if (GlobalFunctions.useLightDisplayMode())
                resource=R.drawable.ic_action_email_light;
            PaddedButton export = GlobalFunctions.createButtonWithImage(getBaseActivity(), resource);
            // The clear button's caption says "clear all" when the app supports multiple ECUs.
            int resid = GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS() ? R.string.faults_clear_all : R.string.faults_clear;
            Button clear = GlobalFunctions.createButton(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(resid)), ButtonStyle.TEXT);

            resource = R.drawable.ic_action_refresh;
            if (GlobalFunctions.useLightDisplayMode())
                resource = R.drawable.ic_action_refresh_light;
            PaddedButton reload = GlobalFunctions.createButtonWithImage(getBaseActivity(), resource);

            // The icon buttons are 44 dp squares with 6 dp image padding, matching the 44 dp
            // toolbar height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44));
            export.setLayoutParams(params);
            export.setImagePadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
            export.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportFault();
                }
            });

            reload.setLayoutParams(params);
            reload.setImagePadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                    reloadFaults();
                }
            });
            // With weight 2 and zero width, the clear button fills the space between the two
            // fixed-size icons.
            clear.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");
                    clearAll();
                }
            });

            tab.addView(export);
            tab.addButton(clear);
            tab.addView(reload);

        }
        tab.setAnimation(null);
    }

    private void exportFault() {
        // Builds a dialog offering email or print. Email dismisses the dialog through dialogRef;
        // print leaves it open.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
        final LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        final TextView title = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.faults_export_title), LabelStyle.TITLE);
        title.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 40));

        final CheckedTextView label = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.faults_export_message), LabelStyle.STANDARD);
        label.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 40));

        LinearLayout buttonArea = GlobalFunctions.createVerticalLayout(getBaseActivity());
        Button emailButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.email_title), ButtonStyle.TEXT);
        Button printButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.print), ButtonStyle.TEXT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailButton.setLayoutParams(params);
        printButton.setLayoutParams(params);

        buttonArea.addView(emailButton);
        buttonArea.addView(printButton);
        buttonArea.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonArea.setGravity(Gravity.CENTER_HORIZONTAL);

        mainLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(buttonArea);

        emailButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export CSV");
            sendMail();
            dialogRef.dismiss();
        });
        printButton.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export PDF");
            doWebViewPrint();
        });
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
        // dialogRef is set before create(), so the email handler's dismiss call has the dialog it
        // belongs to.
        dialogRef = new CustomDialog(getBaseActivity(), mainLayout, DialogButtons.CONTINUE);
        // The positive button is labelled Cancel and only logs the press.
        dialogRef.setPositiveButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

        dialogRef.create();
    }


    private void updateTableVisibility() {
        // While a read is running, or in show-all mode, the list is shown. Otherwise, when no ECU
        // has filtered faults, the list is replaced by the "no faults" message in the standard
        // colour.
        if (showsAllEcus | (!CarDataModel.getSharedInstance().isFaultReady())) {
            table.setVisibility(View.VISIBLE);
            loadingLabel.setVisibility(View.GONE);
        } else {
            if (CarDataModel.getSharedInstance().getEcusF().size() == 0) {
                loadingLabel.setVisibility(View.VISIBLE);
                loadingLabel.setText(getString(R.string.no_faults));
                GlobalFunctions.setLabelStyleAndColor(loadingLabel, LabelStyle.LARGE_CENTERED, LabelColor.STANDARD);
                table.setVisibility(View.GONE);
            } else {
                table.setVisibility(View.VISIBLE);
                loadingLabel.setVisibility(View.GONE);
            }
        }
        // The adapter is refreshed in every case, because the mode or the data may have changed.
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    private String getFaultText() {
        // The header paragraph has the optional VIN, the model name from the unaltered VIN, the
        // faults date, and the app name with device firmware. Then each ECU in getEcusF gets a
        // bold name and a bullet list of its faults.
        String txt = "<p>";
        if (!GlobalFunctions.userWantsVINHidden())
            txt += String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin());
        txt += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());
        txt += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_vehicle), CarDataModel.getSharedInstance().getFaultsDate());
        txt += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName(getBaseActivity()));
        for (int j = 0; j < CarDataModel.getSharedInstance().getEcusF().size(); j++) {
            EcuData e = CarDataModel.getSharedInstance().getEcusF().get(j);
            txt += String.format(Locale.getDefault(), "<b>%s</b><ul>", e.getEcuName());
            // Lists getFaults for each ECU, not the filtered faults, although the ECUs come from
            // the filtered list.
            for (int i = 0; i < e.getFaults().size(); i++) {
                FaultData fault = e.getFaults().get(i);
                txt += String.format(Locale.getDefault(), "<li>%s", fault.getFormattedFaultName());
                // -1 marks a missing date or distance. Example: date present and km -1 gives "<br
                // />( on <date> )"; when both are -1 the bracket is left out.
                if ((fault.getFaultDate() != -1) || (fault.getFaultKM() != -1)) {
                    txt += "<br />(";
                    if (fault.getFaultDate() != -1)
                        txt += String.format(Locale.getDefault(), " on %s", fault.faultDateAsString());
                    if (fault.getFaultKM() != -1) {
                        txt += String.format(Locale.getDefault(), " at %s", CarDataModel.getSharedInstance().convertK(fault.getFaultKM()));
                    }
                    txt += " )";
                }
                // When status bits are enabled in mail, each of bits 0 to 7 that is set adds one
                // line with its description.
                if (GlobalFunctions.AddBitInMail()) {
                    for (int y = 0; y < 8; y++) {
                        if (fault.getStatusBit(y)) {
                            txt += String.format(Locale.getDefault(), "<br/> *%s ", GlobalFunctions.getStatusByteString((y), getBaseActivity()));
                        }
                    }
                }
                txt += "</li>";
            }
            txt += "</ul>";
        }

        return txt;
    }

    private void doWebViewPrint() {
        WebView webView = new WebView(getActivity());
        printWebView = webView;
        // The print job is created only in onPageFinished, once the report has loaded into the
        // WebView.
        webView.setWebViewClient(new WebViewClient() {

            // Returning false keeps any navigation inside this WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
            }
        });
        String content = getFaultText();
        // The report is loaded as HTML in UTF-8 with no base URL.
        webView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
    }

    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        // The adapter comes from the WebView that has finished loading. The job name is the app
        // name plus " Document", with default print attributes.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    private void uploadFaults() {
        // Each read uploads at most once; the guard is reset in notifyListener when request 7
        // completes.
        if (hasUploadedFaults)
            return;
        hasUploadedFaults = true;

        String data = faultsAsJSON();
        RawWebAsyncObject obj = new RawWebAsyncObject();
        obj.setAsyncType("faults");
        HashMap<String, String> att = new HashMap<>();
        att.put("data", data);
        // Sent as the "appUploadFaults" command with the JSON text under the "data" attribute.
        WebDataModel.getSharedInstance().requestCommand("appUploadFaults", WebEvent.WEB_GOT_REGISTRATION, obj, att, null);
    }


    private String faultsAsJSON() {
        // Unlike getFaultText, it goes through every ECU in getEcus and uses raw fault names. Each
        // fault becomes one flat object tagged with its ECU name.
        JSONObject tot = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        // Integer division turns milliseconds into whole seconds, for example 12,345 ms into 12.
        long tst = calendar.getTimeInMillis() / 1000;

        try {
            tot.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
            tot.put("uid", WebDataModel.getSharedInstance().getUser().getUid());
            tot.put("timestamp", tst);
            JSONArray array = new JSONArray();
            for (int j = 0; j < CarDataModel.getSharedInstance().getEcus().size(); j++) {
                EcuData e = CarDataModel.getSharedInstance().getEcus().get(j);
                for (int i = 0; i < e.getFaults().size(); i++) {
                    FaultData fault = e.getFaults().get(i);
                    JSONObject ecuObject = new JSONObject();
                    ecuObject.put("ecu", e.getEcuName());
                    ecuObject.put("name", fault.getFaultName());
                    // Optional keys are left out when the value is null or -1, so the receiver
                    // must accept missing subname, code, date and km.
                    if (fault.getFaultSubName() != null)
                        ecuObject.put("subname", fault.getFaultSubName());
                    if (fault.getFaultCode() != null)
                        ecuObject.put("code", fault.getFaultCode());
                    if (fault.getFaultDate() != -1)
                        ecuObject.put("date", fault.getFaultDate());
                    if (fault.getFaultKM() != -1)
                        ecuObject.put("km", fault.getFaultKM());
                    ecuObject.put("status", fault.getRawStatusByte());
                    array.put(ecuObject);
                }
            }
            tot.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tot.toString();
    }

    /**
     * Builds rows straight from CarDataModel on each call and caches no data, so counts and rows
     * follow the fragment's viewMode and showsAllEcus fields.
     */
    private class FaultAdapter extends CustomExpandableListAdapter {

        /**
         * Fixed at construction. In ALL mode without show-all, false leaves the list with no
         * groups.
         */
        private final boolean showFaults;
        /**
         * Starts at -1; only the setter and getter here use it.
         */
        private int selectedIndex;
        private final Context ctx;

        private FaultAdapter(Context c, boolean showFaults) {
            ctx = c;
            setSelectedIndex(-1);
            this.showFaults = showFaults;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Every child has id 0.
            return 0;
        }


        public int getChildType(int groupPosition, int childPosition) {
            // Type 0 is a fault cell, used only in ALL mode without show-all; type 1 is an ECU
            // summary cell. Two types keep recycled cells of one kind from being reused for the
            // other.
            return (((viewMode == FaultViewMode.ALL) && (!showsAllEcus))) ? 0 : 1;
        }

        public int getChildTypeCount() {
            return 2;
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled view is created only when none is given. Because getChildTypeCount is 2,
            // the list passes back views of the matching type.
            if (convertView == null) {
                if (getChildType(groupPosition, childPosition) == 0) {
                    convertView = new CellView(ctx, new CellFaultView(ctx), true);
                } else {
                    convertView = new CellView(ctx, CellViewType.DOUBLE_VERTICAL, true);
                }
            }

            if (getChildType(groupPosition, childPosition) == 0) {
                // Fault cell: the filtered fault at this position together with the ECU group it
                // belongs to.
                FaultData fault = (FaultData) getChild(groupPosition, childPosition);
                EcuData ecu = (EcuData) getGroup(groupPosition);

                ((CellFaultView) ((CellView) convertView).getInnerView()).setFault(fault, ecu);
                ((CellView) convertView).updateCell(childPosition, getChildrenCount(groupPosition));
            } else {
                // ECU row text: an unfitted ECU shows its network and a red "not fitted"; a fitted
                // one shows "no faults" or the count. Example: 1 filtered fault gives "<network> -
                // 1 " followed by the singular word.
                EcuData e = (EcuData) getGroup(childPosition);
                String faults = (e.getFilteredFaults().size() == 1) ? getBaseActivity().getString(R.string.fault_fault) : getBaseActivity().getString(R.string.fault_faults_plural);
                ((CellView) convertView).updateCell(childPosition, getChildrenCount(groupPosition));
                ((CellView) convertView).setPrimaryLabel(e.getEcuName());
                View v = convertView;
                CharSequence txt;
                if (!e.isFitted()) {
                    txt = Html.fromHtml(String.format("    %s - <font color ='#FF0000'>%s</font>", EcuNetwork.getEnumName(e.getEcuNetwork()), getBaseActivity().getString(R.string.not_fitted)), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    if (e.getFilteredFaults().size() == 0) {
                        txt = EcuNetwork.getEnumName(e.getEcuNetwork()) + " - " + getBaseActivity().getString(R.string.no_faults);
                    } else {
                        txt = EcuNetwork.getEnumName(e.getEcuNetwork()) + " - " + e.getFilteredFaults().size() + " " + faults;

                    }
                }
                // The group and child are converted to a flat list position, and the row is
                // checked when its ECU is the model's selected ECU.
                int actualPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                table.setItemChecked(actualPosition, (e == CarDataModel.getSharedInstance().getSelectedEcu()));

                ((CellView) v).setSecondaryLabel(txt);
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // Show-all gives getEcuCount rows, ALL mode gives that ECU's filtered faults, and
            // by-ECU mode gives one row per filtered ECU.
            if (showsAllEcus)
                return CarDataModel.getSharedInstance().getEcuCount();
            if (viewMode == FaultViewMode.ALL)
                return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().size();
            return CarDataModel.getSharedInstance().getEcusF().size();
        }

        public Object getGroup(int groupPosition) {

            // In show-all mode the position is offset by getEcuOffset into the full ECU list.
            if (showsAllEcus)
                return CarDataModel.getSharedInstance().getEcus().get(CarDataModel.getSharedInstance().getEcuOffset() + groupPosition);

            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition);
        }

        /**
         * Example: by-ECU or show-all gives one group titled with the ECU list title. ALL mode
         * gives one group per filtered ECU only when showFaults is true.
         */
        public int getGroupCount() {
            if (showsAllEcus) return 1;
            if (viewMode == FaultViewMode.ONE_ECU) return 1;
            if ((viewMode == FaultViewMode.ALL)) {
                if (showFaults)
                    return CarDataModel.getSharedInstance().getEcusF().size();
                return 0;
            }
            return 0;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {


            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.TITLE, false);
            }


            CellView cellView = (CellView) convertView;
            // Single-group modes use a fixed title; ALL mode titles each group with its ECU name.
            if (showsAllEcus || (viewMode == FaultViewMode.ONE_ECU)) {
                cellView.setPrimaryLabel(getResources().getString(R.string.ecu_list_title));
            } else {
                EcuData item = (EcuData) getGroup(groupPosition);
                cellView.setPrimaryLabel(item.getEcuName());
            }
            ExpandableListView eView = (ExpandableListView) parent;
            // Groups with children are expanded and empty groups collapsed here, because header
            // clicks are consumed and cannot open them.
            if (getChildrenCount(groupPosition) != 0)
                eView.expandGroup(groupPosition);
            else
                eView.collapseGroup(groupPosition);
            eView.setActivated(false);
            return convertView;
        }

    }

}
