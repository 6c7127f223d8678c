/*
 * Shows one level of the car's menu tree as a list and carries out a tapped element according to
 * its type: it opens another screen, starts a tool task, requests a routine or descends to a child
 * level. On phones each level is a new MainMenuFragment; other layouts rebuild the list in place.
 * Bluetooth events, web replies and protocol query answers all arrive here and act on shared
 * fields. saveCurrentNode picks the level shown, dirtyList gates rebuilds, alertMode records which
 * confirmation is pending, and loginOptions carries the bind dialog's input into the later web and
 * query replies. The toolbar's disconnect, bind and unbind buttons are rebuilt on resume and after
 * each binding change.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.MainMenuInfoView;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFSpeedSensorCalibrationFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.fault.FaultFragment;
import com.valvirex.iidcontrolbase.gui.io.IOEcuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuInfoFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;
import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements all four listener interfaces, so every kind of callback lands on the same fields. The
 * fragment registers itself with the Bluetooth model in onBeingBorn and removes itself in
 * onBeingKilled. Web and query callbacks come back only through the listener argument it passes
 * with each request (this, getThis() or getMainMenu()).
 */
public class MainMenuFragment extends BaseFragment implements BluetoothDataListener, WebDataListener, GapProtocolListener, ForgetPasswordListener {
    /**
     * Set true in onResume, unless the activity is rebooting, and false in onPause.
     * notifyBluetooth ignores every event except NEW_MENU while this is false.
     */
    private boolean isActive;
    private ListView tableView;
    private ToolBarView toolbar;
    /**
     * Header above the list. It gets this fragment as owner, and it is toggled by the more/less
     * button and relaid out after resume and after each tool information refresh.
     */
    private MainMenuInfoView topView;
    private MainMenuAdapter adapter;
    /**
     * Created by the adapter's constructor, so it stays null until onCreateView builds the
     * adapter. The adapter reads this field on every call, so replacing it with editMenu's result
     * is picked up on the next redraw.
     */
    private ArrayList<MenuElementData> elements;
    /**
     * Built fresh by goBind and nulled by goUnbind. notifyWeb and notifyListener read it
     * afterwards, so those paths need a bind dialog to have been opened first.
     */
    private LoginOptions loginOptions;
    /**
     * Holds the bind dialog or the routine error dialog, whichever opened last.
     * requiresNewPassword dismisses it before leaving for the password screen.
     */
    private CustomDialog authDialog;
    /**
     * Starts true and is set again on NEW_MENU. A rebuild is skipped while it is false, and only
     * phone layouts clear it after a rebuild, so tablets rebuild on every call.
     */
    private boolean dirtyList;
    /**
     * True while a refresh started automatically in onResume is pending. It suppresses the result
     * and no-internet dialogs in the comment-list reply, which resets it to false.
     */
    private boolean isDoingAutoValid;
    /**
     * Names the confirmation waiting for an answer. notifyListener reads it when a positive or
     * negative query state arrives and resets it to None once the answer has been handled.
     */
    private MainMenuAlertType alertMode;
    /**
     * The menu node this instance lists, or -1 at the top level. onBackPressed and backAllowed
     * read -1 as the root; confirming a disconnect or an unbind sets it to 0.
     */
    private int saveCurrentNode;
    /**
     * Static, so a request raised while no menu is on screen survives until the next instance's
     * onResume consumes it.
     */
    private static boolean forceUserInfoUpdate;
    /**
     * Set when a task query reports done for request 28 or 61, and cleared on task done.
     * ENTERING_USER_TASK opens the task screen only while it is true.
     */
    private boolean startedTask;

    /**
     * The flag is raised only when the app has web authentication configured; otherwise this call
     * clears it.
     */
    public static void setForceUserInfoUpdate() {
        forceUserInfoUpdate = GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION();
    }

    /**
     * Captures the node that is current at construction time, so getPreviousFragment and the phone
     * navigation get an instance bound to whatever node the model holds at that moment.
     */
    public MainMenuFragment() {
        loginOptions = null;
        dirtyList = true;
        isDoingAutoValid = false;
        alertMode = null;
        saveCurrentNode = -1;

        // CarDataModel reports -1 when no node is current. That value leaves saveCurrentNode at
        // -1, which makes this instance the root menu for back handling.
        int newNode = CarDataModel.getSharedInstance().getCurrentMenuNode();
        if (newNode != -1) {
            saveCurrentNode = newNode;
        }

        startedTask = false;
    }

    /**
     * Resets both filters, picks the title, then stacks the header, the list and the toolbar.
     * Toolbar buttons are filled later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());
        CarDataModel.getSharedInstance().setMainFilter("");
        CarDataModel.getSharedInstance().setFilter("secondaryFilter", "");

        String title = CarDataModel.getStrung();
        LinearLayout base = GlobalFunctions.createVerticalLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        base.setLayoutParams(layoutParams);

        // Phones use the title stored by setStrung on the last tap and fall back to the main-menu
        // string. Other layouts take the last path title, so a path of [Engine, Sensors] gives
        // Sensors, and an empty path gives the main-menu string.
        String mainTitle = getResources().getString(R.string.main_menu);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            if (title == null) {
                title = mainTitle;
            }
        } else {
            if (!CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) {
                title = CarDataModel.getSharedInstance().getMenuPathTitles().get(CarDataModel.getSharedInstance().getMenuPathTitles().size() - 1);
            }else{
                title = mainTitle;
            }
        }
        setViewName(title);

        LinearLayout pathLayer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        pathLayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The adapter must exist before the first refresh, because its constructor is what creates
        // the elements list.
        adapter = new MainMenuAdapter(getActivity());

        tableView = GlobalFunctions.createListView(getActivity());
        tableView.setAdapter(adapter);
        tableView.setDrawSelectorOnTop(false);
        // A height of 0 with a weight lets the list take whatever space remains between the header
        // and the 44 dp toolbar.
        tableView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
        // The tapped title is stored as the phone title and pushed onto the path stack before
        // dispatching. onBeingBorn and the activation case each pop the last path entry again.
        tableView.setOnItemClickListener((parent, itemView, position, id) -> {
            MenuElementData element = elements.get(position);
            CarDataModel.setStrung(element.getElementTitle());
            CarDataModel.getSharedInstance().getMenuPathTitles().add(element.getElementTitle());
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + element.getElementTitle() + " in the list");
            executeMenuElement(element);
        });

        toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        topView = new MainMenuInfoView(getBaseActivity());
        topView.setOwner(this);
        topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The more/less button exists only with web authentication. Each press flips the header
        // and then relabels the button from the header's new state, not from a stored flag.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            final PaddedButton button = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.more_string), ButtonStyle.TEXT);
            FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END);
            button.setLayoutParams(buttonLayout);
            button.setOnClickListener(v -> {
                topView.toggleExtended();
                if (topView.isExtended()) {
                    button.setText(getBaseActivity().getResources().getString(R.string.less_string));
                }else{
                    button.setText(getBaseActivity().getResources().getString(R.string.more_string));
                }
            });
            setRightButton(button);
        }

        // Adding order sets the screen order from top to bottom: header, list, toolbar.
        base.addView(topView);
        base.addView(tableView);
        base.addView(toolbar);

        return finalizeFragment(base);
    }

    /**
     * At the root, a user who starts in the dashboard is sent to the map without animation and the
     * back press is consumed. Otherwise the disconnect prompt opens and the back press goes on.
     * Any deeper level switches back.
     */
    @Override
    public BaseBackAction onBackPressed(){
        if (saveCurrentNode == -1) {
            if (GlobalFunctions.userWantsStartInDashboard()) {
                CustomMapFragment mapFragment = new CustomMapFragment();
                getBaseActivity().switchFragment(mapFragment, BaseDestination.BOTTOM, BaseDirection.BACK_NO_ANIM);
                return BaseBackAction.IGNORE;
            }
            tryDisconnect();
            return BaseBackAction.CONTINUE;
        }

        if (saveCurrentNode == 2) {
            return BaseBackAction.SWITCH_BACK;
        }

        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * The new instance's constructor reads the current node, which backAllowed has just moved to
     * the parent, so the previous screen shows the parent level.
     */
    @Override
    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    /**
     * Tool mode -2 blocks back navigation entirely. At the root without dashboard start, back is
     * refused and the disconnect prompt is shown instead. Deeper levels move the model's current
     * node to the parent of the current element; when that element is not found, back is allowed
     * with the node left unchanged.
     */
    @Override
    public boolean backAllowed() {
        if (GapProtocolModel.getCurrentToolMode() == -2) {
            return false;
        }
        if (saveCurrentNode == -1) {
            if (GlobalFunctions.userWantsStartInDashboard()) {
                return true;
            }else{
                tryDisconnect();
                return false;
            }
        }

        MenuElementData currentElement = CarDataModel.getSharedInstance().getMenuElementWithId(CarDataModel.getSharedInstance().getCurrentMenuNode());
        if (currentElement == null) {
            return true;
        }

        CarDataModel.getSharedInstance().setCurrentMenuNode(currentElement.getElementParent());
        return true;
    }

    /**
     * Does nothing once the fragment is detached, since building the dialog needs resources. Yes
     * resets the node to 0, disconnects the tool and switches the activity to full screen with the
     * bottom area shown; No only logs.
     */
    private void tryDisconnect() {
        if (getActivity() != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Try disconnect warning");
            CustomDialog yesNoDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.main_menu_disconnect_title), getResources().getString(R.string.main_menu_disconnect_text), null, DialogButtons.YES_NO);
            yesNoDialog.setPositiveButton(getResources().getString(R.string.yes_string), (view) -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");

                saveCurrentNode = 0;
                BluetoothControlModel.getSharedInstance().disconnect();
                setFullScreen(true);
                getBaseActivity().goFullscreen(true);
                getBaseActivity().bottomOnScreen(true);
            });
            yesNoDialog.setNegativeButton(getResources().getString(R.string.no_string), (view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No")));
            yesNoDialog.create();
        }
    }

    /**
     * Toolbar buttons are rebuilt before the reboot check so they stay current even on an early
     * return. After that, filters are cleared, the tool mode is reset to 0 and scanning is marked
     * incomplete. The list is rebuilt unless a loading screen must come first.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("---> OnResume Menu", "BEGIN");
        setToolbarButtons();
        if (getBaseActivity().isRebooting()) {
            return;
        }
        isActive = true;

        CarDataModel.getSharedInstance().setMainFilter("");
        CarDataModel.getSharedInstance().setFilter("secondaryFilter", "");
        CarDataModel.getSharedInstance().setSelectedFavorite(null);

        Log.d("---- Resuming creation", "MainMenuFragment");

        GapProtocolModel.setCurrentToolMode(0);
        GapProtocolModel.setScanComplete(false);

        // Connected but the car data is not loaded yet: show the loading screen first
        if (!CarDataModel.getSharedInstance().isDataReady() && BluetoothControlModel.getSharedInstance().isConnected() && !GlobalFunctions.userWantsStartInDashboard()) {
            LoadingFragment loadingFragment = new LoadingFragment();
            getBaseActivity().switchFragment(loadingFragment, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
            return;
        }

        // An automatic refresh sets isDoingAutoValid so its reply updates data without showing the
        // result dialog.
        DeviceData deviceData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (deviceData != null && deviceData.needOnlineValidation()) {
            isDoingAutoValid = true;
            goRefresh();
        }

        refreshItemListWithCurrentNode();
        topView.showTopLabel();
        topView.layoutSubView();
        if (getView() != null) {
            getView().invalidate();
        }

        // Consumed before refreshing, so a single request triggers one refresh. This refresh can
        // show the result dialog unless an automatic refresh above already set isDoingAutoValid.
        if (forceUserInfoUpdate) {
            forceUserInfoUpdate = false;
            goRefresh();
        }

        // Notifications held from an earlier comment-list reply are shown again each time the menu
        // resumes.
        if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0) {
            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
        }

        Log.d("---> OnResume Menu", "END");
    }

    @Override
    public void onPause() {
        super.onPause();

        isActive = false;
    }

    /**
     * Registration here pairs with removal in onBeingKilled. The path entry pushed by the tap that
     * led here is popped, so the path stays one entry per visible level.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        BluetoothControlModel.getSharedInstance().addListener(this);
        if (!CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) {
            CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size() - 1);
        }
    }

    @Override
    public void onBeingKilled() {
        BluetoothControlModel.getSharedInstance().removeListener(this);
        if (topView != null) {
            topView.removeListeners();
        }
        super.onBeingKilled();
    }

    /**
     * NEW_MENU is handled even while paused, so a menu sent by the tool in the background is
     * rebuilt at once. Every other event needs the fragment to be active.
     */
    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        if (event == BluetoothEvent.NEW_MENU) {
            dirtyList = true;
            refreshItemListWithCurrentNode();
        }

        if (!isActive) {
            return;
        }

        // Connection or tool-ready events redraw the list only once car data is ready, because
        // before that the menu elements cannot be looked up.
        if (event == BluetoothEvent.CONNECT || event == BluetoothEvent.TOOL_READY) {
            if (CarDataModel.getSharedInstance().isDataReady()) {
                refreshItemListWithCurrentNode();
                topView.showTopLabel();
            }
        }

        // Entering or leaving the integrated interface only redraws the existing rows; the element
        // list is not rebuilt.
        if (event == BluetoothEvent.ENTERING_INTEGRATED_INTERFACE || event == BluetoothEvent.LEAVING_INTEGRATED_INTERFACE) {
            adapter.notifyDataSetChanged();
            tableView.invalidateViews();
        }

        // A user-task event opens the task screen only when this fragment started the task. The
        // task screen gets the model's current task and this fragment as its caller.
        if (event == BluetoothEvent.ENTERING_USER_TASK) {
            if (!startedTask) {
                return;
            }

            TaskFragment taskFragment = new TaskFragment();
            taskFragment.task = CarDataModel.getSharedInstance().getCurrentTask();
            taskFragment.setCaller(this);
            getBaseActivity().switchFragment(taskFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD_NO_ANIM);
        }
    }

    /**
     * Handles two replies: the bindTool command sent by goBind, and the comment list requested by
     * goRefresh. Both depend on the currently used device being set.
     */
    @Override
    public void notifyWeb(WebRequestData data) {
        if (data.getCommandString().equalsIgnoreCase("bindTool")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String resultString;
                // A reply body of YES means the credentials were accepted. The device's bound
                // state is set; when it ends up 1, the current user becomes the saved logged-in
                // user and the message reports the tool as bound.
                if (data.getCurrentFile().getUTF8().equalsIgnoreCase("YES")) {
                    loginOptions.setAuthSucceeded(true);
                    if (data.getCommandString().equalsIgnoreCase("validToolAuth")) {
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(loginOptions.isOptionChecked() ? 1 : 0);
                    }else{
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);
                    }

                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
                        WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
                        WebDataModel.getSharedInstance().saveMainUserData();
                        resultString = getBaseActivity().getString(R.string.tool_bound_string);
                    }else{
                        resultString = getBaseActivity().getString(R.string.authantification_succeeded);
                    }
                }else{
                    loginOptions.setAuthSucceeded(false);
                    resultString = getBaseActivity().getString(R.string.anthantification_failed);
                }

                // The result dialog cannot be dismissed by touching outside. Pressing OK after a
                // failed authentication opens a fresh bind dialog, so the user can retry without
                // the toolbar.
                AppLogging.log(AppLogging.LOG_GUI, 1, "Post bind warning");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), "", resultString, null, DialogButtons.CONTINUE);
                dialog.setCancelableOnTouchOutside(false);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                    if (!loginOptions.getAuthSucceeded()) {
                        goBind();
                    }
                }));
                dialog.create();
                setToolbarButtons();
            }else{

                // When no valid reply arrived, OK reopens the bind dialog as well, so the bind is
                // retried.
                AppLogging.log(AppLogging.LOG_GUI, 1, "Failed internet");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet), null, DialogButtons.CONTINUE);
                dialog.setCancelableOnTouchOutside(false);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                    goBind();
                }));
                dialog.create();
            }
        }

        // The reply is ignored when a device exists but is not marked as validating online,
        // because only goRefresh sets that mark. With no device at all, processing goes on long
        // enough to store the notifications.
        if (data.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST) {
            DeviceData used = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            if (used != null) {
                if (!used.isValidatingOnline()) {
                    return;
                }
            }

            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // The parser built for "comment" is used as a CommentListXMLParser, and its
                // appNotifications replace the stored ones before any device checks.
                GapXMLParser parser = GapXMLParser.createParser("comment");
                parser.parseXML(data.getCurrentFile().getUTF8());

                WebDataModel.getSharedInstance().setReloadUser(false);
                CommentListXMLParser xmlParser = (CommentListXMLParser) parser;
                WebDataModel.getSharedInstance().setAppNotifications(xmlParser.appNotifications);
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
                    return;
                }

                // A stolen tool is saved with the known devices and gets a dialog that cannot be
                // cancelled; its OK disconnects, and nothing else in this reply is applied.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isStolen()) {
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                    createAlertDialog_BadTool();
                    return;
                }

                // When the fetched user is the logged-in user, name, screen name and status are
                // copied onto the stored logged-in record, which then becomes the current user and
                // is saved.
                if (WebDataModel.getSharedInstance().loggedInUser() != null) {
                    if (WebDataModel.getSharedInstance().loggedInUser().getUid() == WebDataModel.getSharedInstance().getUser().getUid()) {
                        UserData loggedInUser = WebDataModel.getSharedInstance().loggedInUser();
                        UserData user = WebDataModel.getSharedInstance().getUser();
                        loggedInUser.setFullName(user.getFullName());
                        loggedInUser.setFullName(user.getFullName());
                        loggedInUser.setScreenName(user.getScreenName());
                        loggedInUser.setUserStatus(user.getUserStatus());
                        WebDataModel.getSharedInstance().setUser(loggedInUser);
                        WebDataModel.getSharedInstance().setLoggedInUser(loggedInUser.getUid());
                        WebDataModel.getSharedInstance().saveMainUserData();
                    }
                }

                // Each logo is Base64 text decoded into a bitmap. A decode failure leaves the
                // previously set logo in place, and the light variant is handled the same way on
                // its own.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo() != null) {
                    try {
                        byte[] imageData = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo());
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        GlobalFunctions.setTunerLogo(new BitmapDrawable(GlobalFunctions.appContext.getResources(), decodedBitmap));
                    }catch (Exception ex) {
                        // An undecodable logo is ignored
                    }
                }

                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight() != null) {
                    try {
                        byte[] imageData = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight());
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        GlobalFunctions.setTunerLogoLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), decodedBitmap));
                    }catch (Exception ex) {
                        // An undecodable logo is ignored
                    }
                }

                // When the active user differs from the logged-in one, an ExtraFileData is saved
                // through saveFileAtPath with an empty parameter map.
                HashMap<String, String> param = new HashMap<>();
                if (WebDataModel.getSharedInstance().loggedInUser() != null) {
                    if (WebDataModel.getSharedInstance().loggedInUser().getUid() != WebDataModel.getSharedInstance().getUser().getUid()) {
                        ExtraFileData newFileData = new ExtraFileData("motoGroup.plist", 10);
                        GlobalFunctions.saveFileAtPath(newFileData, param);
                    }
                }

                // A negative web bound value is copied to the local bound value and saved; for
                // example webBound -1 makes bound -1. Otherwise, a known user (uid not -1) with a
                // negative local bound value sets UnknownBind, which keeps the next query answers
                // tied to binding.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() < 0) {
                    DeviceData webDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    webDevice.setBound(webDevice.getWebBound());
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                }else if (WebDataModel.getSharedInstance().getUser().getUid() != -1 && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() < 0) {
                    alertMode = MainMenuAlertType.UnknownBind;
                }

                // The known devices are saved on every valid reply, so the flags changed above
                // persist even if the view is gone.
                WebDataModel.getSharedInstance().setShouldSaveFile(true);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();

                // Without a view the fragment is detached, so the data is kept but no dialog or
                // header update is attempted.
                if (getView() == null) {
                    return;
                }
                getView().invalidate();
                // The information-updated dialog appears only for a refresh the user asked for
                // while no unknown binding is pending. Notifications are shown after it is
                // dismissed; in the other case they are shown at once.
                if (!isDoingAutoValid && alertMode != MainMenuAlertType.UnknownBind) {
                    alertMode = MainMenuAlertType.None;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Info updated dialog");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", GlobalFunctions.appContext.getResources().getString(R.string.tool_information_updated_warning), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view) -> {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        topView.layoutSubView();

                        if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0) {
                            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
                        }
                    });
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setCancelableOnBack(false);
                    dialog.create();
                }else {
                    topView.layoutSubView();
                    getView().invalidate();
                    if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0) {
                        WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
                    }
                }

            }else {
                // A failed refresh warns only when it was asked for; an automatic validation fails
                // silently.
                if (!isDoingAutoValid) {
                    alertMode = MainMenuAlertType.None;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "No internet warning");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", GlobalFunctions.appContext.getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view) -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setCancelableOnBack(false);
                    dialog.create();
                }
            }

            // The automatic flag is cleared for both outcomes. The device's validating mark is
            // dropped 200 ms later on the calling thread's looper, so replies that arrive
            // afterwards fail the check above.
            isDoingAutoValid = false;
            new Handler().postDelayed(() -> {
                DeviceData validated = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                if (validated != null) {
                    validated.setValidatingOnline(false);
                }
            }, 200);
        }
    }

    /**
     * Receives protocol query states. Positive and negative answers resolve the dialog recorded in
     * alertMode, and done and task-done states track a tool task started from this menu.
     */
    @Override
    public void notifyListener(GapQueryData gapQuery) {
        if (gapQuery.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            // Confirming an unpair clears the bound state, sets the logged-in user to -1 and saves
            // the known devices.
            if (alertMode == MainMenuAlertType.Unpair) {
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                WebDataModel.getSharedInstance().setLoggedInUser(-1);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
            }else if (alertMode == MainMenuAlertType.Bind || alertMode == MainMenuAlertType.UnknownBind) {
                // When the login has not been submitted, the options are re-armed and the task id
                // is reset. The method returns with alertMode unchanged, so the next positive
                // answer is handled as the same bind.
                if (!loginOptions.isDone()) {
                    loginOptions.setDone(false);
                    loginOptions.setForgetPasswordListener(this);
                    GapProtocolModel.setTaskId(-1);
                    return;
                }
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
            }
            alertMode = MainMenuAlertType.None;
        }

        // Only a pending UnknownBind reacts to a negative answer, by storing bound 0. This branch
        // always returns, so a negative state never reaches the task checks below.
        if (gapQuery.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
            if (alertMode == MainMenuAlertType.UnknownBind) {
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                alertMode = MainMenuAlertType.None;
            }
            return;
        }

        if (gapQuery.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            // Requests 28 and 61 mark a task as started by this menu, show the task HUD with this
            // fragment and put the tool in mode 5. onResume and task-done set the mode back to 0.
            if (gapQuery.getRequest() == 28 || gapQuery.getRequest() == 61) {
                startedTask = true;
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                GapProtocolModel.setCurrentToolMode(5);
            }
        }

        if (gapQuery.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            startedTask = false;
            GapProtocolModel.setCurrentToolMode(0);
        }
    }

    /**
     * Marks the device as validating online so notifyWeb accepts the comment-list reply, then asks
     * for user and tool data by VIN and serials. A current device is required, as it is used
     * without a null check.
     */
    public void goRefresh() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        device.setValidatingOnline(true);
        WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(), device.getCarSerial(), device.getDevSerial(), this);
    }

    public void goValidate() {
        WebConfirmationFragment confirmation = new WebConfirmationFragment();
        confirmation.setCaller(this);
        confirmation.setReturnDestination(BaseDestination.LEFT);
        getBaseActivity().switchFragment(confirmation, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Opens activation only outside demo mode and while no activation screen is open, so repeated
     * calls do not stack screens.
     */
    public void goActivate() {
        if (canActivate() && !ActivationFragment.isOpen) {
            ActivationFragment activation = new ActivationFragment();
            activation.setCaller(this);
            getBaseActivity().switchFragment(activation, BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
    }

    /**
     * Bluetooth overriding is switched off before the login screen opens, and the login returns to
     * this fragment's screen destination on success.
     */
    public void goLogin() {
        WebLoginFragment login = new WebLoginFragment();
        login.setCaller(this);
        login.setReturnDestination(getScreenDestination());
        login.setBackOnSuccess();
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        getBaseActivity().switchFragment(login, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private boolean canActivate() {
        return !BluetoothControlModel.getSharedInstance().isUsingDemoMode();
    }

    /**
     * Submenu-type elements act on their child type only; all other types are dispatched by the
     * switch below. Unknown types do nothing.
     */
    private void executeMenuElement(MenuElementData data) {
        // Type 0 elements act on their child type only
        if (data.getElementType() == MenuElementData.MENU_TYPE_SUBMENU) {
            switch (data.getElementChildType()) {
                case MenuElementData.MENU_CHILDTYPE_REGULAR_MENU:
                    callMenuElement(data);
                    break;
                case MenuElementData.MENU_CHILDTYPE_FUNCTION_CALL:
                    // The child and app param are cast to char as task arguments, with this
                    // fragment passed for query answers. Layouts other than phones put a blank
                    // fragment in the right pane.
                    GapProtocolModel.executeTask((char)data.getElementChild(),
                            (char)data.getElementAppParam(), false, getMainMenu());
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        getBaseActivity().switchFragment(new BaseFragment(),
                                BaseDestination.RIGHT, BaseDirection.FORWARD);
                    }
                    break;
                case MenuElementData.MENU_CHILDTYPE_SPECIAL_INTERFACE:
                    // A V1-ready tool opens the integrated screen. Otherwise two button codes are
                    // pushed to the tool in this order.
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready()) {
                        IntegratedFragment temp = new IntegratedFragment();
                        getBaseActivity().switchFragment(temp,
                                BaseDestination.RIGHT, BaseDirection.FORWARD);
                    } else {
                        GapProtocolModel.pushButton(0x40);
                        GapProtocolModel.pushButton(0x00);
                    }

                    break;
                default:
                    break;
            }

            return;
        }

        switch (data.getElementType()) {
            // This type opens a new menu instance on the left, which lists the node that is
            // current at that moment.
            case MenuElementData.MENU_TYPE_INTEGRATED_INTEFACE:
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_FAULT:
                getBaseActivity().switchFragment(new FaultFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_LV:
                // For one app configuration, firmware file 253 with build 168 or lower gets an
                // error dialog instead of the screen; for example build 169 opens it. Without
                // saved data the check is skipped.
                if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                    DeviceSaveData recentData = CarDataModel.getSharedInstance().getSavedData();
                    if (recentData != null) {
                        if (recentData.getFirmFileId() == 253 && recentData.getFirmBuildId() <= 168) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Function unavailable warning");
                            CustomDialog warn = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.error_message_unavailable_function), null, DialogButtons.CONTINUE);
                            warn.setPositiveButton(getResources().getString(R.string.ok_string), (view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK")));
                            warn.create();
                            return;
                        }
                    }
                }
                getBaseActivity().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_IO:
                getBaseActivity().switchFragment(new IOEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_CCF:
                // While CCF data is blocked, a loading dialog that cannot be cancelled is shown. A
                // background thread polls every 10 ms, and an interruption only prints a trace and
                // keeps polling. The UI work is posted to the main looper because fragment
                // switches must run there.
                if (SQLDataModel.isCCFBlocking()) {
                    CustomDialog w = new CustomDialog(getContext(), "", this.getResources().getString(R.string.loading), null, DialogButtons.NONE);
                    w.setCancelableOnBack(false);
                    w.setCancelableOnTouchOutside(false);
                    w.create();
                    // Wait in the background until the CCF data is no longer blocked, then open it on the UI thread
                    Thread t = new Thread(() -> {
                        while (SQLDataModel.isCCFBlocking()) {
                            try {
                                Thread.sleep(10);
                            }catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        new Handler(Looper.getMainLooper()).post(() -> {
                            w.dismiss();
                            CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
                            CCFMainFragment carTab = new CCFMainFragment();
                            getBaseActivity().switchFragment(carTab, BaseDestination.LEFT, BaseDirection.FORWARD);
                        });
                    });
                    t.start();
                    return;
                }else{
                    // Both CCF paths put the model in view mode before the CCF screen is created.
                    CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
                    CCFMainFragment carTab = new CCFMainFragment();
                    getBaseActivity().switchFragment(carTab, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
                break;
            case MenuElementData.MENU_TYPE_ACTIVATION:
                // Activation is not a menu level, so the title pushed by the tap is popped here.
                if (!CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) {
                    CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size() - 1);
                }
                getBaseActivity().switchFragment(new ActivationFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_REFLASH:
                // Reflash files or a pathfinder resolution lead to the reflash screen; otherwise
                // the info screen opens.
                if (CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0 || CarDataModel.getSharedInstance().isPathfinderResolution()) {
                    getBaseActivity().switchFragment(new ReflashEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                    break;
                }else{
                    getBaseActivity().switchFragment(new ReflashEcuInfoFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                    break;
                }
            case MenuElementData.MENU_TYPE_INTERFACE_TASK:
                // Unlike the plain function call, this passes true as the third argument and no
                // listener, and only tablet and phablet layouts get the blank right pane.
                GapProtocolModel.executeTask((char)data.getElementChild(), (char)data.getElementAppParam(), true, null);
                if (getBaseActivity().getModel() == BaseModel.TABLET || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
                break;
            case MenuElementData.MENU_TYPE_SUSPENSION:
                getBaseActivity().switchFragment(new SuspensionFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_UNIT_CONVERSION:
                LVUnitConversionFragment converter = new LVUnitConversionFragment();
                converter.setUnitConvParentFragment(0);
                getBaseActivity().switchFragment(converter, BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_FUNCTION_CALL:
                GapProtocolModel.executeTask((char)data.getElementChild(), (char)data.getElementAppParam(), false, null);
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
                break;
            case MenuElementData.MENU_TYPE_DASHBOARD:
                CustomMapFragment map = new CustomMapFragment();
                // When the dashboard is the start screen, it is entered as a back move without
                // animation rather than as a new forward screen.
                if (GlobalFunctions.userWantsStartInDashboard()) {
                    getBaseActivity().switchFragment(map, BaseDestination.BOTTOM, BaseDirection.BACK_NO_ANIM);
                }else{
                    getBaseActivity().switchFragment(map, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                }
                break;
            case MenuElementData.MENU_TYPE_TASK_SCREEN:
                callTaskScreen(data.getElementAppParam());
                break;
            case MenuElementData.MENU_TYPE_LIVE_REFLASHES:
                ReflashLiveReflashesFragment flash = new ReflashLiveReflashesFragment();
                flash.setCaller(getThis());
                flash.setReturnDestination(getThis().getScreenDestination());
                getBaseActivity().switchFragment(flash, BaseDestination.RIGHT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_SPEED_SENSOR_CALIB:
                CCFSpeedSensorCalibrationFragment sscalib = new CCFSpeedSensorCalibrationFragment();
                getBaseActivity().switchFragment(sscalib, BaseDestination.RIGHT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_ECU_VALIDATION:
                EcuValidationFragment swap = new EcuValidationFragment();
                swap.setCaller(this);
                swap.setReturnDestination(BaseDestination.LEFT);
                swap.setCanReturn(true);
                swap.setEditMode(true);
                getBaseActivity().switchFragment(swap, BaseDestination.LEFT, BaseDirection.FORWARD);
                break;
            case MenuElementData.MENU_TYPE_ROUTINE_EXECUTION:
                // An app param other than -1 selects an ECU by index and then the routine by child
                // index from that ECU. With -1, the child indexes the vehicle routines and no ECU
                // is passed.
                EcuData toRunOn = null;
                RoutineData toRun = null;
                if (data.getElementAppParam() != -1) {
                    toRunOn = CarDataModel.getSharedInstance().getEcus().get(data.getElementAppParam());
                    toRun = toRunOn.getRoutines().get(data.getElementChild());
                }else{
                    toRun = CarDataModel.getSharedInstance().getVehicleRoutines().get(data.getElementChild());
                }

                // The element's saved routine supplies the flags copied onto the live routine
                // before the request; without it nothing runs. Each type below is checked on its
                // own.
                RoutineData savedFlags = data.getElementRoutine();
                if (savedFlags != null) {
                    if (savedFlags.getType() == RoutineDataType.SIMPLE) {
                        toRun.setRoutineToolID(savedFlags.getRoutineToolID());
                        toRun.setSecurityType(savedFlags.getSecurityType());
                        toRun.setSessionLevel(savedFlags.getSessionLevel());
                        GapProtocolModel.requestRoutine(toRun, toRunOn, getThis());
                    }
                    if (savedFlags.getType() == RoutineDataType.COMPLEX_CALL) {
                        toRun.setRoutineCallID(savedFlags.getRoutineCallID());
                        toRun.setSecurityType(savedFlags.getSecurityType());
                        toRun.setSessionLevel(savedFlags.getSessionLevel());
                        toRun.setParam(savedFlags.getParam());
                        toRun.setUnlocks(savedFlags.getUnlocks());
                        // A failed complex call request opens an error dialog, stored as
                        // authDialog, whose send button starts a bug report.
                        if (!GapProtocolModel.requestRoutine(toRun, null, getThis())) {
                            CustomDialog error = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.routine_execute_fail_bad_param), DialogButtons.YES_NO);
                            authDialog = error;
                            error.setCancelableOnTouchOutside(false);
                            error.setPositiveButton(getResources().getString(R.string.send_string), (view) -> {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send Bug Report");
                                sendBugReport();
                            });
                            error.setNegativeButton(getResources().getString(R.string.cancel_string), (view) -> { AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"); });
                            error.create();
                        }
                    }
                    // A complex task becomes a synthetic type-0 element with child type 2, its
                    // child set to the call id and its app param to the saved param, so it runs
                    // as a task.
                    if (savedFlags.getType() == RoutineDataType.COMPLEX_TASK) {
                        MenuElementData executeNow = new MenuElementData();
                        executeNow.setElementChildType(MenuElementData.MENU_CHILDTYPE_FUNCTION_CALL);
                        executeNow.setElementChild(savedFlags.getRoutineCallID());
                        executeNow.setElementAppParam(savedFlags.getParam());
                        executeMenuElement(executeNow);
                    }
                    // A parent-element routine behaves like a regular submenu and opens its
                    // children.
                    if (savedFlags.getType() == RoutineDataType.PARENT_ELEMENT) {
                        callMenuElement(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * executeWhenFalse runs setNewMenuElement once the condition lambda returns false. Only
     * elements marked as calibration or service root depend on routine loading; for any other
     * element the condition is false.
     */
    private void callMenuElement(MenuElementData data) {
        // Opens the element once calibration and service roots are no longer blocked by routine loading
        GlobalFunctions.executeWhenFalse(getBaseActivity(), () -> setNewMenuElement(data), () -> {
            if (data.hasElementEditableType(new MenuEditableType[]{MenuEditableType.CALIBRATION_ROOT, MenuEditableType.SERVICE_ROOT})) {
                return SQLDataModel.isRoutineBlocking();
            }
            return false;
        });
    }

    /**
     * The element's app param is the index into the task list, and it is also written back as the
     * task's id before the task screen opens.
     */
    private void callTaskScreen(int task) {
        TaskData currentTask = CarDataModel.getSharedInstance().getTasks().get(task);
        CarDataModel.getSharedInstance().setCurrentTask(currentTask);
        CarDataModel.getSharedInstance().getCurrentTask().setId(task);

        TaskFragment taskScreen = new TaskFragment();
        getBaseActivity().switchFragment(taskScreen, BaseDestination.BOTTOM, BaseDirection.FORWARD);
    }

    /**
     * Temporary elements are appended to the model, and the index returned becomes the current
     * node. Other elements map their id minus the tree offset, so id 120 with offset 100 gives
     * node 20.
     */
    private void setNewMenuElement(MenuElementData data) {
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            setViewName(data.getElementTitle());
        }

        if (data.isElementIsTemporary()) {
            CarDataModel.getSharedInstance().setCurrentMenuNode(CarDataModel.getSharedInstance().addTemporaryMenuElement(data));
        }else{
            CarDataModel.getSharedInstance().setCurrentMenuNode(data.getElementID() - CarDataModel.getSharedInstance().getMenuTreeOffset());
        }

        // On tablets the same fragment rebuilds in place with the new node. On phones a new
        // fragment takes the node through its constructor and saveCurrentNode here stays
        // unchanged.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            setViewName(data.getElementTitle());
            saveCurrentNode = CarDataModel.getSharedInstance().getCurrentMenuNode();

            refreshItemListWithCurrentNode();
        }else{
            // This is the case of phones.
            MainMenuFragment menu = new MainMenuFragment();
            getBaseActivity().switchFragment(menu, BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
    }

    /**
     * Lists the visible children of saveCurrentNode. The list is cleared first, so a missing
     * parent leaves it empty and skips the redraw.
     */
    @SuppressWarnings("unchecked")
    private void refreshItemListWithCurrentNode() {
        if (!dirtyList) {
            return;
        }

        elements.clear();
        int oldNode = saveCurrentNode;
        MenuElementData parent = CarDataModel.getSharedInstance().getMenuElementWithId(oldNode);
        if (parent == null) {
            return;
        }

        if (parent.getElementChildType() == MenuElementData.MENU_CHILDTYPE_REGULAR_MENU) {
            // The first child is looked up with the current offset; the elements following it are
            // then read by absolute id.
            MenuElementData position = CarDataModel.getSharedInstance().getMenuElementWithId(parent.getElementChild());
            if (position != null) {
                if (position.getElementType() != MenuElementData.MENU_TYPE_HIDDEN_FROM_APP) {
                    if (CarDataModel.getSharedInstance().checkMenuElementDisplayed(position)) {
                        elements.add(position);
                    }
                }

                // Siblings are read by absolute id until the last element of the level
                int offset = CarDataModel.getSharedInstance().getMenuTreeOffset();
                CarDataModel.getSharedInstance().setMenuTreeOffset(0);
                // Element orders 0xFE and 0xFF end a level. For example, a first child with id 40
                // and order 1 leads to reads of 41, 42 and so on until such an element. Hidden
                // ones are skipped but still end the level by their order, and a missing id stops
                // the walk.
                while (position.getElementOrder() != 0xFE && position.getElementOrder() != 0xFF) {

                    position = CarDataModel.getSharedInstance().getMenuElementWithId(position.getElementID() + 1);
                    if (position == null) {
                        break;
                    }
                    if (position.getElementType() == MenuElementData.MENU_TYPE_HIDDEN_FROM_APP) {
                        continue;
                    }
                    if (CarDataModel.getSharedInstance().checkMenuElementDisplayed(position)) {
                        elements.add(position);
                    }
                }
                // The offset is restored so later node lookups elsewhere keep their usual mapping.
                CarDataModel.getSharedInstance().setMenuTreeOffset(offset);
            }
        }

        // Editable parents let CarDataModel rewrite the collected list, and the result replaces
        // the field the adapter reads.
        if (!parent.hasElementEditableType(MenuEditableType.NONE)) {
            elements = CarDataModel.getSharedInstance().editMenu(elements, parent);
        }

        tableView.invalidateViews();
        tableView.invalidate();
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            dirtyList = false;
        }
    }

    /**
     * Each call builds new login options with the stored username, an empty password and an
     * unchecked option. The dialog is kept in authDialog for the forgot-password path.
     */
    private void goBind() {
        loginOptions = new LoginOptions();
        loginOptions.setOptionChecked(false);
        loginOptions.setUsername(WebDataModel.getSharedInstance().getUser().getUserName());
        loginOptions.setPassword("");
        loginOptions.setDone(false);
        loginOptions.setAuthSucceeded(false);
        loginOptions.setForgetPasswordListener(this);
        loginOptions.setMode(0);

        LoginView authView = new LoginView(getBaseActivity(), loginOptions);
        authView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A pending UnknownBind is kept, so a later negative answer can still store bound 0.
        if (alertMode != MainMenuAlertType.UnknownBind) {
            alertMode = MainMenuAlertType.Bind;
        }
        AppLogging.log(AppLogging.LOG_GUI, 1, "Bind dialog");
        CustomDialog authenticationDialog = new CustomDialog(getBaseActivity(), authView, DialogButtons.CONTINUE_ABORT);
        authDialog = authenticationDialog;
        authenticationDialog.setCancelableOnTouchOutside(false);
        authenticationDialog.setPositiveButton(getResources().getString(R.string.ok_string), (view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            HashMap<String, String> param = new HashMap<>();
            param.put("username", loginOptions.getUsername());
            param.put("password", loginOptions.getPassword());
            param.put("carSerial", String.valueOf(currentDevice.getCarSerial()));
            param.put("devSerial", String.valueOf(currentDevice.getDevSerial()));
            param.put("wantsLock", loginOptions.isOptionChecked() ? "1" : "0");
            param.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));

            // Done is set before sending, so a positive query answer after submission saves the
            // devices instead of re-arming the dialog. wantsLock carries the checkbox as 1 or 0.
            loginOptions.setDone(true);
            WebDataModel.getSharedInstance().requestCommand("bindTool", WebEvent.WEB_GOT_REGISTRATION, param, getThis());
            setToolbarButtons();
        }));
        // Cancelling stores bound 0, which makes setToolbarButtons offer binding again.
        authenticationDialog.setNegativeButton(getResources().getString(R.string.cancel_string), (view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
            BluetoothControlModel.getSharedInstance().saveKnownDevices();
        }));
        authenticationDialog.create();
    }

    /**
     * Clearing loginOptions and setting Unpair make a later positive query answer clear the
     * binding.
     */
    private void goUnbind() {
        loginOptions = null;
        GapProtocolModel.setTaskId(-1);
        setCaller(this);
        alertMode = MainMenuAlertType.Unpair;
        String text = getBaseActivity().getString(R.string.unbind_tool_message);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Unbind dialog");
        CustomDialog unbind = new CustomDialog(getBaseActivity(), "", text, null, DialogButtons.YES_NO);
        unbind.setCancelableOnTouchOutside(false);
        // Yes resets the node, saves the current user as logged in, clears the bound state and
        // rebuilds the toolbar. No only saves the devices and rebuilds the toolbar.
        unbind.setPositiveButton(getResources().getString(R.string.yes_string), (view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            saveCurrentNode = 0;
            WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
            WebDataModel.getSharedInstance().saveMainUserData();
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
            BluetoothControlModel.getSharedInstance().saveKnownDevices();
            setToolbarButtons();
        }));
        unbind.setNegativeButton(getResources().getString(R.string.no_string), (view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
            BluetoothControlModel.getSharedInstance().saveKnownDevices();
            setToolbarButtons();
        }));
        unbind.create();
    }

    /**
     * Requires authDialog to have been set by a dialog opened here; the password screen opens with
     * the given username and returns to the left side.
     */
    @Override
    public void requiresNewPassword(String username) {
        ForgotPasswordFragment forgot = new ForgotPasswordFragment();
        forgot.setCaller(this);
        forgot.setReturnDestination(BaseDestination.LEFT);
        forgot.setPasswordOnlyMode(username);
        authDialog.dismiss();
        getBaseActivity().switchFragment(forgot, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Rebuilds the buttons from scratch. Disconnect needs a current tool. Bind and unbind also
     * need a known user (uid not -1) and bit 0 of the tool state flags clear. Bound 0 shows bind
     * and bound 1 shows unbind; any other value, such as -1, shows neither. Flags 3 have bit 0
     * set, so neither appears.
     */
    private void setToolbarButtons() {
        toolbar.removeAllButtons();

        Button disconnect = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.disconnect), ButtonStyle.TEXT);
        disconnect.setOnClickListener((view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed disconnect");
            tryDisconnect();
        }));

        Button bind = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.bind_tool_string), ButtonStyle.TEXT);
        bind.setOnClickListener((view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Bind Tool");
            goBind();
        }));

        Button unbind = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.unbind_tool_string), ButtonStyle.TEXT);
        unbind.setOnClickListener((view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Unbind Tool");
            goUnbind();
        }));

        DeviceData tool = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (tool != null) {
            toolbar.addButton(disconnect);
        }

        if (WebDataModel.getSharedInstance().getUser().getUid() != -1) {
            if (tool != null) {
                int flags = tool.getToolStateFlags();
                if ((flags & 1) == 0) {
                    if (tool.getBound() == 0) {
                        toolbar.addButton(bind);
                    }else if (tool.getBound() == 1) {
                        toolbar.addButton(unbind);
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside, so OK, which disconnects the
     * tool, is the only way out.
     */
    private void createAlertDialog_BadTool() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Not registered tool error");
        CustomDialog doit = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.loading_files_bad_tool_text), null, DialogButtons.CONTINUE);
        doit.setPositiveButton(getResources().getString(R.string.ok_string), (view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        }));
        doit.setCancelableOnBack(false);
        doit.setCancelableOnTouchOutside(false);
        doit.create();
    }

    /**
     * Saved data is loaded first if missing. The recipient is picked by comparing the app name. A
     * bluetooth.txt log in external storage is attached through the package's ".provider"
     * FileProvider with read permission granted; without a mail app, a toast is shown.
     */
    private void sendBugReport() {
        if (CarDataModel.getSharedInstance().getCurrentlySavedData() == null) {
            CarDataModel.getSharedInstance().getNewerSavedData();
        }

        String appName = GlobalFunctions.customSettings.APP();
        Intent emailSendIntent = new Intent(Intent.ACTION_SEND);
        emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_bug_report));

        emailSendIntent.setType("text/plain");
        String gapEmail;
        if (appName.equals("IIDControl")) {
            gapEmail = "team@alpha.example";
        }else{
            gapEmail = "team@beta.example";
        }
        emailSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{gapEmail});

        File file = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
        if (file.exists()) {
            GlobalFunctions.makeFileWorldReadable(file);
            emailSendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailSendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            emailSendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            emailSendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file));
        }
        String intenttitle = getResources().getString(R.string.email_chooser);

        try {
            startActivity(Intent.createChooser(emailSendIntent, intenttitle));
        }catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(),"%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serves rows straight from the outer elements field. Items and ids carry no data, and only
     * the position is used, to index elements.
     */
    private class MainMenuAdapter extends BaseAdapter {
        private final Context ctx;

        private MainMenuAdapter(Context context) {
            ctx = context;
            elements = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse a single CellView type. updateCell receives both the position and the
            // count, and disabled-type elements are drawn disabled.
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }
            MenuElementData element = elements.get(position);
            CellView view = (CellView)convertView;
            view.updateCell(position, getCount());
            view.setDisplayingRightView(true);
            view.setPrimaryLabel(element.getElementTitle());
            view.setEnabled(element.getElementType() != MenuElementData.MENU_TYPE_DISABLED_ITEM);
            return convertView;
        }

        /**
         * Observers are never stored, so notifyDataSetChanged reaches no list; redraws here rely
         * on invalidateViews.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every row reports as enabled to the list, so taps on rows drawn as disabled still reach
         * the click handler.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * None means no pending dialog. Unpair is set by goUnbind, Bind by goBind, and UnknownBind by
     * a refresh that finds a known user with a negative local bound state.
     */
    private enum MainMenuAlertType {
        None, Unpair, Bind, UnknownBind
    }

    /**
     * Typed access to this fragment, used as the caller or listener inside lambdas, where this
     * would not name the fragment's own type directly.
     */
    @Override
    public MainMenuFragment getThis() {
        return this;
    }

    private MainMenuFragment getMainMenu() {
        return this;
    }
}
