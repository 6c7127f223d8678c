package com.valvirex.iidcontrolbase.framework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shown after a crash. It asks whether to send a bug report, then whether to restart, and can only
 * be left through one of those dialog buttons.
 */
public class AppCrashedActivity extends BaseActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before any content is set, so this runs before the
      // superclass onCreate.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Touching outside must not finish the activity, or the user could skip both questions.
      setFinishOnTouchOutside(false);
      super.onCreate(savedInstanceState);
      
      AppLogging.log(AppLogging.LOG_GUI, 1, "Asking user for their bug report");
      CustomDialog dialog = new CustomDialog(this, getResources().getString(R.string.app_crashed_title), getResources().getString(R.string.app_crashed_message), null, DialogButtons.YES_NO);
      dialog.setPositiveButton(getResources().getString(R.string.settings_bug_report), v -> {
         AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send bug report");
         // The crash text comes from the "error" extra of the intent that started this activity.
         sendBugReport(getIntent().getStringExtra("error"));
         // The restart question follows straight after the chooser is launched, whether or not a
         // report is actually sent.
         showRestartDialog();
      });
      dialog.setNegativeButton(getResources().getString(R.string.no_string), v -> {
         AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
         showRestartDialog();
      });
      // Back and outside touches are disabled, so only the two buttons close the dialog.
      dialog.setCancelableOnBack(false);
      dialog.setCancelableOnTouchOutside(false);
      dialog.create();
   }
   
   private void showRestartDialog(){
      AppLogging.log(AppLogging.LOG_GUI, 1, "Asking user to reboot app");
      CustomDialog restartDialog = new CustomDialog(this, getResources().getString(R.string.restart_app_title), getResources().getString(R.string.restart_app_message), null, DialogButtons.YES_NO);
      restartDialog.setPositiveButton(getResources().getString(R.string.yes_string), v -> {
         AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
         // Yes starts BaseActivity again from the application context.
         startActivity(new Intent(getApplicationContext(), BaseActivity.class));
      });
      restartDialog.setNegativeButton(getResources().getString(R.string.no_string), v -> {
         AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
         // No ends the whole process with status 0.
         System.exit(0);
      });
      restartDialog.setCancelableOnBack(false);
      restartDialog.setCancelableOnTouchOutside(false);
      restartDialog.create();
   }
   
   /**
    * Creates an email intent for the user to send an automatic bug report with some values already set in it.
    *
    * @param crashLog The crash log to send in the bug report.
    */
   private void sendBugReport(String crashLog){
      
      // Create the email intent to start
      Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_bug_report));
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, "");
      // One address is used when APP() is exactly "IIDControl", and the other for any other value.
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{(GlobalFunctions.customSettings.APP().equals("IIDControl")) ? "support@vendor-one.example" : "support@vendor-two.example"});
      ArrayList<Uri> uri = new ArrayList<>();
      
      // Add the bluetooth log and the currently stored crash logs to the email as attachments
      File btLog = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
      // Each log is attached only if its file exists, so the list can end up empty.
      if(btLog.exists()) {
         GlobalFunctions.makeFileWorldReadable(btLog);
         // A FileProvider authority must match the one declared for the provider, here the package
         // name plus ".provider".
         uri.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", btLog));
      }
      
      //Write current crash log to file and add it to the bug report
      try{
         // false overwrites the file, so only the latest crash text is attached.
         FileOutputStream outputStream = new FileOutputStream(new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "unexpectedError.txt"), false);
         outputStream.write(crashLog.getBytes());
         outputStream.close();
      }catch(IOException e){
         e.printStackTrace();
      }
      // Checked separately because the write may have failed, in which case any older file at this
      // path is attached instead.
      File unexpectedErrorLog = new File(GlobalFunctions.getExternalStorageDirectory()+ File.separator + "unexpectedError.txt");
      if(unexpectedErrorLog.exists()) {
         GlobalFunctions.makeFileWorldReadable(unexpectedErrorLog);
         uri.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", unexpectedErrorLog));
      }
      
      // Add flags for the permissions to access the files
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
      
      // Start the intent and show a message in case there is no email app on the device to send the bug report
      try{
         // If no app can handle the send intent, a short toast is shown instead.
         startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser)));
      }catch(ActivityNotFoundException e){
         Toast.makeText(this, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
      }
   }
}
