/*
 * Shows a searchable list of ECUs for IO work, backed by the shared CarDataModel. The inner
 * adapter reads its rows from getEcusIO into the fragment's elements field. searchViewTextChanged
 * stores the typed filter in the model, reloads that list and redraws it. Tapping a row makes that
 * ECU the selected one, copies the main filter into the secondary filter and moves forward to
 * IOSelectionFragment. onResume shows a notice dialog once, gated by a saved config flag.
 */
package com.valvirex.iidcontrolbase.gui.io;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Locale;

public class IOEcuFragment extends BaseFragment {
    private ListView table;
    private IOEcuAdapter adapter;
    private ArrayList<EcuData> elements;
    private CustomSearchBox searchView;
    /**
     * Row index of the last tapped ECU, recorded only on non-phone models; -1 until a row is
     * tapped.
     */
    private int lastSelected = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.io_ecu_title));

        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the list stays
        // visible below the search box.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The adapter constructor loads elements, so the list already has rows when setAdapter is
        // called below.
        adapter = new IOEcuAdapter(getBaseActivity());
        searchView = setSearchBox(getResources().getString(R.string.io_search_placeholder));
        CheckedTextView headingLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.ecu_list_title), LabelStyle.TABLE_HEADER);

        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height with weight 1 gives the list all vertical space left after the search box
        // and header.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setAdapter(adapter);
        // Multiple choice lets getView mark every ECU that has selected IO values as checked at
        // the same time.
        table.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long ecu_id) {
                // The id passed here comes from getItemId, which is the ECU id, and it is used as
                // an index into the full getEcus list, so this relies on each ECU id matching its
                // position there.
                final EcuData ecuData = CarDataModel.getSharedInstance().getEcus().get((int)ecu_id);

                CarDataModel.getSharedInstance().setSelectedEcu(ecuData);
                // Seeds the next screen's secondary filter with the current search text.
                CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
                getBaseActivity().switchFragment(new IOSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed "+ ecuData.getEcuName());

                adapter.notifyDataSetChanged();
                table.invalidateViews();

                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    lastSelected = index;
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }

            }
        });

        mainLayout.addView(searchView);
        mainLayout.addView(headingLabel);
        mainLayout.addView(table);

        return finalizeFragment(mainLayout);
    }

    /**
     * When the activity will start interacting with the user
     */
    @Override
    public void onResume() {
        super.onResume();

        // Does nothing while the activity is rebooting.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        // An empty main filter means no search is active, so the box leaves edit mode; a non-empty
        // filter leaves it unchanged.
        if (CarDataModel.getSharedInstance().getMainFilter().equals(""))
            searchView.setEditMode(false);

        if (!GlobalFunctions.getAppConfig().isWasIOWarningSeen()){
            // The flag is set and saved before the user responds, so the notice is not shown again
            // even if the dialog is closed some other way.
            GlobalFunctions.getAppConfig().setWasIOWarningSeen(true);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning dialog");
            CustomDialog dialog = new CustomDialog(getBaseActivity(),
                    getResources().getString(R.string.io_notice_title),
                    getResources().getString(R.string.io_notice_text),
                    null,
                    DialogButtons.CONTINUE);

            dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                }
            });

            dialog.create();
            GlobalFunctions.saveConfigFile();
        }
    }

    private void refresh() {
        // getView returns null before the view is created or after it is destroyed, so the layout
        // request is skipped then.
        View view = getView();
        if (view != null) {
            view.requestLayout();
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back goes to the fragment from getPreviousFragment, the main menu.
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    @Override
    public void searchViewTextChanged(String filter) {
        // The filter is stored before refreshElements, so getEcusIO is read after the change.
        CarDataModel.getSharedInstance().setMainFilter(filter);
        CarDataModel.getSharedInstance().setFilter("secondaryFilter", filter);

        adapter.refreshElements();
        adapter.notifyDataSetChanged();

        // Tells other model listeners that the filter changed.
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);

        refresh();
    }

    private class IOEcuAdapter extends BaseAdapter {
        private final Context ctx;

        private IOEcuAdapter(Context context) {
            ctx = context;
            // Writes the outer elements field rather than a field of the adapter; getCount,
            // getItem and getView all read that shared list.
            elements = CarDataModel.getSharedInstance().getEcusIO();
        }

        private void refreshElements() {
            elements = CarDataModel.getSharedInstance().getEcusIO();
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int i) {
            return elements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The ECU id, not the position, is the row id that onItemClick receives.
            return elements.get(i).getEcuId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the list offers one and builds a new CellView only when
            // none is given.
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.DOUBLE_VERTICAL, true);
            }

            EcuData elem = elements.get(position);
            CellView cellView = (CellView)convertView;
            // Passes the position and the total, for example row 0 of 5, so the cell can style
            // itself by where it sits.
            cellView.updateCell(position, getCount());
            cellView.setDisplayingRightView(true);
            cellView.setPrimaryLabel(elem.getEcuName());
            cellView.setSecondaryLabel(EcuNetwork.getEnumName(elem.getEcuNetwork()));

            // For example, an ECU named X with 3 selected IO values shows as "X (3)" and is
            // checked; with 0 it shows plain "X" and is unchecked.
            int ioSelected = CarDataModel.getSharedInstance().numberOfSelectedIOValueforEcu(elem);
            if (ioSelected>0)
                cellView.setPrimaryLabel(String.format(Locale.getDefault(), "%s (%d)", elem.getEcuName(), ioSelected));

            // Setting the check on every draw keeps the list's check state in step with the
            // model's selection counts.
            table.setItemChecked(position, !(ioSelected<=0));

            return convertView;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every row is clickable.
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    }
}
