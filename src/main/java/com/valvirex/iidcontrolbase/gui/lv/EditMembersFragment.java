/*
 * Builds a screen for editing a group's member list: a name field with a validate button that asks
 * the server to look up a user, an expandable list with one header and one row per member, and a
 * delete button for the selected row. The list given to setGroupMembers is edited in place, and
 * the adapter reads it again on every table update. Validation sends "appGroupMemberCheck" with
 * this fragment as listener, then notifyWeb re-enables the button, cancels the 500 ms timer and,
 * on a valid reply, appends the looked-up user. Tapping a row sets selectedIndex, which both the
 * delete button and that row's permission toggles act on.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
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
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements WebDataListener so that replies to the lookup request are delivered to notifyWeb.
 */
public class EditMembersFragment extends BaseFragment implements WebDataListener {
    /**
     * Set from outside before the view is built and edited in place, so the caller sees added and
     * removed members and changed flags. The delete handler treats index 0 as the current user.
     */
    private ArrayList<UserData> groupMembers;
    private CustomExpandableListView table;

    /**
     * Child position of the tapped row, or -1 when no row is selected. It is reset to -1 after a
     * delete.
     */
    private int selectedIndex = -1;

    public void setGroupMembers(ArrayList<UserData> groupMembers) {
        this.groupMembers = groupMembers;
    }

    private TextView enterValidValue;
    /**
     * The runnable is posted 500 ms after each validate click. notifyWeb removes it and sets
     * handler to null, and validateTimerEnded checks that null to tell whether a reply has already
     * arrived.
     */
    private Handler handler = new Handler();
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            validateTimerEnded();
        }
    };

    private Button validateButton;
    private Button deleteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because every helper call below takes getBaseActivity(). The cast
        // requires the host activity to be a BaseActivity.
        setBaseActivity((BaseActivity) getActivity());

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        enterValidValue = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD_CENTERED);

        // Overwrites the shared current user's full name with its user name in the model.
        WebDataModel.getSharedInstance().getUser().setFullName(WebDataModel.getSharedInstance().getUser().getUserName());

        adapter = new GroupAdapter(getBaseActivity());

        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        table.setAdapter(adapter);

        // Shows the delete button, records the row and redraws, so that only this row expands its
        // permission options. Returning false leaves the default click handling in place.
        table.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            deleteButton.setVisibility(View.VISIBLE);

            selectedIndex = childPosition;
            table.update();
            return false;
        });

        CheckedTextView editLabel = GlobalFunctions.createLabel(getBaseActivity(), GlobalFunctions.getStringRessource(R.string.member_edit_string), LabelStyle.STANDARD_CENTERED);
        EditText newMemberName = GlobalFunctions.createEditText(getBaseActivity(),getResources().getString(R.string.member_add_field), EditTextStyle.BACKGROUNDLESS);
        // The lambda runs only on click, which is after deleteButton has been assigned further
        // down. INVISIBLE keeps the button's space in the layout, while GONE at creation removes
        // it.
        newMemberName.setOnClickListener(view -> deleteButton.setVisibility(View.INVISIBLE));

        enterValidValue.setVisibility(View.INVISIBLE);

        GlobalFunctions.setLabelColor(enterValidValue, LabelColor.NEGATIVE);

        // Captured so the click lambda can pass the fragment to requestCommand as the reply
        // listener.
        EditMembersFragment listener = this;

        validateButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
        validateButton.setOnClickListener(v -> {
                // Only a completely empty field is rejected; a name of spaces is still sent to the
                // server.
                if (newMemberName.getText().toString().equalsIgnoreCase("")) {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_invalid_name);
                    GlobalFunctions.setLabelColor(enterValidValue, LabelColor.NEGATIVE);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("name", newMemberName.getText().toString());
                    params.put("addFriend", "NO");
                    // The current user's uid is sent as plain decimal digits, formatted with
                    // Locale.CANADA.
                    params.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));

                    // The button stays disabled until a reply for appGroupMemberCheck
                    // arrives. Only notifyWeb re-enables it.
                    validateButton.setEnabled(false);

                    // A new Handler is created each time because notifyWeb sets the field to null
                    // after a reply. The timer shows the "validating" message only if no reply has
                    // come within 500 ms.
                    handler = new Handler();
                    handler.postDelayed(runnable, 500);

                    // The reply comes back through notifyWeb, which is the only place the button
                    // is enabled again.
                    WebDataModel.getSharedInstance().requestCommand("appGroupMemberCheck", WebEvent.WEB_GOT_REGISTRATION, params, listener);
                }
        });

        deleteButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.delete), ButtonStyle.TEXT_NEGATIVE);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(v -> {
            // Index 0 is taken to be the signed-in user, so that row is never removed and a toast
            // is shown instead.
            if(selectedIndex == 0) { // User selects themselves
                Toast.makeText(getBaseActivity(), GlobalFunctions.getStringRessource(R.string.ramove_yourself), Toast.LENGTH_LONG).show();
            } else {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Member delete confirm");

                final CustomDialog dialog = new CustomDialog(getBaseActivity(),
                        getResources().getString(R.string.warning_string),
                        getResources().getString(R.string.warning_member_delete),
                        null,
                        DialogButtons.YES_NO);
                // The dialog's positive button is labelled Cancel and only logs. The negative
                // button, labelled Delete, performs the removal.
                dialog.setPositiveButton(getResources().getString(R.string.cancel_string), v1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
                dialog.setNegativeButton(getResources().getString(R.string.delete_string), v12 -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");

                    // Removes by the stored index, then clears the selection and hides the button
                    // so that no row stays expanded after the list shifts.
                    groupMembers.remove(selectedIndex);
                    selectedIndex = -1;
                    deleteButton.setVisibility(View.GONE);
                    table.update();
                });
                
                dialog.create();
                table.update();
            }
        });


        layout.addView(editLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        layout.addView(newMemberName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(enterValidValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(validateButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // Height 0 with weight 1 lets the list fill whatever space the fixed 44/50 dip rows leave.
        layout.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(deleteButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        return finalizeFragment(layout);
    }

    @Override
    public void notifyWeb(WebRequestData result) {
        // Only replies to "appGroupMemberCheck" are acted on; replies to any other command are
        // ignored in both branches.
        if(result.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if(result.getCommandString().equalsIgnoreCase("appGroupMemberCheck")) {
                GlobalFunctions.setLabelColor(enterValidValue, LabelColor.POSITIVE);
                validateButton.setEnabled(true);
                // Cancelling the timer and nulling handler keeps validateTimerEnded from
                // overwriting the result message shown below.
                if(handler != null)
                    handler.removeCallbacks(runnable);
                handler = null;

                // The reply body is decoded as UTF-8, and an empty body means no matching user was
                // found.
                String fieldData = new String(result.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                if (fieldData.equalsIgnoreCase("")) {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_invalid_name, null);
                    GlobalFunctions.setLabelColor(enterValidValue, LabelColor.NEGATIVE);
                } else {
                    // The body is split on "||" into name, uid and full name. For example,
                    // "abc||42||Abc Def" gives name abc, uid 42 and full name Abc Def.
                    String[] completeArray = fieldData.split("\\|\\|");

                    String name = completeArray[0];
                    int uid = Integer.parseInt(completeArray[1]);
                    String fullName = completeArray[2];

                    // User names are compared without regard to case, so a reply of "ABC" counts
                    // as a duplicate of an existing "abc".
                    boolean foundDuplicate = false;
                    for (UserData member : groupMembers) {
                        if (member.getUserName().equalsIgnoreCase(name))
                            foundDuplicate = true;
                    }

                    if (foundDuplicate) {
                        enterValidValue.setVisibility(View.VISIBLE);
                        enterValidValue.setText(R.string.member_error_duplicate_member, null);
                        GlobalFunctions.setLabelColor(enterValidValue, LabelColor.NEGATIVE);
                    } else {
                        UserData member = new UserData();
                        member.setUserName(name);
                        member.setUid(uid);
                        member.setFullName(fullName);
                        // New members start with flag 0x02 only, which the row shows as write
                        // checked and mod unchecked, with only w coloured in the status text.
                        member.setGroupAccessFlag(0x02);

                        groupMembers.add(member);
                        table.update();

                        enterValidValue.setText(R.string.add_member_string);
                        enterValidValue.setVisibility(View.VISIBLE);
                        GlobalFunctions.setLabelColor(enterValidValue, LabelColor.POSITIVE);
                    }
                }
            }
        } else if(result.getCommandString().equalsIgnoreCase("appGroupMemberCheck")) {
            validateButton.setEnabled(true);
            if(handler != null)
                handler.removeCallbacks(runnable);
            handler = null;
            enterValidValue.setText("");
        }
    }

    /**
     * A null handler means notifyWeb has already handled the reply, so the "validating" text is
     * not shown over its result.
     */
    private void validateTimerEnded() {
        if(handler == null)
            return;

        enterValidValue.setVisibility(View.VISIBLE);
        enterValidValue.setText(R.string.validate_member_string);
        GlobalFunctions.setLabelColor(enterValidValue, LabelColor.POSITIVE);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Pressing back leads to the SWITCH_EMPTY action.
        return BaseBackAction.SWITCH_EMPTY;
    }

    private GroupAdapter adapter;

    /**
     * Presents a single group (the header) whose children are the groupMembers entries by
     * position. getChild returns null because rows read groupMembers directly.
     */
    private class GroupAdapter extends CustomExpandableListAdapter {

        private final Context ctx;
        private final boolean isOpen = false;
        private final String newGroupName = "";
        private final String desc = "";

        public GroupAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupMembers.size();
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
            // New headers are built as cellLayout[statusLayout[space, titleLabel], separator]. The
            // reuse path below fetches views by child index, so this order must stay as it is.
            LinearLayout cellLayout = (LinearLayout) convertView;
            if(convertView == null) {
                cellLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = cellLayout;
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout statusLayout = GlobalFunctions.createHorizontalLayout(ctx);
                statusLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 88)));

                View space = new View(ctx);
                space.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));

                // This assigns the fragment's titleLabel field; the code below uses a local lookup
                // of the same view instead.
                titleLabel = GlobalFunctions.createLabel(ctx, getString(R.string.table_title_members), LabelStyle.LARGE);
                titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                statusLayout.addView(space);
                statusLayout.addView(titleLabel);

                titleLabel.setPadding(0, GlobalFunctions.getDIP(ctx, 55), 0, 0);

                //Draw line
                View seperatorView = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);
                seperatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

                cellLayout.addView(statusLayout);
                cellLayout.addView(seperatorView);
            }

            LinearLayout statusLayout = (LinearLayout) cellLayout.getChildAt(0);
            TextView titleLabel = (TextView) statusLayout.getChildAt(1);

            if(groupPosition == 0)
                titleLabel.setText(getString(R.string.table_title_members));

            View seperatorView = cellLayout.getChildAt(1);
            // The line under the header is hidden while the member list is empty.
            if(getChildrenCount(groupPosition) == 0)
                seperatorView.setVisibility(View.GONE);
            else
                seperatorView.setVisibility(View.VISIBLE);

            // The header view is disabled before it is returned.
            convertView.setEnabled(false);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // The member comes from groupMembers by childPosition, which is valid because
            // getChildrenCount returns that list's size.
            final UserData member = groupMembers.get(childPosition);

            LinearLayout cellLayout = (LinearLayout)convertView;

            // New rows are built as cellLayout[titleRow[statusLayout[titleLabel, statusLabel]],
            // secondOption(write), firstOption(mod), separator]. The index lookups after this
            // block rely on that order.
            if(convertView == null) {
                cellLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                cellLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 1));

                LinearLayout titleRow = GlobalFunctions.createHorizontalLayout(ctx);
                titleRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));

                TextView titleLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);

                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

                LinearLayout firstOption = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout secondOption = GlobalFunctions.createHorizontalLayout(getBaseActivity());

                titleLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                firstOption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                CheckBox modCheckbox = new CheckBox(getBaseActivity());
                CheckBox writeCheckbox = new CheckBox(getBaseActivity());

                TextView modOption = GlobalFunctions.createLabel(getBaseActivity(), GlobalFunctions.getStringRessource(R.string.group_member_cell_mod_option), LabelStyle.STANDARD);
                TextView writeOption = GlobalFunctions.createLabel(getBaseActivity(), GlobalFunctions.getStringRessource(R.string.group_member_cell_write_option), LabelStyle.STANDARD);

                modOption.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                writeOption.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);

                // The checkboxes are not clickable themselves. Taps reach the option rows, which
                // flip the flag and toggle the box.
                modCheckbox.setClickable(false);
                writeCheckbox.setClickable(false);

                // Flips bit 0x04 (mod) on the member at selectedIndex. For example, flags 0x02
                // become 0x06, and a second tap gives 0x02 again. The options are only visible on
                // the selected row, so that row is the one changed. The redraw then sets the
                // checkbox from the flags.
                firstOption.setOnClickListener(v -> {
                    UserData member1 = groupMembers.get(selectedIndex);

                    int flags = member1.getGroupAccessFlag();

                    flags = flags ^ 0x04;
                    member1.setGroupAccessFlag(flags);

                    CheckBox checkBox = (CheckBox)(((LinearLayout)v).getChildAt(1));
                    checkBox.toggle();

                    table.update();
                });

                // Flips bit 0x02 (write) on the selected member the same way. For example, 0x06
                // becomes 0x04.
                secondOption.setOnClickListener(v -> {
                    UserData member12 = groupMembers.get(selectedIndex);

                    int flags = member12.getGroupAccessFlag();

                    flags = flags ^ 0x02;
                    member12.setGroupAccessFlag(flags);

                    CheckBox checkBox = (CheckBox)(((LinearLayout)v).getChildAt(1));
                    checkBox.toggle();

                    table.update();
                });

                TextView statusLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.SMALL);

                labelParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                titleLabel.setLayoutParams(labelParams);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                layoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);

                LinearLayout statusLayout = GlobalFunctions.createHorizontalLayout(ctx);
                statusLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                statusLayout.addView(titleLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                statusLayout.addView(statusLabel, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), LinearLayout.LayoutParams.MATCH_PARENT));

                titleRow.addView(statusLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                View seperatorView = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);

                firstOption.addView(modOption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                firstOption.addView(modCheckbox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), LinearLayout.LayoutParams.MATCH_PARENT));

                secondOption.addView(writeOption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                secondOption.addView(writeCheckbox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), LinearLayout.LayoutParams.MATCH_PARENT));

                cellLayout.addView(titleRow);

                cellLayout.addView(secondOption);
                cellLayout.addView(firstOption);

                cellLayout.addView(seperatorView);
            }

            table.setClickable(true);

            // Child 0 is the titleRow, and its own child 0 is the inner layout that holds the name
            // and status labels.
            LinearLayout statusLayout = (LinearLayout) cellLayout.getChildAt(0);

            LinearLayout singleLayout = (LinearLayout) statusLayout.getChildAt(0);
            TextView titleLabel = (TextView) singleLayout.getChildAt(0);
            TextView valueLabel = (TextView) singleLayout.getChildAt(1);

            LinearLayout secondOption = (LinearLayout) cellLayout.getChildAt(1);
            LinearLayout firstOption = (LinearLayout) cellLayout.getChildAt(2);
            CheckBox modCheckbox = (CheckBox) firstOption.getChildAt(1);
            CheckBox writeCheckbox = (CheckBox) secondOption.getChildAt(1);

            // The check state is set from the flags on every bind, because reused row views may
            // still show another member's state.
            modCheckbox.setChecked((member.getGroupAccessFlag() & 0x04) > 0);
            writeCheckbox.setChecked((member.getGroupAccessFlag() & 0x02) > 0);

            titleLabel.setText(member.getUserName());
            valueLabel.setText(textForStatus(member));

            // The option rows open only for the selected member, and only when bit 0x08 is clear.
            // Members with that bit show "OWN" and cannot be edited here.
            if(selectedIndex == childPosition && (member.getGroupAccessFlag() & 0x08) == 0) {
                firstOption.setVisibility(View.VISIBLE);

                secondOption.setVisibility(View.VISIBLE);
            } else {
                firstOption.setVisibility(View.GONE);
                secondOption.setVisibility(View.GONE);
            }

            return cellLayout;
        }
    }

    /**
     * Builds the small status text from the access flags. Bit 0x08 gives "OWN". Otherwise r, w and
     * mod are coloured positive or disabled by bits 0x01, 0x02 and 0x04. For example, flags 0x03
     * colour r and w positive and mod disabled.
     */
    private Spanned textForStatus(UserData member) {
        String result = "";

        if((member.getGroupAccessFlag() & 0x08) > 0)
            result = String.format(Locale.CANADA, "%s", "OWN");
        else {

            String s1 = String.format(Locale.CANADA,
                    "<font color ='%s'>r</font> / <font color ='%s'>w</font><br /><font color ='%s'>mod</font>",
                    getColorCode((member.getGroupAccessFlag() & 0x01) > 0),
                    getColorCode((member.getGroupAccessFlag() & 0x02) > 0),
                    getColorCode((member.getGroupAccessFlag() & 0x04) > 0));

            result = s1;
        }

        // The markup is parsed with legacy mode, so the font colour attributes become colour spans
        // in the TextView.
        Spanned returnObject = Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY);
        return returnObject;
    }

    private TextView titleLabel;

    /**
     * Returns the positive colour code for a set bit and the disabled colour code otherwise, both
     * looked up again on each call.
     */
    private String getColorCode(boolean isOption) {
        String positiveCode = GlobalFunctions.colorCodeForPositive(getBaseActivity());
        String disabledCode = GlobalFunctions.colorCodeForDisabled(getBaseActivity());

        return isOption ? positiveCode : disabledCode;
    }
}
