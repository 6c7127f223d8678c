package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeImageData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeJukeboxData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSliderData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTextData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTimeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.map.MapValueSelectionFragment;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one gauge: the elements of its current definition placed in a box of the definition's
 * aspect ratio, bound to the value chosen in its saved settings. Each update checks the
 * definition's triggers against the value and lets every element show it. While editing, a tap
 * on an element opens the value choice (MapValueSelectionFragment) for the gauge.
 */
public class GaugeView extends ViewGroup {

    private final BaseActivity activity;
    private final GaugeData gaugeData;
    private final SavedGaugeSettings settings;
    private final GaugeDefinitionData definition;
    private final ArrayList<GaugeVisualView> visualViews = new ArrayList<>();
    /** This view's own copies, so gauges of the same kind can show different values. */
    private final GaugeValueDefinitionData valueDefinition;
    private final ArrayList<GaugeTriggerData> triggers = new ArrayList<>();

    private ValueData value;
    /** Set once setValue chose the value; the settings' choice is then no longer read. */
    private boolean valueOverridden;
    private GaugeContainerView parentContainer;
    private boolean editingMode;

    public GaugeView(BaseActivity activity, GaugeData gaugeData, SavedGaugeSettings settings) {
        super(activity);
        this.activity = activity;
        this.gaugeData = gaugeData;
        this.settings = settings;
        this.definition = gaugeData.getCurrentDefinition();
        this.valueDefinition = (definition == null || definition.getValueDefinition() == null)
                ? null : definition.getValueDefinition().copy();
        if (definition != null) {
            for (GaugeTriggerData trigger : definition.getTriggers()) {
                triggers.add(trigger.copy());
            }
        }

        bindSettings();
        if (definition != null) {
            for (GaugeVisualData data : definition.getVisuals()) {
                GaugeVisualView visual = createVisualView(data);
                if (visual != null) {
                    visualViews.add(visual);
                    addView(visual);
                }
            }
        }
        for (GaugeVisualView visual : visualViews) {
            visual.initialize();
        }
        updateValues();
    }

    private GaugeVisualView createVisualView(GaugeVisualData data) {
        if (data instanceof GaugeImageData) {
            return new GaugeImageView(activity, this, (GaugeImageData) data);
        }
        if (data instanceof GaugeTextData) {
            return new GaugeTextView(activity, this, (GaugeTextData) data);
        }
        if (data instanceof GaugeSliderData) {
            return new GaugeSliderView(activity, this, (GaugeSliderData) data);
        }
        if (data instanceof GaugeTimeData) {
            return new GaugeTimeView(activity, this, (GaugeTimeData) data);
        }
        if (data instanceof GaugeJukeboxData) {
            return new GaugeJukeboxView(activity, this, (GaugeJukeboxData) data);
        }
        if (data instanceof GaugeGroupData) {
            return new GaugeContainerView(activity, this, (GaugeGroupData) data);
        }
        AppLogging.log(AppLogging.LOG_GUI, 1, "Unknown gauge element " + data.getId());
        return null;
    }

    /**
     * Binds the saved setting values to the definition's settings and the chosen value, then
     * works out the definition's expressions for that value.
     */
    private void bindSettings() {
        if (definition != null) {
            for (SavedGaugeSettingData saved : settings.getSettings().values()) {
                GaugeSettingData setting = definition.getSettings().get(saved.getId());
                if (setting != null) {
                    saved.setBoundSetting(setting);
                }
            }
        }

        if (valueOverridden) {
            evaluate(null);
            return;
        }
        SavedGaugeValueData saved = settings.value(gaugeData.getId());
        value = saved == null ? null : CarDataModel.getSharedInstance().getValueDataForIndex(saved.getValueIndex());
        evaluate(saved);
    }

    /**
     * Works out this view's value definition and trigger ranges for the bound value.
     */
    private void evaluate(SavedGaugeValueData saved) {
        if (valueDefinition != null) {
            valueDefinition.evaluate(value, saved, definition);
        }
        for (GaugeTriggerData trigger : triggers) {
            trigger.getLowValue().evaluate(value, saved, definition);
            trigger.getHighValue().evaluate(value, saved, definition);
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public GaugeData getGaugeData() {
        return gaugeData;
    }

    public SavedGaugeSettings getSettings() {
        return settings;
    }

    /**
     * The value the gauge shows, or null when none is chosen or it no longer exists.
     */
    public ValueData getValue() {
        return value;
    }

    /**
     * Shows this value instead of the one chosen in the settings, e.g. a selected live value that
     * has no place among the dashboard values. The definition's expressions are worked out for it,
     * with no saved range.
     */
    public void setValue(ValueData value) {
        this.value = value;
        this.valueOverridden = true;
        evaluate(null);
        updateValues();
    }

    /**
     * The range and format of the shown value, or null when the definition has none.
     */
    public GaugeValueDefinitionData getValueDefinitionData() {
        return valueDefinition;
    }

    public boolean isEditingMode() {
        return editingMode;
    }

    void setParentContainer(GaugeContainerView container) {
        parentContainer = container;
    }

    /**
     * Refreshes the gauge: saves settings changed since the last update, applies the active
     * triggers and lets every element show the value.
     */
    public void updateValues() {
        if (definition != null && definition.isSettingsUpdated()) {
            definition.setSettingsUpdated(false);
            // Saving first takes the changed setting values into the saved settings, so binding
            // again keeps them. A gauge showing a value given by setValue saves nothing.
            if (!valueOverridden) {
                settings.getRootSavedSettings().save();
            }
            bindSettings();
        }

        for (GaugeVisualView visual : visualViews) {
            visual.resetEvents();
        }
        if (definition != null && value != null && value.getCurrentValue() != null && value.getCurrentValue().size() > 0) {
            float current = ((Number) value.getCurrentValue().get(0)).floatValue();
            for (GaugeTriggerData trigger : triggers) {
                if (!trigger.isActive(current)) {
                    continue;
                }
                GaugeVisualView target = ownViewWithID(trigger.getTargetId());
                if (target == null) {
                    continue;
                }
                for (GaugeChangeColorEventData event : trigger.getChangeColorEvents()) {
                    target.onChangeColorEvent(trigger, event);
                }
                for (GaugeColorGradientEventData event : trigger.getColorGradientEvents()) {
                    target.onColorGradientEvent(trigger, event);
                }
            }
        }
        for (GaugeVisualView visual : visualViews) {
            visual.updateValues();
        }
    }

    /**
     * Reads the saved settings again (after a new value or range was chosen) and refreshes.
     */
    public void reloadSettings() {
        bindSettings();
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                ((GaugeContainerView) visual).reloadSettings();
            }
        }
        updateValues();
    }

    /**
     * The gauge is now on screen.
     */
    public void didSwitchIn() {
        bindSettings();
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                ((GaugeContainerView) visual).didSwitchIn();
            }
        }
        updateValues();
    }

    /**
     * The gauge leaves the screen: elements that listen to the models stop listening.
     */
    public void didSwitchOut() {
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                ((GaugeContainerView) visual).didSwitchOut();
            }
            if (visual instanceof CarDataListener) {
                CarDataModel.getSharedInstance().removeListener((CarDataListener) visual);
            }
            if (visual instanceof BluetoothDataListener) {
                BluetoothControlModel.getSharedInstance().removeListener((BluetoothDataListener) visual);
            }
        }
    }

    /**
     * Turns editing on or off for the gauge and the gauges in its groups; leaving editing clears
     * the selection.
     */
    public void setEditingMode(boolean editing) {
        editingMode = editing;
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                ((GaugeContainerView) visual).setEditingMode(editing);
            }
        }
        if (!editing) {
            setSelected(false);
        }
    }

    /**
     * An element was tapped while editing. In a group, the group decides; otherwise the element
     * is selected, the model remembers it and the value choice opens.
     */
    void onVisualViewTapped(GaugeVisualView visual) {
        if (parentContainer != null) {
            parentContainer.onChildGaugeTapped(this);
            return;
        }
        for (GaugeVisualView other : visualViews) {
            other.setSelected(other == visual);
        }
        CarDataModel.getSharedInstance().setSelectedViewId(visual.getVisualData().getId());
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        openValueSelection(false);
    }

    /**
     * Opens the value choice for this gauge in the right slider. With gaugeChoice the gauge itself
     * may be replaced by another gauge tagged "local".
     */
    void openValueSelection(boolean gaugeChoice) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Editing gauge " + gaugeData.getId());
        final MapValueSelectionFragment fragment = new MapValueSelectionFragment();
        ArrayList<ValueData> elements = CarDataModel.getSharedInstance().getSnowmobileDisplayArray();
        fragment.setElements(elements);
        fragment.setSelectedIndex(value == null ? -1 : elements.indexOf(value));
        fragment.setIsRange(true);
        fragment.setHasGaugeSelection(gaugeChoice);
        fragment.setSelectedGauge(gaugeData);
        settings.setCurrentSubGaugeID(gaugeData.getId());
        fragment.setLocalSettings(settings);
        fragment.setElementDelegate(new ElementSelectorDelegate() {
            @Override
            public void notifyNewElementSelected(BaseActivity baseActivity, BaseDestination destination, String element, int elementIndex) {
                if (!"gauge".equals(element)) {
                    return;
                }
                // Another gauge was chosen for this place: it takes over the settings.
                GaugeData chosen = fragment.getSelectedGauge();
                if (chosen != null && !chosen.getId().equals(settings.getID())) {
                    CarDataModel.getSharedInstance().replaceLocalGaugeSettings(settings, chosen.getId());
                    settings.setCurrentSubGaugeID(null);
                    settings.getRootSavedSettings().save();
                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_RELOAD);
                }
                baseActivity.switchFragment(new BaseFragment(), destination, BaseDirection.BACK_NO_ANIM);
            }

            @Override
            public void notifyClose(BaseActivity baseActivity, BaseDestination destination) {
                baseActivity.switchFragment(new BaseFragment(), destination, BaseDirection.BACK_NO_ANIM);
            }
        });
        activity.switchFragment(fragment, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
    }

    /**
     * The element of this gauge (not of the gauges in its groups) with that id, or null.
     */
    private GaugeVisualView ownViewWithID(String id) {
        if (id == null) {
            return null;
        }
        for (GaugeVisualView visual : visualViews) {
            if (id.equals(visual.getVisualData().getId())) {
                return visual;
            }
        }
        return null;
    }

    /**
     * The element with that id, in this gauge or in the gauges of its groups, or null.
     */
    public GaugeVisualView viewWithID(String id) {
        GaugeVisualView own = ownViewWithID(id);
        if (own != null || id == null) {
            return own;
        }
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                for (GaugeView child : ((GaugeContainerView) visual).getGaugeViews()) {
                    GaugeVisualView found = child.viewWithID(id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This gauge or a gauge of its groups whose gauge id is id, or null.
     */
    public GaugeView gaugeViewWithID(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(gaugeData.getId())) {
            return this;
        }
        for (GaugeVisualView visual : visualViews) {
            if (visual instanceof GaugeContainerView) {
                for (GaugeView child : ((GaugeContainerView) visual).getGaugeViews()) {
                    GaugeView found = child.gaugeViewWithID(id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every view in the gauge, at any depth, whose tag equals tag.
     */
    public List<View> findViewWithTagRecursively(String tag) {
        ArrayList<View> found = new ArrayList<>();
        collectWithTag(this, tag, found);
        return found;
    }

    private static void collectWithTag(View view, String tag, List<View> found) {
        if (tag != null && tag.equals(view.getTag())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWithTag(group.getChildAt(i), tag, found);
            }
        }
    }

    /**
     * Size of the gauge box inside width x height: the largest box of the definition's aspect
     * ratio, or the whole space when the definition has none.
     */
    private int[] boxSize(int width, int height) {
        float ratio = definition == null ? 0 : definition.getAspectRatio();
        if (ratio <= 0 || width <= 0 || height <= 0) {
            return new int[]{width, height};
        }
        if (width / ratio <= height) {
            return new int[]{width, (int) (width / ratio)};
        }
        return new int[]{(int) (height * ratio), height};
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        float ratio = definition == null ? 0 : definition.getAspectRatio();

        if (heightMode == MeasureSpec.UNSPECIFIED || height == 0) {
            // Free height: the width decides (a square when the definition gives no ratio).
            height = ratio > 0 ? (int) (width / ratio) : width;
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = ratio > 0 ? (int) (height * ratio) : height;
        }
        int[] box = boxSize(width, height);
        // A size the parent leaves open shrinks to the box.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = box[0];
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = box[1];
        }
        box = boxSize(width, height);

        for (GaugeVisualView visual : visualViews) {
            GaugeVisualData data = visual.getVisualData();
            visual.measure(MeasureSpec.makeMeasureSpec(Math.max(0, (int) (box[0] * data.getWidth())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, (int) (box[1] * data.getHeight())), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int[] box = boxSize(width, height);
        // The box is centred in the view.
        int boxLeft = (width - box[0]) / 2;
        int boxTop = (height - box[1]) / 2;
        for (GaugeVisualView visual : visualViews) {
            GaugeVisualData data = visual.getVisualData();
            int x = boxLeft + (int) (box[0] * data.getX());
            int y = boxTop + (int) (box[1] * data.getY());
            visual.layout(x, y, x + visual.getMeasuredWidth(), y + visual.getMeasuredHeight());
        }
    }
}
