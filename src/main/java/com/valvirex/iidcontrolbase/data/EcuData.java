/*
 * Holds one vehicle ECU: its identity, its faults, live values, control outputs and configs, and
 * the state of its reflash resolution. The filtered getters read the selected ECU and main filter
 * from the CarDataModel shared instance to choose between a whole list and the entries whose own
 * filter flag is set. validateReflash compares the part numbers in currentInfo with
 * potentialAssemblies and ends either in selectSingleAssembly, which fills currentAssemblies, or
 * in a reflashState; stateForReflash then reads those results. revalidateDBFromInfos looks the ECU
 * up through SQLDataModel using the same numbers. Both constructors run postInit, which creates
 * every list that later code iterates.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class EcuData implements SerializableData{
	/**
	 * Bit flags, combined with OR into RESOLUTION_MODE and tested with AND in validateReflash and
	 * countUsefulAssemblies.
	 */
	private final int RESOLUTION_MODE_NONE = 0x0;
	private final int RESOLUTION_MODE_ASSEMBLY = 0x1;
	private final int RESOLUTION_MODE_RULE = 0x2;
	private final int RESOLUTION_MODE_CHOICES = 0x4;

	/**
	 * All three bits are set by default (0x1 | 0x2 | 0x4 = 0x7). postInit drops it to
	 * RESOLUTION_MODE_NONE when the app setting is "BAS2". That skips assembly matching, forces
	 * the fallback to node assemblies and stops failed rules from discarding rulesets.
	 */
	private int RESOLUTION_MODE = RESOLUTION_MODE_ASSEMBLY | RESOLUTION_MODE_RULE | RESOLUTION_MODE_CHOICES;

	/**
	 * These ints are passed to both EcuReflashState.getEnum and EcuReflashCapabilities.getEnum,
	 * and are compared with reflashState.getVal().
	 */
	private final int ECU_REFLASH_LATEST = 1;
	private final int ECU_REFLASH_UPDATABLE = 2;
	private final int ECU_REFLASH_NOT_UPDATABLE = 3;
	private final int ECU_REFLASH_NO_ASSEMBLIES = 4;
	private final int ECU_REFLASH_HARDWARE_FOUND = 5;
	private final int ECU_REFLASH_OUTDATED = 6;
	private final int ECU_REFLASH_NO_INFO = 7;
	private final int ECU_REFLASH_CHOICE = 8;

	private final int ECU_REFLASH_STATE_READY = 1;
	private final int ECU_REFLASH_STATE_NO_REFLASH = 2;
	private final int ECU_REFLASH_STATE_NO_RESPONSE = 3;
	private final int ECU_REFLASH_STATE_NO_ASSEMBLIES = 4;
	private final int ECU_REFLASH_STATE_HARDWARE_FOUND = 5;

	/**
	 * Values held in validationState, which postInit starts at ECU_VALIDATION_NOT_VALIDATED.
	 */
	public final static int ECU_VALIDATION_NOT_VALIDATED = 1; 
	public final static int ECU_VALIDATION_VALIDATING = 2;
	public final static int ECU_VALIDATION_NO_RESPONSE = 3;
	public final static int ECU_VALIDATION_UNKNOWN_ECU = 4;
	public final static int ECU_VALIDATION_VALIDATED = 5;

	/**
	 * Compared with "NONE", "RLM" and "KVM", and with each candidate's getEcuName, during reflash
	 * resolution and database lookup.
	 */
	private String ecuCode;

	private String ecuType;

	private String ecuName;
	private CarChangesDelegate delegate;

	private boolean toReflash;

	/**
	 * Compared with AssemblyData.getEcuNode when validateReflash builds its fallback list of node
	 * assemblies.
	 */
	private int ecuNode;

	private boolean isFitted;
	private boolean hasUpToDateCCF;
	private EcuNetwork ecuNetwork;
	private String ecuSerial;
	private int ecuId;

	private int reflashSize;
	private ArrayList<FaultData> faults;
	private ArrayList<ValueData> liveValues;
	private ArrayList<ValueDataGroup> liveValuesGroups;
	private ArrayList<ValueData> controlOutputs;
	private ArrayList<ValueData> configs;

	/**
	 * Set true by validateReflash once no candidate matched all its files exactly. stateForReflash
	 * reads it and reports UPDATABLE instead of OUTDATED when it is set.
	 */
	private boolean outdatedEcu;

	/**
	 * Candidates supplied through the setter; validateReflash zeroes their validity and then adds
	 * points to it for every part that matches.
	 */
	private ArrayList<AssemblyData> potentialAssemblies;
	/**
	 * Working list of validateReflash. It can be replaced by a different list object
	 * (nodeAssemblies or the result of keepBestValidityAssemblies), so a reference taken before a
	 * run does not see the final list.
	 */
	private ArrayList<AssemblyData> matchingAssemblies;
	private ArrayList<RuleData> uselessRules;

	/**
	 * Rows pairing each part read from the ECU, or a placeholder, with its match; built by
	 * selectSingleAssembly and walked by stateForReflash.
	 */
	private ArrayList<VehPartData> currentAssemblies;
	/**
	 * Part info keyed by label. assembliesForType needs the exact lcRequestString labels, while
	 * getPID only needs a key containing the DID in parentheses.
	 */
	private HashMap<String, VehPartData> currentInfo;
	/**
	 * Copy of all currentInfo values in natural order, refreshed at the start of every
	 * validateReflash.
	 */
	private ArrayList<VehPartData> sortedAssemblies;
	private ArrayList<VehPartData> componentsToUpdate;
	
	private EcuReflashState reflashState;

	private String moduleCode;
	private String reflashEcuName;

	/**
	 * Result of the last ECU-name filter test; it is only valid while isFilterCacheDirty is false.
	 */
	private boolean filterCache;
	private boolean isFilterCacheDirty;
	private HashMap<String, String> didNumbers;
	private String assemblyNumber;
	private String hardwareNumber;
	private int baseVariantId;
	private int ecuVariantId;
	private ArrayList<RoutineData> routines;
	private HashMap<String, Integer> securityKeys;
	/**
	 * Set by makeEmptyCopy to the ECU it was copied from.
	 */
	private EcuData ecuRef;
	private int validationState;
	/**
	 * Cleared at the start of validateReflash and set only by selectSingleAssembly.
	 */
	private AssemblyData matchedAssembly;

	/**
	 * postInit copies the delegate from its parent argument, here this object, whose delegate is
	 * still null at this point.
	 */
	public EcuData() {
		postInit(this);
	}

	/**
	 * The delegate is assigned before postInit because postInit copies it from this same object;
	 * swapping the order would leave it null.
	 */
	public EcuData(String ecuName, int ecuId, CarChangesDelegate delegate) {
		this.ecuName = ecuName;
		this.ecuId = ecuId;
		this.delegate = delegate;
		postInit(this);
	}

	public HashMap<String, VehPartData> getCurrentInfo() {
		return currentInfo;
	}

	public void setCurrentInfo(HashMap<String, VehPartData> currentInfo) {
		this.currentInfo = currentInfo;
	}

	public int getEcuNode() {
		return ecuNode;
	}

	public void setEcuNode(int ecuNode) {
		this.ecuNode = ecuNode;
	}

	public String getEcuType() {
		return ecuType;
	}

	public void setEcuType(String ecuType) {
		this.ecuType = ecuType;
	}

	public String getEcuCode() {
		return ecuCode;
	}

	public void setEcuCode(String ecuCode) {
		this.ecuCode = ecuCode;
	}

	public String getEcuSerial() {
		return ecuSerial;
	}

	public void setEcuSerial(String ecuSerial) {
		this.ecuSerial = ecuSerial;
	}

	public String getReflashEcuName() {
		return reflashEcuName;
	}

	public void setReflashEcuName(String reflashEcuName) {
		this.reflashEcuName = reflashEcuName;
	}

	public int getReflashSize() {
		return reflashSize;
	}

	public void setReflashSize(int reflashSize) {
		this.reflashSize = reflashSize;
	}

	public EcuData getEcuRef() {
		return ecuRef;
	}

	public String getEcuName() {
		return ecuName;
	}

	public void setEcuName(String ecuName) {
		this.ecuName = ecuName;
	}

	public int getEcuId() {
		return ecuId;
	}

	public void setEcuId(int ecuId) {
		this.ecuId = ecuId;
	}

	public EcuNetwork getEcuNetwork() {
		return ecuNetwork;
	}

	public void setEcuNetwork(EcuNetwork ecuNetwork) {
		this.ecuNetwork = ecuNetwork;
	}

	public ArrayList<AssemblyData> getMatchingAssemblies() {
		return matchingAssemblies;
	}

	public void setMatchingAssemblies(ArrayList<AssemblyData> matchingAssemblies) {
		this.matchingAssemblies = matchingAssemblies;
	}

	public AssemblyData getMatchedAssembly() {
		return matchedAssembly;
	}

	public void setMatchedAssembly(AssemblyData matchedAssembly) {
		this.matchedAssembly = matchedAssembly;
	}

	public ArrayList<ValueData> getLiveValues() {
		return liveValues;
	}

	/**
	 * All live values of this ECU, whatever the filter; a value's position here is its index in
	 * the tool.
	 */
	public ArrayList<ValueData> getLiveValuesNofilter() {
		return liveValues;
	}

	/**
	 * Returns the list object itself when this ECU is not the selected one and the filter is empty
	 * or matches the ECU name. Otherwise it returns a new list of the values whose own isFiltered
	 * is true. The selected ECU therefore always goes through the per-value filter. Example: with
	 * filter "abs", an unselected ECU named "ABS unit" returns all its values. The same ECU, once
	 * selected, returns only the flagged ones. An empty filter short-circuits, so isEcuFiltered
	 * and its cache update are skipped.
	 */
	public ArrayList<ValueData> getFilteredLiveValues() {
		if (CarDataModel.getSharedInstance().getSelectedEcu() != this &&
				(CarDataModel.getSharedInstance().getMainFilter().equalsIgnoreCase("") || isEcuFiltered())) {
			return liveValues;
		} else {
			ArrayList<ValueData> values = new ArrayList<>();
			for (ValueData value: liveValues) {
				if (value.isFiltered()) {
					values.add(value);
				}
			}
			return values;
		}
	}

	public void setLiveValues(ArrayList<ValueData> liveValues) {
		this.liveValues = liveValues;
	}

	public ArrayList<ValueDataGroup> getLiveValuesGroups() {
		return liveValuesGroups;
	}

	/**
	 * Same selection rule as getFilteredLiveValues. On the filtered path it builds new groups that
	 * copy each group's name and open state, keep only the flagged values and drop groups left
	 * empty. The values themselves stay shared with the originals.
	 */
	public ArrayList<ValueDataGroup> getFilteredLiveValuesGroups() {
		if (CarDataModel.getSharedInstance().getSelectedEcu() != this &&
				(CarDataModel.getSharedInstance().getMainFilter().equalsIgnoreCase("") || isEcuFiltered())) {
			return liveValuesGroups;
		} else {
			ArrayList<ValueDataGroup> groups = new ArrayList<>();
			for (ValueDataGroup group: liveValuesGroups) {
				ValueDataGroup newGroup = new ValueDataGroup();
				newGroup.setOpened(group.isOpened());
				newGroup.setGroupName(group.getGroupName());
				for (ValueData value: group.getValues()) {
					if (value.isFiltered()) {
						newGroup.getValues().add(value);
					}
				}
				if (newGroup.getValues().size() != 0) {
					groups.add(newGroup);
				}
			}
			return groups;
		}
	}

	public void setLiveValuesGroups(ArrayList<ValueDataGroup> liveValuesGroups) {
		this.liveValuesGroups = liveValuesGroups;
	}

	public ArrayList<ValueData> getControlOutputs() {
		return controlOutputs;
	}

	/**
	 * Same selection rule as getFilteredLiveValues, applied to controlOutputs.
	 */
	public ArrayList<ValueData> getFilteredControlOutputs() {
		if (CarDataModel.getSharedInstance().getSelectedEcu() != this &&
				(CarDataModel.getSharedInstance().getMainFilter().equalsIgnoreCase("") || isEcuFiltered())) {
			return controlOutputs;
		} else {
			ArrayList<ValueData> values = new ArrayList<>();
			for (ValueData value: controlOutputs) {
				if (value.isFiltered()) {
					values.add(value);
				}
			}
			return values;
		}
	}

	public void setControlOutputs(ArrayList<ValueData> controlOutputs) {
		this.controlOutputs = controlOutputs;
	}

	public ArrayList<ValueData> getConfigs() {
		return configs;
	}

	/**
	 * Same selection rule as getFilteredLiveValues, applied to configs.
	 */
	public ArrayList<ValueData> getFilteredConfigs() {
		if (CarDataModel.getSharedInstance().getSelectedEcu() != this &&
				(CarDataModel.getSharedInstance().getMainFilter().equalsIgnoreCase("") || isEcuFiltered())) {
			return configs;
		} else {
			ArrayList<ValueData> values = new ArrayList<>();
			for (ValueData value: configs) {
				if (value.isFiltered()) {
					values.add(value);
				}
			}
			return values;
		}
	}

	public void setConfigs(ArrayList<ValueData> configs) {
		this.configs = configs;
	}

	public ArrayList<AssemblyData> getPotentialAssemblies() {
		return potentialAssemblies;
	}

	public void setPotentialAssemblies(ArrayList<AssemblyData> potentialAssemblies) {
		this.potentialAssemblies = potentialAssemblies;
	}

	public ArrayList<VehPartData> getCurrentAssemblies() {
		return currentAssemblies;
	}

	public void setCurrentAssemblies(ArrayList<VehPartData> currentAssemblies) {
		this.currentAssemblies = currentAssemblies;
	}

	public ArrayList<VehPartData> getSortedAssemblies() {
		return sortedAssemblies;
	}

	public void setSortedAssemblies(ArrayList<VehPartData> sortedAssemblies) {
		this.sortedAssemblies = sortedAssemblies;
	}

	public ArrayList<VehPartData> getComponentsToUpdate() {
		return componentsToUpdate;
	}

	public ArrayList<FaultData> getFaults() {
		return faults;
	}

	/**
	 * Same selection rule as getFilteredLiveValues, applied to faults.
	 */
	public ArrayList<FaultData> getFilteredFaults() {
		if (CarDataModel.getSharedInstance().getSelectedEcu() != this &&
				(CarDataModel.getSharedInstance().getMainFilter().equalsIgnoreCase("") || isEcuFiltered())) {
			return faults;
		} else {
			ArrayList<FaultData> values = new ArrayList<>();
			for (FaultData value: faults) {
				if (value.isFiltered()) {
					values.add(value);
				}
			}
			return values;
		}
	}

	public void setFaults(ArrayList<FaultData> faults) {
		this.faults = faults;
	}

	public boolean isFitted() {
		return isFitted;
	}

	public void setFitted(boolean isFitted) {
		this.isFitted = isFitted;
	}

	public boolean isToReflash() {
		return toReflash;
	}

	public void setToReflash(boolean toReflash) {
		this.toReflash = toReflash;
	}

	public boolean isHasUpToDateCCF() {
		return hasUpToDateCCF;
	}

	public void setHasUpToDateCCF(boolean hasUpToDateCCF) {
		this.hasUpToDateCCF = hasUpToDateCCF;
	}

	public EcuReflashState getReflashState() {
		return reflashState;
	}

	public void setReflashState(EcuReflashState reflashState) {
		this.reflashState = reflashState;
	}

	private CarChangesDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(CarChangesDelegate delegate) {
		this.delegate = delegate;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public static int getToggleMode() {
		return SUPERMODE;
	}

	public String getAssemblyNumber() {
		return assemblyNumber;
	}

	public void setAssemblyNumber(String assemblyNumber) {
		this.assemblyNumber = assemblyNumber;
	}

	public String getHardwareNumber() {
		return hardwareNumber;
	}

	public void setHardwareNumber(String hardwareNumber) {
		this.hardwareNumber = hardwareNumber;
	}

	public int getEcuVariantId() {
		return ecuVariantId;
	}

	public void setEcuVariantId(int ecuVariantId) {
		this.ecuVariantId = ecuVariantId;
	}

	public int getBaseVariantId() {
		return baseVariantId;
	}

	public void setBaseVariantId(int baseVariantId) {
		this.baseVariantId = baseVariantId;
	}

	public ArrayList<RoutineData> getRoutines() {
		return routines;
	}

	public void setRoutines(ArrayList<RoutineData> routines) {
		this.routines = routines;
	}

	public HashMap<String, Integer> getSecurityKeys() {
		return securityKeys;
	}

	public void setSecurityKeys(HashMap<String, Integer> securityKeys) {
		this.securityKeys = securityKeys;
	}

	public HashMap<String, String> getDidNumbers() {
		return didNumbers;
	}

	public void setDidNumbers(HashMap<String, String> didNumbers) {
		this.didNumbers = didNumbers;
	}

	public int getValidationState() {
		return validationState;
	}

	public void setValidationState(int validationState) {
		this.validationState = validationState;
	}

	public void setEcuRef(EcuData ecuRef) {
		this.ecuRef = ecuRef;
	}

	/**
	 * Notifies FAULT_CHANGED after clearing; this needs a non-null delegate, which the no-argument
	 * constructor does not set.
	 */
	public void removeFaults() {
		faults.clear();
		delegate.notifyCarDelegate(CarEvent.FAULT_CHANGED);
	}

	/**
	 * Appends the fault and notifies FAULT_CHANGED, with the same non-null delegate requirement as
	 * removeFaults.
	 */
	public void addFault(FaultData fault) {
		faults.add(fault);
		delegate.notifyCarDelegate(CarEvent.FAULT_CHANGED);
	}

	/**
	 * Turns the stored reflashState and the rows from selectSingleAssembly into a capability. The
	 * loop decides on the first row that survives every skip test, and the rows after it are never
	 * examined.
	 */
	public EcuReflashCapabilities stateForReflash()
	{
		if (reflashState.getVal() == ECU_REFLASH_HARDWARE_FOUND || reflashState.getVal() == ECU_REFLASH_CHOICE || reflashState.getVal() == ECU_REFLASH_NO_ASSEMBLIES) 
		{
			// these states are returned as they are
			return EcuReflashCapabilities.getEnum(reflashState.getVal());
		}
		else
		{
			// Checked before currentAssemblies, so an ECU without read info reports NO_INFO even
			// if rows exist.
			if(currentInfo.size() == 0)
			{
				return EcuReflashCapabilities.getEnum(ECU_REFLASH_NO_INFO);
			}
			else if(currentAssemblies.size() == 0)
			{
				return EcuReflashCapabilities.getEnum(ECU_REFLASH_NOT_UPDATABLE);
			}
			else
			{
				for (VehPartData part : currentAssemblies) {
					// Rows of type 1 or 2, and rows already similar to their match at level 0,
					// need no update. selectSingleAssembly gives every row a match, which getMatch
					// here relies on.
					if (part.getPartType() == 1 || part.getPartType() == 2 || part.getMatch().isSimilarTo(part, 0)) {
						continue;
					}
				    // compare the same types
				    String newPartNumber = part.getMatch().getPartNumber();
				    String curPartNumber = part.getPartNumber();
				    if (curPartNumber.equalsIgnoreCase(GlobalFunctions.getStringRessource(R.string.unknown_assembly))
				        || newPartNumber.trim().equalsIgnoreCase(GlobalFunctions.getStringRessource(R.string.general_none))
				        || newPartNumber.trim().equals("")) {
				        continue;
				    }
				    // Example with cur "X1-B" and new "X1-A": isLatestFile is false, so OUTDATED
				    // is returned unless outdatedEcu is set. With cur "X1-A" and new "X1-B", the
				    // result is UPDATABLE.
				    if (!isLatestFile(part.getPartNumber(), newPartNumber) && !outdatedEcu) {
				    	return EcuReflashCapabilities.getEnum(ECU_REFLASH_OUTDATED);
				    }
				    return EcuReflashCapabilities.getEnum(ECU_REFLASH_UPDATABLE);
				}
				// nothing to update: return ECU_REFLASH_LATEST
				return EcuReflashCapabilities.getEnum(ECU_REFLASH_LATEST);
			}
		
		}
	}

	private boolean isFiltered() {
		if (!isFilterCacheDirty) {
			return filterCache;
		}

		return isEcuFiltered();
	}

	/**
	 * An empty filter counts as a match for every ECU. Otherwise the filter must appear, ignoring
	 * case, anywhere in ecuName. Either way the result is stored through validateFilterCache.
	 */
	private boolean isEcuFiltered() {
		String filter = CarDataModel.getSharedInstance().getMainFilter();
		if (filter.equalsIgnoreCase("")) {
			// all valueGroups are filtered.
			return validateFilterCache(true);
		} else {
			if (ecuName.toLowerCase().contains(filter.toLowerCase())) {
				return validateFilterCache(true);
			} else {
				// only some values are filtered
				return validateFilterCache(false);
			}
		}
	}

	/**
	 * Always writes the name, the id and the network as an int. Faults are written only in
	 * CAR_DATA mode, live values in CAR_DATA, DEVICE_DATA or GRAPH_DATA mode, and control outputs
	 * and configs only in DEVICE_DATA mode. The keys match the ones fromDictionary reads.
	 * ecuNetwork must not be null; postInit sets it to UNKNOWN.
	 */
	@Override
	public NSDictionary toDictionary() {

		NSDictionary dictionary = new NSDictionary();
		dictionary.put("ecuName", ecuName);
		dictionary.put("ecuId", ecuId);
		dictionary.put("ecuNetwork", ecuNetwork.getVal());

		if (GlobalFunctions.getFileMode() == FileMode.CAR_DATA) {
			NSDictionary[] faultsDict = new NSDictionary[faults.size()];
			for (int i = 0; i < faults.size(); i++) {
				faultsDict[i] = faults.get(i).toDictionary();
			}
			dictionary.put("faults", new NSArray(faultsDict));

		}

		if (GlobalFunctions.getFileMode() == FileMode.CAR_DATA || GlobalFunctions.getFileMode() == FileMode.DEVICE_DATA ||
				GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
			NSDictionary[] liveDict = new NSDictionary[liveValues.size()];
			for (int i = 0; i < liveValues.size(); i++) {
				liveDict[i] = liveValues.get(i).toDictionary();
			}
			dictionary.put("liveValues", new NSArray(liveDict));
		}

		if (GlobalFunctions.getFileMode() == FileMode.DEVICE_DATA) {
			NSDictionary[] controlsDict = new NSDictionary[controlOutputs.size()];
			for (int i = 0; i < controlOutputs.size(); i++) {
				controlsDict[i] = controlOutputs.get(i).toDictionary();
			}
			dictionary.put("controlOutputs", new NSArray(controlsDict));
			NSDictionary[] configsDict = new NSDictionary[configs.size()];
			for (int i = 0; i < configs.size(); i++) {
				configsDict[i] = configs.get(i).toDictionary();
			}
			dictionary.put("configs", new NSArray(configsDict));
		}

		return dictionary;
	}

	/**
	 * A missing scalar key leaves its field unchanged. Every list is replaced by a fresh one, so a
	 * section absent from the file ends up empty rather than keeping old entries.
	 */
	@Override
	public void fromDictionary(NSDictionary dictionary) {

		NSString s = (NSString) dictionary.objectForKey("ecuName");
		if (s != null) {
			ecuName = s.getContent();
		}

		NSNumber n = (NSNumber) dictionary.objectForKey("ecuId");
		if (n != null) {
			ecuId = n.intValue();
		}

		// Read before the faults because each FaultData is built with ecuNetwork. If the key is
		// missing, the faults get the network held before, UNKNOWN after postInit.
		NSNumber netNumber = (NSNumber) dictionary.objectForKey("ecuNetwork");
		if (netNumber != null) {
			ecuNetwork = EcuNetwork.getEnum(netNumber.intValue());
		}

		faults = new ArrayList<>();
		NSArray faultsDict = (NSArray) dictionary.objectForKey("faults");
		if (faultsDict != null) {
			for (int i = 0; i < faultsDict.count(); i++) {
				FaultData fault = new FaultData(ecuNetwork);
				fault.fromDictionary((NSDictionary) faultsDict.objectAtIndex(i));
				faults.add(fault);
			}
		}

		liveValues = new ArrayList<>();
		NSArray liveDict = (NSArray) dictionary.objectForKey("liveValues");
		if (liveDict != null) {
			liveValues.clear();
			for (int i = 0; i < liveDict.count(); i++) {
				ValueData valueData = new ValueData(delegate);
				valueData.fromDictionary((NSDictionary) liveDict.objectAtIndex(i));
				valueData.setParentECU(this);
				// Each list ORs in its own bit: 0x10 for live values, 0x20 for control outputs,
				// 0x40 for configs. For example, a stored type 0x1 becomes 0x11 here. Each value
				// is also given this ECU as its parent.
				valueData.setValueType(valueData.getValueType() | 0x10);
				liveValues.add(valueData);
			}
		}

		controlOutputs = new ArrayList<>();
		NSArray controlsDict = (NSArray) dictionary.objectForKey("controlOutputs");
		if (controlsDict != null) {
			controlOutputs.clear();
			for (int i = 0; i < controlsDict.count(); i++) {
				ValueData valueData = new ValueData(delegate);
				valueData.fromDictionary((NSDictionary) controlsDict.objectAtIndex(i));
				valueData.setParentECU(this);
				valueData.setValueType(valueData.getValueType() | 0x20);
				controlOutputs.add(valueData);
			}
		}

		configs = new ArrayList<>();
		NSArray configDict = (NSArray) dictionary.objectForKey("configs");
		if (configDict != null) {
			configs.clear();
			for (int i = 0; i < configDict.count(); i++) {
				ValueData valueData = new ValueData(delegate);
				valueData.fromDictionary((NSDictionary) configDict.objectAtIndex(i));
				valueData.setParentECU(this);
				valueData.setValueType(valueData.getValueType() | 0x40);
				configs.add(valueData);
			}
		}
	}

	/**
	 * Resets the collections, flags and reflash state. ecuName, ecuId, ecuCode, ecuRef and
	 * didNumbers are left as they were. parent must be an EcuData, or the cast throws.
	 */
	@Override
	public void postInit(SerializableData parent) {

		if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("BAS2")) {
			RESOLUTION_MODE = RESOLUTION_MODE_NONE;
		}

		this.faults = new ArrayList<>();
		this.liveValues = new ArrayList<>();
		this.liveValuesGroups = new ArrayList<>();
		this.controlOutputs = new ArrayList<>();
		this.configs = new ArrayList<>();
		this.potentialAssemblies = new ArrayList<>();
		this.currentAssemblies = new ArrayList<>();
		this.currentInfo = new HashMap<>();
		this.sortedAssemblies = new ArrayList<>();
		this.componentsToUpdate = new ArrayList<>();
		this.uselessRules = new ArrayList<>();
		EcuData ecuData = (EcuData) parent;
		// The delegate is taken from the parent, so passing this keeps whatever delegate is
		// already set.
		this.delegate = ecuData.getDelegate();

		this.ecuNetwork = EcuNetwork.UNKNOWN;
		this.isFitted = false;
		this.hasUpToDateCCF = false;
		this.ecuNode = 0;
		this.reflashSize = 0;

		setToReflash(false);
		this.reflashState = EcuReflashState.NO_REFLASH;
		this.validationState = ECU_VALIDATION_NOT_VALIDATED;
		this.matchingAssemblies = new ArrayList<>();
		this.matchedAssembly = null;
		this.filterCache = false;
		this.isFilterCacheDirty = true;
		this.moduleCode = null;
		this.routines = new ArrayList<>();
		this.securityKeys = new HashMap<>();
	}

	/**
	 * Three parallel arrays read by the same index: the DID, its group number and the currentInfo
	 * label. assembliesForType and revalidateDBFromInfos loop over exactly 13 indexes, so all
	 * three arrays must keep 13 entries in the same order.
	 */
	private final String[] lnRequestsString = {"F111", "F191", "F112", "F113", "F122", "F188", "F124", "F125", "F126", "F120", "F108", "F190", "F18C"};
	private final int[] lnRequestID = {1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 5};
	private final String[] lcRequestString = {"Hardware (F111)", "Hardware (F191)",
			"Assembly (F112)", "Assembly (F113)",
			"Strategy (F122)", "Strategy (F188)",
			"Calibration (F124)", "Calibration (F125)", "Calibration (F126)",
			"Signal (F120)", "Signal (F108)",
			"VIN (F190)", "Serial (F18C)"
	};
	private static final int SUPERMODE = 1;

	/**
	 * Collects the currentInfo parts whose label belongs to the given group and stamps the memory
	 * id, group and label onto those shared objects. For example, type 2 looks up only the two
	 * "Assembly" labels.
	 */
	private ArrayList<VehPartData> assembliesForType(int type)
	{
		ArrayList<VehPartData> assemblies = new ArrayList<>();

		for(int i = 0; i < 13; i++)
		{
			if (lnRequestID[i] == type)
			{
				VehPartData part = currentInfo.get(lcRequestString[i]);
				if (part != null){
					part.setMemoryID(lnRequestsString[i]);
					part.setPartType(lnRequestID[i]);
					part.setPartName(lcRequestString[i]);
					// Groups 1 to 3 keep a part only if its number has at least 9 characters; for
					// example, an 8-character number is dropped. Other groups keep every part
					// found.
					if ((part.getPartType() != 1 && part.getPartType() != 2 && part.getPartType() != 3) || (part.getPartNumber().length() >= 9)) {
						assemblies.add(part);
					}
				}
			}
		}
		return assemblies;
	}

	/**
	 * Resolves which assembly fits the ECU in stages: network and info checks, a database
	 * shortcut, an exact match on assembly and files, a direct pick in the hardware and files
	 * pass, a looser file match, then rule filtering and the package choice. It ends in
	 * selectSingleAssembly or sets reflashState and reflashEcuName.
	 */
	public void validateReflash() {
		// Done before the early returns, so even DS2 and ISO ECUs get a sorted list.
		sortedAssemblies = sortAssemblies(new ArrayList<>(currentInfo.values()));
		matchedAssembly = null;

		// These networks are reported NOT_UPDATABLE without any matching.
		if (ecuNetwork == EcuNetwork.DS2 || ecuNetwork == EcuNetwork.ISO) {
			reflashState = EcuReflashState.getEnum(ECU_REFLASH_NOT_UPDATABLE);
			return;
		}

		if(currentInfo.size() == 0)
		{

			reflashState = EcuReflashState.getEnum(ECU_REFLASH_NO_INFO);
			return;

		}

		// force match to design specific ecu based on what is found in pathfinder database
		if(CarDataModel.getSharedInstance().isPathfinderResolution())
		{
			// The database supplies a single assembly, which is selected with no resolution
			// assembly; a null result means NO_ASSEMBLIES.
			AssemblyData assembly = SQLDataModel.getLatestInfoForEcu(GlobalFunctions.appContext, this);
			if(assembly == null) {
				reflashState = EcuReflashState.NO_ASSEMBLIES;
				return;
			}

			selectSingleAssembly(assembly, null);
			return;
		}

		// no potential assemblies returned from database -> ecu not known
		if (potentialAssemblies.size() == 0 || ecuCode.equalsIgnoreCase("NONE"))
		{
			reflashEcuName = ecuCode;
			reflashState = EcuReflashState.getEnum(ECU_REFLASH_NO_ASSEMBLIES);
			return;
		}
		
		// A made-up VIN turns off rule interpretation in countUsefulAssemblies.
		boolean localRES = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).isMadeUpVIN();
		RuleData useArchiveRule = new RuleData();
		useArchiveRule.setType("CM_QUAL_IVS_ARCHIVE_ACTIVE");
		useArchiveRule.setValue("VAL_TRUE");
		// A synthetic rule is run through its interpreter, and a result of 1 means the archive is
		// active. isUseRegilyCode is the inverse, forced false below for "RLM".
		boolean isArchiveRuleActive = RuleInterpreter.getInterpreter(useArchiveRule).interpretRule(useArchiveRule) == 1;
		boolean isUseRegilyCode = !isArchiveRuleActive;
		// An RLM ECU is never picked directly in the hardware and files pass, and it always
		// ignores the archive setting.
		boolean isRlm = "RLM".equalsIgnoreCase(ecuCode);
		
		if (isRlm) {
			isUseRegilyCode = false;
		}
		
		// Clears the state of an earlier run, including every part's match, so old matches cannot
		// leak into scoring.
		outdatedEcu = false;
		currentAssemblies.clear();
		matchingAssemblies.clear();

		// reset the previous matches of the current info
		for (VehPartData vpd: currentInfo.values()) {
			vpd.setMatch(null);
		}

		ArrayList<VehPartData> calData = assembliesForType(2);
		ArrayList<VehPartData> hardData = assembliesForType(1);
		ArrayList<VehPartData> softData = assembliesForType(3);

		// Fallback candidates: same node and ECU code, and no latest assembly of their own. Every
		// candidate's validity is also zeroed here, before any scoring.
		ArrayList<AssemblyData> nodeAssemblies = new ArrayList<>();
		for(int h = 0; h < potentialAssemblies.size(); h++){
			AssemblyData potential = potentialAssemblies.get(h);
			potential.setValidity(0);
			if (potential.getEcuNode() == ecuNode && potential.getEcuName().equalsIgnoreCase(ecuCode) ){
				if(potential.getLatestAssembly() == null) {
					nodeAssemblies.add(potential);
				}
			}
		}

		AssemblyData resolutionAssembly = null;
		// Exact pass: a candidate whose assembly number matches a read assembly part (level 0)
		// earns 10 per file that matches a software part. If it has files and all of them match,
		// it earns 1000 more. For example, three matching files give 30 + 1000 = 1030. A later
		// perfect match overwrites resolutionAssembly.
		if ((RESOLUTION_MODE & RESOLUTION_MODE_ASSEMBLY) > 0) {
			for (int h = 0; h < potentialAssemblies.size(); h++) {
				AssemblyData potentialAssembly = potentialAssemblies.get(h);

				// for every assembly part number read from the ecu
				for (VehPartData vpd : calData) {
					if (vpd.isSimilarTo(potentialAssembly.getAssemPN(), 0)) {
						// will be added if complete match only.
						int nbFound = 0;
						// Find all files in car and save
						if (potentialAssembly.getFilesPN().size() != 0) {
							for (VehPartData asmFile : potentialAssembly.getFilesPN()) {
								for (VehPartData vpd2 : softData) {
									if (vpd2.isSimilarTo(asmFile, 0)) {
										// files found are common
										vpd2.findAlternate(asmFile);
										potentialAssembly.setValidity(potentialAssembly.getValidity() + 10);

										vpd2.setMatch(asmFile);
										nbFound++;
									}
								}
							}
						}

						// if we find all files
						if (potentialAssembly.getFilesPN().size() > 0 && potentialAssembly.getFilesPN().size() == nbFound) {
							// a perfect match was found, so we save it
							vpd.setMatch(potentialAssembly.getAssemPN());
							// This perfect match is passed to selectSingleAssembly as the
							// preferred assembly when a single assembly is selected.
							resolutionAssembly = potentialAssembly;
							potentialAssembly.setValidity(potentialAssembly.getValidity() + 1000);
							matchingAssemblies.add(potentialAssembly);
						}
					}
				}
			}

			// Validity keeps growing across passes. The first candidate whose files all match
			// exactly is selected and ends the method, except for RLM. IVS candidates are skipped
			// when isUseRegilyCode is set.
			for (int h = 0; h < potentialAssemblies.size(); h++) {
				AssemblyData potentialAssembly = potentialAssemblies.get(h);
				if (isUseRegilyCode && potentialAssembly.isIVS()) {
					continue;
				}

				boolean isMatchingAssembly = checkIfMatchingAssembly(hardData, softData, false, potentialAssembly);
				// a matching assembly is selected directly, except for RLM
				if (isMatchingAssembly && !isRlm) {
					selectSingleAssembly(potentialAssembly, resolutionAssembly);
					return;
				}
			}

			// Not a perfect match so let's find an outdated one
			outdatedEcu = true;
			// Reached only when nothing was selected directly.
			uselessRules.clear();

			// Runs only when no candidate has been added yet. The second argument of isSimilarTo
			// is 1 instead of 0. A candidate is added once per matching file, and
			// keepBestValidityAssemblies later removes the duplicates.
			if(matchingAssemblies.size() == 0) {
				for(int h = 0; h < potentialAssemblies.size(); h++){
					AssemblyData potential = potentialAssemblies.get(h);
					if(isUseRegilyCode && potential.isIVS()) {
						continue;
					}

					if(potential.getFilesPN().size() != 0) {
						for(VehPartData asmFile: potential.getFilesPN()) {
							for (VehPartData vpd2: softData) {
								if(vpd2.isSimilarTo(asmFile, 1)) {
									// files found are common and not identical
									potential.setValidity(potential.getValidity() + 10);
									
									// we set the match as the part we found
									vpd2.setMatch(asmFile);
									matchingAssemblies.add(potential);
								}
							}
						}
					}
				}
			}

			// Keeps only the top-scoring candidates, replaced by their latest assemblies.
			if(matchingAssemblies.size() > 0)
			{
				keepBestValidityAssemblies();
			}
		}

		// Without candidates, or with the choices bit off, the node assemblies replace the list
		// outright.
		if(matchingAssemblies.size() == 0 || (RESOLUTION_MODE & RESOLUTION_MODE_CHOICES) == 0)
		{
			matchingAssemblies = nodeAssemblies;
		}

		int nbChoices = 0;
		if(matchingAssemblies.size() > 1)
		{
			// Assemblies without rules are dropped when there is more than one candidate. If none
			// has rules, the list ends up empty and reflashState becomes NO_ASSEMBLIES below.
			ArrayList<AssemblyData> tmpAssemblies = new ArrayList<>(matchingAssemblies);
			matchingAssemblies.clear();
			for(AssemblyData pa : tmpAssemblies) {
				if(pa.getRules().size() > 0) {
					matchingAssemblies.add(pa);
				}
			}

			// nbChoices counts the survivors that contain a user-choice rule.
			nbChoices = countUsefulAssemblies(isUseRegilyCode, nbChoices, localRES);
		}

		// Assembly package option	
		if (matchingAssemblies.size() > 1) {
			AssemblyData latestAssemblyPackage = null;
			int counter = 0;

			for (AssemblyData as : matchingAssemblies) {
				if(as.getPackageID() != -1) {
					counter++;
					latestAssemblyPackage = as;
				}
			}

			if(counter == 1)
			{
				matchingAssemblies.clear();
				matchingAssemblies.add(latestAssemblyPackage);
			}
		}

		// if only one matching assemblies was found, let's select it as the chosen one
		if(matchingAssemblies.size() == 1) {
			selectSingleAssembly(matchingAssemblies.get(0), resolutionAssembly);
			return;
		}
		else if(matchingAssemblies.size() > 0)
		{
			// CHOICE only when every candidate has a user-choice rule. For example, 3 candidates
			// with 3 choices give CHOICE, while 3 with 2 give HARDWARE_FOUND.
			if(nbChoices == matchingAssemblies.size())
			{
				// user has to choose amongst the ones found
				reflashState = EcuReflashState.getEnum(ECU_REFLASH_CHOICE);
			}
			else
			{
				// user has to choose amongst the ones found
				reflashState = EcuReflashState.getEnum(ECU_REFLASH_HARDWARE_FOUND);
			}
			reflashEcuName = ecuCode;
		}
		else
		{
			reflashEcuName = ecuCode;
			reflashState = EcuReflashState.getEnum(ECU_REFLASH_NO_ASSEMBLIES);
		}
	}

	/**
	 * Rebuilds each assembly's useful rulesets and drops an assembly only when a ruleset failed
	 * and none stayed useful. The index is stepped back after a removal so the next element is not
	 * skipped. Returns the count passed in plus the survivors that contain a user-choice
	 * interpreter.
	 */
	private int countUsefulAssemblies(boolean isUseRegilyCode, int nbChoices, boolean localRES) {
		for(int a = 0; a < matchingAssemblies.size(); a++) {
			AssemblyData ja = matchingAssemblies.get(a);
			ja.getUsefulRules().clear();
			boolean allRuleValid = true;
			boolean hasUserChoice = false;

			for (RulesetData js: ja.getRules()) {
				// if useArchiveRule is active, we eliminate assemblies without ivs info
				// if useArchiveRule is NOT active, we eliminate assemblies with an ivs info (and filter with dsn)
				if ((js.isIVS() && isUseRegilyCode) || (!js.isIVS() && !isUseRegilyCode)) {
					// A ruleset is rejected when its isIVS equals isUseRegilyCode.
					allRuleValid = false;
				} else if (!js.isIVS() && (js.getModuleCode() != null) && (js.getModuleCode().length() == 5)) {
					// a five-character module code has to be known to the car
					String modcode = CarDataModel.getSharedInstance().getModuleCodes().get(js.getModuleCode());
					// The module code must be present in the car's module codes; moduleCode is
					// overwritten on each hit, so the last hit wins.
					if (modcode != null) {
						ja.getUsefulRules().add(js);
						// only the last found module code is kept
						moduleCode = modcode;
					} else {
						allRuleValid = false;
					}
				} else {
					ja.getUsefulRules().add(js);
					if (!localRES) {
						for (RuleData rule : js.getRules()) {
							RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
							if (interpreter != null) {
								if (interpreter.isUserChoice()) {
									hasUserChoice = true;
								}

								// an invalid rule discards the ruleset
								if (interpreter.interpretRule(rule) == 0 && (RESOLUTION_MODE & RESOLUTION_MODE_RULE) > 0) {
									// Needs the rule bit; without it a failing rule keeps the
									// ruleset. break stops checking that ruleset's remaining
									// rules.
									allRuleValid = false;
									ja.getUsefulRules().remove(js);
									break;
								}
							}
						}
					}
				}
			}

			// Example: two rulesets, one rejected and one kept, leave the assembly in place with
			// one useful ruleset.
			if(!allRuleValid && ja.getUsefulRules().size() == 0) {
				matchingAssemblies.remove(ja);
				a--;
				hasUserChoice = false;
			}

			if(hasUserChoice) {
				nbChoices++;
			}
		}
		return nbChoices;
	}

	/**
	 * Makes one pass: a higher score restarts both lists, an equal score is added, a lower score
	 * is skipped. bestValidity starts at 0, so scores of 0 tie at first; if every score is 0, all
	 * are kept. Example: scores 10, 20, 20, 10 keep only the two 20s.
	 */
	private void keepBestValidityAssemblies() {
		ArrayList<AssemblyData> alternativeCards = new ArrayList<>(matchingAssemblies);
		matchingAssemblies.clear();

		ArrayList<AssemblyData> unrealAssemblies = new ArrayList<>();

		int bestValidity = 0;

		for (AssemblyData ja: alternativeCards) {
			if (ja.getValidity() > bestValidity) {
				matchingAssemblies.clear();
				matchingAssemblies.add(ja);

				unrealAssemblies.clear();
				bestValidity = ja.getValidity();
			}else if (ja.getValidity() != bestValidity) {
				continue;
			}
			else
			{
				matchingAssemblies.add(ja);
			}

			// The result stores each kept assembly's latest assembly where one exists, once each.
			// For example, two tied assemblies with the same latest assembly collapse into one
			// entry.
			if(ja.getLatestAssembly() == null) {
				if(!unrealAssemblies.contains(ja)) {
					unrealAssemblies.add(ja);
				}
			}
			else
			{
				if (!unrealAssemblies.contains(ja.getLatestAssembly())) {
					unrealAssemblies.add(ja.getLatestAssembly());
				}
			}
		}

		// matchingAssemblies becomes a new list object here.
		matchingAssemblies = unrealAssemblies;
	}

	/**
	 * Matches read hardware parts at level 1 (+1 each) and files at level 0 (+10 each), setting
	 * the matches on the read parts. Returns true only when the candidate has files and the count
	 * of file matches equals its number of files. isHardMatch is only ever set to true inside this
	 * method.
	 */
	private boolean checkIfMatchingAssembly(ArrayList<VehPartData> hardData, ArrayList<VehPartData> softData, boolean isHardMatch, AssemblyData potentialAssembly) {
		for(VehPartData asmHard : hardData) {
			// found a match
			if (asmHard.isSimilarTo(potentialAssembly.getHardPN(), 1)) {
				asmHard.findAlternate(potentialAssembly.getHardPN());
				// we set the match as the hardware we found
				asmHard.setMatch(potentialAssembly.getHardPN());
				potentialAssembly.setValidity(potentialAssembly.getValidity() + 1);
			}
		}

		int nbFound = 0;
		// An assembly with no files can never return true.
		if (potentialAssembly.getFilesPN().size() != 0) {
			for (VehPartData eaf: potentialAssembly.getFilesPN()) {
				for (VehPartData vpd2: softData) {
					if (vpd2.isSimilarTo(eaf, 0)) {
						// files found are common
						vpd2.findAlternate(eaf);
						potentialAssembly.setValidity(potentialAssembly.getValidity() + 10);

						vpd2.setMatch(eaf);
						nbFound++;
					}
				}
			}
		}

		// if we find all files
		if (potentialAssembly.getFilesPN().size() > 0 &&
				potentialAssembly.getFilesPN().size() == nbFound) {
			// a perfect match was found, so we save it
			isHardMatch = true;
		}

		// The validity includes points from earlier passes, so a candidate already scored is added
		// even if nothing matched here.
		if(potentialAssembly.getValidity() > 0 && !matchingAssemblies.contains(potentialAssembly)) {
			matchingAssemblies.add(potentialAssembly);
		}
		return isHardMatch;
	}

	/**
	 * Builds currentAssemblies for the chosen assembly: its assembly part first, then the read
	 * calibration parts, then its files, then the read software parts. Every read part without a
	 * match gets a "none" placeholder.
	 */
	public void selectSingleAssembly(AssemblyData assembly, AssemblyData ecuAssembly) {
		ArrayList<VehPartData> calData = assembliesForType(2);
		ArrayList<VehPartData> softData = assembliesForType(3);
		currentAssemblies.clear();

		// Both arguments are first resolved to their latest assemblies; assembly and ecuAssembly
		// end up the same object.
		if(assembly.getLatestAssembly() != null) {
			assembly = assembly.getLatestAssembly();
		}

		if(ecuAssembly == null)
		{
			ecuAssembly = assembly;
		}
		else if(ecuAssembly.getLatestAssembly()!=null) {
			ecuAssembly = ecuAssembly.getLatestAssembly();
		}

		// When they differ, ecuAssembly wins, so a perfect match from the exact pass takes
		// priority over the argument.
		if(ecuAssembly != assembly)
		{
			assembly = ecuAssembly;
		}
		VehPartData asm = assembly.getAssemPN();

		// Becomes true if any read calibration part already has a match, not only one with the
		// same memory id.
		boolean currAsmMatchAlreadyFound = false;
		// we match with the PID returned by the ECU and what we find already match
		for (VehPartData asmCal: calData) {
			if(asmCal.getMatch() != null) {
				currAsmMatchAlreadyFound = true;
			}

			if(asm.getMemoryID().equalsIgnoreCase(asmCal.getMemoryID())) {
				asmCal.setMatch(asm);
				currAsmMatchAlreadyFound = true;
			}
		}

		// we did not find the asm in the CAR
		if(!currAsmMatchAlreadyFound) {
			// Added only when no read part had a match or shared the memory id. stateForReflash
			// skips rows carrying the unknown label as their part number.
			VehPartData unknownAssembly = new VehPartData();
			unknownAssembly.setPartType(asm.getPartType());
			unknownAssembly.setPartNumber(GlobalFunctions.getStringRessource(R.string.unknown_assembly));
			unknownAssembly.setPartName(asm.getPartName());
			unknownAssembly.setMemoryID(asm.getMemoryID());
			unknownAssembly.setMatch(asm);
			currentAssemblies.add(unknownAssembly);
		}

		// A read part left without a match gets a placeholder whose number is the "none" label,
		// which stateForReflash treats as nothing to update.
		for(VehPartData asmCal : calData) {
			currentAssemblies.add(asmCal);

			if(asmCal.getMatch() == null)
			{
				// we did not find the asm in the CAR
				VehPartData unknownAssembly = new VehPartData();
				unknownAssembly.setPartType(asmCal.getPartType());
				unknownAssembly.setPartNumber(GlobalFunctions.getStringRessource(R.string.general_none));
				unknownAssembly.setPartName(asmCal.getPartName());
				unknownAssembly.setMemoryID(asmCal.getMemoryID());
				asmCal.setMatch(unknownAssembly);
			}
		}

		// Same placeholder handling as for the assembly part, repeated for each file with the read
		// software parts.
		for (VehPartData vpd : assembly.getFilesPN()) {
			currAsmMatchAlreadyFound = false;
			// we match with the PID returned by the ECU and what we find already match
			for (VehPartData asmSoft : softData) {
				if (asmSoft.getMatch() != null) {
					currAsmMatchAlreadyFound = true;
				}

				if (asmSoft.getMemoryID().equalsIgnoreCase(vpd.getMemoryID())) {
					asmSoft.setMatch(vpd);
					currAsmMatchAlreadyFound = true;
				}
			}

			// we did not find the asm in the CAR
			if (!currAsmMatchAlreadyFound) {
				VehPartData unknownAssembly = new VehPartData();
				unknownAssembly.setPartType(vpd.getPartType());
				unknownAssembly.setPartNumber(GlobalFunctions.getStringRessource(R.string.unknown_assembly));
				unknownAssembly.setPartName(vpd.getPartName());
				unknownAssembly.setMemoryID(vpd.getMemoryID());
				unknownAssembly.setMatch(vpd);
				currentAssemblies.add(unknownAssembly);
			}
		}

		// Same handling as for the calibration parts, applied to the read software parts.
		for(VehPartData asmFile : softData) {
			currentAssemblies.add(asmFile);

			if(asmFile.getMatch() == null)
			{
				// we did not find the asm in the CAR
				VehPartData unknownAssembly = new VehPartData();
				unknownAssembly.setPartType(asmFile.getPartType());
				unknownAssembly.setPartNumber(GlobalFunctions.getStringRessource(R.string.general_none));
				unknownAssembly.setPartName(asmFile.getPartName());
				unknownAssembly.setMemoryID(asmFile.getMemoryID());
				asmFile.setMatch(unknownAssembly);
			}
		}

		// The candidate list is emptied once an assembly is fixed.
		matchingAssemblies.clear();
		reflashEcuName = assembly.getEcuName();
		matchedAssembly = assembly;

		// A CHOICE state is kept, so a selection made after the user chose still reads as CHOICE.
		if (reflashState.getVal() != ECU_REFLASH_CHOICE)
			reflashState = EcuReflashState.getEnum(ECU_REFLASH_LATEST);
	}

	/**
	 * postInit runs with a null delegate, and the delegate is then copied explicitly. Faults,
	 * values, currentInfo and ecuCode start empty or unset. The reflashState enum and the delegate
	 * are shared with the source, and ecuRef points back to it.
	 */
	public EcuData makeEmptyCopy() {
		EcuData ecuData = new EcuData();
		ecuData.ecuRef = this;

		// properties
		ecuData.ecuName = this.ecuName;
		ecuData.ecuId = this.ecuId;
		ecuData.ecuNetwork = this.ecuNetwork;
		ecuData.ecuType = this.ecuType;
		ecuData.isFitted = this.isFitted;
		ecuData.hasUpToDateCCF = this.hasUpToDateCCF;
		ecuData.toReflash = this.toReflash;
		ecuData.reflashState = this.reflashState;
		ecuData.matchingAssemblies = new ArrayList<>();
		ecuData.delegate = this.delegate;

		return ecuData;

	}

	/**
	 * True when the current number is the unknown label, is under 10 characters while the new one
	 * has 10 or more, or sorts before the new one by case-sensitive compareTo. Example: "ABCDEFGH"
	 * against "ABCDEFGHIJ" gives true through the length rule.
	 */
	private boolean isLatestFile(String fileNumber1, String fileNumber2) {
		return fileNumber1.equalsIgnoreCase(GlobalFunctions.getStringRessource(R.string.unknown_assembly)) || (fileNumber1.length() < 10 && fileNumber2.length() >= 10)
				|| (fileNumber1.compareTo(fileNumber2) < 0 ); // alphabetical comparison
	}

	/**
	 * Sorts a copy, so the input list keeps its order; VehPartData has to be Comparable.
	 */
	public ArrayList<VehPartData> sortAssemblies(ArrayList<VehPartData> toSort) {
		ArrayList<VehPartData> sortedAssemblies = new ArrayList<>(toSort);
		Collections.sort(sortedAssemblies);
		return sortedAssemblies;
	}

	/**
	 * Stores the result, marks the cache clean and returns the same value, so callers can return
	 * it directly.
	 */
	private boolean validateFilterCache(boolean isFiltered) {
		filterCache = isFiltered;
		isFilterCacheDirty = false;
		return isFiltered;
	}

	/**
	 * The next filter test on this ECU and on each of its values and faults has to recompute.
	 */
	public void invalidateFilterCache() {
		isFilterCacheDirty = true;
		for (ValueData value: liveValues) {
			value.invalidateFilterCache();
		}
		for (ValueData value: controlOutputs) {
			value.invalidateFilterCache();
		}
		for (ValueData value: configs) {
			value.invalidateFilterCache();
		}
		for (FaultData fault: faults) {
			fault.invalidateFilterCache();
		}
	}

	public int getSecurityKey(int accessLevel, int algVersion) {
         
         // get the key from the security key hash
         String key = String.format(Locale.CANADA, "%d_%d", accessLevel, algVersion);         
         // The key joins access level and algorithm version with an underscore; for example, (3,
         // 2) gives "3_2". A missing key returns 0.
         Integer tmp = securityKeys.get(key);
         if(tmp != null)
         {
             return tmp;
         }
         else
         {
             return 0;
         }
     }

	/**
	 * Does anything only for fitted ECUs, but always saves car data at the end. The lookup tries
	 * the F112 number, then the F113 number, then all thirteen DIDs, which need validateDIDs and
	 * then validateAssemblyForEcu to succeed. On success it loads the ECU data and security keys
	 * and records the assembly number on the car.
	 */
	public void revalidateDBFromInfos() {
		if (isFitted) {
			String oldEcuCode = ecuCode;
			// "KVM" is looked up as "RFA"; the original code is put back at the end.
			if (ecuCode.equalsIgnoreCase("KVM")) {
				ecuCode = "RFA";
			}
			boolean foundAssembly = false;
			// first let's go through F112
			String pid = getPID("F112");
			// didNumbers holds only this DID, so the lookup sees one number.
			if (pid != null) {

				didNumbers = new HashMap<String, String>();
				didNumbers.put("F112", pid);
				this.assemblyNumber = pid;
				// if we can find the ecu, we return
				foundAssembly = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
			}
			if (!foundAssembly) {
				// let's try with F113
				pid = getPID("F113");
				if (pid != null) {
					didNumbers = new HashMap<String, String>();
					didNumbers.put("F113", pid);
					this.assemblyNumber = pid;
					// if we can find the ecu, we return
					foundAssembly = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
				}
			}
			if (!foundAssembly) {
				//init the didnumber hash
				didNumbers = new HashMap<String, String>();
				// let's fill the hash with all the dids numbers
				for (int i = 0; i < 13; i++) {
					// Only the DIDs that getPID finds in currentInfo are put into didNumbers.
					String did = lnRequestsString[i];
					pid = getPID(did);
					if (pid != null) {
						didNumbers.put(did, pid);
					}
				}
				foundAssembly = SQLDataModel.validateDIDs(GlobalFunctions.appContext, this);
				//check if valid
				if (foundAssembly) {
					//if it is valid set the assembly number in did
					foundAssembly = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
				}
			}
			if (foundAssembly) {
				AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Ecu %s (%d-%d-%s) is valid", oldEcuCode, baseVariantId, ecuVariantId, assemblyNumber));
				// we found an assembly, so let's populate the ecu
				SQLDataModel.getDataForEcu(GlobalFunctions.appContext, this);
				SQLDataModel.getSecurityKeys(GlobalFunctions.appContext, this);

				// we add the assembly to the Car Assembly List
				String assemblyListKey = String.format(Locale.CANADA, "%s_%d", getEcuCode(), getEcuNetwork().getVal());
				// The key is built while ecuCode may still be swapped; for example, "KVM" on
				// network value 3 is stored as "RFA_3".
				BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies().put(assemblyListKey, getAssemblyNumber());
			} else {
				AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Ecu %s is NOT valid", ecuCode));
			}
			// Restored whether or not a match was found.
			ecuCode = oldEcuCode;
		}
		CarDataModel.getSharedInstance().saveCarData();
	}

	/**
	 * Returns the part number of the first key containing the DID in parentheses, for example
	 * "(F111)" inside "Hardware (F111)", or null if no key does. HashMap order is unspecified, so
	 * when several keys contain the DID, any one of them may win.
	 */
	private String getPID(String key) {
		String sKey = String.format(Locale.CANADA, "(%s)", key);
		String pid = null;

		// find the entry whose key contains the DID in parentheses
		for (String k : currentInfo.keySet()) {
			if (k.contains(sKey)) {
				pid = currentInfo.get(k).getPartNumber();
				break;
			}
		}
		return pid;
	}

}
