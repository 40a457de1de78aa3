/*
 * Runs the app once from its launcher for a person to watch. It starts BackendServer and points
 * MainApplication.ENDPOINT_PROPERTY at its URL. It then builds WelcomeActivity and each activity
 * started in turn, until one starts nothing, and lets queued work run. Finally it prints that
 * activity's class, title and visible texts. The server is stopped in finally even when a step
 * throws.
 */
package com.lordalin.forlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.lordalin.forlife.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README), not one of the tests: starts the backend stand-in on 127.0.0.1,
 * launches the launcher activity under Robolectric pointed at it, follows where it leads and
 * prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        // Set before the first activity is built, so the app's calls reach this server.
        System.setProperty(MainApplication.ENDPOINT_PROPERTY, server.url());
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each started intent names its target by class name; the class is loaded and built
            // with that same intent so its extras arrive. The loop ends at the first activity that
            // starts nothing, and that one is printed.
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Fifty idle passes with 20 ms pauses, about one second, give server replies time to
            // come back and fill the screen before it is read.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            StringBuilder screen = new StringBuilder();
            screen.append("Screen reached: ").append(activity.getClass().getSimpleName()).append('\n');
            screen.append("Title: ").append(activity.getTitle()).append('\n');
            screen.append("Visible texts:\n");
            appendTexts(activity.getWindow().getDecorView(), screen);
            System.out.print(screen);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first, skipping a hidden view along with all its children. Each
     * TextView prints its text, or its hint when the text is empty, and views with neither print
     * nothing. Buttons and EditTexts extend TextView, so their labels and hints appear as well.
     */
    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }
}
