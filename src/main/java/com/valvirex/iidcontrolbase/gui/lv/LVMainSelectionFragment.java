/*
 * Shows a title and up to two rows, for the tested and the untested live value lists; each row
 * appears only when CarDataModel reports that list is available. Tapping a row opens
 * LVEcuSelectionFragment with setFullLVList false or true. The title shows the selected live value
 * count out of MAX_SELECTED, or the favorite count in edit-favorites mode, and it refreshes on
 * resume and on LV_CHANGED. Back sets the mode to LOGGING and returns to LVFavoriteEditFragment,
 * which deselects all live values. A phone does this at once; other models do it in onPause
 * through isQuitting, which also stops save logging.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class LVMainSelectionFragment extends BaseFragment implements CarDataListener
{
    private ListView table;
    private LVFavoriteSelectionAdapter adapter;
    private TextView titleLabel;
    /**
     * Set true only in onBackPressed, just before leaving; onPause reads it to decide whether to
     * clean up.
     */
    private boolean isQuitting;

    public LVMainSelectionFragment()
    {
        super();
        isQuitting = false;
        // onCreateView later replaces this name with a resource string.
        setViewName("Ecus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        // Set context
        setBaseActivity((BaseActivity) getActivity());

        // Eventually sets the view name
        setViewName(getResources().getString(R.string.lv_favorite_favorite_list));

        // Prepare layout
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LVFavoriteSelectionAdapter(getBaseActivity());
        titleLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lv_favorites_select_list), LabelStyle.LARGE_CENTERED);

        // Zero height with weight 1 lets the list take the space below the title.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The flags are read again at click time and mapped the same way refresh orders
                // the rows, with tested first when present. With only the full list, position 0 is
                // untested; with both lists, 0 is tested and 1 is untested.
                boolean hasFullList = CarDataModel.getSharedInstance().hasFullLV();
                boolean hasTestedList = CarDataModel.getSharedInstance().hasRegularLV();

                if (position == 0 && hasTestedList) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested");
                    selectTested();
                } else if ((position == 0 && !hasTestedList && hasFullList) || (position == 1 && hasTestedList && hasFullList)) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();
                }
            }
        });

        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // Add views
        mainLayout.addView(titleLabel);
        mainLayout.addView(table);

        // Finalize fragment
        return finalizeFragment(mainLayout);
    }

    /**
     * Both selectors differ only in the flag passed to setFullLVList before moving forward to ECU
     * selection.
     */
    private void selectTested(){
        LVEcuSelectionFragment ecuSelectionFragment = new LVEcuSelectionFragment();
        ecuSelectionFragment.setFullLVList(false);
        getBaseActivity().switchFragment(ecuSelectionFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void selectUntested(){
        LVEcuSelectionFragment ecuSelectionFragment = new LVEcuSelectionFragment();
        ecuSelectionFragment.setFullLVList(true);
        getBaseActivity().switchFragment(ecuSelectionFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity().isRebooting())
        {
            // Ignore system requested recreation
            return;
        }

        if (getView() != null) {
            getView().invalidate();
            getView().requestLayout();
        }
        // refresh rebuilds the rows because the availability of the tested and full lists can
        // change between visits.
        adapter.refresh();
        adapter.notifyDataSetChanged();
        table.invalidateViews();

        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            // With 3 values selected, the suffix reads "(3/" followed by CarDataModel.MAX_SELECTED
            // and ")".
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), CarDataModel.MAX_SELECTED));
        } else {
            // In edit-favorites mode, the count shown is the number of entries in the selected
            // favorite, with no maximum.
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleanup runs only when leaving through onBackPressed, not on every pause.
        if (isQuitting){
            if (CarDataModel.getSharedInstance().isLoggingForSave())
            {
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
            }

            // A phone has already deselected in onBackPressed. This loop always toggles the first
            // element, so it ends only when each toggle removes that value from the selected list.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                    GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
                }
            }
        }
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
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
        BaseBackAction action;

        // While logging for save, back is ignored with CONTINUE and no cleanup happens.
        if (CarDataModel.getSharedInstance().isLoggingForSave())
        {
            // Ignore
            action = BaseBackAction.CONTINUE;
        }
        else
        {
            if (getBaseActivity().getModel() == BaseModel.PHONE)
            {
                // Deselect all live values
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                    GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
                }
            }

            CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);

            isQuitting = true;
            // The fragment switches to favorite editing itself and returns IGNORE, so the base
            // back handling does not act as well.
            getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            action = BaseBackAction.IGNORE;
        }
        return  action;
    }

    @Override
    public boolean backAllowed()
    {
        boolean backAllowed = false;

        // On a phone, backAllowed runs onBackPressed itself and returns false; other models return
        // true.
        if (getBaseActivity().getModel() == BaseModel.PHONE)
        {
            onBackPressed();
        }
        else
        {
            backAllowed = true;
        }
        return backAllowed;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return new LVFavoriteEditFragment();
    }

    @Override
    public void notifyCar(CarEvent event)
    {
        if (event == CarEvent.LV_CHANGED)
        {
            // The title update needs getResources(), so the event is dropped when no activity is
            // attached.
            if (getBaseActivity() == null){
                return;
            }

            int numberOfValues = CarDataModel.getSharedInstance().liveValuesCount();

            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
                titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), numberOfValues, CarDataModel.MAX_SELECTED));
            } else {
                titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
            }
            adapter.notifyDataSetChanged();

            // The cleared-values flag is one-shot: the view is invalidated once and the flag is
            // reset.
            if (CarDataModel.getSharedInstance().isHasClearedLVs()){
                if (getView() != null) {
                    getView().invalidate();
                }
                CarDataModel.getSharedInstance().setHasClearedLVs(false);
            }
        }
    }



    /* Helpers */
    private class LVFavoriteSelectionAdapter extends BaseAdapter {
        private final Context ctx;
        /**
         * Not final, because refresh replaces the list on every resume.
         */
        private ArrayList<FavoriteData> elements;


        public LVFavoriteSelectionAdapter(Context context)
        {
            ctx = context;
            refresh();
        }

        public void refresh()
        {
            boolean hasFullList = CarDataModel.getSharedInstance().hasFullLV();
            boolean hasTestedList = CarDataModel.getSharedInstance().hasRegularLV();

            elements = new ArrayList<>();
            // Tested is added before full, which sets the position mapping used by the click
            // handler.
            if (hasTestedList){
                FavoriteData testedList = new FavoriteData();
                testedList.setName(getBaseActivity().getString(R.string.live_values_select_tested_values));
                elements.add(testedList);
            }
            if (hasFullList){
                FavoriteData completeList = new FavoriteData();
                completeList.setName(getBaseActivity().getString(R.string.live_values_select_untested_values));
                elements.add(completeList);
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
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Each row is a single-type CellView showing its right-side view and the list name
                // as its primary label.
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }
            FavoriteData data = elements.get(position);
            CellView cellView = (CellView) convertView;
            cellView.updateCell(position, getCount());
            cellView.setDisplayingRightView(true);
            cellView.setPrimaryLabel(data.getName());
            return convertView;
        }
    }
}
