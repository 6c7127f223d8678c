/*
 * Shows the fault codes listed in FBH_Faults.xml as a searchable, read-only list. onCreateView
 * parses the file into rows of strings, then filterArray pushes either all rows or only the
 * matching ones into FaultListAdapter. searchViewTextChanged runs that filter again on the given
 * text. Each row displays its first two columns as "first: second".
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.xml.FaultSMSFileXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.util.ArrayList;

public class SMSSearchFragment extends BaseFragment {
	
	//member variables
	private ListView table;
	/**
	 * Each inner list is one parsed fault: index 0 is the code that is searched and displayed, and
	 * index 1 is the text shown after it.
	 */
	private ArrayList<ArrayList<String>> completeArray;
	private FaultListAdapter adapter;
	
	//=================================================
	// Fragment Specific Code
	//=================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setBaseActivity((BaseActivity) this.getActivity());
		String xmlContents = GlobalFunctions.getFileAsString("FBH_Faults.xml");
		GapXMLParser xmlParser = GapXMLParser.createParser("faultSMS");
		// A failed parse is only logged; the parser's array is still used below.
		if (!xmlParser.parseXML(xmlContents)) {
			AppLogging.log(AppLogging.LOG_LOADING, 1, "fail during parse of file: "
					+ "FBH_Faults.xml");
		} 
		this.completeArray = ((FaultSMSFileXMLParser) xmlParser).array;
		// The search box starts with an empty query, matching the unfiltered list set up below.
		CustomSearchBox searchBox = this.setSearchBox("");
		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.table = GlobalFunctions.createListView(this.getBaseActivity());
		this.adapter = new FaultListAdapter(this.getBaseActivity());
		// Must run before setAdapter, because the adapter's elements stay null until setElements
		// and getCount would fail on them.
		this.filterArray("");
		searchBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
		this.table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		this.table.setAdapter(this.adapter);
		this.table.setFocusable(false);
		layout.addView(searchBox);
		layout.addView(this.table);
		return this.finalizeFragment(layout);
	}
	
	/**
	 * A null or empty filter shows the full list object itself, not a copy. Otherwise a row
	 * matches if its uppercased first column contains the filter, so the filter must already be
	 * uppercase, which searchViewTextChanged ensures. For example, typing "e1" becomes "E1" and
	 * keeps a row whose code is "E12".
	 */
	private void filterArray(String filter) {
		if (filter == null || filter.equalsIgnoreCase("")) {
			this.adapter.setElements(this.completeArray);
		} else {
			ArrayList<ArrayList<String>> searchArray = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < this.completeArray.size(); i++) {
				if (this.completeArray.get(i).get(0).toUpperCase().contains(
						filter)) {
					searchArray.add(this.completeArray.get(i));
				}
			}
			this.adapter.setElements(searchArray);
		}
		// Invalidating makes the ListView drop its current rows and rebuild them from the new
		// elements.
		this.adapter.notifyDataSetInvalidated();
		this.table.invalidate();
	}

	@Override
	public void searchViewTextChanged(final String oldText) {
		this.filterArray(oldText.toUpperCase());
	}
	
	//=================================================
	// Fault List Table Adapter
	//=================================================
	private class FaultListAdapter extends BaseAdapter {

		/**
		 * Adapter over the currently shown rows; it keeps a reference to the list given to
		 * setElements rather than a copy.
		 */
		private final Context ctx;
		private ArrayList<ArrayList<String>> elements;

		public FaultListAdapter(final Context ctx) {
			super();
			this.ctx = ctx;
		}
		
		public void setElements(final ArrayList<ArrayList<String>> elements) {
			this.elements = elements;
		}

		@Override
		public int getCount() {
			return this.elements.size();
		}

		@Override
		public Object getItem(final int position) {
			return this.elements.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			// A recycled convertView is reused as is; the cast below relies on every view handed
			// back here being a CellView created by this method.
			if (v == null) {
				v = new CellView(this.ctx, CellViewType.SINGLE, true);
			}
			final ArrayList<String> elementArr = this.elements.get(position);
			final CellView cell = (CellView) v;
			cell.setPrimaryLabel(elementArr.get(0) + ": " + elementArr.get(1));
			// Passes the row's index and the total row count to the cell.
			cell.updateCell(position, this.getCount());
			return v;
		}
		
		@Override
		public boolean isEnabled(final int position) {
			// All rows are disabled, so the list is for reading only and does not register row
			// taps.
			return false;
		}
		
	}
	
}
