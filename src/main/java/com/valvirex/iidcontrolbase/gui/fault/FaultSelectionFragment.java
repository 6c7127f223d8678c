/*
 * Shows the diagnostic faults held in CarDataModel, either for the selected ECU as a flat list or
 * for every ECU as a grouped list whose groups are kept expanded, chosen by the FaultViewMode
 * given to the constructor. A search box writes its text into the model as a filter
 * ("secondaryFilter" for one ECU, the main filter otherwise), and that text is written back into
 * the box on resume and on fault changes. The toolbar's reload and clear buttons send queries
 * through GapProtocolModel and tag them with task id 7 or 18; notifyListener reads the query state
 * and task id to show a task HUD, start a reload after a successful clear and finish the run. Both
 * adapters read the model's lists on every call, so whenever the model changes the lists only need
 * notifyDataSetChanged and invalidateViews, which notifyCar does on ECU, fault and filter events.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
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
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

public class FaultSelectionFragment extends BaseFragment implements CarDataListener, GapProtocolListener {


    /**
     * Fixed at construction; decides the title, which list is shown, which filter key is read and
     * written, which clear button goes in the toolbar, and whether an empty result navigates back.
     */
    private final FaultViewMode viewMode;

    public FaultSelectionFragment(FaultViewMode mode){
        super();
        viewMode = mode;
    }

    /*
    Variables
     */
    private FaultSelectionAdapter adapter;
    /**
     * Both adapters and both list views are always built, and notifyCar refreshes both, but only
     * the pair that matches viewMode is added to the layout.
     */
    private FaultSelectionAdapterAll adapterAll;

    private ListView table;
    private CustomExpandableListView tableAll;
    private ToolBarView tab;
    private CustomSearchBox searchView;

    /**
     * True only while searchViewTextChanged broadcasts FILTER_CHANGED; while set, notifyCar does
     * not copy the stored filter back into the search box on FAULT_CHANGED.
     */
    private boolean ignoreSelf = false;
    /**
     * Lets showHUDIfNeeded show the task HUD once per task; notifyListener clears it on
     * QUERY_STATE_TASK_DONE and doneWithFaultsHUD clears it too, so the next task can show the HUD
     * again.
     */
    private boolean isShowingHUD = false;
    /*
    Inherited Methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In ONE_ECU mode the title is the selected ECU's name, so a selected ECU must exist
        // before this view is built or getEcuName is called on null.
        super.setBaseActivity((BaseActivity) this.getActivity());
        setViewName(viewMode == FaultViewMode.ALL ?  getResources().getString(R.string.faults_selection_title):CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        super.setTimerRate(1);
        CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode());

        // The adapters keep the activity as their Context for building cells.
        adapter = new FaultSelectionAdapter(this.getBaseActivity());
        adapterAll = new FaultSelectionAdapterAll(this.getBaseActivity());
        table = GlobalFunctions.createListView(this.getActivity());
        // A height of 0 with weight 1 makes the list fill whatever vertical space the search box
        // and the toolbar leave, since the views are added in the order search box, list, toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        tableAll = GlobalFunctions.createExpandableListView(this.getActivity());
        tableAll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getActivity());
        layout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // finalizeFragment wraps the vertical layout in the FrameLayout that this method returns.
        FrameLayout finalLayout = (FrameLayout) finalizeFragment(layout);

        tab = GlobalFunctions.createToolBarView(this.getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44) ));

        searchView = this.setSearchBox(getResources().getString(R.string.fault_search_placeholder));
        layout.addView(searchView);

        // ONE_ECU gets the flat list of the selected ECU; any other mode gets the expandable list
        // with one group per ECU.
        if (viewMode == FaultViewMode.ONE_ECU) {
            layout.addView(table);
            table.setAdapter(adapter);
        } else{
            layout.addView(tableAll);
            tableAll.setAdapter(adapterAll);
        }

        // Android throws when a view that already has a parent is added again, so aboutButton is
        // taken out of the frame before setTabItems puts it into the toolbar.
        finalLayout.removeView(aboutButton);
        setTabItems();
        tab.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(tab);

        // With no ECUs the flat list and the toolbar are hidden; the expandable list is left
        // visible and shows no groups, since getGroupCount returns 0.
        if (CarDataModel.getSharedInstance().getEcusF().isEmpty()) {
            table.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
        }

        return finalLayout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the activity is rebooting or before the view exists, because searchView is
        // only created in onCreateView.
        if(!this.getBaseActivity().isRebooting() && getView() != null) {
            String filter;
            if(this.viewMode==FaultViewMode.ONE_ECU){
                filter = CarDataModel.getSharedInstance().getFilter("secondaryFilter");
            } else{
                filter = CarDataModel.getSharedInstance().getMainFilter();
            }
            searchView.setText(filter);
        }
    }

    @Override
    public void onBeingBorn() {
        // Pairs with onBeingKilled: the fragment listens for car events only between these two
        // calls.
        super.onBeingBorn();
        // Listen for car data events
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled(){
        // Besides leaving the car listeners, drops any protocol queries still registered to this
        // fragment.
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    /*
    Tool Bar
     */
    private void setTabItems(){
        // Clears the toolbar first so calling this again does not add buttons twice. The reload
        // button is 44dp square with 6dp padding on each side, leaving a 32dp image area (44 - 6 -
        // 6). Both clear buttons are built, but only the one matching viewMode is added, so the
        // toolbar holds reload, one clear button and the about button, in that order.
        tab.removeAllButtons();
        int img = GlobalFunctions.useLightDisplayMode() ? R.drawable.ic_action_refresh_light :R.drawable.ic_action_refresh;
        PaddedButton reload = GlobalFunctions.createButtonWithImage(this.getBaseActivity(), img);
        reload.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(),44), GlobalFunctions.getDIP(this.getBaseActivity(),44)));
        reload.setImagePadding(GlobalFunctions.getDIP(this.getBaseActivity(), 6), GlobalFunctions.getDIP(this.getBaseActivity(), 6), GlobalFunctions.getDIP(this.getBaseActivity(), 6), GlobalFunctions.getDIP(this.getBaseActivity(), 6));
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                reloadFaults();
            }
        });
        Button clearAll = GlobalFunctions.createButton(this.getBaseActivity(), getResources().getString(R.string.faults_clear_all), ButtonStyle.TEXT);
        clearAll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");
                clearAll();
            }
        });

        Button clear = GlobalFunctions.createButton(this.getBaseActivity(), getResources().getString(R.string.faults_clear), ButtonStyle.TEXT);
        clear.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear");
                clear();
            }
        });

        aboutButton.setVisibility(View.VISIBLE);
        LinearLayout spacer = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        tab.addView(reload);
        tab.addButton(viewMode == FaultViewMode.ONE_ECU ? clear : clearAll);
        tab.addView(aboutButton);

    }

    @Override
    public void searchViewTextChanged(String newText) {
        // The text is stored under the key that matches viewMode, the same key onResume and
        // notifyCar read it back from.
        if (viewMode == FaultViewMode.ONE_ECU) {
            CarDataModel.getSharedInstance().setFilter("secondaryFilter", newText);
        } else {
            CarDataModel.getSharedInstance().setMainFilter(newText);
        }
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // ignoreSelf brackets the broadcast so that, while this fragment's own filter change is
        // being announced, notifyCar does not overwrite the text the user is typing.
        ignoreSelf = true;
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
        ignoreSelf = false;

    }

    @Override
    protected void fragmentInfo(){
        // Builds a legend of eight rows, one per status bit index 0 to 7; each row pairs a 30x15dp
        // icon (5dp top margin) with the label from getStatusByteString for that index, indented
        // 5dp. A single LayoutParams object is shared by all rows, all icons and all labels. Only
        // row 2 gets an asterisk appended to its label, and the fault_about text is added under
        // the rows with 10dp top padding.
        super.fragmentInfo();

        //Set the text view
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");
        LinearLayout infoLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());

        TextView description = GlobalFunctions.createLabel(this.getBaseActivity(), getResources().getString(R.string.fault_bit_title), LabelStyle.STANDARD_CENTERED);

        LinearLayout flag0Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag1Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag2Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag3Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag4Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag5Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag6Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        LinearLayout flag7Layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());

        LinearLayout.LayoutParams linPar = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        description.setLayoutParams(linPar);
        flag0Layout.setLayoutParams(linPar);
        flag1Layout.setLayoutParams(linPar);
        flag2Layout.setLayoutParams(linPar);
        flag3Layout.setLayoutParams(linPar);
        flag4Layout.setLayoutParams(linPar);
        flag5Layout.setLayoutParams(linPar);
        flag6Layout.setLayoutParams(linPar);
        flag7Layout.setLayoutParams(linPar);

        ImageView flag0Image = new ImageView(this.getBaseActivity());
        flag0Image.setImageResource(R.drawable.fail);
        ImageView flag1Image = new ImageView(this.getBaseActivity());
        flag1Image.setImageResource(R.drawable.fail_this_cycle);
        ImageView flag2Image = new ImageView(this.getBaseActivity());
        flag2Image.setImageResource(R.drawable.pending);
        ImageView flag3Image = new ImageView(this.getBaseActivity());
        flag3Image.setImageResource(R.drawable.confirmed);
        ImageView flag4Image = new ImageView(this.getBaseActivity());
        flag4Image.setImageResource(R.drawable.not_completed);
        ImageView flag5Image = new ImageView(this.getBaseActivity());
        flag5Image.setImageResource(R.drawable.fail_since_last_clear);
        ImageView flag6Image = new ImageView(this.getBaseActivity());
        flag6Image.setImageResource(R.drawable.not_completed_this_cycle);
        ImageView flag7Image = new ImageView(this.getBaseActivity());
        flag7Image.setImageResource(R.drawable.mil_requested);

        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(),30), GlobalFunctions.getDIP(this.getBaseActivity(), 15)));
        imageLP.setMargins(0,GlobalFunctions.getDIP(this.getBaseActivity(), 5),0,0);
        flag0Image.setLayoutParams(imageLP);
        flag1Image.setLayoutParams(imageLP);
        flag2Image.setLayoutParams(imageLP);
        flag3Image.setLayoutParams(imageLP);
        flag4Image.setLayoutParams(imageLP);
        flag5Image.setLayoutParams(imageLP);
        flag6Image.setLayoutParams(imageLP);
        flag7Image.setLayoutParams(imageLP);

        TextView flag0Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(0, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag1Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(1, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag2Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(2, this.getBaseActivity()) + "*", LabelStyle.STANDARD);
        TextView flag3Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(3, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag4Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(4, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag5Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(5, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag6Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(6, this.getBaseActivity()), LabelStyle.STANDARD);
        TextView flag7Label = GlobalFunctions.createLabel(this.getBaseActivity(), GlobalFunctions.getStatusByteString(7, this.getBaseActivity()), LabelStyle.STANDARD);

        flag0Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag1Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag2Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5),0, 0, 0);
        flag3Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag4Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag5Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag6Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);
        flag7Label.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), 0, 0, 0);

        LinearLayout.LayoutParams labelLP = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        flag0Label.setLayoutParams(labelLP);
        flag1Label.setLayoutParams(labelLP);
        flag2Label.setLayoutParams(labelLP);
        flag3Label.setLayoutParams(labelLP);
        flag4Label.setLayoutParams(labelLP);
        flag5Label.setLayoutParams(labelLP);
        flag6Label.setLayoutParams(labelLP);
        flag7Label.setLayoutParams(labelLP);


        flag0Layout.addView(flag0Image);
        flag0Layout.addView(flag0Label);
        flag1Layout.addView(flag1Image);
        flag1Layout.addView(flag1Label);
        flag2Layout.addView(flag2Image);
        flag2Layout.addView(flag2Label);
        flag3Layout.addView(flag3Image);
        flag3Layout.addView(flag3Label);
        flag4Layout.addView(flag4Image);
        flag4Layout.addView(flag4Label);
        flag5Layout.addView(flag5Image);
        flag5Layout.addView(flag5Label);
        flag6Layout.addView(flag6Image);
        flag6Layout.addView(flag6Label);
        flag7Layout.addView(flag7Image);
        flag7Layout.addView(flag7Label);


        infoLayout.addView(description);
        infoLayout.addView(flag0Layout);
        infoLayout.addView(flag1Layout);
        infoLayout.addView(flag2Layout);
        infoLayout.addView(flag3Layout);
        infoLayout.addView(flag4Layout);
        infoLayout.addView(flag5Layout);
        infoLayout.addView(flag6Layout);
        infoLayout.addView(flag7Layout);

        TextView space = GlobalFunctions.createLabel(this.getBaseActivity(), getResources().getString(R.string.fault_about), LabelStyle.STANDARD);
        space.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), GlobalFunctions.getDIP(this.getBaseActivity(),10), 0, 0);
        infoLayout.addView(space);


        // Padding is 5dp on the left and top and 10dp on the right, none at the bottom.
        infoLayout.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(),5), GlobalFunctions.getDIP(this.getBaseActivity(),5), GlobalFunctions.getDIP(this.getBaseActivity(),10), 0);


        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");
        // The dialog has a single CONTINUE-style button whose handler only logs the press.
        CustomDialog dialog = new CustomDialog(this.getBaseActivity(), infoLayout, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
        });
        dialog.create();

    }

    /*
    Protocol Listener Methods
     */
    @Override
    public void notifyListener(GapQueryData data) {
        // Two phases are handled. On QUERY_STATE_DONE for request 18 or 7 the task HUD is shown
        // (once, through isShowingHUD). On QUERY_STATE_TASK_DONE the task id set by clear,
        // clearAll or reloadFaults decides the next step. Trace for a clear: task 18 shows the
        // HUD, finishes with success, reloadFaults starts task 7, whose query shows the HUD again
        // because isShowingHUD was reset, and its task end calls doneWithFaultsHUD.
        int currentTask = -1;
        if(data.getQueryState() == GapQueryData.QUERY_STATE_DONE){
            if(data.getRequest() == 18){
                showHUDIfNeeded();
            }
            if(data.getRequest() == 7){
                showHUDIfNeeded();
            }
        }
        if(data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            isShowingHUD = false;
            // currentTask stays -1 unless a task has finished, and any other id than 18 or 7
            // leaves the fragment unchanged.
            currentTask =  GapProtocolModel.taskId();
            if(currentTask == 18){
                // A successful clear is followed by a fresh fault read instead of ending the task;
                // a failed clear ends it at once.
                if(GapProtocolModel.success()){
                    reloadFaults();
                } else{
                    doneWithFaultsHUD();
                }
            }
            if(currentTask == 7){
                doneWithFaultsHUD();
            }
        }
    }

    /*
    CarData Delegate Methods
     */
    @Override
    public void notifyCar(CarEvent value) {
        // Returns early without a view, since the list views are not attached then. Both adapters
        // are refreshed whatever the mode, because their counts are read live from the model.
        if(value == CarEvent.ECU_FOUND || value == CarEvent.FAULT_CHANGED || value == CarEvent.FILTER_CHANGED){
                if (this.getView() == null) {
                    return;
                }
                // Only a fault change copies the stored filter back into the search box; ECU_FOUND
                // and FILTER_CHANGED only redraw.
                if (value == CarEvent.FAULT_CHANGED && !ignoreSelf) {

                    String filter;
                    if (viewMode == FaultViewMode.ONE_ECU) {
                        filter = CarDataModel.getSharedInstance().getFilter("secondaryFilter");
                    } else {
                        filter = CarDataModel.getSharedInstance().getMainFilter();
                    }
                    searchView.setText(filter);
                }

                // Invalidating and re-laying out the root view lets the layout pick up size
                // changes before the lists redraw.
                getView().invalidate();
                getView().requestLayout();

                adapter.notifyDataSetChanged();
                table.invalidateViews();
                adapterAll.notifyDataSetChanged();
                tableAll.invalidateViews();

        }

        // Asks the model for its fault counter when it reports that a fault clear is available.
        if(value == CarEvent.CLEAR_FAULT_AVAILABLE){
            CarDataModel.getSharedInstance().getFaultCounter();
        }
    }

    /*
    Private Methods
     */
    private void showHUDIfNeeded()
    {
        // Passes this fragment to the activity together with HUDMode.TASK when showing the HUD.
        if(!isShowingHUD) {
            isShowingHUD = true;
            this.getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        }
    }

    /**
     * Ends a fault read or clear run: clears the flag set by reloadFaults and allows the HUD to
     * show again. On phones in ONE_ECU mode, if the selected ECU has no faults left that pass the
     * filter, it goes back to FaultFragment. A search text that hides every fault also counts as
     * empty here.
     */
    private void doneWithFaultsHUD()
    {
        // Reset that we are reading specific ecu faults
        CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
        isShowingHUD = false;
        //If there are no faults and intent is ONE_ECU, we should go back to fault screen. (Only Smart-Phone)
        if(viewMode == FaultViewMode.ONE_ECU && CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().size() == 0 && getBaseActivity().getModel() == BaseModel.PHONE){
            getBaseActivity().switchFragment(new FaultFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
    }

    /**
     * Order of steps: the selected ECU's local faults are removed and FAULT_CHANGED broadcast
     * first so the lists empty at once, then the clear query is sent for that ECU's id, then task
     * id 18 is set so notifyListener can tell the clear's completion from a reload's.
     */
    private void clear(){
        // Remove faults from the selected Ecu
        CarDataModel.getSharedInstance().getSelectedEcu().removeFaults();
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.FAULT_CHANGED);

        // Send Custom faultQuery using the EcuId.
        GapProtocolModel.clearFaultsForEcu(CarDataModel.getSharedInstance().getSelectedEcu().getEcuId(), this);
        GapProtocolModel.setTaskId(18);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    /**
     * Unlike clear, it removes faults for all ECUs, broadcasts no FAULT_CHANGED and refreshes both
     * lists directly. It passes -1 instead of an ECU id and uses the same task id 18, so its
     * completion goes through the same branch in notifyListener.
     */
    private void clearAll(){
        // Remove faults from Ecu(s)
        CarDataModel.getSharedInstance().removeFaults();
        // Send clearFaultQuery
        GapProtocolModel.clearFaultsForEcu(-1, this);
        GapProtocolModel.setTaskId(18);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        adapterAll.notifyDataSetChanged();
        tableAll.invalidateViews();
    }

    /**
     * The flag set here is reset to false by doneWithFaultsHUD when the run ends. Task id 7 makes
     * notifyListener call doneWithFaultsHUD when this read completes.
     */
    private void reloadFaults() {
        // Say that we are reading specific ECU faults (instead of all ECUs)
        CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
        // Send faultQuery
        GapProtocolModel.request(7,this);
        GapProtocolModel.setTaskId(7);
    }

    /*
    TableView Adapter
     */
    private class FaultSelectionAdapter extends BaseAdapter {

        /**
         * Flat-list adapter over the selected ECU's filtered faults, read from the model on each
         * call.
         */
        Context ctx;
        private FaultSelectionAdapter(Context context) {
            super();
            this.ctx = context;
        }

        @Override
        public int getCount() {
            // With no ECUs the count is 0, so getSelectedEcu is not read, and getItem and getView
            // are not asked for any row.
            if(!CarDataModel.getSharedInstance().getEcusF().isEmpty()){
                return  CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().get(position).getFormattedFaultName();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fault and its ECU are looked up again on each call, so a redraw always shows the
            // model's current filtered list.
            FaultData fault = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().get(position);
            EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();


            // New rows wrap a CellFaultView in a CellView; recycled rows come from this adapter
            // too, so the casts below hold.
            if(convertView == null){
                CellFaultView faultCell = new CellFaultView(ctx);
                convertView = new CellView(ctx, faultCell, true);

            }

            //update labels
            CellView cell = (CellView)convertView;
            CellFaultView faultCell = (CellFaultView)cell.getInnerView();


            faultCell.setFault(fault, ecu);
            // Passing the position and the row count lets the cell know where it sits in the list.
            cell.updateCell(position, getCount());
            return convertView;
        }
    }

    /**
     * Grouped adapter: each group is one ECU from getEcusF and its children are that ECU's
     * filtered faults, both read from the model on every call.
     */
    private class FaultSelectionAdapterAll extends CustomExpandableListAdapter {
        private final Context ctx;
        private FaultSelectionAdapterAll(Context context){
            super();
            ctx = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            FaultData fault = CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
            return fault.getFormattedFaultName();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Group and child positions index straight into the model's lists, so they must match
            // the counts most recently reported by getGroupCount and getChildrenCount.
            FaultData fault = CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
            EcuData ecu = CarDataModel.getSharedInstance().getEcusF().get(groupPosition);


            if(convertView == null){
                CellFaultView faultCell = new CellFaultView(ctx);
                convertView = new CellView(ctx, faultCell, true);
            }

            //update labels
            CellView cell = (CellView)convertView;
            CellFaultView faultCell = (CellFaultView)cell.getInnerView();


            faultCell.setFault(fault, ecu);
            // The cell gets its position within its own group and that group's size, not its place
            // in the whole list.
            cell.updateCell(childPosition, getChildrenCount(groupPosition));
            return convertView;


        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getEcuName();
        }

        @Override
        public int getGroupCount() {
            return CarDataModel.getSharedInstance().getEcusF().size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group headers are title-style CellViews created once and reused.
            if(convertView == null){
                convertView = new CellView(ctx, CellViewType.TITLE, false);
            }

            EcuData ecu = CarDataModel.getSharedInstance().getEcusF().get(groupPosition);
            CellView cell = (CellView)convertView;
            cell.setPrimaryLabel(ecu.getEcuName());


            // Keep every ECU group expanded
            ExpandableListView lv = (ExpandableListView)parent;
            // Expanding the group every time its header is drawn means a group collapsed by a tap
            // opens again on the next redraw.
            lv.expandGroup(groupPosition);


            return convertView;
        }
    }
}
