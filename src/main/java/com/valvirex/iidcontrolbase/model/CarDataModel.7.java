package com.valvirex.iidcontrolbase.model;

import com.dd.plist.NSDictionary;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.RoutineOverrideData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Model for the current car: known cars, ECU lists, menu elements, routine overrides and the CCF
 * being received.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener {
    private String mainMenuStringRef;
    private EcuData fullCCFEcu;
    private CCFData currentCCF;
    private int routineOffset;
    private int menuTreeOffset;

    private HashMap<String, CarData> knownCars;
    private CarData currentCar;

    private ArrayList<EcuData> ecusReflash;
    private ArrayList<EcuData> ecus;
    private ArrayList<AssemblyData> assemblies;
    private ArrayList<MenuElementData> menuElements;
    private ArrayList<MenuElementData> tempMenuElements;

    private ArrayList<RoutineData> vehicleRoutines;

    private HashMap<String, RoutineOverrideData> routineOverrides;

    private boolean isPathfinderResolution = false;

    private HashMap<String, ArrayList<RoutineData>> routines;

    private boolean checkForVehicleRoutines(String interfaceCode, ArrayList<MenuElementData> menuElements, MenuElementData parentMenu, boolean addPrefix) {
        boolean foundAtLeastOne = false;
        for (RoutineData vehicleRoutine : vehicleRoutines) {
            // Routines are keyed by the decimal form of the routine id, for example "42".
            ArrayList<RoutineData> routines = this.routines.get(String.format(Locale.CANADA, "%d", vehicleRoutine.getRoutineID()));
            if(routines == null) {
                continue;
            }

            // May replace the list's contents with its parent element, in which case the added
            // entries are tagged as PARENT.
            boolean isSubMenu = setupForParentSubMenu(routines, parentMenu);
            MenuEditableType parentMenuType = MenuEditableType.NONE;
            if(isSubMenu) {
                parentMenuType = MenuEditableType.PARENT;
            }

            for (RoutineData routine : routines) {
                // Only routines without an ECU override are added, and only under a parent menu of
                // the matching service or calibration type.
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

    private boolean setupForParentSubMenu(ArrayList<RoutineData> routines, MenuElementData routineMenu) {
        boolean isSubMenu = routineMenu.hasElementEditableType(MenuEditableType.PARENT);
        RoutineData newParentRoutine = null;
        if(!isSubMenu) {
            for (RoutineData routine : routines) {
                if (routine.getType() == RoutineDataType.PARENT_ELEMENT) {
                    // If several parent elements are present, the last one in the list wins.
                    newParentRoutine = routine;
                }
            }
        }
        if(newParentRoutine != null) {
            // The list being cleared is the one stored in the routines map, so the map entry
            // itself is reduced to the single parent routine for every later lookup.
            routines.clear();
            routines.add(newParentRoutine);
            return true;
        }
        return false;
    }

    private void addRoutineToMenu(RoutineData routine, RoutineData actualRoutine, EcuData ecu, ArrayList<MenuElementData> menuElements, MenuElementData parentMenu, MenuEditableType elementType, boolean addPrefix) {
        MenuElementData menuElement = new MenuElementData();
        if (menuElements == null) {
            return;
        }
        if(routine == null) {
            if(ecu != null) {
                menuElement.setElementAppParam(0);
                menuElement.setElementChild(-2);
                menuElement.setElementType(0);
                menuElement.setElementChildType(1);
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
                // An app param of -1 marks a vehicle-level routine, and the child is its index in
                // vehicleRoutines. For ECU routines, the app param is the ECU's index in ecus.
                menuElement.setElementAppParam(-1);
                menuElement.setElementChild(vehicleRoutines.indexOf(routine));
            }
            menuElement.setElementRoutine(actualRoutine);
            menuElement.setElementType(18);
            menuElement.setElementEcu(parentMenu.getElementEcu());
            menuElement.setElementTitle(routine.getTitle());
            menuElement.setElementChildType(2);
        }

        menuElement.setElementEditableType(elementType);
        // An id of -1 lets addTemporaryMenuElement assign a temporary id later.
        menuElement.setElementID(-1);
        menuElement.setElementIsTemporary(true);
        menuElement.setElementDisplayed(true);

        if(actualRoutine != null) {
            // The override title is applied before the prefix, so "[P]" goes in front of the
            // override title.
            RoutineOverrideData override = routineOverrides.get(actualRoutine.getOverrideKey());
            if(override != null) {
                menuElement.setElementTitle(override.getTitle());
            }
            actualRoutine.setSelfEcu(ecu);
        }

        if(addPrefix) {
            // With the prefix on, routine id 0 switches the element type from 18 to 1000.
            if(actualRoutine != null && actualRoutine.getRoutineID() == 0) {
                menuElement.setElementType(1000);
            }
            menuElement.setElementTitle(String.format(Locale.CANADA, "[P] %s", menuElement.getElementTitle()));
        }

        menuElements.add(menuElement);
    }

    public MenuElementData getMenuElementWithId(int menuId) {
        // -2 is the child marker given to ECU-only menu entries in addRoutineToMenu. -1 produces a
        // new root element each call.
        if(menuId == -2) {
            return null;
        }
        if(menuId == -1) {
            MenuElementData result   = new MenuElementData();
            result.setElementID(-1);
            result.setElementChild(0);
            result.setElementChildType(1);
            result.setElementTitle(mainMenuStringRef);
            return result;
        }
        // Temporary elements use ids starting at 1000000
        if(menuId >= 1000000) {
            // Temporary ids are offsets into tempMenuElements. For example, 1000003 is
            // tempMenuElements[3].
            return tempMenuElements.get(menuId - 1000000);
        }
        // Regular ids are shifted by menuTreeOffset before indexing. Only the upper bound is
        // checked.
        if((menuId + menuTreeOffset) >= menuElements.size())
            return null;

        return menuElements.get(menuId + menuTreeOffset);
    }

    public int addTemporaryMenuElement(MenuElementData element) {
        if(element.getElementID() == -1) {
            // Ids are assigned from the list size, so they stay unique only while tempMenuElements
            // is append-only. With two temporary elements, the next one gets 1000002. Elements
            // whose id is not -1 are returned without being stored.
            element.setElementID(tempMenuElements.size() + 1000000);
            tempMenuElements.add(element);
        }
        return element.getElementID();
    }

    public boolean hasExtraRoutines() {
        return (this.routineOffset != 0);
    }

    public int numberOfCCFValuesChanged() {
        int num = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = (EcuData)getSharedInstance().getEcusCCF().get(i);
            num += numberOfCCFValuesChangedForEcu(ecu);
        }

        if(getSharedInstance().getFullCCFEcu() != null) {
            num += numberOfCCFValuesChangedForEcu(getSharedInstance().getFullCCFEcu());
        }

        return num;
    }

    public int numberOfCCFValuesChangedForEcu(EcuData ecu) {
        if(ecu == null) {
            return 0;
        }

        int num = 0;

        for(int i = 0; i < ecu.getConfigs().size(); i++) {
            ValueData value = ecu.getConfigs().get(i);
            // View mode 2 counts the values held in the selected favorite instead of the changed
            // ones.
            if(getCurrentCCFViewMode() == 2) {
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

    public EcuData changedCCFEcuAtValueIndex(int valueIndex) {
        int lastCountSum = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = (EcuData)getSharedInstance().getEcusCCF().get(i);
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

    public ValueData changedCCFValueAtIndex(int index) {
        int lastCountSum = 0;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = (EcuData)getSharedInstance().getEcusCCF().get(i);
            int max = numberOfCCFValuesChangedForEcu(ecu);
            lastCountSum += max;

            if(lastCountSum >= (index + 1)) {
                // Maps a flat index across ECUs to one ECU and an offset inside it. With changed
                // counts 2, 0 and 3, index 3 gives running sums 2, 2, 5; the third ECU is the
                // first whose sum reaches 4, and its offset is 3 - (5 - 3) = 1.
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

    public ValueData changedCCFValueAtIndexPath(int ecuIndex, int valueIndex) {
        int ecuIndexNoEmpty = -1;
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = (EcuData) getSharedInstance().getEcusCCF().get(i);
            int max = numberOfCCFValuesChangedForEcu(ecu);
            if (max > 0) {
                ecuIndexNoEmpty++;
            }
            // ecuIndex counts only ECUs with at least one changed value. ECUs with none are
            // skipped, and the counter does not advance for them.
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

    private ValueData changedCCFValueAtIndexForEcu(int index, EcuData ecu) {
        ValueData result = null;
        int currentIndex = -1;
        for(int i = 0; i < ecu.getConfigs().size(); i++) {
            ValueData value = ecu.getConfigs().get(i);
            // Each visited config becomes the selected value in turn. After this returns, the
            // selection is the match or, when nothing matches, the last config.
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

    public void receivedCCFBlock(ByteBuffer newBlock) {
        // Blocks arriving when no CCF is open are dropped without notifying listeners.
        if(currentCCF == null) {
            return;
        }

        // The length passed is the backing array's full length, not remaining(). array() throws
        // for buffers without an accessible array.
        currentCCF.addDataBlock(newBlock, newBlock.array().length);
        notifyListeners(CarEvent.CCF_BLOCK_RECEIVED);
    }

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

        // Any major above 1 expects an earlier major of 1 to have created currentCCF. ccfMajor is
        // 0 for Pathfinder resolution and 1 otherwise.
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

    public void loadEcuInfo(String key, boolean loadAll) {
        String[] keySplit = key.split("\\|");
        String keyFile = keySplit[0];
        NSDictionary dict = GlobalFunctions.openFileAsDictionary(new ExtraFileData(keyFile, "Cars", 1037));

        // Clears part info on the existing reflash ECUs before a full load empties the list. A
        // partial load then refills only the ECUs that match by id and code.
        for (int i = 0; i < getSharedInstance().getEcusReflash().size(); i++) {
            EcuData ecu = (EcuData) getSharedInstance().getEcusReflash().get(i);
            ecu.getCurrentInfo().clear();
            ecu.setMatchedAssembly(null);
            ecu.getMatchingAssemblies().clear();
            ecu.getCurrentAssemblies().clear();
        }

        if (loadAll) {
            // The device is replaced before the tuner and owner fields are set, so those fields
            // end up on the new device. This also needs a current car for its VIN.
            BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setVin(CarDataModel.getSharedInstance().getCurrentCar().getUnalteredVin());
            getSharedInstance().getEcusReflash().clear();
        }

        if(keySplit.length > 2) {
            // A key with more than two fields must have at least four. Fields 2 and 3 must parse
            // as integers. When loadAll is set, these values land on the device created just
            // above.
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOverridenTunerID(Integer.parseInt(keySplit[2]));
            BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOwnerUID(Integer.parseInt(keySplit[3]));
        }

        if (dict != null) {
            for (String ecuKey : dict.allKeys()) {
                // Keys may carry the ECU name after "||"
                String ecuKeyBase = ecuKey;
                if (keySplit.length > 2) {
                    // In four-field keys, an ECU key looks like "ABS-12||Name". The part before
                    // "||" is parsed, and the part after it becomes the ECU name.
                    ecuKeyBase = ecuKey.split("\\|\\|")[0];
                }

                // The last dash-separated part is the numeric ECU id, and the rest, dashes
                // included, is the code. For example, "ABS-X-12" gives code "ABS-X" and id 12.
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
                        EcuData matchEcu = (EcuData) getSharedInstance().getEcusReflash().get(i);
                        // Only this path uses the parsed id. A full load creates ECUs that carry
                        // just a name and their part info.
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

    public EcuData getFittedEcuithEcuCode(String ecuCode) {
        for(int i = 0; i < ecus.size(); i++) {
            EcuData ecu = ecus.get(i);
            // Returns the first fitted ECU whose code matches, ignoring case. A null code matches
            // nothing.
            if(!ecu.isFitted())
                continue;
            if(ecu.getEcuCode().equalsIgnoreCase(ecuCode))
                return ecu;
        }
        return null;
    }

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

            // Fitted ECUs with no code are keyed as "UKN". Each fitted ECU gets every known
            // assembly as a potential assembly.
            foundEcus.put(ecuCode, ecu);
            ecusReflash.add(ecu);
            for(int j = 0; j < assemblies.size(); j++) {
                AssemblyData assembly = assemblies.get(j);
                ecu.getPotentialAssemblies().add(assembly);
            }
        }
    }

    public CarData loadCar(String vin) {
        currentCar = knownCars.get(vin);
        // An unknown VIN creates a new car and registers it through addKnownCar.
        if (currentCar == null) {
            currentCar = new CarData();
            currentCar.setVin(VinData.createVin(vin));

            addKnownCar(currentCar);
        }
        return currentCar;
    }

    public String ecuInfoDataAsString(boolean altUID, int mode) {
        // The string starts with the mode. Modes other than 2 and 3 add only the per-ECU header
        // fields.
        StringBuilder finalString = new StringBuilder(String.format(Locale.CANADA, "%d", mode));

        for (int i = 0; i < getSharedInstance().getEcusReflash().size(); i++) {
            EcuData ecu = (EcuData)getSharedInstance().getEcusReflash().get(i);
            String serial = "-";
            VehPartData part = (VehPartData)ecu.getCurrentInfo().get("Serial");
            if (part != null)
                serial = part.getPartNumber();

            String vin;
            VehPartData vpart = (VehPartData) ecu.getCurrentInfo().get("VIN");
            // Without a VIN part, the device's unaltered VIN is used, or an empty string if there
            // is none.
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
            // Each ECU starts with "$$$uid|||name|||vin|||serial". With altUID set, the uid is the
            // device owner from loadEcuInfo; otherwise it is the logged-in user.
            finalString.append(String.format("$$$%s|||%s|||%s|||%s", (altUID ? String.format(Locale.CANADA, "%d", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOwnerUID()) : String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid())), ecuModuleCode, vin, serial));

            String[] partString = {"Hardware (F111)", "Hardware (F191)", "Assembly (F112)", "Assembly (F113)", "Strategy (F122)", "Strategy (F188)", "Calibration (F124)", "Calibration (F125)", "Calibration (F126)", "Signal (F120)", "Signal (F108)"};
            if (mode == 2) {
                // 0xb is the length of partString. The fixed DIDs are written first, in table
                // order.
                for(int j = 0; j < 0xb; j++) {
                    String did = partString[j];
                    VehPartData pData = (VehPartData)ecu.getCurrentInfo().get(did);
                    if (pData != null) {
                        // Takes the four characters inside the closing parenthesis as a hex DID.
                        // For example, "Hardware (F111)" gives "F111", which decodes to 61713.
                        int out = Integer.decode("0x" + did.substring(did.length() - 5, did.length() - 1));
                        finalString.append("|||").append(out).append("$$").append(pData.getPartNumber());
                    }
                }

                // Every current info entry is then written again by part code, including those
                // already written by DID.
                ArrayList<VehPartData> inPartData = new ArrayList<>(ecu.getCurrentInfo().values());
                for(int j = 0; j < inPartData.size(); j++) {
                    VehPartData pData = inPartData.get(j);
                    finalString.append("|||").append(pData.getPartCode()).append("$$").append(pData.getPartNumber());
                }
            }

            if(mode == 3) {
                finalString.append("|||").append(ecu.getModuleCode() == null ? "-" : ecu.getModuleCode());

                // Show assemblies
                ArrayList<VehPartData> globalAssPNList = new ArrayList<>(ecu.getSortedAssemblies());
                ArrayList<VehPartData> currentAssPNList = ecu.getCurrentAssemblies();

                // Adds current assemblies missing from the sorted list, using equals for the
                // check, then sorts the combined list again.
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
                    // Empty part numbers are written as "-".
                    finalString.append("|||").append(pData.getPartName()).append("$$").append(pData.getPartNumber().equalsIgnoreCase("") ? "-" : pData.getPartNumber()).append("$$").append(pData.getPartNumberAlt().equalsIgnoreCase("") ? "-" : pData.getPartNumberAlt()).append("$$").append(match == null ? "-" : match.getPartNumber());
                }

                finalString.append("|||").append(ecu.getMatchingAssemblies().size());
                for (int j = 0; j < ecu.getMatchingAssemblies().size(); ++j) {
                    AssemblyData aData = ecu.getMatchingAssemblies().get(j);
                    // The count covers the assembly part number, if any, plus each file part
                    // number. The alternate part number is written when it is not empty.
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
                        RulesetData rs = (RulesetData)aData.getUsefulRules().get(z);
                        finalString.append("|||").append(rs.getRules().size());
                        for (int k = 0; k < rs.getRules().size(); ++k) {
                            RuleData rule = (RuleData)rs.getRules().get(k);
                            RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
                            boolean unsupported = true;

                            String ruleDescription = "";
                            String result;
                            String ruleResult = "";
                            // Stays 2 ("Maybe") when there is no interpreter or it gives no
                            // description. Codes other than 0, 1 and 2 leave the result word
                            // empty.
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

                            result = rule.getDescription() != null ? rule.getDescription() : rule.getValue();

                            // Unsupported rules with an empty subtype are described as "type / ".
                            if(unsupported && (rule.getSubtype().length() == 0)) {
                                ruleDescription = String.format(Locale.CANADA, "%s / %s", rule.getType(), rule.getSubtype());
                            }

                            // The result word and the rule text are appended with no separator
                            // between them. For example, "Yes" and "ABC" produce "YesABC".
                            finalString.append("|||").append(ruleDescription).append("|||").append(ruleResult).append(result);
                        }
                    }
                }
            }
        }

        return finalString.toString();
    }
}
