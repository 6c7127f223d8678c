/*
 * Lists the online reflashes offered for the connected vehicle and user, and runs the one the user
 * picks. A web request fetches the list, a tap selects an entry, and the toolbar's reflash button
 * starts a chain of callbacks. For entries of type 2, the device's license version is queried
 * first. On a mismatch, a cached or downloaded license file is uploaded and the version is queried
 * again until it matches. The diff file is then downloaded, written to the device in blocks of up
 * to 512 bytes with a 16-bit checksum after every 2048 payload bytes, and a final task is started.
 * notifyWeb, notifyListener and writeNextFileBlock share the upload fields, so those fields
 * describe one upload at a time.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveReflashData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataDownloadListener;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class ReflashLiveReflashesFragment extends BaseFragment implements WebDataListener,
        GapProtocolListener, CarDataListener, WebDataDownloadListener, BluetoothDataListener {
    /**
     * Entry selected in the list; null until the user taps a row, and the reflash button is only
     * offered while it is set.
     */
    private LiveReflashData currentReflash;
    /**
     * Parsed reply of the list request; the adapter reads this field directly on every call, so
     * reassigning it is still seen by the list.
     */
    private ArrayList<LiveReflashData> reflashes;
    private ReflashLiveReflashesAdapter adapter;
    private ListView tableView;
    private ToolBarView toolbar;
    private TextView errorLabel;

    /**
     * Running byte sum of the payload written since the last checksum; previousSum keeps the value
     * from before the current block so a failed write can be rolled back.
     */
    private int sum = 0;
    private int previousSum = 0;
    /**
     * Payload bytes counted since the last checksum; reaching 2048 makes the next block carry a
     * checksum, and previousTotal allows the same rollback as previousSum.
     */
    private int currentTotal = 0;
    private int previousTotal = 0;
    /**
     * Consecutive failed block writes; writeNextFileBlock aborts with a write error when it
     * reaches 5.
     */
    private int retryCount = 0;
    /**
     * Counts license version mismatches in validateLicenseVersion; the fifth one shows the license
     * error, which resets it.
     */
    private int retryLicenseCount = 0;

    /**
     * Bytes being uploaded, with currentOffset as the start of the next block and currentBlockSize
     * as the bytes the last block consumed (payload plus 2 when it carried a checksum).
     */
    private byte[] fileData;
    private int currentOffset;
    private int currentBlockSize;
    private int currentFileLength;

    /**
     * Selects the upload step: it chooses command 41 or 43 in sendSDData, how a downloaded file is
     * handled, and what runs once the last block is written.
     */
    private UploadStep reflashType;

    private enum UploadStep {
        DIFF,
        LICENSE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout splits the screen between the list and the error label with equal weights,
        // and only one of them is visible after a load, so the visible one fills the space above
        // the toolbar.
        setBaseActivity((BaseActivity) getActivity());
        setViewName("Online ECU Flash");

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        adapter = new ReflashLiveReflashesAdapter(getActivity());
        tableView = GlobalFunctions.createListView(getActivity());
        tableView.setAdapter(adapter);
        tableView.setDrawSelectorOnTop(false);
        tableView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        tableView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Selecting a row rebuilds the toolbar so that the reflash button appears for the chosen
        // entry.
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentReflash = reflashes.get(position);
                setToolbarButtons();
            }
        });

        errorLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getString(R.string.no_reflashes), LabelStyle.STANDARD);
        errorLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        // The label and the toolbar stay hidden until the first list reply arrives.
        errorLabel.setVisibility(View.GONE);
        errorLabel.setGravity(Gravity.CENTER);
        errorLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 1, 0, 0);

        reflashes = new ArrayList<LiveReflashData>();
        currentReflash = null;

        toolbar = GlobalFunctions.createToolBarView(getBaseActivity());
        toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        toolbar.setVisibility(View.GONE);

        layout.addView(tableView);
        layout.addView(errorLabel);
        layout.addView(toolbar);

        // The list is requested as soon as the view is built; the reply arrives in notifyWeb.
        checkInternet();

        return finalizeFragment(layout);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Download progress and Bluetooth events reach this fragment only between onBeingBorn and
        // onBeingKilled; web replies are delivered to the listener passed with each request.
        WebDataModel.getSharedInstance().addDownloadListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        WebDataModel.getSharedInstance().removeDownloadListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);
        super.onBeingKilled();
    }

    /**
     * Sends the vehicle's VIN and the user id and shows the global progress indicator, which
     * notifyWeb hides when a reply for this command arrives.
     */
    private void checkInternet() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));

        getBaseActivity().showGlobalProgress();
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashFilesAvailable", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Handles replies to both web commands; the file command is used for the diff and for the
     * license, so reflashType decides which step a file reply belongs to.
     */
    public void notifyWeb(WebRequestData data) {
        if (data.getCommandString() != null) {
            if (data.getCommandString().equalsIgnoreCase("appLiveReflashFilesAvailable")) {
                getBaseActivity().hideGlobalProgress();
            }
        }

        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                if (data.getCommandString().equalsIgnoreCase("appLiveReflashFilesAvailable")) {
                    // Reply: status, then one "$$$"-separated entry per reflash with "||"-separated fields
                    String[] lines = data.getCurrentFile().getUTF8().split("\\$\\$\\$");

                    reflashes.clear();
                    // Entries are read only when the status field is "1"; any other status leaves
                    // the list empty, so the error label is shown.
                    if (lines[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < lines.length; i++) {
                            // Fields in order: id, friendly name, filename, reflash type, license
                            // id, license version, license index. For example,
                            // "5||Name||f.bin||2||9||3||1" yields id 5, type 2, license 9 version
                            // 3 at index 1.
                            String[] data2 = lines[i].split("\\|\\|");
                            LiveReflashData l = new LiveReflashData();
                            l.setTheId(Integer.parseInt(data2[0]));
                            l.setFriendlyName(data2[1]);
                            l.setFilename(data2[2]);
                            l.setReflashType(Integer.parseInt(data2[3]));
                            l.setLicenseId(Integer.parseInt(data2[4]));
                            l.setLicenseVersion(Integer.parseInt(data2[5]));
                            l.setLicenseIndex(Integer.parseInt(data2[6]));
                            reflashes.add(l);
                        }
                    }

                    if (reflashes.size() == 0) {
                        errorLabel.setVisibility(View.VISIBLE);
                        tableView.setVisibility(View.GONE);
                    } else {
                        errorLabel.setVisibility(View.GONE);
                        tableView.setVisibility(View.VISIBLE);
                    }

                    // The adapter drops data set observers, so notifyDataSetChanged reaches no
                    // list; invalidateViews is what makes the rows redraw.
                    adapter.notifyDataSetChanged();
                    tableView.invalidateViews();

                    setToolbarButtons();
                }

                if (data.getCommandString().equalsIgnoreCase("appLiveReflashGetFile")) {
                    String split = data.getCurrentFile().getUTF8();
                    // An empty reply is ignored and leaves the HUD waiting; otherwise the Base64
                    // text after the first "|||" holds the file bytes.
                    if (split.length() != 0) {
                        String[] fileParts = split.split("\\|\\|\\|");

                        try {
                            fileData =
                                    Base64.decode(fileParts[1]);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        GapProtocolModel.getSingleton().setTitleString(getString(R.string.uploading_string));

                        // A license is saved to license_<id>.pak together with its version, then
                        // read back by writeLicenseFile. This lets validateLicenseVersion reuse
                        // the cached copy on later attempts.
                        if (reflashType == UploadStep.LICENSE) {
                            String temp = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
                            ExtraFileData e = new ExtraFileData(temp, "Licenses");

                            GlobalFunctions.saveLicenseFile(fileData, e, currentReflash.getLicenseVersion());
                            writeLicenseFile(e);
                        } else {
                            // A diff upload starts at offset 0 with no previous block, so the
                            // first writeNextFileBlock call does not advance the offset.
                            currentOffset = 0;
                            currentBlockSize = 0;
                            currentFileLength = fileData.length;
                            writeNextFileBlock();
                        }
                    }
                }
            } else if (data.getResponseResult() == WebReply.WEB_REPLY_FAIL) {
                // Only a failed file download is reported in the HUD; its continue button sends
                // notification 6 to the response listener.
                if (data.getCommandString().equalsIgnoreCase("appLiveReflashGetFile")) {
                    GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_file_not_available));

                    GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
                    GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
                        }
                    });
                }
            } else {
                // Any other reply result is treated as missing internet: the HUD, if any, gets
                // notification 6, and confirming the dialog returns to the calling fragment.
                if (GapProtocolModel.getSingleton().getResponseListener() != null)
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);

                AppLogging.log(16, 1, "No Internet warning");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.warning_no_internet), null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view) -> {
                    AppLogging.log(16, 1, "Pressed OK");
                    getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
                });
                dialog.create();
            }
        }
    }

    /**
     * Entry point of the reflash button. It checks the firmware build, then either starts the
     * license check for type 2 or goes straight to the diff download.
     */
    private void reflashChosen() {
        // Falls back to the newer saved data when no current data is stored.
        DeviceSaveData d = CarDataModel.getSharedInstance().getCurrentlySavedData();
        if (d == null)
            d = CarDataModel.getSharedInstance().getNewerSavedData();

        // minReflashVersion returns 0 outside the one app name it checks, so a non-negative build
        // never stops here.
        if (d.getFirmBuildId() < minReflashVersion()) {
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            displayVersionError();
            return;
        }

        // Type 2 needs the device to report compile feature 2; without it only a dialog is shown
        // and no HUD is opened.
        if (currentReflash.getReflashType() == 2) {
            if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().hasCompileFeature(2)) {
                AppLogging.log(16, 1, "Outdated firmware warning");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_module), null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), (view) -> {
                    AppLogging.log(16, 1, "Pressed OK");
                });
                dialog.create();
                return;
            }

            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            // The reply to this query arrives in notifyListener as request 58 and is checked by
            // validateLicenseVersion.
            GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
        } else {
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            downloadDiffFile();
        }
    }

    /**
     * Resets the retry count and offset, then requests the diff file. reflashType must be set
     * before the request because the reply handler reads it to choose the diff path.
     */
    private void downloadDiffFile() {
        reflashType = UploadStep.DIFF;
        retryCount = 0;
        currentOffset = 0;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filename", currentReflash.getFilename());
        params.put("type", String.valueOf(currentReflash.getReflashType()));
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));

        GapProtocolModel.getSingleton().setTitleString(getString(R.string.downloading_string));
        // The HUD shows download progress out of 100, and notifyWebProgress updates it while the
        // file arrives.
        GapProtocolModel.getSingleton().setTotalProgress(100);
        GapProtocolModel.getSingleton().setProgress(0);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(5);

        WebDataModel.getSharedInstance().requestCommand("appLiveReflashGetFile", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Requests license file <licenseId>.pak with type "3" through the same command as the diff;
     * reflashType LICENSE sends the reply to the license path.
     */
    private void downloadLicenseFile() {
        reflashType = UploadStep.LICENSE;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("filename", String.format(Locale.CANADA, "%d.pak", currentReflash.getLicenseId()));
        params.put("type", "3");
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));

        GapProtocolModel.getSingleton().setTitleString(getString(R.string.downloading_string));
        GapProtocolModel.getSingleton().setTotalProgress(100);
        GapProtocolModel.getSingleton().setProgress(0);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(5);

        WebDataModel.getSharedInstance().requestCommand("appLiveReflashGetFile", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Uploads a stored license file without its leading version byte, so a 1025-byte file sends
     * 1024 bytes. The same rollback and checksum rules apply as for the diff.
     */
    private void writeLicenseFile(ExtraFileData file) {
        byte[] data = GlobalFunctions.openFileAsBytes(file.getFile());

        // The first byte of a stored license file holds its version
        reflashType = UploadStep.LICENSE;
        currentOffset = 0;
        currentBlockSize = 0;
        currentFileLength = data.length - 1;
        fileData = Arrays.copyOfRange(data, 1, data.length);

        writeNextFileBlock();
    }

    /**
     * Device replies drive the upload. Request 42 decides whether the last block counts: only
     * query state 3 with last error 1 keeps it. Otherwise the block size is zeroed and the sums
     * are restored, so the same block is rebuilt and resent.
     */
    public void notifyListener(GapQueryData data) {
        if (data.getRequest() == 42) {
            if (data.getQueryState() == 3) {
                if (GapProtocolModel.getSingleton().getLastError() != 1) {
                    currentBlockSize = 0;
                    sum = previousSum;
                    currentTotal = previousTotal;
                    retryCount++;
                } else {
                    retryCount = 0;
                }

                writeNextFileBlock();
            } else {
                currentBlockSize = 0;
                sum = previousSum;
                currentTotal = previousTotal;
                retryCount++;

                writeNextFileBlock();
            }
        }

        // Query state 6 from any request ends a debug session started after the diff upload and
        // saves its log.
        if (data.getQueryState() == 6) {
            if (GapProtocolModel.isDebugMode()) {
                GapProtocolModel.toggleDebugMode(0);
                BluetoothControlModel.getSharedInstance().saveDebugLog(true, false, true, "Reflash Log");
            }
        }

        // A state-3 reply to request 57 leads to a fresh license version query; any other state
        // ends in the version error.
        if (data.getRequest() == 57) {
            if (data.getQueryState() != 3) {
                displayVersionError();
            } else {
                GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
            }
        }

        if (data.getRequest() == 58) {
            if (data.getQueryState() == 3) {
                validateLicenseVersion();
            } else {
                displayVersionError();
            }
        }
    }

    /**
     * While blocks are written, the HUD progress is currentOffset as a percentage of the file
     * length, e.g. offset 1024 of 4096 gives 25. It is only updated while a HUD listener exists
     * and progress has not passed 100.
     */
    public void notifyBluetooth(BluetoothEvent event) {
        if (event == BluetoothEvent.WRITE_PROGRESS) {
            if (GapProtocolModel.getSingleton().getResponseListener() != null && GapProtocolModel.getSingleton().getProgress() <= 100) {
                GapProtocolModel.getSingleton().setProgress(currentOffset * 100.0f / currentFileLength);
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(4);
            }
        }

        // When a new process is announced, the chosen reflash's license id, name and id are added
        // to the debug log that writeNextFileBlock has just cleared.
        if (event == BluetoothEvent.NEW_PROCESS) {
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "License ID: %d", currentReflash.getLicenseId()));
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "Reflash Name: %s", currentReflash.getFriendlyName()));
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "Reflash ID: %d", currentReflash.getTheId()));
        }
    }

    public void notifyCar(CarEvent event) {
    }

    /**
     * Downloads of unknown length (expected length -1) leave the HUD progress untouched.
     */
    public void notifyWebProgress(WebRequestData data) {
        if (data.getExpectedLength() == -1) return;

        float current = data.getProgress();

        if (GapProtocolModel.getSingleton().getResponseListener() != null) {
            GapProtocolModel.getSingleton().setProgress(current);
            GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(4);
        }
    }

    /**
     * Advances past the last block and sends the next one, or finishes the step when the offset
     * reaches the file length. Each call sends at most one block; the next call comes from the
     * request-42 reply in notifyListener.
     */
    private void writeNextFileBlock() {
        if (retryCount == 5) {
            displayWriteError();
            return;
        }

        // After a failed write, currentBlockSize is 0, so the offset stays put and the same block
        // is resent.
        currentOffset += currentBlockSize;

        GapProtocolModel.getSingleton().setProgress(currentOffset * 100.0f / currentFileLength);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(4);
        GapProtocolModel.getSingleton().setTitleString(String.format(Locale.CANADA, "%s", getResources().getString(R.string.uploading_string)));

        if (currentOffset < currentFileLength) {
            // The block is followed by 2 bytes that are only a checksum when this block closes a
            // 2048-byte run or ends the file; otherwise they are simply the next block's first
            // bytes. For example, a 2352-byte file at offset 2050 gets 300 payload bytes, and 2050
            // + 300 + 2 equals the length.
            currentBlockSize = Math.min(currentFileLength - currentOffset - 2, 512);

            byte[] data = Arrays.copyOfRange(fileData, currentOffset, currentOffset + currentBlockSize + 2);
            // Block index sent with the data, by integer division: offset 2050 gives 4.
            int diff = currentOffset / 512;
            // Saves the sums before this block so a rejected write can restore them.
            previousSum = sum;
            previousTotal = currentTotal;

            for (int i = 0; i < currentBlockSize; i++) {
                sum += data[i] & 0xff;
                currentTotal++;
            }

            // Here a block carries no checksum: only currentBlockSize bytes are sent, and the
            // offset advances by that much.
            if (currentTotal != 2048 && (currentOffset + currentBlockSize + 2) != currentFileLength) {
                GapProtocolModel.sendSDData(data, currentBlockSize, diff, reflashType == UploadStep.DIFF ? 41 : 43, this);
            } else {
                // Every 2048 bytes, and at the end of the file, the block is followed by a little-endian 16-bit checksum
                int checksum = (data[currentBlockSize] & 0xff) | ((data[currentBlockSize + 1] & 0xff) << 8);

                // A 16-bit sum is compared, so bytes adding up to 65536 count as 0.
                sum &= 0xffff;

                if ((sum & 0xffff) != checksum) {
                    // A bad license checksum deletes the cached file and queries the version
                    // again, so validateLicenseVersion finds no file and downloads a new copy. A
                    // bad diff checksum sends notification 8 instead.
                    if (reflashType == UploadStep.LICENSE) {
                        String temp = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
                        ExtraFileData f = new ExtraFileData(temp, "Licenses");

                        f.getFile().delete();

                        GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
                        return;
                    } else {
                        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(8);
                        return;
                    }
                }

                GapProtocolModel.sendSDData(data, currentBlockSize, diff, reflashType == UploadStep.DIFF ? 41 : 43, this);
                // The 2 checksum bytes are skipped on the next advance, and the counters restart
                // for the next 2048-byte run. For example, after 4 blocks of 512 at offsets 0 to
                // 1536, the next block starts at 2050.
                currentBlockSize += 2;
                sum = 0;
                currentTotal = 0;
            }
        } else {
            // After the diff, the debug log is cleared and NEW_PROCESS logs the reflash details,
            // then debug mode is enabled for the task. After a license, its version is sent to the
            // device instead.
            if (reflashType == UploadStep.DIFF) {
                if (GapProtocolModel.getStaticResponseListener() != null)
                    GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);

                BluetoothControlModel.getSharedInstance().clearDebugLog();
                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEW_PROCESS);
                GapProtocolModel.toggleDebugMode(1);
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                GapProtocolModel.executeTask('\u00e5', (char) 0xff, false, this);
            } else {
                GapProtocolModel.sendLicenseVersion(currentReflash.getLicenseVersion(), currentReflash.getLicenseIndex(), this);
            }
        }
    }

    /**
     * Rebuilds the toolbar from scratch on each call, with the refresh button always present and
     * the reflash button only when an entry is selected. The weighted empty views space the
     * buttons out.
     */
    private void setToolbarButtons() {
        toolbar.removeAllButtons();
        toolbar.setVisibility(View.VISIBLE);

        View v1 = new View(getBaseActivity());
        View v2 = new View(getBaseActivity());
        View v3 = new View(getBaseActivity());

        v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
        v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
        v3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

        int refreshImage = R.drawable.ic_action_refresh;
        if (GlobalFunctions.useLightDisplayMode())
            refreshImage = R.drawable.ic_action_refresh_light;

        Button refreshButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), refreshImage);

        toolbar.addView(v1);
        toolbar.addImageButton(refreshButton, GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32));
        toolbar.addView(v2);

        refreshButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(16, 1, "Pressed Reload");
                // Reload repeats the list request, which clears and refills the list on a valid
                // reply.
                checkInternet();
            }
        });

        if (currentReflash != null) {
            Button addLaneButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.reflash_action), ButtonStyle.TEXT);

            addLaneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(16, 1, "Pressed reflash");
                    reflashChosen();
                }
            });

            toolbar.addButton(addLaneButton);

            toolbar.addView(v3);
        }
    }

    private void displayWriteError() {
        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_write_error_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
            }
        });
    }

    private void displayVersionError() {
        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_bad_version_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
            }
        });
    }

    /**
     * Resets the mismatch count so a later reflash attempt starts again at 0.
     */
    private void displayLicenseError() {
        retryLicenseCount = 0;

        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_invalid_license_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
            }
        });
    }

    /**
     * Compares the license version last stored in CarDataModel with the one the chosen reflash
     * needs. On a mismatch it reuses the cached license when its first byte holds the needed
     * version, or downloads a new one otherwise, until the fifth mismatch. On a match it moves on
     * to the diff download.
     */
    private void validateLicenseVersion() {
        if (CarDataModel.getSharedInstance().currentReflashLicenseVersion != currentReflash.getLicenseVersion()) {
            retryLicenseCount++;

            if (retryLicenseCount < 5) {
                String temp = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
                ExtraFileData f = new ExtraFileData(temp, "Licenses");

                if (f.getFile().exists()) {
                    byte[] licenseData = GlobalFunctions.openFileAsBytes(f.getFile());
                    if ((licenseData[0] & 0xff) != currentReflash.getLicenseVersion())
                        downloadLicenseFile();
                    else
                        writeLicenseFile(f);
                } else {
                    downloadLicenseFile();
                }
            } else {
                displayLicenseError();
            }

            return;
        }

        // The license check passed, so the diff upload starts with a fresh retry count.
        retryCount = 0;
        downloadDiffFile();
    }

    /**
     * Returns build 588 as the minimum for the one app name compared here; any other app gets 0.
     */
    private int minReflashVersion() {
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
            return 588;

        return 0;
    }

    /**
     * Rows are built straight from the outer reflashes list; getItem and getItemId return
     * placeholders, and the click listener indexes the list itself.
     */
    private class ReflashLiveReflashesAdapter extends BaseAdapter {
        private final Context ctx;

        public ReflashLiveReflashesAdapter(Context context) {
            ctx = context;
            // onCreateView replaces this list right after the adapter is built; getCount still
            // sees the new one because it reads the outer field.
            reflashes = new ArrayList<LiveReflashData>();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return (getCount() == 0);
        }

        @Override
        public int getCount() {
            return reflashes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row holds a weighted label with a 20 dip left margin, wrapped by
                // createTableDecorator.
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(getActivity());
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));

                TextView textView = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);

                LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                temp.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                textView.setLayoutParams(temp);

                ImageView arrow = new ImageView(getActivity());
                if (!GlobalFunctions.useLightDisplayMode())
                    arrow.setImageResource(R.drawable.ic_action_next_item);
                else
                    arrow.setImageResource(R.drawable.ic_action_next_item_light);
                temp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                temp.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 11), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                arrow.setLayoutParams(temp);

                layout.addView(textView);

                convertView = GlobalFunctions.createTableDecorator(ctx, layout);
            }

            // The decorator is updated for every row, new or recycled, because its look depends on
            // the row's position and the count.
            GlobalFunctions.updateLineDecorator(ctx, ((LinearLayout) convertView), position, getCount());

            LiveReflashData data = reflashes.get(position);

            ((TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(0)).setText(data.getFriendlyName());

            // The label is reached as child 0 of child 1 of the decorated row, so this path
            // depends on createTableDecorator placing the row layout at index 1.
            return convertView;
        }

        /**
         * Observers are never kept, which is why notifyWeb calls invalidateViews after changing
         * the list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }
    }
}
