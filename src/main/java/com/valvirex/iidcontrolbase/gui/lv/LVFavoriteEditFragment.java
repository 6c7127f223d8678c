/*
 * Shows the values of the favorite currently selected in CarDataModel, grouped under their parent
 * ECU in an expandable list, and lets the user change the live selection, rename values or the
 * list, remove values, delete the list, and store or restore a selection pattern.
 * generateFavoriteList rebuilds the adapter data and the hasValidSave and hasValidLoad flags,
 * which setTabItems then reads to rebuild three toolbars, so most actions call them in that order.
 * The inEditMode flag switches list taps between changing the real selection through
 * GapProtocolModel and only marking values. The fragment listens to CarDataModel between
 * onBeingBorn and onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.ActionBar;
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
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements GapProtocolListener so it can be passed as the listener to
 * GapProtocolModel.toggleSelectionForLiveValue, and CarDataListener so CarDataModel events reach
 * notifyCar.
 */
@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "SpellCheckingInspection", "unused"})
public class LVFavoriteEditFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

	private final int selectedCount = 0;
	private CustomExpandableListView table;
	private LVFavoriteEditAdapter adapter;
	private ToolBarView tab1, tab2, tab3;
    private FrameLayout tab3Layout;
	private TextView titleLabel;
	// True while the list is being modified; entering backs up and clears the real selection, and
	// leaving restores it from the backup list held by CarDataModel.
	private boolean inEditMode = false;
	// Set by generateFavoriteList when every resolved value has stored custom data and each one
	// matches its current selection state; setTabItems uses it to label and style the save button.
	private boolean hasValidSave = false;
	// Set by generateFavoriteList when at least one resolved value exists and all of them have
	// stored custom data; enables the load button unless the save is already valid.
	private boolean hasValidLoad = false;
    // Cached copy of liveValuesCount(), refreshed after every selection change; it gates new
    // selections against MAX_SELECTED and decides which edit buttons appear.
    private int selectedValues = CarDataModel.getSharedInstance().liveValuesCount();

	// A favorite must already be selected in CarDataModel when this fragment is constructed, since
	// getName() is called on it directly.
	public LVFavoriteEditFragment() {
		super();
		setViewName(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
	}

	@Override
	public void notifyListener(GapQueryData queryData) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		// Re-read here because a renamed list or a newly selected favorite changes the name after
		// construction.
		setViewName(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
		adapter = new LVFavoriteEditAdapter(getBaseActivity());
		LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		table = GlobalFunctions.createExpandableListView(getBaseActivity());
		tab1 = GlobalFunctions.createToolBarView(getBaseActivity());
		tab2 = GlobalFunctions.createToolBarView(getBaseActivity());
		tab3 = GlobalFunctions.createToolBarView(getBaseActivity());
        // The header shows the count against the limit, for example "(3/MAX_SELECTED)" when three
        // values are selected.
        selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
        titleLabel = GlobalFunctions.createLabel(
				getBaseActivity(),
				String.format(
						Locale.getDefault(),
						"%s (%d/%d)",
						getResources().getString(R.string.live_value_select),
						selectedValues,
						CarDataModel.MAX_SELECTED
				),
				LabelStyle.TABLE_HEADER
		);

		// Zero height with weight 1 lets the list take all space left after the title and the
		// toolbar rows.
		table.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				1)
		);

		table.setAdapter(adapter);
		// Multiple choice mode keeps checked states by flat list position, which the click handler
		// and the adapter's getChildView both update.
		table.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				boolean out = true;
				ValueData vd = (ValueData) adapter.getChild(groupPosition, childPosition);
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + vd.getName());
				EcuData parent2 = vd.getParentECU();
				// Flat positions count group headers too: with group 0 expanded and holding 3
				// children, child 0 of group 1 sits at flat position 5 (header 0, children 1 to 3,
				// header 4).
				int flatPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
						groupPosition, childPosition
				));
				// Taps on values whose ECU is not fitted are consumed without any change.
				if(!parent2.isFitted()) {
					return true;
				}
				// In edit mode a tap only flips the row's check and the value's own flag; no
				// protocol call is made and the selection count does not change.
				if(inEditMode) {
					boolean selected = table.getCheckedItemPositions().get(flatPos);
					table.setItemChecked(flatPos, !selected);
					vd.setSelected(!selected);
				} else {
					// At most MAX_SELECTED values may be selected, while deselecting is always allowed.
					if (selectedValues < CarDataModel.MAX_SELECTED || vd.isSelected()) {
						// A new selection of a value whose type has the bit with value 2 set is
						// refused with a dialog when isFourValueSelectedTwice() reports true;
						// deselecting skips this check.
						if (!vd.isSelected() && (vd.getValueType() & 2) > 0 && CarDataModel.getSharedInstance().isFourValueSelectedTwice()) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Warning too many 4-values");
							CustomDialog customDialog = new CustomDialog(getBaseActivity(),
									getResources().getString(R.string.live_value_invalid_title),
									getResources().getString(R.string.live_value_invalid_text),
									null,
									DialogButtons.CONTINUE
							);
							customDialog.setPositiveButton(getResources().getString(R.string.ok_string), v1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
							customDialog.create();
						} else {
                            // Logging is paused before the selection changes; the count is then
                            // re-read from the model rather than incremented locally, and
                            // listeners get LV_SELECTION_CHANGED.
                            CarDataModel.getSharedInstance().pauseLogging();
							GapProtocolModel.toggleSelectionForLiveValue(vd, parent2,
                                    getLVSelection(), getActivity());
							selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
                            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
							// The row check is flipped only after the model changed, so a refused
							// tap leaves the row as it was.
							boolean selected = table.getCheckedItemPositions().get(flatPos);
							table.setItemChecked(flatPos, !selected);
						}
					}
				}
				// Toolbars are rebuilt after every tap on a fitted value, including taps refused
				// by the limit, so the rename and remove buttons follow the current count.
				setTabItems();
				return out;
			}
		});

		// Needs the adapter and table created above, because it fills the adapter and updates the
		// table; the toolbars get their buttons later, in onResume.
		generateFavoriteList();
        // While logging for save, the list and toolbars are hidden and only the title stays.
        hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());

		// Each toolbar row is 44 dp high with its buttons aligned to the end.
		tab1.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab1.setGravity(Gravity.END);
		tab2.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab2.setGravity(Gravity.END);
		tab3.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab3.setGravity(Gravity.END);
        // tab3 sits in a FrameLayout so setTabItems can overlay the info button at the right edge
        // of the same row.
        tab3Layout = new FrameLayout(getBaseActivity());
        tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

		// Vertical order is title, list, tab1, the tab3 row, then tab2.
		mainLayout.addView(titleLabel);
		mainLayout.addView(table);
		mainLayout.addView(tab1);
		mainLayout.addView(tab3Layout);
		mainLayout.addView(tab2);

		return finalizeFragment(mainLayout);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only non-phone models rebuild here, since the view button depends on orientation there.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			setTabItems();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On non-phone models the selection fragment is also put into the left pane without
		// switching focus.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			((BaseActivity) getActivity()).switchFragment(
					new LVFavoriteSelectionFragment(),
					BaseDestination.LEFT_NO_SWITCH, BaseDirection.BACK
			);
		}

		// While the activity reboots, the refresh below is skipped.
		if (getBaseActivity().isRebooting()) {
			return;
		}
        // Count, title, list and toolbars are refreshed in this order because setTabItems reads
        // the flags that generateFavoriteList sets.
        selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
		titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
				getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues, CarDataModel.MAX_SELECTED));
		generateFavoriteList();
		setTabItems();
	}

	@Override
	public void onBeingBorn() {
		super.onBeingBorn();

		// Paired with removeListener in onBeingKilled so a dead fragment gets no more car events.
		CarDataModel.getSharedInstance().addListener(this);
	}

    @Override
	public void onBeingKilled() {
		super.onBeingKilled();
		CarDataModel.getSharedInstance().removeListener(this);
		// Also drops pending protocol queries that named this fragment as their listener, as
		// loadButton and the click handler do.
		GapProtocolModel.removeQueriesFromListener(this);
	}

	@Override
	public void notifyCar(CarEvent event) {
		if (event == CarEvent.FAVORITE_EDIT) {
			setTabItems();
		}

		// Logging start, stop and availability change which views are visible, so the layout is
		// redrawn if it exists.
		if (event == CarEvent.LOGGING_STARTED ||
				event == CarEvent.LOGGING_STOPPED ||
				event == CarEvent.LV_AVAILABLE) {
			hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());
			if(getView() != null){
				getView().invalidate();
			}
		}

		// A selection change from anywhere refreshes the count, title and list; after
		// resetSelection cleared everything, the view is redrawn once and the cleared flag is
		// reset.
		if (event == CarEvent.LV_SELECTION_CHANGED) {
            selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
			titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
					getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues, CarDataModel.MAX_SELECTED));
			generateFavoriteList();
			if(CarDataModel.getSharedInstance().isHasClearedLVs()){
				if(getView() != null){
					getView().invalidate();
				}
                CarDataModel.getSharedInstance().setHasClearedLVs(false);
			}
		}
	}

    @Override
	public BaseBackAction onBackPressed() {
		// Back while modifying leaves edit mode, restoring the backed-up selection, and the back
		// action itself is ignored.
		if (inEditMode) {
			doneModifyButtonClick();
			return BaseBackAction.IGNORE;
		}

		// On non-phone models the selected favorite is dropped before returning SWITCH_EMPTY.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
            // Go a level up to selection screen
            CarDataModel.getSharedInstance().setSelectedFavorite(null);
		}

		return BaseBackAction.SWITCH_EMPTY;
	}

	@Override
	public boolean backAllowed() {
		boolean back = false;
		// Leaves the view mode set by addLV, so the app returns to logging mode on any back.
		if(CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
		}
		// On non-phone models back is allowed after hiding the bottom pane; on phones
		// onBackPressed decides, so back is refused while in edit mode, though edit mode is still
		// left.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().bottomOnScreen(false);
			back = true;
		} else {
			if (onBackPressed() != BaseBackAction.IGNORE) {
				back = true;
			}
		}
		return back;
	}

    @Override
	public BaseFragment getPreviousFragment() {
		return new LVEcuSelectionFragment();
	}

	// Non-phone models request the display through the REQUEST_FS event; phones open the display
	// fragment in the bottom destination.
	private void viewValues() {
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_FS);
		} else {
			LVDisplayFragment fragment = new LVDisplayFragment();
			fragment.setViewingLiveValues(true);
			getBaseActivity().switchFragment(fragment,
            BaseDestination.BOTTOM, BaseDirection.FORWARD);
		}
	}

	// Repeatedly toggles the first selected value with no ECU and no listener; the loop ends only
	// if each toggle removes that value from the selected list.
	private void resetSelection() {
		while(CarDataModel.getSharedInstance().getSelectedLiveValues().size()  > 0) {
			GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
		}
		if (getBaseActivity().getModel() == BaseModel.PHABLET) {
			getBaseActivity().bottomOnScreen(false);
		}
        // The cleared flag is set before the event so notifyCar redraws the view once for this
        // reset.
        CarDataModel.getSharedInstance().setHasClearedLVs(true);
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
		setTabItems();
	}

	// Entering edit mode backs up before clearing, since clearing first would leave an empty
	// backup; leaving clears the selection before re-selecting the backup.
	public void doneModifyButtonClick() {
		AppLogging.log(AppLogging.LOG_GUI, 1, !inEditMode ? "Pressed Modify" : "Pressed Done");
		inEditMode = !inEditMode;
		if(inEditMode) {
			doBackup();
			resetSelection();
		} else {
            CarDataModel.getSharedInstance().clearSelectedLiveValues();
			selectBackup();
		}
		generateFavoriteList();
		setTabItems();
	}

	// Copies the current selection into the model-owned backup list, emptied first so repeated
	// entries into edit mode do not pile up duplicates.
	private void doBackup() {
		ArrayList<ValueData> backup =
				CarDataModel.getSharedInstance().getSelectedLiveValuesBackup();
		backup.clear();
		backup.addAll(CarDataModel.getSharedInstance().getSelectedLiveValues());
	}

	// Called after clearSelectedLiveValues, so each toggle starts from a cleared selection; the
	// backup is emptied once it has been applied.
	private void selectBackup() {
        CarDataModel.getSharedInstance().pauseLogging();
		for (ValueData vd: CarDataModel.getSharedInstance().getSelectedLiveValuesBackup()) {
			GapProtocolModel.toggleSelectionForLiveValue(vd, vd.getParentECU(), getLVSelection(), getActivity());
		}
        selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
        CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().clear();
    }

	// Asks for confirmation first; with YES_NO_REVERSED the remove action sits on the negative
	// button and cancel on the positive one.
	public void deleteButtonClick() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Remove dialog");
		CustomDialog customDialog = new CustomDialog(getBaseActivity(),
				getResources().getString(R.string.remove_string),
				getResources().getString(R.string.remove_values_message),
				null,
				DialogButtons.YES_NO_REVERSED
		);
		customDialog.setNegativeButton(getResources().getString(R.string.remove_string), v -> {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remove");
			// Each selected value leaves the favorite and the backup, so leaving edit mode cannot
			// re-select a removed value.
			for (ValueData vd : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
				CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(vd);
				CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().remove(vd);
				vd.setWantedValue(-123456, 0);
			}
            // The selection is cleared and the favorite file saved before the list and toolbars
            // are rebuilt.
            CarDataModel.getSharedInstance().clearSelectedLiveValues();
            CarDataModel.getSharedInstance().saveFavoriteFile();
			generateFavoriteList();
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVED_VALUE);
			setTabItems();
		});

		customDialog.setPositiveButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		customDialog.create();

	}

	// Confirms before deleteList removes the whole favorite, with delete on the negative button.
	public void deleteListButtonClick() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Warning delete list");
		CustomDialog customDialog = new CustomDialog(getBaseActivity(),
				getResources().getString(R.string.delete_list),
				getResources().getString(R.string.delete_list_message),
				null,
				DialogButtons.YES_NO_REVERSED
		);
		customDialog.setPositiveButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		customDialog.setNegativeButton(getResources().getString(R.string.delete_list), v -> {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete List");
			deleteList(CarDataModel.getSharedInstance().getSelectedFavorite());
        });
		customDialog.create();

	}

    // Groups are the ECUs and children are the values; index i of values holds the children of
    // ecus[i].
    @SuppressWarnings("FieldCanBeLocal")
    private class LVFavoriteEditAdapter extends CustomExpandableListAdapter {

        private final Context ctx;
        private ArrayList<EcuData> ecus;
        private ArrayList<ArrayList<ValueData>> values;

        private LVFavoriteEditAdapter(Context ctx) {
            super();
            this.ctx = ctx;
            ecus = new ArrayList<EcuData>();
            values = new ArrayList<ArrayList<ValueData>>();
        }

        /**
         * Stores the given lists by reference; generateFavoriteList passes fresh lists on each
         * call.
         */
        private void setData(ArrayList<EcuData> ecus, ArrayList<ArrayList<ValueData>> values) {
            this.ecus = ecus;
            this.values = values;
        }

        @Override
        public int getGroupCount() {
            return ecus.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on values having one entry per ECU, as generateFavoriteList builds them in
            // step.
            return values.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return ecus.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return values.get(groupPosition).get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are created once and reused by the list, so each call only refreshes the
                // label.
                convertView = new CellView(ctx, CellViewType.TITLE, false);
            }
            EcuData ecu = ecus.get(groupPosition);
            ((CellView) convertView).setPrimaryLabel(ecu.getEcuName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new CellView(ctx,
                        new CellValueView(ctx), true);
            }
            ValueData vd = values.get(groupPosition).get(childPosition);
            // A custom name stored in the favorite takes precedence over the value's own name.
            String name = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(vd);
            if(name == null){
                name = vd.getName();
            }

            CellView cv = (CellView) convertView;
            ((CellValueView) cv.getInnerView()).setData(vd);
            ((CellValueView) cv.getInnerView()).setCustomValueName(name);

            // Passes the child's position and the group's size so the cell can adjust for its
            // place in the group.
            cv.updateCell(childPosition, getChildrenCount(groupPosition));

            // Re-applies the check on every bind so reused rows match vd.isSelected(), rebuilding
            // the checked states that generateFavoriteList cleared.
            int flatPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                    groupPosition, childPosition
            ));
            table.setItemChecked(flatPos, vd.isSelected());
            return convertView;
        }
    }

	// Stores the current state as custom data for every resolvable value: 1 if selected, 0 if not,
	// after dropping old data. With A selected and B not, A gets 1 and B gets 0, and the
	// regenerated list then finds hasValidSave true.
	private void saveButton() {
        CarDataModel.getSharedInstance().getSelectedFavorite().clearCustom();
		for (FavoriteSaveData ffs : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
			ValueData vd = valueForPerma(ffs);
			if (vd == null) {
				continue;
			}
			CarDataModel.getSharedInstance().getSelectedFavorite().setCustomData(vd, vd.isSelected() ? 1 : 0);
		}
        CarDataModel.getSharedInstance().saveFavoriteFile();
		generateFavoriteList();
	}

	// A first pass counts the net change the stored pattern would make, skipping unresolved values
	// and unfitted ECUs: +1 for each value to select, -1 for each to deselect.
	private void loadButton() {
		int totalValues = 0;
		ValueData vd;
		for (FavoriteSaveData ffs : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
			vd = valueForPerma(ffs);
			if (vd == null) {
				continue;
			}
			if (!vd.getParentECU().isFitted()) {
				continue;
			}
			Number custom = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(vd);
			if (custom != null) {
				if (custom.intValue() == 1 && !vd.isSelected()) {
					totalValues++;
					vd.getValueType();
				}
				if (custom.intValue() == 0 && vd.isSelected()) {
					totalValues--;
					vd.getValueType();
				}
			}
		}
		// With 3 values selected, 2 to add and 1 to drop, totalValues is 1 and 4 is compared with
		// MAX_SELECTED; a net addition of exactly one is also refused while isFourValueSelected()
		// holds.
		if(CarDataModel.getSharedInstance().getSelectedLiveValues().size() + totalValues > CarDataModel.MAX_SELECTED
				|| (totalValues == 1 && CarDataModel.getSharedInstance().isFourValueSelected())) {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Warning too many values on load");
			CustomDialog customDialog = new CustomDialog(getBaseActivity(),
					getResources().getString(R.string.error_string),
					getResources().getString(R.string.lv_favorite_invalid_selection),
					null,
					DialogButtons.YES_NO
			);
			// The positive option clears the whole selection and retries, so the pattern is
			// applied to an empty selection.
			customDialog.setPositiveButton(getResources().getString(R.string.lv_load_favorite_option), v -> {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select Favorite Only");
				resetSelection();
				loadButton();
				setTabItems();
			});
			customDialog.setNegativeButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
			customDialog.create();
			return;
		}
		// The second pass toggles only values whose state differs from the stored one, naming this
		// fragment as listener.
		for (FavoriteSaveData ffs : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
			vd = valueForPerma(ffs);
			if (vd == null) {
				continue;
			}
			if (!vd.getParentECU().isFitted()) {
				continue;
			}
			Number custom = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(vd);
			if (custom != null) {
				if (custom.intValue() == 1 && !vd.isSelected()) {
					GapProtocolModel.toggleSelectionForLiveValue(vd, vd.getParentECU(),
							this, getActivity());
				}
				if (custom.intValue() == 0 && vd.isSelected()) {
					GapProtocolModel.toggleSelectionForLiveValue(vd, vd.getParentECU(),
							this, getActivity());
				}
			}
		}
		generateFavoriteList();
		// Calls notifyCar directly to refresh count, title and list as a selection change would.
		notifyCar(CarEvent.LV_SELECTION_CHANGED);
	}

	// Rebuilds the grouped data from the favorite and derives both button flags. Example: 4
	// resolved values of which 3 have custom data gives customValid 3 against customValues 4, so
	// both flags end false.
	private void generateFavoriteList() {
		// Checked states are cleared here and restored per row by getChildView as rows are bound.
		table.getCheckedItemPositions().clear();
		ArrayList<ArrayList<ValueData>> data = new ArrayList<>();
		ArrayList<EcuData> ecus = new ArrayList<>();
		hasValidSave = true;
		int customValid = 0; // Values that have saved custom data
		int customValues = 0; // All resolved values of the favorite
		for (FavoriteSaveData ffs : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
			ValueData vd = valueForPerma(ffs);
			if (vd == null) {
				continue;
			}
			Number custom = CarDataModel.getSharedInstance().getSelectedFavorite().customDataForValue(vd);
			if (custom != null) {
				customValid++;
			}
			customValues++;
			if (custom != null) {
				if (custom.intValue() == 1 && !vd.isSelected()) {
					hasValidSave = false;
				}
				if (custom.intValue() == 0 && vd.isSelected()) {
					hasValidSave = false;
				}

			}
			EcuData vdEcu = vd.getParentECU();
			// ECUs appear in the order their first value occurs in the favorite; later values of
			// the same ECU join its existing group.
			if (!ecus.contains(vdEcu)) {
				data.add(new ArrayList<ValueData>());
				ecus.add(vdEcu);
			}
			data.get(ecus.indexOf(vdEcu)).add(vd);
		}
		if (customValid == 0 || customValues != customValid) {
			hasValidSave = false;
			hasValidLoad = false;
		} else {
			hasValidLoad = true;
		}
		adapter.setData(ecus, data);
		table.update();
	}

	// Removes the favorite from the current file and saves; non-phone models show an empty
	// fragment on the right, phones go back to the selection list.
	private void deleteList(FavoriteData favoriteData) {
        CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().remove(favoriteData);
        CarDataModel.getSharedInstance().saveFavoriteFile();
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().switchFragment(
					new BaseFragment(), BaseDestination.RIGHT,
					BaseDirection.FORWARD
			);
		} else {
			getBaseActivity().switchFragment(
					new LVFavoriteSelectionFragment(), BaseDestination.LEFT,
					BaseDirection.BACK
			);
		}
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
	}

	private void addLV() {
        // Marks the edit-favorites view mode, which backAllowed resets to logging mode.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES);
		ValueData vd;
		for (FavoriteSaveData ffs : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
			vd = valueForPerma(ffs);
			if (vd == null) {
				continue;
			}
			// Only sets each favorite value's flag; no protocol toggle happens here.
			vd.setSelected(true);
		}

		// The full selection screen opens when hasFullLV() holds, otherwise the ECU selection
		// screen.
		if (CarDataModel.getSharedInstance().hasFullLV()) {
			getBaseActivity().switchFragment(new LVMainSelectionFragment(),
					BaseDestination.LEFT, BaseDirection.FORWARD
			);
		} else {
			getBaseActivity().switchFragment(new LVEcuSelectionFragment(),
					BaseDestination.LEFT, BaseDirection.FORWARD
			);
		}
    }

	// Only the inner tab3 is toggled; its frame's visibility is managed by setTabItems.
	private void hideViewsForLogging(boolean logging) {
		if (logging) {

			table.setVisibility(View.GONE);
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.GONE);
			tab3.setVisibility(View.GONE);

		} else {
			table.setVisibility(View.VISIBLE);
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tab3.setVisibility(View.VISIBLE);
		}
	}

	private void infoButtonClick() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
		CustomDialog customDialog = new CustomDialog(getBaseActivity(),
				getResources().getString(R.string.device_connection_help_title),
				getResources().getString(R.string.lv_favorite_help),
				null,
				DialogButtons.CONTINUE
		);
		customDialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
		customDialog.create();

	}

	// Acts on the first selected value; setTabItems offers rename only when exactly one value is
	// selected in edit mode, and an empty selection would throw here.
	private void onRenameButtonClick() {
		ValueData vd = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
		String name = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(vd);
		if (name == null) {
			name = "";
		}
		EditText et = GlobalFunctions.createEditText(
				getBaseActivity(),
				vd.getName(),
				EditTextStyle.Dialog
		);
		// Pre-fills the current custom name fully selected, with the value's own name as hint.
		et.setText(name);
		et.setSelection(0, name.length());

		AppLogging.log(AppLogging.LOG_GUI, 1, "Rename dialog");
		CustomDialog customDialog = new CustomDialog(getBaseActivity(),
				getResources().getString(R.string.rename),
				getResources().getString(R.string.name_value_message),
				et, DialogButtons.YES_NO);
		customDialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "OK");
            String newFavoriteName = et.getText().toString();
            // An empty entry clears the custom name, so the row shows the value's own name again.
            if (!newFavoriteName.equalsIgnoreCase("")) {
                CarDataModel.getSharedInstance().getSelectedFavorite().setCustomName(vd, newFavoriteName);
            } else {
                CarDataModel.getSharedInstance().getSelectedFavorite().clearCustomName(vd);
            }
            CarDataModel.getSharedInstance().saveFavoriteFile();
			generateFavoriteList();
		});
		customDialog.setNegativeButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		customDialog.create();
	}

	// Pre-fills the favorite's name; an empty entry is ignored and nothing is saved.
	private void onRenameListButtonClick() {
		EditText et = GlobalFunctions.createEditText(
				getBaseActivity(),
				getResources().getString(R.string.favorite_name_hint),
				EditTextStyle.Dialog
		);
		et.setText(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
		AppLogging.log(AppLogging.LOG_GUI, 1, "Rename List dialog");
		CustomDialog customDialog = new CustomDialog(getBaseActivity(),
				getResources().getString(R.string.name_favorite_list_title),
				getResources().getString(R.string.name_favorite_list_description),
				et, DialogButtons.YES_NO);
		customDialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "OK");
            String newFavoriteName = et.getText().toString();
            if (!newFavoriteName.equalsIgnoreCase("")) {
                CarDataModel.getSharedInstance().getSelectedFavorite().setName(newFavoriteName);
                CarDataModel.getSharedInstance().saveFavoriteFile();
				// Updates the shown title to the new name.
				setViewName(newFavoriteName);
			}
		});
		customDialog.setNegativeButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		customDialog.create();
	}

	// Builds every button fresh on each call and then adds only those the current mode needs; all
	// rows start hidden.
	public void setTabItems() {
		tab1.removeAllButtons();
		tab2.removeAllButtons();
		tab3.removeAllButtons();
		tab1.setVisibility(View.GONE);
		tab2.setVisibility(View.GONE);
        tab3Layout.setVisibility(View.GONE);

		Button loadButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.load_string), ButtonStyle.TEXT);
		Button saveButton = GlobalFunctions.createButton(getBaseActivity(),
				"", ButtonStyle.TEXT);
		Button doneButton = GlobalFunctions.createButton(getBaseActivity(),
				"", ButtonStyle.TEXT);
		Button addButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.add_to_list), ButtonStyle.TEXT);
		Button removeButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.delete_string), ButtonStyle.TEXT_NEGATIVE);
		Button deleteListButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.delete_list), ButtonStyle.TEXT_NEGATIVE);
		Button triggerButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.trigger_string), ButtonStyle.TEXT);
		Button viewButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.view), ButtonStyle.TEXT);
		PaddedButton infoButton = GlobalFunctions.createButton(getBaseActivity(),
				"", ButtonStyle.TEXT);
		Button renameButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.rename), ButtonStyle.TEXT);
		Button renameListButton = GlobalFunctions.createButton(getBaseActivity(),
				getResources().getString(R.string.rename_list), ButtonStyle.TEXT);

		// 6 dp padding inside the 44 dp square info button.
		int pad = GlobalFunctions.getDIP(getBaseActivity(), 6);
		// Image icon
		if (!GlobalFunctions.useLightDisplayMode()) {
			infoButton.setBackgroundResource(R.drawable.ic_action_about);
		} else {
			infoButton.setBackgroundResource(R.drawable.ic_action_about_light);
		}
		LinearLayout.LayoutParams su = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getBaseActivity(), 44),
				GlobalFunctions.getDIP(getBaseActivity(), 44)
		);
		infoButton.setLayoutParams(su);
		infoButton.setImagePadding(pad, pad, pad, pad);
		infoButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Load");
				loadButton();
				setTabItems();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");
				saveButton();
				setTabItems();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneModifyButtonClick();
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add");
				addLV();
			}
		});
		deleteListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListButtonClick();
			}
		});
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButtonClick();
			}
		});
		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
				viewValues();
			}
		});
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoButtonClick();
			}
		});
		triggerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");

				if(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
					LVTriggerSelectionFragment fragment = new LVTriggerSelectionFragment();
					getBaseActivity().switchFragment(fragment,
							BaseDestination.RIGHT, BaseDirection.FORWARD
					);
				}
			}
		});
		renameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRenameButtonClick();
			}

		});
		renameListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRenameListButtonClick();
			}
		});

		// Edit mode shows Done in tab1, add and delete-list in tab2, and the tab3 row only with a
		// selection: rename for exactly one value, remove for one or more.
		if(inEditMode) {

			doneButton.setText(getResources().getString(R.string.done_string));
			tab1.setVisibility(View.VISIBLE);
			tab1.addButton(doneButton);

			tab2.setVisibility(View.VISIBLE);
			tab2.addButton(addButton);
			tab2.addButton(deleteListButton);

			selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
			if(selectedValues > 0) {
                tab3Layout.setVisibility(View.VISIBLE);
                tab3Layout.removeAllViews();
                // tab3 is re-added after removeAllViews so the frame holds only the toolbar,
                // without the info button.
                tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
                if (selectedValues == 1) {
					tab3.addButton(renameButton);
				}
				tab3.addButton(removeButton);
			}
		} else {


			// Normal mode labels the save button by hasValidSave and shows modify and rename-list
			// in tab1.
			doneButton.setText(getResources().getString(R.string.modify_list));
			if(hasValidSave) {
				saveButton.setText(getResources().getString(R.string.saved_string));
			} else {
				saveButton.setText(getResources().getString(R.string.save_string));
			}



			tab1.setVisibility(View.VISIBLE);
			tab1.addButton(doneButton);
			tab1.addButton(renameListButton);

			// Trigger appears only on phones with a selection; the view button appears on phones
			// or in landscape, and both can share tab2.
			if(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0
					&& getBaseActivity().getModel() == BaseModel.PHONE) {
				tab2.setVisibility(View.VISIBLE);
				tab2.addButton(triggerButton);
			}

			if(selectedValues > 0 && ((getBaseActivity().getModel() == BaseModel.PHONE) ||
					(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))) {
				tab2.setVisibility(View.VISIBLE);
				tab2.addButton(viewButton);
			}
            tab3Layout.setVisibility(View.VISIBLE);
            tab3Layout.removeAllViews();
            tab3Layout.addView(tab3, new FrameLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            // The info button overlays the right end of the tab3 row at 44 by 44 dp.
            tab3Layout.addView(infoButton, new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44), Gravity.RIGHT));

            tab3.addButton(saveButton);
			// Load is offered only when a complete stored pattern exists that differs from the
			// current selection.
			if(hasValidLoad && !hasValidSave) {
				tab3.addButton(loadButton);
			}

			if(hasValidSave) {
				GlobalFunctions.setButtonStyle(saveButton, ButtonStyle.TEXT_POSITIVE);
			}
		}
	}

	// Looks up a favorite entry by its perma's Base64 ID: categories 0 and 1 use the first map,
	// category 2 the full map, and category 0 falls back to the full map on a miss. A category 0
	// hit is passed to upgradeValueForFavorite; unresolved entries return null and callers skip
	// them.
	private ValueData valueForPerma(FavoriteSaveData ffs) {
		ValueData vd = null;
		if (ffs.getCategory() == 1 || ffs.getCategory() == 0) {
			vd = CarDataModel.getSharedInstance().getLvPermaValues().get(ffs.getPerma().generateBase64ID());
		}
		if (ffs.getCategory() == 2 || (ffs.getCategory() == 0 && vd == null)) {
			vd = CarDataModel.getSharedInstance().getLvFullPermaValues().get(ffs.getPerma().generateBase64ID());
		}
		if(ffs.getCategory() == 0 && vd != null) {
            CarDataModel.getSharedInstance().getSelectedFavorite().upgradeValueForFavorite(vd, ffs);
		}
		return vd;
	}

	// Returns the fragment itself, because inside the anonymous click listener this would refer to
	// the listener instead.
	private LVFavoriteEditFragment getLVSelection() {
		return this;
	}
}
