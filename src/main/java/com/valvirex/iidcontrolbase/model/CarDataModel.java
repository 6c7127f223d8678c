package com.valvirex.iidcontrolbase.model;
import android.media.Ringtone;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteFileData;
import com.valvirex.iidcontrolbase.data.FilterData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineOverrideData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskSettingData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehicleVinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CarDataModel
  implements CarChangesDelegate, WebDataListener
{
  public static final int ADD_CCF = 2;
  public static final int ADD_IO = 1;
  public static final int ADD_LV = 0;
  public static final int CCF_VIEW_MODE_EDIT_FAVORITES = 1;
  public static final int CCF_VIEW_MODE_EDIT_FAVORITES_LIST = 2;
  public static final int CCF_VIEW_MODE_VIEW = 0;
  /**
   * The DIRTY_ values are distinct bits (1, 2, 4, 8, 16, 32) and can be combined in dirtyFlags.
   */
  public static final int DIRTY_CCF = 16;
  private static final int DIRTY_ECU = 4;
  public static final int DIRTY_FAULTS = 1;
  public static final int DIRTY_FULLLV = 32;
  public static final int DIRTY_IO = 8;
  public static final int DIRTY_LV = 2;
  public static final int LV_VIEW_MODE_EDIT_FAVORITES = 2;
  public static final int LV_VIEW_MODE_LOGGING = 0;
  public static final int LV_VIEW_MODE_VIEW_LOGS = 1;
  public static final int MAX_SELECTED = 8;
  /**
   * The snowmobile flags are distinct bits from 1 to 32 and can be combined in snowmobileFlags.
   * They are not final, so they can be reassigned at runtime.
   */
  public static int SNOWMOBILE_FLAG_BATTERY = 32;
  public static int SNOWMOBILE_FLAG_COOLANT_TEMP = 4;
  public static int SNOWMOBILE_FLAG_COOLENT_TEMP_MSG = 8;
  public static int SNOWMOBILE_FLAG_HIGH_BEAM = 2;
  public static int SNOWMOBILE_FLAG_OIL_PRESSURE = 1;
  public static int SNOWMOBILE_FLAG_SERVICE_WARNING = 16;
  /**
   * The SPECIAL_ fields all start at -1 and are not final.
   */
  public static int SPECIAL_ARRAY_1 = -1;
  public static int SPECIAL_ARRAY_2 = -1;
  public static int SPECIAL_CLUSTER_ICONS = -1;
  public static int SPECIAL_CLUSTER_ICONS_2 = -1;
  public static int SPECIAL_ENGINE_MAP = -1;
  public static int SPECIAL_ENGINE_TEMP = -1;
  public static int SPECIAL_GPS_HEADING = -1;
  public static int SPECIAL_GPS_SPEED = -1;
  public static int SPECIAL_GPS_TIME = -1;
  public static int SPECIAL_JUKEBOX_SELECT = -1;
  public static int SPECIAL_LATITUDE = -1;
  public static int SPECIAL_LONGITUDE = -1;
  public static int SPECIAL_SLIP = -1;
  public static int SPECIAL_SPEED = -1;
  public static int SPECIAL_TOOL_SELECT = -1;
  private static final int TEMP_MENU_ELEMENT_ID_OFFSET = 1000000;
  private static CarDataModel singleton;
  private static String strung;
  private boolean DS2Selected;
  private String activationCode;
  private int addMode;
  private ArrayList<AssemblyData> assemblies;
  private HashMap<String, TriggerData> buzzList;
  private HashMap<String, ValueData> ccfFullPermaValues;
  private ArrayList<CCFData> ccfLogs;
  private HashMap<String, ValueData> ccfPermaValues;
  private ArrayList<UnitConversionData> conversionArray;
  private HashMap<String, String> conversionPreferences;
  private HashMap<String, UnitConversionData> conversionTypes;
  private CCFData currentCCF;
  private int currentCCFViewMode;
  private CarData currentCar;
  private int currentDataCount;
  private int currentFaultMode;
  private int currentFilePart;
  private int currentLVViewMode;
  private double currentLogTime;
  private int currentMenuNode;
  public int currentReflashLicenseVersion;
  private TaskData currentTaskData;
  private long currentTimestamp;
  private int currentVibrationTime;
  private VinLogList currentVinList;
  private DeviceSaveData currentlySavedData;
  private int currentlySelectedLV;
  private HashMap<String, CustomWarningData> customWarnings;
  private HashMap<String, Integer> dbVersions;
  private int dirtyFlags;
  private int ecuCount;
  private int ecuOffset;
  private ArrayList<EcuData> ecus;
  private ArrayList<EcuData> ecusCCF;
  private ArrayList<EcuData> ecusF;
  private ArrayList<EcuData> ecusIO;
  private ArrayList<EcuData> ecusLV;
  private ArrayList<EcuData> ecusReflash;
  private ArrayList<EventData> events;
  private FileOutputStream externalDataSaveFile;
  private Handler externalDataSaveHandler;
  private int externalDataTimeCode;
  private ArrayList<ExtraFileData> extraFiles;
  private int faultCounter;
  private Time faultsTime;
  private EcuData fullCCFEcu;
  private ArrayList<EcuData> fullLVEcus;
  private ArrayList<EcuData> fullLVEcusCopy;
  private GaugeData fullscreenGauge;
  private HashMap<String, GaugeData> gauges;
  private boolean goBack;
  private boolean hasClearedLVs;
  private boolean isAutosaving;
  private boolean isDataReady;
  public boolean isEcuInfoReady;
  private boolean isFaultLoading;
  private boolean isFaultReady;
  private boolean isLVReady;
  private boolean isLogging;
  private boolean isLoggingPaused;
  private boolean isReadingSpecificEcuFaults;
  private boolean isSavingAnyway;
  private HashMap<String, CarData> knownCars;
  private TriggerData lastStartTrigerredTrigger;
  private TriggerData lastStopTrigerredTrigger;
  private ArrayList<CarDataListener> listeners;
  private ArrayList<String> logNames;
  private String logTime;
  private Handler loggingPauseTimer;
  private HashMap<String, ValueData> lvFullPermaValues;
  private HashMap<String, ValueData> lvPermaValues;
  private String mainMenuStringRef;
  private ArrayList<ExtraFileData> mainReflashFiles;
  private ArrayList<MenuElementData> menuElements;
  private int menuLoaded;
  private ArrayList<String> menuPathTitles;
  private HashMap<String, String> menuTexts;
  private int menuTreeOffset;
  private HashMap<String, String> moduleCodes;
  private DeviceSaveData newerSavedData;
  private int newerToolTimer;
  private int nextFaultMode;
  private long originalTimestamp;
  private ArrayList<ExtraFileData> platformFiles;
  private int platformID;
  private long previousTimestamp;
  private int previousToolTimer;
  private ArrayList<ProcessLog> processLogs;
  private Ringtone r;
  private GaugeData requestedGauge;
  /**
   * rpmData and voltageData are built with this model during field setup, before the constructor
   * body runs.
   */
  private final ValueData rpmData = new ValueData(this);
  private int routineOffset;
  private HashMap<String, RoutineOverrideData> routineOverrides;
  private HashMap<String, String> routineTexts;
  private HashMap<String, ArrayList<RoutineData>> routines;
  private HashMap<String, RuleInterpreter> ruleInterpreters;
  private ArrayList<LVLogData> savedLogs;
  private ArrayList<LVSubLogData> savedSublogs;
  private HashMap<String, String> selectedDico;
  private EcuData selectedEcu;
  private FavoriteData selectedFavorite;
  private int selectedGaugeIndex;
  private ArrayList<ValueData> selectedLiveValues;
  private ArrayList<ValueData> selectedLiveValuesBackup;
  private LVLogData selectedLog;
  private ArrayList<ValueData> selectedLogValues;
  private ValueData selectedValue;
  private String selectedViewId;
  private int sessionId;
  public boolean shouldWarnEcuInfo;
  private boolean shouldWarnReadFault;
  private ArrayList<ValueData> snowmobileArray;
  private ArrayList<ValueData> snowmobileDisplayArray;
  private int snowmobileFlags;
  private double startOffset;
  private float startTime;
  private Handler startTimer;
  private HashMap<String, TriggerData> startTriggerList;
  private Handler stopTimer;
  private HashMap<String, TriggerData> stopTriggerList;
  private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;
  private ArrayList<HashMap> taskLayouts;
  private ArrayList<TaskData> tasks;
  private ArrayList<MenuElementData> tempMenuElements;
  private TriggerDataList triggerDataList;
  private boolean triggerOn;
  private LiveTunePack tunePack;
  private int unlockLeft;
  private ArrayList<VehicleVinData> vehicleDefinitions;
  private ArrayList<RoutineData> vehicleRoutines;
  private boolean vibrating;
  private final ValueData voltageData = new ValueData(this);
  private GaugeData webRequestedGaugePack;
  private boolean suddenDashboard = false;
  private boolean isPathfinderResolution = false;
  private boolean suddenDashboardFirstTime = true;
  /**
   * These final collections are created once per model and never replaced. Only their contents
   * change.
   */
  private final NSDictionary lvEventsIDs = new NSDictionary();
  private final ArrayList<ValueData> eventValues = new ArrayList();
  private final int MODULE_CODE_LENGTH = 5;
  private final FilterData filterData = new FilterData();
  private boolean warningShown = false;
  private final Runnable vibrationRunnable = new Runnable()
  {
    public void run()
    {
      // The ringtone is stopped only if one exists and is playing. The flag is cleared either way.
      if ((CarDataModel.this.r != null) && (CarDataModel.this.r.isPlaying())) {
        CarDataModel.this.r.stop();
      }
      CarDataModel.this.vibrating = false;
    }
  };
  private final Runnable runnable = new Runnable()
  {
    public void run()
    {
      CarDataModel.this.unpauseLogging();
    }
  };
  private final Runnable externalDataSaveCallback = new Runnable()
  {
    public void run()
    {
      // A null stream ends the cycle, because the method returns without posting again.
      if (CarDataModel.this.externalDataSaveFile == null) {
        return;
      }
      // A time code of -1 marks the first tick: start counting without writing a block.
      if (CarDataModel.this.externalDataTimeCode == -1) {
        CarDataModel.this.externalDataTimeCode = 0;
        // The 30 s period matches the block length written by doSaveLast30Secs.
        CarDataModel.this.externalDataSaveHandler.postDelayed(CarDataModel.this.externalDataSaveCallback, 30000L);
        return;
      }
      try {
        // A failed write is only printed. The callback still reschedules, so saving is attempted
        // again on the next tick.
        CarDataModel.this.doSaveLast30Secs();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      CarDataModel.this.externalDataSaveHandler.postDelayed(CarDataModel.this.externalDataSaveCallback, 30000L);
    }
  };
  private boolean isLoggingForSave = false;
  private final int[] totals = new int[10];
  private final int[] faultsEcu = new int[50];
  private final int[] calibValue = new int[4];
  private final int[] origCalibValue = new int[4];
  private int startechHeight = -123456;
  private int startechMinHeight = -123456;
  private int startechMaxHeight = -123456;
  private final Runnable stopRunnable = new Runnable()
  {
    public void run()
    {
      // A null stopTimer means the stop was cancelled or has already fired. Nulling it after
      // firing sends REQUEST_STOP at most once per timer.
      if (CarDataModel.this.stopTimer != null) {
        CarDataModel.this.notifyCarDelegate(CarEvent.REQUEST_STOP);
        CarDataModel.this.stopTimer = null;
      }
    }
  };
  private FavoriteFileData currentFavoriteFile = new FavoriteFileData();
  private TaskSettingData currentTaskFile = new TaskSettingData();

  public int getSessionId() { return this.sessionId; } 

  /**
   * The constructor is private, so instances can be created only inside this class.
   */
  private CarDataModel()
  {
  }

  public boolean isSuddenDashboard() { return this.suddenDashboard; } 
  public void setSuddenDashboard(boolean suddenDashboard) { this.suddenDashboard = suddenDashboard; } 
  public boolean isSuddenDashboardFirstTime() { return this.suddenDashboardFirstTime; } 
  public void setSuddenDashboardFirstTime(boolean suddenDashboardFirstTime) { this.suddenDashboardFirstTime = suddenDashboardFirstTime; } 
  public ArrayList<VehicleVinData> getVehicleDefinitions() { return this.vehicleDefinitions; } 
  public int getSnowmobileFlags() { return this.snowmobileFlags; } 
  public void setSnowmobileFlags(int snowmobileFlags) { this.snowmobileFlags = snowmobileFlags; } 
  public ArrayList<ValueData> getSnowmobileDisplayArray() { return this.snowmobileDisplayArray; } 
  public void setSnowmobileDisplayArray(ArrayList<ValueData> snowmobileDisplayArray) { this.snowmobileDisplayArray = snowmobileDisplayArray; } 
  public ArrayList<ValueData> getSnowmobileArray() { return this.snowmobileArray; }

  public HashMap<String, RuleInterpreter> getRuleInterpreters()
  {
    return this.ruleInterpreters;
  }

  public ArrayList<ExtraFileData> getMainReflashFiles()
  {
    return this.mainReflashFiles;
  }

  public FavoriteFileData getCurrentFavoriteFile() { return this.currentFavoriteFile; } 
  public TaskSettingData getCurrentTaskFile() { return this.currentTaskFile; } 
  public HashMap<String, ValueData> getLvPermaValues() { return this.lvPermaValues; } 
  public HashMap<String, ValueData> getCcfPermaValues() { return this.ccfPermaValues; } 
  public HashMap<String, ValueData> getCcfFullPermaValues() { return this.ccfFullPermaValues; } 
  public HashMap<String, ValueData> getLvFullPermaValues() { return this.lvFullPermaValues; } 
  public HashMap<String, UnitConversionData> getConversionTypes() { return this.conversionTypes; } 
  public HashMap<String, String> getConversionPreferences() { return this.conversionPreferences; } 
  public HashMap<String, ArrayList<RoutineData>> getRoutines() { return this.routines; } 
  public HashMap<String, RoutineOverrideData> getRoutineOverrides() { return this.routineOverrides; } 
  public HashMap<String, String> getRoutineTexts() { return this.routineTexts; } 
  public ArrayList<HashMap> getTaskLayouts() { return this.taskLayouts; } 
  public boolean isStartechGoBack() { return this.goBack; }

  public void setStartechGoBack(boolean goBack)
  {
    this.goBack = goBack;
  }

  public CarData getCurrentCar()
  {
    return this.currentCar;
  }

  public void setCurrentCar(CarData currentCar)
  {
    this.currentCar = currentCar;
  }

  public ArrayList<TaskData> getTasks()
  {
    return this.tasks;
  }

  public int getEcuCount() {
    return this.ecuCount;
  }

  public void setEcuCount(int ecuCount) {
    this.ecuCount = ecuCount;
  }

  public int getPlatformID() {
    return this.platformID;
  }

  public void setPlatformID(int platformID) {
    this.platformID = platformID;
  }

  public String getMainFilter()
  {
    return this.filterData.getFilter();
  }

  public String getFilter(String key) {
    return this.filterData.getFilter(key);
  }

  public void setMainFilter(String filter) {
    this.filterData.setFilter(filter);
    // The cache is cleared after every filter change so nothing is served from results built with
    // the old filter.
    invalidateFilterCache();
  }

  public void setFilter(String key, String filter) {
    // The same applies to keyed filters: any change clears the whole filter cache.
    this.filterData.setFilter(key, filter);
    invalidateFilterCache();
  }

  public int getStartechHeight() {
    return this.startechHeight;
  }

  public void setStartechHeight(int startechHeight) {
    this.startechHeight = startechHeight;
  }

  public int getStartechMaxHeight() {
    return this.startechMaxHeight;
  }

  public void setStartechMaxHeight(int startechMaxHeight) {
    this.startechMaxHeight = startechMaxHeight;
  }

  public int getStartechMinHeight() {
    return this.startechMinHeight;
  }

  public void setStartechMinHeight(int startechMinHeight) {
    this.startechMinHeight = startechMinHeight;
  }
  public ArrayList<ValueData> getSelectedLiveValuesBackup() {  return this.selectedLiveValuesBackup; } 
  public ArrayList<ProcessLog> getProcessLogs() { return this.processLogs; } 
  public ArrayList<CCFData> getCcfLogs() { return this.ccfLogs; } 
  public HashMap<String, CustomWarningData> getCustomWarnings() { return this.customWarnings; } 
  public VinLogList getCurrentVinList() { return this.currentVinList; } 
  public void setCurrentVinList(VinLogList currentVinList) { this.currentVinList = currentVinList; } 
  public boolean isPathfinderResolution() { return this.isPathfinderResolution; } 
  public void setPathfinderResolution(boolean isPathfinderResolution) { this.isPathfinderResolution = isPathfinderResolution; }

  public int getCurrentVibrationTime()
  {
    // Reading the time also clears it, so a second call returns 0 until a new time is set.
    int vibrationTime = this.currentVibrationTime;
    this.currentVibrationTime = 0;
    return vibrationTime;
  }

  // Writes one block: a header (type 2, time code in 30 s units), then for each value
  // its index, its byte count and its buffered bytes, then an end marker.
  private void doSaveLast30Secs() throws IOException
  {
    byte[] header = new byte[4];
    header[0] = 2;
    header[1] = 0;
    int timeCode = this.externalDataTimeCode;
    // The header carries the block number, not seconds: the time code is divided by 30 and written
    // as two little-endian bytes. For example, a time code of 90 gives block 3, written as 03 00.
    // Only the low 16 bits are kept.
    header[2] = (byte) (timeCode / 30 & 0xff);
    header[3] = (byte) (timeCode / 30 >> 8 & 0xff);
    this.externalDataSaveFile.write(header);
    // This advances only after the header is written, so the header shows this block's start and
    // the field then holds the next block's start.
    this.externalDataTimeCode += 30;
    for (int index = 0; index < this.selectedLiveValues.size(); index++) {
      ValueData value = this.selectedLiveValues.get(index);
      // The byte count is read before markSummarized and the buffer switch, so exactly bytes 0 to
      // offset of the filled buffer go to the file. Index and count are stored as little-endian
      // 16-bit values, so larger numbers keep only their low 16 bits.
      int offset = value.getExternalValuesBuffer().getOffset();
      value.getExternalValuesBuffer().markSummarized();
      header[0] = (byte) (index & 0xff);
      header[1] = (byte) (index >> 8 & 0xff);
      header[2] = (byte) (offset & 0xff);
      header[3] = (byte) (offset >> 8 & 0xff);
      this.externalDataSaveFile.write(header);
      this.externalDataSaveFile.write(value.getExternalValuesBuffer().getBuffer().array(), 0, offset);
      // Each value is stamped with the already advanced time code, which is the start of the next
      // block, before its buffers are switched.
      value.setExternalValuesCurrentTimeCode(this.externalDataTimeCode);
      value.switchExternalValuesBuffers();
    }
    // The end marker is FF FF 00 00. A reader tells it apart from a value entry only by its index
    // bytes.
    header[0] = -1;
    header[1] = -1;
    header[2] = 0;
    header[3] = 0;
    this.externalDataSaveFile.write(header);
    // The stream is flushed after every block, so each finished block reaches the file even if
    // later ones are never written.
    this.externalDataSaveFile.flush();
  }

  // Rewrites a stored log into the block format, 30 seconds per block.
  private boolean convertLogToV2(LVLogData selectedLog, ArrayList<ValueData> selectedLiveValues) throws IOException
  {
    LVLogData previousLog = this.selectedLog;
    // doSaveLast30Secs reads selectedLog and selectedLiveValues from the fields, so they are
    // swapped here and put back at the end. What comes back is a copy of the earlier list, not the
    // same list object.
    ArrayList<ValueData> previousValues = new ArrayList<ValueData>(this.selectedLiveValues);
    this.selectedLog = selectedLog;
    this.selectedLiveValues = selectedLiveValues;
    ArrayList<String> positions = new ArrayList<String>();
    for (int index = 0; index < this.selectedLiveValues.size(); index++) {
      ValueData value = this.selectedLiveValues.get(index);
      // A value with no length set is written as 4 bytes.
      if (value.getLength() == 0) {
        value.setLength(4);
      }
      // Each value gets buffers of 65536 with its length. Every position starts at 0.
      value.initExternalValueBuffers(65536, value.getLength(), true);
      positions.add("0");
    }
    String mainDir = GlobalFunctions.getMainDir();
    File file = new File(mainDir
        + String.format(Locale.CANADA, "OnlineLogs/%d", Integer.valueOf(selectedLog.getLogId())) + "/data.data");
    this.externalDataSaveFile = new FileOutputStream(file);
    // Four zero bytes lead the file, ahead of the first block.
    this.externalDataSaveFile.write(new byte[] { 0, 0, 0, 0 });
    // Each pass covers the window from blockStart up to but not including blockEnd, in seconds: 0
    // to 30 first, then 30 to 60, and so on.
    int blockEnd = 30;
    boolean done = false;
    int total = 0;
    int blockStart = 0;
    // Every pass writes a block, including the last one after all values have run out, so the file
    // can end with a block that holds no samples. An empty value list still yields one block.
    while (!done) {
      int exhausted = 0;
      for (int index = 0; index < this.selectedLiveValues.size(); index++) {
        // A per-value read index carries each value's progress from one block to the next.
        int position = Integer.parseInt(positions.get(index));
        ValueData value = this.selectedLiveValues.get(index);
        // The buffer is cleared so each block holds only its own window's samples.
        value.getExternalValuesBuffer().reset();
        boolean pastBlock = false;
        while (!pastBlock && position < value.getFullData().size()) {
          SampleData sample = (SampleData) value.getFullData().get(position);
          if (sample.getTime() >= blockEnd) {
            // Leave this sample for the next block.
            pastBlock = true;
          } else {
            position++;
            // The delay is in milliseconds from the block start. For example, a sample at 31.25 s
            // in the block starting at 30 gives 1250.
            int delay = (int) ((float) (sample.getTime() - blockStart) * 1000.0F);
            // A sample timed before the block start is placed at the start of the block.
            if (delay < 0) {
              delay = 0;
            }
            // Only the first element of the sample is stored, and it must be an Integer. Any other
            // type throws ClassCastException.
            int sampleValue = ((Integer) sample.getValue().get(0)).intValue();
            value.getExternalValuesBuffer().insertValue(sampleValue, delay);
            total++;
          }
        }
        positions.set(index, String.format("%d", Integer.valueOf(position)));
        // A value counts as exhausted when it reached the end of its samples during this pass,
        // without meeting a later sample.
        if (!pastBlock) {
          exhausted++;
        }
      }
      blockStart += 30;
      blockEnd += 30;
      // Conversion stops only once every value is exhausted in the same pass.
      if (exhausted == this.selectedLiveValues.size()) {
        done = true;
      }
      // Block numbers come from externalDataTimeCode, which this method does not reset, so they
      // continue from whatever value it holds.
      doSaveLast30Secs();
    }
    Log.d("SAVE", String.format(Locale.CANADA, "TOTAL %d", Integer.valueOf(total)));
    this.externalDataSaveFile.close();
    // With the stream nulled, a pending externalDataSaveCallback returns at its null check and
    // stops rescheduling.
    this.externalDataSaveFile = null;
    this.selectedLog = previousLog;
    this.selectedLiveValues = previousValues;
    return true;
  }
}
