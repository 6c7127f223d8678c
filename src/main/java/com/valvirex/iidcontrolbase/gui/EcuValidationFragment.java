/*
 * Lists the vehicle's ECUs with their validation state. In edit mode the user can validate one ECU
 * by tapping its row, or all of them with the toolbar button; both send request 41 through
 * GapProtocolModel. Results come back through three callbacks: notifyListener shows the task HUD
 * once the request is done, notifyCar handles the rescan result, and notifyEcuValidationEnded
 * either closes the HUD or returns to the caller. The state numbers live on the model's own
 * EcuData objects, which getView reads and partly rewrites, and every change is followed by
 * notifyDataSetChanged plus invalidateViews. editMode must be set before onCreateView, which reads
 * it to choose the list and to build the toolbar and the file manager.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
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

import java.util.ArrayList;

public class EcuValidationFragment extends BaseFragment implements FileLoadingInterface, GapProtocolListener, CarDataListener
{
	/**
	 * Holds the same EcuData references as CarDataModel's list, so states written here also change
	 * the model's ECUs.
	 */
	private ArrayList<EcuData> ecus;
	private EcuValidationAdapter adapter;
	private ListView tableView;
	private ToolBarView tab;
	/**
	 * Set when validation ends before the first onResume; onResume then replays
	 * notifyEcuValidationEnded.
	 */
	private boolean mustLeaveNow = false;
	/**
	 * Becomes true at the first onResume and is checked by notifyEcuValidationEnded.
	 */
	private boolean isReady = false;
	private boolean editMode = false;
	/**
	 * Keeps the task HUD from being shown twice; cleared after the response-6 notification is
	 * sent.
	 */
	private boolean isShowingHUD = false;
	/**
	 * True after a row tap and false after Validate all. It decides whether a rescan resolves
	 * files for the selected ECU only, and whether notifyDownloadFilesLeft just refreshes.
	 */
	private boolean isValidatingSingleEcu = false;
	
	/**
	 * Set to true just before leaving after a finished validation outside edit mode; read from
	 * outside through isCanReturn.
	 */
	private boolean canReturn;
	/**
	 * When set, onResume disables the list and backAllowed returns false.
	 */
	private boolean visualLocked;
	
	/**
	 * Created only in edit mode and null otherwise, which notifyCar checks before using it.
	 */
	private FileLoadingManager fileManager;
	
	public boolean isVisualLocked ()
	{
		return visualLocked;
	}
	
	public void setVisualLocked (boolean newState)
	{
		visualLocked = newState;
	}
	
	public boolean isCanReturn ()
	{
		return canReturn;
	}

	public void setCanReturn (boolean canReturn)
	{
		this.canReturn = canReturn;
	}
	
	/**
	 * onCreateView replaces ecus with a new list, so a list given here only lasts if it is set
	 * after the view is built.
	 */
	public void setEcus (ArrayList<EcuData> ecus)
	{
		this.ecus = ecus;
	}

	public void setEditMode (boolean newValue)
	{
		editMode = newValue;
	}

	@Override
	public void requestAuthWithMode(int mode) { }

	@Override
	public void notifyListener(GapQueryData data)
	{
		// Show the task HUD once the ECU validation request (41) reports state 3
		if (data.getQueryState() == GapQueryData.QUERY_STATE_DONE && data.getRequest() == 41 && !isShowingHUD)
		{
			getBaseActivity().showHUDWithMode (HUDMode.TASK, this);
			isShowingHUD = true;
		}
	}

	@Override
	public void notifyCar (CarEvent event)
	{
		if (event == CarEvent.RESCAN_DONE)
		{
			// With pathfinder resolution, the file manager resolves files for the selected ECU
			// after a single-ECU validation, or for all ECUs (null) after a full one.
			if (CarDataModel.getSharedInstance().isPathfinderResolution())
			{
				if (fileManager != null)
				{
					if (isValidatingSingleEcu)
						fileManager.resolveEcu(CarDataModel.getSharedInstance().getSelectedEcu());
					else
						fileManager.resolveEcu(null);
				}
				
				if (isShowingHUD)
				{
					// Sends response 6 to the static listener, then puts up a loading dialog that
					// neither back nor an outside touch can cancel.
					GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
					
					CustomDialog loadingDialog = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.loading_string), DialogButtons.NONE);
					loadingDialog.setCancelableOnBack(false);
					loadingDialog.setCancelableOnTouchOutside(false);
					loadingDialog.create();
				}
			}
			else
			{
				// Without pathfinder resolution each ECU is marked from its fitted flag alone:
				// fitted gives 5 (the validated label), not fitted gives 3 (the no-response
				// label).
				for (EcuData ecu : ecus)
				{
					if (ecu.isFitted())
						ecu.setValidationState (5);
					else
						ecu.setValidationState (3);
				}
				
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
				isShowingHUD = false;

				// The adapter ignores observer registration, so notifyDataSetChanged alone reaches
				// no observer; invalidateViews makes the list rebind every visible row.
				adapter.notifyDataSetChanged();
				tableView.invalidateViews();
			}
		}
	}

	@Override
	public void newStateForStep(int step, int newState) { }

	/**
	 * The FileLoadingInterface dialog callbacks below do nothing on this screen;
	 * createAlertDialog_NameVehicle answers true.
	 */
	@Override
	public void createCustomDialog_NoInternet() { }
	
	@Override
	public void createAlertDialog_InBootloader() { }

	@Override
	public void createAlertDialog_BadTool() { }

	@Override
	public void createAlertDialog_FailedLocateFiles() { }

	@Override
	public void createAlertDialog_WrongVersion (String fileVersion, String newVersion, SpannableString fullMessage) { }

	@Override
	public void createAlertDialog_LoadingError() { }

	@Override
	public boolean createAlertDialog_NameVehicle ()
	{
		return true;
	}

	@Override
	public void createAlertDialog_InvalidState() { }

	@Override
	public void createCustomDialog_ToolBound (String toolSerial) { }

	@Override
	public void createTaskDialog (GapProtocolListener listener) { }

	@Override
	public void notifyEcuValidationStarted() { }
	
	@Override
	public void notifyEcuValidationEnded ()
	{
		// Called before the first onResume: the flag is remembered so that onResume finishes the
		// work once the view is live.
		if (!isReady)
		{
			mustLeaveNow = true;
			return;
		}
		
		// Edit mode stays on this screen and only refreshes the rows; otherwise the fragment
		// returns to its caller, replacing itself.
		if (editMode)
		{
			if (isShowingHUD)
			{
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
				isShowingHUD = false;
			}

			adapter.notifyDataSetChanged();
			tableView.invalidateViews();
		}
		else
		{
			canReturn = true;
			getBaseActivity().switchFragment (getCaller(), getReturnDestination(), BaseDirection.REPLACE);
		}
	}

	/**
	 * Renders each ECU as a two-line cell, with the name on top and the state below as a coloured
	 * label. It has no item objects or ids; getView reads ecus directly by position.
	 */
	private class EcuValidationAdapter extends BaseAdapter
	{
		private final Context ctx;
		
		private EcuValidationAdapter (Context context)
		{
			ctx = context;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public int getCount()
		{
			return ecus.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = new CellView (ctx, CellViewType.DOUBLE_VERTICAL, true);
			
			EcuData item = ecus.get (position);
			CellView view = ((CellView)convertView);
			view.setPrimaryLabel (item.getEcuName());
			
			// A not-fitted ECU is forced to state 3 on every redraw unless a validation is pending
			// (state 2), so a tapped row keeps showing pending.
			if (!item.isFitted() && item.getValidationState() != 2)
				item.setValidationState (3);
			
			// Colour mapping: 3 is negative; 1, 2 and 4 are warnings; 5 is positive; any other
			// value gets an empty label in the standard colour.
			switch (item.getValidationState())
			{
				case 3:
					view.setSecondaryLabel (getResources().getString(R.string.validate_no_response), LabelColor.NEGATIVE);
					break;
				case 1:
					view.setSecondaryLabel (getResources().getString(R.string.validate_not_validated), LabelColor.WARNING);
					break;
				case 2:
					view.setSecondaryLabel (getResources().getString(R.string.validate_pending), LabelColor.WARNING);
					break;
				case 4:
					view.setSecondaryLabel (getResources().getString(R.string.validate_unknown_ecu), LabelColor.WARNING);
					break;
				case 5:
					view.setSecondaryLabel (getResources().getString(R.string.validate_validated), LabelColor.POSITIVE);
					break;
				default:
					view.setSecondaryLabel ("", LabelColor.STANDARD);
					break;
			}
			
			view.updateCell (position, getCount());
			return convertView;
		}

		@Override
		public int getItemViewType (int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			return (getCount() == 0);
		}

		/**
		 * Left empty, so the ListView never registers an observer; every notifyDataSetChanged in
		 * this class is paired with invalidateViews.
		 */
		@Override
		public void registerDataSetObserver (DataSetObserver observer) { }

		@Override
		public void unregisterDataSetObserver (DataSetObserver observer) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		// Edit mode lists the ECUs at model indexes from the offset up to offset+count-1; for
		// example, offset 2 with count 3 takes indexes 2, 3 and 4.
		final int jobStartId = CarDataModel.getSharedInstance().getEcuOffset();
		final int jobEndId = jobStartId + CarDataModel.getSharedInstance().getEcuCount();
		setBaseActivity((BaseActivity)getActivity());
		setViewName (getResources().getString(R.string.ecu_validation_string));
		ecus = new ArrayList<EcuData>();
		
		// Only edit mode gets a file manager. Without pathfinder resolution its states are preset
		// from the fitted flag; with it, they stay as the model has them.
		if (editMode)
		{
			fileManager = new FileLoadingManager();
			fileManager.setDelegate (this);
			
			for (int k = jobStartId; k < jobEndId; k++)
			{
				EcuData ecu = CarDataModel.getSharedInstance().getEcus().get (k);
				
				if (!CarDataModel.getSharedInstance().isPathfinderResolution())
				{
					if (ecu.isFitted())
						ecu.setValidationState (5);
					else
						ecu.setValidationState (3);
				}
				
				ecus.add (ecu);
			}
		}
		else
		{
			// Outside edit mode only fitted ECUs are listed, and their states are left untouched.
			for (EcuData ecu : CarDataModel.getSharedInstance().getEcus())
				if (ecu.isFitted())
					ecus.add (ecu);
		}

		LinearLayout rootView = GlobalFunctions.createVerticalLayout(getActivity());
		rootView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		adapter = new EcuValidationAdapter (getActivity());
		
		tableView = GlobalFunctions.createListView (getBaseActivity());
		tableView.setAdapter (adapter);
		tableView.setDrawSelectorOnTop (false);
		// Height 0 with weight 0.5 lets the list share the vertical space with the toolbar that
		// edit mode adds below it.
		tableView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
		tableView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3)
			{
				// Taps act only in edit mode. The ECU becomes the model's selected ECU, is marked
				// pending (2) and gets its own request 41; notifyCar later resolves files for it
				// alone.
				if (editMode)
				{
					EcuData item = ecus.get (position);
					CarDataModel.getSharedInstance().setSelectedEcu (item);
					isValidatingSingleEcu = true;

					AppLogging.log(AppLogging.LOG_GUI, 1, String.format("Pressed Cell %s", item.getEcuName()));
					item.setValidationState (2);
					GapProtocolModel.ecuRequest (41, item.getEcuId(), (EcuValidationFragment) getThis());
					GapProtocolModel.setTaskId (41);
					
					EcuValidationFragment.this.adapter.notifyDataSetChanged();
					tableView.invalidateViews();
				}
			}
		});
		rootView.addView (tableView);
		
		if (editMode)
		{
			tab = GlobalFunctions.createToolBarView (getBaseActivity());
			rootView.addView (tab);
		}
		
		return finalizeFragment (rootView);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The listener is added here and removed in onPause, so car events arrive only while the
		// fragment is resumed.
		CarDataModel.getSharedInstance().addListener (this);
		isReady = true;
		
		if (mustLeaveNow)
			notifyEcuValidationEnded();
		
		if (visualLocked)
			tableView.setEnabled (false);
		
		// setTabItems clears the toolbar first, so repeated resumes do not stack buttons.
		if (editMode)
			setTabItems();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CarDataModel.getSharedInstance().removeListener (this);
	}

	@Override
	public BaseBackAction onBackPressed()
	{
		// Back is handled here and IGNORE is always returned; while visually locked, a back press
		// does nothing at all.
		if (backAllowed())
			getBaseActivity().switchFragment (getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);

		return BaseBackAction.IGNORE;
	}

	@Override
	public boolean backAllowed()
	{
		return !visualLocked;
	}

	@Override
	public void notifyDownloadFilesLeft ()
	{
		// During a single-ECU validation, any file progress just refreshes the rows.
		if (editMode && isValidatingSingleEcu)
		{
			adapter.notifyDataSetChanged();
			tableView.invalidateViews();
			return;
		}
		
		boolean mustPerform = false;
		int j = -1;
		int targetPosition;
		
		// j stops at the first ECU still in state 1; if there is none, mustPerform stays false and
		// nothing is refreshed.
		for (EcuData ecu : ecus)
		{
			++j;
			final int state = ecu.getValidationState();
			
			if (state == 1)
			{
				mustPerform = true;
				break;
			}
		}
		
		// Scroll to the row after the first one still waiting, if there is one
		targetPosition = j + 1;
		// Example with 4 ECUs: a first waiting ECU at index 1 scrolls to 2; at index 3, 4 is past
		// the end, so it scrolls to 3.
		if (targetPosition >= ecus.size())
			targetPosition = j;
		
		if (!mustPerform)
			return;
		
		adapter.notifyDataSetChanged();
		tableView.invalidateViews();
		tableView.smoothScrollToPosition (targetPosition);
	}
	
	/**
	 * Marks every listed ECU as not validated (1), then sends one request 41 with 255 in place of
	 * an ECU id. It also clears single-ECU mode, so a later rescan resolves files for all ECUs.
	 */
	private void scanEcus()
	{
		for (EcuData ecu : ecus)
			ecu.setValidationState (1);
		
		isValidatingSingleEcu = false;
		CarDataModel.getSharedInstance().shouldWarnEcuInfo = true;
		GapProtocolModel.ecuRequest (41, 255, this);
		GapProtocolModel.setTaskId (41);
	}

	/**
	 * The login and progress callbacks below are empty or return null, 0 or false.
	 */
	@Override
	public LoginOptions getLoginOptions ()
	{
		return null;
	}

	@Override
	public void setProgressBarLabel (String label) { }

	@Override
	public void setProgressBarValue (float value) { }

	@Override
	public int getProgressBarValue ()
	{
		return 0;
	}

	@Override
	public void switchToRegistration () { }

	@Override
	public void switchToCodeConfirmation () { }

	@Override
	public void askRegistration (boolean firstTry) { }

	@Override
	public void askCodeConfirmation (boolean firstTry) { }
	
	@Override
	public void setRetryingRegistration (boolean isRetrying) { }

	@Override
	public boolean isRetryingRegistration ()
	{
		return false;
	}
	
	@Override
	public void setRetryingCodeConfirmation (boolean isRetrying) { }

	@Override
	public boolean isRetryingCodeConfirmation ()
	{
		return false;
	}
	
	private void setTabItems ()
	{
		tab.removeAllButtons();
		
		Button validateAll = GlobalFunctions.createButton (getBaseActivity(), getResources().getString(R.string.validate_all), ButtonStyle.TEXT);
		validateAll.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				scanEcus();
			}
		});
		
		tab.addButton (validateAll);
	}

	@Override
	public void finishLoading () { }
}
