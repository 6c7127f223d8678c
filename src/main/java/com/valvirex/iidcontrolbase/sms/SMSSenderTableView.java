/*
 * Lists SMS commands and sends the tapped one through SMSModel, choosing one of three paths from
 * the command's interval and input. Interval -1 opens a numeric phone-number dialog and sends the
 * typed text. Interval 0 with no input values sends at once with an empty parameter. Any other
 * command fills a wheel adapter with its input values, hands it to GapProtocolModel and shows a
 * HUD with this view as listener, so notifyListener later sends the picked value. currentCommand
 * and pickerAdapter are shared between the click handler and notifyListener.
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.SMSModel;

import java.util.ArrayList;

public class SMSSenderTableView extends LinearLayout implements GapProtocolListener
{
    /**
     * Backs both the adapter and the click lookup, so a tapped row position indexes straight into
     * this list; it is held by reference, not copied.
     */
    private final ArrayList<SMSCommand> elements;
    /**
     * Set on every tap and read later by the dialog callbacks and notifyListener, so a second tap
     * before an answer arrives changes which command gets sent.
     */
    private SMSCommand currentCommand;

    /**
     * Must be set before any row is tapped, since every path calls owner.getBaseActivity() and a
     * null owner would throw.
     */
    private BaseFragment owner;

    public void setOwner(BaseFragment owner)
    {
        this.owner = owner;
    }

    /**
     * Created only on the picker path; notifyListener reads its selection, so it relies on that
     * path having run first.
     */
    private CustomDialogWheelAdapter pickerAdapter;

    @Override
    public void notifyListener(GapQueryData data)
    {
        if(data.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE)
        {
            String param = pickerAdapter.getSelectedValue();
            // An empty selection sends no SMS, but code 6 is still posted below.
            if(! param.equalsIgnoreCase(""))
                SMSModel.getSharedInstance().sendCommand(owner.getBaseActivity(), currentCommand.output(param));
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
        }

        if(data.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE)
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
    }

    public SMSSenderTableView(final Context context, ArrayList<SMSCommand> elements)
    {
        super(context);

        ListView list = GlobalFunctions.createListView(context);

        this.elements = elements;
        SMSMTableAdapter adapter = new SMSMTableAdapter(context);

        list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id)
            {
                currentCommand = elements.get(position);

                // -1 marks commands whose parameter is a phone number typed by the user.
                if(currentCommand.interval == -1) // means requires input number...
                {
                    final EditText input = GlobalFunctions.createEditText(context, "Enter Phone Number...", EditTextStyle.BACKGROUNDLESS);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Phone number dialog");
                    // OK sends whatever text was typed, even if it is empty. Cancel only logs.
                    CustomDialog alert = new CustomDialog(context, owner.getBaseActivity().getString(R.string.sms_phone_number), "", input, DialogButtons.CONTINUE_ABORT);
                    alert.setPositiveButton(getContext().getResources().getString(R.string.ok_string), v ->
                    {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        String value = input.getText().toString();
                        SMSModel.getSharedInstance().sendCommand(owner.getBaseActivity(), currentCommand.output(value));
                    });

                    alert.setNegativeButton(owner.getBaseActivity().getString(R.string.cancel_string), v ->
                    {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                        // Cancelled.
                    });
                    alert.create();
                }
                else if(currentCommand.interval == 0 && currentCommand.input() == null)
                    SMSModel.getSharedInstance().sendCommand(owner.getBaseActivity(), currentCommand.output(""));
                else // let the user pick one of the command's input values
                {
                    // Reached for any interval other than -1 and 0, and for interval 0 when the
                    // command has input values.
                    ArrayList features = new ArrayList<>();

                    pickerAdapter = new CustomDialogWheelAdapter(getContext());
                    pickerAdapter.setElements(currentCommand.input());
                    features.add(pickerAdapter);

                    // Preselects the first value, so confirming without moving the wheel sends the
                    // command's first input.
                    pickerAdapter.setSelectedIndex(0);

                    // getThis() is needed because inside this anonymous listener `this` would be
                    // the click listener, not the view that receives the answer.
                    owner.getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, getThis());
                    // The wheel adapter is stored as the only picker before codes 12 and 3 are
                    // posted.
                    GapProtocolModel.setPickerArray(features);
                    GapProtocolModel.getStaticResponseListener().notifyResponseListener(12);
                    GapProtocolModel.getStaticResponseListener().notifyResponseListener(3);
                }
            }
        });

        addView(list);
    }
    /**
     * Lets the anonymous click listener pass the enclosing view as a GapProtocolListener.
     */
    private SMSSenderTableView getThis() {
        return this;
    }

    private class SMSMTableAdapter extends BaseAdapter
    {
        private final Context ctx;

        public SMSMTableAdapter(Context ctx)
        {
            super();
            this.ctx = ctx;
        }

        @Override
        public int getCount()
        {
            return elements.size();
        }

        @Override
        public Object getItem(int position)
        {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the click handler looks commands up by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; only the label and position state are refreshed below.
            if(convertView == null)
            {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            String primaryLabel = elements.get(position).name;

            CellView cell = (CellView)convertView;
            cell.setPrimaryLabel(primaryLabel);
            cell.updateCell(position, getCount());

            return convertView;
        }
    }
}
