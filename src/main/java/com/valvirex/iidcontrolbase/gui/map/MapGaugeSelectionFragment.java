package com.valvirex.iidcontrolbase.gui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellLayout;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class sets up a fragment that is shown when changing the value of a
 * portion in the map gauge view. Here, a gauge can be selected from a list of
 * gauges.
 */
public class MapGaugeSelectionFragment extends BaseFragment implements CarDataListener {

    private LinearLayout listItemLayout;
    private ArrayList<GaugeData> gaugeList;
    private MapGaugeSelectionAdapter gaugeListAdapter;
    private ClusterView clusterViewOwner;
    private MapValueSelectionFragment valueSelectionOwner;
    private ListView gaugeListView;
    private GaugeData selectedGauge;
    private boolean backPressed;

    //Getter Setter Methods
    public ClusterView getClusterViewOwner() {
        return clusterViewOwner;
    }
    public void setValueSelectionOwner(MapValueSelectionFragment owner) {
        valueSelectionOwner = owner;
    }
    public void setClusterViewOwner(ClusterView owner) {
        clusterViewOwner = owner;
    }

    public ArrayList<GaugeData> getGaugesList(){
        return this.gaugeList;
    }

    // Builds the gauge selection view
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        //Sets the gaugeframe display (aesthetic)
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.select_gauge));

        // The list and adapter are rebuilt every time the view is created, so the marked row is
        // worked out again below from selectedGauge.
        gaugeList = new ArrayList<>();
        gaugeListAdapter = new MapGaugeSelectionAdapter();
        gaugeListView = GlobalFunctions.createListView(getBaseActivity());

        //Loops through all gauges and keeps the ones tagged for this owner
        for (GaugeData gauge : CarDataModel.getSharedInstance().getGauges().values()) {
            // A gauge is listed if it has the "local" (value selection) or "global" tag and is not "hidden"
            boolean isShown = false;
            boolean isHidden = false;
            for (String tag : gauge.getTags()) {
                tag = tag.trim();
                if (tag.equals("hidden")) {
                    isHidden = true;
                }
                // The tag that qualifies a gauge depends on whether a value selection owner is
                // set, so setValueSelectionOwner must be called before this view is built. Tags
                // are trimmed, so " local" still matches. "hidden" excludes a gauge whatever order
                // its tags come in.
                if (tag.equals((valueSelectionOwner != null) ? "local" : "global")) {
                    isShown = true;
                }
            }
            if (isShown && !isHidden) {
                gaugeList.add(gauge);
            }
        }

        LinearLayout listLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        //Gauge view format
        listLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        //If a gauge is already selected, mark it as selected in the list
        if (selectedGauge != null) {
            // Gauges are matched by id, not by reference. If the selected gauge is filtered out,
            // no row is marked and the new adapter keeps -1.
            int index = 0;
            for (GaugeData gauge : gaugeList) {
                if (gauge.getId().equals(selectedGauge.getId())) {
                    gaugeListAdapter.setSelectedIndex(index);
                    break;
                }
                index++;
            }
        }

        // Add items to the actual list view
        gaugeListView.setAdapter(gaugeListAdapter);
        gaugeListView.setSelector(android.R.color.transparent);
        gaugeListView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        // Finish gauge list view format by setting in a vertical list
        listLayout.addView(gaugeListView);
        //Action taken if user selects a gauge in the list
        gaugeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NotifyDataSetChanged") // Not using a data class
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Sending selected gauge data to the overarching gauge data class
                GaugeData value = gaugeList.get(position);

                // The current index is kept before it is overwritten so the load error dialog in
                // notifyCar can put the old selection back.
                gaugeListAdapter.setPreviousSelectedIndex(gaugeListAdapter.getSelectedIndex());
                gaugeListAdapter.setSelectedIndex(position);

                // Stores the chosen gauge id under "initialGauge" in the "gauge" preferences file.
                // apply() writes asynchronously, so the value may not be on
                // disk yet when the reset event goes out.
                SharedPreferences preferences = getBaseActivity().getApplicationContext().getSharedPreferences("gauge", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
                sharedPreferencesEditor.putString("initialGauge", value.getId());
                sharedPreferencesEditor.apply();

                selectedGauge = value;

                //Notify the car data model that we have selected a gauge, prompting a data model reset
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_RESET);

                //Once this has been notified, reset the gauge data, and change the list view
                gaugeListAdapter.notifyDataSetChanged();
                gaugeListView.invalidate();
            }
        });

        // If the selected gauge has settings, add a toolbar with a settings button
        if (selectedGauge != null && !selectedGauge.getCurrentDefinition().getSettings().isEmpty()) {
            //Gauge toolbar view setup
            ToolBarView toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
            // The settings toolbar is only added if a gauge with settings was selected when the
            // view was built. Picking another gauge does not add or remove it until the view is
            // rebuilt.
            toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getBaseActivity(), 44)
            ));
            //view the toolbar at the bottom of the screen
            toolbar.setGravity(Gravity.BOTTOM);

            //Bottom bar button, and what we want to do on click
            Button settingsButton = GlobalFunctions.createButton(
                    getBaseActivity(),
                    getResources().getString(R.string.gauge_settings),
                    ButtonStyle.TEXT
            );
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //On bottom bar click
                    MapGaugeSettingsFragment mapGaugeSettingsFragment = new MapGaugeSettingsFragment();
                    mapGaugeSettingsFragment.setBaseActivity(getBaseActivity());
                    //Passes the selected gauge to the settings fragment
                    mapGaugeSettingsFragment.setSelectedGauge(selectedGauge);
                    //Sets the parent of the gauge settings fragment as this class
                    mapGaugeSettingsFragment.setOwner(getThis());
                    //Opens the settings fragment
                    getBaseActivity().switchFragment(
                            mapGaugeSettingsFragment,
                            getScreenDestination(),
                            BaseDirection.FORWARD
                    );
                }
            });
            //Sets data of the toolbar
            toolbar.addButton(settingsButton);
            // adds the new toolbar to the actual view
            listLayout.addView(toolbar);
        }

        return finalizeFragment(listLayout);
    }

    /**
     * @return The value to return when the back button is pressed
     */
    @Override
    public BaseBackAction onBackPressed() {
        // This flag makes onBeingKilled skip notifyClose, because back navigation has already
        // switched to the owner.
        backPressed = true;
        // With a value selection owner, back moves forward to that same instance. With a cluster
        // owner, back shows an empty BaseFragment. If both are set, both switches run. IGNORE is
        // returned in every case.
        if (valueSelectionOwner != null)
            getBaseActivity().switchFragment(valueSelectionOwner,
                    getScreenDestination(), BaseDirection.FORWARD);
        if (clusterViewOwner != null)
            getBaseActivity().switchFragment(new BaseFragment(), getScreenDestination(),
                    BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    /**
     * Informs the value selection owner that this fragment is closed.
     */
    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // The opened flag is cleared on every close, but notifyClose is only sent when the
        // fragment closes some way other than back.
        if (valueSelectionOwner != null) valueSelectionOwner.setMapGaugeSelectionOpened(false);
        if (!backPressed && valueSelectionOwner != null) {
            valueSelectionOwner.notifyClose(getBaseActivity(), getScreenDestination());
        }
    }

    /**
     * Update the list of selected gauge when the car notifies
     * @param event Signal for the updated list of gauges
     */
    @SuppressLint("NotifyDataSetChanged") // Not using a data class
    @Override
    public void notifyCar(CarEvent event) {
        // If the gauge pack has been loaded
        if (event == CarEvent.GAUGE_PACK_LOADED) {
            // Only GAUGE_PACK_LOADED counts as success. Every other event takes the error branch
            // below. The index passed on is a position in this filtered list, not in the model's
            // gauge map.
            selectedGauge = gaugeList.get(gaugeListAdapter.getSelectedIndex());
            if(valueSelectionOwner!=null) {
                valueSelectionOwner.notifyNewElementSelected(
                        getBaseActivity(),
                        getScreenDestination(),
                        "gauge",
                        gaugeListAdapter.getSelectedIndex()
                );
            }
            if (clusterViewOwner != null){

                clusterViewOwner.notifyNewElementSelected(
                        getBaseActivity(),
                        getScreenDestination(),
                        "gauge",
                        gaugeListAdapter.getSelectedIndex()
                );
            }
        }
        else {
            //If the gauge isn't loading correctly for whatever reason
            AppLogging.log(AppLogging.LOG_GUI, 1,
                    "Gauge loading error");
            //Send an error window
            CustomDialog dialog = new CustomDialog(
                    getActivity(),
                    "",
                    getResources().getString(R.string.gauge_not_loaded_error),
                    null,
                    DialogButtons.CONTINUE
            );
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1,
                        "Pressed OK");
                // Restores the row that was marked before the last click. If nothing was marked
                // before, this is -1 and no row shows as selected.
                gaugeListAdapter.setSelectedIndex(gaugeListAdapter.getPreviousSelectedIndex());
                // Once the dialog completed notifying data changes, reset the list view of gauges
                gaugeListAdapter.notifyDataSetChanged();
                gaugeListView.invalidate();
            });
            dialog.create();
        }
    }

    //Setter Getter Methods for the fragment
    public void setSelectedGauge(GaugeData data) {
        selectedGauge = data;
    }
    public GaugeData getSelectedGauge() {
        return selectedGauge;
    }

    @Override
    protected MapGaugeSelectionFragment getThis(){
        return this;
    }

    // Internal Classes
    private class MapGaugeSelectionAdapter extends BaseAdapter {
        /**
         * -1 means no row is selected.
         */
        private int selectedIndex = -1;

        // Index selected before the current one, restored when loading fails
        private int previousSelectedIndex = -1;
        public int getPreviousSelectedIndex() {
            return previousSelectedIndex;
        }

        public void setPreviousSelectedIndex(int index) {
            previousSelectedIndex = index;
        }

        //Index of the selected gauge
        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        //Number of gauges in the list
        @Override
        public int getCount() {
            return gaugeList.size();
        }

        @Override
        public Object getItem(int index) {
            return gaugeList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position is used as the id, so ids only hold until the list is rebuilt.
            return index;
        }

        //Creates the name label of the gauge at the given position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = GlobalFunctions.createLabel(
                    getBaseActivity(),
                    "10001",
                    LabelStyle.STANDARD
            );
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL
            ));
            label.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 55));
            // adds the gauge label to the item layout
            listItemLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
            listItemLayout.addView(label);

            //Loads the thumbnail of the gauge; the result is not used
            gaugeList.get(position).getThumbnail(getBaseActivity(),
                    GlobalFunctions.useLightDisplayMode());

            Locale current = Locale.getDefault();
            // Any "fr" locale, whatever its region, gets the French name. All other languages get
            // the default name.
            if (current.getLanguage().equals("fr")) {
                label.setText(gaugeList.get(position).getNameFr());
            } else {
                label.setText(gaugeList.get(position).getName());
            }

            return listItemLayout;
        }
    }

    // Cell layout showing a gauge preview; not used
    private class CellGaugePreview extends CellLayout {
        ImageView thumbnail;
        TextView primaryLabel;
        public CellGaugePreview(Context context) {
            super(context);

            GlobalFunctions.createVerticalLayout(context);
            primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        }

        //Adds the thumbnail image to the item layout
        public void setThumbnail(Drawable thumbnail) {
            //If there is an actual thumbnail / image to load
            if (thumbnail != null) {
                //Set an image view inside the container
                ImageView view = new ImageView(getBaseActivity());
                view.setImageDrawable(thumbnail);
                //Keeps the aspect ratio of the image
                view.setAdjustViewBounds(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                //Sets and spreads out the padding
                int padding = GlobalFunctions.getDIP(getBaseActivity(),20);
                // Larger side margins on a phone in landscape
                if (getBaseActivity().getModel() == BaseModel.PHONE &&
                        getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE) {
                    // A landscape phone gets 150 dp side margins instead of 20 dp. The 20 dp
                    // bottom margin stays the same.
                    padding =GlobalFunctions.getDIP(getBaseActivity(),150);
                }
                //Sets padding for the image on the canvas

                params.setMargins(padding, 0, padding, GlobalFunctions.getDIP(getBaseActivity(),20));
                listItemLayout.addView(view, params);
            }
        }
    }
}
