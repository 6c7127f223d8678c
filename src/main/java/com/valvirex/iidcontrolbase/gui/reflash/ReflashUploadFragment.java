/*
 * Lists the ECUs marked for reflash, each expanded to its components with installed and proposed
 * part numbers, and on Yes runs a step-by-step upload through GapProtocolModel. uploadChanges
 * starts a step counter at -1, and findChanges queues one reflash per listed ECU, then an execute
 * step once the counter reaches the list size. Progress comes back through notifyListener: a
 * finished request 47 moves to the next step, a finished request 46 shows the task HUD, a failure
 * repeats the current step, and task completion posts a delayed navigation away. The canPushButton
 * flag and the disabled buttons keep the choice from being made twice, and onPause cancels any
 * pending navigation.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableViewRow;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class ReflashUploadFragment extends BaseFragment implements GapProtocolListener {

    /**
     * Step counter for the upload sequence: values 0 to size-1 address ecuList entries, a value
     * equal to the size means the execute step, and findChanges ignores anything above that.
     */
    private int currentUploadIndex;
    /**
     * Cleared once Yes is pressed, so neither button can start or leave the upload a second time;
     * init sets it back to true each time the view is created.
     */
    private boolean canPushButton;
    private Button yesButton;
    private Button noButton;
    /**
     * Holds the delayed navigation after the task ends; onPause removes both runnables and nulls
     * it, so a pending switch does not run after the fragment is paused.
     */
    private Handler hidingTimer;

    /**
     * Filled by init; the upload steps and the list groups both index into it, so its order sets
     * the order of both.
     */
    private ArrayList<EcuData> ecuList;

    /**
     * Selectors passed to labelStringForEcu to choose the part name, the proposed new version or
     * the installed version.
     */
    private final int REFLASH_INFO_DISPLAY_TYPE = 0;
    private final int REFLASH_INFO_DISPLAY_NEW_VALUE = 1;
    private final int REFLASH_INFO_DISPLAY_OLD_VALUE = 2;


    @Override
    public void onPause() {
        super.onPause();
        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(goBackNowRunnable);
            hidingTimer.removeCallbacks(goBackInstantRunnable);
            hidingTimer = null;
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    @Override
    public void notifyListener(GapQueryData query) {

        // Finished queries are acted on only for the two request codes below; other finished
        // requests change nothing here.
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            // Each finished request 47 moves the sequence on by one step, so ECUs are queued one
            // after another rather than all at once.
            if (query.getRequest() == 47) {

                findChanges();
            }
            if (query.getRequest() == 46) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);

            }
        }

        // Navigation is deferred by 100 ms through a new Handler; removing the same runnable from
        // the previous handler first keeps a repeated task-done notice from leaving two switches
        // pending. Phones return to the caller, while other models go to a new main menu.
        if (query.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                if (hidingTimer != null) {
                    hidingTimer.removeCallbacks(goBackNowRunnable);
                }
                hidingTimer = new Handler();
                hidingTimer.postDelayed(goBackNowRunnable, 100);
            } else {
                if (hidingTimer != null) {
                    hidingTimer.removeCallbacks(goBackInstantRunnable);
                }
                hidingTimer = new Handler();
                hidingTimer.postDelayed(goBackInstantRunnable, 100);
            }
        }

        // Decrementing before findChanges, which increments, resends the same step: a failure at
        // index 2 queues ECU 2 again, and a failure at the execute step, where the index equals
        // the size, runs the execute again.
        if (query.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            currentUploadIndex--;
            findChanges();
        }
    }

    /**
     * Rebuilds ecuList from the shared CarDataModel on each view creation, keeping ECUs flagged
     * for reflash whose matched assembly has a package ID other than -1.
     */
    private void init() {
        hidingTimer = new Handler();
        ecuList = new ArrayList<>();
        for (EcuData ecu : CarDataModel.getSharedInstance().getEcusReflash()) {
            if (ecu.isToReflash() && ecu.getMatchedAssembly().getPackageID() != -1) {
                ecuList.add(ecu);
                // Clearing before refilling stops repeated view creation from adding the same
                // parts twice; only current assemblies of part type 2 or 3 become list children.
                ecu.getComponentsToUpdate().clear();
                for (VehPartData part : ecu.getCurrentAssemblies()) {
                    if (part.getPartType() == 2) {
                        ecu.getComponentsToUpdate().add(part);
                    }
                    if (part.getPartType() == 3) {
                        ecu.getComponentsToUpdate().add(part);
                    }
                }
            }
        }
        canPushButton = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        // init has to run before the adapter is built, because the adapter reads ecuList for its
        // group and child counts.
        init();
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        TextView title = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.reflash_review_question), LabelStyle.LARGE);
        mainLayout.addView(title);

        ReflashUploadAdapter adapter = new ReflashUploadAdapter();

        noButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.no_string), ButtonStyle.TEXT_NEGATIVE_LARGE);
        noButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                back();
            }
        });

        yesButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.yes_string), ButtonStyle.TEXT_POSITIVE_LARGE);
        yesButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                uploadChanges();
            }
        });


        ToolBarView toolBarView = GlobalFunctions.createToolBarView(getBaseActivity());
        // Yes is added to the toolbar before No, so it comes first.
        toolBarView.addButton(yesButton);
        toolBarView.addButton(noButton);
        toolBarView.setBackground(null);
        mainLayout.addView(toolBarView);

        ExpandableListView listView = GlobalFunctions.createExpandableListView(getBaseActivity());
        // A zero height with weight 1 lets the list take the space left below the title and
        // toolbar.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        // Returning true consumes child clicks, so tapping a component row does nothing.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return true;
            }
        });
        mainLayout.addView(listView);

        return finalizeFragment(mainLayout);
    }

    private final Runnable goBackNowRunnable = new Runnable() {
        @Override
        public void run() {
            goBackNow();
        }
    };

    private final Runnable goBackInstantRunnable = new Runnable() {
        @Override
        public void run() {
            goBackInstant();
        }
    };

    /**
     * Navigates back only while no upload has been started.
     */
    private void back() {
        if (canPushButton) {
            getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
        }
    }

    private void goBackNow() {
        getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
    }

    private void goBackInstant() {
        getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
    }

    /**
     * Ignored after the first press; otherwise it locks both buttons and starts the counter at -1,
     * so the first findChanges call lands on index 0.
     */
    private void uploadChanges() {
        if (!canPushButton) {
            return;
        }
        noButton.setEnabled(false);
        yesButton.setEnabled(false);
        canPushButton = false;
        currentUploadIndex = -1;
        findChanges();
    }

    private void findChanges() {
        currentUploadIndex++;
        // After the execute step the counter passes the list size, and further calls are dropped.
        if (currentUploadIndex > ecuList.size()) {
            return;
        }
        // With an empty ecuList the first call goes straight to the execute step.
        if (currentUploadIndex == ecuList.size()) {
            GapProtocolModel.executeReflashWithId(this);
        } else {
            // The package ID is sent one lower than stored, so package 5 goes out as 4, with the
            // list position as the second argument.
            GapProtocolModel.addReflashWithID(ecuList.get(currentUploadIndex).getMatchedAssembly().getPackageID() - 1, currentUploadIndex, this);
        }
    }


    /**
     * Builds one HTML-coloured label for a component: the display code picks name, new value or
     * old value, and the component's match decides the text and colour of the new value.
     */
    private Spanned labelStringForEcu(VehPartData part, int code) {
        VehPartData newData = part.getMatch();
        String newVersionString;
        int color_code;

        String color1 = GlobalFunctions.colorCodeForNegative(getBaseActivity());
        String color2 = GlobalFunctions.colorCodeForPositive(getBaseActivity());
        String color3 = GlobalFunctions.colorCodeForWarning(getBaseActivity());


        // Three cases for the new value: no match gives the "none" text in the negative colour
        // (code 0), a match similar to the installed part gives the up-to-date text in the
        // positive colour (code 1), and any other match gives its part number in the warning
        // colour (code 2).
        if (newData == null) {
            newVersionString = getResources().getString(R.string.general_none);
            color_code = 0;
        } else {
            if (newData.isSimilarTo(part, 0) ) {
                newVersionString = getResources().getString(R.string.reflash_up_to_date);
                color_code = 1;
            } else {
                newVersionString = newData.getPartNumber();
                color_code = 2;
            }
        }

        String labelString = "";

        // The part name uses the positive colour whatever the match state is.
        if (code == REFLASH_INFO_DISPLAY_TYPE) {
            labelString = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", color2, part.getPartName());
        } else if (code == REFLASH_INFO_DISPLAY_NEW_VALUE) {
            String color_value;
            switch (color_code) {
                case 0:
                    color_value = color1;
                    break;
                case 1:
                    color_value = color2;
                    break;
                default:
                    color_value = color3;
                    break;
            }
            labelString = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", color_value, newVersionString);
        } else if (code == REFLASH_INFO_DISPLAY_OLD_VALUE) {
            // The old value is shown without a colour tag
            if (!part.getPartNumberAlt().equals("")) {
                // The alternate part number is preferred when it is not empty; otherwise the plain
                // part number is shown.
                labelString = part.getPartNumberAlt();
            } else {
                labelString = part.getPartNumber();
            }
        }

        // A code matching none of the three selectors leaves the label empty, so an empty Spanned
        // is returned.
        return Html.fromHtml(labelString, Html.FROM_HTML_MODE_LEGACY);
    }


    /**
     * Two-level list where groups are the ecuList entries and children are each ECU's
     * componentsToUpdate, read directly from the outer fields on every call.
     */
    private class ReflashUploadAdapter extends CustomExpandableListAdapter {

        private int selectedIndex;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public ReflashUploadAdapter() {
            setSelectedIndex(-1);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return ecuList.get(groupPosition).getComponentsToUpdate().get(childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its tag is 0; any other view is replaced by a
            // new CellView wrapping a CellTableView.
            if (convertView == null || (Integer) convertView.getTag() != 0) {
                convertView = new CellView(ReflashUploadFragment.this.getContext(), new CellTableView(ReflashUploadFragment.this.getContext(), true), true);
            }

            CellView cellView = (CellView) convertView;

            CellTableView cellTableView = (CellTableView) cellView.getInnerView();

            VehPartData part = ecuList.get(groupPosition).getComponentsToUpdate().get(childPosition);

            int code = REFLASH_INFO_DISPLAY_TYPE;
            Spanned primary = labelStringForEcu(part, code);
            cellView.setPrimaryLabel(primary);
            // Rows are cleared before being added so a reused cell drops the previous part's rows;
            // each cell ends with two rows, current then new.
            cellTableView.clearRows();


            String tableViewFormat = "<font color ='%s'>%s:</font>";

            String color_text = GlobalFunctions.colorCodeForText(getBaseActivity());

            String currentText = String.format(tableViewFormat, color_text, getResources().getString(R.string.car_configs_current_label));

            /* Gets the Old Value */
            code = REFLASH_INFO_DISPLAY_OLD_VALUE;

            Spanned currentValue = labelStringForEcu(part, code);
            cellTableView.addRow(new CellTableViewRow(currentText, currentValue));

            /* Sets the Text for New */
            String newText = String.format(tableViewFormat, color_text, getResources().getString(R.string.car_configs_new_label));

            /* Gets the New Value */
            code = REFLASH_INFO_DISPLAY_NEW_VALUE;
            Spanned newValue = labelStringForEcu(part, code);

            cellTableView.addRow(new CellTableViewRow(newText, newValue));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return ecuList.get(groupPosition).getComponentsToUpdate().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return ecuList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return ecuList.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group layout is built only for a fresh view; the binding code below finds the
            // label as child 1 of the first row, so the buffer-then-label order has to stay.
            if (convertView == null) {
                LinearLayout groupLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = groupLayout;
                groupLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout row = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View buffer = new View(getBaseActivity());
                buffer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LinearLayout.LayoutParams.MATCH_PARENT));

                TextView label = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD);
                label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                label.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                row.addView(buffer);
                row.addView(label);

                View rule = new View(getBaseActivity());


                groupLayout.addView(row);
                groupLayout.addView(rule);
            }
            LinearLayout layout = (LinearLayout) convertView;
            LinearLayout row = (LinearLayout) layout.getChildAt(0);
            TextView itemLabel = (TextView) row.getChildAt(1);

            EcuData ecu = (EcuData) getGroup(groupPosition);

            itemLabel.setText(ecu.getEcuName());
            itemLabel.setVisibility(View.VISIBLE);
            ExpandableListView listView = (ExpandableListView) parent;
            // Expanding each group as it is bound keeps every component visible, and with the
            // group indicator removed there is no visible collapse control.
            listView.expandGroup(groupPosition);
            return convertView;
        }

    }

}
