/*
 * Shows the signed-in user's groups and lets the user create, edit, join, reject or leave one.
 * Whenever it is created, it runs an online check through the shared WebDataModel. A failed check
 * sends the user back to the caller, a missing login opens WebLoginFragment, and otherwise the
 * group list is requested. All server replies come back through notifyWeb, which tells them apart
 * by command string, updates the shared groups list and currentGroup, and then refreshes the table
 * and tool bars. A child tap selects a group, and setupBars rebuilds the buttons from that group's
 * access bits.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Receives network replies as a WebDataListener, and is passed as the listener in every
 * requestCommand call made here.
 */
public class ManageGroupsFragment extends BaseFragment implements WebDataListener {

	// ARRAYS

	private ArrayList<GroupData> groups;

	// NATIVE

	private TextView titleLabel;

	/**
	 * Each tool bar button is created once in onCreateView, and setupBars adds or removes it from
	 * a bar as the selection changes.
	 */
	private Button   createButton;
	private Button   editButton;
	private Button   joinButton;
	private Button   leaveButton;
	private Button   rejectButton;

	/**
	 * createTab always holds the create button, while editGroupsTab holds only the buttons that
	 * fit the selected group.
	 */
	private ToolBarView createTab;
	private ToolBarView editGroupsTab;

	// LAYOUT ELEMENTS

	private GroupAdapter                adapter;   // adapter for group list
	private CustomExpandableListView	table;     // group list

	// RUNTIME

	private GroupData currentGroup = null;
    /**
     * Holds the child position of the last tapped row, and -1 means nothing is selected.
     */
    private int selectedIndex      = -1;         // index in table

	/**
	 * Set once an online check succeeds, so that checkInternet goes straight to the login test
	 * instead of checking again.
	 */
	private boolean hasDeterminedInternetStatus = false;

	/**
	 * Bit flags combined with OR into one access value, so 0x09 means read plus owner and 0x03
	 * means read plus write.
	 */
	public static final int GROUP_ACCESS_READ	= 0x01;
	public static final int GROUP_ACCESS_WRITE	= 0x02;
	public static final int GROUP_ACCESS_MOD	= 0x04;
	public static final int GROUP_ACCESS_OWNER	= 0x08;

	// INIT

	public ManageGroupsFragment() { }

	/**
	 * The list must be non-null before any group list reply arrives, because notifyWeb clears it
	 * and fills it in place, and the adapter reads it directly.
	 */
	public void setGroups(ArrayList<GroupData> groups) {
		this.groups = groups;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs first because every GlobalFunctions helper below is given getBaseActivity().
		setBaseActivity((BaseActivity)getActivity());

		LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		));

		adapter = new GroupAdapter(getBaseActivity());
		adapter.notifyDataSetChanged();

		// create tool bars
		this.createTab		    = GlobalFunctions.createToolBarView(getBaseActivity());
		this.editGroupsTab		= GlobalFunctions.createToolBarView(getBaseActivity());

		this.table = GlobalFunctions.createExpandableListView(getBaseActivity());
		this.table.setAdapter(adapter);
		this.table.setGroupIndicator(null);

		// set actions

		this.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// The adapter has a single header with one child per group, so childPosition indexes
			// groups directly.
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				editButton.setVisibility(View.VISIBLE);
				editGroupsTab.setVisibility(View.VISIBLE);

				// Stored so that editing, joining, rejecting and leaving all act on this group.
				currentGroup = groups.get(childPosition);
				selectedIndex = childPosition;
				table.update();
				// Rebuilds the bars so they match the access flag of the newly selected group.
				setupBars();

				// Returning false reports the click as not handled, so the list still does its
				// default handling.
				return false;
			}
		});

		// define tool bar buttons

		createButton = GlobalFunctions.createButton(
			getBaseActivity(), getResources().getString(R.string.create_string), ButtonStyle.TEXT
		);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new group is created here with no original group set, unlike the edit path in
				// notifyWeb.
				GroupEditFragment fragment = new GroupEditFragment();
				fragment.setCaller(getThis());
				fragment.setReturnDestination(getScreenDestination());

				getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
			}
		});

		editButton = GlobalFunctions.createButton(
			getBaseActivity(), getResources().getString(R.string.edit_string), ButtonStyle.TEXT
		);
		// Kept hidden until a row is tapped.
		editButton.setVisibility(View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit first fetches full group details and members, and the editor opens only
				// when the appGroupInfo reply arrives.
				requestGroupInfo();
			}
		});

		joinButton = GlobalFunctions.createButton(
			getBaseActivity(), getResources().getString(R.string.join_string), ButtonStyle.TEXT_POSITIVE
		);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinGroup();
			}
		});

		rejectButton = GlobalFunctions.createButton(
			getBaseActivity(), getResources().getString(R.string.reject_string), ButtonStyle.TEXT_NEGATIVE
		);
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rejectGroup();
			}
		});

		leaveButton = GlobalFunctions.createButton(
			getBaseActivity(), getResources().getString(R.string.leave_string), ButtonStyle.TEXT
		);
		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveGroup();
			}
		});

		// layout views inside tab bars

		createTab.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)
		));
		createTab.setVisibility(View.VISIBLE);
		createTab.setGravity(Gravity.BOTTOM);

		editGroupsTab.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)
		));
		// INVISIBLE still keeps the bar's 44dip space, whereas onResume later sets it to GONE,
		// which frees that space.
		editGroupsTab.setVisibility(View.INVISIBLE);
		editGroupsTab.setGravity(Gravity.BOTTOM);

		// layout screen elements

		mainLayout.addView(this.table, new LinearLayout.LayoutParams( // table
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 2
		));
		// The selection bar sits between the table and the create bar, and the table, with height
		// 0 and weight 2, fills all remaining height.
		mainLayout.addView(editGroupsTab);	  // tool bars
		mainLayout.addView(createTab);

		// Called once the views exist, so that the create button appears before anything is
		// selected.
		setupBars();

		return finalizeFragment(mainLayout);
	}

	/**
	 * Check if online on being born
	 */
	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		// Starts the online check, login check and group list fetch chain.
		checkInternet();
	}

	/**
	 * Handling the fact that the user may navigate back to this screen
	 */
    @Override
    public void onResume() {
        super.onResume();

		// Fetches the list again every time the screen returns, so that changes made in the edit
		// screen show up.
		requestGroupList();

        editGroupsTab.setVisibility(View.GONE);
        // Clears only the row index, while currentGroup keeps its old value.
        selectedIndex = -1;
		this.table.update();
    }

	/**
	 * Overriding back button
	 */
	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_BACK;
	}

	//***
	//*** NAVIGATION
	//***

	/**
	 * Required by back button handling
	 */
	@Override
	public BaseFragment getPreviousFragment() {
		return getCaller();
	}

	//***
	//*** WEB DATA MODEL
	//***

	/**
	 * Handle network events
	 */
	@Override
	public void notifyWeb(WebRequestData data) {
		if (data.getCommand() == WebEvent.WEB_ONLINE_CHECK) { // on line check

			if (data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) { // no internet
				// With no connection the screen cannot work, so control goes back to the caller.
				getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
			} else { // there is internet
				hasDeterminedInternetStatus = true;

				// A uid of -1 stands for no logged-in user.
				if (WebDataModel.getSharedInstance().getUser().getUid() == -1) { // not logged in
					WebLoginFragment fragment = new WebLoginFragment();
					fragment.setCaller(this);
					fragment.setReturnDestination(BaseDestination.LEFT);

					// REPLACE puts the login screen in place of this one, and the login screen has
					// this fragment as its caller.
					getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.REPLACE);

				} else { // logged in, fetch groups
					requestGroupList();
				}
			}
		}

  		if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION &&
			data.getResponseResult() == WebReply.WEB_REPLY_VALID
		) {
			// All three group replies share WEB_GOT_REGISTRATION, so the command string tells them
			// apart.
			if (data.getCommandString().equalsIgnoreCase("appGroupList")) {
				String   s = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
				// The reply is a status field followed by group records, all split on "$$$", and
				// each record is split on "||" into id, name, description and access flag, as in
				// "1$$$12||Team||Shared||9".
				String[] g = s.split("\\$\\$\\$");

				// The old list is cleared even when the status is not "1", so a failed fetch
				// leaves the table empty.
				groups.clear();
				adapter.notifyDataSetChanged();

				if (g[0].equalsIgnoreCase("1")) { // file is good
					for (int i = 1; i < g.length; i ++) {
						String[] groupInfo = g[i].split("\\|\\|");

						GroupData currentGroup = new GroupData();
						currentGroup.setGroupID(Integer.parseInt(groupInfo[0]));
						currentGroup.setGroupName(groupInfo[1]);
						currentGroup.setGroupDescription(groupInfo[2]);
						// A flag of 9 (read plus owner) later makes setupBars show edit and hide
						// leave.
						currentGroup.setGroupAccessFlag(Integer.parseInt(groupInfo[3]));

						groups.add(currentGroup);
                        adapter.notifyDataSetChanged();
					}
				}
			}

			if (data.getCommandString().equalsIgnoreCase("appGroupJoin")) {
				String s = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);

				// A reply of "-1" means the choice was a rejection or a leave, so the group leaves
				// the list and the selection is cleared.
				if (s.equalsIgnoreCase("-1")) { // rejected
					groups.remove(currentGroup);
					currentGroup.setGroupAccessFlag(-1);
					currentGroup = null;
					selectedIndex = -1;
				} else { // accepted
					// Any other reply is taken as an accepted join: the read bit is set locally,
					// which turns the invitation into membership.
					currentGroup.setGroupAccessFlag(currentGroup.getGroupAccessFlag() | GROUP_ACCESS_READ);
				}

				table.update();
				// Rebuilds the bars after currentGroup changes, so a null selection leaves only
				// the create button.
				setupBars();
			}

			if (data.getCommandString().equalsIgnoreCase("appGroupInfo")) {
				final String   s = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
				// Fields split on "|||" are name, description, an open flag where 1 means open,
				// and a member block.
				final String[] g = s.split("\\|\\|\\|");

				currentGroup.setGroupName(g[0]);
				currentGroup.setGroupDescription(g[1]);
				currentGroup.setOpenGroup(Integer.parseInt(g[2]) == 1);

				// Replaces any earlier member list, so that fetching the same group twice does not
				// duplicate members.
				currentGroup.setGroupMembers(new ArrayList<UserData>());

				String[] m = g[3].split("\\$\\$\\$");

				// Starts at index 1, so the first "$$$" piece of the member block is skipped, and
				// each later piece is split on "||" into user name, full name, uid and access
				// flag.
				for (int i = 1; i < m.length; i ++) {
					String[] userInfo = m[i].split("\\|\\|");

					UserData userData = new UserData();
					userData.setUserName(userInfo[0]);
					userData.setFullName(userInfo[1]);
					userData.setUid(Integer.parseInt(userInfo[2]));
					userData.setGroupAccessFlag(Integer.parseInt(userInfo[3]));

					currentGroup.getGroupMembers().add(userData);
				}

				GroupEditFragment fragment = new GroupEditFragment();
				fragment.setCaller(this);
				fragment.setReturnDestination(this.getScreenDestination());
				// Passes the filled-in currentGroup itself to the editor as its original group.
				fragment.setOriginalGroup(currentGroup);

				getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
			}
		}
	}

	//***
	//*** ADAPTER
	//***

	private class GroupAdapter extends CustomExpandableListAdapter {

		/**
		 * Never assigned in the code shown, so the null check in getChildView skips the status
		 * handling.
		 */
		TextView statusText;

		private final    Context ctx;						 // the app context
		private final    boolean isOpen 	 = false;		 // is it an open group?

		private final	 String newGroupName = "";           // new group name
		private final    String desc         = "";           // new group description

		public GroupAdapter(Context c) {
			this.ctx = c;
		}

		@Override
		public View getGroupView(
				final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent
		) {
			// A header view is built only when none is recycled, with a 15dip spacer at child 0
			// and the title label at child 1.
			if (convertView == null) {
				convertView = GlobalFunctions.createVerticalLayout(getBaseActivity());
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				LinearLayout titleView = GlobalFunctions.createHorizontalLayout(ctx);
				titleView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 88)));

				View space = new View(ctx);
				space.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT));

				titleLabel = GlobalFunctions.createLabel(ctx,
						getString(R.string.table_title_general),
						LabelStyle.STANDARD);
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				titleView.addView(space);
				titleView.addView(titleLabel);

				// The 55dip top padding pushes the label toward the bottom of the 88dip header
				// row.
				titleLabel.setPadding(0, GlobalFunctions.getDIP(ctx, 55), 0, 0);
				((LinearLayout)convertView).addView(titleView);
			}

            // Reaches the label through child 0 and then child 1, which depends on the order the
            // views were added above.
            TextView title = (TextView)(
                    (LinearLayout)((LinearLayout)convertView).getChildAt(0)
            ).getChildAt(1);

            if (groupPosition == 0) {
				title.setText(getString(R.string.table_title_groups));
			}

			// Turns off the header view, which is only a title.
			convertView.setEnabled(false);

			return convertView;
		}

		@Override
		public View getChildView(
			int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent
		) {
			// Recycled views are reused as they are, and only their label and position are reset
			// below.
			if (convertView == null) convertView = new CellView(ctx, CellViewType.DOUBLE_HORIZONTAL, true);

			CellView cell = ((CellView)convertView);
			// Gives the cell its position and the total row count.
			cell.updateCell(childPosition, getChildrenCount(groupPosition));
			cell.setPrimaryLabel(groups.get(childPosition).getGroupName());

			if (statusText != null) { // status label is optional
				if ((groups.get(groupPosition).getGroupAccessFlag() & GROUP_ACCESS_READ) == 0) {
					statusText.setVisibility(View.VISIBLE);
				} else {
					statusText.setVisibility(View.INVISIBLE);
				}
			}

			return cell;
		}

		@Override
		public Object getGroup(int groupPosition) { return 0; }

		@Override
		public Object getChild(int groupPosition, int childPosition) { return null; }

		/**
		 * A single header section holds every group, so getChildrenCount covers the whole list.
		 */
		@Override
		public int getGroupCount() { return 1; }

		@Override
		public int getChildrenCount(int groupPosition) { return groups.size(); }
	}

	/**
	 * Checks connectivity and login, then gets user's groups
	 */
	private void checkInternet() {
		// The first call asks the server, and once the status is known, later calls check only the
		// login.
		if (!hasDeterminedInternetStatus) {
			WebDataModel.getSharedInstance().requestCommand(
					"onlineCheck", WebEvent.WEB_ONLINE_CHECK,
					new HashMap<String, String>(), this);

		} else {
			if (WebDataModel.getSharedInstance().getUser().getUid() == -1) { // not logged in

				// Both branches make the same call to return to the caller when no user is logged
				// in.
				if (getBaseActivity().getModel() != BaseModel.PHONE) {
					getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
				} else {
					getBaseActivity().switchFragment(this.getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
				}

			} else { // logged in, fetch groups
				requestGroupList();
			}
		}
	}

	private void requestGroupList() {
		HashMap<String, String> dict = new HashMap<>();
		// A fixed locale keeps %d output in ASCII digits, whatever the device language is.
		dict.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));

		WebDataModel.getSharedInstance().requestCommand(
				"appGroupList", WebEvent.WEB_GOT_REGISTRATION, dict, this
		);
	}

	private void requestGroupInfo() {
		HashMap<String, String> dict = new HashMap<>();
		// currentGroup must be set, which a row tap does, before this is called.
		dict.put("groupId", String.format(Locale.CANADA, "%d", currentGroup.getGroupID()));

		WebDataModel.getSharedInstance().requestCommand(
				"appGroupInfo", WebEvent.WEB_GOT_REGISTRATION, dict, this
		);
	}

	/**
	 * Joins a group
	 */
	private void joinGroup() {
		// The choice sent is the group's current flags with the read bit added, so an invitation
		// with flag 0 sends 1.
		requestJoinGroup(currentGroup.getGroupAccessFlag() | GROUP_ACCESS_READ);
	}

	/**
	 * Rejects an invitation
	 */
	private void rejectGroup() {
		// -1 is the choice value that notifyWeb treats as leaving the group.
		requestJoinGroup(-1);
	}

	/**
	 * Leaves a group
	 */
	private void leaveGroup() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Leave group confirmation");

		// Nothing is sent until the user confirms in the dialog.
		CustomDialog alert = new CustomDialog(getBaseActivity(), "",
			getResources().getString(R.string.group_leave_text), null, DialogButtons.CONTINUE_ABORT);

		alert.setPositiveButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));

		alert.setNegativeButton(getResources().getString(R.string.leave_string), v -> {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Leave");

			// run queries

			rejectGroup();
			table.update();
		});

		alert.create();
	}

	/**
	 * The single server request behind join, reject and leave, sending uid, group id and the
	 * choice flag.
	 */
	private void requestJoinGroup(int flag) {
		HashMap<String, String> dict = new HashMap<>();
		dict.put("uid",     String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
		dict.put("groupId", String.format(Locale.CANADA, "%d", currentGroup.getGroupID()));
		dict.put("choice",  String.format(Locale.CANADA, "%d", flag));

		WebDataModel.getSharedInstance().requestCommand(
			"appGroupJoin", WebEvent.WEB_GOT_REGISTRATION, dict, this
		);
	}

	/**
	 * Sets up the tool bars
	 */
	private void setupBars() {
		// rebuild all tool bars
		createTab.removeAllButtons();
		// Both bars are emptied first, so buttons are never added twice across repeated calls.
		editGroupsTab.removeAllButtons();

		// common to all

		createTab.addButton(createButton);

		// toolbar depending on selection

		if (currentGroup != null) {
			// Without the read bit the group is only an invitation, so flag 0 shows join and
			// reject.
			if ((currentGroup.getGroupAccessFlag() & GROUP_ACCESS_READ) == 0) { // invitation
				editGroupsTab.addButton(joinButton);
				editGroupsTab.addButton(rejectButton);
			} else { // member of group
				// Moderators and owners get edit, so with flag 0x05 edit is shown.
				if ((currentGroup.getGroupAccessFlag() & (GROUP_ACCESS_MOD | GROUP_ACCESS_OWNER)) > 0) {
					editGroupsTab.addButton(editButton);
				}

				// Owners cannot leave, so flag 0x09 shows edit without leave and flag 0x03 shows
				// only leave.
				if ((currentGroup.getGroupAccessFlag() & (GROUP_ACCESS_OWNER)) == 0) {
					editGroupsTab.addButton(leaveButton);
				}
			}
		}
	}
}
