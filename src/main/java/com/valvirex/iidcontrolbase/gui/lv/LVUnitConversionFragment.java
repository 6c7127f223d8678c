/*
 * Lists the unit conversion types held by CarDataModel, one row per map key, showing the type's
 * description and its current converted unit. Tapping a row opens LVUnitConversionListFragment for
 * that key. The inSliderView argument read in onCreateView decides where that fragment opens and
 * what back returns. While registered between onBeingBorn and onBeingKilled, the fragment redraws
 * its rows on LV_UNIT_CHANGED so the shown units follow the model.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class LVUnitConversionFragment extends BaseFragment implements CarDataListener {
	private ListView table;
	private LVFragmentAdapter adapter;
	/**
	 * Chooses the fragment that getPreviousFragment builds: 0 gives the main menu, 1 gives
	 * LVFragment, 2 gives settings, and any other value falls back to the base class. If the
	 * setter is never called, the value stays 0 and gives the main menu.
	 */
	private int unitConvParentFragment;
	private boolean isInSlider;
	
	public void setUnitConvParentFragment(int fragVal) {
		unitConvParentFragment = fragVal;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		setViewName(getResources().getString(R.string.conversions_title));
		
		if (getArguments() != null) {
			// A missing key reads as false.
			isInSlider = getArguments().getBoolean("inSliderView");
		} else {
			isInSlider = false;
		}
		
		LinearLayout main = GlobalFunctions.createVerticalLayout(getBaseActivity());
		main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		adapter = new LVFragmentAdapter(getBaseActivity());
		table = GlobalFunctions.createListView(getBaseActivity());
		table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		table.setAdapter(adapter);
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("POUP", "Clickety");
				// Row items are the conversion map keys, so the tapped key is passed on as the
				// unit type.
				String pos = (String) adapter.getItem(position);
				
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getConversionTypes().get(pos).getDescription());
				
				LVUnitConversionListFragment frag = new LVUnitConversionListFragment();
				frag.setUnitType(pos);
				// Inside the slider, the list opens in this fragment's own pane, with this
				// fragment as caller and return destination. Otherwise it opens in the right pane.
				if (isInSlider) {
					frag.setCaller(getThis());
					frag.setReturnDestination(getThis().getScreenDestination());
					getBaseActivity().switchFragment(frag, getThis().getScreenDestination(), BaseDirection.FORWARD);
				} else {
					getBaseActivity().switchFragment(frag, BaseDestination.RIGHT, BaseDirection.FORWARD);
				}
			}
		});
		table.setVisibility(View.VISIBLE);
		main.addView(table);
		
		return finalizeFragment(main);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows so each one shows the unit currently stored in the model.
		adapter.notifyDataSetChanged();
		table.invalidateViews();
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
	}
	
	@Override
	public void notifyCar(CarEvent event) {
		if (event == CarEvent.LV_UNIT_CHANGED) {
			adapter.notifyDataSetChanged();
			table.invalidateViews();
		}
	}
	
	// This is where a fragment decides what to do upon a back press.
	@Override
	public BaseBackAction onBackPressed() {
		if (isInSlider) {
			return BaseBackAction.SWITCH_EMPTY;
		}
		return BaseBackAction.SWITCH_BACK;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		// Each call builds a new instance of the chosen fragment.
		switch (unitConvParentFragment) {
			case 0:
				return new MainMenuFragment();
			case 1:
				return new LVFragment();
			case 2:
				return new SettingsMainFragment();
			default:
				return super.getPreviousFragment();
		}
	}
	
	private class LVFragmentAdapter extends BaseAdapter {
		private final Context ctx;
		private final String[] data;
		
		public LVFragmentAdapter(Context context) {
			ctx = context;
			// Keys are copied once, in the map's key iteration order, so types added to the map
			// later appear only with a new adapter. getView looks each key up again every time, so
			// descriptions and units stay current.
			Object[] keys = CarDataModel.getSharedInstance().getConversionTypes().keySet().toArray();
			data = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				data[i] = (String) keys[i];
			}
		}
		
		@Override
		public int getCount() {
			return data.length;
		}
		
		@Override
		public Object getItem(int position) {
			return data[position];
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new CellView(ctx, CellViewType.DOUBLE_HORIZONTAL, true);
			}
			// Looked up by key on every draw, so a unit change shows after the list is redrawn.
			UnitConversionData cData = CarDataModel.getSharedInstance().getConversionTypes().get(data[position]);
			
			CellView cell = (CellView) convertView;
			cell.updateCell(position, getCount());
			cell.setDisplayingRightView(true);
			cell.setPrimaryLabel(cData.getDescription());
			cell.setSecondaryLabel(cData.getConvertedUnit());
			return convertView;
		}
	}
}
