/*
 * Shows one selected favorite list of configuration values, grouped by ECU in an expandable list,
 * with toolbars whose buttons depend on whether edit mode is on. generateFavoriteList resolves
 * each saved entry to a ValueData, builds the ECU groups for the inner adapter, and queues values
 * whose current value is still -123456. Those values are read one at a time: it issues request 45,
 * and each finished reply in notifyListener issues the next one. The hasValidSave and hasValidLoad
 * flags set by those passes decide which Save and Load buttons setTabItems builds. Edit mode is
 * shared with the adapter through the view mode stored in CarDataModel. Listener registration
 * starts in onBeingBorn and ends in onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteSaveData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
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
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.lv.CellFavoriteButton;
import com.valvirex.iidcontrolbase.gui.lv.LVEcuSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import java.util.ArrayList;
import java.util.Locale;

public class CCFFavoriteEditFragment extends BaseFragment implements GapProtocolListener, CarDataListener {
    /**
     * In edit mode its checked rows mirror selectedValues; in view mode the adapter checks each
     * row whose wanted value is not -123456.
     */
    private CustomExpandableListView table;
    private ToolBarView tab1;
    private ToolBarView tab2;
    private ToolBarView tab3;
    /**
     * Wraps tab3 so that in view mode the help button can be laid over the right end of that
     * toolbar.
     */
    private FrameLayout tab3Layout;
    private TextView titleLabel;
    private CCFFavoriteEditAdapter adapter;
    /**
     * Values checked in edit mode, each held at most once, in the order they were last checked;
     * renameButton acts on element 0.
     */
    private ArrayList<ValueData> selectedValues;
    /**
     * Number of replies already handled in the current read chain; generateFavoriteList resets it
     * and notifyListener counts it up to size the progress steps.
     */
    private int valueCount = 0;

    private boolean inEditMode = false;
    /**
     * True only while every saved custom value matches the value's effective value: the wanted
     * value, or the current value when the wanted one is -123456.
     */
    private boolean hasValidSave = false;
    /**
     * True when at least one entry has saved custom data and every such entry was found in the CCF
     * perma value map.
     */
    private boolean hasValidLoad = false;
    /**
     * Queue of values still to be read; its head is always the value the outstanding request 45 is
     * for.
     */
    private ArrayList<ValueData> valuesToRead;

    /**
     * Forces the flag to true first so the toggle always lands in view mode and runs the
     * leave-edit path: mode 0, list refresh and toolbar rebuild.
     */
    public void cancelEditingMode() {
        inEditMode = true;
        modifyToggle();
    }

    public void cancelEditing() {
        setTabItems();
    }

    public void applyDelete() {
        modifyToggle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity must be set before the GlobalFunctions factories below use it. The
        // title needs a selected favorite, because getName is called on it directly.
        setBaseActivity((BaseActivity)getActivity());
        setViewName(CarDataModel.getSharedInstance().getSelectedFavorite().getName());

        selectedValues = new ArrayList<ValueData>();

        adapter = new CCFFavoriteEditAdapter(getBaseActivity());
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        tab1 = GlobalFunctions.createToolBarView(getBaseActivity());
        tab2 = GlobalFunctions.createToolBarView(getBaseActivity());
        tab3 = GlobalFunctions.createToolBarView(getBaseActivity());

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleLabel = GlobalFunctions.createLabel(this.getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.ccf_select)), LabelStyle.TABLE_HEADER);

        // A height of 0 with weight 1 makes the list fill whatever space the title and the three
        // toolbars leave.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        table.setAdapter(adapter);

        // Multiple choice lets edit mode check any number of rows at once.
        table.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);

        table.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            ValueData item = (ValueData) adapter.getChild(groupPosition, childPosition);

            EcuData ecu = item.getParentECU();

            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + item.getName());
            // Rows of an ECU that is not fitted take the click and do nothing.
            if (ecu != null && !ecu.isFitted())
                return true;

            // In view mode the click opens the value picker in the bottom pane. The selected value
            // and ECU are stored in CarDataModel before the switch, so the picker finds them
            // there.
            if (!inEditMode) {
                table.update();

                CarDataModel.getSharedInstance().setSelectedValue(item);
                getBaseActivity().bottomOnScreen(true);
                CarDataModel.getSharedInstance().setSelectedEcu(item.getParentECU());
                CCFPickerViewFragment newFragment = new CCFPickerViewFragment();
                newFragment.setReturnDestination(BaseDestination.BOTTOM);
                newFragment.setCaller(new BaseFragment());
                getBaseActivity().switchFragment(newFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
            } else {
                // Check state is kept by flat index, and headers count too. For example, with
                // group 0 expanded and holding three children, group 1's header sits at flat 4 and
                // its child 1 at flat 6.
                int flatPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                table.setItemChecked(flatPos, !table.isItemChecked(flatPos));

                // Removing first and re-adding only when now checked keeps each value in the list
                // once, and drops it on uncheck.
                selectedValues.remove(item);
                if (table.isItemChecked(flatPos)) {
                    selectedValues.add(item);
                }

                // Rebuilt so the Rename button appears only while exactly one value is selected.
                setTabItems();
            }

            return true;
        });

        tab1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab1.setGravity(Gravity.END);
        tab2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab2.setGravity(Gravity.END);
        tab3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab3.setGravity(Gravity.END);

        tab3Layout = new FrameLayout(getBaseActivity());
        tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // Top to bottom: title, list, tab1, tab3 (inside its frame), then tab2.
        layout.addView(titleLabel);
        layout.addView(table);
        layout.addView(tab1);
        layout.addView(tab3Layout);
        layout.addView(tab2);

        return finalizeFragment(layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Buttons are rebuilt because their layout and resources may change with the new
        // configuration.
        setTabItems();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, which may start a new read chain for unread values.
        generateFavoriteList();

        // On non-phone layouts the main CCF list is shown alongside in the left pane without a
        // switch of the visible fragment.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            ((BaseActivity) getActivity()).switchFragment(new CCFMainFragment(), BaseDestination.LEFT_NO_SWITCH, BaseDirection.BACK);
        }

        // When the view mode is not EDIT_FAVORITES and the protocol reports a finished task with
        // id 14, every wanted value is cleared and the screen returns to the main CCF fragment.
        if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES && GapProtocolModel.done() && GapProtocolModel.taskId() == 14) {
            resetAllCCFChanges();
            table.update();
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else {
            // While the activity is rebooting, the save and refresh are skipped.
            if (getBaseActivity().isRebooting())
                return;

            CarDataModel.getSharedInstance().saveFavoriteFile();
            table.update();
            setTabItems();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists any edits made while the fragment was visible.
        CarDataModel.getSharedInstance().saveFavoriteFile();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Paired with removeListener in onBeingKilled, so CarDataModel events reach this fragment
        // only while it lives.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Outstanding protocol queries that name this fragment as listener are dropped, so none of
        // their replies arrive after it is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void notifyCar(CarEvent e) {
        if (e == CarEvent.FAVORITE_EDIT)
            setTabItems();

        // Setting the same adapter again makes the list rebuild its rows after values were
        // removed. Then the file is saved and CCF_SELECTION_CHANGED is broadcast, which this
        // listener handles below by regenerating the list.
        if (e == CarEvent.FAV_REMOVED_VALUE) {
            table.setAdapter(adapter);
            setTabItems();

            CarDataModel.getSharedInstance().saveFavoriteFile();
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
        }

        if (e == CarEvent.CCF_SELECTION_CHANGED) {
            titleLabel.setText(String.format(Locale.getDefault(), "%s", getBaseActivity().getResources().getString(R.string.ccf_select)));
            generateFavoriteList();
        }
    }

    @Override
    public void notifyListener(GapQueryData data) {
        // Only finished replies to request 45 are handled. Any other query state or request is
        // ignored.
        if (data.getQueryState() != GapQueryData.QUERY_STATE_DONE || data.getRequest() != 45)
            return;

        // The head of the queue is the value this reply belongs to. It is checked against its
        // saved custom data by the same rule generateFavoriteList uses for values that were
        // already read. A missing saved entry also clears hasValidSave.
        ValueData v = valuesToRead.get(0);
        Number save = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(v);

        if (save != null) {
            if ((int) v.getWantedValue().get(0) != -123456) {
                if (!v.getWantedValue().get(0).equals(save))
                    hasValidSave = false;
            } else {
                if (!v.getCurrentValue().get(0).equals(save))
                    hasValidSave = false;
            }
        } else {
            hasValidSave = false;
        }

        // The value is dequeued and counted before the next step, so the sums below are the full
        // chain length.
        valuesToRead.remove(0);
        valueCount++;

        if (valuesToRead.size() > 0) {
            // Progress is only driven when the chain has more than 3 values, matching the HUD
            // check in generateFavoriteList. Example with 5 values: the start calls
            // executeUserTask(1); the first reply leaves 4 queued with count 1, so it calls
            // executeUserTask(3); the second calls it with 4; the last reply calls it with 0.
            if (valuesToRead.size()+valueCount > 3) {
                GapProtocolModel.executeUserTask(valueCount + 2);
            }

            // As at the start of the chain, the selected value is set to the value about to be
            // requested before request 45 is sent.
            CarDataModel.getSharedInstance().setSelectedValue(valuesToRead.get(0));
            GapProtocolModel.request(45, this);
        } else {
            if (valuesToRead.size()+valueCount > 3) {
                GapProtocolModel.executeUserTask(0);
            }

            // The chain is over, so the selected value is cleared. The toolbar is rebuilt because
            // the replies may have cleared hasValidSave.
            CarDataModel.getSharedInstance().setSelectedValue(null);
            setTabItems();
        }

        table.update();
    }

    @Override
    public BaseBackAction onBackPressed() {
        // In edit mode, Back only leaves edit mode and keeps the screen. Otherwise the selected
        // favorite is cleared before the pane is emptied.
        if (inEditMode) {
            modifyToggle();
            return BaseBackAction.IGNORE;
        }

        CarDataModel.getSharedInstance().setSelectedFavorite(null);
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public boolean backAllowed() {
        // On non-phone layouts Back is always allowed and the bottom pane is hidden. On phones
        // this calls onBackPressed, so its side effects (toggling edit mode or clearing the
        // selected favorite) already happen here.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(false);
            return true;
        }

        return onBackPressed() != BaseBackAction.IGNORE;
    }

    @Override
    public BaseFragment getPreviousFragment() { return new LVEcuSelectionFragment(); }

    /**
     * Every call flips edit mode and records it in CarDataModel as 1 or 0. The adapter reads that
     * mode to choose how child rows are drawn, so the list is refreshed afterwards.
     */
    private void modifyToggle() {
        inEditMode = !inEditMode;
        if (inEditMode) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Modify");
        } else {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Presed Done");
        }

        int mode;
        if (inEditMode) {
            mode = 1;
        } else {
            mode = 0;
        }

        CarDataModel.getSharedInstance().setCurrentCCFViewMode(mode);
        // Entering edit mode empties the bottom pane on non-phone layouts and starts with no
        // checked rows. Leaving edit mode clears nothing.
        if (inEditMode) {
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().bottomOnScreen(false);
                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }

            table.clearChoices();
            selectedValues.clear();
        }

        table.update();
        setTabItems();
    }

    /**
     * On non-phone layouts the bottom pane is emptied before the upload screen replaces the left
     * pane.
     */
    private void uploadButton() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload Changes");
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
        getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * With YES_NO_REVERSED, the positive button is Cancel and the negative button performs the
     * deletion.
     */
    private void deleteListButton() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning delete list");

        CustomDialog dialog = new CustomDialog(
                getBaseActivity(),
                getResources().getString(R.string.delete_list),
                getResources().getString(R.string.delete_list_message),
                null,
                DialogButtons.YES_NO_REVERSED);

        dialog.setPositiveButton(getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
        dialog.setNegativeButton(getResources().getString(R.string.delete_list), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete List");
            deleteList(CarDataModel.getSharedInstance().getSelectedFavorite());
        });

        dialog.create();
    }

    /**
     * The field starts with the list's current name. An empty entry leaves the name unchanged, and
     * any other text is stored, saved and shown as the view title.
     */
    private void renameListButton() {
        final EditText editText = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.favorite_name_hint), EditTextStyle.Dialog);
        editText.setText(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
        AppLogging.log(AppLogging.LOG_GUI, 1, "Rename List dialog");

        CustomDialog dialog = new CustomDialog(
                getBaseActivity(),
                getResources().getString(R.string.name_favorite_list_title),
                getResources().getString(R.string.name_favorite_list_description),
                editText,
                DialogButtons.YES_NO);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "OK");
            String favUserDefinedName = editText.getText().toString();

            if (!favUserDefinedName.equalsIgnoreCase("")) {
                CarDataModel.getSharedInstance().getSelectedFavorite().setName(favUserDefinedName);
                CarDataModel.getSharedInstance().saveFavoriteFile();
                setViewName(favUserDefinedName);
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

        dialog.create();
    }

    /**
     * Removes every checked value from the favorite and clears their
     * wanted values, then saves and notifies listeners.
     */
    private void deleteButton() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Remove dialog");
        CustomDialog dialog = new CustomDialog(
                getBaseActivity(),
                getResources().getString(R.string.remove_string),
                getResources().getString(R.string.remove_values_message),
                null,
                DialogButtons.YES_NO_REVERSED);

        // The removal is bound to the negative button of the reversed dialog; the positive button
        // only cancels.
        dialog.setNegativeButton(getResources().getString(R.string.remove_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remove");

            for (ValueData item : selectedValues) {
                CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(item);
                // Index 0 of the wanted value is set to -123456, the value that saveButton and the
                // adapter test for when deciding what a row holds.
                item.setWantedValue(-123456, 0);
            }

            CarDataModel.getSharedInstance().clearSelectedLiveValues();
            selectedValues.clear();
            table.clearChoices();

            CarDataModel.getSharedInstance().saveFavoriteFile();
            // The list is rebuilt before FAV_REMOVED_VALUE is broadcast. That handler resets the
            // adapter and saves the file again.
            generateFavoriteList();

            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVED_VALUE);
            setTabItems();
        });
        dialog.setPositiveButton(getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

        dialog.create();
    }

    /**
     * Acts on the first checked value. The field shows the current custom
     * name, fully selected, with the value's own name as hint.
     */
    private void renameButton() {
        // Needs at least one selected value; the Rename button that calls this is only built while
        // exactly one is selected.
        final ValueData item = selectedValues.get(0);
        String defaultName = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(item);

        // A missing custom name becomes an empty string, so the selection range 0..0 below stays
        // valid.
        if (defaultName == null)
            defaultName = "";

        final EditText editText = GlobalFunctions.createEditText(getBaseActivity(), item.getName(), EditTextStyle.Dialog);
        editText.setText(defaultName);
        editText.setSelection(0, defaultName.length());

        AppLogging.log(AppLogging.LOG_GUI, 1, "Rename dialog");
        CustomDialog dialog = new CustomDialog(
                getBaseActivity(),
                getResources().getString(R.string.rename),
                getResources().getString(R.string.name_value_message),
                editText,
                DialogButtons.YES_NO);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "OK");

            String favUserDefinedName = editText.getText().toString();
            // A non-empty entry becomes the custom name. An empty one clears the custom name, so
            // the row falls back to its own name.
            if (!favUserDefinedName.equalsIgnoreCase("")) {
                CarDataModel.getSharedInstance().getSelectedFavorite().setCustomName(item, favUserDefinedName);
                CarDataModel.getSharedInstance().saveFavoriteFile();
            } else {
                CarDataModel.getSharedInstance().getSelectedFavorite().clearCustomName(item);
                CarDataModel.getSharedInstance().saveFavoriteFile();
            }

            generateFavoriteList();
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

        dialog.create();
    }

    @Override
    protected void fragmentInfo() {
        super.fragmentInfo();

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
        CustomDialog dialog = new CustomDialog(
                getBaseActivity(),
                getResources().getString(R.string.device_connection_help_title),
                getResources().getString(R.string.ccf_favorite_help),
                null,
                DialogButtons.CONTINUE);

        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        dialog.create();
    }

    /**
     * Every call removes all buttons, hides every bar and builds fresh buttons, so it can safely
     * run after any state change. In edit mode: tab1 Done; tab2 Add and Delete list; tab3 only
     * with a selection, showing Rename for exactly one value, then Delete. In view mode: tab1
     * Modify and Rename list; tab2 Upload only on phones when some CCF value changed; tab3 Save
     * plus the help icon.
     */
    private void setTabItems() {
        tab1.removeAllButtons();
        tab2.removeAllButtons();
        tab3.removeAllButtons();

        tab1.setVisibility(View.GONE);
        tab2.setVisibility(View.GONE);
        tab3Layout.setVisibility(View.GONE);

        final Button tab1ButtonLoad = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.load_string),
                ButtonStyle.TEXT);

        final Button tab1ButtonSave = GlobalFunctions.createButton(
                getBaseActivity(),
                "",
                ButtonStyle.TEXT);

        final Button tab1ButtonModify = GlobalFunctions.createButton(
                getBaseActivity(),
                "",
                ButtonStyle.TEXT);

        final Button tab2ButtonAdd = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.add_to_list),
                ButtonStyle.TEXT);

        final Button tab3ButtonRename = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.rename),
                ButtonStyle.TEXT);

        final Button tab3ButtonDelete = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.delete_string),
                ButtonStyle.TEXT_NEGATIVE);

        final Button tab2ButtonDelete = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.delete_list),
                ButtonStyle.TEXT_NEGATIVE);

        final Button tab1ButtonRenameList = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.rename_list),
                ButtonStyle.TEXT);

        final PaddedButton tab3HelpButton = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);
        final Button tab2ButtonUpload = GlobalFunctions.createButton(
                getBaseActivity(),
                getResources().getString(R.string.car_configs_upload_button),
                ButtonStyle.TEXT);

        int helpButtonPadding = GlobalFunctions.getDIP(getBaseActivity(), 6);

        if (!GlobalFunctions.useLightDisplayMode()) {
            tab3HelpButton.setBackgroundResource(R.drawable.ic_action_about);
        } else {
            tab3HelpButton.setBackgroundResource(R.drawable.ic_action_about_light);
        }
        tab3HelpButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab3HelpButton.setImagePadding(helpButtonPadding, helpButtonPadding, helpButtonPadding, helpButtonPadding);
        tab3HelpButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tab3HelpButton.setOnClickListener(v -> fragmentInfo());

        tab1ButtonLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Load");
                loadButton();
            }
        });

        tab1ButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");
                saveButton();
            }
        });

        tab1ButtonModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyToggle();
            }
        });

        tab2ButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add");
                addCCF();
            }
        });

        tab2ButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListButton();
            }
        });

        tab1ButtonRenameList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameListButton();
            }
        });

        tab2ButtonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadButton();
            }
        });

        tab3ButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButton();
            }
        });

        tab3ButtonRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameButton();
            }
        });

        // The shared Modify button only toggles, so its label is all that tells Done from Modify.
        if (inEditMode) {
            tab1ButtonModify.setText(getResources().getString(R.string.done_string));

            tab1.setVisibility(View.VISIBLE);
            tab1.addButton(tab1ButtonModify);

            tab2.setVisibility(View.VISIBLE);
            tab2.addButton(tab2ButtonAdd);
            tab2.addButton(tab2ButtonDelete);

            if (selectedValues.size() > 0) {
                tab3Layout.setVisibility(View.VISIBLE);
                // The frame is emptied and tab3 added back, which drops the help icon left over
                // from view mode.
                tab3Layout.removeAllViews();
                tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
                if (selectedValues.size() == 1)
                    tab3.addButton(tab3ButtonRename);

                tab3.addButton(tab3ButtonDelete);
            }
        } else {
            tab1ButtonModify.setText(getResources().getString(R.string.modify_string));

            // The Save button's label and style follow hasValidSave. For example, with
            // hasValidLoad true and hasValidSave false the bar shows Save and Load; with both true
            // it shows Saved in the positive style and no Load.
            if (hasValidSave) {
                tab1ButtonSave.setText(getResources().getString(R.string.saved_string));
            } else {
                tab1ButtonSave.setText(getResources().getString(R.string.save_string));
            }

            tab1.setVisibility(View.VISIBLE);
            tab1.addButton(tab1ButtonModify);
            tab1.addButton(tab1ButtonRenameList);

            if (getBaseActivity().getModel() == BaseModel.PHONE && CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0) {
                tab2.setVisibility(View.VISIBLE);
                tab2.addButton(tab2ButtonUpload);
            }

            tab3Layout.setVisibility(View.VISIBLE);
            tab3Layout.removeAllViews();
            tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            // The help icon is layered over the right end of tab3 inside the same frame instead of
            // being added as a toolbar button.
            tab3Layout.addView(tab3HelpButton, new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44), Gravity.RIGHT));
            tab3.addButton(tab1ButtonSave);

            if (hasValidLoad && !hasValidSave)
                tab3.addButton(tab1ButtonLoad);
            if (hasValidSave)
                GlobalFunctions.setButtonStyle(tab1ButtonSave, ButtonStyle.TEXT_POSITIVE);
        }

        // If there is no fragment view yet or any more, only the buttons are rebuilt.
        if (getView() == null)
            return;

        getView().invalidate();
    }

    /**
     * All custom data of the favorite is cleared, then rebuilt for each entry that still resolves.
     * Each entry stores its wanted value, or its current value when the wanted one is -123456. For
     * example, wanted -123456 with current 3 stores 3, and wanted 5 stores 5.
     */
    private void saveButton() {
        CarDataModel.getSharedInstance().getSelectedFavorite().clearCustom();

        for (FavoriteSaveData savePerma : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
            ValueData v = valueForPerma(savePerma);

            if (v == null) {
                continue;
            }

            int wanted = (int)v.getWantedValue().get(0);
            if ((int)v.getWantedValue().get(0) == -123456)
                wanted = (int)v.getCurrentValue().get(0);

            CarDataModel.getSharedInstance().getSelectedFavorite().setCustomData(v, wanted);
        }

        // Regenerating recomputes hasValidSave against the data just stored, so the button can
        // turn into Saved before the file is written.
        generateFavoriteList();

        CarDataModel.getSharedInstance().saveFavoriteFile();
    }

    /**
     * Entries are looked up only in getCcfPermaValues, not in the full map that valueForPerma also
     * tries. A saved value equal to the current one resets the wanted value to -123456; any other
     * becomes the wanted value. For example, with current 2, saved 2 gives -123456 and saved 7
     * gives 7.
     */
    private void loadButton() {
        for (FavoriteSaveData savePerma : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
            ValueData v = CarDataModel.getSharedInstance().getCcfPermaValues().get(savePerma.getPerma().generateBase64ID());
            if (v == null)
                continue;

            Number save = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(v);
            if (save != null) {
                int saved = save.intValue();
                if ((int) v.getCurrentValue().get(0) == saved)
                    v.setWantedValue(-123456, 0);
                else
                    v.setWantedValue(saved, 0);
            }
        }

        // This event makes this fragment regenerate its list through notifyCar. requestLayout
        // needs the fragment view to exist.
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
        getView().requestLayout();
    }

    /**
     * Rebuilds the groups and the read queue from the selected favorite and recomputes both
     * validity flags. hasValidSave starts true and can only be cleared during the pass. This
     * fragment's queued protocol queries are removed first, so replies from a previous chain do
     * not reach the new queue.
     */
    private void generateFavoriteList() {
        ArrayList<ArrayList<ValueData>> oldValues = new ArrayList<>();
        ArrayList<EcuData> ecus = new ArrayList<>();

        hasValidSave = true;
        int customValues = 0;
        int numberOfValuesFound = 0;
        GapProtocolModel.removeQueriesFromListener(this);
        valuesToRead = new ArrayList<>();

        for (FavoriteSaveData savePerma : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
            ValueData v = valueForPerma(savePerma);
            // Custom entries are counted through valueForPerma, which may fall back to the full
            // map. The rows and checks below use only getCcfPermaValues, and numberOfValuesFound
            // counts those hits.
            Number save = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(v);

            if (save != null)
                customValues++;

            ValueData newValue = CarDataModel.getSharedInstance().getCcfPermaValues().get(savePerma.getPerma().generateBase64ID());
            if (newValue != null) {
                numberOfValuesFound++;
                // A current value of -123456 puts the value in the read queue; its check against
                // saved data then happens in notifyListener.
                if ((int)newValue.getCurrentValue().get(0) == -123456) {
                    valuesToRead.add(newValue);
                } else {
                    if (save != null) {
                        if ((int) newValue.getWantedValue().get(0) != -123456) {
                            if (!newValue.getWantedValue().get(0).equals(save))
                                hasValidSave = false;
                        } else {
                            if (!newValue.getCurrentValue().get(0).equals(save))
                                hasValidSave = false;
                        }
                    }
                }

                EcuData ecu = newValue.getParentECU();
                // Groups keep the order in which each ECU first appears. For example, entries A
                // (ecu1), B (ecu2), C (ecu1) give groups ecu1: A, C and ecu2: B.
                if (!ecus.contains(ecu)) {
                    oldValues.add(new ArrayList<>());
                    ecus.add(ecu);
                }

                oldValues.get(ecus.indexOf(ecu)).add(newValue);
            }
        }

        if (valuesToRead.size() > 0) {
            CarDataModel.getSharedInstance().setSelectedValue(valuesToRead.get(0));

            // With more than 3 values to read, a user-task HUD titled "loading" is shown, with a
            // total equal to the queue size and progress 0.
            if (valuesToRead.size() > 3) {
                getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
                GapProtocolModel.getSingleton().setTitleString("loading");
                GapProtocolModel.getSingleton().setTotalProgress(valuesToRead.size());
                GapProtocolModel.getSingleton().setProgress(0);
                GapProtocolModel.executeUserTask(1);
            }

            GapProtocolModel.request(45, this);
            // The count starts from zero for the new chain; notifyListener raises it once per
            // reply.
            valueCount = 0;
        }

        // Load is offered only if every custom entry was found. For example, 4 custom entries with
        // 3 found, or none at all, clear both flags.
        if (customValues == 0 || numberOfValuesFound != customValues) {
            hasValidSave = false;
            hasValidLoad = false;
        } else {
            hasValidLoad = true;
        }

        // The adapter keeps these lists directly, so later rebuilds must hand it new lists, as
        // this method does.
        adapter.setData(ecus, oldValues);
        table.update();
        setTabItems();
    }

    /**
     * Removes the list from the current favorite file, saves the file and returns the view mode to
     * VIEW before leaving. On phones the fragment stops listening before the main CCF fragment
     * replaces it. On other layouts the right pane is emptied instead.
     */
    private void deleteList(FavoriteData list) {
        CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().remove(list);
        CarDataModel.getSharedInstance().saveFavoriteFile();
        CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        } else {
            CarDataModel.getSharedInstance().removeListener(this);
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }

        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_FAVORITE_REMOVE);
    }

    /**
     * Selection is cleared, the main CCF fragment is opened in the left pane to pick more values,
     * and the mode is set to EDIT_FAVORITES_LIST after the switch.
     */
    private void addCCF() {
        table.clearChoices();
        selectedValues.clear();
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
        getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
        CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST);
    }

    /**
     * Sets index 0 of the wanted value of every config of every CCF ECU to -123456.
     */
    private void resetAllCCFChanges() {
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
            EcuData e = CarDataModel.getSharedInstance().getEcusCCF().get(i);
            for (int r = 0; r < e.getConfigs().size(); r++) {
                ValueData v = e.getConfigs().get(r);
                v.setWantedValue(-123456, 0);
            }
        }
    }

    private CCFFavoriteEditFragment getActive() {
        return this;
    }

    /**
     * Categories 0 and 1 look in the CCF perma value map. Category 2, or category 0 when the first
     * lookup misses, uses the full perma value map. Any other category returns null. For example,
     * a category 0 entry found only in the full map comes from there and is then upgraded.
     */
    private ValueData valueForPerma(FavoriteSaveData savePerma) {
        ValueData v = null;
        if (savePerma.getCategory() == 1 || savePerma.getCategory() == 0)
            v = CarDataModel.getSharedInstance().getCcfPermaValues().get(savePerma.getPerma().generateBase64ID());

        if (savePerma.getCategory() == 2 || (savePerma.getCategory() == 0 && v == null))
            v = CarDataModel.getSharedInstance().getCcfFullPermaValues().get(savePerma.getPerma().generateBase64ID());

        if (savePerma.getCategory() == 0 && v != null) {
            // Perform the upgrade
            CarDataModel.getSharedInstance().getSelectedFavorite().upgradeValueForFavorite(v, savePerma);
        }

        return v;
    }

    /**
     * Backs the list with two index-aligned lists: values.get(i) holds the children of group
     * ecus.get(i).
     */
    private class CCFFavoriteEditAdapter extends CustomExpandableListAdapter {
        private final Context ctx;
        private ArrayList<EcuData> ecus;
        private ArrayList<ArrayList<ValueData>> values;

        private CCFFavoriteEditAdapter(Context context) {
            ctx = context;
            ecus = new ArrayList<>();
            values = new ArrayList<>();
        }

        /**
         * Both lists are stored as given, not copied, and their sizes must match, because
         * getChildrenCount indexes values by group number.
         */
        private void setData(ArrayList<EcuData> ecuList, ArrayList<ArrayList<ValueData>> valuesList) {
            ecus = ecuList;
            values = valuesList;
        }

        @Override
        public int getGroupCount() {
            return ecus.size();
        }

        @Override
        public int getChildrenCount(int i) {
            return values.get(i).size();
        }

        @Override
        public Object getGroup(int i) {
            return ecus.get(i);
        }

        @Override
        public Object getChild(int i, int j) {
            return values.get(i).get(j);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Recycled views are reused. Only a missing view gets a new title cell.
            if (convertView == null)
                convertView = new CellView(ctx, CellViewType.TITLE, false);

            EcuData ecu = ecus.get(groupPosition);

            ((CellView) convertView).setPrimaryLabel(ecu.getEcuName());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // In VIEW mode the row shows the favorite button on the right, and the row's check
            // follows the value: unchecked when the wanted value is -123456, checked otherwise. In
            // any other mode the right view is hidden and the inner cell's rows are cleared.
            if (convertView == null)
                convertView = new CellView(ctx, new CellCCFValueView(ctx, true), new CellFavoriteButton(ctx), true);

            ValueData value = (ValueData) getChild(groupPosition, childPosition);
            CellView cell = (CellView) convertView;

            if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
                cell.setDisplayingRightView(true);
                CellCCFValueView ccfCell = (CellCCFValueView)cell.getInnerView();

                ccfCell.setValue(value);

                CellFavoriteButton cellFavoriteButton = (CellFavoriteButton)cell.getRightView();
                cellFavoriteButton.setValue(value);

                int flat = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                if ((int) value.getWantedValue().get(0) == -123456) {
                    table.setItemChecked(flat, false);
                } else {
                    table.setItemChecked(flat, true);
                }
            } else {
                cell.setDisplayingRightView(false);
                CellCCFValueView ccfCell = (CellCCFValueView)cell.getInnerView();
                ccfCell.setValue(value);
                ccfCell.clearRows();
            }

            // Rows of ECUs that are not fitted are disabled, matching the click handler that
            // ignores them.
            if (value.getParentECU() != null && !value.getParentECU().isFitted()) {
                cell.setEnabled(false);
            }
            // The cell gets its index and the group's child count, so it can style its position
            // within the group.
            cell.updateCell(childPosition, getChildrenCount(groupPosition));

            return convertView;
        }
    }
}
