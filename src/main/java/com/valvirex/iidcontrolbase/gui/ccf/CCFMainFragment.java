/*
 * Builds the car-configuration (CCF) screen: a list of fixed CCF rows followed by the user's saved
 * favorites, plus a toolbar with new-favorite, upload and export actions. On resume the fragment
 * starts a CCF scan through GapProtocolModel (task 15). When that task finishes it requests 62
 * and, while the loaded CCF is incomplete, 63, then uploads a valid snapshot. Leaving the screen
 * runs exit task 14, whose completion returns to the main menu. CarDataModel events refresh the
 * list and toolbar, and the adapter labels each row with how many values under it have been
 * changed.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteSaveData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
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
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens to three sources: car data events refresh the UI, gap protocol events drive the scan,
 * load and exit sequence, and web events are ignored.
 */
public class CCFMainFragment extends BaseFragment implements CarDataListener, GapProtocolListener, WebDataListener {

	/**
	 * isQuitting marks that the screen is being left, willForceQuit lets backAllowed skip its
	 * unsaved-change check, and isDoneLoadingCCF gates whether setTabItems shows any buttons.
	 */
	private boolean isQuitting = false, willForceQuit = false, isDoneLoadingCCF = false;
	private ListView table;
	private ToolBarView tab;
	private LVFavoriteSelectionAdapter adapter;
	/**
	 * addCount is how many fixed rows come before the favorites; incompleteRow and completeRow are
	 * the list positions of the two fixed rows, or -1 when that row is not shown.
	 */
	private int addCount, incompleteRow, completeRow;

	public CCFMainFragment() {
		setViewName("TEST");
	}

	/**
	 * Computes the row layout first, because both the adapter and the click handler read addCount,
	 * incompleteRow and completeRow.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		setViewName(getResources().getString(R.string.car_config));
		boolean isPF = CarDataModel.getSharedInstance().isPathfinderResolution();
		boolean canShowFullCCF = WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF");
		// Only one fixed row is shown on a Pathfinder-resolution tool or when the user lacks the
		// fullCCF flag; otherwise two are shown.
		addCount = (!canShowFullCCF || isPF)?1:2;
		// On a Pathfinder-resolution tool the tested row is dropped (-1); otherwise it is row 0.
		incompleteRow = (isPF)?-1:0;
		// Worked cases: Pathfinder gives addCount 1, incompleteRow -1, completeRow 0; not
		// Pathfinder with fullCCF gives 2, 0, 1; not Pathfinder without fullCCF gives 1, 0, -1.
		completeRow = (isPF)?0:(canShowFullCCF)?1:-1;

		LinearLayout master = GlobalFunctions.createVerticalLayout(getBaseActivity());
		ViewGroup.LayoutParams master_LP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		master.setLayoutParams(master_LP);

		table = GlobalFunctions.createListView(getBaseActivity());
		adapter = new LVFavoriteSelectionAdapter(getBaseActivity());
		tab = GlobalFunctions.createToolBarView(getBaseActivity());

		table = GlobalFunctions.createListView(getBaseActivity());
		table.setAdapter(adapter);
		LinearLayout.LayoutParams table_LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, .5f);
		table.setLayoutParams(table_LP);
		// Multiple-choice mode lets the adapter mark every row that holds changed values as
		// checked at the same time.
		table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// rowOffset is the number of fixed rows (addCount). Position minus rowOffset indexes
				// getCcfFavorites(), so the first row after the fixed rows is favorite 0.
				int rowOffset = addCount;
				// A position of -1 can never be clicked, so a hidden fixed row never matches and
				// its click falls through to the favorite branch.
				if (position == incompleteRow) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested CCF");
					selectTested();
				} else if (position == completeRow) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Full CCF");
					editUntestedCCF();
				} else {
					// Example with addCount 2: clicking position 3 selects favorite 1 in
					// getCcfFavorites() and opens the favorite editor on it.
					view.setSelected(true);
					adapter.refresh();
					adapter.notifyDataSetChanged();
					table.invalidateViews();
					ArrayList<FavoriteData> favorites = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites();
					if(favorites.get(position-rowOffset) != null) {
						CarDataModel.getSharedInstance().setSelectedFavorite(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().get(position-rowOffset));
					}
					// Logs whichever favorite is selected in CarDataModel, which is the previously
					// selected one if the null check above skipped the update.
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Favorite "+CarDataModel.getSharedInstance().getSelectedFavorite().getName());
					getBaseActivity().switchFragment(new CCFFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
				}
				// Sent for every click, including the fixed rows, so other listeners can react to
				// a change of row selection.
				CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_FAV_SELECTION_CHANGED);
				adapter.notifyDataSetChanged();
				table.invalidateViews();
			}
		});

		displayUpdate();
		setTabItems();
		adapter.refresh();
		adapter.notifyDataSetChanged();
		table.invalidateViews();
		LinearLayout.LayoutParams tab_LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44));
		tab.setLayoutParams(tab_LP);
		tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 5));

		master.addView(table); master.addView(tab);
		return finalizeFragment(master);
	}

	/**
	 * Decides on each resume whether the exit task already finished (leave to the main menu) or a
	 * fresh scan is needed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// While the activity is rebooting nothing is scanned or navigated.
		if (getBaseActivity().isRebooting()) {return;}
		// Task 14 is the exit request started by quitCCFMode; if it completed while this screen
		// was not in edit-favorites mode, pending changes are discarded and the screen closes.
		if ((CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES) && (GapProtocolModel.done()) && (GapProtocolModel.taskId() == 14)) {
			resetAllCCFChanges();
			// Clearing the done flag stops the same finished task from triggering this branch
			// again on the next resume.
			GapProtocolModel.setDone(false);
			isQuitting = true;
			adapter.refresh();
			adapter.notifyDataSetChanged();
			table.invalidate();
			getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		} else {
			// Every other resume starts a new scan and redraws the list and toolbar; the toolbar
			// stays empty until loading finishes.
			scanCCF();
			adapter.refresh();
			adapter.notifyDataSetChanged();
			table.invalidate();
			isQuitting = false;
			setTabItems();
		}
	}

	/**
	 * Starts the CCF read (task 15) unless the tool is in mode 3, in which case the CCF counts as
	 * already loaded and the toolbar can show at once.
	 */
	private void scanCCF() {
		if(GapProtocolModel.getCurrentToolMode() != 3) {
			if (getBaseActivity().getModel() == BaseModel.PHONE) {
				// On phones the listener is also added here, besides onBeingBorn, so events arrive
				// after returning to this screen.
				CarDataModel.getSharedInstance().addListener(this);
			}

			// Marks every ECU's CCF as out of date so the check in notifyListener only passes for
			// ECUs that this scan refreshes.
			for(int i = 0; i < CarDataModel.getSharedInstance().getEcus().size(); i++) {
				CarDataModel.getSharedInstance().getEcus().get(i).setHasUpToDateCCF(false);
			}
			GapProtocolModel.request(15, this);
			GapProtocolModel.setTaskId(15);
			// The task HUD is shown only once per scan cycle: setting scanComplete stops later
			// resumes from showing it again, and no HUD is shown while quitting.
			if (!GapProtocolModel.isScanComplete() && !isQuitting) {
				getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
				GapProtocolModel.setScanComplete(true);
			}
			// Left false until request 62/63 has loaded the CCF, so setTabItems keeps the toolbar
			// empty until then.
			isDoneLoadingCCF = false;
		} else {
			isDoneLoadingCCF = true;
		}
	}

	/**
	 * Stops save-logging only when the screen is actually being left, so pausing for a child
	 * fragment does not end logging.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(isQuitting && CarDataModel.getSharedInstance().isLoggingForSave()) {
			CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
		}
	}

	/**
	 * Registers for car events for the whole lifetime of the fragment; onBeingKilled removes the
	 * same registration.
	 */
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

	/**
	 * In view mode the framework switches back; in any other mode the screen returns to the
	 * favorite editor in edit-favorites mode and the default back action is suppressed.
	 */
	@Override
	public BaseBackAction onBackPressed() {
		if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
			isQuitting = true;
			return BaseBackAction.SWITCH_BACK;
		} else {
			CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES);
			getBaseActivity().switchFragment(new CCFFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
			return BaseBackAction.IGNORE;
		}
	}

	/**
	 * Returns true only for a forced quit; the other paths either ask first or start the exit task
	 * and return false, so navigation happens later from notifyListener or onResume.
	 */
	@Override
	public boolean backAllowed() {
		if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
			// willForceQuit is set when the scan failed or the exit task finished, so leaving then
			// needs no confirmation.
			if (willForceQuit) {
				isQuitting = true;
				if (getBaseActivity().getModel() == BaseModel.PHONE) {
					CarDataModel.getSharedInstance().removeListener(this);
				}
				return true;
			} else {
				// With unsaved changes the user must confirm; Yes discards the changes and runs
				// the exit task, No keeps the user on this screen.
				if (CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Unsaved change warning");
					CustomDialog warningDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.car_config_warning_text), null, DialogButtons.YES_NO);
					warningDialog.setPositiveButton(getResources().getString(R.string.yes_string), yes -> {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
						resetAllCCFChanges();
						quitCCFMode();
					});
					warningDialog.setNegativeButton(getResources().getString(R.string.no_string), no ->
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
					warningDialog.create();
					// isQuitting is cleared so a pause caused by the dialog does not stop
					// save-logging.
					isQuitting = false;
					return false;
				} else {
					// With no changes the exit task starts at once, but false is still returned
					// because the move to the main menu waits for task 14 to finish.
					quitCCFMode();
				}
			}
		} else {
			// Outside view mode, back goes to edit-favorites mode and this fragment stops
			// listening.
			CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES);
			getBaseActivity().switchFragment(this, BaseDestination.LEFT, BaseDirection.BACK);
			CarDataModel.getSharedInstance().removeListener(this);
		}
		return false;
	}

	@Override
	public BaseFragment getPreviousFragment() {return new MainMenuFragment();}

	/**
	 * Only events that change ECUs, faults, favorites or the selection rebuild the rows; logging
	 * and filter events just trigger a relayout; both are skipped once the view is gone.
	 */
	@Override
	public void notifyCar(CarEvent event) {
		if((event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED || event == CarEvent.CCF_FAVORITE_REMOVE || event == CarEvent.CCF_FAVORITE_ADDED || event == CarEvent.CCF_SELECTION_CHANGED) && getView() != null) {
			setTabItems();
			adapter.refresh();
			adapter.notifyDataSetChanged();
			table.invalidateViews();
		}
		if((event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED) && getView() != null) {
			getView().requestLayout();
		}
	}

	@Override
	public void notifyWeb(WebRequestData data) {}

	/**
	 * Handles the three stages: the task 15 scan, the 62/63 CCF load and the task 14 exit.
	 */
	@Override
	public void notifyListener(GapQueryData data) {
		if(data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
			// Task 15 is the scan started by scanCCF; its done flag is cleared so onResume does
			// not act on it.
			if(GapProtocolModel.taskId() == 15) {
				GapProtocolModel.setDone(false);
				if(GapProtocolModel.success()) {
					boolean hasMissingCCFValues = false;
					// One ECU without an up-to-date CCF is enough to reject the whole scan.
					for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
						if (!CarDataModel.getSharedInstance().getEcusCCF().get(i).isHasUpToDateCCF()) {
							hasMissingCCFValues = true;
							break;
						}
					}
					// Missing values show a dialog that cannot be dismissed by back or by touching
					// outside; its only button runs the exit task.
					if (hasMissingCCFValues) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Missing CCF value dialog");
						CustomDialog expDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.car_config_error_text), null, DialogButtons.CONTINUE);
						expDialog.setPositiveButton(getResources().getString(R.string.ok_string), ok -> {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							quitCCFMode();
						});
						expDialog.setCancelableOnBack(false);
						expDialog.setCancelableOnTouchOutside(false);
						expDialog.create();
					} else {
						// A loading dialog that cannot be cancelled stays up while the CCF is read
						// with request 62.
						CustomDialog hud = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.loading_string), DialogButtons.NONE);
						hud.setCancelableOnBack(false);
						hud.setCancelableOnTouchOutside(false);
						hud.create();
						GapProtocolModel.setTaskId(62);
						GapProtocolModel.request(62, this);
					}
				} else {
					// A failed scan resets the tool mode to 0, drops any pending changes and
					// leaves at once without the unsaved-change prompt.
					willForceQuit = true;
					isQuitting = true;
					GapProtocolModel.setCurrentToolMode(0);
					resetAllCCFChanges();
					getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
				}
			}
			// Exit task finished: same forced return to the main menu as a failed scan, with
			// changes discarded.
			if(GapProtocolModel.taskId() == 14) {
				willForceQuit = true;
				isQuitting = true;
				GapProtocolModel.setDone(false);
				resetAllCCFChanges();
				getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
			}
		}

		// Request 62 starts the CCF load and 63 continues it; each completed step lands here until
		// the CCF reports itself complete.
		if(data.getQueryState() == GapQueryData.QUERY_STATE_DONE && (data.getRequest() == 62 || data.getRequest() == 63)) {
			CCFData masterData = CarDataModel.getSharedInstance().getCurrentCCF();
			// With no CCF available the response listener is notified with code 6 and the toolbar
			// is released, so the screen does not stay blocked.
			if (masterData == null) {
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
				isDoneLoadingCCF = true;
				setTabItems();
				return;
			}
			// An incomplete CCF sends request 63 and waits for its completion to come back here; a
			// complete one ends loading whether or not it is valid.
			if (masterData.isCompleteCCF()) {
				if (masterData.isValidCCF()) {
					// Calls getConfig for every full-CCF value so the full CCF ECU reflects
					// masterData before the snapshot is logged and sent (a tool without assembly
					// resolution has no full CCF ECU).
					if (CarDataModel.getSharedInstance().getFullCCFEcu() != null) {
						for (ValueData value : CarDataModel.getSharedInstance().getFullCCFEcu().getConfigs()) {
							masterData.getConfig(value);
						}
					}
					// The snapshot is kept in the CCF log list before the upload request is sent.
					CarDataModel.getSharedInstance().getCcfLogs().add(masterData);
					HashMap<String, String> post = new HashMap<>();
					// Locale.CANADA fixes the digit format, so uid and checksum are sent as plain
					// ASCII digits whatever the user's locale is.
					post.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
					post.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
					post.put("checksum", String.format(Locale.CANADA, "%d", masterData.getChecksum()));
					post.put("data", masterData.toBase64());
					// The upload is a silent request with this fragment as listener; notifyWeb
					// ignores the reply.
					WebDataModel.getSharedInstance().requestCommand("appUploadCCF", WebEvent.WEB_GOT_REGISTRATION, masterData, post, this).setSilentRequest(true);
				}
				// Notifies the response listener with code 6 and clears the done flag, whether or
				// not the snapshot was uploaded.
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
				GapProtocolModel.setDone(false);
				isDoneLoadingCCF = true;
				setTabItems();
			} else {
				GapProtocolModel.request(63, this);
			}
		}
		// A failed 62 or 63 step notifies the response listener with the same code 6 as a finished
		// load, but leaves isDoneLoadingCCF unchanged.
		if(data.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
			if(data.getRequest() == 62 || data.getRequest() == 63) {
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
			}
		}
	}

	/**
	 * Opens the selection screen on the full CCF ECU; on phones isQuitting is cleared so the pause
	 * caused by the switch does not stop save-logging.
	 */
	private void editUntestedCCF() {
		if(getBaseActivity().getModel() == BaseModel.PHONE) {
			isQuitting = false;
		}
		CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getFullCCFEcu());
		getBaseActivity().switchFragment(new CCFSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
	}

	/**
	 * Asks for a name and then creates a favorite, but only when at least two CCF perma values
	 * exist; with fewer, a firmware warning is shown and nothing is created.
	 */
	private void newFavorite() {
		if(CarDataModel.getSharedInstance().getCcfPermaValues().size() < 2) {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Warning outdated firmware");
			CustomDialog inst = new CustomDialog(getBaseActivity(), getResources().getString(R.string.device_connection_bad_firmware_title), getResources().getString(R.string.favorite_unavailable_title), null, DialogButtons.CONTINUE);
			inst.setPositiveButton(getResources().getString(R.string.ok_string), ok -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
			inst.create();
			return;
		}
		AppLogging.log(AppLogging.LOG_GUI, 1, "Warning new favorite name");
		final EditText editHint = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.favorite_name_hint), EditTextStyle.Dialog);
		// Prefills the next number: with 3 favorites the text is the favorite label followed by "
		// #4", fully selected so typing replaces it.
		editHint.setText(String.format("%s #%d", getResources().getString(R.string.favorite_string), CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().size()+1));
		editHint.setSelection(0, editHint.getText().length());
		CustomDialog dia = new CustomDialog(getBaseActivity(), getResources().getString(R.string.ccf_favorite_add_title), getResources().getString(R.string.ccf_favorite_add_message), editHint, DialogButtons.CONTINUE_ABORT);
		dia.setPositiveButton(getResources().getString(R.string.ok_string), ok -> {
			FavoriteData newFavorite = new FavoriteData();
			newFavorite.setName(editHint.getText().toString());
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK; named list "+newFavorite.getName());
			// An emptied field falls back to the same numbered default name.
			if(newFavorite.getName().isEmpty()) {
				newFavorite.setName(String.format("%s #%d", getResources().getString(R.string.favorite_string), CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().size()+1));
			}
			CarDataModel.getSharedInstance().setSelectedFavorite(newFavorite);
			// The new favorite is selected, appended, saved and announced before the editor opens,
			// so the editor sees it in the favorite file.
			CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().add(newFavorite);
			CarDataModel.getSharedInstance().saveFavoriteFile();
			notifyCar(CarEvent.CCF_FAVORITE_ADDED);
			getBaseActivity().switchFragment(new CCFFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
		});
		dia.setNegativeButton(getResources().getString(R.string.cancel_string), cancel ->
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		dia.create();
	}

	/**
	 * In view mode the selected favorite is cleared before the tested CCF ECU screen opens.
	 */
	private void selectTested() {
		if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
			CarDataModel.getSharedInstance().setSelectedFavorite(null);
		}
		getBaseActivity().switchFragment(new CCFEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
	}

	/**
	 * Builds a plain-text report and hands it to an email chooser: header lines, then each CCF ECU
	 * with every config name and state, then the full CCF values when they can be exported.
	 */
	private void exportCCF() {
		StringBuilder body = new StringBuilder("");
		// The VIN line is left out when the user has asked for VINs to be hidden; the subject
		// below follows the same rule.
		if (!GlobalFunctions.userWantsVINHidden()) {
			body.append(String.format(Locale.getDefault(),"%s %s\n", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin() ));
		}
		body.append(String.format(Locale.getDefault(),"%s %s\n", getResources().getString(R.string.email_content_model), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName()));
		body.append(String.format(Locale.getDefault(),"%s %s\n", getResources().getString(R.string.email_content_vehicle), CarDataModel.getSharedInstance().getFaultsDate()));
		body.append(String.format(Locale.getDefault(),"%s - %s\n\n\n", GlobalFunctions.customSettings.FULL_APP_NAME(),  CarDataModel.getSharedInstance().getDeviceFirmName(getBaseActivity())));
		for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
			EcuData ecu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
			body.append(String.format(Locale.getDefault(),"%s\n\n", ecu.getEcuName()));
			for (int j = 0; j < ecu.getConfigs().size(); j++) {
				ValueData value = ecu.getConfigs().get(j);
				body.append(String.format(Locale.getDefault(),"%s\n", value.getName()));
				// Each value is reported by the state matching the first entry of its current
				// value list.
				body.append(String.format(Locale.getDefault(),"%s\n\n", value.stateForValue(value.getCurrentValue().get(0)).getStateName()));
			}
			body.append("\n");
		}
		// The full CCF section only lists values that the loaded master CCF reports as used.
		if(canExportFullCCF()) {
			EcuData ecu = CarDataModel.getSharedInstance().getFullCCFEcu();
			body.append(String.format(Locale.getDefault(),"%s\n\n", ecu.getEcuName()));
			CCFData masterData = CarDataModel.getSharedInstance().getCurrentCCF();
			for (ValueData value : ecu.getConfigs()) {
				if(!masterData.checkIfValueIsUsed(value)) {continue;}
				body.append(String.format(Locale.getDefault(),"%s\n", value.getName()));
				body.append(String.format(Locale.getDefault(),"%s\n\n", value.stateForValue(value.getCurrentValue().get(0)).getStateName()));
			}
			body.append("\n");
		}
		Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		i.setType("text/plain");
		if (!GlobalFunctions.userWantsVINHidden()) {
			i.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.general_CCF), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
		} else {
			i.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_subject_fault)));
		}
		i.putExtra(Intent.EXTRA_TEXT, body.toString());
		i.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));

		// A device without any app able to take the send intent gets a short toast instead of a
		// crash.
		try {
			//start email intent
			startActivity(Intent.createChooser(i, getResources().getString(R.string.email_chooser)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the toolbar from scratch on each call, so old buttons and listeners never pile up.
	 */
	private void setTabItems(){
		tab.removeAllButtons();
		// Before the CCF has loaded the toolbar is left empty.
		if(!isDoneLoadingCCF) {return;}
		boolean hasExportableCCF = false;
		// The toolbar is hidden only in edit-favorites-list mode.
		if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
			tab.setVisibility(View.GONE);
		} else {
			tab.setVisibility(View.VISIBLE);
		}

		int image = R.drawable.ic_action_email;
		if (GlobalFunctions.useLightDisplayMode()) {
			image = R.drawable.ic_action_email_light;
		}
		int PLI = GlobalFunctions.getDIP(getBaseActivity(), 6);
		View tabFiller = GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
		Button newButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.ccf_favorite_add_title), ButtonStyle.TEXT);
		Button uploadButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.car_configs_upload_button), ButtonStyle.TEXT);
		PaddedButton exportButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), image);
		exportButton.setImagePadding(PLI, PLI, PLI, PLI);
		// Export is possible when any CCF ECU exists or the full CCF can be exported.
		if (CarDataModel.getSharedInstance().getEcusCCF().size() != 0 || canExportFullCCF()) {
			hasExportableCCF = true;
		}
		// The 44 dp filler is added only together with the 44 dp export button, keeping the text
		// buttons between them centered.
		if(hasExportableCCF) {
			tab.addView(tabFiller, new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
		}
		tab.addButton(newButton);
		// The upload button only appears when some CCF value has been changed.
		if(CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0) {
			tab.addButton(uploadButton);
		}
		if(hasExportableCCF) {
			tab.addView(exportButton, new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
		}

		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed New Favorite");
				newFavorite();
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload changes");
				isQuitting = false;
				// On layouts other than phone an empty BaseFragment is switched in at the bottom
				// before the upload screen opens.
				if(getBaseActivity().getModel() != BaseModel.PHONE) {
					getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
				}
				getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
			}
		});

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export CCF");
				exportCCF();
			}
		});

		// Clearing the animation keeps the rebuilt toolbar from replaying a pending animation.
		tab.setAnimation(null);
	}

	private void displayUpdate() {
		table.setVisibility(View.VISIBLE);
		tab.setVisibility(View.VISIBLE);
	}

	/**
	 * Discards pending edits by writing the same wanted value, -123456 with 0, into every config
	 * of every CCF ECU; the full CCF ECU is not touched here.
	 */
	private void resetAllCCFChanges() {
		for (EcuData ecu : CarDataModel.getSharedInstance().getEcusCCF()) {
			for (ValueData value : ecu.getConfigs()) {
				value.setWantedValue(-123456, 0);
			}
		}
	}

	/**
	 * Starts exit task 14; listening stops first, so later car events no longer refresh this
	 * screen while it closes.
	 */
	private void quitCCFMode() {
		CarDataModel.getSharedInstance().removeListener(CCFMainFragment.this);
		// The HUD uses the task mode with 1000 and the exit title, and this fragment receives task
		// 14's completion.
		getBaseActivity().showHUDWithMode(HUDMode.TASK, 1000, CCFMainFragment.this);
		GapProtocolModel.getSingleton().setTitleString(getString(R.string.ccf_exiting_ccf));
		GapProtocolModel.setTaskId(14);
		GapProtocolModel.request(14, this);
	}

	/**
	 * Counts how many of a favorite's entries point to a value that has changed, looking each up
	 * by the base64 ID of its perma entry.
	 */
	private int numberOfSelecteCCFForFav(FavoriteData f) {
		int total = 0;
		for(FavoriteSaveData ccfFav : f.getFavorites()) {
			String ccfKey = ccfFav.getPerma().generateBase64ID();

			ValueData value = null;
			// Category 1 only looks in the CCF perma values, category 2 only in the full-CCF perma
			// values, and category 0 tries the first and falls back to the second.
			if (ccfFav.getCategory() == 1 || ccfFav.getCategory() == 0) {
				value = CarDataModel.getSharedInstance().getCcfPermaValues().get(ccfKey);
			}
			if (ccfFav.getCategory() == 2 || (ccfFav.getCategory() == 0 && value == null)) {
				value = CarDataModel.getSharedInstance().getCcfFullPermaValues().get(ccfKey);
			}
			// Entries whose value is found in neither map are not counted; example: three entries,
			// one changed, one unchanged, one not found, gives 1.
			if (value != null && value.isValueChanged()) {total++;}
		}
		return total;
	}

	/**
	 * True only when a full CCF ECU with at least one config exists and a valid master CCF is
	 * loaded.
	 */
	private boolean canExportFullCCF() {
		EcuData ecu = CarDataModel.getSharedInstance().getFullCCFEcu();
		CCFData masterData = CarDataModel.getSharedInstance().getCurrentCCF();
		return ecu != null && ecu.getConfigs().size() != 0 && masterData != null && masterData.isValidCCF();
	}

	/**
	 * Supplies the rows: the fixed CCF rows first, in the same order and positions as
	 * incompleteRow and completeRow, then the favorites.
	 */
	private class LVFavoriteSelectionAdapter extends BaseAdapter {

		private ArrayList<FavoriteData> elements;
		private final Context ctx;

		private LVFavoriteSelectionAdapter(Context context) {
			ctx = context;
			refresh();
		}

		/**
		 * Rebuilds the row list from current state on each call, so it must run before
		 * notifyDataSetChanged for a change to show.
		 */
		public void refresh() {
			elements = new ArrayList<>();
			FavoriteData testedCCF = new FavoriteData();
			testedCCF.setName(getResources().getString(R.string.ccf_edit_title));
			FavoriteData fullCCF = new FavoriteData();
			fullCCF.setName(getResources().getString(R.string.ccf_edit_all_title));
			// A fixed row is included only when its position is not -1, which keeps the row
			// indices matching the list positions.
			if(incompleteRow != -1) {
				elements.add(testedCCF);
			}
			if(completeRow != -1) {
				elements.add(fullCCF);
			}
			// Favorites are listed only outside edit-favorites-list mode and when more than two
			// CCF perma values exist.
			if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST && CarDataModel.getSharedInstance().getCcfPermaValues().size() > 2) {
				elements.addAll(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites());
			}
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are reused CellViews, and each draw also sets the list's checked state from the
		 * changed count.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			View root = view;
			if(root == null) {
				root = new CellView(ctx, CellViewType.SINGLE, true);
			}

			FavoriteData fav = elements.get(position);
			((CellView) root).setDisplayingRightView(true);
			((CellView) root).updateCell(position, getCount());
			// Example: a favorite with 2 changed values shows its name followed by " (2)" and is
			// checked; with 0 it shows the plain name and is unchecked.
			int selectedCount = getSelectedCountForChild(position);

			if(selectedCount > 0) {
				((CellView) root).setPrimaryLabel(String.format(Locale.getDefault(), "%s (%d)", fav.getName(), selectedCount));
				table.setItemChecked(position, true);
			} else {
				((CellView) root).setPrimaryLabel(fav.getName());
				table.setItemChecked(position, false);
			}

			return root;
		}

		/**
		 * Gives the changed-value count for a row: the sum over every CCF ECU for the tested row,
		 * the full CCF ECU's own count for the full row, and the favorite's own count for any
		 * other row.
		 */
		private int getSelectedCountForChild(int position) {
			FavoriteData fav = elements.get(position);
			int changedCount = 0;
			// The sum is only kept for the tested row; the checks below replace it for every other
			// position.
			for(EcuData ecu : CarDataModel.getSharedInstance().getEcusCCF()) {
				changedCount += CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(ecu);
			}

			if(position != incompleteRow) {
				if(position == completeRow) {
					changedCount = CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(CarDataModel.getSharedInstance().getFullCCFEcu());
				} else {
					changedCount = numberOfSelecteCCFForFav(fav);
				}
			}

			return changedCount;
		}

	}
}
