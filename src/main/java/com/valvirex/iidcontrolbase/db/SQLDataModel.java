package com.valvirex.iidcontrolbase.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.ValueDataGroup;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The vehicle definition database: which assembly an ECU carries, and for each ECU variant its
 * live values, IO controls, CCF values, routines and security keys, plus the vehicle's own
 * routines and CCF. The web service delivers it (getDBFile) for a database version named by the
 * menu file; it is stored as "XML/&lt;version&gt;.data" and opened read-only with Android's
 * SQLite. One database is open at a time.
 *
 * <p>Schema (every table may be empty):</p>
 * <pre>
 * info(key TEXT PRIMARY KEY, value TEXT)
 *     key 'build': the build number of this database.
 * assemblies(id INTEGER PRIMARY KEY, ecu_code TEXT, assembly TEXT, base_variant INTEGER,
 *            ecu_variant INTEGER, latest INTEGER, package_id INTEGER)
 *     An assembly an ECU (by ECU code) may carry: the assembly number it reports (DID F112 or
 *     F113) and the ECU variant that assembly makes it; latest = 1 marks the newest assembly of
 *     the ECU code; package_id is the reflash package, -1 for none.
 * assembly_dids(assembly_id INTEGER, did TEXT, value TEXT, hardware INTEGER)
 *     The DID values (DID as 4 hex digits, e.g. 'F191') that identify an assembly when its
 *     assembly number cannot be read; hardware = 1 for the DIDs read first.
 * assembly_parts(assembly_id INTEGER, part_type INTEGER, pid TEXT, name TEXT, part_number TEXT)
 *     The parts of an assembly: part_type 1 hardware, 2 assembly, 3 file (software).
 * ecu_values(id INTEGER PRIMARY KEY, ecu_variant INTEGER, kind INTEGER, position INTEGER,
 *            name TEXT, unit TEXT, group_name TEXT, min_value INTEGER, max_value INTEGER,
 *            decimals INTEGER, bit_shift INTEGER, bit_mask INTEGER, length INTEGER, flags INTEGER)
 *     The values of an ECU variant (ecu_variant 0: the vehicle's CCF). kind 0 live value, 1 IO
 *     control, 2 CCF value. position is the value's index in the tool's definition table;
 *     bit_shift (from the end of the answer, in bits), bit_mask and length (bytes of the answer)
 *     locate it in the answer. flags: 1 signed, 2 float, 4 little endian, 8 text. group_name
 *     groups live values in the selection list ('' for none).
 * value_states(value_id INTEGER, min_value INTEGER, max_value INTEGER, name TEXT)
 *     Named states of a value (its raw range min to max shows as name).
 * routines(ecu_variant INTEGER, routine_id INTEGER, title TEXT, type TEXT, category TEXT,
 *          routine_tool_id INTEGER, routine_call_id INTEGER, security_type INTEGER,
 *          session_level INTEGER, param INTEGER, platform TEXT)
 *     Routines of an ECU variant (ecu_variant 0: the vehicle's routines, for the platform given
 *     or for every platform when platform is ''). type: simple, complex_call or complex_task;
 *     category: Test (service) or Calib (calibration), as in the menu file.
 * security_keys(ecu_variant INTEGER, level TEXT, key INTEGER)
 * </pre>
 *
 * <p>Loading from the database may run on a background thread (FileLoadingManager); the load
 * mode it sets tells the screens what is still loading: 0 routines and CCF, 1 ECU assemblies,
 * 2 ECU values, 3 nothing.</p>
 */
public class SQLDataModel {
    private static final int LOAD_MODE_CCF = 0;
    private static final int LOAD_MODE_ASSEMBLIES = 1;
    private static final int LOAD_MODE_VALUES = 2;
    private static final int LOAD_MODE_DONE = 3;

    private static final int KIND_LIVE_VALUE = 0;
    private static final int KIND_IO = 1;
    private static final int KIND_CCF = 2;

    private static final int FLAG_SIGNED = 1;
    private static final int FLAG_FLOAT = 2;
    private static final int FLAG_LITTLE_ENDIAN = 4;
    private static final int FLAG_TEXT = 8;

    private static SQLiteDatabase database;
    private static int openVersion = 0;
    private static int openBuild = 0;
    private static volatile int loadMode = LOAD_MODE_DONE;

    //=========================================================================================
    //
    //		Opening
    //
    //=========================================================================================

    /**
     * The file a database version is stored in.
     */
    private static File fileForVersion(int version) {
        return new ExtraFileData(String.format(Locale.CANADA, "%d.data", version), "XML", ExtraFileData.FILE_TYPE_DB).getFile();
    }

    /**
     * Opens the stored database of a version, which becomes the open database, and returns its
     * build; 0 when no database of that version is stored or it cannot be read.
     */
    public static synchronized int getBuildForVersion(Context context, int version) {
        if (database != null && openVersion == version) {
            return openBuild;
        }

        closeDatabase();

        File file = fileForVersion(version);
        if (!file.exists()) {
            return 0;
        }

        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Definition database unreadable: " + e.getMessage());
            database = null;
            return 0;
        }

        openVersion = version;
        openBuild = 0;

        try (Cursor cursor = database.query("info", new String[]{"value"}, "key = ?", new String[]{"build"}, null, null, null)) {
            if (cursor.moveToFirst()) {
                openBuild = Integer.parseInt(cursor.getString(0).trim());
            }
        } catch (SQLiteException | NumberFormatException e) {
            openBuild = 0;
        }

        return openBuild;
    }

    /**
     * The build of the open database, 0 when none is open.
     */
    public static synchronized int getBuild(Context context) {
        return database == null ? 0 : openBuild;
    }

    /**
     * Closes the open database, so a newer file can replace it.
     */
    public static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }

        database = null;
        openVersion = 0;
        openBuild = 0;
    }

    //=========================================================================================
    //
    //		Load state
    //
    //=========================================================================================

    /**
     * Sets what the background load is doing (the LOAD_MODE_ constants).
     */
    public static void setLoadMode(int mode) {
        loadMode = mode;
    }

    /**
     * True while the vehicle's CCF values are being loaded.
     */
    public static boolean isCCFBlocking() {
        return loadMode < LOAD_MODE_ASSEMBLIES;
    }

    /**
     * True while the vehicle's routines are being loaded.
     */
    public static boolean isRoutineBlocking() {
        return loadMode < LOAD_MODE_ASSEMBLIES;
    }

    /**
     * True while the ECUs' live values are being loaded.
     */
    public static boolean isLVBlocking() {
        return loadMode < LOAD_MODE_DONE;
    }

    //=========================================================================================
    //
    //		Assembly resolution
    //
    //=========================================================================================

    /**
     * Looks up the assembly number the ECU holds (getAssemblyNumber) for its ECU code. When
     * found, the ECU takes the assembly's base and ECU variant and true is returned.
     */
    public static synchronized boolean validateAssemblyForEcu(Context context, EcuData ecu) {
        if (database == null || ecu.getEcuCode() == null || ecu.getAssemblyNumber() == null) {
            return false;
        }

        try (Cursor cursor = database.query("assemblies", new String[]{"base_variant", "ecu_variant"},
                "ecu_code = ? COLLATE NOCASE AND assembly = ? COLLATE NOCASE",
                new String[]{ecu.getEcuCode().trim(), ecu.getAssemblyNumber().trim()}, null, null, "id")) {
            if (!cursor.moveToFirst()) {
                return false;
            }

            ecu.setBaseVariantId(cursor.getInt(0));
            ecu.setEcuVariantId(cursor.getInt(1));
            return true;
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Assembly lookup failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The DIDs to read first to identify the ECU's hardware when its assembly number is unknown,
     * in DID order; empty when the database names none.
     */
    public static synchronized ArrayList<String> getHardwareDIDS(Context context, EcuData ecu) {
        return didsForEcu(ecu, true);
    }

    /**
     * Matches the hardware DIDs read (the ECU's DID numbers) against the assemblies of its ECU
     * code. Returns the further DIDs to read to tell the matching assemblies apart, or null when
     * no assembly matches the hardware. The scan reads every DID returned before it decides, so
     * when no other DID is needed the hardware DIDs are returned to be read again.
     */
    public static synchronized ArrayList<String> validateHardware(Context context, EcuData ecu) {
        ArrayList<Integer> candidates = matchingAssemblies(ecu, true);
        if (candidates == null || candidates.size() == 0) {
            return null;
        }

        LinkedHashSet<String> dids = new LinkedHashSet<>();
        HashMap<String, String> read = ecu.getDidNumbers() == null ? new HashMap<>() : ecu.getDidNumbers();

        for (Integer assemblyId : candidates) {
            try (Cursor cursor = database.query("assembly_dids", new String[]{"did"}, "assembly_id = ? AND hardware = 0",
                    new String[]{String.valueOf(assemblyId)}, null, null, "did")) {
                while (cursor.moveToNext()) {
                    String did = cursor.getString(0).trim().toUpperCase(Locale.ROOT);
                    if (!read.containsKey(did)) {
                        dids.add(did);
                    }
                }
            } catch (SQLiteException e) {
                return null;
            }
        }

        if (dids.isEmpty()) {
            dids.addAll(didsForEcu(ecu, true));
        }

        return new ArrayList<>(dids);
    }

    /**
     * Looks for the assembly of the ECU's code whose every identifying DID value equals the one
     * read. When found, its assembly number becomes the ECU's and true is returned.
     */
    public static synchronized boolean validateDIDs(Context context, EcuData ecu) {
        ArrayList<Integer> candidates = matchingAssemblies(ecu, false);
        if (candidates == null || candidates.size() == 0) {
            return false;
        }

        try (Cursor cursor = database.query("assemblies", new String[]{"assembly"}, "id = ?",
                new String[]{String.valueOf(candidates.get(0))}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return false;
            }

            ecu.setAssemblyNumber(cursor.getString(0));
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * The newest assembly of the ECU's code with its parts, or null when the database has none.
     */
    public static synchronized AssemblyData getLatestInfoForEcu(Context context, EcuData ecu) {
        if (database == null || ecu.getEcuCode() == null) {
            return null;
        }

        AssemblyData assembly = new AssemblyData();
        int assemblyId;

        try (Cursor cursor = database.query("assemblies", new String[]{"id", "assembly", "package_id"},
                "ecu_code = ? COLLATE NOCASE", new String[]{ecu.getEcuCode().trim()}, null, null, "latest DESC, id DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }

            assemblyId = cursor.getInt(0);
            VehPartData assemblyPart = new VehPartData();
            assemblyPart.setPartType(VehPartData.VEHPART_ASSEMBLY);
            assemblyPart.setMemoryID("F112");
            assemblyPart.setPartName("Assembly (F112)");
            assemblyPart.setPartNumber(cursor.getString(1));
            assembly.setAssemPN(assemblyPart);
            assembly.setPackageID(cursor.isNull(2) ? -1 : cursor.getInt(2));
        } catch (SQLiteException e) {
            return null;
        }

        assembly.setEcuName(ecu.getEcuName() == null ? "" : ecu.getEcuName());
        assembly.setEcuNode(ecu.getEcuNode());

        try (Cursor cursor = database.query("assembly_parts", new String[]{"part_type", "pid", "name", "part_number"},
                "assembly_id = ?", new String[]{String.valueOf(assemblyId)}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                VehPartData part = new VehPartData();
                part.setPartType(cursor.getInt(0));
                part.setMemoryID(cursor.getString(1));
                part.setPartName(String.format("%s (%s)", cursor.getString(2), cursor.getString(1)));
                part.setPartNumber(cursor.getString(3));

                if (part.getPartType() == VehPartData.VEHPART_HARWARE) {
                    assembly.setHardPN(part);
                } else if (part.getPartType() == VehPartData.VEHPART_FILE) {
                    assembly.getFilesPN().add(part);
                }
            }
        } catch (SQLiteException e) {
            return null;
        }

        return assembly;
    }

    /**
     * Drops what was resolved for the ECU and loaded from the database, so it is resolved again
     * from the vehicle: its assembly, DIDs, variant, database values, routines and keys, and its
     * place among the full live value ECUs. The car's assembly cache is left to the caller.
     */
    public static synchronized void cleanupEcu(EcuData ecu) {
        removeDatabaseValues(ecu.getLiveValues());
        removeDatabaseValues(ecu.getControlOutputs());
        removeDatabaseValues(ecu.getConfigs());
        ecu.getLiveValuesGroups().clear();
        ecu.getRoutines().clear();
        ecu.getSecurityKeys().clear();
        ecu.setAssemblyNumber(null);
        ecu.setDidNumbers(null);
        ecu.setBaseVariantId(0);
        ecu.setEcuVariantId(0);
        ecu.setValidationState(EcuData.ECU_VALIDATION_NOT_VALIDATED);
        CarDataModel.getSharedInstance().getFullLVEcus().remove(ecu);
    }

    //=========================================================================================
    //
    //		Definitions
    //
    //=========================================================================================

    /**
     * Loads the live values, IO controls, CCF values and routines of the ECU's variant into the
     * ECU (after those of an earlier load are dropped); the live values are also registered by
     * their permanent identifier (CarDataModel's full LV perma values).
     */
    public static synchronized void getDataForEcu(Context context, EcuData ecu) {
        if (database == null) {
            return;
        }

        removeDatabaseValues(ecu.getLiveValues());
        removeDatabaseValues(ecu.getControlOutputs());
        removeDatabaseValues(ecu.getConfigs());
        ecu.getLiveValuesGroups().clear();

        HashMap<String, ValueDataGroup> groups = new HashMap<>();
        for (ValueData value : valuesFor(ecu.getEcuVariantId(), KIND_LIVE_VALUE, ecu)) {
            value.setValueType(value.getValueType() | 0x10);
            ecu.getLiveValues().add(value);
            CarDataModel.getSharedInstance().getLvFullPermaValues().put(value.getPermanentIdentifier().generateBase64ID(), value);
        }
        for (ValueData value : valuesFor(ecu.getEcuVariantId(), KIND_IO, ecu)) {
            value.setValueType(value.getValueType() | 0x20);
            ecu.getControlOutputs().add(value);
        }
        for (ValueData value : valuesFor(ecu.getEcuVariantId(), KIND_CCF, ecu)) {
            value.setValueType(value.getValueType() | 0x40);
            ecu.getConfigs().add(value);
        }

        // Groups keep the order their first value has.
        try (Cursor cursor = database.query("ecu_values", new String[]{"group_name", "position"},
                "ecu_variant = ? AND kind = ?", new String[]{String.valueOf(ecu.getEcuVariantId()), String.valueOf(KIND_LIVE_VALUE)},
                null, null, "position")) {
            int index = 0;
            while (cursor.moveToNext()) {
                String groupName = cursor.isNull(0) ? "" : cursor.getString(0);
                ValueData value = databaseValueAt(ecu.getLiveValues(), index++);
                if (groupName.length() == 0 || value == null) {
                    continue;
                }

                ValueDataGroup group = groups.get(groupName);
                if (group == null) {
                    group = new ValueDataGroup();
                    group.setGroupName(groupName);
                    groups.put(groupName, group);
                    ecu.getLiveValuesGroups().add(group);
                }
                group.getValues().add(value);
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Value groups unreadable: " + e.getMessage());
        }

        ecu.getRoutines().clear();
        ecu.getRoutines().addAll(routinesFor(ecu.getEcuVariantId(), null));
        ecu.invalidateFilterCache();
    }

    /**
     * Loads the security keys of the ECU's variant into the ECU, by security level.
     */
    public static synchronized void getSecurityKeys(Context context, EcuData ecu) {
        if (database == null) {
            return;
        }

        try (Cursor cursor = database.query("security_keys", new String[]{"level", "key"}, "ecu_variant = ?",
                new String[]{String.valueOf(ecu.getEcuVariantId())}, null, null, null)) {
            while (cursor.moveToNext()) {
                ecu.getSecurityKeys().put(cursor.getString(0), cursor.getInt(1));
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Security keys unreadable: " + e.getMessage());
        }
    }

    /**
     * The vehicle's own CCF values as one ECU, or null when the database holds none.
     */
    public static synchronized EcuData loadCCFData(Context context) {
        if (database == null) {
            return null;
        }

        EcuData ecu = new EcuData("CCF", -1, CarDataModel.getSharedInstance());
        ArrayList<ValueData> values = valuesFor(0, KIND_CCF, ecu);
        if (values.size() == 0) {
            return null;
        }

        for (ValueData value : values) {
            value.setValueType(value.getValueType() | 0x40);
            ecu.getConfigs().add(value);
        }

        ecu.setFitted(true);
        return ecu;
    }

    /**
     * The vehicle's own routines for the car's platform; empty when the database has none.
     */
    public static synchronized ArrayList<RoutineData> loadVehicleRoutines(Context context, CarData car) {
        String platform = "";
        if (car != null && car.getVin() != null) {
            platform = car.getVin().vehiclePlatform();
        }

        return routinesFor(0, platform);
    }

    //=========================================================================================
    //
    //		Private Functions
    //
    //=========================================================================================

    /**
     * The DIDs of the assemblies of the ECU's code, hardware ones or the others.
     */
    private static ArrayList<String> didsForEcu(EcuData ecu, boolean hardware) {
        ArrayList<String> dids = new ArrayList<>();
        if (database == null || ecu.getEcuCode() == null) {
            return dids;
        }

        try (Cursor cursor = database.rawQuery("SELECT DISTINCT d.did FROM assembly_dids d JOIN assemblies a ON a.id = d.assembly_id "
                + "WHERE a.ecu_code = ? COLLATE NOCASE AND d.hardware = ? ORDER BY d.did",
                new String[]{ecu.getEcuCode().trim(), hardware ? "1" : "0"})) {
            while (cursor.moveToNext()) {
                dids.add(cursor.getString(0).trim().toUpperCase(Locale.ROOT));
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "DID lookup failed: " + e.getMessage());
        }

        return dids;
    }

    /**
     * The assemblies of the ECU's code whose identifying DIDs (only the hardware ones when
     * hardwareOnly) all equal the values read, in id order; null without a database.
     */
    private static ArrayList<Integer> matchingAssemblies(EcuData ecu, boolean hardwareOnly) {
        if (database == null || ecu.getEcuCode() == null) {
            return null;
        }

        HashMap<String, String> read = ecu.getDidNumbers() == null ? new HashMap<>() : ecu.getDidNumbers();
        HashMap<String, String> readUpper = new HashMap<>();
        for (String did : read.keySet()) {
            readUpper.put(did.trim().toUpperCase(Locale.ROOT), read.get(did) == null ? "" : read.get(did).trim());
        }

        ArrayList<Integer> candidates = new ArrayList<>();
        try (Cursor assemblies = database.query("assemblies", new String[]{"id"}, "ecu_code = ? COLLATE NOCASE",
                new String[]{ecu.getEcuCode().trim()}, null, null, "id")) {
            while (assemblies.moveToNext()) {
                int assemblyId = assemblies.getInt(0);
                boolean matches = true;
                boolean hasDid = false;

                try (Cursor dids = database.query("assembly_dids", new String[]{"did", "value"},
                        hardwareOnly ? "assembly_id = ? AND hardware = 1" : "assembly_id = ?",
                        new String[]{String.valueOf(assemblyId)}, null, null, null)) {
                    while (dids.moveToNext()) {
                        hasDid = true;
                        String value = readUpper.get(dids.getString(0).trim().toUpperCase(Locale.ROOT));
                        if (value == null || !value.equalsIgnoreCase(dids.getString(1).trim())) {
                            matches = false;
                            break;
                        }
                    }
                }

                if (matches && hasDid) {
                    candidates.add(assemblyId);
                }
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Assembly match failed: " + e.getMessage());
            return null;
        }

        return candidates;
    }

    /**
     * The values of one kind of an ECU variant, in position order, each marked as a database
     * value (a full value) of the ECU.
     */
    private static ArrayList<ValueData> valuesFor(int ecuVariant, int kind, EcuData ecu) {
        ArrayList<ValueData> values = new ArrayList<>();

        try (Cursor cursor = database.query("ecu_values",
                new String[]{"id", "position", "name", "unit", "min_value", "max_value", "decimals", "bit_shift", "bit_mask", "length", "flags"},
                "ecu_variant = ? AND kind = ?", new String[]{String.valueOf(ecuVariant), String.valueOf(kind)},
                null, null, "position")) {
            while (cursor.moveToNext()) {
                ValueData value = new ValueData(CarDataModel.getSharedInstance());
                value.setName(cursor.getString(2));
                value.setUnit(cursor.isNull(3) ? "" : cursor.getString(3));
                value.setMinValue(cursor.getInt(4));
                value.setMaxValue(cursor.getInt(5));
                value.setMaxDecimals(cursor.getInt(6));

                int flags = cursor.getInt(10);
                value.setFullValue(true);
                value.setSigned((flags & FLAG_SIGNED) != 0);
                value.setFloat((flags & FLAG_FLOAT) != 0);
                value.setLittleEndian((flags & FLAG_LITTLE_ENDIAN) != 0);
                value.setText((flags & FLAG_TEXT) != 0);

                PermaValueData perma = new PermaValueData();
                perma.setPosition(cursor.getInt(1));
                perma.setBitShift(cursor.getInt(7));
                perma.setBitMask(cursor.getInt(8));
                perma.setLv_Value_Length(cursor.getInt(9));
                value.setPermanentIdentifier(perma);

                addStates(value, cursor.getLong(0));
                value.setParentECU(ecu);
                values.add(value);
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Values unreadable: " + e.getMessage());
        }

        return values;
    }

    private static void addStates(ValueData value, long valueId) {
        try (Cursor cursor = database.query("value_states", new String[]{"min_value", "max_value", "name"}, "value_id = ?",
                new String[]{String.valueOf(valueId)}, null, null, "min_value")) {
            while (cursor.moveToNext()) {
                StateData state = new StateData();
                state.setMinValue(cursor.getInt(0));
                state.setMaxValue(cursor.getInt(1));
                state.setStateName(cursor.getString(2));
                value.getStates().add(state);
            }
        }

        // A value with states shows them (value type bit 1).
        if (value.getStates().size() > 0) {
            value.setValueType(value.getValueType() | 1);
        }
    }

    /**
     * The routines of an ECU variant; for variant 0 (the vehicle) only those of the platform (or
     * of every platform).
     */
    private static ArrayList<RoutineData> routinesFor(int ecuVariant, String platform) {
        ArrayList<RoutineData> routines = new ArrayList<>();
        if (database == null) {
            return routines;
        }

        String selection = "ecu_variant = ?";
        String[] arguments = new String[]{String.valueOf(ecuVariant)};
        if (platform != null) {
            selection = "ecu_variant = ? AND (platform IS NULL OR platform = '' OR platform = ? COLLATE NOCASE)";
            arguments = new String[]{String.valueOf(ecuVariant), platform};
        }

        try (Cursor cursor = database.query("routines",
                new String[]{"routine_id", "title", "type", "category", "routine_tool_id", "routine_call_id", "security_type", "session_level", "param"},
                selection, arguments, null, null, "routine_id")) {
            while (cursor.moveToNext()) {
                RoutineData routine = new RoutineData();
                routine.setRoutineID(cursor.getInt(0));
                routine.setTitle(cursor.getString(1));

                String type = cursor.isNull(2) ? "" : cursor.getString(2);
                if (type.equalsIgnoreCase("simple")) {
                    routine.setType(RoutineDataType.SIMPLE);
                } else if (type.equalsIgnoreCase("complex_call")) {
                    routine.setType(RoutineDataType.COMPLEX_CALL);
                } else if (type.equalsIgnoreCase("complex_task")) {
                    routine.setType(RoutineDataType.COMPLEX_TASK);
                }

                String category = cursor.isNull(3) ? "" : cursor.getString(3);
                if (category.equalsIgnoreCase("Test")) {
                    routine.setCategory(RoutineDataCategory.SERVICE);
                } else if (category.equalsIgnoreCase("Calib")) {
                    routine.setCategory(RoutineDataCategory.CALIBRATION);
                }

                routine.setRoutineToolID(cursor.getInt(4));
                routine.setRoutineCallID(cursor.getInt(5));
                routine.setSecurityType(cursor.getInt(6));
                routine.setSessionLevel(cursor.getInt(7));
                routine.setParam(cursor.getInt(8));
                routines.add(routine);
            }
        } catch (SQLiteException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Routines unreadable: " + e.getMessage());
        }

        return routines;
    }

    /**
     * Removes the database values (full values) from a value list, keeping the tool's own.
     */
    private static void removeDatabaseValues(ArrayList<ValueData> values) {
        if (values == null) {
            return;
        }

        for (int i = values.size() - 1; i >= 0; i--) {
            if (values.get(i).isFullValue()) {
                values.remove(i);
            }
        }
    }

    /**
     * The index-th database value of a list.
     */
    private static ValueData databaseValueAt(ArrayList<ValueData> values, int index) {
        int count = 0;
        for (ValueData value : values) {
            if (value.isFullValue()) {
                if (count == index) {
                    return value;
                }
                count++;
            }
        }

        return null;
    }
}
