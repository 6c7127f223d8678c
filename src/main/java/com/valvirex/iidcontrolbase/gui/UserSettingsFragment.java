/*
 * Builds a scrolling settings screen from the fragment arguments, where a "keys" list gives the
 * order and each key names a SettingItem stored in the same Bundle. Items of type 0 become
 * checkbox rows, while types 1 and 2 become text-field rows, each preceded by a background spacer.
 * Values live in SharedPreferences whose file name is the item's type and whose key is its
 * subtype. A checkbox saves as soon as it is toggled, and a text field saves only when it loses
 * focus. Toggling the colour or dashboard setting also disconnects the Bluetooth model or resets
 * the app.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.ArrayList;

/**
 * Fragment to fill out content of the User Settings, which allow the user to set customizable options.
 */

public class UserSettingsFragment extends BaseFragment {

    /**
     * onCreateView, build a scrollable layout and fill out data from the options passed in the arguments.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run first, because every helper below receives getBaseActivity() as its context.
        setBaseActivity((BaseActivity)getActivity());
        this.setViewName(getResources().getString(R.string.setting_app_configs));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        layout.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layoutScroll = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        layoutScroll.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Bundle.getStringArrayList returns null when "keys" is absent, so the loop below would
        // throw, and so would a missing argument Bundle. Each key must also map to a SettingItem
        // in the same Bundle, and the list order is the on-screen order.
        ArrayList<String> keys = this.getArguments().getStringArrayList("keys");

        for(String key : keys){
            SettingItem item = (SettingItem)this.getArguments().get(key);
            // Adds a 5-dip spacer before every item; together with the one added after the loop,
            // three items produce four spacers.
            layoutScroll.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.BACKGROUND), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));
            // A setting type other than 0, 1 or 2 gets only its spacer and no row.
            switch (item.getSettingType()){
                case 0:
                    layoutScroll.addView(createCheckboxOption(item));
                    break;
                case 1:
                case 2:
                    layoutScroll.addView(createFieldOption(item));
                    break;
            }
        }

        layoutScroll.addView(GlobalFunctions.createView(getBaseActivity(), ViewStyle.BACKGROUND), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));

        ScrollView scrollView = new ScrollView(getBaseActivity());
        // Zero height with weight 1 makes the scroll view take the outer layout's remaining height
        // instead of wrapping its content, so a long list scrolls.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(layoutScroll);

        layout.addView(scrollView);

        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume; its return value is ignored here.
        this.getBaseActivity().isRebooting();
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Returns a fresh DeviceConnectionFragment on each call rather than a reused instance.
        return new DeviceConnectionFragment();
    }

    /**
     * Create a UI element for a field option.
     * @param option SettingItem that specifies the details of the field option to be created.
     * @return LinearLayout object with all the UI elements for the field option.
     */

    private LinearLayout createFieldOption(final SettingItem option){

        // Stacks the title, explanation and edit text vertically on the idle cell background
        // colour.
        LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        layout.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_cell_background_idle));

        TextView title = GlobalFunctions.createLabel(this.getBaseActivity(), option.getTitle(), LabelStyle.STANDARD);
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioParams.setMargins(GlobalFunctions.getDIP(this.getBaseActivity(), 15), 0, GlobalFunctions.getDIP(this.getBaseActivity(), 15), 0);
        title.setLayoutParams(radioParams);

        TextView explanation = GlobalFunctions.createLabel(getBaseActivity(), option.getExplanation(), LabelStyle.SMALL, LabelColor.SECONDARY);
        LinearLayout.LayoutParams explanationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explanationParams.setMargins(GlobalFunctions.getDIP(this.getBaseActivity(), 15), GlobalFunctions.getDIP(this.getBaseActivity(), 5), GlobalFunctions.getDIP(this.getBaseActivity(), 15), GlobalFunctions.getDIP(this.getBaseActivity(), 5));
        explanation.setLayoutParams(explanationParams);

        // Every field row uses the enter_email hint, whatever its setting type, and its input type
        // is plain text without suggestions.
        final EditText editText = GlobalFunctions.createEditText(this.getBaseActivity(), getResources().getString(R.string.enter_email), EditTextStyle.BACKGROUNDLESS);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // A type 2 field is filled from the default e-mail list rather than from its stored
        // preference. It still saves to the preference on focus loss like any other field.
        if(option.getSettingType() == 2){
            // Join the non-empty default e-mail addresses with commas
            for(String mail: GlobalFunctions.getDefaultEmail(this.getBaseActivity())){
                if(!mail.equals("")){
                    editText.setText(editText.getText().append(mail).append(","));
                }
            }
            // Drops the trailing comma after the join. For example, ["a@x", "", "b@y"] builds
            // "a@x,b@y," and ends as "a@x,b@y". When every entry is empty the text stays empty and
            // the trim is skipped, which avoids subSequence(0, -1).
            if(!editText.getText().toString().isEmpty()){
                editText.setText(editText.getText().subSequence(0,editText.getText().length() - 1));
            }
        }else{
            // The preference file is named by the item's type and the key is its subtype.
            SharedPreferences preferences = this.getBaseActivity().getApplicationContext().getSharedPreferences(option.getType(), Context.MODE_PRIVATE);
            // Uses the stored string under the subtype key, falling back to the item's default
            // value when that key has never been written.
            editText.setText(preferences.getString(option.getSubtype(), option.getDefaultValue()));
        }

        LinearLayout.LayoutParams mailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mailParams.setMargins(GlobalFunctions.getDIP(this.getBaseActivity(), 15), GlobalFunctions.getDIP(this.getBaseActivity(), 5), GlobalFunctions.getDIP(this.getBaseActivity(), 15), GlobalFunctions.getDIP(this.getBaseActivity(), 5));
        editText.setLayoutParams(mailParams);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Nothing is saved while the field keeps focus; the write happens only on the
                // transition to unfocused.
                if(!hasFocus){
                    SharedPreferences preferences = UserSettingsFragment.this.getBaseActivity().getApplicationContext().getSharedPreferences(option.getType(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    String oldContent = preferences.getString(option.getSubtype(), "");
                    // The comparison ignores case, and a missing stored value counts as "". So
                    // changing "a@x" to "A@X" is neither written nor logged, while any other
                    // difference is logged and then saved asynchronously with apply().
                    if(!oldContent.equalsIgnoreCase(editText.getText().toString())){
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Changed " + option.getTitle() + " from " + preferences.getString(option.getSubtype(), "") + " to " + editText.getText().toString());
                        editor.putString(option.getSubtype(), editText.getText().toString());
                        editor.apply();
                    }
                }
            }
        });

        layout.addView(title);
        layout.addView(explanation);
        layout.addView(editText);

        return layout;
    }

    /**
     * Create a UI element for a checkbox option.
     * @param option SettingItem that specifies the details of the checkbox option to be created.
     * @return LinearLayout object with all the UI elements for the checkbox option.
     */

    private LinearLayout createCheckboxOption(final SettingItem option){
        // The title has a 15-dip left margin and 5-dip top margin. The explanation below it has a
        // 45-pixel bottom margin, given in raw pixels rather than dip.
        TextView title = GlobalFunctions.createLabel(this.getBaseActivity(), option.getTitle(), LabelStyle.STANDARD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(GlobalFunctions.getDIP(this.getBaseActivity(), 15), GlobalFunctions.getDIP(this.getBaseActivity(), 5), GlobalFunctions.getDIP(this.getBaseActivity(), 1), 0);
        title.setLayoutParams(titleParams);

        TextView explanation = GlobalFunctions.createLabel(this.getBaseActivity(), option.getExplanation(), LabelStyle.SMALL);
        LinearLayout.LayoutParams explanationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explanationParams.setMargins(GlobalFunctions.getDIP(this.getBaseActivity(), 15), 0, 0, 45);
        explanation.setLayoutParams(explanationParams);

        LinearLayout layoutLabelOption = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        // Zero width with weight 1 lets the label column take all leftover width, so the checkbox
        // stays pinned at the row's right edge.
        layoutLabelOption.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layoutLabelOption.addView(title);
        layoutLabelOption.addView(explanation);

        SharedPreferences preferences = this.getBaseActivity().getApplicationContext().getSharedPreferences(option.getType(), Context.MODE_PRIVATE);
        boolean defaultChecked = false;
        // Any case of "yes" makes the default checked, while null or any other text leaves it
        // unchecked. This default applies only when the preference key has not been stored yet.
        if(option.getDefaultValue() != null && option.getDefaultValue().equalsIgnoreCase("yes")){
            defaultChecked = true;
        }

        CheckBox checkbox = GlobalFunctions.createCheckbox(this.getBaseActivity(), "");
        // Setting the initial state before the listener is attached means the stored value is not
        // written back and the reset logic below does not fire.
        checkbox.setChecked(preferences.getBoolean(option.getSubtype(), defaultChecked));
        checkbox.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Padding is in raw pixels, giving 30 px between the checkbox and the right edge.
        checkbox.setPadding(0, 0, 30, 0);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle stores the new boolean under the subtype key in the preference file
                // named by the item's type, then logs the title and new state.
                SharedPreferences preferences = UserSettingsFragment.this.getBaseActivity().getApplicationContext().getSharedPreferences(option.getType(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(option.getSubtype(), isChecked);
                editor.apply();
                editor.commit();
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + option.getTitle() + " on state " + (isChecked ? "True" : "False"));

                // Special rows are recognised by comparing the item title with string resources,
                // so the match depends on titles and resources staying identical. While connected
                // the model is disconnected; otherwise resetApp() is called directly.
                if(option.getTitle().equals(getResources().getString(R.string.settings_color))){
                    if(BluetoothControlModel.getSharedInstance().isConnected()){
                        BluetoothControlModel.getSharedInstance().disconnect();
                    }else{
                        UserSettingsFragment.this.getBaseActivity().resetApp();
                    }
                }
                else if(option.getTitle().equals(getResources().getString(R.string.dashboard_first_string))){
                    if(BluetoothControlModel.getSharedInstance().isConnected()){
                        BluetoothControlModel.getSharedInstance().disconnect();
                    }else{
                        UserSettingsFragment.this.getBaseActivity().resetApp();
                    }
                }
            }
        });

        // The horizontal row holds the weighted label column first and the checkbox second, which
        // places the checkbox on the right.
        LinearLayout layout = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        layout.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(layoutLabelOption);
        layout.addView(checkbox);

        // Wraps the row in a vertical cell that carries the idle cell background colour and spans
        // the full width.
        LinearLayout layoutCell = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        layoutCell.setBackgroundColor(GlobalFunctions.colorForAttribute(getBaseActivity(), R.attr.color_cell_background_idle));
        AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutCell.setLayoutParams(itemParams);

        layoutCell.addView(layout);

        return layoutCell;
    }


}
