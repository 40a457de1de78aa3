/*
 * Robolectric tests of the sign-in, sign-up, e-mail verification and password reset screens, each
 * driven through its views against the local server. mailedLink finds the links the server logs as
 * mailed, and they are opened as ACTION_VIEW intents or passed in as extras. Form tests check
 * field errors, focus, and that no request appears in the log. One test puts a second HTTP server
 * that answers 500 in place of the backend, to reach the unknown-error path. Another leaves each
 * screen while its request runs, to check that late answers show and open nothing.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lordalin.forlife.activities.ForgotPasswordActivity;
import com.lordalin.forlife.activities.LoginActivity;
import com.lordalin.forlife.activities.SignActivity;
import com.lordalin.forlife.activities.WelcomeActivity;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.utils.SessionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, sign up, e-mail verification, password reset request and new password. */
public class AuthTest extends AppTestBase {

    @Test
    public void signInWithValidCredentialsStoresSessionAndOpensWelcome() {
        // A valid sign-in; after the click the test waits for the screen to finish.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, "ana@example.com");
        type(login, R.id.input_password, "password123");
        click(login.getWindow().getDecorView(), R.id.sign_in_button);

        // The screen finishes only after the answer arrives, and the intent it starts must target
        // WelcomeActivity.
        waitUntil(login::isFinishing);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // SessionManager reads what the login screen stored: the user id and e-mail from the
        // answer.
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        HashMap<String, String> details = session.getUserDetails();
        assertEquals("u1", details.get("user"));
        assertEquals("ana@example.com", details.get("email"));
    }

    @Test
    public void refusedSignInShowsServerMessageAndStaysOnLogin() {
        // A known e-mail with a wrong password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.input_email, "ana@example.com");
        type(login, R.id.input_password, "wrongpassword");
        click(login.getWindow().getDecorView(), R.id.sign_in_button);

        // The dialog shows the server's text exactly as it came, and neither the screen nor the
        // session changes.
        assertEquals("Wrong e-mail or password", awaitDialog());
        assertFalse(login.isFinishing());
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void signUpShowsServerTextAndOkClosesScreen() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // The e-mail is typed in mixed case, but the mailed link is looked up under the lower-case
        // address, so the test passes only if the address arrives lower-cased.
        fillSignUp(sign, "Carla@Example.com");
        click(sign.getWindow().getDecorView(), R.id.submit_button);

        assertEquals("Account created. Check your e-mail to verify it.", awaitDialog());
        assertTrue(mailedLink("carla@example.com", "verify_email/") != null);
        // The neutral OK button closes the sign-up screen.
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(sign.isFinishing());
    }

    @Test
    public void signUpOfVerifiedEmailShowsErrorMsgAndOfUnverifiedShowsData() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // An e-mail whose account is already verified, so the refusal's error text is shown.
        fillSignUp(sign, "ana@example.com");
        click(sign.getWindow().getDecorView(), R.id.submit_button);
        assertEquals("An account with this e-mail already exists", awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // Registered but not verified yet: the server answers 403 with a data text.
        userService().register("dan@example.com", "password789", "Dan", "Low").toBlocking().first();
        // Only the e-mail changes; the other fields still hold the values that fillSignUp typed.
        type(sign, R.id.input_email, "dan@example.com");
        click(sign.getWindow().getDecorView(), R.id.submit_button);
        assertEquals("This account is pending verification. A new verification link was sent to "
                + "dan@example.com", awaitDialog());
        // The screen stays open after this refusal.
        assertFalse(sign.isFinishing());
    }

    @Test
    public void signUpAnsweredWithAnotherErrorStatusShowsUnknownError() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A 500 with length -1 sends no body, so the app has no error text to show.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // This works because the test's Retrofit is built on its first request, which comes after
        // this line.
        System.setProperty(MainApplication.ENDPOINT_PROPERTY,
                "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        try {
            SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
            fillSignUp(sign, "carla@example.com");
            click(sign.getWindow().getDecorView(), R.id.submit_button);
            // An error status without a usable body falls back to the err_unknown dialog.
            assertEquals(string(R.string.err_unknown), awaitDialog());
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails; stopBackend
            // still stops the main server.
            failing.stop(0);
        }
    }

    @Test
    public void leavingVerificationSignInSignUpOrResetWhileItsRequestRunsShowsNothingAfterwards() {
        // An unverified account, so the mailed verification link has a token to send.
        userService().register("dan@example.com", "password789", "Dan", "Low").toBlocking().first();
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("dan@example.com", "verify_email/")));
        // Only created and started; the idle that follows runs the link handling.
        ActivityController<LoginActivity> linked = Robolectric.buildActivity(LoginActivity.class, opened).create().start();
        shadowOf(Looper.getMainLooper()).idle(); // the link is read and its token sent
        awaitAnswers("POST /auth/verification", 1);
        // Counted after the idle, so a verification dialog shown before the teardown is not blamed
        // on a late answer.
        int shown = ShadowDialog.getShownDialogs().size(); // the answer may have come during the idle
        // This controller was never resumed, so it is stopped and destroyed without a pause.
        linked.stop().destroy();

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.input_email, "ana@example.com");
        type(login.get(), R.id.input_password, "password123");
        click(login.get().getWindow().getDecorView(), R.id.sign_in_button);
        awaitAnswers("POST /auth/login", 1);
        // setup resumed this screen, so it is paused before stop and destroy.
        login.pause().stop().destroy();

        ActivityController<SignActivity> sign = Robolectric.buildActivity(SignActivity.class).setup();
        fillSignUp(sign.get(), "carla@example.com");
        click(sign.get().getWindow().getDecorView(), R.id.submit_button);
        // Two answers, because the register call at the top of the test was already answered once.
        awaitAnswers("POST /auth/register", 2);
        sign.pause().stop().destroy();

        ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        type(forgot.get(), R.id.email, "ana@example.com");
        click(forgot.get().getWindow().getDecorView(), R.id.btn_reset_password);
        awaitAnswers("POST /auth/resetPassword", 1);
        forgot.pause().stop().destroy();

        // Lets all the held answers reach the main thread.
        settle();
        // The sign-in answer must not open WelcomeActivity from the destroyed login screen.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        // No message dialog may appear after the teardowns.
        assertEquals(Collections.emptyList(), messagesSince(shown));
    }

    @Test
    public void verificationLinkOpeningLoginVerifiesEmailAndMemberCanSignIn() {
        userService().register("dan@example.com", "password789", "Dan", "Low").toBlocking().first();
        // The newest verification link logged for the account.
        String link = mailedLink("dan@example.com", "verify_email/");

        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup takes the link through create, start and resume, and the token is sent to the
        // server.
        Robolectric.buildActivity(LoginActivity.class, opened).setup();
        // Opening the link alone verifies the e-mail and shows the server's text.
        assertEquals("E-mail verified, you can log in now", awaitDialog());

        // signIn then shows that the verified account can log in with its password.
        signIn("dan@example.com", "password789");
    }

    @Test
    public void resetRequestShowsServerMessageAndMailsLink() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The screen starts in request mode, with the matching title.
        assertEquals(string(R.string.title_forgot_password), toolbarTitle(forgot));
        type(forgot, R.id.email, "ana@example.com");
        click(forgot.getWindow().getDecorView(), R.id.btn_reset_password);

        assertEquals("Instructions to reset your password were sent to ana@example.com", awaitDialog());
        // The server must have logged a reset link for that address.
        assertTrue(mailedLink("ana@example.com", "reset_password/") != null);
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void resetLinkOpensNewPasswordModeAndNewPasswordSignsIn() {
        // The reset is requested through the service, so only the link-opening path runs through a
        // screen.
        userService().resetPassword("ana@example.com").toBlocking().first();
        String link = mailedLink("ana@example.com", "reset_password/");

        setNewPassword(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), "newsecret1");
        signIn("ana@example.com", "newsecret1");
    }

    @Test
    public void resetExtrasOpenNewPasswordModeAndNewPasswordSignsIn() {
        userService().resetPassword("ben@example.com").toBlocking().first();
        String link = mailedLink("ben@example.com", "reset_password/");

        // The same reset driven by extras: the mode value 1 and the token, which is the text after
        // the link's last '/'. For ".../reset_password/abc" the token is "abc".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class)
                .putExtra(ForgotPasswordActivity.ARG_RESET_MODE, 1)
                .putExtra(ForgotPasswordActivity.ARG_TOKEN, link.substring(link.lastIndexOf('/') + 1));
        setNewPassword(intent, "newsecret2");
        signIn("ben@example.com", "newsecret2");
    }

    @Test
    public void loginFormRejectsBadEmailAndShortPasswordWithoutRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An address with no dot after the '@' and a seven-character password; both must be
        // flagged.
        type(login, R.id.input_email, "ana@example");
        type(login, R.id.input_password, "short12");
        click(login.getWindow().getDecorView(), R.id.sign_in_button);

        assertEquals(string(R.string.err_invalid_email), error(login, R.id.input_email));
        assertEquals(string(R.string.err_psw_short), error(login, R.id.input_password));
        // Here the focus ends on the password field.
        assertTrue(login.findViewById(R.id.input_password).isFocused());
        // Validation fails before any dialog is shown, the spinner included.
        assertNull(ShadowDialog.getLatestDialog()); // not even the loading dialog
        assertNoRequest("/auth/login");
    }

    @Test
    public void signUpFormFlagsFieldsTopDownAndShowsFormError() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        View root = sign.getWindow().getDecorView();
        type(sign, R.id.input_email, "carla@");
        type(sign, R.id.input_name, "J0hn");      // not letters only: dropped by the input filter
        type(sign, R.id.input_lastname, "");
        type(sign, R.id.input_password, "short");
        type(sign, R.id.input_confirm_password, "other");
        click(root, R.id.submit_button);

        // The form error dialog comes with every failing field flagged at once.
        assertEquals(string(R.string.err_form), awaitDialog());
        assertEquals("", text(sign, R.id.input_name));
        assertEquals(string(R.string.err_invalid_email), error(sign, R.id.input_email));
        assertEquals(string(R.string.err_field_required), error(sign, R.id.input_name));
        assertEquals(string(R.string.err_field_required), error(sign, R.id.input_lastname));
        assertEquals(string(R.string.err_psw_short), error(sign, R.id.input_password));
        assertEquals(string(R.string.err_psw_unconfirm), error(sign, R.id.input_confirm_password));
        // The focus goes to the topmost failing field.
        assertTrue(sign.findViewById(R.id.input_email).isFocused());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // Fixing fields top-down moves the focus to the topmost field still failing.
        type(sign, R.id.input_email, "carla@example.com");
        click(root, R.id.submit_button);
        assertTrue(sign.findViewById(R.id.input_name).isFocused());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        type(sign, R.id.input_name, "Carla");
        type(sign, R.id.input_lastname, "Diaz");
        type(sign, R.id.input_password, "password789");
        // Only the confirmation still differs ("other"), so it takes the focus.
        click(root, R.id.submit_button);
        assertEquals(string(R.string.err_form), awaitDialog());
        assertTrue(sign.findViewById(R.id.input_confirm_password).isFocused());
        // None of the three submits reached the server.
        assertNoRequest("/auth/register");
    }

    @Test
    public void resetFormsRejectInvalidInputInBothModesWithoutRequest() {
        ForgotPasswordActivity ask = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Both an empty address and one without '@' are rejected.
        type(ask, R.id.email, "");
        click(ask.getWindow().getDecorView(), R.id.btn_reset_password);
        assertEquals(string(R.string.err_invalid_email), error(ask, R.id.email));
        type(ask, R.id.email, "ana.example.com");
        click(ask.getWindow().getDecorView(), R.id.btn_reset_password);
        assertEquals(string(R.string.err_invalid_email), error(ask, R.id.email));

        // Reset mode opened by extras, with a token that is never sent because every submit here
        // fails validation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class)
                .putExtra(ForgotPasswordActivity.ARG_RESET_MODE, 1)
                .putExtra(ForgotPasswordActivity.ARG_TOKEN, "sometoken");
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, intent)
                .setup().get();
        View root = reset.getWindow().getDecorView();
        // An empty password is flagged as required.
        click(root, R.id.btn_reset_password);
        assertEquals(string(R.string.err_field_required), error(reset, R.id.password));
        // Seven characters is too short, even when repeated.
        type(reset, R.id.password, "short12");
        type(reset, R.id.repeat_password, "short12");
        click(root, R.id.btn_reset_password);
        assertEquals(string(R.string.err_psw_short), error(reset, R.id.password));
        // Long enough but different: the mismatch is flagged on the repeat field, which takes the
        // focus.
        type(reset, R.id.password, "newsecret1");
        type(reset, R.id.repeat_password, "newsecret2");
        click(root, R.id.btn_reset_password);
        assertEquals(string(R.string.err_psw_unconfirm), error(reset, R.id.repeat_password));
        assertTrue(reset.findViewById(R.id.repeat_password).isFocused());

        assertNull(ShadowDialog.getLatestDialog()); // not even the loading dialog
        assertNoRequest("/auth/resetPassword");
        // Neither the reset request path nor the new-password path was called.
        assertNoRequest("/auth/password/reset");
    }

    /** Opens the reset screen with the intent, checks it is in new-password mode and sets the password. */
    private void setNewPassword(Intent intent, String password) {
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, intent)
                .setup().get();
        // Waits for the title, since the switch into new-password mode may come after setup.
        waitUntil(() -> string(R.string.title_reset_password).equals(toolbarTitle(reset)));
        assertEquals(string(R.string.txt_enter_new_password), text(reset, R.id.subtitle));
        // In this mode the e-mail field is hidden and both password fields are shown.
        assertEquals(View.GONE, reset.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.repeat_password).getVisibility());

        type(reset, R.id.password, password);
        type(reset, R.id.repeat_password, password);
        click(reset.getWindow().getDecorView(), R.id.btn_reset_password);
        // The server's confirmation text; OK then closes the screen.
        assertEquals("Your password was changed", awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(reset.isFinishing());
    }

    /** Waits for a dialog with a message (the loading dialog shown meanwhile has an empty one). */
    private static void fillSignUp(Activity sign, String email) {
        // Fills every sign-up field with valid values, so only the e-mail decides the outcome.
        type(sign, R.id.input_email, email);
        type(sign, R.id.input_name, "Carla");
        type(sign, R.id.input_lastname, "Diaz");
        type(sign, R.id.input_password, "password789");
        type(sign, R.id.input_confirm_password, "password789");
    }

    /** The last link of the given kind mailed to the member, as found in the server log. */
    private String mailedLink(String email, String kind) {
        String link = null;
        // Scans the whole log and keeps the last match, so a link sent again wins; returns null
        // when there is none.
        for (String line : server.log()) {
            if (line.startsWith("Mail to " + email + ":") && line.contains(kind)) {
                // The link is everything after the first " at " in the line.
                link = line.substring(line.indexOf(" at ") + 4);
            }
        }
        return link;
    }

    private void assertNoRequest(String path) {
        // Matches the path after a space anywhere in the line, as in "POST /auth/login".
        assertFalse(server.log().stream().anyMatch(line -> line.contains(" " + path)));
    }

    private static UserService userService() {
        // A service over the test's application, for calls that need no screen.
        return new UserService((MainApplication) RuntimeEnvironment.getApplication());
    }

    private static String toolbarTitle(Activity activity) {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        // An unset title gives null rather than an exception.
        return title == null ? null : title.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // Null when the field shows no error.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
