/*
 * Shows the users whose online logs the signed-in account may open, and walks from a chosen user
 * to that user's logs grouped by VIN. onBeingBorn runs checkInternet, whose onlineCheck reply
 * either sends the user to the login screen or calls requestUsers. The user-list reply fills
 * fullUsers, the filtered copy users feeds GroupAdapter, and the search box narrows it. Tapping a
 * user sends appOnlineLogsList. That reply builds vinList, vinDico and logDico, then triggers
 * appOnlineSublogsList, whose reply attaches sub logs to those maps and navigates onward, so the
 * two log requests must run in that order.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Works as a car listener, registered in onBeingBorn and removed in onBeingKilled. It is also
 * passed as the web listener with each request, so every reply arrives in notifyWeb.
 */
public class LVOnlineLogsUsersFragment extends BaseFragment implements WebDataListener, CarDataListener {

    /**
     * Adapter with a single group whose children are the entries of users.
     */
    private GroupAdapter adapter;
    /**
     * Becomes true only when the user-list reply has been parsed. After that requestUsers returns
     * at once, so onResume does not fetch the list again.
     */
    private boolean hasRequestedUsers;
    /**
     * Logs from the latest log-list reply, keyed by their log id written as a decimal string, so
     * sub logs can find their parent log.
     */
    private HashMap<String, LVLogData> logDico;
    private WebLoginFragment loginScreen;
    private TextView noLogsView;
    private CustomSearchBox searchView;
    private UserData selectedUser;
    private CustomExpandableListView table;
    /**
     * Groups from the latest log-list reply, keyed by getUnalteredVin, so logs and sub logs
     * sharing a VIN land in the same VinLogList.
     */
    private HashMap<String, VinLogList> vinDico;
    /**
     * The same groups as vinDico, in the order each VIN first appeared in the reply. This list is
     * what gets passed to the next screen.
     */
    private ArrayList<VinLogList> vinList;
    /**
     * Every user from the last user-list reply; searchViewTextChanged always filters from this
     * list.
     */
    private ArrayList<UserData> fullUsers;
    /**
     * The filtered view of fullUsers that the adapter and the child-click handler index into.
     */
    private ArrayList<UserData> users;
    /**
     * False until the onlineCheck reply, or the delayed login switch, settles whether the web
     * service is reachable.
     */
    private boolean hasDeterminedInternetStatus = false;

    public LVOnlineLogsUsersFragment() {
    }

    /**
     * Posts runnable1 when no user is logged in on a non-tablet model.
     */
    private Handler handler1 = new Handler();

    /**
     * Marks the status as determined and replaces this screen with a fresh login screen that will
     * return to the left pane.
     */
    private final Runnable runnable1 = new Runnable() {
        public void run() {

            hasDeterminedInternetStatus = true;

            WebLoginFragment nextScreen = new WebLoginFragment();
            nextScreen.setCaller(getThis());
            nextScreen.setReturnDestination(BaseDestination.LEFT);

            AppLogging.log(AppLogging.LOG_GUI, 1, "HO NO");
            getBaseActivity().switchFragment(nextScreen, BaseDestination.LEFT, BaseDirection.REPLACE);
        }
    };

    /**
     * Stacks the search box, the table and the noLogsView label vertically. The table and the
     * label have equal weight, and only one of them is visible at a time, as decided by
     * GroupAdapter.getChildrenCount.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setBaseActivity((BaseActivity) getActivity());

        setViewName(getResources().getString(R.string.users_string));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.adapter = new GroupAdapter(getBaseActivity());
        this.table = GlobalFunctions.createExpandableListView(getBaseActivity());

        users = new ArrayList<>();
        fullUsers = new ArrayList<>();

        this.noLogsView = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.loading), LabelStyle.LARGE_CENTERED);
        this.noLogsView.setVisibility(View.GONE);
        this.noLogsView.setClickable(false);

        searchView = setSearchBox(getResources().getString(R.string.search_users));

        // Reset on every view creation, so the next checkInternet sends a new onlineCheck request.
        hasDeterminedInternetStatus = false;

        table.setAdapter(this.adapter);
        this.table.setGroupIndicator(null);
        this.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView listView, View childView, int groupPosition, int childPosition, long id) {
                // childPosition indexes the filtered users list, so the request is for the user
                // who is shown in that row, even while a search filter is active.
                LVOnlineLogsUsersFragment.this.requestOnlineLogs(LVOnlineLogsUsersFragment.this.users.get(childPosition));
                return false;
            }
        });
        this.table.setClickable(true);

        layout.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(this.table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        layout.addView(this.noLogsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        return finalizeFragment(layout);
    }

    /**
     * Refreshes the list when an ECU is found or a fault changes; all other car events are
     * ignored.
     */
    public void notifyCar(CarEvent event) {
        if ((event == CarEvent.ECU_FOUND) || (event == CarEvent.FAULT_CHANGED)) {
            this.table.update();
        }
    }

    /**
     * Has three outcomes. If the status is not yet known, it asks the web service and lets
     * notifyWeb decide. If the status is known but no user is logged in (uid -1), it leaves the
     * screen. If a user is logged in, it fetches the user list.
     */
    private void checkInternet() {
        if (!hasDeterminedInternetStatus)
            WebDataModel.getSharedInstance().requestCommand("onlineCheck", WebEvent.WEB_ONLINE_CHECK, new HashMap<String, String>(), this);
        else if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
            // On tablets the screen goes back to its caller instead of opening a login screen.
            if (getBaseActivity().getModel() == BaseModel.TABLET) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            } else {

                // Any pending post is cancelled before the new one, so at most one delayed login
                // switch is queued.
                if (handler1 != null) {
                    handler1.removeCallbacks(runnable1);
                }

                handler1 = new Handler();
                handler1.postDelayed(runnable1, 100);
            }
        } else {
            requestUsers();
        }
    }

    /**
     * The login screen is built here with the online-log flag and reused by notifyWeb when no user
     * is logged in.
     */
    public void onBeingBorn() {
        super.onBeingBorn();

        loginScreen = new WebLoginFragment();
        loginScreen.setOnlineLog(true);

        checkInternet();

        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    /**
     * requestUsers sends a request here only until the first user-list reply has been handled.
     * Edit mode is turned off only when the stored filter is empty, so a saved search keeps the
     * box open.
     */
    public void onResume() {
        super.onResume();
        this.table.update();

        requestUsers();
        if (CarDataModel.getSharedInstance().getFilter("onlineUsers").equals("")) {
            searchView.setEditMode(false);
        }

    }

    /**
     * Runs the back navigation itself and returns false.
     */
    public boolean backAllowed() {
        onBackPressed();
        return false;
    }

    /**
     * Always switches the left pane to a new settings screen first. On non-phone models with a
     * caller of one of three known types, it switches again to match that caller and returns
     * IGNORE. In every other case it returns SWITCH_BACK.
     */
    public BaseBackAction onBackPressed() {
        getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        if ((getCaller() != null) && (getBaseActivity().getModel() != BaseModel.PHONE)) {
            if ((getCaller() instanceof DeviceConnectionFragment)) {
                getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
            if ((getCaller() instanceof SettingsMainFragment)) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
            if ((getCaller() instanceof LogVINSubMenuFragment)) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
        }
        return BaseBackAction.SWITCH_BACK;
    }

    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    /**
     * Dispatches on the event type first and then, for WEB_GOT_REGISTRATION, on the command string
     * of the request the reply answers.
     */
    public void notifyWeb(WebRequestData requestData) {
        if (requestData.getCommand() == WebEvent.WEB_ONLINE_CHECK) {
            if (requestData.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                //we don't have internet, and we can't log in
                AppLogging.log(AppLogging.LOG_GUI, 1, "No internet warning");
                // The dialog cannot be dismissed by touching outside it or by pressing back, so
                // its OK button, which returns to the caller, is the only way out.
                final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                String str = getResources().getString(R.string.ok_string);
                dialog.setPositiveButton(str, view -> {

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                    getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                });

                dialog.setCancelableOnTouchOutside(false);
                dialog.setCancelableOnBack(false);
                dialog.create();
            } else {
                // Any reply other than no-internet counts as reachable.
                hasDeterminedInternetStatus = true;

                if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
                    //we have internet, but no user data, send to login screen
                    loginScreen.setCaller(this);
                    loginScreen.setReturnDestination(BaseDestination.LEFT);
                    getBaseActivity().switchFragment(loginScreen, BaseDestination.LEFT, BaseDirection.REPLACE);
                } else
                    //we have internet and user profile
                    requestUsers();
            }
        }
        if (requestData.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (requestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                if (requestData.getCommandString().equalsIgnoreCase("appOnlineLogsList")) {
                    // Replies are UTF-8 text split on "$$$". The first part must be "1" for the
                    // records to be read. Each later part is one record with fields separated by
                    // "||": log id, owner uid, name, timestamp in seconds, duration, and VIN.
                    final String[] parts = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8).split("\\$\\$\\$");
                    // The three collections are rebuilt on every reply, so results from a
                    // previously tapped user do not carry over.
                    this.vinList = new ArrayList<>();
                    this.vinDico = new HashMap<>();
                    this.logDico = new HashMap<>();

                    if (parts[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < parts.length; i++) {
                            String[] logInfo = parts[i].split("\\|\\|");
                            LVLogData log = new LVLogData();
                            try {
                                int logId = Integer.parseInt(logInfo[0]);
                                log.setLogId(logId);

                                int uid = Integer.parseInt(logInfo[1]);
                                log.setUid(uid);

                                log.setLogName(logInfo[2]);

                                long timestamp = Long.parseLong(logInfo[3]);
                                // Seconds are scaled to milliseconds and stored as text; for
                                // example 1500 becomes "1500000".
                                String todatestr = String.valueOf(timestamp * 1000L);
                                log.setDate(todatestr);

                                int duration = Integer.parseInt(logInfo[4]);

                                log.setLogDuration(duration);

                                log.setVin(logInfo[5]);
                                log.setOnlineLog(true);

                                // The first log seen for a VIN creates its group with a latest
                                // timestamp of 0. Later logs with the same VIN join that group.
                                VinLogList list = this.vinDico.get(log.getUnalteredVin());
                                if (list == null) {
                                    list = new VinLogList();
                                    list.setLatestTimestamp(0L);
                                    list.setVin(log.getUnalteredVin());
                                    this.vinList.add(list);
                                    this.vinDico.put(log.getUnalteredVin(), list);
                                }

                                list.getLogs().add(log);
                                // Keeps the group's newest log time in milliseconds. For example,
                                // logs at 20 s and 10 s leave a latest timestamp of 20000.
                                if (list.getLatestTimestamp() < Long.parseLong(logInfo[3]) * 1000L) {
                                    list.setLatestTimestamp(Long.parseLong(logInfo[3]) * 1000L);
                                }
                                // A record with too few fields or a non-numeric number throws
                                // before it reaches the maps. It is then skipped and the rest of
                                // the reply is still read.
                                this.logDico.put(String.format(Locale.CANADA, "%d", log.getLogId()), log);
                            } catch (Exception e) {
                                // malformed entries are skipped
                            }
                        }
                    }
                    // Sent after every log-list reply, even one whose status is not "1". It uses
                    // selectedUser, which requestOnlineLogs set, and this reply depends on logDico
                    // and vinDico being filled first.
                    requestOnlineSubLogs(selectedUser);
                }

                //the data is the list of sub logs
                if (requestData.getCommandString().equalsIgnoreCase("appOnlineSublogsList")) {
                    // Sub-log records follow the same layout, with these fields: id, parent log
                    // id, start time, end time, and name.
                    final String[] parts = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8).split("\\$\\$\\$");

                    if (parts[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < parts.length; i++) {
                            String[] subLogInfo = parts[i].split("\\|\\|");
                            LVSubLogData subLog = new LVSubLogData();
                            try {
                            int id = Integer.parseInt(subLogInfo[0]);
                            subLog.setID(id);
                            int logId = Integer.parseInt(subLogInfo[1]);
                            subLog.setLogID(logId);
                            int startTime = Integer.parseInt(subLogInfo[2]);
                            subLog.setStartTime(startTime);
                            int endTime = Integer.parseInt(subLogInfo[3]);
                            subLog.setEndTime(endTime);
                            subLog.setName(subLogInfo[4]);
                            // A sub log is attached to the VIN group of its parent log. Sub logs
                            // whose parent id was not in the log-list reply are dropped.
                            subLog.setLogRef(this.logDico.get(String.format(Locale.CANADA, "%d", subLog.getLogID())));
                            if (subLog.getLogRef() != null) {
                                this.vinDico.get(subLog.getLogRef().getUnalteredVin()).getSublogs().add(subLog);
                            }
                            } catch (Exception e) {
                                // malformed entries are skipped
                            }
                        }
                    }

                    // With exactly one VIN, the screen goes straight to that VIN's log selection
                    // and stores it as the current list. With zero or several VINs, it opens the
                    // VIN menu, which also receives the selected user's uid.
                    if (this.vinList.size() == 1) {
                        CarDataModel.getSharedInstance().setCurrentVinList(this.vinList.get(0));

                        LVOnlineLogsSelectionFragment lvOnlineLogsSelectionFragment = new LVOnlineLogsSelectionFragment();
                        lvOnlineLogsSelectionFragment.setVinList(this.vinList.get(0));
                        lvOnlineLogsSelectionFragment.setCaller(this);
                        lvOnlineLogsSelectionFragment.setReturnDestination(this.getScreenDestination());
                        getBaseActivity().switchFragment(lvOnlineLogsSelectionFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
                    } else {
                        LogVINSubMenuFragment nextScreen = new LogVINSubMenuFragment();
                        nextScreen.setCaller(this);
                        nextScreen.setReturnDestination(BaseDestination.LEFT);
                        nextScreen.setVinArray(this.vinList);
                        nextScreen.setCurrentOnlineUserUid(selectedUser.getUid());
                        getBaseActivity().switchFragment(nextScreen, BaseDestination.LEFT, BaseDirection.FORWARD);
                    }
                }

                // A user record holds a uid and an optional full name; a missing name becomes an
                // empty string.
                if (requestData.getCommandString().equalsIgnoreCase("appOnlineLogsUserList")) {
                    final String[] parts = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8).split("\\$\\$\\$");

                    fullUsers.clear();

                    if (parts[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < parts.length; i++) {
                            String[] userInfo = parts[i].split("\\|\\|");
                            UserData user = new UserData();
                            int uid = Integer.parseInt(userInfo[0]);
                            user.setUid(uid);

                            if (userInfo.length > 1)
                                user.setFullName(userInfo[1]);
                            else
                                user.setFullName("");

                            fullUsers.add(user);
                        }
                    }

                    // The stored "onlineUsers" filter is reapplied right after the reload, so a
                    // search typed earlier still narrows the fresh list.
                    users = new ArrayList<>(fullUsers);

                    hasRequestedUsers = true;

                    searchViewTextChanged(CarDataModel.getSharedInstance().getFilter("onlineUsers"));
                }

                // Runs for every valid registration reply, including the log and sub-log replies.
                this.table.update();
            }

            // Runs for any registration reply, valid or not. The message appears only when the
            // adapter finds users empty and shows the label.
            if (users.size() == 0)
                noLogsView.setText(R.string.no_user_available);
        }
    }

    /**
     * Saves the text as the "onlineUsers" filter in CarDataModel, so onResume and the next
     * user-list reply can restore it. A user matches when either the user name or the full name
     * contains the text, ignoring case; for example, "ab" keeps a user whose full name contains
     * "Abc". It returns early before onCreateView has created fullUsers.
     */
    public void searchViewTextChanged(String text) {

        if (fullUsers == null)
            return;

        CarDataModel.getSharedInstance().setFilter("onlineUsers", text);

        if (text.equalsIgnoreCase("")) {
            users = new ArrayList<>(fullUsers);
            this.table.update();
            return;
        }

        String searchString = text.toLowerCase();

        users = new ArrayList<>();

        for (UserData user : fullUsers) {
            if (user.getUserName().toLowerCase().contains(searchString))
                users.add(user);
            else if (user.getFullName().toLowerCase().contains(searchString))
                users.add(user);
        }

        this.table.update();
    }

    /**
     * Sends the logged-in account's own uid. The reply is handled under appOnlineLogsUserList in
     * notifyWeb.
     */
    private void requestUsers() {

        if (hasRequestedUsers) {
            return;
        }

        HashMap<String, String> myParameters = new HashMap<>();
        myParameters.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsUserList", WebEvent.WEB_GOT_REGISTRATION, myParameters, this);

    }

    private void requestOnlineLogs(UserData user) {

        // Stored because the log-list reply needs this user to request sub logs, and the sub-log
        // reply passes its uid to the VIN menu.
        selectedUser = user;

        HashMap<String, String> myParameters = new HashMap<>();
        // Sends two ids: uid is the user whose logs are wanted, and myUid is the account that is
        // logged in.
        myParameters.put("uid", String.format(Locale.CANADA, "%s", user.getUid()));
        myParameters.put("myUid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsList", WebEvent.WEB_GOT_REGISTRATION, myParameters, this);
    }

    /**
     * Sends the same two ids as requestOnlineLogs. It is called only from the log-list reply
     * handler.
     */
    private void requestOnlineSubLogs(UserData user) {
        selectedUser = user;
        HashMap<String, String> myParameters = new HashMap<>();
        myParameters.put("uid", String.format(Locale.CANADA, "%s", user.getUid()));
        myParameters.put("myUid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineSublogsList", WebEvent.WEB_GOT_REGISTRATION, myParameters, this);
    }

    /**
     * Shows a single group with an empty header, whose children are the current users list.
     */
    private class GroupAdapter extends CustomExpandableListAdapter {
        private final Context ctx;
        /**
         * Starts at -1 from the constructor.
         */
        private int selectedIndex;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private GroupAdapter(Context context) {
            ctx = context;
            setSelectedIndex(-1);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return users.get(childPosition);
        }

        /**
         * Reuses a recycled CellView when one is given. updateCell receives the row position and
         * the total count, and the label shows the user's full name.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = new CellView(this.ctx, CellViewType.SINGLE, true);

            CellView cell = (CellView) convertView;

            cell.setDisplayingRightView(true);
            cell.updateCell(childPosition, getChildrenCount(groupPosition));
            cell.setPrimaryLabel(users.get(childPosition).getFullName());
            return convertView;
        }

        /**
         * Also switches visibility. When there are users, it shows the table and hides the label;
         * when users is empty, it hides the table, shows noLogsView and reports one child.
         */
        public int getChildrenCount(int groupPosition) {
            if (users.size() != 0) {
                table.setVisibility(View.VISIBLE);
                noLogsView.setVisibility(View.GONE);
                return users.size();
            } else {
                table.setVisibility(View.GONE);
                noLogsView.setVisibility(View.VISIBLE);
                return 1;
            }
        }


        public Object getGroup(int groupPosition) {
            return Integer.valueOf(0);
        }

        /**
         * Returns an empty vertical layout as the header, and the group indicator was turned off
         * in onCreateView, so only the child rows show.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = layout;
                layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            return convertView;
        }

        /**
         * Always one group; every row in the list is a child of it.
         */
        public int getGroupCount() {
            return 1;
        }


    }
}
