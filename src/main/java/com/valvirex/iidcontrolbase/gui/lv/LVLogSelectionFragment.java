/*
 * Lets the user browse the logs of one vehicle as an expandable list, where each group row is a
 * log and its single child row shows that log's details. From there the user can view, compare,
 * rename, delete, share or upload the chosen logs. Taps on the list fill selectedLogs and the
 * static currentLog, and setTabItems rebuilds the two bottom toolbars from them. Uploads run one
 * log at a time: uploadLogs sends the log at index filesSent, and notifyWeb advances the counter
 * and calls uploadLogs again on each reply. Sharing goes through ShareSelectionFragment, whose
 * callback sets isReadyToUpload so that onResume starts the upload.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.VinData;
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
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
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
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Listens to car data events, web replies and GAP query progress, and acts as the delegate that
 * receives the sharing code picked in ShareSelectionFragment. setVinList must be called before the
 * view is used, because elements and vinList are read by the adapter, the click handlers and
 * setTabItems.
 */
public class LVLogSelectionFragment extends BaseFragment implements CarDataListener, WebDataListener, GapProtocolListener, ShareSelectionDelegate {
    private CustomExpandableListView table;
    private ToolBarView tab;
    private ToolBarView tabSublogs;
    private LVLogSelectionAdapter adapter;
    /**
     * Logs the user has picked. In single mode it holds at most one entry, and in multi mode each
     * tap toggles membership; the upload loop also walks it by index.
     */
    private final ArrayList<LVLogData> selectedLogs = new ArrayList<>();
    /**
     * True only while the fragment is shown with nothing selected. onPause then puts the
     * live-value model back into logging mode, and every in-fragment navigation clears it first so
     * that mode is left alone.
     */
    private boolean isQuitting;
    private TextView warningLabel;
    private boolean isEditing = false;
    /**
     * Set by generatedSharingCode so onResume starts an upload, and set again by the upload
     * completion button so the following TASK_DONE query notification is swallowed instead of
     * opening the email chooser.
     */
    private boolean isReadyToUpload = false;
    /**
     * Index into selectedLogs of the log being sent, and the progress value shown in the HUD; it
     * is reset to zero by upload.
     */
    private int filesSent = 0;
    /**
     * Static, so it is shared by every instance and read by other screens through getLog and
     * setLog; it is non-null only when exactly one log is selected or while a log is being
     * uploaded.
     */
    private static LVLogData currentLog;
    /**
     * Remembered when a server rename is requested, because the reply in notifyWeb carries only
     * the new name and not which log it belongs to.
     */
    private LVLogData renamingLog;
    private FrameLayout loadingView;
    private PaddedButton moreButton;
    /**
     * The signed-in user saved by exportLog before switching to the main user. It is restored
     * either when the upload completion button is pressed or on a resume that does not start an
     * upload.
     */
    private UserData backupUser = null;
    /**
     * Blocks uploadOnly from starting a second upload until the completion button of the current
     * one clears it.
     */
    private boolean isUploading = false;
    private VinLogList vinList;
    /**
     * Copy of the logs of vinList that the list shows; deletions remove entries here as well as
     * from the saved log list.
     */
    private ArrayList<LVLogData> elements;
    /**
     * Root container, kept so that loading overlays can later be stacked on top of the content.
     */
    private FrameLayout finalFrame;

    /**
     * When the action mode ends, the same state that the multi button resets is reset here: edit
     * mode off, selection emptied and the list redrawn.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            isEditing = false;
            mActionMode = null;
            selectedLogs.clear();
            if (moreButton != null) {
                GlobalFunctions.setButtonStyle(moreButton, ButtonStyle.TEXT);
            }
            table.update();

        }
    };
    private ActionMode mActionMode;
    private boolean hideVin;

    public LVLogSelectionFragment() {
        super();
        setViewName("Logs");
    }

    /**
     * Builds the view tree: a frame holding a vertical layout with the list (weight 1), the
     * sublogs toolbar, the main toolbar and the empty-list label. The multi/single toggle button
     * goes into the title bar.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.logs));

        finalFrame = new FrameLayout(getBaseActivity());

        final LinearLayout contentView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        moreButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.multi_string), ButtonStyle.TEXT);
        // Switching between single and multi selection always starts from an empty selection, so a
        // log picked in one mode is never carried into the other.
        moreButton.setOnClickListener(v -> {
            int EVENT_CATEGORY = 16;
            int EVENT_LEVEL_NORMAL = 1;
            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "More Button Pressed");
            isEditing = !isEditing;
            currentLog = null;
            // The list keeps its own checked positions apart from selectedLogs, so both have to be
            // cleared together or the highlighted rows would disagree with the selection.
            table.getCheckedItemPositions().clear();
            selectedLogs.clear();
            if (isEditing) {
                moreButton.setText(getResources().getString(R.string.single_string));
            } else {
                moreButton.setText(getResources().getString(R.string.multi_string));
            }
            table.update();
            setTabItems();
        });
        setRightButton(moreButton);

        warningLabel = GlobalFunctions.createLabel(getBaseActivity(),getResources().getString(R.string.lv_no_logs), LabelStyle.LARGE_CENTERED);
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new LVLogSelectionAdapter(getBaseActivity());
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        table.setAdapter(adapter);
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Multiple choice mode lets the list highlight both the group row and its child row of a
        // selected log at the same time.
        table.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Only child rows are clickable for selection; tapping a group row just expands or
        // collapses it, because that listener is the only one set.
        table.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Each group has exactly one child (see getChildrenCount), so the group position alone
            // identifies the log.
            LVLogData checkedItem = elements.get(groupPosition);
            if (!isEditing) {
                selectedLogs.clear();
                selectedLogs.add(checkedItem);
            } else {
                if (selectedLogs.contains(checkedItem)) {
                    selectedLogs.remove(checkedItem);
                } else {
                    selectedLogs.add(checkedItem);
                }
            }
            // Actions that need a single log (view, rename, upload of one file) read currentLog,
            // so it is set only when exactly one log is selected; with zero or two or more it is
            // null.
            if (selectedLogs.size() == 1) {
                currentLog = selectedLogs.get(0);
            } else {
                currentLog = null;
            }
            isQuitting = false;
            setTabItems();

            // Checked state is stored by flat row index, so the packed group and child positions
            // are converted. For example, with group 0 expanded and group 1 collapsed, the child
            // of group 1 cannot be tapped, and the child of group 0 sits at flat index 1.
            int flatChildPosition;
            int flatGroupPosition;
            flatChildPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            flatGroupPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            // In multi mode the child row's current state is flipped and the group row is given
            // the same new state, so both rows of a log are highlighted together.
            if (isEditing) {
                boolean checkedState = table.getCheckedItemPositions().get(flatChildPosition);
                table.setItemChecked(flatChildPosition, !checkedState);
                table.setItemChecked(flatGroupPosition, !checkedState);
            } else {
                // In single mode all other highlights are cleared before the tapped log's two rows
                // are checked.
                table.getCheckedItemPositions().clear();
                table.setItemChecked(flatChildPosition, true);
                table.setItemChecked(flatGroupPosition, true);
            }
            table.update();
            return true;
        });

        contentView.addView(table);
        // Both toolbars are 44 dp high and start empty; setTabItems fills them and decides whether
        // they are shown.
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.BOTTOM);
        tabSublogs = GlobalFunctions.createToolBarView(getBaseActivity());
        tabSublogs.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tabSublogs.setGravity(Gravity.BOTTOM);
        // The sublogs toolbar is added before the main toolbar, so it appears directly above it.
        contentView.addView(tabSublogs);
        contentView.addView(tab);
        contentView.addView(warningLabel);
        // The label is shown until updateViewVisiblity finds logs in elements.
        warningLabel.setVisibility(View.VISIBLE);
        finalFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        finalFrame.addView(contentView);
        return finalizeFragment(finalFrame);
    }

    /**
     * Runs when the fragment comes back into view, including the return from
     * ShareSelectionFragment, and then refreshes visibility and toolbars.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before upload is called, so that a later resume does not start the
        // same upload again.
        if (isReadyToUpload) {
            isReadyToUpload = false;
            upload();
        } else {
            // A return without a pending upload means the share screen was left without picking a
            // code, so the user swapped out by exportLog is put back here.
            if (backupUser != null) {
                WebDataModel.getSharedInstance().setUser(backupUser);
                backupUser = null;
            }
        }
        updateViewVisiblity();
        setTabItems();

        // While the activity is rebooting, the view mode is not changed and the list is not
        // refreshed.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        // Set after setTabItems, which clears it, so leaving right after resume puts the model
        // back into logging mode in onPause.
        isQuitting = true;
        table.update();
    }

    /**
     * Logging mode is restored only when the fragment is left by some other path than the buttons
     * of this screen, which each clear isQuitting before navigating.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isQuitting) {
            CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        }
    }

    /**
     * The car data listener is registered for the whole life of the fragment and removed in
     * onBeingKilled, together with any GAP queries that point back to it.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * On phones, each live value in the selected list is marked as not selected every time the
     * display is updated.
     */
    @Override
    public void updateDisplay() {
        super.updateDisplay();
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
                CarDataModel.getSharedInstance().getSelectedLiveValues().get(i).setSelected(false);
            }
        }
    }

    /**
     * A new ECU or a fault change can alter what the rows show, so the list is redrawn; a new
     * sublog only affects whether the sublogs button appears.
     */
    @Override
    public void notifyCar(final CarEvent event) {
        if (event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED) {
            table.update();
        }
        if (event == CarEvent.NEW_SUBLOG_CREATED) {
            setTabItems();
        }
    }

    /**
     * Handles replies for three commands. Upload and sharing replies advance the upload loop
     * whether they succeed or fail, so one bad log never stops the rest. Rename replies update the
     * local name only on success.
     */
    @Override
    public void notifyWeb(final WebRequestData data) {
        if (data.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // Success
                String reply = data.getCurrentFile().getUTF8();
                try {
                    currentLog.setLogId(Integer.parseInt(reply));
                    CarDataModel.getSharedInstance().saveLogList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Counting the file before calling uploadLogs makes that call send the next
                // selected log, or show the completion state once all are done.
                filesSent++;
                uploadLogs();
            } else if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
                // Failed
                Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
                // A failed upload is still counted, so the HUD progress reaches the total even
                // when some files did not go through.
                filesSent++;
                uploadLogs();
            }
        }
        // A sharing update on a log that was already uploaded counts as done on any final reply,
        // valid or not; only in-progress replies are ignored.
        if (data.getCommandString().equalsIgnoreCase("appLogNewSharing")
                && data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
            filesSent++;
            uploadLogs();
        }

        // On success the server returns the stored name, which is written to the log that
        // requestLogUpdateForLog remembered. Any other final reply shows the no-internet dialog
        // and keeps the old name.
        if (data.getCommandString().equalsIgnoreCase("appOnlineLogsUpdateName")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // Successfully updated the log name on the server
                String reply = data.getCurrentFile().getUTF8();
                renamingLog.setLogName(reply);
                CarDataModel.getSharedInstance().saveLogList();
                table.update();
            } else if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {

                int EVENT_CATEGORY = 16;
                int EVENT_LEVEL_NORMAL = 1;
                AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "No Internet warning");
                CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(
                        getResources().getString(R.string.ok_string),
                        v -> {
                            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed OK");
                        });
                dialog.create();
            }
        }
    }

    /**
     * Called by ShareSelectionFragment with the chosen code, which is given to every selected log.
     * The flag and the switch back make onResume call upload.
     */
    @Override
    public void generatedSharingCode(String sharingCode) {
        for (LVLogData selectedLog : selectedLogs) {
            selectedLog.setSharingCode(sharingCode);
        }
        isReadyToUpload = true;
        // Switch to this right now!
        getBaseActivity().switchFragment(this, BaseDestination.LEFT_FULL, BaseDirection.BACK);
    }

    /**
     * On models other than phone, when this screen was opened by another fragment, the bottom pane
     * is cleared and the caller's screen is restored at its own destination. IGNORE then tells the
     * framework that navigation has already been done. In all other cases SWITCH_BACK leaves it to
     * the framework.
     */
    @Override
    public BaseBackAction onBackPressed() {
        getBaseActivity().bottomOnScreen(false);
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
        currentLog = null;
        table.update();
        // DeviceConnectionFragment is recreated fresh in the right pane, while the settings and
        // VIN submenu callers are shown again as the same instances.
        if (getCaller() != null && getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
            if (getCaller() instanceof DeviceConnectionFragment) {
                getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
            if (getCaller() instanceof SettingsMainFragment) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
            if (getCaller() instanceof LogVINSubMenuFragment) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
        }
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Clears the single selection and runs the back handling itself, throwing away the action it
     * returns, and always reports that back is allowed.
     */
    @Override
    public boolean backAllowed() {
        currentLog = null;
        table.update();
        onBackPressed();
        return true;
    }

    /**
     * Back navigation from this screen leads to a new live-value screen.
     */
    @Override
    public BaseFragment getPreviousFragment() {
        return new LVFragment();
    }

    /**
     * Static accessors for the shared currentLog, so screens such as the display fragment can read
     * or replace the selected log without holding this fragment.
     */
    public static LVLogData getLog() {
        return currentLog;
    }

    public static void setLog(LVLogData log) {
        currentLog = log;
    }

    /**
     * Runs when a GAP user task finishes. After an upload the completion button has set
     * isReadyToUpload, so the flag is only cleared. Otherwise an email of the current log is
     * prepared, with a PDF attached when one exists.
     */
    @Override
    public void notifyListener(final GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // Clearing here, rather than in onResume, stops the finished upload from being sent
            // again when the fragment resumes.
            if (isReadyToUpload) {
                isReadyToUpload = false;
            } else {
                String message;
                Intent emailIntent;
                // getLog() must be non-null on this path, because its VIN, name and date are read
                // below without a check.
                emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));

                LVLogData myLog = getLog();

                DeviceSaveData data = CarDataModel.getSharedInstance().getCurrentlySavedData();

                // When no device data is currently saved, the newer saved data is used instead. If
                // both are null, the tool name from the custom settings is used in the signature
                // line.
                if (data == null) {
                    data = CarDataModel.getSharedInstance().getNewerSavedData();
                }

                // With VIN hiding on, either in the user settings or through hideVin, the VIN line
                // shows a placeholder text and the subject carries no VIN. Otherwise the subject
                // reads "<subject> on <VIN>".
                if (GlobalFunctions.userWantsVINHidden() || hideVin) {
                    message = "<p>" + String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), getResources().getString(R.string.email_vin_hidden_user_settings));
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_log_pdf));
                } else {
                    message = "<p>" + String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), myLog.getVin());
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.email_subject_log_pdf), myLog.getVin()));
                }

                message += String.format(Locale.getDefault(), "%s: %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(myLog.getVin()).vehicleDisplayName());
                message += String.format(Locale.getDefault(), "%s %s %s %s<br/>", getResources().getString(R.string.email_content_singular_log), myLog.getLogName(), getResources().getString(R.string.email_content_log), myLog.getDateString());
                message += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), (data == null ? GlobalFunctions.customSettings.TOOLNAME() : data.getDeviceFirmName()));
                // The body is built as HTML and then turned into plain text, so each <br/> becomes
                // a line break and the tags are removed before it goes out as text/plain.
                message = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));

                String imageName = "graphImage.pdf";
                // The attachment is looked up under a fixed name in external storage, so only a
                // PDF already written there by some other screen is attached.
                File image = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + imageName);

                // When the file exists, it is shared through the app's FileProvider authority
                // (package name plus ".provider") with read permission granted, and the type
                // changes to application/pdf. Without it, a text-only email is sent.
                if (image.exists()) {
                    GlobalFunctions.makeFileWorldReadable(image);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    emailIntent.setType("application/pdf");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", image));

                } // if there is an image file
                // The chooser is shown even if no mail app is installed; in that case the failure
                // is reported with a short toast.
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Packs the current log for the server. The log file's bytes are copied to data.plist, the log
     * object is serialized to metadata.plist, and both go into "<fileName>.zip". The zip is then
     * sent with the log's fields as form values.
     */
    private void uploadNewLog() {
        if (currentLog == null) return;

        // The raw bytes are copied unchanged; only the file name inside the archive is fixed.
        byte[] data = GlobalFunctions.openFileAsBytes(new ExtraFileData(currentLog.getFileName()).getFile());
        ExtraFileData data1 = new ExtraFileData("data.plist");
        GlobalFunctions.saveFileAsBytes(data1.getFile(), data);

        ExtraFileData data2 = new ExtraFileData("metadata.plist");
        GlobalFunctions.saveFileAsSerializableData(data2.getFile(), currentLog);

        // Locale.CANADA keeps the formatting of names and numbers independent of the device
        // locale, so the server always gets plain digits.
        ExtraFileData data3 = new ExtraFileData(String.format(Locale.CANADA, "%s.zip", currentLog.getFileName()));

        File myFile = data3.getFile();

        // Each entry is read back from the file just written. If any step throws an IOException,
        // the trace is printed and the request is still sent with whatever the zip holds.
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(myFile));
            ZipEntry zipEntry;
            zipEntry = new ZipEntry("data.plist");
            out.putNextEntry(zipEntry);
            data = GlobalFunctions.openFileAsBytes(data1.getFile());
            out.write(data);
            out.closeEntry();
            zipEntry = new ZipEntry("metadata.plist");
            out.putNextEntry(zipEntry);
            data = GlobalFunctions.openFileAsBytes(data2.getFile());
            out.write(data);
            out.closeEntry();
            out.flush();
            out.close();

        } catch (IOException unhandled) {
            unhandled.printStackTrace();
        }

        String time;
        try {
            // getDate() holds milliseconds as text, so dividing by 1000 gives seconds; for example
            // "123456789000" becomes "123456789". If it fails to parse, a fixed fallback value is
            // sent.
            time = String.valueOf((int)(Long.parseLong(currentLog.getDate()) / 1000L));
        } catch (Exception e) {
            e.printStackTrace();
            time = "1000000000";
        }
        // Form fields for the upload. uid, owner and duration are formatted as whole numbers, so
        // any fraction of the duration is dropped by the int cast.
        HashMap<String, String> map = new HashMap<>();
        map.put("command", "cloudLogUpload");
        map.put("time", time);
        map.put("uid", String.format(Locale.CANADA, "%d", currentLog.getUid()));
        map.put("duration", String.format(Locale.CANADA, "%d", (int) currentLog.getLogDuration()));
        map.put("logName", currentLog.getLogName());
        map.put("vin", currentLog.getVin());
        map.put("sharingCode", currentLog.getSharingCode());
        map.put("owner", String.format(Locale.CANADA, "%d", currentLog.getOwner()));
        // The request is silent, and its reply comes back to notifyWeb under the "cloudLogUpload"
        // command.
        WebDataModel.getSharedInstance().sendFile(data3, map, currentLog, "cloudLogUpload", this).setSilentRequest(true);
    }

    /**
     * Asks for confirmation, then deletes the selected log files. With no multi selection, the
     * single currentLog is used instead.
     */
    private void tryDeleteLogs() {
        int EVENT_CATEGORY = 16;
        int EVENT_LEVEL_NORMAL = 1;
        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Delete Button");
        // With the reversed layout the positive button is labelled Cancel and the negative one
        // Delete, so the deletion code sits in the negative handler.
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.log_delete_title), getResources().getString(R.string.log_delete_title), null, DialogButtons.YES_NO_REVERSED);
        dialog.setPositiveButton(
                getResources().getString(R.string.cancel_string),
                v -> {
                    AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Cancel");
                });
        dialog.setNegativeButton(
                getResources().getString(R.string.delete_string),
                v -> {
                    AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Delete");
                    boolean valid = false;

                    // Nothing happens when there is neither a current log nor any selection. If
                    // only currentLog is set, it is added to selectedLogs so one loop covers both
                    // cases.
                    if (currentLog != null || selectedLogs.size() != 0) {
                        if (selectedLogs.size() == 0) {
                            selectedLogs.add(currentLog);
                        }
                        for (LVLogData selectedLog : selectedLogs) {
                            // A log is removed from the saved list and from the shown list only if
                            // its file was really deleted; valid becomes true when at least one
                            // deletion worked.
                            if (GlobalFunctions.deleteFile(selectedLog.getFileName())) {
                                CarDataModel.getSharedInstance().getSavedLogs().remove(selectedLog);
                                elements.remove(selectedLog);
                                valid = true;
                            }
                        }
                        // The log list is saved once after the loop, not once per log. The success
                        // dialog then clears the selection when dismissed.
                        if (valid) {
                            CarDataModel.getSharedInstance().saveLogList();
                            table.update();
                            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Warning log deletion worked");
                            CustomDialog dialog2 = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.log_delete_success), null, DialogButtons.CONTINUE);
                            dialog2.setPositiveButton(
                                    getResources().getString(R.string.ok_string),
                                    v2 -> {
                                        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed OK");
                                        selectedLogs.clear();
                                        table.update();
                                        if (getBaseActivity().getModel() != BaseModel.PHONE) {
                                            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                                        }
                                    });
                            // The success dialog can only be closed with its button, so the
                            // selection is always cleared and the bottom pane reset through that
                            // handler.
                            dialog2.setCancelableOnBack(false);
                            dialog2.setCancelableOnTouchOutside(false);
                            dialog2.create();
                        } else {
                            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Warning log deletion failed");
                            CustomDialog dialog2 = new CustomDialog(getBaseActivity(), getResources().getString(R.string.error_string), getResources().getString(R.string.log_delete_fail), null, DialogButtons.CONTINUE);
                            dialog2.setPositiveButton(
                                    getResources().getString(R.string.ok_string),
                                    v2 -> {
                                        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed OK");

                                    });
                            dialog2.create();
                        }
                    }
                    table.update();
                    // The main toolbar is hidden after any delete attempt, even one that failed,
                    // until the next selection rebuilds it.
                    tab.setVisibility(View.GONE);
                });
        dialog.create();
    }

    /**
     * Asks for a new name for currentLog. Uploaded logs are renamed through the server and renamed
     * locally only after the reply arrives. Local logs are renamed and saved at once.
     */
    private void renameLog() {
        int EVENT_CATEGORY = 16;
        int EVENT_LEVEL_NORMAL = 1;

        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Rename");

        final EditText edittext = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.log_name_hint), EditTextStyle.Dialog);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.name_log_title),
                getResources().getString(R.string.new_log_name_description), edittext, DialogButtons.YES_NO);
        dialog.setPositiveButton(
                getResources().getString(R.string.ok_string),
                v -> {
                    AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed OK");
                    String name = edittext.getText().toString();
                    // An empty name or no single selected log makes OK do nothing.
                    if (!name.equalsIgnoreCase("") && currentLog != null) {

                        if (currentLog.isUploadedLog()) {
                            // Uploaded logs are renamed on the server
                            requestLogUpdateForLog(currentLog, name);
                        } else {
                            currentLog.setLogName(name);
                            CarDataModel.getSharedInstance().saveLogList();
                            table.update();
                        }
                    }


                });
        dialog.setNegativeButton(
                getResources().getString(R.string.cancel_string),
                v -> {
                    AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Cancel");
                });
        dialog.create();
    }

    /**
     * Starts the upload loop from the first selected log and shows a user-task HUD whose total is
     * the number of selected logs. notifyWeb then drives the loop through uploadLogs.
     */
    private void upload() {
        filesSent = 0;
        getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
        GapProtocolModel.getSingleton().setTitleString(getString(R.string.upload_string));
        GapProtocolModel.getSingleton().setTotalProgress(selectedLogs.size());
        GapProtocolModel.getSingleton().setProgress(0);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(5);
        uploadLogs();
    }

    /**
     * Quick upload without the share screen. Each selected log's sharing code is reset, or set to
     * the tuner tag when automatic sharing with the tuner is on and the log has an owner. Demo
     * mode only shows a warning.
     */
    private void uploadOnly() {

        if(BluetoothControlModel.getSharedInstance().isUsingDemoMode()){
            alertMessage();
            return;
        }

        // Repeated taps are ignored until the completion button of the running upload clears
        // isUploading.
        if (!isUploading) {
            isUploading = true;

            String sharedWith;


            // The code is built from the owner id; for example owner 42 gives "<t42>". With owner
            // 0 or the flag off, the code stays empty.
            for (LVLogData selectedLog : selectedLogs) {
                sharedWith = "";
                selectedLog.setSharingCode(sharedWith);
                // Checks for upload settings to see if the user auto uploads to their tuner
                if (WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") && selectedLog.getOwner() != 0) {
                    sharedWith = String.format(Locale.CANADA, "<t%d>", selectedLog.getOwner());
                    selectedLog.setSharingCode(sharedWith);
                }
            }
            upload();
        }
    }

    /**
     * One step of the upload loop. HUD progress is set to filesSent; then either the log at that
     * index is sent, or the finish state is shown once filesSent reaches the number of selected
     * logs. With an empty selection it goes straight to the finish state.
     */
    private void uploadLogs() {
        GapProtocolModel.getSingleton().setProgress(filesSent);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(4);
        if (filesSent < selectedLogs.size()) {
            LVLogData currentSelectedLog = selectedLogs.get(filesSent);
            // A log without a uid (-1) is claimed by the current web user before it is sent.
            if (currentSelectedLog.getUid() == -1) {
                currentSelectedLog.setUid(WebDataModel.getSharedInstance().getUser().getUid());
            }
            // Local logs are zipped and sent, and currentLog is pointed at them because
            // uploadNewLog and the upload reply both read it. Logs already on the server only get
            // their sharing code updated.
            if (!currentSelectedLog.isUploadedLog()) {
                // It's a local log, upload it
                currentLog = currentSelectedLog;
                uploadNewLog();
            } else {
                // It's a previously uploaded log, only its sharing is updated
                refreshLogStatus();
            }
        } else {
            // After the last log, the HUD shows a success line with a Continue button, and the
            // cleanup runs only when that button is pressed.
            GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
            GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.upload_success_string));
            GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, v -> {
                // Setting the flag here makes the TASK_DONE notification that follows only clear
                // it, instead of opening the email chooser.
                isReadyToUpload = true;
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
                isUploading = false;
                // Done. Switch back to original user
                if (backupUser != null) {
                    WebDataModel.getSharedInstance().setUser(backupUser);
                    backupUser = null;
                }
                // In multi mode the selection is kept after the upload, so the same logs stay
                // highlighted; in single mode it is emptied.
                if (!isEditing) {
                    selectedLogs.clear();
                }

                table.update();
            });
        }
    }

    /**
     * Opens ShareSelectionFragment, filtered by owner, with this fragment as the delegate. Its
     * chosen code comes back through generatedSharingCode. Demo mode only shows a warning.
     */
    private void exportLog() {
        if(BluetoothControlModel.getSharedInstance().isUsingDemoMode()){
            alertMessage();
            return;
        }
        int EVENT_CATEGORY = 16;
        int EVENT_LEVEL_NORMAL = 1;
        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed Export");
        // If a selected log has no user yet, the main user is loaded while sharing
        boolean needsToDownloadOtherUser = false;
        int owner = -1;
        // Any log with no uid yet marks that the main user must be loaded. owner ends up as the
        // owner of the last selected log.
        for (LVLogData selectedLog : selectedLogs) {
            if (selectedLog.getUid() == -1) {
                needsToDownloadOtherUser = true;
            }
            owner = selectedLog.getOwner();


        }
        // The current user is saved in backupUser so that it can be put back after the upload, or
        // on a resume without one.
        if (needsToDownloadOtherUser) {
            backupUser = WebDataModel.getSharedInstance().getUser();
            WebDataModel.getSharedInstance().loadMainUserData(-1);
        }
        ShareSelectionFragment fragment = new ShareSelectionFragment();
        fragment.setCaller(this);
        fragment.setReturnDestination(BaseDestination.LEFT);
        fragment.setShareFilter("ownerFiltered");
        // The owner is passed on only when it is positive, so -1 or 0 leave the share screen's own
        // owner choice.
        if (owner > 0) {
            fragment.setOverriddenOwner(owner);
        }
        fragment.setSharingMode(13);
        fragment.setSharingDelegate(this);
        getBaseActivity().switchFragment(fragment, fragment.getReturnDestination(), BaseDirection.FORWARD);
    }

    /**
     * Shows the demo-mode warning, and does nothing if the fragment is no longer attached to an
     * activity.
     */
    private void alertMessage(){
        if(getActivity() != null) {
            int EVENT_CATEGORY = 16;
            int EVENT_LEVEL_NORMAL = 1;
            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Dem mode warning");
            String message = getBaseActivity().getString(R.string.demo_mode_feature_not_available);
            CustomDialog dialog = new CustomDialog(getBaseActivity(), "", message, null, DialogButtons.CONTINUE);
            dialog.setPositiveButton(
                    getResources().getString(R.string.ok_string),
                    v4 -> {
                        AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed OK");

                    });
            dialog.create();
        }
    }

    /**
     * Sends the sharing code of the log at index filesSent for an already uploaded log, identified
     * by its server log id. The reply is handled under "appLogNewSharing".
     */
    private void refreshLogStatus() {
        LVLogData currentLog = selectedLogs.get(filesSent);
        HashMap<String, String> data = new HashMap<>();
        data.put("id", String.format(Locale.CANADA, "%d", currentLog.getLogId()));
        data.put("sharingCode", currentLog.getSharingCode());

        WebDataModel.getSharedInstance().requestCommand("appLogNewSharing", WebEvent.WEB_GOT_REGISTRATION, data, this);
    }

    /**
     * Stores the log in renamingLog before sending, because the reply that notifyWeb handles names
     * only the new name.
     */
    private void requestLogUpdateForLog(LVLogData log, String newName){
        HashMap<String, String> data = new HashMap<>();
        renamingLog = log;
        data.put("id", String.format(Locale.CANADA, "%d", log.getLogId()));
        data.put("name", newName);

        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, data, this);
    }

    /**
     * The logs are copied into a new list, so deleting from elements leaves the list held by
     * vinList unchanged.
     */
    public void setVinList(final VinLogList list) {
        vinList = list;
        elements = new ArrayList<>(vinList.getLogs());
        updateViewVisiblity();
    }

    /**
     * Before the view exists there is nothing to update. Afterwards, an empty list shows only the
     * warning label, and a non-empty one shows the list.
     */
    public void updateViewVisiblity() {
        if (getView() == null) {
            return;
        }

        if (elements.size() == 0) {
            warningLabel.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);
            if (tab != null) {
                tab.setVisibility(View.GONE);
            }
        } else {
            warningLabel.setVisibility(View.GONE);
            table.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds both toolbars from the current selection and edit mode, and must be called after
     * every selection change. Both toolbars start hidden and are shown again only if something was
     * added to them.
     */
    private void setTabItems() {
        tab.removeAllButtons();
        tabSublogs.removeAllButtons();

        // Hiding both first means a toolbar that ends up empty stays hidden.
        tab.setVisibility(View.GONE);
        tabSublogs.setVisibility(View.GONE);

        Button sublogsButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.sublogs), ButtonStyle.TEXT);
        sublogsButton.setOnClickListener(v -> {
            isQuitting = false;
            final LVOnlineSublogsFragment fragment = new LVOnlineSublogsFragment();
            fragment.setVinList(vinList);
            fragment.setCaller(getThis());
            fragment.setReturnDestination(getThis().getScreenDestination());
            getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
        });
        // The sublogs button appears only in single mode and only when the vehicle has sublogs,
        // and it is placed in the upper toolbar.
        if (!isEditing && vinList.getSublogs().size() > 0){
            tabSublogs.addButton(sublogsButton);
            tabSublogs.setVisibility(View.VISIBLE);
        }

        // With nothing selected, only a hint is shown in the main toolbar, and the method returns
        // before isQuitting is cleared, so leaving still restores logging mode.
        if (!isEditing && selectedLogs.size() == 0) {
            LabelStyle style = LabelStyle.SMALL_CENTERED;
            CheckedTextView label = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.select_one_log_warning), style);
            tab.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tab.setVisibility(View.VISIBLE);
            return;
        }
        if (isEditing && selectedLogs.size() == 0) {
            LabelStyle style = LabelStyle.SMALL_CENTERED;
            CheckedTextView label = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.select_one_log_warning), style);
            tab.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tab.setVisibility(View.VISIBLE);
            return;
        }

        // View and compare load the log data on a background thread behind a loading overlay;
        // loadViewScreen then returns to the UI thread to switch screens.
        final Button viewButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
        viewButton.setOnClickListener(v -> {
            createLoadingView();
            new Thread(this::viewLog).start();
        });
        final Button viewGhostButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.compare), ButtonStyle.TEXT);
        viewGhostButton.setOnClickListener(v -> {
            createLoadingView();
            new Thread(this::viewGhostLog).start();
        });
        final Button renameButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
        renameButton.setOnClickListener(v -> renameLog());
        final Button deleteButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.delete), ButtonStyle.TEXT_NEGATIVE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryDeleteLogs();

            }
        });
        final Button shareButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.share_title), ButtonStyle.TEXT);

        boolean selectionContainsOwnedLogs = false;
        boolean selectionContainsUnownedLogs = false;
        boolean selectionContainsUnuploadedLogs = false;

        int referenceOwner = -1;

        // A log counts as owned when its uid is the current user's uid or -1 (not uploaded yet).
        // Mixed owners override this: for example, owners 3 and 5 in one selection set unowned and
        // clear owned. The share button then uploads instead of opening the share screen.
        for (LVLogData selectedLog : selectedLogs) {
            if(selectedLog.getUid() == WebDataModel.getSharedInstance().getUser().getUid() || selectedLog.getUid() == -1){
                selectionContainsOwnedLogs = true;
            }
            else{
                selectionContainsUnownedLogs = true;
            }

            if(selectedLog.getUid() == -1){
                selectionContainsUnuploadedLogs = true;
            }

            // The first log whose owner is not -1 becomes the reference that the later logs are
            // compared with.
            if(referenceOwner == -1){
                referenceOwner = selectedLog.getOwner();
            }
            else{
                // Logs of different owners are treated as unowned
                if (referenceOwner != selectedLog.getOwner()) {
                    selectionContainsUnownedLogs = true;
                    selectionContainsOwnedLogs = false;
                }
            }

        }
        // Only a selection that is fully owned opens the share screen; any other selection gets a
        // direct upload.
        if(selectionContainsOwnedLogs && !selectionContainsUnownedLogs){

            shareButton.setText(getResources().getString(R.string.share_title));
            shareButton.setOnClickListener(v -> {
                // Open a ShareSelectionFragment
                exportLog();
            });
        }else{
            shareButton.setText(getResources().getString(R.string.upload_string));
            shareButton.setOnClickListener(v -> {
                // Skip the ShareSelectionFragment for a quick sync
                uploadOnly();
            });
        }

        boolean isHotKey = GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION();

        // Because the inner test runs only when unuploaded is true, the XOR reduces to "not
        // unowned". The button therefore shows when web login is supported and the selection has
        // no unuploaded logs or no unowned logs.
        if(isHotKey && (!selectionContainsUnuploadedLogs || (selectionContainsUnuploadedLogs && (selectionContainsUnuploadedLogs ^ selectionContainsUnownedLogs)))){
            tabSublogs.addButton(shareButton);
        }

        // View and rename need exactly one log; with two or more selected, only delete (and
        // possibly compare or share) remain.
        if (selectedLogs.size() == 1) {
            tab.addButton(viewButton);
            tab.addButton(renameButton);
        }

        // Compare needs exactly two logs, and is also turned off by the custom settings.
        if (selectedLogs.size() == 2) {
            if(GlobalFunctions.customSettings.CAN_COMPARE_LOGS()) {
                tabSublogs.addButton(viewGhostButton);
            }
        }

        // Delete is always offered once at least one log is selected.
        tab.addButton(deleteButton);
        isQuitting = false;

        if (tab.getChildCount() != 0) {
            tab.setVisibility(View.VISIBLE);
        }

        if (tabSublogs.getChildCount() != 0) {
            tabSublogs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the background thread started by the View button, and does nothing if no single log
     * is selected.
     */
    private void viewLog() {
        if (currentLog != null) {
            CarDataModel.getSharedInstance().loadLog(currentLog);
            int EVENT_CATEGORY = 16;
            int EVENT_LEVEL_NORMAL = 1;
            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed log " + currentLog.getLogName());
            loadViewScreen();
        }
    }

    /**
     * The first selected log is loaded as the main log and the second as the ghost, so the order
     * of selection decides which log is the reference.
     */
    private void viewGhostLog() {
        if (selectedLogs.size() == 2) {
            CarDataModel.getSharedInstance().loadLog(selectedLogs.get(0));
            CarDataModel.getSharedInstance().loadGhostLog(selectedLogs.get(1));
            int EVENT_CATEGORY = 16;
            int EVENT_LEVEL_NORMAL = 1;
            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed ghost log");
            loadViewScreen();
        }
    }

    // Loading Mgmt
    private void loadViewScreen() {
        // Posting to the overlay runs the screen switch on the UI thread, since this is called
        // from the loading thread. It opens the display fragment in the bottom pane with the log
        // the model has selected and the event list, then hides the overlay.
        loadingView.post(() -> {
            int EVENT_CATEGORY = 16;
            int EVENT_LEVEL_NORMAL = 1;
            AppLogging.log(EVENT_CATEGORY, EVENT_LEVEL_NORMAL, "Pressed View");
            isQuitting = false;
            if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                getBaseActivity().bottomOnScreen(true);
            }
            final LVDisplayFragment fragment = new LVDisplayFragment();
            fragment.setCaller(getThis());
            // The display fragment is told it shows recorded logs and is given the log that
            // loadLog set as selected in the model.
            fragment.hasLogs = true;
            fragment.setCurrentLog(CarDataModel.getSharedInstance().getSelectedLog());
            LVEventViewController controller = new LVEventViewController();
            fragment.setElements(controller.getElements());
            getBaseActivity().switchFragment(fragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
            // The spinner's animation is stopped before the overlay is hidden, and the overlay
            // stays in finalFrame while hidden.
            loadingView.getChildAt(0).clearAnimation();
            loadingView.setVisibility(View.GONE);
        });
    }

    /**
     * Adds a new full-size loading overlay on top of the content and keeps it in loadingView,
     * which loadViewScreen later hides.
     */
    private void createLoadingView() {

        FrameLayout view = GlobalFunctions.createLoadingView(getBaseActivity());
        loadingView = view;
        finalFrame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adapter with one group per log in elements and exactly one child per group. Views read
     * elements directly by group position, because getGroup and getChild return null.
     */
    private class LVLogSelectionAdapter extends CustomExpandableListAdapter {
        private final Context ctx;

        private LVLogSelectionAdapter(final Context context) {
            ctx = context;
        }

        /**
         * Nothing in this fragment reads items through the adapter, so null is returned for both
         * groups and children.
         */
        @Override
        public Object getChild(final int i, final int i1) {
            return null;
        }

        /**
         * The child row shows VIN, date and duration as bold-labelled HTML lines. A fourth line
         * with the event count is added only when the log has events.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup viewGroup) {
            if (view == null) {
                view = new CellView(getBaseActivity(), CellViewType.SINGLE, true);
            }
            // The child position is ignored here, because each group has only one child.
            LVLogData event = elements.get(groupPosition);
            String builder = String.format(Locale.getDefault(), "<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s",
                    getString(R.string.device_connection_vin_found), event.getVin(),
                    getString(R.string.lv_log_date_title), event.getDateString(),
                    getString(R.string.log_duration_string), event.logDurationAsString());

            // Logs with zero events get no count line, so the row stays three lines long.
            if (event.getNumberOfEvents() > 0) {
                builder = String.format(Locale.CANADA, "%s<br><b>%s:</b> %d",
                        builder,
                        getString(R.string.lv_event_number_of_lv_title),
                        event.getNumberOfEvents());
            }

            ((CellView) view).setDecoratorVisiblity(false, true);
            ((CellView) view).updateCell(childPosition, getChildrenCount(groupPosition));

            ((CellView) view).setPrimaryLabel(Html.fromHtml(builder, Html.FROM_HTML_MODE_LEGACY));

            return view;
        }

        /**
         * Every log has exactly one detail row, which the click handler and getChildView both rely
         * on.
         */
        @Override
        public int getChildrenCount(final int i) {
            return 1;
        }

        @Override
        public Object getGroup(final int i) {
            return null;
        }

        /**
         * The number of groups follows elements, so logs deleted from elements disappear on the
         * next table update.
         */
        @Override
        public int getGroupCount() {
            return elements.size();
        }

        /**
         * Group rows show the log name and hand the whole log to the inner log view. Recycled
         * views are refreshed with the new position each time.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean b, View view, final ViewGroup viewGroup) {
            if (view == null) {
                // A new cell is built only when no recycled view is given, and it wraps a
                // CellLogView, which the cast below relies on.
                view = new CellView(ctx, new CellLogView(ctx), false);
            }
            ((CellView) view).updateCell(groupPosition, getGroupCount());
            ((CellView) view).setPrimaryLabel(elements.get(groupPosition).getLogName());
            ((CellLogView) ((CellView) view).getInnerView()).setLog(elements.get(groupPosition));

            return view;
        }
    }
}
