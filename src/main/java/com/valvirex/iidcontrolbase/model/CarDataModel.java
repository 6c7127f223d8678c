/*
 * Keeps one shared model of the connected vehicle session and of the live value logging built on
 * it. Values from the tool enter through setCurrentValue. While logging, it passes them to
 * logNewValue, which timestamps them, inserts gap markers and evaluates start, stop and buzz
 * triggers. setLogging starts and ends a run, and saveLogs with saveLogsForRealsies write it as
 * plist files plus an optional block file that doSaveLast30Secs extends every 30 seconds; loadLog
 * and its variants read these back through loadRawLog. ECU lists for faults, live values, control
 * outputs and configs are cached and rebuilt only when their bit in dirtyFlags is set, and
 * listeners get CarEvent notifications on the UI thread. initWithContext must run first, because
 * clearCurrentData, which it calls, creates the collections every other member uses.
 */
package com.valvirex.iidcontrolbase.model;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteFileData;
import com.valvirex.iidcontrolbase.data.FilterData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataSpecialAttribute;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.RoutineOverrideData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskSettingData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VehicleVinData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.data.mdxprofile.RoutineDataRestriction;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;
import com.valvirex.iidcontrolbase.xml.SavedGaugeXMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds the state for loading recorded logs into value lists and for saving the live selection as
 * a new log.
 * <p>
 * Model for the current car: known cars, ECU lists, menu elements, routine overrides and the CCF
 * being received.
 * <p>
 * Holds the state of the connected vehicle session: ECU lists, live values, logs, triggers, events
 * and saved cars. clearCurrentData rebuilds almost all of it, so a new field usually needs a reset
 * there too.
 */
public class CarDataModel
  implements CarChangesDelegate, WebDataListener
{
  /**
   * Values of addMode tested by addValueToEcu and removeValuesForEcu: 0 routes a value to an ECU's
   * live values and tags type bit 0x10, 1 to control outputs with bit 0x20, 2 to configs with bit
   * 0x40; any other mode makes both methods do nothing.
   */
  public static final int ADD_CCF = 2;
  public static final int ADD_IO = 1;
  public static final int ADD_LV = 0;
  /**
   * CCF view modes held in currentCCFViewMode. In CCF_VIEW_MODE_EDIT_FAVORITES_LIST,
   * numberOfCCFValuesChangedForEcu counts the selected favorite's values instead of changed
   * values, and in CCF_VIEW_MODE_EDIT_FAVORITES canValueBeFavorite returns false for config
   * values.
   */
  public static final int CCF_VIEW_MODE_EDIT_FAVORITES = 1;
  public static final int CCF_VIEW_MODE_EDIT_FAVORITES_LIST = 2;
  public static final int CCF_VIEW_MODE_VIEW = 0;
  /**
   * Bits of dirtyFlags. Each lazy getter rebuilds its cached ECU list only while its bit is set,
   * then subtracts the bit. invalidateFilterCache sets all six at once as 63 (1+2+4+8+16+32), and
   * clearCurrentData starts from 0xff, so the first call of every getter rebuilds.
   */
  public static final int DIRTY_CCF = 16;
  private static final int DIRTY_ECU = 4;
  public static final int DIRTY_FAULTS = 1;
  public static final int DIRTY_FULLLV = 32;
  public static final int DIRTY_IO = 8;
  public static final int DIRTY_LV = 2;
  /**
   * Live value view modes. setCurrentValue drops incoming values while the mode is 1, and
   * clearCurrentData puts the model in that mode, so nothing is recorded until a caller switches
   * it. Mode 2 makes canValueBeFavorite return false for live values.
   */
  public static final int LV_VIEW_MODE_EDIT_FAVORITES = 2;
  public static final int LV_VIEW_MODE_LOGGING = 0;
  public static final int LV_VIEW_MODE_VIEW_LOGS = 1;
  /**
   * loadLogSelection applies the same limit as a literal 8 when it picks how many loaded values
   * are shown by default.
   */
  public static final int MAX_SELECTED = 8;
  /**
   * Flag bits for snowmobileFlags, each a distinct power of two so several fit in one int, for
   * example 1 | 4 = 5; here the field is only passed through its getter and setter.
   */
  public static int SNOWMOBILE_FLAG_BATTERY = 32;
  public static int SNOWMOBILE_FLAG_COOLANT_TEMP = 4;
  public static int SNOWMOBILE_FLAG_COOLENT_TEMP_MSG = 8;
  public static int SNOWMOBILE_FLAG_HIGH_BEAM = 2;
  public static int SNOWMOBILE_FLAG_OIL_PRESSURE = 1;
  public static int SNOWMOBILE_FLAG_SERVICE_WARNING = 16;
  /**
   * The SPECIAL_ fields all start at -1 and are not final.
   * Special value indexes start at -1 and clearCurrentData puts them back to -1, except
   * SPECIAL_ENGINE_TEMP, which it sets to 8.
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
  /**
   * getMenuElementWithId and addTemporaryMenuElement use the same value as a literal: ids from
   * 1000000 up address tempMenuElements, id 1000000 being index 0.
   */
  private static final int TEMP_MENU_ELEMENT_ID_OFFSET = 1000000;
  /**
   * Created by the first call of getSharedInstance with every collection still null;
   * initWithContext, through clearCurrentData, must run before the collection-based members are
   * used.
   */
  private static CarDataModel singleton;
  /**
   * Static text reached through getStrung and setStrung; clearCurrentData sets it back to null.
   */
  private static String strung;
  /**
   * Cached result of isDS2Selected, refreshed on each notifyLVSelection. logNewValue reads it to
   * widen the gap threshold from 1500 ms to 4500 ms when a selected value's parent ECU is on the
   * DS2 network.
   */
  private boolean DS2Selected;
  private HashMap<String, ValueData> ccfFullPermaValues;
  private ArrayList<CCFData> ccfLogs;
  private HashMap<String, ValueData> ccfPermaValues;
  private ArrayList<UnitConversionData> conversionArray;
  private HashMap<String, String> conversionPreferences;
  private HashMap<String, UnitConversionData> conversionTypes;
  private CarData currentCar;
  /**
   * Counts the samples logNewValue inserts, gap markers included; setLogging resets it when a run
   * starts.
   */
  private int currentDataCount;
  /**
   * Set to 0 when logging starts; saveLogsForRealsies records currentFilePart + 1 as the log's
   * part count.
   */
  private int currentFilePart;
  public int currentReflashLicenseVersion;
  private TaskData currentTaskData;
  /**
   * Millisecond timestamp of the latest sample. logNewValue sets it from the tool timer or the
   * caller's timestamp and compares it with previousTimestamp to find gaps.
   */
  private long currentTimestamp;
  /**
   * Length in milliseconds of the last vibration request, at least 500; getCurrentVibrationTime
   * hands it out once and clears it.
   */
  private int currentVibrationTime;
  private VinLogList currentVinList;
  private DeviceSaveData currentlySavedData;
  private HashMap<String, CustomWarningData> customWarnings;
  private int ecuCount;
  private ArrayList<EcuData> ecus;
  private ArrayList<EcuData> ecusCCF;
  private ArrayList<EcuData> ecusF;
  private ArrayList<EcuData> ecusIO;
  private ArrayList<EcuData> ecusLV;
  private ArrayList<EventData> events;
  /**
   * Open only while an external values run records. setLogging opens it and writes a 4-byte zero
   * header, doSaveLast30Secs appends blocks, and saveLogsForRealsies or the No button of the save
   * dialog close it and set it to null. externalDataSaveCallback stops rescheduling once it is
   * null.
   */
  private FileOutputStream externalDataSaveFile;
  private Handler externalDataSaveHandler;
  /**
   * Seconds covered by the blocks already written. It is -1 before the first callback tick, then
   * 0, and doSaveLast30Secs adds 30 per block, putting the value divided by 30 in the block
   * header.
   */
  private int externalDataTimeCode;
  private Time faultsTime;
  /**
   * Extra ECU holding the full CCF list; the changed-config methods count it only when the user
   * has the fullCCF flag.
   */
  private EcuData fullCCFEcu;
  /**
   * Filtered copy of fullLVEcus built by getFilteredFullLVEcus; a rebuild creates a new list, so a
   * list obtained earlier is not updated.
   */
  private ArrayList<EcuData> fullLVEcusCopy;
  private GaugeData fullscreenGauge;
  private boolean goBack;
  private boolean hasClearedLVs;
  private boolean isDataReady;
  private boolean isReadingSpecificEcuFaults;
  /**
   * Read by the fault request (its bit 2). Nothing sets it yet, so it stays false.
   */
  @Getter private boolean hasClearedOneEcu;
  /**
   * Known cars keyed by their unaltered VIN. addKnownCar and saveCarData write the whole map to
   * cars.plist; clearCurrentData reloads it, leaving out invalid VINs and the demo tool VINs.
   */
  private HashMap<String, CarData> knownCars;
  /**
   * Triggers that started and stopped the current or loaded log. Their getters hand them out only
   * while active, and the setters reset the one being replaced.
   */
  private TriggerData lastStartTrigerredTrigger;
  private TriggerData lastStopTrigerredTrigger;
  private String logTime;
  /**
   * Handler that ends a pauseLogging pause; each pause replaces it and clearCurrentData cancels
   * it.
   */
  private Handler loggingPauseTimer;
  private HashMap<String, ValueData> lvFullPermaValues;
  private HashMap<String, ValueData> lvPermaValues;
  private String mainMenuStringRef;
  private ArrayList<ExtraFileData> mainReflashFiles;
  private ArrayList<MenuElementData> menuElements;
  private ArrayList<String> menuPathTitles;
  private ArrayList<ExtraFileData> platformFiles;
  private int platformID;
  private long previousTimestamp;
  private int previousToolTimer;
  private ArrayList<ProcessLog> processLogs;
  /**
   * Default notification sound fetched in clearCurrentData; vibrate plays it when the user wants
   * sound and vibrationRunnable stops it.
   */
  private Ringtone ringtone;
  private GaugeData requestedGauge;
  /**
   * Built with this model; clearCurrentData gives it its name, value type 16, maximum and unit on
   * every reset, as it does for voltageData with value type 18.
   */
  private final ValueData rpmData = new ValueData(this);
  private int routineOffset;
  private HashMap<String, RoutineOverrideData> routineOverrides;
  private HashMap<String, String> routineTexts;
  private HashMap<String, ArrayList<RoutineData>> routines;
  private HashMap<String, RuleInterpreter> ruleInterpreters;
  private ArrayList<ValueData> selectedLiveValuesBackup;
  private int sessionId;
  public boolean shouldWarnEcuInfo;
  private boolean shouldWarnReadFault;
  /**
   * Values addressed by index below 65536 in getValueIndexForValue and getValueDataForIndex.
   * logNewEvent attaches events to the entry at the event's anchor id, and
   * setSnowmobileReceivedFlag adds entries to the live selection.
   */
  private ArrayList<ValueData> snowmobileArray;
  private ArrayList<ValueData> snowmobileDisplayArray;
  private int snowmobileFlags;
  private Handler startTimer;
  private Handler stopTimer;
  private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;
  private ArrayList<HashMap> taskLayouts;
  private ArrayList<TaskData> tasks;
  private ArrayList<MenuElementData> tempMenuElements;
  /**
   * Holds the three trigger maps for saving and loading. saveTriggerFile builds a new list from
   * buzzList, startTriggerList and stopTriggerList, and loadTriggerFile replaces those maps with
   * the list's own.
   */
  private TriggerDataList triggerDataList;
  /**
   * When false, logNewValue does not evaluate triggers and instead marks every trigger of the
   * value as triggered.
   */
  private boolean triggerOn;
  private ArrayList<VehicleVinData> vehicleDefinitions;
  /**
   * The vehicle serial (VIN) as the tool reports it; used to recover from a disconnect.
   */
  @Getter @Setter private String vehSerial;
  private boolean vibrating;
  private final ValueData voltageData = new ValueData(this);
  private boolean suddenDashboard = false;
  private boolean isPathfinderResolution = false;
  private boolean suddenDashboardFirstTime = true;
  /**
   * Unique event ids that getNewEvent has already issued, keyed by the id as decimal text; asking
   * again for the same id returns null until clearEvents empties it.
   */
  private final NSDictionary lvEventsIDs = new NSDictionary();
  /**
   * One wrapper value per event template added through addEvent, in the same order; entry i is
   * addressed from outside as 65536 + i.
   */
  private final ArrayList<ValueData> eventValues = new ArrayList();
  /**
   * Same width as the 5-byte entries addModuleCodes reads, where it appears as a literal.
   */
  private final int MODULE_CODE_LENGTH = 5;
  /**
   * Main and per-key filters; setMainFilter and setFilter invalidate every cached ECU list after
   * changing them.
   */
  private final FilterData filterData = new FilterData();
  /**
   * Posted by vibrate after the vibration length. It stops the sound if still playing and clears
   * vibrating, which is what lets the next vibrate call run.
   */
  private final Runnable vibrationRunnable = new Runnable()
  {
    public void run()
    {
      if ((CarDataModel.this.ringtone != null) && (CarDataModel.this.ringtone.isPlaying())) {
        CarDataModel.this.ringtone.stop();
      }
      CarDataModel.this.vibrating = false;
    }
  };
  /**
   * Posted by pauseLogging 500 ms after the latest pause to resume logging.
   */
  private final Runnable runnable = new Runnable()
  {
    public void run()
    {
      CarDataModel.this.unpauseLogging();
    }
  };
  /**
   * Runs on externalDataSaveHandler, first 15 s after setLogging starts a run, then every 30 s.
   * Example: the 15 s tick only sets the time code to 0, the 45 s tick writes the block for time
   * code 0, the 75 s tick the block for 30, and so on.
   */
  private final Runnable externalDataSaveCallback = new Runnable()
  {
    public void run()
    {
      // Once the file is closed and nulled the callback returns without posting itself again,
      // which ends the schedule.
      if (CarDataModel.this.externalDataSaveFile == null) {
        return;
      }
      // A time code of -1 marks the first tick: start counting without writing a block.
      if (CarDataModel.this.externalDataTimeCode == -1) {
        CarDataModel.this.externalDataTimeCode = 0;
        CarDataModel.this.externalDataSaveHandler.postDelayed(CarDataModel.this.externalDataSaveCallback, 30000L);
        return;
      }
      // A write failure is only printed; the next tick is still scheduled.
      try {
        CarDataModel.this.doSaveLast30Secs();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      CarDataModel.this.externalDataSaveHandler.postDelayed(CarDataModel.this.externalDataSaveCallback, 30000L);
    }
  };
  /**
   * Ten counters addressed by setTotalData and getTotalDataForIndex; valid indexes are 0 to 9, and
   * clearCurrentData zeroes them.
   */
  private final int[] totals = new int[10];
  /**
   * Ids of ECUs whose fault reading failed, written by addFaultFail at position faultCounter;
   * there is room for 50 entries, and clearCurrentData zeroes them together with the counter.
   */
  private final int[] faultsEcu = new int[50];
  /**
   * Four height calibration values and their originals, zeroed by clearCurrentData.
   */
  private final int[] calibValue = new int[4];
  private final int[] origCalibValue = new int[4];
  /**
   * Heights start at -123456, the value this model uses throughout for no value; only the setters
   * change them.
   */
  private int startechHeight = -123456;
  private int startechMinHeight = -123456;
  private int startechMaxHeight = -123456;
  /**
   * Scheduled by doStop when the stop trigger has a positive time offset. It fires REQUEST_STOP
   * only while stopTimer is still set, then clears it so a later doStop creates a new Handler.
   */
  private final Runnable stopRunnable = new Runnable()
  {
    public void run()
    {
      if (CarDataModel.this.stopTimer != null) {
        CarDataModel.this.notifyCarDelegate(CarEvent.REQUEST_STOP);
        CarDataModel.this.stopTimer = null;
      }
    }
  };
  /**
   * Replaced by loadFavoriteFile and loadTaskFile, which fall back to a new object, so these hold
   * no null after a load.
   */
  private FavoriteFileData currentFavoriteFile = new FavoriteFileData();
  private TaskSettingData currentTaskFile = new TaskSettingData();

  public int getSessionId() { return this.sessionId; } 

  /**
   * Private, so getSharedInstance is the only way to get an instance.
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

  /**
   * Changing a filter sets every dirty bit and clears each ECU's filter cache, so every filtered
   * list is rebuilt on its next read.
   */
  public void setMainFilter(String filter) {
    this.filterData.setFilter(filter);
    invalidateFilterCache();
  }

  public void setFilter(String key, String filter) {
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

  /**
   * Returns one of the four height calibration values (0 FL, 1 FR, 2 RL, 3 RR), cut to 16 bits
   * for the tool.
   */
  public short getCalibValue(int index) {
    return (short) this.calibValue[index];
  }
  public ArrayList<ValueData> getSelectedLiveValuesBackup() {  return this.selectedLiveValuesBackup; } 
  public ArrayList<ProcessLog> getProcessLogs() { return this.processLogs; } 
  public ArrayList<CCFData> getCcfLogs() { return this.ccfLogs; } 
  public HashMap<String, CustomWarningData> getCustomWarnings() { return this.customWarnings; } 
  public VinLogList getCurrentVinList() { return this.currentVinList; } 
  public void setCurrentVinList(VinLogList currentVinList) { this.currentVinList = currentVinList; } 
  public boolean isPathfinderResolution() { return this.isPathfinderResolution; } 
  public void setPathfinderResolution(boolean isPathfinderResolution) { this.isPathfinderResolution = isPathfinderResolution; }

  /**
   * Read-and-clear: the first call after a vibration returns its length, later calls return 0
   * until vibrate stores a new one. Example: after vibrate(200) with vibration on, it returns 500,
   * then 0.
   */
  public int getCurrentVibrationTime()
  {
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
    // The time code goes into the header in 30-second units as a little-endian 16-bit number: a
    // time code of 90 gives 3, written as bytes 3 and 0.
    header[2] = (byte) (timeCode / 30 & 0xff);
    header[3] = (byte) (timeCode / 30 >> 8 & 0xff);
    this.externalDataSaveFile.write(header);
    // The time code is advanced before the values are stamped, so each value's buffer is stamped
    // with the start of the next block.
    this.externalDataTimeCode += 30;
    for (int index = 0; index < this.selectedLiveValues.size(); index++) {
      ValueData value = this.selectedLiveValues.get(index);
      // The byte count is read before markSummarized is called, and exactly that many bytes of the
      // backing array are written; the chunk header keeps only the low 16 bits of it.
      int offset = value.getExternalValuesBuffer().getOffset();
      value.getExternalValuesBuffer().markSummarized();
      header[0] = (byte) (index & 0xff);
      header[1] = (byte) (index >> 8 & 0xff);
      header[2] = (byte) (offset & 0xff);
      header[3] = (byte) (offset >> 8 & 0xff);
      this.externalDataSaveFile.write(header);
      this.externalDataSaveFile.write(value.getExternalValuesBuffer().getBuffer().array(), 0, offset);
      value.setExternalValuesCurrentTimeCode(this.externalDataTimeCode);
      // Stamping and the buffer switch come after the write, so the bytes written are the ones
      // counted above.
      value.switchExternalValuesBuffers();
    }
    // End marker: chunk index 0xFFFF with length 0. loadRawLog's skip loop stops on index 65535,
    // and the zero length makes it step over exactly these 4 bytes.
    header[0] = -1;
    header[1] = -1;
    header[2] = 0;
    header[3] = 0;
    this.externalDataSaveFile.write(header);
    // Flushing after every block keeps the file on disk complete up to the last block written.
    this.externalDataSaveFile.flush();
  }

  // Rewrites a stored log into the block format, 30 seconds per block.
  private boolean convertLogToV2(LVLogData selectedLog, ArrayList<ValueData> selectedLiveValues) throws IOException
  {
    LVLogData previousLog = this.selectedLog;
    ArrayList<ValueData> previousValues = new ArrayList<ValueData>(this.selectedLiveValues);
    this.selectedLog = selectedLog;
    this.selectedLiveValues = selectedLiveValues;
    ArrayList<String> positions = new ArrayList<String>();
    for (int index = 0; index < this.selectedLiveValues.size(); index++) {
      ValueData value = this.selectedLiveValues.get(index);
      // A stored length of 0 is read as 4 bytes, the same default loadRawLog applies, so both
      // sides agree on the record size.
      if (value.getLength() == 0) {
        value.setLength(4);
      }
      value.initExternalValueBuffers(65536, value.getLength(), true);
      // Per-value read position in fullData, kept as decimal text and parsed again on each pass.
      positions.add("0");
    }
    String mainDir = GlobalFunctions.getMainDir();
    // Written to OnlineLogs/<logId>/data.data, the path loadRawLog checks for a log with an online
    // id.
    File file = new File(mainDir
        + String.format(Locale.CANADA, "OnlineLogs/%d", Integer.valueOf(selectedLog.getLogId())) + "/data.data");
    this.externalDataSaveFile = new FileOutputStream(file);
    // Four zero bytes: loadRawLog reads the first 4 bytes as a table-of-contents offset and treats
    // 0 as parse to the end of the file.
    this.externalDataSaveFile.write(new byte[] { 0, 0, 0, 0 });
    // Blocks cover [blockStart, blockEnd) in 30-second steps. Example: a sample at 31.25 s falls
    // in the second block with a delay of 1250 ms, and a sample earlier than blockStart is clamped
    // to delay 0.
    int blockEnd = 30;
    boolean done = false;
    int total = 0;
    int blockStart = 0;
    while (!done) {
      int exhausted = 0;
      for (int index = 0; index < this.selectedLiveValues.size(); index++) {
        int position = Integer.parseInt(positions.get(index));
        ValueData value = this.selectedLiveValues.get(index);
        value.getExternalValuesBuffer().reset();
        boolean pastBlock = false;
        while (!pastBlock && position < value.getFullData().size()) {
          SampleData sample = value.getFullData().get(position);
          if (sample.getTime() >= blockEnd) {
            // Leave this sample for the next block.
            pastBlock = true;
          } else {
            position++;
            int delay = (int) ((float) (sample.getTime() - blockStart) * 1000.0F);
            if (delay < 0) {
              delay = 0;
            }
            // Only the first entry of the sample's value list is written.
            int sampleValue = sample.getValue().get(0).intValue();
            value.getExternalValuesBuffer().insertValue(sampleValue, delay);
            total++;
          }
        }
        positions.set(index, String.format("%d", Integer.valueOf(position)));
        // A value counts as exhausted when its loop stopped because its data ran out, not at a
        // later sample.
        if (!pastBlock) {
          exhausted++;
        }
      }
      blockStart += 30;
      blockEnd += 30;
      // The loop ends after the pass in which every value ran out, and that pass's block is still
      // written, so at least one block is always written; with no values at all, 0 equals 0 and
      // exactly one block is written.
      if (exhausted == this.selectedLiveValues.size()) {
        done = true;
      }
      doSaveLast30Secs();
    }
    Log.d("SAVE", String.format(Locale.CANADA, "TOTAL %d", Integer.valueOf(total)));
    this.externalDataSaveFile.close();
    this.externalDataSaveFile = null;
    this.selectedLog = previousLog;
    this.selectedLiveValues = previousValues;
    // loadRawLog takes the returned true as its has-external-values result.
    return true;
  }
	@Getter @Setter public boolean isEcuInfoReady;
	public static String getStrung() {
		return strung;
	}
	public static void setStrung(String strung) {
		CarDataModel.strung = strung;
	}

	@Getter @Setter private String selectedViewId;
	@Getter @Setter private int selectedGaugeIndex;
	@Getter private HashMap<String, GaugeData> gauges;

	// 0 live values, 1 control outputs, 2 configs
	@Getter @Setter private int addMode;
	/**
	 * Log time in seconds from which clearLVState keeps samples; doStart sets it just after the
	 * trigger point, and clearCurrentData resets it to -123456.
	 */
	@Setter private double startOffset;
	@Getter private int faultCounter;
	@Setter private int newerToolTimer; //-1 = not started, anything else = started
	/**
	 * Chooses which trigger list logNewValue checks: start triggers while false, stop triggers
	 * while true. trySaveLogs does nothing unless it is set.
	 */
	@Getter @Setter private boolean isLoggingForSave;
	@Getter private boolean warningShown;

	@Getter private HashMap<String, TriggerData> startTriggerList;
	@Getter private HashMap<String, TriggerData> stopTriggerList;
	@Getter @Setter private HashMap<String, TriggerData> buzzList;

	// bit flags: 1 faults, 2 live values, 4 ecus, 8 control outputs, 0x10 configs
	@Getter @Setter private int dirtyFlags; //0x20 - fullLVEcus, 0x10 - ecusCCF, 0x4 - all Ecus, 0x01 - ecusF
	@Getter @Setter private int currentCCFViewMode;
	@Getter @Setter private int currentLVViewMode;
	@Getter @Setter private int currentMenuNode;
	@Getter @Setter private int menuTreeOffset;
	@Getter @Setter private int menuLoaded;
	@Getter @Setter private int currentFaultMode;
	@Getter @Setter private int nextFaultMode;

	/**
	 * When set, stopping a run saves without asking, and saveLogs then also requires 30 s of
	 * recording unless isSavingAnyway is set.
	 */
	@Setter private boolean isAutosaving;
	@Getter @Setter private boolean isFaultReady;

	@Getter @Setter private boolean isFaultLoading;
	@Getter private boolean isLoggingPaused;
	@Setter private boolean isLVReady;

	/**
	 * Set by trySaveLogs so that an autosave goes ahead under 30 s; saveLogs clears it after each
	 * autosave attempt.
	 */
	@Setter private boolean isSavingAnyway;

	@Getter private boolean isLogging;
	@Getter private HashMap<String, Integer> dbVersions;

	/**
	 * Order matters: a value's position here is its chunk index in the external data file and the
	 * value index stored with triggers.
	 */
	@Getter @Setter private ArrayList<ValueData> selectedLiveValues = new ArrayList<ValueData>();
	@Getter private ArrayList<EcuData> ecusReflash;
	@Getter private ArrayList<EcuData> fullLVEcus;
	@Getter private ArrayList<AssemblyData> assemblies;
	
	/**
	 * Set of module codes, each key mapped to itself, filled by addModuleCodes.
	 */
	@Getter  private HashMap<String,String> moduleCodes;
	@Getter @Setter private HashMap<String, String> selectedDico;
	@Getter private ArrayList<ExtraFileData> extraFiles;
	
	@Getter @Setter private EcuData selectedEcu;
	@Getter @Setter private ValueData selectedValue;
	@Getter @Setter private FavoriteData selectedFavorite;
	@Getter @Setter private DeviceSaveData newerSavedData;

	/**
	 * CCF being received: receivedCCFInfo creates it empty on major 1 and initialises it on a
	 * later info, receivedCCFBlock fills it, and major 0 drops it.
	 */
	@Getter private CCFData currentCCF;
	/**
	 * Routines for the vehicle as a whole rather than one ECU; checkForVehicleRoutines adds them
	 * to menus, and addRoutineToMenu uses an entry's index here as the element child.
	 */
	@Getter @Setter private ArrayList<RoutineData> vehicleRoutines;

	@Getter private HashMap<String,String> menuTexts;

	/**
	 * Start of the current ECU window in ecus; ecuForCode scans ecuCount entries from here.
	 */
	@Getter @Setter private int ecuOffset;

	/**
	 * Returns the first fitted ECU in ecus[ecuOffset .. ecuOffset + ecuCount - 1] whose code
	 * matches regardless of case, or null; that window must lie inside ecus.
	 */
	public EcuData ecuForCode(String code) {
		for (int i = 0; i < ecuCount; i++) {
			EcuData ecu = ecus.get(ecuOffset + i);
			if (ecu.isFitted() && ecu.getEcuCode().equalsIgnoreCase(code)) {
				return ecu;
			}
		}
		return null;
	}

	/**
	 * Offset from the window start, kept to 8 bits: with ecuOffset 10, index 15 gives 5 and index
	 * 5 gives (5 - 10) & 0xff = 251.
	 */
	public int ecuOffsetAsRelative(int index) {
		return (index - ecuOffset) & 0xff;
	}

	public int ecuOffsetAsAbsolute(int index) {
		return index + ecuOffset;
	}

	public TaskData getCurrentTask() {
		return currentTaskData;
	}

	/**
	 * Listeners get TASK_NEW_TASK on every call, even when the same task is set again.
	 */
	public void setCurrentTask(TaskData currentTaskData) {
		this.currentTaskData = currentTaskData;
		notifyListeners(CarEvent.TASK_NEW_TASK);
	}

	/**
	 * Created on first use; clearCurrentData does not reset it.
	 */
	public ArrayList<String> getMenuPathTitles() {
		if (menuPathTitles == null) {
			menuPathTitles = new ArrayList<>();
		}
		return menuPathTitles;
	}

	/**
	 * Uses currentlySavedData when present, else newerSavedData, and returns an empty string when
	 * neither or no name exists. In pathfinder resolution the trimmed name gets the app build
	 * appended: " TOOL " with build 57 gives "TOOL-57".
	 */
	public String getDeviceFirmName(Context context) {
		if (currentlySavedData == null && newerSavedData == null) {
			return "";
		}
		String deviceFirmName;
		if (currentlySavedData == null) {
			deviceFirmName = newerSavedData.getDeviceFirmName();
		} else {
			deviceFirmName = currentlySavedData.getDeviceFirmName();
		}
		if (deviceFirmName == null) {
			return "";
		}
		return isPathfinderResolution
				? String.format(Locale.CANADA, "%s-%d", deviceFirmName.trim(), SQLDataModel.getBuild(context))
				: deviceFirmName;
	}

	/**
	 * Only clears the ECU bit; ecus is the master list, so there is nothing to rebuild.
	 */
	public ArrayList<EcuData> getEcus() {
		if ((dirtyFlags & 0x04) > 0) {
			dirtyFlags -= 0x04;
		}
		return ecus;
	}

	/**
	 * Rebuilt only while bit 1 is set. Each ECU's filter cache is cleared first so
	 * getFilteredFaults reflects the current filter, and only fitted ECUs with at least one
	 * filtered fault are kept; the bit is subtracted only after the test shows it set.
	 */
	public ArrayList<EcuData> getEcusF() {
		if ((dirtyFlags & 0x01) > 0) {
			ecusF.clear();
			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);
				ecu.invalidateFilterCache();
				if (ecu.getFilteredFaults().size() > 0 && ecu.isFitted()) {
					ecusF.add(ecu);
				}
			}
			dirtyFlags -= 0x01;
		}
		return ecusF;
	}

	/**
	 * Same scheme for bit 0x10, using filtered configs.
	 */
	public ArrayList<EcuData> getEcusCCF() {
		if ((dirtyFlags & 0x10) > 0) {
			ecusCCF.clear();
			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);
				ecu.invalidateFilterCache();
				if (ecu.getFilteredConfigs().size() > 0 && ecu.isFitted()) {
					ecusCCF.add(ecu);
				}
			}
			dirtyFlags -= 0x10;
		}
		return ecusCCF;
	}

	/**
	 * For bit 0x20 a new list replaces fullLVEcusCopy, built from fullLVEcus rather than ecus; it
	 * starts as an emptied copy, and fitted ECUs with filtered live values are then added.
	 */
	public ArrayList<EcuData> getFilteredFullLVEcus() {
		if ((dirtyFlags & 0x20) > 0) {
			fullLVEcusCopy = new ArrayList<>(fullLVEcus);
			fullLVEcusCopy.clear();
			for (int i = 0; i < fullLVEcus.size(); i++) {
				EcuData ecu = fullLVEcus.get(i);
				ecu.invalidateFilterCache();
				if (ecu.getFilteredLiveValues().size() > 0 && ecu.isFitted()) {
					fullLVEcusCopy.add(ecu);
				}
			}
			dirtyFlags -= 0x20;
		}
		return fullLVEcusCopy;
	}

	/**
	 * A car whose VIN is not valid is neither stored nor saved. A valid one replaces any car with
	 * the same unaltered VIN, and the whole map is written to cars.plist.
	 */
	private void addKnownCar(CarData car) {
		if (!car.getVin().getValid()) { return; }
		knownCars.put(car.getVin().getUnalteredVin(), car);
		GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS), knownCars);
	}

	@Getter @Setter private String activationCode;
	@Getter @Setter private int unlockLeft;
	@Getter @Setter private float startTime;
	/**
	 * Wall-clock milliseconds at the start of the run; log times are seconds since this moment.
	 */
	@Getter private long originalTimestamp;
	private String getLogTime() { return logTime; }
	private void setLogTime(String time) { logTime = time; }
	@Getter private double currentLogTime;
	/**
	 * While logging, recomputes seconds since originalTimestamp from the wall clock, so 2500 ms
	 * gives 2.5; otherwise it returns the last value, which logNewValue also sets from sample
	 * times.
	 */
	public double getAndUpdateCurrentLogTime() {
		if (!isLogging()) {
			return currentLogTime;
		}

		return currentLogTime = (Calendar.getInstance().getTimeInMillis() - originalTimestamp)/(double)1000;
	}

	@Getter private ArrayList<CarDataListener> listeners;

	/**
	 * Log shown in the log view. It is cleared when a run starts and set by loadLog and
	 * saveLogsForRealsies.
	 */
	@Getter private LVLogData selectedLog;

	public void setLoggingPaused(boolean paused) {
		isLoggingPaused = paused;
	}

	public void setFaultsTime(Time time) { faultsTime = time; }

	/**
	 * Saved logs, newest first, loaded from graph.plist by clearCurrentData.
	 */
	@Getter private ArrayList<LVLogData> savedLogs;
	@Getter private ArrayList<LVSubLogData> savedSublogs;
	@Setter private int currentlySelectedLV;
	@Getter @Setter private LiveTunePack tunePack;

	public boolean isTriggerOn() {
		return triggerOn;
	}

	public void setTriggerOn(boolean triggerOn) {
		if (this.triggerOn != triggerOn) {
			this.triggerOn = triggerOn;
		}
	}

	private boolean isCCFLoading() {
		return isCCFLoading();
	}

	/**
	 * Returns a new list of the cars, so changes to it don't reach the map.
	 */
	public ArrayList<CarData> getKnownCars() {
		return new ArrayList<>(knownCars.values());
	}

	/**
	 * Only removes the car from memory; cars.plist changes on the next saveCarData or addKnownCar.
	 */
	public void removeCar(CarData car) {
		knownCars.remove(car.getUnalteredVin());
	}

    /**
     * Drops samples before startOffset and shifts the rest by the current log time, then rebuilds
     * the received states. For a state value with exactly two states, both are listed in advance,
     * the lower minimum first unless the first state's minimum is 0: minima 5 and 0 give 0, 5;
     * minima 0 and 5 give 0, 5; minima 3 and 7 give 3, 7.
     */
    public void clearLVState(ValueData value) {
	    removeDataBefore(startOffset, value);
	    value.getReceivedStates().clear();
	    if ((value.getValueType() & 1) > 0 &&
		    value.getStates().size() == 2) {
		    StateData stateA = value.getStates().get(0);
		    StateData stateB = value.getStates().get(1);
		    if (stateA.getMinValue() != 0 && stateA.getMinValue() >= stateB.getMinValue()) {
			    value.getReceivedStates().add(stateB);
			    value.getReceivedStates().add(stateA);
		    } else {
			    value.getReceivedStates().add(stateA);
			    value.getReceivedStates().add(stateB);
		    }
	    }
    }

	/**
	 * Starting: with external values, a previous schedule is cancelled and its file closed,
	 * data.data is opened with a 4-byte zero header, the first callback is posted 15 s out and the
	 * time code is set to -1. Every selected value is then unlocked and cleared, the tool-timer
	 * state is reset and the start is taken from the clock. isLogging is assigned only at the very
	 * end, so listeners run synchronously for LOGGING_STARTED still see the old value.
	 */
	public void setLogging(Context context, boolean logging) {
		if (logging) {
			if (WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues")) {
				if (externalDataSaveHandler != null) {
					externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
				}

				FileOutputStream stream = externalDataSaveFile;
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				externalDataSaveHandler = new Handler();
				externalDataSaveHandler.postDelayed(externalDataSaveCallback, 15000);

				ExtraFileData file = new ExtraFileData("data.data");
				try {
					externalDataSaveFile = new FileOutputStream(file.getFile());
					externalDataSaveFile.write(new byte[]{0,0,0,0});
				} catch (IOException e) {
					e.printStackTrace();
				}
				externalDataTimeCode = -1;
			}

			for (ValueData data : selectedLiveValues) {
				data.setMinMaxLocked(false);
				clearLVState(data);
			}

			selectedLog = null;
			newerToolTimer = -1;
			previousToolTimer = -1;
			originalTimestamp = Calendar.getInstance().getTimeInMillis();
			// The start is kept as epoch milliseconds in text; saveLogsForRealsies parses it back
			// to time events.
			setLogTime(String.valueOf(new Date().getTime()));
			notifyListeners(CarEvent.LOGGING_STARTED);
			currentDataCount = 0;
			currentFilePart = 0;
			currentTimestamp = originalTimestamp;
			previousTimestamp = originalTimestamp;
		} else {
			if (isLogging()) {
				for (ValueData data : selectedLiveValues) {
					data.setMinMaxLocked(true);
				}

				notifyListeners(CarEvent.LOGGING_STOPPED);
				// With autosave, the flag is set before returning, because the assignment at the
				// end of the method is skipped.
				if (isAutosaving) {
					singleton.saveLogs(context);
					CarDataModel.this.isLogging = logging;
					return;
				}
				AppLogging.log(AppLogging.LOG_GUI, 1, "Showing save log dialog");
				CustomDialog customDialog = new CustomDialog(context, context.getResources().getString(R.string.save_log_title), "", null, DialogButtons.YES_NO);
                final Context fContext = context;
                customDialog.setPositiveButton(context.getResources().getString(R.string.yes_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    singleton.saveLogs(fContext);
                });
                // No saves nothing and stops the external data saving.
                customDialog.setNegativeButton(context.getResources().getString(R.string.no_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                    if (externalDataSaveHandler != null) {
                        externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
                        externalDataSaveHandler = null;
                    }
                    if (externalDataSaveFile != null) {
                        try {
                            externalDataSaveFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        externalDataSaveFile = null;
                    }
                });
                customDialog.create();
			}
		}
		CarDataModel.this.isLogging = logging;
	}

	public void setWarningShown(boolean warningShown) {
        this.warningShown = warningShown;
    }

	public void setStartTriggerList(HashMap<String, TriggerData> startTriggerList) {
		this.startTriggerList = startTriggerList;
	}

	public void setStopTriggerList(HashMap<String, TriggerData> stopTriggerList) {
		this.stopTriggerList = stopTriggerList;
	}

	/**
	 * Handed out only while active, so a log loaded with a sublog cut, which deactivates its
	 * triggers, reports none.
	 */
	public TriggerData getLastStopTrigerredTrigger() {
		return (lastStopTrigerredTrigger != null && lastStopTrigerredTrigger.isActive() ? lastStopTrigerredTrigger : null);
	}

	public TriggerData getLastStartTrigerredTrigger() { return (lastStartTrigerredTrigger != null && lastStartTrigerredTrigger.isActive() ? lastStartTrigerredTrigger : null); }

	/**
	 * The trigger being replaced is reset to not played and marked triggered, so it can't fire
	 * again until its condition turns false in logNewValue.
	 */
	public void setLastStartTrigerredTrigger(TriggerData trigger) {
		if (lastStartTrigerredTrigger != null) {
			lastStartTrigerredTrigger.setPlayed(false);
			lastStartTrigerredTrigger.setTriggered(true);
		}
		lastStartTrigerredTrigger = trigger;
	}

	public void setLastStopTrigerredTrigger(TriggerData trigger) {
		if (lastStopTrigerredTrigger != null) {
			lastStopTrigerredTrigger.setPlayed(false);
			lastStopTrigerredTrigger.setTriggered(true);
		}
		lastStopTrigerredTrigger = trigger;
	}

	public boolean isHasClearedLVs() {
		return hasClearedLVs;
	}
    public void setDataReady(boolean dataReady) {
        isDataReady = dataReady;
    }
    public boolean isDataReady() {
        return isDataReady;
    }
    public boolean isShouldWarnEcuInfo() {
        return shouldWarnEcuInfo;
    }
    public void setShouldWarnEcuInfo(boolean shouldWarnEcuInfo) {
        this.shouldWarnEcuInfo = shouldWarnEcuInfo;
    }
    public boolean isShouldWarnReadFault() {
        return shouldWarnReadFault;
    }
    public void setShouldWarnReadFault(boolean shouldWarnReadFault) {
        this.shouldWarnReadFault = shouldWarnReadFault;
    }
    public void setHasClearedLVs(boolean hasClearedLVs) {
        this.hasClearedLVs = hasClearedLVs;
    }
    public int getRoutineOffset() {
        return routineOffset;
    }
    public boolean isReadingSpecificEcuFaults() {
        return isReadingSpecificEcuFaults;
    }
    public void setReadingSpecificEcuFaults(boolean isReadingSpecificEcuFaults) {
        this.isReadingSpecificEcuFaults = isReadingSpecificEcuFaults;
    }

//region SINGLETON

    public static CarDataModel getSharedInstance() {
        if (singleton == null) {
            singleton = new CarDataModel();
        }
        return singleton;
    }

    /**
     * selectedLogValues is created here because clearCurrentData does not recreate it;
     * clearCurrentData then builds every other collection and reloads saved data.
     */
    public  void initWithContext(Context context) {
        selectedLogValues = new ArrayList<>();
        clearCurrentData(context);
    }
//endregion

//region BASIC DATA

    public void removeEcus() {
        ecus.clear();
    }

    /**
     * Duplicates by equals are ignored; a new ECU sets bit 4.
     */
    public void addEcus(EcuData ecu) {
        if(!ecus.contains(ecu)) {
            ecus.add(ecu);
            dirtyFlags |= 4;
        }
    }

    /**
     * Sets bit 1 so getEcusF drops ECUs that no longer have faults.
     */
    public void removeFaults() {
        dirtyFlags |= 1;
        for(EcuData ecu: ecus) {
            ecu.removeFaults();
        }
    }

    /**
     * Matches by ECU id, not identity: the fault goes to the listed ECU with the same id, and only
     * when none exists is the passed ECU appended and given the fault.
     */
    public void addFaultToEcu(FaultData fault, EcuData ecu) {
        dirtyFlags |= 1;
        boolean has_added = false;
        for(EcuData _ecu1: ecus) {
            if(_ecu1.getEcuId() == ecu.getEcuId()) {
                _ecu1.addFault(fault);
                has_added = true;
                break;
            }
        }
        if(!has_added) {
            ecus.add(ecu);
            ecu.addFault(fault);
        }
    }

//region ADDING DATA

    public void addValueToEcu(ValueData value, EcuData ecu) {
        boolean hasAdded;
        if(addMode == 0) {
            value.setValueType(value.getValueType() | 0x10);

            dirtyFlags |= 2;

            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    _ecu.getLiveValues().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getLiveValues().add(value);
            }
            notifyListeners(CarEvent.LV_ADDED);

        }
        if(addMode == 1) {
            value.setValueType(value.getValueType() | 0x20);

            dirtyFlags |= 8;
            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    _ecu.getControlOutputs().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getControlOutputs().add(value);
            }
            notifyListeners(CarEvent.CONTROL_ADDED);
        }
        if(addMode == 2) {
            value.setValueType(value.getValueType() | 0x40);

            dirtyFlags |= 0x10;
            hasAdded = false;
            for(EcuData _ecu: ecus) {
                if(_ecu.getEcuId() == ecu.getEcuId()) {
                    _ecu.getConfigs().add(value);
                    hasAdded = true;
                    break;
                }
            }
            if(!hasAdded) {
                ecus.add(ecu);
                ecu.getConfigs().add(value);
            }
            notifyListeners(CarEvent.CONFIG_ADDED);
        }
    }

    /**
     * The ECU must already be in ecus, found by equals; only the list picked by addMode is emptied
     * and its dirty bit set.
     */
    public void removeValuesForEcu(EcuData ecu) {
        if(addMode == 0) {
            dirtyFlags |= 2;
            ecus.get(ecus.indexOf(ecu)).getLiveValues().clear();
        }
        if(addMode == 1) {
            dirtyFlags |= 8;
            ecus.get(ecus.indexOf(ecu)).getControlOutputs().clear();
        }
        if(addMode == 2) {
            dirtyFlags |= 0x10;
            ecus.get(ecus.indexOf(ecu)).getConfigs().clear();
        }
    }
//endregion

    public boolean faultReady() {
        return isFaultReady;
    }


    public int getTotalDataForIndex(int index) {
        return totals[index];
    }

    public void setTotalData(int total, int index) {
        totals[index] = total;
    }

    /**
     * faultCounter is both the next slot and the count; clearCurrentData and setFaultCounter reset
     * it.
     */
    public void addFaultFail(int ecuId) {
        faultsEcu[faultCounter] = ecuId;
        faultCounter++;
    }

    public void saveCarData() {
        GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS), knownCars);
    }

    /**
     * Current date and time in the device's default date-time format.
     */
    public String getFaultsDate() {
        DateFormat formatter = DateFormat.getDateTimeInstance();
        String date = formatter.format(new Date());
        return String.format(Locale.getDefault(), "%s", date);
    }
//endregion

    public ArrayList<DeviceData> getDemoToolList() {
        ArrayList<DeviceData> demoTools = new ArrayList<>();

        DeviceData pro1 = new DeviceData("SALLAAAG6CA000000", true);
        pro1.setName("IIDTool Pro");
        DeviceData bt1 = new DeviceData("SALLAAAG6CA000000", true);
        bt1.setName("IIDTool BT");

        DeviceData pro2 = new DeviceData("SALSK254X7A000000", true);
        pro2.setName("IIDTool Pro");
        DeviceData bt2 = new DeviceData("SALSK254X7A000000", true);
        bt2.setName("IIDTool BT");

        DeviceData pro3 = new DeviceData("SALMP1E44AA000000", true);
        pro3.setName("IIDTool Pro");
        DeviceData bt3 = new DeviceData("SALMP1E44AA000000", true);
        bt3.setName("IIDTool BT");

        DeviceData pro4 = new DeviceData("SALWR2EF9EA000000", true);
        pro4.setName("IIDTool Pro");
        DeviceData bt4 = new DeviceData("SALWR2EF9EA000000", true);
        bt4.setName("IIDTool BT");

        DeviceData pro5 = new DeviceData("SALGA2DF0EA000000", true);
        pro5.setName("IIDTool Pro");
        DeviceData bt5 = new DeviceData("SALGA2DF0EA000000", true);
        bt5.setName("IIDTool BT");

        DeviceData pro6 = new DeviceData("SALVA1AE0EH000000", true);
        pro6.setName("IIDTool Pro");
        DeviceData bt6 = new DeviceData("SALVA1AE0EH000000", true);
        bt6.setName("IIDTool BT");

        DeviceData pro7 = new DeviceData("SALFA2AB0DH000000", true);
        pro7.setName("IIDTool Pro");
        DeviceData bt7 = new DeviceData("SALFA2AB0DH000000", true);
        bt7.setName("IIDTool BT");

        DeviceData pro8 = new DeviceData("SALLDHYP7FA000000", true);
        pro8.setName("IIDTool Pro");
        DeviceData bt8 = new DeviceData("SALLDHYP7FA000000", true);
        bt8.setName("IIDTool BT");


        demoTools.add(pro1);
        demoTools.add(bt1);

        demoTools.add(pro2);
        demoTools.add(bt2);

        demoTools.add(pro3);
        demoTools.add(bt3);

        demoTools.add(pro4);
        demoTools.add(bt4);

        demoTools.add(pro5);
        demoTools.add(bt5);

        demoTools.add(pro6);
        demoTools.add(bt6);

        demoTools.add(pro7);
        demoTools.add(bt7);

        demoTools.add(pro8);
        demoTools.add(bt8);

        for(DeviceData tool: demoTools) {
            tool.setDemo(true);
            tool.setBound(0);
            tool.setOwnerUID(0);
            tool.setTunerID(1);
            tool.setConnected(true);
        }

        return demoTools;
    }

//region NETWORK
    @Override
    public void notifyCarDelegate(CarEvent event) {
        if(event == CarEvent.LOGGING_NEW_VALUE && isLogging) {
            return;
        }
        notifyListeners(event);
    }

    /**
     * Runs on the UI thread. Iterating over a copy lets a listener add or remove listeners from
     * inside notifyCar without disturbing the loop.
     */
    class NotifyListenerRunnable implements Runnable {
        public CarEvent event;
        public void run() {
            ArrayList<CarDataListener> tempList = new ArrayList<>(listeners);
            for (Iterator<CarDataListener> iterator = tempList.iterator(); iterator.hasNext();) {
                CarDataListener listener = iterator.next();
                listener.notifyCar(event);
            }
        }
    }

    /**
     * A listener is held once, so adding it again has no effect. clearCurrentData replaces the
     * list, so listeners must register again after each reset.
     */
    public void addListener(CarDataListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CarDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * On the main thread the listeners run before this returns. From any other thread the call is
     * posted to the top activity's UI thread and returns at once, so delivery happens later.
     */
    public void notifyListeners(CarEvent event) {
        NotifyListenerRunnable runnable;

        runnable = new NotifyListenerRunnable();
        runnable.event = event;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            GlobalFunctions.getTopActivity().runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        if(data.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID && (data.getAsyncRequest() != null)) {
                // The request carries the log as its ref; the reply body text is parsed as the new
                // numeric log id.
                LVLogData log = (LVLogData) data.getAsyncRequest().getRef();
                if(log != null) {
                    log.setOnlineLog(true);
                    log.setLogId(Integer.parseInt(data.getCurrentFile().getUTF8()));
                    saveLogList();
                }
            }
        } else
        if(data.getCommandString().equalsIgnoreCase("sublogUpload")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID && (data.getAsyncRequest() != null)) {
                LVSubLogData sublog = (LVSubLogData) data.getAsyncRequest().getRef();
                if(sublog != null) {
                    sublog.setID(Integer.parseInt(data.getCurrentFile().getUTF8()));
                    saveSublogList();
                }
            }
        } else
        if(data.getCommandString().equals("appGetGaugeList")) {
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                byte[] bytes = data.getCurrentFile().getFileData();
                String xml = new String(bytes);
                // An empty reply returns before parsing, so the gauges and the cached file stay as
                // they were.
                if(bytes.length == 0) {
                    return;
                }
                extractGauges(xml);
                GlobalFunctions.saveFileAsString(new ExtraFileData("gauges.xml", ExtraFileData.FILE_TYPE_GAUGE_DATA).getFile(), xml);
            }
        } else {
            // The pack's file is named after its gauge's id, so each reply finds its own gauge.
            String packName = data.getCurrentFile().getName();
            // The download name is the gauge id with .zip appended, so "abc.zip" gives "abc"; the
            // gauge must still be in the map.
            GaugeData gaugePack = gaugeForID(packName.substring(0, packName.length() - ".zip".length()));
            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                // A valid reply is saved to the pack's file before the gauge loads it; a failed
                // one makes the gauge report the failure.
                GlobalFunctions.saveFileAsBytes(data.getCurrentFile().getFile(), data.getCurrentFile().getFileData());
                gaugePack.load();
            } else {
                gaugePack.failedLoad();
            }
        }
    }

    /**
     * These lookups return the first entry with the given async id, scanning in list order, or
     * null.
     */
    public WebAsyncObject logForAsyncId(int id) {
        for(LVLogData log: savedLogs) {
            if(log.getAsyncId() == id) {
                return log;
            }
        }
        return null;
    }

    public WebAsyncObject sublogForAsyncId(int id) {
        for(LVSubLogData sublog: savedSublogs) {
            if(sublog.getAsyncId() == id) {
                return sublog;
            }
        }
        return null;
    }

    public WebAsyncObject processLogForAsyncId(int id) {
        for(ProcessLog plog: processLogs) {
            if(plog.getAsyncId() == id) {
                return plog;
            }
        }
        return null;
    }

    public WebAsyncObject ccfLogForAsyncId(int id) {
        for(CCFData ccfLog: ccfLogs) {
            if(ccfLog.getAsyncId() == id) {
                return ccfLog;
            }
        }
        return null;
    }
//endregion

//region CCF CONFIG
    public void setRoutineOffset(int offset) {
        routineOffset = offset;
    }
//endregion

//region FAVORITES
    public boolean canValueBeFavorite(ValueData data) {
        if((data.getValueType() & 0x10) > 0) {
            return getSharedInstance().getCurrentLVViewMode() != LV_VIEW_MODE_EDIT_FAVORITES;
        }
        if((data.getValueType() & 0x40) > 0) {
            return getSharedInstance().getCurrentCCFViewMode() != CCF_VIEW_MODE_EDIT_FAVORITES;
        }
        return false;
    }

    /**
     * Checks the live value or config favorites of the current favorite file, chosen by the same
     * bits.
     */
    public boolean isValueFavorite(ValueData data) {
        if((data.getValueType() & 0x10) > 0) {
            return data.isFavorite(getSharedInstance().getCurrentFavoriteFile().getLvFavorites());
        }
        if((data.getValueType() & 0x40) > 0) {
            return data.isFavorite(getSharedInstance().getCurrentFavoriteFile().getCcfFavorites());
        }
        return false;
    }
//endregion

    public boolean hasEnteredIOMode() {
        return GapProtocolModel.getCurrentToolMode() == 6;
    }

//region SAVING AND LOADING

    public void saveTaskFile() {
        // Task, favorite and trigger settings are stored per platform as "<platformID>.plist" in
        // their own folder, so changing platformID points these methods at other files.
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), currentTaskFile);
    }

    /**
     * A missing or unreadable file yields a fresh TaskSettingData rather than null.
     */
    public void loadTaskFile() {
        currentTaskFile = (TaskSettingData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), new TaskSettingData());
        if(currentTaskFile == null) {
            currentTaskFile = new TaskSettingData();
        }
    }

    public void saveFavoriteFile() {
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), currentFavoriteFile);
    }

    public void loadFavoriteFile() {
        currentFavoriteFile = (FavoriteFileData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), new FavoriteFileData());
        if(currentFavoriteFile == null) {
            currentFavoriteFile = new FavoriteFileData();
        }
    }

    /**
     * triggerDataList is rebuilt from the three live maps on each save, so between saves the maps
     * hold the current triggers.
     */
    public void saveTriggerFile() {
        triggerDataList = new TriggerDataList(buzzList, startTriggerList, stopTriggerList);
        GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", platformID), "Trigger").getFile(), triggerDataList);
    }

    /**
     * Loading replaces buzzList, startTriggerList and stopTriggerList with the maps held by the
     * loaded list, so later edits go to those maps.
     */
    public void loadTriggerFile() {
        triggerDataList = (TriggerDataList) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", platformID), "Trigger").getFile(), new TriggerDataList());
        if(triggerDataList == null) {
            triggerDataList = new TriggerDataList();
        }
        buzzList = triggerDataList.getBuzz();
        startTriggerList = triggerDataList.getStart();
        stopTriggerList = triggerDataList.getStop();
    }
//endregion


//region FILTERING

    public String convertK(int value) {
        UnitConversionData data = conversionTypes.get("km");
        return String.format("%d %s", (int)data.convertTo(value), data.getConvertedUnit());
    }
//endregion

//region OTHER
    public int liveValuesCount() {
        int count = 0;
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            int fourValue = selectedLiveValues.get(i).getValueType() & 2;
            ++count;
        }
        return count;
    }
//endregion

//region FILTERING & REORDERING
    public ArrayList<ValueData> reorderLiveValues(ArrayList<ValueData> values) {
        Collections.sort(values, new Comparator<ValueData>() {
            @Override
            public int compare(ValueData v1, ValueData v2) {
                if(v1.getPriority() == v2.getPriority()) {
                    return v1.getName().compareTo(v2.getName());
                } else
                    return (v1.getPriority() - v2.getPriority());
            }
        });

        return values;
    }
//endregion

//region LIVE VALUES

    public void setCurrentValue(int index, int operation, ValueData data, long timestamp) {
        if(isLoggingPaused || (currentLVViewMode == 1)) {
            return;
        }
        data.setCurrentValue(index, operation);

        if(!isLogging) {
            return;
        }
        // four-value entries are logged only once their last part has arrived
        if((data.getValueType() & 2) > 0) {
            if(operation == 3) {
                logNewValue(data, timestamp);
            }
        } else {
            logNewValue(data, timestamp);
        }

    }

    /**
     * Adding appends without checking for duplicates. Removing first clears the value's data and
     * states, except when the app name in the custom settings matches the one tested; then the DS2
     * flag is recomputed and LV_CHANGED sent.
     */
    public void notifyLVSelection(ValueData lv, boolean addToList) {
        if (addToList) {
            selectedLiveValues.add(lv);
        }
        else {
            if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                lv.setMinMaxLocked(false);
                lv.getData().clear();
                clearLVState(lv);
            }
            selectedLiveValues.remove(lv);
        }

        DS2Selected = isDS2Selected();
        notifyListeners(CarEvent.LV_CHANGED);
    }

    /**
     * True when any selected value's parent ECU is on the DS2 network; values without a parent ECU
     * are skipped.
     */
    private boolean isDS2Selected() {
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getParentECU() != null) && (lv.getParentECU().getEcuNetwork() == EcuNetwork.DS2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any selected value has type bit 2, the bit setCurrentValue uses for four-part
     * values.
     */
    public boolean isFourValueSelected() {
        for(int i = 0; i < selectedLiveValues.size(); ++i) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least two selected values have bit 2: the first loop stops just past the first
     * such value and the second scans the rest. Types [2, 0, 2] give true, [2, 0] false.
     */
    public boolean isFourValueSelectedTwice() {
        boolean flag = false;
        int i = 0;
        while(i < selectedLiveValues.size()) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                flag = true;
                ++i;
                break;
            }
            ++i;
        }
        boolean flag2 = false;
        while(i < selectedLiveValues.size()) {
            ValueData lv = selectedLiveValues.get(i);
            if((lv.getValueType() & 2) > 0) {
                flag2 = true;
            }
            ++i;
        }

        return flag && flag2;
    }

//endregion

//region LOGGING

    public void clearSelectedLiveValues() {
        while(getSharedInstance().getSelectedLiveValues().size() > 0) {
            getSharedInstance().getSelectedLiveValues().get(0).setSelected(false);
        }
    }
//endregion

//region VIEW MODES
//endregion

//region LOGS

    public void loadLog(LVLogData log) {
        loadLog(log, null, false);
    }

    public void loadSublog(LVSubLogData sublog) {
        loadLog(sublog.getLogRef(), sublog, false);
    }

    public void loadGhostLog(LVLogData log) {
        loadLog(log, null, true);
    }

    public void loadGhostSublog(LVSubLogData sublog) {
        loadLog(sublog.getLogRef(), sublog, true);
    }
//endregion

    private void loadLog(LVLogData log, LVSubLogData sublog, boolean isGhost) {
        if (!isGhost) {
            while (selectedLiveValues.size() > 0) {
                selectedLiveValues.get(0).setSelected(false);
            }
            selectedLogValues.clear();
            if (selectedLog != null) {
                selectedLog.setSublog(false);
            }
            selectedLog = null;
        }
        ArrayList<ValueData> items = loadRawLog(log);
        if (!isGhost) {
            // Records whether a saved value selection could be applied.
            log.setAutoSelected(loadLogSelection(items));
            selectedLog = log;
        }
        // When a sublog was cut and this is not a ghost, the times now start at 0, so startTime is
        // reset and the log's triggers are deactivated; in every other case they are activated.
        boolean needStartTrigger = cutSublog(sublog, items);
        if (!(isGhost || !needStartTrigger)) {
            startTime = 0;
            if (log.getStartedTrigger() != null) {
                log.getStartedTrigger().setActive(false);
            }
            if (log.getStopedTrigger() != null) {
                log.getStopedTrigger().setActive(false);
            }
        } else {
            if (log.getStartedTrigger() != null) {
                log.getStartedTrigger().setActive(true);
            }
            if (log.getStopedTrigger() != null) {
                log.getStopedTrigger().setActive(true);
            }
        }
        // Each value shows its last sample and centres its range: 11 samples give index 10 and
        // range 5, and an empty list gives -1 and (-1)/2, which is 0 in Java.
        for (int i = 0; i < items.size(); i++) {
            ValueData valueData = items.get(i);
            valueData.setCurrentViewedIndex(valueData.getData().size() - 1);
            valueData.setRangeIndex((valueData.getData().size() - 1) / 2);
        }
        if (isGhost) {
            loadGhostValues(items);
        }
        if (sublog != null && selectedLog != null) {
            selectedLog.setSublog(true);
        }
        // LOGS_LOADED is delivered through runOnUiThread, which runs at once on the UI thread and
        // posts from any other.
        GlobalFunctions.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCarDelegate(CarEvent.LOGS_LOADED);
            }
        });
    }

    /**
     * Reads a log's values from its plist, then, when the user has external values and a data file
     * exists, rebuilds each value's samples from the block file. After that every value is padded
     * to the common end time, and the log's start and stop triggers are linked to values by index.
     */
    private ArrayList<ValueData> loadRawLog(LVLogData log) {
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        boolean hasExternalValues = WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues");
        File file;
        File file2 = null;
        ArrayList older_items = null;

        Log.d("NEWLOG", "BEFORE INTERNAL LOAD");
        // The plist file and the optional data file come from the log's local names first.
        file = GlobalFunctions.getFile(log.getFileName());
        if (log.getDataFileName() != null) {
            file2 = GlobalFunctions.getFile(log.getDataFileName());
        }
        // A log with an online id prefers OnlineLogs/<id>/data.plist; when that exists and
        // external values are on, OnlineLogs/<id>/data.data becomes the data file.
        if (log.getLogId() != 0) {
            File olddata = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.plist");
            File newdata = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.data");
            if (hasExternalValues && newdata.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }
            if (olddata.exists()) {
                older_items = GlobalFunctions.openFileAsSerializableArray(olddata, new ValueData(this));
                if (hasExternalValues) {
                    file2 = newdata;
                }
            } else {
                GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            }
        }
        // Without an online plist the local plist is read, in car data mode when an external data
        // file exists.
        if (older_items == null) {
            if (hasExternalValues && file2 != null && file2.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }
            older_items = GlobalFunctions.openFileAsSerializableArray(file, new ValueData(this));
        }
        Log.d("NEWLOG", "AFTER INTERNAL LOAD");
        ArrayList<ValueData> items = new ArrayList<>();
        if (older_items != null) {
            int i;
            for (i = 0; i < older_items.size(); i++) {
                items.add((ValueData) older_items.get(i));
            }
        }
        // With no data file and the user's converting flag, the loaded samples are first written
        // out in block format, and the converted file is read back below like any other.
        if ((file2 == null || !file2.exists()) && WebDataModel.getSharedInstance().getUser().boolForFlag("convertingExternalValues")) {

            try {
                hasExternalValues = convertLogToV2(log, items);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            file2 = new File(GlobalFunctions.getMainDir() + String.format(Locale.CANADA, "OnlineLogs/%d", log.getLogId()) + "/data.data");
        }

        if (hasExternalValues && file2 != null && file2.exists()) {
            log.setHasExternalValues(true);
            Log.d("NEWLOG", "BEFORE EXTERNAL LOAD");
            byte[] byteFile = GlobalFunctions.openFileAsBytes(file2);
            if (byteFile == null) {
                byteFile = new byte[0];
            }
            // Parsing stops at endISO: the end of the file, unless the first 4 bytes hold a
            // non-zero table-of-contents offset.
            int endISO = byteFile.length;
            ArrayList<SampleData> lastDatas = new ArrayList<>();
            ArrayList<Double> lastSlopes = new ArrayList<>();
            ArrayList<Integer> blankvd = new ArrayList<>();
            blankvd.add(-123456);
            // A previous sample whose time is -123456 means no previous sample yet; each value
            // starts with it and with a slope of -123456, meaning no slope yet.
            SampleData zerodps = new SampleData(blankvd, -123456.0);
            for (int i2 = 0; i2 < items.size(); i2++) {
                ValueData valueData = items.get(i2);
                valueData.setFullData(new ArrayList<SampleData>());
                valueData.setSummerizedData(new ArrayList<SampleData>());
                valueData.setSummerizedData2(new ArrayList<SampleData>());
                valueData.setSummerizedData3(new ArrayList<SampleData>());
                valueData.setSummerizedData4(new ArrayList<SampleData>());
                // data points at the first summarized list, so the value shows the summary while
                // fullData keeps every sample.
                valueData.setData(valueData.getSummerizedData());

                // Values without a stored length are read as 4 bytes
                if (valueData.getLength() == 0) {
                    valueData.setLength(4);
                }
                lastDatas.add(zerodps);
                lastSlopes.add(-123456.0);
            }
            int tableOfContents = 0;
            if (hasBytes(byteFile, 0, 4)) {
                // Little-endian 32-bit offset: bytes 00 10 00 00 give 4096, and parsing then stops
                // at min(4096, file length).
                tableOfContents = (((byteFile[0] & 255) | ((byteFile[1] & 255) << 8)) | ((byteFile[2] & 255) << 16)) | ((byteFile[3] & 255) << 24);
            }
            if (tableOfContents != 0) {
                endISO = Math.min(tableOfContents, byteFile.length);
            }

            // Stays true only while no type 2 block has been read: type 1 files are simplified at
            // the end, while type 2 files carry their own summary flags.
            boolean should_simplify = true;
            int startOffset = 4;
            parsing:
            while (startOffset < endISO) {
                // Each block starts with a 2-byte type and a 2-byte group index, group g starting
                // g * 30 s into the log. A truncated read anywhere ends parsing through the
                // labelled break.
                if (!hasBytes(byteFile, startOffset, 4)) {
                    break;
                }
                int blockType = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                int groupIndex = (byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8);
                startOffset = startOffset + 4;

                // Type 1 records are a 2-byte time in ms followed by the value's bytes, length + 2
                // bytes per record.
                if (blockType == 1) {
                    float lastGroupTime = groupIndex * 30;
                    for (int k = 0; k < items.size(); k++) {
                        ValueData valueData = items.get(k);
                        SampleData lastData = lastDatas.get(k);
                        double lastSlope = lastSlopes.get(k);
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        int valueIndex = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        int length = ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8));
                        // Chunks must come in value order. A chunk whose index is not k is left
                        // unread for the next k, so a value missing from a block simply gets no
                        // samples there.
                        if (valueIndex == k) {
                            startOffset = startOffset + 4;
                            int count = length / (valueData.getLength() + 2);
                            for (int j = 0; j < count; j++) {
                                if (!hasBytes(byteFile, startOffset, valueData.getLength() + 2)) {
                                    break parsing;
                                }
                                int currentTime = ((byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8));
                                int rawDataPoint = 0;
                                byte lastSign = 0;
                                // Bytes are little-endian, and lastSign ends as the top bit of the
                                // final byte. For a signed value with that bit set the remaining
                                // bytes are filled with 0xFF: 2-byte signed FE FF gives 0xFFFE,
                                // extended to 0xFFFFFFFE, which is -2.
                                for (int jj = 0; jj < valueData.getLength(); jj++) {
                                    int rawByte = byteFile[startOffset + 2 + jj] & 0xff;
                                    rawDataPoint |= rawByte << (jj * 8);
                                    lastSign = ((rawByte & 0x80) == 0x80) ? (byte) 1 : (byte) 0;
                                }
                                int lastPartBit = 0;
                                if (valueData.isSigned() && lastSign != 0) {
                                    lastPartBit = 0 | 0xff;
                                }
                                for (int jj = valueData.getLength(); jj < 4; jj++) {
                                    rawDataPoint |= lastPartBit << (jj * 8);
                                }

                                SampleData dataPoint;

                                ArrayList<Integer> vx = new ArrayList<>();
                                // The high bit of the time marks a missing value
                                if (currentTime >= 32768) {
                                    vx.add(-123456);
                                    dataPoint = new SampleData(vx, (currentTime & 32767) / 1000.0 + lastGroupTime);
                                } else {
                                    vx.add(rawDataPoint);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                }
                                boolean shouldSave;
                                // The type 1 summary keeps turning points: the first sample, then
                                // the previous sample whenever the slope goes from flat to moving
                                // or changes sign. Samples 1, 2, 3, 2 keep 1 and then 3, where the
                                // slope turns negative. A new point that is missing or within 1 ms
                                // of the previous one doesn't change the slope.
                                if (lastData != null && lastData.getTime() != -123456.0) {
                                    if (dataPoint.getTime() != -123456.0
                                            && dataPoint.getValue().get(0) != -123456
                                            && !(Math.abs(dataPoint.getTime() - lastData.getTime()) < 0.001)) {
                                        double currentSlope = (dataPoint.getValue().get(0) - lastData.getValue().get(0)) / (dataPoint.getTime() - lastData.getTime());
                                        shouldSave = true;
                                        if (lastSlope == -123456.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope == 0.0 && currentSlope != 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope > 0.0 && currentSlope <= 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else if (lastSlope < 0.0 && currentSlope >= 0.0) {
                                            valueData.getSummerizedData().add(lastData);
                                            lastSlope = currentSlope;
                                        } else {
                                            shouldSave = false;
                                        }
                                    } else {
                                        shouldSave = false;
                                    }
                                } else {
                                    valueData.getSummerizedData().add(dataPoint);
                                    shouldSave = true;
                                }
                                // The last record of each chunk is added when nothing else saved
                                // it, so each summary reaches the chunk's end.
                                if (j == count - 1 && !shouldSave) {
                                    valueData.getSummerizedData().add(dataPoint);
                                }
                                valueData.getFullData().add(dataPoint);
                                startOffset = startOffset + valueData.getLength() + 2;
                                lastData = dataPoint;
                            }
                            // The last sample and slope carry over to the same value's chunk in
                            // the next block.
                            lastDatas.set(k, lastData);
                            lastSlopes.set(k, lastSlope);
                        }
                    }
                    // Skip chunks up to the 0xFFFF end marker of the group
                    int marker;
                    do {
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        marker = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        // Each chunk is skipped by its own length; the 0xFFFF end marker has
                        // length 0, so the loop stops right after it.
                        startOffset = startOffset + ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8)) + 4;
                    } while (marker != 65535);
                }
                // Type 2 records add a flag byte after the time, length + 3 bytes per record; the
                // time carries no missing bit here, because flag bit 8 marks missing values.
                if (blockType == 2) {
                    float lastGroupTime = groupIndex * 30;
                    for (int k = 0; k < items.size(); k++) {
                        ValueData valueData = items.get(k);
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        int valueIndex = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        int length = ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8));
                        if (valueIndex == k) {
                            startOffset = startOffset + 4;
                            int count = length / (valueData.getLength() + 3);
                            for (int j = 0; j < count; j++) {
                                if (!hasBytes(byteFile, startOffset, valueData.getLength() + 3)) {
                                    break parsing;
                                }
                                int currentTime = ((byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8));
                                byte flag = byteFile[startOffset + 2];
                                int rawDataPoint = 0;
                                byte lastSign = 0;
                                for (int jj = 0; jj < valueData.getLength(); jj++) {
                                    int rawByte = byteFile[startOffset + 3 + jj] & 0xff;
                                    rawDataPoint |= rawByte << (jj * 8);
                                    lastSign = ((rawByte & 0x80) == 0x80) ? (byte) 1 : (byte) 0;
                                }
                                int lastPartBit = 0;
                                if (valueData.isSigned() && lastSign != 0) {
                                    lastPartBit = 0 | 0xff;
                                }
                                for (int jj = valueData.getLength(); jj < 4; jj++) {
                                    rawDataPoint |= lastPartBit << (jj * 8);
                                }

                                SampleData dataPoint;

                                ArrayList<Integer> vx = new ArrayList<>();
                                if ((flag & 8) > 0) {
                                    vx.add(-123456);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                } else {
                                    vx.add(rawDataPoint);
                                    dataPoint = new SampleData(vx, currentTime / 1000.0 + lastGroupTime);
                                }
                                valueData.getFullData().add(dataPoint);
                                // Flag bits 1, 2, 4 and 16 put the sample into summary lists 1 to
                                // 4, so the writer of the file decides the summaries rather than
                                // this parser.
                                if ((flag & 1) > 0) {
                                    valueData.getSummerizedData().add(dataPoint);
                                }
                                if ((flag & 2) > 0) {
                                    valueData.getSummerizedData2().add(dataPoint);
                                }
                                if ((flag & 4) > 0) {
                                    valueData.getSummerizedData3().add(dataPoint);
                                }
                                if ((flag & 16) > 0) {
                                    valueData.getSummerizedData4().add(dataPoint);
                                }
                                startOffset = startOffset + valueData.getLength() + 3;
                            }
                        }
                    }
                    Log.d("SAVE", String.format(Locale.CANADA, "Current offset %d", startOffset));
                    int marker;
                    do {
                        if (!hasBytes(byteFile, startOffset, 4)) {
                            break parsing;
                        }
                        marker = (byteFile[startOffset + 0] & 0xff) | ((byteFile[startOffset + 1] & 0xff) << 8);
                        startOffset = startOffset + ((byteFile[startOffset + 2] & 0xff) | ((byteFile[startOffset + 3] & 0xff) << 8)) + 4;
                    } while (marker != 65535);
                    should_simplify = false;
                }
            }
            // Only files made entirely of type 1 blocks are simplified by ValueData.
            if (should_simplify) {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).simplifyData();
                }
            }
            Log.d("NEWLOG", "AFTER EXTERNAL LOAD");
        } else {
            // Without external data the samples stay as the plist stored them.
            log.setHasExternalValues(false);
        }
        // Finds the latest final sample time across all values and tags every value as a live
        // value with bit 16.
        double lastTime = 0.0;
        for (ValueData valueData : items) {
            if (!valueData.getFullData().isEmpty()) {
                SampleData lastDataPoint = valueData.getFullData().get(valueData.getFullData().size() - 1);
                if (lastDataPoint.getTime() > lastTime) {
                    lastTime = lastDataPoint.getTime();
                }
            }
            valueData.setValueType(valueData.getValueType() | 16);
        }
        for (ValueData valueData : items) {
            if (valueData.getFullData().isEmpty()) {
                continue;
            }
            SampleData lastDataPoint = valueData.getFullData().get(valueData.getFullData().size() - 1);
            // Each non-empty value gets a copy of its last value at that common time, so all
            // curves end together: speed ending at 58.2 s and RPM at 59.9 s gives speed an extra
            // point at 59.9 s. Summary lists get it only when they already have points.
            SampleData fakeDataPoint = new SampleData(lastDataPoint.getValue(), lastTime);
            valueData.getFullData().add(fakeDataPoint);
            if (valueData.getSummerizedData().size() > 0) {
                valueData.getSummerizedData().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData2().size() > 0) {
                valueData.getSummerizedData2().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData3().size() > 0) {
                valueData.getSummerizedData3().add(fakeDataPoint);
            }
            if (valueData.getSummerizedData4().size() > 0) {
                valueData.getSummerizedData4().add(fakeDataPoint);
            }
        }
        // Triggers come from the log. The start trigger's offset becomes startTime, and when its
        // index is in range it is linked to that value and placed at absolute time 0.
        lastStartTrigerredTrigger = log.getStartedTrigger();
        lastStopTrigerredTrigger = log.getStopedTrigger();
        startTime = 0;
        if (lastStartTrigerredTrigger != null) {
            startTime = lastStartTrigerredTrigger.getTimeOffset();
            if (lastStartTrigerredTrigger.getIndex() >= 0 && lastStartTrigerredTrigger.getIndex() < items.size()) {
                lastStartTrigerredTrigger.setLinkedLV(items.get(lastStartTrigerredTrigger.getIndex()));
                lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
            }
        }
        // A stop trigger with an index in range is linked and placed at the linked value's last
        // shown sample minus its offset: last sample 120 s and offset 5 s give 115 s.
        if (lastStopTrigerredTrigger != null && lastStopTrigerredTrigger.getIndex() >= 0 && lastStopTrigerredTrigger.getIndex() < items.size()) {
            lastStopTrigerredTrigger.setLinkedLV(items.get(lastStopTrigerredTrigger.getIndex()));
            SampleData lastPoint = lastStopTrigerredTrigger.getLinkedLV().getData().get(lastStopTrigerredTrigger.getLinkedLV().getData().size() - 1);
            lastStopTrigerredTrigger.setAbsoluteTimeOffset(lastPoint.getTime() - lastStopTrigerredTrigger.getTimeOffset());
        }
        return items;
    }

    /**
     * Written as offset <= length - count so the check can't overflow: length 10, offset 8 and
     * count 4 give 8 <= 6, false, while offset 6 passes.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Every loaded value is selected and added to selectedLogValues, and by default the first 8
     * the user has access to are shown. lvSelection.txt holds base64 ids separated by |; when any
     * of them matches a loaded value, the shown set becomes exactly the accessible matches and
     * true is returned.
     */
    private boolean loadLogSelection(ArrayList<ValueData> items) {
        ArrayList<ValueData> selectedList = new ArrayList<>();

        String string = GlobalFunctions.openFileAsString(new ExtraFileData("lvSelection.txt").getFile());
        boolean isSelectionLoaded = false;
        String[] split = new String[0];

        if (string != null) {
            // TextUtils.split takes a regular expression, hence the escaped bar.
            split = TextUtils.split(string, "\\|");
        }
        for (String str : split) {
            for (SerializableData serializableData : items) {
                ValueData valueData = (ValueData) serializableData;
                if (valueData.getPermanentIdentifier().generateBase64ID().equals(str)) {
                    selectedList.add(valueData);
                    break;
                }
            }
        }
        int loadingSelected = 0;
        for (int i = 0; i < items.size(); i++) {
            ValueData vd = items.get(i);
            selectedLogValues.add(vd);
            vd.setSelected(true);
            if (loadingSelected < 8 && vd.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                vd.setShownInLog(true);
                loadingSelected++;
            }
        }
        if (selectedList.size() != 0) {
            for (ValueData vd : items) {
                vd.setShownInLog(false);
            }
            for (ValueData vd : selectedList) {
                if (vd.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                    vd.setShownInLog(true);
                }
            }
            isSelectionLoaded = true;
        }
        return isSelectionLoaded;
    }

    /**
     * ValueData's remove and offset calls act on data, so data is pointed at fullData for the cut
     * and then restored. A sublog from 40 s to 70 s keeps those samples and shifts them to 0 to 30
     * s. Returns true only when a sublog was given.
     */
    private boolean cutSublog(LVSubLogData log, ArrayList<ValueData> values) {
        if (log == null) {
            return false;
        }
        for (ValueData valueData : values) {
            ArrayList<SampleData> temp = valueData.getData();
            valueData.setData(valueData.getFullData());
            valueData.removeDataAfter(log.getEndTime());
            valueData.removeDataBefore(log.getStartTime());
            valueData.offsetTime(-log.getStartTime());
            valueData.setData(temp);
        }
        return true;
    }

    /**
     * Each selected live value whose permanent id equals a loaded value's id gets that value as
     * its ghost; with several matches the last one wins.
     */
    private void loadGhostValues(ArrayList<ValueData> values) {
        for (ValueData ghostVal : selectedLiveValues) {
            for (ValueData ghoster : values) {
                if (ghostVal.getPermanentIdentifier().equals(ghoster.getPermanentIdentifier())) {
                    ghostVal.setGhostValue(ghoster);
                }
            }
        }
    }

    /**
     * Copies the selection into selectedLogValues and counts values with more than 2 samples.
     * Nothing is saved when none qualifies or the run lasted under 1 s. An autosave saves unnamed
     * once over 30 s have passed since the start or isSavingAnyway is set; otherwise the user is
     * asked for a name.
     */
    private void saveLogs(final Context context) {
        selectedLogValues.clear();
        selectedLogValues.addAll(selectedLiveValues);
        int accepted = 0;
        for (int i = 0; i < selectedLogValues.size(); i++) {
            ValueData vd = selectedLogValues.get(i);
            if (vd.getData().size() > 2) {
                accepted++;
            }
        }
        if (accepted == 0 || currentLogTime < 1) {
            Toast.makeText(context, context.getResources().getString(R.string.log_save_no_data), Toast.LENGTH_LONG).show();
        } else if (isAutosaving) {
            if (Calendar.getInstance().getTimeInMillis() - originalTimestamp > 30000 || isSavingAnyway) {
                saveLogsForRealsies("", context);
            }
            isSavingAnyway = false;
        } else {
            int counter = 1;
            String logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), counter);
            // logNames is built from savedLogs on first use and then kept current by
            // saveLogsForRealsies; clearCurrentData empties it.
            if (logNames.isEmpty()) {
                for (int i = 0; i < savedLogs.size(); i++) {
                    LVLogData savedLog = savedLogs.get(i);
                    logNames.add(savedLog.getLogName());
                }
            }
            // The default name is the first free "<word> #n": with #1 and #2 taken, #3 is offered.
            while (logNames.contains(logName)) {
                counter++;
                logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), counter);
            }
            final EditText editText = GlobalFunctions.createEditText(context, context.getResources().getString(R.string.log_name_hint), EditTextStyle.Dialog);
            editText.setText(logName);
            editText.setSelection(0, logName.length());
            AppLogging.log(AppLogging.LOG_GUI, 1, "Showing name log dialog");
            CustomDialog dialog = new CustomDialog(context, context.getResources().getString(R.string.name_log_title), context.getResources().getString(R.string.save_log_label), editText, DialogButtons.CONTINUE);
            dialog.setPositiveButton(context.getResources().getString(R.string.ok_string), view -> {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                saveLogsForRealsies(editText.getText().toString(), context);
            });
            // Back and touches outside don't dismiss the dialog.
            dialog.setCancelableOnBack(false);
            dialog.setCancelableOnTouchOutside(false);
            dialog.create();
        }
    }

    private ArrayList<String> logNames = new ArrayList<String>();
    private ArrayList<ValueData> selectedLogValues = new ArrayList<ValueData>();
    /*** LOGGING SAVE ************************************************/

    /**
     * Saves the currently selected log
     *
     * @param customName The name the user wants to give to the log. Empty string = AUTO
     */
    private void saveLogsForRealsies(String customName, Context context) {
        // An open external data file is finished first: the schedule stops, a pending -1 time code
        // becomes 0, and two more blocks are written before closing, each call writing a block and
        // switching the value buffers.
        boolean hasSavedData = false;
        if (externalDataSaveFile != null) {
            if (externalDataSaveHandler != null) {
                externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
                externalDataSaveHandler = null;
            }
            if (externalDataTimeCode == -1) externalDataTimeCode = 0;
            try {
                doSaveLast30Secs();
                doSaveLast30Secs();
                externalDataSaveFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            externalDataSaveFile = null;
            hasSavedData = true;
        }

        TriggerData startTrigerredTrigger = CarDataModel.getSharedInstance().getLastStartTrigerredTrigger();
        TriggerData stopTrigerredTrigger = CarDataModel.getSharedInstance().getLastStopTrigerredTrigger();
        // Trigger value indexes come from selectedLogValues at save time; indexOf gives -1 for a
        // trigger whose value is not there.
        if (startTrigerredTrigger != null)
            startTrigerredTrigger.setValueIndex(selectedLogValues.indexOf(startTrigerredTrigger.getLinkedLV()));
        if (stopTrigerredTrigger != null)
            stopTrigerredTrigger.setValueIndex(selectedLogValues.indexOf(stopTrigerredTrigger.getLinkedLV()));
        int n = 1;
        String logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), n);
        if (logNames.isEmpty()) {
            for (int i = 0; i < savedLogs.size(); i++) {
                logNames.add(savedLogs.get(i).getLogName());
            }
        }
        while (logNames.contains(logName)) {
            n++;
            logName = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), n);
        }
        LVLogData logData = new LVLogData();
        // A custom name that is taken gets " (n)" from 2 up: "Drive" becomes "Drive (2)", then
        // "Drive (3)".
        if (!customName.isEmpty()) {
            n = 1;
            logName = customName;
            while (logNames.contains(logName)) {
                n++;
                logName = customName + " (" + n + ")";
            }
        }
        // The name is recorded at once, so the next save in this session picks another.
        logNames.add(logName);
        DeviceSaveData savedData = getCurrentlySavedData();
        if (savedData == null)
            savedData = getNewerSavedData(); // Fall back to the newer saved data

        logData.setDate(CarDataModel.getSharedInstance().getLogTime());
        // The VIN and owner come from the device in use, which must be set.
        logData.setVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        logData.setLiveValuesCount(selectedLogValues.size());
        logData.setLogDuration(currentLogTime);
        logData.setUid(WebDataModel.getSharedInstance().getUser().getUid());
        logData.setLogName(logName);
        logData.setOwner(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOverridenTunerID());
        Random r = new Random();
        String fname;
        File logTempFile;
        File zipFile;
        File externalData;
        // Random base names are drawn until no plist of that name exists; the .zip and .data names
        // share the base.
        do {
            fname = String.format(Locale.getDefault(), "log%d", r.nextInt());
            logTempFile = GlobalFunctions.getFile(fname + ".plist");
            zipFile = GlobalFunctions.getFile(fname + ".zip");
            externalData = GlobalFunctions.getFile(fname + ".data");

        } while (logTempFile.exists());
        logData.setFileName(fname);
        logData.setDataFileName(fname + ".data");
        logData.setToolName(savedData == null ? GlobalFunctions.customSettings.TOOLNAME_BT() : savedData.getDeviceFirmName());
        logData.setFileParts(currentFilePart + 1);
        logData.setSynchronizedLog(newerToolTimer != -1);
        logData.setStartedTrigger(startTrigerredTrigger == null ? null : startTrigerredTrigger.getCopy());
        logData.setStoppedTrigger(stopTrigerredTrigger == null ? null : stopTrigerredTrigger.getCopy());
        /**********************************************************/
        saveLogList();
        // Save the event list
        //Open the events plist of this VIN
        String eventleName = logData.getVin() + "_Events.plist";
        // Events are kept per VIN in <VIN>_Events.plist; the events of the saved values are
        // appended to those already in it.
        ArrayList<SerializableData> aux = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(eventleName), new EventData());
        ArrayList<EventData> events = new ArrayList<EventData>();

        if (aux != null) {
            for (SerializableData obj : aux) {
                EventData e = (EventData) obj;
                events.add(e);
            }
        } else {
            aux = new ArrayList<SerializableData>();
        }

        //Attach the events of the selected values to this log
        boolean foundNewEvents = false;
        for (int i = 0; i < selectedLogValues.size(); i++) {
            ValueData selVal = selectedLogValues.get(i);
            if (selVal.getEvents() == null) continue;
            for (EventData e : selVal.getEvents()) {
                e.setAttachedLog(fname);
                // Each event is tied to this log's file name and given a global time from the
                // log's start text plus the event's own time.
                e.setGlobalTime((int) ((long) (Long.parseLong(getLogTime()) + e.getTime()) / 1000L));
                events.add(e);
                foundNewEvents = true;
            }
        }
        // A preference records that events exist; it is written only when not already YES.
        if (foundNewEvents) { //Remember that events exist
            SharedPreferences sharedPreferences = context.getSharedPreferences("events", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            String str = sharedPreferences.getString("hasEvents", "");
            if (!str.equalsIgnoreCase("YES")) {
                prefsEditor.putString("hasEvents", "YES");
                prefsEditor.apply();
            }
        }

        /**********************************************************/

        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setLastLogTime(logData.getDate());

        // The car's last log time is updated and cars.plist rewritten.
        saveCarData();

        ArrayList<Integer> usedids = new ArrayList<Integer>();
        int countevets = 0;
        // Counts distinct event ids among the events tied to this file name, so a repeated id
        // counts once.
        for (int i = 0; i < events.size(); i++) {
            if (!events.get(i).getAttachedLog().equalsIgnoreCase(logData.getFileName()))
                continue;
            if (usedids.contains(events.get(i).getEventID())) continue;
            countevets++;
            usedids.add(events.get(i).getEventID());
        }
        logData.setNumberOfEvents(countevets);
        // Indexes are reset to -1 and set again by identity against the saved values, so a trigger
        // whose value isn't saved stays at -1.
        if (logData.getStartedTrigger() != null) logData.getStartedTrigger().setValueIndex(-1);
        if (logData.getStopedTrigger() != null) logData.getStopedTrigger().setValueIndex(-1);
        ArrayList<SerializableData> selectedLogValues = new ArrayList<SerializableData>();
        for (int i = 0; i < this.selectedLogValues.size(); i++) {
            ValueData lv = this.selectedLogValues.get(i);
            selectedLogValues.add(this.selectedLogValues.get(i));
            if (logData.getStartedTrigger() != null && logData.getStartedTrigger().getLinkedLV() == lv) {
                logData.getStartedTrigger().setValueIndex(i);
            }
            if (logData.getStopedTrigger() != null && logData.getStopedTrigger().getLinkedLV() == lv) {
                logData.getStopedTrigger().setValueIndex(i);
            }
        }
        // With auto sharing on and an owner set, the sharing code is the owner in angle brackets:
        // owner 42 gives "<42>".
        if ((WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") && logData.getOwner() != 0)) {
            logData.setSharingCode(String.format(Locale.CANADA, "<%d>", logData.getOwner()));
        } else logData.setSharingCode("");
        // Values are written in graph data mode, and the mode goes back to car data for the events
        // file and the log list.
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(logData.getFileName()), selectedLogValues);
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);
        aux.clear();
        aux.addAll(events);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventleName), aux);

        // New logs go to the front, so savedLogs stays newest first.
        savedLogs.add(0, logData);

        this.saveLogList();
        this.selectedLog = logData;

        // Only for the app name tested here: the log is zipped and uploaded, and the listener
        // stores the returned id on the first entry of savedLogs at the time of the reply.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            WebDataListener listener = new WebDataListener() {

                @Override
                public void notifyWeb(WebRequestData request) {
                    if (request.getCommand() != WebEvent.WEB_UPLOADED_FILE) return;
                    if (request.getResponseResult() != WebReply.WEB_REPLY_VALID) return;
                    if (savedLogs.size() > 0) {
                        LVLogData saved = savedLogs.get(0);
                        String id = request.getCurrentFile().getUTF8();
                        try {
                            saved.setLogId(Integer.parseInt(id));
                            saveLogList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            //0 The data.plist
            GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            // data.plist and metadata.plist are copies made in the log folder; data.data joins
            // them only when an external file was written in this save.
            ExtraFileData dataplist = new ExtraFileData("data.plist", ExtraFileData.FILE_TYPE_LOG);
            GlobalFunctions.copyFile(GlobalFunctions.getFile(logData.getFileName()), dataplist.getFile());
            GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            //1 metadata.plist
            ExtraFileData logOfLogs = new ExtraFileData("metadata.plist", ExtraFileData.FILE_TYPE_LOG);
            GlobalFunctions.saveFileAsSerializableData(logOfLogs.getFile(), logData);
            ExtraFileData zipOfzip = new ExtraFileData(zipFile.getName(), ExtraFileData.FILE_TYPE_LOG);

            //2 data.data
            if (hasSavedData) {
                ExtraFileData dataOld = new ExtraFileData("data.data");
                GlobalFunctions.copyFile(dataOld.getFile(), externalData);
            }

            //3 the actual zipping
            File logZip = zipOfzip.getFile();
            ZipOutputStream zou;
            try {
                FileOutputStream f = new FileOutputStream(logZip);
                zou = new ZipOutputStream(f);

                ZipEntry e = new ZipEntry("data.plist");
                zou.putNextEntry(e);

                byte[] data;

                data = GlobalFunctions.openFileAsBytes(dataplist.getFile());
                zou.write(data);
                zou.closeEntry();

                e = new ZipEntry("metadata.plist");
                zou.putNextEntry(e);
                data = GlobalFunctions.openFileAsBytes(logOfLogs.getFile());
                zou.write(data);
                zou.closeEntry();

                if (hasSavedData) {
                    ExtraFileData dataOld = new ExtraFileData("data.data");
                    e = new ZipEntry("data.data");
                    zou.putNextEntry(e);
                    data = GlobalFunctions.openFileAsBytes(dataOld.getFile());
                    zou.write(data);
                    zou.closeEntry();
                }
                zou.flush();
                zou.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            //4 prepare the request

            String time;
            try {
                // The upload time is the log's start in seconds; a date that can't be parsed falls
                // back to a fixed value.
                time = String.valueOf((int) (Long.parseLong(logData.getDate()) / 1000));
            } catch (Exception e) {
                e.printStackTrace();
                time = "1000000000";
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("command", "cloudLogUpload");
            params.put("time", time);
            params.put("uid", String.format(Locale.CANADA, "%d", logData.getUid()));
            params.put("duration", String.format(Locale.CANADA, "%d", (int) logData.getLogDuration()));
            params.put("logName", logData.getLogName());
            params.put("vin", logData.getVin());
            params.put("owner", String.format(Locale.CANADA, "%d", logData.getOwner()));
            params.put("sharingCode", logData.getSharingCode());

            //5 Send it through WebDataModel
            WebDataModel.getSharedInstance().sendFile(zipOfzip, params, logData, "cloudLogUpload", listener).setSilentRequest(true); //no need to warn
        }
    }

    /**
     * Saves live values as CSV text. Returns the file content
     *
     * @return String data in CSV style for further saving
     */
    public String saveCSV() {
        int lnNames = 0; //The number of samples of the longest live value
        for (ValueData _liveValues : selectedLiveValues) {
            if (_liveValues.getData().size() > lnNames) lnNames = _liveValues.getData().size();
        }
        StringBuilder va = new StringBuilder();
        // The last selected value named Speed, in any case, supplies the event columns; without
        // one a blank ValueData is used.
        ValueData speedLV = new ValueData();
        for (int x = 0; x < selectedLiveValues.size(); x++) {
            if (selectedLiveValues.get(x).getName().equalsIgnoreCase("Speed")) {
                speedLV = selectedLiveValues.get(x);
            }
        }
        // i runs to lnNames inclusive, and the loop ends after the first row in which every value
        // was past its data, at the latest that final row.
        for (int i = 0; i <= lnNames; i++) {
            int ef = 0;
            for (int lvIndex = 0; lvIndex <= selectedLiveValues.size(); lvIndex++) {
                ArrayList<StateData> states = new ArrayList<StateData>();
                if (lvIndex == selectedLiveValues.size()) {
                    // After the live values, append the speed event of this row
                    if (i < speedLV.getEvents().size()) {
                        String eventName = speedLV.getEvents().get(i).getName();
                        // The unit column holds the event's second result, times 10 and the kph
                        // multiplier when the user's speed unit is mph, else divided by 10; names
                        // containing mph or km/h replace it with 60mph or 100km/h. The value
                        // column is the first result divided by 100.
                        String unit = CarDataModel.getSharedInstance().getConversionPreferences().get("kph").equalsIgnoreCase("mph") ? "" + (speedLV.getEvents().get(i).getResults().get(1).getValue() * 10 * CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier()) : "" + (speedLV.getEvents().get(i).getResults().get(1).getValue() / 10);

                        String value = "" + (speedLV.getEvents().get(i).getResults().get(0).getValue() / 100.0);
                        if ((eventName.contains("mph"))) {
                            unit = "60mph";
                        } else if ((eventName.contains("km/h"))) {
                            unit = "100km/h";
                        }
                        va.append(eventName + "," + unit + "," + value + ",,,");
                    }
                    break;
                }
                ValueData _liveValues = selectedLiveValues.get(lvIndex);
                String units = _liveValues.getName(); // For variables names
                String fields;
                String boleens = "";
                String time = "0";
                if (i <= _liveValues.getData().size() - 1) {
                    // A missing value writes empty fields, three commas for a four-part value, so
                    // its column holds the same number of parts.
                    if (_liveValues.getData().get(i).getValue().get(0) == -123456) {
                        if ((_liveValues.getValueType() & 2) > 0) fields = ",,,";
                        else fields = "";
                    } else if ((_liveValues.getValueType() & 2) > 0)
                        fields = String.format(Locale.CANADA, "%f,%f,%f,%f", _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(0)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(1)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(2)), _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(3)));
                    else {
                        // State values write the index of the state in the order states first
                        // appear in the data: states X, Y, X, Z give 0, 1, 0, 2.
                        if ((_liveValues.getValueType() & 1) > 0) {
                            if (_liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)) != null) {
                                // Collect the distinct states of this value to index the current one
                                for (int j = 0; j < _liveValues.getData().size(); j++) {
                                    StateData s = _liveValues.stateForValue(_liveValues.getData().get(j).getValue().get(0));
                                    if (!states.contains(s))
                                        if (s != null) states.add(s);
                                }

                                fields = Integer.toString(states.indexOf(_liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0))));
                            } else fields = "";
                        } else fields = String.format(Locale.CANADA, "%f", _liveValues.valueAsFloat(_liveValues.getData().get(i).getValue().get(0)));
                    }
                    if ((_liveValues.getValueType() & 1) > 0) {
                        boleens = _liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)) != null ? _liveValues.stateForValue(_liveValues.getData().get(i).getValue().get(0)).getStateName() : "";
                    } else {
                        boleens = "";
                    }
                } else {
                    if ((_liveValues.getValueType() & 2) > 0) fields = ",,,";
                    else fields = "";
                    boleens = "";
                }

                if (i < _liveValues.getData().size()) {
                    // A missing time is written as 0; a value past its data gets an empty time,
                    // which selects the empty columns below.
                    if (_liveValues.getData().get(i).getTime() == -123456)
                        time = "0";
                    else
                        time = String.format(Locale.CANADA, "%f", (float) _liveValues.getData().get(i).getTime());
                } else {
                    time = "";
                }

                if (time.isEmpty()) {
                    va.append(",,,,,,");
                    ef++;
                } else {
                    String val = "\"" + units + "\"" + "," + time + "," + "\"" + boleens + "\"" + "," + "\"" + fields + "\"" + ",,,";
                    va.append(val);
                }
            }

            va.append("\n");

            if (ef == selectedLiveValues.size()) break;
        }
        return va.toString();
    }

    /**
     * Writes the full list in car data mode to graph.plist, which clearCurrentData reads back.
     */
    public void saveLogList() {
        ArrayList<SerializableData> aux = new ArrayList<SerializableData>();
        for (int i = 0; i < savedLogs.size(); i++) {
            aux.add(i, savedLogs.get(i));
        }
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), aux);
    }

    /**
     * Written to sublogs.plist in whatever file mode is current.
     */
    public void saveSublogList() {
        ArrayList<SerializableData> aux = new ArrayList<SerializableData>();
        for (int i = 0; i < savedSublogs.size(); i++) {
            aux.add(i, savedSublogs.get(i));
        }
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), aux);
    }

    /**
     * Groups logs and sublogs by unaltered VIN in first-seen order, tracking each group's latest
     * timestamp; sublogs without a linked log are left out.
     */
    public ArrayList<VinLogList> loadLocalLogs() {
        HashMap<String, VinLogList> map = new HashMap<String, VinLogList>();
        ArrayList<VinLogList> localTreeViewList = new ArrayList<VinLogList>();
        VinLogList list;
        for (LVLogData log : savedLogs) {
            list = searchLogList(map, localTreeViewList, log);
            if (list != null) list.getLogs().add(log);
        }
        for (LVSubLogData sublog : savedSublogs) {
            list = searchLogList(map, localTreeViewList, sublog.getLogRef());
            if (list != null) list.getSublogs().add(sublog);
        }
        return localTreeViewList;
    }

    /**
     * Finds or creates the group for a log's VIN and raises its latest timestamp when the log is
     * newer; null when the log or its VIN is missing.
     */
    private VinLogList searchLogList(HashMap<String, VinLogList> map, ArrayList<VinLogList> localTreeViewList, LVLogData log) {
        VinLogList list;
        if (log == null || log.getUnalteredVin() == null) {
            return null;
        }
        list = map.get(log.getUnalteredVin());
        if (list == null) {
            list = new VinLogList();
            list.setLatestTimestamp(0);
            list.setVin(log.getUnalteredVin());
            map.put(log.getUnalteredVin(), list);
            localTreeViewList.add(list);
        }
        if (list.getLatestTimestamp() < log.getTimestamp())
            list.setLatestTimestamp(log.getTimestamp());
        return list;
    }

    private void unpauseLogging() {
        isLoggingPaused = false;
    }

    /**
     * Each call restarts the 500 ms window: pausing at t and again at t + 300 ms resumes at t +
     * 800 ms.
     */
    public void pauseLogging() { //A short pause of half a second
        if (isLoggingPaused()) {
            loggingPauseTimer.removeCallbacks(runnable);
            loggingPauseTimer = null;
        }
        isLoggingPaused = true;
        loggingPauseTimer = new Handler();
        loggingPauseTimer.postDelayed(runnable, 500); //number in milliseconds
    }

    /**
     * Ignored while a vibration is in progress. The length is at least 500 ms: vibrate(200) lasts
     * 500 ms, vibrate(1000) 1000 ms. Vibration goes out as a Bluetooth listener event and sound
     * through the ringtone, each only when the user wants it.
     */
    private void vibrate(int miliseconds) {
        if (vibrating) return;
        vibrating = true;
        if (GlobalFunctions.userWantsVibration()) {
            currentVibrationTime = Math.max(miliseconds, 500);
            BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.WANTS_VIBRATION);
        }
        if (GlobalFunctions.userWantsSound())
            ringtone.play();
        Handler h = new Handler();
        h.postDelayed(vibrationRunnable, Math.max(miliseconds, 500));
    }

    /**
     * Makes the trigger the start trigger and records its value index. startOffset becomes the
     * current log time plus the trigger offset plus 0.05 s, so 12.3 s and an offset of -2 s give
     * 10.35 s; clearLVState later cuts samples before it.
     */
    private void doStart(TriggerData trigger) {
        if (trigger.isBuzz()) vibrate(1000);
        lastStartTrigerredTrigger = trigger;
        trigger.setValueIndex(selectedLiveValues.indexOf(trigger.getLinkedLV()));

        lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
        startTime = trigger.getTimeOffset();
        startOffset = currentLogTime + trigger.getTimeOffset() + 0.05;
        notifyCarDelegate(CarEvent.REQUEST_START);
    }

    /**
     * The stop point is the current log time. A positive offset delays REQUEST_STOP by that many
     * seconds through stopRunnable, so 2.5 s gives 2500 ms; otherwise it is sent at once.
     */
    private void doStop(TriggerData t) {
        if (t.isBuzz()) {
            this.vibrate(1000);
        }
        this.lastStopTrigerredTrigger = t;
        this.lastStopTrigerredTrigger.setValueIndex(this.selectedLiveValues.indexOf(t.getLinkedLV()));
        this.lastStopTrigerredTrigger.setAbsoluteTimeOffset(this.currentLogTime);
        if (t.getTimeOffset() > 0) {
            if (this.stopTimer == null) {
                this.stopTimer = new Handler();
            }
            this.stopTimer.postDelayed(this.stopRunnable, (long) (t.getTimeOffset() * 1000));
        } else {
            this.notifyCarDelegate(CarEvent.REQUEST_STOP);
        }
    }


    /**
     * Trigger direction: greaterEqual 1 fires at or above the threshold, any other value at or
     * below it.
     */
    private boolean triggerValueAsFloat(final TriggerData trigger, final ValueData dataValue) {
        return ((trigger.getGreaterEqual() == 1) && (dataValue.valueAsFloatForTrigger(trigger) >= trigger.getValue())) || ((trigger.getGreaterEqual() != 1) && (dataValue.valueAsFloatForTrigger(trigger) <= trigger.getValue()));
    }

    /**
     * State triggers compare the state name of the value part at the trigger's position, ignoring
     * case: greaterEqual 1 fires on a match, anything else on a mismatch. The value must map to a
     * state.
     */
    private boolean triggerStateForValue(final TriggerData trigger, final ValueData dataValue) {
        return ((trigger.getGreaterEqual() == 1) && dataValue.stateForValue(dataValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState())) || ((trigger.getGreaterEqual() != 1) && !(dataValue.stateForValue(dataValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState())));
    }

    /**
     * Stamps and stores one sample, adds a missing-value marker after a gap, records new states
     * and evaluates triggers, then reports LOGGING_NEW_VALUE.
     */
    private void logNewValue(ValueData dataValue, long timeStamp) {

        int delay;
        // Gap threshold in ms, longer when a DS2 value is selected.
        if (DS2Selected)
            delay = 4500;
        else
            delay = 1500;

        // Log time of the previous sample of any value, used to place a gap marker just after it.
        double currentPlainTime = this.currentLogTime;
        Log.d("TIME", String.format("%f", currentPlainTime));

        // Tool timer ticks are 10 ms and wrap around at 65536
        if (this.newerToolTimer != -1) {
            // The first tick only records the timer, so the time stays at the start of the run.
            if (this.previousToolTimer == -1) {
                this.previousToolTimer = this.newerToolTimer;
            } else {
                // The same tick as before gives the same timestamp as the previous sample.
                if (this.previousToolTimer == this.newerToolTimer) {
                    this.currentTimestamp = this.previousTimestamp;
                } else if (this.newerToolTimer > this.previousToolTimer) {
                    // A forward jump across the wrap edges means an older sample from before the
                    // wrap: previous 100 and newer 65000 give 65536 - 64900 = 636 ticks, so 6360
                    // ms earlier.
                    if ((this.previousToolTimer < 2000) && (this.newerToolTimer > 64000)) {
                        this.currentTimestamp = this.previousTimestamp - ((65536 - (this.newerToolTimer - this.previousToolTimer)) * 10);
                    } else {
                        if ((this.currentTimestamp - this.previousTimestamp) >= -5000L) {
                            // A normal forward step adds the tick difference: ticks 500 to 520 is
                            // 200 ms.
                            this.currentTimestamp = this.previousTimestamp + ((this.newerToolTimer - this.previousToolTimer) * 10);
                        } else {
                            this.currentTimestamp = this.previousTimestamp - ((65536 - (this.newerToolTimer - this.previousToolTimer)) * 10);
                        }
                    }
                } else {
                    // A backward jump across the wrap is a forward step: previous 65000 and newer
                    // 100 give 636 ticks, so 6360 ms later.
                    if ((this.newerToolTimer < 2000) && (this.previousToolTimer > 64000)) {
                        this.currentTimestamp = this.previousTimestamp + ((65536 - (this.previousToolTimer - this.newerToolTimer)) * 10);
                    } else {
                        if ((this.currentTimestamp - this.previousTimestamp) <= 5000L) {
                            this.currentTimestamp = this.previousTimestamp + ((this.newerToolTimer - this.previousToolTimer) * 10);
                        } else {
                            this.currentTimestamp = this.previousTimestamp + ((65536 - (this.previousToolTimer - this.newerToolTimer)) * 10);
                        }
                    }
                }
                this.previousToolTimer = this.newerToolTimer;
            }
            // Log time in seconds from the run's start timestamp.
            this.currentLogTime = ((double) (this.currentTimestamp - this.originalTimestamp)) / 1000;
        } else {
            // Without a tool timer the caller's timestamp is used directly.
            this.currentTimestamp = timeStamp;
            this.currentLogTime = ((double) (timeStamp - this.originalTimestamp)) / 1000;
        }

        Log.d("TIME", String.format("%f", this.currentLogTime));

        // Samples stamped before the run started are dropped.
        if (this.currentLogTime < 0)
            return;

        Log.d("LOG", String.format("%s %f", dataValue.getName(), this.currentLogTime));

        // More than the threshold since the previous sample puts a missing-value marker 0.5 s
        // after it, so graphs break there: previous at 10.0 s and this one at 12.0 s with a 1500
        // ms threshold puts the marker at 10.5 s. Four-part values get four missing parts.
        if ((this.currentTimestamp - this.previousTimestamp) > delay) {

            if ((dataValue.getValueType() & 2) > 0) {
                ArrayList<Integer> indi = new ArrayList<>();
                indi.add(-123456);
                indi.add(-123456);
                indi.add(-123456);
                indi.add(-123456);
                dataValue.insertSample(new SampleData(indi,
                        (currentPlainTime + 0.5)), true);
            } else {
                ArrayList<Integer> indi = new ArrayList<Integer>();
                indi.add(-123456);
                dataValue.insertSample(new SampleData(indi,
                        (currentPlainTime + 0.5)), true);
            }
            this.currentDataCount++;
        }

        this.previousTimestamp = this.currentTimestamp;

        if ((dataValue.getValueType() & 2) > 0) {
            ArrayList<Integer> indi = new ArrayList<Integer>();
            indi.add(dataValue.getCurrentValue().get(0));
            indi.add(dataValue.getCurrentValue().get(1));
            indi.add(dataValue.getCurrentValue().get(2));
            indi.add(dataValue.getCurrentValue().get(3));

            dataValue.insertSample(new SampleData(indi, this.currentLogTime), true);
        } else {
            ArrayList<Integer> indi = new ArrayList<>();
            indi.add(dataValue.getCurrentValue().get(0));

            dataValue.insertSample(new SampleData(indi, this.currentLogTime), true);
        }
        this.currentDataCount++;

        // Add value to states list
        if ((dataValue.getValueType() & 1) > 0) {
            int value = dataValue.getCurrentValue().get(0);
            StateData state = dataValue.stateForValue(value);

            // Each state is added once, and missing values add none.
            if (!dataValue.getReceivedStates().contains(state)) {
                if (value != -123456)
                    dataValue.getReceivedStates().add(state);

            }
        }

        int max_rounds = 1;

        // Trigger keys are the value name plus the part index, such as "RPM0"; four-part values
        // check parts 0 to 3.
        if (this.triggerOn) {
            if ((dataValue.getValueType() & 2) > 0) {
                max_rounds = 4;
            }

            for (int o = 0; o < max_rounds; o++) {
                TriggerData t = null;
                // Before logging for save the start list is checked, after it the stop list.
                if (!this.isLoggingForSave()) {
                    t = this.startTriggerList.get(String.format("%s%s", dataValue.getName(), o));
                } else {
                    t = this.stopTriggerList.get(String.format("%s%s", dataValue.getName(), o));
                }

                // Triggers are skipped while startTimer is set and when their trigger field is -1.
                if ((t != null) && (this.startTimer == null) && (t.getTrigger() != -1)) {
                    if (((t.getMode() == 0) && triggerValueAsFloat(t, dataValue)) || ((t.getMode() != 0) && triggerStateForValue(t, dataValue))) {
                        // A trigger fires once per crossing: it is marked triggered and re-armed
                        // only when its condition is false again. Only the first start trigger of
                        // a run calls doStart.
                        if (!t.isTriggered()) {
                            if (this.isLoggingForSave()) {
                                this.doStop(t);
                                // A stop ends evaluation at once, so buzz triggers and the
                                // new-value event are skipped for this sample.
                                t.setTriggered(t.isTriggeredConst());
                                return;
                            } else {
                                if (this.lastStartTrigerredTrigger == null) {
                                    this.doStart(t);
                                }
                                t.setTriggered(true);
                            }
                        }
                    } else
                        t.setTriggered(false);
                }

                // Buzz triggers vibrate for their time offset in seconds. A non-repeating one is
                // marked played until its condition turns false, while a repeating one fires on
                // every matching sample.
                t = this.buzzList.get(String.format("%s%s", dataValue.getName(), o));
                if ((t != null) && (t.getTrigger() != -1)) {
                    if (((t.getMode() == 0) && triggerValueAsFloat(t, dataValue)) || ((t.getMode() != 0) && triggerStateForValue(t, dataValue))) {
                        if (!t.isPlayed() || t.isRepeat()) {
                            this.vibrate((int) (t.getTimeOffset() * 1000));
                        }
                        if (!t.isRepeat()) {
                            t.setPlayed(true);
                        }
                    } else
                        t.setPlayed(false);
                }
            }
        } else {
            // With triggers off, every trigger of the value is marked triggered, so start and stop
            // triggers whose condition already holds when triggers are turned on wait until it has
            // been false once.
            if ((dataValue.getValueType() & 2) > 0) {
                max_rounds = 4;
            }

            for (int o = 0; o < max_rounds; o++) {
                TriggerData t = this.startTriggerList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
                t = this.stopTriggerList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
                t = this.buzzList.get(String.format(Locale.CANADA, "%s%d", dataValue.getName(), o));
                if (t != null) {
                    t.setTriggered(true);
                }
            }

        }

        this.notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
    }

    /**
     * Adds the value at the index to the selection when in range and not yet selected; unlike
     * notifyLVSelection it sends no event and leaves the DS2 flag as it is.
     */
    public void setSnowmobileReceivedFlag(int index) {
        if ((index < this.snowmobileArray.size()) && (index >= 0)) {
            ValueData vDat = this.snowmobileArray.get(index);
            if (!this.selectedLiveValues.contains(vDat)) {
                this.selectedLiveValues.add(vDat);
            }
        }
    }

    /**
     * Cuts samples before the given time, then shifts the rest back by the current log time.
     */
    private void removeDataBefore(double pointInTime, ValueData v) {
        v.removeDataBefore(pointInTime);
        v.offsetTime(-this.currentLogTime);
    }

    /**
     * Returns every conversion for the base unit, matched ignoring case, in the order
     * loadConversionData added them: "kpa" gives kPa, psi and bar.
     */
    public ArrayList<UnitConversionData> unitChoicesForUnit(String baseUnit) {
        int i;

        ArrayList<UnitConversionData> toReturn = new ArrayList<>();
        for (i = 0; i < this.conversionArray.size(); i++) {
            UnitConversionData tempItem = this.conversionArray.get(i);
            if (tempItem.getBaseUnit().equalsIgnoreCase(baseUnit)) {
                toReturn.add(tempItem);
            }
        }
        return toReturn;
    }

    /**
     * Copies the event template at index ecuAddress under unique id eventType; nothing happens
     * when that id was already issued or the index is out of range. Results are decoded back to
     * back from eventDataAddress, so lengths 2 and 4 at address 10 read at 10 and 12. The event
     * goes to the value at its anchor id and to eventValues[ecuAddress].
     */
    public void logNewEvent(int ecuAddress, int eventType, int anchorID, ByteBuffer data, int eventDataAddress) {
        CarDataModel dM = CarDataModel.getSharedInstance();
        EventData event = dM.getNewEvent(ecuAddress, eventType);

        if (event != null) {
            event.setTime(CarDataModel.getSharedInstance().getCurrentLogTime());
            event.setEventID(eventType);
            event.setEventType(ecuAddress);

            int extraOffset = 0;

            for (ResultData result : event.getResults()) {
                result.setValue(result.getConvert().convertBytes(data, eventDataAddress + extraOffset));
                extraOffset += result.getConvert().getLength();
            }

            snowmobileArray.get(event.getAnchorID()).addEvent(event);
            eventValues.get(ecuAddress).addEvent(event);
        }
    }

    public ArrayList<ValueData> allEventValues() {
        return this.eventValues;
    }

    /**
     * Strips the 65536 offset, so 65538 gives entry 2; out of range gives null.
     */
    public ValueData eventValueForID(int valueID) {
        valueID -= 65536;
        if ((valueID >= 0) && (valueID < this.eventValues.size())) {
            return this.eventValues.get(valueID);
        } else
            return null;
    }

    /**
     * Replaces in place only when the list has more than offset + 1 entries. Otherwise the list is
     * padded with nulls to offset entries and the element appended: size 2 and offset 5 put nulls
     * at 2 to 4 and the element at 5.
     */
    public void setMenuElement(MenuElementData e, int offset) {

        if (this.menuElements.size() > offset + 1) {
            this.menuElements.remove(offset);
            this.menuElements.add(offset, e);
        } else {
            while (this.menuElements.size() < offset) {
                this.menuElements.add(null);
            }
            this.menuElements.add(e);
        }
    }

    /**
     * Titles hold text keys until this runs: each key found in menuTexts is replaced by its text,
     * and unknown keys and null slots stay as they are.
     */
    public void setMenuNames() {
        String elementTitle;
        for (MenuElementData element : this.menuElements) {
            if (element == null)
                continue;
            elementTitle = this.menuTexts.get(element.getElementTitle());
            if (elementTitle != null) {
                element.setElementTitle(elementTitle);
            }
        }
    }

    /**
     * Fault mode 8 in demo mode, otherwise the wanted status bit. From menuTreeOffset, top-level
     * elements are marked as having no parent up to and including the first with order 254 or 255,
     * which must exist. Last, full live value ECUs whose referenced ECU is not fitted are removed.
     */
    public void finalizeTree() {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            this.setNextFaultMode(8);

            this.setCurrentFaultMode(8);
        } else {
            this.setNextFaultMode(GlobalFunctions.getWantedStatusBit());

            this.setCurrentFaultMode(GlobalFunctions.getWantedStatusBit());
        }

        int treeOffset = this.menuTreeOffset;
        if (treeOffset >= this.menuElements.size()) {
            return;
        }
        MenuElementData tempElement;
        tempElement = this.menuElements.get(treeOffset);
        if (tempElement == null)
            return;

        tempElement.setElementParent(-1);
        while (tempElement.getElementOrder() != 254) {
            if (tempElement.getElementOrder() == 255) {
                break;
            }
            treeOffset++;
            tempElement = this.menuElements.get(treeOffset);
            tempElement.setElementParent(-1);
        }

        int i = 0;
        while (i < this.fullLVEcus.size()) {
            EcuData eD = this.fullLVEcus.get(i);
            if (!eD.getEcuRef().isFitted()) {
                // The index advances only when nothing was removed, so consecutive unfitted ECUs
                // are all dropped.
                this.fullLVEcus.remove(i);
                continue;
            }
            i++;
        }
    }

    public void removeMenu() {
        this.menuElements.clear();

        this.tempMenuElements.clear();
    }

    /**
     * Hidden or undisplayed elements are not shown. An element that needs air suspension is shown
     * once a fitted ECU has a routine with a non-empty entry in routines and the air suspension
     * attribute; otherwise any element but a dummy is shown.
     */
    public boolean checkMenuElementDisplayed(final MenuElementData menuElement) {
        if ((menuElement.getElementType() != MenuElementData.MENU_TYPE_HIDDEN_FROM_APP) && menuElement.getElementDisplayed()) {
            EcuData ecu;

            if (menuElement.hasElementEditableType(MenuEditableType.AIR_SUSPENSION_REQUIRED)) {
                for (int i = 0; i < this.ecus.size(); i++) {
                    ecu = this.ecus.get(i);
                    if (!ecu.isFitted()) {
                        continue;
                    }

                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);
                        ArrayList<RoutineData> routinesArray = this.routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));
                        if (routinesArray != null) {
                            for (int k = 0; k < routinesArray.size(); k++) {
                                RoutineData testRoutine = routinesArray.get(k);
                                if (routine.hasAttribute(RoutineDataSpecialAttribute.HAS_AIR_SUSPENSION)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            return !menuElement.hasElementEditableType(MenuEditableType.DUMMY);
        }
        return false;
    }

    /**
     * Adds routine entries to a service or calibration menu, and only when routineOffset marks
     * extra routines. At a root, vehicle routines are added, then one submenu per fitted ECU with
     * routines of the root's category unless an entry for that ECU code is already there. Inside
     * an ECU or parent element, that ECU's routines of the matching category are added. Both paths
     * sort by title.
     */
    public ArrayList<MenuElementData> editMenu(ArrayList<MenuElementData> menuTree, final MenuElementData rootElement) {
        EcuData ecu;
        boolean hasRoutines;
        boolean showUnimplentedRoutines = WebDataModel.getSharedInstance().getUser().boolForFlag("showUnimplementedRoutines");
        if (rootElement.hasElementEditableType(new MenuEditableType[]{MenuEditableType.SERVICE_ROOT, MenuEditableType.CALIBRATION_ROOT})) {
            if (!this.hasExtraRoutines()) {
                return menuTree;
            }
            this.checkForVehicleRoutines("", menuTree, rootElement, showUnimplentedRoutines);
            for (int i = 0; i < this.ecus.size(); i++) {
                ecu = this.ecus.get(i);
                if ((!ecu.isFitted()) || (ecu.getRoutines().size() <= 0)) {
                    continue;
                }

                // checkForVehicleRoutines with a null list adds nothing and only reports whether
                // vehicle routines match. When none match and unimplemented routines are hidden,
                // the ECU counts only if one of its defined routines has the root's category and
                // is not held back by activation; showing unimplemented routines accepts any ECU
                // with routines.
                if (!this.checkForVehicleRoutines(ecu.getEcuCode(), null, rootElement, showUnimplentedRoutines) && (!showUnimplentedRoutines || (ecu.getRoutines().size() <= 0))) {

                    hasRoutines = false;
                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);
                        ArrayList<RoutineData> routinesArray = this.routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));
                        if (routinesArray != null) {
                            for (int k = 0; k < routinesArray.size(); k++) {
                                RoutineData testRoutine = routinesArray.get(k);
                                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                                if ((testRoutine.getRestriction() == RoutineDataRestriction.Activated) && (!device.isFullActivated())) {
                                    continue;
                                }
                                if (rootElement.hasElementEditableType(MenuEditableType.SERVICE_ROOT) && (testRoutine.getCategory() == RoutineDataCategory.SERVICE)) {
                                    hasRoutines = true;
                                }
                                if (rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ROOT) && (testRoutine.getCategory() == RoutineDataCategory.CALIBRATION)) {
                                    hasRoutines = true;
                                }
                            }
                            if (hasRoutines) {
                                break;
                            }
                        }
                    }
                } else {
                    hasRoutines = true;
                }
                if (!hasRoutines) {
                    continue;
                }

                boolean ecuPresent = false;
                for (MenuElementData menuElement : menuTree) {
                    if (menuElement.getElementEcu().equalsIgnoreCase(ecu.getEcuCode())) {
                        ecuPresent = true;
                    }
                }
                if (!ecuPresent) {
                    MenuEditableType editableType = MenuEditableType.NONE;

                    if (rootElement.hasElementEditableType(MenuEditableType.SERVICE_ROOT)) {
                        editableType = MenuEditableType.SERVICE_ECU;
                    }
                    if (rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ROOT)) {
                        editableType = MenuEditableType.CALIBRATION_ECU;
                    }

                    this.addRoutineToMenu(null, null, ecu, menuTree, rootElement, editableType, showUnimplentedRoutines);
                }
            }
            Collections.sort(menuTree, new Comparator<MenuElementData>() {
                @Override
                public int compare(MenuElementData lhs, MenuElementData rhs) {
                    return lhs.getElementTitle().compareTo(rhs.getElementTitle());
                }
            });

            return menuTree;
        } else {
            if (rootElement.hasElementEditableType(new MenuEditableType[]{MenuEditableType.SERVICE_ECU, MenuEditableType.CALIBRATION_ECU, MenuEditableType.PARENT})) {
                if (!this.hasExtraRoutines()) {
                    return menuTree;
                }
                for (int i = 0; i < this.ecus.size(); i++) {
                    RoutineData testRoutine;
                    ecu = this.ecus.get(i);
                    if ((!ecu.isFitted()) || (!ecu.getEcuCode().equalsIgnoreCase(rootElement.getElementEcu()))) {
                        continue;
                    }

                    this.checkForVehicleRoutines(ecu.getEcuCode(), menuTree, rootElement, showUnimplentedRoutines);
                    for (int j = 0; j < ecu.getRoutines().size(); j++) {
                        RoutineData routine = ecu.getRoutines().get(j);

                        // Inside a parent element only the routine that element stands for is
                        // expanded.
                        if (rootElement.hasElementEditableType(MenuEditableType.PARENT)) {
                            //check if routine matches parentRoutine of currentRootElement
                            if (routine.getRoutineID() != rootElement.getElementRoutine().getRoutineID()) {
                                continue;
                            }
                        }
                        ArrayList<RoutineData> routinesArrayCopy = routines.get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));

                        // Each routine's definitions are copied because setupForParentSubMenu may
                        // clear the list. With unimplemented routines shown, a routine with no
                        // definition gets an entry with routine id 0, which addRoutineToMenu shows
                        // disabled.
                        if ((routinesArrayCopy != null) || showUnimplentedRoutines) {
                            if (routinesArrayCopy != null) {
                                routinesArrayCopy = new ArrayList<>(routinesArrayCopy);
                            }
                            ArrayList<RoutineData> routinesArray;
                            if ((routinesArrayCopy == null) && showUnimplentedRoutines) {
                                routinesArray = new ArrayList<RoutineData>();
                                testRoutine = new RoutineData();

                                testRoutine.setRoutineID(0);
                                routinesArray.add(testRoutine);
                            } else {
                                routinesArray = new ArrayList<RoutineData>(routinesArrayCopy);
                            }

                            MenuEditableType editable = MenuEditableType.NONE;
                            boolean hasParentElementsSubMenu = this.setupForParentSubMenu(routinesArray, rootElement);
                            if (hasParentElementsSubMenu) {
                                editable = MenuEditableType.PARENT;
                            }

                            for (int k = 0; k < routinesArray.size(); k++) {
                                testRoutine = routinesArray.get(k);
                                // Skipped: parent elements while already inside one, routines of
                                // the other category, and routines needing full activation on a
                                // device without it.
                                if (((rootElement.hasElementEditableType(MenuEditableType.PARENT)) && (testRoutine.getType() == RoutineDataType.PARENT_ELEMENT)) || ((rootElement.hasElementEditableType(MenuEditableType.SERVICE_ECU)) && (testRoutine.getCategory() != RoutineDataCategory.SERVICE)) || ((rootElement.hasElementEditableType(MenuEditableType.CALIBRATION_ECU)) && (testRoutine.getCategory() != RoutineDataCategory.CALIBRATION))) {
                                    continue;
                                }
                                DeviceData dev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                                if ((testRoutine.getRestriction() == RoutineDataRestriction.Activated) && (!dev.isFullActivated())) {
                                    continue;
                                }
                                this.addRoutineToMenu(routine, testRoutine, ecu, menuTree, rootElement, editable, showUnimplentedRoutines);
                            }
                        }
                    }
                }
                Collections.sort(menuTree, new Comparator<MenuElementData>() {
                    @Override
                    public int compare(MenuElementData lhs, MenuElementData rhs) {
                        return lhs.getElementTitle().compareTo(rhs.getElementTitle());
                    }
                });
            }
        }

        return menuTree;
    }

    /**
     * For each vehicle routine with definitions, a copy is collapsed to its parent element if it
     * has one, and definitions of the menu's category with no ECU override are added. Returns
     * whether any matched, even when menuElements is null and nothing is added.
     */
    private boolean checkForVehicleRoutines(String interfaceCode, ArrayList<MenuElementData> menuElements, MenuElementData parentMenu, boolean addPrefix) {
        boolean foundAtLeastOne = false;
        for (RoutineData vehicleRoutine : vehicleRoutines) {
            ArrayList<RoutineData> routines = this.routines.get(String.format(Locale.CANADA, "%d", vehicleRoutine.getRoutineID()));
            if(routines == null) {
                continue;
            }
            routines = new ArrayList<>(routines);

            boolean isSubMenu = setupForParentSubMenu(routines, parentMenu);
            MenuEditableType parentMenuType = MenuEditableType.NONE;
            if(isSubMenu) {
                parentMenuType = MenuEditableType.PARENT;
            }

            for (RoutineData routine : routines) {
                if ((parentMenu.hasElementEditableType(MenuEditableType.SERVICE_ROOT, MenuEditableType.SERVICE_ECU)) &&
                        routine.getCategory() == RoutineDataCategory.SERVICE &&
                        routine.getEcuOverride().equalsIgnoreCase("")) {
                    addRoutineToMenu(vehicleRoutine, routine, null, menuElements, parentMenu, parentMenuType, addPrefix);
                    foundAtLeastOne = true;
                }
                if ((parentMenu.hasElementEditableType(MenuEditableType.CALIBRATION_ROOT, MenuEditableType.CALIBRATION_ECU)) &&
                        routine.getCategory() == RoutineDataCategory.CALIBRATION &&
                        routine.getEcuOverride().equalsIgnoreCase("")) {
                    addRoutineToMenu(vehicleRoutine, routine, null, menuElements, parentMenu, parentMenuType, addPrefix);
                    foundAtLeastOne = true;
                }
            }
        }
        return foundAtLeastOne;
    }

    /**
     * Outside a parent menu, a list holding parent elements is reduced to the last of them: [A,
     * P1, B, P2] becomes [P2] and true is returned.
     */
    private boolean setupForParentSubMenu(ArrayList<RoutineData> routines, MenuElementData routineMenu) {
        boolean isSubMenu = routineMenu.hasElementEditableType(MenuEditableType.PARENT);
        RoutineData newParentRoutine = null;
        if(!isSubMenu) {
            for (RoutineData routine : routines) {
                if (routine.getType() == RoutineDataType.PARENT_ELEMENT) {
                    newParentRoutine = routine;
                }
            }
        }
        if(newParentRoutine != null) {
            // The list being cleared is the caller's list, so callers pass a copy to keep the
            // entry stored in the routines map intact.
            routines.clear();
            routines.add(newParentRoutine);
            return true;
        }
        return false;
    }

    /**
     * Builds one temporary element; with no list nothing is added. Without a routine it is an ECU
     * submenu titled with the ECU name. With one it runs the routine, its app param being the
     * ECU's index in ecus, or -1 for vehicle routines, and its child the routine's index in that
     * ECU's routines or in vehicleRoutines.
     */
    private void addRoutineToMenu(RoutineData routine, RoutineData actualRoutine, EcuData ecu, ArrayList<MenuElementData> menuElements, MenuElementData parentMenu, MenuEditableType elementType, boolean addPrefix) {
        MenuElementData menuElement = new MenuElementData();
        if (menuElements == null) {
            return;
        }
        if(routine == null) {
            if(ecu != null) {
                menuElement.setElementAppParam(0);
                menuElement.setElementChild(-2);
                menuElement.setElementType(MenuElementData.MENU_TYPE_SUBMENU);
                menuElement.setElementChildType(MenuElementData.MENU_CHILDTYPE_REGULAR_MENU);
                menuElement.setElementTitle(ecu.getEcuName());
                menuElement.setElementEcu(ecu.getEcuCode());
            }
            else {
                AppLogging.log(0, 0,
                        "Both the ecu and routine cannot be null when adding to menu!");
            }
        }
        else {
            if(ecu != null) {
                menuElement.setElementAppParam(ecus.indexOf(ecu));
                menuElement.setElementChild(ecu.getRoutines().indexOf(routine));
            }
            else {
                menuElement.setElementAppParam(-1);
                menuElement.setElementChild(vehicleRoutines.indexOf(routine));
            }
            menuElement.setElementRoutine(actualRoutine);
            menuElement.setElementType(MenuElementData.MENU_TYPE_ROUTINE_EXECUTION);
            menuElement.setElementEcu(parentMenu.getElementEcu());
            menuElement.setElementTitle(routine.getTitle());
            menuElement.setElementChildType(MenuElementData.MENU_CHILDTYPE_FUNCTION_CALL);
        }

        menuElement.setElementEditableType(elementType);
        menuElement.setElementID(-1);
        menuElement.setElementIsTemporary(true);
        menuElement.setElementDisplayed(true);

        if(actualRoutine != null) {
            // A routine override stored under the routine's key replaces the title, and the
            // routine records its ECU, null for vehicle routines.
            RoutineOverrideData override = routineOverrides.get(actualRoutine.getOverrideKey());
            if(override != null) {
                menuElement.setElementTitle(override.getTitle());
            }
            actualRoutine.setSelfEcu(ecu);
        }

        // With unimplemented routines shown, every title gets "[P] ", and an entry with routine id
        // 0 is disabled.
        if(addPrefix) {
            if(actualRoutine != null && actualRoutine.getRoutineID() == 0) {
                menuElement.setElementType(MenuElementData.MENU_TYPE_DISABLED_ITEM);
            }
            menuElement.setElementTitle(String.format(Locale.CANADA, "[P] %s", menuElement.getElementTitle()));
        }

        menuElements.add(menuElement);
    }

    /**
     * -2 means no element, and -1 a root built on the fly with the main menu title. Other ids are
     * offset by menuTreeOffset: id 3 with offset 100 gives menuElements[103], or null past the
     * end.
     */
    public MenuElementData getMenuElementWithId(int menuId) {
        if(menuId == -2) {
            return null;
        }
        if(menuId == -1) {
            MenuElementData result   = new MenuElementData();
            result.setElementID(-1);
            result.setElementChild(0);
            result.setElementChildType(MenuElementData.MENU_CHILDTYPE_REGULAR_MENU);
            result.setElementTitle(mainMenuStringRef);
            return result;
        }
        // Temporary elements use ids starting at 1000000
        if(menuId >= 1000000) {
            return tempMenuElements.get(menuId - 1000000);
        }
        if((menuId + menuTreeOffset) >= menuElements.size())
            return null;

        return menuElements.get(menuId + menuTreeOffset);
    }

    /**
     * Assigns an id only to elements still at -1, the next being the list size plus 1000000, so
     * this list's ids start at 1000000; removeMenu empties the list and numbering restarts.
     */
    public int addTemporaryMenuElement(MenuElementData element) {
        if(element.getElementID() == -1) {
            element.setElementID(tempMenuElements.size() + 1000000);
            tempMenuElements.add(element);
        }
        return element.getElementID();
    }

    public boolean hasExtraRoutines() {
        return (this.routineOffset != 0);
    }

    /**
     * Sums changed configs over the CCF ECU list, which this read may rebuild, plus the full CCF
     * ECU when the user has fullCCF.
     */
    public int numberOfCCFValuesChanged() {
        int num = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusCCF().get(i);
            num += numberOfCCFValuesChangedForEcu(ecu);
        }

        if(WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            num += numberOfCCFValuesChangedForEcu(getSharedInstance().getFullCCFEcu());
        }

        return num;
    }

    /**
     * Counts values of the selected favorite in favorites list mode, otherwise changed values; a
     * null ECU counts 0.
     */
    public int numberOfCCFValuesChangedForEcu(EcuData ecu) {
        if(ecu == null) {
            return 0;
        }

        int num = 0;

        for(int i = 0; i < ecu.getConfigs().size(); i++) {
            ValueData value = ecu.getConfigs().get(i);
            if(getCurrentCCFViewMode() == CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
                if(getSelectedFavorite() != null && getSelectedFavorite().containsValue(value))
                    num++;
            }
            else {
                if(value.isValueChanged())
                    num++;
            }
        }
        return num;
    }

    /**
     * Walks running totals: counts 3, 0 and 2 give totals 3, 3 and 5, so index 4 lands on the
     * third ECU; the full CCF ECU follows when the flag is on.
     */
    public EcuData changedCCFEcuAtValueIndex(int valueIndex) {
        int lastCountSum = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusCCF().get(i);
            int max = numberOfCCFValuesChangedForEcu(ecu);
            lastCountSum += max;

            if(lastCountSum >= (valueIndex + 1)) {
                return ecu;
            }
        }

        if(WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            EcuData ecu = getSharedInstance().getFullCCFEcu();
            int max = numberOfCCFValuesChangedForEcu(ecu);
            lastCountSum += max;

            if(lastCountSum >= (valueIndex + 1)) {
                return ecu;
            }
        }

        return null;
    }

    /**
     * Same walk, then the index inside the ECU is the index minus the total before it: index 4
     * gives 4 - 3 = 1, the second changed value of the third ECU.
     */
    public ValueData changedCCFValueAtIndex(int index) {
        int lastCountSum = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusCCF().get(i);
            int max = numberOfCCFValuesChangedForEcu(ecu);
            lastCountSum += max;

            if(lastCountSum >= (index + 1)) {
                return changedCCFValueAtIndexForEcu(index - (lastCountSum - max), ecu);
            }
        }

        if(WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            EcuData ecu = getSharedInstance().getFullCCFEcu();
            int max = numberOfCCFValuesChangedForEcu(ecu);
            lastCountSum += max;

            if(lastCountSum >= (index + 1)) {
                return changedCCFValueAtIndexForEcu(index - (lastCountSum - max), ecu);
            }
        }

        return null;
    }

    /**
     * ecuIndex counts only ECUs with at least one changed value: with counts 2, 0 and 3, ecuIndex
     * 1 is the third ECU.
     */
    public ValueData changedCCFValueAtIndexPath(int ecuIndex, int valueIndex) {
        int ecuIndexNoEmpty = -1;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusCCF().get(i);
            int max = numberOfCCFValuesChangedForEcu(ecu);
            if (max > 0) {
                ecuIndexNoEmpty++;
            }
            if (ecuIndexNoEmpty == ecuIndex) {
                return changedCCFValueAtIndexForEcu(valueIndex, ecu);
            }
        }

        if(WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            EcuData ecu = getSharedInstance().getFullCCFEcu();
            int max = numberOfCCFValuesChangedForEcu(ecu);
            if(max > 0) {
                ecuIndexNoEmpty++;
            }

            if(ecuIndexNoEmpty == ecuIndex) {
                return changedCCFValueAtIndexForEcu(valueIndex, ecu);
            }
        }
        return null;
    }

    /**
     * Scans configs in order counting changed ones. selectedValue is set to each value scanned, so
     * afterwards it is the found value or, with none found, the last config.
     */
    private ValueData changedCCFValueAtIndexForEcu(int index, EcuData ecu) {
        ValueData result = null;
        int currentIndex = -1;
        for(int i = 0; i < ecu.getConfigs().size(); i++) {
            ValueData value = ecu.getConfigs().get(i);
            getSharedInstance().setSelectedValue(value);
            if(value.isValueChanged()) {
                currentIndex++;
                if(currentIndex == index) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Ignored when no CCF is in progress; the length passed is that of the whole backing array.
     */
    public void receivedCCFBlock(ByteBuffer newBlock) {
        if(currentCCF == null) {
            return;
        }

        currentCCF.addDataBlock(newBlock, newBlock.array().length);
        notifyListeners(CarEvent.CCF_BLOCK_RECEIVED);
    }

    /**
     * Major 0 drops the CCF and major 1 starts an empty one; any other major initialises the
     * started one, with CCF major 0 in pathfinder resolution and 1 otherwise, so an earlier major
     * 1 is needed.
     */
    public void receivedCCFInfo(int major, int minor) {
        if(major == 0x0) {
            clearCurrentCCF();
            return;
        }
        if(major == 0x01) {
            clearCurrentCCF();
            currentCCF = new CCFData();
            return;
        }

        int ccfMajor = 0;
        if(!isPathfinderResolution)
            ccfMajor = 1;

        currentCCF.initCCF(major, minor, ccfMajor);
        notifyListeners(CarEvent.CCF_INFO_RECEIVED);
    }

    private void clearCurrentCCF() {
        currentCCF = null;
    }

    public int numberOfSelectedIOValueforEcu(EcuData ecu) {
        int num = 0;
        for (int i = 0; i < ecu.getControlOutputs().size(); i++) {
            ValueData value = ecu.getControlOutputs().get(i);
            if(value.isSelected())
                num++;
        }
        return num;
    }

    /**
     * The key is text split on |. Part 0 names the info file in Cars, and when there are more than
     * 2 parts, parts 2 and 3 are the tuner and owner ids, in the form backupEcuInfo writes.
     * Existing reflash ECUs are cleared first.
     */
    public void loadEcuInfo(String key, boolean loadAll) {
        String[] keySplit = key.split("\\|");
        String keyFile = keySplit[0];
        NSDictionary dict = GlobalFunctions.openFileAsDictionary(new ExtraFileData(keyFile, "Cars", ExtraFileData.FILE_TYPE_CAR_ECU_INFO));

        for (int i = 0; i < getSharedInstance().getEcusReflash().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusReflash().get(i);
            ecu.getCurrentInfo().clear();
            ecu.setMatchedAssembly(null);
            ecu.getMatchingAssemblies().clear();
            ecu.getCurrentAssemblies().clear();
        }

        // loadAll starts over with a new device for the current car's VIN and an empty reflash
        // list, creating one ECU per file key; without it the file's info is merged into reflash
        // ECUs with the same id and code.
        if (loadAll) {
            BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setVin(CarDataModel.getSharedInstance().getCurrentCar().getUnalteredVin());
            getSharedInstance().getEcusReflash().clear();
        }

        if(keySplit.length > 2) {
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOverridenTunerID(Integer.parseInt(keySplit[2]));
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOwnerUID(Integer.parseInt(keySplit[3]));
        }

        if (dict != null) {
            for (String ecuKey : dict.allKeys()) {
                // Keys may carry the ECU name after "||"
                String ecuKeyBase = ecuKey;
                if (keySplit.length > 2) {
                    ecuKeyBase = ecuKey.split("\\|\\|")[0];
                }

                // The part after the last dash is the id and the rest the code:
                // "ABS-MOD-12||Brake" gives code ABS-MOD, id 12 and name Brake.
                String[] ecuSplit = ecuKeyBase.split("\\-");
                String ecuCode = ecuSplit[0];
                for (int sp = 1; sp < ecuSplit.length - 1; sp++)
                    ecuCode = ecuCode.concat("-" + ecuSplit[sp]);
                int ecuId = Integer.parseInt(ecuSplit[ecuSplit.length - 1]);

                if (loadAll) {
                    EcuData loadedEcu = new EcuData();
                    loadedEcu.setEcuName(ecuCode);

                    if (keySplit.length > 2) {
                        loadedEcu.setEcuName(ecuKey.split("\\|\\|")[1]);
                    }

                    NSDictionary info = (NSDictionary) dict.objectForKey(ecuKey);
                    for (String partInfoKey : info.allKeys()) {
                        VehPartData pData = new VehPartData();
                        pData.fromDictionary((NSDictionary) info.objectForKey(partInfoKey));
                        loadedEcu.getCurrentInfo().put(partInfoKey, pData);
                    }
                    loadedEcu.validateReflash();

                    getSharedInstance().getEcusReflash().add(loadedEcu);
                } else {
                    for (int i = 0; i < getSharedInstance().getEcusReflash().size(); i++) {
                        EcuData matchEcu = getSharedInstance().getEcusReflash().get(i);
                        if (matchEcu.getEcuId() == ecuId && matchEcu.getEcuCode().equalsIgnoreCase(ecuCode)) {
                            NSDictionary info = (NSDictionary) dict.objectForKey(ecuKey);
                            for (String partInfoKey : info.allKeys()) {
                                VehPartData pData = new VehPartData();
                                pData.fromDictionary((NSDictionary) info.objectForKey(partInfoKey));
                                matchEcu.getCurrentInfo().put(partInfoKey, pData);
                            }
                            matchEcu.validateReflash();
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the whole list, not the ecuOffset window that ecuForCode uses.
     */
    public EcuData getFittedEcuithEcuCode(String ecuCode) {
        for(int i = 0; i < ecus.size(); i++) {
            EcuData ecu = ecus.get(i);
            if(!ecu.isFitted())
                continue;
            if(ecu.getEcuCode().equalsIgnoreCase(ecuCode))
                return ecu;
        }
        return null;
    }

    /**
     * Rebuilds ecusReflash from the fitted ECUs, clearing their info and assemblies and giving
     * each every known assembly as a candidate.
     */
    public void prepareReflashModule() {
        ecusReflash.clear();
        HashMap<String, EcuData> foundEcus = new HashMap<>();
        for(int i = 0; i < ecus.size(); i++) {
            EcuData ecu = ecus.get(i);
            if(!ecu.isFitted())
                continue;

            String ecuCode = ecu.getEcuCode();
            if(ecuCode == null) {
                ecuCode = "UKN";
            }

            ecu.getCurrentInfo().clear();
            ecu.getCurrentAssemblies().clear();
            ecu.getPotentialAssemblies().clear();

            foundEcus.put(ecuCode, ecu);
            ecusReflash.add(ecu);
            for(int j = 0; j < assemblies.size(); j++) {
                AssemblyData assembly = assemblies.get(j);
                ecu.getPotentialAssemblies().add(assembly);
            }
        }
    }

    /**
     * An unknown VIN gets a new car that becomes the current car; it is stored and saved only when
     * its VIN is valid.
     */
    public CarData loadCar(String vin) {
        currentCar = knownCars.get(vin);
        if (currentCar == null) {
            currentCar = new CarData();
            currentCar.setVin(VinData.createVin(vin));

            addKnownCar(currentCar);
        }
        return currentCar;
    }

    /**
     * Text for ECU info: the mode, then for each reflash ECU "$$$uid|||name|||vin|||serial",
     * taking the VIN from the ECU's VIN part or the device and "-" as the serial when missing.
     */
    public String ecuInfoDataAsString(boolean altUID, int mode) {
        StringBuilder finalString = new StringBuilder(String.format(Locale.CANADA, "%d", mode));

        for (int i = 0; i < getSharedInstance().getEcusReflash().size(); i++) {
            EcuData ecu = getSharedInstance().getEcusReflash().get(i);
            String serial = "-";
            VehPartData part = ecu.getCurrentInfo().get("Serial");
            if (part != null)
                serial = part.getPartNumber();

            String vin;
            VehPartData vpart = ecu.getCurrentInfo().get("VIN");
            if(vpart == null) {
                vin = "";
                DeviceData cud = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                if (cud != null) {
                    if (cud.getUnalteredVin() != null) {
                        vin = cud.getUnalteredVin();
                    }
                }
            }
            else {
                vin = vpart.getPartNumber();
            }

            String ecuModuleCode = ecu.getEcuName();
            finalString.append(String.format("$$$%s|||%s|||%s|||%s", (altUID ? String.format(Locale.CANADA, "%d", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOwnerUID()) : String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid())), ecuModuleCode, vin, serial));

            String[] partString = {"Hardware (F111)", "Hardware (F191)", "Assembly (F112)", "Assembly (F113)", "Strategy (F122)", "Strategy (F188)", "Calibration (F124)", "Calibration (F125)", "Calibration (F126)", "Signal (F120)", "Signal (F108)"};
            // Mode 2 first lists the fixed part ids in order, each as the decimal value of its hex
            // code, then every part again with its own code.
            if (mode == 2) {
                for(int j = 0; j < 0xb; j++) {
                    String did = partString[j];
                    VehPartData pData = ecu.getCurrentInfo().get(did);
                    if (pData != null) {
                        // The hex code is the four characters before the closing bracket:
                        // "Hardware (F111)" gives 0xF111, written as 61713.
                        int out = Integer.decode("0x" + did.substring(did.length() - 5, did.length() - 1));
                        finalString.append("|||").append(out).append("$$").append(pData.getPartNumber());
                    }
                }

                ArrayList<VehPartData> inPartData = new ArrayList<>(ecu.getCurrentInfo().values());
                for(int j = 0; j < inPartData.size(); j++) {
                    VehPartData pData = inPartData.get(j);
                    finalString.append("|||").append(pData.getPartCode()).append("$$").append(pData.getPartNumber());
                }
            }

            // Mode 3 adds the module code, the union of sorted and current assemblies with "-" for
            // empty numbers, then each matching assembly with its files and rules.
            if(mode == 3) {
                finalString.append("|||").append(ecu.getModuleCode() == null ? "-" : ecu.getModuleCode());

                // Show assemblies
                ArrayList<VehPartData> globalAssPNList = new ArrayList<>(ecu.getSortedAssemblies());
                ArrayList<VehPartData> currentAssPNList = ecu.getCurrentAssemblies();

                for (int j = 0; j < currentAssPNList.size(); ++j) {
                    VehPartData checkPD = currentAssPNList.get(j);
                    if(!(globalAssPNList.contains(checkPD))) {
                        globalAssPNList.add(checkPD);
                    }
                }

                globalAssPNList = ecu.sortAssemblies(globalAssPNList);
                finalString.append("|||").append(globalAssPNList.size());
                for (int j = 0; j < globalAssPNList.size(); ++j) {
                    VehPartData pData = globalAssPNList.get(j);
                    VehPartData match = pData.getMatch();
                    finalString.append("|||").append(pData.getPartName()).append("$$").append(pData.getPartNumber().equalsIgnoreCase("") ? "-" : pData.getPartNumber()).append("$$").append(pData.getPartNumberAlt().equalsIgnoreCase("") ? "-" : pData.getPartNumberAlt()).append("$$").append(match == null ? "-" : match.getPartNumber());
                }

                finalString.append("|||").append(ecu.getMatchingAssemblies().size());
                for (int j = 0; j < ecu.getMatchingAssemblies().size(); ++j) {
                    AssemblyData aData = ecu.getMatchingAssemblies().get(j);
                    int fileCounter = (aData.getAssemPN() != null ? 1 : 0) + aData.getFilesPN().size();
                    finalString.append("|||").append(fileCounter);

                    if(aData.getAssemPN() != null) {
                        finalString.append("|||").append(aData.getAssemPN().getPartName()).append("$$").append(!aData.getAssemPN().getPartNumberAlt().equalsIgnoreCase("") ? aData.getAssemPN().getPartNumberAlt() : aData.getAssemPN().getPartNumber());
                    }

                    for (int z = 0; z < aData.getFilesPN().size(); ++z) {
                        VehPartData pData = aData.getFilesPN().get(z);
                        finalString.append("|||").append(pData.getPartName()).append("$$").append(!pData.getPartNumberAlt().equalsIgnoreCase("") ? pData.getPartNumberAlt() : pData.getPartNumber());
                    }

                    finalString.append("|||").append(aData.getUsefulRules().size());
                    for (int z = 0; z < aData.getUsefulRules().size(); z++) {
                        RulesetData rs = aData.getUsefulRules().get(z);
                        finalString.append("|||").append(rs.getRules().size());
                        for (int k = 0; k < rs.getRules().size(); ++k) {
                            RuleData rule = rs.getRules().get(k);
                            RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
                            boolean unsupported = true;

                            String ruleDescription = "";
                            String result;
                            String ruleResult = "";
                            // A rule stays Maybe unless an interpreter with a description
                            // evaluated it to 0 (No) or 1 (Yes).
                            int ruleResultCode = 2;
                            if(interpreter != null) {
                                if (interpreter.getRuleDescription() != null)
                                {
                                    ruleResultCode = interpreter.interpretRule(rule);
                                    ruleDescription = interpreter.getRuleDescription();
                                    unsupported = false;
                                }
                            }

                            switch (ruleResultCode) {
                                case 0:
                                    ruleResult = "No";
                                    break;
                                case 1:
                                    ruleResult = "Yes";
                                    break;
                                case 2:
                                    ruleResult = "Maybe";
                                    break;
                            }

                            // The result text follows the Yes, No or Maybe word directly, with no
                            // separator.
                            result = rule.getDescription() != null ? rule.getDescription() : rule.getValue();

                            if(unsupported && (rule.getSubtype().length() == 0)) {
                                ruleDescription = String.format(Locale.CANADA, "%s / %s", rule.getType(), rule.getSubtype());
                            }

                            finalString.append("|||").append(ruleDescription).append("|||").append(ruleResult).append(result);
                        }
                    }
                }
            }
        }

        return finalString.toString();
    }

    /**
     * Saves each reflash ECU's current info under "code-id||name", the key form loadEcuInfo
     * splits, as <VIN>_ecuInfo_<n>.xml, n being the car's incremented count. The car lists
     * "file|seconds|tool|uid", which loadEcuInfo takes as its key, then cars.plist is saved.
     */
    public void backupEcuInfo()
    {
        HashMap<String, HashMap<String, VehPartData>> save = new HashMap<>();

        for (EcuData data : ecusReflash)
        {
            HashMap<String, VehPartData> vpd;

            if (data.getCurrentInfo() == null || data.getEcuCode() == null)
                continue;

            vpd = new HashMap<>();

            for (String key : data.getCurrentInfo().keySet())
            {
                vpd.put(key, data.getCurrentInfo().get(key));
            }

            save.put(String.format("%s-%d||%s", data.getEcuCode(), data.getEcuId(), data.getEcuName()), vpd);
        }
        String name;

        currentCar.incrementEcuInfoCount();
        name = String.format("%s_ecuInfo_%d.xml", currentCar.getVin().getUnalteredVin(), currentCar.getEcuInfoCount());
        ExtraFileData data = new ExtraFileData(name, "Cars", ExtraFileData.FILE_TYPE_CAR_ECU_INFO);

        long current;
        int toolID;
        DeviceData toolConnected = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        toolID = 0;
        if (toolConnected != null)
            toolID = toolConnected.getTunerID();

        current = new Date().getTime() / 1000L;
        currentCar.getEcuInfoFiles().add(String.format(Locale.CANADA, "%s|%d|%d|%d", name, (int)current, toolID, WebDataModel.getSharedInstance().getUser().getUid()));

        GlobalFunctions.saveFileAtPath(data, save, 0);
        saveCarData();
    }

    /**
     * Replaces the module code set, ignoring a trailing piece shorter than 5 bytes: 12 bytes give
     * 2 codes. Bytes become text in the platform's default charset.
     */
    public void addModuleCodes(byte[] modArray)
    {
        moduleCodes.clear();

        int max = modArray.length, current = 0, refSize = 5, size;
        byte[] entry;

        // Module codes are packed as consecutive 5-byte entries
        while(current < max)
        {
            size = Math.min(max - current, refSize);
            if (size == refSize)
            {
                entry = new byte[5];
                System.arraycopy(modArray, current, entry, 0, refSize);
                String code = new String(entry);
                moduleCodes.put(code, code);
            }
            current += refSize;
        }
    }

    /**
     * Same as clearCurrentData(Context), with the application context; for callers that have no
     * context at hand (the protocol model after a reconnect).
     */
    public void clearCurrentData()
    {
        clearCurrentData(GlobalFunctions.appContext);
    }

    /**
     * Each call counts a new session in preferences, resets the special indexes and replaces every
     * collection, then reloads conversions, process and CCF logs, known cars, saved logs and
     * sublogs, and the vehicle VIN data. Listeners are replaced too, so they must register again.
     */
    public void clearCurrentData(Context context)
    {
        String prefName = "context_pref";
        SharedPreferences message = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        int session = message.getInt("session", 0);

        session++;
        SharedPreferences.Editor editor = message.edit();
        editor.putInt("session", session);
        editor.apply();
        SPECIAL_SPEED = -1;
        SPECIAL_ARRAY_1 = -1;
        SPECIAL_ARRAY_2 = -1;
        SPECIAL_TOOL_SELECT = -1;
        SPECIAL_GPS_SPEED = -1;
        SPECIAL_SLIP = -1;
        SPECIAL_GPS_HEADING = -1;
        SPECIAL_LONGITUDE = -1;
        SPECIAL_LATITUDE = -1;
        SPECIAL_CLUSTER_ICONS = -1;
        SPECIAL_CLUSTER_ICONS_2 = -1;
        SPECIAL_ENGINE_MAP = -1;
        SPECIAL_GPS_TIME = -1;
        SPECIAL_JUKEBOX_SELECT = -1;

        routines = new HashMap<>();

        buzzList = new HashMap<>();
        menuTexts = new HashMap<>();
        dbVersions = new HashMap<>();
        moduleCodes = new HashMap<>();

        taskActions = new HashMap<>();
        routineTexts = new HashMap<>();

        lvPermaValues = new HashMap<>();
        ccfPermaValues = new HashMap<>();
        customWarnings = new HashMap<>();
        conversionTypes = new HashMap<>();
        stopTriggerList = new HashMap<>();
        ruleInterpreters = new HashMap<>();
        startTriggerList = new HashMap<>();
        routineOverrides = new HashMap<>();

        lvFullPermaValues = new HashMap<>();
        ccfFullPermaValues = new HashMap<>();

        ecus = new ArrayList<>();
        ecusF = new ArrayList<>();
        tasks = new ArrayList<>();
        events = new ArrayList<>();
        ecusIO = new ArrayList<>();
        ecusLV = new ArrayList<>();
        ecusCCF = new ArrayList<>();
        ccfLogs = new ArrayList<>();

        assemblies = new ArrayList<>();
        extraFiles = new ArrayList<>();
        fullLVEcus = new ArrayList<>();
        processLogs = new ArrayList<>();
        ecusReflash = new ArrayList<>();
        taskLayouts = new ArrayList<>();
        menuElements = new ArrayList<>();
        platformFiles = new ArrayList<>();
        conversionArray = new ArrayList<>();
        vehicleRoutines = new ArrayList<>();
        tempMenuElements = new ArrayList<>();
        snowmobileArray = new ArrayList<>();
        mainReflashFiles = new ArrayList<>();
        vehicleDefinitions = new ArrayList<>();
        snowmobileDisplayArray = new ArrayList<>();

        AppLogging.log(0, 0, String.format(Locale.CANADA, "New Session %d", session));

        tunePack = null;

        mainMenuStringRef = context.getString(R.string.main_menu);

        triggerDataList = new TriggerDataList();

        loadConversionData(context);

        //Load process logs
        ArrayList<SerializableData> load = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("logs.plist", "ProcessLogs").getFile(), new ProcessLog());
        processLogs.clear();

        if (load != null)
        {
            for (SerializableData obj : load)
            {
                processLogs.add((ProcessLog) obj);
            }
        }

        //Load ccf logs
        load = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("logs.plist", "CCFLogs").getFile(), new CCFData());
        ccfLogs.clear();

        if (load != null)
        {
            for (SerializableData obj : load)
            {
                ccfLogs.add((CCFData) obj);
            }
        }

        // Known cars with an invalid VIN or a demo tool VIN are dropped, and the file is rewritten
        // when any was.
        HashMap<String, SerializableData> cars = GlobalFunctions.openFileAsSerializableDictionary(new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS), new CarData());

        boolean wouldSave = false;
        ArrayList<DeviceData> demoTools = getDemoToolList();

        knownCars = new HashMap<>();
        if (cars != null)
        {
            for (int i = 0; i < cars.size(); i++)
            {
                CarData car = (CarData) cars.values().toArray()[i];

                if (car.getVin().getValid() == false)
                {
                    wouldSave = true;
                    continue;
                }

                boolean isDemoTool = false;

                for (DeviceData dd : demoTools)
                {
                    if (dd.getUnalteredVin().equalsIgnoreCase(car.getUnalteredVin()))
                    {
                        isDemoTool = true;
                    }
                }

                if (isDemoTool)
                {
                    wouldSave = true;
                    continue;
                }

                knownCars.put(((String)(cars.keySet().toArray()[i])), car);
            }
        }

        if (wouldSave)
            saveCarData();

        //Graphs
        ArrayList<SerializableData> logs = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), new LVLogData());
        ArrayList<SerializableData> sublogs = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), new LVSubLogData());

        savedLogs = new ArrayList<>();
        savedSublogs = new ArrayList<>();
        logNames = new ArrayList<>();

        if (logs != null)
        {
            for (int i = 0; i < logs.size(); i++)
            {
                savedLogs.add((LVLogData) logs.get(i));
            }
        }

        if (sublogs != null)
        {
            for (int i = 0; i < sublogs.size(); i++)
            {
                savedSublogs.add((LVSubLogData) sublogs.get(i));
            }
        }

        // Sublogs are linked once both lists are loaded.
        linkSublogsToLogs();

        selectedDico = null;
        setEcuOffset(0);

        activationCode = "";
        unlockLeft = 0;

        previousToolTimer = -1;
        newerToolTimer = -1;
        selectedLog = null;

        faultsTime = null;
        logTime = "";
        currentLogTime = 0;
        previousTimestamp = 0;

        if (loggingPauseTimer != null)
        {
            loggingPauseTimer.removeCallbacks(runnable);
            loggingPauseTimer = null;
        }

        listeners = new ArrayList<>();
        selectedLiveValues = new ArrayList<>();
        selectedLiveValuesBackup = new ArrayList<>();
        selectedEcu = null;
        selectedValue = null;
        fullLVEcusCopy = null;
        currentVinList = null;
        currentlySavedData = null;
        newerSavedData = null;

        voltageData.setName("Voltage");
        voltageData.setValueType(18);
        voltageData.setMaxValue(160);
        voltageData.setUnit("V");
        rpmData.setName("RPM");
        rpmData.setValueType(16);
        rpmData.setMaxValue(16);
        rpmData.setUnit("RPM");

        strung = null;
        routineOffset = 0;
        addMode = 0;
        faultCounter = 0;
        // All dirty bits set, so every cached list is rebuilt on its first read.
        dirtyFlags = 0xff;
        // View-logs mode, in which setCurrentValue ignores incoming values.
        currentLVViewMode = 1;
        currentMenuNode = -1;
        menuTreeOffset = 0;
        menuLoaded = 0;

        currentFaultMode = GlobalFunctions.getWantedStatusBit();
        nextFaultMode = GlobalFunctions.getWantedStatusBit();
        currentlySelectedLV = 0;
        startTime = 0;

        startOffset = -123456;
        SPECIAL_ENGINE_TEMP = 8;

        triggerOn = false;
        vibrating = false;
        isLVReady = false;
        isLogging = false;
        isDataReady = false;
        isFaultReady = false;
        hasClearedLVs = false;
        isEcuInfoReady = false;
        isFaultLoading = false;
        isLoggingPaused = false;
        isReadingSpecificEcuFaults = false;
        shouldWarnEcuInfo = true;
        shouldWarnReadFault = true;
        isSavingAnyway = false;
        isAutosaving = false;
        ecuOffset = 0;
        ecuCount = 0;
        lastStartTrigerredTrigger = null;
        lastStopTrigerredTrigger = null;

        for (int i = 0; i < 10; i++)
        {
            totals[i] = 0;
        }

        for (int i = 0; i < 50; i++)
        {
            faultsEcu[i] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            calibValue[i] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            origCalibValue[i] = 0;
        }

        ExtraFileData extra = new ExtraFileData("VehicleVinBackup.xml");
        String data = GlobalFunctions.openFileAsString(extra.getFile());

        // When the saved copy has no content, the bundled VehicleVinBackup.xml is read and saved
        // locally, then parsed.
        if (data.equals(""))
        {
            data = GlobalFunctions.getFileAsString("VehicleVinBackup.xml");

            GlobalFunctions.saveFileAsString(extra.getFile(), data);
        }

        MobileAppUpdateXMLParser parser = new MobileAppUpdateXMLParser();

        parser.parseXML(data);

        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // gauges survives later resets, so gauges are loaded once per process.
        if (gauges == null)
        {
            gauges = new HashMap<>();

            requestGauges(context);
        }

        fullscreenGauge = null;
    }

    /**
     * Icon strings starting "i: " name a drawable: "i: fuel_light" loads fuel_light in light mode
     * and fuel otherwise. Other strings become an image drawn from the text.
     */
    public void setIcon(Context context)
    {
        for (ValueData value : snowmobileArray)
        {
            if (value.getIconString().contains("i: "))
            {
                String name = value.getIconString().replace("i: ", "");

                if (GlobalFunctions.useLightDisplayMode())
                {
                    value.setIcon(GlobalFunctions.getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName())));
                }
                else
                {
                    name = name.replace("_light", "");
                    value.setIcon(GlobalFunctions.getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName())));
                }
            }
            else
            {
                value.setIcon(GlobalFunctions.createImageForTitle(context, value.getIconString()));
            }
        }
    }

    /**
     * Also forgets issued event ids, so getNewEvent can hand them out again.
     */
    public void clearEvents()
    {
        events.clear();
        lvEventsIDs.clear();
        eventValues.clear();
    }

    /**
     * The event type doubles as its index in events when the wrapper's own copy is requested,
     * under unique id type + 0x10000.
     */
    public void addEvent(EventData event)
    {
        events.add(event);

        ValueData val = new ValueData();

        val.setName(event.getName());
        val.setCategory("Events");
        val.setCategoryId("events");
        val.addEvent(getNewEvent(event.getEventType(), event.getEventType() + 0x10000));

        eventValues.add(val);
    }

    /**
     * An id of -1 skips the duplicate check; any other id already issued, or an index past the
     * templates, gives null. Returns a copy of the template.
     */
    public EventData getNewEvent(int eventIndex, int uniqueId)
    {
        if (uniqueId != -1)
        {
            if (lvEventsIDs.objectForKey(String.format(Locale.CANADA, "%d", uniqueId)) != null)
            {
                return null;
            }
        }

        if (eventIndex >= events.size())
            return null;

        lvEventsIDs.put(String.format(Locale.CANADA, "%d", uniqueId), "0");
        return new EventData(events.get(eventIndex));
    }


    public HashMap<Integer, HashMap<String, TaskActionData>> getTaskActions()
    {
        return taskActions;
    }

    /**
     * Parses gauge XML and stores each gauge by id. A gauge already known keeps the old entry's
     * definitions and is passed to requestGaugePack before it replaces that entry.
     */
    private void extractGauges(String fileData)
    {
        GaugeXMLParser parser = new GaugeXMLParser();
        parser.parseXML(fileData);

        for (GaugeData gauge : parser.getGauges().values())
        {
            GaugeData preexisting = gauges.get(gauge.getId());
            if (preexisting != null)
            {
                requestGaugePack(gauge, null, false);
                gauge.setGaugeDefinitions(preexisting.getGaugeDefinitions());
            }
            gauges.put(gauge.getId(), gauge);
        }
    }

    /**
     * Sets the listener, then reports success at once for a loaded gauge, does nothing for a
     * preloaded gauge or a silent request, and otherwise downloads "<id>.zip" with this model
     * taking the reply in notifyWeb.
     */
    public void requestGaugePack(GaugeData gauge, CarDataListener listener, boolean silent)
    {
        gauge.setGaugePackListener(listener);

        if (gauge.isLoaded())
        {
            gauge.loadSucceeded();
            return;
        }

        if (gauge.isPreloaded() || silent)
        {
            return;
        }

        String requestString = gauge.getId() + ".zip";

        ExtraFileData file = new ExtraFileData(requestString);
        file.setBinary(true);

        WebDataModel.getSharedInstance().requestFile(file, WebDataModel.serviceUrl("https://api.vendor.example/gauges/") + requestString, this);
    }

    /**
     * Runs only while no gauges are known: the bundled list first, then the cached gauges.xml,
     * whose entries replace those with the same id, then a server request when global gauges are
     * enabled.
     */
    public void requestGauges(Context context)
    {
        if (gauges.size() > 0)
            return;

        InputStream preloadStream = context.getResources().openRawResource(R.raw.preloaded_gauges);
        String xmlFileContents = GlobalFunctions.getStringFromInputStream(preloadStream);
        extractGauges(xmlFileContents);

        ExtraFileData file = new ExtraFileData("gauges.xml", ExtraFileData.FILE_TYPE_GAUGE_DATA);
        if (file.getFile().exists())
        {
            String fileData = GlobalFunctions.openFileAsString(file.getFile());
            extractGauges(fileData);
        }

        if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED())
        {
            file = new ExtraFileData("gauges.xml");
            file.setBinary(true);

            WebDataModel.getSharedInstance().requestCommand("appGetGaugeList", WebEvent.WEB_GOT_REGISTRATION, new HashMap<String, String>() , this);
        }
    }

    /**
     * Uses the gauge's saved settings when their file exists.
     */
    public GaugeView loadGlobalGaugeView(BaseActivity activity, GaugeData dataSource)
    {
        ExtraFileData fileData = new ExtraFileData(dataSource.getSaveFileName(), ExtraFileData.FILE_TYPE_SAVED_GAUGES);

        SavedGaugeSettings savedSettings = null;
        if (fileData.getFile().exists())
        {
            String fileDataString = GlobalFunctions.openFileAsString(fileData.getFile());

            SavedGaugeXMLParser parser = new SavedGaugeXMLParser();
            parser.parseXML(fileDataString);
            savedSettings = parser.getRootGaugeSettings();
        }

        return loadGaugeView(activity, dataSource, savedSettings);
    }

    /**
     * Missing or invalid settings fall back to the gauge's defaults after setup.
     */
    public GaugeView loadGaugeView(BaseActivity activity, GaugeData dataSource, SavedGaugeSettings settings)
    {
        SavedGaugeSettings savedSettings = validateGaugeSettings(settings);

        if (savedSettings == null)
        {
            dataSource.setup();
            savedSettings = dataSource.getDefaultSettings();
        }

        GaugeView gaugeView = new GaugeView(activity, dataSource, savedSettings);
        return gaugeView;
    }

    /**
     * Null or id-less settings give null, and a different API or XML version gives the defaults.
     * Otherwise value selections whose value no longer exists are cleared, settings are bound to
     * the current definition, and child gauges of each default group are validated in turn;
     * settings must hold every group the defaults have. Returns the same object.
     */
    public SavedGaugeSettings validateGaugeSettings(SavedGaugeSettings settings)
    {
        if (settings == null)
            return null;

        if (settings.getID() == null)
            return null;

        GaugeData dataSource = gaugeForID(settings.getID());
        dataSource.setup();

        SavedGaugeSettings defaultSettings = dataSource.getDefaultSettings();

        if (settings.getApiVersion() != GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION())
            return defaultSettings;

        if (settings.getXmlVersion() != dataSource.getCurrentDefinition().getVersion())
            return defaultSettings;

        Iterator<String> valueKeys = settings.getValuesSettings().keySet().iterator();
        while (valueKeys.hasNext())
        {
            String key = valueKeys.next();

            SavedGaugeValueSettingsData valueData = settings.getValuesSettings().get(key);
            SavedGaugeValueData selectedValue = valueData.getSelectedValue();

            if (selectedValue != null)
            {
                ValueData valueDef = getValueDataForIndex(selectedValue.getValueIndex());
                if (valueDef == null)
                {
                    valueData.selectValue(-1);
                    settings.validateSettings(key, null);
                }
            }
            else
            {
                settings.validateSettings(key, null);
            }
        }

        Iterator<String> settingKeys = settings.getSettings().keySet().iterator();
        while (settingKeys.hasNext())
        {
            String key = settingKeys.next();

            SavedGaugeSettingData settingData = settings.getSettings().get(key);
            GaugeSettingData boundSetting = dataSource.getCurrentDefinition().getSettings().get(key);
            settingData.setBoundSetting(boundSetting);
        }

        Iterator<String> groupKeys = defaultSettings.getGroups().keySet().iterator();

        while (groupKeys.hasNext())
        {
            String key = groupKeys.next();
            SavedGaugeGroupData group = settings.getGroups().get(key);
            for (int i = 0; i < group.getChildGaugeSettings().size(); i++)
            {
                SavedGaugeSettings child = group.getChildGaugeSettings().get(i);
                SavedGaugeSettings validatedChild = validateGaugeSettings(child);
                if (validatedChild != child)
                    group.getChildGaugeSettings().set(i, validatedChild);
            }
        }

        return settings;
    }

    public void setRequestedGauge(GaugeData gauge)
    {
        requestedGauge = gauge;
    }

    public GaugeData getRequestedGauge()
    {
        return requestedGauge;
    }

    // Event values are indexed after an offset of 65536
    public int getValueIndexForValue(ValueData value)
    {
        int index = snowmobileArray.indexOf(value);
        if (index == -1)
        {
            index = allEventValues().indexOf(value);

            if(index == -1)
                return -1;
            return index + 65536;
        }
        return index;
    }

    /**
     * Inverse of getValueIndexForValue; out-of-range indexes give null.
     */
    public ValueData getValueDataForIndex(int index)
    {
        if (index >= 65536)
        {
            int i = index - 65536;
            if (i < 0 || i >= eventValues.size())
                return null;
            return eventValues.get(i);
        }
        else
        {
            if (index < 0 || index >= snowmobileArray.size())
                return null;
            return snowmobileArray.get(index);
        }
    }

    /**
     * Copies versions, settings and id from the defaults; value and group settings are left as
     * they are.
     */
    public void replaceLocalGaugeSettings(SavedGaugeSettings currentSettings, String ID)
    {
        GaugeData gaugeData = gaugeForID(ID);

        SavedGaugeSettings defaultSettings = gaugeData.getDefaultSettings();

        currentSettings.setApiVersion(defaultSettings.getApiVersion());
        currentSettings.setXmlVersion(defaultSettings.getXmlVersion());
        currentSettings.setSettings(defaultSettings.getSettings());
        currentSettings.setID(defaultSettings.getID());
    }

    /**
     * Sublogs find their log by the log's local file name; no match leaves a null reference.
     */
    private void linkSublogsToLogs()
    {
        HashMap<String, LVLogData> translationMap = new HashMap<String, LVLogData>();
        for (LVLogData log : savedLogs)
        {
            translationMap.put(log.getFileName(), log);
        }

        for (LVSubLogData sublog : savedSublogs)
        {
            sublog.setLogRef(translationMap.get(sublog.getLocalLogName()));
        }
    }

    public void setFullLVEcusCopy(ArrayList<EcuData> fullLVEcusCopy)
    {
        this.fullLVEcusCopy = fullLVEcusCopy;
    }

    public int getCurrentlySelectedLV()
    {
        return currentlySelectedLV;
    }

    /**
     * Unlike getEcusF, these rebuilds read the filtered lists without clearing each ECU's cache
     * first.
     */
    public ArrayList<EcuData> getEcusLV()
    {
        // flag 2: live value ECU list needs rebuilding
        if ((dirtyFlags & 2) > 0)
        {
            ecusLV.clear();
            for (int i = 0; i < ecus.size(); i++)
            {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredLiveValues().size() > 0)
                {
                    if (ecu.isFitted())
                        ecusLV.add(ecu);
                }
            }
            dirtyFlags -= 2;
        }
        return ecusLV;
    }

    public ArrayList<EcuData> getEcusIO()
    {
        // flag 8: control output ECU list needs rebuilding
        if ((dirtyFlags & 8) > 0)
        {
            ecusIO.clear();
            for (int i = 0; i < ecus.size(); i++)
            {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredControlOutputs().size() > 0)
                {
                    if (ecu.isFitted())
                        ecusIO.add(ecu);
                }
            }
            dirtyFlags -= 8;
        }
        return ecusIO;
    }


    public ArrayList<MenuElementData> getMenuElements()
    {
        return menuElements;
    }

    public Time getFaultsTime()
    {
        return faultsTime;
    }

    /**
     * Takes whole seconds.
     */
    public void setCurrentLogTime(long currentLogTime)
    {
        this.currentLogTime = currentLogTime;
    }

    public ArrayList<ValueData> getSelectedLogValues()
    {
        return selectedLogValues;
    }

    public EcuData getFullCCFEcu() {
        return fullCCFEcu;
    }

    public void setFullCCFEcu(EcuData fullCCFEcu) {
        this.fullCCFEcu = fullCCFEcu;
    }

    /**
     * currentlySavedData first, newerSavedData otherwise.
     */
    public DeviceSaveData getSavedData()
    {
        DeviceSaveData currentSaveData = getCurrentlySavedData();
        if(currentSaveData == null)
            return getNewerSavedData();
        else
            return currentSaveData;
    }

    public DeviceSaveData getCurrentlySavedData()
    {
        return currentlySavedData;
    }

    public void setCurrentlySavedData(DeviceSaveData currentlySavedData)
    {
        this.currentlySavedData = currentlySavedData;
    }

    public double getStartOffset()
    {
        return startOffset;
    }

    public void setFaultCounter(int faultCounter)
    {
        this.faultCounter = faultCounter;
    }

    public void setOriginalTimestamp(long originalTimestamp)
    {
        this.originalTimestamp = originalTimestamp;
    }

    public boolean isAutosaving()
    {
        return isAutosaving;
    }

    public boolean isLVReady()
    {
        return isLVReady;
    }

    public GaugeData gaugeForID(String ID)
    {
        return gauges.get(ID);
    }

    public void setFullscreenGauge(GaugeData fullscreenGauge)
    {
        this.fullscreenGauge = fullscreenGauge;
    }

    public GaugeData getFullscreenGauge()
    {
        return fullscreenGauge;
    }

    /**
     * False in pathfinder resolution; otherwise true when a listed live value ECU has any live
     * values.
     */
    public boolean hasRegularLV()
    {
        if (isPathfinderResolution)
            return false;

        ArrayList<EcuData> ecus = getEcusLV();
        for (EcuData ecu : ecus)
        {
            if (ecu.getLiveValues().size() > 0)
                return true;
        }

        return false;
    }

    /**
     * True in pathfinder resolution; otherwise needs the fullLV flag and a full live value ECU
     * with values.
     */
    public boolean hasFullLV()
    {
        if (isPathfinderResolution)
            return true;

        String flag = "fullLV";
        if (WebDataModel.getSharedInstance().getUser().boolForFlag(flag) == false)
            return false;

        ArrayList<EcuData> ecus = getFullLVEcus();
        for (EcuData ecu : ecus)
        {
            if (ecu.getLiveValues().size() > 0)
                return true;
        }

        return false;
    }

    public boolean hasFullCCF()
    {
        String flag = "fullCCF";
        return WebDataModel.getSharedInstance().getUser().boolForFlag(flag);
    }

    /**
     * Acts only while logging for save. Values with the same non-empty unit and base end up
     * sharing the widest range: A 0–100, B 0–150 and C -20–80 all become -20–150 after the
     * pairwise passes. Then a save is forced past the 30 s autosave minimum, logging stops and
     * logging for save ends.
     */
    public static void trySaveLogs(Context context)
    {
        CarDataModel model = CarDataModel.singleton;
        if (model.isLoggingForSave == false)
            return;

        ArrayList<ValueData> selectedLiveValues = CarDataModel.getSharedInstance().getSelectedLiveValues();

        for (ValueData value : selectedLiveValues)
        {
            for (ValueData secondValue : CarDataModel.getSharedInstance().getSelectedLiveValues())
            {
                if ((secondValue.getUnit().equalsIgnoreCase(value.getUnit())) && (value.getUnit().equalsIgnoreCase("") == false))
                {
                    if (secondValue.getBase() == value.getBase())
                    {
                        int maxValue = Math.max(value.getMaxValue(), secondValue.getMaxValue());
                        value.setMaxValue(maxValue);
                        secondValue.setMaxValue(maxValue);

                        int minValue = Math.min(value.getMinValue(), secondValue.getMinValue());
                        value.setMinValue(minValue);
                        secondValue.setMinValue(minValue);
                    }
                }
            }
        }

        CarDataModel.singleton.isSavingAnyway = true;
        CarDataModel.singleton.setLogging(context, false);
        CarDataModel.singleton.setLoggingForSave(false);
    }

    /**
     * Each base unit gets an identity entry plus its alternatives, and conversionTypes first maps
     * it to the identity. Preferences come from conversion.txt or, when empty, from defaults:
     * metric or imperial distance, road distance and speed, and metric temperature, pressure and
     * torque either way. Each preference then picks the entry with that base and converted unit,
     * ignoring case; no match keeps the identity.
     */
    private void loadConversionData(Context context)
    {
        UnitConversionData data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("mm");
            data.setConvertedUnit("mm");
            data.setDescription(context.getString(R.string.unit_short_distance));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricDistance = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("mm");
            data.setConvertedUnit("in");
            data.setDescription(context.getString(R.string.unit_short_distance));
            data.setOffset(0);
            data.setMultiplier((float) 0.03937008);
            conversionArray.add(data);
        }

        UnitConversionData imperialDistance = data;

        conversionTypes.put("mm", metricDistance);

        {
            data = new UnitConversionData();
            data.setBaseUnit("km");
            data.setConvertedUnit("km");
            data.setDescription(context.getString(R.string.unit_distance));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricRoadDistance = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("km");
            data.setConvertedUnit("mi");
            data.setDescription(context.getString(R.string.unit_distance));
            data.setOffset(0);
            data.setMultiplier((float) 0.625);
            conversionArray.add(data);
        }

        UnitConversionData imperialRoadDistance = data;

        conversionTypes.put("km", metricRoadDistance);

        {
            data = new UnitConversionData();
            data.setBaseUnit("kph");
            data.setConvertedUnit("km/h");
            data.setDescription(context.getString(R.string.unit_speed));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricSpeed = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("kph");
            data.setConvertedUnit("mph");
            data.setDescription(context.getString(R.string.unit_speed));
            data.setOffset(0);
            data.setMultiplier((float) 0.625);
            conversionArray.add(data);
        }

        UnitConversionData imperialSpeed = data;

        conversionTypes.put("kph", metricSpeed);

        {
            data = new UnitConversionData();
            data.setBaseUnit("C");
            data.setConvertedUnit("˚C");
            data.setDescription(context.getString(R.string.unit_temperature));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricTemperature = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("C");
            data.setConvertedUnit("˚F");
            data.setDescription(context.getString(R.string.unit_temperature));
            data.setOffset(32);
            data.setMultiplier((float) 1.8);
            conversionArray.add(data);
        }

        conversionTypes.put("C", metricTemperature);

        {
            data = new UnitConversionData();
            data.setBaseUnit("KPa");
            data.setConvertedUnit("kPa");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricPressure = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("KPa");
            data.setConvertedUnit("psi");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier((float) 0.14503774);
            conversionArray.add(data);
        }

        {
            data = new UnitConversionData();
            data.setBaseUnit("KPa");
            data.setConvertedUnit("bar");
            data.setDescription(context.getString(R.string.unit_pressure));
            data.setOffset(0);
            data.setMultiplier((float) 0.01);
            conversionArray.add(data);
        }

        conversionTypes.put("KPa", metricPressure);

        {
            data = new UnitConversionData();
            data.setBaseUnit("Nm");
            data.setConvertedUnit("N*m");
            data.setDescription(context.getString(R.string.unit_torque));
            data.setOffset(0);
            data.setMultiplier(1);
            conversionArray.add(data);
        }

        UnitConversionData metricForce = data;

        {
            data = new UnitConversionData();
            data.setBaseUnit("Nm");
            data.setConvertedUnit("lb*ft");
            data.setDescription(context.getString(R.string.unit_torque));
            data.setOffset(0);
            data.setMultiplier((float) 0.7375621);
            conversionArray.add(data);
        }

        conversionTypes.put("Nm", metricForce);

        conversionPreferences = GlobalFunctions.openFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"));

        if (conversionPreferences.size() == 0)
        {
            conversionPreferences = new HashMap<String, String>();

            if (GlobalFunctions.customSettings.HAS_METRIC_UNITS())
            {
                conversionPreferences.put("mm", metricDistance.getConvertedUnit());
                conversionPreferences.put("km", metricRoadDistance.getConvertedUnit());
                conversionPreferences.put("kph", metricSpeed.getConvertedUnit());
                conversionPreferences.put("C", metricTemperature.getConvertedUnit());
                conversionPreferences.put("KPa", metricPressure.getConvertedUnit());
                conversionPreferences.put("Nm", metricForce.getConvertedUnit());
            }
            else
            {
                conversionPreferences.put("mm", imperialDistance.getConvertedUnit());
                conversionPreferences.put("km", imperialRoadDistance.getConvertedUnit());
                conversionPreferences.put("kph", imperialSpeed.getConvertedUnit());
                conversionPreferences.put("C", metricTemperature.getConvertedUnit());
                conversionPreferences.put("KPa", metricPressure.getConvertedUnit());
                conversionPreferences.put("Nm", metricForce.getConvertedUnit());
            }

            GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), conversionPreferences);
        }

        Iterator<String> keys = conversionPreferences.keySet().iterator();

        while (keys.hasNext())
        {
            String key = keys.next();
            String value = conversionPreferences.get(key);

            for (int i = 0; i < conversionArray.size(); i++)
            {
                UnitConversionData unit = conversionArray.get(i);
                if ((unit.getBaseUnit().equalsIgnoreCase(key)) && (unit.getConvertedUnit().equalsIgnoreCase(value)))
                {
                    conversionTypes.put(key, unit);
                    break;
                }
            }
        }
    }

    /**
     * When the car serial is unset it is taken from the VIN characters after position 11, which
     * must be digits: a VIN ending "000123" gives 123. Bit 1 of the tool state flags is then
     * cleared.
     */
    public void unlockToolStatus()
    {
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (currentDevice.getCarSerial() == 0)
        {
            String vin = currentDevice.getUnalteredVin();
            vin = vin.substring(11);
            int vinInt = Integer.parseInt(vin);

            currentDevice.setCarSerial(vinInt);
        }

        int currentVal = currentDevice.getToolStateFlags();
        if ((currentVal & 1) > 0)
            currentDevice.setToolStateFlags(currentDevice.getToolStateFlags() ^ 1);
    }

    /**
     * Null is false; otherwise the trimmed text must be 17 upper-case letters or digits, so lower
     * case fails.
     */
    public boolean isValidVin(String vinString)
    {
        if (vinString == null)
            return false;

        String noWhiteSpaces = vinString.trim();
        if (noWhiteSpaces.length() == 17 && noWhiteSpaces.matches("[A-Z0-9]*"))
            return true;
        return false;
    }

    /**
     * 63 sets all six dirty bits, and every ECU cache is cleared, full live value and full CCF
     * ECUs included when present.
     */
    private void invalidateFilterCache()
    {
        dirtyFlags |= 63;
        for (int i = 0; i < ecus.size(); i++)
        {
            EcuData ecu = ecus.get(i);
            ecu.invalidateFilterCache();
        }
        if (fullLVEcus != null)
        {
            for (int i = 0; i < fullLVEcus.size(); i++)
            {
                EcuData ecu = fullLVEcus.get(i);
                ecu.invalidateFilterCache();
            }
        }
        if (fullCCFEcu != null)
            fullCCFEcu.invalidateFilterCache();
    }

    /**
     * Rebuilds platformFiles from the extra files whose platform matches platformID.
     */
    public void trimFileList()
    {
        platformFiles.clear();
        for (int i = 0; i < extraFiles.size(); i++)
        {
            ExtraFileData file = extraFiles.get(i);
            if (platformID == file.getPlatformID())
                platformFiles.add(file);
        }
    }
}
