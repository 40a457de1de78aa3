/*
 * Checks app-wide rules directly against real classes. It covers the Validators helpers for
 * e-mail, password, confirmation, text cutting, locale-aware numbers and phones, and the phone
 * input filter. It also covers how OfferService passes coordinates to the server, and how
 * RetrofitException separates a dropped connection from an HTTP error. Tests that need a session
 * call signIn first. The helpers app, names and failure turn Rx observables into blocking results
 * so plain assertions can compare them.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lordalin.forlife.activities.ForgotPasswordActivity;
import com.lordalin.forlife.activities.ProgramDetailActivity;
import com.lordalin.forlife.endpoint.OfferService;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.endpoint.models.Offer;
import com.lordalin.forlife.endpoint.responses.NearbyStoresResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetAllResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetOneBadResponse;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.Validators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/** Shared rules: Validators (sign in, sign up, top-up, transfer), OfferService coordinates (nearby offers), error kinds and messages. */
public class RulesTest extends AppTestBase {

    /**
     * Casts the Robolectric application to MainApplication, the type the service constructors
     * take.
     */
    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Blocks on the first emission and collects offer names in the order the server sent them, so
     * assertions compare ordered lists; an empty data list gives an empty list.
     */
    private static List<String> names(Observable<OfferGetAllResponse> call) {
        List<String> names = new ArrayList<>();
        for (Offer offer : call.toBlocking().first().getData()) {
            names.add(offer.getName());
        }
        return names;
    }

    /**
     * Returns the RetrofitException that the blocking call throws. Any other exception propagates
     * unchanged, and a call that succeeds fails the test through AssertionError.
     */
    private static RetrofitException failure(Observable<?> call) {
        try {
            call.toBlocking().first();
        } catch (RetrofitException e) {
            return e;
        }
        throw new AssertionError("the call succeeded");
    }

    @Test
    public void validatorsRules() {
        assertTrue(Validators.validEmail("ana@example.com"));
        assertFalse(Validators.validEmail("ana@example"));
        assertFalse(Validators.validEmail("ana example.com"));

        // Password length bounds are inclusive: 7 and 129 characters fail, while 8 and 128 pass.
        // The following passConfirm pair shows the match is case-sensitive.
        assertFalse(Validators.validPassword("1234567"));
        assertTrue(Validators.validPassword("12345678"));
        assertTrue(Validators.validPassword(String.join("", Collections.nCopies(128, "a"))));
        assertFalse(Validators.validPassword(String.join("", Collections.nCopies(129, "a"))));
        assertTrue(Validators.passConfirm("Secret123", "Secret123"));
        assertFalse(Validators.passConfirm("Secret123", "secret123"));

        // An 80-character string comes back untouched, while 81 characters are cut to the first 79
        // plus "...", 82 characters in all.
        String eighty = String.join("", Collections.nCopies(80, "x"));
        assertEquals(eighty, Validators.cutToTwoLines(eighty));
        assertEquals(eighty.substring(0, 79) + "...", Validators.cutToTwoLines(eighty + "y"));

        // numberFormat and isValidPhoneNumber follow the default locale, so each case sets it and
        // the finally block restores it, even when an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("1,234,567", Validators.numberFormat(1234567));
            assertTrue(Validators.isValidPhoneNumber("2025550123"));
            // The same nine digits, "612345678", are refused under US and accepted under Spain, so
            // the phone check depends on the default locale's region.
            assertFalse(Validators.isValidPhoneNumber("612345678"));
            Locale.setDefault(new Locale("es", "ES"));
            assertEquals("1.234.567", Validators.numberFormat(1234567));
            assertTrue(Validators.isValidPhoneNumber("612345678"));
        } finally {
            Locale.setDefault(saved);
        }

        // The filter drops a leading zero: "0" alone leaves an empty field, and inserting "0"
        // before "612" leaves "612".
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        phone.addTextChangedListener(Validators.phoneFilter());
        phone.setText("0");
        assertEquals("", phone.getText().toString());
        phone.setText("612");
        phone.getText().insert(0, "0");
        assertEquals("612", phone.getText().toString());
    }

    @Test
    public void offerSearchSendsCoordinatesOnlyWhenBothAreNonzero() {
        signIn("ana@example.com", "password123");
        OfferService offers = new OfferService(app());

        // Madrid is far from the Barcelona offer: sent coordinates filter it out.
        assertEquals(Collections.emptyList(), names(offers.getAll("Tapas", 40.4168, -3.7038)));
        // A zero in either latitude or longitude means no coordinates are sent, so the far-away
        // Barcelona offer appears again whichever non-zero value is kept.
        assertEquals(List.of("Barcelona Tapas Tasting"), names(offers.getAll("Tapas", 0, -3.7038)));
        assertEquals(List.of("Barcelona Tapas Tasting"), names(offers.getAll("Tapas", 40.4168, 0)));
    }

    @Test
    public void networkFailureIsKindNetworkAndShowsConnectionError() {
        // With the server stopped, the login call cannot connect and is classed NETWORK rather
        // than HTTP; a screen loading data then shows the connection error text.
        server.stop();
        assertEquals(RetrofitException.Kind.NETWORK,
                failure(new UserService(app()).login("ana@example.com", "password123")).getKind());

        Intent program = new Intent(app(), ProgramDetailActivity.class).putExtra("id", 1);
        Robolectric.buildActivity(ProgramDetailActivity.class, program).setup();
        assertEquals(string(R.string.err_connection), awaitDialog());
    }

    @Test
    public void httpErrorShowsServerMessageAndUnparsableBodyReadsAsNull() {
        // Resetting an unknown address shows the server's own message in the dialog, not an app
        // string.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.email, "nobody@example.com");
        click(forgot.getWindow().getDecorView(), R.id.btn_reset_password);
        assertEquals("There is no account with this e-mail", awaitDialog());

        signIn("ana@example.com", "password123");
        RetrofitException error = failure(new OfferService(app()).get(99));
        assertEquals(RetrofitException.Kind.HTTP, error.getKind());
        assertEquals(404, error.getHTTPCode());
        // getErrorBodyAs gives null when the 404 body does not fit the requested type, and parses
        // it when it does.
        assertNull(error.getErrorBodyAs(NearbyStoresResponse.class));
        assertEquals("Offer not found", error.getErrorBodyAs(OfferGetOneBadResponse.class).getData());
    }
}
