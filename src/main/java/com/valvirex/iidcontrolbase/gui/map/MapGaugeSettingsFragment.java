package com.valvirex.iidcontrolbase.gui.map;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeStringData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class sets up the fragments for the gauge settings that are accessed
 * by changing the value of a portion in the map gauge view.
 *
 * Here, the settings of the gauge can be adjusted using sliders.
 */
public class MapGaugeSettingsFragment extends BaseFragment {

    private MapGaugeSelectionFragment owner;
    private GaugeData selectedGauge;

    /**
     * Creates the view for the map gauge settings, adding one list row per setting
     * where the settings are represented by sliders.
     *
     * @param inflater Not used
     * @param container Not used
     * @param savedInstanceState Not used
     * @return The created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gets the current activity
        setBaseActivity((BaseActivity)getActivity());
        // Changes the view to active gauge settings
        setViewName(getResources().getString(R.string.gauge_settings));
        // Creates a vertical layout, telling where to place the gauge settings
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Adapter for the settings list
        MapGaugeSettingsAdapter adapter = new MapGaugeSettingsAdapter();
        ListView listView = GlobalFunctions.createListView(getBaseActivity());
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        // Adds the list of settings to the layout
        layout.addView(listView);

        // finalises the gauge settings view
        return finalizeFragment(layout);
    }

    //If user goes back
    @Override
    public BaseBackAction onBackPressed() {
        // Takes user back to the gauge selection screen
        getBaseActivity().switchFragment(
                owner,
                getScreenDestination(),
                BaseDirection.FORWARD
        );
        // Returns to the same selection fragment instance, so its list selection is kept.
        return BaseBackAction.IGNORE;
    }
    public void setOwner(MapGaugeSelectionFragment owner) {
        this.owner = owner;
    }
    public void setSelectedGauge(GaugeData data) {
        selectedGauge = data;
    }

    /**
     * Lists the settings of the current definition of the selected gauge.
     */
    private class MapGaugeSettingsAdapter extends BaseAdapter {

        /**
         * Settings are copied once, when the adapter is created, so setSelectedGauge must be
         * called before onCreateView. Rows follow the iteration order of the settings map.
         */
        private final ArrayList<GaugeSettingData> settings  = new ArrayList<>(selectedGauge.getCurrentDefinition().getSettings().values());

        @Override
        // Number of settings
        public int getCount() {
            return settings.size();

        }

        @Override
        public Object getItem(int index) {
            return settings.get(index);
        }
        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Builds the row for the current setting: title and, for sliders, a slider
         *
         * @param position The row number in the listview
         * @param convertView Not used
         * @param parent Not used
         * @return New view after rendering
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // finds the current setting
            GaugeSettingData data = settings.get(position);

            // Container for the current setting
            LinearLayout container = GlobalFunctions.createVerticalLayout(getBaseActivity());
            container.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // Wraps the container in a table decorator
            View table_view = GlobalFunctions.createTableDecorator(getBaseActivity(), container);
            // Every row passes index 0 and the total count. Row borders are then handled by hiding
            // the top border on all rows after the first.
            GlobalFunctions.updateLineDecorator(
                    getBaseActivity(),
                    (LinearLayout)table_view,
                    0,
                    settings.size()
            );

            // Remove top border of all cells after first
            if (position > 0) ((ViewGroup)table_view).getChildAt(0).setVisibility(View.GONE);

            // If the definition has no string entry for this key, the raw setting name is shown.
            String settingKey = data.getName();
            // Defaults to the setting name
            String name = settingKey;
            // Looks up the localized string for the setting name
            GaugeStringData string = selectedGauge.getCurrentDefinition().getStrings()
                    .get(settingKey);
            if (string != null) {
                // Picks the French or English value based on the current locale
                Locale current = Locale.getDefault();
                if (current.getLanguage().equals("fr")) {
                    name = string.getFrenchValue();
                } else {
                    name = string.getEnglishValue();
                }
            }

            // Label with the setting name
            TextView label = GlobalFunctions.createLabel(
                    getBaseActivity(),
                    name,
                    LabelStyle.STANDARD
            );
            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL)
            );
            // Sets the minimum height of the label
            label.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 55));
            // Aligns the label text to the start
            label.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Adds the view object into the container.
            container.addView(label);

            // Adds the slider row with min and max labels
            if(data.getType().equals("slider")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // One params object, with 10 dp side margins, is shared by both the min and max
                // labels.
                params.setMargins(GlobalFunctions.getDIP(getContext(), 10), 0, GlobalFunctions.getDIP(getContext(), 10), 0);

                // Min value label at the left of the slider
                TextView minLabel = GlobalFunctions.createLabel(
                        getBaseActivity(),
                        String.format(Locale.CANADA, "%.2f", data.getMinValue()),
                        LabelStyle.SMALL
                );
                // The min and max labels use Locale.CANADA with two decimals, so 0.5 shows as
                // "0.50" with a dot whatever the device locale.
                minLabel.setGravity(Gravity.CENTER);
                minLabel.setLayoutParams(params);
                minLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                TextView maxLabel = GlobalFunctions.createLabel(
                        getBaseActivity(),
                        String.format(Locale.CANADA, "%.2f", data.getMaxValue()),
                        LabelStyle.SMALL
                );
                maxLabel.setGravity(Gravity.CENTER);
                maxLabel.setLayoutParams(params);
                maxLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));

                SeekBar slider = new SeekBar(getBaseActivity());
                // Zero width with weight 1 lets the slider fill the space left between the two
                // labels.
                slider.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                ));
                slider.setProgressDrawable(
                        GlobalFunctions.getDrawable(getBaseActivity(), R.drawable.progress_style));
                slider.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                // The slider works in hundredths of a unit. For example, min 0, max 2.5 and
                // current 1.25 give max 250 and progress 125. Fractions beyond two decimals are
                // truncated.
                slider.setMax((int) ((data.getMaxValue() - data.getMinValue()) * 100));
                slider.setProgress((int) ((data.getCurrentValue() - data.getMinValue()) * 100));
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        // Only user drags are snapped to the step. With step 0.25 the unit is 25,
                        // so progress 137 becomes (137 / 25 = 5) * 25 = 125. The setProgress call
                        // below fires this listener again with fromUser false, and that pass
                        // stores the same value.
                        if (fromUser) {
                            // Snaps the progress to the setting's step
                            progress = (int)(
                                    (int)(progress / (data.getStep() * 100f)) * (data.getStep() * 100f)
                            );
                            seekBar.setProgress(progress);
                        }
                        // Converts back from hundredths: progress 125 with min 0.5 gives 1.75. The
                        // definition is flagged as updated on every change, including programmatic
                        // ones.
                        data.setCurrentValue(progress / 100f + data.getMinValue());
                        selectedGauge.getCurrentDefinition().setSettingsUpdated(true);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                LinearLayout sliderContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                sliderContainer.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                sliderContainer.addView(minLabel);
                sliderContainer.addView(slider);
                sliderContainer.addView(maxLabel);
                container.addView(sliderContainer);
            }
            return table_view;
        }
    }
}
