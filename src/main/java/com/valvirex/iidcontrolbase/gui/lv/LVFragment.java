/*
 * Shows the live-value menu, a list whose rows open value selection, saved logs, saved events and
 * unit conversions; the logs and events rows appear only when the current device has feature 1
 * active, and events only when saved events exist. onCreateView loads those events for the
 * device's VIN, and the adapter and click listener both derive each row's meaning from its
 * position plus that same state. As a CarDataListener it swaps the list for a warning label while
 * logging runs. onResume enters logging mode and requests a tool mode; onPause deselects live
 * values and, once isQuitting is set, undoes overrides and leaves that mode.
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
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;

public class LVFragment extends BaseFragment implements CarDataListener {
    private LVFragmentAdapter adapter;

    private ListView table;

    private TextView label;

    /**
     * Events read from the VIN-specific file in onCreateView; only their count is used here, to
     * decide whether the events row appears.
     */
    private ArrayList<EventData> events;

    /**
     * Set by backAllowed and cleared by onResume and goSelectValues; onPause runs its exit
     * teardown only while it is true.
     */
    private boolean isQuitting;

    public LVFragment() {
        setMain(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.live_value));

        // Load the saved events for the current VIN
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // The unaltered VIN of the current device names the file; with no device or a null VIN
        // only the suffix names it.
        String vin = "";
        if (currentDevice != null) {
            if (currentDevice.getUnalteredVin() != null) {
                vin = currentDevice.getUnalteredVin();
            }
        }
        vin += "_Events.plist";
        // A null result is treated as an empty list; each loaded entry is cast to EventData, so
        // the file must hold only that type.
        ArrayList<SerializableData> tempEvents = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(vin), new EventData());
        if (tempEvents == null) {
            tempEvents = new ArrayList<SerializableData>();
        }
        events = new ArrayList<EventData>();
        for (SerializableData tempEvent : tempEvents) {
            events.add((EventData) tempEvent);
        }

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        label = GlobalFunctions.createLabel(
                getBaseActivity(),
                getResources().getString(R.string.live_value_warning),
                LabelStyle.LARGE_CENTERED);
        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new LVFragmentAdapter(getBaseActivity());
        table.setAdapter(adapter);
        // Row meaning follows the same checks as getView: with feature 1 and saved events the rows
        // are select (0), logs (1), events (2), conversions (3); with feature 1 but no events,
        // position 2 fails its check and falls to conversions; without feature 1, position 1 does
        // the same.
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

                if (i == 0) {
                    // goSelectValues is handed to GlobalFunctions.executeWhenFalse together with
                    // the SQLDataModel::isLVBlocking check instead of being called directly.
                    GlobalFunctions.executeWhenFalse(getBaseActivity(), ((LVFragment) getThis())::goSelectValues, SQLDataModel::isLVBlocking);
                } else if (i == 1 && currentlyUsedDevice != null && currentlyUsedDevice.hasActivedFeature(1)) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View Log");
                    // On models other than PHONE an empty BaseFragment is placed at the BOTTOM
                    // destination before the left-side screen opens.
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }

                    ArrayList<VinLogList> tempVinArray = CarDataModel.getSharedInstance().loadLocalLogs();
                    // With exactly one VIN that has local logs, it becomes the current VIN list
                    // and its log selection opens directly; zero or several VINs go through the
                    // VIN submenu.
                    if (tempVinArray.size() == 1) {
                        CarDataModel.getSharedInstance().setCurrentVinList(tempVinArray.get(0));

                        LVLogSelectionFragment lvls = new LVLogSelectionFragment();
                        lvls.setVinList(tempVinArray.get(0));
                        lvls.setCaller(getThis());
                        getBaseActivity().switchFragment(lvls, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                    } else {
                        LogVINSubMenuFragment lVINSM = new LogVINSubMenuFragment();
                        lVINSM.setVinArray(tempVinArray);
                        lVINSM.setCaller(getThis());
                        getBaseActivity().switchFragment(lVINSM, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                    }
                } else if (i == 2 && currentlyUsedDevice != null && currentlyUsedDevice.hasActivedFeature(1) && events.size() > 0) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "");
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }

                    LVEventViewController lvevc = new LVEventViewController();
                    lvevc.setCaller(getThis());
                    getBaseActivity().switchFragment(lvevc, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                } else {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Conversions");
                    LVUnitConversionFragment uc = new LVUnitConversionFragment();
                    uc.setUnitConvParentFragment(1);
                    getBaseActivity().switchFragment(uc, BaseDestination.LEFT, BaseDirection.FORWARD);
                }

                // Count and labels are re-read from device and event state after every click, so
                // rows that appeared or vanished are redrawn.
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        });

        // Initial visibility matches the current logging state; notifyCar keeps it in step
        // afterwards.
        if(CarDataModel.getSharedInstance().isLoggingForSave()){
            table.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        }else{
            table.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
        }

        layout.addView(table);
        layout.addView(label);
        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the activity is rebooting none of the mode changes below run.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        setTimerActive(false);

        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        // A tool mode is requested only when the current one is not 1; the request code depends on
        // whether the app setting is GAP Flasher, compared case-insensitively.
        if (GapProtocolModel.getCurrentToolMode() != 1) {
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                GapProtocolModel.request(48, null);
            } else {
                GapProtocolModel.request(1, null);
            }
        }

        isQuitting = false;

        // Clearing the selection here means onPause toggles only values selected while this screen
        // was active.
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disable all live values
        if (CarDataModel.getSharedInstance().getSelectedLiveValues() != null) {
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
                ValueData vd = CarDataModel.getSharedInstance().getSelectedLiveValues().get(i);
                if (vd != null) {
                    GapProtocolModel.toggleSelectionForLiveValue(vd,
                            null, null, getActivity());
                }
            }
        }

        // Teardown runs only if backAllowed set isQuitting after the last onResume or
        // goSelectValues.
        if (isQuitting) {
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                // In the GAP Flasher app each snowmobile value stops overriding its IO and has its
                // wanted and initial IO values set to -123456.
                for (ValueData snowmobileVD : CarDataModel.getSharedInstance().getSnowmobileArray()) {
                    snowmobileVD.setOverridingIO(false);
                    snowmobileVD.setWantedIOValue(-123456);
                    snowmobileVD.setInitIOValue(-123456);
                }
            }

            // The mode is left only if it is still 1, with the request code again chosen by app
            // name.
            if (GapProtocolModel.getCurrentToolMode() == 1) {
                if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                    GapProtocolModel.request(51, null);
                } else {
                    GapProtocolModel.request(0, null);
                }
            }
        }
    }

    /**
     * Toggles the table and the warning label so that only one of them is shown.
     */
    public void notifyCar(CarEvent type) {
        if (type == CarEvent.LOGGING_STARTED) {
            table.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        } else if (type == CarEvent.LOGGING_STOPPED) {
            table.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
        }
        // Runs for every event type, including those that change no visibility.
        View v = getView();
        if (v != null) {
            v.invalidate();
            v.requestLayout();
            v.invalidate();
        }
    }

    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    public BaseFragment getPreviousFragment() {
        // A new MainMenuFragment is created on each call.
        return new MainMenuFragment();
    }

    public boolean backAllowed() {
        // Always allows going back; the flag it sets is what makes onPause perform the exit
        // teardown.
        isQuitting = true;
        return true;
    }

    private void goSelectValues() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select LV");

        // On non-PHONE models an LVDisplayFragment in live-value viewing mode fills the BOTTOM
        // destination, and isQuitting is cleared so leaving for it does not trigger the exit
        // teardown.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            isQuitting = false;
            LVDisplayFragment d = new LVDisplayFragment();
            d.setViewingLiveValues(true);
            getBaseActivity().switchFragment(d, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }

        // In the GAP Flasher app (case-insensitive match) the selected values are wrapped in a new
        // EcuData, each value's parent is set to it, and it becomes the selected ECU before
        // LVSelectionFragment opens; other apps open the favorites selection instead.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher")) {
            EcuData rawLiveDataEcu = new EcuData();
            rawLiveDataEcu.setDelegate(CarDataModel.getSharedInstance());
            rawLiveDataEcu.setEcuName("");
            for (ValueData vd : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                rawLiveDataEcu.getLiveValues().add(vd);
                vd.setParentECU(rawLiveDataEcu);
            }
            CarDataModel.getSharedInstance().setSelectedEcu(rawLiveDataEcu);
            getBaseActivity().switchFragment(new LVSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        } else {
            getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
        }
    }

    private class LVFragmentAdapter extends BaseAdapter {
        private final Context ctx;

        public LVFragmentAdapter(Context context) {
            ctx = context;
        }

        /**
         * Starts at 2 for the select and conversions rows, adds one for logs when feature 1 is
         * active and one more for events when it is active and events is not empty; e.g. feature
         * on with 3 events gives 4.
         */
        @Override
        public int getCount() {
            // Check if equipment supports 4 views
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            boolean supportsFourViews = false;
            boolean supportsEventView = false;

            if (currentDevice != null) {
                supportsFourViews = currentDevice.hasActivedFeature(1);
            }
            supportsEventView = supportsFourViews;

            int numPages = 2;

            if (supportsFourViews) {
                numPages++;
            }
            if (supportsEventView && events.size() > 0) {
                numPages++;
            }

            return numPages;
        }

        public View getView(int pos, View convertview, ViewGroup viewGroup) {
            // Recycled cells are reused; only a null convertview creates a new CellView.
            if (convertview == null) {
                convertview = new CellView(ctx, CellViewType.SINGLE, true);
            }

            DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

            String labelString = pos == 0
                    ? getResources().getString(R.string.live_value_select_title)
                    : (pos == 1 && currentlyUsedDevice != null && currentlyUsedDevice.hasActivedFeature(1))
                    ? getResources().getString(R.string.live_value_logs)
                    : (pos == 2 && currentlyUsedDevice != null && currentlyUsedDevice.hasActivedFeature(1) && events.size() > 0 )
                    ? getResources().getString(R.string.event_string)
                    : getResources().getString(R.string.live_value_unit_conversions);

            CellView cell = (CellView) convertview;
            // updateCell receives the position and total count, so the count is recomputed for
            // each cell.
            cell.updateCell(pos, getCount());
            cell.setPrimaryLabel(labelString);
            return convertview;
        }

        /**
         * Clicks are dispatched on position alone, so no item objects or ids are supplied.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }
    }
}
