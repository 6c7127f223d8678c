package com.valvirex.iidcontrolbase.stubs;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * STAND-IN data: the state of the BAS2 tool stand-in ({@link ToolStandIn}), for the tests and the
 * start example. It is not a recording of a real tool: every answer ToolStandIn gives is computed
 * from the fields below, and the requests that change the tool (clearing faults, writing IO and
 * CCF values, activation, suspension buttons, task queries) change them.
 *
 * <p>The defaults describe the one vehicle of the web service stand-in's data (stubs/webdata): VIN
 * starting 1XS, file versions 101/1 (firmware), 102/1 (ECUs), 103/1 (menu), 104/1 (live values and
 * IO), 105/1 (CCF); menu tree offset 0 with elements 0 to 19 shown; ECU 0 the ECM and ECU 1 the
 * TCM, numbered as in 102_1.xml, with the live values, IO and CCF values of 104_1.xml and 105_1.xml
 * in the same order (the app addresses them by their index in the ECU's lists), then the ECM
 * variant's CCF value of db/1.sql (read with pathfinder support); the key code task
 * of 106_1.xml (task queries 16/1 and 16/3); the ECM's part numbers of db/1.sql.</p>
 *
 * <p>Changing a field between requests is how a test sets the tool up (a fault that appears, a
 * tool that refuses, a VIN in the bootloader); fields are read when each answer is built.</p>
 */
@Getter
@Setter
public class ToolState {

    /**
     * VIN a tool reports while it runs its bootloader.
     */
    public static final String BOOTLOADER_VIN = " IN BOOTLOADER   ";

    //----------------------------------------------------------------
    //region The tool
    //----------------------------------------------------------------

    /**
     * Advertised Bluetooth name; the app's scan looks for names starting with "BAS2".
     */
    private String toolName = "BAS2";
    /**
     * Tool serial (16 bits, the app's devSerial).
     */
    private int devSerial = 4242;
    /**
     * Serial of the unit bound to a vehicle (the app's carSerial); 0 for a unit that has none.
     */
    private int carSerial = 0;
    private String firmwareName = "BAS2 1.0";
    /**
     * API version of the tool's protocol (answer to the 0x01/0x08 query).
     */
    private int apiVersion = 1;
    /**
     * Features the tool's firmware was built with (answer to the 0x01/0x08 query, the app's
     * DeviceData compiled features): 1 debug log, 2 licence module, 4 three-byte live value
     * timer, 8 pathfinder support (ECU assemblies and routines from the definition database, for
     * vehicles from 2017), 0x10 online tool flags. None by default.
     */
    private int compiledFeatures = 0;
    /**
     * Oldest protocol version of the app the tool works with: an info query announcing a lower
     * one gets the "app too old" fail flag (0x08).
     */
    private int minimumAppApi = 1;
    /**
     * Tool state flags of the info answer (bit 0 VIN lock, bits 3-5 boot state, 0 when booted).
     */
    private int toolStateFlags = 0;
    /**
     * Tool fail flags of the info answer (1 MS CAN, 2 HS CAN, 4 vehicle not supported).
     */
    private int toolFailFlags = 0;
    /**
     * Platform id the tool reports with its mode.
     */
    private int platformId = 1;
    /**
     * True when the tool reports itself held in its mode (a locked logging tool).
     */
    private boolean modeLocked = false;
    //endregion

    //----------------------------------------------------------------
    //region Activation
    //----------------------------------------------------------------

    /**
     * The 10-character code the tool shows for its activation.
     */
    private String activationCode = "BAS2K7Q4M9";
    /**
     * Activation attempts left.
     */
    private int unlocksLeft = 3;
    private boolean activated = false;
    /**
     * The unlock code this tool accepts, as the maker issued it for this unit; null (the default)
     * when no code was issued, so every unlock attempt is refused.
     */
    private Integer acceptedUnlockCode = null;
    //endregion

    //----------------------------------------------------------------
    //region Vehicle and definition files
    //----------------------------------------------------------------

    private String vin = "1XSAB12C9RA123456";
    private int firmFileId = 101;
    private int firmBuildId = 1;
    private int ecuFileId = 102;
    private int ecuBuildId = 1;
    private int menuFileId = 103;
    private int menuBuildId = 1;
    private int lvFileId = 104;
    private int lvBuildId = 1;
    private int ccfFileId = 105;
    private int ccfBuildId = 1;
    /**
     * Id of the menu's first element (GAP 0x10/0x0a).
     */
    private int menuTreeOffset = 0;
    /**
     * Number of menu elements the tool reports on, and which are shown (all by default).
     */
    private int menuElementCount = 20;
    private boolean[] menuShown = filled(20);
    //endregion

    //----------------------------------------------------------------
    //region ECUs, values, faults
    //----------------------------------------------------------------

    /**
     * The ECUs in the tool's order; an ECU's place is its id.
     */
    private final List<Ecu> ecus = new ArrayList<>();
    /**
     * Values the tool streams on its own (dashboard, IO and suspension modes), in the order of the
     * live value file's hardlv elements (0 speed, 1 engine speed, 2 coolant, 3 battery voltage).
     */
    private final List<LiveValue> hardValues = new ArrayList<>();
    /**
     * The vehicle's central configuration, read with the CCF queries 0x0E/0x06 and 0x0E/0x07 and
     * written a byte at a time (0x0E/0x05).
     */
    private byte[] ccfBlock = new byte[]{1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    //endregion

    //----------------------------------------------------------------
    //region Tasks, routines, suspension
    //----------------------------------------------------------------

    /**
     * Tool task id (the menu element's child) to the index of the task in the task file, for the
     * tasks that run on the phone's screen (user tasks).
     */
    private final Map<Integer, Integer> userTasks = new LinkedHashMap<>();
    /**
     * Result of the tool's own tasks by task id; a task not listed succeeds.
     */
    private final Map<Integer, Boolean> taskResults = new LinkedHashMap<>();
    /**
     * Result of the routines by their tool or call id; a routine not listed succeeds.
     */
    private final Map<Integer, Boolean> routineResults = new LinkedHashMap<>();
    /**
     * The keypad code the key code task reads (16/1) and writes (16/3).
     */
    private int keyCode = 1234;
    /**
     * The key code task's queries as the task file names them: type, subtype of the query, then
     * type, subtype of the answer it waits for (106_1.xml: "16 1 16 2" reads, "16 3 16 4"
     * writes).
     */
    private int[] keyCodeRead = new int[]{0x10, 0x01, 0x10, 0x1A};
    private int[] keyCodeWrite = new int[]{0x10, 0x03, 0x10, 0x1A};
    /**
     * Ignition on (suspension and the dashboard report it).
     */
    private boolean ignitionOn = true;
    /**
     * Suspension compressor cooling down.
     */
    private boolean suspensionCooling = false;
    /**
     * Suspension level: 1 off-road, 2 standard, 3 access, 4 bump.
     */
    private int suspensionLevel = 2;
    /**
     * Height of each wheel (A front left, B front right, C rear left, D rear right) in mm from the
     * standard level.
     */
    private final int[] wheelHeights = new int[]{0, 0, 0, 0};
    //endregion

    //----------------------------------------------------------------
    //region Odds and ends the app writes
    //----------------------------------------------------------------

    /**
     * Tool flags the app sent (code to value).
     */
    private final Map<String, String> toolFlags = new LinkedHashMap<>();
    /**
     * Licence versions by index; none is held by default.
     */
    private final Map<Integer, Integer> licenceVersions = new LinkedHashMap<>();
    /**
     * Blocks written to the tool's storage, by file type, in order.
     */
    private final Map<Integer, List<byte[]>> storedBlocks = new LinkedHashMap<>();
    private boolean autoLogging = false;
    private boolean debugMode = false;
    //endregion

    /**
     * The default tool: the vehicle described in the class comment.
     */
    public ToolState() {
        Ecu ecm = new Ecu("Engine", true);
        ecm.getLiveValues().add(new LiveValue("Engine speed", 800, 150, 4000));
        ecm.getLiveValues().add(new LiveValue("Coolant temperature", 88, 2, 20000));
        ecm.getLiveValues().add(new LiveValue("Battery voltage", 138, 2, 7000));
        ecm.getIoValues().add(new IoValue("Cooling fan", 0, 1, 1, 0));
        ecm.getCcfValues().add(new CcfValue("Tire size", 1));
        ecm.getCcfValues().add(new CcfValue("Axle ratio", 0));
        ecm.getCcfValues().add(new CcfValue("Idle speed offset", 0).withPathfinder());
        // Records read by position (values of the database's ECM variant): throttle and intake air
        ecm.getRecords().put(10, new LiveValue("Throttle position", 12, 10, 3000).withLength(1));
        ecm.getRecords().put(11, new LiveValue("Intake air temperature", 65, 1, 30000).withLength(1));
        ecm.getDids().put(0xF112, "68000001AA");
        ecm.getDids().put(0xF191, "68000002AA");
        ecm.getDids().put(0xF188, "68000003AA");
        ecm.getFaults().add(new Fault("P0128", 0x2F, "Coolant thermostat below regulating temperature", 12840));
        ecm.getFaults().add(new Fault("P0562", 0x08, "System voltage low", 12911));
        ecus.add(ecm);

        Ecu tcm = new Ecu("Transmission", true);
        tcm.getLiveValues().add(new LiveValue("Gear", 3, 0, 0));
        tcm.getLiveValues().add(new LiveValue("Transmission temperature", 80, 3, 25000));
        tcm.getLiveValues().add(new LiveValue("Wheel speed", 60, 10, 5000).withChannels(4));
        tcm.getCcfValues().add(new CcfValue("Tow mode", 0));
        tcm.getFaults().add(new Fault("P0700", 0x28, "Transmission control system malfunction", 12911));
        ecus.add(tcm);

        hardValues.add(new LiveValue("Vehicle speed", 60, 20, 10000));
        hardValues.add(new LiveValue("Engine speed", 1800, 400, 8000));
        hardValues.add(new LiveValue("Coolant temperature", 88, 2, 20000));
        hardValues.add(new LiveValue("Battery voltage", 138, 2, 7000));

        userTasks.put(1, 0);
    }

    /**
     * The ECU with the tool's id, or null.
     */
    public Ecu ecu(int id) {
        return id >= 0 && id < ecus.size() ? ecus.get(id) : null;
    }

    /**
     * Sets which menu elements are shown, from the tree offset on: element i is shown when
     * shown[i] is true.
     */
    public void setMenuShown(boolean[] shown) {
        this.menuShown = shown.clone();
        this.menuElementCount = shown.length;
    }

    /**
     * Number of faults held by every ECU together.
     */
    public int faultCount() {
        int count = 0;
        for (Ecu ecu : ecus) {
            count += ecu.getFaults().size();
        }
        return count;
    }

    private static boolean[] filled(int count) {
        boolean[] shown = new boolean[count];
        Arrays.fill(shown, true);
        return shown;
    }

    /**
     * One ECU of the vehicle as the tool sees it.
     */
    @Getter
    @Setter
    public static class Ecu {
        private String name;
        /**
         * Fitted to this vehicle (answers on the bus).
         */
        private boolean fitted;
        /**
         * Live values by the index the app selects them with (the ECU's live value list).
         */
        private final List<LiveValue> liveValues = new ArrayList<>();
        /**
         * Records read by position (2-byte position of the selection), sent as raw big-endian
         * bytes of their length.
         */
        private final Map<Integer, LiveValue> records = new LinkedHashMap<>();
        /**
         * Control outputs by their index in the ECU's IO list.
         */
        private final List<IoValue> ioValues = new ArrayList<>();
        /**
         * Configuration values by their index in the ECU's CCF list.
         */
        private final List<CcfValue> ccfValues = new ArrayList<>();
        /**
         * Stored fault codes; clearing the ECU empties the list.
         */
        private final List<Fault> faults = new ArrayList<>();
        /**
         * Data identifiers the ECU answers (ISO 14229 ReadDataByIdentifier), as text.
         */
        private final Map<Integer, String> dids = new LinkedHashMap<>();

        public Ecu(String name, boolean fitted) {
            this.name = name;
            this.fitted = fitted;
        }
    }

    /**
     * A reading that moves over time: base + amplitude * sin(2 pi t / period), with t the
     * Android clock (SystemClock.uptimeMillis, which Robolectric's clock drives). A period of 0
     * (or amplitude 0) is a constant; set base to change it.
     */
    @Getter
    @Setter
    public static class LiveValue {
        private String name;
        private int base;
        private int amplitude;
        private int periodMs;
        /**
         * Bytes of the raw record, for values read by position.
         */
        private int length = 4;
        /**
         * Readings sent at once: 1, or 4 for a value of the four wheels (front left, front
         * right, rear left, rear right; each the reading plus its place, 0 to 3).
         */
        private int channels = 1;

        public LiveValue(String name, int base, int amplitude, int periodMs) {
            this.name = name;
            this.base = base;
            this.amplitude = amplitude;
            this.periodMs = periodMs;
        }

        LiveValue withLength(int length) {
            this.length = length;
            return this;
        }

        LiveValue withChannels(int channels) {
            this.channels = channels;
            return this;
        }

        /**
         * The reading now.
         */
        public int valueNow() {
            if (periodMs <= 0 || amplitude == 0) {
                return base;
            }
            double phase = 2 * Math.PI * (SystemClock.uptimeMillis() % periodMs) / periodMs;
            return base + (int) Math.round(amplitude * Math.sin(phase));
        }
    }

    /**
     * A control output: its range and the value it is driven to (the app's last write).
     */
    @Getter
    @Setter
    public static class IoValue {
        private String name;
        private int min;
        private int max;
        private int interval;
        private int value;

        public IoValue(String name, int min, int max, int interval, int value) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.interval = interval;
            this.value = value;
        }
    }

    /**
     * A configuration value of an ECU: its setting, changed by the app's writes.
     */
    @Getter
    @Setter
    public static class CcfValue {
        private String name;
        private int value;
        /**
         * A value of the database's ECU variant (db/1.sql), after those of the CCF file: read
         * only by a tool with pathfinder support (compiled feature 8), as the app then lists it.
         */
        private boolean pathfinder;

        public CcfValue(String name, int value) {
            this.name = name;
            this.value = value;
        }

        CcfValue withPathfinder() {
            this.pathfinder = true;
            return this;
        }
    }

    /**
     * A stored fault code: code, status byte, text and the odometer (km) when it was set.
     */
    @Getter
    @Setter
    public static class Fault {
        private String code;
        private int status;
        private String text;
        private int km;

        public Fault(String code, int status, String text, int km) {
            this.code = code;
            this.status = status;
            this.text = text;
            this.km = km;
        }

        /**
         * The fault's name as the tool sends it: "CODE (SS) text", SS the status in hex.
         */
        public String wireName() {
            return String.format("%s (%02X) %s", code, status & 0xFF, text);
        }

        byte[] wireBytes() {
            return wireName().getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
