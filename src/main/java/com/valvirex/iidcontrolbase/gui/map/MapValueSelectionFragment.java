/*
 * Presents a list of live values grouped into collapsible categories, lets the user pick one for a
 * gauge, and, when sliders are enabled, lets the user override each value's IO output. Callers set
 * the elements and flags through the setters before the view is created, because the adapter
 * groups `elements` once, in its constructor, and `onCreateView` reads the flags to decide which
 * panels and toolbar buttons to build. Picking a row writes the choice, and for range gauges the
 * min/max bounds, into `localSettings`, saves it and notifies the delegate. Slider, switch and
 * state edits only mark values dirty; `updateDisplay` sends them later through `GapProtocolModel`.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButton;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVCategory;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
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
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the delegate for the gauge selection screen it opens, so that screen's picks pass
 * through here before reaching `listener`.
 */
public class MapValueSelectionFragment extends BaseFragment implements ElementSelectorDelegate {

    // region variables
    private HashMap<String, LVCategory> categories;
    /**
     * Category ids in group order, so group position `i` maps to the key
     * `categoriesIndexes.get(i)` in `categories` and to the child list
     * `categorizedElements.get(i)`; categorizeElements fills all three together.
     */
    private ArrayList<String> categoriesIndexes;
    /**
     * One child list per group, in the same order as `categoriesIndexes`, holding the same
     * ValueData objects as `elements`.
     */
    private ArrayList<ArrayList<ValueData>> categorizedElements;
    private ElementSelectorDelegate listener;
    /**
     * Flat list of selectable values; `selectedIndex` and `getSelectedValue` index into this list,
     * not into the grouped lists.
     */
    private ArrayList<ValueData> elements;
    /**
     * Position in `elements` of the chosen value, or -1 while nothing is chosen.
     */
    private int selectedIndex = -1;
    private LinearLayout minMaxBackground;
    private EditText minField;
    private CustomEditText maxField;
    private boolean isRange;
    private TextView minMaxLabel;
    private TextView minMaxTitleLabel;
    private ToolBarView tab;
    private CustomExpandableListView table;
    private MapValueSelectionAdapter adapter;
    private boolean hasSliders;
    private boolean hasGaugeSelection;
    /**
     * Gauge settings that a row pick writes into; when null, picks only move the selection and
     * notify the listener, and no settings are saved.
     */
    private SavedGaugeSettings localSettings;

    // region control
    private final ArrayList<ValueData> dirtyValues = new ArrayList<>();
    // endregion

    private MapGaugeSelectionFragment gaugeSelectionFragment;
    /**
     * Gauge chosen on the gauge selection screen, copied back from it in notifyNewElementSelected.
     */
    private GaugeData selectedGauge;
    /**
     * Set when this screen switches forward to gauge selection, so that onBeingKilled does not
     * report a close to the listener in that case.
     */
    private boolean mapGaugeSelectionOpened;

    // endregion

    // region setters
    public void setHasSliders(boolean hasSliders) {
        this.hasSliders = hasSliders;
    }

    /**
     * Range mode shows the min/max panel and makes row picks store display bounds; it must be set
     * before onCreateView, which reads it.
     */
    public void setIsRange(boolean isRange) {
        this.isRange = isRange;
    }

    public void setHasGaugeSelection(boolean hasGaugeSelection) {
        this.hasGaugeSelection = hasGaugeSelection;
    }

    public void setMapGaugeSelectionOpened(boolean mapGaugeSelectionOpened) {
        this.mapGaugeSelectionOpened = mapGaugeSelectionOpened;
    }

    /**
     * Receives the value and gauge picks and the close event; every call to it is guarded by a
     * null check.
     */
    public void setElementDelegate(ElementSelectorDelegate delegate) {
        listener = delegate;
    }

    /**
     * Must be set before onCreateView, which hands it to the adapter and uses it to decide whether
     * to show the range panel.
     */
    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    /**
     * Must be set before onCreateView, because the adapter constructor groups this list
     * immediately and a later change is not regrouped.
     */
    public void setElements(ArrayList<ValueData> elements) {
        this.elements = elements;
    }

    public void setSelectedGauge(GaugeData gauge) {
        selectedGauge = gauge;
    }

    /**
     * Only meaningful before onCreateView and row picks; the min/max field handlers read it
     * without a null check.
     */
    public void setLocalSettings(SavedGaugeSettings settings) {
        localSettings = settings;
    }
    // endregion

    // region accessors/mutators
    public ValueData getSelectedValue() {
        // Returns null for -1 or any index outside the list, so callers must check before use; the
        // min/max formatting code calls it only after a value has been picked.
        if (selectedIndex >= 0 && selectedIndex < elements.size()) {
            return elements.get(selectedIndex);
        } else
            return null;
    }

    public GaugeData getSelectedGauge() {
        return selectedGauge;
    }
    // endregion

    // region default listener
    @Override
    public void notifyNewElementSelected(BaseActivity activity, BaseDestination dest, String elementType, int elementIndex) {
        // Pulls the gauge from `gaugeSelectionFragment`, which is only assigned when the
        // select-gauge button is pressed, so this callback expects that screen to be the caller.
        // The incoming activity, destination and arguments are replaced with this screen's own.
        selectedGauge = gaugeSelectionFragment.getSelectedGauge();
        if (listener != null) {
            listener.notifyNewElementSelected(getBaseActivity(), getScreenDestination(), elementType, elementIndex);
        }
    }

    /**
     * Forwards the close to `listener` using this screen's activity and destination instead of the
     * caller's.
     */
    @Override
    public void notifyClose(BaseActivity activity, BaseDestination dest) {
        if (listener != null) {
            listener.notifyClose(getBaseActivity(), getScreenDestination());
        }
    }
    // endregion

    public class MapValueSelectionAdapter extends CustomExpandableListAdapter {
        /**
         * Context used to build the views for each child row.
         */
        private final Context ctx;
        /**
         * Shadows the fragment's field of the same name; onCreateView and the row-click handler
         * keep the two equal.
         */
        private int selectedIndex;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        // region expandable table view adapter implementation
        public MapValueSelectionAdapter(Context context) {
            // Builds `categories`, `categoriesIndexes` and `categorizedElements` from `elements`
            // before any adapter callback can read them, so `elements` must be set before the
            // adapter is created.
            categorizeElements();
            ctx = context;
            setSelectedIndex(-1);
        }

        @Override
        public Object getChild(int groupIndex, int childIndex) {
            return categorizedElements.get(groupIndex).get(childIndex);
        }

        /**
         * Builds a row tree once per recycled view and rebinds it on every call. The inner layout
         * holds four children in a fixed order that the bind code reads by position: 0 the name
         * row, 1 a frame with the value label and the toggle icon, 2 the slider row with the min
         * label, slider and max label, and 3 a row for state buttons. Which of rows 1 to 3 is
         * shown depends on the value's interval and type.
         */
        @Override
        public View getChildView(final int groupIndex, final int childIndex, boolean b, View view, ViewGroup viewGroup) {
            // check if view needs initialization
            if (view == null) {
                // row with value name
                TextView nameLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                // A weight of 1 with zero width lets the name fill whatever horizontal space the
                // row has left.
                nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                nameLabel.setPadding(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                nameLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 55));

                LinearLayout row = GlobalFunctions.createHorizontalLayout(ctx);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(nameLabel);
                // row with value and toggle button for control
                TextView valueLabel = GlobalFunctions.createLabel(ctx, "10001", LabelStyle.STANDARD);
                valueLabel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
                valueLabel.setPadding(GlobalFunctions.getDIP(ctx, 15), 0, 0, 0);
                valueLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 55));

                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32), Gravity.RIGHT);
                imageParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                final ImageView imageView = new ImageView(ctx);
                imageView.setLayoutParams(imageParams);
                // Picks the icon variant that contrasts with the current light or dark display
                // mode.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    imageView.setBackgroundResource(R.drawable.loop_text_white);
                } else {
                    imageView.setBackgroundResource(R.drawable.loop_text_black);
                }

                // Clearing an override only runs while the value is overriding; tapping a dimmed
                // icon does nothing. The value, label and slider arrive through view tags that the
                // bind code sets on every bind, because recycled rows can show a different value
                // each time.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ValueData data = (ValueData) v.getTag(R.id.value_ref_id);
                        TextView label = (TextView) v.getTag(R.id.field_ref_id);
                        SeekBar slider = (SeekBar) v.getTag(R.id.seek_ref_id);
                        // The value's position in the model's full array, not its position in
                        // `elements`, is the index sent to the device.
                        int index = CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(data);
                        // remove
                        if (data.isOverridingIO()) {
                            // Dims the icon at once so it matches the non-overriding state set a
                            // few lines below.
                            v.setAlpha(0.2f);
                            // Sends an IO control with arguments 1 and 0 for this index; the
                            // meaning of the arguments is set by GapProtocolModel.
                            GapProtocolModel.sendIOControlForIndex(index, 1, 0);
                            // Restores the wanted value to the one recorded when the row was first
                            // bound, so the slider and label return to the reading seen then.
                            data.setWantedIOValue(data.getInitIOValue());
                            // Maps the wanted value back to 0..10000 slider progress. For example,
                            // min 0, max 200 and a wanted value of 50 give 50 / 200 * 10000 =
                            // 2500.
                            slider.setProgress((int)((float)(data.getWantedIOValue() - data.getMinValueIO()) / (float)(data.getMaxValueIO() - data.getMinValueIO()) * 10000f));
                            label.setText(String.format(Locale.CANADA, "%s %s", data.valueAsString(data.getWantedIOValue()), data.getUnit()));
                            // Negating the flag here always gives false, because this branch only
                            // runs while the value is overriding.
                            data.setOverridingIO(!data.isOverridingIO());
                            // Refreshes every row so icons and labels match the changed flags.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                // add to row
                FrameLayout rowValue = new FrameLayout(ctx);
                // Frame layout lets the label fill the row while the icon sits on top of it at the
                // right edge.
                rowValue.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowValue.addView(valueLabel);
                rowValue.addView(imageView);

                // row with slider and limits
                // min and max 
                TextView minLabel = GlobalFunctions.createLabel(ctx, "10001", LabelStyle.SMALL);
                minLabel.setGravity(Gravity.CENTER);
                minLabel.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), ViewGroup.LayoutParams.WRAP_CONTENT));
                minLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                TextView maxLabel = GlobalFunctions.createLabel(ctx, "10000", LabelStyle.SMALL);
                maxLabel.setGravity(Gravity.CENTER);
                maxLabel.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), ViewGroup.LayoutParams.WRAP_CONTENT));
                maxLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 44));
                // slider
                SeekBar slider = new SeekBar(ctx);
                slider.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                slider.setProgressDrawable(GlobalFunctions.getDrawable(getBaseActivity(), R.drawable.progress_style));
                slider.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));
                // The slider always runs from 0 to 10000, and each value's own range is scaled
                // onto that scale so fine steps stay possible for wide ranges.
                slider.setMax(10000);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only reacts to user drags. The setProgress call below re-enters this
                        // listener with `fromUser` false, which stops it from snapping again in a
                        // loop.
                        if (fromUser) {
                            ValueData data = (ValueData) seekBar.getTag(R.id.value_ref_id);
                            TextView label = (TextView) seekBar.getTag(R.id.field_ref_id);
                            ImageView image = (ImageView) seekBar.getTag(R.id.image_ref_id);

                            // The dirty list holds each value at most once; updateDisplay drains
                            // it.
                            if (!dirtyValues.contains(data)) {
                                dirtyValues.add(data);
                            }

                            // Scales progress to the value range with truncation. For example, min
                            // 0, max 200 and progress 5000 give 0 + (int)(0.5 * 200) = 100.
                            int wantedValue = data.getMinValueIO() + (int) (progress / 10000f * (data.getMaxValueIO() - data.getMinValueIO()));
                            // Snaps down to a multiple of the interval counted from zero, not from
                            // min. With interval 30, 100 becomes 100 - 10 = 90. For negative
                            // values Java's remainder keeps the sign, so -7 with interval 5
                            // becomes -5, toward zero. The interval is nonzero here because the
                            // bind code only wires sliders for nonzero intervals.
                            wantedValue -= wantedValue % data.getInterval();
                            // Moves the thumb to the snapped position: 90 in a 0..200 range
                            // becomes progress 4500.
                            seekBar.setProgress((int) ((float)(wantedValue - data.getMinValueIO()) / (float)(data.getMaxValueIO() - data.getMinValueIO()) * 10000f));

                            // Only records the new value and flags it; nothing is sent until
                            // updateDisplay runs.
                            data.setWantedIOValue(wantedValue);
                            data.setOverridingIO(true);
                            data.setDirtyIO(true);

                            label.setText(String.format(Locale.CANADA, "%s %s", data.valueAsString(wantedValue), data.getUnit()));

                            // Lights the toggle icon so the user can tap it to clear the override.
                            image.setAlpha(1f);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                LinearLayout rowSlider = GlobalFunctions.createHorizontalLayout(ctx);
                rowSlider.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowSlider.addView(minLabel);
                rowSlider.addView(slider);
                rowSlider.addView(maxLabel);
                // defaults row
                LinearLayout rowDefaults = GlobalFunctions.createVerticalLayout(ctx);
                // Starts empty; the bind code fills it with state buttons only for state-type
                // values.
                rowDefaults.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout layout = GlobalFunctions.createVerticalLayout(ctx);
                layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // add rows to layout
                layout.addView(row);
                layout.addView(rowValue);
                layout.addView(rowSlider);
                layout.addView(rowDefaults);

                // add layout to table decorator 
                View decorator = GlobalFunctions.createTableDecorator(ctx, layout);
                // set correct exposed view
                view = decorator;
            }

            // From here on the code rebinds both fresh and recycled rows to the value at this
            // position.
            ValueData data = categorizedElements.get(groupIndex).get(childIndex);
            LinearLayout decorator = (LinearLayout) view;
            // Lets the decorator adjust its separator lines from the child's position within its
            // group.
            GlobalFunctions.updateLineDecorator(ctx, decorator, childIndex, getChildrenCount(groupIndex));

            // The inner layout is expected at child 1 of the decorator that createTableDecorator
            // returns.
            LinearLayout decoratorLayout = (LinearLayout) decorator.getChildAt(1);
            // get data out of nested views
            // first row with value name
            LinearLayout row = (LinearLayout) decoratorLayout.getChildAt(0);
            TextView textViewB = (TextView) row.getChildAt(0);
            textViewB.setText(data.getName());
            // third row with slider and limits
            row = (LinearLayout) decoratorLayout.getChildAt(2);
            // Children 0 and 2 of the slider row are the min and max labels; child 1 is the
            // slider.
            TextView textView = (TextView) row.getChildAt(0);
            textView.setText(data.valueAsString(data.getMinValueIO()));
            textView = (TextView) row.getChildAt(2);
            textView.setText(data.valueAsString(data.getMaxValueIO()));
            // update toggle image
            ImageView imageView = (ImageView) ((FrameLayout)decoratorLayout.getChildAt(1)).getChildAt(1);
            // A full-strength icon means the value is overriding and can be cleared by a tap; 0.2
            // alpha means there is no override.
            if (data.isOverridingIO()) {
                imageView.setAlpha(1f);
            } else {
                imageView.setAlpha(0.2f);
            }

            // A wanted value of -123456 is replaced, on first bind, with the first current
            // reading. That reading is also kept as the init value that clearing an override
            // returns to.
            if (data.getWantedIOValue() == -123456) {
                data.setInitIOValue(data.getCurrentValue().get(0));
                data.setWantedIOValue(data.getInitIOValue());
            }

            // The same label is also passed to the slider and icon handlers through tags, so their
            // updates land in this row.
            TextView rowValue = (TextView) ((FrameLayout) decoratorLayout.getChildAt(1)).getChildAt(0);
            rowValue.setText(String.format(Locale.CANADA, "%s %s", data.valueAsString(data.getWantedIOValue()), data.getUnit()));

            // reset
            decoratorLayout.getChildAt(3).setVisibility(View.GONE);

            // A zero interval leaves only the name visible. A nonzero interval shows either state
            // controls or the slider, and only that branch sets the slider and icon tags.
            if (data.getInterval() != 0) {
                // if value has States
                LinearLayout defaultsRow = (LinearLayout) decoratorLayout.getChildAt(3);
                defaultsRow.removeAllViews();
                // Bit 1 of the value type selects discrete states instead of a continuous slider.
                if ((data.getValueType() & 1) > 0) {
                    // More than two states get one button each; two or fewer get a two-segment
                    // switch, which reads states 0 and 1.
                    if (data.getStates().size() > 2) {
                        setStateButton(defaultsRow, data, decoratorLayout);
                    } else {
                        setSwitchStateButton(defaultsRow, data, decoratorLayout);
                    }
                } else { // valid value with interval show slider
                    // Positions the thumb from the wanted value with the same 0..10000 scaling
                    // that the slider listener uses.
                    float temp = (float)(data.getWantedIOValue() - data.getMinValueIO()) / (float)(data.getMaxValueIO() - data.getMinValueIO()) * 10000f;
                    SeekBar slider = (SeekBar)((LinearLayout) decoratorLayout.getChildAt(2)).getChildAt(1);
                    slider.setProgress((int)temp);
                    // fill slider with data to update views
                    slider.setTag(R.id.value_ref_id, data);
                    // Tags carry the value, label, icon and slider across to the listeners, which
                    // were built once when the view was created and so cannot capture per-bind
                    // data.
                    slider.setTag(R.id.field_ref_id, rowValue);
                    slider.setTag(R.id.image_ref_id, imageView);
                    imageView.setTag(R.id.value_ref_id, data);
                    imageView.setTag(R.id.field_ref_id, rowValue);
                    imageView.setTag(R.id.seek_ref_id, slider);

                    // Rows 1 and 2 are shown again explicitly because a recycled view may have had
                    // them hidden by a state-type or zero-interval value.
                    decoratorLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    decoratorLayout.getChildAt(2).setVisibility(View.VISIBLE);
                }
            } else {
                // Zero-interval values show no value, slider or toggle, so no override can be made
                // from this row.
                decoratorLayout.getChildAt(1).setVisibility(View.GONE);
                decoratorLayout.getChildAt(2).setVisibility(View.GONE);
            }

            return decorator;
        }

        @Override
        public int getChildrenCount(int i) {
            // Group sizes come straight from the lists built by categorizeElements; the "Default"
            // group is always last and may be empty.
            return categorizedElements.get(i).size();
        }

        @Override
        public Object getGroup(int i) {
            return categorizedElements.get(i);
        }

        @Override
        public int getGroupCount() {
            return categorizedElements.size();
        }

        @Override
        public View getGroupView(int groupIndex, boolean b, View view, ViewGroup viewGroup) {
            // Builds the group header once per recycled view: a 40 dp empty spacer, the title, and
            // a line view below them.
            if (view == null) {
                view = GlobalFunctions.createVerticalLayout(getBaseActivity());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // row with spacer and category name
                LinearLayout row1 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                row1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View iconView = new View(getBaseActivity());
                iconView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), ViewGroup.LayoutParams.MATCH_PARENT));
                TextView nameTextView = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD);
                nameTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                nameTextView.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 40));
                row1.addView(iconView);
                row1.addView(nameTextView);

                // Line view is added without explicit layout params, so it takes the parent's
                // defaults.
                View line = new View(getBaseActivity());

                ((LinearLayout) view).addView(row1);
                ((LinearLayout) view).addView(line);
            }
            View row1 = ((LinearLayout) view).getChildAt(0);
            TextView tv = (TextView) ((LinearLayout) row1).getChildAt(1);
            // The title comes from the first value seen in that category, or from "Default" for
            // values without a category.
            tv.setText(categories.get(categoriesIndexes.get(groupIndex)).title);
            tv.setVisibility(View.VISIBLE);

            LVCategory category = categories.get(categoriesIndexes.get(groupIndex));

            // Expands a group during drawing when its saved flag is open or goToSelectedPosition
            // forced it open; forcedOpened makes this happen on every draw, regardless of the
            // saved flag.
            if (category.opened || category.forcedOpened) {
                if (!table.isGroupExpanded(groupIndex)) {
                    table.expandGroup(groupIndex);
                }
            }

            return view;
        }
        // endregion
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title switches to the control string when sliders are enabled, so the same screen
        // serves both picking and IO control.
        String title = this.getResources().getString(R.string.live_value_select);
        if (hasSliders) {
            title = this.getResources().getString(R.string.control_string);
        }
        // Stores the host activity before any view is built, because the helpers below and the
        // adapter use getBaseActivity.
        setBaseActivity((BaseActivity)this.getActivity());
        setViewName(title);

        // create container layout
        LinearLayout verticalLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        verticalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Creating the adapter groups `elements` now; values added to `elements` later will not
        // appear.
        adapter = new MapValueSelectionAdapter(getBaseActivity());
        // Copies the preset selection into the adapter so both selection indexes start equal.
        adapter.setSelectedIndex(selectedIndex);

        // create table view to hold categories
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        // set adapter
        table.setAdapter(adapter);
        // A transparent selector avoids the default highlight on touched rows.
        table.setSelector(android.R.color.transparent);

        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Handles header taps in place of the list's own expand logic so that the open flag can be
        // kept and saved.
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Flips the persisted open flag for this category; the expand or collapse below
                // follows the list's current state, not the flag.
                categories.get(categoriesIndexes.get(groupPosition)).opened = !categories.get(categoriesIndexes.get(groupPosition)).opened;
                if (!table.isGroupExpanded(groupPosition)) {
                    table.expandGroup(groupPosition);
                } else {
                    table.collapseGroup(groupPosition);
                }
                saveCategories();
                // Returning true marks the click as handled, so the list does not toggle the group
                // a second time.
                return true;
            }
        });
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Looks up by group and child position, then converts to a position in the flat
                // `elements` list, which is what getSelectedValue and the listener use.
                ValueData selectedValue = categorizedElements.get(groupPosition).get(childPosition);
                // This assignment must come before the min/max formatting below, which reads the
                // decimal count through getSelectedValue.
                selectedIndex = elements.indexOf(selectedValue);
                adapter.setSelectedIndex(selectedIndex);
                // update local settings
                if (localSettings != null) {
                    // The model's own index for the value is what the saved gauge settings store,
                    // not the list position.
                    int valueIndex = CarDataModel.getSharedInstance().getValueIndexForValue(selectedValue);
                    // Settings are kept per sub-gauge, so the pick applies only to the sub-gauge
                    // that is current now.
                    SavedGaugeValueSettingsData settings = localSettings.valueSettings(localSettings.getCurrentSubGaugeID());
                    settings.selectValue(valueIndex);
                    // get either new settings or existing
                    SavedGaugeValueData data = settings.getValueWithIndex(valueIndex);
                    // Reuses stored settings for this value so that earlier bounds survive
                    // re-picking; otherwise it starts a new entry for this index.
                    if (data == null) {
                        data = new SavedGaugeValueData();
                        data.setValueIndex(valueIndex);
                    }

                    // determine if previous settings are valid
                    if (isRange) {
                        float newMin = selectedValue.getMinValueDisplay();
                        float newMax = selectedValue.getMaxValueDisplay();
                        // Keeps stored bounds only when both differ from -123456; otherwise it
                        // falls back to the value's display min and max.
                        if (data.getMinValue() != -123456f && data.getMaxValue() != -123456f) {
                            newMin = data.getMinValue();
                            newMax = data.getMaxValue();
                        }
                        data.setMinValue(newMin);
                        data.setMaxValue(newMax);
                        // The inner format builds the pattern, for example "%.2f" when max
                        // decimals is 2, since "%%" becomes "%". The outer format then gives
                        // "12.50" for 12.5, or "12,50" in a locale that uses a comma.
                        minField.setText(String.format(Locale.getDefault(), String.format(Locale.getDefault(), "%%.%df", getSelectedValue().getMaxDecimals()), newMin));
                        maxField.setText(String.format(Locale.getDefault(), String.format(Locale.getDefault(), "%%.%df", getSelectedValue().getMaxDecimals()), newMax));
                    }
                    // save
                    settings.setValue(data);
                    // Stores the entry before validating and saving, then broadcasts GAUGE_RELOAD
                    // so gauges redraw with the new value.
                    localSettings.validateSettings(localSettings.getCurrentSubGaugeID(), selectedValue);
                    localSettings.getRootSavedSettings().save();
                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_RELOAD);
                }

                // Shows the bounds panel on the first pick in range mode, since it starts hidden
                // when nothing is selected.
                if (isRange) {
                    // show min and max fields
                    minMaxBackground.setVisibility(View.VISIBLE);
                }
                // notify value selected
                if (listener != null) {
                    // Reports the pick as type "value" with its position in `elements`.
                    listener.notifyNewElementSelected(getBaseActivity(), getThis().getScreenDestination(), "value", selectedIndex);
                }
                // `tab` exists here, because onCreateView builds it whenever hasGaugeSelection is
                // set.
                if (hasGaugeSelection) {
                    tab.setVisibility(View.VISIBLE);
                }

                // Redraws rows and the list after the selection and settings change.
                adapter.notifyDataSetChanged();
                table.invalidate();
                return true;
            }
        });
        verticalLayout.addView(table);
        // min / max fields
        minMaxBackground = new LinearLayout(getBaseActivity());
        minMaxBackground.setOrientation(LinearLayout.VERTICAL);
        // The panel is 88 dp tall: a 44 dp title row above a 44 dp row of fields.
        minMaxBackground.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 88)));
        minMaxTitleLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources()
                .getString(R.string.live_value_range), LabelStyle.STANDARD);
        minMaxTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        LinearLayout minMaxBack2 = new LinearLayout(getBaseActivity());
        minMaxBack2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        minMaxBack2.setOrientation(LinearLayout.HORIZONTAL);
        minField = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.WITH_BACKGROUND);
        LinearLayout.LayoutParams minParams = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 44), 1);
        minParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
        minField.setLayoutParams(minParams);
        // Commits both bounds when the min field loses focus, reading the max field's current text
        // as well so the pair is stored together.
        minField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Changes are only read on focus loss, not on each keystroke.
                if (!hasFocus) {
                    String minText = ((EditText) view).getText().toString();
                    try {
                        SavedGaugeValueData data = localSettings.value(localSettings
                                .getCurrentSubGaugeID());
                        // Commas are turned into dots so that text written in a comma-decimal
                        // locale parses: "12,5" becomes 12.5.
                        data.setMinValue(Float.parseFloat(minText.replace(",", ".")));
                        data.setMaxValue(Float.parseFloat(maxField.getText().toString().replace(",", ".")));
                        // Rewrites both fields in the canonical decimal count. The bounds are
                        // stored into the settings object before formatting, so they are kept even
                        // if formatting fails.
                        minField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMaxValue()));
                        // Persists the whole settings tree; the new bounds were already written
                        // into `data` above.
                        saveNewMinMax();
                    } catch (Exception e) {
                        // Any failure, such as unparseable text, restores both fields from the
                        // stored bounds, so the text never drifts from what is saved.
                        SavedGaugeValueData data = localSettings.value(localSettings.getCurrentSubGaugeID());
                        minField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMaxValue()));
                    }
                }
            }
        });

        minMaxLabel = GlobalFunctions.createLabel(getBaseActivity(), "-", LabelStyle.STANDARD);
        minMaxLabel.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP
                (getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 44)));

        maxField = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.WITH_BACKGROUND);
        // Gives the max field a done action on the keyboard.
        maxField.setButtonDone();
        // Mirrors the min field handler with the roles swapped: on focus loss it stores both
        // bounds, reformats them and saves, or restores them on failure.
        maxField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String maxText = ((EditText) view).getText().toString();
                    try {
                        SavedGaugeValueData data = localSettings.value(localSettings
                                .getCurrentSubGaugeID());
                        data.setMinValue(Float.parseFloat(minField.getText().toString().replace(",", ".")));
                        data.setMaxValue(Float.parseFloat(maxText.replace(",", ".")));
                        minField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMaxValue()));
                        saveNewMinMax();
                    } catch (Exception e) {
                        SavedGaugeValueData data = localSettings.value(localSettings.getCurrentSubGaugeID());
                        minField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(), String.format(Locale
                                .CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), data
                                .getMaxValue()));
                    }

                }
            }
        });

        LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 44), 1);
        maxParams.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        maxField.setLayoutParams(maxParams);
        minMaxBack2.addView(minField);
        minMaxBack2.addView(minMaxLabel);
        minMaxBack2.addView(maxField);
        minMaxBackground.addView(minMaxTitleLabel);
        minMaxBackground.addView(minMaxBack2);
        verticalLayout.addView(minMaxBackground);

        // The toolbar is only built when there is at least one button to put on it; code that
        // later touches `tab` is guarded by the same flags.
        if (hasSliders || hasGaugeSelection) {
            tab = GlobalFunctions.createToolBarView(getBaseActivity());
            tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            tab.setGravity(Gravity.BOTTOM);
            verticalLayout.addView(tab);
        }

        // Bounds stored for the current sub-gauge, if settings were provided.
        SavedGaugeValueData localValue = null;
        if (localSettings != null) {
            localValue = localSettings.value(localSettings.getCurrentSubGaugeID());
        }

        // The panel starts visible only in range mode with a preset selection and stored settings;
        // otherwise it stays hidden until a row is picked.
        if (localValue != null && isRange && selectedIndex != -1) {
            minMaxBackground.setVisibility(View.VISIBLE);
            float min = getSelectedValue().getMinValueDisplay();
            float max = getSelectedValue().getMaxValueDisplay();
            // As in the row-click handler, both stored bounds must differ from -123456 to be used,
            // and the resolved pair is written back into the settings.
            if (localValue.getMinValue() != -123456f && localValue.getMaxValue() != -123456f) {
                min = localValue.getMinValue();
                max = localValue.getMaxValue();
            }
            localValue.setMinValue(min);
            localValue.setMaxValue(max);
            minField.setText(String.format(Locale.getDefault(), String.format(Locale.CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), min));
            maxField.setText(String.format(Locale.getDefault(), String.format(Locale.CANADA, "%%.%df", getSelectedValue().getMaxDecimals()), max));
        } else {
            minMaxBackground.setVisibility(View.GONE);
        }

        if (hasSliders) {
            // The save-as-default button only exists in slider mode.
            Button button = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.save_default), ButtonStyle.TEXT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save as Default");
                    // Sends an IO control with arguments 0, 2 and 1; the meaning of the arguments
                    // is set by GapProtocolModel.
                    GapProtocolModel.sendIOControlForIndex(0, 2, 1);
                    // Clears the override flag on every listed value so that all toggle icons dim
                    // on the refresh below.
                    for (ValueData value : elements) {
                        value.setOverridingIO(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            tab.addButton(button);
        }

        if (hasGaugeSelection) {
            Button button = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.select_gauge), ButtonStyle.TEXT);
            final MapValueSelectionFragment that = this;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new gauge selection screen is built per press, handed this fragment as its
                    // value-selection owner and the current gauge.
                    gaugeSelectionFragment = new MapGaugeSelectionFragment();
                    gaugeSelectionFragment.setValueSelectionOwner(that);
                    gaugeSelectionFragment.setSelectedGauge(selectedGauge);
                    // Set before switching so that onBeingKilled, if triggered by the switch,
                    // skips the close notification.
                    mapGaugeSelectionOpened = true;
                    getBaseActivity().switchFragment(gaugeSelectionFragment, getScreenDestination(), BaseDirection.FORWARD);
                }
            });

            tab.addButton(button);
            // With no sliders and no preset pick, the toolbar stays hidden until a row is picked.
            if (!hasSliders && getSelectedValue() == null) {
                tab.setVisibility(View.GONE);
            }
        }

        // Enables the base fragment's timer before the layout is finalized and returned.
        super.setTimerActive(true);
        return finalizeFragment(verticalLayout);
    }

    @Override
    public void updateDisplay() {
        // send IO control for changed values
        for (int i = 0; i < dirtyValues.size(); i++) {
            // Each pass sends every value still flagged dirty, then clears the flag but keeps it
            // in the list. A value is removed only on a later pass that finds it clean, so a
            // change made between passes is still sent.
            ValueData data = dirtyValues.get(i);
            // Several edits between two calls collapse into one send of the latest wanted value.
            if (data.isDirtyIO()) {
                GapProtocolModel.sendIOControlForIndex(CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(data), 0, data.getWantedIOValue());
                data.setDirtyIO(false);
            } else {
                // Stepping `i` back after removal keeps the element that moved into slot `i` from
                // being skipped. For example, with [A clean, B dirty], A is removed, B shifts to
                // slot 0, and `i` returns to 0 so B is sent.
                dirtyValues.remove(i);
                i--;
            }
        }
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Reports a close only when this screen goes away for good, not when it is being replaced
        // by the gauge selection screen.
        if (listener != null && !mapGaugeSelectionOpened) {
            listener.notifyClose(getBaseActivity(), getScreenDestination());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from gauge selection, so the chosen row is
        // scrolled into view each time.
        this.goToSelectedPosition();
    }

    // region override
    @Override
    public BaseBackAction onBackPressed() {
        // Clears the edited gauge and view in the model and broadcasts GAUGE_END_EDIT before
        // asking the base activity to switch to an empty screen.
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        CarDataModel.getSharedInstance().setSelectedViewId(null);
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_END_EDIT);
        return BaseBackAction.SWITCH_EMPTY;
    }
    // endregion

    // region private helpers
    private void saveCategories() {
        // Re-reads the plist before writing, so sections for categories not shown on this screen
        // are kept. Only each shown category's "opened" flag is overwritten.
        ExtraFileData fileData = new ExtraFileData("savedHardcodedCategories.plist");
        NSDictionary dict = GlobalFunctions.openFileAsDictionary(fileData);
        for (int i = 0; i < categoriesIndexes.size(); i++) {
            String key = categoriesIndexes.get(i);
            boolean opened = categories.get(key).opened;
            // A category with no stored section gets a new one, so the first toggle of a new
            // category is still saved.
            NSDictionary section = (NSDictionary) dict.objectForKey(key);
            if (section == null) {
                section = new NSDictionary();
            }
            // Writes the current flag under "opened", the same key categorizeElements reads.
            section.put("opened", opened);
            dict.put(key, section);
        }
        // Saves after every header tap, so open and closed groups survive leaving the screen.
        GlobalFunctions.saveFileAsDictionary(fileData, dict);
    }

    // region custom control helper methods
    private void setSwitchStateButton(final LinearLayout layout, final ValueData data, LinearLayout row2) {
        // Builds a two-segment switch for a state value with two or fewer states and places it in
        // the states row.
        SegmentedRadioGroup radioGroup = GlobalFunctions.createSegmentedGroup(getBaseActivity());
        // State 1 labels the left (off) segment and state 0 the right (on) segment; both states
        // must exist.
        String offTitle = data.getStates().get(1).getStateName();
        String onTitle = data.getStates().get(0).getStateName();

        SegmentedRadioButton btnOff = GlobalFunctions.createSegmentedButton(getBaseActivity(), offTitle, SegmentedRadioButtonType.LEFT);
        SegmentedRadioButton btnOn = GlobalFunctions.createSegmentedButton(getBaseActivity(), onTitle, SegmentedRadioButtonType.RIGHT);

        final MapValueSelectionFragment that = this;
        // Each segment only reacts when it becomes checked. The left segment requests value 1 and
        // the right requests value 0, as the indexes of their states.
        btnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    that.onSwitchStateButtonClick(data, 1);
                }
            }
        });
        btnOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    that.onSwitchStateButtonClick(data, 0);
                }
            }
        });
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setClipChildren(false);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        radioGroup.setGravity(Gravity.CENTER);
        radioGroup.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 7), GlobalFunctions.getDIP(getBaseActivity(), 7), GlobalFunctions.getDIP(getBaseActivity(), 7), GlobalFunctions.getDIP(getBaseActivity(), 7));
        // differentiate between model
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            // landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Segment widths depend on device class and orientation: 150 dp each for a tablet
                // in landscape, 140 dp in portrait, and 130 dp on a phone.
                radioGroup.addView(btnOff, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT));
                radioGroup.addView(btnOn, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT));
            } else {// portrait
                radioGroup.addView(btnOff, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), ViewGroup.LayoutParams.MATCH_PARENT));
                radioGroup.addView(btnOn, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            // phone
            radioGroup.addView(btnOff, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 130), ViewGroup.LayoutParams.MATCH_PARENT));
            radioGroup.addView(btnOn, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 130), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Initial selection follows the live reading, not the wanted value: a reading of 0 selects
        // segment index 1, and any other reading selects index 0.
        if (data.getCurrentValue().get(0) == 0) {
            radioGroup.setSelectedIndex(1);
        } else {
            radioGroup.setSelectedIndex(0);
        }

        layout.addView(radioGroup);
        // Padding and centering are applied to the states row, which is also reused for state
        // buttons on other values.
        layout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 10));

        layout.setGravity(Gravity.CENTER);
        layout.setVisibility(View.VISIBLE);
        (row2.getChildAt(1)).setVisibility(View.GONE);
        (row2.getChildAt(2)).setVisibility(View.GONE);
    }

    /**
     * Records the switch choice and queues it for updateDisplay; unlike the state buttons, it does
     * not refresh the list.
     */
    private void onSwitchStateButtonClick(ValueData data, int val) {
        // `val` is the index of the chosen state in the value's state list, stored directly as the
        // wanted value.
        data.setWantedIOValue(val);

        data.setOverridingIO(true);
        data.setDirtyIO(true);

        // The dirty list holds each value at most once.
        if (!dirtyValues.contains(data)) {
            dirtyValues.add(data);
        }
    }

    private void categorizeElements() {
        // Reads the saved open flags from the plist, or starts an empty dictionary when the file
        // yields none.
        ExtraFileData fileData = new ExtraFileData("savedHardcodedCategories.plist");
        NSDictionary dict = GlobalFunctions.openFileAsDictionary(fileData);
        if (dict == null) {
            dict = new NSDictionary();
        }

        // Maps a category id to its child list while grouping. Groups appear in the order their
        // first value is met in `elements`.
        HashMap<String, ArrayList<ValueData>> tempCategories = new HashMap<>();
        categories = new HashMap<>();

        categorizedElements = new ArrayList<>();
        categoriesIndexes = new ArrayList<>();

        ArrayList<ValueData> noCategoryElements = new ArrayList<>();

        // Each value goes into exactly one group, so the grouped lists together hold every element
        // once.
        for (ValueData value : elements) {
            // A null or empty category name sends the value to the "Default" group.
            if (value.getCategory() != null && value.getCategory().length() != 0) {
                ArrayList<ValueData> cat = tempCategories.get(value.getCategoryId());

                // The first value of a category creates its group and its LVCategory, takes its
                // title from that value, and reads its open flag.
                if (cat == null) {
                    cat = new ArrayList<>();
                    LVCategory category = new LVCategory();
                    category.title = value.getCategory();
                    categories.put(value.getCategoryId(), category);
                    // Categories missing from the file get a closed section, which is written back
                    // by the save at the end.
                    NSDictionary section = (NSDictionary) dict.get(value.getCategoryId());
                    if (section == null) {
                        section = new NSDictionary();
                        section.put("opened", false);
                        dict.put(value.getCategoryId(), section);
                    }

                    // Every section read here has an "opened" entry, either from the file or from
                    // the default just added.
                    category.opened = ((NSNumber) section.get("opened")).boolValue();
                    categorizedElements.add(cat);
                    categoriesIndexes.add(value.getCategoryId());
                    tempCategories.put(value.getCategoryId(), cat);
                }

                cat.add(value);
            } else {
                noCategoryElements.add(value);
            }
        }

        // A "Default" group under id "0" is always added last, even when it is empty, so the group
        // count is at least one.
        LVCategory category = new LVCategory();
        category.title = "Default";
        // Its key goes into `categoriesIndexes` in step with its child list, keeping group
        // positions aligned.
        categoriesIndexes.add("0");
        categorizedElements.add(noCategoryElements);
        categories.put("0", category);
        NSDictionary section = (NSDictionary) dict.get("0");
        if (section == null) {
            section = new NSDictionary();
            section.put("opened", false);
            dict.put("0", section);
        }

        category.opened = ((NSNumber) section.get("opened")).boolValue();

        // Writes the file back so defaults for newly seen categories persist even before any
        // header is tapped.
        GlobalFunctions.saveFileAsDictionary(fileData, dict);
    }

    private void setStateButton(final LinearLayout layout, final ValueData data, LinearLayout row2) {
        // Adds one button per state, in state order, to the states row.
        for (final StateData stateData : data.getStates()) {
            Button button = GlobalFunctions.createButton(getBaseActivity(), stateData.getStateName(), ButtonStyle.TEXT);

            button.setTag(R.id.value_LV, data);
            button.setTag(R.id.value_state, stateData);
            // Highlights the state whose inclusive range holds the wanted value. For example, with
            // states 0..0 and 1..5 and a wanted value of 3, the second button is highlighted.
            if (stateData.getMinValue() <= data.getWantedIOValue() && stateData.getMaxValue() >= data.getWantedIOValue()) {
                GlobalFunctions.setButtonStyle(button, ButtonStyle.TEXT_POSITIVE);
            }

            // Tags carry the value and state into the handler; the handler reads them back from
            // the button rather than using the captured variables.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValueData data = (ValueData) button.getTag(R.id.value_LV);
                    // A state pick sets the wanted value to the bottom of that state's range, so
                    // the value 1 is chosen for the range 1..5.
                    data.setWantedIOValue(((StateData) button.getTag(R.id.value_state)).getMinValue());

                    data.setOverridingIO(true);
                    data.setDirtyIO(true);

                    // Rebinds the rows so the highlight moves to the chosen state.
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();

                    // Queues the value for updateDisplay, at most once.
                    if (!dirtyValues.contains(data)) {
                        dirtyValues.add(data);
                    }
                }
            });

            layout.addView(button);
        }

        // Shows the states row and hides the value and slider rows, so state values are edited
        // only through these buttons.
        layout.setVisibility(View.VISIBLE);
        (row2.getChildAt(1)).setVisibility(View.GONE);
        (row2.getChildAt(2)).setVisibility(View.GONE);
    }

    // endregion

    private void saveNewMinMax() {
        // Saves the whole settings tree that the bounds were written into.
        localSettings.getRootSavedSettings().save();
    }

    private void goToSelectedPosition() {
        // With no selection there is nothing to reveal, and saved open groups are left to
        // getGroupView.
        if (selectedIndex == -1) {
            return;
        }
        ValueData value = elements.get(selectedIndex);
        // Walks groups in order. Groups before the match are expanded if saved open, and the
        // search stops at the match.
        for (int i = 0; i < categorizedElements.size(); i++) {
            ArrayList<ValueData> arr = categorizedElements.get(i);
            for (int j = 0; j < arr.size(); j++) {
                // Matches by identity, since the grouped lists hold the same objects as
                // `elements`.
                if (arr.get(j) == value) {
                    // found
                    categories.get(categoriesIndexes.get(i)).forcedOpened = true;
                    this.table.expandGroup(i);
                    this.table.setSelectedChild(i, j, true);
                    return;
                }
            }
            // if not found but opened
            if (categories.get(categoriesIndexes.get(i)).opened) {
                table.expandGroup(i);
            }
        }
    }
    // endregion

}
