/*
 * Builds a settings screen of stacked option rows, each made by createOption as a labelled row
 * with a checkbox, an image button or a metric/imperial radio pair. Checkbox rows read and write a
 * boolean in a named SharedPreferences file, while the radio pair updates the unit maps held by
 * the shared CarDataModel and saves them to conversion.txt. Button rows either clear the
 * remembered Bluetooth tool and rebuild this screen, or open an email chooser with a bluetooth.txt
 * log attached when that file exists. The config, Bluetooth and car-data singletons are shared
 * with the rest of the app, so changes made here take effect at once elsewhere.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;
import java.util.Locale;

/**
 * Settings screen reached from the connection screen and left again through getPreviousFragment.
 */
public class StartechSettingFragment extends BaseFragment {

    /**
     * Type codes passed to createOption to pick which control a row gets; any other value yields a
     * row with only its label.
     */
    private final int OPTION_CHECKBOX = 0;
    private final int OPTION_BUTTON = 1;
    private final int OPTION_RADIO = 2;

    /**
     * SWITCH_BACK makes the base activity go to the fragment given by getPreviousFragment rather
     * than closing the app.
     */
    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Returns the fragment to go back to
     * @return previous fragment
     */
    @Override
    public BaseFragment getPreviousFragment()
    {
        // A new instance each time, so the connection screen is rebuilt from scratch rather than
        // restored.
        return new StartechConnectionFragment();
    }

    /**
     * Create the view
     * @param inflater Parent layout inflater
     * @param container parent container
     * @param savedInstanceState Bundle containing state
     * @return View that should be set as content of fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The base activity must be set before any GlobalFunctions factory call below, since each
        // one receives it as its context.
        this.setBaseActivity((BaseActivity) this.getActivity());
        this.setViewName(this.getResources().getString(R.string.settings));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        View separatorTop = GlobalFunctions.createView(getBaseActivity(),ViewStyle.LINE);
        separatorTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(this.getBaseActivity(),1)));

        View empty = new View(getBaseActivity());
        // Zero height with weight 1 takes up all spare vertical space, pushing the apply label to
        // the bottom of the screen.
        empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        CheckedTextView checkbox = GlobalFunctions.createLabel(this.getBaseActivity(),this.getResources().getString(R.string.settings_apply),LabelStyle.SMALL_CENTERED);

        layout.addView(separatorTop);
        View separatorBottom = GlobalFunctions.createView(getBaseActivity(),ViewStyle.LINE);
        separatorBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(this.getBaseActivity(),1)));

        // The unpair row appears only while a MAC is saved; after unpairing the MAC is set to ""
        // and the screen is rebuilt, so the row then disappears.
        if(!GlobalFunctions.getAppConfig().getSavedMac().equals("")) {
            layout.addView(createOption(OPTION_BUTTON, this.getResources().getString(R.string.unpair_tool_message), "device_preferences", "unpair_device"));
        }
        // The row order here is the order shown on screen; the type and option strings become the
        // preference file and key, or pick the button action.
        layout.addView(createOption(OPTION_RADIO, this.getResources().getString(R.string.conversion_unit_message), "convertion_preferences", "mm_in"));
        layout.addView(createOption(OPTION_CHECKBOX, this.getResources().getString(R.string.warning_screen_message), "warning_preferences", "hide_warning"));
        layout.addView(createOption(OPTION_BUTTON, this.getResources().getString(R.string.settings_bug_report), "device_preferences", "bug_report"));

        layout.addView(empty);
        layout.addView(checkbox);
        return this.finalizeFragment(layout);
    }

    //Create an option for display
    private LinearLayout createOption(int option_type, final String layoutTitle, final String type, final String optionTitle){
        // Weight 1 on the label lets it fill its column's height leftover, and the 15dp left
        // padding keeps the text off the screen edge.
        TextView layoutLabel = GlobalFunctions.createLabel(getBaseActivity(),layoutTitle, LabelStyle.STANDARD);

        layoutLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        layoutLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15),0,0,0);

        LinearLayout horizontalLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // Zero width with weight 1 gives the label column all width the control on the right does
        // not use.
        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        horizontalLayout.addView(layoutLabel);

        LinearLayout settingsOption = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        // Fixed 88dp row; the 100dp wrapper built at the end centers it, leaving (100 - 88 - 1 for
        // the line) / 2 = 5.5dp above and below.
        settingsOption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),88)));

        settingsOption.addView(horizontalLayout);

        //CheckBox
        if(option_type == OPTION_CHECKBOX) {
            CheckBox box = GlobalFunctions.createCheckbox(getBaseActivity(), "");
            // Reads the file named by type and the key named by optionTitle; false is the default
            // when the key was never stored.
            SharedPreferences settings = getBaseActivity().getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
            box.setChecked(settings.getBoolean(optionTitle, false));
            box.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            box.setPadding(0,0,GlobalFunctions.getDIP(getBaseActivity(),15),0);
            box.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Preferences are fetched again inside the listener so each toggle writes to
                    // the same file and key as the initial read.
                    SharedPreferences settings = getBaseActivity().getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    AppLogging.log(AppLogging.LOG_GUI,1,"Pressed " + optionTitle + " to state " + (isChecked?"True":"False"));
                    editor.putBoolean(optionTitle, isChecked);
                    // apply() stores the change asynchronously, so the toggle does not block the
                    // UI thread on disk writes.
                    editor.apply();
                }
            });
            settingsOption.addView(box);
        }
        else if(option_type == OPTION_BUTTON) {
            // Every button row starts with the exit image; the checks below replace the background
            // and attach the action only for the two known option titles.
            Button exitButton = GlobalFunctions.createButtonWithImage(getBaseActivity(),R.drawable.startech_exit_button);
            exitButton.setLayoutParams(new ActionBar.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),50),GlobalFunctions.getDIP(getBaseActivity(),50)));

            if(optionTitle.equalsIgnoreCase("unpair_device")) {
                exitButton.setBackgroundResource(R.drawable.startech_exit_button);
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Unfair");
                        // The saved device, the saved MAC and the config file are cleared together
                        // so the app does not reconnect to the old tool on next launch.
                        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
                        GlobalFunctions.getAppConfig().setSavedMac("");
                        GlobalFunctions.saveConfigFile();

                        CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.saved_tool_cleared), null, DialogButtons.CONTINUE);
                        dialog.setPositiveButton("", (view1) -> {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                            // Replacing with a fresh instance rebuilds the list, which now omits
                            // the unpair row because the saved MAC is empty.
                            getBaseActivity().switchFragment(new StartechSettingFragment(),BaseDestination.LEFT,BaseDirection.REPLACE);
                        });
                        dialog.create();
                    }
                });
            }
            // A separate if rather than else-if; the titles differ, so at most one branch runs per
            // button.
            if(optionTitle.equalsIgnoreCase("bug_report")) {
                exitButton.setBackgroundResource(R.drawable.startech_validate_button_enable);
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Send Bug Report");
                        sendBugReport();
                    }
                });
            }

            LinearLayout buttonLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            View leftEmpty = new View(getBaseActivity());
            View rightEmpty = new View(getBaseActivity());
            // Two 0.5-weight spacers split the free height equally above and below the 50dp
            // button, centering it vertically in the row.
            leftEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,(float) 0.5));
            rightEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,(float) 0.5));

            buttonLayout.addView(leftEmpty);
            buttonLayout.addView(exitButton);
            buttonLayout.addView(rightEmpty);

            View right = new View(getBaseActivity());
            settingsOption.addView(buttonLayout);
            // 15dp spacer keeps the button off the right edge, matching the label's left padding.
            right.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),15),0));
            settingsOption.addView(right);
        }
        else if(option_type == OPTION_RADIO) {
            RadioButton metricChoice = GlobalFunctions.createRadioButton(getBaseActivity(),this.getResources().getString(R.string.metric_string),true);
            RadioButton inChoice = GlobalFunctions.createRadioButton(getBaseActivity(),this.getResources().getString(R.string.imperial_string),true);

            View empty = new View(getBaseActivity());
            empty.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),20),0));

            // Placing both choices in one RadioGroup makes them exclusive: checking one unchecks
            // the other, which fires that listener with isChecked false.
            RadioGroup rGroup = new RadioGroup(getBaseActivity());
            rGroup.setOrientation(LinearLayout.VERTICAL);
            rGroup.addView(metricChoice);
            rGroup.addView(inChoice);
            rGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            View verticalEmpty = new View(getBaseActivity());
            View verticalEmpty1 = new View(getBaseActivity());
            // Equal weight-1 spacers above and below center the radio group vertically in the row.
            verticalEmpty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            verticalEmpty1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 1));

            LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(verticalEmpty);

            layout.addView(rGroup);
            layout.addView(verticalEmpty1);
            settingsOption.addView(layout);
            settingsOption.addView(empty);

            // Imperial is chosen when any stored preference value is "in", whatever its key;
            // otherwise metric is checked, so one option is always selected.
            if(CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
                inChoice.setChecked(true);
            }
            else {
                metricChoice.setChecked(true);
            }

            // Listeners are attached only after the initial check above, so showing the screen
            // does not rewrite conversion.txt.
            metricChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // Only acts when this choice becomes checked.
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked) {
                        AppLogging.log(AppLogging.LOG_GUI,1,"Pressed mm");
                        // Index 0 of the choices for "mm" is taken as the metric unit; the list
                        // must hold at least two entries or the imperial handler's get(1) throws.
                        UnitConversionData unit = CarDataModel.getSharedInstance().unitChoicesForUnit("mm").get(0);
                        // The chosen conversion is stored under its base unit in both maps,
                        // replacing any earlier choice for that unit.
                        CarDataModel.getSharedInstance().getConversionTypes().put(unit.getBaseUnit(), unit);
                        CarDataModel.getSharedInstance().getConversionPreferences().put(unit.getBaseUnit(),unit.getConvertedUnit());
                        // The whole preferences map is written out, so the file always mirrors the
                        // in-memory map after each change.
                        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());
                    }
                }
            });
            inChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // Only acts when this choice becomes checked.
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        AppLogging.log(AppLogging.LOG_GUI,1,"Pressed in");
                        // Index 1 of the same list is taken as the imperial unit; the rest mirrors
                        // the metric handler.
                        UnitConversionData unit = CarDataModel.getSharedInstance().unitChoicesForUnit("mm").get(1);
                        CarDataModel.getSharedInstance().getConversionTypes().put(unit.getBaseUnit(), unit);
                        CarDataModel.getSharedInstance().getConversionPreferences().put(unit.getBaseUnit(),unit.getConvertedUnit());
                        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());
                    }
                }
            });
        }
        View line = GlobalFunctions.createView(getBaseActivity(),ViewStyle.LINE);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getBaseActivity(),1)));

        // Outer 100dp wrapper that stacks padding, the 88dp row, padding and a 1dp divider line,
        // in that order.
        LinearLayout horizontalSettingsOption = GlobalFunctions.createVerticalLayout(getBaseActivity());
        horizontalSettingsOption.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),100)));

        View padding = new View(getBaseActivity());
        View padding1 = new View(getBaseActivity());
        // Both paddings get 0.5 weight so the leftover height of the wrapper is split evenly
        // around the row.
        padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.5F));
        padding1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.5F));
        horizontalSettingsOption.addView(padding);
        horizontalSettingsOption.addView(settingsOption);
        horizontalSettingsOption.addView(padding1);
        horizontalSettingsOption.addView(line);
        return horizontalSettingsOption;
    }

    /**
     * Builds and launches an email intent for a bug report, attaching the Bluetooth log when
     * present.
     */
    private void sendBugReport()
    {
        // When no saved data is current, asks the model for newer saved data before the report is
        // built.
        if(CarDataModel.getSharedInstance().getCurrentlySavedData() == null) {
            CarDataModel.getSharedInstance().getNewerSavedData();
        }

        // Subject comes from resources and the body is empty; the recipient list is fixed in the
        // intent extras.
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.email_subject_bug_report));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        // The log is looked up as bluetooth.txt directly in the external storage directory
        // returned by GlobalFunctions.
        File file = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");

        if(file.exists()) {
            // The attachment is passed as a content URI from the FileProvider whose authority is
            // the package name plus ".provider", and the read-permission flag lets the chosen mail
            // app open it.
            GlobalFunctions.makeFileWorldReadable(file);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    getBaseActivity(),getBaseActivity().getApplicationContext().getPackageName() + ".provider", file
            ));
        }
        try {
            // The chooser lets the user pick any app that accepts the intent; if none can be
            // started, the exception below is caught and a short toast is shown instead of
            // crashing.
            startActivity(Intent.createChooser(emailIntent, this.getResources().getString(R.string.email_chooser)));
        }
        catch (ActivityNotFoundException exception) {
            Toast.makeText(getBaseActivity(),String.format(Locale.getDefault()
                    ,"%s",this.getResources().getString(R.string.email_chooser_fail)),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back navigation is always permitted on this screen.
     */
    @Override
    public boolean backAllowed() {
        return true;
    }
}
