package com.valvirex.iidcontrolbase.sms;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One SMS command listed by SMSSenderTableView. A subclass supplies the values the user may pick
 * (input) and the text sent for the picked value (output).
 * <p>
 * interval tells the table how to ask for the value: 0 with no input sends the command at once,
 * -1 asks for a typed number, and any other value opens a wheel with the input values.
 */
public abstract class SMSCommand {
    /**
     * Name shown in the command list.
     */
    public String name = "";
    /**
     * Step between two values of the default input; see the class description for 0 and -1.
     */
    public int interval = 0;
    /**
     * Smallest value of the default input.
     */
    public int minValue = 0;
    /**
     * Largest value of the default input.
     */
    public int maxValue = 0;

    /**
     * Returns the values offered to the user, or null when the command takes none.
     */
    public abstract ArrayList<String> input();

    /**
     * Returns the SMS text for the value the user entered.
     */
    public abstract String output(String userEnteredData);

    /**
     * Builds the values from minValue to maxValue in steps of interval; for example 1, 1 and 60
     * give "1" to "60". A step below 1 gives no values.
     */
    protected ArrayList<String> createDefaultInput() {
        ArrayList<String> values = new ArrayList<>();
        if (interval < 1) {
            return values;
        }
        for (int value = minValue; value <= maxValue; value += interval) {
            values.add(String.format(Locale.CANADA, "%d", value));
        }
        return values;
    }
}
