/*
 * Builds a screen for composing an SMS start command in a Time, Heat or Delay mode, where Delay is
 * split into an offset form and a departure-time form. The two segmented rows write selectedMode
 * and selectedDelayMode, and the list adapter reads them to decide how many rows to show and which
 * of the six slots in fields each row displays. Tapping a row fills one or two wheel picker
 * adapters, publishes them through GapProtocolModel and shows a user-task HUD. notifyListener then
 * writes the chosen value into the slot recorded in currentEditedField. The send button turns the
 * slots of the current mode into a text command for SMSModel.
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButton;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.SMSModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements GapProtocolListener so that notifyListener can store the picker result once the query
 * state comes back positive, or only signal the listener when it is negative.
 */
public class AdvancedSMSStartFragment extends BaseFragment implements GapProtocolListener {

   private SegmentedRadioGroup mainSegmented;
   private SegmentedRadioGroup secondarySegmented;
   /**
    * Main mode, set by the Time, Heat and Delay buttons and read by the adapter, the row click
    * handler and the send button.
    */
   private SMSMode selectedMode;
   /**
    * Only matters while selectedMode is DELAY, where it picks the offset row or the departure-time
    * row.
    */
   private SMSDelayMode selectedDelayMode;
   private AdvancedSelectionAdapter adapter;
   private ListView table;
   /**
    * Six value slots, kept across mode switches: 0 is the Time start, 1 the Time duration, 2 the
    * Heat target, 3 the Delay departure time, 4 the Delay offset and 5 the Delay target. An empty
    * string means not set.
    */
   private ArrayList<String> fields;
   /**
    * Slot index in fields that the next positive picker result is written to; set by the row click
    * handler before the HUD opens.
    */
   private int currentEditedField = 0;
   /**
    * Rebuilt on each row tap. pickerAdapter2 is non-null only for time rows, where it holds the
    * minutes.
    */
   private CustomDialogWheelAdapter pickerAdapter1;
   private CustomDialogWheelAdapter pickerAdapter2;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The activity must be stored first, because every later helper call takes
      // getBaseActivity().
      setBaseActivity((BaseActivity) this.getActivity());

      LinearLayout ll = GlobalFunctions.createVerticalLayout(getBaseActivity());
      ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

      mainSegmented = createMainSegmented();
      secondarySegmented = createSecondarySegmented();
      secondarySegmented.setVisibility(View.GONE);

      TextView header = GlobalFunctions.createLabel(getBaseActivity(), this.getResources().getString(R.string.ecu_list_title), LabelStyle.STANDARD);
      header.setClickable(false);
      header.setPadding(15, 15, 0, 5);

      table = GlobalFunctions.createListView(getBaseActivity());
      adapter = new AdvancedSelectionAdapter(getBaseActivity());

      // The header is added as not selectable, so it does not react to taps but still takes
      // position 0. Data rows therefore arrive in onItemClick as 1 and 2, one higher than the
      // adapter's getView positions.
      table.addHeaderView(header, getResources().getString(R.string.ecu_list_title), false);
      table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
      table.setAdapter(adapter);
      table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            ArrayList<String> field1Data = null;
            ArrayList<String> field2Data = null;

            // Time-of-day rows: the Time start row, or the first Delay row when the departure form
            // is active. Hours 00 to 23 and minutes 00 to 59 are formatted with a fixed locale so
            // that padding always yields two ASCII digits.
            if ((selectedMode == SMSMode.TIME && i == 1) || (selectedMode == SMSMode.DELAY && i == 1 && selectedDelayMode == SMSDelayMode.TIME)) {
               field1Data = new ArrayList<>();
               for (int j = 0; j < 24; j++) {
                  field1Data.add(String.format(Locale.CANADA, "%02d", j));
               }

               field2Data = new ArrayList<>();
               for (int j = 0; j < 60; j++) {
                  field2Data.add(String.format(Locale.CANADA, "%02d", j));
               }

               if (selectedMode == SMSMode.TIME) {
                  currentEditedField = 0;
               } else {
                  currentEditedField = 3;
               }
            }

            // Target rows: the only Heat row, or the second Delay row, which exists only in the
            // departure form because getCount returns 1 for the offset form. The values run from
            // 20 to 85 in steps of 5, which gives 14 entries.
            if ((selectedMode == SMSMode.HEAT && i == 1) || (selectedMode == SMSMode.DELAY && i == 2)) {
               field1Data = new ArrayList<>();
               for (int j = 20; j <= 85; j+= 5) {
                  field1Data.add(String.format(Locale.CANADA, "%d", j));
               }

               if (selectedMode == SMSMode.HEAT) {
                  currentEditedField = 2;
               } else {
                  currentEditedField = 5;
               }
            }

            // Second Time row, or the first Delay row in the offset form. The values run from 5 to
            // 120 in steps of 5, which gives 24 entries.
            if ((selectedMode == SMSMode.TIME && i == 2) || (selectedMode == SMSMode.DELAY && i == 1 && selectedDelayMode == SMSDelayMode.OFFSET)) {
               field1Data = new ArrayList<>();
               for (int j = 5; j <= 120; j+= 5) {
                  field1Data.add(String.format(Locale.CANADA, "%d", j));
               }

               if (selectedMode == SMSMode.TIME) {
                  currentEditedField = 1;
               } else {
                  currentEditedField = 4;
               }
            }

            // The first wheel always starts at index 0. A second wheel is added only when minutes
            // were built; otherwise pickerAdapter2 is cleared so that notifyListener takes the
            // single-value path.
            ArrayList<Object> picker = new ArrayList<>();
            pickerAdapter1 = new CustomDialogWheelAdapter(AdvancedSMSStartFragment.this.getBaseActivity());
            pickerAdapter1.setElements(field1Data);
            picker.add(pickerAdapter1);
            pickerAdapter1.setSelectedIndex(0);

            if (field2Data != null) {
               pickerAdapter2 = new CustomDialogWheelAdapter(AdvancedSMSStartFragment.this.getBaseActivity());
               pickerAdapter2.setElements(field2Data);
               picker.add(pickerAdapter2);
               pickerAdapter2.setSelectedIndex(0);
            } else {
               pickerAdapter2 = null;
            }


            // The HUD gets this fragment and the picker adapters are stored in GapProtocolModel,
            // then codes 12 and 3 are sent to the static response listener in that order.
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, (AdvancedSMSStartFragment) AdvancedSMSStartFragment.this.getThis());

            GapProtocolModel.setPickerArray(picker);
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(12);
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(3);
         }
      });

      Button sendButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.send_string), ButtonStyle.TEXT);
      sendButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            String message = "";

            // Time mode. A start of 07:30 with a duration of 60 gives "ON 07:30 60". With only the
            // duration it gives "ON 60", and with neither it gives a bare "ON".
            if (selectedMode == SMSMode.TIME) {
               boolean startTimeOk = !fields.get(0).equalsIgnoreCase("");
               boolean durationOk = !fields.get(1).equalsIgnoreCase("");

               if (startTimeOk) {
                  message = "ON " + fields.get(0);
                  if (durationOk) {
                     message += " " + fields.get(1);
                  }
               } else if (durationOk) {
                  message = "ON " + fields.get(1);
               } else {
                  message = "ON";
               }
            }

            // Heat mode. A target of 45 gives "OT 45"; an empty slot gives a bare "OT".
            if (selectedMode == SMSMode.HEAT) {
               boolean targetTemp = !fields.get(2).equalsIgnoreCase("");
               if (targetTemp) {
                  message = "OT " + fields.get(2);
               } else {
                  message = "OT";
               }

            }

            // Delay mode needs all of its inputs. The departure form needs both slot 3 and slot 5,
            // so 07:30 and 45 give "DT 07:30 45". The offset form needs slot 4, so 30 gives "DT
            // 30". Anything missing leaves the message empty.
            if (selectedMode == SMSMode.DELAY) {
               boolean startTimeOk = !fields.get(3).equalsIgnoreCase("");
               boolean offsetOk = !fields.get(4).equalsIgnoreCase("");
               boolean targetTemp = !fields.get(5).equalsIgnoreCase("");

               if (selectedDelayMode == SMSDelayMode.TIME && startTimeOk && targetTemp) {
                  message = "DT " + fields.get(3) + " " + fields.get(5);
               }

               if (selectedDelayMode == SMSDelayMode.OFFSET && offsetOk) {
                  message = "DT " + fields.get(4);
               }
            }

            // An empty message, which only happens in Delay mode with missing inputs, sends
            // nothing.
            if (!message.equalsIgnoreCase("")) {
               SMSModel.getSharedInstance().sendCommand(getBaseActivity(), message);
            }
         }
      });

      // The secondary row is GONE at first, so it takes no height until Delay is chosen.
      ll.addView(mainSegmented, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
      ll.addView(secondarySegmented, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
      // The table and the two spacers each have weight 1. They share the height left after the
      // fixed 44 dp rows and the 70 dp button in equal thirds, which places the button between two
      // equal gaps.
      ll.addView(table, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
      ll.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
      ll.addView(sendButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 70)));
      ll.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

      // These defaults match the Time and Offset buttons toggled while the segmented rows were
      // built. The six empty slots are created before the view is returned, and rows read them by
      // index 0 to 5.
      selectedMode = SMSMode.TIME;
      selectedDelayMode = SMSDelayMode.OFFSET;
      mainSegmented.setSelectedIndex(0);
      secondarySegmented.setSelectedIndex(0);
      fields = new ArrayList<>();
      for (int i = 0; i < 6; i++) {
         fields.add("");
      }

      return finalizeFragment(ll);
   }

   @Override
   public void notifyListener(GapQueryData data) {
      // Reads the pickers built by the last row tap, so a row must have been tapped before a
      // result arrives.
      if (data.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {

         String value1 = pickerAdapter1.getSelectedValue();
         String value2;
         String finalValue;
         // Single wheel. An empty selection is reset to index 0 and read again, so an untouched
         // temperature wheel stores "20" and an untouched duration wheel stores "5".
         if (pickerAdapter2 == null) {
            if (value1.equalsIgnoreCase("")) {
               pickerAdapter1.setSelectedIndex(0);
               value1 = pickerAdapter1.getSelectedValue();
            }
            finalValue = value1;
         } else {
            value2 = pickerAdapter2.getSelectedValue();
            // Two wheels give an hh:mm value, and either empty part becomes "00". For example,
            // hour "07" with an empty minute gives "07:00".
            if (value1.equalsIgnoreCase("") && value2.equalsIgnoreCase("")) {
               finalValue = "00:00";
            } else if (value1.equalsIgnoreCase("")) {
               finalValue = "00:" + value2;
            } else if (value2.equalsIgnoreCase("")) {
               finalValue = value1 + ":00";
            } else {
               finalValue = value1 + ":" + value2;
            }
         }

         // The value is written to the slot chosen at tap time. The list is then refreshed and
         // code 6 is sent; the negative branch below sends the same code without storing anything.
         fields.set(currentEditedField, finalValue);

         adapter.notifyDataSetChanged();
         table.invalidate();
         GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
      }

      if (data.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
         GapProtocolModel.getStaticResponseListener().notifyResponseListener(6);
      }
   }

   private SegmentedRadioGroup createMainSegmented(){

      // This assigns the field as well as returning it; onCreateView assigns the same group again.
      mainSegmented = GlobalFunctions.createSegmentedGroup(getBaseActivity());

      SegmentedRadioButton timeButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), this.getResources().getString(R.string.sms_default_start_timed), SegmentedRadioButtonType.LEFT);
      SegmentedRadioButton heatButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), this.getResources().getString(R.string.sms_default_start_heated), SegmentedRadioButtonType.CENTER);
      SegmentedRadioButton delayButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), this.getResources().getString(R.string.sms_mode_delay), SegmentedRadioButtonType.RIGHT);

      // The default check is set before any listener is attached, so it runs no listener. That
      // matters because the listeners call adapter.notifyDataSetChanged, and adapter is still
      // unassigned when this method runs from onCreateView.
      timeButton.toggle();

      // Each mode listener acts only on the button becoming checked, so the unchecking of the old
      // button in the same change does nothing. The new mode is set before the list refreshes, so
      // getCount and getView see it.
      timeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Time button");
               selectedMode = SMSMode.TIME;
               secondarySegmented.setVisibility(View.GONE);
               adapter.notifyDataSetChanged();
               table.invalidate();
            }
         }
      });

      heatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Heat button");
               selectedMode = SMSMode.HEAT;
               secondarySegmented.setVisibility(View.GONE);
               adapter.notifyDataSetChanged();
               table.invalidate();
            }
         }
      });

      delayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delay button");
               selectedMode = SMSMode.DELAY;
               // Only Delay shows the offset/departure row; Time and Heat hide it again.
               secondarySegmented.setVisibility(View.VISIBLE);
               adapter.notifyDataSetChanged();
               table.invalidate();
            }
         }
      });

      mainSegmented.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
      mainSegmented.setGravity(Gravity.CENTER);

      mainSegmented.addView(timeButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), LayoutParams.MATCH_PARENT));
      mainSegmented.addView(heatButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), LayoutParams.MATCH_PARENT));
      mainSegmented.addView(delayButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), LayoutParams.MATCH_PARENT));

      return mainSegmented;
   }

   private SegmentedRadioGroup createSecondarySegmented() {

      secondarySegmented = GlobalFunctions.createSegmentedGroup(getBaseActivity());

      SegmentedRadioButton offsetButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), this.getResources().getString(R.string.sms_mode_offset), SegmentedRadioButtonType.LEFT);
      SegmentedRadioButton departureButton = GlobalFunctions.createSegmentedButton(getBaseActivity(), this.getResources().getString(R.string.sms_mode_departure_time), SegmentedRadioButtonType.RIGHT);

      // As in the main row, Offset is checked before any listener exists, so creation does not
      // touch the unassigned adapter.
      offsetButton.toggle();

      // Switching the Delay form changes the row count between 1 and 2 and which slot the first
      // row shows. Slot contents stay unchanged.
      offsetButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Offset button");
               selectedDelayMode = SMSDelayMode.OFFSET;
               adapter.notifyDataSetChanged();
               table.invalidate();
            }
         }
      });

      departureButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
               AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Departure button");
               selectedDelayMode = SMSDelayMode.TIME;
               adapter.notifyDataSetChanged();
               table.invalidate();
            }
         }
      });

      secondarySegmented.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
      secondarySegmented.setGravity(Gravity.CENTER);

      secondarySegmented.addView(offsetButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), LayoutParams.MATCH_PARENT));
      secondarySegmented.addView(departureButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), LayoutParams.MATCH_PARENT));

      return secondarySegmented;
   }

   /**
    * Rows have no backing list. The count and every label and value come from the current modes
    * and the fragment's fields list.
    */
   private class AdvancedSelectionAdapter extends BaseAdapter {
      private final Context ctx;
      private ArrayList<EcuData> elements;

      public AdvancedSelectionAdapter(Context ctx) {
         super();
         this.ctx = ctx;
      }

      @Override
      public int getCount() {
         // Heat and the Delay offset form have one row; Time and the Delay departure form have
         // two.
         if ((selectedMode == SMSMode.HEAT) || (selectedMode == SMSMode.DELAY && selectedDelayMode == SMSDelayMode.OFFSET)) {
            return 1;
         }

         return 2;
      }

      @Override
      public Object getItem(int i) {
         return elements.get(i);
      }

      @Override
      public long getItemId(int i) {
         return 0;
      }

      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
         // A recycled cell is reused, and a new two-label cell is built only when none is passed
         // in.
         if ( view == null )
            view = new CellView(ctx,CellViewType.DOUBLE_HORIZONTAL, true);

         String labelText = "";
         String valueText = "";
         // Maps the 0-based row to a slot. In Delay mode, row 0 shows slot 3 or slot 4 depending
         // on the form, and row 1 always shows slot 5.
         if (selectedMode == SMSMode.TIME) {
            if (i == 0) {
               labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_start_time_title);
               valueText = fields.get(0);
            }
            if (i == 1) {
               labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_duration_title);
               valueText = fields.get(1);
            }
         } else if (selectedMode == SMSMode.HEAT) {
            if (i == 0) {
               labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_target_temp_title);
               valueText = fields.get(2);
            }
         } else if (selectedMode == SMSMode.DELAY) {
            if (i == 0) {
               if (selectedDelayMode == SMSDelayMode.TIME) {
                  labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_mode_departure_time);
                  valueText = fields.get(3);
               }
               if (selectedDelayMode == SMSDelayMode.OFFSET) {
                  labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_target_offset_title);
                  valueText = fields.get(4);
               }
            }
            if (i == 1) {
               labelText = AdvancedSMSStartFragment.this.getBaseActivity().getString(R.string.sms_target_temp_title);
               valueText = fields.get(5);
            }
         }

         CellView cell = (CellView) view;

         cell.setPrimaryLabel(labelText);
         cell.setSecondaryLabel(valueText);
         // Passes the row position and the current row count to the cell.
         cell.updateCell(i,this.getCount());

         return view;
      }



   }

}
