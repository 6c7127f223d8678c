package com.valvirex.iidcontrolbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.LVDisplayGraphView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test helper for the live value, log, event and dashboard jobs: the steps a user takes on the
 * screens of those jobs, on top of {@link AppSession}. Rows are matched on a whole shown text
 * (the loading screen's "Live values : Loaded" is no "Live values" row), and what a view draws
 * (the graph) is read by drawing it on a canvas that keeps the texts.
 */
final class LvSteps {

    private final AppSession app;

    LvSteps(AppSession app) {
        this.app = app;
    }

    /**
     * Lets time pass on both clocks the app reads: Android's (the looper, the tool's answers)
     * and the wall clock (Calendar, which the app's log times are taken from and which
     * Robolectric leaves running in real time).
     */
    void live(long ms) throws InterruptedException {
        long start = System.nanoTime();
        for (long done = 0; done < ms; done += 50) {
            app.idle(50);
            long ahead = (done + 50) - (System.nanoTime() - start) / 1000000;
            if (ahead > 0) {
                Thread.sleep(ahead);
            }
        }
    }

    /**
     * The screen shown on the top activity.
     */
    BaseFragment screen() {
        return app.top().getLeftFragment();
    }

    /**
     * The texts shown on the top activity and the dialogs above it; screens the user left
     * (finished activities whose windows Robolectric keeps) are not shown.
     */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            texts.addAll(shownTexts(root));
        }
        return texts;
    }

    /**
     * Taps the list row that shows this whole text: a row of a list, or a group row (it opens or
     * closes its group) or a shown child row of an expandable list.
     */
    void row(String text) {
        row(text, text::equals);
    }

    /**
     * From the main menu, picks the engine speed: Live values, Values, Tested values, Engine,
     * Engine speed.
     */
    void pickEngineSpeed() {
        row("Live values");
        row("Values");
        row("Tested values");
        row("Engine");
        row("Engine speed");
    }

    /**
     * Taps the list row with a text that starts with this text (a row of several lines).
     */
    void rowStarting(String start) {
        row(start, shown -> shown.startsWith(start));
    }

    /**
     * Taps the row of an expandable list that shows this group's details (the first child row
     * of the group with this text), opening the group first if it is closed.
     */
    void details(String group) {
        for (View root : roots()) {
            for (ExpandableListView list : all(root, ExpandableListView.class)) {
                ExpandableListAdapter adapter = list.getExpandableListAdapter();
                for (int g = 0; list.isShown() && adapter != null && g < adapter.getGroupCount(); g++) {
                    if (allTexts(adapter.getGroupView(g, list.isGroupExpanded(g), null, list)).contains(group)
                            && adapter.getChildrenCount(g) > 0) {
                        if (!list.isGroupExpanded(g)) {
                            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                            list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
                        }
                        View child = adapter.getChildView(g, 0, adapter.getChildrenCount(g) == 1, null, list);
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0));
                        list.performItemClick(child, flat, list.getItemIdAtPosition(flat));
                        app.idle(300);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no group '" + group + "' in " + texts());
    }

    private void row(String text, Predicate<String> matches) {
        for (View root : roots()) {
            if (row(root, matches)) {
                app.idle(300);
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in " + texts());
    }

    /**
     * Taps the shown button or label with this text.
     */
    void tap(String text) {
        // The newest window first; in a window the last drawn (a dialog over the screen) first
        for (View root : roots()) {
            List<TextView> views = all(root, TextView.class);
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i).isShown() && text.equals(views.get(i).getText().toString())) {
                    views.get(i).performClick();
                    app.idle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no '" + text + "' in " + texts());
    }

    /**
     * Types into the shown text field (of a dialog) and confirms with the button.
     */
    void type(String text, String button) {
        EditText field = null;
        for (View root : roots()) {
            List<EditText> fields = all(root, EditText.class);
            if (!fields.isEmpty()) {
                field = fields.get(0);
                break;
            }
        }
        if (field == null) {
            throw new AssertionError("no text field in " + app.texts());
        }
        field.setText(text);
        tap(button);
    }

    /**
     * A button of the live value display's right bar (icons): 0 record, 1 triggers, 2 axis,
     * 3 range, 4 full view, 5 four values (wheel values only), then the PDF export of a log.
     */
    View displayButton(int index) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) find(screen().getView(), LVDisplayGraphView.class).getParent().getParent()).getChildAt(1);
        return bar.getChildAt(index < 0 ? bar.getChildCount() + index : index);
    }

    /**
     * Taps the settings button of the title bar (an icon).
     */
    void settings() throws ReflectiveOperationException {
        java.lang.reflect.Field button = BaseFragment.class.getDeclaredField("settingsButton");
        button.setAccessible(true);
        ((View) button.get(screen())).performClick();
        app.idle(300);
    }

    /**
     * Back, as the device's back key.
     */
    void back() {
        app.top().onBackPressed();
        app.idle(500);
    }

    /**
     * The texts a view draws, in order.
     */
    static List<String> drawn(View view) {
        final List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        view.draw(canvas);
        return texts;
    }

    /**
     * The first view of the type under the root, or null.
     */
    static <T> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every view of the type under the root, in layout order.
     */
    static <T> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The shown texts under a view.
     */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The top activity's window and the dialogs it opened, the newest first. Robolectric keeps
     * the windows of the screens the user left; they hold another activity's token.
     */
    private List<View> roots() {
        View top = app.top().getWindow().getDecorView();
        Object token = ((WindowManager.LayoutParams) top.getLayoutParams()).token;
        List<View> roots = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).token == token) {
                roots.add(0, window);
            }
        }
        return roots;
    }

    private static boolean row(View view, Predicate<String> matches) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof ExpandableListView && ((ExpandableListView) view).getExpandableListAdapter() != null) {
            ExpandableListView list = (ExpandableListView) view;
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                View group = adapter.getGroupView(g, list.isGroupExpanded(g), null, list);
                if (allTexts(group).stream().anyMatch(matches)) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                    list.performItemClick(group, flat, list.getItemIdAtPosition(flat));
                    return true;
                }
                // Only the rows of an open group are shown
                for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                    View child = adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
                    if (allTexts(child).stream().anyMatch(matches)) {
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        list.performItemClick(child, flat, list.getItemIdAtPosition(flat));
                        return true;
                    }
                }
            }
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (allTexts(row).stream().anyMatch(matches)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (row(((ViewGroup) view).getChildAt(i), matches)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
