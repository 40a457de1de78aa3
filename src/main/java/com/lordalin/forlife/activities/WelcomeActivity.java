/*
 * Sends the app's start to the main screen or the login screen, depending on whether
 * SessionManager reports a stored session, and then closes itself.
 */
package com.lordalin.forlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lordalin.forlife.utils.SessionManager;

/**
 * The launcher: opens the main screen when a session is stored, the login screen otherwise.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = new SessionManager(this).isLoggedIn();
        startActivity(new Intent(this, loggedIn ? MainActivity.class : LoginActivity.class));
        // Finishing at once keeps this screen out of the back stack, so Back from the next screen
        // does not return here.
        finish();
    }
}
