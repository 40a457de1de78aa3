/*
 * Tests point transfers on MainActivity's transfer screen, drawer entry 3. A recipient is checked
 * when focus leaves the e-mail field, and submit starts ReconfirmPasswordActivity for a result.
 * Robolectric does not pass results between the activities, so the tests build the reconfirm
 * screen from the captured intent and hand its result back with receiveResult. Ana starts with
 * 5000 points and ben with 1200, so a 250-point transfer leaves 4750 and 1450.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.activities.ReconfirmPasswordActivity;
import com.lordalin.forlife.fragments.MainMenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Transfer of points to another member, with password reconfirmation. */
public class TransferTest extends AppTestBase {

    @Test
    public void transferReconfirmsPasswordAndMovesPoints() {
        MainActivity main = openTransfer();
        fill(main, "ben@example.com", "250", "Thanks!");
        leaveEmailField(main);
        // Submit turns on only after the recipient check that leaving the e-mail field starts has
        // passed.
        waitUntil(() -> main.findViewById(R.id.submit_button).isEnabled());

        click(main.getWindow().getDecorView(), R.id.submit_button);
        Intent started = nextAppIntent(main);
        assertEquals(ReconfirmPasswordActivity.class.getName(), started.getComponent().getClassName());
        // The reconfirm screen receives the signed-in user's address as the "username" extra.
        assertEquals("ana@example.com", started.getStringExtra("username"));

        ReconfirmPasswordActivity reconfirm = Robolectric.buildActivity(ReconfirmPasswordActivity.class, started).setup().get();
        type(reconfirm, R.id.input_password, "password123");
        click(reconfirm.getWindow().getDecorView(), R.id.confirm_button);
        waitUntil(reconfirm::isFinishing);
        ShadowActivity result = shadowOf(reconfirm);
        // Finishing with RESULT_OK is how reconfirm reports a correct password.
        assertEquals(Activity.RESULT_OK, result.getResultCode());

        // Handing that result back to MainActivity performs the transfer, checked on both
        // balances.
        shadowOf(main).receiveResult(started, result.getResultCode(), result.getResultIntent());
        assertEquals(string(R.string.txt_transfers_success), awaitDialog());
        assertEquals(4750, server.points("ana@example.com"));
        assertEquals(1450, server.points("ben@example.com"));

        // OK reloads the balance and goes home at once; the reload's failure then reaches no one
        server.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // runOneTask runs only the posted click listener, so the switch to the main menu is queued
        // before settle lets the failing reload come back; the main menu must then be shown.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the OK listener
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MainMenuFragment);
    }

    @Test
    public void leavingReconfirmWhileItsCheckRunsLeavesNoResult() {
        signIn("ana@example.com", "password123");
        // An intent carrying only the username extra is enough to open the screen on its own.
        Intent intent = new Intent().putExtra("username", "ana@example.com");
        ActivityController<ReconfirmPasswordActivity> controller =
                Robolectric.buildActivity(ReconfirmPasswordActivity.class, intent).setup();
        ReconfirmPasswordActivity reconfirm = controller.get();
        type(reconfirm, R.id.input_password, "password123");
        click(reconfirm.getWindow().getDecorView(), R.id.confirm_button);
        // Destroyed while the password check is being answered; the screen must not finish itself
        // afterwards.
        awaitAnswers("POST /auth/reconfirmlogin", 1);
        controller.pause().stop().destroy();

        settle();
        assertFalse(reconfirm.isFinishing());
    }

    @Test
    public void formValidationFlagsEachBadFieldAndUnknownRecipient() {
        MainActivity main = openTransfer();
        EditText amount = main.findViewById(R.id.input_amount);
        EditText message = main.findViewById(R.id.input_message);
        EditText email = main.findViewById(R.id.input_email);

        // Done on the message field submits the form. "ben@" fails the e-mail rule, the empty
        // amount and message each get the required error, and one form error dialog appears.
        fill(main, "ben@", "", "");
        pressDone(message);
        assertEquals(string(R.string.err_form), awaitDialog());
        assertEquals(string(R.string.err_field_required), amount.getError().toString());
        assertEquals(string(R.string.err_field_required), message.getError().toString());
        assertEquals(string(R.string.err_invalid_email), email.getError().toString());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        fill(main, "ben@example.com", "0", "Hi");
        pressDone(message);
        assertEquals(string(R.string.err_greater_than_zero), amount.getError().toString());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // 5001 exceeds the 5000-point limit, shown formatted as "5,000" in the error, and submit
        // stays off.
        fill(main, "ben@example.com", "5001", "Hi");
        pressDone(message);
        assertEquals(string(R.string.err_invalid_tranfers_amount, "5,000"), amount.getError().toString());
        assertFalse(main.findViewById(R.id.submit_button).isEnabled());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // A well-formed address passes the local rule; the server lookup on leaving the field
        // reports the unknown recipient in a dialog and on the field.
        fill(main, "nobody@example.com", "100", "Hi");
        leaveEmailField(main);
        assertEquals(string(R.string.err_invalid_4life_email), awaitDialog());
        assertEquals(string(R.string.err_invalid_4life_email), email.getError().toString());
        assertFalse(main.findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void reconfirmRefusesMissingAndWrongPassword() {
        signIn("ana@example.com", "password123");
        Intent intent = new Intent().putExtra("username", "ana@example.com");
        ReconfirmPasswordActivity reconfirm = Robolectric.buildActivity(ReconfirmPasswordActivity.class, intent).setup().get();
        assertEquals("ana@example.com", ((TextView) reconfirm.findViewById(R.id.input_email)).getText().toString());

        // An empty password gives the missing error; a wrong one gives the failed error, and the
        // screen stays open.
        click(reconfirm.getWindow().getDecorView(), R.id.confirm_button);
        assertEquals(string(R.string.err_passconfirm_missing), awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        type(reconfirm, R.id.input_password, "password456");
        click(reconfirm.getWindow().getDecorView(), R.id.confirm_button);
        assertEquals(string(R.string.err_passconfirm_failed), awaitDialog());
        assertFalse(reconfirm.isFinishing());
    }

    /** Signs in as ana (5000 points), opens drawer entry 3 and waits for the balance. */
    private MainActivity openTransfer() {
        signIn("ana@example.com", "password123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectDrawerEntry(main, 3);
        // Waiting for "5,000" ensures the balance load has finished before forms are filled.
        waitUntil(() -> "5,000".equals(((TextView) main.findViewById(R.id.balance_amount)).getText().toString()));
        assertFalse(main.findViewById(R.id.submit_button).isEnabled());
        return main;
    }

    /** Waits for the next app screen the activity starts, skipping system requests. */
    private static Intent nextAppIntent(Activity from) {
        waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            // Intents with no component, such as implicit system requests, are popped and
            // discarded. The first intent naming a class is only peeked, so waitUntil can retry,
            // and is then taken below.
            while (next != null && next.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                next = shadowOf(from).peekNextStartedActivity();
            }
            return next != null;
        });
        return shadowOf(from).getNextStartedActivity();
    }

    private static void fill(Activity activity, String email, String amount, String message) {
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_amount, amount);
        type(activity, R.id.input_message, message);
    }

    /** Moves the focus from the e-mail field to the amount field, which checks the recipient. */
    private static void leaveEmailField(Activity activity) {
        // Both focus requests must succeed, or the focus change that checks the recipient never
        // happens.
        assertTrue(activity.findViewById(R.id.input_email).requestFocus());
        assertTrue(activity.findViewById(R.id.input_amount).requestFocus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressDone(EditText field) {
        // Calls the editor action handler as the keyboard's Done would, then idles so any dialog
        // it opens is shown.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
