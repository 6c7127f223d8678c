package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import lombok.Getter;
import lombok.Setter;

public class CarDataModel implements CarChangesDelegate, WebDataListener {

	private static CarDataModel singleton;
	@Getter @Setter public boolean isEcuInfoReady;
	
	private static String strung;
	public static String getStrung() {
		return strung;
	}
	public static void setStrung(String strung) {
		CarDataModel.strung = strung;
	}

	@Getter @Setter private String selectedViewId;
	@Getter @Setter private int selectedGaugeIndex;
	@Getter private HashMap<String, GaugeData> gauges;

	@Getter @Setter private int addMode;
	@Setter private double startOffset;
	private boolean isPathfinderResolution = false;
	@Getter private int faultCounter;
	@Setter private int newerToolTimer;
	private int previousToolTimer;
	@Getter @Setter private boolean isLoggingForSave;
	@Getter private boolean warningShown;

	@Getter private HashMap<String, TriggerData> startTriggerList;
	@Getter private HashMap<String, TriggerData> stopTriggerList;
	@Getter @Setter private HashMap<String, TriggerData> buzzList;
	private TriggerData lastStartTrigerredTrigger;
	private TriggerData lastStopTrigerredTrigger;

	@Getter @Setter private int dirtyFlags; //0x20 - fullLVEcus, 0x10 - ecusCCF, 0x4 - all Ecus, 0x01 - ecusF
	@Getter @Setter private int currentCCFViewMode;
	@Getter @Setter private int currentLVViewMode;
	@Getter @Setter private int currentMenuNode;
	@Getter @Setter private int menuTreeOffset;
	@Getter @Setter private int menuLoaded;
	@Getter @Setter private int currentFaultMode;
	@Getter @Setter private int nextFaultMode;

	@Setter private boolean isAutosaving;
	@Getter @Setter private boolean isFaultReady;

	@Getter @Setter private boolean isFaultLoading;
	@Getter private boolean isLoggingPaused;
	@Setter private boolean isLVReady;

	@Setter private boolean isSavingAnyway;

	@Getter private boolean isLogging;

	private HashMap<String, CarData> knownCars;
	@Getter private HashMap<String, Integer> dbVersions;

	@Getter @Setter private ArrayList<ValueData> selectedLiveValues;
	private ArrayList<EcuData> ecus;
	private ArrayList<EcuData> ecusF;
	private ArrayList<EcuData> ecusCCF;
	@Getter private ArrayList<EcuData> ecusReflash;
	@Getter private ArrayList<EcuData> fullLVEcus;
	private ArrayList<EcuData> fullLVEcusCopy;
	@Getter private ArrayList<AssemblyData> assemblies;
	
	@Getter  private HashMap<String,String> moduleCodes;
	@Getter @Setter private HashMap<String, String> selectedDico;
	@Getter private ArrayList<ExtraFileData> extraFiles;
	
	@Getter @Setter private EcuData selectedEcu;
	@Getter @Setter private ValueData selectedValue;
	@Getter @Setter private FavoriteData selectedFavorite;
	private TaskData currentTaskData;

	private DeviceSaveData currentlySavedData;
	@Getter @Setter private DeviceSaveData newerSavedData;

	@Getter private CCFData currentCCF;
	@Getter @Setter private ArrayList<RoutineData> vehicleRoutines;

	@Getter private HashMap<String,String> menuTexts;
	private ArrayList<String> menuPathTitles;

	@Getter @Setter private int ecuOffset;
	private int ecuCount;

	private boolean triggerOn;
	private boolean hasClearedLVs;

	private int currentDataCount;
	private int currentFilePart;

	/**
	 * Only fitted ECUs in the window from ecuOffset to ecuOffset + ecuCount - 1 are searched,
	 * case-insensitively. The first match wins, and null means none.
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

	public int ecuOffsetAsRelative(int index) {
		// The result is masked to 0..255, so an index below the offset wraps: offset 5 and index 3
		// give (3 - 5) & 0xff = 254. ecuOffsetAsAbsolute does not mask, so the two are inverses
		// only for indexes from ecuOffset to ecuOffset + 255.
		return (index - ecuOffset) & 0xff;
	}

	public int ecuOffsetAsAbsolute(int index) {
		return index + ecuOffset;
	}

	public TaskData getCurrentTask() {
		return currentTaskData;
	}

	public void setCurrentTask(TaskData currentTaskData) {
		this.currentTaskData = currentTaskData;
		// Listeners are notified even if the same task is set again.
		notifyListeners(CarEvent.TASK_NEW_TASK);
	}

	public ArrayList<String> getMenuPathTitles() {
		if (menuPathTitles == null) {
			menuPathTitles = new ArrayList<>();
		}
		return menuPathTitles;
	}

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
		// The build number is appended, and the name trimmed, only in pathfinder resolution. For
		// example, "ABC " with build 42 gives "ABC-42". Saved data that is current takes
		// precedence over newer data.
		return isPathfinderResolution
				? String.format(Locale.CANADA, "%s-%d", deviceFirmName.trim(), SQLDataModel.getBuild(context))
				: deviceFirmName;
	}

	public ArrayList<EcuData> getEcus() {
		// Each dirty bit is cleared only after it was tested as set, so the subtraction never
		// touches other bits. This getter only clears 0x04 and rebuilds nothing.
		if ((dirtyFlags & 0x04) > 0) {
			dirtyFlags -= 0x04;
		}
		return ecus;
	}

	public ArrayList<EcuData> getEcusF() {
		if ((dirtyFlags & 0x01) > 0) {
			ecusF.clear();
			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);
				// The filter cache is reset before the filtered faults are read, so the count
				// reflects the current filter.
				ecu.invalidateFilterCache();
				if (ecu.getFilteredFaults().size() > 0 && ecu.isFitted()) {
					ecusF.add(ecu);
				}
			}
			dirtyFlags -= 0x01;
		}
		return ecusF;
	}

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

	public ArrayList<EcuData> getFilteredFullLVEcus() {
		if ((dirtyFlags & 0x20) > 0) {
			// A new list is built on each rebuild, so callers keep their earlier snapshot. ecusF
			// and ecusCCF are instead cleared and refilled in place, so references already handed
			// out change with them.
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

	private void addKnownCar(CarData car) {
		// Invalid VINs are ignored. The same unaltered VIN replaces the earlier car, and the whole
		// map is rewritten on every add.
		if (!car.getVin().getValid()) { return; }
		knownCars.put(car.getVin().getUnalteredVin(), car);
		GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", 1036), knownCars);
	}

	@Getter @Setter private String activationCode;
	@Getter @Setter private int unlockLeft;
	private Time faultsTime;
	@Getter @Setter private float startTime;
	@Getter private long originalTimestamp;
	private long previousTimestamp;
	private long currentTimestamp;
	private String logTime;
	private String getLogTime() { return logTime; }
	private void setLogTime(String time) { logTime = time; }
	@Getter private double currentLogTime;
	public double getAndUpdateCurrentLogTime() {
		if (!isLogging()) {
			return currentLogTime;
		}

		// The value is in seconds since logging started, so 2500 ms gives 2.5. When not logging,
		// the last value is returned, which freezes the clock at stop.
		return currentLogTime = (Calendar.getInstance().getTimeInMillis() - originalTimestamp)/(double)1000;
	}

	@Getter private ArrayList<CarDataListener> listeners;

	@Getter private LVLogData selectedLog;

	public void setLoggingPaused(boolean paused) {
		isLoggingPaused = paused;
	}

	public void setFaultsTime(Time time) { faultsTime = time; }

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

	public ArrayList<CarData> getKnownCars() {
		// This is a new list, so changing it does not change knownCars; its order follows the
		// HashMap.
		return new ArrayList<>(knownCars.values());
	}

	public void removeCar(CarData car) {
		knownCars.remove(car.getUnalteredVin());
	}

    public void clearLVState(ValueData value) {
	    // Data before startOffset is removed before the received states are rebuilt.
	    removeDataBefore(startOffset, value);
	    value.getReceivedStates().clear();
	    if ((value.getValueType() & 1) > 0 &&
		    value.getStates().size() == 2) {
		    StateData stateA = (StateData) value.getStates().get(0);
		    StateData stateB = (StateData) value.getStates().get(1);
		    // For flag-type values with exactly two states, the state with the lower minimum goes
		    // first. A minimum of 10 against 5 gives B then A. If A's minimum is 0, or the two are
		    // equal and nonzero, then A comes first for 0 and B first for equal values.
		    if (stateA.getMinValue() != 0 && stateA.getMinValue() >= stateB.getMinValue()) {
			    value.getReceivedStates().add(stateB);
			    value.getReceivedStates().add(stateA);
		    } else {
			    value.getReceivedStates().add(stateA);
			    value.getReceivedStates().add(stateB);
		    }
	    }
    }

    private Handler externalDataSaveHandler;
    private final Runnable externalDataSaveCallback;

    private FileOutputStream externalDataSaveFile;
    private int externalDataTimeCode;

	public void setLogging(Context context, boolean logging) {
		if (logging) {
			if (WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues")) {
				// Any pending callback is cancelled and the previous stream closed, so only one
				// save timer and one file are active. The callback runs 15000 ms after logging
				// starts.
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

			// Min/max tracking is unlocked and states cleared for every selected value at start;
			// the stop branch locks them again.
			for (ValueData data : selectedLiveValues) {
				data.setMinMaxLocked(false);
				clearLVState(data);
			}

			selectedLog = null;
			newerToolTimer = -1;
			previousToolTimer = -1;
			originalTimestamp = Calendar.getInstance().getTimeInMillis();
			setLogTime(String.valueOf(new Date().getTime()));
			notifyListeners(CarEvent.LOGGING_STARTED);
			currentDataCount = 0;
			currentFilePart = 0;
			currentTimestamp = originalTimestamp;
			previousTimestamp = originalTimestamp;
		} else {
			// Stopping when not logging shows no dialog and sends no event.
			if (isLogging()) {
				for (ValueData data : selectedLiveValues) {
					data.setMinMaxLocked(true);
				}

				notifyListeners(CarEvent.LOGGING_STOPPED);
				// The autosave path returns early and skips the assignment at the end, so it must
				// set isLogging itself.
				if (isAutosaving) {
					singleton.saveLogs(context);
					CarDataModel.this.isLogging = logging;
					return;
				}
				AppLogging.log(16, 1, "Showing save log dialog");
				CustomDialog customDialog = new CustomDialog(context, context.getResources().getString(R.string.save_log_title), "", null, DialogButtons.YES_NO);
                final Context fContext = context;
                customDialog.setPositiveButton(context.getResources().getString(R.string.yes_string), view -> {
                    AppLogging.log(16, 1, "Pressed Yes");
                    singleton.saveLogs(fContext);
                });
                // No only logs the press; nothing is saved.
                customDialog.setNegativeButton(context.getResources().getString(R.string.no_string), view -> {
                    AppLogging.log(16, 1, "Pressed No");
                });
                customDialog.create();
			}
		}
		// isLogging is set last, so listeners notified above still see the old value. During
		// LOGGING_STARTED, getAndUpdateCurrentLogTime still returns the previous log time.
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

	public TriggerData getLastStopTrigerredTrigger() {
		// An inactive trigger is reported as null.
		return (lastStopTrigerredTrigger != null && lastStopTrigerredTrigger.isActive() ? lastStopTrigerredTrigger : null);
	}

	public TriggerData getLastStartTrigerredTrigger() { return (lastStartTrigerredTrigger != null && lastStartTrigerredTrigger.isActive() ? lastStartTrigerredTrigger : null); }

	public void setLastStartTrigerredTrigger(TriggerData trigger) {
		// The replaced trigger is marked triggered but not played.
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
}
