/*
 * Lists the vehicles known to the car data model and offers two actions for the tapped one:
 * renaming it and opening its saved ECU information. A row tap stores the position in lastSelected
 * and rebuilds the toolbar with Rename and ECU info buttons. Renaming edits the CarData object in
 * place and saves all car data. The ECU info action makes the selected car current, loads its most
 * recent saved ECU info and opens an offline info screen, or shows a warning when none was saved.
 * The adapter reads the car list it obtained from the model when it was constructed.
 */
package com.valvirex.iidcontrolbase.gui.info;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuInfoFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class VehicleListFragment extends BaseFragment {

    private ListView table;
    private VehicleListAdapter adapter;
    private ToolBarView tab;
    /**
     * Position within the adapter's cars list; both toolbar actions index that list with it, and
     * their buttons are added only by the row click handler that sets it.
     */
    private int lastSelected = -1;
    /**
     * Set while the rename dialog is open so repeated Rename taps don't open another one; cleared
     * by the OK handler.
     */
    private boolean isNaming = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.known_vehicles));
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new VehicleListAdapter(getActivity());
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height and weight 1 give the list all height not used by the 44dp toolbar beneath
        // it.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        table.setAdapter(adapter);
        table.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                lastSelected = i;
                setTabElements();
            }
        });
        mainView.addView(table);
        mainView.addView(tab);
        return finalizeFragment(mainView);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    private void setTabElements() {
        Button rename = GlobalFunctions.createButton(getBaseActivity(), getBaseActivity().getString(R.string.rename), ButtonStyle.TEXT);
        // Both buttons use zero width and weight 1, so they split the toolbar width equally.
        rename.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remame");
                renameVehicle();
            }
        });

        Button enf = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.general_ecu_infos), ButtonStyle.TEXT);
        enf.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        enf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Ecu Info");
                viewEcuInfos();
            }
        });

        // Removing the old buttons first keeps each row tap from adding another pair.
        tab.removeAllButtons();
        tab.addButton(rename);
        tab.addButton(enf);
        tab.setVisibility(View.VISIBLE);
        tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
    }

    private class VehicleListAdapter extends BaseAdapter {
        private int selectedIndex;
        private final Context ctx;
        /**
         * List reference taken from the model once, when the adapter is built; getCount, getView
         * and both toolbar actions use this reference rather than asking the model again.
         */
        private final ArrayList<CarData> cars;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public VehicleListAdapter(Context c) {
            ctx = c;
            setSelectedIndex(-1);
            cars = CarDataModel.getSharedInstance().getKnownCars();
        }

        @Override
        public int getCount() {
            return cars.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell is reused when present; the cell is then updated for row i and its
            // label replaced.
            if (view == null)
                view = new CellView(ctx, CellViewType.SINGLE, true);
            ((CellView)view).updateCell(i, getCount());
            CarData car = cars.get(i);
            ((CellView)view).setPrimaryLabel(stringForCar(car));
            return view;
        }
    }

    private void renameVehicle() {
        if (isNaming)
            return;
        isNaming = true;

        AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");
        // Kept for the OK handler, which renames this exact object before saving.
        CarData selectedCar = adapter.cars.get(lastSelected);

        // Gives dialog text such as "<prompt>: <VIN>", a blank line, then the explanation, so the
        // unaltered VIN sits between the prompt and the explanation.
        String enterText = String.format(Locale.CANADA,"%s: %s\n\n%s",
                getResources().getString(R.string.device_connection_naming_vehicle_text),
                selectedCar.getUnalteredVin(),
                getResources().getString(R.string.device_connection_naming_vehicle_explanation));
        EditText nameEdit = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.vehicle_name_hint), EditTextStyle.Dialog);
        // Plain text input for the name.
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        String name = selectedCar.getVehName();
        // A null name shows an empty field.
        nameEdit.setText(name == null ? "" : name);

        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_vehicle_title), enterText, nameEdit, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            isNaming = false;
            getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // An empty field stores an empty name, which stringForCar later shows as the
            // uppercased no-name text.
            selectedCar.setVehName(nameEdit.getText().toString());
            // Persists the car data, then notifyDataSetChanged redraws the rows from the same
            // list.
            CarDataModel.getSharedInstance().saveCarData();
            adapter.notifyDataSetChanged();
        });

        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);

        dialog.create();
    }

    private void viewEcuInfos() {
        // Makes the tapped car current in the model before its ECU info list is read and loaded,
        // so the loaded info and the opened screen refer to that car.
        CarDataModel.getSharedInstance().setCurrentCar(adapter.cars.get(lastSelected));
        ArrayList<String> ecuInfoList = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles();

        // With no saved ECU info files, an empty name is loaded, the user gets a warning with an
        // OK button, and no screen is opened.
        if (ecuInfoList.size() == 0) {
            CarDataModel.getSharedInstance().loadEcuInfo("", true);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning no ecu info saved");
            CustomDialog alert = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.warning_no_saved_ecu_info), null, DialogButtons.CONTINUE);
            alert.setPositiveButton(getResources().getString(R.string.ok_string), (x) -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            alert.create();
            return;
        }

        // The most recently saved ECU info is shown
        String lastInfo = ecuInfoList.get(ecuInfoList.size() - 1);
        // For a list of three files, index 2, the last one, is loaded; the true flag is passed
        // just as in the empty case.
        CarDataModel.getSharedInstance().loadEcuInfo(lastInfo, true);

        ReflashEcuInfoFragment infoFragment = new ReflashEcuInfoFragment();
        // The info screen is opened offline, with this fragment as its caller and this screen's
        // destination as where it returns.
        infoFragment.setOffline();
        infoFragment.setCaller(this);
        infoFragment.setReturnDestination(getScreenDestination());

        // Slides the info screen in from the left as forward navigation.
        getBaseActivity().switchFragment(infoFragment, BaseDestination.LEFT, BaseDirection.FORWARD);

    }

    private String stringForCar(CarData currentCar) {
        String cellText = String.format(Locale.CANADA, "%s: %s", getBaseActivity().getString(R.string.device_connection_vin_found), currentCar.getUnalteredVin());

        String name = currentCar.getVehName();
        // A null or empty name appears as the no_name string in upper case, so every row has a
        // name line.
        if (name == null || name.length() == 0)
            name = getBaseActivity().getString(R.string.no_name).toUpperCase();
        cellText += String.format(Locale.CANADA, "\n%s: %s", getBaseActivity().getString(R.string.name_string), name);

        return cellText;
    }
}
