/*
 * Shows the live values of the model's selected ECU as a checkable expandable list, filtered by
 * the model's "secondaryFilter" text, and lets the user pick values for logging or, in
 * favorites-edit mode, add them to or remove them from the selected favorite. setTableContent
 * builds the filtered data from the CarDataModel singleton, either as named groups in pathfinder
 * resolution mode or as one unnamed group, and hands it to the inner adapter, which reads each
 * row's check state from its ValueData. A child click changes the selection through
 * GapProtocolModel or the favorite and then fires a CarEvent; notifyCar handles those events,
 * including the ones this fragment fires itself, by resetting triggers of a newly added value and
 * refreshing the title and list. The fragment registers as a car listener in onResume and
 * unregisters in onPause, and setTabItems rebuilds the bottom toolbar from the selection count,
 * view mode, device model, orientation and app setting.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.ValueDataGroup;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.map.MapValueSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

//GapProtocolListener refreshes the table when a query response arrives
//CarDataListener is for filter change and logging state
public class LVSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener
{
    /**
     * Expandable list of live values; with CHOICE_MODE_MULTIPLE its check marks are set explicitly
     * from ValueData.isSelected() in the click handler and in the adapter's view methods.
     */
    private ExpandableListView table;
    /**
     * Raised only while searchViewTextChanged fires FILTER_CHANGED, so that notifyCar does not
     * write the same filter text back into the search box if the event reaches this fragment
     * during that call.
     */
    private boolean ignoreSelf = false;
    /**
     * Holds the current filtered values and groups; replaced as a whole by setTableContent on
     * every filter change.
     */
    private LVSelectionAdapter adapter;
    private CustomSearchBox searchView;
    private TextView titleLabel;
    /**
     * Bottom toolbar whose buttons are removed and re-added on every setTabItems call.
     */
    private ToolBarView tab;

    //number of selected live values, current and last handled
    private int selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
    /**
     * lastSelectedValues lags behind selectedValues until notifyCar handles LV_SELECTION_CHANGED;
     * the gap between the two is how a newly added value is detected.
     */
    private int lastSelectedValues = CarDataModel.getSharedInstance().liveValuesCount();

    /**
     * Takes its title from the selected ECU's name at construction, so an ECU must already be
     * selected when this fragment is created.
     */
    public LVSelectionFragment()
    {
        this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //setup the fragment
        this.setBaseActivity((BaseActivity) this.getActivity());
        // The name is set again here because the view can be created later than the constructor
        // ran, and the selected ECU is read again at that point.
        this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //table view
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        this.adapter = new LVSelectionAdapter(getBaseActivity());

        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        this.setTabItems();
        this.searchView = this.setSearchBox(getResources().getString(R.string.lv_search_placeholder));
        // Restores the filter text kept in the model, so returning to this screen keeps the
        // previous search.
        this.searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));
        this.titleLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.TABLE_HEADER);
        // Outside favorites mode the title shows the selection count against the cap, e.g. a count
        // of 3 gives "(3/" followed by MAX_SELECTED and ")"; in favorites mode it shows only the
        // size of the selected favorite.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
        {
            this.titleLabel.setText(String.format(Locale.getDefault(),"%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), CarDataModel.MAX_SELECTED));
        }
        else
        {
            this.titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
        }
        this.table = GlobalFunctions.createExpandableListView(getBaseActivity());

        // Zero height with weight 1 lets the list take all space left between the title label and
        // the toolbar.
        this.table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        this.table.setAdapter(this.adapter);
        this.table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Handles a tap on a value row: resolves the ValueData, updates either the favorite or the
        // logging selection, then syncs the row's check mark and the toolbar.
        this.table.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {

            EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
            ValueData value;

            // In pathfinder resolution mode children are indexed within their group; otherwise
            // there is one group and the child index points straight into the flat filtered list.
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                ValueDataGroup group = adapter.filteredLVGroups.get(groupPosition);
                value = group.getValues().get(childPosition);
            }
            else
            {
                value = adapter.filteredLiveValues.get(childPosition);
            }

            //in view mode 0 the full data becomes the displayed data
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING)
            {
                value.setData(value.getFullData());
                value.setSummerizedData(value.getFullData());
            }

            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + value.getName());

            // Favorites mode only flips the value's selected flag and mirrors it into the selected
            // favorite; nothing is sent through GapProtocolModel and the selection count is not
            // checked.
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
            {
                value.setSelected(!value.isSelected());
                //if selected we add to selected favorites
                if (value.isSelected())
                {
                    CarDataModel.getSharedInstance().getSelectedFavorite().addValue(value);
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_ADDED);
                }
                else
                {
                    CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(value);
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
                }
                // The favorite file is written after every single add or remove, so each tap is
                // persisted.
                CarDataModel.getSharedInstance().saveFavoriteFile();
            }
            else
            {
                // Because && binds tighter than ||, this reads as (below the cap and not selected
                // and (type bit 2 clear or isFourValueSelectedTwice false)) or already selected,
                // so deselecting is always allowed while selecting is held to the cap and the
                // bit-2 rule.
                if (selectedValues < CarDataModel.MAX_SELECTED && !value.isSelected() && ((value.getValueType() & 2) <= 0 || !CarDataModel.getSharedInstance().isFourValueSelectedTwice()) || value.isSelected())
                {
                    if ((value.getValueType() & 2) > 0 && selectedValues + 1 > CarDataModel.MAX_SELECTED && !value.isSelected())
                    {
                        int flatPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

                        table.setItemChecked(flatPos, false);
                        return false;
                    }

                    //pause logging and update the values
                    CarDataModel.getSharedInstance().pauseLogging();
                    GapProtocolModel.toggleSelectionForLiveValue(value, ecu, getLVSelection(), getActivity());
                    selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
                    // selectedValues is already updated at this point, so notifyCar sees it above
                    // lastSelectedValues after an addition and resets that value's triggers.
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
                }
                else if ((value.getValueType() & 2) > 0 && CarDataModel.getSharedInstance().isFourValueSelectedTwice())
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Warning invalid selection");
                    // show dialog for wrong selection
                    CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.live_value_invalid_title), getResources().getString(R.string.live_value_invalid_text), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string), v12 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));

                    dialog.create();

                }
            }

            // Also covers the case where neither branch ran, e.g. the cap is reached for a value
            // with bit 2 clear: value.isSelected() is still false, so the row's check mark is
            // cleared.
            int flatPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

            table.setItemChecked(flatPos, value.isSelected());
            // The toolbar depends on the count, e.g. it appears with the first selection and
            // disappears when the count falls back to 0.
            this.setTabItems();
            return false;
        });

        // While logging for save, search, title, list and toolbar are all hidden, except in the
        // GAP Flasher app.
        this.hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave() && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"));
        // Content must be set before expanding groups, since openAllCategories reads the adapter's
        // group list.
        this.setTableContent();
        this.openAllCategories();
        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();

        // Fixed toolbar height of 44 dp, converted to pixels for the current screen density.
        this.tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        this.tab.setGravity(Gravity.END);
        mainLayout.addView(this.searchView);
        mainLayout.addView(this.titleLabel);
        mainLayout.addView(this.table);
        mainLayout.addView(this.tab);

        return this.finalizeFragment(mainLayout);
    }

    /**
     * Only phablets rebuild the toolbar on rotation, because their View button depends on
     * landscape orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (this.getBaseActivity().getModel() == BaseModel.PHABLET)
        {
            this.setTabItems();
        }
    }

    /**
     * Re-registers as car listener, since onPause removes it, and refreshes search text, list and
     * toolbar in case the model changed while paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        //nothing to do while the activity is rebooting
        if (getBaseActivity().isRebooting())
        {
            return;
        }
        CarDataModel.getSharedInstance().addListener(this);
        this.searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));

        if (this.getView() != null)
        {
            this.getView().invalidate();
            this.getView().requestLayout();
        }

        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
        this.setTabItems();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        //stop listening to car data while paused
        CarDataModel.getSharedInstance().removeListener(this);
    }

    /**
     * Clears the shared filter so the next instance starts unfiltered, and drops any pending
     * protocol queries that would call back into this fragment.
     */
    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();

        CarDataModel.getSharedInstance().setFilter("secondaryFilter", "");
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * Reacts to car events: refreshes on logging, availability and filter changes; resets triggers
     * and the title after selection changes; updates the favorite count after favorite changes.
     */
    @Override
    public void notifyCar(CarEvent event)
    {
        //logging state, available values or filter changed: refresh the views
        if (event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED)
        {
            // Only a filter change rebuilds the table data; the other events just re-evaluate
            // visibility and redraw.
            if (event == CarEvent.FILTER_CHANGED)
            {
                if (!this.ignoreSelf)
                {
                    this.searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));
                }

                this.setTableContent();
                this.openAllCategories();
            }

            this.hideViewsForLogging((CarDataModel.getSharedInstance().isLoggingForSave()) && !(GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")));
            if (this.getView() != null)
            {
                this.getView().invalidate();
                this.getView().requestLayout();
            }
            this.adapter.notifyDataSetChanged();
            this.table.invalidateViews();
        }

        //if event is LV then we remove the triggers from values
        if (event == CarEvent.LV_SELECTION_CHANGED)
        {
            //reset the triggers of the newly selected value
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
            {
                // Triggers are reset only when the count grew since the last handled event, e.g.
                // last 2 and now 3 means one value was added; a removal or no change skips the
                // reset.
                if (this.lastSelectedValues < this.selectedValues)
                {
                    // Takes the entry at index selectedValues - 1, the last one in the model's
                    // selected list, as the newly added value.
                    ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(selectedValues - 1);
                    // Trigger maps are keyed by the value name followed by an index 0 to 3, e.g. a
                    // value named X has keys X0 to X3; Locale.CANADA keeps the digits ASCII.
                    // Missing keys give null and are skipped.
                    for (int i = 0; i < 4; i++)
                    {
                        TriggerData starttrigger = CarDataModel.getSharedInstance().getStartTriggerList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));
                        TriggerData stoptrigger = CarDataModel.getSharedInstance().getStopTriggerList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));
                        TriggerData buzztrigger = CarDataModel.getSharedInstance().getBuzzList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));

                        if (starttrigger != null)
                        {
                            starttrigger.setTrigger(-1);
                        }
                        if (stoptrigger != null)
                        {
                            stoptrigger.setTrigger(-1);
                        }
                        if (buzztrigger != null)
                        {
                            buzztrigger.setTrigger(-1);
                        }
                    }
                    // The trigger file is saved and TRIGGER_SAVED is fired whenever a value was
                    // added, even if none of its keys had a trigger.
                    CarDataModel.getSharedInstance().saveTriggerFile();
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
                }

                // Both counters are synced to the model here, so the next event compares against
                // the current count.
                this.lastSelectedValues = this.selectedValues = CarDataModel.getSharedInstance().liveValuesCount();

                this.titleLabel.setText(String.format(Locale.getDefault(),"%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), this.selectedValues, CarDataModel.MAX_SELECTED));
                this.adapter.notifyDataSetChanged();
                this.table.invalidateViews();
                // hasClearedLVs is set by resetSelection; it is consumed here by invalidating the
                // root view once and clearing the flag.
                if (CarDataModel.getSharedInstance().isHasClearedLVs())
                {
                    if (this.getView() != null)
                    {
                        this.getView().invalidate();
                    }
                    CarDataModel.getSharedInstance().setHasClearedLVs(false);
                }
            }
        }

        if (event == CarEvent.LV_FAVORITE_ADDED || event == CarEvent.LV_FAVORITE_REMOVE)
        {
            // Keeps selectedValues in step with the model after favorite edits, since
            // favorites-mode clicks do not update it.
            this.selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
            this.titleLabel.setText(String.format(Locale.getDefault(),"%s (%d)", getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));

            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    /**
     * Called by the protocol model for queries this fragment is registered for; the list is
     * redrawn only for a positive response and other query states are ignored.
     */
    @Override
    public void notifyListener(GapQueryData query)
    {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE)
        {
            this.adapter.notifyDataSetChanged();
            this.table.invalidateViews();
        }
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // While logging for save, back returns CONTINUE and this method changes nothing.
        if (CarDataModel.getSharedInstance().isLoggingForSave())
        {
            return BaseBackAction.CONTINUE;
        }

        //if we are in favorites mode we switch
        if (getBaseActivity().getModel() != BaseModel.PHONE && CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
        {
            CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        }

        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * Decides whether the base activity handles the back step itself; on phones this method
     * performs the navigation and returns false.
     */
    @Override
    public boolean backAllowed()
    {
        //GAP Flasher deselects all live values when leaving
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
        {
            // In GAP Flasher every selected live value is toggled off one at a time, always taking
            // index 0, until the model's selected list is empty.
            while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
            {
                GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
            }
        }

        if (this.getBaseActivity().getModel() == BaseModel.PHABLET)
        {
            this.getBaseActivity().bottomOnScreen(false);
        }

        // On phones the ECU selection fragment is shown directly and the listener is removed right
        // away, so no car events reach this fragment during the switch.
        if (getBaseActivity().getModel() == BaseModel.PHONE)
        {
            getBaseActivity().switchFragment(new LVEcuSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            CarDataModel.getSharedInstance().removeListener(this);
            return false;
        }

        return true;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return new LVEcuSelectionFragment();
    }

    /**
     * Called for each change of search text: stores it as the shared filter, rebuilds and redraws
     * the list, then tells other listeners about the change.
     */
    @Override
    public void searchViewTextChanged(String text)
    {
        //persist the filter in the model
        CarDataModel.getSharedInstance().setFilter("secondaryFilter", text);

        //set the table content with the new filter
        this.setTableContent();

        //refresh and reload the table
        adapter.notifyDataSetChanged();
        table.invalidateViews();

        //notify delegate to consume this new filter
        this.ignoreSelf = true;
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
        this.ignoreSelf = false;
    }

    //actions on the bottom toolbar

    private void viewValues()
    {
        if (this.getBaseActivity().getModel() != BaseModel.PHONE)
        {
            this.getBaseActivity().bottomOnScreen(true);
        }
        else
        {
            LVDisplayFragment nextFragment = new LVDisplayFragment();
            nextFragment.setViewingLiveValues(true);
            getBaseActivity().switchFragment(nextFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    /**
     * Clears the whole selection of the current ECU, either from the selected favorite or from the
     * logging selection depending on view mode, and rebuilds the toolbar.
     */
    private void resetSelection()
    {
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
        {
            // Only values of the selected ECU are unselected and removed from the favorite, and a
            // single LV_FAVORITE_REMOVE is fired after the loop.
            for (ValueData value : CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues())
            {
                //everything that is selected unselect
                if (value.isSelected())
                {
                    value.setSelected(false);
                    CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(value);
                }
            }
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);

            CarDataModel.getSharedInstance().saveFavoriteFile();
        }
        else
        {
            // Walks the ECU's value list by index and toggles every value that is in the model's
            // selected list, so each selected value of this ECU is turned off once.
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues().size(); i++)
            {
                ValueData value = CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues().get(i);
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value))
                {
                    GapProtocolModel.toggleSelectionForLiveValue(value, null, null, getActivity());
                }
            }

            if (this.getBaseActivity().getModel() == BaseModel.PHABLET)
            {
                this.getBaseActivity().bottomOnScreen(false);
            }

            // The flag and LV_SELECTION_CHANGED make notifyCar resync both counters, update the
            // title and invalidate the root view.
            CarDataModel.getSharedInstance().setHasClearedLVs(true);
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
        }

        this.setTabItems();
    }

    /**
     * Rebuilds all toolbar buttons: Reset whenever the count is non-zero, View and Trigger only
     * under the conditions below, and Control in GAP Flasher when controllable values are
     * selected.
     */
    private void setTabItems()
    {
        this.tab.removeAllButtons();

        // Uses the fragment's cached count, not the model, so the toolbar follows the last value
        // stored by the click handler or notifyCar.
        if (this.selectedValues != 0)
        {
            this.tab.setVisibility(View.VISIBLE);

            Button viewValues = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
            Button reset = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.reset), ButtonStyle.TEXT);
            Button triggers = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.trigger_string), ButtonStyle.TEXT);

            viewValues.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");

                    viewValues();
                }
            });

            reset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reset");

                    resetSelection();
                }
            });

            triggers.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                    //we need at least 1 element for trigger support
                    if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                    {
                        getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                    }
                }
            });

            // View is added only outside favorites mode, and only on phones or on phablets in
            // landscape.
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
            {
                if (getBaseActivity().getModel() == BaseModel.PHONE || (getBaseActivity().getModel() == BaseModel.PHABLET && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                {
                    this.tab.addButton(viewValues);
                }
            }

            this.tab.addButton(reset);

            // Trigger is added only outside GAP Flasher, on phones, outside favorites mode, and
            // with at least one selected value.
            if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher"))
            {
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0 && CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
                {
                    if (getBaseActivity().getModel() == BaseModel.PHONE)
                    {
                        this.tab.addButton(triggers);
                    }
                }
            }

        }
        else
        {
            this.tab.setVisibility(View.GONE);
        }

        // In GAP Flasher, a selected value from the snowmobile display array with a non-zero
        // interval adds Control and makes the toolbar visible even when the count is 0.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher"))
        {
            ArrayList<ValueData> controllable = new ArrayList<>();
            for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray())
            {
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value) && value.getInterval() != 0)
                {
                    controllable.add(value);
                }
            }

            if (controllable.size() > 0)
            {
                Button sliders = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.control_string), ButtonStyle.TEXT);

                sliders.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Overrides");

                        viewSliders();
                    }
                });

                this.tab.addButton(sliders);
                this.tab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hiding also clears focus from the search box; showing again leaves toolbar visibility to
     * setTabItems instead of forcing it visible.
     */
    private void hideViewsForLogging(boolean hide)
    {
        if (hide)
        {
            this.searchView.clearFocus();
            this.searchView.setVisibility(View.GONE);
            this.titleLabel.setVisibility(View.GONE);
            this.table.setVisibility(View.GONE);
            this.tab.setVisibility(View.GONE);
        }
        else
        {
            this.searchView.setVisibility(View.VISIBLE);
            this.titleLabel.setVisibility(View.VISIBLE);
            this.table.setVisibility(View.VISIBLE);
            this.setTabItems();
        }
    }

    //GAP Flasher control slider fragment setup (selected values that can be controlled)
    private void viewSliders()
    {
        ArrayList<ValueData> trims = new ArrayList<>();
        for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray())
        {
            if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value) && value.getInterval() != 0 && value.hasAccess(WebDataModel.getSharedInstance().getUser()))
            {
                trims.add(value);
            }
        }

        if (trims.size() == 0)
        {
            return;
        }

        // The chosen values go to the map value selection fragment with sliders enabled, opened
        // from the right.
        MapValueSelectionFragment fragment = new MapValueSelectionFragment();
        fragment.setElements(trims);
        fragment.setHasSliders(true);

        getBaseActivity().switchFragment(fragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    /**
     * Rebuilds the adapter data from the ECU's filtered live values, and in pathfinder resolution
     * mode also its filtered groups.
     */
    private void setTableContent()
    {
        ArrayList<ValueData> filteredLVs = new ArrayList<>();
        ArrayList<ValueDataGroup> groups = new ArrayList<>();

        // The filtered values are copied into a new list, so the adapter does not share the list
        // object returned by the ECU.
        filteredLVs.addAll(CarDataModel.getSharedInstance().getSelectedEcu().getFilteredLiveValues());

        //set the filtered groups
        if (CarDataModel.getSharedInstance().isPathfinderResolution())
        {
            // Each group is rebuilt as a new ValueDataGroup holding only values that are also in
            // the filtered list, e.g. a group of 5 with 2 matches gives a group of 2, and a group
            // with no matches is left out.
            for(ValueDataGroup group : CarDataModel.getSharedInstance().getSelectedEcu().getFilteredLiveValuesGroups())
            {
                ValueDataGroup g = new ValueDataGroup();
                g.setGroupName(group.getGroupName());
                g.setOpened(true);
                for(ValueData value : group.getValues())
                {
                    if(filteredLVs.contains(value))
                    {
                        g.getValues().add(value);
                    }
                }
                if(g.getValues().size() > 0)
                {
                    groups.add(g);
                }
            }
        }

        adapter.setData(filteredLVs, groups);
    }

    //expands all categories
    private void openAllCategories()
    {
        if(CarDataModel.getSharedInstance().isPathfinderResolution())
        {
            for (int i = 0; i < this.adapter.filteredLVGroups.size(); i++)
            {
                this.table.expandGroup(i);
            }
        }
        else
        {
            this.table.expandGroup(0);
        }
    }

    /**
     * Serves the filtered data to the list: named groups in pathfinder resolution mode, otherwise
     * one untitled group holding every filtered value. Row check marks come from
     * ValueData.isSelected(), not from the list's own state.
     */
    private class LVSelectionAdapter extends CustomExpandableListAdapter
    {
        private final Context ctx;
        private ArrayList<ValueData> filteredLiveValues;
        private ArrayList<ValueDataGroup> filteredLVGroups;

        private LVSelectionAdapter(Context ctx)
        {
            super();
            this.ctx = ctx;
            this.filteredLiveValues = new ArrayList<>();
            this.filteredLVGroups = new ArrayList<>();
        }

        /**
         * Stores the given lists as they are; setTableContent passes new lists each time.
         */
        private void setData(ArrayList<ValueData> filteres, ArrayList<ValueDataGroup> filteredGroups)
        {
            this.filteredLiveValues = filteres;
            this.filteredLVGroups = filteredGroups;
        }

        @Override
        public int getGroupCount()
        {
            // Returns one group per filtered group in pathfinder resolution mode; otherwise
            // returns 1 for the single group, or 0 when no value matches the filter.
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                return this.filteredLVGroups.size();
            }
            else
            {
                if(this.filteredLiveValues.size() == 0)
                {
                    return 0;
                }
                return 1;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                return this.filteredLVGroups.get(groupPosition).getValues().size();
            }
            else
            {
                return this.filteredLiveValues.size();
            }
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                return this.filteredLVGroups.get(groupPosition);
            }
            // In flat mode there is no group object, so null is returned.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                return this.filteredLVGroups.get(groupPosition).getValues().get(childPosition);
            }
            else
            {
                return this.filteredLiveValues.get(childPosition);
            }
        }

        /**
         * Group rows show the group name plus the number of selected values in it, e.g. "Name
         * (2)", and are checked when that number is above 0; in flat mode the title stays empty
         * and the row unchecked.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            boolean groupCheck = false;

            if (convertView == null)
            {
                convertView = new CellView(ctx, CellViewType.TITLE, false);
            }

            String title = "";
            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                title = this.filteredLVGroups.get(groupPosition).getGroupName();
                int selectedValues = this.filteredLVGroups.get(groupPosition).numberOfSelectedValues();
                if (selectedValues > 0)
                {
                    groupCheck = true;
                    title = title.concat(String.format(Locale.CANADA, " (%d)", selectedValues));
                }
            }

            // The group's check state is set on the list through its flat position, each time the
            // group row is drawn.
            int groupFlatPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            table.setItemChecked(groupFlatPosition, groupCheck);

            ((CellView) convertView).setPrimaryLabel(title);

            return convertView;
        }

        /**
         * Value rows reuse a CellView with a value view and a favorite button on the right, and
         * are bound to the value at this position each time they are drawn.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            ValueData value;

            if (convertView == null)
            {
                convertView = new CellView(ctx, new CellValueView(ctx), new CellFavoriteButton(ctx), true);
            }

            if (CarDataModel.getSharedInstance().isPathfinderResolution())
            {
                value = this.filteredLVGroups.get(groupPosition).getValues().get(childPosition);
            }
            else
            {
                value = this.filteredLiveValues.get(childPosition);
            }

            CellView tempView = (CellView)convertView;
            tempView.setDisplayingRightView(true);

            CellValueView informationView = (CellValueView)tempView.getInnerView();
            CellFavoriteButton favoriteButton = (CellFavoriteButton)tempView.getRightView();

            informationView.setData(value);
            favoriteButton.setValue(value);

            // Passes the row index and child count, which the cell uses to lay itself out within
            // the group.
            tempView.updateCell(childPosition, this.getChildrenCount(groupPosition));

            int childPackedPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            // Syncs the list's check state to the model each time the row is drawn, so the marks
            // stay correct after the selection changes elsewhere.
            table.setItemChecked(childPackedPosition, value.isSelected());

            return convertView;
        }
    }

    /**
     * Returns this fragment; used as the fragment argument passed to
     * GapProtocolModel.toggleSelectionForLiveValue from the click handler.
     */
    private LVSelectionFragment getLVSelection()
    {
        return this;
    }
}
