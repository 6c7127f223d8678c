/*
 * Lists the unit choices for one unit type and lets the user make one of them the active
 * conversion. onCreateView builds an adapter from the choices CarDataModel returns for unitType.
 * It titles the view with the first choice's description and checks the row whose converted unit
 * matches the conversion the model currently stores for that base unit. A tap writes the chosen
 * item into the model's conversion maps, saves the preferences to conversion.txt and notifies
 * listeners with LV_UNIT_CHANGED. setUnitType must be called before the view is created, because
 * the adapter reads unitType only then.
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

import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

public class LVUnitConversionListFragment extends BaseFragment {

    private String unitType;
    private ListView table;
    private LVUnitListAdapter adapter;
    /**
     * Index of the checked row; it stays 0 when no choice matches the stored conversion.
     */
    private int selectedRow;

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setBaseActivity((BaseActivity) getActivity());
        adapter = new LVUnitListAdapter(getBaseActivity(), unitType);

        // The title comes from the first choice, so the choice list must hold at least one entry.
        UnitConversionData conversionData = (UnitConversionData)adapter.getItem(0);

        setViewName(conversionData.getDescription());

        // Create vertical layout
        final LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each choice is compared, ignoring case, with the conversion stored for its base unit,
        // and the last match wins; with choices km/h and mph and mph stored, selectedRow becomes
        // 1.
        for (int j = 0; j < adapter.getCount(); j++) {
            UnitConversionData conversionItem = (UnitConversionData)adapter.getItem(j);
            UnitConversionData previousConversionItem = CarDataModel.getSharedInstance().getConversionTypes().get(conversionItem.getBaseUnit());
            if (conversionItem.getConvertedUnit().equalsIgnoreCase(previousConversionItem.getConvertedUnit()))
                selectedRow = j;
        }

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Single choice mode keeps one row checked, so checking a new row unchecks the previous
        // one.
        table.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        table.setAdapter(adapter);
        table.setItemChecked(selectedRow, true);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                selectedRow = position;
                table.setItemChecked(position, true);

                UnitConversionData item = (UnitConversionData)adapter.getItem(position);

                // Both maps are keyed by base unit, so the new item replaces the earlier choice;
                // the types map keeps the whole item, the preferences map only the converted unit
                // string that gets saved.
                CarDataModel.getSharedInstance().getConversionTypes().put(item.getBaseUnit(), item);
                CarDataModel.getSharedInstance().getConversionPreferences().put(item.getBaseUnit(), item.getConvertedUnit());
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + item.getConvertedUnit());
                // The whole preferences map is written after the put, so the file already holds
                // this change.
                GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());

                // Listeners are notified last, after the model and the file are updated, so they
                // read the new unit.
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_UNIT_CHANGED);

            }
        });

        layout.addView(table);
        return finalizeFragment(layout);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // With a caller, this method navigates back itself and returns IGNORE; without one it
        // returns SWITCH_EMPTY.
        if (getCaller() != null)
        {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * Takes the choice list once at construction, so later changes in the model show only after
     * the view is rebuilt.
     */
    private class LVUnitListAdapter extends BaseAdapter {
        private final Context ctx;
        private final ArrayList<UnitConversionData> units;

        private LVUnitListAdapter(Context ctx, String unitType) {
            this.ctx = ctx;
            units = CarDataModel.getSharedInstance().unitChoicesForUnit(unitType);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; selection relies on position only.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Recycled cells may have shown another row, so position, row count and label are set
            // again on each call.
            if (view == null)
                view = new CellView(getBaseActivity(), CellViewType.SINGLE, true);

            UnitConversionData cellData = units.get(position);
            CellView vinCell = (CellView) view;
            vinCell.updateCell(position, getCount());
            vinCell.setPrimaryLabel(cellData.getConvertedUnit());
            return view;
        }
    }

}
