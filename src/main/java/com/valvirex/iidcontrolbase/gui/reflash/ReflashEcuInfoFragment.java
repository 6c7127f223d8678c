/*
 * Shows the ECU identification read from the vehicle as a grouped list, with one group per ECU and
 * one row per part entry. The user can reload it, export it by e-mail, upload it with a comment
 * and open online licenses. Reading starts with a GAP query from onResume or the reload button.
 * Its completion arrives in notifyListener, which validates each ECU, marks the shared
 * CarDataModel ready and may trigger an upload and the license evaluation. License eligibility is
 * requested in checkLicenseSupport, and validateLicenseAvailability joins that reply with the
 * finished read, whichever arrives last doing the parsing. setOffline must be called before the
 * view is created, because the toolbar is laid out once from that flag.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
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
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as a car listener for its lifetime, as the GAP query listener for the ECU info read,
 * and as the web listener for both the upload reply and the license reply.
 */
public class ReflashEcuInfoFragment extends BaseFragment implements CarDataListener, GapProtocolListener, WebDataListener {

    private CustomExpandableListView table;
    private EcuInfoAdapter adapter;
    private ToolBarView tab, tabLicense;
    private LinearLayout uploadState;
    private TextView uploadStateView;
    /**
     * Set in onResume when the shared model has no ready ECU info, and cleared by reloadEcuInfo
     * once the request has been sent.
     */
    private boolean willLoadEcuInfo;
    /**
     * Turned off for good by a DISABLE_AUTO_REFLASH_UPLOAD car event; while false, a finished read
     * no longer starts an upload on its own.
     */
    private boolean autoUploadAllowed;
    /**
     * Localized word shown after the upload label; stays null until an upload reply arrives or the
     * comment dialog is cancelled.
     */
    private String successState;
    /**
     * Sent with each upload; sendWithComment fills in its default value the first time it is still
     * null and keeps it for later uploads.
     */
    private String sharingCode;
    /**
     * True once validateLicenseAvailability has built the base-to-serial map, or once
     * checkLicenseSupport found no usable VIN; goToLicenses refuses to continue while it is false.
     */
    private boolean hasCheckedLicenseAccess = false;
    /**
     * Gates validateLicenseAvailability, which needs the ECU serials that only exist after a
     * successful read or in offline mode.
     */
    private boolean hasReadEcuInfo = false;
    private boolean hasLicenseAccess = false;
    /**
     * Keeps onResume from starting a second read while one is running; it is cleared on both
     * success and failure of the task.
     */
    private boolean isLoadingEcuInfo = false;
    private boolean isRetrying = false;
    /**
     * Holds the raw comma list of base|ecuType blocks from the license reply until
     * validateLicenseAvailability rewrites it to the bare base ids, e.g. 12,34.
     */
    private String baseAccess = "";
    /**
     * Built by validateLicenseAvailability and handed to the licenses screen; maps each base id to
     * an ECU serial, or to an empty string when no fitted ECU of that type is found.
     */
    private HashMap<String, String> ecuSerialForBase;
    private boolean offlineMode = false;

    /**
     * Must be called before onCreateView: offline mode removes the reload button and enables the
     * log button in setTabElements, and onResume then skips both the device read and the license
     * lookup.
     */
    public void setOffline() {
        this.offlineMode = true;
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Both web commands this screen sends reply with WEB_GOT_REGISTRATION, so the command
        // string decides which branch handles the reply.
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getCommandString() != null && data.getCommandString().equalsIgnoreCase("appEcuInfoUpload")) {
                // A valid upload reply colours the status label positive; any other result counts
                // as a failure and colours it negative. Both make the status row visible.
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.upload_success_string), Toast.LENGTH_SHORT).show();
                    successState = getThis().getBaseActivity().getString(R.string.successful_string);
                    GlobalFunctions.setLabelColor(uploadStateView, LabelColor.POSITIVE);
                    uploadState.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.upload_failed_string), Toast.LENGTH_SHORT).show();
                    successState = getThis().getBaseActivity().getString(R.string.failed_string);
                    GlobalFunctions.setLabelColor(uploadStateView, LabelColor.NEGATIVE);
                    uploadState.setVisibility(View.VISIBLE);
                }

                // Runs for both outcomes, so the label text always matches the colour that was
                // just set.
                uploadStateView.setText(getThis().getBaseActivity().getString(R.string.upload_string) + " " + successState);
                uploadStateView.setVisibility(View.VISIBLE);
            }

            if (data.getCommandString() != null && data.getCommandString().equalsIgnoreCase("appUserCanBeLicensed")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    String rawContent = data.currentFile.getUTF8();

                    // An empty body means no base is licensable for this vehicle; any other body
                    // is kept unparsed in baseAccess for validateLicenseAvailability.
                    if (rawContent.equalsIgnoreCase("")) {
                        hasLicenseAccess = false;
                        baseAccess = "";
                    }
                    else {
                        hasLicenseAccess = true;
                        baseAccess = rawContent;
                    }

                    // For the two variants listed, the check flag is reset so the fresh baseAccess
                    // gets parsed. If the ECU read is not done yet, validateLicenseAvailability
                    // returns early and the read completion calls it again later.
                    if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") || GlobalFunctions.customSettings.APP().equals("CopiTrail")) {
                        hasCheckedLicenseAccess = false;
                        validateLicenseAvailability();
                    }
                }
                else {
                    // After a failed request the check flag stays false, so goToLicenses will show
                    // the no-internet warning.
                    hasCheckedLicenseAccess = false;
                    hasLicenseAccess = false;
                }

                // A pending retry reopens the licenses flow only after this reply has updated the
                // flags, so goToLicenses sees the new state.
                if (isRetrying) {
                    isRetrying = false;
                    goToLicenses();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds, from top to bottom, the optional upload status row, the ECU list filling the
        // remaining height, the action toolbar and the license toolbar, which starts hidden.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.general_ecu_infos));
        // Reset on every view creation; onResume decides whether a read is needed, and notifyCar
        // may later turn auto upload off.
        willLoadEcuInfo = false;
        autoUploadAllowed = true;

        final Button uploadButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.upload_string), ButtonStyle.TEXT);

        final View bar = GlobalFunctions.createView(getBaseActivity(), ViewStyle.LINE);

        adapter = new EcuInfoAdapter();

        LinearLayout frag = GlobalFunctions.createVerticalLayout(getActivity());
        frag.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        uploadState = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        // The final visibility of this row is decided in onResume from the connected device's
        // tuner ID.
        uploadState.setVisibility(View.VISIBLE);
        uploadState.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        uploadStateView = GlobalFunctions.createLabel(getBaseActivity(), getString(R.string.upload_string) + " " + successState, LabelStyle.STANDARD);
        uploadStateView.setVisibility(View.GONE);

        // The status label and the upload button share the row width equally through weight 1
        // each.
        uploadState.addView(uploadStateView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        uploadState.addView(uploadButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataOnline();
            }
        });

        bar.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

        table = GlobalFunctions.createExpandableListView(getActivity());
        // A height of 0 with weight 1 makes the list take all the space left over by the
        // fixed-height toolbars.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setAdapter(adapter);
        // No expand arrows are needed, because the adapter expands every group as it is drawn.
        table.setGroupIndicator(null);

        table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        LinearLayout uploadContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
        uploadContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 40)));

        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // setTabElements reads offlineMode, so setOffline must already have been called at this
        // point.
        setTabElements();

        // The upload row is added only in this variant's layout; in the others, the visibility
        // changes made to it in onResume have no visible effect.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            frag.addView(uploadState);
        }

        frag.addView(table);
        frag.addView(tab);

        tabLicense = GlobalFunctions.createToolBarView(getBaseActivity());
        // Stays hidden until validateLicenseAvailability runs after a read or a license reply.
        tabLicense.setVisibility(View.GONE);

        tabLicense.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        final Button licenseButton = GlobalFunctions.createButton(getBaseActivity(), this.getResources().getString(R.string.licenses_title), ButtonStyle.TEXT);

        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReflashEcuInfoFragment.this.goToLicenses();
            }
        });

        tabLicense.addButton(licenseButton);

        frag.addView(tabLicense);

        return finalizeFragment(frag);
    }

    @Override
    public void onResume() {
        // Each resume re-syncs with the shared model: a read is started only when the model has no
        // ready ECU info and no read is already running.
        super.onResume();

        // While the activity reports a reboot, no flag is touched and no request is sent.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        // Both flags come from the same model state. When the info is already ready, no read is
        // started and license validation can go ahead as soon as the reply comes in.
        willLoadEcuInfo = !CarDataModel.getSharedInstance().isEcuInfoReady();
        hasReadEcuInfo = CarDataModel.getSharedInstance().isEcuInfoReady();

        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        // The upload row is shown only for a device with an overridden tuner ID above zero, the
        // same device condition that enables auto upload in notifyListener.
        if (currentDevice != null && currentDevice.getOverridenTunerID() > 0) {
            uploadState.setVisibility(View.VISIBLE);
        } else {
            uploadState.setVisibility(View.GONE);
        }

        // Offline data counts as already read, and neither a device read nor a license lookup is
        // attempted.
        if (offlineMode) {
            tabLicense.setVisibility(View.GONE);
            hasReadEcuInfo = true;
            return;
        }

        if (willLoadEcuInfo && !isLoadingEcuInfo) {
            reloadEcuInfo();
        }

        // Runs on every online resume, even while a read is in progress; the reply and the read
        // completion are joined later in validateLicenseAvailability.
        checkLicenseSupport();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        // Undoes the car listener registration made in onBeingBorn. The GAP queries started by
        // reloadEcuInfo named this fragment as their listener, and they are removed here as well.
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // With a caller set, this screen switches back to it itself and tells the framework to
        // ignore the press; otherwise the framework's default back switch applies.
        if (getCaller() != null) {
            getBaseActivity().switchFragment(getCaller(), this.getReturnDestination(), BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        } else {
            return BaseBackAction.SWITCH_BACK;
        }
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Falls back to a new main menu when the screen was opened without a caller.
        if (getCaller() != null) {
            return getCaller();
        } else {
            return new MainMenuFragment();
        }
    }

    @Override
    public boolean backAllowed() {
        return true;
    }

    private void reloadEcuInfo() {
        // Sets the flags first so onResume cannot start a second read. The model's ready flag is
        // cleared so getGroupCount hides the list until notifyListener reports the task result.
        willLoadEcuInfo = false;
        isLoadingEcuInfo = true;
        CarDataModel.getSharedInstance().prepareReflashModule();
        CarDataModel.getSharedInstance().setEcuInfoReady(false);
        // notifyListener matches the same request value 0x25 to move the read on to its task
        // stage.
        GapProtocolModel.ecuRequest(0x25, 0xFF, this);
        table.invalidate();
    }

    private void showLogs() {
        ReflashInfoLogFragment logFragment = new ReflashInfoLogFragment();
        // The log screen inherits offline mode from this one.
        if (offlineMode) {
            logFragment.setOffline();
        }
        getBaseActivity().switchFragment(logFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    private int setupElementOrderingForSection(int section) {
        // Returns the number of sorted part entries of the ECU at that index in the reflash list;
        // getChildrenCount turns 0 into a single placeholder row.
        EcuData ecuData = CarDataModel.getSharedInstance().getEcusReflash().get(section);
        return ecuData.getSortedAssemblies().size();
    }

    /**
     * Holds no copy of the data: every call reads the CarDataModel reflash list, so a change there
     * shows after notifyDataSetChanged. Groups are ECUs and children are their sorted part
     * entries.
     */
    private class EcuInfoAdapter extends CustomExpandableListAdapter {
        private int selectedIndex;

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private EcuInfoAdapter() {
            this.setSelectedIndex(-1);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled CellView is reused when one is passed in; only its label is replaced.
            if (convertView == null) {
                convertView = new CellView(getBaseActivity(), CellViewType.TITLE, false);
            }

            ((CellView) convertView).setPrimaryLabel((String) this.getGroup(groupPosition));
            ((ExpandableListView) parent).expandGroup(groupPosition);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are compact single cells; the recycled view keeps its type and only the label
            // and compact flag are set again.
            if (convertView == null) {
                convertView = new CellView(getBaseActivity(), CellViewType.SINGLE, false);
            }
            ((CellView) convertView).setCompact(true);
            EcuData ecuData = CarDataModel.getSharedInstance().getEcusReflash().get(groupPosition);

            // An ECU with no parts still gets one child row from getChildrenCount, and that row
            // shows the not-available text.
            if (ecuData.getSortedAssemblies().size() > 0) {
                VehPartData data = ecuData.getSortedAssemblies().get(childPosition);
                String partNumber = data.getPartNumber();

                if (data.getPartName().equalsIgnoreCase("VIN")) {
                    if (GlobalFunctions.userWantsVINHidden()) {
                        partNumber = getResources().getString(R.string.hidden_vin_title);
                    } else if (GlobalFunctions.userWantsVINObfuscated()) {
                        // A VIN that fails isValidVin is shown unmasked; substring is reached only
                        // after that check has passed.
                        if (CarDataModel.getSharedInstance().isValidVin(partNumber)) {
                            partNumber = String.format("%s%s", partNumber.substring(0, 11), "000000");
                        }
                    }
                }

                ((CellView) convertView).setPrimaryLabel(Html.fromHtml(String.format(Locale.getDefault(), "%s: <font color ='%s'>%s</font>", data.getPartName(), GlobalFunctions.colorCodeForPositive(getBaseActivity()), partNumber), Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((CellView) convertView).setPrimaryLabel(getResources().getString(R.string.not_available));
            }

            return convertView;
        }

        @Override
        public int getGroupCount() {
            // Counting also sets the list's visibility. The list is INVISIBLE while there are no
            // ECUs or, when online, while the model's ready flag is false, so a half-read list is
            // not shown.
            int count = CarDataModel.getSharedInstance().getEcusReflash().size();
            if (count == 0 || (!CarDataModel.getSharedInstance().isEcuInfoReady() && !offlineMode)) {
                table.setVisibility(View.INVISIBLE);
            } else {
                table.setVisibility(View.VISIBLE);
            }

            return count;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns at least 1 so an ECU without parts still gets its not-available row; e.g. 0
            // parts give 1 row and 4 parts give 4 rows.
            int count = setupElementOrderingForSection(groupPosition);
            return (count == 0) ? 1 : count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object is the ECU's display name, which getGroupView uses as the header
            // label.
            return CarDataModel.getSharedInstance().getEcusReflash().get(groupPosition).getEcuName();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return "";
        }
    };

    @Override
    public void notifyCar(CarEvent car) {
        // Reflash update and load events refresh the list straight from the model; the later
        // requestLayout also makes the list re-measure its rows.
        if (car == CarEvent.REFLASH_UPDATE || car == CarEvent.REFLASH_LOADED) {

            adapter.notifyDataSetChanged();
            table.invalidateViews();
            table.requestLayout();
        }

        // A found ECU makes the model prepare its reflash module again.
        if (car == CarEvent.ECU_FOUND) {
            CarDataModel.getSharedInstance().prepareReflashModule();
        }

        if (car == CarEvent.DISABLE_AUTO_REFLASH_UPLOAD) {
            autoUploadAllowed = false;
        }
    }

    @Override
    public void notifyListener(GapQueryData data) {
        // When the query itself is done, the task id is set and the task HUD is shown with this
        // fragment as listener; the later QUERY_STATE_TASK_DONE carries the outcome.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_DONE && data.getRequest() == 0x25) {
            GapProtocolModel.setTaskId(0x25);
            getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        }

        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // On success, each ECU validates its reflash data before the model is marked ready, so
            // readers of the ready flag see validated entries.
            if (GapProtocolModel.success()) {
                for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
                    EcuData ecu = CarDataModel.getSharedInstance().getEcusReflash().get(i);
                    ecu.validateReflash();
                }

                CarDataModel.getSharedInstance().setEcuInfoReady(true);
                CarDataModel.getSharedInstance().setShouldWarnEcuInfo(false);
                hasReadEcuInfo = true;
                isLoadingEcuInfo = false;

                // After a read, the license tab is shown, and the serial map is built if a license
                // reply is already stored; otherwise the later reply triggers the parsing.
                if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") || GlobalFunctions.customSettings.APP().equals("CopiTrail")) {
                    validateLicenseAvailability();
                }

                // Uploads, the repeated ready flags and the backup happen only when the read found
                // at least one ECU; an empty result still refreshes the list below.
                if (CarDataModel.getSharedInstance().getEcusReflash().size() > 0) {
                    DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

                    if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") && autoUploadAllowed) {
                        // The automatic upload opens the comment dialog through sendDataOnline. It
                        // runs only when notifyCar has not blocked it, the user's owner value is
                        // not 1, and the device has an overridden tuner ID above zero.
                        if (WebDataModel.getSharedInstance().getUser().getOwner() != 1 && currentDevice != null && currentDevice.getOverridenTunerID() > 0) {
                            sendDataOnline();
                        }
                    }

                    // This variant uploads without asking, with an empty comment and the stage
                    // value 3.
                    if (GlobalFunctions.customSettings.APP().equals("IIDControl")){
                        sendWithComment("",3);
                    }

                    // The ready flags are set again through the fields before the model backs up
                    // the ECU info, so the backup runs on a ready state.
                    CarDataModel.getSharedInstance().isEcuInfoReady = true;
                    CarDataModel.getSharedInstance().shouldWarnEcuInfo = false;
                    table.invalidateViews();
                    adapter.notifyDataSetChanged();
                    CarDataModel.getSharedInstance().backupEcuInfo();
                }

                adapter.notifyDataSetChanged();
                table.invalidateViews();
                table.requestLayout();
            } else {
                // A failed read discards the partial list and leaves for the main menu; clearing
                // the loading flag lets a later resume start a new read.
                CarDataModel.getSharedInstance().getEcusReflash().clear();
                isLoadingEcuInfo = false;
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            }
        }
    }

    private void sendWithComment(String comment, int fromStage) {
        // Builds the upload text from the model for the current offline mode and the given stage
        // value, which is 2 from the comment dialog and 3 from the silent upload.
        String dataContent = CarDataModel.getSharedInstance().ecuInfoDataAsString(offlineMode, fromStage);

        // The default sharing code is set once and then reused by every later upload from this
        // screen.
        if (sharingCode == null) {
            sharingCode = "<ftuner>";
        }

        HashMap<String, String> postMap = new HashMap<String, String>();

        postMap.put("data", dataContent);
        postMap.put("comment", comment);
        postMap.put("sharingCode", sharingCode);

        // The reply comes back in notifyWeb under the appEcuInfoUpload command string, which
        // drives the status row.
        WebDataModel.getSharedInstance().requestCommand("appEcuInfoUpload", WebEvent.WEB_GOT_REGISTRATION, postMap, this);
    }

    private void sendMail() {
        // Builds an HTML body and hands it to an e-mail chooser. The header paragraph holds the
        // VIN unless hidden, the model name, fault date, app and firmware names, device serial and
        // user id. It is followed by one bold section per ECU with its part names, numbers and
        // module code.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
            setupElementOrderingForSection(i);
        }
        String finalContent = "";

        // With VIN hiding on, the VIN line is left out but the paragraph is still opened, so the
        // closing tag at the end of the header stays matched.
        if (!GlobalFunctions.userWantsVINHidden()) {
            String currentVin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin();
            finalContent = "<p>" + String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), currentVin);
        } else {
            finalContent = "<p>";
        }

        finalContent += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());

        finalContent += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_vehicle), CarDataModel.getSharedInstance().getFaultsDate());
        finalContent += String.format(Locale.getDefault(), "%s - %s<br />", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName(getBaseActivity()));
        finalContent += String.format(Locale.getDefault(), "%s - %d<br />", "Dev Serial", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getDevSerial());
        finalContent += String.format(Locale.getDefault(), "%s - %d</p>", "UID", WebDataModel.getSharedInstance().getUser().getUid());

        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
            EcuData ecuData = CarDataModel.getSharedInstance().getEcusReflash().get(i);

            finalContent += String.format("<p><b>%s</b></p>", ecuData.getEcuName());

            // An ECU without parts gets a not-available line in place of entries.
            if (ecuData.getSortedAssemblies().size() == 0) {
                finalContent += String.format("%s <br/>", getResources().getString(R.string.not_available));
            }

            for (int k = 0; k < ecuData.getSortedAssemblies().size(); k++) {
                VehPartData data = ecuData.getSortedAssemblies().get(k);

                String partNumber = data.getPartNumber();

                // Uses the same VIN masking as getChildView, so the exported mail matches what the
                // list shows.
                if (data.getPartName().equalsIgnoreCase("VIN")) {
                    if (GlobalFunctions.userWantsVINHidden()) {
                        partNumber = getResources().getString(R.string.hidden_vin_title);
                    } else if (GlobalFunctions.userWantsVINObfuscated()) {
                        if (CarDataModel.getSharedInstance().isValidVin(partNumber)) {
                            partNumber = String.format("%s%s", partNumber.substring(0, 11), "000000");
                        }
                    }
                }

                finalContent += String.format("%s<br /><font color ='%s'>%s</font><br /><br />", data.getPartName(), GlobalFunctions.colorCodeForPositive(getBaseActivity()), partNumber);
            }

            // The module code section is added only when the ECU has one.
            if (ecuData.getModuleCode() != null) {
                finalContent += String.format("%s<br />%s<br /><br />", "Module Code", ecuData.getModuleCode());
            }

            finalContent += "<br/>";
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/html");
        // The subject carries the VIN only when the user has not chosen to hide it.
        if (!GlobalFunctions.userWantsVINHidden()) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s %s", getResources().getString(R.string.general_ecu_infos), getResources().getString(R.string.on_string), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
        }
        else {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.general_ecu_infos)));
        }

        intent.putExtra(android.content.Intent.EXTRA_TEXT, finalContent);

        // In this variant the mail goes to the tuner's address stored on the device, or to the
        // default address when none is set. CC addresses are stored comma-separated and split into
        // an array, e.g. a,b gives two CC entries.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

            if (currentDevice != null && currentDevice.getTunerEmail() != null && !currentDevice.getTunerEmail().equals("")) {
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { currentDevice.getTunerEmail() });
            } else {
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
            }

            if (currentDevice != null && currentDevice.getTunerEmailCC() != null && !currentDevice.getTunerEmailCC().equals("")) {
                intent.putExtra(Intent.EXTRA_CC, currentDevice.getTunerEmailCC().split(","));
            }
        } else {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
        }

        // If no app can handle the chooser intent, a short toast is shown instead of letting the
        // exception escape.
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendDataOnline() {
        // Asks for a comment before an upload, for one app variant only; for the others the call
        // does nothing.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            final EditText commentEdit = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.comment_hint), EditTextStyle.Dialog);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Upload ecu info dialog");
            CustomDialog batDialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.ecu_upload_string), getResources().getString(R.string.upload_comment_explanation), commentEdit, DialogButtons.YES_NO);

            // OK uploads with the typed comment and the stage value 2; the status row is updated
            // later by the web reply.
            batDialog.setPositiveButton(getResources().getString(R.string.ok_string), (View view) -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                sendWithComment(commentEdit.getText().toString(), 2);
            });

            // Cancel uploads nothing and marks the status row in the warning colour with the
            // failed text right away.
            batDialog.setNegativeButton(getResources().getString(R.string.cancel_string), (View view) -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.not_uploaded_string), Toast.LENGTH_SHORT).show();
                successState = getThis().getBaseActivity().getString(R.string.failed_string);
                GlobalFunctions.setLabelColor(uploadStateView, LabelColor.WARNING);
                uploadStateView.setText(getThis().getBaseActivity().getString(R.string.upload_string) + " " + successState);
                uploadState.setVisibility(View.VISIBLE);
                uploadStateView.setVisibility(View.VISIBLE);
            });

            batDialog.create();
        }
    }

    private void goToLicenses() {
        // Three checks run in order before the licenses screen opens: the device has compile
        // feature 2, the license check has run, and the reply granted access. Each failing check
        // shows its own warning dialog and stops.
        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().hasCompileFeature(2)) {
            AppLogging.log(16, 1, "Loading error");
            CustomDialog vehDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_module), null, DialogButtons.CONTINUE);

            vehDialog.setPositiveButton(getResources().getString(R.string.ok_string), (View view) -> {
                AppLogging.log(16, 1, "Pressed OK");
            });

            vehDialog.create();
            return;
        }

        // False when the license request failed, or when its reply or the ECU read is still
        // pending.
        if (!hasCheckedLicenseAccess) {
            AppLogging.log(16, 1, "Bad VIN dialog");
            CustomDialog vehDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_internet), null, DialogButtons.CONTINUE);

            vehDialog.setPositiveButton(getResources().getString(R.string.ok_string), (View view) -> {
                AppLogging.log(16, 1, "Pressed OK");
            });

            vehDialog.create();
            return;
        }

        if (!hasLicenseAccess) {
            AppLogging.log(16, 1, "Loading error");
            CustomDialog vehDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_wrong_vehicle), null, DialogButtons.CONTINUE);

            vehDialog.setPositiveButton(getResources().getString(R.string.ok_string), (View view) -> {
                AppLogging.log(16, 1, "Pressed OK");
            });

            vehDialog.create();

            return;
        }

        String vin = "";

        // Takes the VIN from the ECUs' current info; when several ECUs report one, the last ECU in
        // the list wins, and without any the VIN stays empty.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
            EcuData data = CarDataModel.getSharedInstance().getEcusReflash().get(i);

            VehPartData vData = data.getCurrentInfo().get("VIN");

            if (vData != null) {
                vin = vData.getPartNumber();
            }
        }

        // The licenses screen gets the VIN, the base-to-serial map and the trimmed base list, and
        // it returns to this fragment as its caller.
        ReflashOnlineLicensesFragment licensesFragment = new ReflashOnlineLicensesFragment();
        licensesFragment.unalteredVin = vin;
        licensesFragment.ecuSerialForBase = ecuSerialForBase;
        licensesFragment.baseAccess = baseAccess;

        licensesFragment.setCaller(this);

        licensesFragment.setReturnDestination(BaseDestination.LEFT);

        // Phones reuse this screen's return destination; other layouts open the licenses screen in
        // the full left area.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            this.getBaseActivity().switchFragment(licensesFragment, getReturnDestination(), BaseDirection.FORWARD);
        } else {
            this.getBaseActivity().switchFragment(licensesFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
        }
    }

    private void validateLicenseAvailability() {
        // The license tab is shown on every call, including calls that return early below.
        tabLicense.setVisibility(View.VISIBLE);

        // Parses at most once per reply; notifyWeb clears this flag to force a new parse when
        // fresh data arrives.
        if (hasCheckedLicenseAccess) {
            return;
        }

        // Without a finished read there are no serials to match; the read completion calls this
        // method again.
        if (!hasReadEcuInfo) {
            return;
        }

        // Stores each reflash ECU's Serial entry, or an empty string when it has none, as that
        // ECU's serial before any base is matched.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
            EcuData data = CarDataModel.getSharedInstance().getEcusReflash().get(i);

            VehPartData sData = data.getCurrentInfo().get("Serial");

            if (sData != null) {
                data.setEcuSerial(sData.getPartNumber());
            } else {
                data.setEcuSerial("");
            }
        }

        // With no licensable bases the check counts as done, and no map is built.
        if (baseAccess.length() == 0) {
            hasCheckedLicenseAccess = true;

            return;
        }

        // Each block is "<base>|<ecuType>"; map every base to the serial of the first fitted ECU of that type
        String[] blocks = baseAccess.split(",");

        // Worked example: 12|A,34|B, with a fitted ECU of type A that has serial S1 and no fitted
        // ECU of type B, becomes baseAccess 12,34 and the map {12=S1, 34=empty}. Empty blocks from
        // doubled commas are skipped.
        int offset = CarDataModel.getSharedInstance().getEcuOffset();
        baseAccess = "";
        ecuSerialForBase = new HashMap<String, String>();

        for (String block : blocks) {
            if (block.length() == 0) {
                continue;
            }

            String[] coords = block.split("\\|");
            baseAccess = baseAccess + coords[0] + ",";

            String val = "";

            // Searches only the model's ECU window starting at the ECU offset. The first fitted
            // ECU whose type matches, ignoring case, supplies the serial.
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcuCount(); i++) {
                EcuData data = CarDataModel.getSharedInstance().getEcus().get(i + offset);

                if (!data.isFitted()) {
                    continue;
                }

                if (data.getEcuType().equalsIgnoreCase(coords[1])) {
                    val = data.getEcuSerial();
                    break;
                }
            }

            ecuSerialForBase.put(coords[0], val);
        }

        // Drops the trailing comma that was added after each base id.
        if (baseAccess.length() > 0) {
            baseAccess = baseAccess.substring(0, baseAccess.length() - 1);
        }

        hasCheckedLicenseAccess = true;
    }

    private void setTabElements() {
        // Icons follow the light or dark display mode; the reload button is left out of the
        // toolbar in offline mode.
        int imageId;
        if (GlobalFunctions.useLightDisplayMode()) {
            imageId = R.drawable.ic_action_email_light;
        } else {
            imageId = R.drawable.ic_action_email;
        }

        final Button exportChoice = GlobalFunctions.createButtonWithImage(getBaseActivity(), imageId);
        final Button logChoice = GlobalFunctions.createButton(getBaseActivity(), getBaseActivity().getString(R.string.live_value_logs), ButtonStyle.TEXT);

        if (GlobalFunctions.useLightDisplayMode()) {
            imageId = R.drawable.ic_action_refresh_light;
        } else {
            imageId = R.drawable.ic_action_refresh;
        }

        final Button reloadChoice = GlobalFunctions.createButtonWithImage(getBaseActivity(), imageId);

        tab.addButton(exportChoice);
        tab.addButton(logChoice);

        if (!offlineMode) {
            tab.addButton(reloadChoice);
        }

        tab.setVisibility(View.VISIBLE);
        tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);

        // Export and reload are fixed 32dp image buttons, while the log button stretches over the
        // remaining width when offline.
        exportChoice.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));

        exportChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
                sendMail();
            }
        });

        // The log button works only offline; online it has empty text and no click handler.
        if (offlineMode) {
            logChoice.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            logChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show Logs");
                    showLogs();
                }
            });
        } else {
            logChoice.setText("");
        }

        reloadChoice.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));

        // Reload repeats the full read, which clears the ready state and hides the list until the
        // task completes.
        reloadChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                reloadEcuInfo();
            }
        });
    }

    private void checkLicenseSupport() {
        // Asks the web whether this user may license the connected vehicle; the reply is handled
        // in notifyWeb.
        String vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();

        // A missing VIN, or one shorter than 17 characters, ends the check at once with no access,
        // so goToLicenses shows the wrong-vehicle warning.
        if (vin == null || vin.length() < 17) {
            hasLicenseAccess = false;
            hasCheckedLicenseAccess = true;

            return;
        }

        HashMap<String, String> postMap = new HashMap<String, String>();

        // Locale.CANADA pins the number format so the uid is not written with locale-specific
        // digits.
        postMap.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        postMap.put("vin", vin);
        postMap.put("platId", String.valueOf(CarDataModel.getSharedInstance().getPlatformID()));

        int offset = CarDataModel.getSharedInstance().getEcuOffset();
        String ecus = "";

        // Collects the quoted types of all fitted ECUs in the model's window, e.g. 'A','B'; with
        // none fitted the value -1 is sent instead.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcuCount(); i++) {
            EcuData data = CarDataModel.getSharedInstance().getEcus().get(i + offset);

            if (data.isFitted()) {
                ecus = ecus + "'" + data.getEcuType() + "',";
            }
        }

        postMap.put("ecuTypes", (ecus.length() > 0) ? ecus.substring(0, ecus.length() - 1) : "-1");
        // The device's tuner ID is sent as the owner value.
        postMap.put("owner", String.valueOf(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerID()));
        postMap.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));

        WebDataModel.getSharedInstance().requestCommand("appUserCanBeLicensed", WebEvent.WEB_GOT_REGISTRATION, postMap, this);
    }
}
