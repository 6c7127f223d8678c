/*
 * Lets the user add and remove friends, shown as one titled group in an expandable list built from
 * the members list handed in through setMembers. Adding sends the typed name to the server as an
 * "appGroupMemberCheck" command. Deleting sends an "appFriendDelete" command for the checked row.
 * notifyWeb receives both replies, tells them apart by command string, updates the local list and
 * table, and then broadcasts a WEB_UPDATED_FRIENDS event to the other listeners. A 500 ms handler
 * timer shows a waiting message if a name check has not been answered by then.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ManageFriendsFragment extends BaseFragment implements WebDataListener {
    private TextView titleLabel;
    /**
     * Set when a delete request is sent and read when its reply arrives, so the local list changes
     * only after the server has answered.
     */
    private UserData memberToDelete;
    /**
     * Must be set through setMembers before the view is created, because the adapter reads its
     * size and entries directly; additions and removals here change the caller's list object.
     */
    private ArrayList<UserData> members;
    private GroupAdapter adapter;
    private CustomExpandableListView table;
    private Button validateButton;
    private TextView enterValidValue;
    private Button deleteButton;
    /**
     * Set to null once a check reply arrives, which is how validateTimerEnded tells that the reply
     * has already come in.
     */
    private Handler handler = new Handler();
    private final Runnable runnable = new Runnable() {
        public void run() {
            validateTimerEnded();
        }
    };

    public void setMembers(ArrayList<UserData> members){
        this.members = members;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Kept so the anonymous click listener can pass the fragment, not itself, as the
        // WebDataListener for the reply.
        ManageFriendsFragment that = this;

        this.setBaseActivity((BaseActivity)getActivity());
        this.setViewName(getResources().getString(R.string.friend_management));

        LinearLayout baseLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final EditText newMemberName = GlobalFunctions.createEditText(this.getBaseActivity(), getResources().getString(R.string.member_add_field), EditTextStyle.BACKGROUNDLESS);
        // Focusing the name field hides Delete and clears the checked row, so a later delete
        // cannot act on a selection the user has moved away from.
        newMemberName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (deleteButton.getVisibility() == View.VISIBLE) {
                        deleteButton.setVisibility(View.INVISIBLE);
                        table.clearChoices();
                    }
                }
            }
        });

        adapter = new GroupAdapter(this.getBaseActivity());

        table = GlobalFunctions.createExpandableListView(this.getBaseActivity());
        // Single choice mode lets deleteUser find the tapped member through
        // getCheckedItemPosition.
        table.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        table.setAdapter(adapter);
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                deleteButton.setVisibility(View.VISIBLE);

                // Child clicks report group and child indices, but checked state works on flat
                // list positions, so the packed child position is converted first; with the group
                // expanded, child 0 is flat position 1, right after the header.
                int pos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                table.setItemChecked(pos, true);
                table.update();

                // Returning false leaves the click unconsumed, so the list still handles it
                // itself.
                return false;
            }
        });

        this.enterValidValue = GlobalFunctions.createLabel(this.getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);
        this.enterValidValue.setTypeface(null, Typeface.BOLD);
        this.validateButton = GlobalFunctions.createButton(this.getBaseActivity(), getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
        this.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is rejected on the device and no request is sent.
                if (newMemberName.getText().toString().equals("")) {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_invalid_name);
                    GlobalFunctions.setLabelColor(enterValidValue, LabelColor.NEGATIVE);
                } else {
                    HashMap<String, String> arguments = new HashMap<String, String>();
                    arguments.put("name", newMemberName.getText().toString());
                    arguments.put("addFriend", "YES");
                    // The %d format with a fixed locale writes plain digits for the ids, whatever
                    // the device locale is.
                    arguments.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
                    arguments.put("owner", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getOwner()));
                    arguments.put("userSet", String.format(Locale.CANADA, "%d", GlobalFunctions.customSettings.APP_USERSET()));

                    // Stays disabled until a reply to this check comes back.
                    validateButton.setEnabled(false);

                    // A new Handler is made on each press because the reply path sets the field to
                    // null; the runnable fires after 500 ms unless a reply removes it first.
                    handler = new Handler();
                    handler.postDelayed(runnable, 500L);
                    WebDataModel.getSharedInstance().requestCommand("appGroupMemberCheck", WebEvent.WEB_GOT_REGISTRATION, arguments, that);
                }
            }
        });

        ToolBarView menuButtons = GlobalFunctions.createToolBarView(this.getBaseActivity());
        this.deleteButton = GlobalFunctions.createButton(this.getBaseActivity(), getResources().getString(R.string.delete), ButtonStyle.TEXT);
        this.deleteButton.setVisibility(View.INVISIBLE);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteUser();
            }
        });
        menuButtons.addButton(this.deleteButton);

        baseLayout.addView(newMemberName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
        baseLayout.addView(this.enterValidValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
        baseLayout.addView(this.validateButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
        // A zero height with weight 1 lets the list fill whatever space the four 44 dip rows leave
        // free.
        baseLayout.addView(this.table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        baseLayout.addView(menuButtons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));

        return this.finalizeFragment(baseLayout);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * Exposes one group, the "friends" title row, whose children are the members in list order;
     * getChild returns null, so views take their data from members by index.
     */
    private class GroupAdapter extends CustomExpandableListAdapter {
        private final Context ctx;
        private final boolean isOpen = false;
        private final String newGroupName = "";
        private final String desc = "";

        public GroupAdapter(Context context) {
            this.ctx = context;
        }

        public String getNewGroupName() {
            return newGroupName;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // There is one group, so the group position is ignored and every child index is an
            // index into members.
            return members.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A null convertView means no recycled row is available, so a new title cell is made;
            // a recycled one is relabelled.
            if (convertView == null) {
                convertView = new CellView(this.ctx, CellViewType.TITLE, false);
            }

            ((CellView)convertView).setPrimaryLabel(getString(R.string.table_title_friends));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new CellView(this.ctx, CellViewType.SINGLE, true);
            }

            ((CellView)convertView).updateCell(childPosition, this.getChildrenCount(groupPosition));
            ((CellView)convertView).setPrimaryLabel(members.get(childPosition).getFullName());
            return convertView;
        }
    }

    @Override
    public void notifyWeb(WebRequestData currentData) {
        // Both commands are sent with the same WebEvent, so the command string is the only thing
        // that tells the two replies apart.
        if(currentData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if (currentData.getCommandString().equalsIgnoreCase("appGroupMemberCheck")) {
                GlobalFunctions.setLabelColor(this.enterValidValue, LabelColor.NEGATIVE);
                this.validateButton.setEnabled(true);
                // Cancelling the pending runnable and clearing the handler stops the waiting
                // message from showing after this reply, or makes a late run return at once.
                if (handler != null) handler.removeCallbacks(runnable);
                handler = null;

                String response = new String(currentData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);

                // An empty body means the server found no such user.
                if (response.equalsIgnoreCase("")) {
                    this.enterValidValue.setText(R.string.member_error_invalid_name, null);
                } else {
                    // The reply is three fields joined by "||": user name, numeric uid, full name;
                    // the pipes are escaped because split takes a regular expression, where a bare
                    // "|" means alternation.
                    String[] values = response.split("\\|\\|");   // split is based on REGEX
                    String userName = values[0];
                    int uid = Integer.parseInt(values[1]);
                    String fullName = values[2];

                    boolean isDuplicate = false;
                    // User names are compared case-insensitively, so "Alex" counts as already
                    // present when "alex" is a member.
                    for (UserData data : members) {
                        if (data.getUserName().equalsIgnoreCase(userName)) {
                            isDuplicate = true;
                        }
                    }

                    if (isDuplicate) {
                        this.enterValidValue.setVisibility(View.VISIBLE);
                        this.enterValidValue.setText(R.string.member_error_duplicate_member, null);
                    } else {
                        UserData newData = new UserData();
                        newData.setUserName(userName);
                        newData.setUid(uid);
                        newData.setFullName(fullName);
                        newData.setGroupAccessFlag(2);
                        // The table does not watch the list, so update is called next to redraw it
                        // with the new row.
                        this.members.add(newData);

                        this.table.update();

                        this.enterValidValue.setText(R.string.add_friend_string);
                        GlobalFunctions.setLabelColor(this.enterValidValue, LabelColor.POSITIVE);

                        // The event carries no payload; parseRequest is empty because the event
                        // exists only to tell other listeners that the friend list changed.
                        WebRequestData notifyUpdate = new WebRequestData(WebEvent.WEB_UPDATED_FRIENDS) {
                            @Override
                            public void parseRequest(String server){  }
                        };

                        WebDataModel.getSharedInstance().notifyListeners(notifyUpdate);
                    }
                }
            }

            // Only a valid reply reaches this branch, so the member is removed from the list only
            // once the server accepts the delete.
            if (currentData.getCommandString().equalsIgnoreCase("appFriendDelete")) {
                deleteUser(memberToDelete);
                this.table.clearChoices();
                this.deleteButton.setVisibility(View.INVISIBLE);

                WebRequestData notifyUpdate = new WebRequestData(WebEvent.WEB_UPDATED_FRIENDS) {
                    @Override
                    public void parseRequest(String server){  }
                };

                WebDataModel.getSharedInstance().notifyListeners(notifyUpdate);
            }
        } else if (currentData.getCommandString().equalsIgnoreCase("appGroupMemberCheck")) {
            this.validateButton.setEnabled(true);
            if (handler != null) handler.removeCallbacks(runnable);
            handler = null;
            this.enterValidValue.setText("");
        }
    }

    /**
     * Runs 500 ms after a check is sent; if a reply came first the handler is null and nothing is
     * shown, otherwise the waiting text stays until the reply changes it.
     */
    private void validateTimerEnded() {
        if (handler == null) return;

        this.enterValidValue.setVisibility(View.VISIBLE);
        this.enterValidValue.setText(R.string.validate_member_string);
        GlobalFunctions.setLabelColor(this.enterValidValue, LabelColor.POSITIVE);
    }

    private void deleteUser() {
        // The checked flat position is turned back into a packed position; the child index is -1
        // for the group header row or when no row gives a child, and then nothing is sent.
        long position = this.table.getExpandableListPosition(this.table.getCheckedItemPosition());
        int delUser = ExpandableListView.getPackedPositionChild(position); //This is for setChoice
        if (delUser == -1){
            return;
        }
        // The chosen member is stored for the reply handler, because the checked row may be gone
        // by the time the reply comes back.
        this.memberToDelete = members.get(delUser);

        HashMap<String, String> arguments = new HashMap<String, String>();
        arguments.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        arguments.put("friendUid", String.format(Locale.CANADA, "%d", memberToDelete.getUid()));

        WebDataModel.getSharedInstance().requestCommand("appFriendDelete", WebEvent.WEB_GOT_REGISTRATION, arguments, this);
    }

    /**
     * Removes by object identity through the list's remove; choices are cleared because the
     * checked flat position would otherwise point at whichever row moved into that place.
     */
    private void deleteUser(UserData deleteUser) {
        this.members.remove(deleteUser);
        this.table.clearChoices();
        this.table.update();
    }
}
