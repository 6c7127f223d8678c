/*
 * Lists the ECUs whose live values can be chosen, opens one ECU's value list when a row is tapped,
 * and keeps a toolbar for viewing, resetting or triggering on the current selection. The fragment
 * listens to the shared CarDataModel between onBeingBorn and onBeingKilled, and onBackPressed also
 * removes it. It redraws its list, title and toolbar when logging, filter, selection or favorite
 * events arrive. The inner adapter takes its ECU list from the model, and isFullLVList decides
 * which list it reads. Search text is written into the model's filters and broadcast as
 * FILTER_CHANGED. While logging for save, only a warning label is shown.
 */
package com.valvirex.iidcontrolbase.gui.lv;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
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
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class LVEcuSelectionFragment extends BaseFragment implements CarDataListener {
  private LVEcuSelectionAdapter adapter;
  
  /**
   * True only while searchViewTextChanged broadcasts FILTER_CHANGED, so notifyCar does not write
   * the filter back into the box the user is typing in.
   */
  private boolean ignoreSelf = false;
  
  /**
   * Read by the adapter's constructor and by refreshElements. It must be set through setFullLVList
   * before onCreateView for the first list to use it; a later change only takes effect on the next
   * refresh.
   */
  private boolean isFullLVList;
  
  /**
   * Starts at -1, a value no list position can have. It is set to the tapped row only on non-phone
   * models.
   */
  private int lastSelected = -1;
  
  private CustomSearchBox searchView;
  
  private ToolBarView tab;
  
  private ListView table;
  
  private TextView titleLabel;
  
  private TextView warningLabel;
  
  /**
   * This default name is replaced by a localized string in onCreateView.
   */
  public LVEcuSelectionFragment() {
    setViewName("Ecus");
    this.isFullLVList = false;
  }
  
  public boolean isFullLVList() {
    return this.isFullLVList;
  }
  
  public void setFullLVList(boolean isFullLVList) {
    this.isFullLVList = isFullLVList;
  }
  
  @Override
  public boolean backAllowed() {
    // In favorites-edit mode without full live-value access, every selected value is deselected
    // and the mode returns to logging. The loop always takes index 0, so it relies on
    // setSelected(false) dropping the value from getSelectedLiveValues(); otherwise it would not
    // end.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && !CarDataModel.getSharedInstance().hasFullLV()) {
      while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
        CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).setSelected(false);  
      CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
    } 
    // On phones this fragment navigates back itself and returns false, so the default back step is
    // not also taken.
    if (getBaseActivity().getModel() == BaseModel.PHONE) {
      getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK); 
      return false;
    } 
    return true;
  }
  
  @Override
  public BaseFragment getPreviousFragment() {
    return new LVFragment();
  }
  
  @Override
  public void notifyCar(CarEvent event) {
    // These four events can change what the list and toolbar show. They are handled only while the
    // view exists, because the refresh calls below touch views built in onCreateView.
    if (event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED)
      if (getView() != null) {
        // A filter change from elsewhere is copied into the search box. A change typed here is
        // skipped through ignoreSelf.
        if (event == CarEvent.FILTER_CHANGED && !this.ignoreSelf)
          this.searchView.setText(CarDataModel.getSharedInstance().getMainFilter()); 
        // Posted, because the logging events are sent before isLoggingForSave changes.
        getView().post(this::displayUpdate);
        // The adapter fetches a fresh list from the model before notifyDataSetChanged, so rows
        // reflect the new filter or availability.
        this.adapter.refreshElements();
        getView().invalidate();
        getView().requestLayout();
        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
      }  
    // Outside favorites-edit mode, the title shows the selected count against the limit, for
    // example 3 selected gives "... (3/N)" with N being MAX_SELECTED. The title is updated even
    // when the view is gone, but the list redraw is not.
    if (event == CarEvent.LV_SELECTION_CHANGED && CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d/%d)", getResources().getString(R.string.ecu_list_title), getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), CarDataModel.MAX_SELECTED));
      if (getView() != null) {
        getView().invalidate();
        getView().requestLayout();
        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
        setTabItems();
      } 
    } 
    if (event == CarEvent.LV_FAVORITE_ADDED || event == CarEvent.LV_FAVORITE_REMOVE) {
      // For favorite changes the title shows the selected favorite's size with no limit, for
      // example "... (4)".
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d)", getResources().getString(R.string.ecu_list_title), getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
      if (getView() != null) {
        getView().invalidate();
        getView().requestLayout();
        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
        setTabItems();
      } 
    } 
  }
  
  @Override
  public BaseBackAction onBackPressed() {
    // Order matters: the selection is cleared or logging is stopped first, then the listener is
    // removed, and only then is navigation decided. If logging for save is still active after the
    // stop request, no navigation happens and the back press is ignored.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && !CarDataModel.getSharedInstance().hasFullLV()) {
      while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
        CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).setSelected(false); 
      CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_SELECTION_CHANGED);
    } else if (CarDataModel.getSharedInstance().isLoggingForSave()) {
      CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
    } 
    CarDataModel.getSharedInstance().removeListener(this);
    if (!CarDataModel.getSharedInstance().isLoggingForSave()) {
      // On phones every selected value is toggled off through GapProtocolModel. Like the other
      // loops, this one depends on each toggle removing the head of the selected list.
      if (getBaseActivity().getModel() == BaseModel.PHONE)
        while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
          GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());  
      // The destination depends on the mode. Favorites-edit with full access goes to the main
      // selection, favorites-edit without it goes to favorite editing, and any other mode goes to
      // favorite selection.
      if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
        if (CarDataModel.getSharedInstance().hasFullLV()) {
          getBaseActivity().switchFragment(new LVMainSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else {
          getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        } 
      } else {
        getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
      } 
    } 
    // IGNORE is returned in every case, because navigation, if any, was already done above.
    return BaseBackAction.IGNORE;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setBaseActivity((BaseActivity)getActivity());
    setViewName(getResources().getString(R.string.live_value_ecus));
    LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.table = GlobalFunctions.createListView(getBaseActivity());
    // The adapter is built here, so isFullLVList is read at this point.
    this.adapter = new LVEcuSelectionAdapter(getBaseActivity());
    this.tab = GlobalFunctions.createToolBarView(getBaseActivity());
    this.titleLabel = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.TABLE_HEADER);
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d/%d)", getResources().getString(R.string.ecu_list_title), getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), CarDataModel.MAX_SELECTED));
    } else {
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d)", getResources().getString(R.string.ecu_list_title), getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
    } 
    this.warningLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.live_value_warning), LabelStyle.LARGE_CENTERED);
    this.warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.searchView = setSearchBox(getResources().getString(R.string.lv_search_placeholder));
    // A height of 0 with weight 1.0 lets the list take all the height left after the search box,
    // title and toolbar.
    this.table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
    this.table.setAdapter(this.adapter);
    // Any number of rows can be checked: one per ECU with selected values.
    this.table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    this.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped ECU becomes the model's selected ECU, which the value screen opened below
            // works on.
            if (LVEcuSelectionFragment.this.adapter.elements.get(position) != null) {
              CarDataModel.getSharedInstance().setSelectedEcu(LVEcuSelectionFragment.this.adapter.elements.get(position));
              AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
            } 
            EcuData ecuData = (EcuData)LVEcuSelectionFragment.this.adapter.getItem(position);
            // The row stays checked only if the ECU already has at least one selected value. A
            // plain tap does not check it.
            int selectedCount = LVEcuSelectionFragment.this.numberOfSelectedLVForEcu(ecuData);
            LVEcuSelectionFragment.this.table.setItemChecked(position, (selectedCount > 0));
            // The main filter is copied into the secondary filter, so the per-ECU value screen
            // opens with the same search text.
            CarDataModel.getSharedInstance().setFilter("secondaryFilter", CarDataModel.getSharedInstance().getMainFilter());
            LVEcuSelectionFragment.this.getBaseActivity().switchFragment(new LVSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            // On non-phone models the tapped position is stored and the list is redrawn at once.
            if (LVEcuSelectionFragment.this.getBaseActivity().getModel() != BaseModel.PHONE) {
              LVEcuSelectionFragment.this.lastSelected = position;
              LVEcuSelectionFragment.this.adapter.notifyDataSetChanged();
              LVEcuSelectionFragment.this.table.invalidateViews();
            } 
          }
        });
    // displayUpdate picks between the warning and the normal views. setTabItems then hides the
    // toolbar again if nothing is selected.
    displayUpdate();
    setTabItems();
    this.adapter.notifyDataSetChanged();
    this.table.invalidateViews();
    // The toolbar has a fixed height of 44 dip, converted to pixels for the device.
    this.tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
    // Toolbar buttons line up at the end edge.
    this.tab.setGravity(Gravity.END);
    mainLayout.addView(this.searchView);
    mainLayout.addView(this.titleLabel);
    mainLayout.addView(this.table);
    mainLayout.addView(this.tab);
    mainLayout.addView(this.warningLabel);
    return finalizeFragment(mainLayout);
  }
  
  @Override
  public void onBeingBorn() {
    super.onBeingBorn();
    // Registration lasts until onBeingKilled or a back press, and notifyCar may be called in
    // between.
    CarDataModel.getSharedInstance().addListener(this);
  }
  
  @Override
  public void onBeingKilled() {
    super.onBeingKilled();
    CarDataModel.getSharedInstance().removeListener(this);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Leaving favorites-edit mode on non-phone models without the user's "fullLV" flag drops every
    // selected value and returns to logging mode. This check reads the web user flag, while the
    // back handlers use hasFullLV().
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && getBaseActivity().getModel() != BaseModel.PHONE && !WebDataModel.getSharedInstance().getUser().boolForFlag("fullLV")) {
      while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
        GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());  
      CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
    } 
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Nothing is refreshed while the activity is rebooting, so views and model state are not
    // touched midway.
    if (getBaseActivity().isRebooting())
      return; 
    // Edit mode on the search box is switched off when no filter is active.
    if (CarDataModel.getSharedInstance().getMainFilter().equals(""))
      this.searchView.setEditMode(false); 
    getView().invalidate();
    getView().requestLayout();
    this.adapter.notifyDataSetChanged();
    this.table.invalidateViews();
    setTabItems();
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      // This is the same title rule as in onCreateView, recomputed because the counts may have
      // changed while paused.
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d/%d)", getResources().getString(R.string.ecu_list_title), getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), CarDataModel.MAX_SELECTED));
    } else {
      this.titleLabel.setText(String.format(Locale.getDefault(), "%s - %s (%d)", getResources().getString(R.string.ecu_list_title), getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites().size()));
    } 
    if (CarDataModel.getSharedInstance().getMainFilter().equals(""))
      this.searchView.setEditMode(false); 
    // The box always ends up showing the model's main filter, even if it was changed on another
    // screen.
    this.searchView.setText(CarDataModel.getSharedInstance().getMainFilter());
  }
  
  @Override
  public void searchViewTextChanged(String text) {
    // Both filters get the same text, so the list here and the per-ECU value list search alike.
    CarDataModel.getSharedInstance().setMainFilter(text);
    CarDataModel.getSharedInstance().setFilter("secondaryFilter", text);
    // The adapter is refreshed before the broadcast, so this list is current even though notifyCar
    // will refresh it again.
    this.adapter.refreshElements();
    // Skip echoing our own filter change back into the search box
    this.ignoreSelf = true;
    // The echo is suppressed only if this notification reaches notifyCar before ignoreSelf is
    // cleared on the next line.
    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    this.ignoreSelf = false;
  }
  
  private void displayUpdate() {
    // While logging for save, only the warning shows. GONE frees the hidden views' layout space.
    if (CarDataModel.getSharedInstance().isLoggingForSave()) {
      this.table.setVisibility(View.GONE);
      this.titleLabel.setVisibility(View.GONE);
      this.tab.setVisibility(View.GONE);
      this.searchView.setVisibility(View.GONE);
      this.warningLabel.setVisibility(View.VISIBLE);
      return;
    } 
    this.table.setVisibility(View.VISIBLE);
    this.titleLabel.setVisibility(View.VISIBLE);
    this.tab.setVisibility(View.VISIBLE);
    this.searchView.setVisibility(View.VISIBLE);
    this.warningLabel.setVisibility(View.GONE);
    // setTabItems may hide the toolbar again when no value is selected, which overrides the
    // VISIBLE set above.
    setTabItems();
  }
  
  /**
   * Counts the ECU's live values that are selected. For example, 5 values with 2 selected gives 2,
   * which the row then shows as "name (2)".
   */
  private int numberOfSelectedLVForEcu(EcuData ecuData) {
    int count = 0;
    for (int i = 0; i < ecuData.getLiveValues().size(); i++) {
      if (ecuData.getLiveValues().get(i).isSelected())
        count++; 
    } 
    return count;
  }
  
  private void resetSelection() {
    // Hides the keyboard opened from the search box.
    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Outside favorites-edit mode, each selected value is toggled off through GapProtocolModel,
    // the model is marked as cleared, and a selection change is broadcast.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
        GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity()); 
      CarDataModel.getSharedInstance().setHasClearedLVs(true);
      CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
    } else {
      // In favorites-edit mode, each selected value is deselected and removed from the selected
      // favorite, then the favorites file is saved. The loop relies on setSelected(false) removing
      // the value at index 0.
      while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
        ValueData valueData = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
        valueData.setSelected(false);
        CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(valueData);
      } 
      CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
      CarDataModel.getSharedInstance().saveFavoriteFile();
    } 
  }
  
  private void setTabItems() {
    // Buttons are rebuilt from scratch on every call, so repeated refreshes do not stack
    // duplicates.
    this.tab.removeAllButtons();
    // With no selected values the toolbar is hidden entirely, and no buttons are created.
    if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() != 0) {
      this.tab.setVisibility(View.VISIBLE);
      Button viewButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
      Button resetButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.live_value_reset), ButtonStyle.TEXT);
      Button triggerButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.trigger_string), ButtonStyle.TEXT);
      viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
              LVEcuSelectionFragment.this.viewValues();
            }
          });
      resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reset All");
              LVEcuSelectionFragment.this.resetSelection();
            }
          });
      triggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
              LVEcuSelectionFragment.this.searchView.requestLayout();
              // Opens trigger setup for the current selection, sliding in from the right.
              LVEcuSelectionFragment.this.getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
          });
      // Reset is offered only when the build supports several ECUs.
      if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS())
        this.tab.addButton(resetButton); 
      // In favorites-edit mode neither View nor Trigger is added. View is added only on phones.
      if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
        if (getBaseActivity().getModel() == BaseModel.PHONE)
          this.tab.addButton(viewButton); 
        if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0)
          this.tab.addButton(triggerButton); 
      } 
    } else {
      this.tab.setVisibility(View.GONE);
    } 
  }
  
  private void viewValues() {
    // The display fragment is put in live-viewing mode before it is shown from the bottom.
    LVDisplayFragment displayFragment = new LVDisplayFragment();
    displayFragment.setViewingLiveValues(true);
    getBaseActivity().switchFragment(displayFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
  }
  
  /**
   * Supplies one row per ECU, taking its list from the model. The list is replaced, not copied, on
   * each refresh.
   */
  private class LVEcuSelectionAdapter extends BaseAdapter {
    private final Context ctx;
    
    /**
     * Reassigned by the constructor and refreshElements. Every other method reads this list, so it
     * must not be left null.
     */
    private ArrayList<EcuData> elements = null;
    
    private LVEcuSelectionAdapter(Context context) {
      this.ctx = context;
      // The filtered full ECU list is used when isFullLVList is set; otherwise the live-value ECU
      // list is used.
      if (LVEcuSelectionFragment.this.isFullLVList) {
        this.elements = CarDataModel.getSharedInstance().getFilteredFullLVEcus();
        return;
      } 
      this.elements = CarDataModel.getSharedInstance().getEcusLV();
    }
    
    /**
     * This repeats the constructor's choice so that filter or availability changes in the model
     * reach the list.
     */
    private void refreshElements() {
      if (LVEcuSelectionFragment.this.isFullLVList) {
        this.elements = CarDataModel.getSharedInstance().getFilteredFullLVEcus();
        return;
      } 
      this.elements = CarDataModel.getSharedInstance().getEcusLV();
    }
    
    @Override
    public int getCount() {
      return this.elements.size();
    }
    
    @Override
    public Object getItem(int position) {
      return this.elements.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // Every row reports id 0. Click handling uses the position, not the id.
      return 0L;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // Recycled rows are reused, and a new double-line cell is built only when none is given.
      if (convertView == null)
        view = new CellView(this.ctx, CellViewType.DOUBLE_VERTICAL, true);
      EcuData ecuData = this.elements.get(position);
      int i = LVEcuSelectionFragment.this.numberOfSelectedLVForEcu(ecuData);
      String str;
      // Drawing a row also sets its checked state, which keeps check marks in step with the
      // selection counts. For example, 2 selected values give a checked row labelled "name (2)",
      // and 0 gives an unchecked row with the bare name.
      if (i > 0) {
        str = String.format(Locale.getDefault(), "%s (%d)", ecuData.getEcuName(), i);
        LVEcuSelectionFragment.this.table.setItemChecked(position, true);
      } else {
        str = ecuData.getEcuName();
        LVEcuSelectionFragment.this.table.setItemChecked(position, false);
      } 
      CellView cellView = (CellView)view;
      // The cell gets its position and the row count along with its labels.
      cellView.updateCell(position, getCount());
      cellView.setPrimaryLabel(str);
      // The second line shows the name of the ECU's network, as EcuNetwork.getEnumName returns it.
      String network = EcuNetwork.getEnumName(ecuData.getEcuNetwork());
      cellView.setSecondaryLabel(network);
      return view;
    }
  }
}
