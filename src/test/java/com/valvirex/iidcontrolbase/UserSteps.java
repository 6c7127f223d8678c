package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Test helper (settings, debug overlay and crash report jobs): starts the app as StartTest does and
 * walks it as a user does. On the phone every forward step opens a new BaseActivity; this keeps
 * that stack the way Android would (the covered screen pauses and stops, a finished top screen
 * goes and the one below resumes).
 */
final class UserSteps {

    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final WebServiceStandIn web = new WebServiceStandIn();

    /**
     * Starts the app from its launcher, with the web stand-in running. The app's static screen
     * stack, the link's listeners, the known tools and the file provider's folders are first
     * brought back to what a new process holds, since the test runner keeps one class loader for
     * all tests.
     */
    static UserSteps start() throws Exception {
        Field activities = BaseActivity.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((ArrayList<?>) activities.get(null)).clear();
        Field fragments = BaseActivity.class.getDeclaredField("fragmentMap");
        fragments.setAccessible(true);
        ((HashMap<?, ?>) fragments.get(null)).clear();
        for (String flag : new String[]{"isRebooting", "hasRequestedReboot", "hasCustomMap", "wasInBackground"}) {
            Field field = BaseActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // Only this run's protocol model listens to the link; the screens of earlier runs are gone.
        for (String name : new String[]{"listeners", "debugListeners"}) {
            Field field = BluetoothControlModel.class.getDeclaredField(name);
            field.setAccessible(true);
            ((ArrayList<?>) field.get(BluetoothControlModel.getSharedInstance())).retainAll(Collections.singleton(GapProtocolModel.getSingleton()));
        }
        BluetoothControlModel.getSharedInstance().clearCurrentData();
        // The file provider keeps the folders of the first run it served.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((HashMap<?, ?>) paths.get(null)).clear();

        UserSteps steps = new UserSteps();
        steps.web.start();
        steps.web.applyTo(RuntimeEnvironment.getApplication());
        AndroidHost.bindToolService();
        steps.stack.add(AndroidHost.launch());
        steps.settle();
        return steps;
    }

    void stop() {
        web.stop();
    }

    BaseActivity top() {
        return (BaseActivity) stack.get(stack.size() - 1).get();
    }

    BaseFragment screen() {
        return top().getLeftFragment();
    }

    /**
     * Runs the main looper, opens the app screens that were started and drops the finished ones.
     * Other started activities (mail, chooser) stay recorded for the test.
     */
    void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(BaseActivity.class.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                open(BaseActivity.class, next);
                changed = true;
            }
            if (stack.size() > 1 && top().isFinishing()) {
                while (stack.size() > 1 && top().isFinishing()) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                stack.get(stack.size() - 1).restart().resume();
                changed = true;
            }
        }
    }

    /**
     * Opens an activity of the app over the current one.
     */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // A screen opened over another one is in its task, not at the root of it.
        shadowOf(controller.get()).setIsTaskRoot(covered == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        controller.setup();
        stack.add(controller);
        if (covered != null) {
            covered.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The slide-in has ended: the new screen takes touches.
        controller.get().onEnterAnimationComplete();
        return controller.get();
    }

    /**
     * Taps a view.
     */
    void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * Taps the visible button or label of the top screen that shows the text (any letter case).
     */
    void tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text + " in " + texts(top().getWindow().getDecorView()), view);
        tap(view);
    }

    /**
     * Taps the settings button of the top screen.
     */
    void tapSettingsButton() throws Exception {
        Field field = BaseFragment.class.getDeclaredField("settingsButton");
        field.setAccessible(true);
        View button = (View) field.get(screen());
        tap(button);
    }

    /**
     * Taps the list row of the top screen that shows the text.
     */
    void tapRow(String text) {
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (ListView list : lists(root, new ArrayList<>())) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).toString().toLowerCase().contains(text.toLowerCase())) {
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(top().getWindow().getDecorView()));
    }

    private static ArrayList<ListView> lists(View view, ArrayList<ListView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * The last visible view under root whose text is the given text (any letter case): dialogs
     * are added last, so they win.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inChild = find(((ViewGroup) view).getChildAt(i), text);
                if (inChild != null) {
                    found = inChild;
                }
            }
        }
        return found;
    }

    /**
     * The texts shown under root, in layout order.
     */
    static ArrayList<String> texts(View root) {
        ArrayList<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class, new ArrayList<>())) {
            if (view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The visible views of a type under root, in layout order.
     */
    static <T extends View> ArrayList<T> all(View view, Class<T> type, ArrayList<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
