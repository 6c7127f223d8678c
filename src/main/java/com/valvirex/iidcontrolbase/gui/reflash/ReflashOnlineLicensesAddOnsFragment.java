/*
 * Lists the add-ons in availableAddOns and lets the user toggle each one. Turning an add-on on
 * shows its language-specific warning when it has one. Continue copies every used add-on into
 * selectedLicense.options and selectedLicense.unvalidatedAddOns, then opens
 * ReflashOnlineLicenseEditFragment with this fragment as its caller. When the fragment resumes
 * after the license has been validated further on, it returns to its own caller after a short
 * delay; otherwise it prunes options whose objectId is zero or less and redraws the list. Backing
 * out is refused while the license requires regeneration.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;

import java.util.ArrayList;
import java.util.Locale;

public class ReflashOnlineLicensesAddOnsFragment extends BaseFragment {

	public LicenseObject selectedLicense;
	/**
	 * Rows map to this list by position, and the used flags are stored on these objects, so
	 * selections survive row rebuilding. It must be set before the view is created.
	 */
	public ArrayList<LicenseAddOnObject> availableAddOns;
	private ListView table;
	private ReflashLicenseAddOnsAdapter adapter;
	private ToolBarView tab;

	/**
	 * Kept so a pending return can be cancelled before a new one is scheduled. This means at most
	 * one delayed switch is queued at a time.
	 */
	private Handler backHandler = null;
	private final Runnable backRunnable = new Runnable() {
		@Override
		public void run() {
			// Switches back without animation and does not call backAllowed, so the requiresRegen
			// block does not apply to this path.
			getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
		}
	};

	public ReflashOnlineLicensesAddOnsFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setBaseActivity((BaseActivity) getActivity());

		setViewName(getResources().getString(R.string.addon_title));
		
		LinearLayout topLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
    	topLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

    	adapter = new ReflashLicenseAddOnsAdapter(getBaseActivity());
		
    	table = GlobalFunctions.createListView(getActivity());
    	table.setAdapter(adapter);
		table.setDrawSelectorOnTop(false);
		// Zero height with a weight lets the list fill the space that the fixed-height toolbar
		// leaves.
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.5f));
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

                LicenseAddOnObject addOn = availableAddOns.get(position);
                // Toggles the flag on the shared add-on object; licenseChosen later reads this
                // flag to decide which add-ons are sent on.
                addOn.used = !addOn.used;

				adapter.notifyDataSetChanged();
				// The adapter ignores observer registration, so notifyDataSetChanged reaches no
				// list. invalidateViews is what actually redraws the rows.
				table.invalidateViews();

                //If this add-on has a language-specific warning, pop a dialog to confirm this selection (use only if it's true! don't bother the user if there's no problem)
                if (addOn.used && addOn.getLanguageWarning() != null && !addOn.getLanguageWarning().equalsIgnoreCase("")) {

					AppLogging.log(16, 1, "Add on warning");

                    CustomDialog dialog = new CustomDialog(getBaseActivity(),
                            "",
                            addOn.getLanguageWarning(),
                            null, DialogButtons.CONTINUE);

					dialog.setPositiveButton(getResources().getString(R.string.ok_string), v ->AppLogging.log(16, 1, "Pressed OK"));

                    dialog.create();
                }
			}
		});

		tab = GlobalFunctions.createToolBarView(getBaseActivity());
		tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

		setTabItems();

		topLayout.addView(table);
		topLayout.addView(tab);

    	return finalizeFragment(topLayout);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//If the license was validated further on, go straight back to the caller.
		
		if (selectedLicense != null && selectedLicense.hasBeenValidated) {
			// Cancels any return queued by an earlier resume, so repeated resumes switch back only
			// once.
			if (backHandler != null) {
				backHandler.removeCallbacks(backRunnable);
			}

			backHandler = new Handler();
			// Posts the switch 100 ms later on the current thread's looper instead of switching
			// from inside onResume.
			backHandler.postDelayed(backRunnable, 100);

			return;
		}
		
		// Removes options whose objectId is zero or less. The a-- makes the loop re-check the
		// element that shifted into the same index: for ids [5, 0, 0, 7], both zeros are removed
		// and 5 and 7 remain.
		for (int a=0; a < selectedLicense.options.size(); a++) {
			if (selectedLicense.options.get(a).objectId <= 0) {
				selectedLicense.options.remove(a);
				a--;
			}
		}
		
		if (adapter != null && table != null) {
			adapter.notifyDataSetChanged();
			table.invalidateViews();
		}
	}
	
	@Override
	public boolean backAllowed() {
		// While regeneration is required, the dialog only explains the block and back navigation
		// is refused.
		if (selectedLicense.requiresRegen) {
			//Throw up a dialog. You cannot back out of this.
			CustomDialog dialog= new CustomDialog(getBaseActivity(),
					"",
					getBaseActivity().getString(R.string.regen_license_back_forbidden),
					null, DialogButtons.CONTINUE);
			
			dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(16,  1, "Pressed OK");
				}
			});
			
			dialog.create();
			
			return false;
		}

		return true;
	}

	@Override
	public BaseBackAction onBackPressed() {

		// IGNORE is returned whether or not the switch happened, because navigation is handled
		// here.
		if (backAllowed()) {
			getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
		}

		return BaseBackAction.IGNORE;
	}

	/**
	 * Registering a data observer does nothing here, and getItem/getItemId return placeholders.
	 * Rows and clicks work only by position into availableAddOns.
	 */
	private class ReflashLicenseAddOnsAdapter extends BaseAdapter {

		private final Context ctx;

		private ReflashLicenseAddOnsAdapter(Context ctx) { this.ctx = ctx; }

		@Override
		public boolean isEmpty() { return getCount() == 0; }

		@Override
		public boolean areAllItemsEnabled() { return true; }

		@Override
		public boolean isEnabled(int position) { return true; }

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) { return 0; }

		@Override
		public int getItemViewType(int position) { return 0; }

		@Override
		public int getViewTypeCount() { return 1; }

		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public void registerDataSetObserver(DataSetObserver observer) { }

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }

		@Override
		public int getCount() { return availableAddOns.size(); }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Only one view type exists, so any recycled view is a CellView and can be cast
			// without a check.
			if (view == null) view = new CellView(ctx, CellViewType.SINGLE, true);

			LicenseAddOnObject addOn = availableAddOns.get(position);

			((CellView) view).updateCell(position, getCount());
            ((CellView) view).setPrimaryLabel(buildAddOnString(addOn));

			return view;
		}
	}

	/**
	 * Renders the add-on name in the positive colour, then a line break, then the quantity label
	 * and number, for example "Name" over "…: 2" for a quantity of 2.
	 */
	private Spanned buildAddOnString(LicenseAddOnObject addOn) {

		return Html.fromHtml(
				String.format(Locale.CANADA,
						"<font color ='%s'>%s</font><br />%s: %d",
						GlobalFunctions.colorCodeForPositive(getBaseActivity()),
						addOn.option.getLanguageName(),
						getBaseActivity().getString(R.string.quantity_available),
						addOn.quantity),
				Html.FROM_HTML_MODE_LEGACY);
	}

	private void setTabItems() {
		tab.removeAllButtons();
		tab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		Button continueButton = GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.general_continue),ButtonStyle.TEXT);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				licenseChosen();
			}
		});
		tab.addView(continueButton);
	}
	
	/**
	 * unvalidatedAddOns is rebuilt from scratch on each call, while options keeps its existing
	 * entries and gains one new entry for each used add-on.
	 */
	private void licenseChosen() {
		selectedLicense.unvalidatedAddOns.clear();
		
		//Selected add-ons become license options and unvalidated add-ons.
		for (LicenseAddOnObject addOn : availableAddOns) {
			if (addOn.used){
				LicenseOptionObject tOption = new LicenseOptionObject();
				tOption.option = addOn.option;
				tOption.value = addOn.value;
				selectedLicense.options.add(tOption);
				selectedLicense.unvalidatedAddOns.add(addOn);
			}
		}

		ReflashOnlineLicenseEditFragment editFragment = new ReflashOnlineLicenseEditFragment();
		editFragment.selectedLicense = selectedLicense;
		editFragment.availableAddOns = availableAddOns;
		// Making this fragment the caller lets the edit screen come back here. onResume then
		// returns further back if the license has been validated.
		editFragment.setCaller(this);
		editFragment.setReturnDestination(BaseDestination.LEFT);
		
		getBaseActivity().switchFragment(editFragment,BaseDestination.LEFT,BaseDirection.FORWARD);
	}
}
