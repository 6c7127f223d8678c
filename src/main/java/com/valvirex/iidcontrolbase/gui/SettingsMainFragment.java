/*
 * Builds the settings menu as a list of rows, each an anonymous object that supplies its own
 * title, visibility, enabled state and action. onCreateView asks allElements for every candidate
 * row, keeps those whose isAdded is true, and binds them to a ListView through the adapter field.
 * A tap runs the row's action, which usually creates a child fragment, gives it this fragment as
 * caller and hands it to the activity's switchFragment; a disabled row shows its message in a
 * dialog instead. Back navigation picks its target from a global value, and one row sends a
 * bug-report e-mail with an optional log attachment.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.info.DeviceListFragment;
import com.valvirex.iidcontrolbase.gui.info.VehicleListFragment;
import com.valvirex.iidcontrolbase.gui.lv.EventVINSubmenuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVOnlineLogsUsersFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LogVINSubMenuFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.map.MapConnectFragment;
import com.valvirex.iidcontrolbase.gui.web.WebUserSettingsFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsMainFragment extends BaseFragment  {

    /**
     * Reset to false by getView once any row after the first is drawn.
     */
    private boolean isAppSettingsSelected = false;
    private boolean isAppSettingsSelected() {
        return isAppSettingsSelected;
    }

    private void setAppSettingsSelected(boolean isAppSettingsSelected) {
        this.isAppSettingsSelected = isAppSettingsSelected;
    }

    /**
     * Contract for one menu row. The defaults describe a visible, enabled row with a forward
     * indicator, an empty title and no action, so each entry overrides only what differs. isAdded
     * is read once, when the view is built; titleMessage, isNext and isEnabled are read on every
     * bind, and isEnabled again on every tap.
     */
    private abstract class SettingsMainElement {
        void run() { }
        String titleMessage() { return ""; }
        boolean isNext() { return true; }
        boolean isAdded() { return true; }
        boolean isEnabled() { return true; }
        String disabledMessage() { return ""; }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity must be set first, because list creation and every row's run go
        // through getBaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.settings));

        // A fresh list on each view creation; the adapter appends each view it binds to this list.
        convertViews = new ArrayList<>();

        // Filtering happens only here. A row whose isAdded result changes later, such as the
        // events row after its preference is written, appears or disappears only when the view is
        // rebuilt.
        ArrayList<SettingsMainElement> list = allElements();
        elements = new ArrayList<>();

        for (SettingsMainElement el : list) {
            if (el.isAdded()) {
                elements.add(el);
            }
        }

        LinearLayout linearLayout =  GlobalFunctions.createVerticalLayout(getActivity());

        //  root view
        android.app.ActionBar.LayoutParams rootParams = new android.app.ActionBar.LayoutParams(
                android.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.app.ActionBar.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(rootParams);

        listView = GlobalFunctions.createListView(getBaseActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

        // The adapter exists from construction, but its getCount reads elements, so setAdapter
        // must come after elements is filled above.
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + adapter.getItem(position));
                lastSelected = position;
                // Every item is a SettingsMainElement taken from elements, so this cast holds for
                // every position.
                SettingsMainElement element = (SettingsMainElement) adapter.getItem(position);
                // isEnabled is checked at tap time. The Logs row, for example, becomes usable as
                // soon as a saved log exists, even if the row was drawn as disabled.
                if (element.isEnabled()) {
                    element.run();
                }
                else {
                    // Clears the list selection so the disabled row is not left highlighted behind
                    // the dialog.
                    parent.setSelection(ListView.INVALID_POSITION);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Disabled element warning");
                    CustomDialog dialog = new CustomDialog(getActivity(), "", element.disabledMessage(), null, DialogButtons.CONTINUE);

                    dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed OK"));
                    dialog.create();
                }
                // Invalidating the data set makes every visible row rebind, which refreshes titles
                // and enabled states after the action or dialog.
                adapter.notifyDataSetInvalidated();
                parent.invalidate();
             }
        } );

        linearLayout.addView(listView);

        return super.finalizeFragment(linearLayout);
    }

    private ArrayList<SettingsMainElement> elements;
    private ListView listView;

    private ArrayList<View> convertViews;

    private int lastSelected;

    /**
     * Holds no data of its own; getCount and getItem read elements, so onCreateView must have
     * filled it before the list asks for rows.
     */
    private final BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Rows are recycled. A new single-style CellView is made only when the ListView offers
            // none to reuse, and every field is rebound below, so a reused row never keeps a
            // previous entry's title or state.
            if (convertView == null) {
                convertView = new CellView(getContext(), CellViewType.SINGLE, true);
            }

            CellView view = (CellView) convertView;
            // The cell receives its index and the total row count, for example 0 and 9 for the
            // first of nine rows.
            view.updateCell(position, getCount());
            SettingsMainElement element = (SettingsMainElement) getItem(position);
            view.setPrimaryLabel(element.titleMessage());
            // The right-hand indicator follows isNext; only the bug-report row returns false.
            view.setDisplayingRightView(element.isNext());
            // This sets only the row view's own state; the click listener makes its own isEnabled
            // check and shows disabledMessage for such rows.
            convertView.setEnabled(element.isEnabled());
            convertViews.add(convertView);
            // Drawing any row past the first clears the app-settings flag.
            if (isAppSettingsSelected() && position > 0) {
                setAppSettingsSelected(false);
            }

            return convertView;
        }
    };

    /**
     * Packs one serializable SettingItem per enabled option flag, plus a "keys" list that names
     * the stored items in insertion order, so a receiver can walk them without knowing which were
     * skipped. Each hasOption check is independent: with only flags 1 and 4 on, keys becomes
     * [item1, item3] and only those two items are in the bundle.
     */
    private Bundle getSettingBundle() {
        Bundle bundle = new Bundle();
        ArrayList<String> keys = new ArrayList<>();

        if (GlobalFunctions.hasOption(1)) {
            keys.add("item1");
            // Each SettingItem gets an integer, two display strings, a preference group name and a
            // key; some calls add a sixth string such as "yes".
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.settings_color),
                    getString(R.string.settings_explanation),
                    "theme_preferences",
                    "light_display");
            bundle.putSerializable("item1", settingItem);
        }
        if (GlobalFunctions.hasOption(2)) {
            keys.add("item2");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.rotation_preference_string),
                    getString(R.string.rotation_preference_explanation),
                    "rotation_preferences",
                    "locked");
            bundle.putSerializable("item2", settingItem);
        }
        if (GlobalFunctions.hasOption(4)) {
            keys.add("item3");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.settings_obfucate_vin_title),
                    getString(R.string.settings_obfucate_vin_desc),
                    "privacy_preferences",
                    "vin_obfuscated");
            bundle.putSerializable("item3", settingItem);
        }
        if (GlobalFunctions.hasOption(8)) {
            keys.add("item4");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.settings_hide_vin_title),
                    getString(R.string.settings_hide_vin_desc),
                    "privacy_preferences",
                    "vin_hidden");
            bundle.putSerializable("item4", settingItem);
        }
        if (GlobalFunctions.hasOption(16)) {
            keys.add("item5");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.sound_string),
                    getString(R.string.buzzer_sound_explanation),
                    "privacy_preferences",
                    "sound_on", "yes");
            bundle.putSerializable("item5", settingItem);
        }
        if (GlobalFunctions.hasOption(32)) {
            keys.add("item6");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.vibration_string),
                    getString(R.string.buzzer_vibration_explanation),
                    "privacy_preferences",
                    "vibration_on", "yes");
            bundle.putSerializable("item6", settingItem);
        }
        if (GlobalFunctions.hasOption(64)) {
            keys.add("item7");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.position_tracker_string),
                    getString(R.string.position_tracker_explanation),
                    "privacy_preferences",
                    "tracker_activated");
            bundle.putSerializable("item7", settingItem);
        }
        // item11 is checked and added before item10, so when both are present "keys" lists item11
        // first.
        if (GlobalFunctions.hasOption(1024)) {
            keys.add("item11");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.dashboard_first_string),
                    getString(R.string.dashboard_first_explanation),
                    "privacy_preferences",
                    "start_in_dashboard",
                    "yes");
            bundle.putSerializable("item11", settingItem);
        }
        if (GlobalFunctions.hasOption(512)) {
            keys.add("item10");
            SettingItem settingItem = new SettingItem(0,
                    getString(R.string.dashboard_log_all_string),
                    getString(R.string.dashboard_log_all_explanation),
                    "privacy_preferences",
                    "log_automatically",
                    "yes");
            bundle.putSerializable("item10", settingItem);
        }
        if (GlobalFunctions.hasOption(128)) {
            keys.add("item8");
            // This is the only item given 2 as its first argument; every other item passes 0.
            SettingItem settingItem = new SettingItem(2,
                    getString(R.string.default_email),
                    getString(R.string.email_explanation),
                    "mail",
                    "defaultAddress");
            bundle.putSerializable("item8", settingItem);
        }
        if (GlobalFunctions.hasOption(2048)) {
            keys.add("item12");
            // Empty title and explanation strings, while still naming a preference group, key and
            // "no".
            SettingItem settingItem = new SettingItem(0,
                    "",
                    "",
                    "privacy_preferences",
                    "dashboard_layout",
                    "no");
            bundle.putSerializable("item12", settingItem);
        }
        // The list is stored even when no option is set, so a receiver reading "keys" always finds
        // a list, possibly empty.
        bundle.putStringArrayList("keys", keys);

        return bundle;
    }

    /**
     * Returns every candidate row in display order, and onCreateView then drops those whose
     * isAdded is false. The vehicles row is decided here instead, by option flag 256, so when that
     * flag is off the row is never created.
     */
    ArrayList<SettingsMainElement> allElements() {
        ArrayList<SettingsMainElement> elements = new ArrayList<>();

        //  ITEM SETTINGS
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.setting_app_configs);
            }

            @Override
            void run() {
                UserSettingsFragment fragment = new UserSettingsFragment();
                // A new bundle is built on each tap, so the option flags are read again every time
                // this screen opens.
                fragment.setArguments(getSettingBundle());
                // Most child screens get this fragment through setCaller; the old-screen, event
                // and unit-conversion rows set no caller.
                fragment.setCaller(getThis());
                getBaseActivity().switchFragment(fragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });

        //  WEB VARIABLES
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.user_settings_string);
            }

            @Override
            boolean isAdded() {
                return GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION();
            }

            @Override
            boolean isEnabled() { return WebDataModel.getSharedInstance().getUser().getUid() != -1; }

            @Override
            String disabledMessage() { return getResources().getString(R.string.disable_message_user_settings_option); }

            @Override
            void run() {
                WebUserSettingsFragment fragment = new WebUserSettingsFragment();
                fragment.setCaller(getThis());
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }
        });

        //  OLD SCREEN
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.settings_old_screen);
            }

            @Override
            boolean isAdded() {
                // Present only when customSettings.APP() equals one exact, case-sensitive name.
                return GlobalFunctions.customSettings.APP().equals("CopiTrail");
            }

            @Override
            void run() {
                getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            }
        });

        //  LOGGING
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.logs);
            }

            @Override
            boolean isEnabled() {
                // Enabled once at least one saved log exists. run then fetches its list through
                // loadLocalLogs, not from the list counted here.
                return CarDataModel.getSharedInstance().getSavedLogs().size() > 0;
            }
            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_logs_option);
            }

            @Override
            void run() {
                ArrayList<VinLogList> list = CarDataModel.getSharedInstance().loadLocalLogs();
                // The whole array always goes to the VIN submenu, whatever the count; each VIN
                // there opens its own log selection.
                LogVINSubMenuFragment fragment = new LogVINSubMenuFragment();
                fragment.setVinArray(list);
                fragment.setCaller(getThis());
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }
        });

       //  ONLINE Logs
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.online_logs_string);
            }

            @Override
            boolean isAdded() {
                return GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION();
            }

            @Override
            void run() {
                LVOnlineLogsUsersFragment fragment = new LVOnlineLogsUsersFragment();
                fragment.setCaller(getThis());
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }
        });

        //  EVENT SESSION
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.event_string);
            }


            @Override
            boolean isAdded() {
                // A missing "hasEvents" value defaults to the empty string, which fails the
                // case-insensitive "YES" test, so the row stays hidden until that preference is
                // written.
                SharedPreferences pref = GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE);
                String hasEvents = pref.getString("hasEvents", "");
                return hasEvents.equalsIgnoreCase("YES");
            }

            @Override
            void run() {
                EventVINSubmenuFragment  fragment = new EventVINSubmenuFragment();
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }
        });

        //  LIVE VALUE UNIT CONVERSIONS
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.live_value_unit_conversions);
            }

            @Override
            void run() {
                LVUnitConversionFragment fragment = new LVUnitConversionFragment();
                fragment.setUnitConvParentFragment(2);
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        //  SHOW KNOWN TOOL
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.show_known_tools_string);
            }

            @Override
            boolean isEnabled() {
                // Enabled only when the Bluetooth model lists at least one known device.
                return BluetoothControlModel.getSharedInstance().getKnownDevices().size() > 0;
            }
            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_tool_option);
            }

            @Override
            void run() {
                DeviceListFragment fragment = new DeviceListFragment();
                fragment.setCaller(getThis());
                // Both list screens also receive this screen's destination as their return
                // destination.
                fragment.setReturnDestination(getScreenDestination());
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        // Vehicles row, created only when option flag 256 is set; it is enabled once at least one
        // known car exists.
        if (GlobalFunctions.hasOption(256)) {
            elements.add(new SettingsMainElement() {
                @Override
                String titleMessage() {
                    return getResources().getString(R.string.show_known_vehicles_string);
                }

                @Override
                boolean isEnabled() {
                    return CarDataModel.getSharedInstance().getKnownCars().size() > 0;
                }

                @Override
                String disabledMessage() {
                    return getResources().getString(R.string.disable_message_vehicle_option);
                }

                @Override
                void run() {
                    VehicleListFragment fragment = new VehicleListFragment();
                    fragment.setCaller(getThis());
                    fragment.setReturnDestination(getScreenDestination());
                    getBaseActivity().switchFragment(fragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                }
            });
        }

        //  BUG REPORT
        elements.add(new SettingsMainElement() {
            @Override
            String titleMessage() {
                return getResources().getString(R.string.setting_app_bug_report);
            }

            @Override
            void run() {
                // Stays on this screen and launches a chooser instead of switching fragments;
                // isNext returning false hides the forward indicator.
                sendBugReport();
            }

            @Override
            boolean isNext() {
                return false;
            }
        });

        return elements;
    }

    @Override
    public BaseBackAction onBackPressed() {
        // getSettingsFromWhere selects the back target: 2 goes to CustomMapFragment, 3 to
        // MapConnectFragment, and any other value to DeviceConnectionFragment. Every path switches
        // the fragment itself, then returns SWITCH_EMPTY.
        if (GlobalFunctions.getSettingsFromWhere() == 2) {
            // On models other than PHONE, the map targets also restore full-screen mode and
            // bottom-bar visibility; on phones only the fragment switch happens.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                setFullScreen(true);
                getBaseActivity().goFullscreen(true);
                getBaseActivity().bottomOnScreen(true);
                return BaseBackAction.SWITCH_EMPTY;
            }
            else {
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                return BaseBackAction.SWITCH_EMPTY;
            }
        }
        else if (GlobalFunctions.getSettingsFromWhere() == 3) {
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                setFullScreen(true);
                getBaseActivity().goFullscreen(true);
                getBaseActivity().bottomOnScreen(true);
                return BaseBackAction.SWITCH_EMPTY;
            }
            else {
                getBaseActivity().switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                return BaseBackAction.SWITCH_EMPTY;
            }
        }
        else {
            // Only this default path leaves toward the right, matching the old-screen row's move
            // to the same fragment.
            getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            return BaseBackAction.SWITCH_EMPTY;
        }
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Returns a new instance, so fields such as lastSelected start over.
        return new SettingsMainFragment();
    }

    /**
     * Wraps the content drawable in a ripple coloured with pressedColor and no mask. Below API 21
     * it returns null, so callers must handle null.
     */
    public static RippleDrawable getBackgroundDrawable(int pressedColor, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RippleDrawable(getPressedState(pressedColor), drawable, null);
        }
        return null;
    }

    public static ColorStateList getPressedState(int pressedColor) {
        // A single empty state set matches every state, so pressedColor applies whether the view
        // is pressed, focused or idle.
        return new ColorStateList(new int[][]{new int[]{}}, new int[]{pressedColor});
    }

    private void sendBugReport() {
        // Asks the car data model for newer saved data when none is current, before the report
        // intent is built.
        if (CarDataModel.getSharedInstance().getCurrentlySavedData() == null) {
            CarDataModel.getSharedInstance().getNewerSavedData();
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_bug_report));
        emailIntent.setType("text/plain");
        // The recipient is one of two support addresses, chosen by an exact match on the app name.
        final String [] recipients = {GlobalFunctions.customSettings.APP().equals("IIDControl") ? "support@vendor-one.example" : "support@vendor-two.example"};

        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The Bluetooth log file is attached only if it exists; otherwise the mail carries only
        // the subject and the recipient.
        File file = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
        if (file.exists()) {
            GlobalFunctions.makeFileWorldReadable(file);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // FileProvider builds a content URI under the authority "<package>.provider", and
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen mail app read it. getUriForFile
            // throws if no provider path covers this file.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file));
        }
        try {
            // The user picks a mail app from the chooser; if no activity can handle the intent, a
            // short toast reports it instead of the exception propagating.
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
