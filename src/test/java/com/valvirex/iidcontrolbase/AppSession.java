package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.stubs.AndroidHost;
import com.valvirex.iidcontrolbase.stubs.ToolStandIn;
import com.valvirex.iidcontrolbase.stubs.WebServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as a user meets it, for the job tests: the web and tool stand-ins running, the
 * permissions a user grants, and the ways a user looks at and touches the screen. Use it as a
 * JUnit rule; {@link #connect()} takes the app from its start to the loaded main menu.
 */
public class AppSession extends ExternalResource {

    /**
     * True once a test of this JVM has used a session: the runner keeps one class loader for the
     * tests of a class, so the app's static state outlives a test.
     */
    private static boolean earlierTest = false;

    public WebServiceStandIn web;
    public ToolStandIn tool;

    private final List<Intent> startedElsewhere = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        if (earlierTest) {
            forgetEarlierTest();
        }
        earlierTest = true;
        Application app = RuntimeEnvironment.getApplication();
        web = new WebServiceStandIn();
        web.start();
        web.applyTo(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        AndroidHost.bindToolService();
        tool = new ToolStandIn().start();
    }

    @Override
    protected void after() {
        tool.stop();
        web.stop();
    }

    /**
     * Brings the app's static screen stack, the link's listeners, the known tools and the file
     * provider's folders back to what a new process holds.
     */
    private static void forgetEarlierTest() throws ReflectiveOperationException {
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
        // Only the protocol model listens to the link; the screens of earlier tests are gone.
        for (String name : new String[]{"listeners", "debugListeners"}) {
            Field field = BluetoothControlModel.class.getDeclaredField(name);
            field.setAccessible(true);
            ((ArrayList<?>) field.get(BluetoothControlModel.getSharedInstance())).retainAll(Collections.singleton(GapProtocolModel.getSingleton()));
        }
        BluetoothControlModel.getSharedInstance().clearCurrentData();
        // The file provider keeps the folders of the first test it served.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((HashMap<?, ?>) paths.get(null)).clear();
    }

    /**
     * Starts the app from its launcher activity.
     */
    public BaseActivity launch() throws Exception {
        return (BaseActivity) AndroidHost.launch().get();
    }

    /**
     * Starts the app as after its process ended: the web model, the app's shared instance made
     * once per process, is new (it asks the web service again at start), then {@link #launch()}.
     */
    public BaseActivity launchAnew() throws Exception {
        Field instance = WebDataModel.class.getDeclaredField("objWeb");
        instance.setAccessible(true);
        instance.set(null, null);
        return launch();
    }

    /**
     * From the start: scans, picks the tool, confirms it, and waits until the vehicle is loaded
     * and the main menu shows.
     */
    public BaseActivity connect() throws Exception {
        BaseActivity activity = launch();
        click(activity.getString(R.string.device_connection_search_not_pressed));
        idle(100);
        assertTrue(tool.answerScan(activity));
        waitFor(() -> {
            DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            return data != null && data.isReady() && !BluetoothControlModel.getSharedInstance().isConnecting();
        }, 5000);
        clickRow(tool.getState().getVin());
        idle(100);
        click(activity.getString(R.string.yes_string));
        waitFor(() -> CarDataModel.getSharedInstance().isDataReady() && fragment(com.valvirex.iidcontrolbase.gui.MainMenuFragment.class) != null, 20000);
        assertTrue("the vehicle loads", CarDataModel.getSharedInstance().isDataReady());
        idle(500);
        return top();
    }

    /**
     * Lets Android's clock run for a while: the main looper's tasks, the tool's answers and the
     * activities the app starts. What it starts outside itself (a chooser, the mail app) is kept
     * for {@link #nextStartedElsewhere()}.
     */
    public void idle(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            keepStartedElsewhere();
            AndroidHost.launchStartedActivities();
        }
    }

    /**
     * The next activity the app started outside itself (a chooser, the mail app) while the
     * session let time run, or null.
     */
    public Intent nextStartedElsewhere() {
        return startedElsewhere.isEmpty() ? null : startedElsewhere.remove(0);
    }

    private void keepStartedElsewhere() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).peekNextStartedActivity()) != null
                && (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
            startedElsewhere.add(shadowOf(app).getNextStartedActivity());
        }
    }

    /**
     * Runs the clock until the condition holds or the time is up (web replies arrive on other
     * threads, so real time passes too).
     */
    public void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long waited = 0; waited < maxMs && !condition.getAsBoolean(); waited += 50) {
            idle(50);
            Thread.sleep(2);
        }
    }

    /**
     * The activity on top, the one the user sees.
     */
    public BaseActivity top() {
        return GlobalFunctions.getTopActivity();
    }

    /**
     * The shown fragment of a class on the top activity, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T fragment(Class<T> type) {
        Activity activity = GlobalFunctions.getTopActivity();
        if (!(activity instanceof BaseActivity)) {
            return null;
        }
        for (Fragment fragment : ((BaseActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /**
     * The texts shown, in layout order, dialogs included.
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts.addAll(LvSteps.shownTexts(root));
        }
        return texts;
    }

    /**
     * The shown view with this text, or null.
     */
    public View view(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The shown views of a type (a field, a check box, the dialogs the app draws over its
     * screen), the newest window first, in layout order in a window.
     */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, type, views);
        }
        return views;
    }

    /**
     * Taps the shown view with this text.
     */
    public void click(String text) {
        View view = view(text);
        assertTrue("no '" + text + "' in " + texts(), view != null);
        view.performClick();
        idle(100);
    }

    /**
     * Types the user and the password into the shown login form's two fields. The fields copy
     * their text when they lose focus (Robolectric reports the focused view only when told).
     */
    public void typeLogin(String user, String password) {
        EditText userField = views(EditText.class).get(0);
        EditText passwordField = views(EditText.class).get(1);
        userField.requestFocus();
        userField.setText(user);
        passwordField.requestFocus();
        passwordField.setText(password);
        shadowOf(top()).setCurrentFocus(passwordField);
    }

    /**
     * Taps the list row whose texts contain this text (rows scrolled away too).
     */
    public void clickRow(String text) {
        for (View root : roots()) {
            if (clickRow(root, text)) {
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in " + texts());
    }

    /**
     * Taps the list row with this text and returns the texts of the task HUD it opens, as they
     * stand when the tool's task is over and the HUD has closed.
     */
    public List<String> readHud(String text) throws InterruptedException {
        clickRow(text);
        waitFor(() -> GapProtocolModel.getStaticResponseListener() != null, 2000);
        View hud = (View) GapProtocolModel.getStaticResponseListener();
        assertNotNull("the task HUD opens", hud);
        waitFor(() -> GapProtocolModel.getStaticResponseListener() == null, 3000);
        List<String> texts = new ArrayList<>();
        for (TextView label : LvSteps.all(hud, TextView.class)) {
            if (label.getVisibility() == View.VISIBLE) {
                texts.add(label.getText().toString());
            }
        }
        return texts;
    }

    private boolean clickRow(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (String.join("\n", textsOf(row)).contains(text)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<View> roots() {
        // The top activity's window and the windows opened above it (dialogs), the newest first
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        Activity top = GlobalFunctions.getTopActivity();
        int first = top == null ? -1 : windows.indexOf(top.getWindow().getDecorView());
        List<View> roots = new ArrayList<>(windows.subList(Math.max(first, 0), windows.size()));
        java.util.Collections.reverse(roots);
        return roots;
    }

    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> views) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
