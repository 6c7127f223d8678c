/*
 * Lets the user pick a new state for the value currently selected in CarDataModel. It uses two
 * segmented buttons when the value has exactly two states, and a wheel otherwise.
 * originalSelectedIndex is the state whose range contains the current value, and selectedIndex is
 * the user's choice. Each call to itemSelectedAtRow rebuilds the toolbar: it shows "No change"
 * when the two indexes match, and Discard and Apply when they differ. goBack writes the result as
 * the value's wanted value, broadcasts CCF_SELECTION_CHANGED, and closes the screen. A selected
 * ECU and a selected value must be set in the model before the fragment is constructed, because
 * the constructor and onCreateView read them directly.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButton;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.WheelViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellWheelView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

public class CCFPickerViewFragment extends BaseFragment implements OnWheelScrollListener, CarDataListener {
	
	/* Internal interface elements */
	
	private ToolBarView tab;
	private WheelView valuePicker;
	private SegmentedRadioGroup valueSegmented;
	/**
	 * Only created when the value has exactly two states; otherwise they stay null and
	 * valueSegmented is set to null.
	 */
	private SegmentedRadioButton button1, button2;
	
	/* Internal data */
	
	private int originalSelectedIndex;
	private int selectedIndex;
	
	/* Construction, lifecycle */
	
	public CCFPickerViewFragment() {
		super();
		originalSelectedIndex=0;
		selectedIndex=0;
		// The constructor already reads the selected value from the model, so constructing this
		// fragment without a selected value fails.
		this.setViewName(CarDataModel.getSharedInstance().getSelectedValue().getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.setBaseActivity((BaseActivity) getActivity());

		LinearLayout vl=GlobalFunctions.createVerticalLayout(getBaseActivity());																											
		vl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		/* Init */

		TextView tit=GlobalFunctions.createLabel(getBaseActivity(), CarDataModel.getSharedInstance().getSelectedEcu().getEcuName(), LabelStyle.LARGE_CENTERED);
		tit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		valuePicker=GlobalFunctions.createWheelView(getBaseActivity(), WheelViewStyle.REGULAR);
		CCFPickerAdapter adapter=new CCFPickerAdapter(getBaseActivity());

		TextView tit2=GlobalFunctions.createLabel(getBaseActivity(), CarDataModel.getSharedInstance().getSelectedValue().getName(), LabelStyle.LARGE_CENTERED);
		tit2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		/* Setup */
		
		valuePicker.setViewAdapter(adapter);
		valuePicker.addScrollingListener(this);
		
		vl.addView(tit);
		vl.addView(tit2);
		tit.setGravity(Gravity.CENTER_HORIZONTAL);
		tit2.setGravity(Gravity.CENTER_HORIZONTAL);

		View spacer1=new View(getBaseActivity());
		View spacer2=new View(getBaseActivity());
		spacer1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		spacer2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		vl.addView(spacer1);
		
		valueSegmented=GlobalFunctions.createSegmentedGroup(getBaseActivity());
		// Exactly two states get a left/right segmented pair; any other count uses the wheel,
		// which takes ten times the weight of each spacer.
		if (CarDataModel.getSharedInstance().getSelectedValue().getStates().size()==2) {
			StateData state_a=CarDataModel.getSharedInstance().getSelectedValue().getStates().get(0);
			StateData state_b=CarDataModel.getSharedInstance().getSelectedValue().getStates().get(1);
			button1=GlobalFunctions.createSegmentedButton(getBaseActivity(), state_a.getStateName(), SegmentedRadioButtonType.LEFT);
			button2=GlobalFunctions.createSegmentedButton(getBaseActivity(), state_b.getStateName(), SegmentedRadioButtonType.RIGHT);
			button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the newly checked button reacts, so the unchecking of the other button
					// in the group does not select a second row.
					if (isChecked) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 0");
						itemSelectedAtRow(0);
					}
				}
			});
			button2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 1");
						itemSelectedAtRow(1);
					}
				}
			});
			LinearLayout hl=GlobalFunctions.createHorizontalLayout(getActivity());
			hl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			View spacer3=new View(getBaseActivity());
			View spacer4=new View(getBaseActivity());
			spacer3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			spacer4.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			valueSegmented.addView(button1,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			valueSegmented.addView(button2,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			hl.addView(spacer3);
			hl.addView(valueSegmented);
			hl.addView(spacer4);
			vl.addView(hl);
		} else {
			valueSegmented=null;
			vl.addView(valuePicker,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10.0f));
		}
		
		vl.addView(spacer2);

		tab=GlobalFunctions.createToolBarView(getBaseActivity());
		vl.addView(tab,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		
		// The toolbar must exist before this call because itemSelectedAtRow clears and refills it;
		// this builds an initial "No change" bar until onResume runs refreshSelection.
		itemSelectedAtRow(0);
		tab.setGravity(Gravity.BOTTOM);
		
		return (this.finalizeFragment(vl));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getBaseActivity().isRebooting()) return;
		// refreshSelection calls itemSelectedAtRow, which refills the toolbar after this clear.
		tab.removeAllButtons();
		refreshSelection();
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
	
	/* CarDataListener callbacks */
	
	@Override
	public void notifyCar(CarEvent eventType) {
		if ((eventType==CarEvent.CCF_FAV_SELECTION_CHANGED)) {
			// A favourites selection change closes the bottom pane, where this picker can be
			// shown.
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		}
	}
		
	/* WheelViewAdapter */
	
	private class CCFPickerAdapter extends AbstractWheelTextAdapter {

		protected CCFPickerAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getItem(int index, View cachedView,	ViewGroup parent, boolean isCurrentlyCentered) {
			CellView cv=(CellView) super.getItem(index, cachedView, parent, isCurrentlyCentered);
			CellWheelView cwv=(CellWheelView)cv.getInnerView();
			// Marks the row that holds the value's current state so the wheel can draw it
			// differently from the others.
			cwv.setOriginal(originalSelectedIndex==index);
			return (cv);

		}

		@Override
		public int getItemsCount() {
			return CarDataModel.getSharedInstance().getSelectedValue().getStates().size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return CarDataModel.getSharedInstance().getSelectedValue().getStates().get(index).getStateName();
		}
		
	}

	/* WheelViewListener */
	
	@Override
	public void onScrollingStarted(WheelView wheel) {
		
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// The wheel's resting row becomes the selection, and the wheel is redrawn afterwards.
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item "+wheel.getCurrentItem());
		itemSelectedAtRow(wheel.getCurrentItem());
		wheel.invalidateWheel(false);				
	}
	
	/* Implementation */
	
	@Override
	public BaseBackAction onBackPressed() {
		getBaseActivity().bottomOnScreen(false);
		return BaseBackAction.SWITCH_EMPTY;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		return new CCFSelectionFragment();
	}

	/**
	 * Resetting the choice to the original sends goBack into its unchanged branch, which writes
	 * -123456 as the wanted value instead of a state's value.
	 */
	private void discardAndGoBack() {
		selectedIndex=originalSelectedIndex;
		goBack();
	}	

	private void goBack() {
		ValueData val=CarDataModel.getSharedInstance().getSelectedValue();
		StateData chosen=val.getStates().get(selectedIndex);
		// An unchanged choice writes -123456 as the wanted value. A changed choice writes the
		// lower bound of the chosen state. For example, a state covering 4..7 sets the wanted
		// value to 4.
		if (selectedIndex==originalSelectedIndex) {
			val.setWantedValue(-123456, 0);
			refreshSelection();
		} else {
			val.setWantedValue(chosen.getMinValue(), 0);
		}
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
		getBaseActivity().bottomOnScreen(false);
		// If the picker sits in the bottom pane, that pane is simply cleared. Otherwise it returns
		// to its caller, or to a new CCFSelectionFragment in the right pane when there is no
		// caller.
		if (this.getScreenDestination()==BaseDestination.BOTTOM) {
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		} else {
			if (getCaller()!=null) {
				getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
			} else {
				getBaseActivity().switchFragment(getPreviousFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
			}
		}
	}
	
	/**
	 * Each call starts by removing all toolbar buttons, so repeated calls, such as a setChecked
	 * callback followed by the explicit call in refreshSelection, leave only one set of buttons.
	 */
	private void itemSelectedAtRow(int row) {
		selectedIndex=row;
		tab.removeAllButtons();
		if (selectedIndex==originalSelectedIndex) {
			Button btn1=GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.car_configs_no_change), ButtonStyle.TEXT);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No Change");
					goBack();
				}
			});
			tab.addButton(btn1);
		} else {
			Button btn1=GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.discard_string), ButtonStyle.TEXT);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Discard");
					discardAndGoBack();
				}
			});
			Button btn2=GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.apply_string), ButtonStyle.TEXT);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply");
					goBack();
				}
			});
			tab.addButton(btn1);
			tab.addButton(btn2);
		}
	}
	
	private void refreshSelection() {
			ValueData val=CarDataModel.getSharedInstance().getSelectedValue();
			// The first state whose inclusive range contains the first current value wins. For
			// example, with states 0..0 and 1..5 and a current value of 3, originalSelectedIndex
			// becomes 1. If no range matches, the previous index is kept.
			int curVal=val.getCurrentValue().get(0);
			for (int i=0;i<val.getStates().size();i++) {
				StateData state=val.getStates().get(i);
				if ((curVal>=state.getMinValue())&&(curVal<=state.getMaxValue())) {
					originalSelectedIndex=i;
					break;
				}
			}
			
			if (valueSegmented!=null) {
				// Special case for only 2 states.
				if (val.getWantedValue().get(0)!=-123456) {
					if (originalSelectedIndex==0) {
						button2.setChecked(true);
					} else {
						button1.setChecked(true);
					}
				} else {
					if (originalSelectedIndex==0) {
						button1.setChecked(true);
					} else {
						button2.setChecked(true);
					}
				}
				// Setting a button checked may already trigger the listener, but this call makes
				// sure the toolbar matches whichever button ends up checked.
				itemSelectedAtRow(button1.isChecked() ? 0 : 1);
			} else {
				// Default, wheel picker
				if (val.getWantedValue().get(0)!=-123456) {
					for (int i=0;i<val.getStates().size();i++) {
						StateData stateForWantedValue=val.getStates().get(i);
						if ((val.getWantedValue().get(0)>=stateForWantedValue.getMinValue())&&(val.getWantedValue().get(0)<=stateForWantedValue.getMaxValue())) {
							valuePicker.setCurrentItem(i,false);
							itemSelectedAtRow(i);
							break;
						}
					}
				} else {
					valuePicker.setCurrentItem(originalSelectedIndex,false);
					itemSelectedAtRow(originalSelectedIndex);
				}
			}
			// The wheel is redrawn in both cases so the original-row marker reflects the
			// recomputed originalSelectedIndex.
			valuePicker.invalidateWheel(true);
	}
	
}
