/*
 * Runs the loading sequence after a tool connects: it fetches user and tool data from the web,
 * queries the tool through the protocol layer, downloads and parses the firmware, menu, ECU, value
 * and language files, can resolve each ECU's assembly by reading identifiers from it, and then
 * finalizes the car data. The sequence is a state machine keyed by currentStep. loadAllData starts
 * the request for the current step and returns. The callbacks notifyWeb, notifyListener, notifyCar
 * and notifyBluetooth set the next step and call loadAllData again. The singleton models hold the
 * data, and the delegate receives progress, dialogs and completion.
 */
package com.valvirex.iidcontrolbase.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.routine.JobSession;
import com.valvirex.iidcontrolbase.gui.web.RawWebAsyncObject;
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
import com.valvirex.iidcontrolbase.xml.AlternatePNParser;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;
import com.valvirex.iidcontrolbase.xml.EcuInfoTextFileParser;
import com.valvirex.iidcontrolbase.xml.EcuValuesXMLParser;
import com.valvirex.iidcontrolbase.xml.FileListXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The same instance is registered with three models through addListeners and is also passed as the
 * callback of individual web and protocol requests, so broadcast events and per-request replies
 * both reach the notify methods below.
 */
public class FileLoadingManager implements FileLoadingInterface,
        WebDataListener,
        GapProtocolListener,
        CarDataListener,
        BluetoothDataListener,
        WebDataDownloadListener, ForgetPasswordListener {
    /**
     * Receives every progress update, dialog request and completion call. loadAllData dereferences
     * it without a check, so setDelegate must be called before loadFiles or resolveEcu.
     */
    private FileLoadingInterface delegate;
    /**
     * Progress counters. notifyCar adds one to currentValue for each *_ADDED event, and a failed
     * LV, IO or CCF query pushes currentValue / currentTotal * 100 to the progress bar.
     */
    private float currentTotal;
    private float currentValue;

    /**
     * Gates loadAllData and the listener add and remove methods. loadFiles and resolveEcu set it;
     * the exit step, the end of resolve mode and cancelLoading clear it.
     */
    private boolean isLoading = false;
    /**
     * Holds one of the LOADING_STEP_* values. It picks the switch case in loadAllData, and the
     * callbacks compare it with each reply so that a reply is acted on only for the step that
     * asked for it.
     */
    private int currentStep;

    /**
     * Set when the tool-mode reply reports mode 5. The file steps still run, but ECU_FITTED asks
     * for the tool mode again (request 29) before it queries fitted ECUs, and that reply clears
     * the flag.
     */
    private boolean deferRoutine = false;

    /**
     * The numeric values do not follow the run order; the order comes from the switch layout and
     * the setCurrentStep calls. Several constants also serve as row ids for
     * delegate.newStateForStep, one row after the step being loaded: ECUS marks row LV, LV marks
     * rows IO and CCF, CCF marks row ECUS, and LANG_MENU marks row FILE_VERSIONS.
     */
    private final static int LOADING_STEP_MENU = 0;
    private final static int LOADING_STEP_LV = 1;
    private final static int LOADING_STEP_IO = 2;
    private final static int LOADING_STEP_CCF = 3;
    private final static int LOADING_STEP_ECUS = 4;
    private final static int LOADING_STEP_REFLASH = 5;
    private final static int LOADING_STEP_FILE_VERSIONS = 6;
    private final static int LOADING_STEP_ECU_FITTED = 7;
    private final static int LOADING_STEP_FINALIZE_UPLOAD = 8;
    public final static int LOADING_STEP_EXIT_LOADING = 9;
    private final static int LOADING_STEP_LANG_MENU = 10;
    private final static int LOADING_STEP_MENU_FITTED = 11;

    /**
     * The entry point of resolveEcu. It is also reached from the request 16 reply when pathfinder
     * resolution applies.
     */
    private final static int LOADING_STEP_ECU_ASSEMBLIES = 22;

    public final static int LOADING_STEP_TOOL_MODE = 12;
    public final static int LOADING_STEP_USER_INFO = 15;
    public final static int LOADING_STEP_FIRM_DATA = 13;
    private final static int LOADING_STEP_REFLASH_INFO = 14;

    private final static int LOADING_STEP_EXTRA_CCF = 16;
    private final static int LOADING_STEP_EXTRA_MENU = 17;
    private final static int LOADING_STEP_EXTRA_LV = 18;

    public final static int LOADING_STEP_LIVE_FLASH_PACKS = 19;
    public final static int LOADING_STEP_LIVE_FLASH_PACK_DOWNLOAD = 20;

    private final static int LOADING_STEP_ACTIVATION_CODE = 21;

    private final static int LOADING_STEP_ONLINE_TOOL_FLAGS = 23;

    /**
     * Set when the tool-mode reply reports a mode the sequence does not accept. loadAllData then
     * only shows the invalid-state alert and leaves isLoading set.
     */
    private final static int LOADING_STEP_INVALID_STATE = 24;


    /**
     * Starts idle. delegate stays null until setDelegate.
     */
    public FileLoadingManager()
    {
        isLoading = false;
        deferRoutine = false;
    }

    /**
     * ECU position used by loadAllEcu. It is compared with getTotalDataForIndex(1) to detect the
     * end of the per-ECU LV, IO and CCF requests.
     */
    public int currentEcuIndex;

    /**
     * Queue of hexadecimal DID strings still to be read from the selected ECU. The next request
     * reads the head, and the reply handler stores the value and removes the head.
     */
    private ArrayList<String> currentDIDs;
    /**
     * The phase of the assembly scan for the current ECU: F112, then F113, then hardware DIDs,
     * then other DIDs. It goes back to F112 each time an ECU is resolved or rejected.
     */
    private int currentAssemblyScanStep;
    private final static int ASSEMBLY_STEP_F112 = 0;
    private final static int ASSEMBLY_STEP_F113 = 1;
    private final static int ASSEMBLY_STEP_HARDWARE = 2;
    private final static int ASSEMBLY_STEP_OTHERS_DID = 3;

    /**
     * Must precede any loading call, because loadAllData and the callbacks use the delegate
     * without a null check.
     */
    public void setDelegate(FileLoadingInterface delegate)
    {
        this.delegate = delegate;
    }

    public boolean isLoading() {
        return isLoading;
    }

    private int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * Starts a full load only while getMenuLoaded() is below 2. The exit step sets 2 after
     * finalizing, so a call after a completed load just calls finishLoading. The first step is
     * user info when web authentication is configured and tool mode otherwise.
     */
    public void loadFiles() {
        if(CarDataModel.getSharedInstance().getMenuLoaded() < 2) {
            // The value -1 tells the ECU_ASSEMBLIES case to set up the scan (cache check or CCF
            // load) the first time it runs.
            currentIndex = -1;
            if(GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
                setCurrentStep(LOADING_STEP_USER_INFO);
            }
            else
            {
                setCurrentStep(LOADING_STEP_TOOL_MODE);
            }

            // The extra steps take files from the head of this shared list and loop while it is
            // non-empty, so leftovers from an earlier run would be downloaded again.
            CarDataModel.getSharedInstance().getExtraFiles().clear();
            isLoading = true;
            // Resetting these flags keeps the exit step from waiting on user-info state from an
            // earlier run, and limits the assembly upload to edits made during this run.
            this.isLoadingUserInfo = false;
            this.hasLoadedUserInfo = false;
            this.hasEditedAssemblyResolution = false;
            loadAllData();
        }
        else
        {
            delegate.finishLoading();
        }
    }

    /**
     * Position of the ECU being scanned in CarDataModel's ECU list, or -1 before the scan is set
     * up.
     */
    private int currentIndex = -1;
    /**
     * When true, the scan covers only currentIndex up to maxResolveIndex (exclusive), reads
     * identifiers even when a cached assembly exists, and ends loading as soon as the range is
     * done without running the later steps.
     */
    private boolean resolveEcusMode = false;

    /**
     * Resolves one ECU, or with null resolves the block given by getEcuOffset and getEcuCount. For
     * example, offset 4 and count 3 scan indices 4, 5 and 6 and stop at 7. Each ECU in range is
     * cleaned in the database first, and loadAllData then starts directly at ECU_ASSEMBLIES.
     */
    public void resolveEcu(EcuData ecu) {
        resolveEcusMode = true;
        this.isLoading = true;
        if(ecu != null)
        {
            SQLDataModel.cleanupEcu(ecu);
            // The ECU's position in the shared list gives a one-element range: index i gives the
            // range from i to i + 1.
            this.currentIndex = CarDataModel.getSharedInstance().getEcus().indexOf(ecu);
            this.maxResolveIndex = currentIndex+1;
        }
        else
        {
            this.currentIndex = CarDataModel.getSharedInstance().getEcuOffset();
            this.maxResolveIndex = currentIndex + CarDataModel.getSharedInstance().getEcuCount();
            for(int index = this.currentIndex;index < this.maxResolveIndex;index++)
            {
                EcuData tmpEcu = CarDataModel.getSharedInstance().getEcus().get(index);
                SQLDataModel.cleanupEcu(tmpEcu);
            }
        }
        // Set directly, without setCurrentStep, so the entry skips every earlier step.
        currentStep = LOADING_STEP_ECU_ASSEMBLIES;
        loadAllData();
    }

    /**
     * Registers only while idle. The contains check on CarDataModel's list keeps the instance from
     * being added twice to all three models.
     */
    public void addListeners() {
        if(!isLoading()) {
            if(!CarDataModel.getSharedInstance().getListeners().contains(this)) {
                WebDataModel.getSharedInstance().addDownloadListener(this);
                CarDataModel.getSharedInstance().addListener(this);
                BluetoothControlModel.getSharedInstance().addListener(this);
            }
        }
    }
    /**
     * Does nothing while isLoading is true. The exit paths therefore clear isLoading before they
     * call this.
     */
    public void removeListeners() {
        if(!isLoading()) {
            WebDataModel.getSharedInstance().removeDownloadListener(this);
            CarDataModel.getSharedInstance().removeListener(this);
            BluetoothControlModel.getSharedInstance().removeListener(this);
        }
    }

    /**
     * The exit step returns early while a user-info request started here has not been answered.
     * notifyWeb sets hasLoadedUserInfo on the comment-list reply or failure and calls loadAllData
     * again if the step is already EXIT_LOADING.
     */
    private boolean isLoadingUserInfo;
    private boolean hasLoadedUserInfo;
    /**
     * Set whenever the assembly map gains or changes an entry. It triggers one
     * uploadAssemblyResolution call, which clears it.
     */
    private boolean hasEditedAssemblyResolution;
    /**
     * Runs the current step. Each case either starts one asynchronous request and returns, or does
     * local work, sets the next step and continues into the next case. Completion arrives through
     * the notify callbacks, which set the following step and call this again.
     */
    public void loadAllData()
    {
        // The delegate can block all progress by returning false here; the sequence then stays at
        // its current step until it is called again.
        if(!this.delegate.createAlertDialog_NameVehicle())
        {
            return;
        }
        if(!isLoading)
        {
            return;
        }

        // Read once per call. FIRM_DATA, MENU, ECUS, LV, CCF and LANG_MENU build their file
        // requests from its file and build ids, and only FIRM_DATA checks it for null.
        DeviceSaveData savedData = CarDataModel.getSharedInstance().getNewerSavedData();

        // Reset on every entry; the step that runs then sets its own value.
        delegate.setProgressBarValue(3.0f);

        delegate.setProgressBarLabel(GlobalFunctions.appContext.getResources().getString(R.string.loading));

        // Steps deliberately fall through into the next step of the sequence
        switch(getCurrentStep())
        {
            case LOADING_STEP_USER_INFO:
            {
            // Takes the first branch when the tool is not in bootloader and either a user is known
            // (uid not -1) or tool validation is not enforced and the car serial is 0. Otherwise
            // the else branch waits for user data before anything else runs.
            if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") &&
                    (WebDataModel.getSharedInstance().getUser().getUid() != -1 || (!GlobalFunctions.customSettings.ENFORCES_TOOL_VALIDATION() &&
                            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCarSerial() == 0)))
            {
                // A blocking refresh is done when a user reload is flagged, the tool is reported
                // stolen, or the tool is locked while its bound state is not 1.
                if(WebDataModel.getSharedInstance().isReloadUser() ||
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isStolen() ||
                        (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isToolIsLocked() &&
                                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() != 1)) {
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "User Data");
                    // With the flag false, a comment-list reply in notifyWeb restarts the sequence
                    // at TOOL_MODE.
                    this.nonBlockingToolUpdate = false;
                    this.isLoadingUserInfo = true;
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(),
                            device.getCarSerial(), device.getDevSerial(),
                            this);
                    return;
                }
                else
                {
                    if(WebDataModel.getSharedInstance().getUser().getUid() != -1 ||
                            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCarSerial() == 0)
                    {
                        // Stored bound states -1 and -2 reopen the registration and
                        // code-confirmation flows, and -3 with a known user outside demo mode asks
                        // for authentication mode 0. Each of these stops loading here.
                        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -1)
                        {
                            delegate.setRetryingRegistration(true);
                            delegate.askRegistration(true);
                            return;
                        }
                        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -2)
                        {
                            delegate.setRetryingCodeConfirmation(true);
                            delegate.askCodeConfirmation(true);
                            return;
                        }
                        if(WebDataModel.getSharedInstance().getUser().getUid() != -1 &&
                                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -3 &&
                                !BluetoothControlModel.getSharedInstance().isUsingDemoMode())
                        {
                            delegate.requestAuthWithMode(0);
                            return;
                        }
                    }
                    // Non-blocking path: user data is requested and the switch goes straight on to
                    // TOOL_MODE. The reply only calls loadAllData again if the step has reached
                    // EXIT_LOADING by then, and that step waits for hasLoadedUserInfo.
                    this.nonBlockingToolUpdate = true;
                    isLoadingUserInfo = true;
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(),
                            device.getCarSerial(), device.getDevSerial(),
                            this);
                    setCurrentStep(LOADING_STEP_TOOL_MODE);
                }
            }
            else
            {
                AppLogging.log(AppLogging.LOG_LOADING, 1, "User Data");
                this.nonBlockingToolUpdate = false;
                this.isLoadingUserInfo = true;
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getUnalteredVin(),
                        device.getCarSerial(), device.getDevSerial(),
                        this);
                return;
            }
            }
            case LOADING_STEP_TOOL_MODE:
                // A bootloader tool skips the tool-mode query and goes on to FILE_VERSIONS.
                if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ")) {
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "Tool mode");
                    // Request 30 is sent with no listener. Only the reply to request 29 is
                    // handled, in notifyListener while the step is TOOL_MODE.
                    GapProtocolModel.request(30, null);
                    GapProtocolModel.request(29, this);
                    return;
                }
                else
                {
                    setCurrentStep(LOADING_STEP_FILE_VERSIONS);
                }
            case LOADING_STEP_FILE_VERSIONS:
            {
                AppLogging.log(AppLogging.LOG_LOADING, 1, "File versions");
                // The reply, handled in notifyListener, moves on to FIRM_DATA unless the firmware
                // version check raises a dialog.
                GapProtocolModel.request(21, this);
                return;
            }
            case LOADING_STEP_FIRM_DATA:
            {
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Firm Data");
                // With no saved data there are no file ids to request, so loading stops with the
                // error dialog.
                if(savedData == null)
                {
                    delegate.createAlertDialog_LoadingError();
                    return;
                }
                // notifyWeb parses the reply with the "firm" parser and moves on to MENU. A
                // request 36 reply at this step also moves on to MENU.
                ExtraFileData extra = new ExtraFileData(savedData.getFirmFileId(), savedData.getFirmBuildId(), ExtraFileData.FILE_TYPE_FIRMWARE);
                WebDataModel.getSharedInstance().requestDataForFile(extra, this);
                delegate.setProgressBarValue(5);
                return;
            }
            case LOADING_STEP_MENU:
            {
                delegate.newStateForStep(LOADING_STEP_MENU, 1);
                // notifyWeb treats a file of type 17 as a database build and any other as menu
                // XML. It then goes to EXTRA_MENU if extra files are queued and to ECUS otherwise.
                ExtraFileData file = new ExtraFileData(savedData.getMenuFileId(), savedData.getMenuBuildId(), ExtraFileData.FILE_TYPE_MENU);
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Menu Data " + file.getName());
                WebDataModel.getSharedInstance().requestDataForFile(file, this);
                delegate.setProgressBarValue(10);
                return;
            }
            case LOADING_STEP_ECUS:
            {
                delegate.newStateForStep(LOADING_STEP_LV, 1);
                // Parsed with the "ecu" parser; on success the step moves on to LV.
                ExtraFileData file = new ExtraFileData(savedData.getFaultFileId(), savedData.getFaultBuildId(), ExtraFileData.FILE_TYPE_ECUS);
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Ecu Data " + file.getName());
                WebDataModel.getSharedInstance().requestDataForFile(file, this);
                delegate.setProgressBarValue(30);
                return;
            }
            case LOADING_STEP_LV:
            {
                delegate.newStateForStep(LOADING_STEP_IO, 1);
                delegate.newStateForStep(LOADING_STEP_CCF, 1);
                // notifyWeb parses a file of type 4 as a file list and any other as LV_IO values.
                // Either can queue extra files that EXTRA_LV then downloads.
                ExtraFileData file = new ExtraFileData(savedData.getLVFileId(), savedData.getLVBuildId(), ExtraFileData.FILE_TYPE_VALUES);
                AppLogging.log(AppLogging.LOG_LOADING, 1, "LV Data " + file.getName());
                WebDataModel.getSharedInstance().requestDataForFile(file, this);
                delegate.setProgressBarValue(40);
                return;
            }
            case LOADING_STEP_EXTRA_LV:
            {
                // The label shows how many extra files are left. get(0) needs a non-empty list,
                // and notifyWeb selects this step only when files remain.
                delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra LV Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
                WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
                delegate.setProgressBarValue(50);
                return;
            }
            case LOADING_STEP_CCF:
            {
                // If building or sending the request throws, the stack trace is printed and
                // control continues into EXTRA_CCF, and after a further exception into LANG_MENU.
                try {
                    delegate.newStateForStep(LOADING_STEP_ECUS, 1);
                    ExtraFileData file = new ExtraFileData(savedData.getCCFFileId(), savedData.getCCFBuildId(), ExtraFileData.FILE_TYPE_VALUES);
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "CCF Data " + file.getName());
                    WebDataModel.getSharedInstance().requestDataForFile(file, this);
                    delegate.setProgressBarValue(60);
                    return;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            case LOADING_STEP_EXTRA_CCF:
            {
                try {
                    // Requests the head of the extra list; notifyWeb removes it after a successful
                    // parse.
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra CCF Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
                    WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
                    delegate.setProgressBarValue(70);
                    return;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            case LOADING_STEP_LANG_MENU:
            {
                delegate.newStateForStep(LOADING_STEP_FILE_VERSIONS, 1);
                // Uses the menu file and build ids with the localized language name. The reply is
                // parsed by the "text" parser into the menu text dictionary that notifyWeb selects
                // just before.
                ExtraFileData file = new ExtraFileData(savedData.getMenuFileId(), savedData.getMenuBuildId(), GlobalFunctions.appContext.getResources().getString(R.string.loading_lang), ExtraFileData.FILE_TYPE_LANGUAGE);
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Lang Menu Data " + file.getName());
                WebDataModel.getSharedInstance().requestDataForFile(file, this);
                delegate.setProgressBarValue(80);
                return;
            }
            case LOADING_STEP_EXTRA_MENU:
            {
                // Progress is 20 here, between the menu (10) and ECU (30) values.
                delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra Menu Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
                WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
                delegate.setProgressBarValue(20);
                return;
            }
            case LOADING_STEP_REFLASH:
            {
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Reflash Data");
                delegate.newStateForStep(LOADING_STEP_REFLASH, 1);
                // The queued main reflash files move to the extra list and the main list is
                // emptied, so REFLASH_INFO can add back only the files whose names match the
                // vehicle platform.
                for (ExtraFileData file : CarDataModel.getSharedInstance().getMainReflashFiles()) {
                    CarDataModel.getSharedInstance().getExtraFiles().add(file);
                }
                CarDataModel.getSharedInstance().getMainReflashFiles().clear();
                // Set before the bundled files are parsed because the case continues straight into
                // REFLASH_INFO, which downloads the head of the list.
                setCurrentStep(LOADING_STEP_REFLASH_INFO);

                // The bundled rule, VIN variant and alternate part number files are parsed
                // locally. A failure is only logged and does not stop loading.
                String data = GlobalFunctions.getFileAsString("reflash_rules.xml");
                GapXMLParser parser = GapXMLParser.createParser("rule");
                if (!parser.parseXML(data)) {
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "fail during parse of file: " + "reflash_rules.xml");
                }

                String vinData = GlobalFunctions.getFileAsString("vin_variants.xml");
                GapXMLParser parserObj = GapXMLParser.createParser("vinManifest");
                if(!parserObj.parseXML(vinData)) {
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "fail during parse of file: " + "vin_variants.xml");
                }

                String alternatePartNumberData = GlobalFunctions.getFileAsString("alternate_comp_names.txt");
                AlternatePNParser alternatePNParser = new AlternatePNParser();
                alternatePNParser.parseFile(alternatePartNumberData);

                delegate.setProgressBarValue(100);
            }
            case LOADING_STEP_REFLASH_INFO:
            {
                // get(0) needs a non-empty list. REFLASH is chosen only when main reflash files
                // exist, and notifyWeb returns to this step only while files remain.
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Reflash Info Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
                delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
                WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
                delegate.setProgressBarValue(100);
                return;
            }
            case LOADING_STEP_FINALIZE_UPLOAD:
            {
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Finalize menu data");
                // Sets the menu names from the loaded data and saves known devices, then continues
                // into the tool flag upload.
                CarDataModel.getSharedInstance().setMenuNames();
                BluetoothControlModel.getSharedInstance().saveKnownDevices();

                delegate.setProgressBarValue(100);
                setCurrentStep(LOADING_STEP_ONLINE_TOOL_FLAGS);
            }
            case LOADING_STEP_ONLINE_TOOL_FLAGS:
            {
                // Runs only when compiled feature bit 0x10 is set. The upload list is built once
                // from user flags and tool flags that have a non-empty hash, and becomes null if
                // none qualify.
                if((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCompiledFeatures() & 0x10) > 0) {
                    if (this.toolFlagsToUpload == null) {
                        this.toolFlagsToUpload = new ArrayList<UserFlagData>();
                        for (UserFlagData flag : WebDataModel.getSharedInstance().getUser().getUserFlags().values()) {
                            if (flag.getValueHash().length() != 0) {
                                this.toolFlagsToUpload.add(flag);
                            }
                        }
                        for (UserFlagData flag : BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolFlags().values()) {
                            if (flag.getValueHash().length() != 0) {
                                this.toolFlagsToUpload.add(flag);
                            }

                        }

                        // Becomes null so that the check below moves straight on to ECU_FITTED.
                        if (this.toolFlagsToUpload.size() == 0) {
                            this.toolFlagsToUpload = null;
                        }
                    }

                    // One flag is sent per pass. Each request 60 reply removes the head and calls
                    // loadAllData again. For example, two user flags and one tool flag give three
                    // sends; on the fourth pass the list is empty and the step moves on.
                    if(this.toolFlagsToUpload != null) {
                        if (this.toolFlagsToUpload.size() > 0) {
                            UserFlagData flag = this.toolFlagsToUpload.get(0);
                            GapProtocolModel.sendToolFlag(flag, this);
                            return;
                        } else {
                            // The list is reset to null so that a later load rebuilds it.
                            setCurrentStep(LOADING_STEP_ECU_FITTED);
                            this.toolFlagsToUpload = null;
                        }
                    }
                    else
                    {
                        setCurrentStep(LOADING_STEP_ECU_FITTED);
                    }
                }
                else
                {
                    setCurrentStep(LOADING_STEP_ECU_FITTED);
                }
            }
            case LOADING_STEP_ECU_FITTED:
            {
                // Skipped for a bootloader tool or when the menu is loaded offline (state 1).
                if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") &&
                        CarDataModel.getSharedInstance().getMenuLoaded() != 1)
                {
                    // Asks for the tool mode again. With deferRoutine set, the reply handler sends
                    // recovery and opens the task dialog for mode 5, returns here for mode 0, and
                    // otherwise sets the invalid state.
                    if(deferRoutine)
                    {
                        currentStep = LOADING_STEP_TOOL_MODE;
                        GapProtocolModel.request(29, this);
                        return;
                    }
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "Ecu Fitted");
                    // The request 16 reply chooses ECU_ASSEMBLIES or MENU_FITTED from the feature
                    // bit and the vehicle year.
                    GapProtocolModel.request(16, this);
                    delegate.setProgressBarValue(100);
                    return;
                }
                // Continues into the assembly case, whose body is skipped because the step is no
                // longer ECU_ASSEMBLIES.
                setCurrentStep(LOADING_STEP_MENU_FITTED);
            }
            case LOADING_STEP_ECU_ASSEMBLIES:
            {
                // When reached by fall-through from ECU_FITTED the step is MENU_FITTED, so the
                // scan runs only when ECU_ASSEMBLIES was selected explicitly.
                if(currentStep == LOADING_STEP_ECU_ASSEMBLIES) {
                    boolean loadsCachedEcus = false;
                    // On first entry, if every fitted ECU has a cached assembly, the database load
                    // runs on a background thread and currentIndex is set to the list size so the
                    // loop below does nothing. Otherwise the CCF data loads here and the scan
                    // starts at index 0 in phase F112.
                    if(currentIndex == -1)
                    {
                        if(checkCanBGLoadDB()) {
                            loadsCachedEcus = true;
                            currentIndex = CarDataModel.getSharedInstance().getEcus().size();
                            Thread t = new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the session id changes while the thread runs, the
                                            // full LV list and CCF ECU are replaced with empty
                                            // ones.
                                            int startIndex = CarDataModel.getSharedInstance().getSessionId();
                                            // The database load mode is 0 for the CCF load and 1
                                            // for cache validation; loadEcusFromCache itself
                                            // switches to 2 and 3.
                                            SQLDataModel.setLoadMode(0);
                                            loadCCFDataDB();
                                            SQLDataModel.setLoadMode(1);
                                            loadEcusFromCache();
                                            if(startIndex != CarDataModel.getSharedInstance().getSessionId())
                                            {
                                                CarDataModel.getSharedInstance().setFullLVEcusCopy(new ArrayList<EcuData>());
                                                CarDataModel.getSharedInstance().setFullCCFEcu(new EcuData());
                                            }
                                        }
                                    }
                            );
                            t.start();
                        }
                        else
                        {
                            // Scanning starts from the first ECU; unfitted and cached ECUs are
                            // skipped or loaded inside the loop.
                            currentIndex = 0;
                            currentAssemblyScanStep = ASSEMBLY_STEP_F112;

                            loadCCFDataDB();
                        }

                    }

                    int index = currentIndex;
                    // The loop resumes at currentIndex. Unfitted ECUs get state 3, and ECUs with a
                    // cached assembly are loaded from the database when not in resolve mode. The
                    // first ECU that needs a read sends one request and breaks, so stopping before
                    // the end means a reply is pending.
                    for(;index < CarDataModel.getSharedInstance().getEcus().size();index++) {
                        EcuData ecu = CarDataModel.getSharedInstance().getEcus().get(index);
                        currentIndex = index;
                        if(resolveEcusMode)
                        {
                            if(index == maxResolveIndex)
                            {
                                break;
                            }
                        }
                        if(!ecu.isFitted())
                        {
                            ecu.setValidationState(3);
                            continue;
                        }

                        // The car's assembly map is created if missing, so later puts and the
                        // upload have a map to work with.
                        HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
                        if(map == null)
                        {
                            map = new HashMap<String,String>();
                            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setEcuAssemblies(map);
                        }

                        // The key is the ECU code and network value joined by an underscore. For
                        // example, code "ABS" on network 1 gives "ABS_1". The same key format is
                        // used everywhere the map is read or written.
                        String data = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));
                        if(data != null && !resolveEcusMode)
                        {
                            loadEcuFromAssembly(ecu, data);
                            continue;
                        }

                        // A 3-byte ISO 14229 ReadDataByIdentifier request: service 0x22 followed
                        // by the two-byte identifier F112, F113 or the head of currentDIDs.
                        byte[] value = new byte[3];

                        value[0] = (byte)0x22;
                        if(currentAssemblyScanStep == ASSEMBLY_STEP_F112)
                        {
                            value[1] = (byte)0xf1;
                            value[2] = (byte)0x12;
                        }
                        if(currentAssemblyScanStep == ASSEMBLY_STEP_F113)
                        {
                            value[1] = (byte)0xf1;
                            value[2] = (byte)0x13;
                        }
                        if(currentAssemblyScanStep == ASSEMBLY_STEP_HARDWARE || currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID)
                        {
                            // The DID is parsed from hex and split into high and low bytes. For
                            // example, "F18C" gives 0xF1 and 0x8C.
                            int val = Integer.parseInt(currentDIDs.get(0), 16);
                            value[1] = (byte)((val >> 8) & 0xff);
                            value[2] = (byte)(val & 0xff);
                        }

                        // The validation-started notice is sent once, on the first read of a scan;
                        // the matching ended notice resets the flag.
                        if(!hasStartedEcuValidation) {
                            hasStartedEcuValidation = true;
                            delegate.notifyEcuValidationStarted();
                        }
                        CarDataModel.getSharedInstance().setSelectedEcu(ecu);
                        // The ECU id is converted to the tool-relative form. The reply arrives in
                        // notifyListener as request 59 with the data in the ISO buffer.
                        GapProtocolModel.requestToolISO14229(CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId()),
                                JobSession.Ignore, value, value.length, this);
                        break;
                    }

                    // In resolve mode, reaching the range end finishes everything here: it saves,
                    // uploads edits, resets the flags and unregisters without running later steps.
                    if(resolveEcusMode && currentIndex == maxResolveIndex)
                    {
                        delegate.notifyEcuValidationEnded();
                        CarDataModel.getSharedInstance().saveCarData();
                        if(this.hasEditedAssemblyResolution) {
                            uploadAssemblyResolution();
                        }
                        hasStartedEcuValidation = false;
                        resolveEcusMode = false;
                        this.isLoading = false;
                        this.removeListeners();
                        return;
                    }


                    // Stopping before the list end means a DID read is outstanding; its reply
                    // calls loadAllData again.
                    if(index != CarDataModel.getSharedInstance().getEcus().size())
                    {
                        return;
                    }

                    // All ECUs are handled. When the background cache load was started, the ended
                    // notice, save and upload are skipped here, and the case continues into
                    // MENU_FITTED.
                    currentStep = LOADING_STEP_MENU_FITTED;
                    if(!loadsCachedEcus) {
                        if(hasStartedEcuValidation) {
                            hasStartedEcuValidation = false;
                            delegate.notifyEcuValidationEnded();
                        }
                        CarDataModel.getSharedInstance().saveCarData();
                        if(this.hasEditedAssemblyResolution) {
                            uploadAssemblyResolution();
                        }
                    }
                }
            }
            case LOADING_STEP_MENU_FITTED:
            {
                // Request 22 is skipped for a bootloader tool or an offline menu. Its reply moves
                // on to ACTIVATION_CODE, and a failed query at this step shows the loading error.
                if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") &&
                        CarDataModel.getSharedInstance().getMenuLoaded() != 1)
                {
                    AppLogging.log(AppLogging.LOG_LOADING, 1, "Menu Fitted");
                    GapProtocolModel.request(22, this);
                    delegate.setProgressBarValue(100);
                    return;
                }
                // Moves straight on to the activation code check.
                setCurrentStep(LOADING_STEP_ACTIVATION_CODE);
            }
            case LOADING_STEP_ACTIVATION_CODE:
            {
                DeviceSaveData data = CarDataModel.getSharedInstance().getSavedData();
                // Request 17 is sent when the tool is not in bootloader, saved data is missing or
                // marked pro code, and the tool is not a demo. Its reply moves on to EXIT_LOADING.
                if(!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") &&
                        (data == null || data.isProCode()) &&
                    !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isDemo())
                {
                    AppLogging.log(4, 1, "Activation Code");
                    GapProtocolModel.request(17, this);
                    delegate.setProgressBarValue(100);
                    return;
                }
                setCurrentStep(LOADING_STEP_EXIT_LOADING);
            }
            case LOADING_STEP_EXIT_LOADING:
            {
                // A user-info request is still open. notifyWeb calls loadAllData again once it
                // answers.
                if(this.isLoadingUserInfo && !this.hasLoadedUserInfo)
                {
                    return;
                }
                try {
                    // The tuner logos are decoded from base64. Any exception, such as a missing
                    // logo, skips the remaining logo assignments and loading continues.
                    byte[] logoData = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo());
                    Bitmap bmp = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
                    GlobalFunctions.setTunerLogo(new BitmapDrawable(GlobalFunctions.appContext.getResources(), bmp));

                    logoData = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight());
                    bmp = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
                    GlobalFunctions.setTunerLogoLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), bmp));
                }
                catch(Exception ignored)
                {

                }
                AppLogging.log(AppLogging.LOG_LOADING, 1, "Exit loading");
                delegate.setProgressBarLabel(GlobalFunctions.appContext.getResources().getString(R.string.done_string));
                delegate.setProgressBarValue(100);
                CarDataModel.getSharedInstance().loadTriggerFile();
                // State 1 marks an offline or mode-locked menu, set in the tool-mode reply. Any
                // other state becomes 2 and the tree, favorites and data-ready flag are finalized;
                // loadFiles later treats 2 as already loaded.
                if(CarDataModel.getSharedInstance().getMenuLoaded() != 1) {
                    CarDataModel.getSharedInstance().setMenuLoaded(2);
                    CarDataModel.getSharedInstance().finalizeTree();
                    CarDataModel.getSharedInstance().loadFavoriteFile();
                    CarDataModel.getSharedInstance().setDataReady(true);
                }
                // Runs only when the menu stayed at state 1 and the tool is in mode 1; request 51
                // is sent without a listener.
                if(CarDataModel.getSharedInstance().getMenuLoaded() != 2 && GapProtocolModel.getCurrentToolMode() == 1)
                {
                    GapProtocolModel.request(51, null);
                }

                BluetoothControlModel.getSharedInstance().updateVINFlags();
                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.TOOL_READY);

                // Cleared before removeListeners because that method does nothing while loading.
                this.isLoading = false;
                this.removeListeners();
                delegate.finishLoading();
                // The assembly upload runs after finishLoading, and only if the scan changed the
                // map.
                if(this.hasEditedAssemblyResolution) {
                    uploadAssemblyResolution();
                }
                return;
            }
            // Shows the alert and exits the switch; isLoading stays true until cancelLoading.
            case LOADING_STEP_INVALID_STATE: {
                delegate.createAlertDialog_InvalidState();
                break;
            }
        }
    }

    /**
     * With isLoading false, loadAllData ignores later callbacks and removeListeners can
     * unregister.
     */
    public void cancelLoading() {
        this.isLoading = false;
        this.removeListeners();
    }
    /**
     * Per-ECU value loading, called when an LV, IO or CCF query fails. It sends request 4, 5 or 6
     * for the ECU at currentEcuIndex. Once currentEcuIndex reaches getTotalDataForIndex(1), it
     * advances LV to IO to CCF to LANG_MENU and calls loadAllData.
     */
    private void loadAllEcu()
    {

        // The end test compares the index with the total for data index 1; this method itself
        // never changes currentEcuIndex.
        if(currentEcuIndex == CarDataModel.getSharedInstance().getTotalDataForIndex(1))
        {
            switch(getCurrentStep())
            {
                case LOADING_STEP_LV:
                {
                    delegate.newStateForStep(LOADING_STEP_IO, 2);
                    setCurrentStep(LOADING_STEP_IO);
                } break;
                case LOADING_STEP_IO :{
                    delegate.newStateForStep(LOADING_STEP_CCF, 2);
                    setCurrentStep(LOADING_STEP_CCF);
                } break;
                case LOADING_STEP_CCF: {
                    delegate.newStateForStep(LOADING_STEP_ECUS, 2);
                    // After CCF the sequence goes to LANG_MENU and marks the ECUS row as done.
                    setCurrentStep(LOADING_STEP_LANG_MENU);
                } break;
            }
            loadAllData();
        }
        else
        {
            // Selected before the request so the reply is applied to this ECU.
            CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcus().get(currentEcuIndex));
            switch(getCurrentStep())
            {
                case LOADING_STEP_LV:
                {
                    GapProtocolModel.ecuRequest(4, currentEcuIndex, this);
                } break;

                case LOADING_STEP_IO :{
                    GapProtocolModel.ecuRequest(5, currentEcuIndex, this);
                } break;
                case LOADING_STEP_CCF: {
                    GapProtocolModel.ecuRequest(6, currentEcuIndex, this);
                } break;
            }
        }
    }


    /**
     * Set when the tool-mode reply reports -2. Loading then pauses until Bluetooth reports
     * LEAVING_INTEGRATED_INTERFACE, which reruns the current step to query the tool mode again.
     */
    private boolean notInterface = false;
    /**
     * When true, the comment-list reply does not restart at TOOL_MODE and only resumes a sequence
     * already waiting at EXIT_LOADING.
     */
    private boolean nonBlockingToolUpdate = false;
    /**
     * Makes sure the validation started and ended notices are each sent once per scan.
     */
    private boolean hasStartedEcuValidation = false;

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // The flag is cleared after the resume, so a repeated event has no effect.
        if(event == BluetoothEvent.LEAVING_INTEGRATED_INTERFACE && this.notInterface)
        {
            loadAllData();
            notInterface = false;
        }
    }

    /**
     * Maps car data events onto the step sequence. After calling loadAllData, ignoreSuccess is
     * set, so notifyListener drops the next successful protocol reply.
     */
    @Override
    public void notifyCar(CarEvent event) {
        if(event == CarEvent.FILE_SIZES_AVAILABLE)
        {
            // File sizes are available, so the sequence jumps straight to the firmware download.
            this.setCurrentStep(LOADING_STEP_FIRM_DATA);
            loadAllData();
            ignoreSuccess = true;
        }
        // The FOUND events only update the delegate's row state for the current step; they do not
        // advance the sequence.
        if (event == CarEvent.MENU_FOUND || event == CarEvent.ECU_FOUND) {
            if (getCurrentStep() == LOADING_STEP_MENU) {
                delegate.newStateForStep(LOADING_STEP_MENU, 1);
            }
            if (getCurrentStep() == LOADING_STEP_ECUS) {
                delegate.newStateForStep(LOADING_STEP_LV, 1);
            }
        }
        if (event == CarEvent.LV_FOUND || event == CarEvent.CONTROL_FOUND || event == CarEvent.CONFIG_FOUND) {
            if (getCurrentStep() == LOADING_STEP_LV) {
                delegate.newStateForStep(LOADING_STEP_IO, 1);
            }
            if (getCurrentStep() == LOADING_STEP_IO) {
                delegate.newStateForStep(LOADING_STEP_CCF, 1);
            }
            if (getCurrentStep() == LOADING_STEP_CCF) {
                delegate.newStateForStep(LOADING_STEP_ECUS, 1);
            }
        }
        if (event == CarEvent.MENU_TEXT_FOUND) {
            CarDataModel.getSharedInstance().setSelectedDico(CarDataModel.getSharedInstance().getMenuTexts());
            delegate.newStateForStep(LOADING_STEP_FILE_VERSIONS, 1);
        }
        if (event == CarEvent.MENU_TEXT_AVAILABLE) {
            delegate.newStateForStep(LOADING_STEP_FILE_VERSIONS, 2);
            setCurrentStep(LOADING_STEP_FINALIZE_UPLOAD);
            loadAllData();
            this.ignoreSuccess = true;
        }

        // Each added item counts toward the progress ratio pushed when a per-ECU query fails.
        if (event == CarEvent.MENU_ADDED ||
                event == CarEvent.ECU_ADDED ||
                event == CarEvent.LV_ADDED ||
                event == CarEvent.CONTROL_ADDED ||
                event == CarEvent.CONFIG_ADDED ||
                event == CarEvent.MENU_TEXT_ADDED) {
            this.currentValue++;
        }

        // MENU goes to ECUS and ECUS goes to LV; any other step is kept, and loadAllData reruns
        // it.
        if (event == CarEvent.MENU_TEXT_AVAILABLE ||
                event == CarEvent.ECU_AVAILABLE) {

            if (getCurrentStep() == LOADING_STEP_MENU) {
                delegate.newStateForStep(LOADING_STEP_MENU, 2);
                setCurrentStep(LOADING_STEP_ECUS);
            } else if (getCurrentStep() == LOADING_STEP_ECUS) {
                delegate.newStateForStep(LOADING_STEP_LV, 2);
                setCurrentStep(LOADING_STEP_LV);
            }
            loadAllData();
            this.ignoreSuccess = true;
        }
        if (event == CarEvent.LV_AVAILABLE ||
                event == CarEvent.CONTROL_AVAILABLE ||
                event == CarEvent.CONFIG_AVAILABLE) {

            if (getCurrentStep() == LOADING_STEP_MENU) {
                delegate.newStateForStep(LOADING_STEP_MENU, 2);
                setCurrentStep(LOADING_STEP_ECUS);
            } else if (getCurrentStep() == LOADING_STEP_ECUS) {
                delegate.newStateForStep(LOADING_STEP_LV, 2);
                setCurrentStep(LOADING_STEP_LV);
            }
            loadAllData();
            this.ignoreSuccess = true;
        }
    }

    /**
     * Handles web replies: user and tool data (comment list), build files and database files, and
     * image files. Nothing happens without a connected device. In-progress replies only update the
     * progress bar.
     */
    @Override
    public void notifyWeb(WebRequestData webData) {
        // Without a connected device, replies are dropped and the sequence stays at its step.
        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected()) return;
        // During a download the received byte count is passed to the progress bar as is.
        if (webData.getResponseResult() == WebReply.WEB_REPLY_IN_PROGRESS) {
            delegate.setProgressBarValue(webData.getReceivedBytes());
            return;
        }
        // A failed reply counts as having loaded user info. For a build or database file, or a
        // blocking user load, the sequence jumps to EXIT_LOADING, flags no internet and shows the
        // loading error. A comment-list failure while the device validates online is dropped
        // silently.
        if((webData.getCommand() == WebEvent.WEB_GOT_BUILDFILE || webData.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST || webData.getCommand() == WebEvent.WEB_GOT_DB) && webData.getResponseResult() == WebReply.WEB_REPLY_FAIL) {
            this.hasLoadedUserInfo = true;
            // A non-blocking user refresh that fails does not stop file loading; it only resumes a
            // sequence already waiting at EXIT_LOADING.
            if(webData.getCommand() != WebEvent.WEB_GOT_COMMENT_LIST || !this.nonBlockingToolUpdate)
            {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                // The error path applies unless the device exists, validates online and the reply
                // is the comment list.
                if(device == null || !device.isValidatingOnline() || webData.getCommand() != WebEvent.WEB_GOT_COMMENT_LIST) {
                    setCurrentStep(LOADING_STEP_EXIT_LOADING);
                    WebDataModel.getSharedInstance().setNoInternet(true);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to locate files dialog");
                    removeListeners();
                    delegate.createAlertDialog_LoadingError();
                }
            }
            else
            {
                if(this.currentStep == LOADING_STEP_EXIT_LOADING){
                    loadAllData();
                }
            }
            return;
        }
        // Same routing as a failure, but with no internet the bootloader dialog is shown and the
        // step is left unchanged.
        if((webData.getCommand() == WebEvent.WEB_GOT_BUILDFILE || webData.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST || webData.getCommand() == WebEvent.WEB_GOT_DB) && webData.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
            this.hasLoadedUserInfo = true;
            if(webData.getCommand() != WebEvent.WEB_GOT_COMMENT_LIST || !this.nonBlockingToolUpdate) {
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                if(device == null || !device.isValidatingOnline() || webData.getCommand() != WebEvent.WEB_GOT_COMMENT_LIST) {
                    delegate.createAlertDialog_InBootloader();
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Data not loaded dialog");
                }
            }
            else
            {
                if(this.currentStep == LOADING_STEP_EXIT_LOADING){
                    loadAllData();
                }
            }
            return;
        }
        // Any comment-list reply not caught above falls through to the restart or resume logic at
        // the end of this block. Only a valid reply updates user and tool state first.
        if (webData.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST) {

            if(webData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                this.hasLoadedUserInfo = true;
                // While the device validates online, the reply is only marked as loaded and
                // loading does not resume from here.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null ||
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isValidatingOnline()) {
                    return;
                }
                // The cast relies on createParser("comment") returning a CommentListXMLParser.
                String data = webData.getCurrentFile().getUTF8();
                GapXMLParser parser = GapXMLParser.createParser("comment");
                parser.parseXML(data);
                CommentListXMLParser commentParser = (CommentListXMLParser) parser;
                WebDataModel.getSharedInstance().setAppNotifications(commentParser.appNotifications);


                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isStolen()) {
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                    delegate.createAlertDialog_BadTool();
                    return;
                }
                // When the logged-in user has the same uid as the fetched user, the fetched name
                // and status fields are copied onto the logged-in object, which then becomes the
                // current user.
                if (WebDataModel.getSharedInstance().loggedInUser() != null && WebDataModel.getSharedInstance().loggedInUser().getUid() == WebDataModel.getSharedInstance().getUser().getUid()) {
                    UserData user = WebDataModel.getSharedInstance().loggedInUser();
                    UserData user2 = WebDataModel.getSharedInstance().getUser();

                    user.setFullName(user2.getFullName());
                    user.setUserName(user2.getUserName());
                    user.setScreenName(user2.getScreenName());
                    user.setUserStatus(user2.getUserStatus());

                    WebDataModel.getSharedInstance().setUser(user);
                }

                // A negative web-side bound state replaces the local one and is persisted.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() < 0) {
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    device.setBound(device.getWebBound());
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                }

                // Web bound -1 opens registration and -2 opens code confirmation. The retrying
                // flags choose between switching screens and asking.
                if (delegate.isRetryingRegistration()) {
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -1) {
                        delegate.switchToRegistration();
                        return;
                    }
                } else {
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -1) {
                        delegate.askRegistration(false);
                        return;
                    }
                }


                if (delegate.isRetryingCodeConfirmation()) {
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -2) {
                        delegate.switchToCodeConfirmation();
                        return;
                    }
                } else {
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -2) {
                        delegate.askCodeConfirmation(false);
                        return;
                    }
                }

                // After a retry has passed both checks, bound becomes -3, and the check further
                // down turns that into an auth mode 0 request when a user is known.
                if (delegate.isRetryingRegistration() || delegate.isRetryingCodeConfirmation()) {
                    BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(-3);
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                }

                if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
                    if(GlobalFunctions.customSettings.ENFORCES_TOOL_VALIDATION()) {
                        delegate.createAlertDialog_BadTool();
                        return;
                    }
                }
                else
                {
                    DeviceData tool = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    // A tool bound on the web (1) is locked and needs auth mode 1 unless it is
                    // also bound locally and the logged-in user owns it. Any other web bound
                    // unlocks it.
                    if (tool.getWebBound() == 1 && (tool.getBound() != 1 || !toolValidForReconnect()))
                    {
                        tool.setToolIsLocked(true);

                        delegate.requestAuthWithMode(1);

                        return;
                    } else if (tool.getWebBound() != 1) {
                        tool.setToolIsLocked(false);
                    }

                    // The -3 state is consumed here: reset to 0, saved, and authentication
                    // requested instead of continuing the load.
                    if (tool.getBound() == -3) {
                        tool.setBound(0);
                        BluetoothControlModel.getSharedInstance().saveKnownDevices();
                        delegate.requestAuthWithMode(0);

                        return;
                    }

                }
                BluetoothControlModel.getSharedInstance().saveKnownDevices();
                WebDataModel.getSharedInstance().setShouldSaveFile(true);
            }
            // A blocking load restarts at TOOL_MODE, which also runs for results other than valid,
            // fail or no internet. A non-blocking load only resumes a sequence waiting at
            // EXIT_LOADING.
            if(!this.nonBlockingToolUpdate)
            {
                setCurrentStep(LOADING_STEP_TOOL_MODE);
                loadAllData();
            }
            else
            {
                if(this.currentStep == LOADING_STEP_EXIT_LOADING){
                    loadAllData();
                }
            }
        }
        // A reply with no file or no data reruns the current step, which requests the same file
        // again.
        if (webData.getCommand() == WebEvent.WEB_GOT_BUILDFILE || webData.getCommand() == WebEvent.WEB_GOT_DB) {
            ExtraFileData extra = webData.getCurrentFile();
            if(extra == null || extra.getFileData() == null)
            {
                loadAllData();
            }
            else {
                String data = extra.getUTF8();
                // A file for another platform (platform id not -1 and not the car's) is replaced
                // with an empty XML document, so the step advances with nothing added. For
                // example, file platform 3 with car platform 5 parses as empty.
                if (extra.getPlatformID() != -1 && extra.getPlatformID() != CarDataModel.getSharedInstance().getPlatformID()) {
                    data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><empty />";
                }
                boolean wasSuccess = true;
                // Each step parses its file and picks the next step. On a parse failure
                // ignoreNextFile is called and the step is kept, so the loadAllData call at the
                // end runs the same step again.
                switch (getCurrentStep()) {
                    case LOADING_STEP_MENU:
                    case LOADING_STEP_EXTRA_MENU: {
                        // Type 17 is handled as a database build: the open database is closed and
                        // the build for the file id is fetched, and wasSuccess stays true.
                        if (extra.getType() == 17) {
                            SQLDataModel.closeDatabase();
                            SQLDataModel.getBuildForVersion(GlobalFunctions.appContext, extra.getFileID());
                        } else {
                            GapXMLParser parser = GapXMLParser.createParser("menu");

                            if (getCurrentStep() == LOADING_STEP_EXTRA_MENU) {
                                parser = GapXMLParser.createParser("tasks");
                            }
                            wasSuccess = parser.parseXML(data);
                        }
                        if (wasSuccess) {

                            if (getCurrentStep() == LOADING_STEP_EXTRA_MENU) {
                                // Only the extra step removes the head; the main menu file was
                                // never on the extra list.
                                CarDataModel.getSharedInstance().getExtraFiles().remove(0);
                            }

                            if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
                                setCurrentStep(LOADING_STEP_EXTRA_MENU);
                                delegate.newStateForStep(LOADING_STEP_MENU, 3);
                            } else {
                                setCurrentStep(LOADING_STEP_ECUS);
                                delegate.newStateForStep(LOADING_STEP_MENU, 2);
                            }
                        } else {
                            // Step unchanged, so the same request is repeated.
                            WebDataModel.getSharedInstance().ignoreNextFile();
                        }
                    } break;
                    case LOADING_STEP_LV:
                    case LOADING_STEP_EXTRA_LV: {
                        GapXMLParser parser;
                        // Type 4 is parsed as a file list with assigned file type 5 after the
                        // current list is trimmed. Other files are parsed as LV_IO values, in mode
                        // 1 for extra files and mode 0 for the main file.
                        if (extra.getType() == 4) {
                            parser = GapXMLParser.createParser("file");
                            ((FileListXMLParser) parser).setAssignedFileType(5);
                            CarDataModel.getSharedInstance().trimFileList();
                        } else {
                            parser = GapXMLParser.createParser("LV_IO");
                            ((EcuValuesXMLParser) parser).setEcuMode(0);
                            if (getCurrentStep() == LOADING_STEP_EXTRA_LV) {
                                ((EcuValuesXMLParser) parser).setEcuMode(1);
                            }
                        }
                        wasSuccess = parser.parseXML(data);
                        if (wasSuccess) {

                            if (getCurrentStep() == LOADING_STEP_EXTRA_LV) {
                                CarDataModel.getSharedInstance().getExtraFiles().remove(0);
                            }
                            if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
                                setCurrentStep(LOADING_STEP_EXTRA_LV);
                                delegate.newStateForStep(LOADING_STEP_IO, 3);
                                delegate.newStateForStep(LOADING_STEP_CCF, 3);
                            } else {
                                delegate.newStateForStep(LOADING_STEP_IO, 2);
                                delegate.newStateForStep(LOADING_STEP_CCF, 2);
                                // If the LV data produced no snowmobile entries, the bundled
                                // backup LV resource is parsed instead.
                                if (CarDataModel.getSharedInstance().getSnowmobileArray().size() == 0) {
                                    GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(GlobalFunctions.appContext.getResources().openRawResource(R.raw.hardlv_backup)));
                                }
                                // After the LV files the sequence goes straight to CCF; the IO row
                                // is marked done without a separate download.
                                setCurrentStep(LOADING_STEP_CCF);
                            }
                        } else {
                            WebDataModel.getSharedInstance().ignoreNextFile();
                        }
                    } break;

                    case LOADING_STEP_CCF:
                    case LOADING_STEP_EXTRA_CCF: {
                        GapXMLParser parser = GapXMLParser.createParser("CCF");
                        ((EcuValuesXMLParser) parser).setEcuMode(0);
                        if (getCurrentStep() == LOADING_STEP_EXTRA_CCF) {
                            ((EcuValuesXMLParser) parser).setEcuMode(2);
                        }

                        wasSuccess = parser.parseXML(data);
                        if (wasSuccess) {
                            // The extra head is removed only when present, so an empty list does
                            // not throw.
                            if (getCurrentStep() == LOADING_STEP_EXTRA_CCF) {
                                if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
                                    CarDataModel.getSharedInstance().getExtraFiles().remove(0);
                                }
                            }

                            if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
                                setCurrentStep(LOADING_STEP_EXTRA_CCF);
                                delegate.newStateForStep(LOADING_STEP_ECUS, 3);
                            } else {
                                delegate.newStateForStep(LOADING_STEP_ECUS, 2);
                                // Main reflash files queued during parsing send the sequence
                                // through REFLASH before the language file; otherwise it goes
                                // straight to LANG_MENU.
                                if (CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0) {
                                    setCurrentStep(LOADING_STEP_REFLASH);
                                } else {
                                    setCurrentStep(LOADING_STEP_LANG_MENU);
                                }
                            }
                        } else {
                            WebDataModel.getSharedInstance().ignoreNextFile();
                        }
                    } break;
                    // The head file is removed whatever the outcome, and the step advances whether
                    // or not the parse succeeded.
                    case LOADING_STEP_REFLASH_INFO: {
                        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                        if (device != null && device.getUnalteredVin() != null) {
                            VinData vin = VinData.createVin(device.getUnalteredVin());
                            // A file is kept only if its name contains the platform derived from
                            // the tool's VIN. It is then parsed as assembly data and added back to
                            // the main reflash list.
                            if (extra.getName().contains(vin.vehiclePlatform())) {
                                GapXMLParser parser = GapXMLParser.createParser("assembly");
                                parser.parseXML(data);

                                CarDataModel.getSharedInstance().getMainReflashFiles().add(extra);
                            }
                        }

                        CarDataModel.getSharedInstance().getExtraFiles().remove(0);
                        if (CarDataModel.getSharedInstance().getExtraFiles().size() == 0) {
                            delegate.newStateForStep(LOADING_STEP_REFLASH, 2);
                            setCurrentStep(LOADING_STEP_LANG_MENU);
                        } else {
                            delegate.newStateForStep(LOADING_STEP_REFLASH, 3);
                            setCurrentStep(LOADING_STEP_REFLASH_INFO);
                        }
                    } break;
                    // Firmware data parsed, so the menu comes next.
                    case LOADING_STEP_FIRM_DATA :
                    {
                        GapXMLParser parser = GapXMLParser.createParser("firm");
                        wasSuccess = parser.parseXML(data);
                        if (wasSuccess) {
                            setCurrentStep(LOADING_STEP_MENU);
                        } else {
                            WebDataModel.getSharedInstance().ignoreNextFile();
                        }
                    }break;
                    // ECU definitions parsed, so the LV values come next.
                    case LOADING_STEP_ECUS : {
                        wasSuccess = GapXMLParser.createParser("ecu").parseXML(data);
                        if (wasSuccess) {
                            delegate.newStateForStep(LOADING_STEP_LV, 2);
                            setCurrentStep(LOADING_STEP_LV);
                        } else {
                            WebDataModel.getSharedInstance().ignoreNextFile();
                        }
                    } break;
                    // The menu text dictionary is selected before parsing so the text parser fills
                    // it. Success leads to FINALIZE_UPLOAD.
                    case LOADING_STEP_LANG_MENU:
                        {
                            CarDataModel.getSharedInstance().setSelectedDico(CarDataModel.getSharedInstance().getMenuTexts());
                            wasSuccess = GapXMLParser.createParser("text").parseXML(data);
                            if (wasSuccess) {
                                delegate.newStateForStep(LOADING_STEP_FILE_VERSIONS, 2);
                                setCurrentStep(LOADING_STEP_FINALIZE_UPLOAD);
                            } else {
                                WebDataModel.getSharedInstance().ignoreNextFile();
                            }
                    } break;
                }
                // Runs the next step, or repeats the current one after a parse failure.
                loadAllData();
            }
        }
        // Image file replies, whatever their result, except the app log download: during
        // EXTRA_MENU the head file counts as consumed and the sequence continues or moves to ECUS.
        // Other steps just run loadAllData again.
        if(webData.getCommand() == WebEvent.WEB_GOT_IMAGEFILE || (webData.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && WebReply.WEB_REPLY_FAIL == webData.getResponseResult()) || (webData.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && WebReply.WEB_REPLY_NO_INTERNET == webData.getResponseResult()))
        {
            // The app log download reply does not advance loading.
            if(!webData.getCommandString().equalsIgnoreCase("appLogDownload")) {
                if (getCurrentStep() == LOADING_STEP_EXTRA_MENU) {
                    CarDataModel.getSharedInstance().getExtraFiles().remove(0);
                    if (CarDataModel.getSharedInstance().getExtraFiles().size() == 0) {
                        delegate.newStateForStep(LOADING_STEP_MENU, 2);
                        setCurrentStep(LOADING_STEP_ECUS);
                    } else {
                        delegate.newStateForStep(LOADING_STEP_MENU, 3);
                        setCurrentStep(LOADING_STEP_EXTRA_MENU);
                    }
                }
                loadAllData();
            }
        }
    }

    /**
     * Null means not yet built or nothing to send. Entries are removed one by one as request 60
     * replies arrive.
     */
    private ArrayList<UserFlagData> toolFlagsToUpload;
    /**
     * A one-shot flag: the next successful protocol reply is dropped and the flag cleared.
     */
    private boolean ignoreSuccess;
    /**
     * Handles protocol replies. Request 54 always reruns the current step. A failed query retries
     * or advances per ECU. A successful reply is matched by request id, and usually also by the
     * current step, before the next step is set. A finished task resets the tool mode and resumes.
     */
    @Override
    public void notifyListener(GapQueryData queryData) {
        // Reruns the current step without checking the query state.
        if(queryData.getRequest() == 54)
        {
            loadAllData();
            return;
        }
        // A failure during LV, IO or CCF moves on per ECU, a failure at MENU_FITTED ends with the
        // error dialog, and any other failure reruns the current step.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            if (getCurrentStep() == LOADING_STEP_IO || getCurrentStep() == LOADING_STEP_LV || getCurrentStep() == LOADING_STEP_CCF) {
                delegate.setProgressBarValue((currentValue / currentTotal) * 100);
                loadAllEcu();
            }
            else if(getCurrentStep() == LOADING_STEP_MENU_FITTED)
            {
                delegate.createAlertDialog_LoadingError();
                return;
            }
            else
            {
                loadAllData();
            }
        }
        if(queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE)
        {
            // Set by notifyCar after it has already advanced the sequence, so this reply must not
            // advance it a second time.
            if(this.ignoreSuccess) {
                this.ignoreSuccess = false;
                return;
            }
            // Reply to a DID read. An empty buffer or a single byte 1 leaves data empty. Otherwise
            // the bytes up to the first zero become the string: for example, 'A','B',0,'C' gives
            // "AB".
            if(queryData.getRequest() == 59)
            {
                String data = "";
                if(GapProtocolModel.getISOBuffer().length != 0 && (GapProtocolModel.getISOBuffer().length != 1 || GapProtocolModel.getISOBuffer()[0] != 1)) {
                    int length = 0;
                    for (; length < GapProtocolModel.getISOBuffer().length; length++) {
                        if (GapProtocolModel.getISOBuffer()[length] == 0) {
                            break;
                        }
                    }
                    byte[] tmp = Arrays.copyOfRange(GapProtocolModel.getISOBuffer(), 0, length);

                    data = new String(tmp);
                }
                boolean resolvedAssembly = false;


                EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();

                // F112 starts a fresh DID map for the ECU. The F112 and F113 values are each tried
                // directly as the assembly number.
                if(currentAssemblyScanStep == ASSEMBLY_STEP_F112) {
                    ecu.setDidNumbers(new HashMap<String, String>());
                    ecu.getDidNumbers().put("F112", data);
                    ecu.setAssemblyNumber(data);
                    resolvedAssembly = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, ecu);
                }
                if(currentAssemblyScanStep == ASSEMBLY_STEP_F113) {
                    ecu.getDidNumbers().put("F113", data);
                    ecu.setAssemblyNumber(data);
                    resolvedAssembly = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, ecu);
                }

                // Hardware and other DID values are stored under their DID, and the queue head is
                // removed.
                if(currentAssemblyScanStep == ASSEMBLY_STEP_HARDWARE || currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID)
                {
                    ecu.getDidNumbers().put(currentDIDs.get(0), data);
                    currentDIDs.remove(0);
                }

                // Set when the scan has to wait for further DID replies
                boolean fail = false;
                // Resolved: the ECU's data loads, it gets state 5 and joins the full LV list. The
                // map entry is written when missing or different, which flags an upload, and the
                // scan moves to the next ECU.
                if(resolvedAssembly) {
                    SQLDataModel.getDataForEcu(GlobalFunctions.appContext, ecu);
                    ecu.setValidationState(5);
                    ecu.setEcuRef(ecu);
                    CarDataModel.getSharedInstance().getFullLVEcus().add(ecu);

                    HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
                    String assembly = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));

                    // The comparison ignores case, so a cached value that differs only in letter
                    // case is not rewritten.
                    if(assembly == null || !assembly.equalsIgnoreCase(ecu.getAssemblyNumber())){
                        map.put(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()), ecu.getAssemblyNumber());
                        hasEditedAssemblyResolution = true;
                    }
                    delegate.notifyDownloadFilesLeft();
                    this.currentAssemblyScanStep = ASSEMBLY_STEP_F112;
                    currentIndex++;
                }
                else
                {
                    // Unresolved: after F112 the next pass reads F113. After F113 the hardware
                    // DIDs are fetched; if there are any, fail holds the scan on this ECU so the
                    // next request reads the first one.
                    if(this.currentAssemblyScanStep == ASSEMBLY_STEP_F112) {
                        this.currentAssemblyScanStep = ASSEMBLY_STEP_F113;
                    }
                    else if(this.currentAssemblyScanStep == ASSEMBLY_STEP_F113){
                        currentDIDs = SQLDataModel.getHardwareDIDS(GlobalFunctions.appContext, ecu);
                        this.currentAssemblyScanStep = ASSEMBLY_STEP_HARDWARE;

                        if (currentDIDs == null || currentDIDs.size() > 0) {
                            fail = true;
                        }
                    }
                    // With no hardware DIDs left, including an empty list right after F113,
                    // validateHardware returns further DIDs to read and the scan moves to
                    // OTHERS_DID. A null result rejects the ECU with state 4 and an empty map
                    // entry.
                    if(!fail && this.currentAssemblyScanStep == ASSEMBLY_STEP_HARDWARE && currentDIDs.size() == 0) {
                        currentDIDs = SQLDataModel.validateHardware(GlobalFunctions.appContext, ecu);
                        if (currentDIDs != null) {
                            fail = true;
                            this.currentAssemblyScanStep = ASSEMBLY_STEP_OTHERS_DID;
                        } else {
                            ecu.setValidationState(4);

                            HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
                            String assembly = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));

                            // An existing entry is kept, so a rejected ECU does not overwrite a
                            // previously stored assembly.
                            if(assembly == null){
                                map.putIfAbsent(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()), "");
                                hasEditedAssemblyResolution = true;
                            }

                            delegate.notifyDownloadFilesLeft();
                            this.currentAssemblyScanStep = ASSEMBLY_STEP_F112;
                            currentIndex++;
                        }
                    }

                    // Once every other DID is read, the DIDs and then the assembly are validated.
                    // Success loads the data and records the assembly; failure gives state 4 and
                    // an empty entry if none exists. Either way the scan moves to the next ECU.
                    if(!fail && this.currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID && currentDIDs.size() == 0)
                    {
                        boolean success = SQLDataModel.validateDIDs(GlobalFunctions.appContext, ecu);
                        if(success){
                            success = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, ecu);
                        }

                        HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
                        if(success)
                        {
                            SQLDataModel.getDataForEcu(GlobalFunctions.appContext, ecu);

                            String assembly = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));

                            if(assembly == null || !assembly.equalsIgnoreCase(ecu.getAssemblyNumber())){
                                map.put(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()), ecu.getAssemblyNumber());
                                hasEditedAssemblyResolution = true;
                            }

                            ecu.setValidationState(5);
                            ecu.setEcuRef(ecu);
                            CarDataModel.getSharedInstance().getFullLVEcus().add(ecu);
                        }
                        else
                        {
                            String assembly = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));

                            if(assembly == null){
                                map.putIfAbsent(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()), "");
                                hasEditedAssemblyResolution = true;
                            }

                            ecu.setValidationState(4);
                        }

                        delegate.notifyDownloadFilesLeft();
                        this.currentAssemblyScanStep = ASSEMBLY_STEP_F112;
                        currentIndex++;
                    }
                }

                // Same ending as the resolve-mode check in loadAllData, needed because this reply
                // can complete the last ECU in range.
                if(resolveEcusMode && currentIndex == maxResolveIndex)
                {
                    delegate.notifyEcuValidationEnded();
                    CarDataModel.getSharedInstance().saveCarData();
                    if(this.hasEditedAssemblyResolution) {
                        uploadAssemblyResolution();
                    }
                    hasStartedEcuValidation = false;
                    resolveEcusMode = false;
                    this.isLoading = false;
                    this.removeListeners();
                    return;
                }
                // Resumes the scan at currentIndex: the same ECU in its next phase, or the next
                // ECU.
                loadAllData();
                return;
            }
            // A tool flag was sent, so the head is removed and the next flag or step follows.
            if(queryData.getRequest() == 60)
            {
                toolFlagsToUpload.remove(0);
                loadAllData();
                return;
            }
            // Tool mode reply. With deferRoutine set, mode 5 sends recovery and opens the task
            // dialog, mode 0 resumes at ECU_FITTED, and any other mode is invalid. Otherwise mode
            // -2 waits for the interface to close, and mode 5 sets deferRoutine and then continues
            // like mode 0.
            if(queryData.getRequest() == 29 && getCurrentStep() == LOADING_STEP_TOOL_MODE)
            {
                if(deferRoutine)
                {
                    deferRoutine = false;
                    if(GapProtocolModel.getCurrentToolMode() == 5)
                    {
                        currentStep = LOADING_STEP_ECU_FITTED;
                        GapProtocolModel.getSingleton().sendRecoveryMessage();
                        delegate.createTaskDialog(this);
                        return;
                    }
                    else if(GapProtocolModel.getCurrentToolMode() == 0)
                    {
                        setCurrentStep(LOADING_STEP_ECU_FITTED);
                    }
                    else
                    {
                        setCurrentStep(LOADING_STEP_INVALID_STATE);
                    }
                    loadAllData();
                    return;
                }
                // Waits with no step change; notifyBluetooth resumes when the integrated interface
                // closes.
                if(GapProtocolModel.getCurrentToolMode() == -2)
                {
                    this.notInterface = true;
                    return;
                }
                else if(GapProtocolModel.getCurrentToolMode() == 5)
                {
                    // Also makes the file-version branch below accept mode 5 through the
                    // deferRoutine test.
                    this.deferRoutine = true;
                }

                // The offline state is captured before the reset to 0 so that an offline menu can
                // skip the downloads below.
                boolean isOffline = CarDataModel.getSharedInstance().getMenuLoaded() == 1;
                CarDataModel.getSharedInstance().setMenuLoaded(0);

                // In mode 1, a locked mode marks the menu offline (state 1); otherwise request 51
                // is sent. Both continue to the file versions.
                if(GapProtocolModel.getCurrentToolMode() == 1)
                {
                    if(GapProtocolModel.isModeLocked())
                    {
                        CarDataModel.getSharedInstance().setMenuLoaded(1);
                        setCurrentStep(LOADING_STEP_FILE_VERSIONS);
                    }
                    else
                    {
                        GapProtocolModel.request(51, null);
                        setCurrentStep(LOADING_STEP_FILE_VERSIONS);
                    }
                }
                else if(GapProtocolModel.getCurrentToolMode() == 0 || deferRoutine)
                {
                    setCurrentStep(LOADING_STEP_FILE_VERSIONS);
                }
                else
                {
                    setCurrentStep(LOADING_STEP_INVALID_STATE);
                }

                // With an offline menu, the jump from file versions to ONLINE_TOOL_FLAGS skips
                // every file download.
                if(getCurrentStep() == LOADING_STEP_FILE_VERSIONS && isOffline)
                {
                    setCurrentStep(LOADING_STEP_ONLINE_TOOL_FLAGS);
                }
                loadAllData();
                return;
            }
            // When the configured app name matches, saved firmware file 253 at build 168 or lower
            // shows the wrong-version dialog and stops. The documentation link in it depends on
            // the user's owner id.
            if(queryData.getRequest() == 21 && getCurrentStep() == LOADING_STEP_FILE_VERSIONS) {
                //Firm check
                if(GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
                {
                    DeviceSaveData data = CarDataModel.getSharedInstance().getNewerSavedData();
                    if(data != null && data.getFirmFileId() == 253 && data.getFirmBuildId() <= 168)
                    {
                        String part1 = GlobalFunctions.appContext.getResources().getString(R.string.device_connection_bad_firmware_text) + "\n\n";
                        String part2 = GlobalFunctions.appContext.getResources().getString(R.string.device_connection_bad_firmware_text_with_link) + "\n\n";
                        SpannableString stringWithLink = new SpannableString(GlobalFunctions.appContext.getResources().getString(R.string.click_here));
                        // Owner ids 10005 and 10006 get their own links; any other owner gets the
                        // third.
                        String link =WebDataModel.getSharedInstance().getUser().getOwner() == 10005 ?
                                GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_turboDynamics) :
                                (WebDataModel.getSharedInstance().getUser().getOwner() == 10006 ?
                                        GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_dandd)
                                        : GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_hurricane));
                        stringWithLink.setSpan(new URLSpan(link), 0, stringWithLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.delegate.createAlertDialog_WrongVersion(part1, part2, stringWithLink);
                        return;
                    }
                }
                setCurrentStep(LOADING_STEP_FIRM_DATA);
                loadAllData();
                return;
            }
            // Request 36 confirms the firmware step, so the menu download follows.
            if(queryData.getRequest() == 36 && getCurrentStep() == LOADING_STEP_FIRM_DATA) {
                setCurrentStep(LOADING_STEP_MENU);
                loadAllData();
                return;
            }
            // Clears pathfinder resolution, then, when fake ECU info is enabled, parses the
            // bundled sample and validates reflash for each reflash ECU.
            if(queryData.getRequest() == 16 && getCurrentStep() == LOADING_STEP_ECU_FITTED) {
                CarDataModel.getSharedInstance().setPathfinderResolution(false);
                if(GlobalFunctions.usesFakeEcuInfo()) {
                    String data = GlobalFunctions.getFileAsString("ecuinfosample2.txt");
                    if(data.length() != 0)
                    {
                        CarDataModel.getSharedInstance().prepareReflashModule();
                        EcuInfoTextFileParser parser = new EcuInfoTextFileParser();
                        if(parser.parseTextFile(data))
                        {
                            for(int index = 0;index<CarDataModel.getSharedInstance().getEcusReflash().size();index++)
                            {
                                CarDataModel.getSharedInstance().getEcusReflash().get(index).validateReflash();
                            }
                            CarDataModel.getSharedInstance().isEcuInfoReady = true;
                        }
                    }
                }

                // With feature bit 8, a VIN year of 2017 or later, or a bootloader VIN turns
                // pathfinder resolution on and starts the assembly scan. For example, a 2016 VIN
                // goes to MENU_FITTED. Without the bit, MENU_FITTED follows directly.
                if((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCompiledFeatures() & 8) > 0) {
                    VinData vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getVin();
                    if (vin.vehicleYear() >= 2017 || vin.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
                        CarDataModel.getSharedInstance().setPathfinderResolution(true);
                        setCurrentStep(LOADING_STEP_ECU_ASSEMBLIES);
                    }
                    else
                    {
                        setCurrentStep(LOADING_STEP_MENU_FITTED);
                    }

                }
                else
                {
                    setCurrentStep(LOADING_STEP_MENU_FITTED);
                }
                loadAllData();
                return;
            }
            // Fitted menus confirmed, so the activation code check follows.
            if(queryData.getRequest() == 22 && getCurrentStep() == LOADING_STEP_MENU_FITTED) {
                setCurrentStep(LOADING_STEP_ACTIVATION_CODE);
                loadAllData();
                return;
            }
            // Activation code confirmed, so the exit step follows.
            if(queryData.getRequest() == 17 && getCurrentStep() == LOADING_STEP_ACTIVATION_CODE)
            {
                setCurrentStep(LOADING_STEP_EXIT_LOADING);
                loadAllData();
                return;
            }
        }
        // A finished task resets the tool to mode 0, clears the done flag and deferRoutine, and
        // reruns the current step.
        if(queryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE)
        {
            GapProtocolModel.setCurrentToolMode(0);
            GapProtocolModel.setDone(false);
            this.deferRoutine = false;
            loadAllData();
        }
    }

    /**
     * True only when the fetched user has a uid, someone is logged in, and the logged-in uid
     * equals the tool's owner uid.
     */
    private boolean toolValidForReconnect()
    {
        return WebDataModel.getSharedInstance().getUser().getUid() != -1 && WebDataModel.getSharedInstance().loggedInUser() != null &&
                        WebDataModel.getSharedInstance().loggedInUser().getUid() == BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOwnerUID();
    }

    /**
     * Uploads the whole assembly map as JSON with the VIN, user id and a timestamp in seconds. The
     * flag is cleared right away and no listener is passed, so the result does not affect loading.
     */
    private void uploadAssemblyResolution()
    {
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        long seconds = time / 1000;

        HashMap<String, String> assemblies = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();

        String vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();
        // The seconds are cast to int; for example, 1,700,000,000,123 ms gives "1700000000".
        String timeString = String.format(Locale.CANADA, "%d", (int)seconds);
        String uid = String.format(Locale.CANADA, "%d",WebDataModel.getSharedInstance().getUser().getUid());
        String data = ((JSONObject) JSONObject.wrap(assemblies)).toString();

        RawWebAsyncObject obj = new RawWebAsyncObject();
        obj.setAsyncType("assemblyResolution");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("vin", vin);
        map.put("uid", uid);
        map.put("timestamp", timeString);
        map.put("data", data);

        WebDataModel.getSharedInstance().requestCommand("appUploadCarAssemblies", WebEvent.WEB_GOT_REGISTRATION, obj, map, null);
        this.hasEditedAssemblyResolution = false;
    }

    /**
     * End of the resolve-mode range (exclusive); the scan ends when currentIndex reaches it.
     */
    private int maxResolveIndex;
    /**
     * True when every fitted ECU has a map entry, including empty entries from rejected ECUs, and
     * also when no ECU is fitted. The map is created if missing.
     */
    private static boolean checkCanBGLoadDB()
    {
        int totalFitted = 0;
        int index = 0;
        int totalFound = 0;
        for(index = 0;index<CarDataModel.getSharedInstance().getEcus().size();index++)
        {
            EcuData ecu = CarDataModel.getSharedInstance().getEcus().get(index);
            if(!ecu.isFitted()) continue;
            totalFitted++;

            HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
            if(map == null)
            {
                map = new HashMap<String,String>();
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setEcuAssemblies(map);
            }

            String data = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));
            if(data != null)
            {
                totalFound++;
            }
        }
        return totalFitted == totalFound;
    }

    /**
     * Runs on the background thread. The first pass validates each fitted ECU's cached assembly
     * and gives it state 5 or 4. The second pass, in load mode 2, loads data for ECUs in state 5
     * and adds them to the full LV list; load mode 3 is set at the end.
     */
    private static void loadEcusFromCache()
    {
        int index = 0;
        for(index = 0;index<CarDataModel.getSharedInstance().getEcus().size();index++)
        {
            EcuData ecu = CarDataModel.getSharedInstance().getEcus().get(index);
            if(!ecu.isFitted()) continue;
            HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
            if(map == null)
            {
                map = new HashMap<String,String>();
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setEcuAssemblies(map);
            }

            String data = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));
            if(data != null)
            {
                ecu.setAssemblyNumber(data);
                if(SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, ecu))
                {
                    ecu.setValidationState(5);
                    ecu.setEcuRef(ecu);
                }
                else
                {
                    ecu.setValidationState(4);
                }
            }
        }


        // Placed between the passes so that only the data loads run in mode 2.
        SQLDataModel.setLoadMode(2);
        for(index = 0;index<CarDataModel.getSharedInstance().getEcus().size();index++)
        {
            EcuData ecu = CarDataModel.getSharedInstance().getEcus().get(index);

            Log.d("TEST", String.format(Locale.CANADA, "%s is fitted", ecu.getEcuName()));
            // ECUs whose cached assembly failed validation, or that had no entry, are not added.
            if(!ecu.isFitted() || ecu.getValidationState() != 5)
            {
                Log.d("TEST", String.format(Locale.CANADA, "%s is not fitted", ecu.getEcuName()));
                continue;
            }
            Log.d("TEST", String.format(Locale.CANADA, "%s is fitted", ecu.getEcuName()));

            HashMap<String, String> map = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
            if(map != null)
            {
                String data = map.get(String.format(Locale.CANADA, "%s_%d", ecu.getEcuCode(), ecu.getEcuNetwork().getVal()));
                if(data != null) {
                    Log.d("TEST", String.format(Locale.CANADA, "Assembly is %s", data));
                }
            }
            SQLDataModel.getDataForEcu(GlobalFunctions.appContext, ecu);
            CarDataModel.getSharedInstance().getFullLVEcus().add(ecu);
        }
        SQLDataModel.setLoadMode(3);
    }

    /**
     * Loads the car's routines, then the CCF ECU. When one exists, the permanent-value map is
     * rebuilt keyed by the base64 permanent id, the ECU is stored with id -1, and the full LV list
     * is cleared for the scan to refill. A null CCF ECU leaves the list as it is.
     */
    private static void loadCCFDataDB()
    {
        ArrayList<RoutineData> routines = SQLDataModel.loadVehicleRoutines(GlobalFunctions.appContext , BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar());
        CarDataModel.getSharedInstance().setVehicleRoutines(routines);

        EcuData ecu = SQLDataModel.loadCCFData(GlobalFunctions.appContext);
        if(ecu != null)
        {
            // Cleared first so entries from an earlier car do not remain.
            CarDataModel.getSharedInstance().getCcfFullPermaValues().clear();
            for (ValueData vd : ecu.getConfigs())
            {
                CarDataModel.getSharedInstance().getCcfFullPermaValues().put(vd.getPermanentIdentifier().generateBase64ID(), vd);
            }

            CarDataModel.getSharedInstance().setFullCCFEcu(ecu);
            ecu.setEcuId(-1);
            CarDataModel.getSharedInstance().getFullLVEcus().clear();
        }
    }
    /**
     * Applies a cached assembly: a valid one loads the ECU data, sets state 5 and joins the full
     * LV list; an invalid one only gets state 4.
     */
    private static void loadEcuFromAssembly(EcuData ecu, String assembly)
    {
        ecu.setAssemblyNumber(assembly);
        //Validate assembly
        if(SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, ecu))
        {
            SQLDataModel.getDataForEcu(GlobalFunctions.appContext, ecu);
            ecu.setValidationState(5);
            ecu.setEcuRef(ecu);
            CarDataModel.getSharedInstance().getFullLVEcus().add(ecu);
        }
        else
        {
            ecu.setValidationState(4);
        }
    }

    /**
     * Updates only when the expected length is known (not -1), and only when the integer progress
     * differs from what the bar shows.
     */
    @Override
    public void notifyWebProgress(WebRequestData data) {
        if(data.getExpectedLength() != -1)
        {
            int val = (int)data.getProgress();
            if (delegate.getProgressBarValue() != val) {
                delegate.setProgressBarValue(val);
            }
        }
    }

    /**
     * The FileLoadingInterface members from here on are empty or return fixed values; the loading
     * logic sends all UI calls to delegate.
     */
    @Override
    public LoginOptions getLoginOptions() {
        return null;
    }

    @Override
    public void requiresNewPassword(String newPassword) {

    }

    /**
     * Returns true so that loadAllData proceeds if this instance is ever set as its own delegate.
     */
    @Override
    public boolean createAlertDialog_NameVehicle() {
        return true;
    }

    @Override
    public void createAlertDialog_LoadingError() {

    }

    @Override
    public void createCustomDialog_NoInternet() {

    }

    @Override
    public void setRetryingRegistration(boolean set) {

    }

    @Override
    public boolean isRetryingRegistration() {
        return false;
    }

    @Override
    public void setRetryingCodeConfirmation(boolean set) {

    }

    @Override
    public boolean isRetryingCodeConfirmation() {
        return false;
    }

    @Override
    public void switchToRegistration() {

    }

    @Override
    public void askRegistration(boolean has) {

    }

    @Override
    public void switchToCodeConfirmation() {

    }

    @Override
    public void askCodeConfirmation(boolean has) {

    }

    @Override
    public void requestAuthWithMode(int authMode) {

    }

    @Override
    public void createCustomDialog_ToolBound(String message) {

    }

    @Override
    public void notifyDownloadFilesLeft() {

    }

    @Override
    public void notifyEcuValidationStarted() {

    }

    @Override
    public void notifyEcuValidationEnded() {

    }

    @Override
    public void setProgressBarValue(float val) {

    }

    /**
     * Always 0, so notifyWebProgress would push every nonzero value if this instance were the
     * delegate.
     */
    @Override
    public int getProgressBarValue() {
        return 0;
    }

    @Override
    public void setProgressBarLabel(String label) {

    }

    @Override
    public void newStateForStep(int step, int state) {

    }

    @Override
    public void finishLoading() {

    }

    @Override
    public void createAlertDialog_InBootloader() {

    }

    @Override
    public void createAlertDialog_FailedLocateFiles() {

    }

    @Override
    public void createAlertDialog_WrongVersion(String part1, String part2, SpannableString part3) {

    }

    @Override
    public void createTaskDialog(GapProtocolListener listener) {

    }

    @Override
    public void createAlertDialog_InvalidState() {

    }

    @Override
    public void createAlertDialog_BadTool() {

    }
}
