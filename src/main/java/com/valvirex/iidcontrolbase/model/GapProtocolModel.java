package com.valvirex.iidcontrolbase.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.format.Time;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuReflashState;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.HeightControlButtonState;
import com.valvirex.iidcontrolbase.data.HeightControlData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.gui.routine.JobSession;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class GapProtocolModel implements BluetoothDataListener {
    private BaseActivity baseActive;

    private MainInterfaceData mainI;
    private HeightControlData heightControl;
    private ArrayList<GapQueryData> queryQueue;
    private int previousMode, currentMode, nextMode;
    private float progress;
    private int totalProgress;
    private boolean success, done, usingIntegrateInterface, isRecoveringTask;
    private boolean loggingDebug, interfaceMessagesAsDebug;
    private int taskId;
    private String warningString, titleString, currentInfoString;
    private boolean ignoreProgress;

    private FaultData currentFault;
    private long globalFaultTime;
    private long faultMultiplicator;
    private long currentFaultTime;
    private ValueData currentValue;

    private int nextWarningStep;

    private ArrayList<GapProtocolResponseListener> responseListeners;

    private Handler timerHandler = null;
    public static GapProtocolModel singleton;
    private static boolean scanComplete = false;
    private static boolean refreshActivity = false;

    private static int delayCount = 0;
    private static int TEST_MODE = 0, TEST_COUNT_OUTPUT = 0;
    private ByteBuffer recoveryMessage;
    private int recoveryMessageCount;
    static TaskVariableData[] currentVars;

    private static long demoTimeOffset = 0;
    private static int demoProgression = -1;
    private static int lastMessage = -1;

    private static String smsName;

    /**
     * Data of the ECU's answer to the last ISO 14229 request (request 59), empty when the ECU
     * refused it or no answer came yet.
     */
    private byte[] isoBuffer = new byte[0];
    /**
     * Result code the tool gave for the last block written with sendSDData; 1 is success, 0 means
     * no answer yet.
     */
    private int lastError = 0;
    /**
     * Set from the tool-mode answer: the tool is held in its current mode (a locked logging tool).
     */
    private boolean modeLocked = false;
    /**
     * The wheels the HUD's picker shows (response 12).
     */
    private static ArrayList<CustomDialogWheelAdapter> pickerArray = null;

    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (BluetoothControlModel.getSharedInstance().getConnectionMode() != 2 || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
                delayCount = 0;
            }

            if (singleton.queryQueue.size() > 0) {
                for (int i = 0; i < singleton.queryQueue.size(); i++) {
                    GapQueryData currentQuery = singleton.queryQueue.get(i);
                    if (currentQuery.getQueryState() == GapQueryData.QUERY_STATE_INIT) {
                        if (singleton.currentMode == currentQuery.getRequiredMode()) {
                            BluetoothControlModel.getSharedInstance().sendToDevice(currentQuery);
                            currentQuery.setQueryState(GapQueryData.QUERY_STATE_SENT);
                        }
                    } else {
                        if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                            currentQuery.setTimer(currentQuery.getTimer() + 1);

                            if (currentQuery.getCommand().getMessageType() == 8 && currentQuery.getCommand().getMessageSubtype() == 16) {
                                currentQuery.setTimer(0);
                            }

                            if (currentQuery.getTimer() > currentQuery.getMaxTimer()) {
                                //Reset Timer
                                currentQuery.setTimer(0);

                                //Query Timed out
                                if ((currentQuery.getCommand().getMessageType() != 1 || currentQuery.getCommand().getMessageSubtype() != 1) && currentQuery.getCommand().getMessageType() != 7) {
                                    GapProtocolModel.request(11, null);
                                }

                                if (currentQuery.getRetriesAllowed() > 0) {
                                    currentQuery.setRetriesAllowed(currentQuery.getRetriesAllowed() - 1);
                                    BluetoothControlModel.getSharedInstance().sendToDevice(currentQuery);
                                    currentQuery.setQueryState(GapQueryData.QUERY_STATE_SENT);

                                } else {
                                    if (currentQuery.getCommand().getMessageType() == 1 && currentQuery.getCommand().getMessageSubtype() == 1) {
                                        BluetoothControlModel.getSharedInstance().doneInitForDevice(currentQuery.getDevice(), false);
                                    }

                                    currentQuery.setQueryState(GapQueryData.QUERY_STATE_FAILED);
                                    if (currentQuery.getListener() != null) {
                                        currentQuery.getListener().notifyListener(currentQuery);
                                    }
                                    singleton.queryQueue.remove(currentQuery);
                                    i--;
                                }
                            }
                        }
                    }
                }
            }

            if (singleton.timerHandler != null) {
                singleton.timerHandler.postDelayed(this, 50);
            }
        }
    };

    public static void setDemoTimeOffset(long demoTimeOffset) {
        GapProtocolModel.demoTimeOffset = demoTimeOffset;
    }

    public static long getDemoTimeOffset() {
        return demoTimeOffset;
    }

    //----------------------------------------------------------------
    //region Instantiation
    //----------------------------------------------------------------
    public static GapProtocolModel getSingleton() {
        return singleton;
    }

    public static void setSingleton(GapProtocolModel singleton) {
        GapProtocolModel.singleton = singleton;
    }

    public BaseActivity getBaseActive() {
        return baseActive;
    }

    public static void setBaseActive(BaseActivity baseActive) {
        singleton.baseActive = baseActive;
    }

    public ArrayList<GapQueryData> getQueryQueue() {
        return queryQueue;
    }

    public void setQueryQueue(ArrayList<GapQueryData> queryQueue) {
        this.queryQueue = queryQueue;
    }

    public MainInterfaceData getMainI() {
        return mainI;
    }

    public void setMainI(MainInterfaceData mainI) {
        this.mainI = mainI;
    }

    public HeightControlData getHeightControl() {
        return heightControl;
    }

    public void setHeightControl(HeightControlData heightControl) {
        this.heightControl = heightControl;
    }

    public boolean isLoggingDebug() {
        return loggingDebug;
    }

    public void setLoggingDebug(boolean loggingDebug) {
        this.loggingDebug = loggingDebug;
    }

    public int getPreviousMode() {
        return previousMode;
    }

    public void setPreviousMode(int previousMode) {
        this.previousMode = previousMode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    public int getNextMode() {
        return nextMode;
    }

    public void setNextMode(int nextMode) {
        this.nextMode = nextMode;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isIgnoreProgress() {
        return ignoreProgress;
    }

    public void setIgnoreProgress(boolean ignoreProgress) {
        this.ignoreProgress = ignoreProgress;
    }

    public boolean isUsingIntegrateInterface() {
        return usingIntegrateInterface;
    }

    public void setUsingIntegrateInterface(boolean usingIntegrateInterface) {
        this.usingIntegrateInterface = usingIntegrateInterface;
    }

    public ValueData getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(ValueData currentValue) {
        this.currentValue = currentValue;
    }

    public Handler getTimerHandler() {
        return timerHandler;
    }

    public void setTimerHandler(Handler timerHandler) {
        this.timerHandler = timerHandler;
    }

    public String getWarningString() {
        return warningString;
    }

    public void setWarningString(String warningString) {
        this.warningString = warningString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public int getNextWarningStep() {
        return nextWarningStep;
    }

    public void setNextWarningStep(int nextWarningStep) {
        this.nextWarningStep = nextWarningStep;
    }

    public static Runnable getRunnable() {
        return runnable;
    }

    public static void setRunnable(Runnable runnable) {
        GapProtocolModel.runnable = runnable;
    }

    public boolean isDone() {
        return done;
    }

    public int getTaskId() {
        return taskId;
    }

    public GapProtocolResponseListener getResponseListener() {
        GapProtocolResponseListener listener = null;

        if (responseListeners.size() != 0) {
            listener = responseListeners.get(responseListeners.size() - 1);
        }

        return listener;
    }

    public static int getCurrentToolMode() {
        return singleton.currentMode;
    }

    public static void setCurrentToolMode(int newMode) {
        singleton.currentMode = newMode;
    }

    public static void testMode() {
        TEST_MODE = 1;
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        if (event == BluetoothEvent.CONNECT) {

        }

        if (event == BluetoothEvent.DISCONNECT) {

        }
        if (event == BluetoothEvent.OTHER_DISCONNECT) {

        }
    }

    public void notifyListener(GapQueryData event) {

    }

    //endregion

    //---------------------------------------------------------------
    //region initialization and first setup
    //---------------------------------------------------------------
    public static void queryInit() {
        if (singleton != null && singleton.timerHandler != null) {
            singleton.timerHandler.removeCallbacks(runnable);
        }
        singleton = new GapProtocolModel();
        singleton.queryQueue = new ArrayList<GapQueryData>();
        singleton.mainI = new MainInterfaceData();
        singleton.heightControl = new HeightControlData();

        if (singleton.timerHandler != null) {
            singleton.timerHandler.removeCallbacks(runnable);
        }

        singleton.timerHandler = new Handler();
        singleton.timerHandler.postDelayed(runnable, 50);

        BluetoothControlModel.getSharedInstance().addListener(singleton);
        queryReset();
    }

    public static void queryReset() {
        ArrayList<GapQueryData> queueCopy = new ArrayList<GapQueryData>();
        BaseActivity activityCopy = null;
        Handler timerCopy = null;

        if (singleton != null && singleton.queryQueue != null) {
            queueCopy = singleton.queryQueue;
        }

        if (singleton != null && singleton.baseActive != null) {
            activityCopy = singleton.baseActive;
        }

        if (singleton != null && singleton.timerHandler != null) {
            timerCopy = singleton.timerHandler;
        }

        singleton = new GapProtocolModel();
        singleton.mainI = new MainInterfaceData();
        singleton.heightControl = new HeightControlData();
        singleton.queryQueue = queueCopy;
        singleton.timerHandler = timerCopy;

        singleton.currentMode = 0;
        singleton.nextMode = -1;
        singleton.progress = 0.0f;
        singleton.totalProgress = 1;
        singleton.loggingDebug = false;
        singleton.done = false;
        singleton.success = false;
        singleton.ignoreProgress = false;
        singleton.taskId = 0;
        singleton.responseListeners = new ArrayList<GapProtocolResponseListener>();
        singleton.usingIntegrateInterface = false;
        singleton.currentValue = null;
        singleton.warningString = null;
        singleton.titleString = null;
        singleton.isRecoveringTask = false;
        singleton.currentInfoString = "Something";

        singleton.recoveryMessageCount = 0;
        singleton.recoveryMessage = ByteBuffer.allocate(200);

        singleton.baseActive = activityCopy;

        WebDataModel.getSharedInstance().reset();

        WebDataModel.getSharedInstance().reset();
        TEST_MODE = 0;
        TEST_COUNT_OUTPUT = 0;
    }
    //endregion

    //---------------------------------------------------------------
    //region user access requests
    //---------------------------------------------------------------
    public static MainInterfaceData mainInterface() {
        return singleton.mainI;
    }

    public static HeightControlData heightControl() {
        return singleton.heightControl;
    }

    public static void request(int request, GapProtocolListener listener) {
        switch (request) {
            case 0:
                if (singleton.nextMode != 0) {
                    singleton.nextMode = 0;
                    singleton.simpleQuery(0x0B, 0x00, 0x22, 0x0A, listener, 1, 0);
                }
                break;

            case 1:
                if (singleton.nextMode != 1) {
                    singleton.nextMode = 1;
                    singleton.simpleQuery(0x08, 0x0A, 0x21, 0x0A, listener, 0, 1);
                }
                break;

            case 2:
                ArrayList<Integer> fcTransArray = new ArrayList<Integer>();
                fcTransArray.add(0x20);

                singleton.btExecuteWithType(0x0F, fcTransArray, listener, 0, 2);
                break;

            case 3:
                ArrayList<Integer> fiTransArray = new ArrayList<Integer>();
                fiTransArray.add(0x0E);

                singleton.btExecuteWithType(0x09, fiTransArray, listener, 0, 3);
                break;

            case 7: {
                byte[] expertByte = new byte[3];
                expertByte[0] = (byte) CarDataModel.getSharedInstance().getCurrentFaultMode();
                expertByte[1] = (byte) ((CarDataModel.getSharedInstance().isShouldWarnReadFault() ? 1 : 0) + (CarDataModel.getSharedInstance().isHasClearedOneEcu() ? 2 : 0) + 4);
                expertByte[2] = CarDataModel.getSharedInstance().getSelectedEcu() == null ? 0 : (byte) CarDataModel.getSharedInstance().ecuOffsetAsRelative(CarDataModel.getSharedInstance().getSelectedEcu().getEcuId());
                singleton.simpleQuery(0x08, 0x0B, 0x21, 0x0B, ByteBuffer.wrap(expertByte), listener, 0, 7);
                break;
            }

            case 8:
                if (singleton.nextMode != 0) {
                    singleton.nextMode = 0;
                    singleton.simpleQuery(0x0C, 0x00, 0x22, 0x0C, listener, 2, 8);
                }
                break;

            case 9:
                if (singleton.nextMode != 2) {
                    singleton.nextMode = 2;
                    singleton.simpleQuery(0x08, 0x0C, 0x21, 0x0C, listener, 0, 9);
                }
                break;

            case 10:
                if (GlobalFunctions.customSettings.TOOL_MINIMUM_API_SUPPORTED() > 0) {
                    byte[] dataByte = new byte[1];
                    dataByte[0] = (byte) GlobalFunctions.customSettings.TOOL_MINIMUM_API_SUPPORTED();
                    singleton.simpleQuery(0x01, 0x01, 0x18, 0x00, ByteBuffer.wrap(dataByte), listener, -1, 10);
                } else {
                    singleton.simpleQuery(0x01, 0x01, 0x18, 0x00, listener, -1, 10);
                }
                break;

            case 11:
            case 12: {
                int value = 0;
                if (request == 11) {
                    value = 1;
                }
                singleton.simpleQuery(0x07, value, 0x10, 0x01, listener, -1, request);
                break;
            }

            case 13:
                singleton.simpleQuery(0x0D, 0x00, 0x10, 0x02, listener, 0, 13);
                break;

            case 14:
                singleton.simpleQuery(0x0E, 0x02, 0x22, 0x10, 5000, null, listener, 3, 14);
                break;

            case 15:
                if (singleton.nextMode != 3) {
                    singleton.nextMode = 3;
                    singleton.simpleQuery(0x08, 0x10, 0x21, 0x10, listener, 0, 15);
                }
                break;

            case 16:
                singleton.simpleQuery(0x01, 0x05, 0x10, 0x04, listener, -1, 16);
                break;

            case 17:
                singleton.simpleQuery(0x01, 0x02, 0x10, 0x05, listener, -1, 17);
                break;

            case 19:
                if (singleton.nextMode != 6) {
                    singleton.nextMode = 6;
                    singleton.simpleQuery(0x08, 0x13, 0x21, 0x13, listener, 0, 19);
                }
                break;

            case 20:
                if (singleton.nextMode != 0) {
                    singleton.nextMode = 0;
                    singleton.simpleQuery(0x0E, 0x04, 0x22, 0x13, 5000, null, listener, 6, 20);
                }
                break;

            case 21:
                singleton.simpleQuery(0x01, 0x04, 0x10, 0x08, listener, -1, 21);
                break;

            case 22:
                singleton.simpleQuery(0x01, 0x06, 0x10, 0x0A, listener, -1, 22);
                break;

            case 29:
                singleton.simpleQuery(0x01, 0x07, 0x10, 0x0B, listener, -1, 29);
                break;

            case 30:
                singleton.simpleQuery(0x01, 0x08, 0x10, 0x0C, listener, -1, 30);
                break;

            case 31:
                singleton.simpleQuery(0x11, 0x00, 0x23, 0x00, listener, -1, 31);
                break;

            case 34:
                if (singleton.nextMode != 8) {
                    singleton.nextMode = 8;
                    byte[] dataByte = new byte[1];
                    dataByte[0] = (byte) 0x2;
                    singleton.simpleQuery(0x08, 0x13, 0x21, 0x16, ByteBuffer.wrap(dataByte), listener, 0, 19);
                }
                break;

            case 35:
                ArrayList<Integer> mCodTransArray = new ArrayList<Integer>();
                mCodTransArray.add(0x20);
                singleton.btExecuteWithType(0x17, mCodTransArray, listener, 0, 35);
                break;

            case 36:
                ArrayList<Integer> ioTransArray = new ArrayList<Integer>();
                ioTransArray.add(0x10);
                singleton.btExecuteWithType(0x18, ioTransArray, listener, 0, 36);
                break;

            case 38:
                singleton.simpleQuery(0x15, 0x00, 0x24, 0x00, listener, -1, 38);
                break;

            case 43:
                singleton.simpleQuery(0x0E, 0x00, 0x10, 0x16, listener, -1, 43);
                break;

            case 45: {
                PermaValueData perma = CarDataModel.getSharedInstance().getSelectedValue().getPermanentIdentifier();
                byte[] permaByte = new byte[3];
                permaByte[0] = (byte) (perma.getBitShift() & 0xFF);
                permaByte[1] = (byte) ((perma.getBitShift() >> 8) & 0xFF);
                permaByte[2] = (byte) (perma.getBitMask() & 0xFF);
                singleton.simpleQuery(0x0E, 0x04, 0x10, 0x14, ByteBuffer.wrap(permaByte), listener, 3, 45);
                break;
            }

            case 46: {
                PermaValueData perma = CarDataModel.getSharedInstance().getSelectedValue().getPermanentIdentifier();
                byte[] permaByte = new byte[4];
                permaByte[0] = (byte) (perma.getBitShift() & 0xFF);
                permaByte[1] = (byte) ((perma.getBitShift() >> 8) & 0xFF);
                permaByte[2] = (byte) (perma.getBitMask() & 0xFF);
                permaByte[3] = (byte) CarDataModel.getSharedInstance().getSelectedValue().getWantedValue().get(0).intValue();
                singleton.simpleQuery(0x0E, 0x05, 0x02, 0x0E, ByteBuffer.wrap(permaByte), listener, 3, 46);
                break;
            }

            case 48:
                singleton.btExecuteWithType(0x1D, null, listener, 0, 48);
                break;

            case 51:
                singleton.simpleQuery(0x0B, 0x00, 0x22, 0x1D, listener, 1, 51);
                break;

            case 62:
                // Reads the vehicle's CCF in CCF mode: a new CCF is opened here, the tool answers
                // 0x10/0x22 with its size and checksum, then each request 63 brings one block
                // (0x10/0x23) until the CCF is complete.
                CarDataModel.getSharedInstance().receivedCCFInfo(1, 0);
                singleton.simpleQuery(0x0E, 0x06, 0x10, 0x22, listener, 3, 62);
                break;

            case 63:
                singleton.simpleQuery(0x0E, 0x07, 0x10, 0x23, listener, 3, 63);
                break;

            case 100:
                singleton.simpleQuery(0x01, 0x0B, 0x18, 0x00, listener, -1, 100);
                break;

            case 101:
                singleton.simpleQuery(0x01, 0x0C, 0x18, 0x00, listener, -1, 101);
                break;
        }
    }

    public static void ecuRequest(int request, int ecuID, GapProtocolListener listener) {
        switch (request) {
            case 4:
            case 5:
            case 6:
                int commandSubtype = 0;
                if (request == 4) {
                    commandSubtype = 0x08;
                }
                if (request == 5) {
                    commandSubtype = 0x0D;
                }
                if (request == 6) {
                    commandSubtype = 0x0E;
                }

                byte[] rebootByte = new byte[1];
                rebootByte[0] = (byte) (CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuID));
                ArrayList<Integer> rebootArray = new ArrayList<Integer>();
                rebootArray.add(0x1B);
                rebootArray.add(0x1D);
                singleton.btExecuteWithType(commandSubtype, ByteBuffer.wrap(rebootByte), rebootArray, listener, 0, request);
                break;
            case 37:
                byte[] sendEngineByte = new byte[2];
                if (ecuID != 0xFF) {
                    sendEngineByte[0] = (byte) (CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuID));
                } else {
                    sendEngineByte[0] = (byte) (0xFF);
                }

                sendEngineByte[1] = (byte) (CarDataModel.getSharedInstance().isShouldWarnEcuInfo() ? 1 : 0);
                singleton.simpleQuery(0x08, 0x19, 0x21, 0x19, ByteBuffer.wrap(sendEngineByte), listener, 0, 37);
                break;

            case 41:
                byte[] reflashIDByte = new byte[1];
                if (ecuID != 0xFF) {
                    reflashIDByte[0] = (byte) (CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuID));
                } else {
                    reflashIDByte[0] = (byte) (0xFF);
                }

                singleton.simpleQuery(0x08, 0x1A, 0x21, 0x1A, ByteBuffer.wrap(reflashIDByte), listener, 0, 41);
                break;
        }
    }

    /**
     * The form the live value screens call, passing their activity along; the selection needs no
     * context, so this is toggleSelectionForLiveValue(lv, ecu, listener).
     */
    public static void toggleSelectionForLiveValue(ValueData lv, EcuData ecu, GapProtocolListener listener, Context context) {
        toggleSelectionForLiveValue(lv, ecu, listener);
    }

    public static void toggleSelectionForLiveValue(ValueData lv, EcuData ecu, GapProtocolListener listener) {
        int ID = 0;

        if (lv != null) {
            if (lv.isSelected()) {
                ID = CarDataModel.getSharedInstance().getSelectedLiveValues().indexOf(lv);
                CarDataModel.getSharedInstance().setCurrentlySelectedLV(ID);
            }

            lv.setSelected(!lv.isSelected());

            if (lv.isSelected()) {
                if (ecu != null) {
                    if (lv.isFullValue()) {
                        int offset = lv.getPermanentIdentifier().getPosition();
                        byte[] bufferByte = new byte[4];

                        bufferByte[0] = 2;
                        bufferByte[1] = (byte) CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId());
                        bufferByte[2] = (byte) (offset & 0xFF);
                        bufferByte[3] = (byte) ((offset >> 8) & 0xFF);

                        singleton.simpleQuery(0x0A, CarDataModel.getSharedInstance().getSelectedLiveValues().size() - 1, 0x02, 0x00, ByteBuffer.wrap(bufferByte), listener, 1, 23);
                    } else {
                        ID = ecu.getLiveValuesNofilter().indexOf(lv);

                        byte[] bufferByte = new byte[3];
                        bufferByte[0] = 1;
                        bufferByte[1] = (byte) CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId());
                        bufferByte[2] = (byte) ID;

                        singleton.simpleQuery(0x0A, CarDataModel.getSharedInstance().getSelectedLiveValues().size() - 1, 0x02, 0x00, ByteBuffer.wrap(bufferByte), listener, 1, 23);
                    }
                }
            } else {
                byte[] bufferByte = new byte[2];
                bufferByte[0] = 0;
                bufferByte[1] = (byte) ID;

                singleton.simpleQuery(0x0A, CarDataModel.getSharedInstance().getSelectedLiveValues().size(), 0x02, 0x00, ByteBuffer.wrap(bufferByte), listener, 1, 23);
            }
        }
    }

    public static void addReflashWithID(int ID, int index, GapProtocolListener delegate) {
        String string = String.format("%d%d", ID & 0xff, (ID >> 8) & 0xff);

        byte[] buffer = string.getBytes();
        singleton.simpleQuery(0x17, index, 0x02, 0x00, ByteBuffer.wrap(buffer), delegate, 0, 47);
    }

    public static void executeReflashWithId(GapProtocolListener listener) {
        singleton.simpleQuery(0x08, 0x1C, 0x21, 0x1C, listener, 0, 46);
    }


    public static void updateCCFValue(ValueData ccf, EcuData ecu, GapProtocolListener listener) {
        int value = ccf.getWantedValue().get(0);
        byte[] buffer = new byte[3];

        buffer[0] = (byte) CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId());
        buffer[1] = (byte) ecu.getConfigs().indexOf(ccf);
        buffer[2] = (byte) value;

        singleton.simpleQuery(0x0E, 0x01, 0x02, 0x0E, ByteBuffer.wrap(buffer), listener, 3, 24);
    }

    public static void sendCCFUpdateTotal(int total, GapProtocolListener listener) {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) total;

        singleton.simpleQuery(0x0E, 0x03, 0x02, 0x0E, ByteBuffer.wrap(buffer), listener, 3, 24);
    }

    public static void selectIOValue(ValueData io, EcuData ecu, GapProtocolListener listener) {
        int value = io.getWantedValue().get(0);
        byte[] buffer = new byte[3];

        buffer[0] = (byte) CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId());
        buffer[1] = (byte) ecu.getControlOutputs().indexOf(io);
        buffer[2] = (byte) value;

        singleton.simpleQuery(0x0E, 0x01, 0x02, 0x00, ByteBuffer.wrap(buffer), listener, 6, 25);
    }

    public static void updateIOValue(int value, GapProtocolListener listener) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (value & 0xFF);
        buffer[1] = (byte) ((value >> 8) & 0xFF);
        buffer[2] = (byte) ((value >> 16) & 0xFF);
        buffer[3] = (byte) ((value >> 24) & 0xFF);

        singleton.simpleQuery(0x0E, 0x03, 0x02, 0x00, ByteBuffer.wrap(buffer), listener, 6, 26);
    }

    public static void pushButton(int buttonID) {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            GapMessageData message = new GapMessageData(0x05, buttonID, 0x01, null);
            GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
            query.setCommand(message);
            BluetoothControlModel.getSharedInstance().sendToDevice(query);
        }
    }

    public static void startechHeightControl(int ID, int value, GapProtocolListener listener) {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            byte[] valueByte = new byte[2];

            valueByte[0] = (byte) (ID & 0xFF);
            valueByte[1] = (byte) (value & 0xFF);

            singleton.simpleQuery(0x08, 0x1E, 0x21, 0x1E, ByteBuffer.wrap(valueByte), listener, 0, ID == 0 ? 49 : 53);
        }
    }

    public static void sendEngineMapIndex(int index) {
        singleton.simpleQuery(0x18, index, 0x02, 0x00, null, 0, 52);
    }

    public static void unlockTool(int unlockCode, GapProtocolListener listener) {
        int unlockCodeInt = 0;

        if (unlockCode == 1000000000) {
            unlockCodeInt = 0x1000000;
        } else {
            unlockCodeInt = unlockCode & 0x00FFFFFF;
        }

        byte[] unlockByte = new byte[4];
        unlockByte[0] = (byte) (unlockCodeInt & 0xFF);
        unlockByte[1] = (byte) ((unlockCodeInt >> 8) & 0xFF);
        unlockByte[2] = (byte) ((unlockCodeInt >> 16) & 0xFF);
        unlockByte[3] = (byte) ((unlockCodeInt >> 24) & 0xFF);

        singleton.simpleQuery(0x01, 0x03, 0x21, 0x14, ByteBuffer.wrap(unlockByte), listener, -1, 27);
    }

    public static void clearFaultsForEcu(int ecuID, GapProtocolListener listener) {
        byte[] faultByte = new byte[2];

        if (ecuID == -1) {
            faultByte[0] = (byte) 0;
            faultByte[1] = (byte) 0x2;
        } else {
            faultByte[0] = (byte) (CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecuID));
            faultByte[1] = (byte) 0x1;
        }

        singleton.simpleQuery(0x08, 0x11, 0x21, 0x11, ByteBuffer.wrap(faultByte), listener, 0, 18);
    }

    public static void executeTask(char taskID, char appParams, boolean value, GapProtocolListener listener) {
        byte[] buffer = new byte[3];

        buffer[0] = (byte) taskID;
        buffer[1] = (byte) (value ? 1 : 0);
        buffer[2] = (byte) appParams;

        singleton.simpleQuery(0x08, 0x12, 0x21, 0x12, ByteBuffer.wrap(buffer), listener, 0, 28);
    }

    public static void sendHeightCalib(GapProtocolListener listener) {
        short FL = CarDataModel.getSharedInstance().getCalibValue(0);
        short RL = CarDataModel.getSharedInstance().getCalibValue(2);
        byte[] buffer = new byte[4];

        buffer[0] = (byte) (FL & 0xFF);
        buffer[1] = (byte) ((FL >> 8) & 0xFF);
        buffer[2] = (byte) (RL & 0xFF);
        buffer[3] = (byte) ((RL >> 8) & 0xFF);

        singleton.simpleQuery(0x11, 0x01, 0x22, 0x15, ByteBuffer.wrap(buffer), listener, 0, 32);
    }

    public static void sendCalib(GapProtocolListener listener, int mode) {
        short FR = CarDataModel.getSharedInstance().getCalibValue(1);
        short FL = CarDataModel.getSharedInstance().getCalibValue(0);
        short RR = CarDataModel.getSharedInstance().getCalibValue(3);
        short RL = CarDataModel.getSharedInstance().getCalibValue(2);
        byte[] buffer = new byte[9];

        buffer[0] = (byte) (FL & 0xFF);
        buffer[1] = (byte) ((FL >> 8) & 0xFF);
        buffer[2] = (byte) (FR & 0xFF);
        buffer[3] = (byte) ((FR >> 8) & 0xFF);
        buffer[4] = (byte) (RL & 0xFF);
        buffer[5] = (byte) ((RL >> 8) & 0xFF);
        buffer[6] = (byte) (RR & 0xFF);
        buffer[7] = (byte) ((RR >> 8) & 0xFF);
        buffer[8] = (byte) (mode & 0xFF);

        singleton.simpleQuery(0x11, 0x02, 0x22, 0x16, ByteBuffer.wrap(buffer), listener, 0, 33);
    }

    public static void sendSmsInfo(String message, String name) {
        String content = message + "                        ";

        byte[] bytes = content.getBytes();
        ByteBuffer bytesSMS = ByteBuffer.allocate((bytes.length < 24 ? bytes.length : 24));

        for (int i = 0; i < (bytes.length < 24 ? bytes.length : 24); i++) {
            bytesSMS.put(bytes[i]);

        }

        singleton.simpleQuery(0x16, 0x01, 0x26, 0x01, bytesSMS, null, 0, 0);
        smsName = name + "                        ";
    }

    public static void executeUserTask(int taskNumber) {
        if (taskNumber == 2) {
            singleton.progress = (float) (taskNumber & 0xFFFFFF) / (float) singleton.totalProgress;
            singleton.getResponseListener().notifyResponseListener(4);
        }
        if (taskNumber == 1) {
            singleton.getResponseListener().notifyResponseListener(5);
        }
        if (taskNumber == 0) {
            getSingleton().getResponseListener().notifyResponseListener(6);
        }
    }

    public static void sendTaskCommand(int mainType, int subType, int resultType, int resultSubType, byte[] aBuffer, int aLength, GapProtocolListener listener, TaskVariableData[] vars) {
        byte[] newbuffer = new byte[aLength];
        currentVars = vars;

        System.arraycopy(aBuffer, 0, newbuffer, 0, aLength);
        singleton.simpleQuery(mainType, subType, resultType, resultSubType, ByteBuffer.wrap(newbuffer), listener, -1, 50);
    }

    public static void pushSuspensionButton(int state) {
        GapMessageData message = new GapMessageData(0x0C, state, 0x01, null);
        GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
        query.setCommand(message);
        BluetoothControlModel.getSharedInstance().sendToDevice(query);
    }

    public static boolean toggleDebugMode(int options) {
        boolean status = false;

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            singleton.interfaceMessagesAsDebug = (options & 1) > 0;
            singleton.simpleQuery(0x09, (options >> 1) != 0 ? 1 : 0, 0x10, 0x10, null, -1, 39);

            status = true;
        }

        return status;
    }

    public static void removeResponseListener(GapProtocolResponseListener listener) {
        if (singleton.responseListeners.contains(listener)) {
            singleton.responseListeners.remove(listener);
            singleton.mainI.setDoingTask(false);
        }
    }

    public static GapProtocolResponseListener getStaticResponseListener() {
        return singleton.getResponseListener();
    }

    public static void addResponseListener(GapProtocolResponseListener listener) {
        singleton.responseListeners.add(listener);
        singleton.mainI.setDoingTask(true);
    }

    public static String warningString() {
        return singleton.warningString;
    }

    public static String titleString() {
        return singleton.titleString;
    }

    public static float progress() {
        return singleton.progress;
    }

    public static void setDone(boolean aDone) {
        singleton.done = aDone;
    }

    public static boolean done() {
        return singleton.done;
    }

    public static int taskId() {
        return singleton.taskId;
    }

    public static void setTaskId(int aTaskId) {
        singleton.taskId = aTaskId;
    }

    public static boolean success() {
        return singleton.success;
    }

    public static void respondWith(int response) {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
            int commandType = 0x00;

            switch (response) {
                case 0:
                    commandType = 0x03;
                    break;
                case 1:
                    commandType = 0x02;
                    break;
                case 2:
                    commandType = 0x01;
                    break;
                case 3:
                    commandType = 0x02;
                    break;
                case 4:
                    commandType = 0x04;
                    break;
            }

            query.setCommand(new GapMessageData(0x10, commandType, 0x01, null));
            BluetoothControlModel.getSharedInstance().sendToDevice(query);
        }
    }

    public static void nextWarningStep() {
        if (singleton.nextWarningStep == 64) {
            singleton.getResponseListener().notifyResponseListener(64);
        }

        if (singleton.nextWarningStep == 2) {
            singleton.getResponseListener().notifyResponseListener(2);
        }

        if (singleton.nextWarningStep == 130) {
            singleton.getResponseListener().notifyResponseListener(7);
        }
    }

    private static boolean messageIsLogged(int type, int subType) {
        if (type != 0x1E) {
            if (type != 0 || subType != 0) {
                return true;
            }
        }

        return false;
    }


    public static boolean interpretBytes(ByteBuffer bytes, int length, long timestamp) {
        boolean asBeenRead = false;
        byte calculatedByte = 0;
        int packetLength;

        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        packetLength = GlobalFunctions.signedShortFromBuffer(bytes, 1);

        if (packetLength < 0 || packetLength + 7 > bytes.limit()) {
            return false;
        }

        for (int i = 3; i < packetLength + 7 - 1; i++) {
            calculatedByte += bytes.get(i);
        }

        if (calculatedByte == bytes.get(6 + packetLength)) {
            int messageDestination = bytes.get(3);
            int messageType = bytes.get(4);
            int messageSubType = bytes.get(5);
            int messStart = 6;
            int messEnd = 6 + packetLength;

            if (messageDestination == 6) { //message for RemoteIII
                asBeenRead = RemoteIIDTModel.getSharedInstance().interpretBytes(bytes, length);
            } else if (messageDestination == 4) {

                if (messageIsLogged(messageType, messageSubType)) {
                    String debugMessage = "A T:" + messageType + " S:" + messageSubType + " By:";
                    String debugString = " Str: ";

                    for (int i = 0; i < (length); i++) {
                        if (i > 0) {
                            debugMessage = debugMessage + ",";
                        }

                        debugMessage = debugMessage + " " + ((bytes.array()[i]) < 0 ? bytes.array()[i] + 256 : bytes.array()[i]);

                        if (bytes.array()[i] == 32 || (bytes.array()[i] >= 48 && bytes.array()[i] <= 122)) {
                            debugString = debugString + (char) bytes.array()[i];
                        }
                    }

                    debugMessage = debugMessage + debugString;
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, debugMessage);
                }

                //Interface message should not be processed if Bluetooth interface is not started.
                if (!BluetoothControlModel.getSharedInstance().isHasInterface() && messageType != 0x18 && (messageType != 0x10 || messageSubType != 0x01) && messageType != 2) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Skip message");
                    return true;
                }

                bytes.array()[messEnd] = 0;
                delayCount = 0;

                if (GlobalFunctions.customSettings.COMPILE_DEMO()) {
                    GapProtocolModel.createXMLFile(messageType, messageSubType, bytes.array());
                }

                switch (messageType) {
                    case 2:
                        if (BluetoothControlModel.getSharedInstance().getConnectionMode() != 2 && bytes.array()[6] == 0x04) {
                            singleton.simpleQuery(0x01, 0x01, 0x18, 0x00, null, -1, 10);
                        }

                        break;
                    case 5:
                        String stringMessage = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                        singleton.mainI.writeLine(stringMessage, stringMessage.length(), 1, singleton.interfaceMessagesAsDebug);
                        singleton.mainI.writeLine(null, 0, 2, singleton.interfaceMessagesAsDebug);
                        singleton.mainI.writeLine(null, 0, 3, singleton.interfaceMessagesAsDebug);
                        singleton.mainI.refreshDisplay();

                        break;
                    case 6:
                        String RXString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                        singleton.mainI.writeLine(RXString, RXString.length(), 1, singleton.interfaceMessagesAsDebug);
                        break;
                    case 7:
                        String TXString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                        singleton.mainI.writeLine(TXString, TXString.length(), 2, singleton.interfaceMessagesAsDebug);
                        break;
                    case 8:
                        String debugString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                        singleton.mainI.writeLine(debugString, debugString.length(), 3, singleton.interfaceMessagesAsDebug);
                        break;
                    case 9:
                        bytes.array()[4] = '-';
                        bytes.array()[5] = '>';

                        String userInputString = GlobalFunctions.stringFromBuffer(bytes, 4, packetLength + 2);

                        singleton.mainI.writeLine(GlobalFunctions.stringFromBuffer(bytes, 4, packetLength + 2), userInputString.length() + 2, 2, singleton.interfaceMessagesAsDebug);
                        break;
                    case 0x0A:
                        singleton.mainI.refreshDisplay();
                        break;
                    case 0x0B:
                        String intervalLeftString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                        singleton.mainI.writeLine(intervalLeftString, intervalLeftString.length(), 4, singleton.interfaceMessagesAsDebug);
                        singleton.mainI.setIntervalLeftLabel(0);
                        break;
                    case 0x0C:
                        if (!singleton.mainI.isRightLabelOverloaded()) {
                            String intervalRightString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                            singleton.mainI.writeLine(intervalRightString, intervalRightString.length(), 5, singleton.interfaceMessagesAsDebug);
                            singleton.mainI.setIntervalRightLabel(0);
                        }
                        break;
                    case 0x0D:
                        switch (bytes.array()[messStart]) {
                            case 1:

                                if (CarDataModel.getSharedInstance().isHasClearedOneEcu()) {
                                    CarDataModel.getSharedInstance().setDirtyFlags(CarDataModel.getSharedInstance().getDirtyFlags() | 1);
                                    CarDataModel.getSharedInstance().getSelectedEcu().getFaults().clear();
                                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAULT_CHANGED);

                                } else {
                                    CarDataModel.getSharedInstance().removeFaults();
                                }

                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAULT_FOUND);
                                CarDataModel.getSharedInstance().setFaultLoading(true);

                                singleton.globalFaultTime = 0;

                                break;
                            case 2:
                                if (CarDataModel.getSharedInstance().getEcusF().size() > 0) {
                                    CarDataModel.getSharedInstance().setFaultReady(true);

                                    Time faultTime = new Time();
                                    faultTime.setToNow();
                                    CarDataModel.getSharedInstance().setFaultsTime(faultTime);
                                }

                                CarDataModel.getSharedInstance().setFaultLoading(false);
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAULT_AVAILABLE);

                                break;
                        }
                        break;
                    case 0x0E: {
                        String ecuName = GlobalFunctions.stringFromBuffer(bytes, 8, packetLength - 2);
                        ecuName = ecuName.replaceAll("&quot;", "\"");
                        EcuData newEcu = new EcuData(ecuName, CarDataModel.getSharedInstance().ecuOffsetAsAbsolute(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)), CarDataModel.getSharedInstance());
                        CarDataModel.getSharedInstance().addEcus(newEcu);
                        break;
                    }
                    case 0x0F: {
                        if (messageSubType == 0) {
                            String faultName = GlobalFunctions.stringFromBuffer(bytes, 7, packetLength - 1);
                            faultName = faultName.replaceAll("&quot;", "\"");
                            EcuData faultEcu = new EcuData(null, CarDataModel.getSharedInstance().ecuOffsetAsAbsolute(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)), CarDataModel.getSharedInstance());
                            FaultData fault = new FaultData(faultName, faultEcu.getEcuNetwork());
                            CarDataModel.getSharedInstance().addFaultToEcu(fault, faultEcu);
                            singleton.currentFault = fault;
                        }

                        if (messageSubType == 1) {
                            int byte1 = bytes.array()[8];
                            int byte2 = bytes.array()[7];
                            int byte3 = bytes.array()[6];
                            int kmValue = (byte1 & 0xFF) + (byte2 & 0xFF) * 256 + (byte3 & 0xFF) * 256 * 256;
                            singleton.currentFault.setFaultKM(kmValue);

                            int kmMultiplier = GlobalFunctions.signedShortFromBuffer(bytes, 9);
                            int kmDivider = GlobalFunctions.signedShortFromBuffer(bytes, 11);

                            if (kmMultiplier == 0) {
                                kmMultiplier = 1;
                            }

                            if (kmDivider == 0 || packetLength == 5) {
                                kmDivider = 1;
                            }

                            singleton.currentFault.setFaultKM(singleton.currentFault.getFaultKM() * kmMultiplier);
                            singleton.currentFault.setFaultKM(singleton.currentFault.getFaultKM() / kmDivider);
                        }

                        if (messageSubType == 2 && singleton.globalFaultTime != 0) {
                            // Byte order of the timestamp is reversed
                            byte temp = bytes.array()[6];
                            bytes.array()[6] = bytes.array()[9];
                            bytes.array()[9] = temp;
                            temp = bytes.array()[7];
                            bytes.array()[7] = bytes.array()[8];
                            bytes.array()[8] = temp;

                            singleton.currentFault.setFaultDate(GlobalFunctions.signedIntFromBuffer(bytes, messStart));
                            int faultMultiplier = GlobalFunctions.signedShortFromBuffer(bytes, 10);

                            if (faultMultiplier == 0) {
                                faultMultiplier = 1;
                            }

                            singleton.currentFault.setFaultDate((singleton.globalFaultTime * singleton.faultMultiplicator - singleton.currentFault.getFaultDate() * faultMultiplier) / 10L);
                            singleton.currentFault.setFaultDate(singleton.currentFaultTime - singleton.currentFault.getFaultDate());
                        }

                        if (messageSubType == 3) {
                            byte temp = bytes.array()[6];
                            bytes.array()[6] = bytes.array()[9];
                            bytes.array()[9] = temp;
                            temp = bytes.array()[7];
                            bytes.array()[7] = bytes.array()[8];
                            bytes.array()[8] = temp;

                            singleton.globalFaultTime = GlobalFunctions.signedIntFromBuffer(bytes, messStart);
                            singleton.faultMultiplicator = GlobalFunctions.signedShortFromBuffer(bytes, 10);

                            if (singleton.faultMultiplicator == 0) {
                                singleton.faultMultiplicator = 1;
                            }

                            singleton.currentFaultTime = Calendar.getInstance().getTimeInMillis() / 1000L;
                        }

                        break;
                    }
                    case 0x10:
                        if (messageSubType == 0) {
                            CarDataModel.getSharedInstance().setVehSerial(GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength));
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWVIN);
                        }

                        if (messageSubType == 2) {
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart), 0);
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, 8), 1);
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, 10), 2);
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, 12), 3);
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, 14), 4);
                            CarDataModel.getSharedInstance().setTotalData(GlobalFunctions.unsignedShortFromBuffer(bytes, 16), 5);
                            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILE_SIZES_AVAILABLE);
                        }

                        if (messageSubType == 3) {
                            int ecuID = CarDataModel.getSharedInstance().ecuOffsetAsAbsolute(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart));
                            int numCCF = GlobalFunctions.unsignedByteFromBuffer(bytes, 7);

                            EcuData ccfEcu = CarDataModel.getSharedInstance().getEcus().get(ecuID);
                            ccfEcu.setHasUpToDateCCF(true);
                            if (ccfEcu.getConfigs().size() == numCCF) {
                                for (int i = 0; i < numCCF; i++) {
                                    ValueData ccf = ccfEcu.getConfigs().get(i);

                                    ArrayList<Integer> bla = ccf.getCurrentValue();
                                    bla.set(0, GlobalFunctions.unsignedByteFromBuffer(bytes, i + 8));
                                }
                            }
                        }

                        if (messageSubType == 4 || messageSubType == 0x0F) {
                            int currentByte = 0;
                            int currentBit = 0;

                            CarDataModel.getSharedInstance().setEcuCount(CarDataModel.getSharedInstance().getEcus().size());
                            CarDataModel.getSharedInstance().setEcuOffset(0);

                            if (messageSubType == 0x0F) {
                                CarDataModel.getSharedInstance().setEcuOffset(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));
                                CarDataModel.getSharedInstance().setEcuCount(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 2));
                                currentByte = 3;
                            }

                            int localEcuOffset = CarDataModel.getSharedInstance().getEcuOffset();

                            for (int i = 0; i < CarDataModel.getSharedInstance().getEcus().size(); i++) {
                                CarDataModel.getSharedInstance().getEcus().get(i).setFitted(false);
                            }

                            for (int i = localEcuOffset; i < CarDataModel.getSharedInstance().getEcuCount() + localEcuOffset; i++) {
                                if ((GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + currentByte) & (1 << currentBit)) > 0) {
                                    CarDataModel.getSharedInstance().getEcus().get(i).setFitted(true);
                                }

                                currentBit++;

                                if (currentBit == 8) {
                                    currentBit = 0;
                                    currentByte++;
                                }
                            }

                            //Reset also the copies of ECUs
                            for (int i = 0; i < CarDataModel.getSharedInstance().getFullLVEcus().size(); i++) {
                                EcuData fullECU = CarDataModel.getSharedInstance().getFullLVEcus().get(i);
                                fullECU.setFitted(CarDataModel.getSharedInstance().getEcus().get(fullECU.getEcuId()).isFitted());
                            }

                            CarDataModel.getSharedInstance().setFullLVEcusCopy(null);
                            CarDataModel.getSharedInstance().setDirtyFlags(CarDataModel.getSharedInstance().getDirtyFlags() | 2 | 8 | 0x10 | 0x20 | 1);

                            messageSubType = 4;
                        }

                        if (messageSubType == 0x05) {
                            CarDataModel.getSharedInstance().setUnlockLeft(GlobalFunctions.unsignedByteFromBuffer(bytes, 16));
                            CarDataModel.getSharedInstance().setActivationCode(GlobalFunctions.stringFromBuffer(bytes, messStart, 10));
                        }

                        if (messageSubType == 0x06) {
                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) == 1) {
                                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setToolFailFlags(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolFailFlags() & 0xFE);
                            }
                        }

                        if (messageSubType == 0x07) {
                            CarDataModel.getSharedInstance().addFaultFail(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart));
                        }

                        if (messageSubType == 0x08) {
                            DeviceSaveData data = new DeviceSaveData();

                            data.setFirmFileId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));
                            data.setFirmBuildId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 2));
                            data.setFaultFileId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 4));
                            data.setFaultBuildId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 6));
                            data.setMenuFileId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 8));
                            data.setMenuBuildId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 10));
                            data.setLVFileId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 12));
                            data.setLVBuildId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 14));
                            data.setCCFFileId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 16));
                            data.setCCFBuildId(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 18));

                            CarDataModel.getSharedInstance().setNewerSavedData(data);
                        }

                        if (messageSubType == 0x09) {
                            if (CarDataModel.getSharedInstance().getSelectedValue() != null) {
                                CarDataModel.getSharedInstance().getSelectedValue().setMinValue(GlobalFunctions.signedIntFromBuffer(bytes, messStart));
                                CarDataModel.getSharedInstance().getSelectedValue().setMaxValue(GlobalFunctions.signedIntFromBuffer(bytes, messStart + 4));
                                CarDataModel.getSharedInstance().getSelectedValue().setInterval(GlobalFunctions.signedIntFromBuffer(bytes, messStart + 8));

                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.IO_VALUE_RANGE);
                            }
                        }

                        if (messageSubType == 0x0a) {
                            CarDataModel.getSharedInstance().setMenuTreeOffset(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));

                            int menuCount = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 2);
                            int currentByte = 0;
                            int currentBit = 0;

                            for (int i = 0; i < menuCount; i++) {
                                MenuElementData element = CarDataModel.getSharedInstance().getMenuElementWithId(i);

                                if (element == null) {
                                    break;
                                }

                                if ((GlobalFunctions.unsignedByteFromBuffer(bytes, currentByte + messStart + 4) & (1 << currentBit)) == 0) {
                                    element.setElementDisplayed(false);
                                } else {
                                    element.setElementDisplayed(true);
                                }

                                currentBit++;

                                if (currentBit == 8) {
                                    currentBit = 0;
                                    currentByte++;
                                }
                            }

                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEW_MENU);
                        }

                        if (messageSubType == 0x0b) {
                            singleton.currentMode = GlobalFunctions.signedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setPlatformID(GlobalFunctions.signedByteFromBuffer(bytes, messStart + 1));
                            // A third byte, when sent, tells a tool held in its mode.
                            singleton.modeLocked = packetLength > 2 && GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 2) != 0;

                            if (singleton.currentMode == -2) {
                                singleton.usingIntegrateInterface = true;
                                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_INTEGRATED_INTERFACE);
                            } else {
                                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.LEAVING_INTEGRATED_INTERFACE);
                                singleton.usingIntegrateInterface = false;
                            }

                            if (singleton.currentMode == 5) {
                                singleton.sendRecoveryMessage();
                            }
                        }

                        if (messageSubType == 0x0C) {
                            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setCompiledFeatures(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 2));
                        }

                        if (messageSubType == 0x0D) {
                            CarDataModel.getSharedInstance().getNewerSavedData().setDeviceFirmName(GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength));
                        }

                        if (messageSubType == 0x0e) {
                            int ecuID = CarDataModel.getSharedInstance().ecuOffsetAsAbsolute(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart));
                            int infoType = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1);
                            String typeString = "";
                            EcuData reflashECU = CarDataModel.getSharedInstance().getEcus().get(ecuID);
                            reflashECU.setReflashState(EcuReflashState.READY);

                            switch (infoType) {
                                case 0:
                                    typeString = "Hardware";
                                    break;
                                case 1:
                                    typeString = "Assembly";
                                    break;
                                case 2:
                                    typeString = "Strategy";
                                    break;
                                case 3:
                                    typeString = "Calibration";
                                    break;
                                case 4:
                                case 5:
                                    typeString = singleton.currentInfoString;
                                    if (typeString.contains(" ")) {
                                        typeString = typeString.replace(" ", " (").concat(")");
                                    }
                                    break;
                                case 6:
                                    int infoReq = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 2);
                                    typeString = "";

                                    int[] ln_requests = new int[]{
                                            0xF111, 0xF191, 0xF112, 0xF113, 0xF122, 0xF188, 0xF124, 0xF125, 0xF126, 0xF120, 0xF108, 0xF190, 0xF18C
                                    };
                                    String[] ln_description = new String[]{
                                            "Hardware (F111)",
                                            "Hardware (F191)",
                                            "Assembly (F112)",
                                            "Assembly (F113)",
                                            "Strategy (F122)",
                                            "Strategy (F188)",
                                            "Calibration (F124)",
                                            "Calibration (F125)",
                                            "Calibration (F126)",
                                            "Signal (F120)",
                                            "Signal (F108)",
                                            "VIN (F190)",
                                            "Serial (F18C)"
                                    };

                                    for (int i = 0; i < ln_requests.length; i++) {
                                        if (ln_requests[i] == infoReq) {
                                            typeString = ln_description[i];

                                            String sanitizedString = GlobalFunctions.sanitizedString(GlobalFunctions.stringFromBuffer(bytes, messStart + 4, packetLength - 4).toCharArray());
                                            VehPartData part = new VehPartData();
                                            part.setPartName(typeString);
                                            part.setPartNumber(sanitizedString);
                                            part.setPartNumberAlt(RuleInterpreter.alternateTextForValue(part.getPartNumber()));
                                            reflashECU.getCurrentInfo().put(typeString, part);
                                            break;
                                        }
                                    }

                                    break;
                                case 255:
                                    typeString = "";
                                    reflashECU.setReflashState(EcuReflashState.NO_RESPONSE);
                                    break;
                                default:
                                    typeString = GlobalFunctions.getStringRessource(R.string.unknown_assembly);
                                    break;
                            }

                            if (infoType == 5) {
                                String bootloaderString = "";
                                for (int i = 0; i < packetLength - 2; i++) {
                                    int hexValue = bytes.array()[i + messStart + 2];
                                    bootloaderString = String.format("%s%02X", bootloaderString, (hexValue & 0xFF)).replace(" ", "0");
                                }

                                VehPartData part = new VehPartData();
                                part.setPartName(typeString);
                                part.setPartNumber(bootloaderString);
                                part.setPartNumberAlt(RuleInterpreter.alternateTextForValue(part.getPartNumber()));
                                reflashECU.getCurrentInfo().put(typeString, part);
                            } else if (infoType != 255 && infoType != 6) {
                                String reflashPart = GlobalFunctions.stringFromBuffer(bytes, messStart + 2, packetLength - 2);
                                String sanitizedString = GlobalFunctions.sanitizedString(reflashPart.toCharArray());

                                String stringArray[] = sanitizedString.split("\\u0000");
                                if (stringArray.length == 0) {
                                    sanitizedString = "";
                                } else {
                                    sanitizedString = stringArray[0];
                                }

                                VehPartData part = new VehPartData();
                                part.setPartName(typeString);
                                part.setPartNumber(sanitizedString);
                                part.setPartNumberAlt(RuleInterpreter.alternateTextForValue(part.getPartNumber()));
                                reflashECU.getCurrentInfo().put(typeString, part);
                            }

                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
                        }

                        if (messageSubType == 0x11) {
                            singleton.currentInfoString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                            singleton.currentInfoString = singleton.currentInfoString.replace("&quot;", "\"");
                        }

                        if (messageSubType == 0x12) {
                            int taskID = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            TaskData localTask = CarDataModel.getSharedInstance().getTasks().get(taskID);
                            CarDataModel.getSharedInstance().setCurrentTask(localTask);

                            localTask.setId(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart));
                            singleton.getResponseListener().notifyResponseListener(9);
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_USER_TASK);
                        }

                        if (messageSubType == 0x13) {
                            TaskData localTask = CarDataModel.getSharedInstance().getCurrentTask();
                            TaskVariableData varData;

                            if (localTask.isOld()) {
                                varData = localTask.getFieldsArray().get(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)).getVar();
                            } else {
                                varData = localTask.getVariableForName(localTask.getMessages().get(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)), null);
                            }

                            if (varData.getType().equalsIgnoreCase("num")) {
                                int numerVariable = 0;

                                switch (packetLength - 1) {
                                    case 4:
                                        numerVariable += (bytes.array()[messStart + 4] & 0xFF) << 24;
                                    case 3:
                                        numerVariable += (bytes.array()[messStart + 3] & 0xFF) << 16;
                                    case 2:
                                        numerVariable += (bytes.array()[messStart + 2] & 0xFF) << 8;
                                    case 1:
                                        numerVariable += bytes.array()[messStart + 1] & 0xFF;
                                        break;
                                }

                                varData.setNumericValue(numerVariable);
                            } else {
                                String sanitizedString = GlobalFunctions.sanitizedString(GlobalFunctions.stringFromBuffer(bytes, messStart + 1, packetLength - 1).toCharArray());
                                varData.setStringValue(sanitizedString);
                            }

                            varData.update();
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.TASK_NEW_FIELD_VALUE);
                        }

                        if (messageSubType == 0x14) {
                            int value = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart);
                            ValueData ccfData = CarDataModel.getSharedInstance().getSelectedValue();

                            ArrayList<Integer> localArray = ccfData.getCurrentValue();
                            localArray.set(0, value);
                        }

                        if (messageSubType == 0x15) {
                            int menuID = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setMenuTreeOffset(0);

                            MenuElementData data = CarDataModel.getSharedInstance().getMenuElementWithId(menuID);
                            String menuString = GlobalFunctions.sanitizedString(GlobalFunctions.stringFromBuffer(bytes, messStart + 2, packetLength - 2).toCharArray());

                            data.setElementTitle(menuString);
                        }

                        if (messageSubType == 0x16) {
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.CUSTOM_TASK_DISMISS);
                        }

                        if (messageSubType == 0x17) {
                            int notificationType = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            int notificationCode = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1);

                            GlobalFunctions.sendNotification(singleton.baseActive, notificationType, notificationCode);
                        }

                        if (messageSubType == 0x18) {
                            byte[] codes = new byte[bytes.array().length - messStart];
                            System.arraycopy(bytes.array(), messStart, codes, 0, bytes.array().length - messStart);
                            CarDataModel.getSharedInstance().addModuleCodes(codes);
                        }

                        if (messageSubType == 0x19) {
                            int position = bytes.array()[messStart];

                            switch (position) {
                                case 0:
                                    int currentHeight = bytes.array()[messStart + 1];
                                    int minHeight = bytes.array()[messStart + 2];
                                    int maxHeight = bytes.array()[messStart + 3];

                                    CarDataModel.getSharedInstance().setStartechHeight(currentHeight);
                                    CarDataModel.getSharedInstance().setStartechMinHeight(minHeight);
                                    CarDataModel.getSharedInstance().setStartechMaxHeight(maxHeight);

                                    if (CarDataModel.getSharedInstance().getStartechMaxHeight() > -1) {
                                        CarDataModel.getSharedInstance().setStartechMaxHeight(-1);
                                    }

                                    if (CarDataModel.getSharedInstance().getStartechMinHeight() < -30) {
                                        CarDataModel.getSharedInstance().setStartechMinHeight(-30);
                                    }

                                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED);
                                    break;
                                case 1:
                                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED_CALIB_ERROR);
                                    break;
                                case 2:
                                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.STARTECH_HEIGHT_RECIEVED_COMM_ERROR);
                                    break;
                            }
                        }

                        if (messageSubType == 0x1A) {
                            int sourceIndex = 0;

                            if (currentVars != null) {
                                for (TaskVariableData var : currentVars) {
                                    long varValue = -1234567890L;
                                    if (var.getMin() < 0) {
                                        switch (var.getLength()) {
                                            case 1:
                                                varValue = GlobalFunctions.signedByteFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                            case 2:
                                                varValue = GlobalFunctions.signedShortFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                            case 4:
                                                varValue = GlobalFunctions.signedIntFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                        }
                                    } else {
                                        switch (var.getLength()) {
                                            case 1:
                                                varValue = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                            case 2:
                                                varValue = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                            case 4:
                                                varValue = GlobalFunctions.unsignedIntFromBuffer(bytes, messStart + sourceIndex);
                                                break;
                                        }
                                    }

                                    var.setNumericValue((int) varValue);
                                    sourceIndex += var.getLength();
                                }
                            }

                            if (CarDataModel.getSharedInstance().getCurrentTask() != null && CarDataModel.getSharedInstance().getCurrentTask().getActions() != null && CarDataModel.getSharedInstance().getCurrentTask().getActions().get("onQueryReturn") != null) {
                                CarDataModel.getSharedInstance().getCurrentTask().getActions().get("onQueryReturn").execute(null, null);
                            }
                        }

                        // Answer of an ISO 14229 request: the ECU's answer data, empty when refused
                        if (messageSubType == 0x1B) {
                            singleton.isoBuffer = Arrays.copyOfRange(bytes.array(), messStart, messStart + packetLength);
                        }

                        // Result of a block written with sendSDData
                        if (messageSubType == 0x1C && packetLength > 0) {
                            singleton.lastError = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                        }

                        // CCF size (0 when the vehicle has none), then its 16-bit checksum
                        if (messageSubType == 0x22 && packetLength >= 4) {
                            CarDataModel.getSharedInstance().receivedCCFInfo(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart), GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 2));
                        }

                        // One block of the CCF, in order
                        if (messageSubType == 0x23 && packetLength > 0) {
                            CarDataModel.getSharedInstance().receivedCCFBlock(ByteBuffer.wrap(Arrays.copyOfRange(bytes.array(), messStart, messStart + packetLength)));
                        }

                        // Licence version held by the tool: index, then version
                        if (messageSubType == 0x1D && packetLength > 1) {
                            CarDataModel.getSharedInstance().currentReflashLicenseVersion = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1);
                        }

                        break;
                    case 0x13:
                        long firstTimeInMillis = Calendar.getInstance().getTimeInMillis();
                        int RPMOutput = 0x0;
                        int IGNOutput = 0x0;
                        int NC = 0x0;

                        // Combined frame: the trailing bytes carry one more subtype and its value
                        if (messageSubType == 0x13) {
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 6), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(0), firstTimeInMillis);
                            RPMOutput = (GlobalFunctions.unsignedByteFromBuffer(bytes, 7)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 8)) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPMOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(1), firstTimeInMillis);

                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, 10) >= 128) {
                                IGNOutput = 0xFFFF0000 | (GlobalFunctions.unsignedByteFromBuffer(bytes, 9)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 10)) * 256;
                            } else {
                                IGNOutput = (GlobalFunctions.unsignedByteFromBuffer(bytes, 9)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 10)) * 256;
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(IGNOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(10), firstTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 11), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(12), firstTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 12), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(13), firstTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue((GlobalFunctions.unsignedByteFromBuffer(bytes, 13) - 45), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(14), firstTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue((GlobalFunctions.unsignedByteFromBuffer(bytes, 14)), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(23), firstTimeInMillis);
                            CarDataModel.getSharedInstance().setSnowmobileFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, 15));

                            messageSubType = GlobalFunctions.unsignedByteFromBuffer(bytes, 16);
                            bytes.array()[messStart] = (byte) GlobalFunctions.unsignedByteFromBuffer(bytes, 17);
                            bytes.array()[7] = (byte) GlobalFunctions.unsignedByteFromBuffer(bytes, 18);
                        }

                        if (messageSubType == 0x00) {
                            RPMOutput = GlobalFunctions.signedShortFromBuffer(bytes, messStart);
                            mainInterface().setIgnitionValue(RPMOutput);

                            if (RPMOutput < 10000) {
                                singleton.mainI.setCurrentLeftLine(String.format(Locale.getDefault(), "RPM %d", RPMOutput));
                                singleton.mainI.setIntervalLeftLabel(0);
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(RPMOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(1), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x01) {
                            IGNOutput = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            mainInterface().setIgnitionValue((IGNOutput + 1) * -1);

                            singleton.mainI.setIntervalLeftLabel(0);
                            switch (IGNOutput) {
                                case 0:
                                    singleton.mainI.setCurrentLeftLine("IGN OFF");
                                    break;
                                case 1:
                                    singleton.mainI.setCurrentLeftLine("ACC");
                                    break;
                                case 3:
                                    singleton.mainI.setCurrentLeftLine("IGN ON");
                                    break;
                                case 4:
                                    singleton.mainI.setCurrentLeftLine("NO KEY");
                                    break;
                            }
                        }

                        if (messageSubType == 0x02) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(0), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x03) {
                            RPMOutput = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) + GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPMOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(3), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x07) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(6), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x08) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC - 30, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(7), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x09) {
                            CarDataModel.getSharedInstance().setSnowmobileFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart));
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x0A) {

                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) >= 128) {
                                IGNOutput = 0xFFFF0000 | (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1)) * 256;
                            } else {
                                IGNOutput = (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1)) * 256;
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(IGNOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(10), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x0B) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(11), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0C) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(12), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0D) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(13), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0E) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue((NC - 45), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(14), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0F) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(15), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x10) {
                            RPMOutput = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) + GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPMOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(16), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x11) {
                            RPMOutput = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) + GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPMOutput, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(17), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x12) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(18), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x15) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(23), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x14) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(2), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x16) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(24), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x17) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(25), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x18) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(26), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x19) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) + GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(27), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x1A) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) + GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 1) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(28), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x1B) {
                            NC = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) - 30;
                            CarDataModel.getSharedInstance().setCurrentValue(NC, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(29), firstTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        break;
                    case 0x14:
                        float voltageValue = (float) GlobalFunctions.unsignedByteFromBuffer(bytes, messStart) / 10.0f;
                        mainInterface().setVoltageValue(voltageValue);

                        if (singleton.currentMode == 1) {
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(2), Calendar.getInstance().getTimeInMillis());
                        }

                        if (voltageValue < 25) {
                            singleton.mainI.setCurrentRightLine(String.format(Locale.getDefault(), "%.1fV", voltageValue));
                            singleton.mainI.setRightLabelOverloaded(true);
                            singleton.mainI.setIntervalRightLabel(0);
                        }

                        break;
                    case 0x17: {
                        int timerValue = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);

                        if (timerValue == 0) {
                            singleton.mainI.setCurrentIntervalLapse(2000000000);
                        } else {
                            singleton.mainI.setCurrentIntervalLapse(timerValue * 200);
                        }

                        singleton.mainI.setInterval(0);
                        singleton.mainI.setIntervalFaults(0);
                        singleton.mainI.setIntervalLeftLabel(0);
                        singleton.mainI.setIntervalRightLabel(0);
                        break;
                    }
                    case 0x18:

                        if (messageSubType == 0) {
                            if (TEST_MODE != 1) {
                                DeviceData data = new DeviceData();

                                data.setDevSerial(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));
                                data.setCarSerial(GlobalFunctions.signedIntFromBuffer(bytes, messStart + 2));
                                data.setToolStateFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 6));
                                data.setToolFailFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 7));

                                String vin = GlobalFunctions.stringFromBuffer(bytes, messStart + 8, 17);
                                data.setVin(vin);

                                BluetoothControlModel.getSharedInstance().setCurrentDeviceData(data);

                                if (BluetoothControlModel.getSharedInstance().getConnectionMode() == 0) {
                                    BluetoothControlModel.getSharedInstance().didGetInfo();
                                }
                            }
                        }

                        break;
                    case 0x1B: {
                        ValueData value = new ValueData(CarDataModel.getSharedInstance());
                        int valueCount = GlobalFunctions.unsignedByteFromBuffer(bytes, 7);
                        int displayFlags = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                        int maxDecimals = GlobalFunctions.unsignedByteFromBuffer(bytes, 9);
                        int minValue = GlobalFunctions.signedIntFromBuffer(bytes, 10);
                        int maxValue = GlobalFunctions.signedIntFromBuffer(bytes, 14);

                        if (minValue != 0 || maxValue != 0) {
                            value.setMinValue(minValue);
                            value.setMaxValue(maxValue);
                        }

                        int textLength = GlobalFunctions.unsignedByteFromBuffer(bytes, 18);
                        int unitLength = GlobalFunctions.unsignedByteFromBuffer(bytes, 19);

                        if (valueCount > 4) {
                            valueCount = 4;
                        }

                        value.setValueType(valueCount == 4 ? 2 : 0);
                        value.setDisplayFlags(displayFlags);
                        value.setMaxDecimals(maxDecimals);
                        value.setName(GlobalFunctions.stringFromBuffer(bytes, 20, textLength));
                        value.setName(value.getName().replaceAll("&quot;", "\""));
                        if (value.getName().equalsIgnoreCase("Steering wheel rotation speed")) {
                        }
                        value.setUnit(GlobalFunctions.stringFromBuffer(bytes, textLength + 20, unitLength));
                        value.setUnit(value.getUnit().replaceAll("&quot;", "\""));

                        EcuData selectedEcu = CarDataModel.getSharedInstance().getSelectedEcu();
                        CarDataModel.getSharedInstance().addValueToEcu(value, selectedEcu);
                        singleton.currentValue = value;
                        break;
                    }
                    case 0x1D: {
                        StateData state = new StateData();
                        state.setMinValue(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));
                        state.setMaxValue(GlobalFunctions.unsignedShortFromBuffer(bytes, 8));
                        state.setStateName(GlobalFunctions.stringFromBuffer(bytes, 10, packetLength - 4));
                        state.setStateName(state.getStateName().replaceAll("&quot;", "\""));

                        singleton.currentValue.getStates().add(state);
                        singleton.currentValue.setMinValue(0);
                        singleton.currentValue.setMaxValue(singleton.currentValue.getStates().size() - 1);
                        singleton.currentValue.setValueType(singleton.currentValue.getValueType() | 1);
                        break;
                    }
                    case 0x1E: {
                        int lvIndex = messageSubType & 7;

                        if (lvIndex < CarDataModel.getSharedInstance().getSelectedLiveValues().size()) {
                            ValueData lv = CarDataModel.getSharedInstance().getSelectedLiveValues().get(lvIndex);

                            if (lv.isFullValue() && (messageSubType & 0x10) <= 0) {
                                int lvLength = lv.getPermanentIdentifier().getLv_Value_Length();
                                int initPos = lv.getPermanentIdentifier().getBitShift() / 8;
                                int bitShift = lv.getPermanentIdentifier().getBitShift() % 8;

                                if (!lv.isText()) {
                                    int byte1 = bytes.get(messStart + lvLength - 1 - initPos);
                                    int byte2 = bytes.get(messStart + lvLength - 2 - initPos);
                                    int byte3 = bytes.get(messStart + lvLength - 3 - initPos);
                                    int byte4 = bytes.get(messStart + lvLength - 4 - initPos);
                                    byte[] tempArray = new byte[4];

                                    if (lv.isLittleEndian()) {
                                        tempArray[0] = (byte) byte4;
                                        tempArray[1] = (byte) byte3;
                                        tempArray[2] = (byte) byte2;
                                        tempArray[3] = (byte) byte1;
                                    } else {
                                        tempArray[0] = (byte) byte1;
                                        tempArray[1] = (byte) byte2;
                                        tempArray[2] = (byte) byte3;
                                        tempArray[3] = (byte) byte4;
                                    }

                                    int value = GlobalFunctions.signedIntFromBuffer(tempArray, 0);

                                    if (lv.isFloat()) {
                                        CarDataModel.getSharedInstance().setCurrentValue(value, 0, lv, timestamp);
                                    } else {
                                        value >>= bitShift;
                                        value &= lv.getPermanentIdentifier().getBitMask();

                                        // Sign-extend according to the width of the mask
                                        if (lv.isSigned()) {
                                            if (lv.getPermanentIdentifier().getBitMask() < 256 && (value & 0x80) > 0) {
                                                value = value & 0xFF | 0xFFFFFF00;
                                            } else if (lv.getPermanentIdentifier().getBitMask() < 65536 && (value & 0x8000) > 0) {
                                                value = 0xFFFF0000 | value & 0xFFFF;
                                            } else if (lv.getPermanentIdentifier().getBitMask() < 16777216 && (value & 0x800000) > 0) {
                                                value = 0xFF000000 | value & 0xFFFFFF;
                                            }
                                        }

                                        if ((lv.getValueType() & 1) > 0) {
                                            for (int i = 0; i < lv.getStates().size(); i++) {
                                                StateData state = lv.getStates().get(i);

                                                if (value >= state.getMinValue() && value <= state.getMaxValue()) {
                                                    value = state.getMinValue();
                                                    break;
                                                }
                                            }
                                        }

                                        CarDataModel.getSharedInstance().setCurrentValue(value, 0, lv, timestamp);
                                    }
                                }
                            } else if ((messageSubType & 0x10) > 0) {
                                if ((lv.getValueType() & 2) > 0) {
                                    for (int j = 0; j < 4; j++) {
                                        CarDataModel.getSharedInstance().setCurrentValue(-1234567890, j, lv, timestamp);
                                    }
                                } else if ((lv.getValueType() & 1) > 0) {
                                    CarDataModel.getSharedInstance().setCurrentValue(-1234567890, 0, lv, timestamp);
                                } else {
                                    CarDataModel.getSharedInstance().setCurrentValue(-1234567890, 0, lv, timestamp);
                                }
                            } else if ((messageSubType & 0x20) > 0) {
                                for (int j = 0; j < 4; j++) {
                                    int value = GlobalFunctions.signedIntFromBuffer(bytes, j * 4 + messStart);
                                    CarDataModel.getSharedInstance().setCurrentValue(value, j, lv, timestamp);
                                }
                            } else if ((messageSubType & 8) > 0) {
                                String valueString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);

                                for (int i = 0; i < lv.getStates().size(); i++) {
                                    StateData state = lv.getStates().get(i);

                                    if (state.getStateName().equalsIgnoreCase(valueString)) {
                                        CarDataModel.getSharedInstance().setCurrentValue(state.getMinValue(), 0, lv, timestamp);
                                        break;
                                    }
                                }
                            } else {
                                int number = GlobalFunctions.signedIntFromBuffer(bytes, messStart);
                                CarDataModel.getSharedInstance().setCurrentValue(number, 0, lv, timestamp);
                            }
                        }

                        break;
                    }
                    case 0x1F: //warning and task notification
                        if (messageSubType == 0) {
                            singleton.newWarning(bytes.array()[messStart]);
                        }

                        if (messageSubType == 2 && singleton.getResponseListener() == null) {
                            singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                        }

                        if (singleton.getResponseListener() != null) {
                            if (messageSubType == 1) {
                                singleton.getResponseListener().notifyResponseListener(8);
                            }

                            if (messageSubType == 3) {
                                singleton.titleString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                                singleton.titleString = singleton.titleString.replaceAll("&quot;", "\"");

                                singleton.progress = 0.0f;
                                singleton.getResponseListener().notifyResponseListener(5);
                            }

                            if (messageSubType == 4) {
                                if (!singleton.ignoreProgress) {
                                    int tempProgress = GlobalFunctions.signedIntFromBuffer(bytes, messStart);

                                    singleton.progress = (float) (tempProgress) * 100.0f / (float) singleton.totalProgress;
                                    singleton.getResponseListener().notifyResponseListener(4);
                                }
                            }

                            if (messageSubType == 5) {
                                singleton.success = bytes.array()[messStart] != 0;
                                singleton.done = true;
                                singleton.getResponseListener().notifyResponseListener(6);
                            }

                            if (messageSubType == 6) {
                                singleton.totalProgress = GlobalFunctions.signedIntFromBuffer(bytes, messStart);
                                singleton.progress = 0.0f;
                                singleton.ignoreProgress = false;
                            }

                            if (messageSubType == 8) {
                                singleton.titleString = GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength);
                                singleton.titleString = singleton.titleString.replaceAll("&quot;", "\"");
                                singleton.getResponseListener().notifyResponseListener(5);

                                singleton.ignoreProgress = true;
                            }
                        }

                        break;
                    case 0x20: //Menu ID

                        if (messageSubType == 0) {
                            MenuElementData newData = new MenuElementData();

                            newData.setElementID(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart));
                            newData.setElementParent(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 2));
                            newData.setElementChildType(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 3));
                            newData.setElementChild(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 4));
                            newData.setElementOrder(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 5));
                            newData.setElementType(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 6));
                            newData.setElementTitleID(GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 7));

                            CarDataModel.getSharedInstance().setMenuElement(newData, newData.getElementID());
                            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.MENU_ADDED);
                        }

                        break;
                    case 0x21:
                        switch (messageSubType) {
                            case 0x08:
                                CarDataModel.getSharedInstance().setLVReady(false);
                                CarDataModel.getSharedInstance().removeValuesForEcu(CarDataModel.getSharedInstance().getSelectedEcu());
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FOUND);
                                break;
                            case 0x09:
                                CarDataModel.getSharedInstance().removeEcus();
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.ECU_FOUND);
                                break;
                            case 0x0D:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CONTROL_FOUND);
                                break;
                            case 0x0E:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CONFIG_FOUND);
                                break;
                            case 0x0F:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.MENU_FOUND);
                                break;
                            case 0x11:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CLEAR_FAULT_FOUND);
                                break;
                            case 0x17:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.MENU_TEXT_FOUND);
                                break;
                        }

                        break;
                    case 0x22: //Received once all messages of a list or operation are complete
                        switch (messageSubType) {
                            case 0x08:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_AVAILABLE);
                                break;
                            case 0x09:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.ECU_AVAILABLE);
                                break;
                            case 0x0D:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CONTROL_AVAILABLE);
                                break;
                            case 0x0E:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CONFIG_AVAILABLE);
                                break;
                            case 0x0F:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.MENU_AVAILABLE);
                                break;
                            case 0x11:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CLEAR_FAULT_AVAILABLE);
                                break;
                            case 0x12:
                                if (!CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) {
                                    CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size() - 1);
                                }

                                singleton.success = true;
                                singleton.done = true;

                                if (singleton.getResponseListener() != null) {
                                    singleton.getResponseListener().notifyResponseListener(6);
                                }
                                break;
                            case 0x17:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.MENU_TEXT_AVAILABLE);
                                break;
                            case 0x1A:
                                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.RESCAN_DONE);
                                break;
                        }
                        break;
                    case 0x24: {
                        if (messageSubType == 0) {
                            singleton.recoveryMessageCount = 0;
                            ((Buffer) singleton.recoveryMessage).clear();
                        }

                        // Keep one byte free for the terminating zero
                        if (packetLength >= singleton.recoveryMessage.remaining()) {
                            singleton.recoveryMessageCount = 0;
                            ((Buffer) singleton.recoveryMessage).clear();
                            break;
                        }

                        singleton.recoveryMessageCount++;
                        singleton.recoveryMessage.put(bytes.array(), messStart, packetLength);

                        // The first byte of the recovery data holds the number of parts
                        int partCount = (char) singleton.recoveryMessage.get(0);

                        if (singleton.recoveryMessageCount == partCount) {
                            singleton.recoveryMessageCount = 0;
                            singleton.done = false;
                            singleton.recoveryMessage.put((byte) 0);

                            int version = GlobalFunctions.unsignedByteFromBuffer(singleton.recoveryMessage, 1);
                            int totalProg = 0;
                            int warningType = 0;
                            int titleLength = 0;
                            int titlePos = 0;
                            int fileId = 0;
                            int buildId = 0;
                            int toolMode = 0;
                            int vin = 0;

                            if (version == 1) {
                                totalProg = GlobalFunctions.signedIntFromBuffer(singleton.recoveryMessage, 2);
                                warningType = GlobalFunctions.unsignedByteFromBuffer(singleton.recoveryMessage, 6);
                                titleLength = GlobalFunctions.unsignedByteFromBuffer(singleton.recoveryMessage, 7);
                                toolMode = GlobalFunctions.unsignedByteFromBuffer(singleton.recoveryMessage, 8);
                                fileId = GlobalFunctions.unsignedByteFromBuffer(singleton.recoveryMessage, 9);
                                buildId = GlobalFunctions.unsignedShortFromBuffer(singleton.recoveryMessage, 10);
                                vin = GlobalFunctions.signedIntFromBuffer(singleton.recoveryMessage, 12);
                                titlePos = 16;
                            }

                            if (BluetoothControlModel.getSharedInstance().getService().isHasLostConnection()) {
                                singleton.previousMode = singleton.currentMode;
                                singleton.currentMode = toolMode;

                                DeviceSaveData saveData;
                                if (CarDataModel.getSharedInstance().getNewerSavedData() == null) {
                                    saveData = CarDataModel.getSharedInstance().getCurrentlySavedData();
                                } else {
                                    saveData = CarDataModel.getSharedInstance().getNewerSavedData();
                                }

                                if (!recoveryFromDisconnect(vin) || saveData == null || saveData.getFirmFileId() != fileId || saveData.getFirmBuildId() != buildId) {
                                    CarDataModel.getSharedInstance().clearCurrentData();
                                    BluetoothControlModel.getSharedInstance().disconnect();
                                }

                                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.REGAINED_CONNECTION);
                                BluetoothControlModel.getSharedInstance().getService().setHasLostConnection(false);
                            }

                            if (titlePos + titleLength > singleton.recoveryMessage.capacity()) {
                                titleLength = singleton.recoveryMessage.capacity() - titlePos;
                            }

                            if (titleLength != 0) {
                                singleton.titleString = GlobalFunctions.stringFromBuffer(singleton.recoveryMessage, titlePos, titleLength);
                            } else {
                                singleton.titleString = "";
                            }

                            if (totalProg != 0) {
                                singleton.totalProgress = totalProg;

                                if (singleton.getResponseListener() != null) {
                                    singleton.getResponseListener().notifyResponseListener(5);
                                }

                                singleton.ignoreProgress = false;
                            }

                            if (warningType != 0) {
                                singleton.newWarning(warningType);
                            }

                            ((Buffer) singleton.recoveryMessage).clear();
                        }

                        break;
                    }
                    case 0x25: {
                        if (messageSubType == 0) {
                            BluetoothControlModel.getSharedInstance().appendDebugLog(GlobalFunctions.stringFromBuffer(bytes, messStart, packetLength));
                        }

                        if (messageSubType == 1) {
                            BluetoothControlModel.getSharedInstance().giveDebugLogAccess();
                        }

                        if (messageSubType == 2) {
                            int value = 0;
                            String hexStr = "";

                            if (packetLength == 1) {
                                value = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%02X", value));
                            }

                            if (packetLength == 2) {
                                value = GlobalFunctions.unsignedShortFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%04X", value));
                            }

                            if (packetLength == 4) {
                                long longValue = GlobalFunctions.unsignedIntFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%08X", longValue));
                            }

                            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format("%s (%d)", hexStr, value));
                        }

                        if (messageSubType == 3) {
                            int value = 0;
                            String hexStr = "";

                            if (packetLength == 1) {
                                value = GlobalFunctions.signedByteFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%X", value));
                            }

                            if (packetLength == 2) {
                                value = GlobalFunctions.signedShortFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%X", value));
                            }

                            if (packetLength == 4) {
                                value = GlobalFunctions.signedIntFromBuffer(bytes, messStart);
                                hexStr = hexStr.concat(String.format("0x%X", value));
                            }

                            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format("%s (%d)", hexStr, value));
                        }

                        if (messageSubType == 4) {
                            String outputString = "";

                            for (int i = 0; i < packetLength; i++) {
                                int value = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + i);
                                outputString = outputString.concat(String.format("0x%02X ", value));

                                if ((i + 1) % 8 == 0 && i + 1 < packetLength) {
                                    BluetoothControlModel.getSharedInstance().appendDebugLog(outputString);
                                    outputString = "";
                                }
                            }

                            BluetoothControlModel.getSharedInstance().appendDebugLog(outputString);
                        }

                        if (messageSubType == 5) {
                            if (bytes.array()[messStart] == 0) {
                                singleton.interfaceMessagesAsDebug = false;
                            }

                            if (bytes.array()[messStart] == 1) {
                                singleton.interfaceMessagesAsDebug = true;
                            }
                        }

                        if (messageSubType == 6) {
                            String network;
                            if (bytes.array()[16] == 1) {
                                network = "MS";
                            } else {
                                network = "HS";
                            }

                            String direction;
                            if (bytes.array()[15] == 1) {
                                direction = "<-";
                            } else {
                                direction = "->";
                            }

                            String outputString = String.format("%s %s ", direction, network);
                            int value = GlobalFunctions.unsignedByteFromBuffer(bytes, 14);
                            outputString = outputString.concat(String.format("0x%02X: ", value));

                            for (int i = 0; i < 8; i++) {
                                value = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + i);
                                outputString = outputString.concat(String.format("0x%02X ", value));
                            }

                            BluetoothControlModel.getSharedInstance().appendDebugLog(outputString);
                        }

                        break;
                    }
                    case 0x26:
                        if (messageSubType == 1) {
                            byte[] smsBytes = smsName.getBytes();
                            ByteBuffer nameSMS = ByteBuffer.allocate((smsBytes.length < 24 ? smsBytes.length : 24));

                            for (int i = 0; i < (smsBytes.length < 24 ? smsBytes.length : 24); i++) {
                                nameSMS.put(smsBytes[i]);
                            }

                            singleton.simpleQuery(0x16, 0x02, 0x26, 0x02, nameSMS, null, 0, 0);
                        }

                        break;
                    case 0x28:
                        long secondTimeInMillis = Calendar.getInstance().getTimeInMillis();
                        int RPM50ms = 0x0;
                        int IGN50ms = 0x0;
                        int NC50ms = 0x0;

                        if (messageSubType == 0x13) {
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 8), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(0), secondTimeInMillis);
                            RPM50ms = (GlobalFunctions.unsignedByteFromBuffer(bytes, 9)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 10)) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPM50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(1), secondTimeInMillis);

                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, 12) >= 128) {
                                IGN50ms = 0xFFFF0000 | (GlobalFunctions.unsignedByteFromBuffer(bytes, 11)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 12)) * 256;
                            } else {
                                IGN50ms = (GlobalFunctions.unsignedByteFromBuffer(bytes, 11)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 12)) * 256;
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(IGN50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(10), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 13), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(24), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 14), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(13), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setSnowmobileFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, 15));

                            messageSubType = GlobalFunctions.unsignedByteFromBuffer(bytes, 16);
                            bytes.array()[8] = (byte) GlobalFunctions.unsignedByteFromBuffer(bytes, 17);
                            bytes.array()[9] = (byte) GlobalFunctions.unsignedByteFromBuffer(bytes, 18);
                        }

                        if (messageSubType == 0x00) {
                            RPM50ms = GlobalFunctions.signedShortFromBuffer(bytes, 8);

                            if (RPM50ms < 10000) {
                                singleton.mainI.setCurrentLeftLine(String.format(Locale.getDefault(), "RPM %d", RPM50ms));
                                singleton.mainI.setIntervalLeftLabel(0);
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(RPM50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(1), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x01) {
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 8), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(25), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 9), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(26), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 10) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 11)) * 256, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(27), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 12) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 13)) * 256, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(28), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 14) - 30, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(29), secondTimeInMillis);

                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, 16) >= 128) {
                                IGN50ms = 0xFFFF0000 | ((GlobalFunctions.unsignedByteFromBuffer(bytes, 15)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 16)) * 256);
                            } else {
                                IGN50ms = ((GlobalFunctions.unsignedByteFromBuffer(bytes, 15)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 16)) * 256);
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(IGN50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(14), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 17), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(23), secondTimeInMillis);
                            CarDataModel.getSharedInstance().setCurrentValue(GlobalFunctions.unsignedByteFromBuffer(bytes, 18), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(15), secondTimeInMillis);
                        }

                        if (messageSubType == 0x02) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(0), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }

                        if (messageSubType == 0x03) {
                            RPM50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) + GlobalFunctions.unsignedByteFromBuffer(bytes, 9) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPM50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(3), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x07) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(6), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x08) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) - 30;
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(7), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x09) {
                            CarDataModel.getSharedInstance().setSnowmobileFlags(GlobalFunctions.unsignedByteFromBuffer(bytes, 8));
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0A) {
                            if (GlobalFunctions.unsignedByteFromBuffer(bytes, 9) >= 128) {
                                IGN50ms = 0xFFFF0000 | (GlobalFunctions.unsignedByteFromBuffer(bytes, 8)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 9)) * 256;
                            } else {
                                IGN50ms = (GlobalFunctions.unsignedByteFromBuffer(bytes, 8)) + (GlobalFunctions.unsignedByteFromBuffer(bytes, 9)) * 256;
                            }

                            CarDataModel.getSharedInstance().setCurrentValue(IGN50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(10), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0B) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(11), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0C) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(12), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0D) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(13), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0E) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue((NC50ms - 45), 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(14), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x0F) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(15), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x10) {
                            RPM50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) + GlobalFunctions.unsignedByteFromBuffer(bytes, 9) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPM50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(16), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x11) {
                            RPM50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) + GlobalFunctions.unsignedByteFromBuffer(bytes, 9) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(RPM50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(17), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x12) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(18), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x15) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(23), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x14) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(2), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x16) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(24), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x17) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(25), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x18) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8);
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(26), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x19) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) + GlobalFunctions.unsignedByteFromBuffer(bytes, 9) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(27), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x1A) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) + GlobalFunctions.unsignedByteFromBuffer(bytes, 9) * 256;
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(28), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        if (messageSubType == 0x1B) {
                            NC50ms = GlobalFunctions.unsignedByteFromBuffer(bytes, 8) - 30;
                            CarDataModel.getSharedInstance().setCurrentValue(NC50ms, 0, CarDataModel.getSharedInstance().getSnowmobileArray().get(29), secondTimeInMillis);
                            CarDataModel.getSharedInstance().notifyListeners(CarEvent.LOGGING_NEW_VALUE);
                        }
                        break;
                    case 0x29: { //Event measured by the tool: template index, event id, anchor, result bytes
                        int anchor = GlobalFunctions.unsignedByteFromBuffer(bytes, messStart + 3);
                        CarDataModel.getSharedInstance().logNewEvent(GlobalFunctions.unsignedByteFromBuffer(bytes, messStart), GlobalFunctions.unsignedShortFromBuffer(bytes, messStart + 1), anchor, bytes, messStart + 4);

                        // While recording, the value the event is drawn on is recorded with it; the
                        // tool streams it on its own, so it is selected without a query.
                        ValueData anchored = CarDataModel.getSharedInstance().getSnowmobileArray().get(anchor);
                        if (CarDataModel.getSharedInstance().isLogging() && !anchored.isSelected()) {
                            toggleSelectionForLiveValue(anchored, null, null);
                        }
                        break;
                    }
                    case 0x2A: {
                        if ((messageSubType & 0x20) > 0) {
                            singleton.heightControl.setOn(false);
                        } else {
                            singleton.heightControl.setOn(true);
                        }

                        if ((messageSubType & 4) > 0) {
                            singleton.getHeightControl().setCurrentTireA(String.format("%d", GlobalFunctions.signedShortFromBuffer(bytes, messStart + 2)));
                            singleton.getHeightControl().setCurrentTireB(String.format("%d", GlobalFunctions.signedShortFromBuffer(bytes, messStart)));
                            singleton.getHeightControl().setCurrentTireC(String.format("%d", GlobalFunctions.signedShortFromBuffer(bytes, messStart + 6)));
                            singleton.getHeightControl().setCurrentTireD(String.format("%d", GlobalFunctions.signedShortFromBuffer(bytes, messStart + 4)));

                            if (singleton.heightControl.getSerialMode() == HeightControlButtonState.HEIGHT_CONTROL_NO_MODE) {
                                singleton.heightControl.setSerialMode(HeightControlButtonState.HEIGHT_CONTROL_UNKNOWN);
                            }
                            break;
                        }

                        if ((messageSubType & 0x10) > 0) {
                            singleton.heightControl.setCooling(true);
                        } else {
                            singleton.heightControl.setCooling(false);
                        }

                        int buttonValue = messageSubType & 3 | messageSubType >> 4 & 4;
                        boolean moving = (messageSubType & 8) != 0;

                        if (buttonValue == 0) {
                            singleton.heightControl.setSerialMode(HeightControlButtonState.HEIGHT_CONTROL_UNKNOWN);
                        } else if (moving) {
                            singleton.heightControl.setSerialMode(HeightControlButtonState.getEnum(buttonValue + 4));
                        } else {
                            singleton.heightControl.setSerialMode(HeightControlButtonState.getEnum(buttonValue));
                        }
                        break;
                    }
                }

                if (RemoteIIDTModel.getSharedInstance().getState() == 5 && RemoteIIDTModel.getSharedInstance().isRemoteControlled()) {
                    RemoteIIDTModel.getSharedInstance().sendDataPacket(bytes);
                }

                singleton.updateQueryStateWithType(messageType, messageSubType, messageDestination);
                asBeenRead = true;
            } else if (messageDestination == 1) {
                if (messageType == 5) {
                    asBeenRead = true;
                } else if (messageType == 7) {
                    asBeenRead = true;
                }
            }
        }

        return asBeenRead;
    }


    public static void showHiddenHUD(GapProtocolResponseListener l) {
        // A task screen opened from the menu hid no HUD: there is none to show again.
        if (l == null) {
            return;
        }
        l.setShouldHideButtons(true);
        l.notifyResponseListener(10);
    }

    //---------------------------------------------------------------
    //region UI interaction

    private static boolean recoveryFromDisconnect(int VIN) {
        boolean state = false;
        String localVIN = CarDataModel.getSharedInstance().getVehSerial();

        if (localVIN != null && localVIN.length() == 17) {
            String portionOfVIN = localVIN.substring(11);
            int VINInt;
            try {
                VINInt = Integer.parseInt(portionOfVIN);
            } catch (NumberFormatException e) {
                return false;
            }

            if (VINInt == VIN) {
                switch (singleton.previousMode) {
                    case -2:
                        if (singleton.currentMode == 0) {
                            singleton.usingIntegrateInterface = false;
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.LEAVING_INTEGRATED_INTERFACE);
                            singleton.mainI.clearDisplay();
                            state = true;
                        } else if (singleton.currentMode == -2) {
                            state = true;
                        }
                        break;
                    case 0:
                        if (singleton.currentMode == 0) {
                            state = true;
                        } else if (singleton.currentMode == -2) {
                            singleton.usingIntegrateInterface = true;
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_INTEGRATED_INTERFACE);
                            state = true;
                        }
                        break;

                    case 5:
                        if (singleton.currentMode == 0) {
                            singleton.getResponseListener().notifyResponseListener(6);
                            state = true;
                        } else if (singleton.currentMode == -2) {
                            singleton.usingIntegrateInterface = true;
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_INTEGRATED_INTERFACE);
                            singleton.getResponseListener().notifyResponseListener(6);
                            state = true;
                        } else if (singleton.currentMode == 5) {
                            state = true;
                        }
                        break;
                    default:
                        if (singleton.currentMode == singleton.previousMode) {
                            state = true;
                        } else if (singleton.currentMode == 0) {
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.LEAVING_TO_MAIN_MENU);
                            state = true;
                        } else if (singleton.currentMode == -2) {
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.LEAVING_TO_MAIN_MENU);
                            singleton.usingIntegrateInterface = true;
                            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.ENTERING_INTEGRATED_INTERFACE);
                            state = true;
                        }
                }
            }
        }


        return state;
    }

    private void newWarning(int warningType) {
        if ((warningType & 1) > 0 || (warningType & 4) > 0) {
            if (!singleton.usingIntegrateInterface) {
                if ((warningType & 32) > 0) {
                    if (singleton.getResponseListener() != null) {
                        singleton.getResponseListener().notifyResponseListener(1);
                    } else {
                        singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                        singleton.getResponseListener().notifyResponseListener(1);
                    }
                } else {
                    if ((warningType & 64) > 0) {
                        singleton.setNextWarningStep(64);
                    } else if ((warningType & 130) == 130) {
                        singleton.setNextWarningStep(130);
                    } else {
                        singleton.setNextWarningStep(2);
                    }

                    if (singleton.getResponseListener() != null) {
                        singleton.getResponseListener().notifyResponseListener(0);
                    } else {
                        singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                        singleton.getResponseListener().notifyResponseListener(0);
                    }
                }
            }
        } else if ((warningType & 64) > 0) {
            if (!singleton.usingIntegrateInterface) {
                if (singleton.getResponseListener() != null) {
                    singleton.getResponseListener().notifyResponseListener(3);
                } else {
                    singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                    singleton.getResponseListener().notifyResponseListener(3);
                }
            }

        } else if ((warningType & 130) == 130) {
            if (!singleton.usingIntegrateInterface) {
                if (singleton.getResponseListener() != null) {
                    singleton.getResponseListener().notifyResponseListener(7);
                } else {
                    singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                    singleton.getResponseListener().notifyResponseListener(7);
                }
            }
        } else if ((warningType & 128) == 128) {
            if (!singleton.usingIntegrateInterface) {
                if (singleton.getResponseListener() != null) {
                    singleton.getResponseListener().notifyResponseListener(11);
                } else {
                    singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                    singleton.getResponseListener().notifyResponseListener(11);
                }
            }
        } else {
            if (!singleton.usingIntegrateInterface) {
                if (singleton.getResponseListener() != null) {
                    singleton.getResponseListener().notifyResponseListener(2);
                } else {
                    singleton.baseActive.showHUDWithMode(HUDMode.ONE_WARNING, null);
                    singleton.getResponseListener().notifyResponseListener(2);
                }
            }
        }
    }
    //endregion

    //---------------------------------------------------------------
    //region Query manager methods
    public static void removeQueriesFromListener(GapProtocolListener listener) {
        for (int i = 0; i < singleton.queryQueue.size(); i++) {
            GapQueryData currentQuery = singleton.queryQueue.get(i);

            if (currentQuery.getListener() == listener) {
                currentQuery.setQueryState(GapQueryData.QUERY_STATE_CANCELLED);
                currentQuery.getListener().notifyListener(currentQuery);

                singleton.queryQueue.remove(currentQuery);
                i--;
            }
        }
    }

    public static void removeQueriesFromDevice(DeviceData device) {
        for (int i = 0; i < singleton.queryQueue.size(); i++) {
            GapQueryData currentQuery = singleton.queryQueue.get(i);

            if (currentQuery.getDevice() == device.getDevice()) {
                currentQuery.setQueryState(GapQueryData.QUERY_STATE_CANCELLED);

                if (currentQuery.getListener() != null) {
                    currentQuery.getListener().notifyListener(currentQuery);
                }
                singleton.queryQueue.remove(currentQuery);
                i--;
            }
        }
    }

    private void sendQuery(GapQueryData query) {
        //Checking if mode is valid for send
        if (query.getRequiredMode() != currentMode && query.getRequiredMode() != -1) {
            query.setQueryState(GapQueryData.QUERY_STATE_INIT);
        } else {
            BluetoothControlModel.getSharedInstance().sendToDevice(query);
            query.setQueryState(GapQueryData.QUERY_STATE_SENT);
        }

        query.setTimer(0);

        queryQueue.add(query);
    }

    private void simpleQuery(int command, int subType, int successType, int successSubType, GapProtocolListener listener, int mode, int action) {
        this.simpleQuery(command, subType, successType, successSubType, 1250, null, listener, mode, action);
    }

    private void simpleQuery(int command, int subType, int successType, int successSubType, ByteBuffer buffer, GapProtocolListener listener, int mode, int action) {
        this.simpleQuery(command, subType, successType, successSubType, 1250, buffer, listener, mode, action);
    }

    private void simpleQuery(int command, int subType, int successType, int successSubType, int delay, ByteBuffer buffer, GapProtocolListener listener, int mode, int action) {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            GapMessageData message = new GapMessageData(command, subType, 1, buffer);
            GapMessageData messageSuccess = new GapMessageData(successType, successSubType, 4, null);
            GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();

            query.setCommand(message);
            query.setSuccessResponse(messageSuccess);
            query.setRetriesAllowed(5);
            query.setListener(listener);
            query.setRequiredMode(mode);
            query.setRequest(action);
            query.setMaxTimer(delay / 50);

            singleton.sendQuery(query);
        }
    }


    private void btExecuteWithType(int subType, ArrayList<Integer> transArray, GapProtocolListener listener, int mode, int action) {
        this.btExecuteWithType(subType, null, transArray, listener, mode, action);
    }

    private void btExecuteWithType(int subType, ByteBuffer buffer, ArrayList<Integer> transArray, GapProtocolListener listener, int mode, int action) {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            GapMessageData message = new GapMessageData(0x08, subType, 1, buffer);
            GapMessageData messageCriteria1 = new GapMessageData(0x21, subType, 4, null);
            GapMessageData messageCriteria2 = new GapMessageData(0x22, subType, 4, null);
            GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();

            query.setCommand(message);
            query.setBeginResponse(messageCriteria1);
            query.setRetriesAllowed(0);
            query.setListener(listener);
            query.setRequiredMode(mode);
            query.setRequest(action);

            if (transArray != null) {
                for (int i = 0; i < transArray.size(); i++) {
                    GapMessageData qualifierMessage = new GapMessageData(transArray.get(i), 0, 4, null);
                    query.getTransactionalResponse().add(qualifierMessage);
                }
            }

            query.setSuccessResponse(messageCriteria2);

            singleton.sendQuery(query);
        }
    }

    private void updateQueryStateWithType(int type, int subType, int destination) {
        BluetoothDevice currentDevice;
        boolean doneQuery = false;

        checkQueryModeChangeForType(type, subType);
        currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getDevice();
        for (int i = 0; i < queryQueue.size(); i++) {
            GapQueryData currentQuery = queryQueue.get(i);

            if (currentQuery.getDevice() == currentDevice) {
                boolean checkSuccess = false;
                boolean removeQuery = false;

                switch (currentQuery.getQueryState()) {
                    case 1:
                        if (queryCondition(currentQuery.getBeginResponse(), type, subType, destination)) {
                            currentQuery.setTimer(0);
                            currentQuery.setQueryState(GapQueryData.QUERY_STATE_STARTED);
                            // The same message may also be the success response
                            checkSuccess = true;
                        }
                        break;
                    case 2:
                        checkSuccess = true;
                        break;
                    case 3:
                        removeQuery = true;
                        break;
                }

                if (checkSuccess) {
                    if (queryCondition(currentQuery.getSuccessResponse(), type, subType, destination)) {
                        currentQuery.setQueryState(GapQueryData.QUERY_STATE_DONE);

                        if (currentQuery.getListener() != null) {
                            currentQuery.getListener().notifyListener(currentQuery);
                        }

                        removeQuery = true;
                    } else { //might be a long query
                        if (currentQuery.getTransactionalResponse() != null) {
                            for (int j = 0; j < currentQuery.getTransactionalResponse().size(); j++) {
                                GapMessageData transat = currentQuery.getTransactionalResponse().get(j);

                                if (queryCondition(transat, type, subType, destination)) {
                                    currentQuery.setTimer(0);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (removeQuery) {
                    queryQueue.remove(currentQuery);
                    i--;
                    doneQuery = true;
                }

                if (doneQuery) {
                    break;
                }
            }
        }
    }

    private boolean queryCondition(GapMessageData message, int type, int subtype, int destination) {
        boolean state = false;

        if (message == null || (message.getMessageType() == type && message.getMessageSubtype() == subtype && message.getMessageDestination() == destination)) {
            state = true;
        }

        return state;
    }

    private void checkQueryModeChangeForType(int type, int subType) {
        if (type == 0x21 && subType == 0x0A) {
            currentMode = 1;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x0A) {
            currentMode = 0;
            nextMode = -1;
        }

        if (type == 0x21 && subType == 0x0C) {
            currentMode = 2;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x0C) {
            currentMode = 0;
            nextMode = -1;
        }

        if (type == 0x21 && subType == 0x10) {
            currentMode = 3;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x10) {
            currentMode = 0;
            nextMode = -1;
        }

        if (type == 0x21 && subType == 0x13) {
            currentMode = 6;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x13) {
            currentMode = 0;
            nextMode = -1;
        }

        if (type == 0x21 && subType == 0x14) {
            currentMode = 6;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x14) {
            currentMode = 0;
            nextMode = -1;
        }

        if (type == 0x21 && subType == 0x16) {
            currentMode = 8;
            nextMode = -1;
        }
        if (type == 0x22 && subType == 0x16) {
            currentMode = 0;
            nextMode = -1;
        }
    }

    private void clearAllTimers() {
        for (int i = 0; i < queryQueue.size(); i++) {
            GapQueryData currentQuery = queryQueue.get(i);
            currentQuery.setTimer(0);
        }
    }
    //endregion
    //---------------------------------------------------------------
    //region Device operations

    public void sendRecoveryMessage() {
        GapProtocolModel.request(38, null);
        singleton.isRecoveringTask = true;
    }

    public static boolean isRefreshActivity() {
        return refreshActivity;
    }

    public static void setRefreshActivity(boolean activity) {
        GapProtocolModel.refreshActivity = activity;
    }

    public static boolean isScanComplete() {
        return scanComplete;
    }

    public static void setScanComplete(boolean scanComplete) {
        GapProtocolModel.scanComplete = scanComplete;
    }

    public static void sendDataStream(byte[] buffer, int length, GapProtocolListener listener) {
        byte[] newbuffer = new byte[length];

        System.arraycopy(buffer, 0, newbuffer, 0, length);
        singleton.simpleQuery(0x2a, 0x00, 0x10, 0x16, ByteBuffer.wrap(newbuffer), listener, 5, 0x2a);
    }

    /**
     * Starts the software interface of a tool the user chose, once its link is up (request 11).
     * When the tool confirms, BluetoothControlModel marks the interface started and CONNECT is
     * sent, which takes the screens to the vehicle; when it never confirms, the link is closed.
     */
    public static void doSoftwareConnect() {
        request(11, softwareConnectListener);
    }

    private static final GapProtocolListener softwareConnectListener = query -> {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            BluetoothControlModel.getSharedInstance().notifyListener(query);
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.CONNECT);
        } else if (query.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            BluetoothControlModel.getSharedInstance().disconnect();
        }
    };

    /**
     * Has the tool pass an ISO 14229 request to an ECU (request 59): command 0x1A, the session in
     * the subtype (JobSession order), data: the ECU offset, then the first length bytes of data.
     * The tool answers 0x10/0x1B with the ECU's answer data, which getISOBuffer then returns.
     */
    public static void requestToolISO14229(int ecuOffset, JobSession session, byte[] data, int length, GapProtocolListener listener) {
        singleton.isoBuffer = new byte[0];
        byte[] buffer = new byte[length + 1];
        buffer[0] = (byte) ecuOffset;
        System.arraycopy(data, 0, buffer, 1, length);
        singleton.simpleQuery(0x1A, session.ordinal(), 0x10, 0x1B, ByteBuffer.wrap(buffer), listener, -1, 59);
    }

    /**
     * The ECU's answer data to the last ISO 14229 request; empty when it was refused or has not
     * come.
     */
    public static byte[] getISOBuffer() {
        return singleton.isoBuffer;
    }

    /**
     * Writes one block of a live reflash or licence file to the tool's storage (request 42):
     * command 0x19, the file type (41 diff, 43 licence) in the subtype, data: the block index
     * (low byte first), then the first size bytes of data. The tool answers 0x10/0x1C with a result
     * code, which getLastError then returns (1 is success).
     */
    public static void sendSDData(byte[] data, int size, int blockIndex, int type, GapProtocolListener listener) {
        singleton.lastError = 0;
        byte[] buffer = new byte[size + 2];
        buffer[0] = (byte) (blockIndex & 0xFF);
        buffer[1] = (byte) ((blockIndex >> 8) & 0xFF);
        System.arraycopy(data, 0, buffer, 2, size);
        singleton.simpleQuery(0x19, type, 0x10, 0x1C, ByteBuffer.wrap(buffer), listener, -1, 42);
    }

    /**
     * The result code of the last block written with sendSDData: 1 is success, 0 no answer yet.
     */
    public int getLastError() {
        return lastError;
    }

    /**
     * Asks the tool for the version of the licence at an index (request 58): command 0x1F/0x00,
     * data: the index. The tool answers 0x10/0x1D (index, version), stored in
     * CarDataModel.currentReflashLicenseVersion.
     */
    public static void requestLicenseVersion(int index, GapProtocolListener listener) {
        byte[] buffer = new byte[]{(byte) index};
        singleton.simpleQuery(0x1F, 0x00, 0x10, 0x1D, ByteBuffer.wrap(buffer), listener, -1, 58);
    }

    /**
     * Tells the tool the version of the licence just written at an index (request 57): command
     * 0x1F/0x01, data: index, version. The tool confirms with 0x10/0x1E.
     */
    public static void sendLicenseVersion(int version, int index, GapProtocolListener listener) {
        byte[] buffer = new byte[]{(byte) index, (byte) version};
        singleton.simpleQuery(0x1F, 0x01, 0x10, 0x1E, ByteBuffer.wrap(buffer), listener, -1, 57);
    }

    /**
     * Sends one user or tool flag to the tool (request 60): command 0x1E/0x00, data: the flag's
     * code, value and value hash, each as a length byte and its characters. The tool confirms with
     * 0x10/0x1F.
     */
    public static void sendToolFlag(UserFlagData flag, GapProtocolListener listener) {
        byte[] code = flag.getFlagCode().getBytes(StandardCharsets.UTF_8);
        byte[] value = flag.getValue().getBytes(StandardCharsets.UTF_8);
        byte[] hash = flag.getValueHash().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + Math.min(code.length, 255) + Math.min(value.length, 255) + Math.min(hash.length, 255));
        for (byte[] field : new byte[][]{code, value, hash}) {
            int fieldLength = Math.min(field.length, 255);
            buffer.put((byte) fieldLength);
            buffer.put(field, 0, fieldLength);
        }
        singleton.simpleQuery(0x1E, 0x00, 0x10, 0x1F, buffer, listener, -1, 60);
    }

    /**
     * Runs a routine of the menu file in the tool (request 61), from the main mode: command
     * 0x08/0x1F, started by 0x21/0x1F, then reported like a task. Data: the kind (0 a simple
     * routine, 1 a routine call), the ECU offset (0xFF without ECU), the routine's tool or call id
     * (low byte first), security type, session level, the parameter (4 bytes, low byte first), the
     * number of unlocks and the unlocks.
     *
     * @return false when it cannot be sent: no tool, a routine of another kind, or unlocks that
     * are not a list of byte values (comma, semicolon or space separated, decimal or 0x hex)
     */
    public static boolean requestRoutine(RoutineData routine, EcuData ecu, GapProtocolListener listener) {
        if (routine == null || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            return false;
        }
        int kind;
        int id;
        if (routine.getType() == RoutineDataType.SIMPLE) {
            kind = 0;
            id = routine.getRoutineToolID();
        } else if (routine.getType() == RoutineDataType.COMPLEX_CALL) {
            kind = 1;
            id = routine.getRoutineCallID();
        } else {
            return false;
        }
        ArrayList<Integer> unlocks = new ArrayList<>();
        String unlockText = routine.getUnlocks() == null ? "" : routine.getUnlocks().trim();
        if (!unlockText.isEmpty()) {
            for (String item : unlockText.split("[,; ]+")) {
                try {
                    int unlock = Integer.decode(item);
                    if (unlock < 0 || unlock > 255) {
                        return false;
                    }
                    unlocks.add(unlock);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        if (unlocks.size() > 255) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.allocate(11 + unlocks.size());
        buffer.put((byte) kind);
        buffer.put((byte) (ecu != null ? CarDataModel.getSharedInstance().ecuOffsetAsRelative(ecu.getEcuId()) : 0xFF));
        buffer.put((byte) (id & 0xFF));
        buffer.put((byte) ((id >> 8) & 0xFF));
        buffer.put((byte) routine.getSecurityType());
        buffer.put((byte) routine.getSessionLevel());
        int param = routine.getParam();
        buffer.put((byte) (param & 0xFF));
        buffer.put((byte) ((param >> 8) & 0xFF));
        buffer.put((byte) ((param >> 16) & 0xFF));
        buffer.put((byte) ((param >> 24) & 0xFF));
        buffer.put((byte) unlocks.size());
        for (int unlock : unlocks) {
            buffer.put((byte) unlock);
        }
        singleton.simpleQuery(0x08, 0x1F, 0x21, 0x1F, buffer, listener, 0, 61);
        return true;
    }

    /**
     * Overrides an output of the dashboard's value array in the tool: command 0x1B with the mode
     * in the subtype (0 set the value, 1 give the output back, 2 save the current overrides as
     * defaults), data: the value's index in the array (2 bytes) and the value (4 bytes), low bytes
     * first. Sent once, without answer, like the button presses.
     */
    public static void sendIOControlForIndex(int index, int mode, int value) {
        if (index < 0 || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            return;
        }
        byte[] buffer = new byte[6];
        buffer[0] = (byte) (index & 0xFF);
        buffer[1] = (byte) ((index >> 8) & 0xFF);
        buffer[2] = (byte) (value & 0xFF);
        buffer[3] = (byte) ((value >> 8) & 0xFF);
        buffer[4] = (byte) ((value >> 16) & 0xFF);
        buffer[5] = (byte) ((value >> 24) & 0xFF);
        GapQueryData query = BluetoothControlModel.getSharedInstance().newQueryForCurrentDevice();
        query.setCommand(new GapMessageData(0x1B, mode, 0x01, ByteBuffer.wrap(buffer)));
        BluetoothControlModel.getSharedInstance().sendToDevice(query);
    }

    /**
     * Turns the tool's own logging on or off (request 64): command 0x1C, 1 or 0 in the subtype.
     * The tool confirms with 0x10/0x20.
     */
    public static void toggleAutoLogging(boolean on, GapProtocolListener listener) {
        singleton.simpleQuery(0x1C, on ? 1 : 0, 0x10, 0x20, listener, -1, 64);
    }

    /**
     * Sends the live tune pack's settings to the tool (request 65): command 0x1D/0x00, data: the
     * pack id (2 bytes), the default tune's index, and the mask of the tunes shown (4 bytes), low
     * bytes first. The tool confirms with 0x10/0x21.
     */
    public static void sendLiveTunesConfig(LiveTunePack pack) {
        if (pack == null) {
            return;
        }
        byte[] buffer = new byte[7];
        buffer[0] = (byte) (pack.getPackID() & 0xFF);
        buffer[1] = (byte) ((pack.getPackID() >> 8) & 0xFF);
        buffer[2] = (byte) pack.getDefaultIndex();
        int config = pack.getDefaultConfig();
        buffer[3] = (byte) (config & 0xFF);
        buffer[4] = (byte) ((config >> 8) & 0xFF);
        buffer[5] = (byte) ((config >> 16) & 0xFF);
        buffer[6] = (byte) ((config >> 24) & 0xFF);
        singleton.simpleQuery(0x1D, 0x00, 0x10, 0x21, ByteBuffer.wrap(buffer), null, -1, 65);
    }

    /**
     * True when the last tool-mode answer said the tool is held in its mode.
     */
    public static boolean isModeLocked() {
        return singleton.modeLocked;
    }

    /**
     * True while the tool's interface messages go to the debug log (toggleDebugMode, or the tool's
     * own 0x25/0x05 message).
     */
    public static boolean isDebugMode() {
        return singleton.interfaceMessagesAsDebug;
    }

    /**
     * The wheels for the HUD's picker, set just before response 12 asks the HUD to show them.
     */
    public static ArrayList<CustomDialogWheelAdapter> getPickerArray() {
        return pickerArray;
    }

    /**
     * Sets the wheels for the HUD's picker; every element is a CustomDialogWheelAdapter.
     */
    @SuppressWarnings("unchecked")
    public static void setPickerArray(ArrayList<?> array) {
        pickerArray = (ArrayList<CustomDialogWheelAdapter>) array;
    }

    //endregion

    //region Test Functions
    private static void createXMLFile(int messageType, int messageSubtype, byte[] buffer) {
        String dataString = "message=\"\"/>";
        for (int i = 0; i < buffer[1]; i++) {
            if (i == 0) {
                dataString = String.format("message=\"%d", buffer[i + 6]);
            } else {
                dataString = String.format("%s,%d", dataString, buffer[i + 6]);
            }

            if (i + 1 == buffer[1]) {
                dataString = String.format("%s\"/>", dataString);
            }
        }

        dataString = String.format("\t\t\t<answer offset=\"%d\" type=\"%d\" subtype=\"%d\" %s", (messageType == 0x02 && messageSubtype == 0x00) ? 0 : demoTimeOffset, messageType, messageSubtype, dataString);

        if (messageType == 0x0A && messageSubtype == 0x01) {
            demoTimeOffset += 1000;
        }

        if (messageType == 0x1F && messageSubtype == 0x04) {
            demoTimeOffset += 10;
        }

        if (messageType != 0x13 && messageType != 0x14 && ((messageType != 0x1F) || (messageSubtype != 0x00 && messageSubtype != 0x07)) && ((messageType != 0x0F) || (messageSubtype != 0x00) || (buffer[1] > 0)) && ((messageType != 0x1F) || (messageSubtype != 0x04) || (buffer[6] != demoProgression && (buffer[6] % 4) == 0))) {
            GlobalFunctions.logDemo(dataString, (dataString.contains("type=\"2\" subtype=\"0\" message=\"0\"/>") ? lastMessage : -1));

            if (messageType == 0x02 && messageSubtype == 0x00) {
                setDemoTimeOffset(0);
                lastMessage = -1;
            }
        } else {
            if (messageType == 0x1F && messageSubtype == 0x00) {
                lastMessage = buffer[6];
            }
        }

        if (messageType == 0x1F && messageSubtype == 0x04) {
            demoProgression = buffer[6];
        }
    }

    //endregion
}
