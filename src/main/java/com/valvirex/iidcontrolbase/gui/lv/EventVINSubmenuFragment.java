package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment which contains list of cars with log data available for viewing.
 */
public class EventVINSubmenuFragment extends BaseFragment {
    /** Array of VIN's to display */
    private CarData[] vinArray;
    /** List of array event dates */
    private final ArrayList<String> lastEventArray = new ArrayList<>();
    /** Whether or not we are currently backing to a differant fragment */
    private boolean isBacking = false;

    /**
     * Marks this fragment as a main fragment.
     */
    public EventVINSubmenuFragment() {
        // The Fragment constructor cannot take arguments, so the main-fragment flag is set here.
        setMain(true);
    }

    /**
     * Default method used to construct view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save activity for future use
        setBaseActivity((BaseActivity) getActivity());

        setViewName(getResources().getString(R.string.vin_selection));

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(viewParams);

        final TextView noEventLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.no_event), LabelStyle.LARGE_CENTERED);
        viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        noEventLabel.setLayoutParams(viewParams);

        // Read the saved VIN file
        GlobalFunctions.openFileAsString(GlobalFunctions.getFile("savedVin.plist"));

        // Initial array state
        vinArray = new CarData[0];

        // Create necessary array
        if (CarDataModel.getSharedInstance().getKnownCars().size() == 0) {
            // Nothing to pick from, proceed to next fragment
            LVEventViewController lvVC = new LVEventViewController();
            // With no known cars there is no list to pick from. The next screen gets a null VIN
            // and the empty array.
            lvVC.setSelectedVin(null);
            lvVC.setVinArray(vinArray);
            lvVC.setCaller(getThis());
            getBaseActivity().switchFragment(lvVC, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
        } else {
            // Generate data list
            lastEventArray.clear();
            vinArray = CarDataModel.getSharedInstance().getKnownCars().toArray(vinArray);
            for (CarData x : vinArray) {
                // Keeps one entry per known car, in the order getKnownCars returns. getView reads
                // this list with the same row index it uses for vinArray.
                if (x.getLastLogTime().length() > 0) {
                    lastEventArray.add(x.getLastLogTime());
                } else {
                    // An empty last-log time is stored as "0", so every car still has a date
                    // string for LVLogData.getDateString.
                    lastEventArray.add("0");
                }
            }
        }

        // List of VIN's
        final ListView vinListView = GlobalFunctions.createListView(getBaseActivity());
        viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vinListView.setLayoutParams(viewParams);
        vinListView.setAdapter(new EventVINAdapter(getBaseActivity()));

        vinListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Display next fragment
                CarData currVin = vinArray[index];
                LVEventViewController lvVC = new LVEventViewController();
                lvVC.setSelectedVin(currVin);
                lvVC.setVinArray(vinArray);
                lvVC.setCaller(getThis());
                getBaseActivity().switchFragment(lvVC, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }

        });

        // Only one of the two views is ever visible. The empty-state label shows when there are no
        // VINs.
        if (vinArray.length == 0) {
            noEventLabel.setVisibility(View.VISIBLE);
            vinListView.setVisibility(View.GONE);
        } else {
            noEventLabel.setVisibility(View.GONE);
            vinListView.setVisibility(View.VISIBLE);
        }

        mainLayout.addView(vinListView);
        mainLayout.addView(noEventLabel);
        return finalizeFragment(mainLayout);
    }

    /**
     * Method called when fragment resumes
     */
    @Override
    public void onResume() {
        super.onResume();
        // isBacking is set when the single-VIN case forwards on its own. Returning to this screen
        // then goes to settings instead of forwarding again, which would trap the user in a loop.
        if (isBacking) {
            // Switch right back
            getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else if (vinArray.length == 1) {
            // Only one VIN, just switch directly to next menu
            CarData currVin = vinArray[0];
            LVEventViewController lvVC = new LVEventViewController();
            lvVC.setSelectedVin(currVin);
            lvVC.setVinArray(vinArray);
            lvVC.setCaller(getThis());
            // This must be set before switching, because this fragment resumes again when the user
            // comes back.
            isBacking = true;
            getBaseActivity().switchFragment(lvVC, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
        }
    }

    /**
     * Method called when the hardware back button is pressed.
     */
    @Override
    public BaseBackAction onBackPressed() {
        // Back always leads to the settings screen, whatever fragment came before.
        getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    /**
     * Adapter used to populate the list of events
     */
    private class EventVINAdapter extends BaseAdapter {
        /** Context we are running in */
        private final Context ctx;

        /** Constructor for BaseAdapter */
        public EventVINAdapter(Context c) {
            ctx = c;
        }

        /** Returns number of objects in table */
        @Override
        public int getCount() {
            // Row count equals vinArray.length. This keeps click indexes and getView rows inside
            // vinArray.
            return vinArray.length;
        }

        /** Obtains object given integer index */
        @Override
        public Object getItem(int i) {
            // Rows are read straight from vinArray by position, so the item and ID are unused.
            return null;
        }

        /** Obtains ID given index */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        /** Returns a view cell for a given view */
        @Override
        public View getView(int row, View cellView, ViewGroup parent) {
            // A recycled cell is reused as is. Both labels are always rewritten below, so no old
            // text remains.
            if (cellView == null) {
                // No cell loaded yet, we'll need to create one
                cellView = new CellView(ctx, CellViewType.DOUBLE_VERTICAL, true);
            }

            // Display VIN
            String primaryString;
            // The privacy flag is read on every bind, so a changed setting shows the next time a
            // row is drawn.
            SharedPreferences prefs = getBaseActivity().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
            // Keeps the first 11 characters and appends six zeros. A 17-character VIN stays 17
            // characters long. substring throws if the VIN is shorter than 11 characters.
            if (prefs.getBoolean("vin_obfuscated", false)) {
                // Hide the serial number part of the VIN
                primaryString = String.format("%s%s", vinArray[row].getUnalteredVin().substring(0, 11), "000000");
            } else {
                // Display the full VIN
                primaryString = vinArray[row].getUnalteredVin();
            }

            // Vehicle name
            VinData vinData = VinData.createVin(vinArray[row].getUnalteredVin());
            String vehicleDisplayName = vinData.vehicleDisplayName();

            // Last event date string
            String lastEvent = String.format(Locale.CANADA, "%s\n%s %s", vehicleDisplayName, getResources().getString(R.string.last_event_on), LVLogData.getDateString(lastEventArray.get(row)));

            CellView myCell = (CellView) cellView;
            myCell.setPrimaryLabel(primaryString);
            myCell.setSecondaryLabel(lastEvent);

            // Returns created view
            return cellView;
        }

    }
}
