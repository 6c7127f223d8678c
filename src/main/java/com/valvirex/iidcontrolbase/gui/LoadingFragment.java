/*
 * Runs the loading screen shown for the connected tool: it shows a two-group expandable list of
 * loading items, a status label and a horizontal progress bar, and hands the loading work to a
 * FileLoadingManager. The manager calls back through FileLoadingInterface to change item states,
 * move the progress bar, raise dialogs and finish. onResume makes this fragment the manager's
 * delegate again and then either resumes at a fixed step after a web registration,
 * code-confirmation or password screen returns, or starts fresh through doInit; onPause removes
 * the manager's listeners. Login replies come back through notifyWeb, which records the outcome in
 * loginOptions and shows a dialog whose OK continues loading or reopens the login.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LoadingFragment extends BaseFragment implements FileLoadingInterface, ForgetPasswordListener, WebDataListener {

    /**
     * Created only when null in onCreateView, so the manager and its progress survive this view
     * being rebuilt after another screen returns.
     */
    private FileLoadingManager loadManager = null;
    private ProgressBar currentTask;
    private TextView currentLabel;
    private LoadingAdapter adapter;
    private CustomExpandableListView table;
    /**
     * Rows are matched to manager steps by elementId: group 0 holds ids 0 to 4 (and 5 once reflash
     * data is added), group 1 holds id 6.
     */
    private ArrayList<LoadingGroupData> dataToLoad;
    /**
     * Row with id 5, added lazily by newStateForStep; reset to null in onCreateView so it is added
     * again to the freshly built list.
     */
    private LoadingData reflashData;
    /**
     * Login dialog from requestAuthWithMode; requiresNewPassword dismisses it before leaving for
     * the password screen.
     */
    private CustomDialog authDialog;
    /**
     * Set once ECU validation takes over as delegate; while true, onResume starts nothing. It is
     * reset only when a new manager is created.
     */
    private boolean ignoreReturn;
    /**
     * Stays null until requestAuthWithMode runs; notifyWeb drops login replies while it is null.
     */
    private LoginOptions loginOptions = null;

    /**
     * These three flags are set just before switching to a web screen; onResume checks them on
     * return, resumes at a step instead of calling doInit, and clears all three.
     */
    private boolean retryingRegistration;
    private boolean retryingCodeConfirmation;
    private boolean retryingLostPassword;

    @Override
    public LoginOptions getLoginOptions() {
        return loginOptions;
    }

    @Override
    public boolean isRetryingRegistration() {
        return retryingRegistration;
    }

    @Override
    public void setRetryingRegistration(boolean retryingRegistration) {
        this.retryingRegistration = retryingRegistration;
    }

    @Override
    public boolean isRetryingCodeConfirmation() {
        return retryingCodeConfirmation;
    }

    @Override
    public void setRetryingCodeConfirmation(boolean retryingCodeConfirmation) {
        this.retryingCodeConfirmation = retryingCodeConfirmation;
    }

    private boolean isRetryingLostPassword() {
        return retryingLostPassword;
    }

    private void setRetryingLostPassword(boolean retryingLostPassword) {
        this.retryingLostPassword = retryingLostPassword;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.init_title));
        // Keeping an existing manager also keeps ignoreReturn as it was, so a rebuilt view does
        // not restart a load already handed elsewhere.
        if (loadManager == null) {
            loadManager = new FileLoadingManager();
            ignoreReturn = false;
        }
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The list is rebuilt on each view creation with every row NOT_LOADED, so it only reflects
        // states reported after this point.
        dataToLoad = new ArrayList<LoadingGroupData>();
        LoadingGroupData group = new LoadingGroupData(getResources().getString(R.string.loading_data_definition));
        group.addElement(new LoadingData(getResources().getString(R.string.menu), 0));
        group.addElement(new LoadingData(getResources().getString(R.string.ecu), 1));
        group.addElement(new LoadingData(getResources().getString(R.string.live_value), 2));
        group.addElement(new LoadingData(getResources().getString(R.string.io), 3));
        reflashData = null;
        // The label depends on the setting but the id stays 4, so manager updates for that step
        // reach the row either way.
        if (GlobalFunctions.customSettings.HAS_CCF_DATA()) {
            group.addElement(new LoadingData(getResources().getString(R.string.general_CCF), 4));
        } else {
            group.addElement(new LoadingData(getResources().getString(R.string.extra_data_string), 4));
        }
        dataToLoad.add(group);

        // Group title is the language-pack label and the language name joined as "label:
        // language".
        group = new LoadingGroupData(String.format(Locale.getDefault(), "%s: %s", getResources().getString(R.string.loading_language_pack), getResources().getString(R.string.loading_language)));
        group.addElement(new LoadingData(getResources().getString(R.string.menu), 6));
        dataToLoad.add(group);
        adapter = new LoadingAdapter(getBaseActivity(), dataToLoad);
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        table.setAdapter(adapter);
        // Both groups start expanded so every row's state is visible without tapping.
        table.expandGroup(0);
        table.expandGroup(1);

        currentLabel = GlobalFunctions.createLabel(getActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)), LabelStyle.STANDARD);
        LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fparams.setMargins(GlobalFunctions.getDIP(getActivity(), 5), 0, 10, 0);
        currentLabel.setLayoutParams(fparams);

        currentTask = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentTask.setProgressDrawable(GlobalFunctions.getDrawable(getBaseActivity(), R.drawable.progress_style));
        fparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 5));
        fparams.setMargins(GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5));
        // Range is 0 to 100; setProgressBarValue feeds values into this scale.
        currentTask.setMax(100);
        // Starts half full until the manager reports a real value.
        currentTask.setProgress(50);
        currentTask.setLayoutParams(fparams);

        // Zero height with weight 1 lets the list take whatever space the label and bar leave.
        mainLayout.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mainLayout.addView(currentLabel);
        mainLayout.addView(currentTask);
        // All three views stay hidden until showEverything runs; the non-V2 path in doInit never
        // calls it, so that path keeps them hidden.
        currentTask.setVisibility(View.GONE);
        table.setVisibility(View.GONE);
        currentLabel.setVisibility(View.GONE);
        currentTask.setVisibility(View.GONE);
        return finalizeFragment(mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delegate is restored before any early return, so even after ECU validation took it,
        // callbacks come back here once this fragment resumes.
        loadManager.setDelegate(this);
        // After ECU validation replaced this screen, no new load is started on return.
        if (ignoreReturn) return;
        if (getBaseActivity().isRebooting()) return;
        // Returning from a web screen picks the resume step from the device: bound at least 0 with
        // webBound not 1 gives step 12, anything else 15. Example: bound 0, webBound 0 gives 12;
        // bound -1 gives 15.
        if (isRetryingCodeConfirmation() || isRetryingRegistration() || isRetryingLostPassword()) {
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() >= 0
                    && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() != 1)
                loadManager.setCurrentStep(12);
            else loadManager.setCurrentStep(15);
            setRetryingCodeConfirmation(false);
            setRetryingRegistration(false);
            setRetryingLostPassword(false);
            showEverything();
            // Listeners must be re-added because onPause removed them.
            loadManager.addListeners();
            loadManager.loadAllData();
        } else if (!loadManager.isLoading()) {
            loadManager.addListeners();
            doInit();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListeners in onResume, so the manager never holds listeners while this
        // screen is paused.
        loadManager.removeListeners();
    }

    /**
     * V2-ready devices with none of the flags start at step 15 with currentEcuIndex reset to -1
     * and call loadFiles with the views shown; other devices start at step 9 through loadAllData
     * with the views left hidden.
     */
    private void doInit() {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV2Ready()) {
            // Any of the tool state flags 0x38 set: open the debug screen instead of loading
            if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x38) != 0) {
                // REPLACE swaps the debug screen in and no loading is started here.
                getBaseActivity().switchFragment(new DebugFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
            } else {
                loadManager.setCurrentStep(15);
                loadManager.currentEcuIndex = -1;
                showEverything();
                loadManager.loadFiles();
            }
        } else {
            loadManager.setCurrentStep(9);
            loadManager.loadAllData();
        }
    }

    /**
     * The label's isShown state stands for all three views; isShown also needs visible, attached
     * parents, so an early call simply sets them visible again.
     */
    private void showEverything() {
        if (!currentLabel.isShown()) {
            table.setVisibility(View.VISIBLE);
            currentLabel.setVisibility(View.VISIBLE);
            currentTask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One list row: a title, one of four states and the elementId the manager uses to address it.
     * Being an inner class lets it read resources and the base activity.
     */
    private class LoadingData {
        private static final int NOT_LOADED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;
        private static final int LOADING_EXTRA = 3;
        String title;
        int elementId = -1;
        int state = NOT_LOADED;

        public LoadingData(String title, int id) {
            this.title = title;
            this.elementId = id;
        }

        /**
         * Builds "title : status" with the status wrapped in a font colour tag and parses it as
         * legacy HTML. Example: state LOADING gives the loading text in the warning colour; a
         * state outside 0 to 3 leaves status and colour empty.
         */
        public Spanned getFormattedTitle() {
            String status = "";
            String color = "";
            switch (state) {
                case NOT_LOADED:
                    status = getResources().getString(R.string.no_load);
                    color = GlobalFunctions.colorCodeForNegative(getBaseActivity());
                    break;
                case LOADING:
                    status = getResources().getString(R.string.loading);
                    color = GlobalFunctions.colorCodeForWarning(getBaseActivity());
                    break;
                case LOADING_EXTRA:
                    status = getResources().getString(R.string.loading_extra);
                    color = GlobalFunctions.colorCodeForWarning(getBaseActivity());
                    break;
                case LOADED:
                    status = getResources().getString(R.string.loaded);
                    color = GlobalFunctions.colorCodeForPositive(getBaseActivity());
                    break;
            }
            return Html.fromHtml(String.format(Locale.getDefault(), "%s : <font color='%s'>%s</font>", title, color, status),Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * A group header with its rows; rows display in the order addElement was called.
     */
    private class LoadingGroupData {
        String title;
        ArrayList<LoadingData> elements;

        public LoadingGroupData(String title) {
            super();
            this.title = title;
            this.elements = new ArrayList<LoadingData>();
        }

        public void addElement(LoadingData element) {
            this.elements.add(element);
        }
    }

    /**
     * Serves rows straight from the dataToLoad list it holds by reference, so rows later added to
     * that list appear after the next notify.
     */
    private class LoadingAdapter extends CustomExpandableListAdapter {

        private final Context ctx;
        private final ArrayList<LoadingGroupData> groups;

        private LoadingAdapter(Context parent, ArrayList<LoadingGroupData> data) {
            super();
            this.ctx = parent;
            this.groups = data;
        }

        /**
         * Walks every row of every group and sets the new state on each with a matching id; an
         * unknown id changes nothing. It does not notify, so the caller must refresh the list.
         */
        public void updateStep(int id, int newState) {
            Iterator<LoadingGroupData> iterator = this.groups.iterator();
            Iterator<LoadingData> secondIterator;
            while (iterator.hasNext()) {
                secondIterator= iterator.next().elements.iterator();
                while(secondIterator.hasNext()) {
                    LoadingData current= secondIterator.next();
                    if (current.elementId==id) current.state= newState;
                }
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).elements.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).elements.get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Groups use TITLE cells and children SINGLE cells; a recycled view is reused only
                // in the same role.
                convertView = new CellView(ctx, CellViewType.TITLE, false);
            }
            LoadingGroupData data = (LoadingGroupData) getGroup(groupPosition);
            ((CellView) convertView).setPrimaryLabel(data.title);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.SINGLE, false);
            }
            LoadingData data = (LoadingData) getChild(groupPosition, childPosition);
            ((CellView) convertView).setPrimaryLabel(data.getFormattedTitle());
            return convertView;
        }
    }

    @Override
    public boolean backAllowed() {
        // Always false for this screen.
        return false;
    }

    /**
     * Reached from the login view's forgot-password action: dismisses the login dialog, sets the
     * lost-password flag so onResume resumes loading on return, removes listeners and opens the
     * password screen in password-only mode with the given message.
     */
    @Override
    public void requiresNewPassword(String message) {
        ForgotPasswordFragment frag= new ForgotPasswordFragment();
        frag.setCaller(this);
        frag.setReturnDestination(BaseDestination.LEFT);
        frag.setPasswordOnlyMode(message);
        authDialog.dismiss();
        setRetryingLostPassword(true);
        loadManager.removeListeners();
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void newStateForStep(int step, int state) {
        // The reflash row is added to group 0 at most once, the first time the car model holds any
        // main reflash files; the non-null reflashData stops repeats. Example: first call with
        // files present adds row id 5, then sets the state for the step.
        if (CarDataModel.getSharedInstance().getMainReflashFiles().size() > 0) {
            if (reflashData == null) {
                reflashData = new LoadingData(getResources().getString(R.string.general_ecu_infos), 5);
                this.dataToLoad.get(0).addElement(reflashData);
            }
        }
        // State change first, then both notify calls and invalidate so the visible rows redraw
        // with the new colours.
        adapter.updateStep(step, state);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }

    @Override
    public void createAlertDialog_LoadingError() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string),
                getResources().getString(R.string.loading_error_text), null, DialogButtons.CONTINUE);
        // OK only logs; the manager's loading is neither resumed nor cancelled from this dialog.
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        dialog.create();
    }

    /**
     * Returns true when a current device exists. With none it shows the error dialog, disconnects
     * and reports the connection status with a null peripheral and both flags false, then returns
     * false.
     */
    @Override
    public boolean createAlertDialog_NameVehicle() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (device == null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");
            CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string),
                    getResources().getString(R.string.loading_error_text), null, DialogButtons.CONTINUE);
            dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
            dialog.create();
            BluetoothControlModel.getSharedInstance().disconnect();
            BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(null, false, false);
            return false;
        }
        return true;
    }

    @Override
    public void createAlertDialog_FailedLocateFiles() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to locate files");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.loading_files_not_found_title),
                getResources().getString(R.string.loading_files_not_found_text), null, DialogButtons.CONTINUE);
        // OK disconnects the tool, ending this loading attempt.
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.create();
    }

    @Override
    public void createAlertDialog_BadTool() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool not registered dialog");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string),
                getResources().getString(R.string.loading_files_bad_tool_text), null, DialogButtons.CONTINUE);
        // OK disconnects, as for missing files.
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.create();
    }

    @Override
    public void createTaskDialog(GapProtocolListener listener) {
        // Shows the activity's HUD in TASK mode and passes it the protocol listener.
        getBaseActivity().showHUDWithMode(HUDMode.TASK, listener);
    }

    @Override
    public void createAlertDialog_WrongVersion(String message, String otherMessage, SpannableString lstSpanString) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Wrong version dialog");
        // TextUtils.concat keeps the spans of the SpannableString in the combined message.
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string),
                TextUtils.concat(message, otherMessage, lstSpanString), null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            // OK continues loading from step 13.
            loadManager.setCurrentStep(13);
            loadManager.loadAllData();
        });
        dialog.create();
    }

    @Override
    public void createAlertDialog_InBootloader() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "No internet in loading");
        // Uses the no-internet texts with retry and disconnect buttons; neither touch outside nor
        // back closes it, so one button must be chosen.
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.loading_files_no_internet_title),
                getResources().getString(R.string.loading_files_no_internet_text), null, DialogButtons.CONTINUE_ABORT);
        dialog.setPositiveButton(getResources().getString(R.string.loading_files_no_internet_retry), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Retry");
            // Retry calls loadAllData without setting a step, so the manager resumes at whatever
            // step it holds.
            loadManager.loadAllData();
        });
        dialog.setNegativeButton(getResources().getString(R.string.loading_files_no_internet_disconnect), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
            BluetoothControlModel.getSharedInstance().disconnect();
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    /**
     * Follow-up to a login reply; loginOptions must be set before OK is pressed. On success it
     * saves known devices, including the bound value just stored, and continues from step 12; on
     * failure it reopens the login in the same mode.
     */
    @Override
    public void createCustomDialog_ToolBound(String boundMessage) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool bound");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", boundMessage, null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            if (loginOptions.getAuthSucceeded()) {
                loadManager.setCurrentStep(12);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                loadManager.loadAllData();
            } else
                requestAuthWithMode(loginOptions.getMode());
        });
        dialog.create();
    }

    @Override
    public void createAlertDialog_InvalidState() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Tool invalid state");
        // Touch outside cannot close it, but back handling is left unchanged.
        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.disconnect_invalid_state), null, DialogButtons.YES_NO);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setNegativeButton(getBaseActivity().getString(R.string.disconnect), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
            BluetoothControlModel.getSharedInstance().disconnect();
            // Disconnect also cancels the manager's loading.
            loadManager.cancelLoading();
        });
        dialog.setPositiveButton(getResources().getString(R.string.loading_files_no_internet_retry), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Retry");
            // Retry goes through loadFiles, the same entry the V2 path in doInit uses, not
            // loadAllData.
            loadManager.loadFiles();
        });
        dialog.create();
    }

    @Override
    public void createCustomDialog_NoInternet() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Bind failed no internet");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet), null, DialogButtons.CONTINUE);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Tool invalid state");
            // OK retries loadAllData at the current step.
            loadManager.loadAllData();
        });
        dialog.create();
    }

    /**
     * Yes either sends a web request for user and tool data with this as listener, when webCommand
     * is true, or opens the code confirmation screen. No skips ahead to step 12. Neither back nor
     * touch outside closes it.
     */
    @Override
    public void askCodeConfirmation(boolean webCommand) {
        CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string),
                GlobalFunctions.appContext.getString(R.string.device_connection_welcome_code_confirmation), null, DialogButtons.YES_NO);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Ask code confirmation");
        dialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            if (webCommand) {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                WebDataModel.getSharedInstance().requestUserAndToolData(null, device.getUnalteredVin(), device.getCarSerial(), device.getDevSerial(), LoadingFragment.this);
            } else
                switchToCodeConfirmation();
        });
        dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
            loadManager.setCurrentStep(12);
            loadManager.loadAllData();
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    /**
     * Same choice as askCodeConfirmation, but Yes opens the registration screen when useWeb is
     * false.
     */
    @Override
    public void askRegistration(boolean useWeb) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Ask registration");
        CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string),
                GlobalFunctions.appContext.getResources().getString(R.string.device_connection_welcome_registration), null, DialogButtons.YES_NO);
        dialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
            if (useWeb) {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                WebDataModel.getSharedInstance().requestUserAndToolData(null, device.getUnalteredVin(), device.getCarSerial(), device.getDevSerial(), LoadingFragment.this);
            } else
                switchToRegistration();
        });
        dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
            loadManager.setCurrentStep(12);
            loadManager.loadAllData();
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    @Override
    public void switchToRegistration() {
        // The flag is set before switching so onResume on return resumes loading instead of
        // running doInit.
        setRetryingRegistration(true);
        WebLoginFragment frag = new WebLoginFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.LEFT);
        frag.setBackOnSuccess();
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void switchToCodeConfirmation() {
        // The flag is set before switching so onResume resumes loading on return.
        setRetryingCodeConfirmation(true);
        WebConfirmationFragment frag = new WebConfirmationFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.LEFT);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void requestAuthWithMode(int mode) {
        // A fresh LoginOptions is made on every call, prefilled with the stored user name and an
        // empty password; the LoginView edits it and the OK handler reads it back.
        loginOptions = new LoginOptions();
        loginOptions.setOptionChecked(false);
        loginOptions.setUsername(WebDataModel.getSharedInstance().getUser().getUserName());
        loginOptions.setPassword("");
        loginOptions.setDone(false);
        loginOptions.setAuthSucceeded(false);
        loginOptions.setMode(mode);
        // Routes the login view's forgot-password action to requiresNewPassword.
        loginOptions.setForgetPasswordListener(this);
        LoginView loginLayout = new LoginView(getBaseActivity(), loginOptions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loginLayout.setLayoutParams(params);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Request auth dialog");
        authDialog = new CustomDialog(getBaseActivity(), loginLayout, DialogButtons.CONTINUE_ABORT);
        authDialog.setCancelableOnTouchOutside(false);
        authDialog.setNegativeButton(getResources().getString(R.string.general_skip), v -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Skip");
            // Step 12 is set before the branch, also when loading is then cancelled.
            loadManager.setCurrentStep(12);
            // Skipping in mode 1 saves known devices, disconnects and cancels loading; any other
            // mode marks the device bound 0, saves and continues loading.
            if (loginOptions.getMode() == 1) {
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                BluetoothControlModel.getSharedInstance().disconnect();
                loadManager.cancelLoading();
            } else {
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                loadManager.loadAllData();
            }
        });
        authDialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
            DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            HashMap<String, String> webData = new HashMap<String, String>();
            webData.put("username", loginOptions.getUsername());
            webData.put("password", loginOptions.getPassword());
            webData.put("carSerial", String.valueOf(device.getCarSerial()));
            webData.put("devSerial", String.valueOf(device.getDevSerial()));
            // The lock wish is sent as "1" when the option is checked, otherwise "0"; the serials
            // are sent as their String.valueOf text.
            webData.put("wantsLock", (loginOptions.isOptionChecked() ? "1" : "0"));
            webData.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
            // Marked done before the request; the reply arrives in notifyWeb.
            loginOptions.setDone(true);
            // Mode 0 sends bindTool, every other mode validToolAuth; notifyWeb handles only these
            // two commands.
            WebDataModel.getSharedInstance().requestCommand(loginOptions.getMode() == 0 ? "bindTool" : "validToolAuth", WebEvent.WEB_GOT_REGISTRATION, webData, this);
        });
        authDialog.create();
    }

    @Override
    public void setProgressBarLabel(String newLabel) {
        currentLabel.setText(newLabel);
    }

    @Override
    public void setProgressBarValue(float newValue) {
        // The cast truncates, so 99.7 shows as 99 on the 0 to 100 bar.
        currentTask.setProgress((int) newValue);
    }

    @Override
    public int getProgressBarValue() {
        return currentTask.getProgress();
    }

    @Override
    public void notifyDownloadFilesLeft() {

    }

    /**
     * The delegate moves to the validation fragment before the switch so manager callbacks go
     * there, and ignoreReturn stops onResume from restarting loading. The fragment is REPLACEd,
     * not pushed.
     */
    @Override
    public void notifyEcuValidationStarted() {
        EcuValidationFragment fragment = new EcuValidationFragment();
        fragment.setCaller(getThis());
        fragment.setReturnDestination(BaseDestination.LEFT);
        fragment.setVisualLocked(true);
        loadManager.setDelegate(fragment);
        ignoreReturn = true;
        getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.REPLACE);
    }

    @Override
    public void notifyEcuValidationEnded() {

    }

    @Override
    public void finishLoading() {
        // The first app name is compared case-sensitively and opens its info screen.
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            getBaseActivity().switchFragment(new StartechInfoFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
        } else if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")
                && GapProtocolModel.getCurrentToolMode() == 1) {
			 // For the second app name (compared ignoring case) in tool mode 1, only a
			 // sudden-dashboard state opens the map; otherwise no switch happens here.
			 if (CarDataModel.getSharedInstance().isSuddenDashboard()) {
			 	getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
		 	 }
		} else {
            // All other apps open the map when the user wants to start in the dashboard, else the
            // main menu.
            if (GlobalFunctions.userWantsStartInDashboard())
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            else
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
        }
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Replies to other commands are ignored, as is any reply while no login options exist.
        if (data.getCommandString().equalsIgnoreCase("validToolAuth") ||
        		data.getCommandString().equalsIgnoreCase("bindTool")) {
            if (getLoginOptions() == null) return;
            String message;
            // A valid reply always sets step 12; a body of "YES" in any case counts as success.
            // Example: validToolAuth with the option unchecked gives bound 0 and the success
            // message; bindTool always gives bound 1.
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            	loadManager.setCurrentStep(12);
            	if (data.getCurrentFile().getUTF8().equalsIgnoreCase("YES")) {
            		getLoginOptions().setAuthSucceeded(true);
                	if(data.getCommandString().equalsIgnoreCase("validToolAuth"))
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(getLoginOptions().isOptionChecked()? 1 : 0);
                	else
                    	BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);
                	// Only bound 1 records and saves the logged-in user and shows the tool-bound
                	// text.
                	if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
                        WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
                        WebDataModel.getSharedInstance().saveMainUserData();
                        message = GlobalFunctions.appContext.getResources().getString(R.string.tool_bound_string);
                    } else {
                        message = GlobalFunctions.appContext.getResources().getString(R.string.authantification_succeeded);
                    }
                } else {
            		getLoginOptions().setAuthSucceeded(false);
                    message = GlobalFunctions.appContext.getResources().getString(R.string.anthantification_failed);
                }
                // Any valid reply ends in the tool-bound dialog, whose OK continues or reopens the
                // login; other replies show the no-internet dialog, which retries at the current
                // step.
                createCustomDialog_ToolBound(message);
            } else createCustomDialog_NoInternet();

        }
    }
}
