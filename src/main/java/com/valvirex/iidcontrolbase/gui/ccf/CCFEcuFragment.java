/*
 * Shows the ECUs from the shared car model that have configurable values, lets the user open one,
 * and offers an upload action once edits are pending. Tapping a row stores the ECU as selected in
 * CarDataModel and opens CCFSelectionFragment in the right pane. The fragment registers as a
 * CarDataListener in onBeingBorn, so filter and selection events broadcast by the model, including
 * the one this fragment sends when the search text changes, come back through notifyCar to redraw
 * the list and toolbar. The `elements` list is shared with the inner adapter and is reloaded from
 * the model on creation, search and resume.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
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
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class CCFEcuFragment extends BaseFragment implements CarDataListener, GapProtocolListener {

	/* Interface elements */
	
	private ToolBarView tab;
	private CustomSearchBox searchView;
	/**
	 * Filled by the adapter's constructor and refreshElements, and by onResume; getCount, getItem
	 * and getView all read from it.
	 */
	private ArrayList<EcuData> elements;
	private ListView table;
	private CCFEcuSelectionAdapter adapter;
	
	/* Lifecycle */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.setBaseActivity((BaseActivity) getActivity());
		this.setViewName(getResources().getString(R.string.car_config));

		LinearLayout vl=GlobalFunctions.createVerticalLayout(getBaseActivity());																											
		vl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		adapter=new CCFEcuSelectionAdapter(getBaseActivity());
		
		/* Init */
		
		tab=GlobalFunctions.createToolBarView(getBaseActivity());
		table=GlobalFunctions.createListView(getBaseActivity());
		CheckedTextView th= GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getString(R.string.ecu_list_title), LabelStyle.TABLE_HEADER);
		adapter=new CCFEcuSelectionAdapter(getBaseActivity());
		
		/* Setup */
		
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		table.setAdapter(adapter);
		table.setClickable(true);
		// Multiple choice mode lets getView mark every ECU that has pending changes as checked,
		// not just the last one tapped.
		table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ECU is taken from the model's CCF list at the clicked position, not from
				// `elements`.
				EcuData ecu=CarDataModel.getSharedInstance().getEcusCCF().get(position);
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed "+ecu.getEcuName());
				CarDataModel.getSharedInstance().setSelectedEcu(ecu);
				// The secondary filter is reset to the main search text so the next screen starts
				// with the same filter.
				CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
				adapter.notifyDataSetChanged();
				table.invalidate();
				// On layouts other than phone, the right and bottom panes are first replaced with
				// empty fragments so no stale detail view stays next to the newly opened selection
				// screen.
				if (getBaseActivity().getModel()!=BaseModel.PHONE) {
					getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
					getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
					adapter.notifyDataSetChanged();
					table.invalidateViews();
				}
					
				getBaseActivity().switchFragment(new CCFSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
				
			}
		});
		
		searchView=this.setSearchBox(getResources().getString(R.string.ccf_search_placeholder));
		// On phone the search box sits above the list; on other layouts it is added below the
		// list, just above the 44 dip toolbar.
		if (getBaseActivity().getModel()==BaseModel.PHONE) vl.addView(searchView);
		vl.addView(th);
		vl.addView(table);		
		if (getBaseActivity().getModel()!=BaseModel.PHONE) vl.addView(searchView);
		vl.addView(tab,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		tab.setGravity(Gravity.END);	
				
		return (this.finalizeFragment(vl));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getBaseActivity().isRebooting()) return;
		// An empty filter takes the search box out of edit mode.
		if (CarDataModel.getSharedInstance().getMainFilter().equals("")) searchView.setEditMode(false);
		if (CarDataModel.getSharedInstance().getCurrentCCFViewMode()!=CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES) {
			// A finished task 14 means the pending changes are discarded and we return to the main screen
			if (GapProtocolModel.done()&&(GapProtocolModel.taskId()==14)) {
				resetAllCCFChanges();
				adapter.notifyDataSetChanged();
				table.invalidate();
				getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
				return;
			}
		}
		// The list and toolbar are rebuilt on each resume so changes made in other screens, for
		// example in the picker, show up in the change counts and the upload button.
		elements=CarDataModel.getSharedInstance().getEcusCCF();
		setTabItems();
		adapter.notifyDataSetChanged();
		table.invalidate();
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
		// Listener removal mirrors the registration in onBeingBorn, so a killed fragment no longer
		// receives model events or query callbacks.
		GapProtocolModel.removeQueriesFromListener(this);
	}
	
	/* Implementation */
	
	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_BACK;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		return new CCFMainFragment();
	}

	@Override
	public void searchViewTextChanged(String newText) {
		// The same text goes to the main and the secondary filter; the FILTER_CHANGED broadcast
		// reaches this fragment's notifyCar, which refreshes the toolbar and redraws the rows.
		CarDataModel.getSharedInstance().setMainFilter(newText);
		CarDataModel.getSharedInstance().setFilter("secondaryFilter", newText);
		adapter.refreshElements();
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
		
	}
	
	@Override
	public void notifyCar(CarEvent eventType) {
		if ((eventType==CarEvent.CCF_SELECTION_CHANGED)||(eventType==CarEvent.FILTER_CHANGED)) {
			setTabItems();
			adapter.notifyDataSetChanged();
			table.invalidateViews();
		}
	}
		
	/**
	 * The toolbar stays hidden unless the model is in view mode and at least one CCF value has
	 * been changed; in that case it shows a single upload button.
	 */
	private void setTabItems() {
		tab.removeAllButtons();
		tab.setVisibility(View.GONE);
		if ((CarDataModel.getSharedInstance().getCurrentCCFViewMode()==CarDataModel.CCF_VIEW_MODE_VIEW)
			&&(CarDataModel.getSharedInstance().numberOfCCFValuesChanged()>0)) {
			tab.setVisibility(View.VISIBLE);
			Button btn1=GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.car_configs_upload_button), ButtonStyle.TEXT);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload changes");
					if (getBaseActivity().getModel()!=BaseModel.PHONE) {
						// On layouts other than phone the bottom pane is cleared before the upload
						// screen opens in the left pane.
						getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
					}
					getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
				}
			});
			tab.addButton(btn1);
		}
	}
	
	/**
	 * Writes -123456 as the wanted value into every config of every CCF ECU. This is the same
	 * number the picker writes when a value is left unchanged.
	 */
	private void resetAllCCFChanges() {
		for (int i=0;i<CarDataModel.getSharedInstance().getEcusCCF().size();i++) {
			EcuData ecu=CarDataModel.getSharedInstance().getEcusCCF().get(i);
			for (int j=0;j<ecu.getConfigs().size();j++) {
				ValueData value=ecu.getConfigs().get(j);
				value.setWantedValue(-123456, 0);
			}
		}
	}
	
	@Override
	public boolean backAllowed() {
		return true;
	}

	@Override
	public void notifyListener(GapQueryData queryData) {
		
	}
	
	/**
	 * Reads rows from the outer fragment's `elements` field rather than keeping its own copy, so
	 * refreshElements only needs to reassign that field.
	 */
	private class CCFEcuSelectionAdapter extends BaseAdapter {

		private final Context ctx;
		
		public CCFEcuSelectionAdapter(Context context) {
			this.ctx=context;
			CCFEcuFragment.this.elements=CarDataModel.getSharedInstance().getEcusCCF();
		}
		
		public void refreshElements() {
			CCFEcuFragment.this.elements=CarDataModel.getSharedInstance().getEcusCCF();
		}

		@Override
		public int getCount() {
			return CCFEcuFragment.this.elements.size();
		}

		@Override
		public Object getItem(int position) {
			return CCFEcuFragment.this.elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return CCFEcuFragment.this.elements.get(position).getEcuId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view=null;
			if (convertView==null) {
				// Rows are reused when the list passes a convertView; only a missing one creates a
				// new two-line CellView.
				view=new CellView(ctx,CellViewType.DOUBLE_VERTICAL,true);
			} else {
				view=convertView;
			}
			
			EcuData ecu=CCFEcuFragment.this.elements.get(position);
			int changes=CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(ecu);
			CellView cv=(CellView)view;
			cv.updateCell(position,getCount());
			// An ECU with pending edits shows the count after its name. For example, 3 changes
			// gives the label "Name (3)".
			if (changes>0) {
				cv.setPrimaryLabel(String.format(Locale.getDefault(),"%s (%d)",ecu.getEcuName(),changes));
			} else {
				cv.setPrimaryLabel(ecu.getEcuName());
			}
			cv.setSecondaryLabel(EcuNetwork.getEnumName(ecu.getEcuNetwork()));
			// The row's checked state mirrors the ECU's change count, so any ECU with at least one
			// pending change appears checked.
			CCFEcuFragment.this.table.setItemChecked(position, CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(ecu)>0);
			return view;
		}

		@Override
		public boolean isEmpty() {
			return (this.getCount()==0);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
	}
	

	
	
}
