package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment for adding or editing a group.
 */
public class GroupEditFragment extends BaseFragment implements WebDataListener {
    /** Title label for table */
    private TextView titleLabel;
    /** Table view */
    private CustomExpandableListView table;
    /** Table's adapter */
    private GroupAdapter adapter;

    /** Original group data if editing */
    private GroupData originalGroup;
    /** Group data */
    private GroupData group;
    /** Whether the data to submit has errors */
    private boolean hasErrors = false;

    /**
     * Set original group data
     * @param gData Original group data to use
     */
    public void setOriginalGroup(GroupData gData) {
        // Must be called before the view is created. If it is left null, a new group is built
        // instead of copying an existing one.
        originalGroup = gData;
    }

    /** Default method used to construct view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save activity for future use
        setBaseActivity((BaseActivity) getActivity());

        // Create layout for view
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        // Creates adapter
        adapter = new GroupAdapter(getBaseActivity());

        // Creates listview
        table = GlobalFunctions.createExpandableListView(getBaseActivity());

        // Fetch group information
        if (originalGroup != null) {
            // Editing existing group
            group = GroupData.copyGroup(originalGroup);
        } else {
            // Creating new group
            group = new GroupData();
            // A new group is owned by the current user.
            group.setOwnerUid(WebDataModel.getSharedInstance().getUser().getUid());
            group.setGroupAccessFlag(15);
            // The same access flag is also written onto the shared current-user object, and that
            // object is then added as a member.
            WebDataModel.getSharedInstance().getUser().setGroupAccessFlag(15);
            // A new group starts with exactly one member, the owner. onBackPressed relies on this
            // when it treats a one-member, unnamed group as unchanged.
            group.getGroupMembers().add(WebDataModel.getSharedInstance().getUser());
        }

        // The adapter is set before the toolbar is built. Rows read the group field assigned just
        // above.
        table.setAdapter(adapter);
        // A null group indicator removes the default expand arrow from section headers.
        table.setGroupIndicator(null);
        // The listener below needs this fragment as the web-reply target, so it is captured under
        // its own name.
        final GroupEditFragment that = this;

        // Creates toolbar controller
        ToolBarView toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
        Button submitButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.submit_string), ButtonStyle.TEXT);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is reset on every press, so an earlier failed check does not block a
                // corrected submit.
                hasErrors = false;

                // Moving focus away copies any text still being typed into group.
                View focused = getBaseActivity().getCurrentFocus();
                if (focused != null) {
                    focused.clearFocus();
                }

                // Check for valid name
                if (group.getGroupName().equalsIgnoreCase("")) {
                    // The only check is an empty name. The name reaches group only when its text
                    // box loses focus.
                    Toast.makeText(getBaseActivity(), R.string.group_error_name_empty, Toast.LENGTH_LONG).show();
                    hasErrors = true;
                }

                if (!hasErrors) {
                    // Submit changes
                    HashMap<String, String> paramValues = new HashMap<>();

                    // A fixed locale keeps the digits in plain ASCII form, whatever the device
                    // language is.
                    paramValues.put("id", String.format(Locale.CANADA, "%d", group.getGroupID()));
                    paramValues.put("owner", String.format(Locale.CANADA, "%d", group.getOwnerUid()));
                    paramValues.put("name", group.getGroupName());
                    paramValues.put("description", group.getGroupDescription());
                    // The open flag is sent as the literal strings YES or NO.
                    paramValues.put("isOpen", group.getOpenGroup() ? "YES" : "NO");
                    paramValues.put("members", group.membersToString());

                    // The reply comes back through notifyWeb on this fragment. Success there
                    // returns to ManageGroupsFragment.
                    WebDataModel.getSharedInstance().requestCommand("appGroupEdit", WebEvent.WEB_GOT_REGISTRATION, paramValues, that);
                }
            }
        });
        toolbar.addButton(submitButton);
        // The toolbar is a fixed 44 dp tall.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setGravity(Gravity.BOTTOM);

        // Zero height with weight 1 lets the table take all the space above the toolbar.
        mainLayout.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mainLayout.addView(toolbar);

        return finalizeFragment(mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreateView has already built group. A new group then gets an empty
        // GroupData to compare against, and onBackPressed needs originalGroup to be non-null.
        if (originalGroup == null) {
            originalGroup = new GroupData();
        }
    }

    @Override
    public boolean backAllowed() {
        // This asks onBackPressed, so checking whether back is allowed can itself open the discard
        // dialog.
        return onBackPressed() == BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Leaves without asking when nothing changed, or when a new group is still at its
        // defaults: one member, empty name and description, and not open.
        if (originalGroup.isEqualToGroup(group) || (group.getGroupMembers().size() == 1 && group.getGroupName().equalsIgnoreCase("") &&
                group.getGroupDescription().equalsIgnoreCase("") && !group.getOpenGroup())) {
            return BaseBackAction.SWITCH_BACK;
        }

        // Confirm quiting without save
        AppLogging.log(AppLogging.LOG_GUI, 1, "Confirming quiting without save");
        CustomDialog warning = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string),
                getResources().getString(R.string.warning_group_edit_quit), null, DialogButtons.YES_NO);
        // "Yes" throws away the edits. It points group back at originalGroup and then repeats the
        // back press.
        warning.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            group = originalGroup;
            getBaseActivity().onBackPressed();
        });
        warning.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
        warning.create();

        // Returned while the dialog is showing. Leaving happens only after "Yes".
        return BaseBackAction.CONTINUE;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    @Override
    public void notifyWeb(WebRequestData webRequestData) {
        // Only a valid reply to this command is handled. Others are ignored and the user stays on
        // the edit screen. On success the submitted group becomes the baseline, so the next back
        // check sees no changes.
        if (webRequestData.getCommandString().equalsIgnoreCase("appGroupEdit")
                && webRequestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            // Set group to original group
            originalGroup = group;

            // Switch back
            getBaseActivity().switchFragment(new ManageGroupsFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
    }

    /** Table's adapter */
    private class GroupAdapter extends CustomExpandableListAdapter {
        /** Context for table */
        private final Context ctx;

        /** Constructor for adapter */
        public GroupAdapter(Context c) {
            ctx = c;
        }

        /**
         * Obtains the child of a particular child position within a group position.
         * @param groupPosition - Integer position of the group being viewed.
         * @param childPosition - Integer position of the child being viewed.
         * @return An object chosen from group and child position parameters.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return group;
        }

        /**
         * Obtains a view of the specified group and child position
         * @param groupPosition - Integer position of the group being displayed.
         * @param childPosition - Integer position of the child being viewed.
         * @param isLastChild - Boolean that determines whether or not this child is the last one.
         * @param convertView - A view handed in from Android that stores the original view layout.
         * @param parent - A ViewGroup holding this collection of views
         * @return A constructed view for specified group and child position.
         */
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout mainLayout;
            // The row layout is built only once per recycled view. The getChildAt indexes below
            // depend on this exact child order.
            if (convertView == null) {
                // Build layout
                mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                mainLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

                LinearLayout header = GlobalFunctions.createHorizontalLayout(ctx);
                header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 80)));

                // Labels
                TextView primaryLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                viewParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                primaryLabel.setLayoutParams(viewParams);
                CheckBox isOpenToggle = new CheckBox(ctx);
                isOpenToggle.setText("");
                isOpenToggle.setVisibility(View.GONE);
                // Edit box
                viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                viewParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                final EditText valueBox = GlobalFunctions.createEditText(getBaseActivity(), "", EditTextStyle.WITH_BACKGROUND);
                valueBox.setLayoutParams(viewParams);

                TextView descriptionLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                descriptionLabel.setLayoutParams(viewParams);
                descriptionLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);

                // Image view
                ImageView rightIV = new ImageView(ctx);
                rightIV.setVisibility(View.GONE);

                // Left panel
                LinearLayout leftPanel = GlobalFunctions.createVerticalLayout(ctx);
                leftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                // leftPanel children are read back by index: 0 is the title, 1 is the edit box, 2
                // is the description.
                leftPanel.addView(primaryLabel);
                leftPanel.addView(valueBox);
                leftPanel.addView(descriptionLabel);

                // Header children are read back by index: 0 is leftPanel, 1 is the checkbox, 2 is
                // the image.
                header.addView(leftPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                header.addView(isOpenToggle, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), ViewGroup.LayoutParams.MATCH_PARENT));
                header.addView(rightIV, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), ViewGroup.LayoutParams.MATCH_PARENT));

                // Footer
                View footer = GlobalFunctions.createView(ctx, ViewStyle.LINE);

                mainLayout.addView(header);
                mainLayout.addView(footer);
            } else {
                mainLayout = (LinearLayout) convertView;
            }

            // Every row shares one layout. Each row kind sets which parts are visible, because a
            // recycled view may have held another row kind.
            LinearLayout headerLayout = (LinearLayout) mainLayout.getChildAt(0);
            LinearLayout leftPanel = (LinearLayout) headerLayout.getChildAt(0);

            TextView primaryLabel = (TextView) leftPanel.getChildAt(0);
            TextView descriptionLabel = (TextView) leftPanel.getChildAt(2);
            TextView editLabel = (TextView) leftPanel.getChildAt(1);
            final CheckBox isOpenToggle = (CheckBox) headerLayout.getChildAt(1);
            ImageView rightIV = (ImageView) headerLayout.getChildAt(2);
            headerLayout.setOnClickListener(null);
            headerLayout.setClickable(false);

            // Group name
            if ((groupPosition == 0) && (childPosition == (getChildrenCount(groupPosition) - 2))) {
                // Name
                primaryLabel.setText(R.string.name_string);

                // Show editable text box
                editLabel.setVisibility(View.VISIBLE);
                descriptionLabel.setVisibility(View.GONE);
                isOpenToggle.setVisibility(View.GONE);
                rightIV.setVisibility(View.GONE);
                headerLayout.setClickable(false);
                editLabel.setHint(R.string.table_placeholder_name);

                // Update input from user
                editLabel.setText(group.getGroupName());
                // Typed text is copied into group only on focus change. Text still being edited is
                // not in group yet.
                editLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        EditText myView = (EditText) view;
                        group.setGroupName(myView.getText().toString());
                    }
                });
            }
            // With two rows per section, count-2 is the first row and count-1 is the second. In
            // section 0 these are name and description.
            if ((groupPosition == 0) && (childPosition == (getChildrenCount(groupPosition) - 1))) {
                // Description
                primaryLabel.setText(R.string.description_string);

                // Show editable text box
                editLabel.setVisibility(View.VISIBLE);
                descriptionLabel.setVisibility(View.GONE);
                isOpenToggle.setVisibility(View.GONE);
                rightIV.setVisibility(View.GONE);
                editLabel.setHint(R.string.table_placeholder_description);

                // Update input from user
                editLabel.setText(group.getGroupDescription());
                editLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        EditText myView = (EditText) view;
                        group.setGroupDescription(myView.getText().toString());
                    }
                });
            }
            // In section 1 the first row is the open-group toggle and the second is members.
            if ((groupPosition == 1) && (childPosition == (getChildrenCount(groupPosition) - 2))) {
                // Open group
                primaryLabel.setText(R.string.table_title_open_group);
                editLabel.setVisibility(View.GONE);
                descriptionLabel.setVisibility(View.VISIBLE);
                isOpenToggle.setVisibility(View.VISIBLE);
                rightIV.setVisibility(View.GONE);
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row click is the only way to change the flag. The checkbox is made
                        // non-clickable just below and only mirrors the value.
                        group.setOpenGroup(!group.getOpenGroup());
                        isOpenToggle.setChecked(group.getOpenGroup());
                    }
                });
                isOpenToggle.setClickable(false);
                isOpenToggle.setChecked(group.getOpenGroup());
                descriptionLabel.setText(R.string.table_description_open_group);
            } else {
                // Clears the toggle listener on every other row, so a recycled layout does not
                // keep flipping the open flag.
                mainLayout.setOnClickListener(null);
            }
            if ((groupPosition == 1) && (childPosition == (getChildrenCount(groupPosition) - 1))) {
                // Group members
                primaryLabel.setText(R.string.table_title_members);
                headerLayout.setClickable(true);
                editLabel.setVisibility(View.GONE);
                isOpenToggle.setVisibility(View.GONE);
                rightIV.setVisibility(View.VISIBLE);
                descriptionLabel.setVisibility(View.VISIBLE);
                // The icon is chosen to match the light or dark display mode.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    rightIV.setImageResource(R.drawable.ic_action_next_item);
                } else {
                    rightIV.setImageResource(R.drawable.ic_action_next_item_light);
                }
                // These params replace the 50 dp column params set when the row was built. 6 + 32
                // + 6 = 44 dp wide.
                LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                vParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 25), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 25));
                rightIV.setLayoutParams(vParams);
                descriptionLabel.setText(R.string.table_description_members);

                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show edit members view
                        EditMembersFragment editMembers = new EditMembersFragment();
                        // The members screen gets the group's current member list.
                        editMembers.setGroupMembers(group.getGroupMembers());
                        getBaseActivity().switchFragment(editMembers, BaseDestination.RIGHT, BaseDirection.FORWARD);
                    }
                });
            }

            return mainLayout;
        }

        /**
         * Obtains number of children in a particular group
         * @param groupPosition - Integer position of the group being viewed.
         * @return An integer representing the number of children in a group.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // Every section has exactly two rows, so the count-2 and count-1 checks in
            // getChildView always mean rows 0 and 1.
            return 2;
        }

        /**
         * Obtains a group at a specified position.
         * @param groupPosition - Integer position of the group being viewed.
         * @return The group being edited.
         */
        @Override
        public Object getGroup(int groupPosition) {
            // Every section is backed by the same group object.
            return group;
        }

        /**
         * Returns number of groups in the list
         * @return Number of groups in a list
         */
        @Override
        public int getGroupCount() {
            // Section 0 holds group info (name, description) and section 1 holds membership (open
            // flag, members).
            return 2;
        }

        /**
         * Obtains a view of the specified header position
         * @param groupPosition - Integer position of the group being viewed.
         * @param isExpanded - Boolean that determines whether or not the group should be expanded.
         * @param convertView - A view handed in from Android that stores the original view layout
         * @param parent - A ViewGroup holding this collection of views
         * @return A constructed view for specified header position.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout mainLayout;
            if (convertView == null) {
                // Build layout
                mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                mainLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                // Header
                LinearLayout header = GlobalFunctions.createHorizontalLayout(ctx);
                header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Placeholder space
                View placeHolder = new View(ctx);
                // The placeholder is zero wide, so the title's 15 dp padding alone sets the
                // indent.
                placeHolder.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 0), ViewGroup.LayoutParams.MATCH_PARENT));

                // Label
                String title = "";
                // The title is set here when the header is first built, and again below for a
                // recycled header.
                if (groupPosition == 0) {
                    title = getString(R.string.table_title_group_info);
                } else if (groupPosition == 1) {
                    title = getString(R.string.table_title_membership);
                }

                // This field is overwritten by each newly built header, so it refers to the last
                // one created.
                titleLabel = GlobalFunctions.createLabel(ctx, title, LabelStyle.STANDARD);
                titleLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                header.addView(placeHolder);
                header.addView(titleLabel);

                // Footer
                View footer = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
                footer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

                mainLayout.addView(header);
                mainLayout.addView(footer);
            } else {
                mainLayout = (LinearLayout) convertView;
            }

            // A recycled header may come from the other section, so its title is set again.
            TextView headerTitle = (TextView) ((LinearLayout) mainLayout.getChildAt(0)).getChildAt(1);
            if (groupPosition == 0) {
                headerTitle.setText(R.string.table_title_group_info);
            } else if (groupPosition == 1) {
                headerTitle.setText(R.string.table_title_membership);
            }

            // Child 1 is the footer line. It is hidden only for a section with no rows.
            View rightIV = mainLayout.getChildAt(1);

            if (getChildrenCount(groupPosition) == 0) {
                rightIV.setVisibility(View.GONE);
            } else {
                rightIV.setVisibility(View.VISIBLE);
            }

            mainLayout.setEnabled(false);

            return mainLayout;
        }
    }
}
