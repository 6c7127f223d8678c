/*
 * Shows the stored events for one vehicle as an expandable list, where every event is a bold name
 * row with a detail row under it: its first result, an optional second result in the preferred
 * speed unit, and its date. onCreateView settles the VIN, either given or taken from the connected
 * device, and reads "<VIN>_Events.plist" into elements and a full copy, elementsCopy. It then
 * flags events whose attached log is still saved and builds the list, toolbar and sort title.
 * Tapping a detail row selects that event and shows the toolbar: Delete rewrites the events file,
 * and Open Log, shown only when a log exists, loads that log and opens LVDisplayFragment. The Sort
 * and Filter buttons share filteredElements with EventFilterSettings before switching screens, and
 * onResume trims elements to that list on return.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment holding the event list state; it implements WebDataListener, but its notifyWeb does no
 * work.
 */
public class LVEventViewController extends BaseFragment implements WebDataListener {

    /**
     * Static, so every instance shares the VIN list set through setVinArray; onBackPressed reads
     * its length to decide where Back goes.
     */
    private static CarData[] vinArray;
    /**
     * Raw records read from the events file; a delete clears and refills it before it is written
     * back, so it mirrors what was last saved.
     */
    private ArrayList<SerializableData> tempArray;
    private ToolBarView tab;
    private CustomExpandableListView table;

    private GroupAdapter adapter;
    /**
     * Events shown when no filter is set; the Sort and Filter buttons refill it from elementsCopy,
     * and removeFilteredEvents trims it to the filtered events on resume.
     */
    private ArrayList<EventData> elements;
    /**
     * All loaded events minus deletions; used to restore elements before sorting or filtering, and
     * as the source for rewriting the file while a filter is active.
     */
    private ArrayList<EventData> elementsCopy;
    private Button deleteButton;
    private Button openLogButton;
    /**
     * Group position of the tapped event, or -1 when nothing is selected; reset to -1 after every
     * delete.
     */
    private int selectedIndex = -1;
    private TextView noEvent;

    /* Filtering members */
    private ArrayList<EventData> filteredElements = null;
    /**
     * Created once in onCreateView and kept across returns; its getFilteredEvents list is the same
     * object stored in filteredElements, so changes made by the sort and filter screens are seen
     * here.
     */
    private EventFilterSettings filterSettings = null;
    /**
     * Distinct event names, in the order first seen in the file, handed to EventFilterSettings.
     */
    private ArrayList<String> existingTypes;

    /**
     * Saved log whose file name matches the selected event's attached log, or null when none
     * matches; Open Log uses it.
     */
    private LVLogData currentLog = null;
    private EventData currentEvent = null;
    /**
     * Set by deletes and by removeFilteredEvents; after a prune it holds whether the last examined
     * event was removed.
     */
    private boolean isDeleting = false;
    /**
     * Set only by a delete made with no filter active.
     */
    private boolean deletingEvent = false;

    /**
     * Fills the shared static array; it must be set before Back is pressed from a sort or filter
     * screen with no connected VIN, because onBackPressed reads its length there.
     */
    public void setVinArray(CarData[] cars) {
        vinArray = cars;
    }

    /**
     * Attached log name of the selected event, used for the saved-log lookup and in the Open Log
     * log message.
     */
    private String logName = "";
    private CarData selectedVin = null;

    /**
     * Call before the view is built; onCreateView then uses this car instead of the connected
     * device's car.
     */
    public void setSelectedVin(CarData vin) {
        selectedVin = vin;
    }

    /**
     * Builds the screen and loads the events. The VIN must be settled before createDeleteButton,
     * which captures the file name, and before the file is read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setBaseActivity((BaseActivity) getActivity());

        setViewName(getResources().getString(R.string.event_string));

        // Filter sits on the left and Sort on the right of the fragment's top bar.
        setLeftButton(createFilterButton());
        setRightButton(createSortButton());

        // Hidden at first; getGroupCount shows it and hides the table when the active list is
        // empty.
        noEvent = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.no_event), LabelStyle.LARGE_CENTERED);
        noEvent.setVisibility(View.GONE);
        elements = new ArrayList<>();
        elementsCopy = new ArrayList<>();
        existingTypes = new ArrayList<>();

        LinearLayout root = GlobalFunctions.createVerticalLayout(getBaseActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new GroupAdapter(getBaseActivity());
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        // The toolbar holding Delete and Open Log stays hidden until an event is tapped.
        tab.setVisibility(View.GONE);
        table = GlobalFunctions.createExpandableListView(getBaseActivity());

        //retrieving the events

        //if no VIN was selected yet
        if (selectedVin == null) {
            //get the selected device
            DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            //get the VIN if the device exists
            if (device != null && device.getCar().getUnalteredVin() != null) {
                //set as the current VIN
                selectedVin = device.getCar();
            }
        }

        // The delete button writes to the file of the VIN, so it is made once the VIN is known.
        createDeleteButton();
        // Open Log is built whether or not a VIN is known.
        createOpenLogButton();

        if (selectedVin != null) {
            // For a VIN of ABC the file read is "ABC_Events.plist", and every stored record is
            // read as EventData.
            tempArray = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile((selectedVin.getUnalteredVin() + "_Events.plist")), new EventData());
        }
        // With no VIN, or nothing read from the file, the list starts empty and the rest of the
        // setup works on zero events.
        if (tempArray == null) {
            tempArray = new ArrayList<>();
        }
        for (SerializableData data : tempArray) {
            elements.add((EventData) data);
        }

        // elementsCopy holds the same event objects, not clones, so removing an event from one
        // list needs a matching remove on the other.
        elementsCopy.addAll(elements);
        if (elements == null) {
            elements = new ArrayList<>();
        }

        //get the names of all the different eventdata present in the array
        for (int i = 0; i < elements.size(); i++) {
            // A name shared by several events is kept once; contains is a linear scan, so this
            // grows quadratically with the event count.
            if (!existingTypes.contains(elements.get(i).getName())) {
                existingTypes.add(elements.get(i).getName());
            }
        }

        table.setGroupIndicator(null);

        // Flags every event in the active list for whether its attached log is among the saved
        // logs; the tap handler reads the flag to show or hide Open Log.
        if (filteredElements == null) {
            checkDeletedLog(elements);
        } else {
            checkDeletedLog(filteredElements);
        }

        //setting the different listeners
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The group position indexes whichever list is active: filteredElements when a
                // filter is set, elements otherwise.
                selectedIndex = groupPosition;
                if (filteredElements == null) {
                    currentEvent = elements.get(selectedIndex);
                } else {
                    currentEvent = filteredElements.get(selectedIndex);
                }

                // Clears the live values chosen in the shared model before a new event is picked.
                CarDataModel.getSharedInstance().getSelectedLiveValues().clear();

                if (selectedIndex != -1) {

                    tab.setVisibility(View.VISIBLE);

                    if (filteredElements == null) {
                        // Open Log shows only for events whose logExists flag was set by
                        // checkDeletedLog.
                        if (elements.get(groupPosition).getLogExists()) {
                            openLogButton.setVisibility(View.VISIBLE);
                        } else {
                            openLogButton.setVisibility(View.GONE);
                        }
                    } else {
                        if (filteredElements.get(groupPosition).getLogExists()) {
                            openLogButton.setVisibility(View.VISIBLE);
                        } else {
                            openLogButton.setVisibility(View.GONE);
                        }
                    }

                } else {
                    openLogButton.setVisibility(View.GONE);
                }
                table.update();

                if (selectedIndex != -1) {
                    if (filteredElements != null) {
                        logName = filteredElements.get(selectedIndex).getAttachedLog();
                    } else {
                        logName = elements.get(selectedIndex).getAttachedLog();
                    }

                    currentLog = null;
                    // Compares every saved log's file name to logName, ignoring case; if several
                    // match the last one wins, and if none match currentLog stays null.
                    for (int i = 0; i < CarDataModel.getSharedInstance().getSavedLogs().size(); i++) {
                        if (CarDataModel.getSharedInstance().getSavedLogs().get(i).getFileName().equalsIgnoreCase(logName)) {
                            currentLog = CarDataModel.getSharedInstance().getSavedLogs().get(i);
                        }
                    }

                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        table.setAdapter(adapter);

        tab.addButton(deleteButton);
        tab.addButton(openLogButton);

        //if the event list not already filtered
        if (filterSettings == null) {
            //initialise the filter settings
            filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
        }

        //sort the elements depending on the current filter settings
        DateSorter filterBy = new DateSorter();
        // Passes elements with the settings' date and value sort arrays to DateSorter, so the
        // shown order follows the current sort choice.
        filterBy.Sort(elements, null, filterSettings.getDateSortArray(), filterSettings.getValueSortArray());

        // Keeps the VIN in sync both ways: a known VIN is pushed into the settings, otherwise the
        // VIN stored in the settings is used.
        if (selectedVin != null) {
            filterSettings.setSelectedVin(selectedVin);
        } else {
            selectedVin = filterSettings.getSelectedVin();
        }

        //creation of the layout for the title displaying the settings to filter by
        FrameLayout titleContainer = new FrameLayout(getBaseActivity());

        //get the settings items array and get the text string from it
        Pair settingsPair = (Pair) filterSettings.getmItemArray().get(0);
        // The first item of the settings array is a pair whose text is split on spaces to find the
        // sort order name.
        String settingsTxt = settingsPair.toString();

        //divide them in the different items and keep only the order variable, and removing the final )
        String[] txtTemp = settingsTxt.split(" ");
        // Only the third space-separated token is kept, with its last character cut off, so the
        // pair's text must have at least three tokens.
        txtTemp[2] = txtTemp[2].substring(0, txtTemp[2].length() - 1);
        //compile the above in the desired format
        String txt = String.format(Locale.CANADA, "<b>%s: </b>%s", "Currently sort by", txtTemp[2]);
        //dynamic creation in the viewController
        TextView title = GlobalFunctions.createLabel(getBaseActivity(), Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY).toString(), LabelStyle.STANDARD_CENTERED);
        // 10 dp of padding on all four sides of the title.
        title.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        titleContainer.addView(title, params);

        //settings of the data accordingly
        root.addView(titleContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The table and the no-event label both get weight 1 with zero height; only one is visible
        // at a time, so it fills the space between title and toolbar.
        root.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(noEvent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The toolbar has a fixed height of 44 dp.
        root.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // finalizeFragment receives the root layout, and its result is the view handed back.
        return finalizeFragment(root);
    }

    /**
     * Adapter that reads straight from the fragment's lists: filteredElements when it is not null,
     * elements otherwise.
     */
    private class GroupAdapter extends CustomExpandableListAdapter {

        private final Context ctx;

        public GroupAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getGroupCount() {
            // Besides counting, it hides the table and shows the no-event label when the active
            // list is empty; it sets them only in that case, and the Sort and Filter buttons set
            // them back.
            if (filteredElements == null) {
                if (elements.size() == 0) {
                    noEvent.setVisibility(View.VISIBLE);
                    table.setVisibility(View.GONE);
                }
                return elements.size();
            } else {
                if (filteredElements.size() == 0) {
                    noEvent.setVisibility(View.VISIBLE);
                    table.setVisibility(View.GONE);
                }
                return filteredElements.size();
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Checks only the last item of the active list: if that is null every group gets no
            // child, otherwise every group has exactly one child.
            if (filteredElements == null) {
                if (elements.get(elements.size() - 1) == null) {
                    return 0;
                }
            } else {
                if (filteredElements.get(filteredElements.size() - 1) == null) {
                    return 0;
                }
            }
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group objects are not used; the group row reads the list directly.
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The single child of a group is the event itself.
            return filteredElements == null ? elements.get(groupPosition) : filteredElements.get(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new row is built only when none is recycled; the bind step below finds the name
            // label as child 1 of child 0, so this nesting order must stay.
            if (convertView == null) {
                LinearLayout container = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = container;
                container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                LinearLayout group = GlobalFunctions.createHorizontalLayout(ctx);
                group.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                View vw = new View(ctx);
                // A zero-width spacer is kept at index 0, so the name label sits at index 1.
                vw.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 0), LinearLayout.LayoutParams.MATCH_PARENT));
                TextView tw = GlobalFunctions.createLabel(getBaseActivity(), "", LabelStyle.STANDARD);
                if (filteredElements == null) {
                    tw = GlobalFunctions.createLabel(ctx, elements.get(groupPosition).getName(), LabelStyle.STANDARD);
                } else {
                    // Guards against a position past the end of the filtered list; the label then
                    // keeps its empty text.
                    if (groupPosition < filteredElements.size()) {
                        tw = GlobalFunctions.createLabel(ctx, filteredElements.get(groupPosition).getName(), LabelStyle.STANDARD);
                    }
                }
                tw.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
                tw.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35), 1.0f));
                tw.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                group.addView(vw);
                group.addView(tw);
                group.setClickable(false);
                group.setActivated(false);
                // The group row is made non-interactive; selection happens through the child row.
                group.setEnabled(false);
                container.addView(group);
            }
            LinearLayout convertview = (LinearLayout) convertView;
            LinearLayout group = (LinearLayout) convertview.getChildAt(0);
            TextView tw = (TextView) group.getChildAt(1);

            // Runs for both new and recycled rows, so a recycled row always shows this group's
            // name.
            if (filteredElements == null) {
                tw.setText(elements.get(groupPosition).getName());
            } else {
                if (groupPosition < filteredElements.size()) {
                    tw.setText(filteredElements.get(groupPosition).getName());
                }
            }

            convertView.setEnabled(false);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Builds container, then a vertical group, then the start, duration and date labels;
            // binding reads them back at indexes 0, 1 and 2.
            if (convertView == null) {
                LinearLayout container = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = container;
                container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 1));
                //We can now retrieve the info
                LinearLayout group = GlobalFunctions.createVerticalLayout(ctx);
                if (filteredElements == null) {
                    group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    if (groupPosition < filteredElements.size()) {
                        group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                TextView startTime = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                TextView duration = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                TextView date = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                date.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout details = GlobalFunctions.createVerticalLayout(ctx);
                details.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                group.addView(startTime);
                group.addView(duration);
                group.addView(date);
                group.setPadding(0, GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));

                container.addView(group);
            }
            // Values are formatted with the device's default locale, so the decimal mark follows
            // it.
            Locale locale = Locale.getDefault();
            LinearLayout convertview = (LinearLayout) convertView;
            LinearLayout virtualGroup = (LinearLayout) convertview.getChildAt(0);
            TextView startTime = (TextView) virtualGroup.getChildAt(0);
            TextView duration = (TextView) virtualGroup.getChildAt(1);
            TextView date = (TextView) virtualGroup.getChildAt(2);
            float value;


            if (filteredElements == null) {
                // Each pass resets and refills the same three labels, so the outcome equals a
                // single pass; an event with no results leaves a recycled row's labels as they
                // were.
                for (int i = 0; i < elements.get(groupPosition).getResults().size(); i++) {
                    LinearLayout.LayoutParams startParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    startTime.setLayoutParams(startParam);
                    startTime.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    LinearLayout.LayoutParams durationParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    duration.setLayoutParams(durationParam);
                    duration.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    date.setLayoutParams(dateParam);
                    date.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    duration.setText("");
                    startTime.setText("");
                    date.setText("");

                    // Passes 0 and 1 take the first two results and convert them with each
                    // result's own converter; pass 2 is the date and uses no value.
                    for (int j = 0; j < 3; j++) {

                        if (j < 2) {
                            // With only one result the second value is forced to 0, so result
                            // index 1 is never read.
                            if (elements.get(groupPosition).getResults().size() == 1 && j > 0) {
                                value = 0;
                            } else {
                                ResultData result = elements.get(groupPosition).getResults().get(j);
                                value = result.getConvert().convert(result.getValue());
                            }
                        } else {
                            value = 0;
                        }

                        if (j == 0) {
                            ResultData result = elements.get(groupPosition).getResults().get(j);
                            // Example: a result named Time with converted value 5.2 and unit s
                            // gives a bold "Time:" followed by "5.2 s"; %s prints the float the
                            // way Float.toString does.
                            String startTemp = String.format(locale, "<b>%s:</b> %s %s", result.getName(), value, result.getConvert().getUnit());
                            startTime.setText(Html.fromHtml(startTemp, Html.FROM_HTML_MODE_LEGACY));

                        } else if (j == 1 && elements.get(groupPosition).getResults().size() > 1 && !elements.get(groupPosition).getName().contains("km/h") && !elements.get(groupPosition).getName().contains("mph") && !elements.get(groupPosition).getName().contains("kph")) {

                            //the value is shown in the preferred speed unit
                            String speedUnitName = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                            // This branch runs only when there is a second result and the event
                            // name has none of km/h, mph or kph. The preference stored under "kph"
                            // names the unit; when it is mph, the value is multiplied by the kph
                            // conversion type's multiplier, so 100 shows as 100 times that
                            // multiplier.
                            if (speedUnitName.equalsIgnoreCase("mph")) {
                                value *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                            }
                            ResultData result = elements.get(groupPosition).getResults().get(j);
                            // Both branches label the value with the preferred unit name.
                            String durationTemp = String.format(locale, "<b>%s:</b> %s %s", result.getName(), value, speedUnitName);
                            duration.setText(Html.fromHtml(durationTemp, Html.FROM_HTML_MODE_LEGACY));

                        } else if (j == 2) {
                            String dateTemp;
                            // The event's global time is seconds since the epoch; getDateString
                            // turns it into readable text.
                            dateTemp = String.format(locale, "<b>%s:</b> %s", "Date", getDateString(String.valueOf(elements.get(groupPosition).getGlobalTime())));
                            date.setText(Html.fromHtml(dateTemp, Html.FROM_HTML_MODE_LEGACY));
                        }
                    }
                    // Duration is hidden when pass 1 wrote nothing, meaning the event has one
                    // result or a speed-unit name.
                    if (duration.getText().toString().isEmpty()) {
                        duration.setVisibility(View.GONE);
                    } else {
                        duration.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Same layout as the unfiltered branch, but every read is guarded by groupPosition
                // < filteredElements.size().
                for (int i = 0; i < filteredElements.get(groupPosition).getResults().size(); i++) {
                    LinearLayout.LayoutParams startParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    startTime.setLayoutParams(startParam);
                    startTime.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    LinearLayout.LayoutParams durationParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    duration.setLayoutParams(durationParam);
                    duration.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    date.setLayoutParams(dateParam);
                    date.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    duration.setText("");
                    startTime.setText("");
                    date.setText("");
                    for (int j = 0; j < 3; j++) {
                        if (j < 2) {
                            // Reads result j only when the position is in range and the event has
                            // more than one result or j is 0; otherwise the value is 0.
                            if (groupPosition < filteredElements.size() && (filteredElements.get(groupPosition).getResults().size() != 1 || j <= 0)) {
                                ResultData result = filteredElements.get(groupPosition).getResults().get(j);
                                value = result.getConvert().convert(result.getValue());
                            } else {
                                value = 0;
                            }
                        } else {
                            value = 0;
                        }
                        if (j == 0 && groupPosition < filteredElements.size()) {
                            ResultData result = filteredElements.get(groupPosition).getResults().get(j);
                            String startTemp = String.format(locale, "<b>%s:</b> %s %s", result.getName(), value, result.getConvert().getUnit());
                            startTime.setText(Html.fromHtml(startTemp, Html.FROM_HTML_MODE_LEGACY));
                        } else if (j == 1 && groupPosition < filteredElements.size() && filteredElements.get(groupPosition).getResults().size() > 1
                                && !filteredElements.get(groupPosition).getName().equalsIgnoreCase("Accel 0-100 km/h")
                                && !filteredElements.get(groupPosition).getName().equalsIgnoreCase("Accel 0-60 mph")) {
                            //not an accel event: apply the preferred speed unit conversion
                            if (CarDataModel.getSharedInstance().getConversionPreferences().get("kph").equalsIgnoreCase("mph")) {
                                // Here the skip test compares the whole event name, ignoring case,
                                // against the two accel names, instead of searching the name for
                                // unit text.
                                value *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                            }
                            ResultData result = filteredElements.get(groupPosition).getResults().get(j);
                            // Labels the value with the preferred unit name, read again from the
                            // model.
                            String durationTemp = String.format(locale, "<b>%s:</b> %s %s", result.getName(), value, CarDataModel.getSharedInstance().getConversionPreferences().get("kph"));
                            duration.setText(Html.fromHtml(durationTemp, Html.FROM_HTML_MODE_LEGACY));
                        } else if (j == 2 && groupPosition < filteredElements.size()) {
                            String dateTemp;
                            dateTemp = String.format(locale, "<b>%s:</b> %s", "Date", getDateString(String.valueOf(filteredElements.get(groupPosition).getGlobalTime())));
                            date.setText(Html.fromHtml(dateTemp, Html.FROM_HTML_MODE_LEGACY));
                        }
                    }
                    if (duration.getText().toString().isEmpty()) {
                        duration.setVisibility(View.GONE);
                    } else {
                        duration.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * From a sort or filter screen with no connected VIN, Back goes to settings when exactly one
     * car is known, and to the VIN menu otherwise. From the sort screen it otherwise goes to
     * LVFragment, and from the VIN menu back to that menu. These paths return IGNORE so the base
     * back step does not also run.
     */
    @Override
    public BaseBackAction onBackPressed() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (getCaller() instanceof DragListSortFragment || getCaller() instanceof TypeSortFragment) {
            if (device == null || device.getUnalteredVin() == null) {
                if (vinArray.length == 1) {
                    getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                } else {
                    getBaseActivity().switchFragment(new EventVINSubmenuFragment(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
                }
                return BaseBackAction.IGNORE;
            }
        }
        if (getCaller() instanceof DragListSortFragment) {
            getBaseActivity().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }
        if (getCaller() instanceof EventVINSubmenuFragment) {
            getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }
        // On a phablet the caller is also shown on the left pane before the standard back step
        // runs.
        if (getBaseActivity().getModel() == BaseModel.PHABLET) {
            getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
        }
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // The previous screen is whichever fragment set itself as caller.
        return this.getCaller();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the filter or sort screen, prunes elements to what the settings kept
        // before redrawing.
        if (filteredElements != null) {
            removeFilteredEvents();
        }
        table.update();
    }

    /**
     * Remove the events that doesn't pass the filter test
     */
    private void removeFilteredEvents() {
        // Walks from the end so that removing index i does not shift items still to be visited.
        // Example: elements A, B, C with filtered A, C removes only B, leaving A, C.
        for (int i = elements.size() - 1; i >= 0; i--) {
            // An empty filtered list empties elements at once.
            if (filteredElements.size() == 0) {
                elements.clear();
                return;
            }
            // Membership is tested with EventData's equals through ArrayList.contains.
            if (filteredElements.contains(elements.get(i))) {
                isDeleting = false;
            } else {
                isDeleting = true;
                elements.remove(i);
                // The list is redrawn after each removal.
                table.update();
            }
        }
    }

    /**
     * Check if we should allow for the log to be opened
     *
     * @param elementList the element list in the Events menu
     */
    private void checkDeletedLog(ArrayList<EventData> elementList) {
        // Saved log file names are collected first, so every event is compared against plain
        // strings.
        ArrayList<LVLogData> logData = CarDataModel.getSharedInstance().getSavedLogs();
        ArrayList<String> logs = new ArrayList<>();

        for (int i = 0; i < logData.size(); i++) {
            logs.add(logData.get(i).getFileName());
        }

        //first set all the log to not exist
        for (int i = 0; i < elementList.size(); i++) {
            // Clearing every flag first means an event whose log was removed since the last check
            // no longer offers Open Log.
            elementList.get(i).setLogExists(false);
        }

        //set the ones that have a log to allow for the openning of the log
        for (int i = 0; i < elementList.size(); i++) {
            for (int j = 0; j < logs.size(); j++) {
                // Names match ignoring case; an event with no matching saved log keeps false.
                if (logs.get(j).equalsIgnoreCase(elementList.get(i).getAttachedLog())) {
                    elementList.get(i).setLogExists(true);
                }
            }
        }
    }

    public ArrayList<EventData> getElements() {
        // Returns the list itself, so a caller's changes affect what this screen shows.
        return elements;
    }

    /**
     * time holds seconds since the epoch as text.
     */
    private String getDateString(String time) {
        SimpleDateFormat formatter;
        //if test to comply with the french locale
        if (Locale.getDefault().getLanguage().equals("fr")) {
            formatter = new SimpleDateFormat("E d MMM yyyy HH:mm", Locale.CANADA_FRENCH);
        } else {
            formatter = new SimpleDateFormat("E, MMM d yyyy hh:mm a", Locale.CANADA);
        }
        Date d = new Date();
        try {
            // Seconds are turned into milliseconds, so "90" becomes 90000 ms. If time is not a
            // number, parsing throws, the trace is printed and the input text is returned
            // unchanged.
            d.setTime(Long.parseLong(time) * 1000);
            time = formatter.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    private void createDeleteButton() {
        // Without a VIN no button is made, and deleteButton stays null.
        if (selectedVin == null) {
            return;
        }
        // The file name is captured once, so later VIN changes don't change which file this button
        // writes.
        final String vin = selectedVin.getUnalteredVin() + "_Events.plist";
        deleteButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.delete_string), ButtonStyle.TEXT);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");

                CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.delete_event_title), getResources().getString(R.string.delete_event_message), null, DialogButtons.YES_NO);
                // Deletion runs only after the user answers Yes.
                dialog.setPositiveButton(getResources().getString(R.string.yes_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    // With no filter, the selected event leaves both lists and the file is
                    // rewritten from elements.
                    if (filteredElements == null) {
                        isDeleting = true;
                        deletingEvent = true;
                        // The tap took currentEvent from elements at selectedIndex, so both
                        // removes target that one event.
                        elementsCopy.remove(currentEvent);
                        elements.remove(selectedIndex);
                        tempArray.clear();
                        tempArray.addAll(elements);
                        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(vin), tempArray);
                        tab.setVisibility(View.GONE);
                        selectedIndex = -1;
                    } else {
                        // Filtered: the event is removed from the filtered list and the full list,
                        // and the file is rewritten from the full list.
                        isDeleting = true;
                        // With a filter active, the file is rewritten from elementsCopy, the full
                        // list, so events hidden by the filter stay saved.
                        filteredElements.remove(currentEvent);
                        elementsCopy.remove(currentEvent);
                        // Skipped when elements is empty; otherwise the item at the selected
                        // position is removed from elements.
                        if (elements.size() > 0) {
                            elements.remove(selectedIndex);
                        }
                        tempArray.clear();
                        tempArray.addAll(elementsCopy);
                        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(vin), tempArray);
                        tab.setVisibility(View.GONE);
                        selectedIndex = -1;
                    }
                    // The redraw shows the list without the deleted event.
                    table.update();
                });
                dialog.setNegativeButton(getResources().getString(R.string.no_string), view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No"));
                dialog.create();
            }
        });
    }

    private PaddedButton createSortButton() {
        PaddedButton button = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.sort_string), ButtonStyle.TEXT);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //clear the received list of the previous filtered state
                elements.clear();
                // Restores the full event list before a new sort, undoing the previous filter's
                // pruning.
                elements.addAll(elementsCopy);

                //create the sort menu
                DragListSortFragment dragList = new DragListSortFragment();
                //make a temporary copy as both the filterSettings and the events list have access to that same array
                ArrayList<EventData> tempEvents = new ArrayList<>(elements);
                //update the filterSettings with the last state of all the filtered events
                filterSettings.setFilteredEvents(tempEvents);
                //get that same array
                filteredElements = filterSettings.getFilteredEvents();

                //if the event list not already filtered
                if (filterSettings == null) {
                    //initialise the filter settings
                    filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
                }
                // The sort screen edits these settings, and this same object is read again on
                // return.
                dragList.setFilterSettings(filterSettings);

                //set the caller of the object as this fragment for a further coming back
                dragList.setCaller(getThis());

                // Tells the sort screen where to place this fragment when it returns.
                dragList.setReturnDestination(BaseDestination.LEFT_FULL);

                // Undoes any empty-state swap made by getGroupCount, since elements now holds all
                // events again.
                noEvent.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);

                //and switch to the sort menu
                getBaseActivity().switchFragment(dragList, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        return button;
    }

    private PaddedButton createFilterButton() {
        PaddedButton button = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.filter_string), ButtonStyle.TEXT);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //clear the received list of the previous filtered state
                elements.clear();
                // Restores the full event list before a new filter, undoing the previous pruning.
                elements.addAll(elementsCopy);

                //create the filter menu
                TypeSortFragment typeSort = new TypeSortFragment();
                //make a temporary copy as both the filterSettings and the events list have access to that same array
                ArrayList<EventData> tempEvents = new ArrayList<>(elements);
                //update the filterSettings with the last state of all the filtered events
                filterSettings.setFilteredEvents(tempEvents);
                //get that same array
                filteredElements = filterSettings.getFilteredEvents();

                //if the event list not already filtered
                if (filterSettings == null) {
                    //initialise the filter settings
                    filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
                }
                typeSort.setFilterSettings(filterSettings);

                //set the caller of the object as this fragment for a further coming back
                typeSort.setCaller(getThis());

                typeSort.setReturnDestination(BaseDestination.LEFT_FULL);
                // The filter screen also receives the current type selection.
                typeSort.setTypeSettings(filterSettings.getTypeSortArray());

                noEvent.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);

                //and switch to the filter menu
                getBaseActivity().switchFragment(typeSort, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        return button;
    }

    private void createOpenLogButton() {

        openLogButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.open_log), ButtonStyle.TEXT);
        openLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Loading the log, setting the view mode and triggers, and refreshing the graph
                // happen only when a matching saved log was found.
                if (currentLog != null) {
                    CarDataModel.getSharedInstance().loadLog(currentLog);

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed log " + logName);
                    table.update();

                    CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
                    CarDataModel.getSharedInstance().setLastStartTrigerredTrigger(currentLog.getStartedTrigger());
                    CarDataModel.getSharedInstance().setLastStopTrigerredTrigger(currentLog.getStopedTrigger());
                    // Asks the model's delegate to refresh the graph view with the loaded log.
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_REFRESH_GRAPH_VIEW);


                }
                //if we are in the Phablet
                if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                    // On a phablet the bottom area is brought on screen before the display is
                    // pushed there.
                    getBaseActivity().bottomOnScreen(true);
                }

                // The display opens even when currentLog is null; it receives the log, the current
                // elements and a flag saying it shows events.
                LVDisplayFragment display = new LVDisplayFragment();
                display.setCaller(getThis());
                display.hasLogs = true;
                display.setCurrentLog(currentLog);
                // Hands over the list object itself, not a copy.
                display.setElements(elements);
                display.setIsShowingEvents(true);

                getBaseActivity().switchFragment(display, BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }
        });
    }

    @Override
    public void notifyWeb(WebRequestData result) {
        //does nothing

    }
}
