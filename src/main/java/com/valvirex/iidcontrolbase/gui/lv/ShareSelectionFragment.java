/*
 * Lets the user build a sharing code by checking rows of an expandable list, then hands that code
 * to a delegate when the share button is pressed. The code is a concatenation of tokens such as
 * "<g12>", "<f7>" or "<t3>". "<g0>" and "<f0>" stand for all groups and all friends, and an empty
 * string means myself only. Every row reads its checked state back from that one string. On
 * resume, a user with uid -1 is sent to the login screen; otherwise the list is rebuilt with the
 * General section first, then group, friend and service-provider replies arriving in a chain, each
 * appending a section and scheduling the next request after 100 ms.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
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
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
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
 * Implements WebDataListener so that WebDataModel delivers the group, friend and tuner list
 * replies to notifyWeb. Callers configure it with the setters below before it is shown, because
 * onCreateView and the requests read those values.
 */
public class ShareSelectionFragment extends BaseFragment 
                          implements WebDataListener
{
    /**
     * Bit flags for setSharingMode that can be combined; e.g. 0x03 offers the Myself only row and
     * starts loading with the group list. The friends and groups bits also decide which manage
     * buttons appear.
     */
    public static final int SHARE_MODE_MYSELF       = 0x01;
    public static final int SHARE_MODE_GROUPS       = 0x02;
    public static final int SHARE_MODE_FRIENDS      = 0x04;
    public static final int SHARE_MODE_TUNERS       = 0x08;
    /**
     * Row type codes stored in ShareCellData.type and dispatched on in onChildClick; ALL has no
     * action there.
     */
    private static final int ALL                    = 0;
    private static final int ALL_GROUPS             = 6;
    private static final int ALL_FRIENDS            = 5;
    private static final int MYSELF                 = 1;
    private static final int TUNER                  = 4;
    private static final int FRIEND                 = 2;
    private static final int GROUP                  = 3;
    /**
     * Current selection as concatenated tokens, and the single source that decides which rows
     * appear checked; empty means only myself.
     */
    private String sharingCode                      = "";
    private String shareFilter;
    private int sharingMode;
    /**
     * Set once the login screen has been scheduled or any list reply has been parsed; while it is
     * true, a missing login leads back to the caller instead of to the login screen.
     */
    private boolean hasDeterminedInternetStatus;
    /**
     * Uid that replaces the user's own owner in the friend filter and is sent as "owner" with
     * friend and tuner requests; 0 means no override.
     */
    private int overriddenOwner                    = 0;
    private CustomExpandableListView table;
    private final boolean needReload               = false;
    /**
     * Sections shown by the adapter, shared by reference with GroupAdapter, so clearing or
     * appending here changes the table once table.update() runs.
     */
    private ArrayList<ShareCellGroupData> cellsRef;
    private GroupAdapter adapter;
    private ShareSelectionDelegate sharingDelegate;
    /**
     * Parsed records of the latest replies; friends is index-aligned with the rows of the friend
     * section, which onChildClick and getChildView rely on.
     */
    private ArrayList<GroupData> groups;
    private ArrayList<UserData> friends;
    private ArrayList<UserData> tuners;
    
    
    /**
     * Must be set before friend rows are drawn or clicked, because isFriendAllowed calls
     * equalsIgnoreCase on it and would throw NullPointerException on null. It is also sent as
     * "filter" with friend and tuner requests.
     */
    public void setShareFilter(String filter) { shareFilter = filter; }
    /**
     * Read in onCreateView for the automatic tuner token, so it has to be set before the view is
     * created.
     */
    public void setOverriddenOwner(int uid) { overriddenOwner = uid; }
    public void setSharingDelegate(ShareSelectionDelegate d) 
    {
        sharingDelegate = d;
    }
    public void setSharingMode(int mode) { sharingMode = mode; }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        this.setBaseActivity((BaseActivity)this.getActivity());
        cellsRef = new ArrayList<>();
        LinearLayout mainlayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());

        
        // Prepare stuff
        mainlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                              ViewGroup.LayoutParams.MATCH_PARENT));
        
        adapter            = new GroupAdapter(this.getBaseActivity(), cellsRef); 
        table              = GlobalFunctions.createExpandableListView(this.getBaseActivity());
        groups             = new ArrayList<GroupData>();
        friends            = new ArrayList<UserData>();
        tuners             = new ArrayList<>();
        sharingCode        = "";
        
        // When the user's autoSharingWithTuner flag is set and an owner was given, the selection
        // starts with that tuner checked; e.g. overriddenOwner 42 gives "<t42>".
        if(WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") &&
           overriddenOwner != 0)
        {
            sharingCode = String.format(Locale.CANADA, "<t%d>", overriddenOwner);
        }
        hasDeterminedInternetStatus = false;
        
        table.setAdapter(adapter);
        // Multiple choice lets several rows stay checked; getChildView resets each row's checked
        // state from sharingCode on every draw.
        table.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition,
                                        long id) {
                // The clicked row is looked up in cellsRef by the same group and child positions
                // the adapter used to draw it.
                ShareCellData cellData = cellsRef.get(groupPosition).
                                                  elements.get(childPosition);
                
                switch(cellData.type)
                {
                    case ALL:
                        break;
                    // Picking a single tuner, group or friend first drops the matching all-token
                    // and then adds or removes its own key; e.g. "<g0>" plus a click on group 12
                    // gives "<g12>".
                    case TUNER:
                        sharingCode = sharingCode.replace("<t0>", "");
                        cellData.toggleKey();
                        break;
                    case GROUP:
                        sharingCode = sharingCode.replace("<g0>", "");
                        cellData.toggleKey();
                        break;
                    case FRIEND:
                        // friends and the friend section's rows are filled in the same loop, so
                        // childPosition indexes the matching UserData.
                        UserData data = friends.get(childPosition);
                        
                        if(isFriendAllowed(data))
                        {
                            sharingCode = sharingCode.replace("<f0>", "");
                            cellData.toggleKey();
                        }
                        else
                        {
                            // A friend whose owner doesn't pass the filter is not toggled; a
                            // warning dialog opens instead.
                            warnNotAllowedFriend();
                        }
                        break;
                    case MYSELF:
                        // Myself only clears every token, which unchecks all other rows and checks
                        // this one, whose key is empty.
                        sharingCode = "";
                        break;
                    // Toggles all groups. If "<g0>" is absent, every group token is removed and
                    // "<g0>" appended; if it is present, every group token including it is
                    // removed. E.g. "<g3><f7>" becomes "<f7><g0>", and a second click gives
                    // "<f7>".
                    case ALL_GROUPS:
                    {
                        boolean hasAll = !sharingCode.contains("g0>");

                        sharingCode = sharingCode.replaceAll("<g[0-9]+>", "");

                        if (hasAll)
                        {
                            sharingCode = sharingCode.concat("<g0>");
                        }
                        break;
                    }
                    // Same toggle for friends using "<f0>"; single friend tokens are cleared
                    // either way.
                    case ALL_FRIENDS:
                    {
                        boolean hasAll = !sharingCode.contains("<f0>");

                        sharingCode = sharingCode.replaceAll("<f[0-9]+>", "");

                        if (hasAll)
                        {
                            sharingCode = sharingCode.concat("<f0>");
                        }
                        break;
                    }
                }

                // Redraws the rows so every checkbox reflects the new sharingCode; returning false
                // reports the click as not handled.
                table.update();

                return false;
            }
        });
                
        table.setClickable(true);
           
        
        // Two bars: the share button alone, and below it the manage buttons for the enabled modes.
        ToolBarView toolBar       = GlobalFunctions.createToolBarView(this.getBaseActivity());
        ToolBarView manageBar     = GlobalFunctions.createToolBarView(this.getBaseActivity());
        Button buttonSetting      = GlobalFunctions.createButton(this.getBaseActivity(), 
                                                                      this.getResources().getString(R.string.share_title), 
                                                                      ButtonStyle.TEXT);
        Button buttonManageFriends         = GlobalFunctions.createButton(this.getBaseActivity(), 
                                                                      this.getResources().getString(R.string.manage_friends), 
                                                                      ButtonStyle.TEXT);
        Button buttonManageGroups         = GlobalFunctions.createButton(this.getBaseActivity(), 
                                                                      this.getResources().getString(R.string.manage_groups), 
                                                                      ButtonStyle.TEXT);


        
        toolBar.addButton(buttonSetting);
        toolBar.setVisibility(View.VISIBLE);
        toolBar.setGravity(Gravity.END);         
        
        // Manage buttons appear only for the matching mode bits; with neither bit set, the second
        // bar stays empty but still takes its 44 dp height.
        if((sharingMode & SHARE_MODE_FRIENDS) > 0)     manageBar.addButton(buttonManageFriends);
        if((sharingMode & SHARE_MODE_GROUPS) > 0)      manageBar.addButton(buttonManageGroups);
        
        manageBar.setVisibility(View.VISIBLE);
        manageBar.setPadding(0,
                             GlobalFunctions.getDIP(getBaseActivity(), 5),
                             0, 
                             GlobalFunctions.getDIP(getBaseActivity(), 10));
        manageBar.setGravity(Gravity.END);         
        
        toolBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              GlobalFunctions.getDIP(this.getBaseActivity(), 44)));        
        
        manageBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                GlobalFunctions.getDIP(this.getBaseActivity(), 44)));        
        
        // Set button actions
        buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current code to the delegate; setSharingDelegate must have been
                // called, or this throws NullPointerException.
                sharingDelegate.generatedSharingCode(sharingCode);
            }
        });
        
        buttonManageFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageFriendsFragment frag = new ManageFriendsFragment();
            
                // Passes the list from the last friend reply, so it is empty until that reply has
                // arrived.
                frag.setMembers(friends);
                getBaseActivity().switchFragment(frag, BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });
        
        buttonManageGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageGroupsFragment frag = new ManageGroupsFragment();
            
                // Registers this fragment as the caller and passes the groups from the last group
                // reply.
                frag.setGroups(groups);
                frag.setCaller(getThis());
                frag.setReturnDestination(BaseDestination.LEFT);
                getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        
        // Zero height with weight 1 lets the table fill the space above the two fixed-height bars.
        mainlayout.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.f));
        mainlayout.addView(toolBar);
        mainlayout.addView(manageBar);


        return this.finalizeFragment(mainlayout);
    }
    
        
    /**
     * Chooses, on each resume, between loading the lists and leaving for login. With uid -1, a
     * call made while hasDeterminedInternetStatus is false schedules the login screen, and later
     * calls schedule the return to the caller. Any pending post of the same runnable is removed
     * first, so repeated resumes don't stack switches. A logged-in user always gets
     * requestWebInfo.
     */
    private void checkInternet()
    {
        if(!hasDeterminedInternetStatus)
        {
            if(WebDataModel.getSharedInstance().getUser().getUid() == -1)
            {
                if(loginHandler != null)
                {
                    loginHandler.removeCallbacks(loginRunnable);
                }
            
                loginHandler = new Handler();
                // The switch is posted 100 ms later rather than made inside onResume itself.
                loginHandler.postDelayed(loginRunnable, 100);
            }
            else
            {
                requestWebInfo();
            }
        }
        else
        {
            if(WebDataModel.getSharedInstance().getUser().getUid() == -1)
            {
                if(returnHandler != null)
                {
                    returnHandler.removeCallbacks(returnRunnable);
                }
            
                returnHandler = new Handler();
                returnHandler.postDelayed(returnRunnable, 100);
            }
            else
            {
                requestWebInfo();
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        checkInternet();
    }
    
    /**
     * Used when login was already offered and the user still has no uid: goes back to the caller.
     */
    private Handler returnHandler = new Handler();
    private final Runnable returnRunnable = new Runnable() {
       public void run() {
            getBaseActivity().switchFragment(getThis().getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
       }
    };
    
    private Handler loginHandler = new Handler();
    private final Runnable loginRunnable = new Runnable() {
       public void run() {
            // Set before leaving, so a later checkInternet with uid still -1 takes the return
            // branch while this flag stays true.
            hasDeterminedInternetStatus = true;

            WebLoginFragment fr = new WebLoginFragment();

            fr.setCaller(getThis());
            // The login fragment gets this one as caller and returns to it from the left.
            fr.setReturnDestination(BaseDestination.LEFT);
            fr.setOnlineLog(false);
            AppLogging.log(AppLogging.LOG_GUI, 1, "HO NO");
            getBaseActivity().switchFragment(fr, BaseDestination.LEFT, BaseDirection.REPLACE);
        }
    };

    
    @Override
    public BaseBackAction onBackPressed() 
    {
        // Back always leads to the caller with the same LEFT_FULL transition that returnRunnable
        // uses.
        getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    @Override
    public BaseFragment getPreviousFragment() 
    {
        return this.getCaller();
    }
    
    
    @Override
    public void notifyWeb(WebRequestData data)
    {
        // A friends-changed event reloads every section, whatever its reply status.
        if(data.getCommand() == WebEvent.WEB_UPDATED_FRIENDS)
        {
            requestWebInfo();
            return;
        }

        // Any other reply that is not valid is dropped, leaving the table as it was.
        if(data.getResponseResult() != WebReply.WEB_REPLY_VALID)
        {
            return;
        }
        
        // The payload is UTF-8 text of records separated by "$$$"; the first record is a status,
        // and only "1" lets the rest be read. Each group record has id, name, description and
        // access flag separated by "||"; e.g. "1$$$12||Team||Our team||3" yields one row keyed
        // "<g12>". A non-numeric id or flag throws NumberFormatException, and a record with fewer
        // than four fields throws ArrayIndexOutOfBoundsException.
        if(data.getCommandString().equalsIgnoreCase("appGroupList"))
        {
            String tmp = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
            String[] lines = tmp.split("\\$\\$\\$");
            groups.clear();
            ArrayList<ShareCellData> groupElements = new ArrayList<ShareCellData>();
            ShareCellGroupData groupSection = new ShareCellGroupData(this.getResources().getString(R.string.table_title_groups), groupElements);
            
            if(lines[0].equalsIgnoreCase("1"))
            {
                for(int i = 1; i < lines.length; i++)
                {
                    String elements[] = lines[i].split("\\|\\|");
                    GroupData gd = new GroupData();

                    gd.setGroupID(Integer.parseInt(elements[0]));
                    gd.setGroupName(elements[1]);
                    gd.setGroupDescription(elements[2]);
                    gd.setGroupAccessFlag(Integer.parseInt(elements[3]));
                    groups.add(gd);
                    groupElements.add(new ShareCellData(gd.getGroupName(), String.format(Locale.CANADA, "<g%d>", gd.getGroupID()), GROUP));
                }
            }
            // Any reply that gets this far sets the flag, even when it carries no rows.
            hasDeterminedInternetStatus = true;
            // The section and its All my groups row are added only when at least one group came
            // back; the All row goes into the General section at index 0.
            if(groupElements.size() > 0)
            {
                cellsRef.add(groupSection);

                cellsRef.get(0).elements.add(new ShareCellData(this.getResources().getString(R.string.all_my_groups), "<g0>", ALL_GROUPS));
            }
            table.update();
            // Groups always lead to a friend request 100 ms later, whatever the mode bits; a
            // pending one is cancelled first.
            if(friendListHandler != null)
            {
                friendListHandler.removeCallbacks(friendListRunnable);
            }
        
            friendListHandler = new Handler();
            friendListHandler.postDelayed(friendListRunnable, 100);
        }
        // Friend records carry uid, user name, full name, access flag and owner; the owner is what
        // isFriendAllowed compares. Row keys are "<f", the uid and ">".
        if(data.getCommandString().equalsIgnoreCase("appFriendList"))
        {
            String tmp = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
            String[] lines = tmp.split("\\$\\$\\$");
            friends.clear();
            ArrayList<ShareCellData> friendsElements = new ArrayList<ShareCellData>();
            ShareCellGroupData friendSection = new ShareCellGroupData(this.getResources().getString(R.string.table_title_friends), friendsElements);
            
            if(lines[0].equalsIgnoreCase("1"))
            {
                for(int i = 1; i < lines.length; i++)
                {
                    String elements[] = lines[i].split("\\|\\|");
                    UserData ud = new UserData();

                    ud.setUid(Integer.parseInt(elements[0]));
                    ud.setUserName(elements[1]);
                    ud.setFullName(elements[2]);
                    ud.setGroupAccessFlag(Integer.parseInt(elements[3]));
                    ud.setOwner(Integer.parseInt(elements[4]));
                    friends.add(ud);
                    friendsElements.add(new ShareCellData(ud.getFullName(), String.format(Locale.CANADA, "<f%d>", ud.getUid()), FRIEND));
                }
            }
            hasDeterminedInternetStatus = true;
            // As with groups, All my friends is appended to General only when friends exist, so it
            // lands after All my groups when both lists are non-empty.
            if(friendsElements.size() > 0)
            {
                cellsRef.add(friendSection);

                cellsRef.get(0).elements.add(new ShareCellData(this.getResources().getString(R.string.all_my_friends), "<f0>", ALL_FRIENDS));
            }
            table.update();
            // Friends in turn always lead to a tuner request, the last link of the chain.
            if(tunerListHandler != null)
            {
                tunerListHandler.removeCallbacks(tunerListRunnable);
            }
        
            tunerListHandler = new Handler();
            tunerListHandler.postDelayed(tunerListRunnable, 100);
        }
        
        // Tuner records need only uid, user name and full name; further fields are not read. This
        // branch schedules nothing, and its section has no all-row.
        if(data.getCommandString().equalsIgnoreCase("appTunerList"))
        {
            String tmp = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
            String[] lines = tmp.split("\\$\\$\\$");
            tuners.clear();
            ArrayList<ShareCellData> tunerElements = new ArrayList<>();
            ShareCellGroupData friendSection = new ShareCellGroupData(this.getResources().getString(R.string.table_title_service_providers), tunerElements);
            
            if(lines[0].equalsIgnoreCase("1"))
            {
                for(int i = 1; i < lines.length; i++)
                {
                    String elements[] = lines[i].split("\\|\\|");
                    UserData tuner = new UserData();

                    tuner.setUid(Integer.parseInt(elements[0]));
                    tuner.setUserName(elements[1]);
                    tuner.setFullName(elements[2]);
                    tuners.add(tuner);
                    tunerElements.add(new ShareCellData(tuner.getFullName(), String.format(Locale.CANADA, "<t%d>", tuner.getUid()), TUNER));
                }
            }
            if(tunerElements.size() > 0)
            {
                cellsRef.add(friendSection);
            }
            hasDeterminedInternetStatus = true;
            table.update();
        }
    }
    
    /**
     * Rebuilds the list from scratch. It clears all sections and adds General, which holds Myself
     * only when that bit is set and is otherwise empty. It then asks for the first list in the
     * order groups, friends, tuners. Only one request is sent here and the replies chain the rest,
     * so mode 0x06 starts with groups and still fetches friends and then tuners.
     */
    private void requestWebInfo()
    {
        cellsRef.clear();
        
        ArrayList<ShareCellData> notificationElements = new ArrayList<ShareCellData>();
        ShareCellGroupData generalSection = new ShareCellGroupData(this.getString(R.string.table_title_general), notificationElements);
        
        if((sharingMode & SHARE_MODE_MYSELF) > 0)
        {
            notificationElements.add(new ShareCellData(this.getResources().getString(R.string.myself_only), "", MYSELF));
        }
        cellsRef.add(generalSection);
        
        if((sharingMode & SHARE_MODE_GROUPS) > 0)
        {
            requestGroupList();
        }
        else if((sharingMode & SHARE_MODE_FRIENDS) > 0)
        {
            requestFriendList();
        }
        else if((sharingMode & SHARE_MODE_TUNERS) > 0)
        {
            requestTunerList();
        }
        table.update();
    }
    
    private void requestGroupList()
    {
        HashMap<String, String> request = new HashMap<String, String>();

        // All three requests send the current uid and pass this fragment as listener, so their
        // replies reach notifyWeb.
        request.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));

        WebDataModel.getSharedInstance().requestCommand("appGroupList", WebEvent.WEB_GOT_REGISTRATION, request, this);
    }
    
    private void requestFriendList()
    {
        HashMap<String, String> request = new HashMap<String, String>();

        request.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        request.put("filter", shareFilter);
        // The owner field is sent only when an owner override is set.
        if(overriddenOwner != 0)
        {
            request.put("owner", String.format(Locale.CANADA, "%d", overriddenOwner));
        }
        WebDataModel.getSharedInstance().requestCommand("appFriendList", WebEvent.WEB_GOT_REGISTRATION, request, this);
    }
    
    private void requestTunerList()
    {
        HashMap<String, String> request = new HashMap<String, String>();

        request.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        request.put("filter", shareFilter);
        if(overriddenOwner != 0)
        {
            request.put("owner", String.format(Locale.CANADA, "%d", overriddenOwner));
        }
        WebDataModel.getSharedInstance().requestCommand("appTunerList", WebEvent.WEB_GOT_REGISTRATION, request, this);
    }
    
    /**
     * Posted from notifyWeb to chain the next request; kept in fields so an earlier pending post
     * can be removed before a new one.
     */
    private Handler friendListHandler = new Handler();
    private final Runnable friendListRunnable = new Runnable() {
       public void run() {
            requestFriendList();
        }
    };
    
    private Handler tunerListHandler = new Handler();
    private final Runnable tunerListRunnable = new Runnable() {
       public void run() {
            requestTunerList();
        }
    };
    
    /**
     * Only the "ownerFiltered" filter restricts friends. The friend's owner must equal
     * overriddenOwner when that is set, otherwise the current user's owner; e.g. user owner 5, no
     * override and friend owner 9 give false. Any other filter allows everyone.
     */
    private boolean isFriendAllowed(UserData u)
    {
        if(shareFilter.equalsIgnoreCase("ownerFiltered"))
        {
            int ownerId = WebDataModel.getSharedInstance().getUser().getOwner();
            
            if(overriddenOwner != 0)
            {
                ownerId = overriddenOwner;
            }
            if(u.getOwner() != ownerId)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shows a one-button warning; pressing OK only logs, and the selection stays unchanged.
     */
    private void warnNotAllowedFriend()
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning invalid selection");
        CustomDialog alert = new CustomDialog(this.getBaseActivity(), 
                                              this.getResources().getString(R.string.warning_string), 
                                              this.getResources().getString(R.string.sharing_friend_bad_owner),
                                              null,
                                              DialogButtons.CONTINUE);


        alert.setPositiveButton(this.getResources().getString(R.string.ok_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));

        alert.create();
    }
    
    
    /**
     * Adapter that reads directly from cellsRef: each section is a group row and its ShareCellData
     * entries are the child rows.
     */
    private class GroupAdapter extends CustomExpandableListAdapter
    {
        private boolean isOpen = false;
        private String newGroupName = "";
        private String desc = "";
        private Context ctx;
        private ArrayList<ShareCellGroupData> cells;
        
        public GroupAdapter(Context c, ArrayList<ShareCellGroupData> newCells)
        {
            ctx = c;
            cells = newCells;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) 
        {
            ShareCellGroupData gs = cells.get(groupPosition);
            
            return gs.elements.get(childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, 
                                 View convertView, ViewGroup parent) 
        {
            CellView cell = null;
            
            // Reuses the recycled cell when the list offers one, else builds a single-style cell.
            cell = (CellView) convertView;

            if(cell == null) cell = new CellView(ctx, CellViewType.SINGLE, true);

            ShareCellData sg = (ShareCellData)getChild(groupPosition, childPosition);
            
            cell.updateCell(childPosition, this.getChildrenCount(groupPosition));
            cell.setPrimaryLabel(sg.title);
            Log.d("KEYS", String.format(Locale.CANADA, "%d %d", groupPosition, childPosition));
            // Converts group and child to the flat list index so the view's checked state is
            // forced to match sharingCode on every draw; this is how changes made through
            // toggleKey become visible.
            int position = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            table.setItemChecked(position, sg.getSelected());
            
            // Friend rows that fail isFriendAllowed are drawn disabled; childPosition indexes
            // friends because that section holds only friend rows.
            if(sg.type == FRIEND)
            {
                cell.setEnabled(isFriendAllowed(friends.get(childPosition)));
            }
            return cell;
        }

        @Override
        public int getChildrenCount(int groupPosition) 
        {
            ShareCellGroupData gs = cells.get(groupPosition);
            
            return gs.elements.size();
        }

        @Override
        public Object getGroup(int groupPosition) 
        {
            return cells.get(groupPosition);
        }

        @Override
        public int getGroupCount() 
        {
            return cells.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) 
        {
            CellView cell = (CellView)convertView;
            
            // Section headers use the TITLE cell style.
            if(cell == null) cell = new CellView(ctx, CellViewType.TITLE, false);

            ShareCellGroupData sg = (ShareCellGroupData)getGroup(groupPosition);

            cell.setPrimaryLabel(sg.title);
            
            return cell;
        }
        
    }
    
    
    /**
     * One selectable row, where key is its token in sharingCode and type is one of the row type
     * codes.
     */
    private class ShareCellData
    {
        public String title, key;
        public int type;
        private boolean selected;

        public ShareCellData(String title, String key, int selectType)
        {
            super();
            this.title = title;
            this.key = key;
            type = selectType;
        }
        
        /**
         * Selection is a substring test on sharingCode, and the closing '>' keeps "<g1>" from
         * matching inside "<g12>". The Myself row has an empty key and counts as selected only
         * when the code is empty.
         */
        public boolean getSelected()
        {
            Log.d("KEYS", key);
            Log.d("KEYS", sharingCode);
            if(!key.equalsIgnoreCase(""))
            {
                return sharingCode.contains(key);
            }
            else
            {
                return sharingCode.length() == 0;
            }
        }
        
        /**
         * Removes the key if present, else appends it; e.g. toggling "<f7>" on "<g3>" gives
         * "<g3><f7>", and toggling again gives "<g3>".
         */
        public void toggleKey()
        {
            if(sharingCode.contains(key))
            {
                sharingCode = sharingCode.replace(key, "");
            }
            else
            {
                sharingCode = sharingCode.concat(key);
            }
        }
    }
    
    /**
     * A titled section whose elements list is the same object that the parse loops fill, so rows
     * added after construction still show.
     */
    private class ShareCellGroupData
    {
        public String title;
        public ArrayList<ShareCellData> elements;
        
        public ShareCellGroupData(String title, ArrayList<ShareCellData> elems)
        {
            super();
            this.title = title;
            elements = elems;
        }
    }
    
}
