/*
 * Screen for setting one ECU output value by hand: it shows the output's live reading and sends
 * new values through GapProtocolModel. onResume starts a short handshake, tracked by the step
 * field: request 19 is sent first unless the tool is already in mode 6, and then selectIOValue.
 * When CarEvent.IO_VALUE_RANGE arrives, the wheel picker is filled from the value's min, max and
 * interval, and Modify sends the picked entry. A value with exactly two states gets a two-button
 * segmented control instead, or on DS2 and ISO ECUs a press-and-hold button. LOGGING_NEW_VALUE
 * events refresh the reading label and the checked state button.
 */
package com.valvirex.iidcontrolbase.gui.io;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButton;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.WheelViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellWheelView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.Locale;

public class IOEditFragment extends BaseFragment implements GapProtocolListener, CarDataListener, OnWheelScrollListener{

    private Button modifyButton, pushButton;
    private TextView ioCurrentValue;
    /**
     * Read once in the constructor and final, so the screen keeps editing the value that was
     * selected when it was created, even if the model's selection changes later.
     */
    private final ValueData selectedValue;
    private WheelView valuePicker;

    /**
     * Picker index that Modify last sent. The adapter marks that row as the original so the user
     * can see which value is active.
     */
    private int selectedValuePosition = 0;
    private int selectedChangeValue = 0;
    private IOPickerAdapter adapter;

    /**
     * Progress of the handshake. Only EDITING_READY lets the picker show rows and lets Modify send
     * anything.
     */
    private enum IOStep {
        START_IO_MODE,
        SELECT_IO_VALUE,
        EDITING_READY,
    };

    private IOStep step = IOStep.START_IO_MODE;

    // Set while the state buttons are checked from a logged value, so their listeners send nothing.
    private boolean settingFromLog = false;

    private SegmentedRadioButton button1, button2;

    /**
     * Becomes null in onCreateView when the value does not have exactly two states. Later code
     * uses that null to choose between the picker layout and the state-button layout.
     */
    private SegmentedRadioGroup selectedMode;
    private LinearLayout otherLayout;
    private LinearLayout layout1;

    public IOEditFragment() {
        super();
        // The fragment is built from the shared CarDataModel selection, so a value must already be
        // selected before this fragment is constructed.
        selectedValue = CarDataModel.getSharedInstance().getSelectedValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.edit_io));
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Turned back off in onBackPressed.
        getBaseActivity().bottomOnScreen(true);
        otherLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        anotherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        layout1 = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout1.setGravity(Gravity.CENTER);

        //Pick state
        selectedMode = GlobalFunctions.createSegmentedGroup(getBaseActivity());

        valuePicker = GlobalFunctions.createWheelView(getBaseActivity(), WheelViewStyle.REGULAR);
        //compact layout on phones in landscape mode
        valuePicker.setCompact((getBaseActivity().getModel() == BaseModel.PHONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        adapter = new IOPickerAdapter(getBaseActivity());

        GlobalFunctions.getMainFont(getBaseActivity().getBaseContext());

        CheckedTextView headingEcuName = GlobalFunctions.createLabel(getBaseActivity(), CarDataModel.getSharedInstance().getSelectedEcu().getEcuName(), LabelStyle.LARGE_CENTERED);
        CheckedTextView headingName = GlobalFunctions.createLabel(getBaseActivity(), selectedValue.getName(), LabelStyle.LARGE_CENTERED);
        layout.addView(headingEcuName);
        layout.addView(headingName);

        int padding = GlobalFunctions.getDIP(getBaseActivity(), 20);
        // Shows the NA string until the first LOGGING_NEW_VALUE event replaces it.
        ioCurrentValue = GlobalFunctions.createAutoFitLabel(getBaseActivity(), getResources().getString(R.string.NA_string), LabelStyle.LARGE_CENTERED);
        ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ioCurrentValue.setPadding(padding,padding,padding,padding);

        modifyButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.modify_string), ButtonStyle.TEXT_LARGE);
        modifyButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Modify");
                modifyValue();
            }
        });
        modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        modifyButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0 , GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        modifyButton.setGravity(Gravity.CENTER);

        pushButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.io_push_release), ButtonStyle.TEXT_LARGE);
        pushButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 250), GlobalFunctions.getDIP(getBaseActivity(), 50)));
        pushButton.setGravity(Gravity.CENTER);
        // Touch events are used instead of a click so that press and release can send separate
        // values.
        pushButton.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed DS2");
                    holdDS2();
                }
                else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Released DS2");
                    releaseDS2();
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling,
                // such as its pressed look, still runs.
                return false;
            }
        } );

        valuePicker.setViewAdapter(adapter);
        valuePicker.addScrollingListener(this);
        valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        valuePicker.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));


        // Hidden until notifyCar gets the value range. Before that, getItemsCount returns 0, so
        // the wheel would be empty anyway.
        valuePicker.setVisibility(View.INVISIBLE);
        valuePicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        button1 = GlobalFunctions.createSegmentedButton(getBaseActivity(), "", SegmentedRadioButtonType.LEFT);
        button2 = GlobalFunctions.createSegmentedButton(getBaseActivity(), "", SegmentedRadioButtonType.RIGHT);

        // Places the picker, Modify button and reading label into otherLayout or anotherLayout for
        // the current device and orientation. In the two-state case this arrangement is built but
        // never added to the screen.
        settingOtherLayout();

        // Check if value has two states
        if (selectedValue.getStates().size() == 2) {
            StateData stateA = selectedValue.getStates().get(0), stateB = selectedValue.getStates().get(1);

            GlobalFunctions.setButtonStyle(button1, ButtonStyle.TEXT_LARGE);
            button1.setText(stateA.getStateName());
            button1.setImagePadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, GlobalFunctions.getDIP(getActivity(), 20));
            // Checking a button sends that state's index, 0 or 1, as the new output value. The
            // settingFromLog guard stops an echo when the check comes from a logged value.
            button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b && !settingFromLog) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 0");
                        GapProtocolModel.updateIOValue(0, null);
                    }
                }
            });

            GlobalFunctions.setButtonStyle(button2, ButtonStyle.TEXT_LARGE);
            button2.setText(stateB.getStateName());
            button2.setImagePadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, GlobalFunctions.getDIP(getActivity(), 20));
            button2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b && !settingFromLog) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 1");
                        GapProtocolModel.updateIOValue(1, null);
                    }
                }
            });

            LinearLayout innerLayout = GlobalFunctions.createHorizontalLayout(getActivity());
            innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Spacers of equal weight on both sides keep the segmented group centred within the
            // row.
            View dummyLeft = new View(getBaseActivity());
            dummyLeft.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            View dummyRight = new View(getBaseActivity());
            dummyRight.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Each button asks for 150dp but shares the group's width by weight 1.
            selectedMode.addView(button1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT, 1));
            selectedMode.addView(button2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT, 1));

            selectedMode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(getActivity(), 70)));
            selectedMode.setGravity(Gravity.CENTER_HORIZONTAL);
            innerLayout.addView(dummyLeft);
            innerLayout.addView(selectedMode);
            innerLayout.addView(dummyRight);

            // A view can have only one parent, so the label must leave whichever container
            // settingOtherLayout put it in before it can be added to layout1. Otherwise addView
            // would throw.
            if (otherLayout != null) otherLayout.removeView(ioCurrentValue);
            if (anotherLayout != null) anotherLayout.removeView(ioCurrentValue);
            ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
            layout1.addView(ioCurrentValue);
            layout1.addView(innerLayout);
        } else selectedMode = null;

        layout1.addView(pushButton);

        // Without two states, both picker containers are added, and settingOtherLayout has left
        // exactly one of them visible. With two states, only layout1 is shown, so the picker and
        // Modify button never appear.
        if( selectedMode == null ){
            layout.addView(this.anotherLayout);
            layout.addView(this.otherLayout);
        }
        else {
            EcuData ecuData = CarDataModel.getSharedInstance().getSelectedEcu();
            // DS2 and ISO ECUs get only the hold button. The reading label and the row around the
            // segmented group are hidden. Other networks get the reverse.
            if( ecuData.getEcuNetwork() == EcuNetwork.DS2 ||
                    ecuData.getEcuNetwork() == EcuNetwork.ISO){
                pushButton.setVisibility(View.VISIBLE);
                ioCurrentValue.setVisibility(View.GONE);
                ((LinearLayout)selectedMode.getParent()).setVisibility(View.GONE);

            }
            else{
                pushButton.setVisibility(View.GONE);
                ioCurrentValue.setVisibility(View.VISIBLE);
                ((LinearLayout)selectedMode.getParent()).setVisibility(View.VISIBLE);
            }
            layout.addView(layout1);
        }

        return finalizeFragment(layout);

    }



    @Override
    public void onResume(){
        super.onResume();
        if(getBaseActivity().isRebooting())
            return;
        // Clearing the live-value list leaves only this output to be logged. The selected value is
        // added back once request 25 completes in notifyListener.
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
        // The output's value streams like a live value, which is kept only in the logging view mode.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        // In mode 6 the tool can take selectIOValue at once. Otherwise request 19 goes first, and
        // its completion in notifyListener calls selectIOValue, so both paths end at
        // SELECT_IO_VALUE.
        if(GapProtocolModel.getCurrentToolMode() != 6) {
            GapProtocolModel.request(19, this);
            step = IOStep.START_IO_MODE;
        }
        else {
            GapProtocolModel.selectIOValue(selectedValue, CarDataModel.getSharedInstance().getSelectedEcu(), this);
            step = IOStep.SELECT_IO_VALUE;
        }

    }

    @Override
    public void onBeingBorn(){
        super.onBeingBorn();
        // Registration here and removal in onBeingKilled bound the time in which notifyCar can be
        // called on this fragment.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled(){
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Drops pending protocol queries that would otherwise call notifyListener on a fragment
        // that is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        // Records the wheel's current row and redraws the wheel. Sending only happens through
        // Modify.
        selectedChangeValue = wheel.getCurrentItem();
        wheel.invalidateWheel(true);
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        selectedChangeValue = wheel.getCurrentItem();
        wheel.invalidateWheel(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        valuePicker.setCompact((getBaseActivity().getModel() == BaseModel.PHONE && newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE));
        super.onConfigurationChanged(newconfig);
        // Only phones with a non-state value rearrange the picker row, because orientation only
        // matters there. Value type bit 0 marks a state-based value.
        if (getBaseActivity().getModel() == BaseModel.PHONE && (this.selectedValue.getValueType() & 1) <= 0) {
            settingOtherLayout();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Releases the lock set in notifyCar when the range arrived, so leaving the screen does
        // not leave the value's min and max locked.
        selectedValue.setMinMaxLocked(false);
    }

    @Override
    public BaseBackAction onBackPressed() {
        getBaseActivity().bottomOnScreen(false);
        // Also hides the bottom area that onCreateView showed, before the back action is returned.
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment(){
        return new IOSelectionFragment();
    }

    @Override
    public void notifyCar(CarEvent event) {
        // The range has arrived, so the picker may now list values. Moving step to EDITING_READY
        // changes getItemsCount from 0 to the real count, and requestLayout makes the picker lay
        // out again with its new rows.
        if (event == CarEvent.IO_VALUE_RANGE) {
            if (valuePicker != null) {
                selectedValue.setMinMaxLocked(true);
                step = IOStep.EDITING_READY;
                valuePicker.setVisibility(View.VISIBLE);
                valuePicker.requestLayout();
            }
        }
        if(event == CarEvent.LOGGING_NEW_VALUE) {
            ValueData selectedValue = this.selectedValue;
            if (ioCurrentValue == null) return;

            // Bit 0 of the value type selects the state display: a state name instead of a number
            // and unit.
            if ((selectedValue.getValueType() & 1) > 0) {
                if (selectedValue.getStates().size() == 2) {
                    // The index is -1 when the logged value matches no state. In that case
                    // clearCheck leaves neither button checked.
                    int index = selectedValue.stateIndexForValue(selectedValue.getCurrentValue().get(0));
                    // setChecked calls the check listener at once, in the same call. The flag must
                    // be set around it, or every logged value would be sent back to the ECU as an
                    // update.
                    settingFromLog = true;
                    if (index != -1) {
                        if (index == 0) button1.setChecked(true);
                        else button2.setChecked(true);
                    } else {
                        selectedMode.clearCheck();
                    }
                    settingFromLog = false;
                }

                StateData currentState = selectedValue.stateForValue(selectedValue.getCurrentValue().get(0));
                if (currentState != null) {
                    ioCurrentValue.setText(String.format(Locale.getDefault(), "%s", currentState.getStateName()));
                } else {
                    ioCurrentValue.setText(getResources().getString(R.string.NA_string));
                }
            } else {
                // The number is cut to an int before formatting. The unit follows it in a small
                // tag, so it is drawn smaller.
                ioCurrentValue.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s <small size = \"-20\">%s </small>", selectedValue.valueAsString(selectedValue.getCurrentValue().get(0).intValue()), selectedValue.getUnit()), Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    @Override
    public void notifyListener(GapQueryData gapQueryData) {
        if(gapQueryData.getQueryState() == GapQueryData.QUERY_STATE_DONE){
            // Completion of request 19 continues the handshake that onResume started when the tool
            // was not in mode 6.
            if(gapQueryData.getRequest() == 19){
                GapProtocolModel.selectIOValue(selectedValue, CarDataModel.getSharedInstance().getSelectedEcu(), this);
                step = IOStep.SELECT_IO_VALUE;
            }
            else if(gapQueryData.getRequest() == 25){
                // Adds this value back as the single live value that onResume cleared, so logging
                // starts only after request 25 has finished.
                CarDataModel.getSharedInstance().getSelectedLiveValues().add(selectedValue);
            }
        }
    }

    /**
     * Wheel adapter that builds its rows from the fragment's selectedValue range. It reads the
     * fragment's step and selectedValuePosition directly.
     */
    private class IOPickerAdapter extends AbstractWheelTextAdapter {

        private IOPickerAdapter(Context context){
            super(context);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent, boolean isCenter) {
            // The row whose index equals selectedValuePosition, the value last sent, is flagged as
            // original for highlighting.
            CellView view = (CellView) super.getItem(index, convertView, parent, isCenter);
            ((CellWheelView)view.getInnerView()).setOriginal(selectedValuePosition == index);
            return view;
        }


        /**
         * Get items count (0 items until the value range is ready for editing)
         * @return The count
         */
        @Override
        public int getItemsCount() {
            // Integer division decides the count. For example, min 0, max 100 and interval 5 give
            // 100/5+1 = 21 rows. Min 0, max 10 and interval 3 give 10/3+1 = 4 rows, showing 0, 3,
            // 6 and 9. An interval of 0 gives one row to avoid dividing by zero.
            if(step != IOStep.EDITING_READY) return 0;
            ValueData mv = selectedValue;
            if(mv.getInterval()!= 0) {
                return ((mv.getMaxValue() - mv.getMinValue()) / mv.getInterval()) + 1;
            }
            else {
                return 1;
            }
        }

        @Override
        protected CharSequence getItemText(int index) {
            ValueData mv = selectedValue;

            // Row text is min plus interval times index. For example, with min 0 and interval 5,
            // row 3 shows valueAsString(15), followed by the unit with no space.
            return String.format(Locale.getDefault(),"%s%s", mv.valueAsString(mv.getMinValue() + (mv.getInterval() * index)), selectedValue.getUnit());
        }
    }

    /**
     * Sends the picked wheel row as min plus interval times index. For example, row 3 with min 0
     * and interval 5 sends 15. It does nothing before EDITING_READY, because the item count is 0
     * then.
     */
    private void modifyValue(){
        if(adapter.getItemsCount() == 0) return;
        // Stored before sending so that the redraw below highlights the row just sent.
        selectedValuePosition = valuePicker.getCurrentItem();
        ValueData mv = selectedValue;
        GapProtocolModel.updateIOValue((mv.getMinValue()+ (mv.getInterval()* selectedValuePosition)), null);
        valuePicker.invalidateWheel(true);
    }

    /**
     * Runs on finger down and sends 1 while the button is held. releaseDS2 sends 0 on lift or
     * cancel, so a cancelled touch also stops the output.
     */
    private void holdDS2(){
        GapProtocolModel.updateIOValue(1, null);
        pushButton.setText(getResources().getString(R.string.io_push_hold));
    }

    private void releaseDS2(){
        GapProtocolModel.updateIOValue(0, null);
        pushButton.setText(getResources().getString(R.string.io_push_release));
    }

    /**
     * Horizontal container used only on phones in landscape. It is hidden in portrait and left
     * empty on other device models.
     */
    private LinearLayout anotherLayout;

    /**
     * Clears both containers first so that the picker, Modify button and label, which each can
     * have only one parent, can be re-added. On phones, portrait stacks them in otherLayout, each
     * with weight 1 in height, while landscape lines them up in anotherLayout, each with weight 1
     * in width.
     */
    private void settingOtherLayout(){
        //Setting the layout
        if (getBaseActivity().getModel() == BaseModel.PHONE )  {
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                if (otherLayout != null) otherLayout.removeAllViews();
                if (anotherLayout != null) anotherLayout.removeAllViews();
                anotherLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.VISIBLE);

                otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                valuePicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                modifyButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

                otherLayout.addView(valuePicker);
                otherLayout.addView(modifyButton);
                otherLayout.addView(ioCurrentValue);
            }
            else {
                if (otherLayout != null) otherLayout.removeAllViews();
                if (anotherLayout != null) anotherLayout.removeAllViews();
                anotherLayout.setVisibility(View.VISIBLE);
                otherLayout.setVisibility(View.GONE);

                anotherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                anotherLayout.addView(valuePicker);
                anotherLayout.addView(modifyButton);
                anotherLayout.addView(ioCurrentValue);
            }
        }
        else {
            // Emptying the old container detaches the three views before otherLayout is swapped
            // for a new horizontal layout. Without that, adding them to the new layout would fail.
            // On non-phone devices this is only called from onCreateView, before otherLayout is
            // added to the screen.
            if (otherLayout != null) otherLayout.removeAllViews();

            otherLayout.setVisibility(View.VISIBLE);
            otherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
            otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            otherLayout.addView(valuePicker);
            otherLayout.addView(modifyButton);
            otherLayout.addView(ioCurrentValue);
        }
    }


}
