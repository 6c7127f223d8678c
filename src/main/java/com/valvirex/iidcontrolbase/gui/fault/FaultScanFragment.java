/*
 * Builds a screen where the user picks which of eight status-byte bits the fault scan uses and
 * whether a mail bit is added, then saves or applies that choice. The constructor copies the
 * model's next fault mode into its current one. Tapping a row in the first group toggles one bit
 * in both modes, and tapping the single row in the second group flips a local flag. Checked states
 * are seeded from the next mode and the flag when the view is built. Save stores the mode and flag
 * and then runs Apply, which pushes the flag and leaves the screen in a way that depends on the
 * device model.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.content.Context;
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
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class FaultScanFragment extends BaseFragment {

    private CustomExpandableListView table;
    private FaultScanAdapter adapter;
    /**
     * Working copy of the mail-bit setting, read in onCreateView and flipped by taps; it leaves
     * this fragment only through doApply and doSave.
     */
    private boolean addBitInMail;

    // ------------------------------------------------------------------------
    // MARK: - Layout and Updates
    // ------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle savedInstanceState) {

        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.faults_scan_list_title));

        LinearLayout viewRoot = GlobalFunctions.createVerticalLayout(getActivity());
        viewRoot.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createExpandableListView(getBaseActivity());

        ToolBarView toolbar = GlobalFunctions.createToolBarView(getBaseActivity());

        adapter = new FaultScanAdapter(getBaseActivity());

        // Zero width with weight 0.5; it is added to the toolbar between the Save and Apply
        // buttons.
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        View spaceView = new View(getBaseActivity());
        spaceView.setLayoutParams(spaceParams);

        addBitInMail = GlobalFunctions.AddBitInMail();

        TextView sort_modeHeadline = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.faults_scan_list_title).toUpperCase(), LabelStyle.STANDARD);
        sort_modeHeadline.setClickable(false);
        sort_modeHeadline.setPadding(15, 15, 0, 5);

        // Zero height with weight 1 gives the list whatever height is left after the toolbar's
        // fixed 44 dp.
        table.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setGroupIndicator(null);
        // Multiple choice lets each row hold its own checked state; the click listener sets those
        // states explicitly rather than leaving them to the list.
        table.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView theParent, View theV, int theGroupPosition, int theChildPosition, long theId) {

                // In demo mode the tap is consumed and nothing changes; the child rows are also
                // drawn disabled in that mode.
                if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) return true;

                boolean itemChecked;
                String string;
                if (theGroupPosition == 0) // Status Byte
                {
                    // XOR flips only the tapped bit, e.g. mode 0b101 with child 1 gives 0b111, and
                    // child 2 gives 0b001. Current is then set to the same value, so both modes
                    // stay equal.
                    CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode() ^ (1 << theChildPosition));
                    CarDataModel.getSharedInstance().setCurrentFaultMode(CarDataModel.getSharedInstance().getNextFaultMode());

                    // Shift binds tighter than AND, so this is mode & (1 << pos); bit 7 gives 128,
                    // which is still positive.
                    int check = CarDataModel.getSharedInstance().getCurrentFaultMode() & 1 << theChildPosition;
                    if (check > 0) itemChecked = true;
                    else itemChecked = false;
                    string = GlobalFunctions.getStatusByteString(theChildPosition, getBaseActivity());
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Set " + string + " to " + (itemChecked ? "True" : "False"));
                } else {
                    // The message is built from the value before the flip, so it names the new
                    // state.
                    string = "Set Mail Bit to " + (addBitInMail ? "False" : "True");
                    AppLogging.log(AppLogging.LOG_GUI, 1, string);
                    addBitInMail = !addBitInMail;
                    itemChecked = addBitInMail;
                }

                // Checked state is kept by flat position, so the packed child position is
                // converted first. With group 0 expanded, its children sit at flat positions 1 to
                // 8, group 1's header at 9 and its child at 10.
                long packedPosition = ExpandableListView.getPackedPositionForChild(theGroupPosition, theChildPosition);
                int flatPosition = table.getFlatListPosition(packedPosition);
                table.setItemChecked(flatPosition, itemChecked);
                return true;
            }
        });
        // Group 0 is expanded before its checks are seeded, because children of a collapsed group
        // have no flat position to check.
        table.expandGroup(0);

        boolean isChecked;
        // Eight iterations match getChildrenCount(0). Seeding from the next mode agrees with the
        // current mode, since the constructor copied one into the other.
        for (int i = 0; i < 8; i++) {
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, i);
            int flatPosition = table.getFlatListPosition(packedPosition);
            isChecked = (CarDataModel.getSharedInstance().getNextFaultMode() & 1 << i) > 0;
            table.setItemChecked(flatPosition, isChecked);
        }
        // Group 1 is expanded here, after group 0's seeding; its child row comes after all of
        // group 0's rows, so those positions are unchanged.
        table.expandGroup(1);
        long packedPosition = ExpandableListView.getPackedPositionForChild(1, 0);
        int flatPosition = table.getFlatListPosition(packedPosition);
        table.setItemChecked(flatPosition, addBitInMail);

        Button save = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.save_string), ButtonStyle.TEXT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View theView) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");
                doSave();
            }
        });

        // Add Apply Button to Toolbar.
        Button apply = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.apply_string), ButtonStyle.TEXT);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply");
                doApply();
            }
        });

        toolbar.addButton(save);
        toolbar.addView(spaceView);
        toolbar.addButton(apply);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        toolbar.setGravity(Gravity.END);

        // Add View to the root
        viewRoot.addView(table);
        viewRoot.addView(toolbar);

        return finalizeFragment(viewRoot);
    }

    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().isRebooting();
    }

    // ------------------------------------------------------------------------
    // MARK: - Calls
    // ------------------------------------------------------------------------

    private void doSave() {
        // Persists the current fault mode as the wanted status bits and stores the mail flag, then
        // applies the same choice.
        GlobalFunctions.setWantedStatusBit(CarDataModel.getSharedInstance().getCurrentFaultMode());
        GlobalFunctions.saveAddBitInMail(addBitInMail);
        doApply();
    }

    /**
     * Phone: marks fault data as not ready and goes back to the fault list. Other models: sends
     * the advanced-faults event to the car delegate and replaces the right pane with an empty
     * fragment.
     */
    private void doApply() {
        GlobalFunctions.setAddBitInMail(addBitInMail);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            CarDataModel.getSharedInstance().setFaultReady(false);
            getBaseActivity().switchFragment(new FaultFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else {
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAULT_ADVANCED_FAULTS);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.REPLACE);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back neither saves nor applies. Bit toggles have already been written to the model by
        // each tap, but the mail flag is dropped unless Apply ran.
        return BaseBackAction.SWITCH_BACK;
    }

    public FaultScanFragment() {
        // initialize current fault mode.
        // Useful if leaving the view and comming back.
        CarDataModel.getSharedInstance().setCurrentFaultMode(CarDataModel.getSharedInstance().getNextFaultMode());
    }


    /**
     * Fixed two-group adapter: group 0 lists the eight status-byte bit labels, group 1 holds the
     * single mail-bit row.
     */
    private class FaultScanAdapter extends CustomExpandableListAdapter {

        private final Context ctx;

        private FaultScanAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public Object getGroup(int theGroupPosition) {
            if (theGroupPosition == 0)
                return getBaseActivity().getResources().getString(R.string.fault_scan_section0_title);
            else
                return getBaseActivity().getResources().getString(R.string.fault_scan_section1_title);
        }

        @Override
        public Object getChild(int theGroupPosition, int theChildPosition) {
            // Group 1's only child uses label index 8, one past the eight status bits.
            if (theGroupPosition == 0)
                return GlobalFunctions.getStatusByteString(theChildPosition, ctx);
            else
                return GlobalFunctions.getStatusByteString(8, ctx);
        }

        @Override
        public View getGroupView(int theGroupPosition, boolean theIsExpanded, View theConvertView, ViewGroup theParent) {
            // A recycled cell is reused and only its label is reset, so every group header shares
            // the TITLE cell type.
            if (theConvertView == null) {
                theConvertView = new CellView(ctx, CellViewType.TITLE, false);
            }
            ((CellView) theConvertView).setPrimaryLabel((CharSequence) getGroup(theGroupPosition));
            return theConvertView;
        }

        /**
         * Every child row uses the same SINGLE cell type and is given its position and group size
         * before its label is set.
         */
        @Override
        public View getChildView(int theGroupPosition, int theChildPosition, boolean theIsLastChild, View theConvertView, ViewGroup theParent) {
            if (theConvertView == null) {
                theConvertView = new CellView(ctx, CellViewType.SINGLE, true);
            }
            CellView cell = (CellView) theConvertView;
            cell.updateCell(theChildPosition, getChildrenCount(theGroupPosition));
            cell.setPrimaryLabel((CharSequence) getChild(theGroupPosition, theChildPosition));
            // Disabling rows in demo mode matches the click listener, which ignores taps in that
            // mode.
            cell.setEnabled(!BluetoothControlModel.getSharedInstance().isUsingDemoMode());
            return theConvertView;
        }

        @Override
        public int getChildrenCount(int theGroupPosition) {
            // These counts must agree with the eight-step seeding loop and the single mail row
            // checked in onCreateView.
            if (theGroupPosition == 0) return 8;
            else return 1;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }
    }
}
