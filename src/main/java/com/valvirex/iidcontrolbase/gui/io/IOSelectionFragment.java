/*
 * Shows the control outputs of the ECU currently selected in the shared CarDataModel as a
 * searchable list, filtered through the model's "secondaryFilter" entry. Typing in the search box
 * stores the filter and broadcasts FILTER_CHANGED, which comes back through notifyCar and reloads
 * the adapter's list. Tapping a row makes it the model's selected value and opens IOEditFragment
 * in the bottom pane. The stop button, the back key and backAllowed all run stopIO, which sends
 * request 20 through GapProtocolModel; notifyListener returns to IOEcuFragment once that query
 * ends. The fragment listens to the car model from onBeingBorn until onBeingKilled, which also
 * drops its protocol queries.
 */
package com.valvirex.iidcontrolbase.gui.io;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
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
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.lv.CellValueView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;

public class IOSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

	private ListView table;
	private ToolBarView tab;
	private Button stopButton;
	private CustomSearchBox searchView;
	private IOSelectionAdapter adapter;
	private ArrayList<ValueData> elements;
	/**
	 * Set by the first stopIO call and never cleared in this class, so later stop or back presses
	 * do nothing while the quit request is pending.
	 */
	private boolean isQuitting;
	/**
	 * True only while searchViewTextChanged broadcasts FILTER_CHANGED, so notifyCar leaves the
	 * search box text alone for a change this fragment made itself.
	 */
	private boolean ignoreSelf = false;
	/**
	 * Position of the row shown as checked on non-phone layouts; -1 matches no row, so nothing is
	 * highlighted until a tap.
	 */
	private int lastSelected = -1;
	
	public IOSelectionFragment() {
		super();
		// The selected ECU may still be null at construction, so the title is set only when one
		// exists; onCreateView sets it again and there it assumes an ECU is selected.
		if (CarDataModel.getSharedInstance().getSelectedEcu() != null)
			setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity)this.getActivity());
		this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LinearLayout ll = GlobalFunctions.createVerticalLayout(getBaseActivity());
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		adapter = new IOSelectionAdapter(getBaseActivity());
		
		// Restores the current filter text, so the box and the list agree when the view is
		// rebuilt.
		searchView = setSearchBox(getResources().getString(R.string.io_search_placeholder));
		searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));
		
		CheckedTextView tableLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.io_ecu_title), LabelStyle.TABLE_HEADER);
		
		table = GlobalFunctions.createListView(getBaseActivity());
	    table.setAdapter(adapter);
	    table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.1f));
	    // listView Item Select Event ...
	    table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // Reads the filtered list fresh from the model; the position lines up with the
	        // adapter's rows as long as both hold the same filtered list.
	        ValueData elem = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredControlOutputs().get(position);
	        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + elem.getName());
	        // Unlocks the min/max range of the previously selected value before it stops being the
	        // selected one.
	        if (CarDataModel.getSharedInstance().getSelectedValue() != null && CarDataModel.getSharedInstance().getSelectedValue().isMinMaxLocked()) {
	        	CarDataModel.getSharedInstance().getSelectedValue().setMinMaxLocked(false);
	        }
	      	CarDataModel.getSharedInstance().setSelectedValue(elem);
	      	tab.setVisibility(View.VISIBLE);
	      	getBaseActivity().switchFragment(new IOEditFragment(),  BaseDestination.BOTTOM, BaseDirection.FORWARD);
	      	//on non-phone layouts, highlight the selected table cell
	      	if (getBaseActivity().getModel() != BaseModel.PHONE) {
		      	lastSelected = position;
	      		// Redrawing runs getView again, which calls setItemChecked against the new
	      		// lastSelected.
	      		adapter.notifyDataSetChanged();
	      		table.invalidateViews();
	      	}
	      }
	    });
	    tab = GlobalFunctions.createToolBarView(getBaseActivity());
		stopButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.stop_string), ButtonStyle.TEXT);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view ) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Stop");
				stopIO();
		    }
		});
		tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab.addButton(stopButton);
		ll.addView(searchView);
		ll.addView(tableLabel);
	    ll.addView(table);
	    ll.addView(tab);
	    tab.setGravity(Gravity.END);
		return finalizeFragment(ll);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.getBaseActivity().isRebooting()) {
			return; //return immediately while the activity is rebooting
		}
		// Rereads the filter, which another screen may have changed while this one was paused.
		searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));
		// The stop toolbar is shown only while the car model reports that IO mode has been
		// entered.
		if (CarDataModel.getSharedInstance().hasEnteredIOMode()) {
	    	tab.setVisibility(View.VISIBLE);
	    } else {
	    	tab.setVisibility(View.GONE);
	    }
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
		// Drops the protocol queries whose listener is this fragment, together with removing the
		// car listener above.
		GapProtocolModel.removeQueriesFromListener(this);
	}
	private void stopIO() {
		if (isQuitting) {
			return; //abort any call, if the button has already been pressed
		}
		// Outside IO mode the list pane is replaced with IOEcuFragment at once; the deselect loop
		// and the request below still run.
		if (!CarDataModel.getSharedInstance().hasEnteredIOMode()) {
			getBaseActivity().switchFragment(new IOEcuFragment(),  BaseDestination.LEFT, BaseDirection.BACK);
		}
		getBaseActivity().bottomOnScreen(false);

		isQuitting = true;
		// Clears the selected flag on every selected live value before the quit request is sent.
		for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
			ValueData valueToUpdate = CarDataModel.getSharedInstance().getSelectedLiveValues().get(i);
			valueToUpdate.setSelected(false);
		}
		// Request 20 is sent with this fragment as listener; its result arrives in notifyListener,
		// which does the navigation back.
		GapProtocolModel.request(20, this);
		stopButton.setText(R.string.quitting);
	}

	@Override
	public void notifyListener(GapQueryData result) {
		// Because && binds tighter than ||, a DONE result always navigates back, while a FAILED
		// one does so only if a static response listener is set; any other state is ignored.
		if (result.getQueryState() == GapQueryData.QUERY_STATE_DONE || 
				result.getQueryState() == GapQueryData.QUERY_STATE_FAILED && GapProtocolModel.getStaticResponseListener() != null) {
			// On non-phone layouts the left overlay is hidden and the bottom pane is cleared with
			// an empty BaseFragment before the left pane changes.
			if (getBaseActivity().getModel() != BaseModel.PHONE) {
				getBaseActivity().getLeftFragment().overlayVisible(false);
				getBaseActivity().switchFragment(new BaseFragment(),  BaseDestination.BOTTOM, BaseDirection.BACK);
			} 
			getBaseActivity().switchFragment(new IOEcuFragment(),  BaseDestination.LEFT, BaseDirection.BACK);
		}
	}

	@Override
	public void notifyCar(CarEvent event) {
		if (event == CarEvent.FILTER_CHANGED) {
			// getView is null before onCreateView has run, and the adapter, table and search box
			// exist only after it.
			if (this.getView() != null) {
				if ( !ignoreSelf ) {
					searchView.setText(CarDataModel.getSharedInstance().getFilter("secondaryFilter"));
				}
				// The adapter keeps its own reference to the filtered list, so it is refetched
				// before notifying; otherwise the table would keep the old filter result.
				adapter.refreshElement();
				adapter.notifyDataSetChanged();
				table.invalidateViews();
				this.getView().invalidate();
		    	getView().requestLayout();
			}
		}
	}
	@Override
	public BaseBackAction onBackPressed() {
		stopIO();
		// IGNORE leaves navigation to notifyListener, which switches screens once the stop request
		// completes.
		return BaseBackAction.IGNORE;
	}
	@Override
	public BaseFragment getPreviousFragment() {
		// Phone layouts go back to the ECU list, larger ones to the main menu.
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			return new IOEcuFragment();
		} else {
			return new MainMenuFragment();
		}
	}
	
	@Override
	public boolean backAllowed() {
		stopIO();
		return false;
	}

	@Override
	public void searchViewTextChanged(String s) {
		// The filter is stored before the broadcast so listeners, this fragment's notifyCar
		// included, rebuild their lists from the new text.
		CarDataModel.getSharedInstance().setFilter("secondaryFilter", s);
		adapter.notifyDataSetChanged();
		table.invalidateViews();
		// skip resetting our own search box while broadcasting the change
		ignoreSelf = true;
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
		ignoreSelf = false;
	}
	
	private class IOSelectionAdapter extends BaseAdapter {
		  private final Context ctx;
		  private IOSelectionAdapter(Context c) {
		    ctx = c;
		    // Assigns the outer class's elements field, which getCount, getItem and getView read;
		    // only refreshElement replaces it afterwards.
		    elements = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredControlOutputs();
		  }
		  
		  private void refreshElement() {
			  elements = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredControlOutputs();
		  }

		  @Override
		  public int getCount() {
		    return elements.size();
		  }
		  @Override
		  public Object getItem(int i) {
		    return elements.get(i);
		  }
		  @Override
		  public long getItemId(int i) {
		    // Every row reports id 0; clicks are resolved by position instead.
		    return 0;
		  }
		  @Override
		  public View getView(int position, View view, ViewGroup parent) {
		    final ValueData elem = elements.get(position);
		    // Recycled rows are reused; a new CellView wrapping a CellValueView is built only when
		    // the list passes no view to convert.
		    if (view == null) {
		      	final CellValueView cell = new CellValueView(ctx);
		  		view = new CellView(ctx, cell, true);
		    }
		    final ValueData element = elements.get(position);
		    final CellView l = (CellView) view;
		    final CellValueView cell = (CellValueView) l.getInnerView();
		    cell.setData(element);
		    l.updateCell(position, this.getCount());
		    // The check state is set on every bind, so a recycled row does not keep the highlight
		    // of the row it showed before.
		    table.setItemChecked(position, lastSelected == position ? true : false);
		    return view;
		  }
	}
}
