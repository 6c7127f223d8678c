/*
 * Shows the configuration values of the currently selected ECU as a list and reacts to taps
 * according to the car model's CCF view mode. In view mode, a tap makes the row the selected value
 * and opens CCFPickerViewFragment in the bottom pane. If the selected ECU is the full-CCF ECU and
 * no valid CCF is loaded, it first sends request 45 and opens the picker only once that query
 * reports done. In favorites-edit mode, a tap adds the value to the selected favorite or removes
 * it, then saves the favorite file. The adapter reads `elements`, which is the same list object as
 * `values`, and setTableContent refills that list in place whenever a CCF selection or filter
 * event arrives. The fragment registers for car events in onBeingBorn and unregisters in
 * onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.lv.CellFavoriteButton;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;

public class CCFSelectionFragment extends BaseFragment implements CarDataListener, GapProtocolListener {
	private ArrayList<ValueData> values;
	private ListView table;
	private CCFSelectionAdapter adapter;
	private CustomSearchBox searchView;
	private Button uploadButton;
	private Button showUnsupportedButton;
	private ToolBarView tab;
	
	/**
	 * Points at the same ArrayList as `values` (assigned in the adapter), so setTableContent's
	 * clear-and-refill is seen by the adapter without reassigning this field.
	 */
	private ArrayList<ValueData> elements;

	private int lastSelected = -1; // Allows for selection on tablets

	public CCFSelectionFragment() {
		// Requires a selected ECU at construction, since its name becomes the view title;
		// onCreateView sets it again so the title matches the ECU selected when the view is built.
		this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, final Bundle savedState) {
		this.setBaseActivity((BaseActivity) this.getActivity());
		this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());

		final LinearLayout content = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Must be created before the adapter below, whose constructor copies this reference into
		// `elements`; swapping these two lines would leave `elements` null and break getCount.
		this.values = new ArrayList<>();
		this.adapter = new CCFSelectionAdapter(this.getBaseActivity());
		// TOOLBAR
		this.tab = GlobalFunctions.createToolBarView(this.getBaseActivity());
		// TABLE
		this.table = GlobalFunctions.createListView(this.getBaseActivity());
		// Zero height with weight 1 gives the list all vertical space left after the search box
		// and the 44dp toolbar.
		this.table.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		this.table.setAdapter(this.adapter);
		this.table.setClickable(true);
		this.table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		this.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
					CCFSelectionFragment.this.adapter.notifyDataSetChanged();
					CCFSelectionFragment.this.table.invalidateViews();
					CCFSelectionFragment.this.table.requestLayout();
					
					// `position` indexes `elements`, which is the list the adapter is drawing, so
					// the tapped row and the stored value always match.
					CarDataModel.getSharedInstance().setSelectedValue(CCFSelectionFragment.this.elements.get(position));
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed item " + CarDataModel.getSharedInstance().getSelectedValue().getName());
					
					CCFSelectionFragment.this.getBaseActivity().bottomOnScreen(true);
					
					// Request CCF Validation
					boolean hasValidCCFLoaded = false;
					CCFData ccf = CarDataModel.getSharedInstance().getCurrentCCF();
					if(ccf != null)
						hasValidCCFLoaded = ccf.isValidCCF();

					// The ECUs are compared by reference, so this branch is taken only when the
					// selected ECU is the exact full-CCF ECU object held by the model.
					if (CarDataModel.getSharedInstance().getSelectedEcu() == CarDataModel.getSharedInstance().getFullCCFEcu() && !hasValidCCFLoaded) {
						// getActive() passes the fragment itself, because `this` here is the
						// anonymous click listener; notifyListener later opens the picker when
						// request 45 reports done.
						GapProtocolModel.request(45, CCFSelectionFragment.this.getActive());
					}
					else
						CCFSelectionFragment.this.getBaseActivity().switchFragment(new CCFPickerViewFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
				}
				else {		
					ValueData value = CCFSelectionFragment.this.elements.get(position);
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed item " + value.getName());
					// Toggles membership, so tapping the same row twice leaves the favorite as it
					// was, although the file is saved both times.
					if(CarDataModel.getSharedInstance().getSelectedFavorite().containsValue(value)) {
						CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(value);
					} else {
						CarDataModel.getSharedInstance().getSelectedFavorite().addValue(value);
					}
					CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
					CarDataModel.getSharedInstance().saveFavoriteFile();
				}
				
				if(CCFSelectionFragment.this.getBaseActivity().getModel() != BaseModel.PHONE) {
					CCFSelectionFragment.this.lastSelected = position;
					CCFSelectionFragment.this.adapter.notifyDataSetChanged();
					CCFSelectionFragment.this.table.invalidateViews();
				}
			}
		});
		
		// Upload button
		this.uploadButton = GlobalFunctions.createButton(this.getBaseActivity(),
				this.getResources().getString(R.string.car_configs_upload_button),
				ButtonStyle.TEXT);
		this.uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload changes");
				if(CCFSelectionFragment.this.getBaseActivity().getModel() != BaseModel.PHONE)
					CCFSelectionFragment.this.getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
				CCFSelectionFragment.this.getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
			}
		});
		this.tab.addButton(this.uploadButton);
		
		this.tab.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
		this.tab.setGravity(Gravity.END);
		
		// Show unsupported button
		final CCFData ccf = CarDataModel.getSharedInstance().getCurrentCCF();
		// With no CCF loaded the label starts as "show unsupported", matching a showAll of false.
		int ButtonText = (ccf != null && ccf.isShowAll()) ? R.string.ccf_hide_unsupported : R.string.ccf_show_unsupported;
		this.showUnsupportedButton = GlobalFunctions.createButton(this.getBaseActivity(),
				this.getResources().getString(ButtonText),
				ButtonStyle.TEXT);
		this.showUnsupportedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show/Hide");
				CCFData current = CarDataModel.getSharedInstance().getCurrentCCF();
				// Assumes a CCF is loaded; the button is hidden by updateTab unless
				// canHaveUnsupportedButton found a valid one.
				current.setShowAll(!current.isShowAll());
				CCFSelectionFragment.this.showUnsupportedButton.setText(current.isShowAll()
						? CCFSelectionFragment.this.getResources().getString(R.string.ccf_hide_unsupported)
						: CCFSelectionFragment.this.getResources().getString(R.string.ccf_show_unsupported));
				// notifyCar handles CCF_SELECTION_CHANGED by rebuilding the rows, so the toggled
				// showAll takes effect in the list.
				CarDataModel.getSharedInstance().notifyListeners(CarEvent.CCF_SELECTION_CHANGED);
			}
		});
		this.tab.addButton(this.showUnsupportedButton);
		
		// Setup SearchBox
		this.searchView = this.setSearchBox(this.getResources().getString(R.string.ccf_search_placeholder));
		// Search box above the table on phones, below it otherwise
		if(this.getBaseActivity().getModel() == BaseModel.PHONE)
			content.addView(this.searchView);
		content.addView(this.table);
		if(this.getBaseActivity().getModel() != BaseModel.PHONE)
			content.addView(this.searchView);
		content.addView(this.tab);
		
		// Fill the table
		this.setTableContent();
		return this.finalizeFragment(content);
	}
	@Override
	public void onResume() {
		super.onResume();
		// After task 14 has finished, outside favorites editing, every wanted value is reset and
		// the screen returns to CCFMainFragment; the early return skips the toolbar and search-box
		// refresh, since this fragment is being left.
		if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES && 
				GapProtocolModel.done() && GapProtocolModel.taskId() == 14) {
			this.resetAllCCFChanges();
			this.adapter.notifyDataSetChanged();
			this.table.invalidateViews();
			this.getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
			return;
		}

        if(this.getBaseActivity().isRebooting()) {
            return;
        }
        
        this.updateTab();

		this.adapter.notifyDataSetChanged();
		this.table.invalidateViews();
		this.table.requestLayout();
		
		// Leaves search edit mode only when the main filter is empty; the secondary filter text
		// typed here is restored into the box below either way.
		if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
			this.searchView.setEditMode(false);
		}
		
		this.searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));

	}
	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		CarDataModel.getSharedInstance().addListener(this);
	}
	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		CarDataModel.getSharedInstance().removeListener(this);
		// Drops any pending GAP queries that would otherwise call back into this fragment after it
		// is gone.
		GapProtocolModel.removeQueriesFromListener(this);
		this.adapter.notifyDataSetChanged();
		this.table.invalidate();
	}
	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_EMPTY;
	}
	@Override
	public BaseFragment getPreviousFragment() {
		return new CCFEcuFragment();
	}
	@Override
	public void notifyListener(GapQueryData query) {
		// A positive state only redraws the rows, while the done state for request 45 finishes the
		// tap flow started in onItemClick by opening the picker.
		if(query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
			this.adapter.notifyDataSetChanged();
			this.table.invalidateViews();
		}
		if(query.getQueryState() == GapQueryData.QUERY_STATE_DONE && query.getRequest() == 45) {
			this.getBaseActivity().switchFragment(new CCFPickerViewFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
			this.adapter.notifyDataSetChanged();
			this.table.invalidateViews();
			this.table.requestLayout();
		}
	}
	@Override
	public void notifyCar(CarEvent event) {
		if(event == CarEvent.CCF_SELECTION_CHANGED || event == CarEvent.FILTER_CHANGED) {
			this.setTableContent();
			this.adapter.notifyDataSetChanged();
			this.table.invalidateViews();
		}
	}
	@Override
	public void searchViewTextChanged(String text) {
		// The text is stored under the "secondaryFilter" key, the same key onResume reads back
		// into the box.
		CarDataModel.getSharedInstance().setFilter("secondaryFilter",text);
		this.adapter.refreshElements();
		this.adapter.notifyDataSetChanged();
		this.table.invalidateViews();
		this.table.requestLayout();
		if (this.getView() != null) {
			this.getView().invalidate();
			this.getView().requestLayout();		
		}
		// FILTER_CHANGED is announced after the redraw; when that event reaches notifyCar, the
		// rows are rebuilt from the selected ECU's filtered configs.
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
	}
	
	// HELPERS
	private class CCFSelectionAdapter extends BaseAdapter {
		private final Context ctx;
		public CCFSelectionAdapter(Context ctx) {
			this.ctx = ctx;
			// Aliases the fragment's `values` list instead of copying it, so later refills of
			// `values` show up here; refreshElements re-establishes the same alias.
			CCFSelectionFragment.this.elements = values;
		}
		public void refreshElements() {
			CCFSelectionFragment.this.elements = values;
		}
		@Override
		public int getCount() {
			Log.d("POUT POUT", String.valueOf(elements.size()));
			return CCFSelectionFragment.this.elements.size();
		}
		@Override
		public Object getItem(int position) {
			return CCFSelectionFragment.this.elements.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The cell layout is chosen from the view mode only when a new cell is created;
			// recycled cells keep their original layout.
			if (view == null) {
				if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW)
					view = new CellView(this.ctx, new CellCCFValueView(this.ctx, true), new CellFavoriteButton(this.ctx), true);
				else
					view = new CellView(this.ctx, CellViewType.SINGLE, true);
			}

			ValueData value = (ValueData)this.getItem(position);
			
			CellView cellView = (CellView) view;
			if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
				cellView.setDisplayingRightView(true);
				
				CellCCFValueView cellValueView = (CellCCFValueView) cellView.getInnerView();
				cellValueView.setValue(value);
				CellFavoriteButton favorite = (CellFavoriteButton)cellView.getRightView();
				favorite.setValue(value);
				
				// Rows are checked unless their first wanted value equals -123456, the same value
				// resetAllCCFChanges writes, so after a reset no row is checked.
				CCFSelectionFragment.this.table.setItemChecked(position, value.getWantedValue().get(0).intValue() != -123456); // Mark (check) or not (uncheck) the button
			} else {
				boolean toggled = false;
				String customValue = null;
				if(CarDataModel.getSharedInstance().getSelectedFavorite() != null) {
					customValue = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(value);
					toggled = CarDataModel.getSharedInstance().getSelectedFavorite().containsValue(value);
				}
				
				// Favorites may give a value a custom name; without one the value's own name is
				// shown.
				if(customValue == null) customValue = value.getName();
				cellView.setPrimaryLabel(customValue);
				cellView.setDisplayingRightView(false);
				
				CCFSelectionFragment.this.table.setItemChecked(position, toggled); // Checked when part of the selected favorite
			}

			cellView.updateCell(position, this.getCount());
			
			return view;
		}
		@Override
		public boolean isEmpty() {
			return this.getCount() == 0;
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
	}
	
	/**
	 * Each button shows when it can act, and the toolbar when either does.
	 */
	private void updateTab() {
		this.uploadButton.setVisibility((this.canHaveUploadButton() ? View.VISIBLE : View.GONE));
		this.showUnsupportedButton.setVisibility((this.canHaveUnsupportedButton() ? View.VISIBLE : View.GONE));
		this.tab.setVisibility((this.canHaveUploadButton() || this.canHaveUnsupportedButton() ? View.VISIBLE : View.GONE));
	}
	
	
	/**
	 * Writes -123456 at index 0 of the wanted values of every config of every ECU in the CCF list;
	 * the list's check marks are derived from this same number.
	 */
	private void resetAllCCFChanges() {
		for(int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
			EcuData ecu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
			for(int j = 0; j < ecu.getConfigs().size(); j++) {
				ecu.getConfigs().get(j).setWantedValue(-123456, 0);
			}
		}
	}
	
	private void setTableContent() {
		// Cleared and refilled in place rather than replaced, so the adapter's `elements` alias
		// stays valid.
		this.values.clear();
		CCFData ccf = CarDataModel.getSharedInstance().getCurrentCCF();
		// With pathfinder resolution and a loaded CCF, only values the CCF reports as used are
		// kept; otherwise all filtered configs are shown, for example 40 filtered configs of which
		// 12 are used gives 12 rows in the first case and 40 in the second.
		if(CarDataModel.getSharedInstance().isPathfinderResolution() && ccf != null) {
			for (ValueData v : CarDataModel.getSharedInstance().getSelectedEcu().getFilteredConfigs())
				if (ccf.checkIfValueIsUsed(v))
					this.values.add(v);
		} else {
			this.values.addAll(CarDataModel.getSharedInstance().getSelectedEcu().getFilteredConfigs());
		}
		
	}
	
	/**
	 * All four conditions must hold: a CCF is loaded, it is valid, the selected ECU is the
	 * full-CCF ECU object, and the user has the "canEditFullCCF" flag.
	 */
	private boolean canHaveUnsupportedButton() {
		CCFData ccf = CarDataModel.getSharedInstance().getCurrentCCF();
		if(ccf == null) return false; // No CCF => no warnings or filter
		if(!ccf.isValidCCF()) return false; // Invalid CCF
		if(CarDataModel.getSharedInstance().getSelectedEcu() != CarDataModel.getSharedInstance().getFullCCFEcu()) return false;
		if(WebDataModel.getSharedInstance().getUser().boolForFlag("canEditFullCCF")) return true;
		return false;
	}
	
	/**
	 * Shown only in view mode, only on phones, and only when at least one CCF value has changed;
	 * with 3 changed values on a phone in view mode it returns true, and with 0 it returns false.
	 */
	private boolean canHaveUploadButton() {
		if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_VIEW) return false;
		if(this.getBaseActivity().getModel() != BaseModel.PHONE) return false;
		if(CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0) return true;
		return false;
	}
	
	
	/**
	 * Lets the anonymous list listener pass this fragment as the GAP query listener.
	 */
	private CCFSelectionFragment getActive() { return this; }
}
