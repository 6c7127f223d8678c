package com.valvirex.iidcontrolbase.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the part of Android that hosts the app, for the tests and the start example:
 * Robolectric plays Android here, and this does what Android itself would do and Robolectric
 * leaves to its user. It binds the app's own LeIIDToolService when BluetoothControlModel asks for
 * it, launches the activity that the manifest names as the launcher, and creates the activities
 * the app starts, keeping their lifecycle as Android keeps a task's: only the top one is resumed.
 * Its {@link BluetoothAdapterHost} (robolectric.properties names it) announces the Bluetooth
 * adapter's changes as Android does.
 */
public final class AndroidHost {

    /**
     * The app's activities in the task, the launcher's first (on phones each screen is an activity
     * over the one before).
     */
    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();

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
        task.clear();
        task.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Creates and resumes each activity the app has started since the last call, as Android
     * would (on phones every screen switch starts a new activity): the activity it covers pauses
     * and stops. Activities that finished on top of the task go, and the one they uncover
     * restarts and resumes.
     */
    public static void launchStartedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        uncoverFinished();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                try {
                    Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> covered = task.isEmpty() ? null : task.get(task.size() - 1);
                    if (covered != null) {
                        covered.pause();
                    }
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, next);
                    shadowOf(controller.get()).setIsTaskRoot(covered == null);
                    task.add(controller.setup());
                    if (covered != null) {
                        covered.stop();
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        uncoverFinished();
    }

    private static void uncoverFinished() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        while (task.size() > 1 && task.get(task.size() - 1).get().isFinishing()) {
            finished.add(task.remove(task.size() - 1));
        }
        if (!finished.isEmpty()) {
            // The top one pauses, the uncovered one comes back, then the finished ones go
            finished.get(0).pause();
            task.get(task.size() - 1).restart().resume();
            finished.get(0).stop();
            for (ActivityController<? extends Activity> gone : finished) {
                gone.destroy();
            }
        }
        if (task.size() == 1 && task.get(0).get().isFinishing() && !task.get(0).get().isDestroyed()) {
            // The task's last activity finished (back on the first screen): the task is gone
            task.remove(0).pause().stop().destroy();
        }
    }

    /**
     * The phone's Bluetooth adapter as Android runs it: Robolectric's adapter changes its state at
     * once and tells no one, while Android announces each change
     * (BluetoothAdapter.ACTION_STATE_CHANGED: turning off, then off; turning on, then on), which
     * the app waits for when it restarts Bluetooth.
     */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothAdapterHost extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected boolean enable() {
            announce(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
            return super.enable();
        }

        @Implementation
        @Override
        protected boolean disable() {
            announce(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF);
            return super.disable();
        }

        /**
         * Broadcasts the way to the new state, unless the adapter is in it already (the app's
         * receivers get it on the main looper, after this call).
         */
        private void announce(int state, int turning) {
            int previous = getState();
            if (previous == state) {
                return;
            }
            for (int next : new int[]{turning, state}) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, next));
                previous = next;
            }
        }
    }
}
