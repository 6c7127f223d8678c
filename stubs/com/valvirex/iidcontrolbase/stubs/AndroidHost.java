package com.valvirex.iidcontrolbase.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * STAND-IN for the part of Android that hosts the app, for the tests and the start example:
 * Robolectric plays Android here, and this does what Android itself would do and Robolectric
 * leaves to its user. It binds the app's own LeIIDToolService when BluetoothControlModel asks for
 * it, launches the activity that the manifest names as the launcher, and creates the activities
 * the app starts.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Creates the app's LeIIDToolService and hands its binder to every bindService call for it.
     */
    public static LeIIDToolService bindToolService() {
        Application app = RuntimeEnvironment.getApplication();
        LeIIDToolService service = Robolectric.setupService(LeIIDToolService.class);
        ComponentName name = new ComponentName(app, LeIIDToolService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * Launches the manifest's launcher activity, as the home screen does, and runs the main
     * looper until it is idle.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Intent intent = new Intent(main).setClassName(app, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Creates and resumes each activity the app has started since the last call, as Android
     * would (on phones every screen switch starts a new activity).
     */
    public static void launchStartedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                try {
                    Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    Robolectric.buildActivity(activityClass, next).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
