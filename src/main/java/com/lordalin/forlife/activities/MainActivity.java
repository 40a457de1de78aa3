/*
 * Hosts the main screen: a toolbar, a navigation drawer whose rows come from the nav_titles_array
 * string array, and a content area where selectItem swaps in one fragment per drawer position.
 * Each fragment is looked up by its tag and reused if the fragment manager still holds it,
 * otherwise a new one is made. Position 7 logs out instead of showing a fragment. Clicks in the
 * coupon, offer and program lists open detail activities with the item's id. The session is
 * checked and a LocationManager is set up in onStart and disconnected in onStop. Permission and
 * location-settings results go to that manager, and every activity result is passed on to the
 * transfer fragment.
 */
package com.lordalin.forlife.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.models.Coupon;
import com.lordalin.forlife.endpoint.models.Offer;
import com.lordalin.forlife.endpoint.models.Program;
import com.lordalin.forlife.fragments.ComingSoonFragment;
import com.lordalin.forlife.fragments.MainMenuFragment;
import com.lordalin.forlife.fragments.MyCouponsListFragment;
import com.lordalin.forlife.fragments.NearbyStoresFragment;
import com.lordalin.forlife.fragments.OffersFragment;
import com.lordalin.forlife.fragments.ProfileFragment;
import com.lordalin.forlife.fragments.ProgramListFragment;
import com.lordalin.forlife.fragments.TransferFragment;
import com.lordalin.forlife.utils.Constants;
import com.lordalin.forlife.utils.LocationManager;
import com.lordalin.forlife.utils.SessionManager;
import com.lordalin.forlife.views.NavigationDrawerAdapter;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerAdapter.OnItemClickListener,
        MyCouponsListFragment.OnCouponsListFragmentInteractionListener,
        OffersFragment.OnOffersListFragmentInteractionListener,
        ProgramListFragment.OnProgramListFragmentInteractionListener {

    /**
     * Bundle key for the toolbar title. A recreated activity restores its title from it instead of
     * running selectItem again.
     */
    private static final String ARG_TITLE = "arg_title";

    // Fragment tags
    public static final String TAG_MAIN_FRAGMENT = "main_frag_tag";
    /**
     * The same tag string is used to add a fragment and to find it again, so reuse depends on the
     * two matching.
     */
    private static final String TAG_MY_COUPONS_FRAGMENT = "my_coupons_frag_tag";
    private static final String TAG_COMING_SOON_FRAGMENT = "coming_soon_frag_tag";
    public static final String TAG_TRANSFER_FRAGMENT = "transfer_frag_tag";
    private static final String TAG_NEARBY_STORES_FRAGMENT = "nearby_stores_frag_tag";
    private static final String TAG_PROFILE_FRAGMENT = "profile_frag_tag";

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    /**
     * Indexed directly by drawer position in selectItem, so each position passed in must lie
     * within this array.
     */
    private String[] mNavTitles;
    private SessionManager userSession;
    private LocationManager locationManager;
    /**
     * The tag under which the current fragment was added. Log out (position 7) leaves it
     * unchanged.
     */
    private String mSelectedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Init session
        userSession = new SessionManager(this);

        // Get a reference to the navigation items
        mNavTitles = getResources().getStringArray(R.array.nav_titles_array);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle =
                new ActionBarDrawerToggle(this, mDrawerLayout,
                        toolbar, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close) {

                    // Hides the soft keyboard as the drawer slides, after the toggle has moved its
                    // icon. The null check covers the case where no view has focus.
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        // Hide the soft keyboard when the navigation drawer is sliding.
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        View focusedView = MainActivity.this.getCurrentFocus();
                        if (focusedView != null) {
                            imm.hideSoftInputFromWindow(
                                    focusedView.getWindowToken(),
                                    0);
                        }
                    }
                };


        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toolbar's drawer icon to whether the drawer is open right now.
        mDrawerToggle.syncState();

        mDrawerList = (RecyclerView) findViewById(R.id.nav_drawer_list);
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(mNavTitles, this);

        mDrawerList.setAdapter(adapter);

        // A fresh start shows position 0, the main menu. After recreation the fragment manager
        // restores the shown fragment itself, so only the title is put back.
        if (savedInstanceState == null) {
            selectItem(0);
        } else {
            assert toolbar != null;
            toolbar.setTitle(savedInstanceState.getString(ARG_TITLE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved only when there is an action bar and a title, so onCreate may read
        // null back from the bundle.
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null){
            outState.putString(ARG_TITLE, getSupportActionBar().getTitle().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the session is checked each time the screen returns to the
        // front.
        userSession.checkSessionStatus();

        // A new LocationManager is made only when there is none yet or the current one reports it
        // is not connected.
        if(locationManager == null || !locationManager.isConnected()) {
            locationManager = new LocationManager(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relies on onStart having always set locationManager before any stop.
        locationManager.disconnect();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only a closed drawer lets the normal back action run.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The click listener for the navigation drawer list
     */
    @Override
    public void onClick(View view, int position) {
        selectItem(position);
    }

    private void selectItem(int position) {
        // Stays null for log out, which then skips the fragment transaction but still sets the
        // title and closes the drawer.
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch(position) {
            case 1 :
                mSelectedFragment = TAG_MY_COUPONS_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_MY_COUPONS_FRAGMENT);
                if (fragment == null) {
                    fragment = MyCouponsListFragment.newInstance(false);
                }
                break;
            case 2 :
            // Positions 2 and 4 share one coming-soon fragment and its tag.
            case 4: // Coming soon
                mSelectedFragment = TAG_COMING_SOON_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_COMING_SOON_FRAGMENT);
                if (fragment == null) {
                    fragment = new ComingSoonFragment();
                }
                break;
            case 3:
                mSelectedFragment = TAG_TRANSFER_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_TRANSFER_FRAGMENT);
                if (fragment == null) {
                    fragment = new TransferFragment();
                }
                break;
            case 5: // Nearby stores
                mSelectedFragment = TAG_NEARBY_STORES_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_NEARBY_STORES_FRAGMENT);
                if (fragment == null) {
                    fragment = new NearbyStoresFragment();
                }
                break;
            case 6: // Profile
                mSelectedFragment = TAG_PROFILE_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_PROFILE_FRAGMENT);
                if (fragment == null) {
                    fragment = new ProfileFragment();
                }
                break;
            case 7: // Log out
                userSession.logoutUser();
                break;
            // Covers position 0 and any position not listed above.
            default : // Default show the main fragment
                mSelectedFragment = TAG_MAIN_FRAGMENT;
                fragment = fragmentManager.findFragmentByTag(TAG_MAIN_FRAGMENT);
                if (fragment == null) {
                    fragment = new MainMenuFragment();
                }
                break;
        }

        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Replacing with the tag lets a later selectItem, and onActivityResult for the
            // transfer fragment, find this fragment by that tag.
            ft.replace(R.id.content_main, fragment, mSelectedFragment);
            ft.commit();
        }

        // The title comes from the same array index as the drawer row, so for position 3 it is the
        // fourth entry of nav_titles_array.
        setTitle(mNavTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }


    @Override
    public void onOffersItemClickListener(Offer item) {
        Intent i = new Intent(this, OfferDetailActivity.class);
        // Offers and coupons both open OfferDetailActivity under the same "id" extra key.
        i.putExtra("id", item.getId());
        startActivity(i);
    }

    @Override
    public void onProgramListFragmentInteraction(Program item) {
        Intent i = new Intent(this, ProgramDetailActivity.class);
        i.putExtra("id", item.getId());
        startActivity(i);
    }

    @Override
    public void onCouponsItemClickListener(Coupon item) {
        Intent i = new Intent(this, OfferDetailActivity.class);
        // Sends the coupon's coupon id, not an id of the coupon record itself.
        i.putExtra("id", item.getCouponId());
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The settings request code marks permission as granted whatever the resultCode. Every
        // result is then also forwarded to the transfer fragment, under its own request code.
        if (requestCode == Constants.REQUEST_GPS_SETTINGS) locationManager.permissionGranted();
        // Found only if a transfer fragment has been added under its tag; otherwise the result is
        // not forwarded anywhere.
        Fragment transferFragment = getSupportFragmentManager()
                                            .findFragmentByTag(TAG_TRANSFER_FRAGMENT);

        if (transferFragment != null) {
            // The request code is swapped for TransferFragment.REQUEST_CODE, so the fragment sees
            // its own code even for results, such as the settings return, that came from another
            // request.
            transferFragment.onActivityResult(TransferFragment.REQUEST_CODE, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // The location request code goes to locationManager. An empty result array means the
            // request was cancelled, and it is treated as a denial.
            case Constants.REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationManager.permissionGranted();
                } else {
                    locationManager.permissionDenied();
                }
                break;
            }
            default:
                // Any other request code goes to the default handling, which can pass it on to
                // fragments.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Click listener for Recharges Button
     * @param v: View that raised the event
     */
    public void openRecharges(View v) {
        // The public method taking a View has the form Android needs for a click handler named by
        // a layout's onClick attribute.
        Intent intentRecharges = new Intent(this, RechargesActivity.class);
        startActivity(intentRecharges);
    }
}
