/*
 * Lists the tools known to the Bluetooth model's shared instance and lets the user rename one.
 * Tapping a row records its position in lastSelected, marks it checked and rebuilds the bottom
 * toolbar with a Rename button. That button opens a dialog prefilled with the device name, and its
 * OK handler writes the new name, persists the device list and refreshes the table. The adapter
 * reads count and items from the model's list on every call, so lastSelected indexes the same list
 * the rows were drawn from.
 */
package com.valvirex.iidcontrolbase.gui.info;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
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
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.Locale;

public class DeviceListFragment extends BaseFragment
{
    private ListView table;
    private DeviceListAdapter adapter;
    private ToolBarView tab;
    /**
     * Row position of the last tapped device, -1 until a row is tapped; the Rename button is added
     * only by the click handler, which sets this first.
     */
    private int lastSelected = -1;
    /**
     * True while a rename dialog is open, so another Rename tap does nothing until the OK handler
     * clears it.
     */
    private boolean isNaming = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.known_tools));
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new DeviceListAdapter(getActivity());
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setGravity(Gravity.CENTER_VERTICAL);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height with weight 1 lets the list fill whatever height is left above the 44dp
        // toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        table.setAdapter(adapter);
        table.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        table.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            lastSelected = position;
            table.setItemChecked(position, true);
            setTabElements();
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

    private void setTabElements()
    {
        Button b = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
        b.setOnClickListener(v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
            renameTool();
        });

        // Clearing first keeps repeated row taps from stacking duplicate Rename buttons.
        tab.removeAllButtons();
        tab.addButton(b);
        tab.setVisibility(View.VISIBLE);
        tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
    }

    private void renameTool() {
        if (isNaming)
            return;
        isNaming = true;

        // Fetched once here; the OK handler mutates this same object, so the save that follows
        // writes the new name.
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getKnownDevices().get(lastSelected);

        EditText nameEdit = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.unit_name_hint), EditTextStyle.Dialog);
        String name = currentDevice.getName();
        // A device without a name opens with an empty field rather than the text "null".
        nameEdit.setText(name != null ? name : "");

        AppLogging.log(AppLogging.LOG_GUI, 1, "Naming Tool");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_naming_unit_title), getResources().getString(R.string.device_connection_naming_unit_text), nameEdit, DialogButtons.CONTINUE);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string), (x) -> {
            isNaming = false;
            // Hides the soft keyboard that the dialog's text field brought up.
            getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            currentDevice.setName(nameEdit.getText().toString());
            // Persists the whole known-device list after the in-memory rename; notifying the
            // adapter and invalidating the views then redraw the row with the new text.
            BluetoothControlModel.getSharedInstance().saveKnownDevices();
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            table.requestLayout();

            AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");
        });

        // With back and outside touches disabled, the dialog closes through its buttons, and OK is
        // where isNaming is cleared.
        dialog.setCancelableOnBack(false);
        dialog.setCancelableOnTouchOutside(false);

        dialog.create();
    }

    private String stringForDevice(DeviceData currentDevice) {
        // Produces lines such as "<name label>: Unit" and "<id label>: 12-3456", joining the two
        // serials with a hyphen; Locale.CANADA fixes number formatting regardless of the device
        // locale.
        String cellText = String.format(Locale.CANADA, "%s: %s", getBaseActivity().getString(R.string.name_string), currentDevice.getName());
        cellText += String.format(Locale.CANADA, "\n%s: %d-%d", getBaseActivity().getString(R.string.id_string), currentDevice.getCarSerial(),currentDevice.getDevSerial());

        // Tuner IDs of 10000 and above add a third line with the tuner name; 9999 and below show
        // no tuner line.
        if (currentDevice.getTunerID() >= 10000) {
            String tunerName = currentDevice.getTunerName();
            cellText += String.format(Locale.CANADA, "\n%s: %s", getBaseActivity().getString(R.string.tuner_string), tunerName);
        }

        return cellText;
    }

    private class DeviceListAdapter extends BaseAdapter
    {
        private int selectedIndex;
        private final Context ctx;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        DeviceListAdapter(Context c) {
            this.ctx = c;
            setSelectedIndex(-1);
        }

        @Override
        public int getCount() {
            return BluetoothControlModel.getSharedInstance().getKnownDevices().size();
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
            // Reuses a recycled CellView when the list passes one in and creates one otherwise;
            // either way the cell is updated and relabeled for row i.
            if (view == null) {
                view = new CellView(ctx, CellViewType.SINGLE, true);
            }
            ((CellView) view).updateCell(i, getCount());

            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getKnownDevices().get(i);

            ((CellView) view).setPrimaryLabel(stringForDevice(currentDevice));

            return view;
        }
    }
}
