/*
 * Hosts a two-step recharge flow in one container. A NumberRechargeFragment is shown first. Once
 * it reports a valid phone number through onValidPhoneNumber, a PaymentMethodFragment is pushed
 * onto the back stack. mSelectedFragment tracks which step is showing: setFragment sets it for the
 * first screen, and onBackStackChanged flips it and the toolbar title on each back stack change.
 * Back and the toolbar arrow pop the payment step before leaving the activity.
 */
package com.lordalin.forlife.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lordalin.forlife.R;
import com.lordalin.forlife.fragments.NumberRechargeFragment;
import com.lordalin.forlife.fragments.PaymentMethodFragment;
import com.lordalin.forlife.utils.SessionManager;

public class RechargesActivity extends AppCompatActivity
    implements android.support.v4.app.FragmentManager.OnBackStackChangedListener,
    NumberRechargeFragment.OnNumberRechargeListener {

    /**
     * Fragment cycle-related constants
     */
    public static String TAG = RechargesActivity.class.getName();
    private static final String TAG_NUMBER_FRAGMENT = "number_frag_tag";
    private static final String TAG_PAYMENT_FRAGMENT = "payment_frag_tag";
    /**
     * Info about current selected fragment
     */
    private String mSelectedFragment;
    private SessionManager userSession;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setting Initial state
        userSession = new SessionManager(this);

        //Passing arrow back icon when needed
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState == null) {
            // On a fresh start, the number step is added without a back stack entry. After
            // recreation, the fragment manager restores the fragments itself.
            setFragment(TAG_NUMBER_FRAGMENT, null);
        } else {
            // The restored back stack tells which screen is showing.
            mSelectedFragment = getSupportFragmentManager().getBackStackEntryCount() > 0
                    ? TAG_PAYMENT_FRAGMENT : TAG_NUMBER_FRAGMENT;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Session Status Check
        userSession.checkSessionStatus();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void setFragment(String tag, Bundle args) {
        Fragment newFragment;
        // Any unknown tag falls through to the number step.
        switch (tag) {
            case TAG_PAYMENT_FRAGMENT:
                newFragment = new PaymentMethodFragment();
                break;
            default:
            case TAG_NUMBER_FRAGMENT:
                newFragment = new NumberRechargeFragment();
                break;
        }

        if (args != null) {
            newFragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The first fragment is added without a back stack entry, so Back from it leaves the
        // activity. Later fragments replace it and are stacked, so Back returns to it.
        if (mSelectedFragment == null) {
            fragmentManager.beginTransaction()
                .add(R.id.content_main, newFragment, tag).commit();
            // This records the number step because the only call made while the field is null, the
            // one from onCreate, passes TAG_NUMBER_FRAGMENT.
            mSelectedFragment = TAG_NUMBER_FRAGMENT;
        } else {
            fragmentManager
                .beginTransaction()
                .replace(R.id.content_main, newFragment, tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(tag)
                .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Each change switches to the other step. From the number step, pushing payment sets the
        // payment tag and title, and Back then pops it and restores the number title.
        if (TAG_NUMBER_FRAGMENT.equals(mSelectedFragment)) {
            mSelectedFragment = TAG_PAYMENT_FRAGMENT;
            toolbar.setTitle(getString(R.string.title_payment_method));
        } else {
            mSelectedFragment = TAG_NUMBER_FRAGMENT;
            toolbar.setTitle(getString(R.string.title_recharge_number));
        }
    }

    @Override
    public void onValidPhoneNumber(String name, String countryCode, String phoneNumber, String token) {

        // Passes the values reported by the number step on as arguments for the payment step.
        setFragment(TAG_PAYMENT_FRAGMENT,
                PaymentMethodFragment.newBundleInstance(name, countryCode, phoneNumber, token)
        );

        // Hides the keyboard left open from typing the number, if a view still has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
