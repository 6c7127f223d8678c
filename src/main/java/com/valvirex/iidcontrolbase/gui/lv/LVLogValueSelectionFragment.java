/*
 * Lists the selected live values the current user may access and lets the user tick which ones
 * appear in the log. Each tap toggles a value's isShownInLog flag, but the count of shown values
 * stays between one and eight. After a tap, the identifiers of the shown values are written to
 * lvSelection.txt, and auto-selection is turned off on the selected log. Listeners then receive
 * LV_SELECTION_CHANGED. The fragment registers with CarDataModel while alive and hides the list
 * whenever logging for save is active, rechecking this on LOGS_LOADED.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;

public class LVLogValueSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener
{
    private ListView table;
    private TextView mainLabel;
    private ImageView image;
    private LVSelectionAdapter adapter;
    /**
     * Read from the "inSliderView" argument; when true, backAllowed returns true at once and skips
     * all device-model handling.
     */
    private boolean isInSlider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        // Set context
        setBaseActivity((BaseActivity) getActivity());

        // Eventually sets the view name
        setViewName(getResources().getString(R.string.live_value_select));

        // getArguments() must be non-null here; a bundle without the key gives false.
        isInSlider = getArguments().getBoolean("inSliderView");

        // Prepare layout
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LVSelectionAdapter(getBaseActivity());
        // Zero height with weight 1 makes the list fill all vertical space left in the layout.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        // In multiple-choice mode the ListView keeps its own checked state per row, and the code
        // keeps it in step with each value's isShownInLog flag.
        table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // The position indexes the adapter's access-filtered list, which can be shorter
                // than getSelectedLiveValues().
                ValueData val = (ValueData) adapter.getItem(position);

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + val.getName());

                int count = numberOfValuesSelected();

                // Keep at least one and at most eight values shown in the log
                if ((count == 1) && val.isShownInLog()){
                    // The ListView has already flipped this row's check on click, so setting it
                    // back undoes the tap. For example, with count 1, tapping the only shown value
                    // leaves it checked and shown.
                    table.setItemChecked(position, true);
                } else if  ((count == 8) && !val.isShownInLog()) {
                    // With eight values already shown, tapping an unshown one removes the check
                    // the ListView just added, and the flag stays false.
                    table.setItemChecked(position, false);
                } else {
                    // The flag now matches the check state the ListView set on click.
                    val.setShownInLog(!val.isShownInLog());

                    ExtraFileData fileData = new ExtraFileData("lvSelection.txt");
                    ArrayList<String> ids = new ArrayList<>();
                    // Identifiers are rebuilt from all selected live values, in list order,
                    // including any the adapter filtered out for access.
                    for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()){
                        if (value.isShownInLog()){
                            ids.add(value.getPermanentIdentifier().generateBase64ID());
                        }
                    }

                    // For three shown values the file holds their three base64 IDs joined as
                    // "a|b|c".
                    String data = TextUtils.join("|", ids);
                    GlobalFunctions.saveFileAsString(fileData.getFile(), data);
                    // A manual change marks the selected log as no longer auto-selected.
                    CarDataModel.getSharedInstance().getSelectedLog().setAutoSelected(false);

                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
                }
            }
        });

        // The ListView starts with no rows checked, so the initial checks are copied from each
        // value's flag.
        for (int i = 0; i < adapter.getCount(); i++){
            ValueData value = (ValueData) adapter.getItem(i);

            if (value.isShownInLog()){
                table.setItemChecked(i, true);
            }

        }

        hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());

        adapter.notifyDataSetChanged();
        table.invalidateViews();

        // Add views
        mainLayout.addView(table);

        // Finalize fragment
        return finalizeFragment(mainLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity().isRebooting())
        {
            // Ignore system requested recreation
            return;
        }

        getView().invalidate();
        getView().requestLayout();

        // The adapter's element list is fixed at construction, so this only redraws the same rows
        // with current data.
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }


    /**
     * Gap query results are not used here; onBeingKilled still removes any queries registered for
     * this listener.
     */
    @Override
    public void notifyListener(GapQueryData gapQueryData)
    {
    }


    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        // Registration lets LOGS_LOADED reach notifyCar; it is undone in onBeingKilled.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void notifyCar(CarEvent event)
    {
        if (event == CarEvent.LOGS_LOADED)
        {
            hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());
            // getView() is checked because the fragment may have no view when the event is
            // delivered.
            if (getView() != null)
            {
                getView().invalidate();
                getView().requestLayout();
            }
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        BaseBackAction action;

        // While logging for save, back returns CONTINUE and the view mode is left unchanged.
        if (CarDataModel.getSharedInstance().isLoggingForSave())
        {
            // Ignore
            action = BaseBackAction.CONTINUE;
        }
        else
        {
            // On a non-phone model in edit-favorites mode, back first switches the mode to viewing
            // logs.
            if (getBaseActivity().getModel() != BaseModel.PHONE && CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
            {
                CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
            }

            action = BaseBackAction.SWITCH_EMPTY;
        }
        return action;
    }

    @Override
    public boolean backAllowed() {
        boolean backAllowed = true;

        if (isInSlider){
            return true;
        }

        // On a phablet, this calls bottomOnScreen(false) and still allows back.
        if (getBaseActivity().getModel() == BaseModel.PHABLET)
        {
            getBaseActivity().bottomOnScreen(false);
        }

        if (getBaseActivity().getModel() == BaseModel.PHONE)
        {
            // Go back to log selection
            getBaseActivity().switchFragment(new LVLogSelectionFragment(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            CarDataModel.getSharedInstance().removeListener(this);
            backAllowed = false;
        }
        return backAllowed;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        // The previous fragment is ECU selection
        return new LVEcuSelectionFragment();
    }


    private void hideViewsForLogging(boolean isLogging)
    {
        // Only the list is toggled; GONE removes it from the layout entirely rather than leaving
        // blank space.
        if (isLogging)
        {
            // Hide everything
            table.setVisibility(View.GONE);

        }
        else {
            table.setVisibility(View.VISIBLE);
        }

    }

    /* Helpers */
    private class LVSelectionAdapter extends BaseAdapter {
        private final Context ctx;
        /**
         * Built once in the constructor and never refreshed, so later changes to the selected
         * values appear only when a new adapter is created.
         */
        private final ArrayList<ValueData> elements;


        private LVSelectionAdapter(Context context)
        {
            ctx = context;
            elements = new ArrayList<>();

            for (ValueData v : CarDataModel.getSharedInstance().getSelectedLiveValues())
            {
                // Filter out values not available to the user
                if (v.hasAccess(WebDataModel.getSharedInstance().getUser()))
                {
                    elements.add(v);
                }
            }
        }

        public int getCount()
        {
            return elements.size();
        }

        public Object getItem(int position)
        {
            return elements.get(position);
        }

        public long getItemId(int position)
        {
            // The click handler works by position, so a constant id is enough.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Recycled cells are reused; new ones wrap a CellValueView, which the cast below
                // relies on.
                convertView = new CellView(ctx, new CellValueView(ctx), true);
            }

            ValueData valueData = elements.get(position);


            CellView cellView = (CellView) convertView;
            CellValueView cellValueView = (CellValueView) cellView.getInnerView();

            cellValueView.setData(valueData);
            cellView.updateCell(position, getCount());

            return convertView;
        }
    }

    /**
     * Counts across all selected live values, not just the adapter's rows, so the one-to-eight
     * limit covers values hidden for access too.
     */
    private int numberOfValuesSelected(){
        int count = 0;
        for (ValueData valueData : CarDataModel.getSharedInstance().getSelectedLiveValues()){
            if (valueData.isShownInLog()){
                count++;
            }
        }
        return count;
    }

}
