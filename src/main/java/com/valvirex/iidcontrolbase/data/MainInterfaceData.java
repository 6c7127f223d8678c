package com.valvirex.iidcontrolbase.data;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.Locale;

/**
 * A class used to store data for the main interface
 */

public class MainInterfaceData {

    private String currentLine1;
    private String currentLine2;
    private String currentLine3;

    private String currentLeftLine;
    private String currentRightLine;
    private String currentMiddleLine;

    private String currentStatusLeftLine;
    private String currentStatusRightLine;

    private String buttonString;
    private int textAlignment;

    /**
     * These counters count calls to updateTimedData, not time. Each label and the main lines
     * expire after currentIntervalLapse calls.
     */
    private int interval;
    private int intervalFaults;
    private int intervalLeftLabel;
    private int intervalRightLabel;
    private boolean rightLabelOverloaded;
    private int currentIntervalLapse;
    /**
     * Advanced by updateStatus every 100 ms and compared against currentStatusLapse.
     */
    private int currentLeftStatusInterval;
    private int currentRightStatusInterval;
    private int currentStatusLapse;

    private int ignitionValue;
    private float voltageValue;

    private boolean canUpdate;
    private boolean doingTask;

    private String tempLine1;
    private String tempLine2;
    private String tempLine3;

    // Objects used to update the status readouts
    private Handler statusUpdate;
    /**
     * Assigned at declaration, before the constructor body runs, so it is non-null when the
     * constructor first posts it.
     */
    private Runnable statusRunnable = this::updateStatus;

    /**
     * Initializes the display lines and the status update mechanism
     */
    public MainInterfaceData() {

        tempLine1 = "";
        tempLine2 = "";
        tempLine3 = "";

        currentLine1 = "";
        currentLine2 = "";
        currentLine3 = "";

        currentLeftLine = "";
        currentRightLine = "";
        currentMiddleLine = "";

        // Initialize the title text
        buttonString = String.format("%s - Not Connected", GlobalFunctions.customSettings.TOOLNAME());

        // Initialize the text aligment
        textAlignment = Gravity.CENTER;

        interval = 0;
        intervalFaults = 0;
        intervalLeftLabel = 0;
        intervalRightLabel = 0;

        // 250 calls of updateTimedData before a label clears or the main lines refresh.
        currentIntervalLapse = 250;
        currentLeftStatusInterval = 0;
        currentRightStatusInterval = 0;
        // 30 status ticks of 100 ms. A status line is blanked on the 31st tick, about 3.1 s after
        // its counter was last reset.
        currentStatusLapse = 30;

        currentStatusLeftLine = "";
        currentStatusRightLine = "";

        // Objects used to delay the status updates
        statusUpdate = new Handler();

        // Kick off the status update cycle
        updateStatus();

        // By default we can update
        canUpdate = true;

        // By default we are not doing tasks
        doingTask = false;
    }

    /**
     * Gets the current for the current line 1
     */
    public String getCurrentLine1() {
        return currentLine1;
    }

    /**
     * Sets the value for the current line 1
     *
     * @param currentLine1 - The new value for the current line 1
     */
    public void setCurrentLine1(String currentLine1) {
        this.currentLine1 = currentLine1;
    }

    /**
     * Gets the current for the current line 2
     */
    public String getCurrentLine2() {
        return currentLine2;
    }

    /**
     * Sets the value for the current line 2
     *
     * @param currentLine2 - The new value for the current line 2
     */
    public void setCurrentLine2(String currentLine2) {
        this.currentLine2 = currentLine2;
    }

    /**
     * Gets the current for the current line 3
     */
    public String getCurrentLine3() {
        return currentLine3;
    }

    /**
     * Sets the value for the current line 3
     *
     * @param currentLine3 - The new value for the current line 3
     */
    public void setCurrentLine3(String currentLine3) {
        this.currentLine3 = currentLine3;
    }

    /**
     * Gets the current value for the current left line
     */
    public String getCurrentLeftLine() {
        return currentLeftLine;
    }

    /**
     * Sets the value for the current left line
     *
     * @param currentLeftLine - The new value for the current left line
     */
    public void setCurrentLeftLine(String currentLeftLine) {
        this.currentLeftLine = currentLeftLine;
    }

    /**
     * Gets the current value for the current right line
     */
    public String getCurrentRightLine() {
        return currentRightLine;
    }

    /**
     * Sets the value for the current right line
     *
     * @param currentRightLine - The new value for the current right line
     */
    public void setCurrentRightLine(String currentRightLine) {
        this.currentRightLine = currentRightLine;
    }

    /**
     * Gets the current value for the current middle line
     */
    public String getCurrentMiddleLine() {
        return currentMiddleLine;
    }

    /**
     * Sets the value for the current left status interval
     *
     * @param currentLeftStatusInterval - The new value for the current left status interval
     */
    public void setCurrentLeftStatusInterval(int currentLeftStatusInterval) {
        // Setting 0 restarts the left status timeout, giving new status text the full 30 ticks.
        this.currentLeftStatusInterval = currentLeftStatusInterval;
    }

    /**
     * Sets the value for the current right status interval
     *
     * @param currentRightStatusInterval - The new value for the current right status interval
     */
    public void setCurrentRightStatusInterval(int currentRightStatusInterval) {
        this.currentRightStatusInterval = currentRightStatusInterval;
    }

    /**
     * Sets the value for the current middle line
     *
     * @param currentMiddleLine - The new value for the current middle line
     */
    public void setCurrentMiddleLine(String currentMiddleLine) {
        this.currentMiddleLine = currentMiddleLine;
    }

    /**
     * Gets the current status left line
     */
    public String getCurrentStatusLeftLine() {
        return currentStatusLeftLine;
    }

    /**
     * Sets the value for the current status left line
     *
     * @param currentStatusLeftLine - The new value for the current status left line
     */
    public void setCurrentStatusLeftLine(String currentStatusLeftLine) {
        this.currentStatusLeftLine = currentStatusLeftLine;
    }

    /**
     * Gets the current status right line
     */
    public String getCurrentStatusRightLine() {
        return currentStatusRightLine;
    }

    /**
     * Sets the value for the current status right line
     *
     * @param currentStatusRightLine - The new value for the current status right line
     */
    public void setCurrentStatusRightLine(String currentStatusRightLine) {
        this.currentStatusRightLine = currentStatusRightLine;
    }

    /**
     * Returns the button string
     */
    public String getButtonString() {
        return buttonString;
    }

    /**
     * Sets the value for the button string
     *
     * @param buttonString - The value for the button string
     */
    public void setButtonString(String buttonString) {
        this.buttonString = buttonString;
    }

    /**
     * Gets the current text alignment value
     */
    public int getTextAlignment() {
        return textAlignment;
    }

    /**
     * Sets the new value for text alignment
     *
     * @param textAlignment - The new value for text alignment
     */
    public void setTextAlignment(int textAlignment) {
        this.textAlignment = textAlignment;
    }

    /**
     * Gets the current value for the interval
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Sets the value for the interval
     *
     * @param interval - The value for the interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Gets the current value for the interval faults
     */
    public int getIntervalFaults() {
        return intervalFaults;
    }

    /**
     * Sets the value for the interval faults
     *
     * @param intervalFaults - The value for the interval faults
     */
    public void setIntervalFaults(int intervalFaults) {
        this.intervalFaults = intervalFaults;
    }

    /**
     * Gets the current interval for the left label
     */
    public int getIntervalLeftLabel() {
        return intervalLeftLabel;
    }

    /**
     * Sets the new value for the interval left label
     *
     * @param intervalLeftLabel - The new value for the interval left label
     */
    public void setIntervalLeftLabel(int intervalLeftLabel) {
        this.intervalLeftLabel = intervalLeftLabel;
    }

    /**
     * Gets the current interval for the right label
     */
    public int getIntervalRightLabel() {
        return intervalRightLabel;
    }

    /**
     * Sets the value for the interval right label
     *
     * @param intervalRightLabel - The new value for the interval right label
     */
    public void setIntervalRightLabel(int intervalRightLabel) {
        this.intervalRightLabel = intervalRightLabel;
    }

    /**
     * True once the right label shows the voltage; the tool's own right label text is then
     * ignored.
     */
    public boolean isRightLabelOverloaded() {
        return rightLabelOverloaded;
    }

    public void setRightLabelOverloaded(boolean rightLabelOverloaded) {
        this.rightLabelOverloaded = rightLabelOverloaded;
    }

    /**
     * Gets the current interval lapse
     */
    public int getCurrentIntervalLapse() {
        return currentIntervalLapse;
    }

    /**
     * Sets the new value for the current interval lapse
     *
     * @param currentIntervalLapse - The new value for the current interval lapse
     */
    public void setCurrentIntervalLapse(int currentIntervalLapse) {
        this.currentIntervalLapse = currentIntervalLapse;
    }

    /**
     * Gets the current ignition value
     */
    public int getIgnitionValue() {
        return ignitionValue;
    }

    /**
     * Sets the value for the ignition value
     *
     * @param ignitionValue - The new value for the ignition value
     */
    public void setIgnitionValue(int ignitionValue) {
        this.ignitionValue = ignitionValue;
    }

    /**
     * Gets the current voltage value
     */
    public float getVoltageValue() {
        return voltageValue;
    }

    /**
     * Sets a new value for the voltage value
     *
     * @param voltageValue - The new value for the voltage value
     */
    public void setVoltageValue(float voltageValue) {
        this.voltageValue = voltageValue;
    }

    /**
     * Checks if we are doing an activity
     */
    public boolean isDoingTask() {
        return doingTask;
    }

    /**
     * Sets the new value for the doing task
     *
     * @param doingTask - The new value for doing a task
     */
    public void setDoingTask(boolean doingTask) {
        // Both buffers are cleared on every call, whether a task starts or ends, so no text from
        // before the change is shown.
        this.doingTask = doingTask;

        // Cleanup temp lines
        tempLine1 = "";
        tempLine2 = "";
        tempLine3 = "";

        // Cleanup current lines
        currentLine1 = "";
        currentLine2 = "";
        currentLine3 = "";
    }

    // Public - Methods

    /**
     * Cleans up any objects tied to this class
     */
    public void cleanUp() {
        // Removes the pending status callback. Without this call the Handler keeps reposting and
        // holds a reference to this object.
        if (statusUpdate != null) {
            if (statusRunnable != null) {
                statusUpdate.removeCallbacks(statusRunnable);
            }
        }
    }

    /**
     * Sets the connected text
     *
     * @param connected - Whether we are connected or not
     */
    public void setConnectedText(boolean connected) {
        // Connected text is start-aligned and disconnected text is centered.
        if (connected) {
            buttonString = String.format("%s - Connected", GlobalFunctions.customSettings.TOOLNAME());
            textAlignment = Gravity.START;
        }
        else {
            buttonString = String.format("%s - Not Connected", GlobalFunctions.customSettings.TOOLNAME());
            textAlignment = Gravity.CENTER;
        }
    }

    /**
     * Sets the disconnected text
     */
    public void setDisconnectText() {
        // Leaves buttonString and the main lines untouched. Only the left, right and status lines
        // are blanked.
        currentLeftLine = "";
        currentRightLine = "";
        currentStatusLeftLine = "";
        currentStatusRightLine = "";
    }

    /**
     * Sets the scanning text
     *
     * @param connected - Whether we are connected or not
     */
    public void setScanText(boolean connected) {
        // The title is kept while connected. Resetting interval restarts the lapse count for the
        // main lines.
        if (!connected) {
            buttonString = "";
        }

        currentLine1 = "";
        currentLine2 = "";
        currentLine3 = "";
        interval = 0;
    }

    /**
     * Writes a line using the requested parameters
     *
     * @param line - The line to write to
     * @param test - The text to write
     * @param index - How many characters to write
     * @param log - Whether we want to log the debug this writes
     */
    public void writeLine(String test, int index, int line, boolean log) {

        if (line == 1) {

            // Index 0 skips substring, so test may be null then. Otherwise index must lie within
            // 0..test.length() or substring throws.
            if (index == 0) {
                tempLine1 = "";
            }
            else {
                tempLine1 = test.substring(0, index);
            }
            if (log) {
                BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine1);
            }
        } else if (line == 2) {

            if (index == 0) {
                tempLine2 = "";
            }
            else {
                tempLine2 = test.substring(0, index);
            }
            if (log) {
                BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine2);
            }
        } else if (line == 3) {

            if (index == 0) {
                tempLine3 = "";
            }
            else {
                tempLine3 = test.substring(0, index);
            }
            if (log) {
                BluetoothControlModel.getSharedInstance().appendDebugLog(tempLine3);
            }
        } else if (line == 4) {

            if (index == 0) {
                currentLeftLine = "";
            }
            else {
                currentLeftLine = test.substring(0, index);
            }
            // Restarting the label counter gives new text the full lapse before updateTimedData
            // blanks it.
            intervalLeftLabel = 0;
        } else if (line == 5) {

            if (index == 0) {
                currentRightLine = "";
            }
            else {
                currentRightLine = test.substring(0, index);
            }
            intervalRightLabel = 0;
        }
    }

    /**
     * Updates the left and right status lines and schedules the next update
     */
    public void updateStatus() {

        // Counters return to 0 once they pass the lapse, so they never exceed currentStatusLapse +
        // 1.
        currentLeftStatusInterval++;
        currentRightStatusInterval++;

        if (currentLeftStatusInterval > currentStatusLapse) {
            currentStatusLeftLine = "";
            currentLeftStatusInterval = 0;
        }

        if (currentRightStatusInterval > currentStatusLapse) {
            currentStatusRightLine = "";
            currentRightStatusInterval = 0;
        }

        Log.d("TEST", String.format(Locale.CANADA, "%d %d", currentLeftStatusInterval, currentRightStatusInterval));

        // Each call schedules the next, so calling updateStatus again from outside starts a second
        // parallel loop. Only cleanUp removes the pending callbacks.
        statusUpdate.postDelayed(statusRunnable, 100);
    }

    /**
     * Clears only the top status display
     */
    public void clearTopDisplay() {
        currentStatusLeftLine = "";
        currentStatusRightLine = "";
    }

    /**
     * Clears the main display
     */
    public void clearDisplay() {
        currentLine1 = "";
        currentLine2 = "";
        currentLine3 = "";

        tempLine1 = "";
        tempLine2 = "";
        tempLine3 = "";

        // Setting canUpdate makes the next updateTimedData copy the cleared buffers, which blanks
        // the shown lines and resets interval.
        canUpdate = true;
    }

    /**
     * Refreshes the display
     */
    public void refreshDisplay() {
        // The next updateTimedData copies whatever the temp lines hold, regardless of interval.
        canUpdate = true;
    }

    /**
     * Updates the timed data
     */
    public void updateTimedData() {

        interval++;

        intervalLeftLabel++;
        intervalRightLabel++;

        // With a lapse of 250, a label is blanked on the 251st call after its last write.
        if (intervalLeftLabel > currentIntervalLapse) {
            currentLeftLine = "";
            intervalLeftLabel = 0;
        }
        if (intervalRightLabel > currentIntervalLapse) {
            currentRightLine = "";
            intervalRightLabel = 0;
        }

        // While a task runs, the lapse never forces a copy. Only clearDisplay, refreshDisplay or
        // an already-set canUpdate publish the temp lines then.
        if (!doingTask) {
            if (interval >= currentIntervalLapse) {
                // When connected, the temp lines are blanked so the main lines clear once the
                // lapse passes. When not connected, the last written text is published again.
                if (BluetoothControlModel.getSharedInstance().isConnected()) {
                    tempLine1 = "";
                    tempLine2 = "";
                    tempLine3 = "";
                }
                canUpdate = true;
            }
        }

        // The counter advances only while fault data is ready and stops at currentIntervalLapse.
        // The middle line is therefore blanked once, and again only after setIntervalFaults lowers
        // the counter.
        if (CarDataModel.getSharedInstance().isFaultReady()) {
            if (intervalFaults < currentIntervalLapse) {
                intervalFaults++;
                if (intervalFaults >= currentIntervalLapse) {
                    currentMiddleLine = "";
                }
            }
        }

        // Publishing restarts interval at 0 and drops canUpdate, so the temp lines are copied at
        // most once per lapse unless something sets canUpdate again.
        if (canUpdate) {
            interval = 0;
            currentLine1 = tempLine1;
            currentLine2 = tempLine2;
            currentLine3 = tempLine3;
            canUpdate = false;
        }
    }
}
