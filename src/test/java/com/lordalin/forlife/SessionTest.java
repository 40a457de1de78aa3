/*
 * Covers the session through the launcher, the drawer log-out entry and the session check on the
 * main screen. WelcomeActivity finishes itself and forwards to LoginActivity or to MainActivity,
 * depending on whether signIn stored a session. The log-out entry, drawer index 7, clears the
 * local session even when the server call then fails, and it shows no dialog to a screen already
 * finished. A session the server has dropped is ended locally once MainActivity checks it.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.lordalin.forlife.activities.LoginActivity;
import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.activities.WelcomeActivity;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.utils.SessionManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, log out and session check. */
public class SessionTest extends AppTestBase {

    @Test
    public void launcherOpensLoginWithoutSessionAndMainWithOne() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The launcher never stays open; it finishes during setup whichever screen it forwards to.
        assertTrue(welcome.isFinishing());
        follow(welcome, LoginActivity.class);

        signIn("ana@example.com", "password123");
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        MainActivity main = follow(welcome, MainActivity.class);
        assertEquals("Home", main.getTitle());
    }

    @Test
    public void logOutEntryClearsSessionTellsServerAndOpensLogin() {
        signIn("ana@example.com", "password123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Entry 7 is log out; the server log line is polled with waitUntil because the logout
        // request completes after the local session is already cleared.
        selectDrawerEntry(main, 7);

        assertFalse(new SessionManager(main).isLoggedIn());
        follow(main, LoginActivity.class);
        waitUntil(() -> server.log().stream().anyMatch(line -> line.contains("GET /auth/logout -> 200")));
    }

    @Test
    public void failedLogoutCallAfterTheLoginScreenClearedTheTaskShowsNoDialog() {
        signIn("ana@example.com", "password123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the home loaders first keeps their dialogs out of the count taken next, so
        // messagesSince(shown) sees only what the logout produces.
        waitUntil(() -> !anyLoaderOpen()); // home screen loaded
        int shown = ShadowDialog.getShownDialogs().size();
        server.stop();

        // onClick is called directly with a null view on a stopped server. Finishing the activity
        // before settle lets the failing call return to a finished screen, which must show no
        // message.
        main.onClick(null, 7);
        main.finish(); // as the login screen's cleared task does on a phone
        settle();
        assertFalse(new SessionManager(main).isLoggedIn());
        assertEquals(Collections.emptyList(), messagesSince(shown));
    }

    @Test
    public void forbiddenSessionCheckEndsSessionAndOpensLogin() {
        signIn("ana@example.com", "password123");
        // The server forgets the session (as when it expires).
        new UserService((MainApplication) RuntimeEnvironment.getApplication()).logout().toBlocking().first();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !new SessionManager(main).isLoggedIn());
        follow(main, LoginActivity.class);
    }
}
