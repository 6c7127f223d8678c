/*
 * Shows a list with two rows that open the live value selection screen, one for tested values and
 * one for untested values, and tracks the shared CarDataModel as a registered listener. Row clicks
 * go to LVEcuSelectionFragment with a different full-list flag. Live value events refresh the
 * count in the title and the rows, and logging events swap the list for a warning while logging
 * for save is active. In favorite-edit mode, pausing on a non-phone model, pressing back and the
 * back check each empty the selected live values. Pausing and the back check then return the view
 * mode to logging. The inner adapter supplies the two rows and adds a selected-value count when a
 * favorite is selected.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class LVFavoriteEcuSelectionFragment extends BaseFragment implements CarDataListener
{
    private TextView titleLabel;
    private TextView warningLabel;
    private ToolBarView tab;
    private ListView table;
    private LVFavoriteSelectionAdapter adapter;
    private boolean isQuitting = false;

    public LVFavoriteEcuSelectionFragment()
    {
        setViewName("Ecus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity is stored first because every view built below is created with
        // getBaseActivity().
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = new ListView(getBaseActivity());
        adapter = new LVFavoriteSelectionAdapter(getBaseActivity());
        tab = new ToolBarView(getBaseActivity());
        titleLabel = new TextView(getBaseActivity());
        warningLabel = new TextView(getBaseActivity());

        // The title bar is the first child of the vertical layout, above a 3 dip transparent
        // spacer.
        LinearLayout bar = GlobalFunctions.createTitleBar(getBaseActivity(), "Live Value Favorite List");

        View lineSpace = new View(getBaseActivity());
        lineSpace.setBackgroundColor(Color.TRANSPARENT);
        lineSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 3)));

        titleLabel.setText("Select Live Value List");
        titleLabel.setTextColor(GlobalFunctions.colorForText());
        titleLabel.setTextSize(24);
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        warningLabel = new TextView(getBaseActivity());
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        warningLabel.setGravity(Gravity.CENTER);
        warningLabel.setText(getResources().getString(R.string.live_value_warning));
        warningLabel.setTextSize(30);

        TextView listTitle = new TextView(getBaseActivity());
        listTitle.setText(getResources().getString(R.string.live_value_options));
        listTitle.setTextColor(GlobalFunctions.colorForText());
        listTitle.setTextSize(16);
        listTitle.setClickable(false);
        listTitle.setPadding(15, 15, 0, 5);

        // The header is added as not selectable, so it takes list position 0 and the adapter rows
        // start at position 1.
        table.addHeaderView(listTitle, "Select List", false);

        // A height of 0 with weight 1 makes the list fill the vertical space left between the
        // title label and the 44 dip toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id)
            {
                // Positions count the header, so position 1 is adapter element 0 ("Select Tested
                // Value") and position 2 is element 1 ("Select Untested Value"); the header itself
                // cannot be clicked.
                if (position == 1)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested");
                    selectTested();
                }
                else if (position == 2)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();
                }
            }
        });

        // Runs before the views are attached so the first frame already shows either the list or
        // the warning, depending on whether logging for save is active.
        displayUpdate();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        table.setPadding(0, 25, 0, 0);

        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.END);

        mainLayout.addView(bar);
        mainLayout.addView(lineSpace);
        mainLayout.addView(titleLabel);
        mainLayout.addView(table);
        mainLayout.addView(tab);

        // The warning is added last and fills the parent; displayUpdate makes it visible only
        // while the other content is gone.
        mainLayout.addView(warningLabel);

        return finalizeFragment(mainLayout);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Nothing is refreshed while the activity is rebooting.
        if (getBaseActivity().isRebooting() == false)
        {

            if (getView() != null)
            {
                getView().setBackgroundColor(GlobalFunctions.colorForBackground());
                getView().invalidate();
                getView().requestLayout();
            }

            // refresh rebuilds the two rows, so counts are recomputed against the current
            // selection when the screen comes back.
            adapter.refresh();
            adapter.notifyDataSetChanged();
            table.invalidateViews();

            // The title becomes the select label followed by the live value count, for example
            // "label (3)" when liveValuesCount returns 3.
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount()));

            // On a non-phone model an already selected favorite opens the edit screen in the right
            // pane straight away.
            if (CarDataModel.getSharedInstance().getSelectedFavorite() != null)
            {
                if (getBaseActivity().getModel() != BaseModel.PHONE)
                {
                    LVFavoriteEditFragment nextFragment = new LVFavoriteEditFragment();
                    getBaseActivity().switchFragment(nextFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
        {
            if (getBaseActivity().getModel() != BaseModel.PHONE)
            {
                // Always takes index 0 until the list is empty, so the loop ends only if each
                // toggle removes that value from the selected list.
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                {
                    ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
                    GapProtocolModel.toggleSelectionForLiveValue(value, null, null);
                }

                // Editing ends here, so the model goes back to logging mode once every selected
                // value has been toggled off.
                CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
            }
        }
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();

        // Registration here is paired with removal in onBeingKilled, so notifyCar is called only
        // between these two lifecycle points.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();

        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        BaseBackAction action = BaseBackAction.NOTHING;

        // While logging for save is running, back does nothing and the fragment stays on screen.
        if (!CarDataModel.getSharedInstance().isLoggingForSave())
        {
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
            {
                // Relies on setSelected(false) taking the value out of the selected list;
                // otherwise index 0 never changes and the loop does not end.
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
                {
                    ValueData lv = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
                    lv.setSelected(false);
                }

                // One selection-changed event is sent after all values are cleared, not one event
                // for each value.
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_SELECTION_CHANGED);
            }
            else if (CarDataModel.getSharedInstance().isLoggingForSave())
            {
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
            }

            isQuitting = true;
            // Back is accepted only on this path; any other case returns NOTHING.
            action = BaseBackAction.SWITCH_BACK;
        }

        return action;
    }

    @Override
    public boolean backAllowed()
    {
        // Always allows back. In edit mode it first clears every selected value the same way
        // onBackPressed does, then switches the view mode to logging.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES)
        {
            while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
            {
                ValueData lv = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
                lv.setSelected(false);
            }

            CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        }

        return true;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return new LVFragment();
    }

    /**
     * Called by CarDataModel for each event while the fragment is registered; only the event types
     * checked below have any effect.
     */
    public void notifyCar(CarEvent event)
    {
        if (event == CarEvent.LV_CHANGED)
        {
            // This count is the same figure that onResume puts in the title, so the title stays
            // current between resumes.
            int selectedValues = CarDataModel.getSharedInstance().liveValuesCount();

            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues));
            adapter.notifyDataSetChanged();

            // The cleared flag is read once and then reset, so the extra invalidate happens only
            // for the first LV_CHANGED after a clear.
            if (CarDataModel.getSharedInstance().isHasClearedLVs())
            {
                if (getView() != null)
                {
                    getView().invalidate();
                }

                CarDataModel.getSharedInstance().setHasClearedLVs(false);
            }
        }

        // These events can change whether logging for save is active or what is listed, so the
        // visibility switch is run again.
        if (event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED)
        {
            if (getView() != null)
            {
                // Posted, because the logging events are sent before isLoggingForSave changes.
                getView().post(this::displayUpdate);
                getView().requestLayout();
            }
        }
    }

    public void viewValues()
    {
        // On a non-phone model the values are shown in the bottom pane of the same activity; on a
        // phone a new display fragment slides in from the bottom.
        if (getBaseActivity().getModel() != BaseModel.PHONE)
        {
            getBaseActivity().bottomOnScreen(true);
        }
        else
        {
            LVDisplayFragment nextFragment = new LVDisplayFragment();
            getBaseActivity().switchFragment(nextFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    private void selectTested()
    {
        LVEcuSelectionFragment nextFragment = new LVEcuSelectionFragment();
        // False selects the tested list; selectUntested passes true. Otherwise the two methods
        // open the same fragment from the left.
        nextFragment.setFullLVList(false);
        getBaseActivity().switchFragment(nextFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void selectUntested()
    {
        LVEcuSelectionFragment nextFragment = new LVEcuSelectionFragment();
        nextFragment.setFullLVList(true);
        getBaseActivity().switchFragment(nextFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Logging for save hides the selection UI and shows only the warning. The shown code calls
     * this when the view is created and when logging or live value events arrive.
     */
    private void displayUpdate()
    {
        // Exactly one of the two states is shown: either the list, title and toolbar, or the
        // warning alone.
        if (CarDataModel.getSharedInstance().isLoggingForSave())
        {
            table.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
            warningLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            table.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            tab.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.GONE);
        }
    }

    private int numberOfSelectedLVForFav(FavoriteData ecu)
    {
        int selectedCount = 0;

        // Each identifier's base64 ID is used as a key into the model's perma value map, so every
        // identifier of the favorite is expected to have an entry there.
        for (PermaValueData param : ecu.getPermaIdentifiers())
        {
            String string = param.generateBase64ID();
            ValueData lv = CarDataModel.getSharedInstance().getLvPermaValues().get(string);

            // Only selected values are counted, whatever their value type. For example, a favorite
            // with three identifiers, two of them selected, gives 2.
            if (lv.isSelected())
            {
                if ((lv.getValueType() & 2) > 0)
                {
                    selectedCount++;
                }
                else
                {
                    selectedCount++;
                }
            }
        }

        return selectedCount;
    }

    /**
     * Backs the list with exactly two FavoriteData rows that have names only; they act as menu
     * entries and not as saved favorites.
     */
    private class LVFavoriteSelectionAdapter extends BaseAdapter
    {
        private Context ctx;
        private ArrayList<FavoriteData> elements;

        public LVFavoriteSelectionAdapter(Context context)
        {
            ctx = context;

            refresh();
        }

        public void refresh()
        {
            // A new list is built on each call. It runs from the constructor and again from
            // onResume, and it always holds the same two named rows in the same order.
            elements = new ArrayList<FavoriteData>();

            FavoriteData favoriteData = new FavoriteData();
            favoriteData.setName("Select Tested Value");

            elements.add(favoriteData);

            FavoriteData favoriteData2 = new FavoriteData();
            favoriteData2.setName("Select Untested Value");

            elements.add(favoriteData2);
        }

        @Override
        public int getCount()
        {
            return elements.size();
        }

        @Override
        public Object getItem(int position)
        {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row returns the same ID, so the click handler tells rows apart by position
            // only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            TextView titleLabel;
            LinearLayout topLayout;

            // The row view is built only when no view is recycled; reused views keep their
            // structure and only their text and color are updated below.
            if (convertView == null)
            {
                topLayout = GlobalFunctions.createHorizontalLayout(ctx);
                topLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                titleLabel = GlobalFunctions.createLabel(ctx, 20, 16, "");
                titleLabel.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                titleParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);

                titleLabel.setLayoutParams(titleParams);
                titleLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                ImageView rightImage = new ImageView(ctx);

                // The arrow icon variant follows the display mode so that it contrasts with the
                // background.
                if (GlobalFunctions.useLightDisplayMode() == false)
                {
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                }
                else
                {
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }

                LinearLayout.LayoutParams elementLayout = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                elementLayout.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));

                rightImage.setLayoutParams(elementLayout);

                topLayout.addView(titleLabel);
                topLayout.addView(rightImage);

                // The decorator wraps the row; the code below expects the row layout as its child
                // at index 1 and the label as that layout's first child.
                convertView = GlobalFunctions.createTableDecorator(ctx, topLayout);
            }

            // Line decoration depends on the row's position and the row count, so it is updated on
            // every bind, recycled views included.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());

            LinearLayout layout = (LinearLayout)convertView;
            topLayout = (LinearLayout)layout.getChildAt(1);
            titleLabel = (TextView)topLayout.getChildAt(0);

            FavoriteData element = elements.get(position);
            int selectedCount = 0;

            // A count is computed only when some favorite is selected; otherwise every row shows
            // its plain name.
            if (CarDataModel.getSharedInstance().getSelectedFavorite() != null)
            {
                selectedCount = numberOfSelectedLVForFav(element);
            }

            if (selectedCount > 0)
            {
                // A row with selections shows its name and the count, for example "Select Tested
                // Value (2)".
                titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", element.getName(), selectedCount));

                // The selected text color is used only when this row's element equals the model's
                // selected favorite.
                if (CarDataModel.getSharedInstance().getSelectedFavorite().equals(element))
                {
                    titleLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                }
            }
            else
            {
                titleLabel.setText(element.getName());
                titleLabel.setTextColor(GlobalFunctions.colorForText());
            }

            return convertView;
        }
    }
}
