/*
 * Base for Robolectric tests that run the app against a local backend server, started afresh for
 * each test. Before each test it starts the server, points the app's endpoint property at it, and
 * records crashes on the main thread. The helpers then drive screens, run the main looper, and
 * wait on conditions, dialogs or the server's request log. Waiting comes in two forms: waitUntil
 * runs the looper so that answers reach the screens, while awaitAnswers holds the thread so that
 * they cannot reach them yet.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.lordalin.forlife.activities.LoginActivity;
import com.lordalin.forlife.activities.WelcomeActivity;
import com.lordalin.forlife.endpoint.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh backend stand-in on 127.0.0.1, with helpers that drive the app
 * as a user would and wait for the answers it receives on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The running server; the request checks and mail checks search its log() lines.
     */
    protected BackendServer server;
    /** What crashed the app on the main thread (a phone would close the app), if anything. */
    private static volatile Throwable crash;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        // MainApplication reads this property only when it first builds its Retrofit, so it must
        // be set before the test's first request.
        System.setProperty(MainApplication.ENDPOINT_PROPERTY, server.url());
        // Cleared for each test because the field is static and outlives a test.
        crash = null;
        // Whatever this handler receives on the test thread is kept in crash, and the next
        // waitUntil turns it into a test failure.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Each wait is limited to ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Running the looper first delivers any queued answers before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // A recorded crash fails the test before the condition is checked, so a crash is never
            // mistaken for a success or a timeout.
            if (crash != null) {
                throw new AssertionError("the app crashed", crash);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep between rounds gives the network threads time to post their
                // answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets half a second pass on the main thread, time enough for any answer of the local server. */
    protected static void settle() {
        // For the first 100 ms the looper does not run, so any answers that arrive queue up. The
        // next 400 ms of waitUntil runs the looper and delivers them, and a crash still fails the
        // wait.
        LockSupport.parkNanos(100_000_000L);
        long end = System.currentTimeMillis() + 400;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Waits, holding the main thread, until the server has answered the request (the start of its
     * log line) the given number of times; a screen left now gets the answer only afterwards.
     */
    protected void awaitAnswers(String request, int times) {
        long end = System.currentTimeMillis() + 10_000;
        // Counts the log lines that start with the request text; for example, "POST
        // /auth/register" with times 2 needs two answers.
        while (server.log().stream().filter(line -> line.startsWith(request)).count() < times) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + request);
            }
            // Parks without running the looper, so when this returns the screen has not yet
            // received the answer.
            LockSupport.parkNanos(10_000_000L);
        }
    }

    /** The messages of the dialogs shown after the first {@code from} (a loader has none). */
    protected static List<String> messagesSince(int from) {
        List<String> messages = new ArrayList<>();
        // The list holds every dialog shown during the test, closed ones included.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // With from set to 1, the first dialog shown is skipped and every later one is checked.
        for (Dialog dialog : shown.subList(from, shown.size())) {
            if (message(dialog) != null) {
                messages.add(message(dialog));
            }
        }
        return messages;
    }

    /** Whether a loader (a dialog without a message) shown so far is still open. */
    protected static boolean anyLoaderOpen() {
        // Only dialogs still showing count, so a spinner that was already dismissed is ignored.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && message(dialog) == null);
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A missing message view and an empty one both give null. This is how the spinner, whose
        // only view is a ProgressBar, is recognised.
        return message == null || message.length() == 0 ? null : message.getText().toString();
    }

    /** The message of the dialog shown last, or null when it has none (the spinner) or is closed. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : message(dialog);
    }

    /** Waits for a message dialog and returns its text. */
    protected static String awaitDialog() {
        // Polls until a message dialog is on top; while the spinner is on top it keeps waiting.
        waitUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /** Presses the neutral (or positive) button of the dialog shown last. */
    protected static void pressDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the effects of the click, such as a listener that finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats the app's own resources, so expected texts follow the resources rather than copies
     * of them.
     */
    protected static String string(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /**
     * Sets the text directly, without sending key events.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** The next app screen the activity started (system requests skipped), built and shown. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes one intent at a time; intents without a component are
        // skipped.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Opens the navigation drawer and taps its entry at the position. */
    protected static void selectDrawerEntry(Activity main, int position) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Each idle lets the next step finish: the drawer opens, then the list lays out, then the
        // click runs.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.nav_drawer_list);
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the row is
        // scrolled into view first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the app's session to the member, as a sign-in elsewhere in the app would. */
    protected static void switchSession(String email, String password) {
        // Logs in through UserService directly and blocks until the first answer, without touching
        // any screen.
        new UserService((MainApplication) RuntimeEnvironment.getApplication())
                .login(email, password).toBlocking().first();
    }

    /** Signs in through the login screen, which stores the session and opens WelcomeActivity. */
    protected static void signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        click(login.getWindow().getDecorView(), R.id.sign_in_button);
        // The login screen finishing shows that the answer arrived and the screen moved on; the
        // intent it started is then checked.
        waitUntil(login::isFinishing);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
