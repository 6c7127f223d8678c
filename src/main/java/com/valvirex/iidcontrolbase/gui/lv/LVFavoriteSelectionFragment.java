/*
 * Shows a list of rows for choosing live values: a "tested" row when regular live values exist, an
 * "untested" row when full ones exist, then the saved favorite lists when more than one perma
 * value is loaded. Tapping one of the first rows opens LVEcuSelectionFragment with the matching
 * full-list flag. Tapping a favorite stores it as the selected favorite in the shared CarDataModel
 * and opens LVFavoriteEditFragment. The fragment listens to car events between onBeingBorn and
 * onBeingKilled to refresh rows, toolbar buttons and the selection count, and hides everything
 * behind a warning while logging for save runs.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteSaveData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class LVFavoriteSelectionFragment extends BaseFragment implements CarDataListener {

    private ListView table;
    /**
     * Row order in this adapter (tested, untested, favorites) must match the offset arithmetic in
     * the click listener and the position checks in getView.
     */
    private LVFavoriteSelectionAdapter adapter;

    private ToolBarView tab;

    private TextView titleLabel;
    private TextView warningLabel;

    /**
     * Set only by onBackPressed when not logging for save; onPause reads it to stop logging and,
     * on non-phone models, to clear the selected live values.
     */
    private boolean isQuitting = false;

    public LVFavoriteSelectionFragment()
    {
        super();
        // onCreateView overwrites this with the localized list title once the fragment has an
        // activity and resources.
        setViewName("Ecus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the adapter is built, because the adapter constructor calls refresh,
        // which reads strings through getBaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.lv_favorite_favorite_list));

        LinearLayout main = GlobalFunctions.createVerticalLayout(getBaseActivity());
        main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LVFavoriteSelectionAdapter(getBaseActivity());
        tab = GlobalFunctions.createToolBarView(getBaseActivity());

        titleLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lv_favorites_select_list), LabelStyle.TABLE_HEADER);
        warningLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.live_value_warning), LabelStyle.LARGE_CENTERED);
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A height of 0 with weight 1 lets the list take all vertical space left between the title
        // label and the fixed-height toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        table.setAdapter(adapter);
        // Multiple choice mode lets getView mark each row as checked through setItemChecked
        // whenever that row has selected values.
        table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                boolean hasFull = CarDataModel.getSharedInstance().hasFullLV();
                boolean hasRegular = CarDataModel.getSharedInstance().hasRegularLV();

                // the tested/untested entries come before the favorite lists
                int offset = (hasFull ? 1 : 0) + (hasRegular ? 1 : 0);

                // Example with both kinds present: position 0 is tested, 1 is untested, offset is
                // 2, so position 3 maps to favorite index 1; with only full values, position 0 is
                // untested and offset is 1.
                if (position == 0 && hasRegular) {

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested");
                    selectTested();

                } else if ((position == 0 && !hasRegular && hasFull) ||
                        (position == 1 && hasRegular && hasFull)) {

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();

                } else {

                    // If the entry at the computed index is null, no favorite is set here and the
                    // edit fragment still opens with whatever favorite the model already holds.
                    ArrayList<FavoriteData> favorites = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites();

                    if (favorites.get(position - offset) != null) {

                        CarDataModel.getSharedInstance().setSelectedFavorite(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().get(position - offset));

                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedFavorite().getName());
                    }

                    getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }

                // Redraws the rows so checked states and counts reflect any selection change made
                // by the chosen action.
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
                table.invalidateViews();
            }
        });

        // Decides at build time whether the list or the warning is visible, then fills the toolbar
        // from the current value counts.
        displayUpdate();
        setTabItems();

        adapter.notifyDataSetChanged();
        table.invalidateViews();

        tab.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // Title, list and toolbar form one group and the warning the other; displayUpdate keeps
        // exactly one group visible.
        main.addView(titleLabel);
        main.addView(table);
        main.addView(tab);
        main.addView(warningLabel);

        return finalizeFragment(main);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // While the activity reboots, the refresh below is skipped entirely.
        if (getBaseActivity().isRebooting())
            return;

        if (getView() != null)
        {
            getView().invalidate();
            getView().requestLayout();
        }

        // Resets the shared main filter each time this fragment comes to the front, before the
        // rows are rebuilt.
        CarDataModel.getSharedInstance().setMainFilter("");

        adapter.refresh();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        setTabItems();

        // Shows how many live values are selected against the model limit, for example 3 selected
        // gives "label (3/MAX_SELECTED)" with the limit filled in.
        titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                getResources().getString(R.string.live_value_select),
                CarDataModel.getSharedInstance().liveValuesCount(),
                CarDataModel.MAX_SELECTED));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cleanup only runs after onBackPressed has flagged the exit, not on every pause.
        if (isQuitting) {

            if (CarDataModel.getSharedInstance().isLoggingForSave())
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);

            // Non-phone models clear selections here, phones in onBackPressed; the loop always
            // toggles element 0 and ends only once each toggle has removed that value from the
            // selected list.
            if (getBaseActivity().getModel() != BaseModel.PHONE)
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                    GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
        }
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        // Registration paired with removal in onBeingKilled, so notifyCar is called only between
        // the two.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // While logging for save, back returns CONTINUE without clearing selections or setting
        // isQuitting.
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            return BaseBackAction.CONTINUE;
        } else {
            if (getBaseActivity().getModel() == BaseModel.PHONE)
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                    GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());

            // Read by onPause to run the quitting cleanup.
            isQuitting = true;
            return BaseBackAction.SWITCH_BACK;
        }
    }

    @Override
    public boolean backAllowed() {
        // On phones this runs onBackPressed itself, so selections are cleared and isQuitting set
        // even though back is always allowed.
        if (getBaseActivity().getModel() == BaseModel.PHONE)
            onBackPressed();

        return true;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Back always leads to a new LVFragment instance.
        return new LVFragment();
    }

    // callbacks

    @Override
    public void notifyCar(CarEvent event) {

        // Events that change which rows exist rebuild the adapter list and toolbar, but only when
        // the view has been created.
        if ((event == CarEvent.ECU_FOUND
                || event == CarEvent.LV_FAVORITE_REMOVE
                || event == CarEvent.LV_FAVORITE_ADDED)
                && getView() != null)
        {
            adapter.refresh();
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            setTabItems();
        }

        // LV_CHANGED only updates counts and checked states, not the row list; the activity check
        // guards the resource lookup for the title.
        if (event == CarEvent.LV_CHANGED)
        {
            if (getBaseActivity() == null)
                return;

            int count = CarDataModel.getSharedInstance().liveValuesCount();
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                    getBaseActivity().getResources().getString(R.string.live_value_select),
                    count,
                    CarDataModel.MAX_SELECTED));

            adapter.notifyDataSetChanged();
            setTabItems();

            // Consumes the model's cleared flag by resetting it to false, so the next LV_CHANGED
            // event does not invalidate the view again.
            if (CarDataModel.getSharedInstance().isHasClearedLVs())
            {
                if (getView() != null)
                    getView().invalidate();

                CarDataModel.getSharedInstance().setHasClearedLVs(false);
            }
        }

        if ((event == CarEvent.LOGGING_STARTED
                || event == CarEvent.LOGGING_STOPPED
                || event == CarEvent.LV_AVAILABLE
                || event == CarEvent.FILTER_CHANGED)
                && getView() != null) {
            // Posted, because the logging events are sent before isLoggingForSave changes.
            getView().post(this::displayUpdate);
            // Layout is requested immediately, while the visibility change happens later in the
            // posted runnable.
            getView().requestLayout();
        }
    }

    // action

    private void newFavorite() {

        // Fewer than two perma values shows a firmware warning instead; the same threshold hides
        // the add button in setTabItems and the favorites in refresh.
        if (CarDataModel.getSharedInstance().getLvPermaValues().size() < 2) {

            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning outdated firmware");

            CustomDialog dialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.device_connection_bad_firmware_title),
                    getResources().getString(R.string.favorite_unavailable_title),
                    null,
                    DialogButtons.CONTINUE);
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "OK"));
            dialog.create();

        } else {

            AppLogging.log(AppLogging.LOG_GUI, 1, "New favorite list");

            ArrayList<FavoriteData> existing = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites();
            ArrayList<String> existingNames = new ArrayList<>();
            String originalFavoriteName = String.format(Locale.getDefault(),"%s #%d", getResources().getString(R.string.favorite_string), 1);
            for (int i = 0; i < existing.size(); i++)
                existingNames.add(existing.get(i).getName());
            // Finds the first unused number: with "#1" and "#2" taken, i=1 keeps "#1", i=2 sets
            // "#2", i=3 sets "#3", and "#3" is free so the loop stops.
            for (int i = 1; existingNames.contains(originalFavoriteName); i++)
                originalFavoriteName = String.format(Locale.getDefault(),"%s #%d", getResources().getString(R.string.favorite_string), i);

            EditText input = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.favorite_name_hint), EditTextStyle.Dialog);
            input.setText(originalFavoriteName);
            // Selects the whole default text so typing replaces it.
            input.setSelection(0, input.getText().length());

            CustomDialog dialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.live_value_favorite_add_title),
                    getResources().getString(R.string.live_value_favorite_add_message),
                    input,
                    DialogButtons.YES_NO);

            // Effectively final copy needed to read the generated name inside the lambda.
            String finalOriginalFavoriteName = originalFavoriteName;
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {

                String name = finalOriginalFavoriteName;

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");

                // Empty input keeps the generated default; otherwise a taken name gets a suffix,
                // for example "Trip" becomes "Trip v.2", then "Trip v.3" if that is taken too,
                // checked against names gathered when the dialog opened.
                if (!input.getText().toString().isEmpty()) {

                    name = input.getText().toString();
                    int index = 1;
                    while (existingNames.contains(name)) {

                        index++;
                        name = input.getText().toString() + " v." + index;
                    }
                }

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok; list named " + name);

                FavoriteData newFavorite = new FavoriteData();
                newFavorite.setName(name);

                // The new list becomes the selected favorite and is appended and saved before the
                // refresh below, so the rebuilt rows include it.
                CarDataModel.getSharedInstance().setSelectedFavorite(newFavorite);
                CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().add(newFavorite);
                CarDataModel.getSharedInstance().saveFavoriteFile();

                // Calls its own listener method directly to rebuild the rows and toolbar with the
                // new list.
                notifyCar(CarEvent.LV_FAVORITE_ADDED);
                getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
            dialog.create();
        }
    }

    private void viewValues() {

        // Non-phone models show the values in the bottom pane of the same screen; phones switch to
        // a new LVDisplayFragment sliding from the bottom.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {

            getBaseActivity().bottomOnScreen(true);

        } else {

            LVDisplayFragment lvd = new LVDisplayFragment();
            lvd.setViewingLiveValues(true);
            getBaseActivity().switchFragment(lvd, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    private void selectTested() {

        LVEcuSelectionFragment lv = new LVEcuSelectionFragment();
        // The tested row opens the ECU selection with the full list turned off.
        lv.setFullLVList(false);
        getBaseActivity().switchFragment(lv, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void selectUntested() {

        LVEcuSelectionFragment lv = new LVEcuSelectionFragment();
        // The untested row opens the same ECU selection with the full list turned on.
        lv.setFullLVList(true);
        getBaseActivity().switchFragment(lv, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void setTabItems() {
        // Called from several events, so the toolbar is emptied first to avoid duplicate buttons.
        tab.removeAllButtons();

        Button view = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
                viewValues();
            }
        });

        Button addList = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.live_value_favorite_add_title), ButtonStyle.TEXT);
        addList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed New Favorite List");
                newFavorite();
            }
        });

        Button trigger = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.trigger_string), ButtonStyle.TEXT);
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                // Checks the selection again at click time, since it may have emptied after the
                // toolbar was built.
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                    getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });

        // View appears only on phones with at least one perma value, add only with more than one
        // perma value, trigger only when something is selected.
        if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 0 && getBaseActivity().getModel() == BaseModel.PHONE)
            tab.addButton(view);

        if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 1)
            tab.addButton(addList);

        if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
            tab.addButton(trigger);
    }

    private void displayUpdate() {
        // This runs when the view is built and again after the logging and live value events.
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            table.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
            warningLabel.setVisibility(View.VISIBLE);
        } else {
            table.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            tab.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Counts how many values of a favorite list are currently selected. Category 1 looks in the
     * regular perma map only, 2 in the full map only, and 0 tries regular then falls back to full;
     * other categories, and IDs found in neither map, are skipped.
     */
    private int numberOfSelectedLVForFav(FavoriteData fav) {

        int selected = 0;

        for (FavoriteSaveData saver : fav.getFavorites()) {

            String ID = saver.getPerma().generateBase64ID();

            ValueData data = null;

            if (saver.getCategory() == 1 || saver.getCategory() == 0)
                data = CarDataModel.getSharedInstance().getLvPermaValues().get(ID);

            if (saver.getCategory() == 2 || (saver.getCategory() == 0 && data == null))
                data = CarDataModel.getSharedInstance().getLvFullPermaValues().get(ID);

            if (data == null)
                continue;

            if (data.isSelected()) {

                int VT = data.getValueType() & 2;

                selected++;
            }

        }

        return selected;
    }

    // view

    private class LVFavoriteSelectionAdapter extends BaseAdapter {

        /**
         * Used only to build new CellView rows.
         */
        private final Context ctx;
        private ArrayList<FavoriteData> elements;

        public LVFavoriteSelectionAdapter(Context context) {

            super();
            ctx = context;

            refresh();
        }

        /**
         * Builds a new row list in the fixed order tested, untested, favorites; called on
         * construction, on resume and on row-changing events.
         */
        public void refresh() {

            boolean full = CarDataModel.getSharedInstance().hasFullLV();
            boolean regular = CarDataModel.getSharedInstance().hasRegularLV();
            elements = new ArrayList<>();

            if (regular) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_tested_values));
                elements.add(data);
            }

            if (full) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_untested_values));
                elements.add(data);
            }

            // Favorite lists are listed only with more than one perma value, matching the add-list
            // threshold.
            if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 1)
                elements.addAll(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites());
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share ID 0; the click handler works from position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the list supplies one, else creates a single-style cell.
            if (convertView == null)
                convertView = new CellView(ctx, CellViewType.SINGLE, true);

            boolean hasFull = CarDataModel.getSharedInstance().hasFullLV();
            boolean hasRegular = CarDataModel.getSharedInstance().hasRegularLV();
            int fullSelected = 0;
            int regularSelected = 0;

            // Splits every selected live value into full and regular counts for the two fixed
            // rows.
            for (ValueData data : CarDataModel.getSharedInstance().getSelectedLiveValues())
                if (data.isFullValue())
                    fullSelected++;
                else
                    regularSelected++;

            final FavoriteData favorite = elements.get(position);

            // The tested row keeps the regular count, the untested row takes the full count, and
            // favorite rows count their own selected values; with 2 regular and 1 full selected
            // and both rows present, row 0 shows "(2)" and row 1 shows "(1)".
            if (position != 0 || !hasRegular) {
                if ((position == 0 && !hasRegular && hasFull) ||
                        (position == 1 && hasRegular && hasFull))
                    regularSelected = fullSelected;
                else
                    regularSelected = numberOfSelectedLVForFav(favorite);
            }

            String buttonLabel = (regularSelected > 0 ? String.format(Locale.getDefault(), "%s (%d)", favorite.getName(), regularSelected) : favorite.getName());

            // Checked state is recomputed on every draw, so it follows the count rather than user
            // taps.
            table.setItemChecked(position, (regularSelected > 0));

            CellView view = (CellView) convertView;
            view.updateCell(position, getCount());
            view.setPrimaryLabel(buttonLabel);

            return convertView;
        }
    }

}
