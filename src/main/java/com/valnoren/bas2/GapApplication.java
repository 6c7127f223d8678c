/*
 * Runs once at process start to prepare app-wide state before any screen opens. It installs a
 * crash handler first, so failures in the later steps are caught. On every launch it forces the
 * light display preference off and clears the two VIN privacy flags. It then hands the BAS2
 * settings to GlobalFunctions and initialises the protocol, Bluetooth, web and car data
 * singletons, in that order.
 */
package com.valnoren.bas2;

import android.app.Application;
import android.content.SharedPreferences;

import com.valvirex.iidcontrolbase.framework.AppCrashedHandler;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class GapApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up crash handler
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashedHandler(this.getApplicationContext()));

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("theme_preferences", MODE_PRIVATE);
        // Writes only when the stored flag is true. A missing key reads as false and needs no
        // write.
        if (sharedPreferences.getBoolean("light_display", false)) {
            SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("theme_preferences", MODE_PRIVATE).edit();
            editor.putBoolean("light_display", false);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so onCreate is not blocked.
            editor.apply();
        }

        //Reset privacy settings
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("privacy_preferences", MODE_PRIVATE).edit();
        // Both flags are reset on each launch, so a choice to mask or hide the VIN lasts only
        // until the process restarts.
        editor.putBoolean("vin_obfuscated", false);
        editor.putBoolean("vin_hidden", false);
        editor.apply();

        // Initialize GlobalFunctions with context
        GlobalFunctions.initWithContext(this, new CustomSettingsBAS2());

        GlobalFunctions.settingsOptions = 128;

        // Initialize GapProtocolModel
        GapProtocolModel.queryInit();

        // Initialize BluetoothControlModel
        BluetoothControlModel.getSharedInstance().setBluetoothDelegate();

        // Initialize WebDataModel and CarDataModel
        WebDataModel.getSharedInstance().initWithContext(this);
        CarDataModel.getSharedInstance().initWithContext(this);
    }
}
