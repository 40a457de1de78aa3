/*
 * Robolectric tests for the signed-in main screen: drawer navigation, the All, Nearby and coupons
 * offer lists, offer and program detail screens, the program card's fill, and the profile. Tests
 * sign in through the base class before building MainActivity, reach nested fragments with a
 * depth-first search, and read list rows by forcing RecyclerView layout. Data comes from the test
 * server, whose request log is counted to tell when reloads happen; switchSession changes the
 * member between steps so that a refresh brings different data. Pull-to-refresh is driven by
 * calling the private listener through reflection, and delayed colour changes are reached by
 * advancing the looper clock.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.activities.OfferDetailActivity;
import com.lordalin.forlife.activities.ProgramDetailActivity;
import com.lordalin.forlife.endpoint.models.Program;
import com.lordalin.forlife.fragments.AllOffersListFragment;
import com.lordalin.forlife.fragments.ComingSoonFragment;
import com.lordalin.forlife.fragments.MainMenuFragment;
import com.lordalin.forlife.fragments.MyCouponsListFragment;
import com.lordalin.forlife.fragments.NearbyOffersListFragment;
import com.lordalin.forlife.fragments.NearbyStoresFragment;
import com.lordalin.forlife.fragments.ProfileFragment;
import com.lordalin.forlife.fragments.ProgramFragment;
import com.lordalin.forlife.fragments.ProgramListFragment;
import com.lordalin.forlife.fragments.TransferFragment;
import com.lordalin.forlife.utils.LocationRepo;
import com.lordalin.forlife.views.ProgramRecyclerViewAdapter;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drawer, offers tabs, offer detail, programs and program card, profile. */
public class MainScreenTest extends AppTestBase {

    private MainActivity signedInMain(String email, String password) {
        // Signing in first means the activity is built already holding a session, so its first
        // requests go out signed in.
        signIn(email, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Depth-first over each fragment and then its children, returning the first instance of
        // the type; null when none exists at any depth.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        return find(main.getSupportFragmentManager(), type);
    }

    /** The texts of view id in every row of the page's list, once the list has rows. */
    private static List<String> rowTexts(Fragment page, int id) {
        RecyclerView list = page.getView().findViewById(R.id.list);
        // Rows are read only after the adapter has items, so the list is not read before the
        // server's answer arrives.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        // scrollToPosition only records the target; the explicit measure and layout at 480 by 800
        // pixels bind the holder for that position, without which findViewHolderForAdapterPosition
        // can return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private long searches() {
        // Counts only successful campaign searches by exact log line, so failed or other requests
        // do not move the count.
        return server.log().stream().filter(line -> line.equals("GET /campaign/search -> 200")).count();
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
        try {
            // SwipeRefreshLayout has no getter for its listener, so the private field is read by
            // name; a missing field becomes an AssertionError that fails the test.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitWithClock(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the main looper's clock 100 ms ahead before checking, so delayed
            // work such as a colour change makes progress while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    // Drawer

    @Test
    public void drawerEntriesSwapTitleAndContent() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        String[] titles = main.getResources().getStringArray(R.array.nav_titles_array);
        // Both the string array and the drawer adapter must hold eight entries, with row titles
        // matching the array in order.
        assertEquals(8, titles.length);
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_list);
        assertEquals(8, drawer.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(titles[i], ((TextView) row(drawer, i).findViewById(R.id.text_title)).getText().toString());
        }

        // Indexed by drawer position: 0 main menu, 1 coupons, 2 and 4 coming soon, 3 transfer, 5
        // stores, 6 profile.
        Class<?>[] expected = {MainMenuFragment.class, MyCouponsListFragment.class, ComingSoonFragment.class,
                TransferFragment.class, ComingSoonFragment.class, NearbyStoresFragment.class, ProfileFragment.class};
        // Position 0 comes last so the main menu is checked after another screen replaced it;
        // position 7 is never selected.
        for (int position : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            selectDrawerEntry(main, position);
            assertEquals(titles[position], main.getTitle().toString());
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            assertEquals(expected[position], shown.getClass());
            // Both coming-soon positions show the same placeholder text.
            if (shown instanceof ComingSoonFragment) {
                assertEquals(string(R.string.txt_coming_soon),
                        ((TextView) shown.getView().findViewById(R.id.quote_body_text)).getText().toString());
            }
        }
    }

    // Offers tabs

    @Test
    public void allTabListsServerOffersWithTypeLabels() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        AllOffersListFragment all = page(main, AllOffersListFragment.class);
        assertEquals(Arrays.asList("Coffee 2x1", "Free Cinema Ticket", "10% off Books", "Barcelona Tapas Tasting"),
                rowTexts(all, R.id.offer_name));
        assertEquals(Arrays.asList("Coupon", "Reward", "Coupon", "Reward"), rowTexts(all, R.id.offer_type));
        // The empty-state text must be INVISIBLE, not GONE, while rows are present.
        assertEquals(View.INVISIBLE, all.getView().findViewById(R.id.no_results_text).getVisibility());
    }

    @Test
    public void nearbyTabListsOnlyOffersNearStoredLocation() {
        Location madrid = new Location("network");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        // Stored before the activity is built so the Nearby tab's first search already uses it.
        new LocationRepo(RuntimeEnvironment.getApplication()).storeLocation(madrid);
        MainActivity main = signedInMain("ana@example.com", "password123");
        NearbyOffersListFragment nearby = page(main, NearbyOffersListFragment.class);
        List<String> names = rowTexts(nearby, R.id.offer_name);
        // Only the first three of the All tab's four offers are near the stored point; the fourth
        // is left out.
        assertEquals(Arrays.asList("Coffee 2x1", "Free Cinema Ticket", "10% off Books"), names);
    }

    @Test
    public void myCouponsListsMembersCouponsWithLabelOnlyOnHomeTab() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        MyCouponsListFragment home = page(main, MyCouponsListFragment.class);
        // The home tab lists only this member's coupons, two of the four offers, each labelled
        // Coupon.
        assertEquals(Arrays.asList("Coffee 2x1", "10% off Books"), rowTexts(home, R.id.offer_name));
        assertEquals(Arrays.asList("Coupon", "Coupon"), rowTexts(home, R.id.offer_type));

        // Drawer position 1 opens the coupons list as its own screen, where the type label is
        // hidden.
        selectDrawerEntry(main, 1);
        MyCouponsListFragment entry = page(main, MyCouponsListFragment.class);
        assertEquals(Arrays.asList("Coffee 2x1", "10% off Books"), rowTexts(entry, R.id.offer_name));
        RecyclerView list = entry.getView().findViewById(R.id.list);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.offer_type).getVisibility());

        // A refresh that finds no coupons (the session is now ben's) empties the list
        switchSession("ben@example.com", "password456");
        refreshListener(entry.mSwipeRefreshLayout).onRefresh();
        TextView empty = entry.getView().findViewById(R.id.no_results_text);
        // The empty text appears and the count drops to zero, so a refresh replaces the old rows
        // instead of adding to them.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void memberWithoutCouponsSeesEmptyState() {
        MainActivity main = signedInMain("ben@example.com", "password456");
        MyCouponsListFragment coupons = page(main, MyCouponsListFragment.class);
        TextView empty = coupons.getView().findViewById(R.id.no_results_text);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.txt_no_coupons), empty.getText().toString());
        // The All tab still has its four offers, so the empty coupons list comes from the member's
        // data, not from a failed load.
        assertEquals(4, rowTexts(page(main, AllOffersListFragment.class), R.id.offer_name).size());
    }

    @Test
    public void swipeDownOnAllTabReloadsOffers() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        AllOffersListFragment all = page(main, AllOffersListFragment.class);
        waitUntil(() -> searches() == 2); // All and Nearby loaded
        SwipeRefreshLayout swipe = all.mSwipeRefreshLayout;
        long t = SystemClock.uptimeMillis();
        // All events share down time t; each move adds 30 px to y and 30 ms to the event time,
        // dragging from y=10 to y=600 before release at t+700.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // The drag alone must put the layout into the refreshing state.
        assertTrue(swipe.isRefreshing());
        // The spinner's settle animation, which calls the listener, does not run under Robolectric.
        refreshListener(swipe).onRefresh();
        // A third search shows the listener reloaded the tab; the flag clears only after that
        // answer is handled.
        waitUntil(() -> searches() == 3);
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(4, all.getView().<RecyclerView>findViewById(R.id.list).getAdapter().getItemCount());
    }

    // Offer detail

    @Test
    public void tappingOfferRowOpensItsDetail() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        // The second row of the All tab is the cinema offer, so its detail carries that title,
        // date range and description.
        OfferDetailActivity detail = openSecondRow(main, page(main, AllOffersListFragment.class));
        assertEquals("Free Cinema Ticket", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("From 2026-12-01 through 2027-01-31",
                ((TextView) detail.findViewById(R.id.subTitle)).getText().toString());
        assertTrue(((ExpandableTextView) detail.findViewById(R.id.expand_text_view)).getText().toString()
                .startsWith("Redeem your points for one ticket at Cines Centro"));
    }

    @Test
    public void tappingCouponRowOpensTheCouponsOffer() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        // The second coupon row opens the detail of the offer that coupon belongs to.
        OfferDetailActivity detail = openSecondRow(main, page(main, MyCouponsListFragment.class));
        assertEquals("10% off Books", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    /** Taps the list page's second row and returns the detail screen it opened, once loaded. */
    private static OfferDetailActivity openSecondRow(MainActivity main, Fragment page) {
        // Called for its wait: it returns once rows exist, so the click below lands on a bound
        // row.
        rowTexts(page, R.id.offer_name);
        row(page.getView().findViewById(R.id.list), 1).performClick();
        OfferDetailActivity detail = follow(main, OfferDetailActivity.class);
        TextView title = detail.findViewById(R.id.title);
        // The detail fills its title only after its own request answers, so callers get a loaded
        // screen.
        waitUntil(() -> title.getText().length() > 0);
        return detail;
    }

    @Test
    public void unknownIdsShowServerTextAndOkClosesDetailScreens() {
        signIn("ana@example.com", "password123");
        // Id 99 matches no offer or program on the test server, so each screen shows the server's
        // not-found text.
        Intent offer = new Intent().putExtra("id", 99);
        OfferDetailActivity offerDetail = Robolectric.buildActivity(OfferDetailActivity.class, offer).setup().get();
        assertEquals("Offer not found", awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // OK on that error closes the screen.
        assertTrue(offerDetail.isFinishing());

        Intent program = new Intent().putExtra("id", 99);
        ProgramDetailActivity programDetail = Robolectric.buildActivity(ProgramDetailActivity.class, program).setup().get();
        assertEquals("Program not found", awaitDialog());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(programDetail.isFinishing());
    }

    // Programs and program card

    @Test
    public void programsPageListsProgramsAndCardFillsUpToProgress() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        ViewPager home = main.findViewById(R.id.main_view_pager);
        // Item 1 of the home pager is the programs page; its list sits one level deeper, in its
        // child manager.
        home.setCurrentItem(1);
        ProgramFragment programs = page(main, ProgramFragment.class);
        Fragment list = find(programs.getChildFragmentManager(), ProgramListFragment.class);
        assertEquals(Arrays.asList("Café Sol", "Cines Centro"), rowTexts(list, R.id.program_name));
        // The points text carries a leading space and a " pts" suffix.
        assertEquals(Arrays.asList(" 45 pts", " 3 pts"), rowTexts(list, R.id.program_points));
        RecyclerView rows = list.getView().findViewById(R.id.list);
        assertEquals(75, ((ProgressBar) row(rows, 0).findViewById(R.id.program_progress)).getProgress());

        row(rows, 0).performClick();
        ProgramDetailActivity card = follow(main, ProgramDetailActivity.class);
        TextView name = card.findViewById(R.id.text_name);
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("Ana García", name.getText().toString());
        assertEquals("45 pts", ((TextView) card.findViewById(R.id.text_points)).getText().toString());
        LinearLayout lower = card.findViewById(R.id.lower);
        LinearLayout upper = card.findViewById(R.id.upper);
        // The two panes split by weight: lower gets the progress and upper the rest, so 75 and 25
        // sum to 100.
        assertEquals(75f, ((LinearLayout.LayoutParams) lower.getLayoutParams()).weight, 0f);
        assertEquals(25f, ((LinearLayout.LayoutParams) upper.getLayoutParams()).weight, 0f);
        int fill = 0xFFE53935;
        // The lower pane's colour is set by delayed work, so the wait advances the clock until it
        // matches.
        waitWithClock(() -> ((ColorDrawable) lower.getBackground()).getColor() == fill);
        assertEquals(0xFF263238, ((ColorDrawable) upper.getBackground()).getColor());
        // Checked again after the colour change, which must not resize the panes.
        assertEquals(75f, ((LinearLayout.LayoutParams) lower.getLayoutParams()).weight, 0f);
        // Name and points stand on the card: the name on the dark pane, the points on the red one
        TextView points = card.findViewById(R.id.text_points);
        assertEquals(card.findViewById(R.id.group_view), name.getParent());
        assertEquals(card.findViewById(R.id.group_view), points.getParent());
        // The name must end within the upper pane and the points start inside the lower one.
        assertTrue(name.getBottom() <= upper.getBottom() && points.getTop() >= lower.getTop());
    }

    @Test
    public void programsPageShowsEmptyStateUntilARefreshBringsPrograms() {
        MainActivity main = signedInMain("ben@example.com", "password456");
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        ProgramListFragment list = find(page(main, ProgramFragment.class).getChildFragmentManager(),
                ProgramListFragment.class);
        View empty = list.getView().findViewById(R.id.coming_soon_content);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        switchSession("ana@example.com", "password123");
        // After switching to a member with programs, one refresh fills the list and hides the
        // empty-state view.
        refreshListener(list.mSwipeRefreshLayout).onRefresh();
        assertEquals(Arrays.asList("Café Sol", "Cines Centro"), rowTexts(list, R.id.program_name));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void recycledProgramRowWithoutValidLogoKeepsTheDefaultImage() {
        Program withLogo = new Program();
        // The first program's logo is a server URL; the second's is a bare name, not a URL.
        withLogo.setLogo(server.url() + "img/cafe_logo.png");
        withLogo.setColor("E53935");
        Program withoutLogo = new Program();
        withoutLogo.setLogo("cinema_logo");
        withoutLogo.setColor("1E88E5");
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ProgramRecyclerViewAdapter adapter = new ProgramRecyclerViewAdapter(context,
                new ArrayList<>(Arrays.asList(withLogo, withoutLogo)), null, new View(context));
        // One holder bound to position 0 and then 1 mimics a RecyclerView reusing a row for
        // another item.
        ProgramRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(new LinearLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // scrolled: the row now holds the program without a logo
        // Settling lets any image request started for the first program finish; the row, now
        // holding the second, must still show the default drawable, so a late load must not land
        // on it.
        settle();
        assertEquals(R.drawable.default_detail, shadowOf(row.mImageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rightFillingCardSplitsStarterAndEnderByProgress() {
        signIn("ana@example.com", "password123");
        // Program id 2 opens a card laid out as starter and ender panes instead of lower and
        // upper.
        ProgramDetailActivity card = Robolectric.buildActivity(ProgramDetailActivity.class,
                new Intent().putExtra("id", 2)).setup().get();
        TextView points = card.findViewById(R.id.text_points);
        waitUntil(() -> points.getText().length() > 0);
        assertEquals("3 pts", points.getText().toString());
        LinearLayout starter = card.findViewById(R.id.starter);
        waitWithClock(() -> ((ColorDrawable) starter.getBackground()).getColor() == 0xFF1E88E5);
        // At 3 pts the starter takes weight 30 and the ender the remaining 70.
        assertEquals(30f, ((LinearLayout.LayoutParams) starter.getLayoutParams()).weight, 0f);
        assertEquals(70f, ((LinearLayout.LayoutParams) card.<LinearLayout>findViewById(R.id.ender).getLayoutParams()).weight, 0f);
    }

    @Test
    public void progressNumberIsRoundedPercentAndZeroWithoutPoints() {
        Program program = new Program();
        program.setMaxPoints(3);
        program.setPoints(2);
        // Trace: 2 of 3 points is 66.67 percent, rounded to 67.
        assertEquals(67, program.getProgressNumber());
        program.setMaxPoints(0);
        program.setPoints(0);
        // A maximum of 0 yields 0 instead of dividing by zero.
        assertEquals(0, program.getProgressNumber());
    }

    // Leaving screens (offers, programs, transfer, stores, profile)

    @Test
    public void leavingScreensWhileTheirRequestsFailShowsNothingAfterwards() {
        // Fine location is granted up front, as the stores screen is among those opened below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signedInMain("ana@example.com", "password123");
        waitUntil(() -> !anyLoaderOpen()); // home screen loaded
        // Counted before the server stops, so only messages from the failing requests are
        // compared.
        int shown = ShadowDialog.getShownDialogs().size();
        server.stop();

        // The home pages reload, then each drawer screen opens and is left before any answer
        refreshListener(page(main, AllOffersListFragment.class).mSwipeRefreshLayout).onRefresh();
        refreshListener(page(main, NearbyOffersListFragment.class).mSwipeRefreshLayout).onRefresh();
        refreshListener(page(main, MyCouponsListFragment.class).mSwipeRefreshLayout).onRefresh();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1); // programs reload
        // Each entry is opened through onClick, and executePendingTransactions swaps the screen at
        // once, so it is left before its failing request can answer.
        for (int entry : new int[] {1, 3, 5, 6, 2}) { // coupons, transfer, stores, profile, coming soon
            main.onClick(null, entry);
            main.getSupportFragmentManager().executePendingTransactions();
        }
        // Each screen's loader must already be closed when the next screen replaces it.
        assertFalse(anyLoaderOpen()); // their loaders closed with them

        // Settling lets the failed requests finish; none may show a message from a screen that is
        // gone.
        settle();
        assertEquals(Collections.emptyList(), messagesSince(shown));
    }

    // Profile

    @Test
    public void profileEntryShowsNameFormattedPointsAndEmail() {
        MainActivity main = signedInMain("ana@example.com", "password123");
        // Drawer position 6 is the profile screen.
        selectDrawerEntry(main, 6);
        View profile = page(main, ProfileFragment.class).getView();
        TextView name = profile.findViewById(R.id.name_label);
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("Ana García", name.getText().toString());
        // The points appear with a grouping separator, 5000 shown as 5,000.
        assertEquals("5,000", ((TextView) profile.findViewById(R.id.points_label)).getText().toString());
        assertEquals("ana@example.com", ((TextView) profile.findViewById(R.id.email_label)).getText().toString());
    }
}
