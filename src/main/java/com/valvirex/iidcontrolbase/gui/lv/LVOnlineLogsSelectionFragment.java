/*
 * Shows the online logs of one vehicle list as an expandable list and lets the user pick one log
 * to download, compare, rename or open its sublogs. Tapping a log's detail row stores it as the
 * current log and rebuilds the bottom toolbar, whose buttons depend on that selection. Download
 * and compare put a loading overlay over the screen and ask the web model for the log's zip file.
 * The web reply is unzipped under an OnlineLogs folder, and the log is then parsed on a background
 * thread before a display fragment is shown. Rename sends the new name to the server and applies
 * it locally only when the reply arrives.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinLogList;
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
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers as a car listener while alive and passes itself as the web listener on each request,
 * so both kinds of callback arrive in notifyCar and notifyWeb.
 */
public class LVOnlineLogsSelectionFragment extends BaseFragment implements WebDataListener, CarDataListener
{
    private CustomExpandableListView table;
    private FrameLayout finalFrame;
    private ToolBarView toolBar;
    private TextView warningLabel;
    private FrameLayout loadingView;
    /**
     * Backing list for the table, taken from vinList; each entry is one group with a single detail
     * child.
     */
    private ArrayList<LVLogData> logs;
    private GroupAdapter adapter;
    private VinLogList vinList;
    /**
     * Group position of the tapped log, or -1 while nothing is selected; setTabItems shows the
     * log-specific buttons only when this is not -1.
     */
    private int selectedIndex=-1;
    /**
     * Log targeted by download, compare, rename and viewLog; set only by a child click.
     */
    private LVLogData currentLog;
    /**
     * Log whose rename request is in flight, read back when the rename reply arrives; it holds
     * only the most recent request's log.
     */
    private LVLogData renamingLog;
    /**
     * Chooses how viewLog loads the downloaded log: true after Compare (loadGhostLog), false after
     * Download (loadLog).
     */
    private boolean isAddingGhost;

    public LVOnlineLogsSelectionFragment()
    {

    }

    public ArrayList<LVLogData> getLogs()
    {
        return logs;
    }

    /**
     * Must be called before the view is created, because setTabItems reads vinList.getSublogs()
     * during onCreateView.
     */
    public void setVinList(VinLogList vinList)
    {
        this.vinList = vinList;
        logs = vinList.getLogs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());
        setViewName(getResources().getString(R.string.online_logs_string));
        finalFrame = new FrameLayout(getBaseActivity());
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        warningLabel = GlobalFunctions.createLabel(getBaseActivity(),getResources().getString(R.string.loading), LabelStyle.LARGE_CENTERED);
        warningLabel.setVisibility(View.GONE);
        warningLabel.setClickable(false);
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        adapter = new GroupAdapter(getBaseActivity());
        // Keeps the adapter working with an empty list when setVinList was not called before the
        // view was built.
        if(logs==null) {
            logs = new ArrayList<LVLogData>();
        }
        table.setAdapter(adapter);
        table.setGroupIndicator(null);
        // Multiple choice mode lets both the group row and its child row stay checked together
        // after a tap.
        table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f));
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Example: with groups 0 and 1 both expanded and one child each, flat positions
                // are g0=0, c0=1, g1=2, c1=3, so tapping the child of group 1 checks positions 3
                // and 2 after clearing the rest.
                currentLog  =logs.get(groupPosition);
                selectedIndex =  groupPosition;
                toolBar.setVisibility(View.VISIBLE);
                table.update();
                int childPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                int groupPos = table.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                table.getCheckedItemPositions().clear();
                table.setItemChecked(childPos, true);
                table.setItemChecked(groupPos, true);
                setTabItems();
                // Returning false tells ExpandableListView the click was not fully handled, so its
                // default click handling still runs.
                return false;
            }
        });

        table.setClickable(true);
        // The warning label and the table both take weight 1 of the leftover height, while the
        // toolbar keeps a fixed 44 dip height.
        mainLayout.addView(warningLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f));
        mainLayout.addView(table);
        toolBar = GlobalFunctions.createToolBarView(getBaseActivity());
        mainLayout.addView(toolBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));
        warningLabel.setVisibility(View.GONE);
        finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        finalFrame.addView(mainLayout);
        // At this point selectedIndex is -1, so only the sublogs button can appear, and only when
        // the vehicle list has sublogs.
        setTabItems();
        return finalizeFragment(finalFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        table.update();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Puts the shared car model into log-viewing mode and subscribes to its events;
        // onBeingKilled removes the subscription.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void notifyCar(CarEvent event) {
        if(event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED){
            table.update();
        }
        if(event == CarEvent.LOGS_LOADED){
            table.update();
        }
        // A new sublog can make the sublogs button appear, so the toolbar is rebuilt.
        if(event == CarEvent.NEW_SUBLOG_CREATED){
            setTabItems();
        }
    }

    @Override
    public void notifyWeb(WebRequestData request) {
        // Handles only a valid reply to the log download command; any other download reply falls
        // to the next branch and just hides the overlay.
        if(request.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && request.getResponseResult() == WebReply.WEB_REPLY_VALID && request.getCommandString().equalsIgnoreCase("appLogDownload")) {
            String mainDir = GlobalFunctions.getMainDir()+"OnlineLogs/";
            File mainFile = new File(mainDir);
            if(!mainFile.exists()){
                // mkdir creates a single level, so the OnlineLogs folder is made before the
                // per-log folder inside it.
                mainFile.mkdir();
            }
            // Example: a log with id 42 unpacks into mainDir + "42/"; Locale.CANADA keeps the
            // digits ASCII.
            String dirPath = mainDir+String.format(Locale.CANADA,"%d",currentLog.getLogId())+"/";
            File mDir = new File(dirPath);
            if(!mDir.exists()){
                mDir.mkdir();
            }
            // The downloaded archive is looked up by name, e.g. "42.zip", through
            // GlobalFunctions.getFile and extracted into the per-log folder.
            File zipFile = GlobalFunctions.getFile(String.format(Locale.CANADA,"%d.zip",currentLog.getLogId()));
            File unzipFile = new File(dirPath);

            try {
                // A failed unzip is printed, the overlay is hidden and the log is not opened.
                GlobalFunctions.unzip(zipFile,unzipFile);
            } catch (Exception e) {
               e.printStackTrace();
               // The overlay's first child carries the spinner animation, which is stopped before
               // the overlay is hidden.
               loadingView.getChildAt(0).clearAnimation();
               loadingView.setVisibility(View.GONE);
               return;
            }
            viewLog();
        }
        else if(request.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && "appLogDownload".equalsIgnoreCase(request.getCommandString()) && loadingView != null) {
            // A download that did not return a valid reply only hides the overlay.
            loadingView.getChildAt(0).clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        // A valid rename reply carries the accepted name as UTF-8 bytes in its file data; it is
        // applied to renamingLog, the log list is saved and the table redrawn.
        if(request.getCommand() == WebEvent.WEB_GOT_REGISTRATION && request.getResponseResult() == WebReply.WEB_REPLY_VALID && request.getCommandString().equalsIgnoreCase("appOnlineLogsUpdateName")){
            String name = new String(request.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
            renamingLog.setLogName(name);
            CarDataModel.getSharedInstance().saveLogList();
            table.update();
        }

    }

    @Override
    public BaseBackAction onBackPressed() {
        // On larger layouts the bottom pane is first replaced by an empty fragment so the previous
        // log display does not stay visible.
        if(getBaseActivity().getModel() != BaseModel.PHONE){
            getBaseActivity().switchFragment(new BaseFragment(),BaseDestination.BOTTOM,BaseDirection.BACK);
        }
        getBaseActivity().switchFragment(getCaller(),BaseDestination.LEFT_FULL,BaseDirection.BACK);
        // IGNORE is returned because the navigation was already done here.
        return BaseBackAction.IGNORE;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    /**
     * The name is not changed locally here; notifyWeb applies it once the server replies with
     * WEB_GOT_REGISTRATION.
     */
    private void requestLogUpdateForLog(LVLogData log,String logName)
    {

        HashMap<String,String> params = new HashMap<>();
        renamingLog = log;
        params.put("id",String.format(Locale.CANADA,"%d",log.getLogId()));
        params.put("name",logName);
        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION,params,this);

    }

    /**
     * Each log is a title group with exactly one child that lists its VIN, date, duration and,
     * when present, event count.
     */
    private class GroupAdapter extends CustomExpandableListAdapter
    {
        private final Context ctx;

        public GroupAdapter(Context ctx)
        {
            this.ctx = ctx;
        }

        @Override
        public Object getChild(int i, int i1) {
            // The child index is ignored, since each group has only one child.
            return logs.get(i);
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if(view==null){

                view = new CellView(getBaseActivity(), CellViewType.SINGLE,true);
            }
            LVLogData log = logs.get(i);

            // The text is HTML with bold field titles and line breaks, turned into styled text by
            // Html.fromHtml below.
            String logInfo = String.format(Locale.getDefault(),"<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s",
                    LVOnlineLogsSelectionFragment.this.getString(R.string.device_connection_vin_found),
                    log.getVin(),
                    LVOnlineLogsSelectionFragment.this.getString(R.string.lv_log_date_title),
                    log.getDateString(),
                    LVOnlineLogsSelectionFragment.this.getString(R.string.log_duration_string),
                    log.logDurationAsString());
            // Example: a log with 3 events gets a fourth line with the event title and 3; logs
            // with 0 events omit that line.
            if(log.getNumberOfEvents() > 0){
                logInfo = String.format(Locale.CANADA, "%s<br><b>%s:</b> %d", logInfo,getString(R.string.lv_event_number_of_lv_title), log.getNumberOfEvents());
            }
            
            CellView cellView = (CellView)view;
            cellView.setDecoratorVisiblity(false,true);
            cellView.updateCell(i1, getChildrenCount(i));
            cellView.setPrimaryLabel(Html.fromHtml(logInfo, Html.FROM_HTML_MODE_LEGACY));
            return view;
        }

        @Override
        public int getChildrenCount(int i) {

            // One child per group while any log exists; with an empty list there are no groups, so
            // 0 is only a guard.
            if(logs.size()!=0) {
                return 1;
            }
            return 0;
        }

        @Override
        public Object getGroup(int i) {
            // Group objects are not used; the group view reads the log name straight from logs.
            return 0;
        }

        @Override
        public int getGroupCount() {
            return logs.size();
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            if(view==null){
                view = new CellView(ctx, CellViewType.TITLE,false);
            }
            CellView cellView = (CellView)view;
            // Passes the row position and total so the cell can style itself by its place in the
            // list.
            cellView.updateCell(i,getGroupCount());
            cellView.setPrimaryLabel(logs.get(i).getLogName());
            return view;
        }
    }

    private void goSublogs()
    {
        LVOnlineSublogsFragment fragment = new LVOnlineSublogsFragment();
        // The sublogs screen gets the same vehicle list and returns here as its caller.
        fragment.setVinList(vinList);
        fragment.setCaller(this);
        fragment.setReturnDestination(getScreenDestination());
        getBaseActivity().switchFragment(fragment,BaseDestination.LEFT,BaseDirection.FORWARD);
    }

    private void viewLog()
    {
        AppLogging.log(AppLogging.LOG_GUI,1,"Pressed View");
        // On tablets the display fragment is shown at once and the log is parsed in the
        // background; on other models the fragment is created only after parsing finishes.
        if(getBaseActivity().getModel() == BaseModel.TABLET){
            LVDisplayFragment fragment = new LVDisplayFragment();
            fragment.setCurrentLog(currentLog);
            getBaseActivity().switchFragment(fragment,BaseDestination.BOTTOM,BaseDirection.FORWARD);
            // Parsing runs off the UI thread; the overlay is hidden through loadingView.post
            // because views may only be changed on the UI thread.
            Thread parseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(isAddingGhost){
                        CarDataModel.getSharedInstance().loadGhostLog(currentLog);
                    }
                    else {
                        CarDataModel.getSharedInstance().loadLog(currentLog);
                    }
                    loadingView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.getChildAt(0).clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            parseThread.start();
        }
        else {
            Thread parseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(isAddingGhost){
                        CarDataModel.getSharedInstance().loadGhostLog(currentLog);
                    }
                    else {
                        CarDataModel.getSharedInstance().loadLog(currentLog);
                    }
                    loadingView.post(new Runnable() {
                        @Override
                        public void run() {
                            LVDisplayFragment fragment = new LVDisplayFragment();
                            fragment.setCurrentLog(currentLog);
                            // hasLogs is set here because this fragment is created after the log
                            // has finished loading.
                            fragment.hasLogs = true;
                            // Phablets bring the bottom pane on screen before the display fragment
                            // is switched in.
                            if(getBaseActivity().getModel() == BaseModel.PHABLET){
                                getBaseActivity().bottomOnScreen(true);
                            }
                            getBaseActivity().switchFragment(fragment,BaseDestination.BOTTOM,BaseDirection.FORWARD);
                            loadingView.getChildAt(0).clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            parseThread.start();
        }
    }

    private void renameLog() {
        AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Rename");
        final EditText logFileName_et = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.log_name_hint),EditTextStyle.Dialog);
        logFileName_et.hasFocus();
        logFileName_et.setMaxLines(1);
        logFileName_et.setInputType(InputType.TYPE_CLASS_TEXT);
        CustomDialog newLogWindow = new CustomDialog(getBaseActivity(), getResources().getString(R.string.name_log_title), getResources().getString(R.string.new_log_name_description),logFileName_et,DialogButtons.YES_NO);
        newLogWindow.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI,1,"Pressed OK");
                String fileName = logFileName_et.getText().toString();
                // An empty name sends no request and leaves the log unchanged; a name of only
                // spaces is still sent.
                if(!fileName.equalsIgnoreCase("")) {
                    requestLogUpdateForLog(currentLog,fileName);
                }
            }
        });
        newLogWindow.setNegativeButton(getResources().getString(R.string.cancel_string), new View.OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Cancel");
            }
        });

        newLogWindow.create();
    }

    private void downloadLog()
    {
        // Download opens the log as the main log, while addLog loads it as a ghost for comparison;
        // both then wait for the same download reply.
        isAddingGhost = false;
        createLoadingView();
        WebDataModel.getSharedInstance().downloadLogWithId(currentLog.getLogId(),this);
    }

    private void addLog()
    {
        isAddingGhost = true;
        createLoadingView();
        // Compare uses the same download as Download; only the isAddingGhost flag differs when the
        // reply arrives.
        WebDataModel.getSharedInstance().downloadLogWithId(currentLog.getLogId(),this);
    }

    private void createLoadingView()
    {
        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        // Added on top of the main layout, since a FrameLayout draws later children over earlier
        // ones, so the overlay covers the list during the download.
        finalFrame.addView(loadingView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setTabItems()
    {
        // Buttons are created fresh on each call, so calling this again after a selection or a new
        // sublog simply replaces the old set.
        toolBar.removeAllButtons();
        Button goToSublogs_btn = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.sublogs), ButtonStyle.TEXT);
        goToSublogs_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSublogs();
            }
        });
        Button downloadLog_btn = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.download_string), ButtonStyle.TEXT);
        downloadLog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLog();
            }
        });

        Button addLog_btn = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.compare), ButtonStyle.TEXT);
        addLog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLog();
            }
        });

        Button renameLog_btn = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
        renameLog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameLog();
            }
        });
        if(vinList.getSublogs().size()>0) {
            toolBar.addButton(goToSublogs_btn);
        }
        if(selectedIndex!=-1) {
            toolBar.addButton(downloadLog_btn);
            // Compare needs both the setting enabled and a log already selected in the car model
            // to compare against.
            if(GlobalFunctions.customSettings.CAN_COMPARE_LOGS()) {
                if (CarDataModel.getSharedInstance().getSelectedLog() != null) {
                    toolBar.addButton(addLog_btn);
                }
            }
            // Rename needs only a selection, like Download.
            toolBar.addButton(renameLog_btn);
        }
    }

}
