/*
 * Drives the phone top-up in RechargesActivity. A number step (name, country code, phone) is
 * checked locally and then by POST /topups/validate_number. The payment step follows, where amount
 * buttons query GET /topups/availability/{amount} and confirm asks before buying. Prices run at
 * 100 points per unit: amount 3 costs 300 and 10 costs 1000, and ana's 5000 drops to 4700.
 * toPayment is the shared way through the number step.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.activities.RechargesActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Phone top-up paid with points. */
public class TopUpTest extends AppTestBase {

    @Test
    public void topUpButtonLeadsToNumberPaymentAndPurchaseWithPoints() {
        signIn("ana@example.com", "password123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        // Page 2 of the main pager holds the top-up button; idling lets that page lay out before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        click(main.getWindow().getDecorView(), R.id.btn_recharge);
        RechargesActivity recharges = follow(main, RechargesActivity.class);

        toPayment(recharges, "34", "612345678");
        // The toolbar title switches to the payment title within the same activity once the number
        // passes.
        assertEquals(string(R.string.title_payment_method),
                ((Toolbar) recharges.findViewById(R.id.toolbar)).getTitle().toString());

        click(recharges.getWindow().getDecorView(), R.id.btn_confirm);
        // The confirm text joins code and phone as "34612345678" and shows the first amount, 3,
        // with its price, 300. Positive buys it, and neutral on the success dialog closes the
        // screen.
        assertEquals(string(R.string.msg_top_up_purchase_confirm, "34612345678", "3", "300"), awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.msg_successful_top_up).equals(dialogMessage()));
        assertEquals(4700, server.points("ana@example.com"));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(recharges.isFinishing());
    }

    @Test
    public void numberStepOfARecreatedScreenStillOpensPaymentWithItsTitle() {
        signIn("ana@example.com", "password123");
        // recreate() rebuilds the activity as after a configuration change. The number step must
        // still lead to payment with its title and exactly one back stack entry.
        RechargesActivity recharges = Robolectric.buildActivity(RechargesActivity.class).setup().recreate().get();
        toPayment(recharges, "34", "612345678");
        assertEquals(string(R.string.title_payment_method),
                ((Toolbar) recharges.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(1, recharges.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingTopUpStepsWhileTheirChecksRunDoesNothingAfterwards() {
        signIn("ana@example.com", "password123");
        ActivityController<RechargesActivity> number = Robolectric.buildActivity(RechargesActivity.class).setup();
        type(number.get(), R.id.txt_name, "Ana");
        type(number.get(), R.id.country_code, "34");
        type(number.get(), R.id.phone_number, "612345678");
        click(number.get().getWindow().getDecorView(), R.id.btn_next);
        // awaitAnswers blocks until the server has answered this many validate_number requests, so
        // the screen is destroyed while the app is still handling the reply.
        awaitAnswers("POST /topups/validate_number", 1);
        number.pause().stop().destroy();

        ActivityController<RechargesActivity> payment = Robolectric.buildActivity(RechargesActivity.class).setup();
        toPayment(payment.get(), "34", "612345678");
        click(payment.get().getWindow().getDecorView(), R.id.btn_amount_2);
        // The second screen's number step makes the second request, and the amount button sends a
        // third, which is in flight when this screen is destroyed. Afterwards no dialog and no
        // loader may remain.
        awaitAnswers("POST /topups/validate_number", 3);
        payment.pause().stop().destroy();

        settle();
        assertEquals(Collections.emptyList(), messagesSince(0));
        assertFalse(anyLoaderOpen());
    }

    @Test
    public void numberFormEnablesNextOnlyWhenCompleteAndRejectsBadNumbers() {
        signIn("ana@example.com", "password123");
        RechargesActivity recharges = Robolectric.buildActivity(RechargesActivity.class).setup().get();
        TextView next = recharges.findViewById(R.id.btn_next);
        TextView phone = recharges.findViewById(R.id.phone_number);

        type(recharges, R.id.txt_name, "Ana");
        type(recharges, R.id.country_code, "0034");   // a leading zero is refused
        assertEquals("", text(recharges, R.id.country_code));
        type(recharges, R.id.country_code, "34");
        type(recharges, R.id.phone_number, "0612345678");
        // Like the country code, the phone field refuses a leading zero and ends empty.
        assertEquals("", phone.getText().toString());
        type(recharges, R.id.phone_number, "6123456");
        // Next needs both a name and at least eight digits: seven digits keep it off, and so do
        // eight digits with an empty name.
        assertFalse(next.isEnabled());
        type(recharges, R.id.txt_name, "");
        type(recharges, R.id.phone_number, "61234567");
        assertFalse(next.isEnabled());

        // Eight digits pass the length rule, but not the local number check.
        type(recharges, R.id.txt_name, "Ana");
        assertTrue(next.isEnabled());
        next.performClick();
        // The local number check sets the field error rather than a dialog.
        assertEquals(string(R.string.err_invalid_phone), phone.getError().toString());

        // A possible but unassigned number is refused by the server with its message.
        type(recharges, R.id.phone_number, "100000000");
        next.performClick();
        // The server's message shows the full number with "+" and the country code.
        assertEquals("The phone number +34100000000 is not valid", awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // A code typed with "+" reaches the payment step without it.
        type(recharges, R.id.country_code, "+34");
        // A null code keeps "+34"; the confirm text reads "34612345678", so the plus is stripped
        // before use.
        toPayment(recharges, null, "612345678");
        click(recharges.getWindow().getDecorView(), R.id.btn_confirm);
        assertEquals(string(R.string.msg_top_up_purchase_confirm, "34612345678", "3", "300"), awaitDialog());
    }

    @Test
    public void amountButtonsAskServerForTheirAmountAndShowWhyOneIsRefused() {
        // Ben's 1200 points cover 10 (1000) but not 20 (2000). The refusal comes from the server's
        // availability answer, the earlier pick of 10 is dropped, confirm turns off, and no points
        // are spent.
        signIn("ben@example.com", "password456");   // 1200 points
        RechargesActivity recharges = Robolectric.buildActivity(RechargesActivity.class).setup().get();
        toPayment(recharges, "34", "612345678");
        // Entering payment already queries the first amount, 3, before any button is tapped.
        assertTrue(hasLog("GET /topups/availability/3 -> 200"));

        click(recharges.getWindow().getDecorView(), R.id.btn_amount_2);
        awaitLoaded();
        assertTrue(hasLog("GET /topups/availability/5 -> 200"));

        click(recharges.getWindow().getDecorView(), R.id.btn_amount_3);
        awaitLoaded();
        assertTrue(hasLog("GET /topups/availability/10 -> 200"));
        click(recharges.getWindow().getDecorView(), R.id.btn_confirm);
        assertEquals(string(R.string.msg_top_up_purchase_confirm, "34612345678", "10", "1000"), awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        click(recharges.getWindow().getDecorView(), R.id.btn_amount_4);
        assertEquals("Not enough points for this amount", awaitDialog());
        assertTrue(hasLog("GET /topups/availability/20 -> 200"));
        assertFalse(recharges.findViewById(R.id.btn_confirm).isEnabled()); // 10 is no longer the one picked
        assertEquals(1200, server.points("ben@example.com"));
    }

    /** Fills the number form (name "Ana"; a null code keeps the typed one), taps Next and waits for an enabled confirm. */
    private void toPayment(RechargesActivity recharges, String code, String phone) {
        type(recharges, R.id.txt_name, "Ana");
        if (code != null) {
            type(recharges, R.id.country_code, code);
        }
        type(recharges, R.id.phone_number, phone);
        click(recharges.getWindow().getDecorView(), R.id.btn_next);
        // btn_confirm exists only once the payment step is shown, so the null check must come
        // first; waiting for it enabled covers the server checks.
        waitUntil(() -> recharges.findViewById(R.id.btn_confirm) != null
                && recharges.findViewById(R.id.btn_confirm).isEnabled());
    }

    /** Waits until the loading dialog shown last is closed. */
    private static void awaitLoaded() {
        // Relies on the click having just made the loader the latest dialog; if another dialog is
        // latest, this returns once that one closes.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private boolean hasLog(String line) {
        // Matches whole server log lines exactly, for example "GET /topups/availability/5 -> 200".
        return server.log().contains(line);
    }

    private static String text(RechargesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
