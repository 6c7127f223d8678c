/*
 * Shows a confirmation page that lists the changed CCF values grouped by ECU, and on "yes" uploads
 * them one step at a time. The steps are driven by query-state callbacks into notifyListener.
 * currentUploadIndex is the shared cursor and findChanges advances it: first the total number of
 * changes is sent, then each changed value, then a final request 14 marked as the task. TASK_DONE
 * clears every wanted value and returns to the main CCF screen, while FAILED repeats the current
 * step. canPushButton locks navigation and the buttons once an upload starts.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.lv.CellFavoriteButton;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Confirmation page listing the changed CCF values and uploading them
 */
public class CCFUploadFragment extends BaseFragment implements GapProtocolListener {

    /**
     * Starts true and is set false when an upload begins; nothing in this class sets it back to
     * true, so back(), onBackPressed and uploadChanges stay inert for the rest of this fragment's
     * life.
     */
    private boolean canPushButton = true;

    private Button noButton;
    private Button yesButton;

    /**
     * Step cursor for the upload: -2 before the first step, -1 while the change count is sent, 0
     * to n-1 while value n is sent, and n for the final step, where n is the current number of
     * changed CCF values.
     */
    private int currentUploadIndex;

    /**
     * Creates the View for this Fragment
     * @param inflater - the LayoutInflater inflating the Fragment
     * @param container - the ViewGroup the Fragment is being inflated into
     * @param savedInstanceState - Bundle of Objects representing a saved Instance of this Fragment
     * @return View - the View displayed when displaying the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before any getBaseActivity() call below, since every view factory takes the
        // activity from it.
        setBaseActivity((BaseActivity) this.getActivity());
        setViewName(getString(R.string.ccf_upload_ccf_title));
        
        LinearLayout fragment = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fragment.setLayoutParams(params);

        TextView title = GlobalFunctions.createLabel(getBaseActivity(),
                getResources().getString(R.string.car_configs_upload_confirm),
                LabelStyle.LARGE_CENTERED);


        noButton = GlobalFunctions.createButton(getBaseActivity(),
                getResources().getString(R.string.no_string),
                ButtonStyle.TEXT_NEGATIVE);
        // Goes through back(), so once an upload has started this press no longer leaves the page.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
                back();
            }
        });

        yesButton = GlobalFunctions.createButton(getBaseActivity(),
                getResources().getString(R.string.yes_string),
                ButtonStyle.TEXT_POSITIVE);
        // uploadChanges ignores repeated presses once canPushButton is false.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                uploadChanges();
            }
        });
        ToolBarView toolBar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolBar.addButton(noButton);
        toolBar.addButton(yesButton);

        // The adapter reads CarDataModel on every call rather than copying it, so the list always
        // reflects the model's current set of changes.
        CCFSelectionAdapter listViewPopulator = new CCFSelectionAdapter();

        ExpandableListView listView = GlobalFunctions.createExpandableListView(getBaseActivity());
        // Weight 1.0 lets the list take the height left after the title and the toolbar.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
        listView.setLayoutParams(listViewParams);
        listView.setAdapter(listViewPopulator);
        listView.setGroupIndicator(null);//removes the arrows next to the parent in expandleListView// it is one complete list




        // The title, then the toolbar with both buttons, then the list filling the rest of the
        // page.
        fragment.addView(title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        fragment.addView(toolBar);
        fragment.addView(listView);

        return finalizeFragment(fragment);
    }


    /**
     * Runs code required when the Fragment is resumed for viewing by the user
     */
    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().isRebooting();
    }



    /**
     * Runs code that is required immediately before the Fragment is destroyed and removed from the
     * Screen
     */
    @Override
    public void onBeingKilled() {
        super.onBeingKilled();

        // Detaches this listener from pending queries so callbacks that arrive later do not drive
        // findChanges on a fragment that is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * Called when the back button is pressed while the window is open
     * @return BaseBackAction - This object representes an action to take the fragment back
     */
    @Override
    public BaseBackAction onBackPressed() {

        // Leaves only while no upload is running; IGNORE is returned in both cases, so during an
        // upload the press does nothing here.
        if(canPushButton) {
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }

        return BaseBackAction.IGNORE;
    }

    /**
     * Receives state updates of the queries sent during the upload
     * @param newData - GapQueryData object representing an update to the query
     */
    @Override
    public void notifyListener(GapQueryData newData) {

        // A finished query advances to the next step only when its request is 24 or 46; other
        // finished requests leave the cursor where it is.
        if(newData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if(newData.getRequest() == 24 || newData.getRequest() == 46) {
                findChanges();
        }}

        // Reached after the final step marked by setTaskId(14): the local changes are cleared
        // before leaving, so the main screen no longer shows them as pending.
        if(newData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            resetAllCCFChanges();

            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }

        if(newData.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {

            // findChanges increments first, so the decrement makes it resend the same step.
            // Example: a failure at index 1 with n = 3 goes 1 → 0 → 1 and sends value 1 again. A
            // failure at -1 goes -1 → -2 → -1 and resends the total.
            if(currentUploadIndex < CarDataModel.getSharedInstance().numberOfCCFValuesChanged()) {
                // Send the same value again
                currentUploadIndex --;
                findChanges();
            } else {
                // A failure at or past index n repeats request 14 directly, without calling
                // setTaskId again.
                GapProtocolModel.request(14, this);
            }

        }

    }

    /**
     * Returns to the main CCF screen
     */
    private void back() {
        if(canPushButton) {
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
    }

    /**
     * Starts uploading the changes made to all the selected values to the ECUs
     *
     */
    private void uploadChanges() {

        // Guards against a second start; disableButton alone only stops clicks on the buttons.
        if(!canPushButton) {
            return;
        }

        // Both buttons are made unclickable so no second upload and no navigation can start from
        // the toolbar while steps are in flight.
        disableButton(noButton);
        disableButton(yesButton);
        canPushButton = false;

        // Shows the task HUD for the whole step sequence; this fragment is handed over with it.
        getBaseActivity().showHUDWithMode(HUDMode.TASK, this);

        // Set to -2 because findChanges increments before acting, which makes its first step -1,
        // the total count.
        currentUploadIndex = -2;
        findChanges();

    }

    /**
     * Advances to the next upload step: index -1 sends the number of changes, then each changed
     * value is sent, and finally the CCF is uploaded and the task is finished
     */
    private void findChanges() {
        // Increment first, so every caller that wants a step repeated must decrement before
        // calling.
        currentUploadIndex ++;

        // The first step sends only the change count and returns; the DONE callback then leads
        // here again with index 0.
        if(currentUploadIndex == -1) {
            GapProtocolModel.sendCCFUpdateTotal(CarDataModel.getSharedInstance().numberOfCCFValuesChanged(), this);
            return;
        }

        // Get current CCF
        CCFData ccfFile = CarDataModel.getSharedInstance().getCurrentCCF();

        // n is read from the model on every step. Example: with n = 3, indices 0, 1 and 2 each
        // send one value, and index 3 falls through to the final branch.
        if (currentUploadIndex < CarDataModel.getSharedInstance().numberOfCCFValuesChanged()) {
            // The ECU and the value at the same index come from parallel lookups in the model, so
            // both refer to the same change.
            EcuData ecu = CarDataModel.getSharedInstance().changedCCFEcuAtValueIndex(currentUploadIndex);
            ValueData val = CarDataModel.getSharedInstance().changedCCFValueAtIndex(currentUploadIndex);

            // Compared by reference with the full-CCF ECU. Its values are first made the selected
            // value and written into the loaded CCF file, then sent with request 46; values of any
            // other ECU go through updateCCFValue.
            if (ecu == CarDataModel.getSharedInstance().getFullCCFEcu() ) {
                CarDataModel.getSharedInstance().setSelectedValue(val);
                if (ccfFile != null) ccfFile.setConfig(val); // Write to the CCF file
                GapProtocolModel.request(46, this);
            } else {
                GapProtocolModel.updateCCFValue(val, ecu, this);
            }
        } else {
            // The CCF file is posted to the web service only when it is loaded and reports itself
            // valid. The request is silent, and the device step below runs either way.
            if (ccfFile != null && ccfFile.isValidCCF()) { // Have a CCF file
                HashMap<String, String> params = new HashMap<String, String>();
                // Locale.CANADA with %d turns the user id and the checksum into plain decimal
                // strings, independent of the device locale.
                params.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
                params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
                params.put("checksum", String.format(Locale.CANADA, "%d", ccfFile.getChecksum()));
                // The whole CCF file goes in the "data" field as Base64 text, next to its
                // checksum.
                params.put("data", ccfFile.toBase64());
                (WebDataModel.getSharedInstance().requestCommand("appUploadCCF", WebEvent.WEB_GOT_REGISTRATION, ccfFile, params, null)).setSilentRequest(true);
            }

            // The last step
            GapProtocolModel.request(14, this);
            // Marks request 14 as the task, so its completion arrives as QUERY_STATE_TASK_DONE and
            // ends the sequence in notifyListener.
            GapProtocolModel.setTaskId(14);
        }
    }

    /**
     * Reverts the wanted values of all CCF values, and also the current values of the full CCF
     */
    private void resetAllCCFChanges() {

        // Loop through all ECUs
        Iterator<EcuData> ecuIterator = CarDataModel.getSharedInstance().getEcusCCF().iterator();
        // Every config of every listed ECU gets -123456 as its wanted value, so
        // numberOfCCFValuesChangedForEcu should no longer count them.
        while(ecuIterator.hasNext()) {
            EcuData ecu = ecuIterator.next();

            ArrayList<ValueData> vals = ecu.getConfigs();
            Iterator<ValueData> i = vals.iterator();
            while(i.hasNext()) {
                ValueData currentValue = i.next();
                currentValue.setWantedValue(-123456, 0);
            }
        }

        // New All CCF section
        if(CarDataModel.getSharedInstance().getFullCCFEcu() != null) {
            // Loop through configs
            ArrayList<ValueData> vals = CarDataModel.getSharedInstance().getFullCCFEcu().getConfigs();
            // For the full-CCF ECU the current value is set to -123456 as well as the wanted
            // value.
            Iterator<ValueData> i = vals.iterator();
            while(i.hasNext()) {
                ValueData currentValue = i.next();
                currentValue.setWantedValue(-123456, 0);
                currentValue.setCurrentValue(-123456, 0);
            }
        }

    }


    /**
     * Disables a button so that the user can't push it
     * @param button - The Button to make not able to push
     *
     */
    private void disableButton(Button button) {
        // Only stops click handling; the button's look is not changed here.
        button.setClickable(false);
    }

    /**
     * Groups are the ECUs from getEcusCCF that have at least one changed value, kept in list
     * order. When the user has the "fullCCF" flag and the full-CCF ECU has changes, that ECU is
     * added as the last group. getGroupCount, getGroup and getChildrenCount each recount this the
     * same way, so they must stay in step.
     */
    private class CCFSelectionAdapter extends CustomExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Mapping the group and child position to a value is left to the model.
            return CarDataModel.getSharedInstance().changedCCFValueAtIndexPath(groupPosition, childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            // A recycled cell is reused as it is; a new cell with a CCF value view and a favorite
            // button is built only when none is given.
            if(view == null) {
                CellView cell = new CellView(getBaseActivity(), new CellCCFValueView(getBaseActivity(), true),
                        new CellFavoriteButton(getBaseActivity()), true);
                view = cell;
            }

            ValueData value = (ValueData) getChild(groupPosition, childPosition);
            CellView cmmz = ((CellView)view);
            ((CellCCFValueView)cmmz.getInnerView()).setValue(value);
            ((CellFavoriteButton)cmmz.getRightView()).setValue(value);
            // The cell's position in the group and the group size let it style the first and last
            // rows.
            cmmz.updateCell(childPosition, this.getChildrenCount(groupPosition));


            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Counts ECUs with changes, starting at -1, until the count reaches groupPosition.
            // Example: ECUs A(0), B(2), C(3) and groupPosition 1 give -1 at A, 0 at B and 1 at C,
            // so 3 is returned.
            int theGroupCounter = -1;
            int ccChanges = 0; // kept in scope for the fallback return

            for(int i=0; i<CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {

                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);

                ccChanges = CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu);
                if(ccChanges > 0) {
                    theGroupCounter++;
                }

                if(theGroupCounter == groupPosition) {
                    return ccChanges;
                }
            }

            // New All CCF section

            if ((WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) && CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(CarDataModel.getSharedInstance().getFullCCFEcu()) > 0) { // Have full CCF
                // Reached only when groupPosition lies past all ECUs with changes, which makes it
                // the full-CCF group.
                return CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(CarDataModel.getSharedInstance().getFullCCFEcu());
            }
            // With no match this returns the count of the last ECU checked, or 0 when the list is
            // empty.
            return ccChanges;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Same walk as getChildrenCount, but it returns the ECU at the matching position.
            long theGroupCounter = -1;

            for(int i=0; i<CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {

                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);

                if(CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0) {
                    theGroupCounter++;
                }

                if(theGroupCounter == groupPosition) {
                    return currentEcu;
                }
            }

            // The full-CCF ECU can only be the group after all regular ones, under the same flag
            // and change-count test that getGroupCount uses.
            if ((WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) && CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(CarDataModel.getSharedInstance().getFullCCFEcu()) > 0) { // Have full CCF
                EcuData ccfEcu = CarDataModel.getSharedInstance().getFullCCFEcu();
                return ccfEcu;
            }
            // Returned only for a position past every group that getGroupCount reports.
            return null;
        }

        @Override
        public int getGroupCount() {

            // Must match the positions that getGroup and getChildrenCount can resolve, or the list
            // would ask for groups that do not exist.
            int groupCount = 0;

            for(int i=0; i<CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {

                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);

                if(CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0) {
                    groupCount++;
                }
            }

            if ((WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) && CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(CarDataModel.getSharedInstance().getFullCCFEcu()) > 0) { // Have full CCF
                groupCount++;
            }

            return groupCount;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if(view == null) {
                CellView cell = new CellView(getBaseActivity(), CellViewType.TITLE, false);
                view = cell;
            }

            // Relies on getGroup returning an ECU for every position below getGroupCount(); the
            // title shows the ECU name.
            EcuData value = (EcuData) getGroup(groupPosition);
            ((CellView)view).setPrimaryLabel(value.getEcuName());
            return view;
        }

    }


    private enum CCFUploadDisplay {
        VALUE_NAME,
        NEW_VALUE,
        OLD_VALUE
    }

}
