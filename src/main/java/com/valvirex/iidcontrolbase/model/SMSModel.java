/*
 * Sends a command string as a text message to a phone number kept in the "phone" shared
 * preferences, and asks for the number first when none is stored. A single instance is created on
 * first use. sendCommand either shows a dialog whose Yes button saves the entered number and calls
 * sendCommand again, or registers a one-shot receiver for the sent broadcast and hands the text to
 * SmsManager. Send outcomes are reported as short toasts, and an IllegalArgumentException shows an
 * error toast instead.
 */
package com.valvirex.iidcontrolbase.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

public class SMSModel {

    /**
     * Action strings for the broadcast intents that SmsManager fires after sending and after
     * delivery; only SMS_SENT gets a receiver in this class.
     */
    private static final String SMS_SENT = "SMS_SENT";
    private static final String SMS_DELIVERED = "SMS_DELIVERED";
    private static SMSModel singleton;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SMSModel getSharedInstance() {
        if (singleton == null) {
            singleton = new SMSModel();
        }
        return singleton;
    }

    /**
     * Each call builds fresh sent and delivered pending intents before checking the stored number,
     * so the dialog path builds them as well.
     */
    public void sendCommand(final Context ctx, final String command) {
        try {
            // SMS sent pending intent
            PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,
                    new Intent(SMS_SENT), 0);

            // SMS delivered pending intent
            PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0,
                    new Intent(SMS_DELIVERED), 0);

            final SmsManager smsManager = SmsManager.getDefault();

            final SharedPreferences prefs = ctx.getSharedPreferences("phone",
                    Context.MODE_PRIVATE);
            String numSMS = prefs.getString("sms_number", "");

            // A missing key and a saved empty string both end up here, so pressing Yes with an
            // empty field just shows the dialog again on the retry.
            if (numSMS.equalsIgnoreCase("")) {
                // No number stored yet: ask for one, store it and retry
                final EditText edittext = GlobalFunctions.createEditText(ctx,
                        ctx.getResources().getString(
                                R.string.sms_phone_number),
                        EditTextStyle.Dialog);
                // Restricts input to a numeric keyboard, so the entered number is digits only.
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

                AppLogging.log(AppLogging.LOG_GUI, 1,
                        "Enter phone number dialog");

                CustomDialog phoneOrSMSDialog = new CustomDialog(
                        ctx,
                        "",
                        ctx.getResources().getString(
                                R.string.default_sms_explanation), edittext, DialogButtons.YES_NO);

                phoneOrSMSDialog.setPositiveButton(ctx.getResources().getString(R.string.yes_string), view -> {

                    String numSMS1 = edittext.getText().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sms_number", numSMS1);
                    editor.apply();
                    // apply updates the in-memory preferences at once, so this recursive call
                    // reads the new number and takes the sending branch.
                    getSharedInstance().sendCommand(ctx, command);
                });

                // Cancel stores nothing, so the next sendCommand asks for the number again.
                phoneOrSMSDialog.setNegativeButton(ctx.getResources().getString(R.string.cancel_string), view -> {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                });


                phoneOrSMSDialog.create();
            } else {
                // Maps the result code of the SMS_SENT broadcast to a toast; codes not listed show
                // nothing, but the receiver still unregisters.
                BroadcastReceiver sendSMS = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(context,
                                        ctx.getString(R.string.sms_sent_successfully), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                Toast.makeText(
                                        context,
                                        ctx.getString(R.string.generic_failure),
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                Toast.makeText(context,
                                        ctx.getString(R.string.service_unavailable), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                Toast.makeText(context,
                                        ctx.getString(R.string.no_pdu_provided), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                Toast.makeText(context,
                                        ctx.getString(R.string.radio_turned_off), Toast.LENGTH_SHORT)
                                        .show();
                                break;
                        }

                        // Unregisters after the first broadcast, so each send's receiver handles
                        // exactly one result; without this, receivers would pile up and every
                        // later send would raise several toasts.
                        ctx.unregisterReceiver(this);
                    }
                };

                // Registered before sending so the sent broadcast cannot arrive with no receiver
                // listening.
                ctx.registerReceiver(sendSMS, new IntentFilter(SMS_SENT));

                try {
                    smsManager.sendTextMessage(numSMS, null, command, sentPI, deliveredPI);
                } catch (IllegalArgumentException e) {
                    // No broadcast will follow a rejected send, so the receiver is removed here
                    // before the exception is rethrown to the outer catch.
                    ctx.unregisterReceiver(sendSMS);
                    throw e;
                }
            }

        } catch (IllegalArgumentException iae) {
            // Reached when the number or text is rejected as an argument; the user sees a toast
            // and nothing is rethrown.
            Toast.makeText(ctx, ctx.getString(R.string.you_doofed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog listener that cancels whichever dialog it is attached to; as an inner class, each
     * instance holds a reference to its SMSModel.
     */
    class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

}
