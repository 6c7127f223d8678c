package com.valvirex.iidcontrolbase.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): Robolectric is the app's host here. It starts the web service and
 * tool stand-ins, lets Android's part run (the manifest's application, then its launcher activity, with
 * the app's tool service bound) and prints the texts the first screen shows.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn();
        web.start();
        ToolStandIn tool = new ToolStandIn().start();
        try {
            web.applyTo(RuntimeEnvironment.getApplication());
            AndroidHost.bindToolService();
            Activity activity = AndroidHost.launch().get();
            System.out.println("The screen shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            tool.stop();
            web.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
