/*
 * Shows the selected ECU's reflash details as a list whose sections stay expanded: an info section
 * with the ECU's sorted parts, a matched-assembly section, and one section per matching assembly,
 * each listing part rows followed by rule rows. refreshTableData gives group positions only to
 * sections that have content. Before counting or building a group's children, the adapter calls
 * setupElementOrderingForSection, so the shared elements list and the currentAssembly field match
 * the group being drawn. Pressing update, or choosing an assembly, changes the selected EcuData
 * and broadcasts REFLASH_UPDATE through CarDataModel. The fragment listens while resumed and
 * rebuilds its sections and toolbar when that event arrives.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuReflashState;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableViewRow;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class ReflashInfoFragment extends BaseFragment implements CarDataListener, GapProtocolListener
{
	/**
	 * Created in onCreateView; notifyCar touches it only while the fragment has a view.
	 */
	private ReflashInfoAdapter adapter;

	/**
	 * Cell-type selectors for the two labelStringForEcu overloads; the first three apply to part
	 * data, the last two to rules.
	 */
	private final int REFLASH_INFO_DISPLAY_TYPE = 0;
	private final int REFLASH_INFO_DISPLAY_NEW_VALUE = 1;
	private final int REFLASH_INFO_DISPLAY_OLD_VALUE = 2;
	private final int REFLASH_INFO_DISPLAY_RULE_TYPE = 3;
	private final int REFLASH_INFO_DISPLAY_RULE_VALUE = 4;

	/**
	 * Group positions of the three section kinds, with Integer.MAX_VALUE marking an absent
	 * section; assembliesIndex is the position of the first matching assembly, and the rest follow
	 * consecutively.
	 */
	private int infoIndex, matchedIndex, assembliesIndex;

	private CustomExpandableListView table;
	private ToolBarView tab;
	/**
	 * Scratch list of part rows for one group at a time; row builders index into it, so it must be
	 * rebuilt for the same group right before a child is created.
	 */
	private ArrayList<VehPartData> elements;
	/**
	 * Assembly whose rules createRuleCellInTable reads; getChildrenCount and getChildView set it
	 * before any rule row is built.
	 */
	private AssemblyData currentAssembly;
	private Button button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout;
		ToolBarView buttonBar;

		setBaseActivity((BaseActivity)getActivity());
		// Requires a selected ECU; every later lookup in this class goes through the same
		// getSelectedEcu call.
		setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());

		// The list must exist before the adapter's first callback, which clears and refills it.
		init();

		layout = GlobalFunctions.createVerticalLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The tab has to exist before setTabElements runs below, because that method starts by
		// removing the tab's buttons.
		tab = GlobalFunctions.createToolBarView(getBaseActivity());
		tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		buttonBar = GlobalFunctions.createToolBarView(getBaseActivity());
		buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		button = (Button)GlobalFunctions.createButton(getBaseActivity(), getBaseActivity().getString(R.string.resolve_string), ButtonStyle.TEXT);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Resolve");
				ahoy();
			}
		});

		buttonBar.addButton(button);
		// Section positions are computed before the adapter is created, so the first getGroupCount
		// sees valid indices.
		refreshTableData();
		setTabElements();

		adapter = new ReflashInfoAdapter();

		table = GlobalFunctions.createExpandableListView(getActivity());
		// Zero height with weight 1 lets the list fill the space left above the tab.
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		table.setAdapter(adapter);
		// No expand indicator is needed, because getGroupView expands every group as it is drawn.
		table.setGroupIndicator(null);
		table.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BaseModel model;

				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getMatchedAssembly());

				// A row click shows the tab again and rebuilds its buttons from the ECU's current
				// reflash flag before redrawing the list.
				tab.setVisibility(View.VISIBLE);
				setTabElements();
				model = getBaseActivity().getModel();
				model = BaseModel.PHONE;
				adapter.notifyDataSetChanged();
				table.invalidateViews();
			}
		});
		// Returning true consumes group clicks, so users cannot collapse a section.
		table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});

		layout.addView(table);
		layout.addView(tab);

		return finalizeFragment(layout);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Listener registration lasts only from resume to pause, so notifyCar is not called while
		// the fragment is paused.
		CarDataModel.getSharedInstance().addListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CarDataModel.getSharedInstance().removeListener(this);
	}

	@Override
	public BaseBackAction onBackPressed()
	{
		return BaseBackAction.SWITCH_BACK;
	}

	private void init()
	{
		elements = new ArrayList<VehPartData>();
	}

	/**
	 * Handles the resolve button: relabels it through buttonText and asks the list to redraw.
	 */
	private void ahoy()
	{
		EcuData.getToggleMode();
		buttonText();
		table.invalidate();
	}

	private void buttonText()
	{
		// Mode 0 shows the not-resolved label; any other value shows the resolved label.
		int index = EcuData.getToggleMode();

		switch (index)
		{
			case 0:
			{
				button.setText(getBaseActivity().getString(R.string.not_resolved_string));
				break;
			}
			default:
			{
				button.setText(getBaseActivity().getString(R.string.resolved_string));
				break;
			}
		}
	}

	@Override
	public void notifyListener(GapQueryData query)
	{

	}

	/**
	 * On REFLASH_UPDATE the toolbar is rebuilt and section positions are recomputed; only then is
	 * the adapter told that its data changed, because getGroupCount reads those positions.
	 */
	@Override
	public void notifyCar(CarEvent event)
	{
		if (event == CarEvent.REFLASH_UPDATE)
		{
			setTabElements();
			refreshTableData();
			if (getView() != null)
			{
				adapter.notifyDataSetChanged();
				getView().invalidate();
			}
		}
	}

	/**
	 * Flips the ECU's to-reflash flag and, while its reflash state is CHOICE, asks it to validate.
	 * The broadcast returns here through notifyCar, which switches the tab button between Cancel
	 * and Update.
	 */
	private void updatePressed()
	{
		boolean toFlash = CarDataModel.getSharedInstance().getSelectedEcu().isToReflash();
		CarDataModel.getSharedInstance().getSelectedEcu().setToReflash(!toFlash);

		if (CarDataModel.getSharedInstance().getSelectedEcu().getReflashState().getVal() == EcuReflashState.CHOICE.getVal())
		{
			CarDataModel.getSharedInstance().getSelectedEcu().validateReflash();
		}
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}

	/**
	 * The view's tag holds a 1-based position in the matching assemblies, so tag 1 selects list
	 * element 0. The method makes that assembly the single selection, marks the ECU for reflash
	 * and broadcasts the change.
	 */
	private void activateReflash(View v)
	{
		AssemblyData data;
		ArrayList<AssemblyData> list;
		int index;

		index = ((Integer)v.getTag()).intValue();
		list = CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies();
		data = list.get(index - 1);
		CarDataModel.getSharedInstance().getSelectedEcu().selectSingleAssembly(data, null);
		CarDataModel.getSharedInstance().getSelectedEcu().setToReflash(true);
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}

	// Assigns consecutive group positions to the sections that have content; absent sections stay at Integer.MAX_VALUE.
	private void refreshTableData()
	{
		// Example: with no current info, some current assemblies and three matching assemblies,
		// matchedIndex becomes 0 and assembliesIndex 1, so getGroupCount returns 3 + 1 = 4 and
		// groups 1 to 3 show matching assemblies 0 to 2.
		int index = 0;

		infoIndex = Integer.MAX_VALUE;
		matchedIndex = Integer.MAX_VALUE;
		assembliesIndex = Integer.MAX_VALUE;

		if (CarDataModel.getSharedInstance().getSelectedEcu().getCurrentInfo().size() > 0)
		{
			infoIndex = index;
			index++;
		}

		if (CarDataModel.getSharedInstance().getSelectedEcu().getCurrentAssemblies().size() > 0)
		{
			matchedIndex = index;
			index++;
		}

		// No increment follows, because every matching assembly shares this one base index.
		if (CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().size() > 0)
		{
			assembliesIndex = index;
		}
	}

	/**
	 * The match decides a state: 0 means no match, 1 means a similar match (shown as up to date)
	 * and 2 means a differing match (shown by its part number). TYPE renders the part name in the
	 * positive color. NEW_VALUE renders the match text colored red-style, positive or warning by
	 * state. OLD_VALUE renders plain text: the alternate part number when non-empty, otherwise the
	 * primary one. Any other cell type yields an empty span.
	 */
	private Spanned labelStringForEcu(VehPartData data, int cellType)
	{
		int state;
		String color = "";
		String desc = "";
		String negative = GlobalFunctions.colorCodeForNegative(getBaseActivity());
		String positive = GlobalFunctions.colorCodeForPositive(getBaseActivity());
		String warning = GlobalFunctions.colorCodeForWarning(getBaseActivity());
		Spanned span;
		String text = "";

		VehPartData matched = data.getMatch();
		String matchedText;

		if (matched == null)
		{
			state = 0;
			matchedText = getResources().getString(R.string.general_none);
		}
		else
		{
			if (matched.isSimilarTo(data, 0))
			{
				state = 1;
				matchedText = getResources().getString(R.string.reflash_up_to_date);
			}
			else
			{
				state = 2;
				matchedText = matched.getPartNumber();
			}
		}

		if (cellType == REFLASH_INFO_DISPLAY_TYPE)
		{
			desc = data.getPartName();
			color = positive;
			text = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", color, desc);
		}
		else if (cellType == REFLASH_INFO_DISPLAY_NEW_VALUE)
		{
			color = state == 0 ? negative : state == 1 ? positive : warning;
			desc = matchedText;
			text = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", color, desc);
		}
		else if (cellType == REFLASH_INFO_DISPLAY_OLD_VALUE)
		{
			// getPartNumberAlt must not return null here, or equals throws.
			text = !data.getPartNumberAlt().equals("") ? data.getPartNumberAlt() : data.getPartNumber();
		}

		span = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);

		return span;
	}

	/**
	 * The default text is "type / subtype" for RULE_TYPE, the raw value for RULE_VALUE and empty
	 * otherwise. A non-null interpreter description replaces the type text and a non-null rule
	 * description replaces the value text. The color comes from interpretRule's result. With no
	 * interpreter the value is 2, which gives the warning color.
	 */
	private Spanned labelStringForEcu(RuleData rule, int cellType)
	{
		int value;
		String text;
		String negative = GlobalFunctions.colorCodeForNegative(getBaseActivity());
		String positive = GlobalFunctions.colorCodeForPositive(getBaseActivity());
		String warning = GlobalFunctions.colorCodeForWarning(getBaseActivity());
		Spanned span;
		String color = "";
		String desc = "";
		RuleInterpreter interpreter;

		desc = cellType == REFLASH_INFO_DISPLAY_RULE_TYPE ? String.format("%s / %s", rule.getType(), rule.getSubtype()) : cellType == REFLASH_INFO_DISPLAY_RULE_VALUE ? rule.getValue() : "";
		interpreter = RuleInterpreter.getInterpreter(rule);

		if (interpreter != null)
		{
			if (interpreter.getRuleDescription() != null && cellType == REFLASH_INFO_DISPLAY_RULE_TYPE)
			{
				desc = interpreter.getRuleDescription();
			}

			value = interpreter.interpretRule(rule);

			if (rule.getDescription() != null && cellType == REFLASH_INFO_DISPLAY_RULE_VALUE)
			{
				desc = rule.getDescription();
			}
		}
		else
		{
			value = 2;
		}

		// 0 = invalid, 1 = valid, anything else = warning
		color = value == 0 ? negative : value == 1 ? positive : warning;
		text = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", color, desc);
		span = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		return span;

	}

	/**
	 * Builds elements for one group. The info section copies the ECU's sorted assemblies. The
	 * matched section uses the current assemblies. A matching assembly uses its file part numbers
	 * followed by its assembly and hardware entries. The last two are reordered by part type.
	 */
	private void setupElementOrderingForSection(int section)
	{
		ArrayList<VehPartData> dataList;
		EcuData ecu;
		AssemblyData assemData;
		ArrayList assemNums;

		ecu = CarDataModel.getSharedInstance().getSelectedEcu();

		if (section == infoIndex)
		{
			elements.clear();
			elements.addAll(ecu.getSortedAssemblies());
		}
		else
		{
			if (section == matchedIndex)
			{
				dataList = ecu.getCurrentAssemblies();
			}
			else
			{
				// Group position minus assembliesIndex gives the list index; for example, group 3
				// with assembliesIndex 1 reads matching assembly 2.
				assemData = ecu.getMatchingAssemblies().get(section - assembliesIndex);
				// A raw list collects the file entries plus the assembly and hardware entries so
				// the three can be iterated as VehPartData below.
				assemNums = new ArrayList(assemData.getFilesPN());
				assemNums.add(assemData.getAssemPN());
				assemNums.add(assemData.getHardPN());
				dataList = assemNums;
			}

			elements.clear();
			if (section == matchedIndex || section >= assembliesIndex)
			{
				// Ordered by part type: 2 first, then 1, then 3
				for (VehPartData data : dataList)
				{
					if (data.getPartType() == 2)
					{
						elements.add(data);
					}
				}

				for (VehPartData data : dataList)
				{
					if (data.getPartType() == 1)
					{
						elements.add(data);
					}
				}

				for (VehPartData data : dataList)
				{
					if (data.getPartType() == 3)
					{
						elements.add(data);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the toolbar and leaves it empty when the ECU has no matched assembly. A Cancel
	 * button appears whenever the ECU is flagged for reflash. An Update button appears only when
	 * the user has the bigReflash flag and the resolution is not a pathfinder resolution. The
	 * button sits between two fillers of weight 0.2 against its own 1.0, which centers it.
	 */
	private void setTabElements()
	{
		View fill1, fill2;
		Button button1;
		EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
		boolean needsTab;
		int running = 1;

		tab.removeAllButtons();
		if (ecu.getMatchedAssembly() == null)
		{
			return;
		}

		// The same two-part condition is repeated in getChildrenCount to decide whether a matching
		// assembly gets a choose row.
		needsTab = WebDataModel.getSharedInstance().getUser().boolForFlag("bigReflash");
		needsTab = needsTab && !CarDataModel.getSharedInstance().isPathfinderResolution();

		fill1 = new View(getBaseActivity());
		fill2 = new View(getBaseActivity());
		LinearLayout.LayoutParams par1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
		button1 = (Button)GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);

		if (CarDataModel.getSharedInstance().getSelectedEcu().isToReflash())
		{
			button1.setText(getResources().getString(R.string.cancel));
		}
		else
		{
			button1.setText(getResources().getString(R.string.reflash_update));
			// Only the Update case can suppress the button; the Cancel case keeps running at 1.
			running = needsTab ? 1 : 0;
		}

		button1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Update");
				updatePressed();
			}
		});

		button1.setLayoutParams(par1);
		fill1.setLayoutParams(par2);
		fill2.setLayoutParams(par2);

		// Sizing and listeners are set up first, but nothing is added to the tab when the button
		// is suppressed.
		if (running == 0)
		{
			return;
		}

		tab.addView(fill1);

		tab.addButton(button1);

		tab.addView(fill2);
	}

	private class ReflashInfoAdapter extends CustomExpandableListAdapter
	{
		private int selectedIndex;

		public int getSelectedIndex()
		{
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex)
		{
			this.selectedIndex = selectedIndex;
		}

		public ReflashInfoAdapter()
		{
			super();
			// -1 stands for no selected row.
			setSelectedIndex(-1);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// Children are built directly in getChildView, so no per-child data object is needed.
			return "";
		}

		/**
		 * Besides counting, this rebuilds elements for the group and sets currentAssembly. The
		 * info section counts its parts. The matched section counts its parts plus every rule
		 * across the useful rulesets. A matching assembly adds one choose row when the ECU is in
		 * CHOICE and the toolbar condition holds. Example: 3 parts, rulesets of 2 and 1 rules,
		 * CHOICE with the flag set, gives 3 + 3 + 1 = 7.
		 */
		@Override
		public int getChildrenCount(int groupPosition)
		{
			int count, total, section;
			ArrayList<RulesetData> usefulRules;

			setupElementOrderingForSection(groupPosition);

			if (groupPosition == infoIndex)
			{
				count = elements.size();
			}
			else
			{
				if (groupPosition == matchedIndex)
				{
					currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchedAssembly();
				}
				else
				{
					currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().get(groupPosition - assembliesIndex);
				}

				total = 0;
				usefulRules = currentAssembly.getUsefulRules();

				for (RulesetData ruleset : usefulRules)
				{
					total += ruleset.getRules().size();
				}

				if (groupPosition == matchedIndex)
				{
					count = elements.size() + total;
				}
				else
				{
					section = 0;

					boolean needsTab = WebDataModel.getSharedInstance().getUser().boolForFlag("bigReflash");
					needsTab = needsTab && !CarDataModel.getSharedInstance().isPathfinderResolution();

					// One extra row for the choose button
					if (CarDataModel.getSharedInstance().getSelectedEcu().getReflashState().getVal() == EcuReflashState.CHOICE.getVal() && needsTab == true)
					{
						section = 1;
					}

					count = elements.size() + total + section;
				}
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			String output;
			Resources res = getResources();

			if (groupPosition == infoIndex)
			{
				output = res.getString(R.string.reflash_ecu_info);
			}
			else if (groupPosition == matchedIndex)
			{
				output = res.getString(R.string.reflash_matched_assembly);
			}
			else
			{
				// Titles for matching assemblies are numbered by group position.
				output = String.format("%s #%d", res.getString(R.string.reflash_possible_assembly), groupPosition);
			}
			return output;
		}

		/**
		 * With no matching assemblies the count ends after the matched section, or is 1 for the
		 * info section alone, or is 0 with the list hidden. Otherwise it is the number of matching
		 * assemblies plus their base position.
		 */
		@Override
		public int getGroupCount()
		{
			if (assembliesIndex == Integer.MAX_VALUE)
			{
				if (matchedIndex != Integer.MAX_VALUE)
				{
					return matchedIndex + 1;
				}
				else if (infoIndex != Integer.MAX_VALUE)
				{
					return 1;
				}
				else
				{
					table.setVisibility(View.INVISIBLE);
					return 0;
				}
			}
			return (CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().size() + assembliesIndex);
		}

		/**
		 * Routes each child position. Info rows become info cells. The matched section shows parts
		 * first, then rules. A matching assembly shows parts, then rules, then the choose button.
		 * Example: 3 parts and 3 rules put positions 0 to 2 in assembly cells, 3 to 5 in rule
		 * cells and 6 in the button cell.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View output = null;
			int total, index;
			EcuData data = CarDataModel.getSharedInstance().getSelectedEcu();
			ArrayList<RulesetData> usefulRules;

			setupElementOrderingForSection(groupPosition);
			if (groupPosition == infoIndex)
			{
				output = createInfoCellInTable(childPosition, groupPosition, convertView);
			}
			else if (groupPosition == matchedIndex)
			{
				if (childPosition < elements.size())
				{
					output = createVersionCellInTable(childPosition, groupPosition, convertView);
				}
				else
				{
					// currentAssembly must point at the matched assembly before
					// createRuleCellInTable reads it.
					currentAssembly = data.getMatchedAssembly();
					output = createRuleCellInTable(childPosition, groupPosition, convertView);
				}
			}
			else if (groupPosition >= assembliesIndex)
			{
				total = 0;
				currentAssembly = data.getMatchingAssemblies().get(groupPosition - assembliesIndex);
				usefulRules = currentAssembly.getUsefulRules();

				for (RulesetData rule : usefulRules)
				{
					total += rule.getRules().size();
				}

				if (childPosition < elements.size())
				{
					output = createAssemblyCellInTable(childPosition, groupPosition, convertView);
				}
				else
				{
					index = childPosition - elements.size();

					// Positions past the rules exist only when getChildrenCount added the choose
					// row.
					if (index < total)
					{
						output = createRuleCellInTable(childPosition, groupPosition, convertView);
					}
					else
					{
						// Passes the 0-based index within the matching assemblies;
						// createButtonCellInTable turns it into the 1-based tag that
						// activateReflash expects.
						output = createButtonCellInTable(groupPosition - assembliesIndex, convertView);
					}
				}

			}

			return output;
		}

		/**
		 * Reuses a title cell and expands the group every time it is drawn, which keeps all
		 * sections open.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			CellView cell;

			if (convertView == null)
			{
				cell = new CellView(getBaseActivity(), CellViewType.TITLE, false);
				convertView = cell;
			}

			cell = (CellView)convertView;
			cell.setPrimaryLabel((String)getGroup(groupPosition));

			ExpandableListView elv = (ExpandableListView)parent;
			elv.expandGroup(groupPosition);

			return cell;
		}
	}

	private View createVersionCellInTable(int row, int section, View convertView)
	{
		// Tags 0 to 4 identify the five cell layouts. A recycled view with another tag is
		// replaced, because its inner view may differ. The cast needs every convertView to carry
		// an Integer tag, and each builder here sets one.
		if (convertView == null || ((Integer)convertView.getTag()).intValue() != 0)
		{
			convertView = new CellView(getBaseActivity(), new CellTableView(getBaseActivity(), true), true);
			convertView.setTag(0);
		}

		CellView cell = (CellView)convertView;
		CellTableView tableview = (CellTableView)cell.getInnerView();

		VehPartData data = elements.get(row);
		cell.setPrimaryLabel(labelStringForEcu(data, REFLASH_INFO_DISPLAY_TYPE));

		tableview.clearRows();

		// Two label rows: the current part number, then the matched value colored by match state.
		Spanned current = Html.fromHtml(String.format("<font color ='%s'>%s:</font>", GlobalFunctions.colorCodeForText(getBaseActivity()), getResources().getString(R.string.car_configs_current_label)), Html.FROM_HTML_MODE_LEGACY);
		Spanned data1 = labelStringForEcu(data, REFLASH_INFO_DISPLAY_OLD_VALUE);
		CellTableViewRow view = new CellTableViewRow(current, data1);
		tableview.addRow(view);

		Spanned newText = Html.fromHtml(String.format("<font color ='%s'>%s:</font>", GlobalFunctions.colorCodeForText(getBaseActivity()), getResources().getString(R.string.car_configs_new_label)), Html.FROM_HTML_MODE_LEGACY);
		Spanned data2 = labelStringForEcu(data, REFLASH_INFO_DISPLAY_NEW_VALUE);
		CellTableViewRow view2 = new CellTableViewRow(newText, data2);
		tableview.addRow(view2);

		cell.updateCell(row, section);
		return convertView;
	}

	private View createInfoCellInTable(int row, int section, View convertView)
	{
		if (convertView == null || ((Integer)convertView.getTag()).intValue() != 1)
		{
			convertView = new CellView(getBaseActivity(), CellViewType.SINGLE, true);
			convertView.setTag(1);
		}

		VehPartData data = elements.get(row);
		CellView cell = (CellView)convertView;
		cell.setPrimaryLabel(buildInfoString(data));
		cell.updateCell(row, section);
		return convertView;
	}

	private Spanned buildInfoString(VehPartData data)
	{
		String colorstring = GlobalFunctions.colorCodeForPositive(getBaseActivity());
		String bottomstring;
		// The "number = alternate" form is used only when both numbers are non-blank; otherwise
		// just the primary number is shown, and it may be blank.
		if (data.getPartNumber().trim().equals("") || data.getPartNumberAlt().trim().equals(""))
		{
			bottomstring = data.getPartNumber();
		}
		else
		{
			bottomstring = String.format("%s = %s", data.getPartNumber(), data.getPartNumberAlt());
		}

		// The part name in the positive color sits above a line with the numbers.
		return Html.fromHtml(String.format(Locale.CANADA, "<font color =\'%s\'>%s</font><br />%s", colorstring, data.getPartName(), bottomstring), Html.FROM_HTML_MODE_LEGACY);
	}

	private View createAssemblyCellInTable(int row, int section, View convertView)
	{
		if (convertView == null || ((Integer)convertView.getTag()).intValue() != 2)
		{
			convertView = new CellView(getBaseActivity(), CellViewType.SINGLE, true);
			convertView.setTag(2);
		}

		VehPartData data = elements.get(row);
		String name = data.getPartName();
		String number = data.getPartNumber();
		// Name and number go on separate lines of a single label colored positive.
		String finalText = String.format(Locale.getDefault(), "%s\n%s", name, number);

		CellView cell = (CellView)convertView;
		cell.setPrimaryLabel(finalText, LabelColor.POSITIVE);
		cell.updateCell(row, section);

		return convertView;
	}

	private View createRuleCellInTable(int row, int section, View convertView)
	{
		int index;
		RuleData rule;
		String text;

		if (convertView == null || ((Integer)convertView.getTag()).intValue() != 3)
		{
			convertView = new CellView(getBaseActivity(), new CellTableView(getBaseActivity(), true), true);
			convertView.setTag(3);
		}

		// Child position minus the part rows gives the rule index.
		index = row - elements.size();

		rule = ruleForAssembly(currentAssembly, index);

		CellView cell = (CellView)convertView;
		CellTableView tableView = (CellTableView)cell.getInnerView();
		cell.setPrimaryLabel(labelStringForEcu(rule, REFLASH_INFO_DISPLAY_RULE_TYPE));
		tableView.clearRows();

		text = String.format("%s: ", getResources().getString(R.string.general_value));
		Spanned label = labelStringForEcu(rule, REFLASH_INFO_DISPLAY_RULE_VALUE);

		CellTableViewRow view = new CellTableViewRow(text, label);
		tableView.addRow(view);
		cell.updateCell(row, section);

		return convertView;
	}

	/**
	 * Walks the rulesets in order, counting rules until the index is reached. For example, with
	 * rulesets of 2 and 3 rules, index 3 is the second ruleset's second rule. The method returns
	 * null when the index is past every rule.
	 */
	private RuleData ruleForAssembly(AssemblyData data, int index)
	{
		int count;
		RuleData rule;
		count = 0;
		ArrayList<RulesetData> usefulRules = data.getUsefulRules();

		for (RulesetData ruleset : usefulRules)
		{
			for (RuleData ruleData : ruleset.getRules())
			{
				if (count == index)
				{
					rule = ruleData;
					return rule;
				}
				count++;
			}
		}

		return null;
	}

	private View createButtonCellInTable(int row, View convertView)
	{
		if (convertView == null || ((Integer)convertView.getTag()).intValue() != 4)
		{
			convertView = new CellView(getBaseActivity(), CellViewType.SINGLE, true);
			convertView.setTag(4);
		}
		CellView cellView = (CellView)convertView;
		cellView.setPrimaryLabel(getResources().getString(R.string.choose_title), LabelStyle.STANDARD_CENTERED);
		cellView.setChecked(true);
		// activateReflash expects a view tagged with the 1-based position in the matching assemblies.
		final int position = row + 1;
		cellView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A separate view carries the position tag, which leaves the cell's own tag (4)
				// intact for view recycling.
				View tagged = new View(getBaseActivity());
				tagged.setTag(position);
				activateReflash(tagged);
			}
		});

		return convertView;
	}

	@Override
	public boolean backAllowed()
	{
		// Back navigation is always permitted from this screen.
		return true;
	}
}
