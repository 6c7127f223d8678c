/*
 * Lets the user pick one of the selected live values from a wheel dialog and edit its triggers: a
 * buzz row plus either separate start and stop rows or one combined event row. The trigger maps
 * come from the shared CarDataModel and are read and filled by getTrigger, keyed by the value name
 * followed by its wheel position. applyTriggerChange and the clear methods persist through
 * saveTriggerFile and broadcast TRIGGER_SAVED. setValueChanged derives currentKey from the wheel
 * adapter's selection and refreshes the list, so it must follow any change of that selection.
 * onCreateView sets up every field that the lifecycle and listener callbacks later use.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TriggerAdapter;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.TriggerConstant;
import com.valvirex.iidcontrolbase.framework.TriggerEventView;
import com.valvirex.iidcontrolbase.framework.TriggerStartStopView;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.framework.WheelViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellLayout;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.util.HashMap;

public class LVTriggerSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

	private Button selectorButton;
	private Button clearButton;
	private Button startStopButton;
	private Button viewButton;
	/**
	 * Wheel adapter over the selected live values; its selected value is the source that
	 * setValueChanged and applyTriggerChange copy into selectedValue.
	 */
	private TriggerAdapter wheelAdapter;
	/**
	 * Wheel position of the current selection, or -1 when nothing has been picked; used to build
	 * currentKey and the selector button text.
	 */
	private int selectedIndex;
	private ValueData selectedValue;
	/**
	 * Maps from trigger key to trigger, taken from the shared model; getTrigger adds placeholders
	 * to them and the clear methods remove entries.
	 */
	private HashMap<String, TriggerData> tempStartList;
	private HashMap<String, TriggerData> tempStopList;
	private HashMap<String, TriggerData> tempBuzzList;
	private ListView table;
	private Configuration config;
	/**
	 * Decides the row layout; onResume resets it to START_STOP and the start/stop button toggles
	 * it.
	 */
	private TriggerConstant viewMode;
	private TriggerSelectionAdapter adapter;

	private class TriggerSelectionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// EVENT shows the buzz row and one combined start/stop row; any other mode shows buzz,
			// start and stop as three rows.
			return viewMode == TriggerConstant.EVENT ? 2 : 3;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				// A recycled CellView keeps its inner TriggerSelectionCellView, which caches its
				// row type and key, so reuse stays cheap.
				view = new CellView(getContext(), new TriggerSelectionCellView(getContext()), true);
			}

			CellView cellView = (CellView) view;
			cellView.setBackgroundResource(R.drawable.cell_background_no_selection);
			// Passing position and count lets the cell choose its row type and rebuild only when
			// needed.
			cellView.updateCell(pos, getCount());

			return view;
		}
	}

	private class TriggerSelectionCellView extends CellLayout {

		LinearLayout contentView;
		/**
		 * -1 means no content built yet, so the first update with a real row type always rebuilds.
		 */
		int currentType = -1;
		/**
		 * Key the content was built for; a selection change makes it differ from currentKey and
		 * forces a rebuild.
		 */
		String storedKey = "";
		ImageView leftImage;
		ImageView rightImage;

		public TriggerSelectionCellView(Context context) {
			super(context);

			contentView = GlobalFunctions.createHorizontalLayout(context);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			setContentView(contentView);
		}

		// Rebuilds the cell content only when the row type or the selected key changed
		public void updateCell(int pos, int maxCount) {
			super.updateCell(pos, maxCount);

			// Row type from position and mode: position 0 is always buzz (0); position 1 is the
			// event row (1) in EVENT and the start row (2) in START_STOP; position 2 is the stop
			// row (3) in START_STOP.
			int type = -1;
			if (pos == 0)
				type = 0;
			if (pos == 1 && viewMode == TriggerConstant.EVENT)
				type = 1;
			if (pos == 1 && viewMode == TriggerConstant.START_STOP)
				type = 2;
			if (pos == 2 && viewMode == TriggerConstant.START_STOP)
				type = 3;

			// Comparing both type and key avoids recreating trigger views on every list refresh,
			// which would discard the views already built.
			if (type != currentType || !storedKey.equalsIgnoreCase(currentKey)) {
				currentType = type;
				storedKey = currentKey;
				contentView.removeAllViews();
				if (currentType == 0) {
					// Buzz triggers are read from the buzz map with type 2.
					contentView.addView(new TriggerStartStopView(getBaseActivity(), getTrigger(tempBuzzList, currentKey, 2)));
				}
				if (currentType == 1) {
					// The event row edits the start trigger (type 0) and the stop trigger (type 1)
					// for the same key together.
					contentView.addView(new TriggerEventView(getBaseActivity(), getTrigger(tempStartList, currentKey, 0), getTrigger(tempStopList, currentKey, 1)));
				}
				if (currentType == 2) {
					contentView.addView(new TriggerStartStopView(getBaseActivity(), getTrigger(tempStartList, currentKey, 0)));
				}
				if (currentType == 3) {
					contentView.addView(new TriggerStartStopView(getBaseActivity(), getTrigger(tempStopList, currentKey, 1)));
				}
			}
		}

		/**
		 * Returns the stored trigger for the key, or a new one with trigger -1 linked to
		 * selectedValue. The new one is stored only when a value is selected, so with key "NULL"
		 * the placeholder is shown but never enters the map. Type and linked value are overwritten
		 * on every call, so an entry takes on the role of the row showing it.
		 */
		private TriggerData getTrigger(HashMap<String, TriggerData> list, String key, int type) {
			TriggerData trigger = list.get(key);
			if (trigger == null) {
				trigger = new TriggerData(selectedValue);
				trigger.setTrigger(-1);
				if (selectedValue != null) {
					list.put(key, trigger);
				}
			}
			trigger.setType(type);
			trigger.setLinkedLV(selectedValue);
			return trigger;
		}
	}

	/**
	 * "NULL" while nothing is selected; otherwise name plus wheel position, e.g. "Speed" at
	 * position 1 gives "Speed1".
	 */
	private String currentKey;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());

		setViewName(getResources().getString(R.string.trigger_string));

		CarDataModel.getSharedInstance().setWarningShown(false);

		config = getBaseActivity().getResources().getConfiguration();

		wheelAdapter = new TriggerAdapter(getBaseActivity());
		wheelAdapter.setElements(CarDataModel.getSharedInstance().getSelectedLiveValues());

		// Start with no selection so the clear button is hidden and rows show unsaved
		// placeholders.
		currentKey = "NULL";
		selectedValue = null;
		selectedIndex = -1;

		// With exactly one live value it is preselected, e.g. name "Speed" with position 0 gives
		// key "Speed0", so the user can edit triggers at once.
		if (wheelAdapter.getItemsCount() == 1) {
			wheelAdapter.setSelectedValue(wheelAdapter.getElementAt(0));
			selectedIndex = 0;
			int valuePos = wheelAdapter.getValuePosition(0);
			currentKey = String.format("%s%s", wheelAdapter.getElementAt(0).getName(), valuePos);
		}

		tempStartList = CarDataModel.getSharedInstance().getStartTriggerList();
		tempStopList = CarDataModel.getSharedInstance().getStopTriggerList();
		tempBuzzList = CarDataModel.getSharedInstance().getBuzzList();

		// Tells listeners the trigger maps for this screen have been loaded.
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_LOADED);

		LinearLayout content = GlobalFunctions.createVerticalLayout(getBaseActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		selectorButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.select_value), ButtonStyle.TEXT_LARGE);
		selectorButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		selectorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends any pending text entry first, which may still be writing into a trigger
				// view.
				getBaseActivity().forceLoseFocus();
				final WheelView wheelView = GlobalFunctions.createWheelView(getBaseActivity(), WheelViewStyle.DIALOG);
				wheelView.setViewAdapter(wheelAdapter);
				wheelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(getBaseActivity(), 150)));
				wheelView.addScrollingListener(new OnWheelScrollListener() {

					@Override
					public void onScrollingStarted(WheelView wheel) {
					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						selectedIndex = wheel.getCurrentItem();
						wheelAdapter.setSelectedChangeValue(wheel.getCurrentItem());
						wheelAdapter.setSelectedValue(wheelAdapter.getElementAt(wheel.getCurrentItem()));
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + wheelAdapter.getSelectedValue().getName());
						setValueChanged();
						applyTriggerChange();
						wheel.invalidateWheel(true);
					}
				});
				// Saves the triggers of the current selection before the dialog opens.
				applyTriggerChange();
				AppLogging.log(AppLogging.LOG_GUI, 1, "Dialog select LV");

				GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.Dialog).setInputType(InputType.TYPE_CLASS_TEXT);
				CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.value), "", null, wheelView, DialogButtons.CONTINUE);
				// Select repeats the scroll handling without saving and also updates the selector
				// button; saving already happened when scrolling stopped.
				dialog.setPositiveButton(getResources().getString(R.string.select_string), view -> {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select");
					selectedIndex = wheelView.getCurrentItem();
					wheelAdapter.setSelectedChangeValue(wheelView.getCurrentItem());
					wheelAdapter.setSelectedValue(wheelAdapter.getElementAt(wheelView.getCurrentItem()));
					setValueChanged();
					wheelView.invalidateWheel(true);
					selectorButton.setText(wheelAdapter.getItemText(wheelView.getCurrentItem()));
				});
				dialog.create();
			}
		});

		startStopButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.start_slash_stop_string), ButtonStyle.TEXT);
		startStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBaseActivity().forceLoseFocus();
				// Toggles the layout; the button shows the name of the mode it switches to, and
				// the row count changes between 3 and 2.
				if (viewMode == TriggerConstant.START_STOP) {
					startStopButton.setText(getResources().getString(R.string.event_string));
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Event");
					viewMode = TriggerConstant.EVENT;
				} else {
					startStopButton.setText(getResources().getString(R.string.start_slash_stop_string));
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Start/Stop");
					viewMode = TriggerConstant.START_STOP;
				}
				// Both notifications plus invalidate make the list rebuild rows, so cells
				// recompute their row type for the new mode.
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				table.invalidate();
				CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
				applyTriggerChange();
			}
		});

		adapter = new TriggerSelectionAdapter();

		table = GlobalFunctions.createListView(getBaseActivity());
		table.setAdapter(adapter);
		table.setSelector(android.R.color.transparent);

		ToolBarView bottomBar = GlobalFunctions.createToolBarView(getBaseActivity());

		viewButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
				// On larger screens the bottom pane is shown in place; on a phone a display
				// fragment is pushed with this fragment as its caller.
				if (getBaseActivity().getModel() != BaseModel.PHONE) {
					getBaseActivity().bottomOnScreen(true);
					applyTriggerChange();
				} else {
					LVDisplayFragment frag = new LVDisplayFragment();
					frag.setCaller(getThis());
					frag.setViewingLiveValues(true);
					getBaseActivity().switchFragment(frag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
				}
			}
		});

		Button clearAllButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.faults_clear_all), ButtonStyle.TEXT);
		clearAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");
				clearAllTrigger();
				setValueChanged();
			}
		});

		clearButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.faults_clear), ButtonStyle.TEXT);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear");
				// Clear needs a selection because clearSelectedTrigger builds the keys from
				// selectedValue.
				if (wheelAdapter.getSelectedValue() == null)
					return;
				clearSelectedTrigger();
				setValueChanged();
			}
		});

		bottomBar.addButton(viewButton);
		bottomBar.addButton(clearAllButton);
		bottomBar.addButton(clearButton);

		content.addView(selectorButton);
		content.addView(startStopButton);
		// The list takes all height left over by the two buttons and the 44 dip toolbar.
		content.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		content.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

		View view = finalizeFragment(content);

		aboutButton.setVisibility(View.VISIBLE);

		// Applies the initial or preselected state: clear button visibility, currentKey and button
		// text.
		setValueChanged();

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		config = newConfig;
		refreshViewButton();
	}

	@Override
	public void onResume() {
		super.onResume();

		// While the activity is rebooting the views are not refreshed.
		if (getBaseActivity().isRebooting()) {
			return;
		}

		refreshViewButton();
		// Every resume starts in start/stop mode, matching the button text set next.
		viewMode = TriggerConstant.START_STOP;
		startStopButton.setText(getResources().getString(R.string.start_slash_stop_string));
		adapter.notifyDataSetChanged();
		getView().invalidate();
		getView().requestLayout();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves on leaving only when a value is selected and the model is not logging for save.
		if (wheelAdapter.getSelectedValue() != null && !CarDataModel.getSharedInstance().isLoggingForSave())
			applyTriggerChange();
	}

	@Override
	public void onBeingBorn() {
		super.onBeingBorn();

		// Registration here is paired with removal in onBeingKilled.
		CarDataModel.getSharedInstance().addListener(this);
	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();

		CarDataModel.getSharedInstance().removeListener(this);
		// Also drops any queued protocol queries that name this fragment as listener.
		GapProtocolModel.removeQueriesFromListener(this);
	}

	@Override
	public void notifyListener(GapQueryData query) {

	}

	@Override
	public void notifyCar(CarEvent event) {
		// On larger screens a change of the live value selection replaces the right pane with an
		// empty fragment.
		if (event == CarEvent.LV_SELECTION_CHANGED && getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
		}

		if (event == CarEvent.TRIGGER_CHANGED) {
			// A trigger change from elsewhere is saved and broadcast again as TRIGGER_SAVED.
			applyTriggerChange();
			refreshViewButton();
		}
	}

	@Override
	public BaseBackAction onBackPressed() {
		// Leaving the screen clears the selected favorite in the model.
		CarDataModel.getSharedInstance().setSelectedFavorite(null);

		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			// On a phone the listener is removed here as well, before switching to the left pane.
			CarDataModel.getSharedInstance().removeListener(this);
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		}

		return BaseBackAction.SWITCH_BACK;
	}

	@Override
	public boolean backAllowed() {
		// On larger screens the bottom pane opened by the view button is hidden before going back.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().bottomOnScreen(false);
		}
		return true;
	}

	@Override
	protected void fragmentInfo() {
		super.fragmentInfo();

		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");

		CheckedTextView infoTitle = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.trigger_help_title), LabelStyle.STANDARD);
		String infoMessage = getBaseActivity().getModel() == BaseModel.PHONE ? getResources().getString(R.string.trigger_info_message) : getResources().getString(R.string.trigger_info_message_phablet);
		LinearLayout line = GlobalFunctions.createVerticalLayout(getBaseActivity());
		LinearLayout lineEqual = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		LinearLayout lineNotEqual = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		LinearLayout verticalEqual = GlobalFunctions.createVerticalLayout(getBaseActivity());
		LinearLayout verticalNotEqual = GlobalFunctions.createVerticalLayout(getBaseActivity());
		CheckedTextView info = GlobalFunctions.createLabel(getBaseActivity(), infoMessage, LabelStyle.STANDARD);
		CheckedTextView equalInfo;
		CheckedTextView notEqualInfo;
		LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout.LayoutParams paramVertical = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), LinearLayout.LayoutParams.MATCH_PARENT);
		TextView equalImg = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD);
		TextView notEqualImg = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD);

		if (wheelAdapter.getSelectedValue() != null) {
			// Bit 1 of the value type picks equal / not-equal help: type 3 gives 3 & 1 = 1 and
			// shows equality icons; type 2 gives 0 and shows greater- or lower-or-equal icons, as
			// does having no selection.
			if ((1 & wheelAdapter.getSelectedValue().getValueType()) > 0) {
				if (GlobalFunctions.useLightDisplayMode()) {
					equalImg.setBackgroundResource(R.drawable.equal_black);
					notEqualImg.setBackgroundResource(R.drawable.not_equal_black);
				} else {
					equalImg.setBackgroundResource(R.drawable.equal_white);
					notEqualImg.setBackgroundResource(R.drawable.not_equal_white);
				}
				equalInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.equal_trigger_info), LabelStyle.STANDARD);
				notEqualInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.not_equal_trigger_info), LabelStyle.STANDARD);
			} else {
				if (GlobalFunctions.useLightDisplayMode()) {
					equalImg.setBackgroundResource(R.drawable.greater_or_equal_black);
					notEqualImg.setBackgroundResource(R.drawable.lower_or_equal_black);
				} else {
					equalImg.setBackgroundResource(R.drawable.greater_or_equal_white);
					notEqualImg.setBackgroundResource(R.drawable.lower_or_equal_white);
				}
				equalInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.greater_equal_trigger_info), LabelStyle.STANDARD);
				notEqualInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lower_equal_trigger_info), LabelStyle.STANDARD);
			}
		} else {
			if (GlobalFunctions.useLightDisplayMode()) {
				equalImg.setBackgroundResource(R.drawable.greater_or_equal_black);
				notEqualImg.setBackgroundResource(R.drawable.lower_or_equal_black);
			} else {
				equalImg.setBackgroundResource(R.drawable.greater_or_equal_white);
				notEqualImg.setBackgroundResource(R.drawable.lower_or_equal_white);
			}
			equalInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.greater_equal_trigger_info), LabelStyle.STANDARD);
			notEqualInfo = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lower_equal_trigger_info), LabelStyle.STANDARD);
		}

		// The two weighted fillers around each 40 by 40 dip icon center it vertically beside its
		// text.
		LinearLayout.LayoutParams paramChild = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), 0, 1.0f);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), GlobalFunctions.getDIP(getBaseActivity(), 40));

		verticalEqual.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), paramChild);
		verticalEqual.addView(equalImg, param);
		verticalEqual.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), paramChild);
		lineEqual.addView(verticalEqual, paramVertical);
		lineEqual.addView(equalInfo, parameter);

		verticalNotEqual.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), paramChild);
		verticalNotEqual.addView(notEqualImg, param);
		verticalNotEqual.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER), paramChild);
		lineNotEqual.addView(verticalNotEqual, paramVertical);
		lineNotEqual.addView(notEqualInfo, parameter);

		line.addView(infoTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line.addView(info);
		line.addView(lineEqual);
		line.addView(lineNotEqual);
		CustomDialog dialog = new CustomDialog(getBaseActivity(), line, DialogButtons.CONTINUE);
		dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
		dialog.create();
	}

	/**
	 * Copies the wheel selection into selectedValue first so later getTrigger calls link to it,
	 * then persists all trigger maps.
	 */
	private void applyTriggerChange() {
		selectedValue = wheelAdapter.getSelectedValue();
		CarDataModel.getSharedInstance().saveTriggerFile();
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
	}

	/**
	 * Removes the selected value's entries from all three maps, saves, then resets key and button
	 * so the rows show placeholders again.
	 */
	private void clearSelectedTrigger() {
		clearTriggerList(tempStartList, selectedValue);
		clearTriggerList(tempStopList, selectedValue);
		clearTriggerList(tempBuzzList, selectedValue);
		CarDataModel.getSharedInstance().saveTriggerFile();
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);

		currentKey = "NULL";

		wheelAdapter.setSelectedValue(null);
		selectorButton.setText(getResources().getString(R.string.select_value));
	}

	private void clearAllTrigger() {
		getBaseActivity().forceLoseFocus();
		// Clears only the values currently in the live value selection; entries of other values
		// remain.
		for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
			clearTriggerList(tempStartList, value);
			clearTriggerList(tempStopList, value);
			clearTriggerList(tempBuzzList, value);
		}
		CarDataModel.getSharedInstance().saveTriggerFile();
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);

		currentKey = "NULL";

		wheelAdapter.setSelectedValue(null);
		selectorButton.setText(getResources().getString(R.string.select_value));
	}

	/**
	 * Removes the four keys built from the value name with suffixes 0 to 3, e.g. "Speed0" to
	 * "Speed3".
	 */
	private void clearTriggerList(HashMap<String, TriggerData> list, ValueData value) {
		getBaseActivity().forceLoseFocus();
		list.remove(String.format("%s%d", value.getName(), 0));
		list.remove(String.format("%s%d", value.getName(), 1));
		list.remove(String.format("%s%d", value.getName(), 2));
		list.remove(String.format("%s%d", value.getName(), 3));
	}

	/**
	 * Derives selection state from the wheel adapter and refreshes the rows; with no selection
	 * currentKey keeps its last value and the clear button is hidden.
	 */
	private void setValueChanged() {
		selectedValue = wheelAdapter.getSelectedValue();
		clearButton.setVisibility(selectedValue == null ? View.GONE : View.VISIBLE);
		if (selectedValue != null) {
			int valuePos = wheelAdapter.getValuePosition(selectedIndex);
			// Key is name plus wheel position, e.g. "Speed" at position 2 gives "Speed2".
			currentKey = String.format("%s%s", selectedValue.getName(), valuePos);
			selectorButton.setText(wheelAdapter.getItemText(selectedIndex));
		}
		adapter.notifyDataSetChanged();
		adapter.notifyDataSetInvalidated();
		table.invalidate();
	}

	private void refreshViewButton() {

	}

	@Override
	public LVTriggerSelectionFragment getThis() {
		return this;
	}
}
