package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LogVINSubMenuFragment extends BaseFragment {
    /**
     * The fragment is marked as a main view, and -1 means no online user until
     * setCurrentOnlineUserUid is called.
     */
    public LogVINSubMenuFragment() {
        isBacking = false;
        currentOnlineUserUid = -1;
        setMain(true);
    }

    private final boolean isBacking;
    private int currentOnlineUserUid;
    private ArrayList<VinLogList> vinArray = null;
    /**
     * Orders lists by latest timestamp, oldest first; onCreateView reverses the result, so
     * timestamps 100, 300, 200 end up as 300, 200, 100. Long.compare avoids the overflow that
     * subtracting two longs could cause.
     */
    public static Comparator<VinLogList> timeComparator = new Comparator<VinLogList>() {

        public int compare(VinLogList v1, VinLogList v2) {

            long time1 = v1.getLatestTimestamp();
            long time2 = v2.getLatestTimestamp();

            return Long.compare(time1, time2);

        }

    };

    /**
     * The list is kept by reference and sorted in place, so the caller's list is reordered as
     * well.
     */
    public void setVinArray(ArrayList<VinLogList> array) {
        this.vinArray = array;
    }

    public void setCurrentOnlineUserUid(int currentOnlineUserUid) {
        this.currentOnlineUserUid = currentOnlineUserUid;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.vin_selection));

        // Create vertical layout
        final LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final TextView noLogsLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lv_no_logs), LabelStyle.LARGE_CENTERED);
        noLogsLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ListView configListView = GlobalFunctions.createListView(getBaseActivity());
        configListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configListView.setAdapter(new LogVINAdapter(getBaseActivity()));

        configListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long rowId) {

                // A missing key and a stored false both leave the VIN unchanged, because the flag
                // is read only when the key exists and defaults to false.
                SharedPreferences settings = getBaseActivity().getSharedPreferences("privacy_preferences", android.content.Context.MODE_PRIVATE);

                String privacyModeVIN = vinArray.get(position).getVin();
                boolean obfuscateVin = false;

                if (settings.contains("vin_obfuscated")) {
                    obfuscateVin = settings.getBoolean("vin_obfuscated", false);
                }
                if (obfuscateVin) {
                    // For a 17-character VIN, characters 0 to 10 are kept and "000000" is
                    // appended, giving 17 characters again.
                    privacyModeVIN = String.format("%s%s", privacyModeVIN.substring(0, 11), "000000");
                }

                // The chosen list is stored in the shared model and also handed directly to the
                // next fragment.
                CarDataModel.getSharedInstance().setCurrentVinList(vinArray.get(position));

                // Any uid other than -1 sends the tap to the online log selection, and -1 sends it
                // to the local one.
                if (currentOnlineUserUid != -1) {

                    LVOnlineLogsSelectionFragment frag = new LVOnlineLogsSelectionFragment();
                    // The new fragment gets this one as its caller, so it can navigate back here.
                    frag.setCaller(getThis());

                    frag.setVinList(vinArray.get(position));
                    getBaseActivity().switchFragment(frag, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);

                } else {

                    LVLogSelectionFragment frag = new LVLogSelectionFragment();
                    frag.setCaller(getThis());

                    frag.setVinList(vinArray.get(position));
                    getBaseActivity().switchFragment(frag, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);

                }

            }
        });

        // An empty list shows the no-logs label instead of the list and skips sorting; otherwise
        // sorting and reversing put the newest log first.
        if (vinArray.size() == 0) {
            configListView.setVisibility(View.GONE);
            noLogsLabel.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(vinArray, timeComparator);
            Collections.reverse(vinArray);
            configListView.setVisibility(View.VISIBLE);
            noLogsLabel.setVisibility(View.GONE);
        }

        // Both views are always added, and the visibility set above decides which one the user
        // sees.
        layout.addView(configListView);
        layout.addView(noLogsLabel);

        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back goes to the caller from the right when the caller is a DeviceConnectionFragment and
        // from the left otherwise. IGNORE is returned in both cases because the switch is done
        // here.
        if (getCaller() instanceof DeviceConnectionFragment) {
            getBaseActivity().switchFragment(getCaller(), BaseDestination.RIGHT, BaseDirection.BACK);
        } else {
            getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
        }
        return BaseBackAction.IGNORE;
    }

    /**
     * Reads vinArray on every call, so it shows the order produced by the sort in onCreateView.
     */
    private class LogVINAdapter extends BaseAdapter {
        private final Context ctx;

        private LogVINAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return vinArray.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are returned; the click handler reads vinArray by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = new CellView(ctx, CellViewType.SINGLE, true);
            }

            // The vehicle data is built from the unmasked VIN, so the vehicle name stays correct
            // even when the shown VIN string is masked.
            VinData data = VinData.createVin(vinArray.get(position).getVin());
            String vinStr = vinArray.get(position).getVin();

            SharedPreferences settings = getBaseActivity().getSharedPreferences("privacy_preferences", android.content.Context.MODE_PRIVATE);
            boolean obfuscateVin = false;

            if (settings.contains("vin_obfuscated")) {
                obfuscateVin = settings.getBoolean("vin_obfuscated", false);
            }

            if (obfuscateVin) {
                vinStr = String.format("%s%s", vinStr.substring(0, 11), "000000");
            }
            // The latest timestamp is passed as a decimal string and formatted by
            // LVLogData.getDateString.
            String latestTime = LVLogData.getDateString(String.valueOf(vinArray.get(position).getLatestTimestamp()));
            // Builds HTML in which the VIN, the vehicle label and the last-log label are bold and
            // the lines are split by br tags. The strings come from resources, so the labels
            // follow the app language.
            String countryStr = String.format(Locale.getDefault(), "<b>%s</b><br><b>%s:</b> %s<br><b>%s</b> %s", vinStr, getResources().getString(R.string.vehicle_string), data.vehicleDisplayName(), getResources().getString(R.string.last_log_on), latestTime);

            CellView vinCell = (CellView) view;
            vinCell.updateCell(position, getCount());
            vinCell.setDisplayingRightView(true);
            // Html.fromHtml with FROM_HTML_MODE_LEGACY turns that markup into styled text for the
            // primary label.
            vinCell.setPrimaryLabel(Html.fromHtml(countryStr, Html.FROM_HTML_MODE_LEGACY));

            return view;
        }


    }
}
