/*
 * Shows the current car's saved ECU info files as a list, with the model's order reversed and each
 * row labelled by a date parsed from its file name. Tapping a row records that file in currentFile
 * and rebuilds the toolbar so it offers a working View button. Pressing View loads the file into
 * CarDataModel, broadcasts REFLASH_LOADED and, on phones, moves to ReflashEcuInfoFragment. The
 * fragment registers with CarDataModel in onBeingBorn and unregisters in onBeingKilled, where it
 * also drops its GapProtocol queries. setOffline only takes effect if it is called before View is
 * pressed, because offlineMode is read when the log loads.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ReflashInfoLogFragment extends BaseFragment implements CarDataListener, GapProtocolListener
{
    private ListView table;
    private ToolBarView tab;
    private TextView warningLabel;
    /**
     * Passed to loadEcuInfo when a log is opened; stays false unless setOffline is called.
     */
    private boolean offlineMode;
    /**
     * Name of the tapped log in the model's own order; null until a row is tapped, and setTabItems
     * adds the View button only when it is set.
     */
    private String currentFile;

    private final int lastSelected = -1;

    public void setOffline()
    {
        offlineMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity is stored before any helper below calls getBaseActivity.
        setBaseActivity((BaseActivity)getActivity());
        setViewName(getString(R.string.logs));

        LinearLayout parent = GlobalFunctions.createVerticalLayout(getActivity());
        parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //create warning label
        warningLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lv_no_logs), LabelStyle.LARGE_CENTERED);
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The returned list is reversed so the last file in the model's order is shown at the top.
        // A null result is replaced by an empty list so that the adapter and the size check below
        // both work.
        ArrayList<String> logs = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles();
        if(logs!=null)
        {
            Collections.reverse(logs);
        }
        else logs = new ArrayList<>();

        EcuInfoLogAdapter logAdapter = new EcuInfoLogAdapter(getActivity(), logs);

        table = GlobalFunctions.createListView(getActivity());
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        table.setAdapter(logAdapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Maps the tapped row back to the model's order by mirroring the position. With 5
                // files, row 0 gives 5 - 0 - 1 = 4, the last entry, and row 4 gives 0.
                int index = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().size()-i-1;
                currentFile = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().get(index);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + currentFile);

                // Making the toolbar visible and rebuilding it now that currentFile is set adds
                // the View button that actually loads the file.
                tab.setVisibility(View.VISIBLE);
                setTabItems();
            }
        });

        //configure tab
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        // The toolbar is a fixed 44 dip tall, while the list takes all remaining height through
        // its weight of 1.
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // This button has no click listener, and the setTabItems call below removes it again
        // because currentFile is still null; a usable button appears only after a row is tapped.
        PaddedButton view = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
        tab.addButton(view);

        parent.addView(table);
        parent.addView(warningLabel);
        warningLabel.setVisibility(View.VISIBLE);

        parent.addView(tab);
        setTabItems();

        // With no logs, only the warning label is shown, and the toolbar is hidden as well since
        // there is nothing to view.
        if(logs.size()==0)
        {
            warningLabel.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
        }
        else
        {
            warningLabel.setVisibility(View.GONE);
            table.setVisibility(View.VISIBLE);

        }

        View result = finalizeFragment(parent);

        return result;
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        // Paired with removeListener in onBeingKilled so the model holds no reference to a dead
        // fragment.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Clears any GapProtocol queries still addressed to this fragment so no reply arrives
        // after it is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void notifyCar(CarEvent carEvent)
    {

    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // Back does not return to the caller here; it requests the framework's empty-switch
        // action.
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return getCaller();
    }

    @Override
    public void notifyListener(GapQueryData data)
    {

    }

    /**
     * The log is loaded before the broadcast, so listeners reacting to REFLASH_LOADED already see
     * the loaded data. On models other than PHONE the screen stays put, and other panes learn of
     * the load only through the broadcast.
     */
    private void loadLog()
    {
        CarDataModel.getSharedInstance().loadEcuInfo(currentFile, offlineMode);
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_LOADED);

        if(getBaseActivity().getModel() == BaseModel.PHONE)
        {
            getBaseActivity().switchFragment(new ReflashEcuInfoFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }

    }

    /**
     * Rebuilds the toolbar from scratch on each call, so repeated row taps never stack duplicate
     * View buttons. With no file chosen, the toolbar is left empty.
     */
    private void setTabItems()
    {
        tab.removeAllButtons();
        if(currentFile!=null)
        {
            tab.removeAllButtons();
            Button view = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);

            //configure layout
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, -2);

            view.setLayoutParams(layoutParams);


            //add click listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
                    loadLog();
                }
            });

            tab.addButton(view);
        }
    }

    /**
     * Adapter over the reversed name list; rows are identified by position only.
     */
    private class EcuInfoLogAdapter extends BaseAdapter
    {
        private final Context ctx;
        private final ArrayList<String> logs;
        private int selectedIndex;

        public int getSelectedIndex()
        {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        public EcuInfoLogAdapter(Context ctx, ArrayList<String> logs)
        {
            this.ctx = ctx;
            this.logs = logs;

            // Starts with no row selected.
            setSelectedIndex(-1);

            // Building the adapter clears currentFile, so a freshly created screen starts with no
            // file chosen and an empty toolbar.
            currentFile = null;
        }

        @Override
        public int getCount()
        {
            return logs.size();
        }

        @Override
        public Object getItem(int i)
        {
            // No item objects or ids are exposed; the click handler works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                // Cells are recycled, so the label is rewritten below on every call and not only
                // for new cells.
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            //get date from the file name
            String filename = logs.get(position);
            // Names are expected to hold '|' separated fields, with seconds since the epoch in the
            // second field. A name without '|' throws ArrayIndexOutOfBoundsException, and a value
            // above 2147483647 or a non-numeric value makes Integer.parseInt throw.
            String[] parts = filename.split("\\|");
            long unixSeconds = Integer.parseInt(parts[1]);          // the input timestamp
            // SimpleDateFormat uses the device's default time zone, and HH gives a 24-hour clock.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The 1000L literal makes the multiplication run in long, so it cannot overflow int.
            Date date = new Date(unixSeconds*1000L);                         // *1000 is to convert seconds to milliseconds


            CellView view = (CellView)convertView;
            // Passes the row's position and the total count to the cell before its label is set.
            view.updateCell(position, getCount());
            view.setPrimaryLabel(String.format("%s: %s", getResources().getString(R.string.lv_log_date_title), simpleDateFormat.format(date)));

            return convertView;
        }


    }
}
